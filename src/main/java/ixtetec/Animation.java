package ixtetec;

/**
 * Plays one animation of a sprite pack: a list of frames, each shown for some 50 ms ticks.
 */
public final class Animation {

    final SpriteSheet sheet;

    /** The pack frame to draw now. */
    int frame;

    /** Set once an animation that does not loop has shown its last step. */
    boolean finished;

    private int anim;

    private int step;

    private int ticks;

    private int loopMode;

    /** The flag is always true and changes nothing. */
    Animation(SpriteSheet sheet, int anim, boolean flag) {
        this.sheet = sheet;
        start(anim, 0, 0, true);
    }

    /**
     * Plays animation anim from its first step. The other arguments (3 and 6 for the undo glow,
     * else 0, and true) are not used by this format.
     */
    void start(int anim, int p, int q, boolean r) {
        this.anim = anim;
        reset(0);
    }

    void reset(int step) {
        this.step = step;
        ticks = 0;
        finished = false;
        // Each step is two shorts in section 3 (frame, ticks). Step n of the animation is at
        // first() + n: with first 10 and step 2, the record starts 24 shorts into the section.
        frame = SpriteSheet.frameData[sheet.getOffsets()[3] + (first() + step) * 2];
    }

    /** 1 loops the animation; 0 (the default) stops it at its last step. */
    void setLoopMode(int mode) {
        loopMode = mode;
    }

    /** Advances one 50 ms tick. */
    void update() {
        if (finished) {
            return;
        }
        int s = sheet.getOffsets()[3] + (first() + step) * 2;
        // ticks is already 1 here, so a step of 0 or 1 ticks both show for one tick.
        if (++ticks < SpriteSheet.frameData[s + 1]) {
            return;
        }
        ticks = 0;
        // The step count is the second short of the animation's record in section 4.
        if (step + 1 < SpriteSheet.frameData[sheet.getOffsets()[4] + anim * 2 + 1]) {
            step++;
        } else if (loopMode == 1) {
            step = 0;
        } else {
            // frame keeps the frame of the last step.
            finished = true;
            return;
        }
        frame = SpriteSheet.frameData[sheet.getOffsets()[3] + (first() + step) * 2];
    }

    private int first() {
        return SpriteSheet.frameData[sheet.getOffsets()[4] + anim * 2];
    }
}
