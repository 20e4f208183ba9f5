/*
 * The game's static engine. Static methods take the object they work on as their last argument.
 * An Engine instance is one of the game's records, set up by kind: 0 the game model (GameMain's
 * engine2), 1 the camera, 2 the hero (model.player), 3 the score record (model.parent).
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Runs the game through static helpers over shared static state. Sections of the resource file or
 * record store are read tag by tag into object tables and cached in handler.cache with reference
 * counts. Each is loaded at once or queued on system.texts, and childAt loads a queued one on
 * demand. Screens become widget trees drawn through a clip. Keys travel from the focused entity up
 * its parents to the current GameScreen, whose play screen steers the hero along track segments in
 * 1/1024-pixel units. Keys are ignored until initScreen sets system.current; progress and settings
 * are saved to the record store.
 */
public class Engine {

    // --- Static state ---

    public static int[] keyValues = new int[8];
    /**
     * Type table of the resource file: the parent of each type id, -1 at the root. Kind 17 texts
     * are strings (11).
     */
    public static byte[] typeParents = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 11};
    public static Block system;
    public static Drawable painter;
    public static THAW app;
    public static GameMain handler;
    public static GameCanvas canvas;
    /**
     * Set to true by each tree, layout, selection, text and colour change below and by every tick.
     */
    public static boolean dirty;
    public static Object lockObject = new Object();
    public static boolean holdEvents;
    public static String soundChoice;
    public static String[][] soundChoices;
    public static Image backBuffer;
    /**
     * Written as the first byte of record 1 by saveState.
     */
    public static byte saveVersion = 2;
    /**
     * The sound system: values holds a player per sound, valid is sound on, dirty is muted.
     */
    public static Block audio;

    // --- Record fields (by kind) ---

    public byte kind;
    // model
    public Block storeName;
    /**
     * The fields from lastAction to activeCount2 travel in record 1. saveState writes lastAction,
     * pendingState, targetTile and savedWorld first, then the score record's fields, then kind2
     * onward.
     */
    public byte lastAction;
    public boolean pendingState;
    public boolean targetTile;
    public byte savedWorld;
    public Engine parent;
    public byte kind2;
    public byte maxScore;
    public byte savedStep;
    public byte savedColumnNumber;
    public byte drift;
    public boolean fromSave;
    /**
     * Stored as a short in record 1, so only its low 16 bits survive a save.
     */
    public int holdState;
    public int activeCount2;
    public TileSlot[] slots;
    public TileSlot[] bonusSlots;
    public boolean savedVibration;
    /**
     * The current world, 0 in a new run; canAdvance raises it only while it is below 2.
     */
    public int world;
    public Segment[][] tracks;
    public int[] trackLengths;
    public int trackCount;
    public int marker;
    public Engine player;
    public Column[] columns;
    public Column[] bonusColumns;
    public Column bonusColumn;
    public boolean bonusOpen;
    /**
     * The best result per goal, indexed by stepIndex: the hero's score over 100, capped at 127 so
     * it fits a byte.
     */
    public byte[] scores;
    public Block[] texts;
    /**
     * Index of the current goal in columns; 26 or more means every goal is done, as canFinish and
     * isComplete test.
     */
    public int stepIndex;
    public int columnNumber;
    /**
     * While set, closing a dialog other than the goal text moves on to the next goal.
     */
    public boolean latched;
    public boolean paused;
    public boolean bonusFound;
    public boolean pending;
    public boolean toggled;
    public boolean vibration = true;
    // score record
    public int totalScore;
    public int bandCount;
    public int capacity;
    public int[] history;
    // hero
    public int posX;
    public int posY;
    public int speedX;
    public int speedY;
    /**
     * 1 faces right and -1 left; it is also the step nextSegment takes through the segment list.
     */
    public byte direction = 1;
    /**
     * States the code sets: 8 standing, 0 walking, 2 jumping or falling, 3 settled, 4 stunned, 5
     * in water. States 0 and 1 keep the hero on the ground, and 7 lets enterSegment move on
     * without reaching the edge.
     */
    public byte state;
    public byte action;
    public int time;
    public int delay;
    public int effectTime;
    public int layer;
    public Segment[] segments;
    public int segmentCount;
    public Segment segment;
    /**
     * 2 pixels in the 1/1024 units of posX.
     */
    public int edgeMargin = 2 << 10;
    public Widget animator;
    public int health;
    /**
     * A new hero starts with health equal to this.
     */
    public int maxHealth = 3000;
    public int cooldown;
    public int graceTime;
    public int footOffset;
    public boolean flipped;
    public int fallDistance;
    public int fallLimit;
    public int stunTime;
    public int stunUntil;
    /**
     * 6 pixels in posX units; canStandAt needs at least this much room to the edge.
     */
    public int margin = 6 << 10;
    public int bounces;
    public boolean sliding;
    public int waitUntil;
    public int waitTime;
    public int landUntil;
    public int riseUntil;
    public int combo;
    public int bonusScore;
    public int spin;
    public int targetIndex = -1;
    public boolean finished = true;
    public int score;
    public int points;
    public int multiplier;
    public byte achievement;
    public boolean[] achieved;
    // camera
    public Widget focus;
    public Widget view;
    public Widget scene;
    /**
     * scrollX and viewTop are the view's top-left corner in the scene, set by updateCamera.
     * viewOffset is the look offset that nudgeCamera keeps within -48 to 48.
     */
    public short scrollX;
    public short viewTop;
    public short viewOffset;

    /**
     * Kind 0 builds the whole model. It gets a score record (kind 3), a hero (kind 2), 26 goal
     * columns with tile slots, 3 bonus columns tagged with worlds 0 to 2, and 43 score bytes and
     * text slots.
     */
    public Engine(int kind) {
        this.kind = (byte) kind;
        switch (kind) {
            case 0:
                this.parent = new Engine(3);
                this.player = new Engine(2);
                // The score record holds the same hero, which is how refreshFlags reaches it.
                this.parent.player = this.player;
                this.slots = new TileSlot[26];
                this.columns = new Column[26];
                for (int idx = 0; idx < 26; idx++) {
                    this.slots[idx] = new TileSlot();
                    this.columns[idx] = new Column();
                    this.columns[idx].index = idx;
                }
                this.bonusSlots = new TileSlot[3];
                this.bonusColumns = new Column[3];
                for (int idx = 0; idx < 3; idx++) {
                    this.bonusSlots[idx] = new TileSlot();
                    this.bonusColumns[idx] = new Column();
                    this.bonusColumns[idx].world = idx;
                }
                this.bonusColumn = this.bonusColumns[0];
                this.scores = new byte[43];
                this.columnNumber = 1;
                this.texts = new Block[43];
                // The model's kind is its language: 1 until one is chosen
                this.kind = 1;
                break;
            case 2:
                this.achieved = new boolean[14];
                this.health = this.maxHealth;
                break;
            case 3:
                this.history = new int[14];
                break;
            default:
                break;
        }
    }

    /**
     * A camera is placed at once, so focus, view and scene must already be non-null.
     */
    public Engine(Widget focus, Widget view, Widget scene, int kind) {
        this.kind = (byte) kind;
        this.focus = focus;
        this.view = view;
        this.scene = scene;
        updateCamera(0, this);
    }

    // --- Numbers and strings ---

    public static int[] newIntArray(int size) {
        return new int[size];
    }

    /**
     * Counts bytes up to the first zero or the end of the array; null counts as 0.
     */
    public static int strLength(byte[] data) {
        if (data == null) {
            return 0;
        }
        int length = 0;
        while (length < data.length && data[length] != 0) {
            length++;
        }
        return length;
    }

    public static void setData(byte[] source, int start, int length, Block block) {
        // One byte longer than the text, so the copy always ends in the zero that strLength stops
        // at.
        byte[] data = new byte[length + 1];
        System.arraycopy(source, start, data, 0, length);
        block.data = data;
    }

    /**
     * Writes the decimal digits right to left, ending before index 16, and returns where they
     * start. The text is digits[pos..15], so digits needs at least 16 bytes. The long copy lets
     * Integer.MIN_VALUE be negated without overflow. Example: -42 stores '2' at 15, '4' at 14 and
     * '-' at 13, and returns 13.
     */
    public static int formatInt(byte[] digits, int number) {
        int pos = 16;
        long value = number;
        boolean negative = value < 0;
        if (negative) {
            value = -value;
        }
        do {
            digits[--pos] = (byte) ('0' + value % 10);
            value /= 10;
        } while (value != 0);
        if (negative) {
            digits[--pos] = '-';
        }
        return pos;
    }

    /**
     * Keeps only the low eight bits of each char and adds no terminator; setData adds it.
     */
    public static byte[] encodeString(String text) {
        byte[] bytes = new byte[text.length()];
        for (int idx = 0; idx < bytes.length; idx++) {
            bytes[idx] = (byte) text.charAt(idx);
        }
        return bytes;
    }

    public static Block copyStream(byte[] bytes, Block block) {
        setData(bytes, 0, bytes.length, block);
        return block;
    }

    /**
     * A null string becomes an empty text.
     */
    public static Block toBlock(String text) {
        return copyStream(encodeString(text == null ? "" : text), new Block(11));
    }

    public static Block charText(byte character) {
        return copyStream(new byte[]{character}, new Block(11));
    }

    // The result holds text after prefix
    public static Block prepend(Block text, Block prefix) {
        return concat(prefix, text);
    }

    public static Block concat(Block first, Block second) {
        Block result = new Block(first, 11);
        appendTo(second, result);
        return result;
    }

    /**
     * Replaces target's buffer with a new one holding target's text, then source's, then a zero.
     * Example: "ab" plus "cd" gives length 2, extra 2 and a five-byte buffer ending in 0.
     */
    public static void appendTo(Block source, Block target) {
        int length = strLength(target.data);
        int extra = strLength(source.data);
        byte[] data = new byte[length + extra + 1];
        System.arraycopy(target.data, 0, data, 0, length);
        System.arraycopy(source.data, 0, data, length, extra);
        target.data = data;
    }

    public static void copyInto(Block source, Block target) {
        setData(source.data, 0, strLength(source.data), target);
    }

    /**
     * Decodes the bytes up to the zero with the platform's default encoding.
     */
    public static String textOf(Block text) {
        return new String(text.data, 0, strLength(text.data));
    }

    public static short[] makeRect(short x, short y, short width, short height) {
        return new short[]{x, y, width, height};
    }

    public static short[] makePair(short x, short y) {
        return new short[]{x, y};
    }

    public static boolean kindMatches(byte kind, byte wanted) {
        return kind == wanted;
    }

    // --- Actor helpers: levels[3] key count, keys from [7], then the rows of channel values ---

    public static int clampIndex(int index, short[] levels) {
        int keys = levels[3];
        if (index >= keys) {
            return levels[6] != 0 ? index % keys : keys - 1;
        }
        return index < 0 ? 0 : index;
    }

    /**
     * Returns the last key whose position levels[7 + idx] is at or before pos. With none, it falls
     * back to the last key when looping, else the first. Positions 0, 100, 200 and pos 150 give 1.
     */
    public static int findIndex(int pos, short[] levels) {
        int keys = levels[3];
        int found = levels[6] != 0 ? keys - 1 : 0;
        for (int idx = 0; idx < keys; idx++) {
            if (levels[7 + idx] <= pos) {
                found = idx;
            }
        }
        return found;
    }

    /**
     * levels[2] is the channel count. A key's row starts after the 7 header shorts and the key
     * positions: with 3 keys and 2 channels, index 1 starts at 7 + 3 + 2 = 12. Each value is
     * shifted left by scale.
     */
    public static void readKeyRow(int index, int[] values, int offset, short scale, short[] levels) {
        int channels = levels[2];
        int row = 7 + levels[3] + clampIndex(index, levels) * channels;
        for (int channel = 0; channel < channels; channel++) {
            values[offset + channel] = levels[row + channel] << scale;
        }
    }

    /**
     * Copies four coefficients from source to target within the same array.
     */
    public static void copyRegister(int target, int source, Accumulator acc) {
        System.arraycopy(acc.coefficients, source, acc.coefficients, target, 4);
    }

    /**
     * When mode is set, register idx is the sum of coefficients idx and idx + 4, the same way
     * ColorBox reads its colour.
     */
    public static void readRegisters(int[] values, int count, Accumulator acc) {
        for (int idx = 0; idx < count; idx++) {
            values[idx] = acc.coefficients[idx] + (acc.mode != 0 ? acc.coefficients[4 + idx] : 0);
        }
    }

    // The hero's ticker drives the actor that picks a part's frame
    public static void bindFrame(Widget widget, int key, Actor actor) {
        actor.owner = widget;
        actor.position = key;
        Ticker ticker = widget.heroWidget.ticker;
        // startTicker first puts the hero's ticker under the root ticker, if it is not there yet.
        startTicker(ticker);
        ticker.listeners.addElement(actor);
    }

    // --- Tickers ---

    public static Ticker rootTicker() {
        return system.owner.ticker;
    }

    /**
     * Adds the ticker to the root ticker's listeners at most once; null is ignored.
     */
    public static void startTicker(Component ticker) {
        if (ticker != null && !rootTicker().listeners.contains(ticker)) {
            rootTicker().listeners.addElement(ticker);
        }
    }

    /**
     * Nulls the listener's slot instead of removing it, so the other listeners keep their
     * positions, and records that with flushPending. A ticker not in the list is left alone.
     */
    public static void releaseTicker(Component ticker, Ticker root) {
        int index = root.listeners.indexOf(ticker);
        if (index != -1) {
            root.listeners.setElementAt(null, index);
            root.flushPending = true;
        }
    }

    // --- Resource file: blocks of kind 5 read it, kind 3 reads a record ---

    public static void openResource(int position, Block block) {
        try {
            if (block.input != null) {
                block.input.close();
            }
            block.input = Engine.class.getResourceAsStream(textOf(block.fileRef));
            block.offset = 0;
            if (block.input != null && position > 0) {
                block.input.skip(position);
                block.offset = position;
            }
        } catch (Exception e) {
            block.input = null;
        }
    }

    /**
     * A record-backed block (kind 3) just moves its offset. A file block is reopened at minPos +
     * position, so positions count from minPos.
     */
    public static void seek(int position, Block block) {
        if (block.kind == 3) {
            block.offset = position;
            return;
        }
        openResource(block.minPos + position, block);
    }

    /**
     * Returns one unsigned byte, 0 to 255. Past a record's end, at a stream's end or on an error
     * it returns 0, so callers cannot tell a zero byte from missing data.
     */
    public static int read(Block block) {
        if (block.kind == 3) {
            return block.offset < block.size ? block.data[block.offset++] & 255 : 0;
        }
        try {
            InputStream input = block.input != null ? block.input : block.typeRef.input;
            int value = input.read();
            return value < 0 ? 0 : value;
        } catch (Exception e) {
            return 0;
        }
    }

    public static byte readByte(Block block) {
        return (byte) read(block);
    }

    public static byte readByte(byte value, Block block) {
        return readByte(block);
    }

    public static boolean readBoolean(boolean value, Block block) {
        return read(block) != 0;
    }

    /**
     * Big-endian: bytes 1 and 2 give 258. readInt joins two of these, high half first.
     */
    public static int readUnsignedShort(Block block) {
        return read(block) << 8 | read(block);
    }

    public static short readCompact(short value, Block block) {
        return (short) readUnsignedShort(block);
    }

    public static int readInt(Block block) {
        return readUnsignedShort(block) << 16 | readUnsignedShort(block);
    }

    public static int getLength(Block block) {
        return block.size;
    }

    // Section objects: 0 null, 1 text, 2 ints, 3 shorts, 4 cells, 5 picture, 6 sprite sheet,
    // 7 ticker, 8 actor, 9 sprite, 10 to 19 widgets of kind 0 to 9, 20 layout, 21 an earlier entry
    public static Object[] loading;

    /**
     * Reads one tag byte and builds the object it names. Nested objects, such as a sheet's picture
     * and frames or an actor's levels, are read in place by recursion. Tags from 10 up, other than
     * 20 and 21, become a Widget of kind tag - 10. Unknown tags below 10 give null.
     */
    public static Object readObject(short type, boolean nullable, boolean shared, Block block) {
        int id = read(block);
        switch (id) {
            case 21:
                // Only valid inside loadTable, which points loading at the table being filled; the
                // earlier entry's index is an unsigned short.
                return loading[readUnsignedShort(block)];
            case 1: {
                byte[] bytes = new byte[readUnsignedShort(block)];
                for (int idx = 0; idx < bytes.length; idx++) {
                    bytes[idx] = readByte(block);
                }
                Block text = new Block(11);
                copyStream(bytes, text);
                // Kind 17 marks a text entry, whose parent in typeParents is 11.
                text.kind = 17;
                return text;
            }
            case 2: {
                Block values = new Block(12);
                values.fieldMap = new int[readUnsignedShort(block)];
                for (int idx = 0; idx < values.fieldMap.length; idx++) {
                    values.fieldMap[idx] = readInt(block);
                }
                return values;
            }
            case 3: {
                short[] values = new short[readUnsignedShort(block)];
                for (int idx = 0; idx < values.length; idx++) {
                    values[idx] = readCompact((short) 0, block);
                }
                return values;
            }
            case 4: {
                Block cells = new Block(8);
                cells.size = read(block);
                cells.capacity = readInt(block);
                return cells;
            }
            case 5: {
                // Only the size is stored; the picture is a blank mutable image of that size,
                // filled white.
                ImageTile picture = new ImageTile(0);
                picture.width = readCompact((short) 0, block);
                picture.height = readCompact((short) 0, block);
                picture.image = Image.createImage(picture.width, picture.height);
                Graphics blank = picture.image.getGraphics();
                blank.setColor(0xffffff);
                blank.fillRect(0, 0, picture.width, picture.height);
                return picture;
            }
            case 6: {
                SpriteSheet sheet = new SpriteSheet();
                sheet.atlas = (Drawable) readObject((short) -21, false, false, block);
                sheet.frames = (short[]) readObject((short) 3, false, false, block);
                // The sheet's size is taken from frame 0 of its frame table.
                sheet.width = sheet.getFrameX(0);
                sheet.height = sheet.getFrameY(0);
                return sheet;
            }
            case 7: {
                Ticker ticker = new Ticker();
                ticker.speed = readInt(block);
                return ticker;
            }
            case 8: {
                Actor actor = new Actor();
                actor.scale = readByte(block);
                actor.levels = (short[]) readObject((short) 3, false, false, block);
                return actor;
            }
            case 9: {
                ColorBox box = new ColorBox();
                // A colour box stores its rectangle, then one byte each for red, green and blue.
                readEntity(block, box);
                box.red = (short) read(block);
                box.green = (short) read(block);
                box.blue = (short) read(block);
                return box;
            }
            case 20: {
                Layout layout = new Layout();
                layout.loadLayout(block);
                return layout;
            }
            default:
                break;
        }
        if (id < 10) {
            return null;
        }
        Widget widget = new Widget(id - 10);
        // Text (6) and image (8) widgets load their own data. Kinds 3 and 7 read a rectangle, an
        // overlay and a selected index. Every other kind reads a layout and derives its menu
        // flags.
        switch (id - 10) {
            case 6:
                widget.loadText(block);
                break;
            case 8:
                widget.loadImage(block);
                break;
            case 3:
            case 7:
                readEntity(block, widget);
                widget.overlay = (Drawable) readObject((short) -21, false, false, block);
                widget.selected = read(block);
                break;
            default:
                widget.loadLayout(block);
                // A menu's mode: 1 moves up and down (else left and right), 2 wraps around
                widget.active = (widget.mode & 1) != 0 || widget.kind != 5 && widget.kind != 9;
                widget.looping = (widget.mode & 2) != 0;
                if (widget.kind == 9) {
                    // The cursor window covers the whole widget. Its parent is set directly rather
                    // than by reparent, so it stays out of the sibling chain that drawAll walks.
                    widget.cursorItem = new Widget(1);
                    setRectOf((short) 0, (short) 0, widget.width, widget.height, widget.cursorItem);
                    widget.cursorItem.parent = widget;
                }
                break;
        }
        return widget;
    }

    // Every entity starts with its rectangle; a widget adds its tag, shortcut group and visibility
    public static void readEntity(Block block, Entity entity) {
        entity.x = readCompact(entity.x, block);
        entity.y = readCompact(entity.y, block);
        entity.width = readCompact(entity.width, block);
        entity.height = readCompact(entity.height, block);
        if (entity instanceof Widget) {
            Widget widget = (Widget) entity;
            widget.slotIndex = read(block);
            widget.groupId = readByte(widget.groupId, block);
            widget.visible = readBoolean(widget.visible, block);
        }
    }

    // A section: its size, its entry count, then each entry's index and object; an object may
    // refer to an entry read before it
    public static void loadTable(Block reader, Block section) {
        // The first short is the table's size and the second the number of entries present; slots
        // not listed stay null.
        Object[] objects = new Object[readUnsignedShort(reader)];
        section.entityList = objects;
        // loading is set before any entry is read, so tag 21 can resolve earlier entries; it keeps
        // pointing at this table after the call.
        loading = objects;
        for (int count = readUnsignedShort(reader); count > 0; count--) {
            int index = readUnsignedShort(reader);
            objects[index] = readObject((short) -1, true, false, reader);
        }
        section.loaded = true;
    }

    /**
     * Returns the cached section with one more reference, or makes a new one indexed through
     * main.resourceIndex, whose fieldMap holds each section's start and whose typeRef is the
     * reader. A queued section is flagged dirty and added to system.texts; otherwise it is read at
     * once.
     */
    public static Block loadResource(byte id, boolean queued, GameMain main) {
        Block section = main.cache[id];
        if (section != null) {
            section.refCount++;
            return section;
        }
        section = new Block(9);
        section.boundsId = id;
        section.value = main.resourceIndex;
        if (id == 29) {
            // The saved columns come from the record store, read as a section
            section.value = new Block(9);
            section.value.fieldMap = new int[35];
            section.value.typeRef = new Block(main.engine2.storeName, (byte) 1, 3);
        }
        section.refCount = 1;
        main.cache[id] = section;
        if (queued) {
            section.dirty = true;
            system.texts.addElement(section);
        } else {
            loadNow(section);
        }
        return section;
    }

    /**
     * Takes the section out of the loading queue, moves the index's reader to the section's start
     * and fills the table from there.
     */
    public static void loadNow(Block section) {
        Block index = section.value;
        system.texts.removeElement(section);
        seek(index.fieldMap[section.boundsId], index.typeRef);
        loadTable(index.typeRef, section);
    }

    /**
     * Each loadResource call needs its own unload. A section loaded twice stays cached after one
     * unload, and leaves the cache and queue only when its count reaches 0.
     */
    public static void unloadResource(byte id, GameMain main) {
        Block section = main.cache[id];
        if (section != null && --section.refCount <= 0) {
            system.texts.removeElement(section);
            main.cache[id] = null;
        }
    }

    // A queued section that is read before its turn is loaded there and then
    public static Object childAt(int index, Block section) {
        if (!section.loaded) {
            loadNow(section);
        }
        return section.entityList[index];
    }

    /**
     * Returns the first int of the ints entry (tag 2) at index.
     */
    public static int readValue(int index, int[] values, Block section) {
        return ((Block) childAt(index, section)).fieldMap[0];
    }

    public static int lineHeight(Block cells) {
        return cells.size;
    }

    // --- Widget tree ---

    public static Entity childOf(int index, Widget parent) {
        Entity child = parent.firstChild;
        for (int idx = 0; idx < index && child != null; idx++) {
            child = child.nextSibling;
        }
        return child;
    }

    /**
     * Unlinks child from its old parent's sibling chain and children array, but only when that
     * parent is a Widget. It then appends child to the tail of the new chain and, if the array has
     * room, to the end of the array. A null parent just detaches it.
     */
    public static void reparent(Widget parent, Entity child) {
        if (child == null) {
            return;
        }
        if (child.parent instanceof Widget) {
            Widget old = (Widget) child.parent;
            if (old.firstChild == child) {
                old.firstChild = child.nextSibling;
            } else {
                for (Entity item = old.firstChild; item != null; item = item.nextSibling) {
                    if (item.nextSibling == child) {
                        item.nextSibling = child.nextSibling;
                        break;
                    }
                }
            }
            removeItem(child, old);
        }
        child.parent = parent;
        child.owner = parent;
        child.nextSibling = null;
        if (parent != null) {
            if (parent.firstChild == null) {
                parent.firstChild = child;
            } else {
                Entity last = parent.firstChild;
                while (last.nextSibling != null) {
                    last = last.nextSibling;
                }
                last.nextSibling = child;
            }
            // With a full or missing children array, the child is only in the sibling chain.
            if (parent.children != null && parent.count < parent.children.length) {
                parent.children[parent.count++] = child;
            }
        }
        dirty = true;
    }

    public static void reparent(Widget parent, Widget child) {
        reparent(parent, (Entity) child);
    }

    /**
     * Shifts later items down and clears the freed slot. A selection that now points past the end
     * moves to the last item, or to -1 when the menu empties. With 3 items, selected 2 and item 0
     * removed, count becomes 2 and selected 1.
     */
    public static void removeItem(Entity child, Widget menu) {
        for (int idx = 0; menu.children != null && idx < menu.count; idx++) {
            if (menu.children[idx] == child) {
                System.arraycopy(menu.children, idx + 1, menu.children, idx, menu.count - idx - 1);
                menu.children[--menu.count] = null;
                if (menu.selected >= menu.count) {
                    menu.selected = menu.count - 1;
                }
                return;
            }
        }
    }

    public static void insertChild(int index, Entity child, Widget menu) {
        // reparent appends the child at the end of the array, and removeItem takes it out again so
        // it can go in at index, clamped to the count. The array needs room for one more item.
        reparent(menu, child);
        removeItem(child, menu);
        if (index > menu.count) {
            index = menu.count;
        }
        System.arraycopy(menu.children, index, menu.children, index + 1, menu.count - index);
        menu.children[index] = child;
        menu.count++;
    }

    public static void detach(Entity child) {
        reparent((Widget) null, child);
    }

    public static void setVisible(boolean visible, Entity entity) {
        // Showing a GameMain first runs its onHide. Only a Widget's flag changes, and dirty is set
        // only when it actually changes.
        if (visible && entity instanceof GameMain) {
            ((GameMain) entity).onHide();
        }
        if (entity instanceof Widget && ((Widget) entity).visible != visible) {
            ((Widget) entity).visible = visible;
            dirty = true;
        }
    }

    public static void markDirty(Widget widget) {
        widget.needsRepaint = true;
        dirty = true;
    }

    public static void setRectOf(short x, short y, short width, short height, Widget widget) {
        widget.x = x;
        widget.y = y;
        widget.width = width;
        widget.height = height;
        dirty = true;
    }

    public static void setSize(short width, short height, Entity entity) {
        entity.width = width;
        entity.height = height;
        dirty = true;
    }

    public static void setPosition(short x, short y, Entity entity) {
        entity.x = x;
        entity.y = y;
        dirty = true;
    }

    /**
     * The widget's parent must be a Widget, since scrollTo moves that view to it.
     */
    public static void move(short dx, short dy, Widget widget) {
        setPosition((short) (widget.x + dx), (short) (widget.y + dy), widget);
        scrollTo(widget);
    }

    // A scrolling widget (kind 9) shows its content from where its cursor window stands
    public static void scrollTo(Widget cursor) {
        Widget view = (Widget) cursor.parent;
        view.anchorX = cursor.x;
        view.offsetY = cursor.y;
    }

    /**
     * The widget shows source as its overlay at source's size, gets a one-slot positions array and
     * is appended under parent.
     */
    public static void initWidget(Widget parent, Drawable source, Widget widget) {
        widget.overlay = source;
        widget.positions = newIntArray(1);
        widget.visible = true;
        widget.width = source.width;
        widget.height = source.height;
        reparent(parent, widget);
    }

    // --- Drawing ---

    public static void translate(short dx, short dy, Drawable target) {
        target.originX += dx;
        target.originY += dy;
    }

    // The clip is kept as anchorX, width (top), height (clip width) and anchorY (clip height)
    public static void setRect(short x, short y, short width, short height, Drawable target) {
        setClip((short) (x + target.originX), (short) (y + target.originY), width, height, target);
    }

    /**
     * bounds keeps the same four values in plain x, y, width, height order.
     */
    public static void setClip(short x, short y, short width, short height, Drawable target) {
        target.anchorX = x;
        target.width = y;
        target.height = width;
        target.anchorY = height;
        target.bounds = makeRect(x, y, width, height);
    }

    /**
     * The origin is cleared first, so the clip is in absolute coordinates.
     */
    public static void setRectOffset(short x, short y, short width, short height, Painter painter) {
        painter.originX = 0;
        painter.originY = 0;
        setClip(x, y, width, height, painter);
    }

    /**
     * A menu (kind 5) with a selection gets a filled highlight behind its selected item. The
     * highlight is drawn before the children so they paint over it. Hidden widgets are skipped;
     * entities that are not widgets are always drawn.
     */
    public static void drawAll(Drawable target, Widget widget) {
        if (widget.kind == 5 && widget.selected >= 0) {
            Entity item = widget.children[widget.selected];
            target.drawRect(item.x, item.y, item.width, item.height, true, 160, 200, 255);
            target.reset();
        }
        for (Entity child = widget.firstChild; child != null; child = child.nextSibling) {
            if (!(child instanceof Widget) || ((Widget) child).visible) {
                child.draw(target);
            }
        }
    }

    /**
     * Clips the destination to the target's clip and moves the source corner by the amount cut
     * off. Example: x -5, zero origin, a clip from 0 that is 20 wide, width 10. Then left is -5,
     * clipLeft 0 and right 5, so 5 pixels are blitted from sourceX + 5. Nothing is drawn without
     * an image or when the clipped area is empty.
     */
    public static void drawRegion(Drawable source, short x, short y, short sourceX, short sourceY, short width, short height, Drawable target) {
        if (source == null || source.getImage() == null) {
            return;
        }
        int left = x + target.originX;
        int top = y + target.originY;
        int right = Math.min(left + width, target.anchorX + target.height);
        int bottom = Math.min(top + height, target.width + target.anchorY);
        int clipLeft = Math.max(left, target.anchorX);
        int clipTop = Math.max(top, target.width);
        if (right > clipLeft && bottom > clipTop) {
            target.blit(source, clipLeft, clipTop, sourceX + clipLeft - left, sourceY + clipTop - top, right - clipLeft, bottom - clipTop, (byte) 0);
            target.reset();
        }
    }

    /**
     * Draws the substring in the default font, anchored top-left at the origin-shifted point, in
     * the colour held in the cells block's capacity; target must be a Painter.
     */
    public static void drawTile(Drawable target, Block text, short x, short y, int start, int length, Block cells) {
        Graphics graphics = ((Painter) target).graphics;
        target.reset();
        graphics.setFont(Font.getDefaultFont());
        graphics.setColor(cells.capacity);
        graphics.drawSubstring(textOf(text), start, length, x + target.originX, y + target.originY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The low two bits of align place content horizontally: 1 centres it and 2 pushes it to the
     * far edge. Size 100 and used 40 give 30 for 1, 60 for 2 and 0 otherwise.
     */
    public static short computeOffset(byte align, short size, short used) {
        return (short) ((align & 3) == 1 ? (size - used) / 2 : (align & 3) == 2 ? size - used : 0);
    }

    /**
     * Bits 2 and 3 of align do the same vertically: 4 centres and 8 pushes to the far edge.
     */
    public static short computeSize(byte align, short size, short used) {
        return (short) ((align & 12) == 4 ? (size - used) / 2 : (align & 12) == 8 ? size - used : 0);
    }

    /**
     * Shifts the origin back by dx, dy while the widget draws, then restores it, so the widget's
     * point dx, dy lands on the target's origin.
     */
    public static void drawWidget(Drawable target, Widget widget, short dx, short dy) {
        translate((short) -dx, (short) -dy, target);
        widget.draw(target);
        translate(dx, dy, target);
    }

    public static void drawClipped(Drawable target, Widget widget, short dx, short dy, short x, short y, short width, short height) {
        setClip(x, y, width, height, target);
        drawWidget(target, widget, dx, dy);
    }

    /**
     * Tiling repeats enough copies to cover width, rounding up: width 100 and step 30 give 4.
     * Untiled, or with a step of 0 or less, the result is 1.
     */
    public static int repeatCount(boolean tiled, int step, int width, GameScreen screen) {
        return tiled && step > 0 ? (width + step - 1) / step : 1;
    }

    // --- Frame loop and input ---

    public static void tick(long elapsed, GameCanvas canvas) {
        int delta = (int) (elapsed - canvas.lastTime);
        canvas.lastTime = elapsed;
        rootTicker().onEvent((int) elapsed, delta);
        GameScreen screen = (GameScreen) handler.pageTransition;
        if (screen != null) {
            screen.tick((int) elapsed, delta);
        }
        dirty = true;
    }

    /**
     * Packs the type into the high 32 bits and the argument into the low 32. The mask stops a
     * negative argument from sign-extending over the type, so -1 becomes 0xffffffff in the low
     * word. A full queue drops the event; the queue array itself is the lock.
     */
    public static void postEvent(int argument, int type, THAW midlet) {
        long[] queue = midlet.events;
        synchronized (queue) {
            if (midlet.queueSize < queue.length) {
                queue[midlet.queueSize++] = (long) type << 32 | argument & 0xffffffffL;
            }
        }
    }

    /**
     * Type 0 is posted as 1 and any other type as 0.
     */
    public static void dispatchKey(int action, int type, THAW midlet) {
        postEvent(action, type == 0 ? 1 : 0, midlet);
    }

    /**
     * Key down sends -120 and key up -122 through the focus chain.
     */
    public static void onKeyDown(int action, GameCanvas canvas) {
        sendKey(-120, action);
    }

    public static void onKeyUp(int action, GameCanvas canvas) {
        sendKey(-122, action);
    }

    // The focused entity gets the key first, then each parent in turn
    public static void sendKey(int code, int action) {
        // Keys do nothing until initScreen sets the root. The chain starts at the root's active
        // child, or at the root itself.
        Widget root = system.current;
        if (root == null) {
            return;
        }
        Entity focused = root.activeChild != null ? root.activeChild.self() : root;
        int key = keyAction(action);
        for (Entity entity = focused; entity != null; entity = entity.parent) {
            if (entity.onTouch(focused, code, key)) {
                return;
            }
        }
        // If no entity on the chain takes the key, the current screen gets it.
        GameScreen screen = (GameScreen) handler.pageTransition;
        if (screen != null) {
            screen.onEvent(focused, code, key);
        }
    }

    // Game actions as the widgets read them: 13 left, 14 right, 15 up, 16 down, 17 select
    public static int keyAction(int action) {
        switch (action) {
            case 2:
            case 52:
                return 13;
            case 5:
            case 54:
                return 14;
            case 1:
            case 50:
                return 15;
            case 6:
            case 56:
                return 16;
            case 8:
            case 53:
            case -9996:
                return 17;
            case -9997:
                return 18;
            // Codes not listed pass through unchanged; this is how steer sees 42, 48 and 49.
            default:
                return action;
        }
    }

    public static void setCurrentScene(Entity entity) {
        Widget root = system.current;
        if (root != null) {
            root.activeChild = entity;
        }
    }

    // A widget is pressed while its key is down; letting it go sends -125 to the screen
    public static void setFocused(boolean focused, Widget widget) {
        if (focused) {
            widget.phase = 1;
        } else if (widget.phase == 1) {
            widget.phase = 0;
            ((GameScreen) handler.pageTransition).onEvent(widget, -125, 0);
        }
    }

    /**
     * Aligns the cursor's top with the item's top, or its bottom with the item's bottom when
     * moving down; the view then follows the cursor.
     */
    public static void attachToFocus(Entity item, boolean down, Widget cursor) {
        setPosition(cursor.x, (short) (down ? item.y + item.height - cursor.height : item.y), cursor);
        scrollTo(cursor);
    }

    /**
     * offsets[1] is how far the cursor must move to meet the item's edge. Moving down, an item at
     * y 50 that is 20 high and a cursor at y 10 that is 40 high give 70 - 50 = 20.
     */
    public static void scanRow(short[] offsets, Entity item, boolean down, Widget cursor) {
        offsets[0] = item.y;
        offsets[1] = (short) (down ? item.y + item.height - (cursor.y + cursor.height) : item.y - cursor.y);
    }

    public static void notifyChain(Entity source, int event, int argument, Widget target) {
        if (target != null) {
            target.onTouch(source, event, argument);
        }
    }

    public static void removeFromScene(Entity entity) {
        entity.setActive(false);
    }

    /**
     * With notify, the menu's own onTouch gets -124 and the new index; selectItem makes the same
     * change without it.
     */
    public static void setSelection(int index, boolean notify, Widget menu) {
        if (index != menu.selected) {
            menu.selected = index;
            dirty = true;
            if (notify) {
                notifyChain(menu, -124, index, menu);
            }
        }
    }

    public static void selectItem(int index, Widget widget) {
        if (index != widget.selected) {
            widget.selected = index;
            dirty = true;
        }
    }

    /**
     * Only key 0 on press moves the entity. The first two registers are read as 16.16 fixed point
     * and their integer parts become x and y, so 5 << 16 gives 5.
     */
    public static void applyInput(int key, boolean pressed, Accumulator acc, Entity entity) {
        if (key == 0 && pressed) {
            int[] values = newIntArray(2);
            readRegisters(values, 2, acc);
            setPosition((short) (values[0] >> 16), (short) (values[1] >> 16), entity);
        }
    }

    public static void colorChanged(ColorBox box) {
        dirty = true;
    }

    public static void layout(Layout layout) {
        dirty = true;
    }

    public static void popLevel(int level) {
        dirty = true;
    }

    // --- Screens ---

    // Screen table: id, GameScreen type, code, section
    public static final byte[][] SCREENS = {
        {2, 7, 2, 7},
        {3, 3, 3, 8},
        {4, 5, 4, 10},
        {5, 1, 5, 11},
        {6, 8, 6, 13},
        {7, 6, 16, 14},
        {8, 0, 8, 12},
        {9, 3, 9, 18},
        {17, 4, 17, 17},
    };

    /**
     * The screen's rect becomes 132 by 176 at the origin and it is shown. resourceId is the
     * section that releaseScreen unloads.
     */
    public static void initLayout(GameMain main, byte code, byte resource, GameScreen screen) {
        screen.game = main;
        screen.stateCode = code;
        screen.resourceId = resource;
        screen.visible = true;
        setRectOf((short) 0, (short) 0, (short) 132, (short) 176, screen);
    }

    /**
     * The screen becomes main's current page, with id as its screen id, before enter runs.
     */
    public static void pushScreen(byte id, GameScreen screen, int transition) {
        GameMain main = screen.game;
        main.pageTransition = screen;
        main.screenId = id;
        screen.enter();
    }

    /**
     * Id 15 makes a new play screen (type 2). Other ids are looked up in SCREENS and built with
     * the entry's code, section and type. The old screen exits and points next at the new one,
     * which is added under main. The old screen then gets -116, main becomes the active child so
     * keys start there, and the new screen enters.
     */
    public static void switchScreen(byte id, GameMain main) {
        GameScreen old = (GameScreen) main.pageTransition;
        GameScreen screen = null;
        if (id == 15) {
            // The world starts again: the new play screen puts the hero, facing right, at its start
            main.engine2.player.finished = true;
            main.engine2.player.direction = 1;
            screen = new GameScreen(main, 2);
        }
        for (int idx = 0; idx < SCREENS.length; idx++) {
            byte[] entry = SCREENS[idx];
            if (entry[0] == id) {
                screen = new GameScreen(main, entry[2], entry[3], entry[1]);
            }
        }
        // The old page hands over to the new one through the layout chain (-116, -117, -119)
        old.exit();
        old.next = screen;
        reparent(main, (Entity) screen);
        notifyChain(old, -116, 0, old);
        setCurrentScene(main);
        pushScreen(id, screen, 0);
    }

    // The play screen also has the inventory's sections loaded: 26 the chosen items, 27 the spare
    public static void initTargetScreen(GameScreen screen) {
        ItemSlots inventory = screen.game.inventory;
        // Only a play screen that finds inventory.selected null queues these loads; later play
        // screens reuse them.
        if (screen.screenType == 2 && inventory.selected == null) {
            inventory.selected = loadResource((byte) 26, true, screen.game);
            inventory.fallback = loadResource((byte) 27, true, screen.game);
        }
        // Entry 0 of the screen's section is its root widget, put under the screen. When the table
        // has more than one slot, entry 1 is a ticker started under the root ticker.
        Widget root = (Widget) childAt(0, screen.resources);
        screen.rootWidget = root;
        reparent(screen, root);
        if (screen.resources.entityList.length > 1) {
            startTicker((Component) childAt(1, screen.resources));
        }
    }

    public static void initScreen(GameScreen screen) {
        initTargetScreen(screen);
        // Entry 2 is the menu and takes key focus. A kind 5 menu with items and no selection
        // selects item 0 without notifying.
        screen.menu = (Entity) childAt(2, screen.resources);
        if (screen.menu != null) {
            setCurrentScene(screen.menu);
            Widget menu = (Widget) screen.menu;
            if (menu.kind == 5 && menu.selected == -1 && menu.count > 0) {
                setSelection(0, false, menu);
            }
        }
    }

    /**
     * The ticker is released only when the root was set up, matching initTargetScreen; unloading
     * drops one reference to the screen's section.
     */
    public static void releaseScreen(GameScreen screen) {
        if (screen.rootWidget != null && screen.resources.entityList.length > 1) {
            releaseTicker((Component) childAt(1, screen.resources), rootTicker());
        }
        screen.rootWidget = null;
        unloadResource(screen.resourceId, screen.game);
    }

    public static void finishScreen(GameScreen screen) {
        setVisible(true, screen);
    }

    public static void register(Entity entity, GameScreen screen) {
        reparent(screen, entity);
    }

    public static void registerText(Block text, GameScreen screen) {
        text.parent = screen.resources;
    }

    public static void setText(Block text, Widget widget) {
        widget.baseGrid = text;
        attach(widget);
        dirty = true;
    }

    // Lays the text out in rows that fit the widget's width
    public static void attach(Widget widget) {
        Block text = widget.baseGrid;
        int length = strLength(text.data);
        String string = textOf(text);
        Font font = Font.getDefaultFont();
        // Each row gets a start offset, with the text's length after the last one. There is at
        // most one row per character (one for empty text), so length + 2 slots always suffice.
        short[] offsets = new short[length + 2];
        short[] widths = new short[length + 1];
        int rows = 0;
        int start = 0;
        // Each pass takes as many characters as fit in the width. A newline ends a row and is
        // skipped. A character too wide on its own still gets a row, so the loop moves on, and
        // empty text still gives one empty row. With room for three characters, abcdefg gives rows
        // at 0, 3 and 6, then 7.
        while (start < length || rows == 0) {
            int end = start;
            while (end < length && string.charAt(end) != '\n' && font.substringWidth(string, start, end - start + 1) <= widget.width) {
                end++;
            }
            if (end == start && end < length && string.charAt(end) != '\n') {
                end++;
            }
            offsets[rows] = (short) start;
            widths[rows] = (short) font.substringWidth(string, start, end - start);
            rows++;
            start = end < length && string.charAt(end) == '\n' ? end + 1 : end;
        }
        offsets[rows] = (short) length;
        widget.rowOffsets = offsets;
        widget.columnWidths = widths;
        widget.visibleCount = (short) rows;
        widget.laidOutWidth = widget.width;
        widget.active = true;
    }

    public static void detach(Widget widget) {
        widget.active = false;
    }

    // The play screen's pause: the hero stops behind the pause dialog until select is pressed
    public static void showSoftKeys(int keys, GameScreen screen) {
        if (isInPlay(screen) && !screen.popupWidget.visible) {
            setFrozen(true, screen.player);
            openMenu(screen);
        }
    }

    public static void setLoading(boolean loading, GameMain main) {
        main.paused = loading;
    }

    // What a screen leaves to the engine: a key skips an intro, a chosen item opens the screen its
    // tag names (the select widget, tagged 19, stands for the menu's selected item), and the back
    // soft key (or select where there is no menu) opens the screen the root's tag names
    public static boolean handleEvent(Entity entity, int key, int action, GameScreen screen) {
        if (key == -120 && screen.screenType == 7) {
            screen.restartRequested = true;
            return true;
        }
        if (!screen.hasRoot()) {
            return false;
        }
        if (screen.screenType == 2) {
            return steer(key, action, screen);
        }
        int target = 0;
        if (key == -125 && action == 0 && screen.screenType != 4) {
            Widget item = (Widget) entity;
            // The menu must have a selection here, because its selected item is read straight from
            // the array.
            if (item.slotIndex == 19) {
                Widget menu = (Widget) screen.menu;
                item = (Widget) menu.children[menu.selected];
            }
            target = item.slotIndex;
            // Tags 40 and up are setting toggles, not screens.
            if (target >= 40) {
                toggleSetting(item);
                return true;
            }
        } else if (key == -120 && (action == 18 || action == 17 && screen.menu == null)) {
            target = screen.rootWidget.slotIndex;
        }
        // A tag of 0 means the event is not handled here.
        if (target == 0) {
            return false;
        }
        switchScreen((byte) target, screen.game);
        return true;
    }

    /**
     * The chosen language goes into the model's kind before screen 3 opens.
     */
    public static void openPanel(byte language, GameScreen screen) {
        screen.game.engine2.kind = language;
        switchScreen((byte) 3, screen.game);
    }

    /**
     * Returns the position of the first match from index 3 on, so de gives 4 and es gives 8; no
     * match gives 0.
     */
    public static byte languageIndex(String code, GameMain main) {
        String[] codes = {"", "", "", "en", "de", "fr", "", "it", "es"};
        for (byte idx = 3; idx < codes.length; idx++) {
            if (codes[idx].equals(code)) {
                return idx;
            }
        }
        return 0;
    }

    public static void showDialogText(Block text, GameScreen screen) {
        setText(text, (Widget) screen.popupWidget.firstChild);
    }

    // Closing the score of a reached goal moves on to the next goal; closing the next world's
    // dialog (opened as canAdvance moves the model on) loads that world
    public static void setDialogVisible(boolean visible, GameScreen screen) {
        Engine model = screen.gameModel;
        Block shown = ((Widget) screen.popupWidget.firstChild).baseGrid;
        // Closing any dialog but the pause dialog while no goal is latched sets the hero's
        // finished flag.
        if (!visible && screen.popupWidget.visible && !model.latched && shown != screen.pauseText) {
            model.player.finished = true;
        }
        setVisible(visible, screen.popupWidget);
        // While latched, closing a dialog other than the goal text clears the latch and moves to
        // the next goal.
        if (!visible && model.latched && shown != screen.goalText) {
            model.latched = false;
            model.stepIndex++;
            model.columnNumber++;
        }
    }

    /**
     * The text is the label, a colon and a space, then a block made from the score times 100.
     */
    public static void showScore(Block label, int score, GameScreen screen) {
        showDialogText(concat(concat(label, toBlock(": ")), new Block(score * 100, 11)), screen);
    }

    public static Block scoreLabel(int index, Engine model) {
        return model.texts[index];
    }

    public static void showStatus(Block text, GameScreen screen) {
        if (text != null) {
            setText(text, screen.frameWidget);
        }
    }

    // A play screen is in play once its world is loaded and its camera set up
    public static boolean isInPlay(GameScreen screen) {
        return screen.cameraView != null;
    }

    public static void setViewport(short x, short y, short width, short height, GameScreen screen) {
        screen.cameraX = x;
        screen.cameraY = y;
        screen.viewWidth = width;
        screen.viewHeight = height;
    }

    // The camera keeps the hero in the middle of the view, inside the world
    public static void updateCamera(int step, Engine camera) {
        Widget focus = camera.focus;
        Widget view = camera.view;
        Widget scene = camera.scene;
        // The focus is centred and then clamped to the scene. Focus x 300 and 20 wide, a 132-wide
        // view and a 1000-wide scene give 310 - 66 = 244, inside 0 to 868. viewTop is clamped the
        // same way, between scene.y and the scene's bottom minus the view's height.
        camera.scrollX = (short) Math.max(0, Math.min(focus.x + focus.width / 2 - view.width / 2, scene.width - view.width));
        camera.viewTop = (short) Math.max(scene.y, Math.min(focus.y + focus.height / 2 - view.height / 2, scene.y + scene.height - view.height));
    }

    public static void nudgeCamera(boolean up, boolean step, GameScreen screen) {
        Engine camera = screen.cameraView;
        // Each call moves the offset 2 pixels, up adding and down subtracting, within -48 to 48.
        camera.viewOffset = (short) Math.max(-48, Math.min(48, camera.viewOffset + (up ? 2 : -2)));
    }

    /**
     * Puts the widget's bottom centre on the hero: positions drop their 10 fraction bits, and y is
     * negated because the world's y grows upwards. posX 51200 is 50 pixels, so a 16-wide widget
     * gets x 42. shadowY is the ground under the hero, or -1 with no segment.
     */
    public static void updateWidget(int now, int step, Widget widget) {
        Engine hero = widget.engine;
        hero.animator = widget;
        widget.x = (short) ((hero.posX >> 10) - widget.width / 2);
        widget.y = (short) (-(hero.posY >> 10) - widget.height);
        widget.depth = hero.direction;
        widget.shadowY = (short) (hero.segment != null ? -(groundAt(hero.posX, hero.segment) >> 10) : -1);
    }

    public static void setState(short state, int step, Widget widget) {
        widget.phase = state;
    }

    // A part uses the second half of its frames while the hero faces left
    public static boolean isFlipped(Widget widget) {
        return widget.depth == -1;
    }

    // --- Sound, vibration, saving ---


    // The settings screen's items toggle sound (tag 40) and vibration (tag 41); the change is saved
    public static void toggleSetting(Widget item) {
        Engine model = handler.engine2;
        boolean on;
        if (item.slotIndex == 40) {
            on = audio.valid = !audio.valid;
            // Turning sound off stops the current player at once.
            if (!on) {
                restart(audio);
            }
        } else {
            on = model.vibration = !model.vibration;
        }
        // The item's label is rewritten to show the new state.
        setText(concat(toBlock(item.slotIndex == 40 ? "Sound " : "Vibration "), toBlock(on ? "on" : "off")), item);
        saveState(model);
    }

    /**
     * Plays the resource /<id>.wav only when sound is on and not muted. audio.player keeps only
     * the latest player, and any failure is silent.
     */
    public static void playSound(byte id, Block audio) {
        if (audio == null || !audio.valid || audio.dirty) {
            return;
        }
        try {
            InputStream input = Engine.class.getResourceAsStream("/" + id + ".wav");
            if (input != null) {
                Player player = Manager.createPlayer(input, "audio/x-wav");
                audio.player = player;
                player.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Closes the last player started, if any, and forgets it; errors are ignored.
     */
    public static void stopAll(Block audio) {
        try {
            if (audio != null && audio.player != null) {
                audio.player.close();
                audio.player = null;
            }
        } catch (Exception e) {
        }
    }

    public static void restart(Block audio) {
        stopAll(audio);
    }

    // Before the first frame the player turns sound on or off on a form; THAW.commandAction takes
    // the choice into soundChoice and wakes this thread
    public static void askSound(THAW midlet) {
        soundChoices = new String[][]{{"Sound on", "Sound off"}};
        soundChoice = null;
        Form form = new Form("THAW");
        form.append(new ChoiceGroup("Sound", Choice.EXCLUSIVE, soundChoices[0], null));
        form.addCommand(new Command("OK", Command.OK, 1));
        form.setCommandListener(midlet);
        Display.getDisplay(midlet).setCurrent(form);
        synchronized (soundChoices) {
            while (soundChoice == null) {
                try {
                    soundChoices.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        // The choice is compared by reference, so soundChoice must be the very string held in
        // soundChoices[0]. An interrupt returns early and leaves the sound setting as it was.
        audio.valid = soundChoice == soundChoices[0][0];
    }

    public static void vibrate(int duration, Block audio) {
        // Vibrates through the MIDlet's display for duration milliseconds.
        Display.getDisplay(app).vibrate(duration);
    }

    /**
     * The store is opened without creating it; any failure, including a missing store, reads as no
     * records.
     */
    public static boolean hasRecords(Block storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(textOf(storeName), false);
            boolean found = store.getNumRecords() > 0;
            store.closeRecordStore();
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * RMS record ids start at 1, so record 0 is id 1. The block becomes a record reader (kind 3)
     * over at most limit bytes, and valid says whether the read worked.
     */
    public static void readRecord(Block storeName, byte record, int limit, boolean read, Block block) {
        block.kind = 3;
        try {
            RecordStore store = RecordStore.openRecordStore(textOf(storeName), false);
            block.data = store.getRecord(record + 1);
            block.size = block.data == null ? 0 : Math.min(block.data.length, limit);
            store.closeRecordStore();
            block.valid = block.data != null;
        } catch (Exception e) {
            block.valid = false;
        }
        block.offset = 0;
    }

    public static void closeRecord(Block block) {
        block.data = null;
        block.size = 0;
    }

    // Record 1 holds what GameMain's constructor reads back, in its order; record 2 holds section
    // 29: the goals' scores and the columns' states. The game's progress rides in the record's
    // fields: world in savedWorld, goal in savedStep, goal number in savedColumnNumber, score in
    // totalScore, vibration in savedVibration.
    public static void saveState(Engine model) {
        Engine stats = model.parent;
        model.savedWorld = (byte) model.world;
        model.savedStep = (byte) model.stepIndex;
        model.savedColumnNumber = (byte) model.columnNumber;
        model.savedVibration = model.vibration;
        stats.totalScore = model.player.score;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(saveVersion);
            out.writeByte(model.lastAction);
            out.writeBoolean(model.pendingState);
            out.writeBoolean(model.targetTile);
            out.writeByte(model.savedWorld);
            out.writeInt(stats.totalScore);
            out.writeInt(stats.bandCount);
            out.writeShort(stats.activeCount2);
            out.writeInt(stats.capacity);
            for (int idx = 0; idx < 14; idx++) {
                out.writeShort(stats.history[idx]);
            }
            out.writeByte(model.kind2);
            out.writeByte(model.maxScore);
            out.writeByte(model.savedStep);
            out.writeByte(model.savedColumnNumber);
            out.writeByte(model.drift);
            out.writeBoolean(model.fromSave);
            out.writeShort(model.holdState);
            out.writeByte(model.activeCount2);
            // Only the current goal's active flag goes into record 1, and only while a goal
            // remains.
            if (model.savedStep < 26) {
                out.writeBoolean(model.columns[model.savedStep].active);
            }
            for (int idx = 0; idx < 3; idx++) {
                out.writeBoolean(model.bonusColumns[idx].active);
            }
            out.writeBoolean(model.savedVibration);
            out.writeBoolean(audio.valid);
            // Record 1 is stored before record 2 is built. An exception anywhere ends the save
            // silently, so record 1 can be written without record 2.
            writeRecord(model, 1, bytes.toByteArray());

            // Record 2 is a section that loadTable reads back: table size 2, two entries, entry 0
            // tagged 2 with 43 ints of goal scores, then entry 1 tagged 2 with 58 ints. Those are
            // an active and an enabled flag for each of the 26 goals and then the 3 bonus columns,
            // the pairs restoreColumn takes.
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeShort(2);
            out.writeShort(2);
            out.writeShort(0);
            out.writeByte(2);
            out.writeShort(43);
            for (int idx = 0; idx < 43; idx++) {
                out.writeInt(model.scores[idx]);
            }
            out.writeShort(1);
            out.writeByte(2);
            out.writeShort(58);
            for (int idx = 0; idx < 29; idx++) {
                Column column = idx < 26 ? model.columns[idx] : model.bonusColumns[idx - 26];
                out.writeInt(column.active ? 1 : 0);
                out.writeInt(column.enabled ? 1 : 0);
            }
            writeRecord(model, 2, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * Creates the store if needed and adds empty records until id exists, so record 2 can be
     * written to a new store; then replaces id's contents.
     */
    public static void writeRecord(Engine model, int id, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(textOf(model.storeName), true);
        while (store.getNumRecords() < id) {
            store.addRecord(null, 0, 0);
        }
        store.setRecord(id, data, 0, data.length);
        store.closeRecordStore();
    }

    // A new game starts in the first world at its first goal
    public static void startRun(Engine model) {
        model.world = 0;
        model.stepIndex = 0;
        model.columnNumber = 1;
        model.player.score = 0;
        model.fromSave = false;
    }

    // The score record's total is the hero's score; the achievements it covers are not shown again
    public static void refreshFlags(Engine stats) {
        Engine hero = stats.player;
        hero.score = stats.totalScore;
        // Achievements 2 to 13 are recomputed from the score; 0 and 1 keep their values.
        for (byte idx = 2; idx < 14; idx++) {
            hero.achieved[idx] = meetsGoal(idx, hero);
        }
    }

    public static void persist() {
        saveState(handler.engine2);
    }

    // Before the MIDlet ends every loaded section is let go
    public static void closeAll(int mode) {
        for (int id = 0; id < handler.cache.length; id++) {
            handler.cache[id] = null;
        }
        system.texts.removeAllElements();
    }

    // A game read back from the record store is not new until the play screen has restored it
    // from section 29; until then its progress is taken from the record's fields
    public static boolean isNewGame(Engine model) {
        if (model.fromSave) {
            model.world = model.savedWorld;
            model.stepIndex = model.savedStep;
            model.columnNumber = model.savedColumnNumber;
            model.vibration = model.savedVibration;
        }
        return !model.fromSave;
    }

    /**
     * The sound block is made once and kept across resets in the same VM, starting with sound on
     * and one value slot. Every reset names the record store save.
     */
    public static void reset(GameMain main) {
        if (audio == null) {
            audio = new Block(2);
            audio.valid = true;
            audio.values = new Block[1];
        }
        main.audio = audio;
        // A MIDlet started again in the same VM (the emulator's launcher) shows a canvas of its own
        canvas = null;
        main.engine2.storeName = toBlock("save");
    }

    // The game's root widget is the one the frame draws, pauses and sends keys to
    public static void initScreen(byte first, byte count, GameMain main) {
        system.actor = main;
        system.current = main;
    }

    // --- Goals and score ---

    // The goals come from section 33: one column a goal, each in a world, reached when the hero
    // stands in its x range; a timed goal (type 1) must be reached within TIME_LIMIT ms
    public static final int TIME_LIMIT = 90000;

    /**
     * Entry 0 of section 33, which must already be cached, is an int list: the goal count, then
     * five ints per goal (world, minX, maxX, type and action type). With a count of 2, the goals
     * sit at 1 to 5 and 6 to 10. Section 0's 43 texts are loaded at once. Columns past the count
     * keep no actions, so isInWorld rejects them.
     */
    public static void loadGoals(Engine model) {
        int[] goals = ((Block) childAt(0, handler.cache[33])).fieldMap;
        Block common = loadResource((byte) 0, false, handler);
        for (int idx = 0; idx < 43; idx++) {
            model.texts[idx] = (Block) childAt(idx, common);
        }
        for (int idx = 0, pos = 1; idx < goals[0]; idx++, pos += 5) {
            Column column = model.columns[idx];
            column.world = goals[pos];
            column.minX = goals[pos + 1];
            column.maxX = goals[pos + 2];
            column.type = (byte) goals[pos + 3];
            column.actions = new Action[]{new Action()};
            column.actions[0].type = (byte) goals[pos + 4];
            column.count = 1;
        }
    }

    /**
     * Goals load on first use, which is detected by the first column having no actions. The
     * current goal is returned only while one remains and it is in the current world; otherwise
     * the result is null.
     */
    public static Column findColumn(boolean bonus, Engine model) {
        if (model.columns[0].actions == null) {
            loadGoals(model);
        }
        if (bonus) {
            return model.bonusColumn;
        }
        return model.stepIndex < 26 && isInWorld(model.world, model.columns[model.stepIndex]) ? model.columns[model.stepIndex] : null;
    }

    public static boolean isInWorld(int world, Column column) {
        return column.actions != null && column.world == world;
    }

    public static void activateColumn(Column column) {
        column.active = true;
    }

    public static void setUnlocked(boolean unlocked, Column column) {
        column.enabled = unlocked;
    }

    /**
     * Applies one saved pair, active then enabled, from offset and returns the next pair's offset;
     * goals are loaded first if needed.
     */
    public static int restoreColumn(int offset, Block values, boolean bonus, Column column) {
        findColumn(bonus, handler.engine2);
        column.active = values.fieldMap[offset] != 0;
        column.enabled = values.fieldMap[offset + 1] != 0;
        return offset + 2;
    }

    // A goal is done (unlocked) once the hero reaches its range
    public static boolean isReady(Column column) {
        int x = handler.engine2.player.posX;
        // A goal unlocks only once. The hero's x must lie within minX to maxX inclusive, and a
        // timed goal must have at least one whole second left. Its best score is recorded at that
        // moment.
        if (x >= column.minX && x <= column.maxX && !column.enabled && (column.type != 1 || timeLimit(column) > 0)) {
            setUnlocked(true, column);
            recordScore(handler.engine2);
        }
        return column.enabled;
    }

    /**
     * True when every goal is done or the current one is reached; a current goal outside this
     * world counts as not reached.
     */
    public static boolean isComplete(Engine model) {
        Column column = findColumn(false, model);
        return model.stepIndex >= 26 || column != null && column.enabled;
    }

    public static boolean canFinish(Engine model) {
        return model.stepIndex >= 26;
    }

    // A reached goal that has a world after it opens that world: the hero starts it over
    public static boolean canAdvance(boolean check, Engine model) {
        Column column = findColumn(false, model);
        if (column == null || !column.enabled || model.world >= 2) {
            return false;
        }
        // With check false this only tests. With check true the model moves to the next world and
        // goal, marks that goal active and turns the hero right; worlds stop at 2.
        if (check) {
            model.pending = true;
            model.world++;
            model.stepIndex++;
            model.columnNumber++;
            activateColumn(model.columns[model.stepIndex]);
            model.player.direction = 1;
        }
        return true;
    }

    public static void recordScore(Engine model) {
        // The best result for the current goal, in hundreds of points capped at 127: a score of
        // 15000 gives 150, stored as 127.
        int points = Math.min(model.player.score / 100, 127);
        if (points > model.scores[model.stepIndex]) {
            model.scores[model.stepIndex] = (byte) points;
        }
    }

    public static boolean isWaiting(Engine model) {
        return !model.player.paused;
    }

    public static void openMenu(GameScreen screen) {
        showDialogText(screen.pauseText, screen);
        setDialogVisible(true, screen);
    }

    /**
     * True while the current goal is timed and not yet reached.
     */
    public static boolean hasTimeLimit(Engine model) {
        Column column = findColumn(false, model);
        return column != null && column.type == 1 && !column.enabled;
    }

    public static int timeLimit(Column column) {
        // Whole seconds left of TIME_LIMIT at the hero's time, never below 0: a time of 85500
        // leaves 4.
        return Math.max(0, TIME_LIMIT - handler.engine2.player.time) / 1000;
    }

    public static void showTimer(int limit, GameScreen screen) {
        setText(new Block(limit, 11), screen.counterWidget);
    }

    public static boolean hasBonus(byte index, Engine model) {
        return model.parent.history[index] > 0;
    }

    // A combo of two or more moves counts as a bonus
    public static int bonusLevel(byte kind, int level, Engine hero) {
        // A combo of 3 gives 2; a combo of 0 or 1 gives 0.
        return hero.combo > 1 ? hero.combo - 1 : 0;
    }

    // Achievement index is reached at index times 200 points
    public static boolean meetsGoal(byte index, Engine hero) {
        return hero.score >= index * 200;
    }

    // A jump scores 10 points, times the combo when it follows a landing within its grace time
    public static void scoreJump(Engine hero) {
        // Within the grace time the combo grows, otherwise it restarts at 1. Going from a combo of
        // 2 to 3 adds 30 to score and sets bonusScore to 90, while points always grow by 10.
        hero.combo = hero.graceTime > 0 ? hero.combo + 1 : 1;
        hero.kind = 3;
        hero.points += 10;
        hero.multiplier = hero.combo;
        hero.bonusScore = 10 * hero.combo * hero.combo;
        hero.score += 10 * hero.combo;
    }

    // --- The hero on its track ---

    // Positions are in 1/1024 pixels and speeds in 1/1024 pixels per 1024 ms (about pixels per
    // second); gravity takes GRAVITY from the speed each millisecond
    public static final int WALK = 60 << 10;
    /**
     * A jump starts at 300 pixels per second upwards; GRAVITY takes that speed to 0 in 307200 /
     * 800 = 384 ms.
     */
    public static final int JUMP = 300 << 10;
    public static final int GRAVITY = 800;

    // A segment is span long; slopes, ramps and steps rise by shift, water lies shift deep
    public static void initSegment(byte type, int x, int y, int span, int shift, boolean visible, int layer, int tile, Segment segment) {
        segment.type = type;
        segment.startX = x;
        segment.startY = y;
        segment.length = span;
        // height is the end height, y + shift. Water keeps its surface height here and holds its
        // depth in slope instead.
        segment.height = y + (type == 5 ? 0 : shift);
        segment.slope = shift;
        segment.visible = visible;
        segment.layer = layer;
        segment.tile = tile;
    }

    /**
     * Picks the last segment whose start is at or left of the hero, or the first if none is,
     * stands the hero on its ground and resets time.
     */
    public static void setTrack(Segment[] track, int length, Engine hero) {
        hero.segments = track;
        hero.segmentCount = length;
        hero.layer = 0;
        for (int idx = 0; idx < length; idx++) {
            if (track[idx].startX <= hero.posX) {
                hero.layer = idx;
            }
        }
        hero.segment = track[hero.layer];
        hero.posY = groundAt(hero.posX, hero.segment);
        hero.state = 8;
        hero.time = 0;
    }

    public static int segmentEnd(Segment segment) {
        return segment.startX + segment.length;
    }

    public static int segmentTop(Segment segment) {
        return segment.startY;
    }

    // Slopes and ramps of kind 1 and 3 rise to the right, 2 and 4 to the left; water lies DEPTH deep
    public static int groundAt(int x, Segment segment) {
        // The position is clamped to the segment, so the ground is flat beyond its ends. Take
        // startY 0, end height 10240, length 20480 and the hero halfway: type 1 gives 5120, and
        // type 2 gives 10240 at the start. The long keeps rise times along from overflowing.
        int along = Math.max(0, Math.min(x - segment.startX, segment.length));
        long rise = segment.height - segment.startY;
        switch (segment.type) {
            case 1:
            case 3:
                return segment.startY + (int) (rise * along / segment.length);
            case 2:
            case 4:
                return segment.startY + (int) (rise * (segment.length - along) / segment.length);
            case 5:
                // Water gives its bottom, slope below the surface.
                return segment.startY - segment.slope;
            default:
                return segment.height;
        }
    }

    public static byte groundType(Engine hero) {
        return hero.segment.type;
    }

    // The height of a segment where the hero's segment ends in that direction
    public static int heightAt(Segment segment, byte direction, Engine hero) {
        return groundAt(direction == 1 ? segmentEnd(hero.segment) : hero.segment.startX, segment);
    }

    // The height of the edge the hero reaches a segment by (the far edge when asked)
    public static int edgeHeight(Segment segment, byte direction, boolean far, Engine hero) {
        // Reads as (direction == 1) != far: moving right the near edge is the start, moving left
        // it is the end, and far swaps them.
        return groundAt(direction == 1 != far ? segment.startX : segmentEnd(segment), segment);
    }

    public static boolean isSlope(byte type) {
        return type == 1 || type == 2;
    }

    public static boolean isRamp(byte type) {
        return type == 3 || type == 4;
    }

    public static boolean isStep(byte type) {
        return type == 6;
    }

    public static boolean isSlippery(Segment segment) {
        return segment.type == 9;
    }

    public static int centerX(Engine hero) {
        return hero.posX;
    }

    public static int layerOf(Engine hero) {
        return hero.segment.layer;
    }

    public static int distanceToEdge(int x, byte direction, int index, Segment[] segments, int count) {
        Segment segment = segments[index];
        // The distance from x to the current segment's edge in the facing direction.
        return direction == 1 ? segmentEnd(segment) - x : x - segment.startX;
    }

    public static int nextSegment(byte direction, int index, int count) {
        int next = index + direction;
        // -1 when the next index falls outside 0 to count - 1.
        return next >= 0 && next < count ? next : -1;
    }

    public static boolean canStandAt(int distance, byte direction, Engine hero) {
        return distance >= hero.margin;
    }

    // The hero moves on to the segment at index once it stands at the edge, or less than a
    // millisecond's step short of it where the step's time was rounded down; short of the edge (a
    // wall) or at the end of the track it stops. Walking into water or off a ledge starts a fall.
    // Climbing out (7) he goes on from wherever the step left him.
    public static void enterSegment(byte mode, int index, Engine hero) {
        // The tolerance is the hero's speed in posX units per millisecond: at WALK (61440) it is
        // 60.
        boolean atEdge = distanceToEdge(hero.posX, hero.direction, hero.layer, hero.segments, hero.segmentCount) <= Math.abs(hero.speedX) >> 10;
        if (index < 0 || !atEdge && hero.state != 7) {
            hero.speedX = 0;
            if (hero.state == 0) {
                hero.state = 8;
            }
            return;
        }
        boolean fromWater = hero.segment.type == 5;
        hero.layer = index;
        hero.segment = hero.segments[index];
        if (hero.state == 0 || hero.state == 1) {
            int ground = groundAt(hero.posX, hero.segment);
            // Entering water, or leaving water for ground above the hero, starts swimming (5);
            // ground more than a pixel below starts a fall (2).
            if (hero.segment.type == 5 || fromWater && ground > hero.posY) {
                hero.state = 5;
            } else if (ground < hero.posY - 1024) {
                hero.state = 2;
            }
            hero.speedY = 0;
        }
    }

    public static void applyGravity(int step, Engine hero) {
        // Water gravity is a fifth: a 16 ms step takes 12800 from the speed on land and 2560 in
        // water.
        hero.speedY -= hero.segment.type == 5 ? GRAVITY * step / 5 : GRAVITY * step;
    }

    public static void applyDrift(int step, Engine hero) {
        // drift times the step, over 1024, shifts the hero sideways; tickEffect clears drift once
        // effectTime runs out.
        hero.posX += hero.drift * step >> 10;
    }

    public static void tickEffect(int step, Engine hero) {
        hero.effectTime -= step;
        if (hero.effectTime <= 0) {
            hero.effectTime = 0;
            hero.drift = 0;
        }
    }

    public static void updateFall(Engine hero) {
        if (hero.speedY < 0) {
            // Only downward speed counts: a speedY of -16384 adds 1024.
            hero.fallDistance -= hero.speedY >> 4;
        }
    }

    public static int fallSpeed(Engine hero) {
        return -hero.speedY;
    }

    // Stops the hero on the ground for a moment
    public static void settle(Engine hero) {
        resetMotion(hero);
        hero.posY = groundAt(hero.posX, hero.segment);
        // State 3 is not controllable, so steer ignores walk, dash and jump keys until the state
        // changes.
        hero.state = 3;
        hero.waitTime = 400;
    }

    // A wall met in the air throws the hero back the way he came
    public static void bounce(Engine hero) {
        hero.direction = (byte) -hero.direction;
        hero.speedX = -hero.speedX;
        hero.bounces++;
    }

    public static void attachTo(Segment segment, Engine hero) {
        hero.segment = segment;
    }

    public static void clearHold(Engine hero) {
        hero.action = 0;
    }

    public static void resetMotion(Engine hero) {
        hero.speedX = 0;
        hero.speedY = 0;
        hero.action = 0;
    }

    public static void resetPose(Engine hero) {
        hero.speedY = 0;
    }

    public static void startStun(Engine hero) {
        hero.state = 4;
        hero.speedY = 0;
        hero.posY = groundAt(hero.posX, hero.segment);
    }

    public static boolean canRecover(Engine hero) {
        return hero.speedX != 0;
    }

    public static void recover(Engine hero) {
        hero.state = 0;
    }

    public static void standUp(Engine hero) {
        hero.state = 8;
    }

    // Standing still ends a combo
    public static void idle(Engine hero) {
        hero.marker = hero.time + 3000;
        hero.combo = 0;
        hero.kind = 0;
    }

    public static boolean isBusy(Engine hero) {
        // The dash (7) does not count as busy.
        return hero.action != 0 && hero.action != 7;
    }

    public static boolean isControllable(Engine hero) {
        // Only states 0, 1 and 8 take walk, dash and jump keys, and never while paused.
        return !hero.paused && (hero.state == 0 || hero.state == 1 || hero.state == 8);
    }

    public static boolean isHolding(Engine hero) {
        return isClimb(hero.action);
    }

    public static void setFrozen(boolean frozen, Engine hero) {
        // Freezing also stops sideways motion, and unfreezing does not restore it, so a held walk
        // key must be pressed again.
        hero.paused = frozen;
        if (frozen) {
            hero.speedX = 0;
        }
    }

    // Action 7 is the dash; climbing (8) and swinging (11, 12) tire the hero too
    public static boolean usesStamina(byte action) {
        return action == 7 || isClimb(action) || isSwing(action);
    }

    public static boolean isClimb(byte action) {
        return action == 8;
    }

    public static boolean isSwing(byte action) {
        return action == 11 || action == 12;
    }

    public static boolean isAnimation(byte animation, Widget animator) {
        return animator != null && animator.phase == animation;
    }

    public static void playAnimation(byte animation, Engine hero) {
        setState(animation, 0, hero.animator);
    }

    public static void stopAnimation(Widget animator) {
        setState((short) 10, 0, animator);
    }

    // On the ground the hero keeps to it
    public static void advanceAnimation(int step, Engine hero) {
        if (hero.state == 0 || hero.state == 1) {
            hero.posY = groundAt(hero.posX, hero.segment);
        }
    }

    public static void moveSprite(int oldX, int oldY, Widget animator) {
        if (animator != null) {
            updateWidget(0, 0, animator);
        }
    }

    public static boolean setSplash(boolean on, boolean check, Widget animator) {
        // Returns whether the splash (phase 5) was already showing before this call.
        boolean splashing = animator.phase == 5;
        if (on) {
            setState((short) 5, 0, animator);
        }
        return splashing;
    }

    // Play keys: left and right walk, select jumps, 1 dashes, up and down look, the right soft
    // key leaves the world; select also closes a dialog
    public static boolean steer(int key, int action, GameScreen screen) {
        Engine hero = screen.player;
        boolean pressed = key == -120;
        // An open dialog swallows every key; only select closes it and unfreezes the hero.
        if (screen.popupWidget != null && screen.popupWidget.visible) {
            if (pressed && action == 17) {
                setDialogVisible(false, screen);
                setFrozen(false, hero);
            }
            return true;
        }
        if (pressed && action == 18) {
            switchScreen((byte) 3, screen.game);
            return true;
        }
        // Up and down are held in focusIndex while pressed and cleared on release, even when the
        // hero cannot move.
        if (action == 15 || action == 16) {
            screen.focusIndex = (byte) (pressed ? action : 0);
            return true;
        }
        if (!isControllable(hero)) {
            return false;
        }
        // Releasing a direction stops the hero only if he faces it. Pressing right before letting
        // go of left keeps him walking right.
        if (action == 13 || action == 14) {
            byte direction = (byte) (action == 13 ? -1 : 1);
            if (pressed) {
                hero.direction = direction;
                hero.speedX = direction * (hero.action == 7 ? 2 * WALK : WALK);
                if (hero.state == 8) {
                    hero.state = 0;
                }
            } else if (hero.direction == direction) {
                hero.speedX = 0;
                if (hero.state == 0) {
                    hero.state = 8;
                }
            }
            return true;
        }
        // Holding 49 dashes at twice WALK if the hero is already moving; releasing it drops back
        // to WALK.
        if (action == 49) {
            hero.action = (byte) (pressed ? 7 : 0);
            hero.speedX = hero.speedX == 0 ? 0 : hero.direction * (pressed ? 2 * WALK : WALK);
            return true;
        }
        if (pressed && action == 48) {
            showSoftKeys(4, screen);
            return true;
        }
        if (pressed && action == 42) {
            screen.restartRequested = true;
            return true;
        }
        // The jump scores first, so a jump within the grace time after landing extends the combo.
        if (pressed && action == 17) {
            scoreJump(hero);
            hero.state = 2;
            hero.speedY = JUMP;
            hero.fallDistance = 0;
            return true;
        }
        // Keys not handled here return false, and handleEvent passes that on.
        return false;
    }
}
