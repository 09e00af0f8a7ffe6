/*
 * Reads the packed stage file and a small table file from the classpath through BaseCanvas's
 * readers and checks the shapes and values they unpack: byte and short rows, images, strings,
 * sprite sets and little-endian numbers.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

public class ResourceTest {
    static final String TABLES = "/tables.bin";

    @Test
    public void theStageIsReadFromItsPackedFile() throws Exception {
        Host.start();
        // The map entry unpacks to 11 rows of 80 bytes.
        byte[][] map = BaseCanvas.readByteArrays(World.STAGE_FILE, World.ENTRY_MAP);
        assertEquals(11, map.length);
        assertEquals(80, map[0].length);
        assertEquals(1, map[0][0]);
        short[][] stats = BaseCanvas.readShortArrays(World.STAGE_FILE, World.ENTRY_STATS);
        assertArrayEquals(new short[] {0, 30, 500, 40, 20, 20, 60, 15}, stats[18]);
        assertEquals(0, stats[6].length);
        Image[] images = BaseCanvas.loadImages(World.STAGE_FILE, World.ENTRY_IMAGES);
        int[] rgb = new int[1];
        images[0].getRGB(rgb, 0, 1, 20, 20, 1, 1);
        assertEquals(0x3050ff, rgb[0] & 0xffffff);
        assertEquals(48, images[16].getHeight());
        assertTrue(BaseCanvas.readStringArray(World.STAGE_FILE, World.ENTRY_STRINGS)[0].startsWith("You are down!^"));
        SpriteData player = new SpriteData(World.STAGE_FILE, World.ENTRY_FIRST_SET);
        assertEquals(33, player.values.length);
        assertEquals(384, player.offsets[2 * 4 + 2]);
        assertEquals(-20, player.boxes[4 * 8]);
    }

    @Test
    public void tablesUnpackRunsLiteralsAndRows() {
        int[] data = {0, 0, 0, 0, 0};
        // Returns the flat values and writes 0, 2, 6, 12 and 0 into data.
        short[] values = BaseCanvas.readShortData(TABLES, data);
        assertArrayEquals(new int[] {0, 2, 6, 12, 0}, data);
        assertArrayEquals(new short[] {1, 2, 300, -300, -128, 4, 9, 9, 9, 9, 1000, 1000}, values);
        short[][] rows = BaseCanvas.readShortArrays(TABLES, 0);
        // Row 1 is values 6 to 11, so the rows of entry 0 are six long.
        assertArrayEquals(new short[] {9, 9, 9, 9, 1000, 1000}, rows[1]);
        // As bytes the values keep their low 8 bits only: 300 becomes 44 and -300 becomes -44.
        byte[][] bytes = BaseCanvas.readByteArrays(TABLES, 0);
        assertArrayEquals(new byte[] {1, 2, 44, -44, -128, 4}, bytes[0]);
        // variable rows: the lengths come first, an empty row takes no data
        short[][] variable = BaseCanvas.readShortArrays(TABLES, 1);
        assertArrayEquals(new short[] {5, 6}, variable[0]);
        assertEquals(0, variable[1].length);
        assertArrayEquals(new short[] {7, 8, 9}, variable[2]);
        assertArrayEquals(new byte[] {7, 8, 9}, BaseCanvas.readByteArrays(TABLES, 1)[2]);
    }

    @Test
    public void entriesStringsAndNumbers() {
        assertArrayEquals(new String[] {"ab", "cd"}, BaseCanvas.readStringArray(TABLES, 2));
        // The whole entry as one string: the count, then the strings, joined by '|'.
        assertEquals("2|ab|cd", BaseCanvas.readString(TABLES, 2));
        // reading back an earlier entry reopens the file
        assertEquals(2, BaseCanvas.readShortArrays(TABLES, 0).length);
        assertEquals(4, BaseCanvas.resourceCount());
        // A negative index gives null and resets resourceCount from the open file's 4 entries to
        // 0.
        assertNull(BaseCanvas.readResource(TABLES, -1));
        assertEquals(0, BaseCanvas.resourceCount());
        // Bytes are read low first, lower ones unsigned and the last one signed: {9, -1, -1} from
        // index 1 for 2 bytes gives -1, while -1 as the first of four bytes adds 0xff.
        assertEquals(0x1234, BaseCanvas.readLittleEndianInt(new byte[] {0x34, 0x12}, 0, 2));
        assertEquals(-1, BaseCanvas.readLittleEndianInt(new byte[] {9, -1, -1}, 1, 2));
        assertEquals(0x7f0000ff, BaseCanvas.readLittleEndianInt(new byte[] {-1, 0, 0, 0x7f}, 0, 4));
    }
}
