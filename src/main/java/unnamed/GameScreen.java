/*
 * A final GameCanvas that also acts as a PlayerListener and a Runnable, so one object can be drawn
 * to, get media player events and serve as the body of a thread. It holds only state. Static
 * fields are shared by every GameScreen object, including several static references to GameScreen
 * objects. Instance fields belong to each canvas. Public and package-private fields let other
 * classes read and change this state directly.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * As a Runnable, its run() is what a Thread executes when built from this object. As a
 * PlayerListener, it is the type passed to a Player to receive playerUpdate callbacks.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable
{
    /**
     * Volatile means a write by one thread is seen by reads on any other thread without a
     * synchronized block. This matters because a Runnable may run beside the event thread. Only
     * these two fields are declared volatile.
     */
    volatile boolean running;
    volatile int threadState;

    /**
     * Final fixes only which array each of these names refers to. Elements inside the arrays can
     * still be written, and since they are public static, any class can do so.
     */
    public static final String[] labels;
    public static final String[] altLabels;
    public static final String[][] levelNames;
    public static final int[][] levelData;
    public static final int[] offsets;
    public static final byte[][][] tileData;
    public static final int[][] cellIndex;
    public static final int[] fireKeys;
    public static final int[] bonusValues;
    public static final int[] colours;
    public static final int[] frameHeights;
    public static final int[] bonusPoint;
    public static final int[] frameOffsetsY;
    public static final int[] animStarts;
    public static final int[] animEnds;
    public static final int[] animSpeeds;

    public char[][] messages;

    /**
     * Static fields are shared by every GameScreen object. Those without an initializer start at
     * null, 0 or false, so the arrays here are null until assigned.
     */
    private static short[] cursorTable;
    private static Random random;
    /**
     * Static references like this keep the GameScreen object they point to reachable for as long
     * as the class stays loaded, even after that canvas is no longer shown.
     */
    private static GameScreen instance;
    private static int[][] cacheTable;
    private static char[][] textLines;
    private static Vector eventQueue;
    private static int[] initSteps;
    private static char[][] menuItems;
    private static int[][] layoutGrid;
    private static char[] charBuffer;
    private static GameScreen activeCanvas;
    private static char[][] wrappedLines;
    private static GameScreen previousCanvas;
    private static char[][][] textPages;
    private static int[] scores;
    private static int[][] spriteTable;
    private static GameScreen nextCanvas;
    private static Actor currentActor;
    private static char[] textBuffer;
    private static boolean textReady;
    private static char[] numberBuffer;
    private static boolean menuActive;
    private static short[] layoutRows;
    private static short[] layoutColumns;
    private static int menuMode;
    private static Image splashImage;
    private static int anchorWidth;
    private static int anchorX;
    private static int currentScript;
    private static int pendingAction;
    private static int queuedAction;
    private static int menuState;
    private static int[] clipBuffer;
    private static int scrollX;
    private static int lastChoice;
    private static int choiceIndex;
    private static int initStep;
    private static int layoutFlags;
    /**
     * Starts at -1, which is outside the range of any array index. Indexing an array with it
     * before a real value is assigned would throw ArrayIndexOutOfBoundsException.
     */
    private static int selectedIndex = -1;

    /**
     * These public static fields have no accessors, so any class in any package can read or reset
     * them at any time.
     */
    public static long[] startTimes;
    public static long[] elapsedTimes;
    public static boolean soundOn;
    public static boolean[][] visited;
    public static boolean paused;
    public static boolean fullScreen;
    public static boolean fireHeld;
    public static boolean dialogShown;
    public static boolean completed;
    public static boolean loading;
    public static boolean cheatMode;
    public static boolean needsRepaint;
    public static int frameCount;

    /**
     * With no access modifier, these two are visible only within the unnamed package.
     */
    static short[][] layoutTemplates;
    static int headerFlags;

    /**
     * The class is final, so it cannot have subclasses. That leaves protected granting the same
     * reach as package access.
     */
    protected int state;
    protected int[] keyBuffer;
    protected boolean redrawPending;

    /**
     * Instance fields without an initializer start at 0, false or null for each new canvas, so
     * every array and object field here is null until assigned.
     */
    private boolean dirty;
    private Image overlayImage;
    private char[] buffer;
    private int imageIndex;
    private int[] counters;
    private char[][] nameTable;
    private boolean allowEdit;
    private char[] captionChars;
    private int entryCount;
    private int[] bounds;
    private int viewX;
    private char[] titleChars;
    private int fontStyle;
    private boolean layoutDirty;
    private int centerX;
    private char[] detailChars;
    private boolean altMode;
    private int centerY;
    private boolean boxVisible;
    private int itemCount;
    private int focusIndex;
    private long lastEventTime;
    private boolean active;
    private Object lock;
    private Actor[] actors;
    private int actorCount;
    private boolean interactive;
    private long lastTick;
    private int[] pixels;
    private byte[] dataBuffer;
    private boolean logoEnabled;
    private int[] cellWidths;
    private char[][] lineTable;
    private byte[] resourceBuffer;
    private int currentIndex;
    private int cursor;
    private int cameraX;
    private int cameraY;
    private int boxLeft;
    private int boxTop;
    private int boxWidth;
    private int boxHeight;
    /**
     * StringBuffer synchronizes its methods, so appends from different threads do not corrupt its
     * contents, though a sequence of calls is not atomic as a whole.
     */
    private StringBuffer textBuilder;
    private int lineCount;
    private Vector commands;
    private boolean highlighted;
    private int hintHeight;
    private Actor logoActor;
    private int scrollOffset;
    private int textColor;
    private int keyLeft;
    private int keyRight;
    private int keyUp;
    private int keyDown;
    private int keyCenter;
    private int[] fontWidths;
    private int fontWidth;
    private long lastFrameTime;
    private Actor font;
    private boolean boxSelected;
    private int fontHeight;
    private char[] labelChars;
    private Image iconImage;
    private boolean iconVisible;
    private int baseHeight;
    private char[] messageChars;
    private int baseWidth;
    private char[] appName;
    private long lastBlinkTime;
    private boolean boxOpen;
    private int clipWidth;
    private int clipX;
    private int clipY;
    private int clipHeight;
    private int screenHeight;
    private int bestScore;
    private int baseScore;
    private int headerTop;
    private byte inputMode;
    private int[] drawOffsets;
    private long pauseTime;
    private int headerBottom;
    private int animPhase;
    private boolean animated;
    private int cameraDeltaX;

    /**
     * Public instance fields are open to any class holding a reference to this canvas.
     */
    public char[] inputChars;
    public char[] outputChars;
    public Player[] players;
    public int[] playerIds;
    public boolean[] playerFlags;
    public byte[][] playerData;
    public int[] highScores;
    public char[][] highScoreNames;
    public int highScoreCount;
    public boolean finished;
    public boolean loaded;
    public long startTime;
    public byte[][] tileLayer;
    public byte[][] objectLayer;
    public int[] cellCosts;
    public int[][] cellItems;
    public int[][] cellValues;
    public char[][] rowLabels;
    public char[][] columnLabels;
    public boolean[] fileValid;
    public char[] statusChars;
    public int screenWidth;
    public boolean suspended;
    public boolean exitRequested;
    public String[] saveNames;
    public int[] saveLevels;
    public int[] saveScores;
    public long[] saveTimes;
    public Object saveLock;
    public int timerValue;
    public int timerLimit;
    public char[] scoreChars;

    /**
     * These fields have no access modifier, so only classes in the same package can use them.
     */
    int tileCount;
    Actor selectedActor;
    Actor[] children;
    int[] rowOffsets;
    int[] columnOffsets;
    int tileGridX;
    int tileGridY;
    int tileSize;
    int rowCount;
    int columnCount;
    int gridWidth;
    int gridHeight;
    Image backBuffer;
    Graphics graphics;
    boolean redraw;
    int[] bonusScores;
    int levelIndex;
    Thread thread;
    byte[] byteBuffer;
    int animFrame;
    int animTimer;
    int offsetX;
    int offsetY;
    int targetX;
    int targetY;
    Actor focusActor;
    int moveCount;
    boolean moving;
    boolean blocked;
}
