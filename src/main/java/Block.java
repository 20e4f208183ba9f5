/*
 * Builds a general record whose constructor chooses its setup by kind. String and number blocks
 * keep their bytes through Engine.setData. Kind 5 opens a resource stream with header-based
 * bounds. Kind 0 loads a table of field offsets through a kind 5 reader, and THAW.run later seeks
 * to those offsets when loading text. Kind 11 blocks compare by content in equals.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Player;

public class Block {

    public int capacity;
    public boolean dirty;
    public Block parent;
    public Widget actor;
    public int refCount;
    public Block[] values;
    public Widget owner;
    public byte[] data;
    public byte kind;
    public Block next;
    public Block fileRef;
    public short boundsId;
    public Block[] textBlocks;
    public short[] table;
    public byte[] bytes;
    public Object[] entityList;
    public InputStream input;
    /**
     * Reader block used to reach this block's resource; THAW.run creates it lazily when it is
     * null.
     */
    public Block typeRef;
    public boolean closed;
    public boolean loaded;
    public THAW midlet;
    public Block[] notifyList;
    public Object[] textEntityList;
    public Vector texts;
    public Block value;
    public int minPos;
    public Player player;
    public int maxPos;
    public int size;
    public Block target;
    public byte kind2;
    public int offset;
    /**
     * Kind 0: per-field offsets into the resource, indexed by a text's boundsId.
     */
    public int[] fieldMap;
    public Widget current;
    public int x;
    public boolean valid;

    /**
     * Only kind 11 blocks compare by content; every other kind keeps identity equality.
     */
    public boolean equals(Object other) {
        if (kind != 11) {
            return super.equals(other);
        }

        if (other instanceof Block) {
            // Walk the other block's type chain until type 11 or the root (-1)
            byte type = ((Block) other).kind;
            byte[] parents = Engine.typeParents;
            while (type != 11) {
                if (type == -1) {
                    return false;
                }
                type = parents[type];
            }

            Block block = (Block) other;
            // Only bytes up to strLength are compared, so trailing bytes past that length do not
            // affect equality.
            int length = Engine.strLength(data);
            if (Engine.strLength(block.data) == length) {
                for (int idx = 0; idx < length; idx++) {
                    if (data[idx] != block.data[idx]) {
                        return false;
                    }
                }

                return true;
            }

            return false;
        }

        return false;
    }

    public Block(byte[] source, int type) {
        this.kind = (byte) type;
        Engine.setData(source, 0, Engine.strLength(source), this);
    }

    public Block(byte number, int type) {
        this.kind = (byte) type;
        byte[] digits = new byte[16];
        // formatInt leaves the digits at the end of the 16-byte buffer and returns where they
        // start, so the data is digits[start..15].
        int start = Engine.formatInt(digits, number);
        Engine.setData(digits, start, 16 - start, this);
    }

    public Block(short number, int type) {
        this.kind = (byte) type;
        byte[] digits = new byte[16];
        int start = Engine.formatInt(digits, number);
        Engine.setData(digits, start, 16 - start, this);
    }

    public Block(Block source, byte offset, int type) {
        this.kind = (byte) type;
        Engine.readRecord(source, offset, 1024, true, this);
    }

    public Block(Block ref, int typ) {
        this.kind = (byte) typ;
        switch (typ) {
            default:
                Engine.setData(ref.data, 0, Engine.strLength(ref.data), this);
                break;
            case 0:
                this.fieldMap = null;
                // The name is copied as kind 11, and a kind 5 reader is opened on it.
                this.fileRef = new Block(ref, 11);
                this.typeRef = new Block(this.fileRef, 5);
                Block source = this.typeRef;
                Block reader = new Block(16);
                reader.typeRef = source;
                // The first two sizes are read and discarded, and the next compact value gives the
                // field count, stored both in boundsId and as the length of fieldMap.
                Engine.readInt(reader);
                Engine.readInt(reader);
                short count = Engine.readCompact((short) 0, reader);
                this.boundsId = count;
                this.fieldMap = new int[count];

                for (int idx = 0; idx < count; idx++) {
                    int fieldSize = Engine.readInt(reader);
                    this.fieldMap[idx] = fieldSize;
                }
                break;
            case 5:
                this.data = new byte[4];
                this.fileRef = new Block(11);
                Block name = this.fileRef;
                ref = Engine.prepend(ref, Engine.charText((byte) 47));
                ref = Engine.prepend(Engine.charText((byte) 46), ref);
                Engine.copyInto(ref, name);
                Engine.openResource(0, this);
                boolean opened;
                if (this.input != null) {
                    opened = true;
                } else {
                    opened = false;
                }

                if (opened) {
                    // A provisional 4096 bound lets the two header ints be read before the real
                    // bounds are known.
                    this.maxPos = 4096;
                    this.size = this.maxPos;
                    int first = Engine.readInt(this);
                    int second = Engine.readInt(this);
                    // Advances offset past the two 4-byte header ints just read.
                    this.offset += 8;
                    // A zero or inverted start collapses the range to the end value, so the
                    // readable range is empty rather than negative.
                    if (first == 0 || second < first) {
                        first = second;
                    }

                    this.size = first;
                    this.maxPos = second;
                    this.minPos = first;
                    Engine.seek(0, this);
                }
                break;
        }

    }

    public Block(int type) {
        this.kind = (byte) type;
        switch (type) {
            case 2:
                this.fieldMap = null;
                this.size = 32;
                break;
            case 6:
                this.values = null;
                this.textBlocks = new Block[4];
                this.fieldMap = new int[4];
                // Registers itself as Engine.system.next, so Engine.system must already
                // exist (created in THAW.initGame).
                Engine.system.next = this;
                Block[] children = new Block[1];
                for (int idx = 0; idx < 1; idx++) {
                    children[idx] = new Block(8);
                }
                this.values = children;
                break;
            case 8:
                this.boundsId = 255;
                break;
            case 9:
                this.data = null;
                break;
            case 11:
                // An empty string: one zero byte of storage with a length of 0.
                Engine.setData(new byte[]{0}, 0, 0, this);
                break;
            case 13:
                // Starts empty and grows 32 slots at a time; THAW.run empties it each pass.
                this.texts = new Vector(0, 32);
                break;
            case 15:
                this.data = null;
                break;
            default:
                break;
        }
    }

    public Block(int number, int type) {
        this.kind = (byte) type;
        byte[] digits = new byte[16];
        int start = Engine.formatInt(digits, number);
        Engine.setData(digits, start, 16 - start, this);
    }
}
