package unnamed;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class BitmapFont {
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

    public static final int[][] frameDelays = new int[][]{};

    public static final byte[][][] dataBlocks;

    public static final int[][] offsets = new int[][]{};

    public static final int[] indexTable = new int[]{};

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
        byte[][][] extraBlocks = {
            {
                unpackBytes(90, ""),
                unpackBytes(279, ""),
                unpackBytes(162, ""),
                unpackBytes(153, ""),
            },
            {
                unpackBytes(225, ""),
                unpackBytes(252, ""),
                unpackBytes(243, ""),
                unpackBytes(180, ""),
                unpackBytes(153, ""),
            },
            {
                unpackBytes(198, ""),
                unpackBytes(216, ""),
                unpackBytes(9, ""),
                unpackBytes(153, ""),
            },
            {
                unpackBytes(171, ""),
                unpackBytes(81, ""),
                unpackBytes(189, ""),
                unpackBytes(153, ""),
            },
            {
                unpackBytes(9, ""),
                unpackBytes(171, ""),
                unpackBytes(189, ""),
                unpackBytes(207, ""),
            },
            {
                unpackBytes(261, ""),
                unpackBytes(216, ""),
                unpackBytes(198, ""),
                unpackBytes(234, ""),
                unpackBytes(270, ""),
            },
        };
        mapRows = new int[][]{};
        keyMap = new int[][]{};
        clips = new int[][]{};
        int[][][] rowTables = {null, null, mapRows, null, keyMap, null, null, null, clips};
        dataBlocks = new byte[][][]{
            {
                unpackBytes(90, ""),
                unpackBytes(36, ""),
                unpackBytes(0, ""),
            },
            {
                unpackBytes(45, ""),
                unpackBytes(126, ""),
                unpackBytes(108, ""),
                unpackBytes(72, ""),
            },
            {
                unpackBytes(54, ""),
                unpackBytes(99, ""),
                unpackBytes(18, ""),
                unpackBytes(0, ""),
            },
            {
                unpackBytes(63, ""),
                unpackBytes(9, ""),
                unpackBytes(81, ""),
                unpackBytes(0, ""),
            },
            {
                unpackBytes(117, ""),
                unpackBytes(9, ""),
                unpackBytes(81, ""),
                unpackBytes(0, ""),
            },
            {
                unpackBytes(27, ""),
                unpackBytes(99, ""),
                unpackBytes(135, ""),
                unpackBytes(144, ""),
            },
        };
        animationDone = true;
        frameCount = -1;
    }
}
