package com.iplay.supermahjongq;

import unity.Bundlet;
import unnamed.MahjongCanvas;

/**
 * The mahjong game's start class, loaded by unity.BundleMIDlet as a Bundlet.
 */
public class SupermahjongQ extends Bundlet {
    private MahjongCanvas canvas;

    /**
     * Runs again on every host startApp; the canvas and its thread are made only once, and a
     * later call resumes the game paused by pauseApp.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new MahjongCanvas(this);
            Bundlet.getDisplay(this).setCurrent(canvas);
            // The thread starts only after the canvas is current.
            canvas.startThread();
        } else {
            canvas.showNotify();
        }
    }

    /**
     * Pauses the game and its sound as a hide does.
     */
    protected void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        MahjongCanvas.stopThread();
        if (MahjongCanvas.sound != null) {
            MahjongCanvas.sound.reset();
        }
    }

    /**
     * Called by MahjongCanvas.quit: cleans up and ends the suite.
     */
    public void exitApp() {
        // destroyApp runs first, because notifyDestroyed does not call it: the thread and the
        // sound stop before the suite ends.
        destroyApp(true);
        notifyDestroyed();
    }
}
