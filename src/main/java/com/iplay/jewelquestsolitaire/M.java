package com.iplay.jewelquestsolitaire;

import ixtetec.BoardCanvas;
import unity.Bundlet;

/**
 * The solitaire's start: shows the game canvas and hands it the host's pause, resume and end.
 */
public class M extends Bundlet {

    private BoardCanvas canvas;

    public M() {
        // Registers itself as the Assets host in the constructor, so getInstance is set before
        // startApp builds the canvas.
        new Assets(this);
    }

    /** The first call builds the canvas; later calls resume it. */
    protected void startApp() {
        if (canvas == null) {
            canvas = new BoardCanvas(null, null, null, null, null, null, null, null, null, null);
            // Shown once: it stays current while paused, and setting it again queues a hideNotify.
            Bundlet.getDisplay(this).setCurrent(canvas);
        }
        canvas.start();
    }

    protected void pauseApp() {
        canvas.pause();
    }

    /** Only stops the canvas: its loop then saves and calls notifyDestroyed itself. */
    protected void destroyApp(boolean unconditional) {
        // The loop ends the MIDlet itself, so nothing else is done here.
        canvas.stop();
    }
}
