/*
 * Holds fixed resource tables: location image paths, pairs of scene package paths, audio resource
 * paths paired with their MIME type, and a nested table of byte blocks built once when the class
 * loads. It also declares the program's shared mutable state as static fields, such as caches,
 * input and multi-tap text entry state, soft-key label layout and timing arrays. Apart from the
 * byte blocks, the static initializer only sets the three row tables to empty, marks animation as
 * done and sets the frame count to -1. All other static state is left at Java defaults here.
 */
package unnamed;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class BitmapFont {
    /**
     * Ten entries, one per index, each a resource path ending in .png; index 8 names location2, so
     * a file's number is not its index.
     */
    public static final String[] labels = new String[]{
        "/location0.png",
        ".png",
        ".png",
        "/location3.png",
        ".png",
        "/location5.png",
        ".png",
        "/location7.png",
        "/location2.png",
        ".png",
    };

    /**
     * Ten rows of two strings, matching the length of labels; the first column of rows 0, 3, 5, 7
     * and 8 names a .uspac scene file.
     */
    public static final String[][] scenePaths = new String[][]{
        {"/scene1.uspac", ""},
        {"", ""},
        {"", ""},
        {"/scene4.uspac", ""},
        {"", ""},
        {"/scene6.uspac", ""},
        {"", ""},
        {"/scene8.uspac", ""},
        {"/scene9.uspac", ""},
        {"", ""},
    };

    /**
     * Final and empty, so its length is zero and any indexed read throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[][] frameDelays = new int[][]{};

    /**
     * Final with no initializer, so the static block must assign it exactly once before class
     * loading completes.
     */
    public static final byte[][][] dataBlocks;

    public static final int[][] offsets = new int[][]{};

    public static final int[] indexTable = new int[]{};

    /**
     * Flat list of pairs: pair k keeps its path at index 2k and its MIME type at 2k+1, and every
     * odd entry is audio/midi; for example k = 4 reads indices 8 and 9, giving
     * /scenecompleted.ott. Pairs 2 and 3 name the same file.
     */
    public static final String[] resourceAndMimePairs = new String[]{
        "/theme.ott",
        "audio/midi",
        "/sceneselect.ott",
        "audio/midi",
        "/chapter2.ott",
        "audio/midi",
        "/chapter2.ott",
        "audio/midi",
        "/scenecompleted.ott",
        "audio/midi",
        "/scenefailed.ott",
        "audio/midi",
        "/storycomplete.ott",
        "audio/midi",
        "",
        "audio/midi",
        "",
        "audio/midi",
        "",
        "audio/midi",
        "/combineitems.ott",
        "audio/midi",
    };

    public int[] animState;
    public Object[] slots;
    private static int[][] alphaTable;
    private static Hashtable spriteCache;
    private static char[][] multiTapDigits;
    private static Random random;
    private static int[] bankStarts;
    private static boolean musicPlaying;
    private static short[] menuLayout;
    private static char[][] multiTapLetters;
    private static int[][] keyMap;
    /**
     * Starts at -1 by the static block, not 0.
     */
    private static int frameCount;
    private static int[] initSteps;
    private static int tapIndex;
    private static char[][] languageNames;
    private static int tapKey;
    private static Vector objectTable;
    private static Engine activeScreen;
    private static int[][] mapRows;
    private static char[] languageCodes;
    private static Engine keyState;
    private static int initStepIndex;
    private static char[][][] textBanks;
    private static int entryTimer;
    private static Engine actionHandler;
    private static boolean upperCase;
    private static int[][] clips;
    private static int entryState;
    private static Engine loadingScreen;
    private static int focusNode;
    private static BitmapFont labelFont;
    private static int menuId;
    private static int labelHeight;
    private static int labelFlags;
    private static int labelMargin;
    private static char[] shownLeftLabel;
    private static char[] shownRightLabel;
    private static short[] leftLabelLayout;
    private static short[] rightLabelLayout;
    private static int choiceIndex;
    /**
     * Set to true by the static block, so code reading it before any animation runs sees it as
     * finished.
     */
    public static boolean animationDone;
    public static long[] startTimes;
    public static Vector overloadedFonts;
    public static long[] stopTimes;
    static int templateBase;
    static short[][] layoutTemplates;

    static {
        // these locals are built but never kept
        int[] emptyInts = {};
        int[] emptyInts2 = {};
        int[][] emptyRows = {};
        // Six groups holding four or five byte arrays each, every one produced by readBytes with a
        // number and a string.
        byte[][][] extraBlocks = {
            {
                readBytes(90, ""),
                readBytes(279, ""),
                readBytes(162, ""),
                readBytes(153, ""),
            },
            {
                readBytes(225, ""),
                readBytes(252, ""),
                readBytes(243, ""),
                readBytes(180, ""),
                readBytes(153, ""),
            },
            {
                readBytes(198, ""),
                readBytes(216, ""),
                readBytes(9, ""),
                readBytes(153, ""),
            },
            {
                readBytes(171, ""),
                readBytes(81, ""),
                readBytes(189, ""),
                readBytes(153, ""),
            },
            {
                readBytes(9, ""),
                readBytes(171, ""),
                readBytes(189, ""),
                readBytes(207, ""),
            },
            {
                readBytes(261, ""),
                readBytes(216, ""),
                readBytes(198, ""),
                readBytes(234, ""),
                readBytes(270, ""),
            },
        };
        // These three are assigned before rowTables is built so its slots hold the same array
        // objects as the fields.
        mapRows = new int[][]{};
        keyMap = new int[][]{};
        clips = new int[][]{};
        // Nine slots; only indices 2, 4 and 8 hold tables, and all three are empty at this point.
        int[][][] rowTables = {null, null, mapRows, null, keyMap, null, null, null, clips};
        // Six groups of byte arrays: the first has three, the other five have four each. Each
        // array comes from readBytes at class load, so a failure there stops the class from
        // initializing.
        dataBlocks = new byte[][][]{
            {
                readBytes(90, ""),
                readBytes(36, ""),
                readBytes(0, ""),
            },
            {
                readBytes(45, ""),
                readBytes(126, ""),
                readBytes(108, ""),
                readBytes(72, ""),
            },
            {
                readBytes(54, ""),
                readBytes(99, ""),
                readBytes(18, ""),
                readBytes(0, ""),
            },
            {
                readBytes(63, ""),
                readBytes(9, ""),
                readBytes(81, ""),
                readBytes(0, ""),
            },
            {
                readBytes(117, ""),
                readBytes(9, ""),
                readBytes(81, ""),
                readBytes(0, ""),
            },
            {
                readBytes(27, ""),
                readBytes(99, ""),
                readBytes(135, ""),
                readBytes(144, ""),
            },
        };
        animationDone = true;
        frameCount = -1;
    }
}
