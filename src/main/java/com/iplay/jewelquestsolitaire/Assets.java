package com.iplay.jewelquestsolitaire;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Resources from the jar, 20.12 fixed-point maths (4096 is 1.0), and, through getInstance(), the
 * host's MIDlet API for the canvas.
 */
public final class Assets {

    /**
     * Set by the constructor, so getInstance returns null until the host M has been built, and a
     * later Assets replaces it.
     */
    private static Assets instance;

    private final M host;

    Assets(M host) {
        this.host = host;
        instance = this;
    }

    public static Assets getInstance() {
        return instance;
    }

    public String getAppProperty(String key) {
        return host.getAppProperty(key);
    }

    public boolean platformRequest(String url) throws IOException {
        return host.platformRequest(url);
    }

    /** Public and without a checked exception, so the canvas can end the game from anywhere. */
    public void destroyApp(boolean unconditional) {
        host.destroyApp(unconditional);
    }

    public void notifyDestroyed() {
        host.notifyDestroyed();
    }

    /** Null when the resource is missing. */
    public static InputStream open(String path) {
        return Assets.class.getResourceAsStream(path);
    }

    public static DataInputStream openStream(String path) {
        return new DataInputStream(open(path));
    }

    /** Null when the image is missing or cannot be decoded. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /** Nothing is cached here, so only the memory of the resources dropped so far is reclaimed. */
    public static void reset() {
        System.gc();
    }

    public static int toFixed(int value) {
        // Only -524288 to 524287 fit in the 20 integer bits; larger values wrap. toFixed(3) is
        // 12288.
        return value << 12;
    }

    public static int toInt(int fixed) {
        // The arithmetic shift rounds down, not toward zero: toInt(6144), 1.5, is 1, and
        // toInt(-2048), -0.5, is -1.
        return fixed >> 12;
    }

    public static int divide(int a, int b) {
        // Widened to long so the shifted dividend keeps its top bits: divide(4096, 16384) is 1024,
        // a quarter. A b of 0 throws ArithmeticException.
        return (int) (((long) a << 12) / b);
    }

    public static int multiply(int a, int b) {
        // The long product holds 24 fraction bits before the shift: multiply(6144, 8192), 1.5
        // times 2, is 12288, 3.0.
        return (int) (((long) a * b) >> 12);
    }

    public static int square(int a) {
        return multiply(a, a);
    }
}
