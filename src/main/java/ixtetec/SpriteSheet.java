package ixtetec;

import com.iplay.jewelquestsolitaire.Assets;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite pack read from a .uspac file, or a font built by number.
 *
 * A .uspac file is five sections, each a big-endian short count followed by count records of
 * shorts: [0] modules of 5 (image, x, y, width, height: a region of one of the listed images),
 * [1] frame pieces of 3 (module, dx, dy), [2] frames of 7 (x, y, width, height of the frame
 * around its anchor, first piece, piece count, 0), [3] animation steps of 2 (frame, ticks of
 * 50 ms), [4] animations of 2 (first step, step count). Indexes count within the pack.
 * Every pack appends its sections to the shared frameData table; getOffsets() gives where each
 * section starts.
 *
 * A sheet built by number is a font: the number is a Font face | style | size, so 72 is the small
 * proportional font, 73 bold, 74 italic and 75 bold italic.
 */
public final class SpriteSheet {

    /**
     * Shorts per record in sections 0 to 4, in file order.
     */
    private static final int[] STRIDES = {5, 3, 7, 2, 2};

    /**
     * Shared by every pack and never shrunk. init must run before the first load.
     */
    static short[] frameData;

    private static int used;

    private static int count;

    private final int[] offsets = new int[5];

    private int frameCount;

    private Image[] images;

    private Font font;

    private SpriteSheet() {
    }

    /** The second argument is always null. */
    SpriteSheet(int id, Object unused) {
        // The masks split the number into Font face (0x20, 0x40), style (bold 1, italic 2,
        // underlined 4) and size (small 8, large 16) bits. 72 is 64 | 8: proportional, plain,
        // small.
        font = Font.getFont(id & 0x60, id & 0x07, id & 0x18);
    }

    /** Starts the shared table empty, with room for size shorts. */
    static void init(int size) {
        frameData = new short[size];
        used = 0;
        count = 0;
    }

    /**
     * images is a comma-separated list of PNG paths, numbered from 0 for the modules. The objects
     * (always null) and the flags are not used by this format.
     */
    static SpriteSheet load(String pack, String images, Object a, Object b, boolean f1, boolean f2) {
        SpriteSheet sheet = new SpriteSheet();
        // One more entry than there are commas: "a.png,b.png" gives 2.
        int n = 1;
        for (int i = images.indexOf(','); i != -1; i = images.indexOf(',', i + 1)) {
            n++;
        }
        sheet.images = new Image[n];
        int start = 0;
        for (int i = 0; i < n; i++) {
            int end = images.indexOf(',', start);
            if (end == -1) {
                end = images.length();
            }
            // A missing image leaves null at its index, and modules on that image cannot be drawn.
            sheet.images[i] = Assets.loadImage(images.substring(start, end));
            start = end + 1;
        }
        try {
            DataInputStream in = Assets.openStream(pack);
            try {
                for (int k = 0; k < 5; k++) {
                    // Record count times stride: 12 frames are 84 shorts.
                    int size = in.readShort() * STRIDES[k];
                    if (k == 2) {
                        // frameCount is the number of frame records, not shorts.
                        sheet.frameCount = size / 7;
                    }
                    if (used + size > frameData.length) {
                        // Grows to the space needed plus half the old length, so a run of loads
                        // does not copy the table each time. With 900 used, a section of 300 and a
                        // length of 1000, the new length is 1700.
                        short[] grown = new short[used + size + frameData.length / 2];
                        System.arraycopy(frameData, 0, grown, 0, used);
                        frameData = grown;
                    }
                    // The section starts where the table had been filled up to.
                    sheet.offsets[k] = used;
                    for (int i = 0; i < size; i++) {
                        frameData[used++] = in.readShort();
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
        }
        // Counted even when the read failed. A missing or short pack is not reported: the sections
        // read so far stay in the table, and unread offsets stay 0.
        count++;
        return sheet;
    }

    /** Number of packs loaded since init. */
    static int getCount() {
        return count;
    }

    /** Drops the sheet's images; its table entries stay. */
    static void release(SpriteSheet sheet) {
        if (sheet != null) {
            sheet.images = null;
        }
    }

    /** Where sections 0 to 4 of this pack start in frameData. */
    int[] getOffsets() {
        return offsets;
    }

    int getFrameCount() {
        return frameCount;
    }

    /**
     * Draws frame's pieces relative to (x, y); a null Graphics draws nothing. frame2 is either
     * frame or -1 and changes nothing.
     */
    void drawFrame(Graphics g, int frame, int frame2, int x, int y) {
        if (g == null) {
            return;
        }
        // The frame's first piece and piece count index within this pack, so the pack's section
        // offsets are added.
        int f = offsets[2] + frame * 7;
        int p = offsets[1] + frameData[f + 4] * 3;
        for (int i = 0; i < frameData[f + 5]; i++, p += 3) {
            int m = offsets[0] + frameData[p] * 5;
            // Module record: image index, then the source x, y, width and height.
            g.drawRegion(images[frameData[m]], frameData[m + 1], frameData[m + 2], frameData[m + 3], frameData[m + 4], 0,
                    x + frameData[p + 1], y + frameData[p + 2], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Same as drawFrame, with the frame enlarged by scale (20.12) from (x, y). */
    void drawScaledFrame(Graphics g, int frame, int frame2, int x, int y, int scale) {
        int f = offsets[2] + frame * 7;
        int p = offsets[1] + frameData[f + 4] * 3;
        for (int i = 0; i < frameData[f + 5]; i++, p += 3) {
            int m = offsets[0] + frameData[p] * 5;
            int w = frameData[m + 3];
            int h = frameData[m + 4];
            // A 20-pixel module at 6144 (1.5) becomes 30 pixels. A piece that scales to 0 is
            // skipped.
            int sw = Assets.toInt(Assets.multiply(Assets.toFixed(w), scale));
            int sh = Assets.toInt(Assets.multiply(Assets.toFixed(h), scale));
            if (sw <= 0 || sh <= 0) {
                continue;
            }
            // Both buffers are made anew for every piece on every draw. Nothing is cached.
            int[] src = new int[w * h];
            images[frameData[m]].getRGB(src, 0, w, frameData[m + 1], frameData[m + 2], w, h);
            int[] dst = new int[sw * sh];
            for (int row = 0; row < sh; row++) {
                for (int col = 0; col < sw; col++) {
                    // Nearest neighbour: target (col, row) takes source (col * w / sw, row * h /
                    // sh). At 2.0, target pixels 0 and 1 both take source pixel 0.
                    dst[row * sw + col] = src[(row * h / sh) * w + col * w / sw];
                }
            }
            // Piece offsets are scaled too, so the frame grows away from (x, y). The alpha flag
            // keeps transparent pixels see-through.
            g.drawRGB(dst, 0, sw, x + Assets.toInt(Assets.multiply(Assets.toFixed(frameData[p + 1]), scale)),
                    y + Assets.toInt(Assets.multiply(Assets.toFixed(frameData[p + 2]), scale)), sw, sh, true);
        }
    }

    int getHeight() {
        return font.getHeight();
    }

    int charsWidth(char[] chars, int off, int len) {
        return font.charsWidth(chars, off, len);
    }

    /**
     * Draws in the current colour; a null Graphics draws nothing. The anchor takes HCENTER, RIGHT,
     * VCENTER and BOTTOM (else left, top); other bits (0x80, 0x100) are ignored.
     */
    void drawChars(Graphics g, char[] chars, int off, int len, int x, int y, int anchor) {
        if (g == null) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // Anchors are resolved here and the text is drawn TOP | LEFT. Graphics.drawChars would
            // throw on VCENTER or on unknown bits.
            x -= font.charsWidth(chars, off, len) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.charsWidth(chars, off, len);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        }
        g.setFont(font);
        g.drawChars(chars, off, len, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
