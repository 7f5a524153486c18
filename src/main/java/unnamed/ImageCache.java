/*
 * Builds and caches up to 102 images at runtime. For each id, palette and pixel bytes are read
 * from resource files and wrapped into an in-memory PNG, which Image.createImage then decodes. A
 * keep list, set by setKeepList and walked one entry per loadNext call, decides which ids stay
 * resident, and decodeImage drops other ids when free memory runs low. The same static state also
 * serves a queue of command ids that advanceStack hands to the screen one at a time, paged text
 * drawn in a rectangle with arrow images 1 and 2, keypad text entry, reads of indexed entries from
 * packed resources, and single-record store saves and loads.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class ImageCache {
    /**
     * Fixed bytes copied to the front of every built PNG; the zero slots at offsets 16 and 20
     * receive each image's width and height.
     */
    private static byte[] pngHeader;
    /**
     * Fixed bytes appended after the data chunk to end every built PNG.
     */
    private static byte[] pngTrailer;
    /**
     * Output cursor shared by writeInt and writeByte; setWriteBuffer must set it before any write,
     * and decodeImage clears it when the PNG is done.
     */
    private static byte[] outBuffer;
    /**
     * Loaded once from /res.inf, with two ints per image id: a flags word at id*2 and packed width
     * and height at id*2+1.
     */
    private static int[] indexTable;
    /**
     * Result of the font's wrap call: element 0 is the page count, and each page then takes two
     * ints.
     */
    private static int[] pageTable;
    /**
     * Passed with stepsTotal to drawGameOverlay; it is -1 only right after the queue empties, and
     * advanceStack raises it once per call while ids remain.
     */
    private static int stepsDone;
    /**
     * Sum of the step counts given to pushId; it is reset to 0 when the queue empties.
     */
    private static int stepsTotal;
    private static int writePos;
    /**
     * Counts inputChar calls so that blinkOn flips once every 6 calls.
     */
    private static int blinkCounter;
    private static int pageStart;
    /**
     * Number of font lines that fit in areaHeight, set by start and pushed into
     * BitmapFont.maxVisibleLines before each paging or drawing step.
     */
    private static int linesPerPage;
    private static int pageIndex;
    /**
     * Index of the last used slot in idStack; -1 means the queue is empty.
     */
    public static int stackTop;
    /**
     * Image ids that releaseExcept and the low-memory path in decodeImage keep, and that loadNext
     * decodes in order; negative entries are skipped by loadNext.
     */
    public static short[] keepList;
    /**
     * At most 16 queued ids. pushId inserts at index 0 and advanceStack works at stackTop, so the
     * earliest pushed id is handled first.
     */
    public static int[] idStack;
    /**
     * Undecoded pixel bytes per id, kept after decoding so an image can be rebuilt without
     * rereading the resource file.
     */
    public static byte[][] imageData;
    /**
     * Decoded images by id; slot 0 is never released, and slots 1 and 2 serve as the page arrows
     * in drawOverlay.
     */
    public static Image[] images;
    /**
     * The id whose playSequence call has already been made, so that advanceStack calls it once per
     * queued id rather than on every frame.
     */
    public static int lastLoadedId;
    public static boolean blinkOn;
    public static int[] crcTable;
    /**
     * Palette bytes per id; releaseExcept leaves these in place when it frees pixels and images.
     */
    public static byte[][] paletteData;
    /**
     * Position in keepList of the next entry that loadNext will look at.
     */
    public static int loadIndex;
    /**
     * When true, paged text comes from ResponseBuffers.messageBuffer; when false, it comes from
     * the font's text with id textId.
     */
    public static boolean customText;
    /**
     * Key index of the previous press in inputChar, or -1 when the next press must start a new
     * character.
     */
    public static int lastKey;
    public static int charIndex;
    public static int repeatTimer;
    public static int textId;
    /**
     * 1 when the current page is the last one, and 0 otherwise; it hides the lower arrow and
     * blocks forward paging.
     */
    public static int onLastPage;
    public static int baseX;
    public static int baseY;
    public static int areaWidth;
    public static int areaHeight;
    /**
     * Twice the height of image 1, reserved above and below the text for the arrows; 0 when image
     * 1 is not loaded.
     */
    public static int marginHeight;
    /**
     * The image id that load command 24 decodes; the game screen sets it before queueing 24.
     */
    public static int pendingImage;
    /**
     * Receives each queued id through handleCommand in advanceStack.
     */
    private MahjongCanvas screen;
    
    static {
        // The queue starts empty, and lastLoadedId -1 means no sequence has been played yet.
        ImageCache.idStack = new int[16];
        ImageCache.stackTop = -1;
        ImageCache.lastLoadedId = -1;
        ImageCache.images = new Image[102];
        ImageCache.imageData = new byte[102][];
        ImageCache.paletteData = new byte[102][];
        // CRC-32 lookup table for the PNG chunk checksums
        final int[] updCrcTab = new int[256];
        // Each of the 256 byte values goes through eight shift steps, with the constant XORed in
        // whenever the dropped bit is 1.
        for (int i = 0; i < 256; ++i) {
            int value = i;
            int bit = 8;
            while (--bit >= 0) {
                if ((value & 0x1) == 0x0) {
                    value = value >>> 1;
                }
                else {
                    value = 0xEDB88320 ^ (value >>> 1);
                }
            }
            updCrcTab[i] = value;
        }
        ImageCache.crcTable = updCrcTab;
        ImageCache.pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };
        ImageCache.pngTrailer = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
        // Input state starts idle: no last key and no pending repeat, and the cursor blink is off.
        final StringBuffer stringBuffer = new StringBuffer();
        ImageCache.lastKey = -1;
        ImageCache.charIndex = -1;
        ImageCache.repeatTimer = -1;
        ImageCache.blinkOn = false;
        ImageCache.blinkCounter = 0;
    }
    
    public ImageCache(final MahjongCanvas screen) {
        this.screen = screen;
    }
    
    /**
     * Writes big-endian at writePos and advances it by 4; for example 300 becomes the bytes 0, 0,
     * 1, 44.
     */
    private static void writeInt(final int value) {
        ImageCache.outBuffer[ImageCache.writePos++] = (byte)(value >>> 24);
        ImageCache.outBuffer[ImageCache.writePos++] = (byte)(value >>> 16);
        ImageCache.outBuffer[ImageCache.writePos++] = (byte)(value >>> 8);
        ImageCache.outBuffer[ImageCache.writePos++] = (byte)value;
    }
    
    private static void writeByte(final int value) {
        ImageCache.outBuffer[ImageCache.writePos++] = (byte)value;
    }
    
    /**
     * Points the shared writers at a buffer and offset; decodeImage calls this three times to jump
     * to fixed positions in the header.
     */
    private static void setWriteBuffer(final byte[] outBuffer, final int writePos) {
        ImageCache.outBuffer = outBuffer;
        ImageCache.writePos = writePos;
    }
    
    /**
     * Reads idStack[stackTop] without checking it, so callers must first make sure hasCurrent
     * returns true.
     */
    public final void drawCurrent(final Graphics graphics) {
        MahjongCanvas.drawGameOverlay(graphics, ImageCache.idStack[ImageCache.stackTop], ImageCache.stepsDone, ImageCache.stepsTotal);
    }
    
    /**
     * A direction of 1 moves forward unless already on the last page, and -1 moves back unless on
     * page 0; any other value, or a null font, changes nothing. Moving back always clears
     * onLastPage, since a later page exists.
     */
    public static void turnPage(final int direction) {
        if (MahjongCanvas.font != null) {
            BitmapFont.maxVisibleLines = ImageCache.linesPerPage;
            if (direction == 1 && ImageCache.onLastPage != 1) {
                MahjongCanvas.renderPending = true;
                ++ImageCache.pageIndex;
                // pageTable[0] is the page count, and each page has two ints from index 1; the
                // first is the start passed to the draw calls as pageStart.
                ImageCache.pageStart = ImageCache.pageTable[1 + ImageCache.pageIndex * 2];
                // onLastPage becomes 1 on the last page. Example: with 3 pages, moving to page 2 sets
                // it because 3 <= 2 + 1.
                if (ImageCache.pageTable[0] <= ImageCache.pageIndex + 1) {
                    ImageCache.onLastPage = 1;
                }
                else {
                    ImageCache.onLastPage = 0;
                }
            }
            else if (direction == -1 && ImageCache.pageIndex > 0) {
                MahjongCanvas.renderPending = true;
                --ImageCache.pageIndex;
                ImageCache.onLastPage = 0;
                ImageCache.pageStart = ImageCache.pageTable[1 + ImageCache.pageIndex * 2];
            }
        }
    }
    
    /**
     * Requires MahjongCanvas.font to be set. Example: with height 200, image 1 being 6 pixels tall
     * and a line height of 16, marginHeight is 12, areaHeight becomes 200 - 24 = 176, and 11 lines
     * fit per page.
     */
    public static void start(final boolean customText, final int x, final int y, final int width, final int height, final int textId) {
        ImageCache.customText = customText;
        ImageCache.textId = textId;
        ImageCache.pageStart = 0;
        ImageCache.pageIndex = 0;
        ImageCache.areaWidth = width;
        ImageCache.baseX = x;
        ImageCache.areaHeight = height;
        ImageCache.marginHeight = 0;
        if (ImageCache.images[1] != null) {
            ImageCache.marginHeight = ImageCache.images[1].getHeight() << 1;
            ImageCache.areaHeight -= ImageCache.marginHeight << 1;
        }
        ImageCache.linesPerPage = ImageCache.areaHeight / MahjongCanvas.font.lineHeight;
        ImageCache.baseY = y;
        BitmapFont.maxVisibleLines = ImageCache.linesPerPage;
        ImageCache.pageTable = null;
        // The wrap result defines the pages; when there is a single page, onLastPage is set to 1
        // at once so no forward arrow is drawn.
        if (ImageCache.customText) {
            ImageCache.pageTable = MahjongCanvas.font.wrap(true, ResponseBuffers.messageBuffer, ImageCache.areaWidth, ImageCache.linesPerPage, 0);
        }
        else {
            ImageCache.pageTable = MahjongCanvas.font.wrapText(true, ImageCache.textId, ImageCache.areaWidth, ImageCache.linesPerPage, 0);
        }
        if (ImageCache.pageTable[0] > 1) {
            ImageCache.onLastPage = 0;
        }
        else {
            ImageCache.onLastPage = 1;
        }
        MahjongCanvas.renderPending = true;
    }
    
    /**
     * Draws the current page at the horizontal middle of the area, below the top margin. The clip
     * is reset to the full screen first so that text and arrows are not cut by an earlier clip.
     */
    public static void drawOverlay(final Graphics graphics) {
        // A negative textId hides the overlay unless the custom text is shown.
        if (MahjongCanvas.font != null && (ImageCache.textId >= 0 || ImageCache.customText)) {
            BitmapFont.maxVisibleLines = ImageCache.linesPerPage;
            graphics.setClip(0, 0, MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);
            MahjongCanvas.font.setAlignment(1);
            if (ImageCache.customText) {
                // Custom text is wrapped again on every draw, so pageTable follows the buffer's
                // contents at draw time.
                ImageCache.pageTable = MahjongCanvas.font.wrap(true, ResponseBuffers.messageBuffer, ImageCache.areaWidth, ImageCache.linesPerPage, 0);
                MahjongCanvas.font.drawLines(graphics, ImageCache.baseX + (ImageCache.areaWidth >> 1), ImageCache.baseY + ImageCache.marginHeight, ImageCache.areaWidth, ResponseBuffers.messageBuffer, ImageCache.pageStart);
            }
            else {
                MahjongCanvas.font.drawText(graphics, ImageCache.baseX + (ImageCache.areaWidth >> 1), ImageCache.baseY + ImageCache.marginHeight, ImageCache.areaWidth, ImageCache.textId, ImageCache.pageStart);
            }
            MahjongCanvas.font.restoreAlignment();
            if (ImageCache.onLastPage != 1 && ImageCache.images[1] != null) {
                // Centres image 1 horizontally because the subtraction binds tighter than the
                // shift. It goes half a margin below the last text line: baseY + lines*lineHeight
                // + marginHeight + marginHeight/2.
                graphics.drawImage(ImageCache.images[1], MahjongCanvas.screenWidth - ImageCache.images[1].getWidth() >> 1, ImageCache.baseY + MahjongCanvas.font.lineHeight * ImageCache.linesPerPage + ImageCache.marginHeight + (ImageCache.marginHeight >> 1), Graphics.TOP | Graphics.LEFT);
            }
            if (ImageCache.pageIndex > 0 && ImageCache.images[2] != null) {
                // Image 2 is drawn centred 2 pixels below the top of the area whenever an earlier
                // page exists.
                graphics.drawImage(ImageCache.images[2], MahjongCanvas.screenWidth - ImageCache.images[2].getWidth() >> 1, ImageCache.baseY + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Ids outside 0..101, and ids whose image already exists, are ignored.
     */
    public static void ensureLoaded(final int id) {
        if (id >= 0 && id < 102 && ImageCache.images[id] == null) {
            decodeImage(id);
        }
    }
    
    /**
     * True while at least one queued id remains.
     */
    public static boolean hasCurrent() {
        if (ImageCache.stackTop >= 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Reads four bytes, most significant first, into one int.
     */
    private static int readInt(final InputStream inputStream) throws IOException {
        try {
            return (inputStream.read() & 0xFF) << 24 | (inputStream.read() & 0xFF) << 16 | (inputStream.read() & 0xFF) << 8 | (inputStream.read() & 0xFF);
        }
        catch (IOException ex) {
            throw ex;
        }
    }
    
    /**
     * Starts from all ones and inverts at the end; each byte indexes the table with the low 8 bits
     * of the running value.
     */
    private static int crc32(final byte[] data, int offset, int length) {
        int crc = -1;
        while (--length >= 0) {
            crc = (crc >>> 8 ^ ImageCache.crcTable[(crc ^ data[offset]) & 0xFF]);
            ++offset;
        }
        return crc ^ 0xFFFFFFFF;
    }
    
    /**
     * Pairs are little-endian: for example bytes 0x34, 0x12 give 0x1234. An odd final byte is
     * dropped by the length shift.
     */
    public static short[] loadShorts(final String path, final int index) {
        final byte[] bytes = loadBytes(path, index);
        final short[] values = new short[bytes.length >> 1];
        for (int i = 0; i < values.length; ++i) {
            values[i] = (short)(bytes[i << 1] & 0xFF | (bytes[(i << 1) + 1] & 0xFF) << 8);
        }
        return values;
    }
    
    /**
     * Returns 0 on success, -3 when the store is full, -2 when adding the first record fails in
     * another way, and -1 on other failures or when the added record does not get id 1. The store
     * is closed on every path where it was opened.
     */
    public static int saveRecord(final String name, final ByteArrayOutputStream bytes) {
        RecordStore store = null;
        int result = 0;
        RecordStore current;
        try {
            current = (store = RecordStore.openRecordStore(name, true));
            current.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        }
        catch (InvalidRecordIDException noRecord) {
            current = store;
            try {
                if (current.addRecord(bytes.toByteArray(), 0, bytes.size()) != 1) {
                    result = -1;
                }
            }
            catch (RecordStoreFullException ex) {
                result = -3;
            }
            catch (Exception ex) {
                result = -2;
            }
        }
        catch (RecordStoreFullException ex) {
            result = -3;
            current = store;
        }
        catch (Exception ex) {
            result = -1;
            current = store;
        }
        if (current != null) {
            try {
                current.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        return result;
    }
    
    /**
     * Returns a stream over record 1, or null if the store cannot be opened, has no record 1 or
     * fails to close. Opening with create set to true makes an empty store when none exists.
     */
    public static ByteArrayInputStream loadRecord(final String name) {
        ByteArrayInputStream input = null;
        RecordStore store = null;
        boolean loaded = false;
        RecordStore current;
        try {
            current = (store = RecordStore.openRecordStore(name, true));
            input = new ByteArrayInputStream(current.getRecord(1));
        }
        catch (Exception ex) {
            current = store;
            input = null;
        }
        try {
            if (current != null) {
                current.closeRecordStore();
            }
            if (input != null) {
                loaded = true;
            }
        }
        catch (Exception ex) {}
        if (!loaded) {
            return null;
        }
        return input;
    }
    
    /**
     * Does one unit of background loading per call, decoding at most one keepList entry. It
     * returns false while entries remain; with 3 entries the calls return false, false, then true.
     * It returns true when there is no list or when decoding throws.
     */
    public static boolean loadNext() {
        if (ImageCache.keepList != null) {
            try {
                if (ImageCache.loadIndex < ImageCache.keepList.length && ImageCache.keepList[ImageCache.loadIndex] >= 0 && ImageCache.images[ImageCache.keepList[ImageCache.loadIndex]] == null) {
                    decodeImage(ImageCache.keepList[ImageCache.loadIndex]);
                }
                ++ImageCache.loadIndex;
                if (ImageCache.keepList != null && ImageCache.loadIndex < ImageCache.keepList.length) {
                    return false;
                }
                return true;
            }
            catch (Exception ex) {
                return true;
            }
        }
        return true;
    }
    
    /**
     * Inserting at the bottom keeps earlier ids nearer stackTop, so they are processed first.
     * Example: pushing 5 and then 9 gives idStack 9, 5 with stackTop 1, and 5 is handled next.
     */
    public static void pushId(final int id, final int steps) {
        ImageCache.stepsTotal += steps;
        ++ImageCache.stackTop;
        for (int i = ImageCache.stackTop - 1; i >= 0; --i) {
            ImageCache.idStack[i + 1] = ImageCache.idStack[i];
        }
        ImageCache.idStack[0] = id;
    }
    
    /**
     * Draws the width by height region of the image that starts at srcX, srcY onto x, y, limited
     * to the current clip. It returns false when the region lies wholly outside the clip.
     */
    public static boolean drawClipped(final Graphics graphics, final Image image, int x, int y, final int width, final int height, int srcX, int srcY) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipRight = clipX + graphics.getClipWidth();
        final int clipBottom = clipY + graphics.getClipHeight();
        int drawWidth;
        // The right and bottom edges are trimmed first, before the region is tested against the
        // clip.
        if (x + width > clipRight) {
            drawWidth = clipRight - x;
        }
        else {
            drawWidth = width;
        }
        int drawHeight;
        if (y + height > clipBottom) {
            drawHeight = clipBottom - y;
        }
        else {
            drawHeight = height;
        }
        if (x + width < clipX || x > clipRight || y + height < clipY || y > clipBottom) {
            return false;
        }
        // Example: with the clip starting at x 10, a draw at x 4 with srcX 0 becomes srcX 6, six
        // pixels narrower, at x 10.
        if (x < clipX) {
            srcX += clipX - x;
            drawWidth -= clipX - x;
            x = clipX;
        }
        if (y < clipY) {
            srcY += clipY - y;
            drawHeight -= clipY - y;
            y = clipY;
        }
        graphics.setClip(x, y, drawWidth, drawHeight);
        // The whole image is placed so that the source point lands on x, y, and the temporary clip
        // shows only the region.
        graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        // Restores the caller's clip exactly as it was read on entry.
        graphics.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
        return true;
    }
    
    /**
     * Frees both the decoded image and the pixel bytes of every id not listed, except slot 0;
     * palettes stay cached. Listing an id twice has no extra effect.
     */
    public static void releaseExcept(final short[] keepIds) {
        for (int i = ImageCache.images.length - 1; i >= 0; --i) {
            boolean keep = false;
            if (i != 0) {
                for (int j = 0; j < keepIds.length; ++j) {
                    if (keepIds[j] == i) {
                        keep = true;
                    }
                }
                if (!keep && (ImageCache.imageData[i] != null || ImageCache.images[i] != null)) {
                    ImageCache.imageData[i] = null;
                    ImageCache.images[i] = null;
                }
            }
        }
        System.gc();
    }
    
    /**
     * Frees what is not listed before storing the list, and resets loadIndex so loadNext starts
     * from the first entry. With sort set, the caller's array itself is ordered ascending, because
     * the reference is kept.
     */
    public static void setKeepList(final short[] keepList, final boolean sort) {
        releaseExcept(keepList);
        ImageCache.keepList = keepList;
        if (sort) {
            for (int i = 0; i < ImageCache.keepList.length; ++i) {
                for (int j = i + 1; j < ImageCache.keepList.length; ++j) {
                    if (ImageCache.keepList[i] > ImageCache.keepList[j]) {
                        final short tmp = ImageCache.keepList[i];
                        ImageCache.keepList[i] = ImageCache.keepList[j];
                        ImageCache.keepList[j] = tmp;
                    }
                }
            }
        }
        ImageCache.loadIndex = 0;
        new StringBuffer().append("in load resources.. currentImage is:").append(ImageCache.loadIndex).toString();
    }
    
    /**
     * Offers the earliest queued id to the screen on each call. An id is removed only when
     * handleCommand returns true. When the queue empties, the saved soft key actions are restored
     * if any were saved (-1 marks none), and the step counters are reset.
     */
    public final void advanceStack() {
        if (ImageCache.stackTop >= 0) {
            final int id = ImageCache.idStack[ImageCache.stackTop];
            if (id != ImageCache.lastLoadedId) {
                MahjongCanvas.playSequence(id);
                ImageCache.lastLoadedId = id;
            }
            if (this.screen.handleCommand(id)) {
                --ImageCache.stackTop;
                ImageCache.lastLoadedId = -1;
                if (ImageCache.stackTop < 0) {
                    if (MahjongCanvas.oldKeyLeft != -1 || MahjongCanvas.oldKeyRight != -1) {
                        KeyStateCanvas.setSoftKeyAction(MahjongCanvas.oldKeyLeft, 0);
                        KeyStateCanvas.setSoftKeyAction(MahjongCanvas.oldKeyRight, 1);
                        MahjongCanvas.oldKeyLeft = -1;
                        MahjongCanvas.oldKeyRight = -1;
                    }
                    ImageCache.stackTop = -1;
                    ImageCache.stepsDone = -1;
                    ImageCache.stepsTotal = 0;
                }
            }
            else if (id == 22) {
                // Id 22 does not advance stepsDone while pending; this cancels the increment
                // below.
                --ImageCache.stepsDone;
            }
            // stepsDone is reset only when the whole stack empties, so it keeps counting across
            // consecutive ids and ends at 0 after the reset to -1.
            ++ImageCache.stepsDone;
        }
    }
    
    /**
     * Processes one frame of keypad text entry into sb and returns true when a character key was
     * pressed this frame. In modes other than 1, pressing the same key again within 20 calls steps
     * through that key's characters in place. Example: for the set abc, three quick presses leave
     * c, a fourth leaves a, and a press after the timer expires appends a new a.
     */
    public static boolean inputChar(final StringBuffer sb, final int mode, final int maxLength) {
        ++ImageCache.blinkCounter;
        if (ImageCache.blinkCounter == 6) {
            ImageCache.blinkCounter = 0;
            boolean toggled = false;
            if (!ImageCache.blinkOn) {
                toggled = true;
            }
            ImageCache.blinkOn = toggled;
        }
        if (ImageCache.repeatTimer >= 0) {
            --ImageCache.repeatTimer;
            if (ImageCache.repeatTimer == 0) {
                ImageCache.lastKey = -1;
                ImageCache.charIndex = 0;
            }
        }
        // This key mask deletes the last character, if any, and ends any repeat in progress.
        if (KeyStateCanvas.isKeyPressed(4194304)) {
            if (sb.length() >= 1) {
                sb.setLength(sb.length() - 1);
            }
            ImageCache.lastKey = -1;
            MahjongCanvas.renderPending = true;
        }
        // This key mask only ends the repeat in progress, so the next press of the same key
        // appends rather than replaces.
        if (KeyStateCanvas.isKeyPressed(8388608)) {
            ImageCache.lastKey = -1;
        }
        final int pressedKeyIndex;
        if ((pressedKeyIndex = KeyStateCanvas.getPressedKeyIndex()) >= 0) {
            boolean repeat = false;
            MahjongCanvas.renderPending = true;
            if (mode != 1) {
                if (pressedKeyIndex == ImageCache.lastKey) {
                    repeat = true;
                }
                ImageCache.repeatTimer = 20;
                final long currentTimeMillis = System.currentTimeMillis();
                ImageCache.lastKey = pressedKeyIndex;
            }
            String chars;
            if (mode != 2) {
                // Each key index picks a character set from font text 173 + index, or from 183 +
                // index in mode 2.
                chars = MahjongCanvas.font.getText(173 + pressedKeyIndex);
            }
            else {
                chars = MahjongCanvas.font.getText(183 + pressedKeyIndex);
            }
            if (mode != 1) {
                if (repeat) {
                    ++ImageCache.charIndex;
                    if (ImageCache.charIndex >= chars.length()) {
                        ImageCache.charIndex = 0;
                    }
                }
                else {
                    ImageCache.charIndex = 0;
                }
            }
            else {
                // Mode 1 never repeats and always takes the last character of the key's set.
                ImageCache.charIndex = chars.length() - 1;
            }
            final char ch = chars.charAt(ImageCache.charIndex);
            if (repeat && sb.length() >= 1) {
                sb.setCharAt(sb.length() - 1, ch);
                return true;
            }
            // When sb is already at maxLength, the character is dropped and lastKey is cleared so
            // that the next press is not taken as a repeat.
            if (sb.length() < maxLength) {
                sb.append(ch);
                return true;
            }
            ImageCache.lastKey = -1;
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Reads one entry from a packed resource. It skips 4 + index*4 bytes, reads the big-endian int
     * found there as a count of bytes to skip, then reads a big-endian length and that many bytes.
     * For example, index 2 reads its skip count at offset 12. It returns null on an exception, and
     * any Error is rethrown after the stream is closed.
     */
    public static byte[] loadBytes(final String path, final int index) {
        InputStream input = null;
        final byte[] buffer = new byte[4096];
        byte[] result;
        try {
            input = MahjongCanvas.midlet.getClass().getResourceAsStream(path);
            // move to the entry's offset word, then skip the number of bytes it gives
            int remaining = 4 + (index << 2);
            while (remaining > 0) {
                int chunk;
                if (remaining < buffer.length) {
                    chunk = remaining;
                }
                else {
                    chunk = buffer.length;
                }
                remaining -= input.read(buffer, 0, chunk);
            }
            remaining = readInt(input);
            while (remaining > 0) {
                int chunk;
                if (remaining < buffer.length) {
                    chunk = remaining;
                }
                else {
                    chunk = buffer.length;
                }
                remaining -= input.read(buffer, 0, chunk);
            }
            result = new byte[readInt(input)];
            int offset = 0;
            int read = 1;
            while (offset < result.length && read > 0) {
                read = input.read(result, offset, result.length - offset);
                offset += read;
            }
        }
        catch (Exception ex) {
            try {
                if (input != null) {
                    input.close();
                    System.gc();
                }
            }
            catch (IOException ignored) {}
            return null;
        }
        catch (Error t) {
            try {
                if (input != null) {
                    input.close();
                    System.gc();
                }
            }
            catch (IOException ex) {}
            throw t;
        }
        try {
            if (input != null) {
                input.close();
                System.gc();
            }
        }
        catch (IOException ex) {}
        return result;
    }
    
    /**
     * Reads a group file containing a count, the first id, count offset ints, and then count
     * length-prefixed chunks that belong to ids firstId+0 onward. Palette chunks are stored for
     * every id whose palette slot is empty. Pixel chunks are stored only for the requested id, or
     * for ids in keepList, and only when the slot is empty. Exceptions are swallowed, which leaves
     * unfilled slots null.
     */
    private static void loadImageData(final String path, final int id, final boolean isPixels) {
        InputStream input = null;
        try {
            input = MahjongCanvas.midlet.getClass().getResourceAsStream(path);
            final int count = readInt(input);
            final int[] offsets = new int[count];
            final int firstId = readInt(input);
            for (int i = 0; i < count; ++i) {
                offsets[i] = readInt(input);
            }
            for (int j = 0; j < count; ++j) {
                // Every chunk must be read, even one that will not be kept, to move the stream on
                // to the next chunk.
                final byte[] chunk = new byte[readInt(input)];
                int offset = 0;
                int read = 1;
                while (offset < chunk.length && read > 0) {
                    read = input.read(chunk, offset, chunk.length - offset);
                    offset += read;
                }
                if (isPixels) {
                    if (ImageCache.imageData[firstId + j] == null) {
                        if (firstId + j != id) {
                            // other entries are only kept when they are in the keep list
                            boolean kept = false;
                            if (ImageCache.keepList != null) {
                                for (int l = 0; l < ImageCache.keepList.length; ++l) {
                                    if (ImageCache.keepList[l] == firstId + j) {
                                        kept = true;
                                        break;
                                    }
                                }
                            }
                            if (!kept) {
                                continue;
                            }
                        }
                        ImageCache.imageData[firstId + j] = new byte[chunk.length];
                        for (int n = 0; n < chunk.length; ++n) {
                            ImageCache.imageData[firstId + j][n] = chunk[n];
                        }
                    }
                }
                else {
                    if (ImageCache.paletteData[firstId + j] != null) {
                        continue;
                    }
                    ImageCache.paletteData[firstId + j] = new byte[chunk.length];
                    for (int index = 0; index < chunk.length; ++index) {
                        ImageCache.paletteData[firstId + j][index] = chunk[index];
                    }
                }
            }
        }
        catch (IOException ex) {}
        catch (Exception ex) {}
        catch (Error t) {
            try {
                if (input != null) {
                    input.close();
                }
            }
            catch (IOException ex) {}
            finally {
                System.gc();
            }
            throw t;
        }
        try {
            if (input != null) {
                input.close();
            }
        }
        catch (IOException ex) {}
        finally {
            System.gc();
        }
    }
    
    /**
     * Builds the image for one id from its cached or freshly loaded palette and pixel bytes. Any
     * exception, including a failed decode, clears that id's pixel and palette data so that a
     * later call reloads them from the files.
     */
    private static void decodeImage(final int id) {
        try {
            if (ImageCache.indexTable == null) {
                DataInputStream stream = null;
                try {
                    stream = new DataInputStream(MahjongCanvas.midlet.getClass().getResourceAsStream("/res.inf"));
                    final int count = stream.readUnsignedShort() * 2;
                    ImageCache.indexTable = new int[count];
                    for (int i = 0; i < count; ++i) {
                        ImageCache.indexTable[i] = stream.readInt();
                    }
                }
                catch (IOException ex) {
                    System.gc();
                }
                finally {
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                    }
                    catch (IOException ex) {}
                }
            }
            // Bits 8 to 11 of the flags word select 4-bit pixels, and bits 4 to 7 mark pixel data
            // that is copied unchanged into the data chunk.
            final int entry = ImageCache.indexTable[id << 1];
            final int depthFlag = entry >> 8 & 0xF;
            final int packedFlag = 0xF & entry >> 4;
            // Width is the high 16 bits and height the low 16; for example, 0x00200010 gives 32 by
            // 16.
            final int size = ImageCache.indexTable[(id << 1) + 1];
            final int width = size >> 16 & 0xFFFF;
            final int height = 0xFFFF & size;
            if (ImageCache.paletteData[id] == null) {
                // Each resource group has two file names: the pixel file at group*2 and the
                // palette file at group*2+1.
                loadImageData(LanguageLoader.resourceFiles[(LanguageLoader.resourceGroups[id] << 1) + 1], id, false);
            }
            if (ImageCache.imageData[id] == null) {
                release: {
                    // when memory is low, drop images that are not in the keep list
                    if (Runtime.getRuntime().freeMemory() < 51200L) {
                        // The first pass drops decoded images not in keepList, counting their
                        // palette and pixel sizes. The second pass frees pixel data of those ids
                        // until about 51200 bytes are counted. Slot 0 is never touched.
                        final int[] candidates = new int[ImageCache.images.length - ImageCache.keepList.length];
                        long freed = 0L;
                        int candidateCount = 0;
                        for (int i = 0; i < ImageCache.images.length; ++i) {
                            boolean kept = false;
                            if (i != 0 && (ImageCache.images[i] != null || ImageCache.imageData[i] != null)) {
                                for (int k = 0; k < ImageCache.keepList.length; ++k) {
                                    if (i == ImageCache.keepList[k]) {
                                        kept = true;
                                        break;
                                    }
                                }
                                if (!kept) {
                                    if (ImageCache.images[i] != null) {
                                        freed += ImageCache.paletteData[i].length + ImageCache.imageData[i].length;
                                        ImageCache.images[i] = null;
                                    }
                                    candidates[candidateCount] = i;
                                    ++candidateCount;
                                }
                                if (freed >= 51200L) {
                                    break release;
                                }
                            }
                        }
                        for (int i = 0; i < candidateCount; ++i) {
                            if (ImageCache.imageData[candidates[i]] != null) {
                                freed += ImageCache.imageData[candidates[i]].length;
                                ImageCache.imageData[candidates[i]] = null;
                            }
                            if (freed >= 51200L) {
                                break;
                            }
                        }
                    }
                }
                loadImageData(LanguageLoader.resourceFiles[LanguageLoader.resourceGroups[id] << 1], id, true);
            }
            final Image[] target = ImageCache.images;
            final byte[] pixels = ImageCache.imageData[id];
            final byte[] palette = ImageCache.paletteData[id];
            final boolean packed = packedFlag == 1;
            final boolean fourBit = depthFlag == 1;
            // Room for the palette, one filter byte plus width bytes per row, and the fixed chunk
            // overhead.
            final byte[] png = new byte[palette.length + (width + 1) * height + 80 + 13];
            for (int i = 0; i < ImageCache.pngHeader.length; ++i) {
                png[i] = ImageCache.pngHeader[i];
            }
            // IHDR width, height and checksum
            setWriteBuffer(png, 16);
            writeInt(width);
            setWriteBuffer(png, 20);
            writeInt(height);
            setWriteBuffer(png, 29);
            // The checksum covers the chunk type and its 13 data bytes, which are bytes 12 to 28;
            // afterwards writePos is 33.
            writeInt(crc32(png, 12, 17));
            // PLTE chunk
            writeInt(palette.length);
            final int paletteStart = ImageCache.writePos;
            writeInt(1347179589);
            for (int i = 0; i < palette.length; ++i) {
                writeByte(palette[i]);
            }
            // Chunk checksums start at the type word, which is why the positions are saved just
            // before it is written.
            writeInt(crc32(png, paletteStart, ImageCache.writePos - paletteStart));
            // tRNS chunk making palette entry 0 transparent
            writeInt(1);
            final int alphaStart = ImageCache.writePos;
            writeInt(1951551059);
            writeByte(0);
            writeInt(crc32(png, alphaStart, ImageCache.writePos - alphaStart));
            // IDAT chunk
            int dataLength = (width + 1) * height;
            if (packed) {
                dataLength = pixels.length;
                writeInt(dataLength);
            }
            else {
                // The 11 extra bytes are 2 for the stream header, 5 for the block header, and 4
                // for the trailing checksum.
                writeInt(dataLength + 11);
            }
            final int dataStart = ImageCache.writePos;
            writeInt(1229209940);
            if (!packed) {
                // zlib header and one stored deflate block
                writeByte(120);
                writeByte(-38);
                // A first byte of 1 marks a single final block stored without compression; only
                // the low 16 bits of the length are written, so the raw size must stay below
                // 65536.
                writeByte(1);
                writeByte((byte)(dataLength & 0xFF));
                writeByte((byte)(dataLength >>> 8 & 0xFF));
                // Writes the one's complement of the length. After the two length bytes,
                // writePos-2 points at the low byte, and after this write it points at the high
                // byte.
                writeByte((byte)~png[ImageCache.writePos - 2]);
                writeByte((byte)~png[ImageCache.writePos - 2]);
            }
            final int rawStart = ImageCache.writePos;
            // Each pixel becomes one byte. 4-bit data is unpacked high nibble first, so byte 0x3A
            // gives 3 and then 10. The nibble position carries across rows, which means rows are
            // not padded to whole bytes.
            if (!packed) {
                int source = 0;
                boolean highNibble = true;
                for (int row = 0; row < height; ++row) {
                    int column = 0;
                    // filter type none
                    writeByte(0);
                    while (column < width) {
                        int value;
                        if (fourBit) {
                            int packedByte;
                            if (!highNibble) {
                                packedByte = pixels[source >> 1];
                            }
                            else {
                                packedByte = pixels[source >> 1] >> 4;
                            }
                            value = packedByte & 0xF;
                            highNibble = !highNibble;
                        }
                        else {
                            value = pixels[source];
                        }
                        ++source;
                        ++column;
                        writeByte((byte)value);
                    }
                }
                // Adler-32 of the raw scanlines
                int sumA = 1;
                int sumB = 0;
                // The sum covers every raw byte, including the filter byte at the start of each
                // row.
                for (int i = 0; i < dataLength; ++i) {
                    final int sum = sumA + (png[rawStart + i] & 0xFF);
                    sumA = sum % 65521;
                    sumB = (sum + sumB) % 65521;
                }
                writeInt(sumB << 16 | sumA);
            }
            else {
                // Packed pixel bytes become the whole chunk body, and the length was written from
                // pixels.length.
                for (int i = 0; i < pixels.length; ++i) {
                    writeByte(pixels[i]);
                }
            }
            writeInt(crc32(png, dataStart, ImageCache.writePos - dataStart));
            for (int i = 0; i < ImageCache.pngTrailer.length; ++i) {
                writeByte(ImageCache.pngTrailer[i]);
            }
            // Drops the shared buffer so the PNG array can be collected after decoding.
            ImageCache.outBuffer = null;
            ImageCache.writePos = 0;
            Image image;
            try {
                // Any failure to decode leaves the slot null, and the exception below then clears
                // the cached data for this id.
                image = Image.createImage(png, 0, png.length);
            }
            catch (Throwable t) {
                image = null;
            }
            System.gc();
            target[id] = image;
            if (ImageCache.images[id] == null) {
                throw new Exception();
            }
        }
        catch (Exception ex) {
            ImageCache.imageData[id] = null;
            ImageCache.paletteData[id] = null;
        }
    }
}
