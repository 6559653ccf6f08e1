package unnamed;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements PlayerListener, Runnable
{
    public static final String[] labels;
    public static final String[] altLabels;
    public static final String[][] levelNames;
    public static final int[][] levelData;
    public static final int[] param;
    public static final byte[][][] tileData;
    public static final int[][] itemOrder;
    public static final int[] frames;
    public static final int[] justBattle;
    public static final int[] attack;
    public static final int[] move;
    public static final int[] frameSize;
    public static final int[] box;
    public static final int[] randomNumbers;
    public static final int[] visible;
    public static final int[] xy;
    private static int[][] cacheTable;
    private static int[][] intGridB;
    private static int[][] spriteTable;
    public static boolean fullScreen;
    public static boolean[][] visited;
    public static boolean soundOn;
    public static boolean fireHeld;
    public static boolean dialogShown;
    public static boolean finished3;
    public static boolean paused;
    public static boolean loading;
    public static boolean cheatMode;
    public static boolean dirtyFlag;
    public static int frameCount;

    static {
        int[] color1 = {};
        altLabels = new String[]{
                "/location0.png", ".png", ".png",
                "/location3.png", ".png", "/location5.png",
                ".png", ".png", ".png",
                ".png"
        };
        String[] wideImages = {
                "", "wide.png", "wide.png", "", "wide.png", "",
                "wide.png", "wide.png", "wide.png",
                "wide.png"
        };
        levelNames = new String[][]{
                {"/scene1.uspac", ""},
                {"", ""},
                {"", ""},
                {"/scene4.uspac", ""},
                {"", ""},
                {"/scene6.uspac", ""},
                {"", ""},
                {"", ""},
                {"", ""},
                {"", ""}
        };
        int[] prevRadius = {};
        levelData = new int[][]{};
        int[][] levelRanges = {};
        byte[][][] sceneData = {
                {
                        readBytes(135, ""),
                        readBytes(270, ""),
                        readBytes(162, ""),
                        readBytes(225, "")
                },
                {
                        readBytes(252, ""),
                        readBytes(243, ""),
                        readBytes(207, ""),
                        readBytes(198, ""),
                        readBytes(225, "")
                },
                {
                        readBytes(180, ""),
                        readBytes(261, ""),
                        readBytes(99, ""),
                        readBytes(225, "")
                },
                {
                        readBytes(153, ""),
                        readBytes(0, ""),
                        readBytes(216, ""),
                        readBytes(225, "")
                },
                {
                        readBytes(99, ""),
                        readBytes(153, ""),
                        readBytes(216, ""),
                        readBytes(279, "")
                },
                {
                        readBytes(171, ""),
                        readBytes(261, ""),
                        readBytes(180, ""),
                        readBytes(234, ""),
                        readBytes(189, "")
                }
        };
        intGridB = new int[][]{};
        cacheTable = new int[][]{};
        spriteTable = new int[][]{};
        int[][][] itemSprite = {null, null, intGridB, null, cacheTable, null, null, null, spriteTable};
        byte[][][] envData = {
                {
                        readBytes(135, ""),
                        readBytes(54, ""),
                        readBytes(90, "")
                },
                {
                        readBytes(117, ""),
                        readBytes(72, ""),
                        readBytes(27, ""),
                        readBytes(108, "")
                },
                {
                        readBytes(18, ""),
                        readBytes(9, ""),
                        readBytes(36, ""),
                        readBytes(90, "")
                },
                {
                        readBytes(126, ""),
                        readBytes(99, ""),
                        readBytes(0, ""),
                        readBytes(90, "")
                },
                {
                        readBytes(81, ""),
                        readBytes(99, ""),
                        readBytes(0, ""),
                        readBytes(90, "")
                },
                {
                        readBytes(144, ""),
                        readBytes(9, ""),
                        readBytes(63, ""),
                        readBytes(45, "")
                }
        };
        int[][] objectRanges = {};
        param = new int[]{};
        tileData = new byte[][][]{
                {
                        readBytes(135, ""), readBytes(288, ""), readBytes(225, "")
                },
                {
                        readBytes(72, ""), readBytes(117, ""), readBytes(225, "")
                },
                {
                        readBytes(9, ""), readBytes(36, ""), readBytes(225, "")
                }
        };
        itemOrder = new int[][]{};
        // resource path / MIME type pairs
        labels = new String[]{
                "/theme.mid", "audio/midi",
                "", "audio/midi",
                "/chapter2.mid", "audio/midi",
                "", "audio/midi",
                "", "audio/midi",
                "", "audio/midi",
                "", "audio/midi",
                "", "audio/midi",
                "", "audio/midi",
                "", "audio/midi",
                "/combineitems.mid", "audio/midi"
        };
        soundOn = false;
        frames = new int[]{14, 5};
        justBattle = new int[]{17, 4};
        attack = new int[]{18, 6};
        move = new int[]{15, 2};
        frameSize = new int[]{16, 8};
        box = new int[]{};
        randomNumbers = new int[]{};
        visible = new int[]{};
        xy = new int[]{};
        String[] quotes = {"", "", "", "", "", "", "", "", "", "", "", ""};
        // key codes '0'..'9', '#', 'd'
        short[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 35, 100};
        fireHeld = false;
        dialogShown = false;
        finished3 = false;
        paused = false;
        fullScreen = false;
        loading = false;
        cheatMode = false;
        visited = new boolean[10][];
        frameCount = 0;
        dirtyFlag = false;
        String[] names = {"Player", "Jouer", "Giocatore", "Spieler", "Jugador"};
    }
}
