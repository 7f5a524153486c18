package ixtetec;

/**
 * One front-end screen as BoardCanvas builds it (createScreen, addScreenItem, buildScreen), shows
 * it (setScreen, updateScreen) and draws it (drawPage): its type, title lines, two soft-key
 * commands, items and timers.
 */
public final class MenuScreen {

    private int type;

    private char[][] lines;

    private Object leftLabel;

    /**
     * getTarget compares labels with ==, so an equal label that is another object does not match
     * the left command.
     */
    private int leftTarget;

    private Object rightLabel;

    private int rightTarget;

    /** Property 0: [5] is the delay and [6] the timeout in ms, -1 for none. */
    private int[] config;

    private char[][][] rows;

    private int[] ids;

    /** Property 3: per item, the screen it leads to, or -1. */
    private int[] targets;

    private int selected;

    private int highlight;

    private Object data;

    /** -9 to -2 and 0 to 4 as drawPage draws them; -1 for a reset screen. */
    void setType(int type) {
        this.type = type;
    }

    int getType() {
        return type;
    }

    void setLines(char[][] lines) {
        this.lines = lines;
    }

    char[][] getLines() {
        return lines;
    }

    /** target: -2 activates the selected item, -1 hands the label on, n shows screen n. */
    void setLeftCommand(Object label, int target) {
        leftLabel = label;
        leftTarget = target;
    }

    void setRightCommand(Object label, int target) {
        rightLabel = label;
        rightTarget = target;
    }

    /** The target of the command with this label (the very object). */
    int getTarget(Object label) {
        // Any label other than the left object, null or an unknown one included, gets the right
        // target.
        return label == leftLabel ? leftTarget : rightTarget;
    }

    /** 0: the timer config (int[]); 3: the item targets (int[]); 4, 5: the left and right labels. */
    Object getProperty(int key) {
        switch (key) {
        case 0:
            return config;
        case 3:
            return targets;
        case 4:
            return leftLabel;
        case 5:
            return rightLabel;
        default:
            return null;
        }
    }

    /** Turns the timers off, once the type, text and commands are set. */
    void resetTimers() {
        // A new array each time, so a copy() made earlier keeps its old timers. setDelay and
        // setTimeout need this first, because config is null until then.
        config = new int[7];
        config[5] = -1;
        config[6] = -1;
    }

    void setDelay(int ms) {
        config[5] = ms;
    }

    void setTimeout(int ms) {
        config[6] = ms;
    }

    /** A list starts on its first item. */
    void setItemCount(int n) {
        // Each position needs setItem before getSelectedRow reads its lines. Targets start at 0,
        // not -1, until setItemTarget is called.
        rows = new char[n][][];
        ids = new int[n];
        targets = new int[n];
        selected = 0;
    }

    /** id identifies the item to the handlers; it need not be its position. */
    void setItem(int pos, char[][] lines, int id) {
        rows[pos] = lines;
        ids[pos] = id;
    }

    void setItemTarget(int pos, int target) {
        targets[pos] = target;
    }

    char[][][] getRows() {
        return rows;
    }

    int getItemCount() {
        return rows == null ? 0 : rows.length;
    }

    /** The position of the selected item. */
    void setSelectedIndex(int pos) {
        selected = pos;
    }

    int getSelectedIndex() {
        return selected;
    }

    /** The id of the selected item. */
    int getSelectedId() {
        return ids[selected];
    }

    /** The first text line of the selected item, counting the lines of the items above it. */
    int getSelectedRow() {
        // With items of 2, 1 and 3 lines and the third selected, this is 3.
        int row = 0;
        for (int i = 0; i < selected; i++) {
            row += rows[i].length;
        }
        return row;
    }

    void setHighlight(int pos) {
        highlight = pos;
    }

    void selectNext() {
        // Stops at the last item, with no wrap. With no items, selected stays 0.
        if (selected < getItemCount() - 1) {
            selected++;
        }
    }

    void selectPrevious() {
        if (selected > 0) {
            selected--;
        }
    }

    /** The level or the header frame shown with the screen, as an Integer. */
    void setData(Object data) {
        this.data = data;
    }

    Object getData() {
        return data;
    }

    /** A snapshot for the page-turn transition. */
    MenuScreen copy() {
        // A shallow copy: arrays and labels are shared, so setItem on one shows in the other.
        // resetTimers and setItemCount put in new arrays and leave the copy alone.
        MenuScreen c = new MenuScreen();
        c.type = type;
        c.lines = lines;
        c.leftLabel = leftLabel;
        c.leftTarget = leftTarget;
        c.rightLabel = rightLabel;
        c.rightTarget = rightTarget;
        c.config = config;
        c.rows = rows;
        c.ids = ids;
        c.targets = targets;
        c.selected = selected;
        c.highlight = highlight;
        c.data = data;
        return c;
    }
}
