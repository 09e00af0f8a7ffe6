/**
 * Byte code reader of a sprite script, run by GameCanvas.runScript. Each command is an opcode
 * byte and its arguments, shorts big-endian. A waiting command (10, 24, 44, 46) steps back
 * onto its opcode, so it runs again in the next frame until it is done.
 */
public class ScriptReader {
    /**
     * 0 while the script runs, 1 when it is held, -1 when it has ended.
     */
    public int state;

    /**
     * Opcodes read so far, printed in the logs.
     */
    public int position;

    /**
     * Offset of the next byte to read.
     */
    public int commandStart;

    /**
     * Frames the current command still waits; -100 until it has started.
     */
    public int repeatCount;

    /**
     * Block of World.scriptBlocks that is loaded.
     */
    public int scriptIndex;

    private byte code[];

    /**
     * null gives no script: the reader starts as ended.
     */
    public ScriptReader(byte data[]) {
        load(data);
    }

    public void load(byte data[]) {
        code = data;
        rewind();
        if (data != null) {
            state = 0;
        }
    }

    /**
     * Ends the script and moves back to its first command.
     */
    public void rewind() {
        position = 0;
        commandStart = 0;
        repeatCount = -100;
        state = -1;
    }

    /**
     * Holds the script: the sprite goes on without it until it dies.
     */
    public void finish() {
        state = 1;
    }

    /**
     * Steps back i bytes.
     */
    public void jump(int i) {
        commandStart -= i;
    }

    /**
     * Past the last byte the script ends and 0 is read.
     */
    public byte readByte() {
        if (code == null || commandStart >= code.length) {
            state = -1;
            return 0;
        }
        return code[commandStart++];
    }

    public short readShort() {
        return (short) (readByte() << 8 | readByte() & 0xff);
    }

    /**
     * A byte shifted left by shift, divided by div: readScaled(8, 10) reads 5 as 128.
     */
    public int readScaled(int shift, int div) {
        return (readByte() << shift) / div;
    }

    /**
     * Counts one frame of the current command, whose reader stands i bytes past its opcode.
     * While frames are left it steps back onto the opcode and returns true; on the last frame it
     * steps over those i bytes and returns false.
     */
    public boolean tick(int i) {
        if (repeatCount-- > 0) {
            commandStart -= i;
            return true;
        }
        repeatCount = -100;
        commandStart += i;
        return false;
    }

    public void logError(String s) {
        System.out.println(s);
    }
}
