import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Input masks, clip, resource cache and settings are static, so every instance shares them; only
 * the pending key masks and the painting flag belong to one instance.
 */
public abstract class BaseCanvas extends Canvas {


    public static final Font smallFont;

    public static Random random;

    public static int screenWidth;

    public static int screenHeight;

    public static int focusX;

    public static int focusY;


    /**
     * When set, images are drawn through Nokia DirectGraphics instead of Graphics.drawRegion().
     */
    public static boolean directRender;

    /**
     * Changes the meaning of the key codes -2, -5 and -6.
     */
    public static boolean extendedKeys;

    /**
     * Maps the keys 2, 4, 5, 6 and 8 to the directions and fire.
     */
    public static boolean altKeyMap;


    /**
     * Clip height in pixels.
     */
    public static int clipHeight;

    /**
     * Clip width in pixels.
     */
    public static int clipWidth;

    /**
     * Y coordinate of the clip area.
     */
    public static int clipY;

    /**
     * X coordinate of the clip area.
     */
    public static int clipX;

    /**
     * A copy of the paint Graphics for reference by render functions.
     * This reference is set to null when not in the paint() method.
     */
    public static Graphics currentGraphics;

    public static int spareA;

    public static int spareM;


    /**
     * Each ACTION_ value is a single bit, so several can be ORed into one int and tested with &.
     */
    public static final int ACTION_NONE = 0;

    public static final int ACTION_1 = 1;

    public static final int ACTION_2 = 2;

    public static final int ACTION_4 = 4;

    public static final int ACTION_8 = 8;

    public static final int ACTION_16 = 16;

    public static final int ACTION_32 = 32;

    public static final int ACTION_64 = 64;

    public static final int ACTION_128 = 128;

    public static final int ACTION_256 = 256;

    public static final int ACTION_512 = 512;

    public static final int ACTION_1024 = 1024;

    public static final int ACTION_2048 = 2048;

    public static final int ACTION_4096 = 4096;

    public static final int ACTION_8192 = 8192;

    public static final int ACTION_16384 = 16384;

    public static final int ACTION_32768 = 32768;

    public static final int ACTION_65536 = 65536;

    public static final int ACTION_131072 = 131072;

    public static final int ACTION_262144 = 262144;

    public static final int ACTION_524288 = 524288;

    public static final int ACTION_1048576 = 1048576;

    public static final int ACTION_2097152 = 2097152;

    public static final int ACTION_4194304 = 4194304;

    public static final int ACTION_8388608 = 8388608;

    public static final int ACTION_16777216 = 16777216;

    public static final int ACTION_33554432 = 33554432;


    /**
     * Bitmask of the keys currently held down. Updated by the paint() method<br>
     * based on the pending set of buffered keys.
     */
    public static int heldKeys;

    /**
     * Bitmask of just the keys that were pressed since the last frame. Updated by<br>
     * the paint() method and cleared after each frame.
     */
    public static int pressedKeys;

    /**
     * Key bit masks.
     */
    public static final int KEY_0 = 1;
    /**
     * Each KEY_ mask is one bit, from KEY_0 at bit 0 to KEY_STAR at bit 18. The COMBO_ values
     * below are unions of them, e.g. 1028 = KEY_UP 1024 | KEY_2 4.
     */
    public static final int KEY_1 = 2;
    public static final int KEY_2 = 4;
    public static final int KEY_3 = 8;
    public static final int KEY_4 = 16;
    public static final int KEY_5 = 32;
    public static final int KEY_6 = 64;
    public static final int KEY_7 = 128;
    public static final int KEY_8 = 256;
    public static final int KEY_9 = 512;
    public static final int KEY_UP = 1024;
    public static final int KEY_DOWN = 2048;
    public static final int KEY_LEFT = 4096;
    public static final int KEY_RIGHT = 8192;
    public static final int KEY_FIRE = 16384;
    public static final int KEY_SOFT_LEFT = 32768;
    public static final int KEY_SOFT_RIGHT = 65536;
    public static final int KEY_POUND = 131072;
    public static final int KEY_STAR = 262144;

    /**
     * Keys 1 and 3.
     */
    public static final int COMBO_KEYS_1_3 = 10;
    /**
     * Up or key 2.
     */
    public static final int COMBO_UP = 1028;
    /**
     * Left or key 4.
     */
    public static final int COMBO_LEFT = 4112;
    /**
     * Fire or key 5.
     */
    public static final int COMBO_FIRE = 16416;
    /**
     * Right or key 6.
     */
    public static final int COMBO_RIGHT = 8256;
    /**
     * Down or key 8.
     */
    public static final int COMBO_DOWN = 2304;
    /**
     * Left, right, key 4 or key 6.
     */
    public static final int COMBO_HORIZONTAL = 12368;
    /**
     * Up, down, key 2 or key 8.
     */
    public static final int COMBO_VERTICAL = 3332;
    /**
     * Any direction or the keys 2, 4, 6 and 8.
     */
    public static final int COMBO_DIRECTION = 15700;
    /**
     * Up, left, key 2 or key 4.
     */
    public static final int COMBO_UP_LEFT = 5140;
    /**
     * Right, down, key 6 or key 8.
     */
    public static final int COMBO_RIGHT_DOWN = 10560;
    /**
     * Fire, left soft key or key 5.
     */
    public static final int COMBO_CONFIRM = 49184;
    /**
     * Keys 1 to 9.
     */
    public static final int COMBO_DIGITS = 1022;


    /**
     * Stream of the currently opened resource file.
     */
    private static InputStream resourceStream;

    /**
     * Name of the currently accessed resource file.
     */
    private static String lastResourceName;

    /**
     * Index of the last entry read from the current resource file.
     */
    private static int lastEntry;

    /**
     * Local copy of the current resource file's entry offset table.
     */
    private static int[] entryOffsets;

    /**
     * Data of the last entry read from the current resource file.
     */
    private static byte[] entryBuffer;

    /**
     * Master counter of total bytes read from resource files
     */
    protected static int bytesRead;

    protected static boolean ready;

    protected static boolean visible;

    protected static boolean dirty;

    /**
     * When creating PNGs from resources, these are the PNG signature, chunk types and IEND chunk used.
     */
    static byte[][] PNG_CHUNKS = new byte[][]{new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, new byte[]{73, 72, 68, 82}, new byte[]{80, 76, 84, 69}, new byte[]{116, 82, 78, 83}, new byte[]{73, 68, 65, 84}, new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126}};

    /**
     * True while the paint() method is running.
     */
    protected boolean painting;

    /**
     * Key mask pressed since the last frame, applied in paint().
     */
    protected int pendingPressed;

    /**
     * Key mask released since the last frame, cleared from heldKeys in paint().
     */
    protected int pendingReleased;


    public BaseCanvas() {
        super();
        setFullScreenMode(true);
    }

    /**
     * Gets if specific "held" key(s) represented by the mask are currently active.
     *
     * @param mask Key mask to test the operation. Use KEY_n mnemonics.
     */
    public static final boolean isKeyHeld(int mask) {
        // pressedKeys is included so a key pressed and released within one frame still counts as
        // held for that frame.
        return ((heldKeys | pressedKeys) & mask) != 0;
    }

    /**
     * Gets if only specific key(s) represented by the mask have been pressed in the last frame.
     *
     * @param mask Key mask to test the operation. Use KEY_n mnemonics.
     */
    public static final boolean isKeyPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    /**
     * Reads a packed short table from a resource entry and splits it into byte rows.
     * If the variable flag is set, the first entries hold the length of each row.
     */
    public static final byte[][] readByteArrays(String str, int entry) {
        // data[0] passes the entry index in; readShortData fills data[1..4].
        byte[][] arr = null;
        short s[] = null;
        int data[] = {entry, 0, 0, 0, 0};
        if ((s = readShortData(str, data)) != null) {
            int row = data[1];
            int columns = data[2];
            int index = data[3];
            boolean variable = data[4] == 1;
            // With the variable flag, s[0..rows-1] are row lengths and data starts at s[rows], so
            // the copy loop must stop there.
            int bound = variable ? row : 0;
            int len = 0;
            arr = new byte[row][];
            // Rows are filled from the last row backwards, taking values from the end of s. Fixed
            // example: rows 2, columns 3 gives size 6, so row 1 gets s[3..5] and row 0 gets
            // s[0..2]. Variable example: lengths {2, 3} give size 7, so row 1 gets s[4..6] and row
            // 0 gets s[2..3].
            while (index > bound) {
                if (len == 0) {
                    row--;
                    // Values are truncated to bytes; a zero length gives an empty row and moves on
                    // without consuming data.
                    len = variable ? s[row] : columns;
                    arr[row] = new byte[len];
                }
                if (len > 0)
                    arr[row][--len] = (byte) s[--index];
            }
            // Rows never reached by the data get empty arrays rather than null.
            while (row > 0)
                arr[--row] = new byte[0];
        }
        return arr;
    }


    /**
     * Loads images from a resource entry, rebuilding each PNG from its stored chunks.
     * Images that cannot be decoded are left null.
     */
    public static final Image[] loadImages(String str, int entry) {
        Image arr[] = null;
        byte data[] = null;
        if ((data = readResource(str, entry)) != null) {
            int offset = 0;
            // Layout: one unsigned count byte, then per image a chunk count byte and, per chunk, a
            // 2-byte big-endian data length, a PNG_CHUNKS type index, the data and its 4 stored
            // CRC bytes.
            int count = data[offset++] & 0xFF;
            arr = new Image[count];
            for (int j = 0; j < count; j++) {
                byte chunks = data[offset++];
                // Slots for the signature and the IEND trailer are added around the stored chunks.
                byte parts[][] = new byte[chunks + 2][];
                parts[0] = PNG_CHUNKS[0];
                parts[chunks + 1] = PNG_CHUNKS[5];
                for (int m = 1; m <= chunks; m++) {
                    int length = ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
                    byte chunkType = data[offset++];
                    // A rebuilt chunk is a 4-byte length, a 4-byte type, the data and 4 CRC bytes,
                    // so length = 13 gives 25 bytes. Only the low two length bytes are written, so
                    // length stays below 65536.
                    parts[m] = new byte[length + 12];
                    parts[m][2] |= (length >>> 8);
                    parts[m][3] |= (length & 255);
                    System.arraycopy(PNG_CHUNKS[chunkType], 0, parts[m], 4, 4);
                    System.arraycopy(data, offset, parts[m], 8, length + 4);
                    offset += (length + 4);
                }
                int size = 0;
                for (int part = 0; part < chunks + 2; part++)
                    size += parts[part].length;
                byte buf[] = new byte[size];
                size = 0;
                for (int part = 0; part < chunks + 2; part++) {
                    System.arraycopy(parts[part], 0, buf, size, parts[part].length);
                    size += parts[part].length;
                }
                // Image.createImage throws IllegalArgumentException on undecodable data; that
                // image stays null and the rest still load.
                try {
                    arr[j] = Image.createImage(buf, 0, size);
                } catch (IllegalArgumentException ex) {
                    arr[j] = null;
                }
            }
        }
        return arr;
    }

    /**
     * Reads the shorts from a run-length packed resource entry, and returns them
     * in a short[] data array. The row count, row length, total size and variable
     * flag are written to data[1] to data[4].
     */
    public static final short[] readShortData(String str, int data[]) {
        short s[] = null;
        byte b[] = null;
        if ((b = readResource(str, data[0])) != null) {
            int header = 0, n = 0;
            // The 4-byte big-endian header holds rows in the high 16 bits, the variable flag in
            // bit 15 and the column count in the low 15 bits.
            while (n < 4)
                header = (header << 8) | (b[n++] & 0xFF);
            int rows = header >>> 16;
            int columns = header & 0x7FFF;
            boolean variable = (header & 0x8000) > 0;
            // In variable mode columns is the total data length, and the row lengths are
            // prepended. Rows 2 and columns 5 give 7 shorts; a fixed 2 by 3 table gives 6.
            int size = variable ? columns + rows : rows * columns;
            s = new short[size];
            int m = 0;
            while (m < size) {
                byte value = b[n++];
                // Any byte other than -128 is one signed value, so a literal -128 can only be
                // stored through a run.
                if (value != -128) {
                    s[m++] = value;
                    continue;
                }
                // -128 starts a run: the upper 4 bits give the mode, the lower 12 bits the count
                int control = (b[n++] << 8) | (b[n++] & 0xFF);
                int count = control & 0xFFF;
                short fill;
                switch (control >> 12) {
                    case 1: {
                        // literal big-endian shorts
                        int k = 0;
                        while (k++ < count) {
                            s[m] = (short) (b[n++] << 8);
                            s[m++] |= b[n++] & 0xFF;
                        }
                        continue;
                    }
                    case 2:
                        // Mode 2 repeats one signed byte. Every other mode repeats one big-endian
                        // short.
                        fill = b[n++];
                        break;
                    default:
                        fill = (short) ((short) (b[n++] << 8) | (b[n++] & 0xFF));
                        break;
                }
                int repeat = 0;
                while (repeat++ < count)
                    s[m++] = fill;
            }
            data[1] = rows;
            data[2] = columns;
            data[3] = size;
            data[4] = variable ? 1 : 0;
        }
        return s;
    }

    /**
     * Reads a packed short table from a resource entry and splits it into short rows.
     * If the variable flag is set, the first entries hold the length of each row.
     */
    public static final short[][] readShortArrays(String str, int entry) {
        short[][] arr = null;
        short[] s = null;
        int[] data = {entry, 0, 0, 0, 0};
        if ((s = readShortData(str, data)) != null) {
            int row = data[1];
            int columns = data[2];
            int index = data[3];
            boolean variable = data[4] == 1;
            int bound = variable ? row : 0;
            int len = 0;
            arr = new short[row][];
            while (index > bound) {
                if (len == 0) {
                    row--;
                    len = variable ? s[row] : columns;
                    arr[row] = new short[len];
                }
                if (len > 0)
                    arr[row][--len] = s[--index];
            }
            while (row > 0)
                arr[--row] = new short[0];
        }
        return arr;
    }

    /**
     * Converts a resource entry into a string.
     */
    public static final String readString(String str, int entry) {
        String string = null;
        byte[] data = null;
        if ((data = readResource(str, entry)) != null) {
            // The first two bytes are skipped and an odd trailing byte is ignored, e.g. 6 bytes
            // give 2 characters.
            char c[] = new char[data.length / 2 - 1];
            for (int index = 1; index < data.length / 2; index++) {
                // Each character is a 2-byte little-endian value XORed with 43690. The cast to
                // char keeps only the low 16 bits, so the sign extension from readLittleEndianInt
                // has no effect.
                c[index - 1] = (char) (readLittleEndianInt(data, index << 1, 2) ^ 43690);
            }
            string = new String(c);
        }
        return string;
    }

    /**
     * Converts a single resource entry into a String array. The entry starts with
     * the element count, and all values are separated by '|'.
     */
    public static final String[] readStringArray(String str, int entry) {
        String strings[] = null, string = readString(str, entry);
        // Format "count|a|b", e.g. "2|ab|cd" gives {"ab", "cd"}. The last element needs no
        // trailing '|'.
        int start = 0, end = string.indexOf("|", start);
        strings = new String[Integer.parseInt(string.substring(start, end))];
        start = end + 1;
        for (int n = 0; n < strings.length; n++) {
            end = string.indexOf("|", start);
            // indexOf returns -1 when no separator is left, so the rest of the string is taken.
            strings[n] = (end > 0) ? string.substring(start, end) : string.substring(start);
            start = end + 1;
        }
        return strings;
    }

    /**
     * Renders an image at specified coordinates.
     */
    public static final void drawImage(Graphics g, Image im, int x, int y, int transform) {
        drawImageRegion(g, im, 0, 0, im.getWidth(), im.getHeight(), transform, x, y);
    }

    /**
     * Renders a uniform grid frame from the image at specified coordinates.
     */
    public static final void drawImageFrame(Graphics g, Image im, int x, int y, int frame, int frameWidth, int frameHeight, int transform) {
        // A negative frame draws nothing.
        if (frame < 0)
            return;
        // Frames are numbered row by row. With a 64 pixel wide image and frameWidth 16, frame 6 is
        // at column 2 of row 1. frameWidth must be positive and no wider than the image, or the
        // division fails.
        int framesPerRow = im.getWidth() / frameWidth;
        drawImageRegion(g, im, (frame % framesPerRow) * frameWidth, (frame / framesPerRow) * frameHeight, frameWidth, frameHeight, transform, x, y);
    }

    /**
     * Renders a region of the image at specified coordinates,<br> using a graphical transform operation.
     */
    public static final void drawImageRegion(Graphics g, Image im, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        // Transforms 4 to 7 (the 90 and 270 degree Sprite transforms) swap the output width and
        // height. clipRect only narrows the current clip and is not restored, so the clip stays
        // reduced for later drawing.
        if (transform < 4)
            g.clipRect(x, y, width, height);
        else
            g.clipRect(x, y, height, width);
        if (!directRender)
            g.drawRegion(im, srcX, srcY, width, height, transform, x, y, 20);
        else {
            // Draws the whole image, shifted so that the region lands at (x, y) inside the clip.
            int right = im.getWidth() - width - srcX;
            int bottom = im.getHeight() - height - srcY;
            int drawX;
            int drawY;
            int transpose = transform;
            switch (transform) {
                case 1:
                    transpose = DirectGraphics.FLIP_VERTICAL;
                    drawX = x - srcX;
                    drawY = y - bottom;
                    break;
                case 2:
                    transpose = DirectGraphics.FLIP_HORIZONTAL;
                    drawX = x - right;
                    drawY = y - srcY;
                    break;
                case 3:
                    transpose = DirectGraphics.ROTATE_180;
                    drawX = x - right;
                    drawY = y - bottom;
                    break;
                case 4:
                    transpose = DirectGraphics.ROTATE_90 | DirectGraphics.FLIP_VERTICAL;
                    drawX = x - srcY;
                    drawY = y - srcX;
                    break;
                case 5:
                    transpose = DirectGraphics.ROTATE_270;
                    drawX = x - bottom;
                    drawY = y - srcX;
                    break;
                case 6:
                    transpose = DirectGraphics.ROTATE_90;
                    drawX = x - srcY;
                    drawY = y - right;
                    break;
                case 7:
                    transpose = DirectGraphics.ROTATE_90 | DirectGraphics.FLIP_HORIZONTAL;
                    drawX = x - bottom;
                    drawY = y - right;
                    break;
                default:
                    drawX = x - srcX;
                    drawY = y - srcY;
                    break;
            }
            // The whole image is drawn, so only the clip set above limits it to the region.
            DirectUtils.getDirectGraphics(g).drawImage(im, drawX, drawY, 20, transpose);
        }
    }

    /**
     * Renders a region of the image clipped either to the viewport or to the screen.
     */
    public static final void drawImageClipped(boolean bViewport, Image im, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        // The clip is replaced first because drawImageRegion only intersects with whatever clip
        // the previous draw left.
        if (bViewport)
            clipToViewport();
        else
            resetClip();
        drawImageRegion(currentGraphics, im, srcX, srcY, width, height, transform, x, y);
    }

    /**
     * Fills the entire screen space with a specified color.
     */
    public static final void fillScreen(int color) {
        // This and the other currentGraphics helpers work only inside renderFrame, since paint()
        // sets currentGraphics to null afterwards. The clip is left at the full screen.
        currentGraphics.setColor(color);
        resetClip();
        currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Fills the viewport space with a specified color.
     *
     * @param color Color to fill the viewport with.
     */
    public static final void fillViewport(int color) {
        currentGraphics.setColor(color);
        clipToViewport();
        // Leaves the clip set to the viewport.
        currentGraphics.fillRect(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Reads a signed little-endian integer of the given byte length from the buffer.
     */
    public static final int readLittleEndianInt(byte byteBuffer[], int offset, int length) {
        int return_value = 0;
        int index = length;
        // Bytes are combined from the highest one down. Only the top byte keeps its sign, so
        // {0x34, 0x12} gives 0x1234 and {0xFF, 0xFF} gives -1. length may be at most 4.
        while (--index >= 0)
            return_value = (return_value << 8) | (byteBuffer[index + offset] & (index == length - 1 ? -1 : 0xFF));
        return return_value;
    }

    /**
     * Extracts a specified entry from the resource path. The first 3 bytes contain the number of
     * offsets, followed by one 3-byte offset per entry. Entry data immediately follows<br>
     * the offset table. The stream is kept open so that later entries of the same file
     * can be read without reopening it.
     */
    public static final byte[] readResource(String filename, int entryIndex) {
        try {
            int filePosition = 0;
            // Offsets are relative to the end of the offset table. Entry i spans offsets[i] to
            // offsets[i + 1], so the last offset only marks the end.
            boolean sameFile = filename.equals(lastResourceName);
            if (resourceStream != null)
                if (sameFile && entryIndex > lastEntry) {
                    filePosition = entryOffsets[entryIndex] - entryOffsets[lastEntry + 1];
                } else if (sameFile && entryIndex == lastEntry && entryBuffer != null)
                    return entryBuffer;
                else {
                    // Reading backwards, opening another file or passing a negative index closes
                    // the stream. A negative index therefore releases the file and returns null.
                    resourceStream.close();
                    resourceStream = null;
                    entryBuffer = null;
                }
            if (entryIndex < 0)
                return null;
            int numBytesPerOffset = 3;
            byte offsetBufferTotal[] = null;
            if (resourceStream == null) {
                // A name without a leading '/' is resolved against the package of String, so names
                // should be absolute.
                resourceStream = filename.getClass().getResourceAsStream(filename);
                if (sameFile)
                    bytesRead += resourceStream.skip(numBytesPerOffset * (entryOffsets.length + 1));
                else {
                    byte numOffsetsBuff[] = new byte[numBytesPerOffset];
                    bytesRead += resourceStream.read(numOffsetsBuff);
                    int numOffsets = readLittleEndianInt(numOffsetsBuff, 0, numBytesPerOffset);
                    offsetBufferTotal = new byte[numOffsets * numBytesPerOffset];
                    entryOffsets = new int[numOffsets];
                    new DataInputStream(resourceStream).readFully(offsetBufferTotal);
                    bytesRead += offsetBufferTotal.length;
                    for (int i = 0; i < numOffsets; i++)
                        entryOffsets[i] = readLittleEndianInt(offsetBufferTotal, i * numBytesPerOffset, numBytesPerOffset);
                    lastResourceName = filename;
                }
                filePosition = entryOffsets[entryIndex];
            }
            int entrySize = entryOffsets[entryIndex + 1] - entryOffsets[entryIndex];
            lastEntry = entryIndex;
            entryBuffer = new byte[entrySize];
            bytesRead += resourceStream.skip(filePosition);
            // a stream may hand over fewer bytes per read than asked for
            new DataInputStream(resourceStream).readFully(entryBuffer);
            bytesRead += entrySize;
            return entryBuffer;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Tells how many entries are in the currently accessed file, if any.
     */
    public static final int resourceCount() {
        // This counts table slots, so readable entries are 0 to count - 2. It returns 0 once the
        // stream is closed, even though the table is still kept.
        return resourceStream == null ? 0 : entryOffsets.length;
    }

    /**
     * Returns the key mask for the specified raw key code.
     */
    public static final int keyToAction(int key) {
        // 48 to 57 are the '0' to '9' key codes, 35 is '#' and 42 is '*'. An unknown code gives 0,
        // which paint() ignores.
        switch (key) {
            case -22:
            case -11:
            case -7:
            case 22:
                return KEY_SOFT_RIGHT;
            case -21:
            case 21:
                break;
            // Without extendedKeys, -5 falls through to KEY_FIRE and -2 to KEY_DOWN, while -6 and
            // -21/21 end at KEY_SOFT_LEFT.
            case -5:
                if (extendedKeys) {
                    return KEY_RIGHT;
                }
            case -20:
            case 20:
                return KEY_FIRE;
            case -6:
                if (extendedKeys) {
                    return KEY_DOWN;
                }
                break;
            case -4:
            case 5:
                return KEY_RIGHT;
            case -3:
            case 2:
                return KEY_LEFT;
            case -2:
                if (extendedKeys) {
                    return KEY_LEFT;
                }
            case 6:
                return KEY_DOWN;
            case -1:
            case 1:
                return KEY_UP;
            case 35:
                return KEY_POUND;
            case 42:
                return KEY_STAR;
            case 48:
                return KEY_0;
            case 49:
                return KEY_1;
            case 50:
                return altKeyMap ? KEY_UP : KEY_2;
            case 51:
                return KEY_3;
            case 52:
                return altKeyMap ? KEY_LEFT : KEY_4;
            case 53:
                return altKeyMap ? KEY_FIRE : KEY_5;
            case 54:
                return altKeyMap ? KEY_RIGHT : KEY_6;
            case 55:
                return KEY_7;
            case 56:
                return altKeyMap ? KEY_DOWN : KEY_8;
            case 57:
                return KEY_9;
            default:
                return 0;
        }
        // Reached only through the break cases above.
        return KEY_SOFT_LEFT;
    }

    /**
     * Either loads or stores the given record of a record store. If the store is empty
     * or the record is missing, the buffer (cleared when loading) is added as a new
     * record and false is returned. Also returns false on any error.
     */
    public static final boolean accessRecord(String database, int record, byte[] buffer, boolean load) {
        boolean bSuccess = true;
        RecordStore recordStore = null;
        RecordEnumeration recenum = null;
        try {
            // The store is created if it does not exist. Record IDs start at 1.
            recordStore = RecordStore.openRecordStore(database, true);
            recenum = recordStore.enumerateRecords(null, null, false);
            if (recenum.hasNextElement()) {
                // When loading, the record must hold at least buffer.length bytes, or the
                // exception handler returns false.
                if (record > recenum.numRecords())
                    bSuccess = false;
                else if (load)
                    System.arraycopy(recordStore.getRecord(record), 0, buffer, 0, buffer.length);
                else
                    recordStore.setRecord(record, buffer, 0, buffer.length);
            } else
                bSuccess = false;
            if (!bSuccess) {
                if (load) {
                    int i = buffer.length;
                    while (--i >= 0)
                        buffer[i] = 0;
                }
                // addRecord picks the new ID itself; the record argument is not used for it.
                recordStore.addRecord(buffer, 0, buffer.length);
            }
            recenum.destroy();
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            bSuccess = false;
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return bSuccess;
    }

    /**
     * Resets clip to the screen size. (Ignores viewport.)
     */
    public final static void resetClip() {
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Sets the clip to the current viewport.
     */
    public final static void clipToViewport() {
        currentGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void resetInput() {
        if (GameCanvas.isChecksum16Invalid())
            return;
        // Pending masks are also cleared so that paint() does not re-apply a press from before the
        // reset.
        pressedKeys = heldKeys = pendingReleased = pendingPressed = 0;
    }


    protected void keyPressed(int key) {
        // This assigns instead of ORing: only the last press before a frame survives, and an
        // unmapped key erases an earlier one.
        pendingPressed = keyToAction(key);
    }


    protected void keyReleased(int key) {
        if (GameCanvas.isChecksum16Invalid())
            return;
        // Releases accumulate so that every key let go during the frame is removed.
        pendingReleased |= keyToAction(key);
    }


    protected void keyRepeated(int key) {
    }

    protected abstract void renderFrame();


    protected void paint(Graphics g) {
        painting = true;
        if (pendingPressed != 0) {
            // A new press replaces heldKeys entirely, so keys held earlier are dropped from it.
            pressedKeys = heldKeys = pendingPressed;
            pendingPressed = 0;
        }
        // Releases are applied after presses, so a key tapped within one frame still appears in
        // pressedKeys.
        if (pendingReleased != 0) {
            heldKeys &= ~pendingReleased;
            pendingReleased = 0;
        }
        currentGraphics = g;
        renderFrame();
        currentGraphics = null;
        // Cleared after rendering so each press is seen by exactly one frame.
        pressedKeys = 0;
        painting = false;
    }

    static {
        directRender = false;
        extendedKeys = false;
        altKeyMap = false;
        focusX = 0;
        focusY = 0;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        random = new Random();
        resourceStream = null;
        lastResourceName = "";
        // -1 marks that no entry has been read yet.
        lastEntry = -1;
        entryOffsets = null;
        bytesRead = 0;
        ready = true;
        visible = dirty = false;
    }
}
