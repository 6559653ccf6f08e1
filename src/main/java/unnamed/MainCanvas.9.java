/*
 * Provides a full-screen game canvas along with shared static helpers. These include a
 * Vector-backed object table, short-array layout records that hold slot numbers into that table,
 * 12-bit fixed-point and branch-free integer math, typed stream reads, text wrapping and drawing
 * through BitmapFont, elapsed-time slots, per-id sound bookkeeping and a five-entry message ring.
 * Layout records keep object slots at offsets 24, 25 and 28, and the accessors resolve those
 * through the table, so initObjects must build the table before any layout or storeObject use.
 * Sound methods index parallel arrays by a non-negative sound id, and resetTimer needs initTimers
 * to have sized the timer arrays first. The constructor overloads differ only in arity and chain
 * into one another, each setting a few fields after its chained call returns.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements PlayerListener, Runnable {
    /**
     * Volatile, so a write on one thread is seen by another thread without holding a lock; the
     * class is a Runnable, so a second thread can read it.
     */
    volatile boolean running;
    /**
     * Volatile for the same cross-thread visibility as running; the 34-flag constructor starts it
     * at 0.
     */
    volatile int threadState;
    public static final String[] textTable;
    public static final String[] nameTable;
    public static final int[] valueTable;
    public static final byte[][][] frameData;
    public static final int[] offsetsX;
    public static final int[] offsetsY;
    public static final int[] sizes;
    /**
     * The canvas whose labels loadDefaultLabels fills; it must be assigned before that static
     * method runs.
     */
    private static MainCanvas instance;
    /**
     * Slot table shared by all layouts; a null element marks a free slot that storeObject reuses
     * before it grows the Vector.
     */
    private static Vector objectTable;
    /**
     * Array handed to startSequence and kept by reference, with sequenceIndex as the position in
     * it.
     */
    private static int[] sequence;
    private static char[] charBuffer;
    private static MainCanvas current;
    private static char[][][] textPages;
    private static int[] scratchValues;
    private static BitmapFont defaultFont;
    private static char[] lineBuffer;
    /**
     * Raised elsewhere and cleared by consumeRefresh, so each raise is reported once.
     */
    private static boolean refreshPending;
    private static char[] textBuffer;
    private static short[] primaryLayout;
    private static short[] secondaryLayout;
    private static int sequenceIndex;
    private static int counter;
    /**
     * Start stamps and accumulated totals, one pair per timer index, sized together by initTimers.
     */
    public static long[] timerStarts;
    public static long[] timerTotals;
    public static boolean[][] flags;
    public static boolean wasHidden;
    public static int mode;
    static short[][] layouts;
    protected int state;
    protected boolean active;
    private Image backBuffer;
    private char[] inputChars;
    private int inputLength;
    private int[] inputCodes;
    private boolean initialized;
    private char[] titleChars;
    private int[] slotValues;
    private boolean repaintPending;
    private long lastTick;
    private boolean soundEnabled;
    private Object stateLock;
    private BitmapFont[] fonts;
    private int fontIndex;
    /**
     * This array and soundFlags each hold 23 entries from initSoundState, so sound ids used with
     * them must be 0 to 22.
     */
    private byte[] soundStates;
    private int[] area;
    private char[][] textLines;
    private byte[] soundFlags;
    private int slot;
    private int rowOffset;
    private int columnOffset;
    private int[] bounds;
    private BitmapFont font;
    private char[] statusText;
    private long pauseTime;
    private int pendingSound;
    public char[] primaryLabel;
    public char[] secondaryLabel;
    public Player[] players;
    public byte[][] soundData;
    public int[] pattern;
    public int patternIndex;
    public boolean paused;
    public long lastUpdate;
    public byte[][] cells;
    /**
     * This array, messages and messageFlags form a five-slot ring that addMessage fills in
     * parallel at messageIndex.
     */
    public char[][] messageTexts;
    public char[][] messages;
    public boolean[] messageFlags;
    public String[] soundTypes;
    /**
     * This array and mediaTimes are indexed by sound id and read or written through soundControl.
     */
    public int[] loopCounts;
    public long[] mediaTimes;
    public Object soundLock;
    public int screenHeight;
    public int screenWidth;
    BitmapFont textFont;
    int[] values;
    int[] params;
    byte[] pendingData;
    int messageCount;
    int messageIndex;
    int selection;
    int scroll;
    boolean enabled;

    // The flag parameters are unused; the overloads only chain to each other.
    public MainCanvas(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19, boolean pad20, boolean pad21, boolean pad22, boolean pad23, boolean pad24,
            boolean pad25) {
        // Chains to the protected 30-flag constructor, which calls the GameCanvas constructor and
        // switches to full-screen mode.
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public MainCanvas() {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false);
        // Runs after the whole chain, so -1 is the starting pause stamp no matter what the chained
        // constructors set.
        pauseTime = -1;
    }

    public MainCanvas(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false);
    }

    public MainCanvas(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false);
        // -1 here means no sound is pending, and it is set after the chained 13-flag constructor
        // returns.
        pendingSound = -1;
    }

    public MainCanvas(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public MainCanvas(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10) {
        this(false, false, false, false, false, false, false, false, false);
        // -1 marks that no tick has been taken yet.
        lastTick = -1;
    }

    public MainCanvas(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5) {
        this(false, false, false, false, false, false, false, false, false, false);
    }

    public static final void resetTimer(int index) {
        // initTimers must have run first and index must lie in [0, count); otherwise the array
        // access throws.
        timerStarts[index] = currentTime();
        timerTotals[index] = 0L;
    }

    public static void initTimers(int count) {
        // Replaces both arrays, so every earlier stamp and total is lost and all slots start at
        // zero.
        timerStarts = new long[count];
        timerTotals = new long[count];
    }

    // Fixed-point (12 fractional bits) division.
    public static int fixedDiv(int a, int b) {
        // Shifting by 24 and then back by 12 keeps 12 extra bits through the truncating division.
        // Example: a = 2.0 (8192) and b = 4.0 (16384) give 8192 << 24 = 2^37, divided by 2^14 is
        // 2^23, then >> 12 is 2048, which is 0.5. A zero b throws ArithmeticException.
        return (int) (((long) a << 24) / b >> 12);
    }

    // Fixed-point (12 fractional bits) multiplication.
    public static int fixedMul(int a, int b) {
        // The product is taken in long so two 20.12 values cannot overflow before the shift.
        // Example: 1.5 (6144) times 2.0 (8192) is 50331648, and >> 12 gives 12288, which is 3.0.
        return (int) ((long) a * b >> 12);
    }

    public static boolean consumeRefresh() {
        // Read-then-clear, so a second call right after returns false until the flag is raised
        // again.
        boolean pending = refreshPending;
        refreshPending = false;
        return pending;
    }

    private static byte frameAttribute(int frame, int part) {
        // Reads byte 2 of the given part entry of a frame; both indices must be in range of
        // frameData.
        return frameData[frame][part][2];
    }

    private byte cellAt(int row, int column) {
        return cells[row][column];
    }

    public static int layoutExtra(short[] layout, int offset, int index) {
        // Reads past the fixed fields at offset + 29, so the array must extend beyond offset + 29
        // + index.
        return layout[offset + 29 + index];
    }

    public static void setLayoutMode(short[] layout, int offset, int value) {
        layout[offset + 26] = (short) value;
    }

    public static void initLayout(short[] layout, int offset, int kind, int x, int y) {
        // initBox fills the leading fields; this method then marks the object slots at 24, 25 and
        // 28 as -1 and sets the mode at 26 to 3.
        BitmapFont.initBox(layout, offset, kind, x, y);
        // -1 is what storeObject returns for an empty slot, so the lines or image, the text and
        // the font all start unset.
        layout[offset + 24] = -1;
        layout[offset + 25] = -1;
        layout[offset + 26] = 3;
        layout[offset + 28] = -1;
    }

    public static void initTextLayout(short[] layout, int offset, int kind, int x, int y, int linesId, int textId) {
        BitmapFont.initBox(layout, offset, 2, x, y);
        // Both values are slot numbers in the object table; layoutLines and layoutText later
        // resolve them with a cast, so the slots must hold a char[][] and a char[] respectively.
        layout[offset + 24] = (short) linesId;
        layout[offset + 25] = (short) textId;
    }

    public MainCanvas(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false);
    }

    public MainCanvas(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19, boolean pad20, boolean pad21, boolean pad22, boolean pad23, boolean pad24,
            boolean pad25, boolean pad26, boolean pad27, boolean pad28, boolean pad29, boolean pad30, boolean pad31, boolean pad32,
            boolean pad33) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false);
        soundLock = null;
    }

    public MainCanvas(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19, boolean pad20, boolean pad21, boolean pad22, boolean pad23, boolean pad24,
            boolean pad25, boolean pad26, boolean pad27, boolean pad28) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false);
        // Read after the chained constructor has switched to full-screen mode, so these are the
        // full-screen dimensions; sizeChanged keeps them current afterwards.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public final void sizeChanged(int width, int height) {
        // Platform callback when the canvas size changes; it overwrites the values cached at
        // construction.
        this.screenWidth = width;
        this.screenHeight = height;
    }

    protected MainCanvas(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19, boolean pad20, boolean pad21, boolean pad22, boolean pad23, boolean pad24,
            boolean pad25, boolean pad26, boolean pad27, boolean pad28, boolean pad29, boolean pad30) {
        // Passing false to GameCanvas keeps key events delivered to the usual key callbacks.
        super(false);
        setFullScreenMode(true);
    }

    public final void setPattern(int[] pattern) {
        this.pattern = pattern;
        // Resets the position to -1, which is before the first element of the new pattern.
        patternIndex = -1;
    }

    public MainCanvas(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19, boolean pad20) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false);
        // Set after the chained 22-flag constructor returns, so sound starts enabled for every
        // overload that reaches this one.
        soundEnabled = true;
    }

    public MainCanvas(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19, boolean pad20, boolean pad21, boolean pad22, boolean pad23, boolean pad24,
            boolean pad25, boolean pad26) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public MainCanvas(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19, boolean pad20, boolean pad21, boolean pad22, boolean pad23, boolean pad24,
            boolean pad25, boolean pad26, boolean pad27) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false);
    }

    protected MainCanvas(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19, boolean pad20, boolean pad21, boolean pad22, boolean pad23, boolean pad24,
            boolean pad25, boolean pad26, boolean pad27, boolean pad28, boolean pad29, boolean pad30, boolean pad31, boolean pad32,
            boolean pad33, boolean pad34) {
        // Chains 31 to 28 to 25 to 30 flags: super and full-screen run first, then the screen size
        // is read, and then this body sets its three fields.
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        // An empty array rather than null, so length reads on it work before any data arrives.
        pendingData = new byte[0];
        lastUpdate = -1;
        threadState = 0;
    }

    public final void initSoundState() {
        // Both arrays start at zero for all 23 ids, which isSoundActive reads as inactive.
        soundStates = new byte[23];
        soundFlags = new byte[23];
        stateLock = new Object();
    }

    public final void registerTextTable() {
        // Overwrites slot 1 through setElementAt, so the object table must already hold at least
        // two elements; otherwise the Vector throws.
        storeObject(textTable, (short) 1);
    }

    public final void stopAllSounds() {
        stopMusic();
        stopEffects();
    }

    public final void hideNotify() {
        // Called by the platform when the canvas leaves the screen; the static flag is raised
        // before the game is paused.
        wasHidden = true;
        pauseGame();
    }

    public static void startSequence(int[] steps) {
        // Keeps the caller's array rather than a copy and restarts at index 0.
        sequence = steps;
        sequenceIndex = 0;
    }

    protected final BitmapFont getFont() {
        return font;
    }

    public static final DataInputStream openResource(String name) {
        // Wraps the opened stream so readValue can pull typed big-endian values from it.
        InputStream stream = ResourceLoader.open(name.getClass(), name);
        return new DataInputStream(stream);
    }

    public static final int drawLines(Graphics graphics, char[][] lines, BitmapFont font, int x, int y, int width, int anchor) {
        // Draws every line of the array from the first one.
        return drawLinesRange(graphics, lines, 0, lines.length, font, x, y, width, anchor);
    }

    public static final int drawWrapped(Graphics graphics, BitmapFont font, char[] text, int wrapWidth, int x, int y, int width,
            int anchor) {
        // Wraps at wrapWidth, which is separate from the width used when placing the lines.
        char[][] lines = wrapText(font, text, wrapWidth);
        return drawLinesRange(graphics, lines, 0, lines.length, font, x, y, width, anchor);
    }

    public static final int drawLinesRange(Graphics graphics, char[][] lines, int start, int count, BitmapFont font, int x,
            int y, int width, int anchor) {
        return renderLines(graphics, lines, 0, count, font, x, y, width, anchor);
    }

    static int packValue(int high, int byteValue, int nibble, int low) {
        // Packs fields into one int: bit 24 is always set, byteValue's low 8 bits go to 16-23,
        // nibble's low 4 bits to 12-15 and low's 12 bits to 0-11. Example: byteValue 0x12, nibble
        // 0x3 and low 0x456 give 0x1123456.
        return 1 << 24 & ~0xffffff | byteValue << 16 & 0xff0000 | nibble << 12 & 0xf000 | low & 0xfff;
    }

    // Branch-free minimum.
    public static final int fastMin(int a, int b) {
        // The arithmetic shift gives all ones when a - b is negative and zero otherwise. Example:
        // a = 3 and b = 7 give mask -1, so a is returned. This holds only while a - b fits in an
        // int.
        int mask = a - b >> 31;
        return ~mask & b | mask & a;
    }

    // Branch-free maximum.
    public static final int fastMax(int a, int b) {
        int mask = a - b >> 31;
        // Same mask as fastMin with the roles swapped. Example: a = 7 and b = 3 give mask 0, so a
        // is returned; the same int-range precondition on a - b applies.
        return mask & b | ~mask & a;
    }

    public static char[] layoutText(short[] layout, int offset) {
        // Looks up the slot number at offset 25 in the object table; the cast throws if that slot
        // holds something other than a char[].
        return (char[]) getObject(layout[offset + 25]);
    }

    private static char[][] layoutLines(short[] layout, int offset) {
        // Field 24 is read as lines here and as an image by layoutImage, so the type stored there
        // decides which of the two may be used.
        return (char[][]) getObject(layout[offset + 24]);
    }

    public static Image layoutImage(short[] layout, int offset) {
        return (Image) getObject(layout[offset + 24]);
    }

    private static BitmapFont layoutFont(short[] layout, int offset) {
        // Field 28 holds the font's slot; it stays -1 after initLayout until a font is attached.
        return (BitmapFont) getObject(layout[offset + 28]);
    }

    public final int glyphWidth(int ch) {
        // Maps the character to a glyph index first, because textFont measures by glyph index, not
        // by char code.
        return textFont.charWidth(glyphIndex(ch));
    }

    // Puts an object into the shared table and returns its slot, or -1 when the slot was cleared.
    public static short storeObject(Object value, short slot) {
        // With slot -1 a null value stores nothing and returns -1; a non-null value takes the
        // first null slot, or is appended when none is free. Example: for [A, null, C], storing D
        // gives slot 1, and storing E next appends it at slot 3.
        if (slot == -1) {
            if (value == null) {
                return -1;
            }
            slot = (short) objectTable.indexOf(null);
            if (slot == -1) {
                slot = (short) objectTable.size();
                objectTable.addElement(value);
                return slot;
            }
        }
        // An explicit slot is overwritten in place and must be below the table size. Storing null
        // there frees it for reuse and returns -1, the same marker the layouts use for empty.
        objectTable.setElementAt(value, slot);
        if (value != null) {
            return slot;
        }
        return -1;
    }

    public static final int readValue(DataInputStream stream, int type) {
        try {
            // Types 0 to 4 read an unsigned byte, an unsigned short, a signed byte, a signed short
            // or an int; any other type returns 0 without consuming input. Example: byte 0xFF
            // reads as 255 with type 0 and -1 with type 2.
            switch (type) {
                case 0:
                    return stream.readUnsignedByte();
                case 1:
                    return stream.readUnsignedShort();
                case 2:
                    return stream.readByte();
                case 3:
                    return stream.readShort();
                case 4:
                    return stream.readInt();
                default:
                    return 0;
            }
        } catch (Throwable thrown) {
            // IO failures such as end of stream escape unchecked, so callers need no throws
            // clause.
            throw rethrow(thrown);
        }
    }

    public void playSound(int id, boolean loop) {
        // Negative ids are ignored; startSound runs while holding soundLock so it cannot
        // interleave with other code that holds that lock.
        if (id >= 0) {
            synchronized (soundLock) {
                startSound(id, loop);
                return;
            }
        }
    }

    public final long soundControl(int command, int id, long value) {
        if (id >= 0) {
            try {
                // Command 5 reports the live player's media time, or the stored one when no player
                // exists. 6 stores a time, 7 returns the loop count, 8 sets it, and 101 returns 0
                // when no player exists. Every other command returns -1.
                switch (command) {
                    case 5:
                        {
                            Player player = getPlayer(id);
                            if (player != null) {
                                return player.getMediaTime();
                            }
                            return mediaTimes[id];
                        }
                    case 6:
                        mediaTimes[id] = value;
                        return value;
                    case 7:
                        return loopCounts[id];
                    case 8:
                        // A zero loop count is stored as 1. Example: command 8 with value 0 stores
                        // 1 and returns 1.
                        if (value == 0L) {
                            value = 1L;
                        }
                        loopCounts[id] = (int) value;
                        break;
                    case 101:
                        if (getPlayer(id) == null) {
                            return 0L;
                        }
                        break;
                    default:
                        return -1;
                }
                return 1L;
            } catch (Exception e) {
                // falls through to -1
            }
        }
        // Reached for negative ids and for any exception inside the switch, such as an id beyond
        // the arrays.
        return -1;
    }

    public final boolean loadSound(byte[] data, String type, int id) {
        boolean loaded = false;
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        if (id >= 0) {
            // The sound is stopped before its data is replaced, so playback does not run against
            // the old bytes.
            stopSound(id);
            try {
                loaded = false;
                // readFully may return null, which leaves loaded false; an exception here also
                // skips the type assignment below.
                soundData[id] = readFully(stream);
                if (soundData[id] == null) {
                    loaded = false;
                } else {
                    loaded = true;
                }
                soundTypes[id] = type;
            } catch (Exception e) {
                // the sound stays unloaded
            }
        }
        soundControl(2, id, (long) 100);
        return loaded;
    }

    private static void drawLayoutAt(Graphics graphics, short[] layout) {
        // Fields 3 and 4 hold the layout's origin; drawing happens at fields 5 and 6 relative to
        // that origin.
        short x = layout[3];
        short y = layout[4];
        graphics.translate(x, y);
        // The inverse offset is computed before drawing so the translate that follows restores the
        // caller's origin exactly.
        int backY = -y;
        drawLayout(layout, 0, graphics, layout[5], layout[6]);
        graphics.translate(-x, backY);
    }

    public MainCanvas(boolean pad1, boolean pad2, boolean pad3) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false);
    }

    public MainCanvas(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14) {
        this(false, false, false, false, false, false, false, false, false, false, false);
    }

    public MainCanvas(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false);
    }

    public MainCanvas(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19, boolean pad20, boolean pad21, boolean pad22, boolean pad23, boolean pad24,
            boolean pad25, boolean pad26, boolean pad27, boolean pad28, boolean pad29) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false);
    }

    public MainCanvas(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19, boolean pad20, boolean pad21, boolean pad22, boolean pad23, boolean pad24) {
        this(false);
    }

    protected MainCanvas(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19, boolean pad20, boolean pad21, boolean pad22, boolean pad23, boolean pad24,
            boolean pad25, boolean pad26, boolean pad27, boolean pad28, boolean pad29, boolean pad30, boolean pad31) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public final void changeSlotValue(int value) {
        // The new value is stored before either callback runs. leaveValue receives (old, new) and
        // then enterValue receives (new, old), always in that order.
        int previous = slotValues[this.slot];
        slotValues[this.slot] = value;
        leaveValue(previous, value);
        enterValue(value, previous);
    }

    public static char[][] splitText(BitmapFont font, char[] text, int width) {
        return wrapText(font, text, width);
    }

    public final int boundsHeight(int index) {
        // Returns field 3 of bounds.
        return bounds[3];
    }

    public final boolean isSoundActive(int id) {
        // A flag value of exactly 7 counts as inactive even though bits 1 and 4 are set; otherwise
        // either bit makes the sound active. Example: 5 gives true, 7 gives false and 2 gives
        // false.
        if (soundFlags[id] != 7 && ((soundFlags[id] & 4) != 0 || (soundFlags[id] & 1) != 0)) {
            return true;
        }
        return false;
    }

    public final boolean canInteract() {
        // Requires enabled and not busy; a running transition still allows input when its state is
        // 2.
        if (enabled && !isBusy() && (!isTransitioning() || getTransitionState() == 2)) {
            return true;
        }
        return false;
    }

    public final void loadLabels() {
        primaryLabel = getText(20);
        secondaryLabel = getText(11);
    }

    public static void loadDefaultLabels() {
        // Static, so it writes through instance, which must already be set.
        instance.primaryLabel = getDefaultText(0);
        instance.secondaryLabel = getDefaultText(2);
    }

    static void initObjects() {
        // Replaces the table, so every slot number stored before this call no longer refers to
        // anything.
        objectTable = new Vector<>();
        lineBuffer = null;
        textBuffer = null;
        // Both layouts are 29 shorts long, kind 3 at position (0, 3), and each gets defaultFont,
        // so defaultFont must be ready before this runs.
        initLayout(primaryLayout = new short[29], 0, 3, 0, 3);
        setLayoutFont(primaryLayout, 0, defaultFont);
        initLayout(secondaryLayout = new short[29], 0, 3, 0, 3);
        setLayoutFont(secondaryLayout, 0, defaultFont);
        setActiveLayout(0, -2);
    }

    // Keeps the last five messages in a ring buffer.
    public final void addMessage(char[] message, char[] text, boolean flag) {
        // The index advances before writing, so messageIndex always points at the newest entry.
        // Starting from 0, the first message lands in slot 1, and after seven messages the index
        // is 2 with the count capped at 5.
        messageIndex = (messageIndex + 1) % 5;
        messageTexts[messageIndex] = text;
        messages[messageIndex] = message;
        messageFlags[messageIndex] = flag;
        messageCount = Math.min(messageCount + 1, 5);
    }

    public static MainCanvas getCurrent() {
        return current;
    }

    public static int getCounter() {
        return counter;
    }

    public static boolean isMarkedId(int id) {
        // Only the listed ids, including the two negative ones, return true; every other value
        // returns false.
        switch (id) {
            case -40:
            case -5:
            case 6:
            case 13:
            case 20:
            case 26:
            case 39:
            case 45:
            case 63:
            case 68:
            case 73:
            case 78:
            case 83:
            case 88:
            case 93:
            case 98:
            case 103:
            case 108:
            case 113:
            case 118:
            case 123:
            case 128:
            case 133:
            case 140:
            case 144:
            case 148:
            case 152:
            case 156:
            case 168:
            case 172:
            case 176:
            case 180:
            case 184:
            case 188:
            case 192:
            case 196:
            case 200:
            case 207:
            case 215:
            case 227:
            case 233:
            case 241:
                return true;
            default:
                return false;
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged.
        // The declared return type lets callers write throw rethrow(t), so no return statement is
        // needed after the call.
        throw (T) thrown;
    }
}
