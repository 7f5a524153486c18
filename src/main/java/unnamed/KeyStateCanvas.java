/*
 * Turns key events into per-frame bitmasks and draws two bottom-corner soft-key labels for a
 * full-screen canvas. keyPressed and keyReleased OR bits into pending masks; updateKeyState, run
 * once per frame, folds them into currentKeys (new presses) and heldKeys (keys still down), which
 * the query methods read. Each soft key pairs an action id with an optional icon index taken from
 * a table that setSoftKeyIcon fills and setSoftKeyAction consults. drawSoftKeys paints the icon
 * or, failing that, the action's text. All state is static, so every instance shares one set.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Subclasses inherit full-screen mode and both key handlers; all key and soft-key state lives in
 * static fields, not per instance.
 */
public abstract class KeyStateCanvas extends Canvas {
    /**
     * Maps an action id (Integer) to an index into ImageCache.images (Integer), so an action shows
     * the same icon on whichever side it is placed.
     */
    private static Hashtable softKeyIcons;
    /**
     * -1 means the side has no action; an icon index of -1 means the side is drawn as text, if at
     * all.
     */
    private static int leftActionId = -1;
    private static int leftIconIndex = -1;
    private static int rightActionId = -1;
    private static int rightIconIndex = -1;
    
    /**
     * Bits set by keyPressed since the last updateKeyState; cleared there.
     */
    private static int pressedKeys;
    /**
     * Bits set by keyReleased since the last updateKeyState; they are applied after that frame's
     * presses and then cleared.
     */
    private static int releasedKeys;
    /**
     * Bits of keys pressed in an earlier or the current frame and not yet released.
     */
    private static int heldKeys;
    /**
     * Bits pressed during the last update interval only; isKeyPressed sees each press for exactly
     * one frame.
     */
    private static int currentKeys;
    
    /**
     * Returns 2 when platformRequest returns true (in MIDP, the MIDlet must exit before the
     * request is serviced), 1 when it returns false, and 0 when the call throws.
     */
    public static int openUrl(String url) {
        try {
            // return 2 if success
            if (MahjongCanvas.midlet.platformRequest(url) != false) {
                return 2;
            }
            
            return 1;
        } catch (Exception exception) {
            return 0;
        }
    }
    
    public KeyStateCanvas() {
        // New table on each construction, so building a second canvas drops icons registered
        // earlier; setSoftKeyIcon and setSoftKeyAction need an instance to have been built first.
        this.setFullScreenMode(true);
        KeyStateCanvas.softKeyIcons = new Hashtable();
    }

    /**
     * Clears both sides but leaves the icon table, so a registered icon comes back when its action
     * is set again.
     */
    public static void resetSoftKeys() {
        KeyStateCanvas.leftActionId = -1;
        KeyStateCanvas.leftIconIndex = -1;
        KeyStateCanvas.rightActionId = -1;
        KeyStateCanvas.rightIconIndex = -1;
    }
    
    /**
     * Also drops pending presses and releases, so a key still physically down is not reported held
     * until pressed again.
     */
    public static void resetKeyState() {
        pressedKeys = 0;
        heldKeys = 0;
        currentKeys = 0;
        releasedKeys = 0;
    }
    
    /**
     * Call once per frame before reading key state. Example: a key pressed and released within one
     * frame sets currentKeys for that frame but never heldKeys.
     */
    public final static void updateKeyState() {
        currentKeys = pressedKeys;
        // Releases win over presses in the same interval: pressed 0b10, released 0b10, held 0
        // gives held 0; a release alone clears an older held bit.
        heldKeys = (heldKeys | pressedKeys) & ~releasedKeys;
        releasedKeys = 0;
        pressedKeys = 0;
    }
    
    /**
     * A mask with several bits is true if any of them is held.
     */
    public final static boolean isKeyHeld(int keyMask) {
        return (heldKeys & keyMask) != 0;
    }
    
    /**
     * True if any bit in the mask was newly pressed in the last frame; holding a key does not
     * repeat it.
     */
    public final static boolean isKeyPressed(int keyMask) {
        return (currentKeys & keyMask) == 0 ? false : true;
    }

    /**
     * Maps digit bits 1<<8 .. 1<<16 to 1 .. 9 and 1<<6 to 0, from new presses only; with several
     * digits pressed in one frame the lowest of 1..9 wins, then 0, and -1 means none.
     */
    public final static int getPressedKeyIndex() {
        if (isKeyPressed(256) != false) {
            return 1;
        } else if (isKeyPressed(512) != false) {
            return 2;
        } else if (isKeyPressed(1024) != false) {
            return 3;
        } else if (isKeyPressed(2048) != false) {
            return 4;
        } else if (isKeyPressed(4096) != false) {
            return 5;
        } else if (isKeyPressed(8192) != false) {
            return 6;
        } else if (isKeyPressed(16384) != false) {
            return 7;
        } else if (isKeyPressed(32768) != false) {
            return 8;
        } else if (isKeyPressed(65536) != false) {
            return 9;
        } else if (isKeyPressed(64) != false) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * The constant operands reduce the first test to side == 0 (left) and the second to side == 1
     * (right); any other side gives -1.
     */
    public static int getSoftKeyAction(int side) {
        if (((false == false) && (side == 0))
                || ((false != false) && (side == 1))) {
            return KeyStateCanvas.leftActionId;
        } else if (((false == false) && (side == 1))
                || ((false != false) && (side == 0))) {
            return KeyStateCanvas.rightActionId;
        }
        
        return -1;
    }
    
    /**
     * Icons sit 2 pixels in from the bottom-left and bottom-right corners; a side whose icon slot
     * is -1 or whose image is null falls back to its action's text, and nothing is drawn when both
     * are missing.
     */
    public static void drawSoftKeys(Graphics g) {
        
        boolean hasImage = false;

        // Resets any clip left by earlier drawing so the corners are not cut off.
        g.setClip(0, 0, MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);

        if (KeyStateCanvas.leftIconIndex != -1 && ImageCache.images[KeyStateCanvas.leftIconIndex] != null) {
            hasImage = true;
            // With a TOP|LEFT anchor the y is screen height minus image height, which
            // bottom-aligns the icon.
            g.drawImage(ImageCache.images[KeyStateCanvas.leftIconIndex], 2, MahjongCanvas.screenHeight - ImageCache.images[KeyStateCanvas.leftIconIndex].getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        
        // The action id itself is passed as the text argument to drawText, and the text's top sits
        // one pixel below screenHeight - lineHeight.
        if (hasImage == false && KeyStateCanvas.leftActionId != -1 && MahjongCanvas.font != null) {
            MahjongCanvas.font.drawText(g, 2, MahjongCanvas.screenHeight - MahjongCanvas.font.lineHeight + 1, KeyStateCanvas.leftActionId);
        }
        
        hasImage = false;
        if (KeyStateCanvas.rightIconIndex != -1 && ImageCache.images[KeyStateCanvas.rightIconIndex] != null) {
            hasImage = true;
            // Right-aligned by subtracting the image width and a 2-pixel margin from the screen
            // width.
            g.drawImage(ImageCache.images[rightIconIndex], MahjongCanvas.screenWidth - ImageCache.images[rightIconIndex].getWidth() - 2, MahjongCanvas.screenHeight - ImageCache.images[rightIconIndex].getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        
        if (hasImage == false && KeyStateCanvas.rightActionId != -1 && MahjongCanvas.font != null) {
            // The same margin applies to text, using textWidth of the same id so the label ends 2
            // pixels from the edge.
            MahjongCanvas.font.drawText(g, MahjongCanvas.screenWidth - MahjongCanvas.font.textWidth(rightActionId) - 2, MahjongCanvas.screenHeight - MahjongCanvas.font.lineHeight + 1, rightActionId);
        }
    }

    /**
     * A repeated action id replaces its earlier icon; sides already showing that action switch
     * icon at once instead of waiting for setSoftKeyAction.
     */
    public static void setSoftKeyIcon(int actionId, int iconIndex) {
        Integer key = new Integer(actionId);
        Integer value = new Integer(iconIndex);
        softKeyIcons.put(key, value);
        if (KeyStateCanvas.leftActionId == actionId) {
            KeyStateCanvas.leftIconIndex = iconIndex;
        }
        
        if (KeyStateCanvas.rightActionId == actionId) {
            KeyStateCanvas.rightIconIndex = iconIndex;
        }
    }

    public static void setSoftKeyAction(int action, int side) {
        
        // -2 is treated like -1, clearing the side.
        if (action == -2) {
            action = -1;
        }
        Integer key = new Integer(action);
        Integer icon = null;
        
        // Negative actions skip the lookup, so a cleared side never picks up an icon.
        if (action >= 0) {
            icon = (Integer)softKeyIcons.get(key);
        }
        
        int iconIndex;
        if (icon == null) {
            iconIndex = -1;
        } else {
            iconIndex = icon.intValue();
        }
        
        // Same side test as getSoftKeyAction: 0 sets the left key, 1 the right, other values
        // change nothing.
        if (((false == false) && (side == 0)) || ((false != false) && (side == 1))) {
            KeyStateCanvas.leftActionId = action;
            KeyStateCanvas.leftIconIndex = iconIndex;
        } else if (((false == false) && (side == 1)) || ((false != false) && (side == 0))) {
            KeyStateCanvas.rightActionId = action;
            KeyStateCanvas.rightIconIndex = iconIndex;
        }
    }
    
    /**
     * Sets the same bits keyPressed sets for each code, so updateKeyState can clear exactly what a
     * press added.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case -6:
            case 6: {
                // The constant condition always takes the else branch: codes ±6 release 1<<17
                // (131072), matching keyPressed.
                if (false != false) {
                    releasedKeys |= 262144;
                } else {
                    releasedKeys |= 131072;
                }
                break;
            }
            case 7:
            case -7: {
                // Likewise ±7 release 1<<18 (262144).
                if (false != false) {
                    releasedKeys |= 131072;
                } else {
                    releasedKeys |= 262144;
                }
                break;
            }
            case 5:
            case -5: {
                // 16 | 268435456 is 1<<4 | 1<<28; codes ±1..±5 each set one low bit (0..4) plus
                // one high bit (20..23 or 28).
                releasedKeys |= 16 | 268435456;
                break;
            }
            case 4:
            case -4: {
                releasedKeys |= 8 | 8388608;
                break;
            }
            case 3:
            case -3: {
                releasedKeys |= 4 | 4194304;
                break;
            }
            case 2:
            case -2: {
                releasedKeys |= 2 | 2097152;
                break;
            }
            case 1:
            case -1: {
                releasedKeys |= 1 | 1048576;
                break;
            }
            
            case KEY_NUM2: {
                // Digit 2 also sets bit 0, the low bit of codes ±1, so one isKeyHeld(1) test
                // covers both keys; digits 4, 5, 6 and 8 share bits 2, 4, 3 and 1 the same way.
                releasedKeys |= 1 << 9 | 1;
                break;
            }
            case KEY_NUM4: {
                releasedKeys |= 1 << 11 | 1 << 2;
                break;
            }
            case KEY_NUM7: {
                // Digits 1, 3, 7, 9, 0, star and pound set only their own bit.
                releasedKeys |= 1 << 14;
                break;
            }
            case KEY_NUM8: {
                releasedKeys |= 1 << 15 | 1 << 1;
                break;
            }
            case KEY_NUM6: {
                releasedKeys |= 1 << 13 | 1 << 3;
                break;
            }
            case KEY_NUM5: {
                releasedKeys |= 1 << 12 | 1 << 4;
                break;
            }
            case KEY_NUM3: {
                releasedKeys |= 1 << 10;
                break;
            }
            case KEY_NUM9: {
                releasedKeys |= 1 << 16;
                break;
            }
            case KEY_NUM1: {
                releasedKeys |= 1 << 8;
                break;
            }
            case KEY_NUM0: {
                releasedKeys |= 1 << 6;
                break;
            }
            
            case KEY_STAR: {
                releasedKeys |= 1 << 5;
                break;
            }
            
            case KEY_POUND: {
                releasedKeys |= 1 << 7;
                break;
            }
        } // switch (keyCode)
    }
    
    /**
     * Runs on key events between frames; nothing is visible to queries until the next
     * updateKeyState.
     */
    public void keyPressed(int keyCode) {
        switch (keyCode) {
            case 4:
            case -4:
                pressedKeys |= 8 | 8388608;
                break;
            case 3:
            case -3:
                pressedKeys |= 4 | 4194304;
                break;
            case KEY_NUM2:
                pressedKeys |= 1 << 9 | 1;
                break;
            case KEY_NUM3:
                pressedKeys |= 1 << 10;
                break;
            case 2:
            case -2:
                pressedKeys |= 2 | 2097152;
                break;
            case KEY_NUM0:
                pressedKeys |= 1 << 6;
                break;
            case KEY_NUM4:
                pressedKeys |= 1 << 11 | 1 << 2;
                break;
            case 6:
            case -6:
                // Always true, so ±6 sets 1<<17 and ±7 sets 1<<18, the same bits keyReleased
                // clears.
                if (false == false) {
                    pressedKeys |= 131072;
                } else {
                    pressedKeys |= 262144;
                }
                break;
            case 7:
            case -7:
                if (false == false) {
                    pressedKeys |= 262144;
                } else {
                    pressedKeys |= 131072;
                }
                break;
            case 1:
            case -1:
                pressedKeys |= 1 | 1048576;
                break;
            case 5:
            case -5:
                pressedKeys |= 16 | 268435456;
                break;
            case KEY_NUM7:
                pressedKeys |= 1 << 14;
                break;
            case KEY_NUM1:
                pressedKeys |= 1 << 8;
                break;
            case KEY_NUM8:
                pressedKeys |= 1 << 15 | 1 << 1;
                break;
            case KEY_NUM6:
                pressedKeys |= 1 << 13 | 1 << 3;
                break;
            case KEY_NUM5:
                pressedKeys |= 1 << 12 | 1 << 4;
                break;
            case KEY_NUM9:
                pressedKeys |= 1 << 16;
                break;
            case KEY_STAR:
                pressedKeys |= 1 << 5;
                break;
            case KEY_POUND:
                pressedKeys |= 1 << 7;
                break;
        }
    }

}
