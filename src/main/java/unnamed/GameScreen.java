/*
 * A final GameCanvas that also acts as a PlayerListener and a Runnable, so one object can be drawn
 * to, get media player events and serve as the body of a thread. It holds the whole game. Static
 * fields are shared by every GameScreen object, including several static references to GameScreen
 * objects. Instance fields belong to each canvas. Public and package-private fields let other
 * classes read and change this state directly.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
    public static final String[] soundFiles;
    public static final String[] locationImages;
    public static final String[][] sceneFiles;
    public static final int[][] levelData;
    public static final int[] locationNameIds;
    public static final byte[][][] levels;
    public static final int[][] chapterTexts;
    public static final int[] fireKeys;
    public static final int[] leftKeys;
    public static final int[] rightKeys;
    public static final int[] upKeys;
    public static final int[] downKeys;
    public static final int[] scrollDownKeys;
    public static final int[] scrollUpKeys;
    public static final int[] scrollLeftKeys;
    public static final int[] scrollRightKeys;

    public char[][] keyLabels;

    /**
     * Static fields are shared by every GameScreen object. Those without an initializer start at
     * null, 0 or false, so the arrays here are null until assigned.
     */
    private static short[] menuLayout;
    private static Random random;
    /**
     * Static references like this keep the GameScreen object they point to reachable for as long
     * as the class stays loaded, even after that canvas is no longer shown.
     */
    private static GameScreen instance;
    private static int[][] cacheTable;
    private static char[][] multiTapDigits;
    private static Vector objectTable;
    private static int[] initSteps;
    private static char[][] multiTapLetters;
    private static int[][] layoutGrid;
    private static char[] languageCodes;
    private static GameScreen activeCanvas;
    private static char[][] languageNames;
    private static GameScreen previousCanvas;
    private static char[][][] textBanks;
    private static int[] bankStarts;
    private static int[][] spriteTable;
    private static GameScreen nextCanvas;
    private static SpriteFont labelFont;
    private static char[] shownLeftLabel;
    private static boolean hiddenAtBoot;
    private static char[] shownRightLabel;
    private static boolean upperCase;
    private static short[] leftLabelLayout;
    private static short[] rightLabelLayout;
    private static int randomLocation;
    private static Image splashImage;
    private static int initStepIndex;
    private static int tapKey;
    private static int entryTimer;
    private static int tapIndex;
    private static int entryState;
    private static int labelFlags;
    private static int[] achievements;
    private static int labelMargin;
    private static int labelHeight;
    private static int choiceIndex;
    private static int focusNode;
    private static int menuId;
    /**
     * Starts at -1, which is outside the range of any array index. Indexing an array with it
     * before a real value is assigned would throw ArrayIndexOutOfBoundsException.
     */
    private static int languageIndex = -1;

    /**
     * These public static fields have no accessors, so any class in any package can read or reset
     * them at any time.
     */
    public static long[] startTimes;
    public static long[] stopTimes;
    public static boolean debugTexts;
    public static boolean[][] visited;
    public static boolean paused;
    public static boolean debugHitBoxes;
    public static boolean debugOutline;
    public static boolean debugObjects;
    public static boolean unlimitedHints;
    public static boolean debugAchievements;
    public static boolean quickPlayCheat;
    public static boolean moreGamesOpen;
    public static int debugIndex;

    /**
     * With no access modifier, these two are visible only within the unnamed package.
     */
    static short[][] layoutTemplates;
    static int templateBase;

    /**
     * The class is final, so it cannot have subclasses. That leaves protected granting the same
     * reach as package access.
     */
    protected int state;
    protected int[] wantedItems;
    protected boolean backFromList;

    /**
     * Instance fields without an initializer start at 0, false or null for each new canvas, so
     * every array and object field here is null until assigned.
     */
    private boolean dirty;
    private Image listImage;
    private char[] boxCaption;
    private int hintPriority;
    private int[] circleBounds;
    private char[][] debugReadout;
    private boolean storyComplete;
    private char[] vendorChars;
    private int boxHintHeight;
    private int[] screenStack;
    private int savedClipWidth;
    private char[] hintText;
    private int hintAnchor;
    private boolean hadFoundItem;
    private int hintHeight;
    private char[] loadingTip;
    private boolean altMode;
    private int boxHeight;
    private boolean hintBlinks;
    private int captionHeight;
    private int storyPage;
    private long lastTrackTime;
    private boolean wantedListChanged;
    private Object keyLock;
    private SpriteFont[] locationSprites;
    private int trailLength;
    private boolean labelsPending;
    private long lastTick;
    private int[] cursorRect;
    private byte[] keyStates;
    private boolean redrawList;
    private int[] trailX;
    private char[][] hintLines;
    private byte[] keySnapshot;
    private int stackTop;
    private int quickPlayResult;
    private int storyMode;
    private int highestChapter;
    private int stepY;
    private int pendingPoints;
    private int speedX;
    private int stepX;
    /**
     * StringBuffer synchronizes its methods, so appends from different threads do not corrupt its
     * contents, though a sequence of calls is not atomic as a whole.
     */
    private StringBuffer codeBuffer;
    private int speedY;
    private Vector cheatCodes;
    private boolean cursorVisible;
    private int savedClipY;
    private SpriteFont largeFont;
    private int scrollOffset;
    private int textColor;
    private int level;
    private int savedClipHeight;
    private int chapter;
    private int hintsLeft;
    // Pointer taps since the last input snapshot, and the taps of the current snapshot.
    private int pendingTaps;
    private int taps;
    private int keyCenter;
    private int[] quickPlayEntries;
    private int streak;
    private long streakTime;
    private SpriteFont font;
    private boolean hintDirty;
    private int boxY;
    private char[] versionChars;
    private Image iconImage;
    private boolean bandDirty;
    private int captionY;
    private char[] playerName;
    private int baseWidth;
    private char[] appName;
    private long resumeTime;
    private boolean catalogEnabled;
    private int clipWidth;
    private int maxCodeLength;
    private int enteredCode;
    private int frameTicks;
    private int boxTextHeight;
    private int settingsBits;
    private int boxCenteredY;
    private int boxWidth;
    private byte quickPlayFound;
    private int[] trailY;
    private long hintTime;
    private int boxX;
    private int animPhase;
    private boolean hintExpanded;
    private int totalScore;

    /**
     * Public instance fields are open to any class holding a reference to this canvas.
     */
    public char[] leftLabel;
    public char[] rightLabel;
    public Player[] players;
    public int[] channelPriorities;
    public boolean[] channelPaused;
    public byte[][] soundData;
    public int[] highScores;
    public char[][] highScoreNames;
    public int newScoreRank;
    public boolean progressLoaded;
    public boolean settingsLoaded;
    public long pauseStart;
    public byte[][] markCounts;
    public byte[][] solvedCounts;
    public int[] timeLeft;
    public int[][] cellItems;
    public int[][] levelStatus;
    public char[][] messageTexts;
    public char[][] messageCaptions;
    public boolean[] messageSoftKeys;
    public char[] statusChars;
    public int screenWidth;
    public boolean suspended;
    public boolean exitRequested;
    public String[] soundTypes;
    public int[] channelSounds;
    public int[] loopCounts;
    public long[] mediaTimes;
    public Object soundLock;
    public int canvasHeight;
    public int canvasWidth;
    public char[] boxText;

    /**
     * These fields have no access modifier, so only classes in the same package can use them.
     */
    int quickPlayCount;
    SpriteFont sceneSprite;
    SpriteFont[] itemAnimations;
    int[] sceneGroups;
    int[] items;
    int sceneIndex;
    int foundItem;
    int foundFade;
    int viewX;
    int viewY;
    int viewWidth;
    int viewHeight;
    Image backBuffer;
    Graphics graphics;
    boolean redraw;
    int[] dirtyRect;
    int circledItem;
    Thread thread;
    byte[] pauseLock;
    int messageCount;
    int messageHead;
    int cursorX;
    int cursorY;
    int cursorWidth;
    int cursorHeight;
    SpriteFont cursorSprite;
    int autoScroll;
    boolean boxOpen;
    boolean boxUsesSoftKeys;

    static {
        // Level records for readBytes, one at each multiple of 9: a length char (8), then the 8
        // bytes of a level: location kind (a scene in sceneFiles), mode (0 hidden objects, 1
        // differences), objects required, items in the scene (summed by the scene list's count),
        // pinned items, chained flag (1: picked in the scene list), minutes and bonus multiplier.
        String levelRecords =
                "\b\0\0\5\5\0\0\5\1" // 0
                + "\b\5\0\5\5\0\1\5\1" // 9
                + "\b\5\0\5\5\0\0\5\1" // 18
                + "\b\0\0\5\5\0\0\5\1" // 27
                + "\b\6\0\5\5\0\1\5\1" // 36
                + "\b\5\0\5\5\0\0\5\1" // 45
                + "\b\0\0\5\5\0\0\5\1" // 54
                + "\b\3\0\5\5\0\0\5\1" // 63
                + "\b\3\0\5\5\0\1\5\1" // 72
                + "\b\0\0\5\5\0\0\5\1" // 81
                + "\b\3\0\5\5\0\0\5\1" // 90
                + "\b\5\0\5\5\0\0\5\1" // 99
                + "\b\0\0\5\5\0\0\5\1" // 108
                + "\b\4\0\5\5\0\1\5\1" // 117
                + "\b\5\0\5\5\0\0\5\1" // 126
                + "\b\0\0\5\5\0\1\5\1" // 135
                + "\b\3\0\5\5\0\0\5\1" // 144
                + "\b\5\0\5\5\0\0\5\1" // 153
                + "\b\0\0\5\5\0\0\5\1" // 162
                + "\b\3\0\5\5\0\0\5\1" // 171
                + "\b\5\0\5\5\0\0\5\1" // 180
                + "\b\0\0\5\5\0\0\5\1" // 189
                + "\b\3\0\5\5\0\0\5\1" // 198
                + "\b\5\0\5\5\0\0\5\1" // 207
                + "\b\0\0\5\5\0\0\5\1" // 216
                + "\b\2\1\5\5\0\0\5\1" // 225
                + "\b\5\0\5\5\0\0\5\1" // 234
                + "\b\0\0\5\5\0\0\5\1" // 243
                + "\b\3\0\5\5\0\0\5\1" // 252
                + "\b\5\0\5\5\0\0\5\1" // 261
                + "\b\0\0\5\5\0\0\5\1" // 270
                + "\b\3\0\5\5\0\0\5\1" // 279
                + "\b\1\0\5\5\0\1\5\1"; // 288
        int[] color1 = {};
        locationImages = new String[]{
                "/location0.png", "/location1.png", "/location2.png",
                "/location3.png", "/location4.png", "/location5.png",
                "/location6.png", "/location7.png", ".png",
                ".png"
        };
        String[] wideImages = {
                "", "wide.png", "wide.png", "", "wide.png", "",
                "wide.png", "wide.png", "wide.png",
                "wide.png"
        };
        sceneFiles = new String[][]{
                {"/scene1.uspac", "/scene1bkg.png,/scene1Obj1.png,/scene1Obj2.png,/scene1Obj3.png"},
                {"/scene2.uspac", "/scene2bkg.png,/scene2obj1.png,/scene2obj2.png"},
                {"/scene3.uspac", "/scene3bkg.png,/scene3obj5.png,/scene3Obj1.png,/scene3Obj2.png,/scene3obj6.png"},
                {"/scene4.uspac", "/scene4bkg.png,/scene4obj1.png,/scene4obj2.png"},
                {"/scene5.uspac", "/scene5bkg.png,/scene5Ob1.png,/scene5Obj2.png,/scene5Obj3.png,/scene5obj4.png"},
                {"/scene6.uspac", "/scene6bkg.png,/scene6obj1.png,/scene6obj2.png"},
                {"/scene7.uspac", "/scene7bkg.png,/scene7Obj1.png,/scene7Obj2.png,/scene7Obj3.png,/scene7Obj4.png"},
                {"/scene8.uspac", "/scene8bkg.png,/scene8obj1.png,/scene8obj2.png"},
                {"/scene9.uspac", "/scene9Obj3.png,/scene9Obj1.png,/scene9Obj2.png"},
                {"", ""}
        };
        int[] prevRadius = {};
        levelData = new int[][]{{-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}};
        int[][] levelRanges = {};
        byte[][][] sceneData = {
                {
                        readBytes(135, levelRecords),
                        readBytes(270, levelRecords),
                        readBytes(162, levelRecords),
                        readBytes(225, levelRecords)
                },
                {
                        readBytes(252, levelRecords),
                        readBytes(243, levelRecords),
                        readBytes(207, levelRecords),
                        readBytes(198, levelRecords),
                        readBytes(225, levelRecords)
                },
                {
                        readBytes(180, levelRecords),
                        readBytes(261, levelRecords),
                        readBytes(99, levelRecords),
                        readBytes(225, levelRecords)
                },
                {
                        readBytes(153, levelRecords),
                        readBytes(0, levelRecords),
                        readBytes(216, levelRecords),
                        readBytes(225, levelRecords)
                },
                {
                        readBytes(99, levelRecords),
                        readBytes(153, levelRecords),
                        readBytes(216, levelRecords),
                        readBytes(279, levelRecords)
                },
                {
                        readBytes(171, levelRecords),
                        readBytes(261, levelRecords),
                        readBytes(180, levelRecords),
                        readBytes(234, levelRecords),
                        readBytes(189, levelRecords)
                }
        };
        layoutGrid = new int[][]{};
        cacheTable = new int[][]{};
        spriteTable = new int[][]{};
        int[][][] itemSprite = {null, null, layoutGrid, null, cacheTable, null, null, null, spriteTable};
        byte[][][] envData = {
                {
                        readBytes(135, levelRecords),
                        readBytes(54, levelRecords),
                        readBytes(90, levelRecords)
                },
                {
                        readBytes(117, levelRecords),
                        readBytes(72, levelRecords),
                        readBytes(27, levelRecords),
                        readBytes(108, levelRecords)
                },
                {
                        readBytes(18, levelRecords),
                        readBytes(9, levelRecords),
                        readBytes(36, levelRecords),
                        readBytes(90, levelRecords)
                },
                {
                        readBytes(126, levelRecords),
                        readBytes(99, levelRecords),
                        readBytes(0, levelRecords),
                        readBytes(90, levelRecords)
                },
                {
                        readBytes(81, levelRecords),
                        readBytes(99, levelRecords),
                        readBytes(0, levelRecords),
                        readBytes(90, levelRecords)
                },
                {
                        readBytes(144, levelRecords),
                        readBytes(9, levelRecords),
                        readBytes(63, levelRecords),
                        readBytes(45, levelRecords)
                }
        };
        int[][] objectRanges = {};
        locationNameIds = new int[]{131276, 131277, 131278, 131279, 131280, 131281, 131282, 131283, 131284, 131285};
        levels = new byte[][][]{
                {
                        readBytes(135, levelRecords), readBytes(288, levelRecords), readBytes(225, levelRecords)
                },
                {
                        readBytes(72, levelRecords), readBytes(117, levelRecords), readBytes(225, levelRecords)
                },
                {
                        readBytes(9, levelRecords), readBytes(36, levelRecords), readBytes(225, levelRecords)
                }
        };
        chapterTexts = new int[][]{{131268, 131271, -1, 131274, 131275}, {131269, 131272, -1, 131274, 131275}, {131270, 131273, -1, 131274, 131275}};
        // resource path / MIME type pairs
        soundFiles = new String[]{
                "/theme.mid", "audio/midi",
                "", "audio/midi",
                "/chapter1.mid", "audio/midi",
                "", "audio/midi",
                "", "audio/midi",
                "", "audio/midi",
                "", "audio/midi",
                "", "audio/midi",
                "", "audio/midi",
                "", "audio/midi",
                "/combineitems.mid", "audio/midi"
        };
        paused = false;
        fireKeys = new int[]{14, 5};
        leftKeys = new int[]{17, 4};
        rightKeys = new int[]{18, 6};
        upKeys = new int[]{15, 2};
        downKeys = new int[]{16, 8};
        scrollDownKeys = new int[]{16, 8};
        scrollUpKeys = new int[]{15, 2};
        scrollLeftKeys = new int[]{17, 4};
        scrollRightKeys = new int[]{18, 6};
        String[] quotes = {"", "", "", "", "", "", "", "", "", "", "", ""};
        // key codes '0'..'9', '#', 'd'
        short[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 35, 100};
        debugHitBoxes = false;
        debugOutline = false;
        debugObjects = false;
        unlimitedHints = false;
        debugTexts = false;
        debugAchievements = false;
        quickPlayCheat = false;
        visited = new boolean[10][];
        debugIndex = 0;
        moreGamesOpen = false;
        String[] names = {"Player", "Jouer", "Giocatore", "Spieler", "Jugador"};
    }

	/**
	 * Synchronized so that a frame never runs at the same time as other synchronized methods on
	 * this canvas; elapsed is passed on to the timer, scroll, effect and frame updates.
	 */
	private synchronized void update(int elapsed) {
		if (initSteps != null) {
			if (initStepIndex < initSteps.length) {
				// Start of this frame's loading slice, compared with the clock after each step to
				// decide whether to run another.
				long startTime = System.currentTimeMillis();
				// run queued loading steps, at most 100 ms per frame
				do {
					// The target canvas is re-read for each step, so a step always sees what
					// earlier steps stored on it.
					GameScreen canvas = activeCanvas;
					int step = initSteps[initStepIndex];
					switch (step) {
					case 0:
						loadTextBank(0, "/text_.utf8");
						break;
					case 1: {
						canvas.setSoundOn(false);
						canvas.addCheatCode("#3000");
						canvas.addCheatCode("#6736");
						canvas.addCheatCode("#289");
						int index = 0;
						canvas.addCheatCode("#1000");
						canvas.addCheatCode("#4747");
						canvas.addCheatCode("#3738");
						canvas.addCheatCode("#3739");
						canvas.addCheatCode("#4545");
						canvas.addCheatCode("#4444");
						canvas.addCheatCode("#7172");
						// Adds one code per chapter, so with 3 chapters the codes "#46860",
						// "#46861" and "#46862" are added between the fixed codes.
						for (; index < levels.length; index++) {
							canvas.addCheatCode(new StringBuffer().append("#4686").append(index).toString());
						}
						canvas.addCheatCode("#4646");
						canvas.addCheatCode("#6679");
						canvas.addCheatCode("#3939");
						canvas.addCheatCode("#7324");
						// Letters cycled by each phone key, indexed by key number 0 to 9; entry 10
						// has none and entry 11 yields an underscore.
						multiTapLetters = new char[][] { "0".toCharArray(), "1".toCharArray(), "abc2".toCharArray(),
								"def3".toCharArray(), "ghi4".toCharArray(), "jkl5".toCharArray(),
								"mno6".toCharArray(), "pqrs7".toCharArray(), "tuv8".toCharArray(),
								"wxyz9".toCharArray(), null, "_".toCharArray() };
						multiTapDigits = new char[10][];
						for (int digit = 0; digit <= 9; digit++) {
							// Adding 48 turns a digit into its ASCII character, so digit 7 becomes
							// char 55, '7'.
							multiTapDigits[digit] = new char[] { (char) (digit + 48) };
						}
						// -1 means no text field is being edited.
						tapKey = -1;
						canvas.resetGame();
						break;
					}
					case 2: {
						// One media player slot and eleven sound data slots; each sound slot
						// starts with a play count of 1 and the single player slot starts empty at
						// -1.
						canvas.players = new Player[1];
						canvas.channelSounds = new int[1];
						canvas.soundData = new byte[11][];
						canvas.soundTypes = new String[11];
						canvas.mediaTimes = new long[11];
						for (int slot = 0; slot < 1; slot++) {
							canvas.channelSounds[0] = -1;
						}
						int index = 0;
						canvas.loopCounts = new int[11];
						for (; index < 11; index++) {
							canvas.loopCounts[index] = 1;
						}
						int player = 0;
						canvas.channelPriorities = new int[canvas.players.length];
						canvas.channelPaused = new boolean[canvas.players.length];
						for (; player < canvas.players.length; player++) {
							canvas.channelPaused[player] = false;
						}
						canvas.soundLock = new Object();
						canvas.resetRoundState();
						break;
					}
					case 3:
						loadTextBank(1, "/text_.utf8");
						break;
					case 4:
						// Menu screens load only once a language index is known, which loading
						// step 11 or 15 must have set earlier in the queue.
						if (languageIndex != -1) {
							initTimers(2);
							loadTemplates("/MainMenuGraph.twe");
							resetTimer(1);
						}
						break;
					case 8:
						if (!canvas.altMode) {
							canvas.saveState(-1);
						}
						break;
					case 9: {
						boolean demo;
						// Demo mode is on whenever the application property exists, whatever its
						// value.
						if (((MIDlet) BaseMidlet.instance).getAppProperty("UNITYDEMOMODE") != null) {
							demo = true;
						} else {
							demo = false;
						}
						canvas.suspended = demo;
						break;
					}
					case 10: {
						canvas.resetStreak();
						int hasGames;
						// A saved game is read only when a story has been started or the counter is
						// 1; otherwise the level arrays are set up fresh and the record store is
						// not touched.
						if (canvas.storyMode == 0) {
							hasGames = 0;
						} else {
							hasGames = 1;
						}
						if (hasGames == 0 && canvas.getScreen() != 1) {
							canvas.initProgress();
							break;
						}
						// Fields are read in a fixed order: the player name, a count and that many
						// name/score pairs, a second name, the saved score, chapter and level, the story
						// mode, hints left, one int per timeLeft entry, the items table,
						// the two scores, 21 achievements, the raw markCounts and solvedCounts rows,
						// the levelStatus grid, the visited rows, an unsigned byte and a boolean.
						byte[] data = readRecordStore("a");
						if (data != null) {
							ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
							DataInputStream input = new DataInputStream(byteStream);
							readSave: {
								Exception error;
								try {
									canvas.playerName = input.readUTF().toCharArray();
									int count = input.readInt();
									canvas.highScoreNames = new char[count][];
									canvas.setPattern(new int[count]);
									for (int entry = 0; entry < count; entry++) {
										canvas.highScoreNames[entry] = input.readUTF().toCharArray();
										canvas.highScores[entry] = input.readInt();
									}
									int chapterIndex = 0;
									canvas.statusChars = input.readUTF().toCharArray();
									canvas.screenWidth = input.readInt();
									canvas.setChapter(input.readInt());
									canvas.level = input.readInt();
									canvas.storyMode = input.readInt();
									canvas.hintsLeft = input.readInt();
									// The number of entries read here, and the sizes of
									// markCounts, solvedCounts and levelStatus, come from the arrays
									// already allocated rather than from the stream, so the stored
									// data must match their shapes.
									for (; chapterIndex < canvas.timeLeft.length; chapterIndex++) {
										canvas.timeLeft[chapterIndex] = input.readInt();
									}
									int row = 0;
									canvas.cellItems = new int[input.readInt()][];
									for (; row < canvas.cellItems.length; row++) {
										int length = input.readInt();
										// A stored row length of 0 restores a null row instead of
										// an empty array.
										if (length != 0) {
											canvas.cellItems[row] = new int[length];
											for (int column = 0; column < canvas.cellItems[row].length; column++) {
												canvas.cellItems[row][column] = input.readInt();
											}
										} else {
											canvas.cellItems[row] = null;
										}
									}
									int stat = 0;
									canvas.pendingPoints = input.readInt();
									canvas.totalScore = input.readInt();
									for (; stat < 21; stat++) {
										achievements[stat] = input.readInt();
									}
									for (int row2 = 0; row2 < canvas.markCounts.length; row2++) {
										input.read(canvas.markCounts[row2]);
									}
									for (int row2 = 0; row2 < canvas.solvedCounts.length; row2++) {
										input.read(canvas.solvedCounts[row2]);
									}
									for (int row2 = 0; row2 < canvas.levelStatus.length; row2++) {
										for (int column = 0; column < canvas.levelStatus[row2].length; column++) {
											canvas.levelStatus[row2][column] = input.readInt();
										}
									}
									for (int row2 = 0; row2 < visited.length; row2++) {
										int length = input.readInt();
										if (length > 0) {
											visited[row2] = new boolean[length];
											for (int column = 0; column < length; column++) {
												visited[row2][column] = input.readBoolean();
											}
										} else {
											visited[row2] = null;
										}
									}
									// Masking with 0xff reads the byte as unsigned, so a stored -1
									// becomes 255.
									canvas.highestChapter = input.readByte() & 0xff;
									canvas.storyComplete = input.readBoolean();
								} catch (Throwable thrown) {
									try {
										input.close();
										throw thrown;
									} catch (Exception closeError) {
										error = closeError;
										break readSave;
									}
								}
								try {
									input.close();
								} catch (Exception closeError) {
									error = closeError;
								}
							}
						}
						// Marked loaded even when the record is absent or could not be read, so
						// later steps never wait on it.
						canvas.progressLoaded = true;
						break;
					}
					case 11: {
						// The settings record holds the sound flag followed by the language index.
						byte[] data = readRecordStore("b");
						if (data != null) {
							ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
							DataInputStream input = new DataInputStream(byteStream);
							readSettings: {
								Exception error;
								try {
									canvas.setSoundOn(input.readBoolean());
									languageIndex = input.readInt();
								} catch (Throwable thrown) {
									try {
										input.close();
										throw thrown;
									} catch (Exception closeError) {
										error = closeError;
										break readSettings;
									}
								}
								try {
									input.close();
								} catch (Exception closeError) {
									error = closeError;
								}
							}
						}
						canvas.settingsLoaded = true;
						break;
					}
					case 12: {
						Exception error;
						DataInputStream input;
						try {
							input = openResource("/langs.utf8");
						} catch (Exception openError) {
							error = openError;
							break;
						}
						try {
							int lang = 0;
							// The leading short counts code characters at two per language, so a
							// value of 6 yields 3 names and 6 code characters.
							short codeLength = input.readShort();
							languageNames = new char[codeLength / 2][];
							languageCodes = new char[codeLength];
							for (; lang < languageNames.length; lang++) {
								languageNames[lang] = input.readUTF().toCharArray();
								// each language has a two-letter code
								System.arraycopy(input.readUTF().toCharArray(), 0, languageCodes, lang << 1, 2);
							}
						} catch (Throwable thrown) {
							try {
								input.close();
								throw thrown;
							} catch (Exception closeError) {
								error = closeError;
								break;
							}
						}
						try {
							input.close();
						} catch (Exception closeError) {
							error = closeError;
						}
						break;
					}
					case 13: {
						// The font is registered in the shared Sprite cache with a size list of
						// {72}, the same size both sprites below are created with.
						int[] fontSizes = new int[1];
						fontSizes[0] = 72;
						SpriteFont.loadFont(fontSizes, "/fontMedium");
						canvas.largeFont = new SpriteFont(72, false);
						canvas.font = new SpriteFont(72, false);
						break;
					}
					case 14:
						canvas.iconImage = loadImage("/iplay.png");
						// Cleared right after the icon loads, once the font-based sprites already
						// exist.
						SpriteFont.resetSpriteCache();
						randomLocation = -1;
						break;
					case 15:
						// Without a language choice, language 0 is taken so the menu step can go
						// ahead.
						if (!canvas.hasMultipleLanguages()) {
							languageIndex = 0;
						}
						break;
					case 20:
						canvas.resetRoundState();
						break;
					case 21:
						canvas.loadSounds(soundFiles, 2);
						break;
					case 22:
						canvas.loadSounds(soundFiles, 1924);
						break;
					default:
						// Steps 6, 7, 17 and 18 are handled in this inner switch; step 5 and every
						// unknown number reach the second switch, where continue jumps straight to
						// the loop condition, which still advances the step index.
						switch (step) {
						case 6:
							loadTextBank(2, "/text_.utf8");
							break;
						case 7:
							loadTemplates("/PauseMenuGraph.twe");
							break;
						case 17: {
							// In quick play the layer comes from the chapter and level stored for
							// the selected entry; otherwise it comes from the current chapter and
							// level.
							if (canvas.altMode) {
								canvas.loadScene(canvas.getLocation(canvas.getEntryChapter(canvas.baseWidth),
										canvas.getEntryLevel(canvas.baseWidth)));
							} else {
								canvas.loadScene(canvas.getLocation(canvas.chapter, canvas.level));
							}
							SpriteFont cursorTemplate = SpriteFont.loadSprite("/cursor.uspac", "/cursoranim.png");
							// The cursor sprite is created only when its template loads, so
							// cursorSprite can stay null.
							if (cursorTemplate != null) {
								canvas.cursorSprite = new SpriteFont(cursorTemplate, 0, true);
							}
							break;
						}
						case 18:
							// Sprites are stored by the item's kind byte, so two items of the same
							// kind share one slot, and the kind must be below 10.
							canvas.locationSprites = new SpriteFont[10];
							if (!canvas.altMode) {
								for (int item = 0; item < levels[canvas.chapter].length; item++) {
									if (isChained(canvas.chapter, item) && levels[canvas.chapter][item][0] != 10) {
										Image image = loadImage(locationImages[levels[canvas.chapter][item][0]]);
										if (image != null) {
											canvas.locationSprites[levels[canvas.chapter][item][0]] = new SpriteFont(image);
										}
									}
								}
								break;
							}
							for (int slot = 0; slot < canvas.quickPlayCount; slot++) {
								Image image = loadImage(locationImages[canvas.getEntryLocation(slot)]);
								if (image != null) {
									canvas.locationSprites[canvas.getEntryLocation(slot)] = new SpriteFont(image);
								}
							}
							break;
						default:
							break;
						}
						switch (step) {
						case 5: {
							// Missing manifest properties fall back to placeholder text so later
							// drawing never gets a null array.
							splashImage = loadImage("/splash.png");
							boolean catalog;
							if (BaseMidlet.instance.getAppProperty("UNITYGAMECATALOGURL") == null) {
								catalog = false;
							} else {
								catalog = true;
							}
							canvas.catalogEnabled = catalog;
							String version = BaseMidlet.instance.getAppProperty("MIDlet-Version");
							if (version == null) {
								version = "?.?.?";
							}
							canvas.versionChars = version.toCharArray();
							String vendor = BaseMidlet.instance.getAppProperty("MIDlet-Vendor");
							if (vendor == null) {
								vendor = "??";
							}
							canvas.vendorChars = vendor.toCharArray();
							String name = BaseMidlet.instance.getAppProperty("MIDlet-Name");
							if (name == null) {
								name = "??";
							}
							canvas.appName = name.toCharArray();
							// Reads the font created by step 13, so that step must come earlier in
							// the queue; this canvas then becomes the shared owner of input,
							// drawing and text.
							SpriteFont fontSprite = canvas.font;
							instance = canvas;
							previousCanvas = canvas;
							nextCanvas = canvas;
							labelFont = fontSprite;
							labelHeight = fontSprite.getGlyphHeight();
							labelFlags = 1;
							initObjects();
							choiceIndex = -1;
							continue;
						}
						default:
							continue;
						}
					}
				} while (++initStepIndex < initSteps.length && System.currentTimeMillis() - startTime < 100);
			} else {
				initSteps = null;
			}
		}
		// delayed key release handling
		if (resumeTime != -1 && System.currentTimeMillis() - resumeTime > 500) {
			if (getScreen() == 4 && menuId != 3 && menuId != 2) {
				playTrack(0);
			}
			if (getScreen() == 7 && this.storyPage == 1) {
				playTrack(1);
			}
			resumeTime = -1;
		}
		switch (getScreen()) {
		case 0:
			changeSlotValue(1);
			return;
		case 1:
		case 2:
		case 3:
		case 9:
		case 10:
			// These screens move on to screen 4 only when getLoadProgress() returns -4096; any
			// other value leaves them in place for this frame.
			if (getLoadProgress() == -4096) {
				changeSlotValue(4);
				return;
			}
			break;
		case 4:
		case 6:
			if (menuLayout != null) {
				boolean proceed = true;
				// Keys are tried in a fixed order: digits 0 to 9, keys 10 and 11, fire as 16, left
				// 12, right 14, up 13, down 15, then the soft keys. A handler that returns false
				// stops all later keys for this frame.
				if (focusNode != -1) {
					for (int digit = 0; proceed && digit <= 9; digit++) {
						if (instance.isKeyPressed(digit)) {
							proceed = dispatchKey(digit);
						}
					}
					if (proceed && instance.isKeyPressed(10)) {
						proceed = dispatchKey(10);
					}
					if (proceed && instance.isKeyPressed(11)) {
						proceed = dispatchKey(11);
					}
					if (proceed && instance.anyKeyPressed(fireKeys)) {
						proceed = dispatchKey(16);
					}
					if (proceed && instance.anyKeyPressed(leftKeys)) {
						proceed = dispatchKey(12);
					}
					if (proceed && instance.anyKeyPressed(rightKeys)) {
						proceed = dispatchKey(14);
					}
					if (proceed && instance.anyKeyPressed(upKeys)) {
						proceed = dispatchKey(13);
					}
					if (proceed && instance.anyKeyPressed(downKeys)) {
						proceed = dispatchKey(15);
					}
					if (proceed && instance.isKeyPressed(21)) {
						proceed = handleSoftKey(0);
					}
					if (proceed && instance.isKeyPressed(20)) {
						proceed = handleSoftKey(2);
					}
					if (proceed) {
						instance.isKeyPressed(19);
					}
					if (proceed && instance.isKeyPressed(22)) {
						handleSoftKey(2);
					}
				}
			}
			// Runs every frame while a sequence exists, even when focusNode is -1 and no keys were
			// dispatched.
			if (menuLayout != null) {
				processItem(menuLayout, 0);
			}
			updateLabels();
			return;
		case 7: {
			// This local copy is used for the whole frame, including the back-buffer check at the
			// end, even if a handler changes the field.
			int subState = this.storyPage;
			switch (subState) {
			case 0:
				if (!isKeyPressed(21) && !anyKeyPressed(fireKeys) && !isLabelTapped(0)) {
					break;
				}
				// Confirming the intro goes to screen 11 when level 0 of the chapter is chained,
				// otherwise straight to 8.
				if (isChained(this.chapter, 0)) {
					changeSlotValue(11);
					break;
				}
				changeSlotValue(8);
				break;
			case 1:
				// level selection
				updateAnimations(elapsed);
				if (anyKeyPressed(rightKeys)) {
					if (!altMode) {
						// Moves down with wrap-around, so with 5 items, index 4 becomes 0, and
						// then skips items that are invalid or marked. The scan needs at least one
						// chained, unmarked level in the chapter to stop.
						baseWidth = ++baseWidth % levels[this.chapter].length;
						while (!isChained(this.chapter, baseWidth) || isLevelMarked(this.chapter, baseWidth)) {
							baseWidth = ++baseWidth % levels[this.chapter].length;
						}
					} else {
						baseWidth = ++baseWidth % quickPlayCount;
					}
					redrawList = true;
				}
				if (anyKeyPressed(leftKeys)) {
					if (!altMode) {
						// The length is added before taking the remainder so the index never goes
						// negative: with 5 items, index 0 becomes (-1 + 5) % 5 = 4.
						baseWidth = (--baseWidth + levels[this.chapter].length) % levels[this.chapter].length;
						while (!isChained(this.chapter, baseWidth) || isLevelMarked(this.chapter, baseWidth)) {
							baseWidth = (--baseWidth + levels[this.chapter].length)
									% levels[this.chapter].length;
						}
					} else {
						baseWidth = (--baseWidth + quickPlayCount) % quickPlayCount;
					}
					redrawList = true;
				}
				if (isKeyPressed(21) || anyKeyPressed(fireKeys) || isLabelTapped(0)) {
					// In quick play the entry is mapped to its stored chapter and level; otherwise a
					// level is entered only when it is not already solved.
					if (altMode) {
						resetRoundState();
						this.level = getEntryLevel(baseWidth);
						setChapter(getEntryChapter(baseWidth));
						changeSlotValue(8);
					} else if (!isLevelOver(this.chapter, baseWidth)) {
						this.level = baseWidth;
						changeSlotValue(8);
					}
				}
				if (isKeyPressed(22) || isLabelTapped(2)) {
					setStoryPage(7);
					changeSlotValue(2);
					backFromList = true;
				}
				// The left soft key is hidden on solved levels, since confirming them does
				// nothing.
				if (!altMode && isLevelOver(this.chapter, baseWidth)) {
					leftLabel = null;
				} else {
					leftLabel = getChars(10);
				}
				updateLabels();
				break;
			case 2:
				updateAnimations(elapsed);
				switch (getCurrentMode()) {
				case 0:
					switch (state) {
					case 0:
						resetRoundState();
						if (getLevelItems() != null && !altMode) {
							refreshItemIds();
						} else {
							pickItems(2, 2);
						}
						// Shift binds looser than minus, so the viewport height is (height - 36)
						// << 12; a 320-pixel screen gives 284 << 12 = 1163264.
						setView(0, 0, getWidth() << 12, getHeight() - 21 - 15 << 12);
						placeCursor(viewWidth >> 1, viewHeight >> 1);
						createBuffer(false);
						setObjectRoundLabels();
						updateLabels();
						setState(1);
						resetHint();
						wantedListChanged = true;
						this.streak = 0;
						break;
					case 1:
						layoutMessageBox();
						if (!canInteract()) {
							updateAnimations(elapsed);
							updateCursor(elapsed, 0, 0);
							advanceAchievement(17);
							if (!isUntimed()) {
								tickTimer();
							}
							// The hint block is labelled so that a successful reveal can leave it
							// at once and skip the bonus-slot reveal below.
							hint: {
								if (isKeyPressed(21) || isLabelTapped(0)) {
									int revealMode;
									// Hints reveal in mode 2 in timed story play and in mode
									// 1 otherwise.
									if (!altMode && !isUntimed()) {
										revealMode = 2;
									} else {
										revealMode = 1;
									}
									if (!hasCircledItem()) {
										int useHint;
										if (!unlimitedHints) {
											if (hintsLeft > 0) {
												hintsLeft--;
												bandDirty = true;
												if (!altMode) {
													achievements[9] = -1;
												}
												useHint = 1;
											} else {
												useHint = 0;
											}
										} else {
											useHint = 1;
										}
										if (useHint != 0) {
											// pick a random object of kind 2, 3 or 4 that is not found yet
											while (true) {
												int pick = randomInt(wantedItems.length - 1);
												// The kind is the top byte, so a value of 0x02000005
												// gives 2.
												if (items[wantedItems[pick]] >> 24 != 2) {
													if (items[wantedItems[pick]] >> 24 != 3) {
														if (items[wantedItems[pick]] >> 24 != 4) {
															continue;
														}
													}
												}
												if (!isCellInGroupZero(items[wantedItems[pick]])) {
													circleItem(wantedItems[pick], revealMode);
													char[] label;
													if (hintsLeft > 0) {
														label = getChars(103);
													} else {
														label = null;
													}
													leftLabel = label;
													updateLabels();
													break hint;
												}
											}
										}
									}
									// Reached while a hint is still showing, or when no hint
									// was spent; the shown target is revealed again without
									// lowering hintsLeft.
									if (hasCircledItem() && hintsLeft > 0) {
										circleItem(circledItem, revealMode);
									}
								}
							}
							boolean available;
							if (!canInteract() && isKeyHeld(10)) {
								available = true;
							} else {
								available = false;
							}
							// Blinking of the title changes only when availability flips, and it
							// is stopped when availability is lost.
							if (hintExpanded != available) {
								setHintText(hintText, available);
								hintDirty = true;
								if (!available) {
									markDirty();
								}
							}
							hintExpanded = available;
							// Debug mode: up and down step through every object with wrap-around
							// and show its label in the title bar.
							if (debugObjects) {
								if (anyKeyPressed(leftKeys)) {
									if (++debugIndex >= items.length) {
										debugIndex = 0;
									}
									circleItem(debugIndex, 1);
									showHint(getObjectName(items[debugIndex]).toCharArray(), Graphics.HCENTER | Graphics.VCENTER, false, true, 1);
									markDirty();
									redraw = true;
								}
								if (anyKeyPressed(rightKeys)) {
									if (--debugIndex < 0) {
										debugIndex = items.length - 1;
									}
									circleItem(debugIndex, 1);
									showHint(getObjectName(items[debugIndex]).toCharArray(), Graphics.HCENTER | Graphics.VCENTER, false, true, 1);
									markDirty();
									redraw = true;
								}
							}
							if (debugTexts) {
								if (anyKeyPressed(leftKeys)) {
									// Debug text browsing wraps debugIndex over 0 to 131622.
									if (++debugIndex >= 131623) {
										debugIndex = 0;
									}
									showHint(getChars(0 + debugIndex), Graphics.HCENTER | Graphics.TOP, false, false, 1);
								}
								if (anyKeyPressed(rightKeys)) {
									if (--debugIndex < 0) {
										debugIndex = 131622;
									}
									showHint(getChars(0 + debugIndex), Graphics.HCENTER | Graphics.TOP, false, false, 1);
								}
							}
							// Debug mode: fire raises achievement counters 0 to 20 in turn.
							if (debugAchievements && anyKeyPressed(fireKeys)) {
								if (++debugIndex >= 21) {
									debugIndex = 0;
								}
								advanceAchievement(debugIndex);
							}
							if (anyKeyPressed(fireKeys)) {
								int hit = findItemAt(getCursorRect());
								// Tapping the object that is already hovered counts as neither a
								// find nor a miss.
								if (hit >= 0 && hit != foundItem) {
									setFoundItem(hit);
									showHint(new StringBuffer().append(new String(getChars(117))).append(" ")
											.append(getObjectName(items[hit])).toString(), Graphics.HCENTER | Graphics.VCENTER, true, false, 0);
									wantedListChanged = true;
									circleItem(hit, 1);
									if (!isCellInGroupZero(items[hit])) {
										incrementStreak();
										onSolved();
										if (this.streak >= 3 && !hasAchievement(1)) {
											advanceAchievement(1);
										}
										int bonus;
										// A find scores 5 plus 5 per streak step up to 5: a streak
										// of 3 gives 20 points, while a streak of 6 gets no bonus
										// and gives 5.
										if (this.streak > 0 && this.streak <= 5) {
											bonus = this.streak;
										} else {
											bonus = 0;
										}
										addPoints(5 + 5 * bonus);
									} else {
										// An object in group zero clears all timers, marks the
										// hint as used and adds no points.
										advanceAchievement(20);
										disableOpenAchievements();
										bandDirty = true;
										addPoints(0);
									}
									playTrack(7);
								} else {
									decrementStreak();
									disableAchievement(13);
									if (!hasAchievement(15)) {
										advanceAchievement(15);
									} else {
										advanceAchievement(16);
									}
									// A miss adds a penalty only below a streak of -4: a streak of
									// -7 adds 5000 * 3 = 15000 ms.
									if (!isUntimed() && this.streak + 4 < 0) {
										subtractTime((long) 5000 * Math.abs(this.streak + 4));
										advanceAchievement(14);
									}
									playTrack(8);
								}
							}
							updateCircle(elapsed);
							// list the names of the objects still to be found
							if (!hasFoundItem() && wantedListChanged) {
								String names = "";
								int entry = 0;
								wantedListChanged = false;
								for (; entry < wantedItems.length; entry++) {
									if (items[wantedItems[entry]] >> 24 == 2) {
										if (!isCellInGroupZero(items[wantedItems[entry]])) {
											StringBuffer builder = new StringBuffer().append(names);
											names = builder.append(getObjectName(items[wantedItems[entry]])).append(", ").toString();
										}
									}
								}
								String list;
								if (names.length() >= ", ".length()) {
									list = names.substring(0, names.length() - ", ".length());
								} else {
									list = "";
								}
								showHint(list, Graphics.TOP | Graphics.LEFT, false, false, 0);
							}
							// Outside timed mode, a finished round resets the level's progress
							// when getLevelMode is 0, outside quick play and unless
							// isLevelWon holds; the timed path adds 100 points per
							// getBonusFactor() instead.
							if (isRoundWon() || isOutOfTime()) {
								clearLevelItems();
								if (!isRoundWon()) {
									if (!isLevelWon()) {
										int chapterIndex = this.chapter;
										int level = this.level;
										if (!altMode && getLevelMode(chapterIndex, level) == 0) {
											// a chained level restarts from the first level of its chain
											if (isChained(chapterIndex, level)) {
												pendingPoints = 0;
												while (true) {
													int row;
													if (level > 0) {
														if (isChained(chapterIndex, level - 1)) {
															level--;
															continue;
														}
														row = level;
													} else {
														row = level;
													}
													for (; row < levels[chapterIndex].length && isChained(chapterIndex, row); row++) {
														solvedCounts[chapterIndex][row] = 0;
														levelStatus[chapterIndex][row] = 0;
														markCounts[chapterIndex][row] = 0;
														cellItems[row] = null;
													}
													break;
												}
											} else {
												solvedCounts[chapterIndex][level] = 0;
												levelStatus[chapterIndex][level] = 0;
												markCounts[chapterIndex][level] = 0;
											}
											this.level = level;
											// Progress for the chapter is reset to the duration of
											// the level that play now starts from.
											timeLeft[chapterIndex] = getLevelTime(chapterIndex, level);
											quickPlayFound = 0;
											saveState(-1);
										}
										clearMarkCount();
									}
									setState(3);
								} else {
									setLevelResult(1);
									addPoints(100 * getBonusFactor());
									if (!updateAchievements()) {
										setState(3);
									}
								}
							}
							checkPauseKey();
							break;
						}
						// Runs only while canInteract() holds, in place of the play logic above.
						updateMessageBox(elapsed);
						break;
					case 3:
						// The result screen either continues to screen 3 or, on back, advances the
						// selection and returns to screen 2.
						if (isKeyPressed(21) || isKeyPressed(14) || isLabelTapped(0) || anyKeyPressed(fireKeys)) {
							clearLevelItems();
							setStoryPage(3);
							resetHint();
							randomLocation = -1;
						}
						if (!isKeyPressed(22) && !isLabelTapped(2)) {
							break;
						}
						clearLevelItems();
						resetHint();
						advanceLevel();
						changeSlotValue(2);
						break;
					default:
						break;
					}
					break;
				case 1:
					switch (state) {
					case 0:
						resetRoundState();
						if (getLevelItems() != null && !altMode) {
							refreshItemIds();
						} else {
							pickItems(3, 4);
						}
						// Mode 1 uses half of canvasHeight minus 25 for the viewport: 320 gives
						// 147 << 12 = 602112.
						setView(0, 0, getWidth() << 12, (canvasHeight - 25) / 2 << 12);
						placeCursor(viewWidth >> 1, viewHeight >> 1);
						createBuffer(true);
						// Outside quick play, play starts at state 2, which waits for one confirm
						// before state 1.
						if (!altMode) {
							setState(2);
							leftLabel = getChars(13);
							rightLabel = null;
						} else {
							setState(1);
							setSpotRoundLabels();
						}
						updateLabels();
						resetHint();
						this.streak = 0;
						break;
					case 1:
						layoutMessageBox();
						if (!canInteract()) {
							updateAnimations(elapsed);
							updateCursor(elapsed, 0, 0);
							advanceAchievement(18);
							if (!isUntimed()) {
								tickTimer();
							}
							if (anyKeyPressed(fireKeys)) {
								int hit = findItemAt(getCursorRect());
								if (hit >= 0 && hit != foundItem) {
									incrementStreak();
									setFoundItem(hit);
									circleItem(hit, 1);
									if (!isCellInGroupZero(items[hit])) {
										advanceAchievement(19);
										int bonus;
										if (this.streak > 0 && this.streak <= 5) {
											bonus = this.streak;
										} else {
											bonus = 0;
										}
										addPoints(5 + 5 * bonus);
										if (!altMode) {
											// count the items found in all played levels
											int found = 0;
											for (int chapterIndex = 0; chapterIndex <= this.chapter; chapterIndex++) {
												for (int item = 0; item < levels[chapterIndex].length; item++) {
													if (getLevelMode(chapterIndex, item) == 1) {
														if (chapterIndex == this.chapter && item == this.level) {
															found += markCountAt(chapterIndex, item);
														} else {
															found += requiredAt(chapterIndex, item);
														}
													}
												}
											}
											if (!hasAchievement(6) && found >= 9) {
												advanceAchievement(6);
											}
											if (!hasAchievement(7) && found >= 19) {
												advanceAchievement(7);
											}
										}
									} else {
										advanceAchievement(20);
										disableOpenAchievements();
										addPoints(0);
									}
									playTrack(7);
								} else {
									decrementStreak();
									disableAchievement(13);
									if (!isUntimed() && this.streak + 4 < 0) {
										subtractTime((long) 5000 * Math.abs(this.streak + 4));
										advanceAchievement(14);
									}
									playTrack(8);
								}
							}
							updateCircle(elapsed);
							if (isRoundWon() || isOutOfTime()) {
								finishLevel();
							}
							// The soft key opens a text box with two soft-key labels while play
							// continues underneath.
							if (isKeyPressed(21) || isLabelTapped(0)) {
								addMessage(null, getChars(131624), true);
								leftLabel = getChars(5);
								rightLabel = getChars(6);
								updateLabels();
							}
							checkPauseKey();
							break;
						}
						updateMessageBox(elapsed);
						// Without a selected box, confirming ends the level only after it has
						// settled and is solved; in quick play any nonzero quickPlayResult counts as
						// solved.
						if (!boxOpen) {
							if (!anyKeyPressed(fireKeys) && !isTapped() || !hasNoMessages()) {
								break;
							}
							boolean solved;
							if (altMode) {
								if (quickPlayResult == 0) {
									solved = false;
								} else {
									solved = true;
								}
							} else {
								solved = isLevelOver(this.chapter, this.level);
							}
							if (solved) {
								finishLevel();
							}
							break;
						}
						if (!isKeyPressed(21) && !isLabelTapped(0)) {
							break;
						}
						finishLevel();
						break;
					case 2:
						if (!anyKeyPressed(fireKeys) && !isKeyPressed(21) && !isLabelTapped(0)) {
							break;
						}
						setState(1);
						setSpotRoundLabels();
						updateLabels();
						break;
					case 3:
						if (isKeyPressed(21) || isKeyPressed(14) || isLabelTapped(0) || anyKeyPressed(fireKeys)) {
							clearLevelItems();
							setStoryPage(3);
							randomLocation = -1;
						}
						if (!isKeyPressed(22) && !isLabelTapped(2)) {
							break;
						}
						clearLevelItems();
						resetHint();
						advanceLevel();
						randomLocation = -1;
						changeSlotValue(2);
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				break;
			case 4:
				// Confirm banks the pending points and moves to screen 5; back returns to
				// screen 2.
				if (isKeyPressed(21) || anyKeyPressed(fireKeys) || isLabelTapped(0)) {
					commitPoints();
					setStoryPage(5);
				}
				if (!isKeyPressed(22) && !isLabelTapped(2)) {
					break;
				}
				changeSlotValue(2);
				break;
			case 5:
				// Waits while busy unless the soft key skips ahead, then moves to level 0 of the
				// next chapter until every chapter is complete.
				if (isAutoScrolling() && !isKeyPressed(21) && !isLabelTapped(0)) {
					break;
				}
				if (!allLevelsComplete()) {
					setChapter(this.chapter + 1);
					this.level = 0;
					playTrack(2);
					startChapter();
					break;
				}
				setStoryPage(6);
				break;
			case 6: {
				if (!isKeyPressed(21) && !isKeyPressed(14) && !isLabelTapped(0)) {
					break;
				}
				setStoryPage(7);
				changeSlotValue(2);
				commitPoints();
				if (!isUntimed()) {
					char[] name = this.playerName;
					int score = this.totalScore;
					// A missing or empty player name is stored as "DEFAULT".
					if (name == null || name.length == 0) {
						name = "DEFAULT".toCharArray();
					}
					// insert the score into the high-score table
					int rank = -1;
					int place = 0;
					int[] scores = this.highScores;
					// Finds the first score that is strictly lower and shifts later entries down
					// by one, dropping the last. With [500, 300, 100], a score of 400 gives [500,
					// 400, 300] at rank 1, and 300 lands at rank 2 because ties stay below
					// existing entries.
					while (place < scores.length) {
						if (score <= scores[place]) {
							place++;
							continue;
						}
						rank = place;
						char[][] names = this.highScoreNames;
						System.arraycopy(names, place, names, place + 1, names.length - place - 1);
						System.arraycopy(scores, place, scores, place + 1, scores.length - place - 1);
						names[place] = name;
						scores[place] = score;
						break;
					}
					// Stays -1 when the score is too low to enter the table, and the table is
					// saved only when it changed.
					newScoreRank = rank;
					if (newScoreRank != -1) {
						saveState(-1);
					}
				}
				storyComplete = true;
				updateAchievements();
				saveState(-1);
				break;
			}
			default:
				break;
			}
			// A command left pending is dropped after every frame of this screen.
			choiceIndex = -1;
			// Every sub-state except the level list drops the cached back buffer and asks for a
			// full redraw each frame.
			if (subState != 1) {
				listImage = null;
				redrawList = true;
			}
			break;
		}
		case 8:
			// After the transition, fire or a click shows the next page while one remains and then
			// moves to screen 7; before that the menu is updated and painted.
			if (getLoadProgress() == -4096) {
				if (!anyKeyPressed(fireKeys) && !isTapped()) {
					break;
				}
				if (isDone()) {
					pushScreen(6);
					return;
				}
				changeSlotValue(7);
				return;
			}
			updatePlayLabels();
			updateLabels();
			return;
		case 11:
		case 12:
			if (getLoadProgress() == -4096) {
				changeSlotValue(7);
				return;
			}
			break;
		default:
			break;
		}
	}

    // ═════════════════════════════════════════════════════════════
    //  渲染 — 根据 state/counter 绘制当前画面
    // ═════════════════════════════════════════════════════════════
    public final synchronized void paint(Graphics g) {
        if (!paused) {
            switch (getScreen()) {
                case 4:
                case 6:
                    // The menu is drawn first. getLinkedSprite runs only while debugObjects is
                    // false. Labels go on top last so nothing covers them.
                    drawElement(menuLayout, 0, g);
                    if (!debugObjects) SpriteFont.getLinkedSprite(menuLayout, 0);
                    drawLabels(g);
                    break;

                case 7:
                    switch (storyPage) {
                        case 1:
                            // The first pass only creates the buffer and shows nothing from it.
                            // Every later pass shows what the previous pass drew.
                            if (listImage == null) {
                                listImage = Image.createImage(canvasWidth, canvasHeight);
                            } else {
                                g.drawImage(listImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            }
                            {
                                Graphics bg = listImage.getGraphics();
                                // Outside quick play, baseWidth is the level in the current
                                // chapter. In quick play, both come from the quick-play entry
                                // baseWidth.
                                int shownLevel = !altMode ? baseWidth : getEntryLevel(baseWidth);
                                int shownChapter        = !altMode ? chapter : getEntryChapter(baseWidth);
                                // The width of one 'a' serves as the spacing unit charW for the
                                // layout below.
                                int charW = font.measureText(new char[]{'a'}, 0, 1);
                                String text;

                                if (redrawList) paintBackground(bg);

                                // Height of the bottom text block: three rows at font height minus
                                // 2, plus charW. For example, font height 14 and charW 6 give
                                // 12*3+6 = 42.
                                int lineH = (font.getGlyphHeight() - 2) * 3 + charW;
                                if (redrawList) {
                                    // The first line starts lineH plus half an ascent above the
                                    // bottom edge, so all three rows fit under it.
                                    int ly = canvasHeight - font.getLineHeight() / 2 - lineH;
                                    if (!altMode) {
                                        if (!isLevelOver(shownChapter, shownLevel)) {
                                            // Shows how many are still needed. For example, a
                                            // required count of 5 with 3 collected prints 2.
                                            text = new String(getChars(131259)) + " "
                                                 + (levels[shownChapter][shownLevel][2] - markCounts[shownChapter][shownLevel]);
                                            font.drawString(bg, text, canvasWidth / 2, ly, Graphics.HCENTER | Graphics.VCENTER);
                                            ly += font.getGlyphHeight() - 2;
                                            // The time line is skipped in full-screen mode, but ly
                                            // still advances. The third line therefore keeps the
                                            // same position either way.
                                            if (!isUntimed()) {
                                                text = new String(getChars(131261)) + formatTime(timeLeft[shownChapter]);
                                                font.drawString(bg, text, canvasWidth / 2, ly, Graphics.HCENTER | Graphics.VCENTER);
                                            }
                                            ly += font.getGlyphHeight() - 2;
                                            int stats = 0;
                                            StringBuffer sb = new StringBuffer()
                                                .append(new String(getChars(131262))).append(" ");
                                            // stats sums field 3 over every slot that is valid and
                                            // not marked. The slot loop below uses the same
                                            // filter.
                                            for (int k = 0; k < levels[shownChapter].length; k++) {
                                                if (!isLevelMarked(shownChapter, k) && isChained(shownChapter, k)) {
                                                    stats += levels[shownChapter][k][3];
                                                }
                                            }
                                            int inventory = 0;
                                            for (int k = 0; k < levels[shownChapter].length; k++) {
                                                if (isChained(shownChapter, k) && !isLevelMarked(shownChapter, k)) {
                                                    // For each counted slot, a solved and known cell
                                                    // contributes its tile type, and any other
                                                    // contributes its map byte. The printed value is
                                                    // stats minus this sum. For example, 10 and 7 give
                                                    // 3.
                                                    inventory += (isLevelOver(shownChapter, k) && !isLevelFailed(shownChapter, k))
                                                               ? requiredAt(shownChapter, k) : markCountAt(shownChapter, k);
                                                }
                                            }
                                            text = sb.append(stats - inventory).toString();
                                            font.drawString(bg, text, canvasWidth / 2, ly, Graphics.HCENTER | Graphics.VCENTER);
                                        } else {
                                            font.drawString(bg, new String(getChars(131260)),
                                                canvasWidth / 2, ly, Graphics.HCENTER | Graphics.VCENTER);
                                        }
                                    } else {
                                        // In quick play the wrapped text is message 34 or 35,
                                        // depending on whether getEntryLocation(0) is zero.
                                        int msgId = (getEntryLocation(0) == 0) ? 34 : 35;
                                        new String(getChars(msgId));
                                        drawWrapped(bg, font, getChars(msgId),
                                                canvasWidth, canvasWidth / 2, ly, 0, Graphics.HCENTER | Graphics.TOP);
                                    }
                                }

                                int midY = lineH + font.getLineHeight() / 2;
                                // rowY is the top of the bottom text block. The entry and title
                                // must fit above it.
                                int rowY = canvasHeight - midY;
                                drawHeaderBar(bg, -1, null, false, true);
                                // This first call passes y -1 and true, and its return value is
                                // used as the entry height ih. The same entry is then laid out for
                                // real at drawY.
                                int ih = drawLevelCard(bg, g,
                                        locationSprites[levels[shownChapter][shownLevel][0]], -1,
                                        shownChapter, shownLevel, charW, true, false);
                                int drawY;
                                int titleY;
                                // If the entry does not fit under a 20-pixel title band, the title
                                // goes to 0 and the entry sits directly on the text block.
                                // Otherwise both are centred. For example, rowY 200, charW 6 and
                                // ih 100 give titleY (200-20-6-100)/2 = 37 and drawY 37+26 = 63.
                                if (rowY - 20 - ih <= 0) {
                                    drawY = rowY - ih;
                                    titleY = 0;
                                } else {
                                    titleY = (rowY - 20 - charW - ih) / 2;
                                    drawY = titleY + 20 + charW;
                                }
                                drawLevelCard(bg, g,
                                        locationSprites[levels[shownChapter][shownLevel][0]], drawY,
                                        shownChapter, shownLevel, charW, false, false);

                                if (redrawList) {
                                    if (!altMode)
                                        text = new String(getChars(shownChapter + 85));
                                    else
                                        text = new String(getChars(33));
                                    drawHeaderBar(bg, titleY, text, false, false);
                                }
                                // After this, later paints skip the background and text. Because
                                // they draw into the same buffer, the earlier text stays
                                // underneath the redrawn entry.
                                redrawList = false;
                            }
                            break;

                        case 0:
                            // Menu titled with chapter message 85+chapter, with the chapter's
                            // chapterTexts entry 0 as its body.
                            drawTextPage(g, 85 + chapter, chapterTexts[chapter][0]);
                            break;

                        case 2:
                            // getCurrentMode() selects the scene layout, and state then selects the
                            // view within it.
                            switch (getCurrentMode()) {
                                case 0:
                                    switch (state) {
                                        case 1:
                                            paintScene(g, 0, 21, 2);
                                            paintStatusBar(g, true, true);
                                            // When expanded, the hint gets a full-width title band
                                            // hintHeight+4 high. Otherwise it is confined to a
                                            // strip starting at x 23, y 2, 17 pixels high.
                                            if (hintDirty) {
                                                if (hintExpanded) {
                                                    int w = canvasWidth;
                                                    int h = hintHeight + 4;
                                                    paintTitleBar(g, false, h, 21);
                                                    g.setClip(0, 0, w, h);
                                                    int saved = hintAnchor;
                                                    hintAnchor = Graphics.HCENTER | Graphics.VCENTER;
                                                    drawHint(g, 0, 0, w, hintHeight);
                                                    hintAnchor = saved;
                                                } else {
                                                    paintTitleBar(g, true, 21, 21);
                                                    int w = canvasWidth - 23 - 2;
                                                    g.setClip(23, 2, w, 17);
                                                    drawHint(g, 23, 2, w, 17);
                                                }
                                            }
                                            // Clipping persists on the Graphics, so it must be
                                            // reset to the full screen before the message box or
                                            // that box would be clipped to the hint area.
                                            g.setClip(0, 0, canvasWidth, canvasHeight);
                                            paintMessageBox(g);
                                            clearDirtyRect();
                                            break;

                                        case 3:
                                            drawSummary(g, isLevelWon(), 0);
                                            break;
                                    }
                                    break;

                                case 1:
                                    switch (state) {
                                        case 1:
                                            paintScene(g, 0, 0, 3);
                                            // For example, viewHeight 409600 >> 12 = 100, so y is
                                            // 110. The band then fills rows 100 to 109, with
                                            // one-pixel lines at both edges.
                                            int y = viewHeight >> 12;
                                            y += 10;
                                            if (bandDirty) {
                                                g.setColor(14871277);
                                                g.fillRect(0, y - 10, canvasWidth, 10);
                                                g.setColor(10526880);
                                                g.fillRect(0, y - 10, canvasWidth, 1);
                                                g.fillRect(0, y - 1, canvasWidth, 1);
                                            }
                                            paintScene(g, 0, y, 4);
                                            paintStatusBar(g, true, false);
                                            paintMessageBox(g);
                                            clearDirtyRect();
                                            break;

                                        case 2: {
                                            // Finds the first slot in the zone that is not marked
                                            // and has flag 1 or 2. If none exists, nothing is
                                            // drawn for this state.
                                            int firstUnsolved = -1;
                                            for (int i = 0; i < levels[chapter].length; i++) {
                                                if (!isLevelMarked(chapter, i)
                                                  && (getLevelMode(chapter, i) == 1
                                                      || getLevelMode(chapter, i) == 2)) {
                                                    firstUnsolved = i;
                                                    break;
                                                }
                                            }
                                            if (firstUnsolved != -1) {
                                                // Entry 3 of chapterTexts is used when that slot is
                                                // the current level, and entry 4 otherwise. In
                                                // quick play, a flag of 1 on that slot replaces the
                                                // id with 131267.
                                                int actualIdx = firstUnsolved == level ? 3 : 4;
                                                int msgId = (altMode && getLevelMode(chapter, firstUnsolved) == 1)
                                                        ? 131267 : chapterTexts[chapter][actualIdx];
                                                drawTextPage(g, 35, msgId);
                                            }
                                            break;
                                        }
                                        case 3:
                                            drawSummary(g, isLevelWon(), 1);
                                            break;
                                    }
                                    break;
                            }
                            break;

                        case 4: {
                            // Results screen. Rows are aligned to multiples of the font height so
                            // text lines sit on a common grid.
                            g.setClip(0, 0, canvasWidth, canvasHeight);
                            int fontH = font.getGlyphHeight();
                            int width  = canvasWidth;
                            int left  = 0;
                            int spacing  = fontH - font.getGlyphHeight();
                            int centerX  = left + width / 2;
                            paintBackground(g);
                            drawHeaderBar(g, -1, null, false, true);
                            drawHeaderBar(g, 10, new String(getChars(110)), false, false);
                            int y0  = fontH + 30 + fontH;
                            // y1 is snapped down to a row boundary. It is moved up one row at a
                            // time only while it lies below minY, six rows above the bottom info
                            // line.
                            int y1  = y0 - (y0 % fontH);
                            int botBound = canvasHeight - (fontH * 2);
                            // For example, canvasHeight 320 and row height 15 give botBound 290,
                            // remainder 5, and a bottom info line at 285.
                            int bottomLineY  = botBound - (botBound % fontH - (fontH - font.getGlyphHeight()) / 2);
                            int minY = bottomLineY - fontH * 6;
                            while (y1 > minY) y1 -= fontH;
                            char[][] wrapped = splitText(font, getChars(131266), width);
                            drawTextLines(g, wrapped, 0, wrapped.length, font, centerX, y1, spacing, Graphics.HCENTER | Graphics.TOP);
                            int infoY = bottomLineY;
                            String text;
                            char[] chars;
                            // In full-screen mode the two score lines are omitted, and the lines
                            // below move down into their place.
                            if (!isUntimed()) {
                                text = new StringBuffer()
                                        .append(new String(getChars(112)))
                                        .append(" ")
                                        .append(totalScore + pendingPoints).toString();
                                chars = text.toCharArray();
                                font.drawChars(g, chars, 0, chars.length, centerX, infoY, Graphics.HCENTER | Graphics.TOP);
                                text = new StringBuffer()
                                        .append(new String(getChars(111)))
                                        .append(" ")
                                        .append(pendingPoints).toString();
                                chars = text.toCharArray();
                                font.drawChars(g, chars, 0, chars.length, centerX, infoY - fontH, Graphics.HCENTER | Graphics.TOP);
                                infoY -= fontH * 2;
                            }
                            int rate;
                            if (getCurrentMode() == 1 && isLevelWon()) {
                                // For example, 7 placed gives 7/3 = 2. In phase 1 with the
                                // selected cell being one, it gives 3.
                                rate = 1 + sumSolvedCounts() / 3;
                            } else {
                                rate = sumSolvedCounts() / 3;
                            }
                            text = new StringBuffer()
                                    .append(new String(getChars(113)))
                                    .append(" ")
                                    .append(rate).toString();
                            chars = text.toCharArray();
                            font.drawChars(g, chars, 0, chars.length, centerX, infoY, Graphics.HCENTER | Graphics.TOP);
                            text = new StringBuffer()
                                    .append(new String(getChars(114)))
                                    .append(" ")
                                    .append(hintsLeft).toString();
                            chars = text.toCharArray();
                            font.drawChars(g, chars, 0, chars.length, centerX, infoY - fontH, Graphics.HCENTER | Graphics.TOP);
                            infoY -= fontH * 2;
                            if (!isUntimed()) {
                                StringBuffer sb = new StringBuffer()
                                        .append(new String(getChars(115)))
                                        .append(" ");
                                int totalTime = 0;
                                // Sums field 6 times 60000 over slots with flag 0 or 1. The
                                // printed value is this total minus the chapter's timeLeft.
                                for (int j = 0; j < levels[chapter].length; j++) {
                                    if (getLevelMode(chapter, j) == 0
                                            || getLevelMode(chapter, j) == 1) {
                                        totalTime += levels[chapter][j][6] * 60000;
                                    }
                                }
                                text = sb.append(formatTime(totalTime - timeLeft[chapter])).toString();
                                chars = text.toCharArray();
                                font.drawChars(g, chars, 0, chars.length, centerX, infoY, Graphics.HCENTER | Graphics.TOP);
                                infoY -= fontH;
                            }
                            StringBuffer sb = new StringBuffer()
                                    .append(new String(getChars(116)))
                                    .append(" ");
                            int inventoryTotal = 0;
                            // Only flag-0, unmarked slots count here. Each adds its tile type if
                            // solved and known, otherwise its map byte.
                            for (int j = 0; j < levels[chapter].length; j++) {
                                if (getLevelMode(chapter, j) == 0
                                        && !isLevelMarked(chapter, j)) {
                                    inventoryTotal += (isLevelOver(chapter, j)
                                            && !isLevelFailed(chapter, j))
                                            ? requiredAt(chapter, j)
                                            : markCountAt(chapter, j);
                                }
                            }
                            text = sb.append(inventoryTotal).toString();
                            chars = text.toCharArray();
                            font.drawChars(g, chars, 0, chars.length, centerX, infoY, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }

                        case 5:
                            // The bonus menu appears only when hasSecondCell() holds; otherwise the
                            // subscreen draws nothing before the labels.
                            if (hasSecondCell()) {
                                int msgId = chapterTexts[chapter][1];
                                drawTextPage(g, 85 + chapter, msgId);
                            }
                            break;

                        case 6:
                            drawTextPage(g, 85 + chapter, 102);
                            break;
                    }
                    // Labels are drawn after every story page of screen 7, on top of whatever it
                    // produced.
                    drawLabels(g);
                    break;

                // ---------- 进度画面 ----------
                case 1:
                case 2:
                case 3:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    // Screen 1 gets a white screen with the optional icon centred. The other
                    // loading screens reset the clip and fill with one flat colour.
                    if (getScreen() == 1) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, canvasWidth, canvasHeight);
                        if (iconImage != null) {
                            g.drawImage(iconImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    } else {
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                        g.setColor(14609644);
                        g.fillRect(0, 0, canvasWidth, canvasHeight);
                    }

                    // 12 位定点数：4096 即 1.0
                    int scale = getLoadProgress();
                    // A scale of -4096 marks the waiting case. Screen 8 draws its progress even
                    // then.
                    if (scale != -4096 || getScreen() == 8) {
                        // s100 is ten times the screen height, so ly is 85% of it. For example,
                        // height 320 gives s100 3200 and ly 272.
                        int s100 = canvasHeight * 1000 / 100;
                        int ly = 85 * s100 / 1000;

                        // The heading from text 0 sits one font height above ly. It is drawn
                        // only off screen 1, only when text 0 exists, and on screen 8 only when
                        // not waiting.
                        if (getScreen() != 1 && hasTextBank(0)
                                && ((getScreen() != 8
                                     || (getScreen() == 8 && scale != -4096)))) {
                            char[] chars = getText(0);
                            g.setColor(0);
                            font.drawChars(g, chars, 0, chars.length,
                                    canvasWidth / 2 - font.measureText(chars, 0, chars.length) / 2,
                                    ly - font.getGlyphHeight(), Graphics.TOP | Graphics.LEFT);
                        }

                        if (getScreen() != 1) {
                            int maxW = getWidth();
                            int dotY = ly + 2;

                            if (scale == -4096) {
                                // Visible during the first 500 ms of each second, so the message
                                // blinks.
                                if (System.currentTimeMillis() % 1000 < 500) {
                                    char[][] msgLines = splitText(font,
                                            formatText(getText(1), messageCaptions),
                                            maxW);
                                    // Places the last wrapped line just above ly. For example, 2
                                    // lines at height 14 give 2*12+2 = 26, so msgY is ly-26.
                                    int msgY = ly - (msgLines.length
                                            * (font.getGlyphHeight() - 2)
                                            - -2);
                                    drawTextLines(g, msgLines, 0, msgLines.length, font,
                                            0 + (maxW / 2), msgY, -2, Graphics.HCENTER | Graphics.TOP);
                                }
                                // After the waiting message, scale is forced to 1.0 so every dot
                                // below draws in the lit colour.
                                scale = 4096;
                            }

                            // Eight 6-pixel dots spaced 9 apart span 7*9+6 = 69 pixels, so this
                            // centres the row.
                            int dotX = (canvasWidth - 69) / 2;
                            int dot = 0;
                            while (dot < 8) {
                                // 32768 is 8.0 in the 12-bit format, so the shifted product gives
                                // the lit position. For example, scale 2048 gives 4, lighting dots
                                // 0 through 4.
                                if (fixedMul(32768, scale) >> 12 >= dot) {
                                    g.setColor(9437184);
                                } else {
                                    g.setColor(9474192);
                                }
                                dot++;
                                g.fillArc(dotX, dotY, 6, 6, 0, 360);
                                dotX += 9;
                            }

                            // Optional detail text, centred in the area above the heading.
                            if (loadingTip != null) {
                                drawWrapped(g, font, loadingTip, maxW,
                                        canvasWidth / 2,
                                        (ly - font.getGlyphHeight() * 2) / 2,
                                        -2, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        } else {
                            // Screen 1 uses a bar instead of dots. It starts at 15% of the width,
                            // spans 70% and is 4% of the height tall. For example, width 240 gives
                            // barX 36 and barW 168, and height 320 gives barH 12.
                            int sw100 = canvasWidth * 1000 / 100;
                            int barX = 15 * sw100 / 1000;
                            g.setColor(0);
                            int barH = (s100 << 2) / 1000;
                            int barW = 70 * sw100 / 1000;
                            int barY = ly + 1;
                            g.drawRect(barX, barY, barW, barH);
                            g.setColor(11206665);
                            // The fill width is the inner width scaled by scale. For example, an
                            // inner width of 165 at scale 2048 fills 82 pixels.
                            g.fillRect(barX + 2, barY + 2,
                                    fixedMul((barW - 3) << 12, scale) >> 12,
                                    barH - 3);
                        }
                    }
                    break;
            }

            if (debugReadout[0] != null || (debugReadout[2] != null && largeFont != null)) {
                g.setClip(0, 0, canvasWidth, canvasHeight);
                int yAcc = 0;
                int lineH = largeFont.getGlyphHeight() + 1;
                for (int ln = 0; ln < 3; ln++) {
                    char[] line = debugReadout[ln];
                    if (line != null) {
                        int w = largeFont.measureText(line, 0, line.length);
                        g.setColor(16711935);
                        // Each line gets a backing rectangle as wide as its measured text before
                        // the black text is drawn, so it stays readable over any view.
                        g.fillRect(0, yAcc, w, lineH);
                        g.setColor(0);
                        largeFont.drawChars(g, line, 0, line.length, 0, yAcc, Graphics.TOP | Graphics.LEFT);
                    }
                    yAcc += lineH;
                }
            }
        } else {
            // ---------- 暂停画面 ----------
            Font retroFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Font saved     = g.getFont();

            g.setFont(retroFont);
            String[] instructions = {
                "Press 5 to Continue",
                "Appuie sur 5 pour continuer",
                "Premi 5 per continuare",
                "Dr\u00fccke 5 zum Fortfahren",
                "Pulsa 5 para continuar"
            };

            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);

            int y = getHeight() / (g.getFont().getHeight() * instructions.length)
                    + (g.getFont().getHeight() << 1);
            for (int i = 0; i < instructions.length; i++) {
                g.drawString(instructions[i],
                        (getWidth() >> 1)
                        - (g.getFont().stringWidth(instructions[1]) >> 1),
                        y, Graphics.TOP | Graphics.LEFT);
                // The line step uses the default font's height plus 5, not the height of the font
                // set above.
                y += 5 + Font.getDefaultFont().getHeight();
            }
            // The Graphics keeps whatever font was last set, so the caller's font is put back.
            g.setFont(saved);
        }
    }

    /**
     * Draws the summary view. The title 105 is shown unless the icon is enabled with action 2.
     * With the icon enabled, actions 0 and 1 show wrapped text plus bottom lines, and any other
     * action shows nothing more. Without the icon, only wrapped text 108 is shown.
     */
    protected final void drawSummary(Graphics g, boolean iconEnabled, int actionType) {
        paintBackground(g);
        drawHeaderBar(g, -1, null, false, true);
        if (!iconEnabled || actionType != 2) {
            drawHeaderBar(g, 10, new String(getChars(105)), false, false);
        }
        int rowHeight = font.getGlyphHeight();
        int width = canvasWidth;
        if (iconEnabled) {
            switch (actionType) {
                case 0:
                case 1:
                    drawWrapped(g, font, getChars(131264), width,
                            0 + width / 2, canvasHeight / 2 + font.getGlyphHeight() / 2,
                            rowHeight - font.getGlyphHeight(), Graphics.HCENTER | Graphics.VCENTER);
                    // Aligns the bottom line two rows above the last full row. For example, height
                    // 320 and row 15 give 320-5-30 = 285.
                    int baseY = canvasHeight - (canvasHeight % rowHeight) - rowHeight * 2
                            + (rowHeight - font.getGlyphHeight()) / 2;
                    String text;
                    if (actionType == 0) {
                        text = new StringBuffer()
                            .append(new String(getChars(109)))
                            .append(" ")
                            .append(!altMode
                                ? solvedCounts[chapter][level]
                                : quickPlayFound)
                            .toString();
                        char[] chars = text.toCharArray();
                        font.drawChars(g, chars, 0, chars.length, 0 + width / 2, baseY, Graphics.HCENTER | Graphics.TOP);
                    }
                    // The time line sits one row above baseY and is left out in full-screen mode.
                    // Action 1 shows only this line.
                    if (!isUntimed()) {
                        text = new StringBuffer()
                            .append(new String(getChars(131261)))
                            .append(" ")
                            .append(formatTime(getTimeLeft()))
                            .toString();
                        char[] tchars = text.toCharArray();
                        font.drawChars(g, tchars, 0, tchars.length,
                                0 + width / 2, baseY - rowHeight, Graphics.HCENTER | Graphics.TOP);
                    }
                    break;

                default:
                    break;
            }
        } else {
            drawWrapped(g, font, getChars(108), width, 0 + width / 2,
                    canvasHeight / 2, rowHeight - font.getGlyphHeight(), Graphics.HCENTER | Graphics.TOP);
        }
    }

    // Drawing methods

    protected final void paintStatusBar(Graphics g, boolean highlight, boolean showScore)
    {
        boolean cellDisabled;
        g.setColor(14871277);
        g.fillRect(0, canvasHeight - 15, canvasWidth, 15);

        g.setColor(10526880);
        g.fillRect(0, canvasHeight - 15, canvasWidth, 1);

        if (!isUntimed())
        {
            if (altMode)
            {
                cellDisabled = baseWidth == -1;
            }
            else
            {
                cellDisabled = isLevelFailed(chapter, level);
            }

            if (!cellDisabled)
            {
                int sepWidth = font.measureText(new char[]{':'}, 0, 1) + 1;
                font.drawChars(g, new char[]{':'}, 0, 1, canvasWidth / 2, canvasHeight, Graphics.HCENTER | Graphics.BOTTOM);

                int elapsedMin = getTimeLeft() / 60000;
                int elapsedSec = getSeconds(getTimeLeft());

                font.drawString(g, new StringBuffer().append("").append(elapsedMin).toString(), canvasWidth / 2 - (sepWidth / 2 + 1), canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);
                font.drawString(g, twoDigits(elapsedSec), canvasWidth / 2 + (sepWidth / 2 + 1), canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        if (showScore && dirty)
        {
            int baseY = canvasHeight;
            int chW = font.measureText(getChars(18), 0, 1) / 2;
            int startX;

            if (isUntimed())
            {
                char[] cross = getChars(103);
                startX = font.measureText(cross, 0, cross.length);
                startX = startX + (chW << 1);
            }
            else
            {
                startX = (canvasWidth + chW) / 2 + (chW << 1);
            }

            int curX = startX;
            int textY = baseY - 7;
            boolean fits = rightLabelLayout[3] >= curX + hintsLeft * chW;

            if (!fits)
            {
                String digits = new StringBuffer().append(hintsLeft).append("").toString();
                char[] numChars = digits.toCharArray();
                font.drawChars(g, numChars, 0, numChars.length, curX, textY - font.getGlyphHeight() / 2, Graphics.TOP | Graphics.LEFT);
                font.measureText(numChars, 0, numChars.length);
            }
        }

        if (hintsLeft > 0 && showScore)
        {
            String scoreText = new StringBuffer().append("").append(hintsLeft).toString();

            int cx = canvasWidth - 40 + 3;
            int cy = canvasHeight - font.getGlyphHeight() - 3;

            if (hintsLeft > 1)
            {
                font.drawChars(g, scoreText.toCharArray(), 0, scoreText.length(), cx, cy, Graphics.TOP | Graphics.LEFT);
                cx = cx - 8;
            }

            cy = cy + 4;

            // Draw a small diagonal arrow glyph
            g.setColor(0);
            g.drawLine(cx, cy, cx + 2, cy);
            g.drawLine(cx, cy, cx, cy + 2);
            g.drawLine(cx + 1, cy + 1, cx + 5, cy + 5);
            g.drawLine(cx + 5, cy + 5, cx + 7, cy + 5);
            g.drawLine(cx + 5, cy + 5, cx + 5, cy + 7);
        }

        int fontMetricsDiff = (font.getGlyphHeight() - font.getLineHeight()) / 2;
        int statusH = 15;
        int statusX = (canvasWidth - statusH) / 3 + 5;
        int statusY = canvasHeight - (statusH - (font.getGlyphHeight() - fontMetricsDiff)) / 2 + 1;

        String label = new StringBuffer().append(getMarkCount()).append("/").append(getRequired()).toString();
        font.drawString(g, label, statusX, statusY, Graphics.HCENTER | Graphics.BOTTOM);
    }

    private void paintTitleBar(Graphics g, boolean highlight, int barH, int barW)
    {
        g.setClip(0, 0, canvasWidth, barH);

        g.setColor(14871277);
        g.fillRect(0, 0, canvasWidth, barH);

        g.setColor(10526880);
        g.fillRect(0, 0, canvasWidth, 2);
        g.fillRect(0, barH - 2, canvasWidth, 2);
        g.fillRect(0, 0, 2, barH);

        if (highlight)
        {
            g.fillRect(barH - 1, 0, 2, barH);
        }

        g.fillRect(canvasWidth - 2, 0, 2, barH);

        if (highlight)
        {
            String label = new StringBuffer().append("").append(getRequired() - getMarkCount()).toString();
            font.drawString(g, label, 10, barH / 2 + font.getGlyphHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    private int drawLevelCard(Graphics g, Graphics g2, SpriteFont icon, int y, int col, int row, int padding, boolean justMeasure, boolean drawIcon)
    {
        int itemH = 0;
        int labelIdx = levels[col][row][0];
        int labelCharIdx = locationNameIds[labelIdx];
        int iconHeight = 0;

        if (icon != null)
        {
            iconHeight = icon.getImageHeight();
        }

        int iconWidth = 0;

        if (icon != null)
        {
            iconWidth = icon.getImageWidth();
        }

        char[] labelChars = getChars(labelCharIdx);
        int boxW = iconWidth + padding * 2 + 4 + padding;

        // Without an icon the text wraps to the screen width
        if (iconWidth == 0)
        {
            iconWidth = canvasWidth;
        }

        char[][] lines = splitText(this.font, labelChars, iconWidth + padding + padding);
        int boxH = padding * 2 + iconHeight + 4 + (font.getGlyphHeight() - 2);
        itemH = boxH;

        if (!justMeasure)
        {
            int boxX = (canvasWidth - boxW) / 2;

            if (redrawList || (storyMode == 2 && state == 3))
            {
                g.setColor(16777215);
                g.fillRect(boxX, y, boxW, boxH);

                g.setColor(9211791);
                g.fillRect(boxX, y, 2, boxH - 2);
                g.fillRect(boxX + boxW - 2, y, 2, boxH - 2);
                g.fillRect(boxX, y, boxW, 2);
                g.fillRect(boxX, y + boxH - 2, boxW, 2);

                if (icon != null)
                {
                    int iconX = (canvasWidth - icon.getImageWidth()) / 2;
                    icon.drawImage(g, iconX, y + padding + 2);
                }

                int textY = y + iconHeight + (boxH - iconHeight) / 2 - lines.length * (font.getGlyphHeight() - 4) / 2;
                drawTextLines(g, lines, 0, lines.length, font, canvasWidth / 2, textY, -4, Graphics.HCENTER | Graphics.TOP);
            }

            int arrowY = y + padding + 2;

            font.drawChars(g2, getChars(9), 0, 1, (canvasWidth - boxW) / 2 - padding, arrowY + boxH / 2, Graphics.TOP | Graphics.RIGHT);

            char[] arrowRight = {'\u2192'};
            font.drawChars(g2, arrowRight, 0, 1, (canvasWidth + boxW) / 2 + padding, arrowY + boxH / 2, Graphics.TOP | Graphics.LEFT);
        }

        return itemH;
    }


    public static void drawWidget(short[] layout, int scriptIdx, Graphics g, int totalWidth, int totalHeight)
    {
        int startX = 0;
        int elementType = layout[scriptIdx + 1];
        SpriteFont.paintObject(layout, scriptIdx, g, totalWidth, totalHeight);

        int alignFlags = layout[scriptIdx + 26] & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER);

        if (alignFlags != Graphics.LEFT)
        {
            startX = totalWidth;

            if (alignFlags == Graphics.HCENTER)
            {
                startX /= 2;
            }
        }

        int leftX = startX;
        int startY = 0;

        alignFlags = layout[scriptIdx + 26] & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER);

        if (alignFlags != Graphics.TOP)
        {
            startY = totalHeight;

            if (alignFlags == Graphics.VCENTER)
            {
                startY /= 2;
            }
        }

        g.setColor(SpriteFont.getColor(layout, scriptIdx, 2));
        SpriteFont font = layoutFont(layout, scriptIdx);
        int lineSpacing = layout[scriptIdx + 27];
        char[][] lines = layoutLines(layout, scriptIdx);

        int firstLineIdx = 0;
        int lastLineIdx = lines.length;

        if (SpriteFont.isScrollable(layout, scriptIdx))
        {
            firstLineIdx = layout[scriptIdx + 16];
            lastLineIdx = layout[scriptIdx + 17];
        }

        SpriteFont arrowFont;

        if (SpriteFont.getLinkedSprite(layout, scriptIdx) == null)
        {
            arrowFont = null;
        }
        else
        {
            arrowFont = SpriteFont.getLinkedSprite(layout, scriptIdx).getParent();
        }

        int textMaxWidth = maxWidth(lines, font);
        int arrowH;

        if (arrowFont == null)
        {
            arrowH = 15;
        }
        else
        {
            arrowH = arrowFont.getFrameHeight(-1);
        }

        if (SpriteFont.isScrollable(layout, scriptIdx))
        {
            g.translate(0, arrowH);
        }

        // Display mode 3 draws the text inside a framed popup
        if (entryState == 3)
        {
            g.translate(0, -10);

            int popupW = maxWidth(lines, font) + font.measureText(new char[]{'a'}, 0, 1);
            int popupH = lines.length * font.getGlyphHeight();

            alignFlags = layout[scriptIdx + 26] & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER);

            if (alignFlags != Graphics.BOTTOM)
            {
                if (alignFlags == Graphics.VCENTER)
                {
                    startY -= popupH / 2;
                }
            }
            else
            {
                startY -= popupH;
            }

            if (arrowFont != null)
            {
                g.setColor(16777215);
                g.fillRect(startX - popupW / 2, startY, popupW, popupH);

                int endY = startY + popupH - arrowFont.getFrameHeight(-1) / 2;
                int py = startY;

                while (py < endY)
                {
                    int afy = py;
                    arrowFont.paintFrameAt(g, -1, startX - popupW / 2 - arrowFont.getFrameWidth(-1), afy, 0);
                    arrowFont.paintFrameAt(g, -1, startX + popupW / 2 + arrowFont.getFrameWidth(-1), afy, 0);
                    py = py + arrowFont.getFrameHeight(-1);
                }

                for (int px = startX - popupW / 2; px < startX + popupW / 2; px = px + arrowFont.getFrameWidth(-1))
                {
                    arrowFont.paintFrameAt(g, -1, px, startY - arrowFont.getFrameHeight(-1), 0);
                    arrowFont.paintFrameAt(g, -1, px, startY + popupH + arrowFont.getFrameHeight(-1), 0);
                }

                arrowFont.paintFrameAt(g, -1, startX - arrowFont.getFrameWidth(-1) - popupW / 2, startY - arrowFont.getFrameHeight(-1), 0);
                arrowFont.paintFrameAt(g, -1, startX + arrowFont.getFrameHeight(-1) + popupW / 2, startY - arrowFont.getFrameHeight(-1), 0);
                arrowFont.paintFrameAt(g, -1, startX - arrowFont.getFrameWidth(-1) - popupW / 2, startY + popupH + arrowFont.getFrameHeight(-1), 0);
                arrowFont.paintFrameAt(g, -1, startX + arrowFont.getFrameHeight(-1) + popupW / 2, startY + popupH + arrowFont.getFrameHeight(-1), 0);

                if (alignFlags != Graphics.BOTTOM)
                {
                    if (alignFlags == Graphics.VCENTER)
                    {
                        startY += popupH / 2;
                    }
                }
                else
                {
                    startY += popupH;
                }
            }
            else
            {
                g.setColor(16777215);
                g.fillRect(startX - popupW / 2, startY - popupH, popupW, popupH);
            }

            drawTextLines(g, lines, 0, lines.length, font, startX, startY - 1, 0, layout[scriptIdx + 26]);
            g.translate(0, 10);
            if (SpriteFont.isScrollable(layout, scriptIdx))
            {
                g.translate(0, -arrowH);
            }
            return;
        }

        // Map the element type to an indicator index
        int achievement = 0;

        switch (elementType)
        {
            case 47:
                achievement = 0;
                break;
            case 48:
                achievement = 1;
                break;
            case 49:
                achievement = 2;
                break;
            case 50:
                achievement = 3;
                break;
            case 51:
                achievement = 4;
                break;
            case 52:
                achievement = 5;
                break;
            case 53:
                achievement = 6;
                break;
            case 54:
                achievement = 7;
                break;
            case 55:
                achievement = 8;
                break;
            case 56:
                achievement = 9;
                break;
            case 57:
                achievement = 10;
                break;
            case 58:
                achievement = 11;
                break;
            case 59:
                achievement = 12;
                break;
            case 60:
                achievement = 13;
                break;
            default:
                achievement = -1;
                break;
        }

        int labelWidth = 0;

        if (achievement != -1)
        {
            if (arrowFont == null)
            {
                if (!hasAchievement(achievement))
                {
                    labelWidth = layoutFont(layout, scriptIdx).measureText("(X)".toCharArray(), 0, 3);
                    layoutFont(layout, scriptIdx).drawString(g, "(X)", (totalWidth + textMaxWidth >> 1) + 2, 0, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    labelWidth = layoutFont(layout, scriptIdx).measureText("(V)".toCharArray(), 0, 3);
                    layoutFont(layout, scriptIdx).drawString(g, "(V)", (totalWidth + textMaxWidth >> 1) + 2, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
            else if (hasAchievement(achievement))
            {
                labelWidth = arrowFont.getFrameWidth(-1) + 2;
                arrowFont.paintFrameAt(g, -1, (totalWidth + textMaxWidth >> 1) + 2, 0, 0);
            }
            else
            {
                labelWidth = arrowFont.getFrameWidth(-1) + 2;
                arrowFont.paintFrameAt(g, -1, (totalWidth + textMaxWidth >> 1) + 2, 0, 0);
            }
        }

        // Selection markers on both sides of the text
        if (SpriteFont.isFocusable(layout, scriptIdx))
        {
            if (scriptIdx == focusNode)
            {
                if (arrowFont == null)
                {
                    int curY = (lines.length - 1) * (font.getGlyphHeight() + lineSpacing) / 2 + (font.getGlyphHeight() >> 1);
                    g.setColor(10027008);
                    int arrowX = (totalWidth - textMaxWidth >> 1) - 1;
                    g.fillArc(arrowX - 5, curY - 2, 5, 5, 0, 360);
                    g.fillArc(totalWidth - arrowX + labelWidth + 1, curY - 2, 5, 5, 0, 360);
                }
                else
                {
                    int curY = (lines.length - 1) * (font.getGlyphHeight() + lineSpacing) / 2;
                    int arrowX = (totalWidth - textMaxWidth >> 1) - 1;
                    arrowFont.paintFrameAt(g, -1, arrowX, curY, 0);
                    arrowFont.paintFrameAt(g, -1, totalWidth - arrowX + labelWidth, curY, 0);
                }
            }
        }
        else if (isMarkedId(elementType))
        {
            if (arrowFont != null)
            {
                int curY = lines.length * (font.getGlyphHeight() + lineSpacing) / 2;
                int arrowX = (totalWidth - textMaxWidth >> 1) - 1;
                arrowFont.paintFrameAt(g, -1, arrowX, curY, 0);
                arrowFont.paintFrameAt(g, -1, totalWidth - arrowX + labelWidth, curY, 0);
            }
        }

        drawTextLines(g, lines, firstLineIdx, firstLineIdx + lastLineIdx, font, leftX, startY, lineSpacing, layout[scriptIdx + 26]);

        if (SpriteFont.isScrollable(layout, scriptIdx))
        {
            g.translate(0, -arrowH);
        }
    }

    static void drawElement(short[] layout, int scriptIdx, Graphics g)
    {
        if (SpriteFont.isEnabled(layout, scriptIdx))
        {
            int tx = layout[scriptIdx + 3];
            int ty = layout[scriptIdx + 4];
            g.translate(tx, ty);

            int totalWidth = layout[scriptIdx + 5];
            int totalHeight = layout[scriptIdx + 6];
            int savedClipX = g.getClipX();
            int savedClipY = g.getClipY();
            int savedClipW = g.getClipWidth();
            int savedClipH = g.getClipHeight();
            boolean isAnim = SpriteFont.wrapsAround(layout, scriptIdx);

            if (SpriteFont.isScrollable(layout, scriptIdx))
            {
                g.translate(totalWidth / 2, 0);

                int rangeStart = layout[scriptIdx + 16];
                int rangeLen = layout[scriptIdx + 17];
                int rangeTotal = layout[scriptIdx + 18];
                GameScreen screen = previousCanvas;

                boolean canScrollLeft = (rangeStart > 0 || isAnim);
                boolean canScrollRight = (rangeStart + rangeLen < rangeTotal || isAnim);

                // Scroll arrows bob back and forth once per second
                int phase = (int) (System.currentTimeMillis() % 1000);
                int arrowOffset;

                if (phase < 500)
                {
                    arrowOffset = interpolate(0, 4, 0, phase, 500);
                }
                else
                {
                    arrowOffset = interpolate(4, 0, 500, phase, 1000);
                }

                g.translate(0, 15);

                if (canScrollLeft)
                {
                    int ay = 0 - arrowOffset;
                    screen.font.drawChars(g, getChars(19), 0, 1, 0, ay, Graphics.HCENTER | Graphics.BASELINE);
                }

                if (canScrollRight)
                {
                    int ay = totalHeight + arrowOffset;
                    screen.font.drawChars(g, getChars(18), 0, 1, 0, ay, Graphics.HCENTER | Graphics.TOP);
                }

                g.translate(0, -15);

                g.translate(-totalWidth / 2, 0);
            }

            switch (layout[scriptIdx])
            {
                case 2:
                {
                    SpriteFont.paintObject(layout, scriptIdx, g, totalWidth, totalHeight);
                    int iterIdx;
                    int itemCount;
                    int ly2;

                    if (SpriteFont.isScrollable(layout, scriptIdx))
                    {
                        ly2 = totalHeight - layout[scriptIdx + 28];
                        iterIdx = layout[scriptIdx + 16] + layout[scriptIdx + 26];
                        itemCount = layout[scriptIdx + 17];
                        int boxMid = ly2 / 2;
                        int scriptRef = childAt(layout, scriptIdx, iterIdx);
                        int childY = layout[scriptRef + 4];
                        ly2 = boxMid - childY + 15;
                    }
                    else
                    {
                        iterIdx = 0;
                        itemCount = layout[scriptIdx + 25];
                        ly2 = 0;
                    }

                    int idx;
                    g.translate(0, ly2);

                    for (idx = iterIdx; idx < iterIdx + itemCount; idx++)
                    {
                        int subScriptRef = childAt(layout, scriptIdx, idx);
                        drawElement(layout, subScriptRef, g);
                    }

                    g.translate(0, -ly2);
                    break;
                }

                case 3:
                    drawWidget(layout, scriptIdx, g, totalWidth, totalHeight);
                    break;

                case 4:
                {
                    if (layout[scriptIdx + 1] != 1)
                    {
                        SpriteFont.paintObject(layout, scriptIdx, g, totalWidth, totalHeight);
                        Image img = layoutImage(layout, scriptIdx);
                        int scriptAlign = layout[scriptIdx + 25];
                        int iw = img.getWidth();
                        int ih = img.getHeight();
                        int drawX = 0;
                        int drawY = 0;
                        int alignVal = scriptAlign & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER);
                        int alignH;
                        int alignV;

                        if (alignVal != Graphics.LEFT)
                        {
                            alignH = totalWidth - iw;
                            drawX += alignH;

                            if (alignVal == Graphics.HCENTER)
                            {
                                drawX /= 2;
                            }
                        }

                        alignVal = scriptAlign & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER);

                        if (alignVal != Graphics.TOP)
                        {
                            alignV = totalHeight - ih;
                            drawY += alignV;

                            if (alignVal == Graphics.VCENTER)
                            {
                                drawY /= 2;
                            }
                        }

                        boolean hrepeat = (scriptAlign & 256) != 0;
                        boolean vrepeat = (scriptAlign & 512) != 0;

                        if (hrepeat)
                        {
                            while (drawX > 0)
                            {
                                drawX = drawX - iw;
                            }
                        }

                        int startDrawX = drawX;

                        if (vrepeat)
                        {
                            while (drawY > 0)
                            {
                                drawY = drawY - ih;
                            }
                        }

                        do
                        {
                            do
                            {
                                g.drawImage(img, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                drawX += iw;
                            }
                            while (hrepeat && drawX < totalWidth);

                            drawX = startDrawX;
                            drawY += ih;
                        }
                        while (vrepeat && drawY < totalHeight);
                    }
                    else
                    {
                        SpriteFont.getLinkedSprite(layout, scriptIdx);
                        int childW = layout[scriptIdx + 5];
                        int childH = layout[scriptIdx + 6];
                        int fillW = layout[scriptIdx + 5];
                        int fillH = layout[scriptIdx + 6];
                        g.setClip(0, 0, fillW, fillH);
                        g.setColor(14609644);
                        g.fillRect(0, 0, fillW, fillH);
                        int savedCX = g.getClipX();
                        int savedCY = g.getClipY();
                        int savedCW = g.getClipWidth();
                        int savedCH = g.getClipHeight();
                        g.setClip(0, 0, childW, childH);
                        g.setClip(savedCX, savedCY, savedCW, savedCH);
                    }
                    break;
                }

                case 25:
                    drawWidget(layout, scriptIdx, g, totalWidth, totalHeight);
                    break;
            }

            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
            g.translate(-tx, -ty);
        }
    }

	/**
	 * Switches on the whole type word, so type 25 is measured as a text-entry node and not as
	 * plain text. Returns the extent it computed and stores it with Gui.setSize.
	 */
	public static int layoutItem(short[] code, int id, int x, int y, int width) {
		switch(code[id]) {
			case 2:
			{
				int rowHeight = y;
				// With flag 32, each of labelFlags bits 1 and 2 takes labelHeight off width, and
				// bit 2 also shifts the node. For example, labelHeight 10, width 100 and flags 3
				// give width 80 at offset 10.
				if (labelFlags != 0 && (code[id + 2] & 32) != 0) {
					int offset = 0;
					int anchor = labelHeight;
					if ((labelFlags & 1) != 0) {
						width -= anchor;
					}

					if ((labelFlags & 2) != 0) {
						width -= anchor;
						offset = anchor + 0;
					}

					SpriteFont.setPosition(code, id, 0, offset);
					if (width < y) {
						rowHeight = width;
					}
				}

				GameScreen canvas = activeCanvas;

				try {
					// Mode 1 gives every child the same arguments. Modes 3 and 4 split the space
					// between the first two children.
					short mode = code[id + 24];
					switch(mode) {
						case 1:
						{
							short childCount = code[id + 25];
							for (int child = 0; child < childCount; ++child) {
								layoutItem(code, childAt(code, id, child), x, width, width);
							}
							break;
						}
						case 3:
						case 4:
						{
							// The fixed child is child 0 for mode 3 and child 1 for mode 4. For
							// example, with width 100 in mode 3, child 0 returns 20, so split is
							// 29 and child 1 gets 71 and is placed at 29.
							int fixedIndex = mode - 3;
							int fixedChild = childAt(code, id, fixedIndex);
							int split = 9 + layoutItem(code, fixedChild, x, 0, width);
							int otherChild = childAt(code, id, fixedIndex ^ 1);
							layoutItem(code, otherChild, x, width - split, width - split);
							int movedChild = fixedIndex == 0 ? otherChild : fixedChild;
							int movedOffset = fixedIndex == 0 ? split : width - split;
							SpriteFont.setPosition(code, movedChild, 0, movedOffset);
							break;
						}
						default:
							width = canvas.layoutRow(code, id, x, rowHeight, width, false);
							break;
					}

					SpriteFont.setSize(code, id, x, width);
				} catch (RuntimeException e) {
					// Prints the failing node's +1 value and rethrows, so nested failures print
					// the whole chain of nodes.
					System.out.println(new StringBuffer().append("Failed laying out ").append(code[id + 1]).toString());
					throw e;
				}

				// +26 and +27 keep the first and last visible child index for dispatchKey. Neither
				// is written when no child is visible.
				short childCount = code[id + 25];

				// first and last visible child
				for (int child = 0; child < childCount; ++child) {
					if (SpriteFont.isEnabled(code, childAt(code, id, child))) {
						code[id + 26] = (short)child;
						break;
					}
				}

				for (int child = childCount - 1; child >= 0; --child) {
					if (SpriteFont.isEnabled(code, childAt(code, id, child))) {
						code[id + 27] = (short)child;
						break;
					}
				}

				return width;
			}
			case 3:
				return layoutText(code, id, y, width, x, false, layoutText(code, id));
			case 4:
				if (code[id + 1] == 1) {
					width = code[id + 6];
				} else {
					width = layoutImage(code, id).getHeight();
				}

				// An image never reports less than y.
				if (width < y) {
					width = y;
				}

				SpriteFont.setSize(code, id, x, width);
				return width;
			case 25:
				return layoutEntryText(code, id, x, y, width);
		}
		return 0;
	}


	/**
	 * Runs on visible nodes only. A hidden container also hides its whole subtree, because the
	 * child recursion is inside the visibility check.
	 */
	private static void processItem(short[] code, int id) {
		if (SpriteFont.isEnabled(code, id)) {
			boolean highlighted = (code[id + 2] & 4) != 0;
			if (highlighted) {
				// Takes 90 off entryTimer per call while a focused entry field is active. When the
				// count drops below zero, states 3 and 4 swap (3^7 is 4, 4^7 is 3) and restart at
				// 500. A timed-out cycle (state 1) moves to 3 if there is room, or to 0 if the
				// field is full.
				if (SpriteFont.isOfType(code, id, 25) && focusNode == id && entryState > 0 && (entryTimer -= 90) < 0) {
					if (entryState == 3 || entryState == 4) {
						entryState ^= 7;
						entryTimer = 500;
					} else if (layoutText(code, id).length < code[id + 31]) {
						entryState = 3;
						entryTimer = 500;
					} else {
						entryState = 0;
					}

					relayoutEntry(code, id);
				}

				GameScreen canvas = activeCanvas;
				short type = code[id + 1];

				switch(type) {
					case 8:
						break;
					case 15:
					{
						long elapsed = elapsedTime(0);

						// For the first 10000 of elapsed time, node 87 is shown during the first
						// half of each 1000 period. After that the code moves on by selection or
						// focus.
						if (elapsed < 10000L) {
							boolean blinkOn = elapsed % 1000L < 500L;
							SpriteFont.setEnabled(code, 87, blinkOn);
						} else if (canvas.isUpgraded()) {
							canvas.changeSlotValue(8);
						} else {
							dispatchKey(16);
						}
						break;
					}
					case 47:
					case 149:
					case 173:
					case 197:
					case 238:
						if (type == 47 && SpriteFont.isOfType(code, id, 3)) {
							SpriteFont selectedFont = SpriteFont.isFocusable(code, id) && id == focusNode ? canvas.getLargeFont() : canvas.font;

							setSprite(code, id, selectedFont);
						}
						break;
					case 209:
					{
						// Both softkeys get labels from strings 10 and 9 while the caption has
						// text, and are cleared with mode 0 when it is empty.
						boolean hasText = layoutText(code, id).length != 0;
						char[] leftLabel = hasText ? getText(10) : null;
						int leftMode = hasText ? -1 : 0;
						SpriteFont.setLeftSoftKey(code, id, leftLabel, leftMode);
						char[] rightLabel = hasText ? getText(9) : null;
						int rightMode = hasText ? -1 : 0;
						SpriteFont.setRightSoftKey(code, id, rightLabel, rightMode);
						setMenuLabels();
						break;
					}
					case 213:
						SpriteFont.setEnabled(code, 180, false);
						break;
					default:
						// A text node uses the text font only while it is focusable and focused.
						if (SpriteFont.isOfType(code, id, 3)) {
							SpriteFont selectedFont = SpriteFont.isFocusable(code, id) && id == focusNode ? canvas.getLargeFont() : canvas.font;

							setSprite(code, id, selectedFont);
						}
						break;
				}
			}

			if (SpriteFont.isOfType(code, id, 2)) {
				int child = id + 29;

				for (int end = id + 29 + code[id + 25]; child < end; ++child) {
					processItem(code, code[child]);
				}
			}
		}
	}


	/**
	 * @returns {@code boolean consumeKey;}
	 */
	public static boolean applyKeyChoice(short[] code, int id, int keyCode) {
		// Returns true when the editor leaves the key unused, and dispatchKey then passes it on.
		// Keys outside 0 to 12 change nothing but still return true.
		boolean consumeKey = true;
		char[] currentText = layoutText(code, id);
		boolean updateCaption = false;
		// A node whose +29 equals 1 uses multiTapDigits; every other node uses multiTapLetters.
		char[][] fontMap = code[id + 29] != 1 ? multiTapLetters : multiTapDigits;

		switch (keyCode) {
			case 10:
				consumeKey = false;
				upperCase = !upperCase;

				if(entryState == 1) {
					updateCaption = true;
					setLastChar(currentText, fontMap[tapKey][tapIndex]);
				}
				break;
			// Backspace removes the last character and starts the state 3 countdown. It does
			// nothing on empty text, and the key is then passed on.
			case 12:
				if (currentText.length > 0) {
					currentText = resizeChars(currentText, -1);
					entryState = 3;
					entryTimer = 500;
					updateCaption = true;
					consumeKey = false;
				}
				break;
			default:
				char nextChar;
				if (keyCode >= 0 && keyCode < fontMap.length) {
					// Pressing the same key again while cycling steps through its characters
					// modulo their count. For example, with three characters tapIndex goes 0,
					// 1, 2, 0. The countdown restarts at 1000.
					if (tapKey == keyCode && entryState == 1) {
						updateCaption = true;
						tapIndex = (tapIndex + 1) % fontMap[keyCode].length;
						nextChar = fontMap[keyCode][tapIndex];
						setLastChar(currentText, nextChar);
						entryTimer = 1000;
						consumeKey = false;
					} else {
						// The limit at +31 caps the length. A key with only one character ends
						// cycling at once.
						if (currentText.length < code[id + 31]) {
							tapKey = keyCode;
							tapIndex = 0;
							// grow by one character
							currentText = resizeChars(currentText, 1);
							nextChar = fontMap[keyCode][tapIndex];
							setLastChar(currentText, nextChar);
							consumeKey = false;
							updateCaption = true;
							if (fontMap[keyCode].length <= 1) {
								if (currentText.length < code[id + 31]) {
									entryState = 3;
									entryTimer = 500;
								} else {
									entryState = 0;
								}
							} else {
								entryState = 1;
								entryTimer = 1000;
							}
						} else {
							entryState = 0;
							consumeKey = false;
						}
					}

				}
		}

		// The caption is always written back, but relayoutEntry runs only when the text or its
		// cycling character changed.
		setChars(code, id, currentText);
		if (updateCaption) {
			relayoutEntry(code, id);
		}

		return consumeKey;
	}


	public static void setFocusItem(int item) {
		short[] nodes = menuLayout;
		int previous = focusNode;
		// When leaving an entry field, entryState becomes -1. A field left in state 3 gets
		// relayoutEntry again.
		if (previous != -1 && SpriteFont.isOfType(nodes, previous, 25)) {
			int oldState = entryState;
			entryState = -1;
			if (oldState == 3) {
				relayoutEntry(nodes, previous);
			}
		}

		if (entryState == -1 && item != -1 && SpriteFont.isOfType(nodes, item, 25)) {
			tapKey = -1;
			if (layoutText(nodes, item).length < nodes[item + 31]) {
				entryState = 3;
				entryTimer = 500;
				relayoutEntry(nodes, item);
			} else {
				entryState = 0;
			}
		}

		if(item != -1) {
			SpriteFont.setScrollStart(nodes, item, 0);
		}

		focusNode = item;
		int container = focusNode;
		// -1 focuses no node.
		if (container != -1) {
			// Bit 4 at +2 is what makes processItem handle the node.
			menuLayout[focusNode + 2] |= 4;
			short[] layout = menuLayout;
			int node = 0;
			// A leaf starts the walk at its parent, with the leaf as the child to keep in view.
			if (!SpriteFont.isOfType(layout, container, 2)) {
				node = container;
				container = layout[container + 8];
			}

			// walk up through the parents, keeping the focused entry of each scrollable list in view
			while (true) {
				int child = node;
				node = container;
				if (node == -1) {
					break;
				}

				if (SpriteFont.isScrollable(layout, node)) {
					// +9 is the child's index within its parent.
					short selected = layout[child + 9];
					short count = layout[node + 25];
					short viewHeight = layout[node + 6];
					int maxDistance = Math.max(count - selected, selected);
					short top = layout[child + 4];
					int bottom = top + layout[child + 6];
					int last = selected;
					int first = selected;

					// step alternately below and above the selected entry: 1, -1, 2, -2, ...
					for (int step = 1; step <= maxDistance; step = -step + (step >>> 31)) {
						int index = selected + step;
						short newTop;
						if (index >= 0 && index < count) {
							int entry = childAt(layout, node, index);
							newTop = layout[entry + 4];
							if (step > 0) {
								short entryHeight = layout[entry + 6];
								if (newTop + entryHeight - top <= viewHeight) {
									last = index;
									bottom = newTop + entryHeight;
									newTop = top;
								} else {
									newTop = top;
								}
							} else if (bottom - newTop <= viewHeight) {
								first = index;
							} else {
								newTop = top;
							}
						} else {
							newTop = top;
						}

						top = newTop;
					}

					// +28 stores the pixel span of the window, measured from the top of its first
					// entry to the bottom of its last.
					layout[node + 28] = (short)(bottom - top);
					SpriteFont.setScrollStart(layout, node, first);
					SpriteFont.setScrollShown(layout, node, last - first + 1);
					SpriteFont.setScrollTotal(layout, node, count);
				}

				container = layout[node + 8];
			}
		}

		setMenuLabels();
	}


	/**
	 * Returns false once some handler uses the key, and true if no node from the focused one up to
	 * the root used it.
	 */
	public static boolean dispatchKey(int key) {
		int previous = -1;
		short[] nodes = menuLayout;
		int node = focusNode;

		while(true) {
			int current = node;
			int types = nodes[current];
			boolean handled;

			do {
				switch(types) {
					// Keys 15 and 13 give direction +1 and -1. A focusable scrollable list scrolls
					// its window by one visible entry when the move stays inside the visible
					// range, and it never looks for a neighbouring node.
					case 2:
						handled = SpriteFont.handleEvent(nodes, current, key);
						if (handled && (key == 15 || key == 13)) {
							int direction = key - 14;
							if (SpriteFont.isFocusable(nodes, current)) {
								if (SpriteFont.isScrollable(nodes, current)) {
									short start = nodes[current + 16];
									short shownCount = nodes[current + 17];
									short firstVisible = nodes[current + 26];
									int range = nodes[current + 27] - firstVisible + 1;
									if (start + direction >= 0 && start + direction + shownCount <= range) {
										short viewHeight = nodes[current + 6];
										int usedHeight = 0;
										int first = start + firstVisible;
										int shown;
										// Scrolling down adds the next visible entry, then drops
										// entries from the top until the span from top to bottom
										// fits viewHeight.
										if (direction == 1) {
											int last = first + shownCount - 1;
											int entry;
											do {
												last++;
												entry = childAt(nodes, current, last);
											} while (!SpriteFont.isEnabled(nodes, entry));

											int bottom = nodes[entry + 4] + nodes[entry + 6];
											int index = last;

											while(true) {
												short entryTop = nodes[childAt(nodes, current, index) + 4];
												if (bottom - entryTop > viewHeight) {
													break;
												}

												usedHeight = bottom - entryTop;
												index--;
											}

											first = index + 1;
											shown = last - first + 1;
										} else {
											int entry;
											do {
												first--;
												entry = childAt(nodes, current, first);
											} while (!SpriteFont.isEnabled(nodes, entry));

											short top = nodes[entry + 4];
											int index = first;

											while(true) {
												int indexEntry = childAt(nodes, current, index);
												int bottom = nodes[indexEntry + 4] + nodes[indexEntry + 6];
												if (bottom - top > viewHeight) {
													break;
												}

												usedHeight = bottom - top;
												index++;
											}

											shown = index - first;
										}

										nodes[current + 28] = (short)usedHeight;
										// +16 and +17 are stored relative to the first visible
										// child.
										SpriteFont.setScrollStart(nodes, current, first - firstVisible);
										SpriteFont.setScrollShown(nodes, current, shown);
										handled = false;
									}
								}
								break;
							}

							// Searches from the index of the child the key came up from, and
							// starts again from -1 when the container wraps around.
							int target = SpriteFont.findObject(nodes, current, nodes[previous + 9], direction, 9);

							if (target == -1 && SpriteFont.wrapsAround(nodes, current)) {
								target = SpriteFont.findObject(nodes, current, -1, direction, 9);
							}

							if (target != -1) {
								setFocusItem(target);
								handled = false;
							}
						}
						break;
					case 3:
						handled = handleTextKey(nodes, current, key);
						break;
					case 4:
						handled = SpriteFont.handleEvent(nodes, current, key);
						break;
					case 25:
						handled = applyKeyChoice(nodes, current, key);
						if (handled) {
							handled = handleTextKey(nodes, current, key);
						}
						break;
					default:
						handled = false;
						break;
				}

				// Tries each three-bit type group from low to high, so type 25 runs its handler
				// for 25 and then the one for 3. It stops at the first handler that uses the key.
				types >>>= 3;
			} while(types != 0 && handled);

			// A key that is still unused passes to the parent, with the current node remembered as
			// the source child.
			node = nodes[current + 8];
			if (!handled || node == -1) {
				return handled;
			}

			previous = current;
		}
	}


	/**
	 * The stream holds a flags byte and a template count. Each template then has an ignored short,
	 * its length in shorts, and node records until that length is filled. Any exception ends
	 * loading silently, so later templates stay null.
	 */
	public static void loadTemplates(String fileName) {
		try {
			DataInputStream stream = openResource(fileName);
			try {
				templateBase = stream.read();
				int templateCount = stream.read();
				layoutTemplates = new short[templateCount][];

				for (int templateIndex = 0; templateIndex < templateCount; ++templateIndex) {
					stream.readShort();
					short[] template = new short[stream.readShort()];
					int offset = 0;
					layoutTemplates[templateIndex] = template;
					// The root node has no parent.
					template[8] = -1;

					do {
						short types = stream.readShort();
						char[] leftLabel = null;
						SpriteFont.initObject(template, offset, types, stream.readShort(), (short)stream.read());
						template[offset + 23] = (short)stream.readByte();
						byte leftMode = stream.readByte();
						// Modes 0 and -3 carry no string id.
						if (leftMode != 0 && leftMode != -3) {
							leftLabel = getText(stream.readInt());
						}
						SpriteFont.setLeftSoftKey(template, offset, leftLabel, leftMode);
						byte rightMode = stream.readByte();
						char[] rightLabel = null;
						if (rightMode != 0 && rightMode != -3) {
							rightLabel = getText(stream.readInt());
						}
						int shift = 0;
						SpriteFont.setRightSoftKey(template, offset, rightLabel, rightMode);
						int size = 24;

						// read the type code from its highest three-bit group down
						for (; types >>> shift != 0; shift += 3) {
						}
						shift -= 3;

						do {
							// The value is everything from shift upward, not a masked group, so a
							// case matches an unmasked prefix of the type word. The last matching
							// case decides the node's size: 24 by default, 29 plus children for
							// containers, 29 for text, 26 for images, 32 for entry fields, or an
							// explicit short.
							switch(types >>> shift) {
								case 1:
									size = stream.readShort();
									break;
								case 2:
								{
									template[offset + 24] = (short)stream.read();
									int childCount = stream.read();
									template[offset + 25] = (short)childCount;

									for (int child = 0; child < childCount; ++child) {
										storeSlot(template, offset, child, stream.readShort());
									}

									size = childCount + 29;
									break;
								}
								case 3:
									template[offset + 28] = -1;
									template[offset + 24] = -1;
									template[offset + 25] = -1;
									setChars(template, offset, getText(stream.readInt()));
									setLayoutMode(template, offset, stream.readShort());
									size = 29;
									break;
								case 4:
									// Two bytes are read low byte first.
									template[offset + 25] = (short)(stream.read() | stream.read() << 8);
									template[offset + 24] = -1;
									size = 26;
									break;
								case 25:
									size = 32;
									template[offset + 29] = (short)stream.read();
									break;
								default:
									break;
							}

							shift -= 3;
						} while (shift >= 0);

						offset += size;
					} while(offset < template.length);
				}
			} finally {
				stream.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * @param fontBank index of the string bank to load
	 * @param fileName resource name; when a language is set, its two-letter code is inserted before the extension
	 */
	public static void loadTextBank(int fontBank, String fileName) {
		int stringOffset = 0;
		if (languageCodes != null) {
			if (languageIndex != -1) {
				stringOffset = languageIndex;
			}

			StringBuffer buffer = new StringBuffer(fileName);
			char[] suffix;
			if (languageCodes != null) {
				suffix = new char[]{languageCodes[stringOffset << 1], languageCodes[(stringOffset << 1) + 1]};
			} else {
				suffix = null;
			}

			fileName = buffer.insert(fileName.lastIndexOf(46), suffix).toString();
		}

		char[][] stringBank = null;
		DataInputStream stream = null;

		try {
			stream = openResource(fileName);
			// The file starts with a bank count and the size of each bank. These are summed into
			// bankStarts, so sizes 3 and 5 give 0, 3, 8. Bank 1 then reads strings 0 to 7 and
			// keeps 3 to 7, because the stream can only be read in order.
			int count = stream.readUnsignedByte();
			bankStarts = new int[count + 1];
			stringOffset = 0;
			int index = 0;

			while(index < count) {
				stringOffset += stream.readShort();
				++index;
				bankStarts[index] = stringOffset;
			}

			stringOffset = bankStarts[fontBank];
			int end = bankStarts[fontBank + 1];
			count = 0;
			stringBank = new char[end - stringOffset][];

			for (index = 0; index < end; ++index) {
				String text;
				if ((text = stream.readUTF()) == null) {
					break;
				}

				if (index >= stringOffset) {
					stringBank[count++] = text.toCharArray();
				}
			}
		} catch (Exception e) {
			// the strings read before the failure are kept
		} finally {
			try {
				// A failed open leaves stream null; the resulting exception is caught here.
				stream.close();
			} catch (Exception ignore) {
			}

		}

		// textBanks is sized from the first file loaded whose bank sizes were read; until then a
		// failed load stores nothing.
		if (textBanks == null && bankStarts != null) {
			textBanks = new char[bankStarts.length - 1][][];
		}

		if (textBanks != null) {
			textBanks[fontBank] = stringBank;
		}
	}

    /**
     * Thread body. It initializes once, then on each pass handles at most one pending command,
     * advances the game by one 90 ms step, paints synchronously, services pause requests and
     * sleeps off the rest of the frame.
     */
    public final void run() {
        initKeyState();
        lastTick = System.currentTimeMillis();
        // secondStart and frames count frames per wall-clock second for the frame-rate readout.
        long secondStart = System.currentTimeMillis();
        int frames = 0;
        while (running) {
            if (enteredCode != -1) {
                if (enteredCode == 0) {
                    // toggles the frame rate display
                    debugReadout[0] = (debugReadout[0] != null) ? null : "N/A".toCharArray();
                } else if (enteredCode == 2) {
                    // toggles the memory display
                    char[] value = (debugReadout[2] == null) ? "N/A".toCharArray() : null;
                    // Both memory slots share one on/off state keyed on slot 2. Turning it on
                    // fills both with a placeholder until the next frame writes real numbers.
                    debugReadout[1] = value;
                    debugReadout[2] = value;
                } else {
                    // Any other index is looked up as a code string. A code that matches none of
                    // the tests below is ignored, but enteredCode is still cleared.
                    String code = (String) cheatCodes.elementAt(enteredCode);
                    if (code.equals("#3000")) {
                        statusChars = null;
                        saveState(-1);
                    } else if (code.equals("#6736")) {
                        // Takes effect only in quick play. On screen 1 it also rebuilds the visible
                        // entry list from entry 0, so the list reflects the new cheat state.
                        if (altMode) {
                            quickPlayCheat = (quickPlayCheat ^ true);
                            if (storyPage == 1) {
                                System.out.println(quickPlayCheat ? "regenerate qp list with cheat ..." : "regenerate qp list  ...");
                                level = 0;
                                altMode = true;
                                resetCellArrays();
                                collectQuickPlayEntries(getEntryMode(0));
                                setStoryPage(1);
                                changeSlotValue(11);
                            }
                        }
                    } else if (code.equals("#1000")) {
                        debugHitBoxes = (debugHitBoxes ^ true);
                    } else if (code.equals("#4747")) {
                        debugOutline = (debugOutline ^ true);
                        debugIndex = 0;
                    } else if (code.equals("#4444")) {
                        resetGame();
                        saveState(-1);
                    } else if (code.equals("#7172")) {
                        debugObjects = (debugObjects ^ true);
                    } else if (code.equals("#3738")) {
                        byte value = getRequired();
                        markCounts[chapter][level] = value;
                    } else if (code.equals("#3739")) {
                        timeLeft[chapter] = 0;
                        setState(3);
                    } else if (code.startsWith("#4686")) {
                        // the digit after the code gives the number of chapters to unlock
                        int chapters = code.charAt("#4686".length()) - 48;
                        // Example: for the code "#46863" the digit is '3', and 51 minus 48 gives
                        // 3. Chapters 0 to 2 then get every level status set to 1, one for each
                        // levels entry of that chapter.
                        setChapter(chapters);
                        level = findOpenLevel();
                        for (int w = 0; w < chapters; w++) {
                            for (int n = 0; n < levels[w].length; n++) {
                                levelStatus[w][n] = 1;
                            }
                        }
                    } else if (code.equals("#6679")) {
                        debugTexts = (debugTexts ^ true);
                        debugIndex = 0;
                    } else if (code.equals("#3939")) {
                        debugAchievements = (debugAchievements ^ true);
                        debugIndex = 0;
                    } else if (code.equals("#4646")) {
                        // Acts only on screen 7, story page 2, state 1. Layout 0 gets items (2, 2)
                        // and layout 1 gets items (3, 4); other layouts are left unchanged.
                        if (getScreen() == 7 && state == 1 && storyPage == 2) {
                            if (getCurrentMode() == 0) {
                                pickItems(2, 2);
                            } else if (getCurrentMode() == 1) {
                                pickItems(3, 4);
                            }
                        }
                    } else if (code.equals("#4545")) {
                        unlimitedHints = (unlimitedHints ^ true);
                    }
                }
                // Cleared only after handling, so each selection runs exactly once.
                enteredCode = -1;
            }
            frames++;
            snapshotKeys();
            // The step size matches the 90 ms frame period enforced below.
            update(90);
            repaint();
            // serviceRepaints blocks until the paint finishes, so the frame is drawn before pause
            // handling and the timing wait begin.
            serviceRepaints();
            frameTicks++;
            synchronized (pauseLock) {
                if (threadState == 1) {
                    // pause requested: release resources and wait until resumed
                    onPause();
                    // Set to 2 before waiting, so a thread reading threadState can tell that
                    // resources are released and the loop is about to block.
                    threadState = 2;
                    markKeysHandled();
                    try {
                        pauseLock.wait();
                    } catch (Exception e) {}
                    // After waking, timers are moved forward by the time elapsed since
                    // pauseStart, so paused time does not count. For example, a pause from
                    // 10000 to 14000 ms shifts them by 4000. Setting pauseStart to -1
                    // afterwards marks that no pause is in progress.
                    shiftTimers(pauseStart, System.currentTimeMillis() - pauseStart);
                    pauseStart = -1;
                    onResume();
                } else if (threadState == 3) {
                    onPause();
                    markKeysHandled();
                    shiftTimers(pauseStart, System.currentTimeMillis() - pauseStart);
                    pauseStart = -1;
                    onResume();
                    threadState = 0;
                }
            }
            // keep each frame at 90 ms
            while (true) {
                long now = System.currentTimeMillis();
                // Example: if the frame started at 1000 and it is now 1030, 60 ms remain to sleep.
                // The next check finds 0 or less and starts the next frame.
                int remaining = (int) (90 - (now - lastTick));
                if (remaining <= 0) {
                    // The new frame starts at the moment the wait ends, so an overrun frame is
                    // never caught up later.
                    lastTick = now;
                    char[][] info = debugReadout;
                    // Once more than a second has passed, the frame count is published if the
                    // readout is on, and then counting restarts.
                    if (now - secondStart > 1000) {
                        if (info[0] != null) {
                            info[0] = Integer.toString(frames).toCharArray();
                        }
                        frames = 0;
                        secondStart = now;
                    }
                    // Memory figures are refreshed every frame while slot 2 is on. Each is cast to
                    // int before formatting.
                    if (info[2] != null) {
                        info[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
                        info[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
                    }
                    break;
                }
                try {
                    Thread.sleep(remaining);
                } catch (Exception e) {}
            }
        }
        // On exit, game progress is saved only outside quick play. Before that save, an in-progress
        // level is finished when on screen 7, story page 2, state 3. Settings are saved in every
        // case before the MIDlet is destroyed.
        if (!altMode) {
            if (getScreen() == 7 && storyPage == 2 && state == 3) {
                finishLevel();
            }
            saveState(-1);
        }
        saveSettings(-1);
        if (BaseMidlet.instance != null) {
            BaseMidlet.instance.notifyDestroyed();
        }
    }

    /**
     * Reacts to an activated script entry. The opcode at code[offset + 1] selects a screen change,
     * a session start or a setting change.
     */
    public final void handleOpcode(final short[] code, final int offset) {
        final short opcode = code[offset + 1];
        // Opcodes 17 and -32 are checked before the switch and return at once.
        if (opcode == 17) {
            changeSlotValue(8);
            return;
        }
        if (opcode == -32) {
            openMenu(22);
            return;
        }
        switch (opcode) {
            case 7: {
                setSoundOn(focusNode == 178);
                leaveMenu();
                return;
            }
            case 22:
            case 23: {
                level = 0;
                altMode = true;
                collectQuickPlayEntries((opcode == 22) ? 0 : 1);
                changeSlotValue(11);
                return;
            }
            case 28: {
                // Story mode 0 opens menu 6. Otherwise the next screen follows progress: 12
                // when the chapter is done, 11 when the current level is chained, else 8.
                if (storyMode != 0) {
                    if (isChapterDone()) {
                        changeSlotValue(12);
                    }
                    else if (isCurrentChained()) {
                        changeSlotValue(11);
                    }
                    else  changeSlotValue(8);
                }
                else  openMenu(6);
                return;
            }
            case 30: {
                // The stored player name decides the path. A name opens menu 37; with none,
                // progress is reset first and then menu 38 opens.
                if (playerName.length != 0) {
                    openMenu(37);
                } else {
                    resetProgress();
                    openMenu(38);
                }
                return;
            }
            case 33: {
                moreGamesOpen = true;
                openMenu(24);
                return;
            }
            case 41:
            case 42: {
                // Opcode 42 starts story mode 2 and opcode 41 mode 1, both from chapter 0.
                storyMode = (opcode == 42) ? 2 : 1;
                setChapter(0);
                startChapter();
                return;
            }
            case 135: {
                openBuiltMenu(46, buildLanguageMenu(true));
                return;
            }
            case 136:
            case 219: {
                // Sound is switched on or off, and the track played depends on the
                // opcode. Settings are saved before the entry is re-rendered, so the label
                // renderOpcode picks matches the stored option. The whole script is then laid out
                // again at screen size.
                setSoundOn(!isSoundOn(1));
                saveSettings(-1);
                if (opcode == 219) {
                    if (isSoundOn(1)) {
                        playTrack(10);
                    }
                } else if (isSoundOn(1)) {
                    playTrack(0);
                }
                renderOpcode(code, offset);
                layoutItem(code, 0, canvasWidth, canvasHeight, canvasHeight);
                return;
            }
            case 212: {
                openMenu(3);
                return;
            }
            case 217: {
                popScreen(true);
                return;
            }
            case 218: {
                popScreen(false);
                setStoryPage(1);
                changeSlotValue(11);
                return;
            }
            default: {
                // option entries are numbered from 243
                if (menuId == 45) {
                    // Example: opcode 245 selects option 2. Menu 45 then moves to screen 10 and
                    // menu 46 to screen 9; any other menu ignores the entry.
                    languageIndex = opcode - 243;
                    saveSettings(-1);
                    changeSlotValue(10);
                } else if (menuId == 46) {
                    languageIndex = opcode - 243;
                    saveSettings(-1);
                    changeSlotValue(9);
                }
                return;
            }
        }
    }

    /**
     * Prepares one entry for drawing. It clears the object slot, picks font and colours when flag
     * 3 is set, then sets text or enabled state by opcode. handleOpcode calls it again after a
     * setting changes, so the label follows the setting.
     */
    public final void renderOpcode(final short[] code, final int offset) {
        final short opcode = code[offset + 1];
        // The object slot at offset + 7 is passed through storeObject with null, and the returned
        // handle is written back.
        code[offset + 7] = storeObject(null, code[offset + 7]);
        if (SpriteFont.isOfType(code, offset, 3)) {
            // Special keys use the large font and add 9 to the field at offset + 4; all other
            // entries use the canvas font.
            if (isMarkedId(opcode)) {
                setSprite(code, offset, getLargeFont());
                code[offset + 4] += 9;
            } else {
                setSprite(code, offset, font);
            }
            SpriteFont.setColor(code, offset, -531796, 4);
            SpriteFont.setColor(code, offset, 0, 2);
        }
        switch(opcode) {
            case -36:
            case 209: {
                setChars(code, offset, this.playerName);
                code[offset + 31] = 8;

                break;
            }
            case -28: {
                SpriteFont.setEnabled(code, offset, false);

                break;
            }
            case 0: {
                code[offset + 24] = storeObject(splashImage, code[offset + 24]);
                break;
            }
            case 2: {
                final short scoreIndex = code[offset + 9];
                // A high-score row shows rank, name and score; entry 0 shows rank 1. While menu 26
                // is showing, the row for the newly entered score is recoloured.
                final char[][] texts = { Integer.toString(scoreIndex + 1).toCharArray(), highScoreNames[scoreIndex], Integer.toString(highScores[scoreIndex]).toCharArray() };
                final char[] result = formatText(getChars(65707), texts);
                if (menuId == 26 && newScoreRank == scoreIndex) {
                    SpriteFont.setColor(code, offset, -531796, 0);
                }
                setChars(code, offset, result);

                break;
            }
            case 8: {
                setChars(code, offset, getChars(65664));

                break;
            }
            case 14: {
                // The pending list scroll is applied to this entry once and then reset.
                SpriteFont.setEventId(code, offset, clipWidth);
                this.clipWidth = 0;
                setChars(code, offset, formatText(getChars(1), keyLabels));
                break;
            }
            case 17: {
                setChars(code, offset, formatText(getChars(1), keyLabels));
                // When isUpgraded() holds, this entry's scroll is set to -1.
                if (isUpgraded()) {
                    SpriteFont.setEventId(code, offset, -1);
                }
                break;
            }
            case 28: {
                SpriteFont.setEnabled(code, offset, this.playerName.length != 0);

                break;
            }
            case 33: {
                if (!catalogEnabled) {
                    SpriteFont.setEnabled(code, offset, false);
                }
                break;
            }
            case 55: {
                SpriteFont.setEnabled(code, offset, hasCellOfKind(8));
                break;
            }
            case 58: {
                SpriteFont.setEnabled(code, offset, hasCellOfKind(11));
                break;
            }
            case 59: {
                SpriteFont.setEnabled(code, offset, hasCellOfKind(12));
                break;
            }
            case 135: {
                SpriteFont.setEnabled(code, offset, hasMultipleLanguages());

                break;
            }
            case 136:
            case 219:
            {
                // The label follows option 1: text 21 when it is set, text 22 when it is not.
                setChars(code, offset, getChars(isSoundOn(1) ? 21 : 22));
                break;
            }
            case 137: {
                if (isUpgraded()) {
                    SpriteFont.setEnabled(code, offset, false);
                }

                break;
            }
            case 163: {
                SpriteFont.setEnabled(code, offset, false);
                break;
            }
            case 173:
            case 238: {
                setChars(code, offset, formatText(getChars(32), keyLabels));

                break;
            }
            case 197: {
                final char[][] texts2 = { appName, this.versionChars, this.vendorChars };
                setChars(code, offset, formatText(getChars(65671), texts2));

                break;
            }
            case 218:
            {
                // Outside quick play the entry is disabled when the current chapter and level's
                // cell flag is 1 or 2, or is 0 and the level is not available. In quick play it
                // stays enabled.
                boolean enabled = true;
                if (!altMode && (getLevelMode(chapter, level) == 1
                    || getLevelMode(chapter, level) == 2
                    || getLevelMode(chapter, level) == 0 && !isLevelOpen(chapter, level))) {
                    enabled = false;
                }
                SpriteFont.setEnabled(code, 180, enabled);
                break;
            }
            case 224: {
                // Text 38 is used only for flag 1; every other flag shows text 37.
                if (getLevelMode(chapter, level) != 1) {
                    setChars(code, offset, getChars(37));
                }
                else   setChars(code, offset, getChars(38));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Walks linked script entries from focusNode for one input mode, reading each entry's
     * action from slot 20 + mode. It returns true only when the chain ends through a -3 action or
     * a link of -1. Any action that does something else stops the walk and returns false.
     */
    private static boolean handleSoftKey(final int mode) {
        final short[] code = menuLayout;
        int pc = focusNode;
        boolean ok = true;

        do {
            // Example: mode 1 reads the action at pc + 21. An action of 0 follows the link at pc +
            // 8, -3 ends the walk, and any value not handled below is passed to openMenu.
            final short op = code[pc + (mode + 20)];
            switch (op) {
                case -5:
                    // If adjustOption applies to this entry, the menu closes. If it does
                    // not, control falls through to the link-following case.
                    if (adjustOption(code, pc, 1)) {
                        ok = false;
                        setMenuLabels();
                        break;
                    }
                    // otherwise follow the link to the next entry
                case 0:
                    pc = code[pc + 8];
                    break;
                case -3:
                    pc = -1;
                    break;
                case -2: {
                    ok = false;
                    dispatchKey(16);
                    break;
                }
                case -1: {
                    // Action -1 runs the command bound to the entry's opcode. The label is read
                    // from slot 19 in mode 0 and from slot 21 otherwise; case 209 uses it to
                    // choose its path.
                    final GameScreen canvas = activeCanvas;
                    ok = false;
                    final char[] value;
                    if (mode == 0) {
                        value = (char[]) getElement(code[pc + 19]);
                    } else {
                        value = (char[]) getElement(code[pc + 21]);
                    }
                    switch (code[pc + 1]) {
                        case 216:
                            canvas.popScreen(true);
                            break;
                        case 222:
                            if (mode == 0) {
                                canvas.popScreen(false);
                                canvas.setStoryPage(7);
                                canvas.changeSlotValue(2);
                                randomLocation = -1;
                            }
                            break;
                        case 143:
                            // In mode 0 the catalog link from the application property is opened
                            // and the game quits; if the request throws, the game keeps running.
                            // In mode 2 the flag is cleared and menu 5 opens.
                            if (mode == 0) {
                                moreGamesOpen = true;
                                final String url = BaseMidlet.instance.getAppProperty("UNITYGAMECATALOGURL");
                                try {
                                    BaseMidlet.instance.platformRequest(url);
                                    canvas.stopGame(false);
                                } catch (Exception ex) {
                                }
                            } else if (mode == 2) {
                                moreGamesOpen = false;
                                openMenu(5);
                            }
                            break;
                        case 11:
                            dispatchKey(16);
                            break;
                        case 15:
                        case 212:
                            canvas.stopGame(false);
                            break;
                        case 7:
                            canvas.setSoundOn(false);
                            leaveMenu();
                            break;
                        case 201:
                            canvas.stopGame(false);
                            break;
                        case 209:
                            // If the label is the very array returned by getChars(10), the typed
                            // text is stored and menu 6 opens. Otherwise editing starts on
                            // this entry.
                            if (value == getChars(10)) {
                                canvas.playerName = layoutText(code, pc);
                                openMenu(6);
                            } else {
                                applyKeyChoice(code, pc, 12);
                            }
                            break;
                        case 204:
                            // Both reset paths save at once. Opcode 204 then goes to menu 38 and
                            // opcode 141 to menu 5.
                            canvas.resetProgress();
                            canvas.saveState(-1);
                            openMenu(38);
                            break;
                        case 141:
                            canvas.resetGame();
                            canvas.saveState(-1);
                            openMenu(5);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    ok = false;
                    openMenu(op);
                    break;
            }
        } while (pc != -1 && ok);
        return ok;
    }

    /**
     * Takes the oldest queued message and computes the box geometry. It does nothing while a box
     * is active or hasNoMessages() holds (no message queued), so messages wait their turn.
     */
    public final void layoutMessageBox() {
        if (canInteract() || hasNoMessages()) return;
        
        // messages are kept in a ring of five entries
        int slot = (5 + messageHead - (messageCount - 1)) % 5;
        char[] caption = messageCaptions[slot];
        
        boxText = formatText(messageTexts[slot], keyLabels);
        // A missing caption becomes a single space, so the caption string is never empty.
        if (caption == null) caption = " ".toCharArray();
        boxCaption = caption;
        boxOpen = true;
        dirty = false;
        labelsPending = true;
        boxUsesSoftKeys = messageSoftKeys[slot];
        textColor = 3;
        // The box leaves 5 pixels on each side. Text wraps 4 pixels narrower to clear the 2-pixel
        // side borders.
        boxWidth = canvasWidth - 5 - 5;
        // With no Graphics these calls only measure. Their heights set the box size, and
        // paintMessageBox later draws with the same widths.
        boxTextHeight = drawWrapped(null, font, boxText, boxWidth - 4, 0, 0, -2, Graphics.HCENTER | Graphics.TOP);
        boxHintHeight = drawWrapped(null, font, formatText(getChars(1), keyLabels), boxWidth - 4, 0, 0, -2, Graphics.HCENTER | Graphics.VCENTER);
        captionHeight = drawHeaderBar(null, boxCenteredY, new String(boxCaption), true, true);
        // Example: title 20, hint 15, font height 14 and caption 30 give 20 + 15 + 24 + 15 = 74.
        // On a 320-pixel screen the box top is then (320 - 74) / 2 = 123.
        boxHeight = boxTextHeight + boxHintHeight + 2 * (font.getGlyphHeight() - 2) + captionHeight / 2;
        boxX = 5;
        boxCenteredY = (canvasHeight - boxHeight) / 2;
        // The reference line is the box bottom less half the caption height in layout 1, or less 1
        // otherwise. The caption is placed captionHeight - 20 above this line.
        boxY = boxCenteredY + boxHeight - (getCurrentMode() == 1 ? captionHeight / 2 : 1);
        captionY = boxY - captionHeight + 20;
        bandDirty = true;
        // The message is consumed; the count never drops below 0.
        messageCount = Math.max(0, messageCount - 1);
    }

    /**
     * Draws the box laid out by layoutMessageBox from its stored position and sizes. Nothing is
     * drawn while no box is active.
     */
    public final void paintMessageBox(final Graphics graphics) {
        if (!canInteract()) return;
        
        // The previous clip is saved so it can be restored before the caption is drawn.
        saveClip(graphics);
        graphics.setClip(boxX, boxY, boxWidth, (captionY - boxY) + captionHeight - 20);
        
        graphics.setColor(13680816);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        
        // border on the top, left and right edges
        graphics.setColor(10526880);
        graphics.fillRect(boxX, boxY, boxWidth, 2);
        graphics.fillRect(boxX, boxY, 2, boxHeight);
        graphics.fillRect((boxX + boxWidth) - 2, boxY, 2, boxHeight);
        
        if (boxText != null) {
            // The title is drawn centred, half a line below the top, and its height is measured
            // again on each paint.
            boxTextHeight = drawWrapped(graphics, font, boxText, boxWidth - 4, (boxX + (boxWidth / 2)), (boxY + (font.getGlyphHeight() / 2)), -2, Graphics.HCENTER | Graphics.TOP);
        } else {
            boxTextHeight = 0;
        }
        
        // blinking hint line
        if (!boxUsesSoftKeys && hasNoMessages()) {
            // The hint is visible during the first half of each second. At 1234 ms the remainder
            // 234 shows it; at 1734 ms it is hidden.
            if ((System.currentTimeMillis() % 1000) < 500) {
                drawWrapped(graphics, font, formatText(getChars(1), keyLabels), boxWidth - 4, (boxX + (boxWidth / 2)), (((boxY + boxHeight) - boxHintHeight) - (font.getGlyphHeight() / 2)), -2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        
        restoreClip(graphics);
        // The caption is drawn after the clip is restored, so the box clip does not cut it.
        drawHeaderBar(graphics, captionY, new String(boxCaption), true, false);
    }

    /**
     * Returns record 1 of the named store, or null when the store does not exist or the read
     * fails; the store is closed in every case once it has been opened.
     */
    public static byte[] readRecordStore(String name)
    {
        RecordStore store;
        try {
        	store = RecordStore.openRecordStore(name, false);
        } catch (Exception e) {
        	return null;
        }
        try {
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex2) {
        	return null;
        }
    }

    /**
     * Deletes the store first so each write starts from an empty store; a failed delete, such as
     * for a missing store, is ignored.
     */
    private static boolean writeRecordStore(byte[] data, String name)
    {
        RecordStore store;
        try
        {
            try
            {
                RecordStore.deleteRecordStore(name);
            }
            catch (Exception ex1) {}
            store = RecordStore.openRecordStore(name, true);
        }
        catch (Exception ex1)
        {
            return false;
        }
        try {
            try {
                // A fresh store has no records, so addRecord makes the record with id 1, which is
                // the one readRecordStore reads back.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception ex2) {
            return false;
        }
    }

    /**
     * Returns null when the resource cannot be opened or when reading it throws.
     */
    public static byte[] readResourceBytes(String name)
    {
        byte[] data = null;
        InputStream stream;
        try {
            stream = openResource(name);
        } catch (Exception ex) {
            return data;
        }
        try {
            try {
                data = readStreamFully(stream);
            } finally {
                stream.close();
            }
        } catch (Exception ex2) {
            // data read before a failed close is still returned
        }
        return data;
    }

    /**
     * Places the two label layouts beside the anchor. Bit 1 of labelFlags puts them on the far
     * side, at d - labelMargin - labelHeight; bit 2 puts them at labelMargin. Bit 4 limits this to
     * the second layout and bit 8 to the first; with neither, both are placed. For example, with d
     * = 240, labelMargin = 10 and labelHeight = 40, the far-side position is 190.
     */
    private static void layoutLabels()
    {
        if (instance != null)
        {
            int leftY = 0;
            int leftX = 0;
            int rightY = 0;
            int rightX = 0;
            int leftWidth = 0;
            int rightWidth = 0;
            int height = instance.canvasHeight;
            int width = instance.canvasWidth;
            // A null text leaves its width at 0, which places that label flush at width.
            if (shownLeftLabel != null)
            {
                leftWidth = (short) labelFont.measureText(shownLeftLabel, 0, shownLeftLabel.length);
            }
            if (shownRightLabel != null)
            {
                rightWidth = (short) labelFont.measureText(shownRightLabel, 0, shownRightLabel.length);
            }
            if ((labelFlags & 1) != 0)
            {
                if ((labelFlags & (1 << 2)) != 0)
                {
                    rightY = height - labelMargin - labelHeight;
                    rightX = 0;
                }
                else if ((labelFlags & (1 << 3)) != 0)
                {
                    leftX = width - 0 - leftWidth;
                    leftY = height - labelMargin - labelHeight;
                }
                else
                {
                    rightX = width - 0 - rightWidth;
                    leftX = 0;
                    leftY = height - labelMargin - labelHeight;
                    rightY = height - labelMargin - labelHeight;
                }
            }
            // Runs after the block for bit 1, so when both bits are set these positions win.
            if ((labelFlags & (1 << 1)) != 0)
            {
                if ((labelFlags & (1 << 2)) != 0)
                {
                    leftX = 0;
                    leftY = labelMargin;
                }
                else if ((labelFlags & (1 << 3)) != 0)
                {
                    rightY = labelMargin;
                    rightX = width - 0 - rightWidth;
                }
                else
                {
                    leftX = 0;
                    leftY = labelMargin;
                    rightX = width - 0 - rightWidth;
                    rightY = labelMargin;
                }
            }
            // Both nodes are placed 2 units before the computed position and use labelHeight as
            // their other extent.
            SpriteFont.setBounds(leftLabelLayout, 0, leftX, leftY - 2, leftWidth, labelHeight);
            setLayoutMode(leftLabelLayout, 0, 36);
            SpriteFont.setBounds(rightLabelLayout, 0, rightX, rightY - 2, rightWidth, labelHeight);
            setLayoutMode(rightLabelLayout, 0, 36);
        }
    }

    /**
     * Installs the layout as the active screen, runs its script from node 0, lays it out against
     * the screen size and then gives focus to one node.
     */
    private static void enterMenu(int screen, short[] layout)
    {
        if (screen == 3)
        {
            // Entering screen 3 restarts timer 0 before its script runs.
            resetTimer(0);
        }
        menuLayout = layout;
        menuId = screen;
        renderNodes(layout, 0);
        focusNode = -1;
        layoutItem(layout, 0, instance.canvasWidth, instance.canvasHeight, instance.canvasHeight);
        int focus;
        switch (screen)
        {
            case 1:
                // Screen 1 focuses one of two fixed nodes, chosen by the sound setting; every other
                // screen focuses the node found by SpriteFont.findObject.
                focus = previousCanvas.isSoundOn(1) ? 178 : 207;
                break;
            default:
                if (screen == 5)
                {
                    // Screen 5 drops the splash image when it opens, so the image can be
                    // collected.
                    splashImage = null;
                }
                focus = SpriteFont.findObject(layout, 0, -1, 1, 3);
                break;
        }
        setFocusItem(focus);
    }

    /**
     * Clears focus while the layout is still installed, then clears the screen state before
     * running the exit action. That way, a level loaded by the exit action runs with no screen
     * active.
     */
    public static void leaveMenu()
    {
        if (menuLayout != null)
        {
            setFocusItem(-1);
            int screen = menuId;
            menuId = 0;
            menuLayout = null;
            boolean newScreen = previousCanvas.baseWidth != screen;
            switch (screen)
            {
                case 1:
                    // Screen 1 only acts when baseWidth differs from it; it opens menu 3 when
                    // saveSettings(-1) succeeds and menu 39 when it fails.
                    if (newScreen)
                    {
                        if (!previousCanvas.saveSettings(-1))
                        {
                            openMenu(39);
                        }
                        else
                        {
                            openMenu(3);
                        }
                    }
                    break;
            }
        }
    }

    public static void resetMenus()
    {
        // Leaves the current screen before the statics are rebuilt, so the exit action still sees
        // the old state.
        leaveMenu();
        layoutTemplates = null;
        initObjects();
    }

    /**
     * Builds the language-select menu as one flat short array: node 0 holds nodes 31 and 60, node
     * 60 holds nodes 91 and 120, and node 120 holds one entry per language. For example, with 3
     * languages the array has 32 + 120 + 87 = 239 shorts, and the language entries start at 152,
     * 181 and 210, so the last one ends exactly at the end of the array.
     */
    protected static short[] buildLanguageMenu(boolean noSaves)
    {
        int languageCount = getLanguageCount();
        int headerSpace = languageCount + 29;
        int itemTableSize = 30 * 4;
        int totalSize = headerSpace + itemTableSize + (30 - 1) * languageCount;
        short[] a = new short[totalSize];
        a[8] = -1;
        initTextLayout(a, 0, 2, 239, 3, 1, 2);
        SpriteFont.initObject(a, 31, 4, 1, 1);
        a[31 + 24] = -1;
        a[31 + 25] = 3;
        initTextLayout(a, 60, 2, 240, 35, 3, 2);
        storeSlot(a, 0, 0, 31);
        storeSlot(a, 0, 1, 60);
        initLayout(a, 91, 3, 241, 33);
        setChars(a, 91, getText(65670));
        initTextLayout(a, 120, 2, 242, 67, 2, languageCount);
        SpriteFont.setLeftSoftKey(a, 120, getText(10), -2);
        // Gives the list node its right soft key only when noSaves is true.
        if (noSaves)
        {
            SpriteFont.setRightSoftKey(a, 120, getText(8), 22);
        }
        int entriesStart = headerSpace + itemTableSize;
        storeSlot(a, 60, 0, 91);
        storeSlot(a, 60, 1, 120);
        for (int t = 0; t < languageCount; t++)
        {
            int offset = entriesStart + t * 29;
            initLayout(a, offset, 3, 243 + t, 11);
            setChars(a, offset, languageNames[t]);
            int itemPos = offset;
            storeSlot(a, 120, t, itemPos);
            // Each language entry starts with the node value -1.
            SpriteFont.setEventId(a, itemPos, -1);
        }
        return a;
    }

    /**
     * Advances child sprites and the hover fade by the elapsed time. redraw is set whenever a
     * child's update returns false.
     */
    public final void updateAnimations(int elapsed)
    {
        if (itemAnimations != null)
        {
            for (int k = 0; k < itemAnimations.length; k++)
            {
                if (itemAnimations[k] != null && !itemAnimations[k].updateAnimation(elapsed))
                {
                    redraw = true;
                }
            }
        }
        // hadFoundItem holds the hover state from the last call, so markDirty runs once, on the
        // call where the fade has just stopped.
        if (hadFoundItem && !hasFoundItem())
        {
            markDirty();
        }
        hadFoundItem = hasFoundItem();
        if (hasFoundItem())
        {
            if (foundFade > 0)
            {
                // Each call takes off at least 1 << 12, plus a share scaled by elapsed and by
                // fixedDiv of the remaining gap, so the fade always ends.
                foundFade -= (1 << 12) + elapsed * fixedDiv((255 << 12) - foundFade, foundFade) / 2;
            }
            // When the fade ends, the hovered cell's flag bits are cleared, onMarked runs for
            // cells outside group zero, and the hover is dropped.
            if (foundFade <= 0)
            {
                foundFade = 0;
                setItemType(foundItem, 0);
                if (!isCellInGroupZero(items[foundItem]))
                {
                    onMarked();
                }
                foundItem = -1;
                redraw = true;
            }
        }
    }

    /**
     * A repeated index does nothing. A new index first finishes any running fade on the old cell,
     * in the same way updateAnimations does, and then restarts the fade at full strength.
     */
    final void setFoundItem(int index)
    {
        if (index != foundItem)
        {
            redraw = true;
            if (hasFoundItem())
            {
                setItemType(foundItem, 0);
                if (!isCellInGroupZero(items[foundItem]))
                {
                    onMarked();
                }
            }
            foundFade = 255 << 12;
            foundItem = index;
        }
    }

    /**
     * Rebuilds the item row of the current level from slot indices into items. A null list, or a
     * tile whose first byte is 10, leaves the row null.
     */
    public final void applyItemSlots(int[] itemIndices)
    {
        if (itemIndices == null || levels[chapter][level][0] == 10)
        {
            cellItems[level] = null;
            return;
        }
        cellItems[level] = new int[itemIndices.length];
        // Finishes any running hover before the row changes, so onMarked still runs for the old
        // cell.
        if (hasFoundItem())
        {
            setItemType(foundItem, 0);
            if (!isCellInGroupZero(items[foundItem]))
            {
                onMarked();
            }
        }
        for (int k = 0; k < itemIndices.length; k++)
        {
            // Skipped slots, either -1 or an item whose top byte is 1, stay 0 in the new row.
            if (itemIndices[k] != -1 && items[itemIndices[k]] >> 24 != 1)
            {
                cellItems[level][k] = items[itemIndices[k]];
            }
        }
    }

    private void applyItemSlotsOnce(int[] itemIndices)
    {
        // Does nothing in quick play. Unlike applyItemSlots, it neither finishes the hover nor
        // clears the row when the input is null.
        if (itemIndices != null && !altMode && levels[chapter][level][0] != 10)
        {
            if (cellItems == null || cellItems.length != itemIndices.length)
            {
                cellItems[level] = new int[itemIndices.length];
            }
            for (int i = 0; i < itemIndices.length; i++)
            {
                if (itemIndices[i] != -1 && items[itemIndices[i]] >> 24 != 1)
                {
                    cellItems[level][i] = items[itemIndices[i]];
                }
            }
        }
    }

    /**
     * Maps a raw key code to one of 23 logical slots. Digits '0' to '9' map to slots 0 to 9, '*'
     * to slot 10 and '#' to slot 11, and the negative codes fill slots 14 to 22; any other code is
     * ignored.
     */
    private void setKeyState(int key, int state)
    {
        int index = -1;
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)
        {
            index = key - Canvas.KEY_NUM0;
        }
        else switch (key)
        {
            case -8:
                index = 19;
                break;
            case -7:
                index = 22;
                break;
            case -6:
                index = 21;
                break;
            case -5:
                index = 14;
                break;
            case -4:
                index = 18;
                break;
            case -3:
                index = 17;
                break;
            case -2:
                index = 16;
                break;
            case -1:
                index = 15;
                break;
            case -11:
                index = 20;
                break;
            case Canvas.KEY_POUND:
                index = 11;
                break;
            case Canvas.KEY_STAR:
                index = 10;
                break;
        }
        synchronized (keyLock)
        {
            if (index != -1)
            {
                // A press (state 1) overwrites the slot with 1. Any other state is ORed in only
                // when the key is already down, so a release without a press is dropped.
                if (state != 1)
                {
                    if (keyStates[index] != 0)
                    {
                        keyStates[index] |= state;
                    }
                }
                else
                {
                    keyStates[index] = (byte) state;
                }
            }
        }
    }

    /**
     * Called once per frame. A key pressed and released within the frame holds 3: it is counted in
     * the snapshot and then cleared. A key still held goes from 1 to 5, so it no longer counts as
     * a new press on later frames.
     */
    public final void snapshotKeys()
    {
        int k;
        synchronized (keyLock)
        {
            System.arraycopy(keyStates, 0, keySnapshot, 0, 23);
            taps = pendingTaps;
            pendingTaps = 0;
            for (k = 0; k < 23; k++)
            {
                if (keyStates[k] == 7 || keyStates[k] == 3)
                {
                    keyStates[k] = 0;
                }
                else if (keyStates[k] != 0)
                {
                    keyStates[k] |= 4;
                }
            }
        }
    }

    /**
     * Sets bit 2 on every key that is down, so the next snapshotKeys clears each one once bit 4
     * is also set.
     */
    public final void markKeysHandled()
    {
        for (int k = 0; k < 23; k++)
        {
            if (keyStates[k] != 0)
            {
                keyStates[k] |= 2;
            }
        }
    }

    /**
     * Records a tap for the next input snapshot: bit 0 for any tap, and 1 << (side + 1) for a tap
     * on a shown soft-key label, side 0 being the left label (leftLabelLayout) and 2 the right one
     * (rightLabelLayout), as findLabel and handleSoftKey number them.
     */
    protected final void pointerPressed(int x, int y)
    {
        int bits = 1;
        if (shownLeftLabel != null && x >= leftLabelLayout[3] && x < leftLabelLayout[3] + leftLabelLayout[5]
                && y >= leftLabelLayout[4] && y < leftLabelLayout[4] + leftLabelLayout[6])
        {
            bits |= 2;
        }
        if (shownRightLabel != null && x >= rightLabelLayout[3] && x < rightLabelLayout[3] + rightLabelLayout[5]
                && y >= rightLabelLayout[4] && y < rightLabelLayout[4] + rightLabelLayout[6])
        {
            bits |= 8;
        }
        pendingTaps |= bits;
    }

    // True when this frame's snapshot holds a tap on soft-key label side (0 left, 2 right).
    public final boolean isLabelTapped(int side)
    {
        return (taps & 1 << side + 1) != 0;
    }

    // True when this frame's snapshot holds a tap anywhere on the screen.
    public final boolean isTapped()
    {
        return (taps & 1) != 0;
    }

    /**
     * Must run after initProgress, because it reuses the outer markCounts and solvedCounts arrays
     * and only rebuilds their rows.
     */
    public final void resetCellArrays()
    {
        quickPlayFound = 0;
        hintsLeft = 2;
        cellItems = new int[levels.length][];
        for (int i = 0; i < levels.length; i++)
        {
            cellItems[i] = new int[levels[i].length];
            markCounts[i] = new byte[levels[i].length];
            solvedCounts[i] = new byte[levels[i].length];
        }
    }

    /**
     * Builds every per-row array from levels, with one row per levels entry; each row's cost
     * starts at the duration of its cell 0.
     */
    private void initProgress()
    {
        hintsLeft = 2;
        setChapter(0);
        level = 0;
        resetStreak();
        quickPlayResult = 0;
        timeLeft = new int[levels.length];
        for (int k = 0; k < timeLeft.length; k++)
        {
            timeLeft[k] = getLevelTime(k, 0);
        }
        cellItems = new int[levels.length][];
        markCounts = new byte[levels.length][];
        solvedCounts = new byte[levels.length][];
        levelStatus = new int[levels.length][];
        for (int i = 0; i < levels.length; i++)
        {
            markCounts[i] = new byte[levels[i].length];
            solvedCounts[i] = new byte[levels[i].length];
            levelStatus[i] = new int[levels[i].length];
        }
        storyMode = 0;
        totalScore = 0;
    }

    /**
     * At the end of a level, adds the row cost in thousandths plus 20 per hint left; for
     * example, a cost of 45000 with hintsLeft 2 adds 45 and then 40. Otherwise, once the current
     * cell is solved, it moves to the first unsolved cell (or to 0 when all are solved) and then
     * forward to the next empty one.
     */
    public final void advanceLevel()
    {
        if (isChapterDone())
        {
            addPoints(timeLeft[chapter] / 1000);
            addPoints(20 * hintsLeft);
        }
        else if (isLevelOver(chapter, level))
        {
            int idx = 0;
            while (idx < levels[chapter].length && isLevelOver(chapter, idx))
            {
                idx++;
            }
            if (idx >= levels[chapter].length)
            {
                idx = 0;
            }
            while (!isLevelOpen(chapter, idx))
            {
                idx++;
            }
            level = idx;
            // In mode 1, the new cell's duration is added for every cell except cell 0; in mode 0,
            // it is added only when the current cell is not set.
            if (getCurrentMode() == 1 && level != 0 || getCurrentMode() == 0 && !isCurrentChained()) {
                timeLeft[chapter] += getLevelTime(chapter, level);
            }
            // When the current cell starts a new valid run and that run has no solved cell yet,
            // the row cost is reset to this cell's duration.
            if (level > 0 && isCurrentChained() && !isChained(chapter, level - 1)) {
                boolean singleRun = true;
                for (int k = level; k < levels[chapter].length && isChained(chapter, k);
                        k++) {
                    if (isLevelOver(chapter, k)) {
                        singleRun = false;
                        break;
                    }
                }
                if (singleRun) {
                    timeLeft[chapter] = getLevelTime(chapter, level);
                }
            }
        }
    }

    /**
     * Bit 0x08000000 of the argument selects the live keyStates rather than the frame snapshot,
     * and the rest of the argument is the key slot. A key counts when bit 1 is set and bit 4 is
     * clear, which is true only on the frame it went down.
     */
    public final boolean isKeyPressed(int cell)
    {
        int live = (cell & 0x08000000) == 0 ? 0 : 1;
        int index = cell & 0xf7ffffff;
        byte[] flags = live != 0 ? keyStates : keySnapshot;
        if (live != 0)
        {
            // A live query first checks the snapshot for the same slot, so a press already seen by
            // this frame is also reported.
            if (isKeyPressed(index))
            {
                return true;
            }
        }
        boolean result = (flags[index] & 1) != 0 && (flags[index] & 4) == 0;
        if (live != 0 && result)
        {
            // A live hit marks the key as handled, so snapshotKeys clears it on the next frame.
            keyStates[index] |= 2;
        }
        return result;
    }

    /**
     * Ignores calls that come within 300 ms of the last accepted one. Then it either stops every
     * sound that is not music for good (for a track other than the music and 4 to 6) or stops all
     * players, and finally plays this track.
     */
    public final void playTrack(int key)
    {
        if (lastTrackTime == -1 || System.currentTimeMillis() - lastTrackTime > 300)
        {
            lastTrackTime = System.currentTimeMillis();
            if (!isMusic(key) && key != 4 && key != 6 && key != 5 && key != 6)
            {
                for (int td = 0; td < 11; td++)
                {
                    if (!isMusic(td))
                    {
                        stopSound(td, true);
                    }
                }
            }
            else
            {
                stopAllPlayers();
            }
            // The sound plays only if its data is already loaded or can be loaded from the
            // resource named by this track's pair in soundFiles.
            if (hasSound(key) || soundFiles[key << 1] != "" && loadSound(readResourceBytes(soundFiles[key << 1]), soundFiles[(key << 1) + 1], key))
            {
                if (isMusic(key) && key != 0)
                {
                    soundControl(8, key, -1L);
                }
                playSound(key, 0);
            }
        }
    }

    /**
     * Replaces each items entry with the item-row entry that has the same low 12 bits and the
     * same bits 12 to 15. It records the reverse index in wantedItems, where the last match wins.
     */
    public final void refreshItemIds()
    {
        wantedItems = new int[getLevelItems().length];
        for (int i = 0; i < items.length; ++i) {
            if (isInGroup(items[i])) {
                setItemType(i, 0);
            }
            for (int j = 0; j < getLevelItems().length; ++j) {
                if (((items[i] & 0xFFF) == (getLevelItems()[j] & 0xFFF))
                        && (((items[i] & 0xF000) >> 12) == ((getLevelItems()[j] & 0xF000) >> 12))) {
                    items[i] = getLevelItems()[j];
                    wantedItems[j] = i;
                }
            }
        }
    }

    /**
     * Grows the dirty area to cover r, given as x, y, width and height. For example, an empty area
     * joined with {10,20,30,40} becomes {10,20,40,60}, and then joining {5,50,10,10} gives
     * {5,20,40,60}.
     */
    public final void addDirtyRect(int[] r)
    {
        if (dirtyRect[2] < 0 || dirtyRect[3] < 0)
        {
            dirtyRect[0] = r[0];
            dirtyRect[1] = r[1];
            dirtyRect[2] = r[0] + r[2];
            dirtyRect[3] = r[1] + r[3];
        }
        else
        {
            dirtyRect[0] = dirtyRect[0] <= r[0] ? dirtyRect[0] : r[0];
            dirtyRect[1] = dirtyRect[1] <= r[1] ? dirtyRect[1] : r[1];
            dirtyRect[2] = dirtyRect[2] >= r[0] + r[2] ? dirtyRect[2] : r[0] + r[2];
            dirtyRect[3] = dirtyRect[3] >= r[1] + r[3] ? dirtyRect[3] : r[1] + r[3];
        }
    }

    /**
     * Lays out the children of the row node at node, whose count is at layout[node+25], and returns the
     * row extent. For example, children 40 and 50 wide with xo = 120 and h = 200 give an extent of
     * 120, with children placed at 15 and 55.
     */
    private int layoutRow(short[] layout, int node, int width, int xo, int h, boolean broken)
    {
        int cw;
        SpriteFont.setScrollable(layout, node, broken);
        int n = layout[node + 25];
        int w = 0;
        for (int i = 0; i < n; i++)
        {
            int item = childAt(layout, node, i);
            w += layoutItem(layout, item, width, 0, h);
        }
        if (w > h)
        {
            cw = 0;
            // too wide: lay out once more in broken mode with 30 less room
            if (!broken)
            {
                // Only one retry is made: the broken pass never recurses again, and the children
                // then start at 0.
                h = layoutRow(layout, node, width, xo - 30, h - 30, true);
            }
        }
        else
        {
            h = Math.max(xo, w);
            cw = (h - w) / 2;
        }
        for (int i = 0; i < n; i++)
        {
            int item = childAt(layout, node, i);
            SpriteFont.setPosition(layout, item, 0, cw);
            // Each child is advanced by the width stored at offset 6 of its node.
            cw += layout[item + 6];
        }
        return h;
    }

    private void drawHint(Graphics g, int x, int y, int w, int h)
    {
        // While active, the hint blinks: it is drawn only during the first 666 ms of each second.
        if (hintLines != null && (!hintBlinks || elapsedTime(1) % 1000 / 2 < 333))
        {
            // hintAnchor bit 1 centres the hint across w and bit 2 centres it down h.
            if ((hintAnchor & 1) != 0)
            {
                x += w / 2;
            }
            if (hintHeight > 21)
            {
                y = 0;
            }
            if ((hintAnchor & 2) != 0)
            {
                y += h / 2;
            }
            if (!hintExpanded)
            {
                // When not expanded, only the first two hint lines are drawn.
                char[][] text = new char[Math.min(hintLines.length, 2)][];
                for (int i = 0; i < Math.min(hintLines.length, 2); i++)
                {
                    text[i] = hintLines[i];
                }
                drawLines(g, text, font, x, y, -2, hintAnchor);
            }
            else
            {
                drawLines(g, hintLines, font, x, y, -2, hintAnchor);
            }
            int gap = font.getGlyphHeight() / 2;
            // A negative y also draws every hint line again, hintHeight plus half a font height
            // lower.
            if (y < 0)
            {
                drawLines(g, hintLines, font, x, y + hintHeight + gap, 0, hintAnchor);
            }
        }
    }

    /**
     * Low 12 bits of the item pick an entry and bits 12 to 15 pick a frame record of 8 shorts
     * starting at offset 3. Each entry is 4 shorts: a reference, then x and y.
     */
    public final int[] getItemBounds(int item)
    {
        int entry = item & 0xfff;
        int group = (item & 0xf000) >> 12;
        SpriteFont sprite = sceneSprite;
        if (group < 0 || entry < 0)
        {
            return null;
        }
        short[] data = sprite.getShortData();
        int entryPos = data[group * 8 + 3 + 6] + entry * 4;
        short ref = data[entryPos];
        // A reference above -2 has no frame, so no bounds are given.
        if (ref > -2)
        {
            return null;
        }
        int[] result = new int[4];
        result[0] = data[entryPos + 1];
        result[1] = data[entryPos + 2];
        // A reference at or below -16384 names an animation, which is resolved to its first frame;
        // any other value names frame -2 - ref, so -5 names frame 3, whose size is read at 29 and
        // 30.
        if (ref <= -16384)
        {
            int animation = -16384 - ref;
            int frame = sprite.getFrameValue(animation, 0, 0);
            int frameRecord = frame * 8 + 3;
            result[2] = data[frameRecord + 2];
            result[3] = data[frameRecord + 3];
            return result;
        }
        int frameRecord = (-2 - ref) * 8 + 3;
        result[2] = data[frameRecord + 2];
        result[3] = data[frameRecord + 3];
        return result;
    }

    /**
     * For example, a 2500-byte stream fills two chunks and leaves 452 bytes in the third, giving
     * an array of 2048 + 452 bytes.
     */
    public static byte[] readStreamFully(InputStream is)
    {
        try
        {
            // read in 1 KB chunks until the stream ends
            Vector bas = new Vector();
            byte[] b = new byte[1024];
            int l = 0;
            int r = 0;
            do
            {
                l += r;
                if (l == 1024)
                {
                    bas.addElement(b);
                    b = new byte[1024];
                    l = 0;
                }
                r = is.read(b, l, 1024 - l);
            }
            while (r > 0);
            int n = bas.size();
            byte[] data = new byte[(n << 10) + l];
            for (int i = 0; i < n; ++i)
            {
                System.arraycopy((byte[]) bas.elementAt(i), 0, data, i << 10, 1024);
            }
            if (l > 0)
            {
                System.arraycopy(b, 0, data, n << 10, l);
            }
            return data;
        }
        catch (Throwable undeclared)
        {
            // Any failure, checked or not, is passed to rethrow and its result is thrown;
            // readResourceBytes turns it into null.
            throw rethrow(undeclared);
        }
    }

    /**
     * Negative indices are ignored. bounds gets the centre of the item's frame, its entry offset
     * plus the frame's offset plus half its size, and half-extents scaled by factor. For example,
     * an offset of (100,50), a frame of (-8,-12,16,24) and a factor of 2 give {100,50,16,24}.
     */
    public final void circleItem(int index, int factor)
    {
        if (index >= 0)
        {
            circledItem = index;
            // The item must have a frame entry, since a null result from getItemBounds is not
            // checked.
            int[] itemBounds = getItemBounds(items[index]);
            int[] frameRect = new int[4];
            sceneSprite.getFrameRect(getSpriteIndex(items[index]), frameRect);
            circleBounds = new int[4];
            circleBounds[0] = itemBounds[0] + frameRect[0] + frameRect[2] / 2;
            circleBounds[1] = itemBounds[1] + frameRect[1] + frameRect[3] / 2;
            circleBounds[2] = factor * frameRect[2] / 2;
            circleBounds[3] = factor * frameRect[3] / 2;
            // Restarts the selection animation from its first phase.
            trailLength = 0;
            autoScroll = 1;
        }
    }

    /**
     * Stores the camera offset x,y in fixed point and takes the view size from the bounds of frame
     * 1, then starts the view movement with autoScroll reset to 0.
     */
    public final void placeCursor(int x, int y) {
        if(cursorSprite != null)
            cursorSprite.startSequence(0,1,0,true);
        
        cursorSprite.getParent().getFrameRect(cursorSprite.animState[1], cursorRect);
        cursorX = x;
        cursorY = y;
        // The size from getFrameRect is moved into 12-bit fixed point, so a width of 30 pixels
        // becomes 30*4096 = 122880.
        cursorWidth = cursorRect[2]<<12;
        cursorHeight = cursorRect[3]<<12;
        this.autoScroll = 0; 
        cursorVisible = true;
    }
    
    public void playerUpdate(Player player, String event, Object object) {
        // The event is compared by reference, so it matches only when the player passes the
        // interned constant string.
        if(event == END_OF_MEDIA) {
            int sound = indexOfPlayer(player, true);
            int slot = indexOfPlayer(player, false);
            stopPlayer(sound, true);
            if(sound >= 0) {
                // The value read with control code 7 is reduced by one when positive and, if still
                // nonzero, written back with code 8 and the sound replayed. For example 3 becomes
                // 2 and replays, 1 becomes 0 and stops, and a negative value is kept and replays
                // every time.
                int loops = (int) soundControl(7, sound, 0L);
                if(loops > 0)
                    loops--;
                if(loops != 0) {
                    soundControl(8, sound, loops);
                    playSound(sound, channelPriorities[slot]);
                }
            }
        }
    }
    
    /**
     * In quick play every cell reports quickPlayEntries[3], whatever the indices.
     */
    public final int getLevelMode(int chapter, int level) {
        if(!altMode)
            return levels[chapter][level][1];
        else
            return quickPlayEntries[3];
    }
    
    /**
     * Kind 10 is resolved at run time: randomLocation wins unless it is -1. Otherwise
     * randomInt(10) is drawn until the result equals the kind of some level in chapters
     * 0..chapter whose mode is 0 and whose levelStatus entry is nonzero.
     */
    public final int getLocation(int chapter, int level) {
        if(levels[chapter][level][0] == 10) {
            if(randomLocation != -1)
                return randomLocation;
            // pick random kinds until one matches an open cell in the levels up to i
            boolean found;
            int location;
            do {
                location = randomInt(10);
                found = false;
                for(int k = 0; k <= chapter; k++) {
                    for(int l = 0; l < levels[k].length; l++) {
                        if(levels[k][l][0] != location || getLevelMode(k, l) != 0 || isLevelOpen(k, l))
                            continue;
                        found = true;
                        // The break leaves only the inner loop, but found stays true, so the
                        // do-while ends once the outer loop finishes.
                        break;
                    }

                }

            } while(!found);
            return location;
        } else {
            return levels[chapter][level][0];
        }
    }
    
    /**
     * Durations are stored in minutes and returned in milliseconds. A flag-1 cell, or a flag-0
     * cell that is invalid, gets only its own time. Any other cell gets the sum over all valid
     * flag-0 cells of the level, so cells of 2, 3 and 5 minutes give 600000.
     */
    public final int getLevelTime(int chapter, int level) {
        if(getLevelMode(chapter, level) == 1 || getLevelMode(chapter, level) == 0 && !isChained(chapter, level))
            return levels[chapter][level][6] * 60000;
        int total = 0;
        for(int l = 0; l < levels[chapter].length; l++)
            if(getLevelMode(chapter, l) == 0 && isChained(chapter, l))
                total += levels[chapter][l][6] * 60000;

        return total;
    }
    
    /**
     * True only when every level of the chapter is solved, failed or marked; a level with no cells
     * counts as complete.
     */
    private boolean isChapterComplete(int chapter) {
        for(int j = 0; j < levels[chapter].length; j++)
            if(!isLevelOver(chapter, j))
                return false;

        return true;
    }
    
    public final boolean isInGroup(int item) {
        // Starts at index 3, so the first three entries of the group row never match here;
        // isCellInGroupZero compares against entry 0.
        for(int j = 3; j < levelData[sceneIndex].length; j++)
            if(getSpriteIndex(item) == levelData[sceneIndex][j])
                return true;

        return false;
    }
    
    /**
     * Adds solvedCounts over the solved flag-0 cells of the current level only.
     */
    public final int sumSolvedCounts() {
        int total = 0;
        for(int j = 0; j < levels[chapter].length; j++)
            if(getLevelMode(chapter, j) == 0 && isLevelOver(chapter, j))
                total += solvedCounts[chapter][j];

        return total;
    }
    
    private byte getTotalSolved() {
        // The sum is kept in a byte, so a total above 127 wraps: 130 reads as -126.
        byte total = 0;
        for(int i = 0; i < levels.length; i++)
            for(int j = 0; j < levels[i].length; j++)
                total += solvedCounts[i][j];

        return total;
    }
    
    /**
     * Skips marked and invalid cells. It returns the first cell that is not yet solved, otherwise
     * the last solved one, and 0 when none qualify or in quick play.
     */
    public final int findOpenLevel() {
        if(!altMode) {
            int last = 0;
            for(int j = 0; j < levels[chapter].length; j++) {
                if(isLevelMarked(chapter, j))
                    continue;
                if(!isChained(chapter, j))
                    continue;
                if(isLevelOver(chapter, j))
                    last = j;
                else
                    return j;
            }

            return last;
        }
        else {
            return 0;
        }
    }
    
    /**
     * Counts flag-2 cells across all levels. Kinds 8 and 11 need one such cell and kind 12 needs
     * two; any other kind returns false. The else-if chain binds to the inner if, so for kind 12
     * the first cell only sets seenOne.
     */
    public static final boolean hasCellOfKind(int kind) {
        boolean seenOne = false;
        for(int i = 0; i < levels.length; i++)
            for(int j = 0; j < levels[i].length; j++)
                if(levels[i][j][1] == 2)
                    if(kind == 8 || kind == 11)
                        return true;
                    else if(!seenOne)
                        seenOne = true;
                    else if(kind == 12)
                        return true;

        return false;
    }
    
    /**
     * Needs at least two entries on the stack, or screenStack[-1] throws. Calls leaveScreen with
     * the old and new tops and returns the new top. When asked, returning to screen 7 also resets
     * timer 0 and selects story page 2.
     */
    public final int popScreen(boolean resume) {
        int left = screenStack[stackTop];
        int top = screenStack[--stackTop];
        leaveScreen(left, top);
        if(resume)
            switch(top) {
            case 7:
                playChapterMusic();
                resetTimer(0);
                setStoryPage(2);
                break;
            }
        return top;
    }
    
    /**
     * The pushed entry is always 6. Leaving screen 7 stops players and stamps stopTimes[0] on
     * first use, before enterScreen is told of the change.
     */
    public final void pushScreen(int screen) {
        int top = screenStack[stackTop];
        screenStack[++stackTop] = 6;
        switch(top) {
        case 7:
            stopAllPlayers();
            if(stopTimes != null && stopTimes[0] == 0L)
                stopTimes[0] = GameScreen.currentTime();
            break;
        }
        enterScreen(6, top);
    }
    
    public final boolean isDone() {
        return clipWidth == 1;
    }
    
    public final boolean isFinished() {
        return isDone();
    }
    
    /**
     * state is assigned last, so the calls made here still see the previous state. State 3 chooses
     * track 4 or 5 from whether the current result is 1. State 1 in quick play refills the level's
     * time from the current cell's minutes.
     */
    public final void setState(int newState) {
        switch(newState) {
        case 3:
            releaseSounds();
            if(isLevelWon())
                playTrack(4);
            else
                playTrack(5);
            leftLabel = getChars(10);
            rightLabel = getChars(8);
            updateLabels();
            break;
        case 1:
            if(altMode)
                timeLeft[chapter] = levels[chapter][level][6] * 60000;
            playChapterMusic();
            markDirty();
            break;
        }
        state = newState;
    }
    
    /**
     * True for any entry not disabled, including one still at 0.
     */
    public static boolean isAchievementEnabled(int index) {
        return achievements[index] != -1;
    }
    
    public final boolean hasSound(int track) {
        return soundData[track] != null;
    }
    
    public final boolean isSoundOn(int i1) {
        // Tests only bit 0 of settingsBits.
        return (settingsBits & 1) > 0;
    }
    
    public static boolean isChained(int chapter, int level) {
        return levels[chapter][level][5] == 1;
    }
    
    public final boolean isLevelOver(int chapter, int level) {
        // Failed (-1) and marked (2) cells count as solved, as well as those holding 1.
        return levelStatus[chapter][level] == 1 || levelStatus[chapter][level] == -1 || levelStatus[chapter][level] == 2;
    }
    
    public final boolean isLevelMarked(int chapter, int level) {
        return levelStatus[chapter][level] == 2;
    }
    
    private boolean isLevelFailed(int chapter, int level) {
        return levelStatus[chapter][level] == -1;
    }
    
    private boolean isLevelOpen(int chapter, int level) {
        return levelStatus[chapter][level] == 0;
    }
    
    public final int getCurrentMode() {
        return getLevelMode(chapter, level);
    }
    
    public final byte getMarkCount() {
        return markCountAt(chapter, level);
    }
    
    public final int getPinnedCount() {
        return levels[chapter][level][4];
    }
    
    /**
     * Writes the result to the current cell, or to quickPlayResult in quick play, which isLevelWon
     * then reads.
     */
    public final void setLevelResult(int result) {
        if(!altMode)
            levelStatus[chapter][level] = result;
        else
            quickPlayResult = result;
    }
    
    /**
     * Label 103 is refreshed only for mode-0 levels, matching the label that setObjectRoundLabels
     * shows once hintsLeft is above 0.
     */
    public final void addHints(int count) {
        if(!altMode) {
            hintsLeft += count;
            if(getCurrentMode() == 0) {
                leftLabel = getChars(103);
                updateLabels();
            }
        }
    }
    
    protected final boolean isRoundWon() {
        return getMarkCount() >= getRequired();
    }
    
    public final void addPoints(int points) {
        if(!altMode)
            pendingPoints += points;
    }
    
    public final void disableAchievement(int i) {
        // Disables achievement entry 13 by setting it to -1, so isAchievementEnabled(13) turns
        // false; the argument is not used.
        if(!altMode)
            achievements[13] = -1;
    }
    
    public final void disableOpenAchievements() {
        // Disables every achievement entry not yet awarded, as disableAchievement does for one;
        // awarded entries keep their count.
        if(!altMode)
            for(int i = 0; i < achievements.length; i++)
                if(achievements[i] == 0)
                    achievements[i] = -1;
    }
    
    /**
     * A message is shown only on the first award (0 to 1), using texts index+39 and index+60; for
     * index=3 these are 42 and 63. Disabled entries are never changed.
     */
    public final void advanceAchievement(int index) {
        if(!altMode && achievements[index] != -1) {
            if(achievements[index] == 0)
                addMessage(getChars(index + 39), getChars(index + 60), false);
            achievements[index]++;
        }
    }
    
    /**
     * Runs only when isChapterDone holds outside quick play. It awards entry 2, and when
     * allLevelsComplete also entries 10, 13 and 9, each only if not yet earned and, for 13 and 9,
     * not disabled. Returns true if anything was newly awarded; finishLevel then skips setState(3).
     */
    public final boolean updateAchievements() {
        if(!altMode) {
            boolean awarded = false;
            if(isChapterDone()) {
                if(!hasAchievement(2)) {
                    advanceAchievement(2);
                    awarded = true;
                }
                if(allLevelsComplete()) {
                    if(!hasAchievement(10)) {
                        awarded = true;
                        advanceAchievement(10);
                    }
                    if(isAchievementEnabled(13) && !hasAchievement(13)) {
                        advanceAchievement(13);
                        awarded = true;
                    }
                    if(isAchievementEnabled(9) && !hasAchievement(9)) {
                        advanceAchievement(9);
                        return true;
                    }
                }
                return awarded;
            }
        }
        return false;
    }
    
    public static final boolean hasAchievement(int index) {
        return achievements[index] > 0;
    }

    public final void handleHide() {
        // Acts on the state at the top of the stack: 7 may push state 6 while playing in mode 2, 1
        // sets hiddenAtBoot, and any other state checks the bonus. Players are stopped in every
        // case.
        switch(getScreen()) {
        default:
            checkBonus();
            break;

        case 7:
            if(storyPage == 2 && state == 1)
                pushScreen(6);
            break;

        case 1:
            hiddenAtBoot = true;
            break;
        }
        stopAllPlayers();
    }
    
    private final void startChapter() {
        // Screen 12 is used when the chapter has a first chapterTexts entry; otherwise 8 or 11,
        // depending on whether level 0 is chained.
        boolean hasIntro = chapterTexts[chapter][0] != -1;
        if(hasIntro) {
            changeSlotValue(12);
        } else {
            if(!isChained(chapter, 0))
                changeSlotValue(8);
            else
                changeSlotValue(11);
        }
    }
    
    public final void setObjectRoundLabels() {
        leftLabel = hintsLeft <= 0 ? null : getChars(103);
        rightLabel = getChars(11);
    }
    
    private void setBoxLabels() {
        if(boxUsesSoftKeys) {
            leftLabel = getChars(5);
            rightLabel = getChars(6);
            return;
        } else {
            leftLabel = null;
            rightLabel = getChars(11);
            return;
        }
    }
    
    private void finishLevel() {
        // Success stores 1, adds a hint and queues 100 pending points per bonus factor, so a
        // factor of 2 queues 200; otherwise the cell is stored as failed (-1).
        if(isRoundWon()) {
            setLevelResult(1);
            addHints(1);
            addPoints(100 * getBonusFactor());
        } else {
            setLevelResult(-1);
        }
        leftLabel = getChars(13);
        rightLabel = getChars(11);
        updateLabels();
        if(!updateAchievements())
            setState(3);
    }
    
    private boolean isCurrentChained() {
        return isChained(chapter, level);
    }
    
    public final void onSolved() {
        if(!altMode)
        {
            // The total is read after the increment. Every multiple of 3 adds a hint, and
            // totals of 3, 10 and 20 reach achievements 3, 4 and 5; a total of 9 adds a hint and
            // bumps achievement 3 again.
            solvedCounts[chapter][level]++;
            if(getTotalSolved() % 3 == 0)
                addHints(1);
            if(getTotalSolved() >= 3)
                advanceAchievement(3);
            if(getTotalSolved() >= 10)
                advanceAchievement(4);
            if(getTotalSolved() >= 20)
                advanceAchievement(5);
            applyItemSlotsOnce(wantedItems);
        } else {
            quickPlayFound++;
        }
    }
    
    public final void onMarked() {
        markCounts[chapter][level]++;
        advanceAchievement(0);
        applyItemSlotsOnce(wantedItems);
        markDirty();
    }
    
    public final void clearLevelItems() {
        // Indexed by the cell (level) only, so the same cell number in any level shares one
        // item row.
        cellItems[level] = null;
    }
    
    public final int[] getLevelItems() {
        return cellItems[level];
    }
    
    public final void clearMarkCount() {
        markCounts[chapter][level] = 0;
    }
    
    public final int countCandidates(int scene) {
        int indices[] = getCandidates(scene);
        // A null result counts as zero length.
        if(indices == null) {
            return 0;
        } else {
            return indices.length;
        }
    }
    
    protected final void resetRoundState() {
        // The wrapped message grid is kept while a message with nonzero priority is held, so a
        // reset does not erase it.
        if(hintPriority == 0)
            hintLines = null;
        resetCircle();
        boxText = null;
        boxOpen = false;
        messageCount = 0;
        messageHead = 0;
        messageTexts = new char[5][];
        messageCaptions = new char[5][];
        messageSoftKeys = new boolean[5];
        quickPlayResult = 0;
    }
    
    private void resetCircle() {
        trailLength = -1;
        circledItem = -1;
        autoScroll = 0;
    }
    
    protected final void resetProgress() {
        playerName = new char[0];
        initProgress();
    }
    
    public final int getSceneWidth() {
        // Sprite coordinates are pixels; the shift returns them in fixed point.
        return sceneSprite.getFrameWidth(0)<<12;
    }
    
    public final int getSceneHeight() {
        return sceneSprite.getFrameHeight(0)<<12;
    }
    
    /**
     * Returns the shared cursorRect, so the next call or placeCursor overwrites the result. It
     * adds the view origin and the camera offset, turned back into pixels, to the frame bounds.
     */
    public final int[] getCursorRect() {
        cursorSprite.getParent().getFrameRect(cursorSprite.animState[1], cursorRect);
        cursorRect[0] += getViewLeft() + (cursorX >> 12);
        cursorRect[1] += getViewTop() + (cursorY >> 12);
        return cursorRect;
    }
    
    /**
     * A positive run drops straight to 0, and after that each call goes one lower: 3, 0, -1, -2.
     */
    public final void decrementStreak() {
        if(streak > 0) {
            streak = 0;
            return;
        } else {
            streak--;  
            return;
        }
    }
    
    /**
     * A run of 0 or below restarts at 1.
     */
    public final void incrementStreak() {
        if(streak > 0) {
            streak++;
            return;
        } else {
            streak = 1;
            return;
        }
    }
    
    public final void resetStreak() {
        streak = 0;
    }
    
    /**
     * The level timer is not charged while a dialog is shown. After each 5000 ms tracked here, a
     * negative streak moves one step back toward 0. Timer 0 is reset last, so the next call
     * measures only the time since this one.
     */
    public final void tickTimer() {
        if(!debugObjects)
            timeLeft[chapter] -= elapsedTime(0);
        streakTime += elapsedTime(0);
        if(streakTime > 5000L) {
            if(streak < 0)
                streak++;
            streakTime = 0L;
        }
        resetTimer(0);
    }
    
    /**
     * Writes a boolean followed by languageIndex, 5 bytes in all, to the record named "b". Returns
     * false when storage is unavailable or any step throws; the stream is closed in every case.
     */
    public final boolean saveSettings(int i) {
        if(settingsLoaded) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                out.writeBoolean(isSoundOn(1));
                out.writeInt(GameScreen.languageIndex);
                out.flush();
                return writeRecordStore(bytes.toByteArray(), "b");
            } catch(Exception ex) {
                return false;
            } finally {
                try {
                    out.close();
                } catch(Exception ignored) { }
            }
        }
        return false;
    }
    
    public final void showHint(char text[], int anchor, boolean blinks, boolean fullWidth, int priority)
    {
        // a lower-priority message only replaces the current one after 5 seconds
        if(priority < hintPriority && elapsedTime(1) - hintTime <= 5000L)
            return;
        resetHint();
        hintAnchor = anchor;
        hintPriority = priority;
        hintBlinks = blinks;
        setHintText(text, fullWidth);
        if(blinks)
            resetTimer(1);
        // Read after the optional resetTimer(1), so the age is measured on the same clock the
        // priority check uses.
        hintTime = elapsedTime(1);
        hintDirty = true;
    }

    public final void showHint(String text, int anchor, boolean blinks, boolean fullWidth, int priority)
    {
        // Forwards with a full-width flag of false and priority 0, whatever values are passed.
        showHint(text.toCharArray(), anchor, blinks, false, 0);
    }
    
    private void setHintText(char[] text, boolean fullWidth)
    {
        resetHint();
        // Full-width text wraps at canvasWidth, otherwise 23 pixels are kept clear; on a 240-pixel
        // screen that leaves 217.
        int wrapWidth = fullWidth ? canvasWidth : (canvasWidth - 22) - 1;
        hintText = text;
        hintLines = splitText(font, text, wrapWidth);
        // Height is (font height - 2) per line for at least two lines, plus 2; a 14-pixel font
        // with 3 lines gives 12*3+2 = 38, and a single line gives 26.
        hintHeight = (font.getGlyphHeight() - 2) * Math.max(2, hintLines.length) - -2;
    }
    
    public final void resetHint() {
        hintHeight = 1;
        hintPriority = 0;
        resetTimer(2);
    }
    
    public final void markDirty() {
        bandDirty = true;
        hintDirty = true;
    }
    
    /**
     * Only width and height are used, with the origin at 0,0; they are fixed-point values, since
     * dirtyWholeView shifts them by 12.
     */
    public final void setView(int x, int y, int width, int height) {
        viewX = 0;
        viewY = 0;
        viewWidth = width;
        viewHeight = height;
        redraw = true;
    }
    
    /**
     * Stores left, top, right and bottom in pixels: viewX 40960 with viewWidth 204800 gives 10 and
     * 60.
     */
    public final void dirtyWholeView() {
        dirtyRect[0] = viewX >> 12;
        dirtyRect[1] = viewY >> 12;
        dirtyRect[2] = dirtyRect[0] + (viewWidth >> 12);
        dirtyRect[3] = dirtyRect[1] + (viewHeight >> 12);
    }
    
    public final void clearDirtyRect() {
        // -1 in every slot means no clip rectangle; the redraw flags are cleared at the same time.
        dirtyRect[0] = -1;
        dirtyRect[1] = -1;
        dirtyRect[2] = -1;
        dirtyRect[3] = -1;
        redraw = false;
        bandDirty = false;
        hintDirty = false;
    }
    
    public final void commitPoints() {
        totalScore += pendingPoints;
        pendingPoints = 0;
    }
    
    /**
     * Keeps a two-way mapping in layout: slot parent+29+index holds child, and slots child+8 and
     * child+9 hold parent and index. For parent=2, index=1, child=5 it writes layout[32]=5,
     * layout[13]=2 and layout[14]=1.
     */
    public static void storeSlot(short layout[], int parent, int index, int child) {
        layout[parent + 29 + index] = (short) child;
        layout[child + 8] = (short) parent;
        layout[child + 9] = (short) index;
    }
    
    public static boolean hasOwnAnimation(int item)
    {
        // Bits 16 to 23 all set means no page: 0x00FF0000 gives false and 0x00010000 gives true.
        return (item >> 16 & 0xff) != 255;
    }
    
    protected static void setTextArray(short layout[], int offset, char lines[][])
    {
        // storeObject receives the handle already in the slot and its result replaces it; text
        // arrays use offset 24, chars offset 25 and sprites offset 28.
        layout[offset + 24] = storeObject(lines, layout[offset + 24]);
    }
    
    public static void setSprite(short layout[], int offset, SpriteFont sprite)
    {
        layout[offset + 28] = storeObject(sprite, layout[offset + 28]);
    }
    
    public static void setChars(short layout[], int offset, char text[])
    {
        layout[offset + 25] = storeObject(text, layout[offset + 25]);
    }
    
    private static void setLastChar(char text[], char c) {
        // Overwrites only the final element; an empty array throws, since the index is -1.
        int last = text.length - 1;
        if(upperCase)
            c = Character.toUpperCase(c);
        text[last] = c;
    }
    
    public final void subtractTime(long ms) {
        timeLeft[chapter] -= ms;
    }
    
    public final int drawHeaderBar(Graphics graphics, int y, String title,
            boolean showTitle, boolean showBackBtn) {
        // Always returns 20 so callers can move down past the bar, even when showBackBtn stops it
        // from being drawn. The arcs are circles of diameter 20 centered on both screen edges, and
        // anchor 17 (HCENTER|TOP) centers the title in the bar.
        int headerH = 20;
        if (!showBackBtn) {
            graphics.setColor(12244991);
            graphics.fillRect(0, y, canvasWidth, headerH);
            graphics.setColor(14871277);
            graphics.fillArc(-10, y, 20, 20, 0, 360);
            graphics.fillArc(canvasWidth - 10, y, 20, 20, 0, 360);

            getFont().drawString(graphics, title, canvasWidth / 2,
                    y + ((headerH - getFont().getGlyphHeight()) / 2), Graphics.HCENTER | Graphics.TOP);
        }
        return headerH;
    }
    
    public static char[] getText(int id)
    {
        if(id >= 0) {
            // The high 16 bits pick a block and the low 16 bits a text index, made relative with
            // the block's first index. For 0x00020005 with bankStarts[2]=3 it returns
            // textBanks[2][2]; out of range or negative input, or a cleared block,
            // gives null.
            int bank = id >>> 16;
            id = (id & 0xffff) - bankStarts[bank];
            char texts[][] = textBanks[bank];
            return texts != null && id >= 0 && id < texts.length ? texts[id] : null;
        }
        return null;
    }
    
    public static boolean hasTextBank(int bank)
    {
        return textBanks != null && textBanks[bank] != null;
    }
    
    public static int getLanguageCount()
    {
        // Reports one language when languageNames is absent.
        return languageNames != null ? languageNames.length : 1;
    }
    
    public static void clearTextBank(int bank) {
        if(hasTextBank(bank))
            textBanks[bank] = null;
    }
    
    public final boolean hasSecondCell() {
        return chapterTexts[chapter][1] != -1;
    }
    
    public final boolean hasMultipleLanguages() {
        // True whenever more than one language exists.
        return getLanguageCount() > 1 && 0 != 2;
    }
    
    public final boolean isLevelWon() {
        if(altMode)
            return quickPlayResult == 1;
        else
            return levelStatus[chapter][level] == 1;
    }
    
    public final boolean isAutoScrolling() {
        return autoScroll != 0;
    }
    
    private final boolean isDepleted() {
        return savedClipY <= 0;
    }
    
    public final boolean hasFoundItem() {
        return foundItem >= 0;
    }
    
    public final boolean hasCircledItem() {
        return circledItem >= 0;
    }
    
    // True once the message box has slid into place (textColor back at 0).
    private boolean isCountZero() {
        return textColor == 0;
    }
    
    public final boolean hasNoMessages() {
        return messageCount <= 0;
    }
    
    protected final boolean isOutOfTime() {
        return getTimeLeft() <= 0;
    }
    
    public static boolean isPendingAction(int i) {
        return choiceIndex == i;
    }
    
    private static final boolean isMusic(int track) {
        // Kinds 0 to 3 count as low.
        return track == 0 || track == 2 || track == 3 || track == 1;
    }
    
    public final boolean isUntimed() {
        return storyMode == 2;
    }
    
    public final void checkBonus() {
        // Only menu 3 is saved in baseWidth and leads to opening menu 2.
        int menu = menuId;
        if(menu == 3) {
            baseWidth = menu;
            openMenu(2);
        }
    }
    
    public final void showNotify() {
        // Called when the canvas becomes visible; play resumes only if not paused.
        if(!paused)
            onResume();
    }
    
    public final boolean isUpgraded() {
        // False once finished or when the catalog is disabled; otherwise always true.
        if(exitRequested || !suspended)
            return false;
        else
            return "bce_isUpgraded".length() > 0;
    }
  
    public final void playChapterMusic() {
        // Plays track 2 only while screen 7 is on top and storyPage is 2; setState and popScreen
        // call this on their way back.
        if(getScreen() == 7 && storyPage == 2 ) 
            playTrack(2);  
    }

    public final boolean isCellInGroupZero(int item) {
        return getSpriteIndex(item) == levelData[sceneIndex][0];
    }
    
    public static int getLoadProgress() {
        // Loading progress in 12-bit fixed point: step 3 of 12 gives 3*4096/12 = 1024, a quarter.
        // Without initSteps it returns -4096, which is -1.0 in this format.
        if(initSteps != null)
            return (GameScreen.initStepIndex << 12) / initSteps.length;
        else
            return 0xfffff000;
    }

    // The flag parameters are unused; the overloads only chain to each other.
    public GameScreen(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19, boolean pad20, boolean pad21, boolean pad22, boolean pad23, boolean pad24,
            boolean pad25) {
        // Chains to the protected 30-flag constructor, which calls the GameCanvas constructor and
        // switches to full-screen mode.
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen() {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false);
        // Runs after the whole chain, so -1 is the starting pause stamp no matter what the chained
        // constructors set.
        hintTime = -1;
    }

    public GameScreen(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false);
    }

    public GameScreen(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false);
        // -1 here means no sound is pending, and it is set after the chained 13-flag constructor
        // returns.
        animPhase = -1;
    }

    public GameScreen(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10) {
        this(false, false, false, false, false, false, false, false, false);
        // -1 marks that no tick has been taken yet.
        lastTrackTime = -1;
    }

    public GameScreen(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5) {
        this(false, false, false, false, false, false, false, false, false, false);
    }

    public static final void resetTimer(int index) {
        // initTimers must have run first and index must lie in [0, count); otherwise the array
        // access throws.
        startTimes[index] = currentTime();
        stopTimes[index] = 0L;
    }

    public static void initTimers(int count) {
        // Replaces both arrays, so every earlier stamp and total is lost and all slots start at
        // zero.
        startTimes = new long[count];
        stopTimes = new long[count];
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

    // Fixed-point sine: the angle is in radians with 12 fractional bits (25736 is a full turn),
    // and 4096 stands for 1.0. Folded into the first quarter, then t - t^3/6 + t^5/120.
    public static int sin(int angle) {
        int sign = 1;
        angle %= 25736;
        if (angle < 0) {
            angle += 25736;
        }
        if (angle > 12868) {
            angle -= 12868;
            sign = -1;
        }
        if (angle > 6434) {
            angle = 12868 - angle;
        }
        int square = fixedMul(angle, angle);
        return sign * Math.min(4096, fixedMul(angle, 4096 - fixedMul(square, 683 - fixedMul(square, 34))));
    }

    // Fixed-point cosine, a quarter turn ahead of sin.
    public static int cos(int angle) {
        return sin(angle + 6434);
    }

    public static boolean consumeHiddenAtBoot() {
        // Read-then-clear, so a second call right after returns false until the flag is raised
        // again.
        boolean pending = hiddenAtBoot;
        hiddenAtBoot = false;
        return pending;
    }

    private static byte requiredAt(int chapter, int level) {
        // Reads byte 2 (the items required) of the level's record; both indices must be in range of
        // levels.
        return levels[chapter][level][2];
    }

    private byte markCountAt(int chapter, int level) {
        return markCounts[chapter][level];
    }

    public static int childAt(short[] layout, int offset, int index) {
        // Reads past the fixed fields at offset + 29, so the array must extend beyond offset + 29
        // + index.
        return layout[offset + 29 + index];
    }

    public static void setLayoutMode(short[] layout, int offset, int value) {
        layout[offset + 26] = (short) value;
    }

    public static void initLayout(short[] layout, int offset, int kind, int x, int y) {
        // SpriteFont.initObject fills the leading fields; this method then marks the object slots
        // at 24, 25 and 28 as -1 and sets the mode at 26 to 3.
        SpriteFont.initObject(layout, offset, kind, x, y);
        // -1 is what storeObject returns for an empty slot, so the lines or image, the text and
        // the font all start unset.
        layout[offset + 24] = -1;
        layout[offset + 25] = -1;
        layout[offset + 26] = 3;
        layout[offset + 28] = -1;
    }

    public static void initTextLayout(short[] layout, int offset, int kind, int x, int y, int linesId, int textId) {
        SpriteFont.initObject(layout, offset, 2, x, y);
        // Both values are slot numbers in the object table; layoutLines and layoutText later
        // resolve them with a cast, so the slots must hold a char[][] and a char[] respectively.
        layout[offset + 24] = (short) linesId;
        layout[offset + 25] = (short) textId;
    }

    public GameScreen(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19, boolean pad20, boolean pad21, boolean pad22, boolean pad23, boolean pad24,
            boolean pad25, boolean pad26, boolean pad27, boolean pad28, boolean pad29, boolean pad30, boolean pad31, boolean pad32,
            boolean pad33) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false);
        soundLock = null;
    }

    public GameScreen(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19, boolean pad20, boolean pad21, boolean pad22, boolean pad23, boolean pad24,
            boolean pad25, boolean pad26, boolean pad27, boolean pad28) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false);
        // Read after the chained constructor has switched to full-screen mode, so these are the
        // full-screen dimensions; sizeChanged keeps them current afterwards.
        canvasWidth = getWidth();
        canvasHeight = getHeight();
    }

    public final void sizeChanged(int width, int height) {
        // Platform callback when the canvas size changes; it overwrites the values cached at
        // construction.
        this.canvasWidth = width;
        this.canvasHeight = height;
    }

    protected GameScreen(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19, boolean pad20, boolean pad21, boolean pad22, boolean pad23, boolean pad24,
            boolean pad25, boolean pad26, boolean pad27, boolean pad28, boolean pad29, boolean pad30) {
        // Passing false to GameCanvas keeps key events delivered to the usual key callbacks.
        super(false);
        setFullScreenMode(true);
    }

    public final void setPattern(int[] pattern) {
        this.highScores = pattern;
        // Resets the position to -1, which is before the first element of the new pattern.
        newScoreRank = -1;
    }

    public GameScreen(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19, boolean pad20) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false);
        // Set after the chained 22-flag constructor returns, for every overload that reaches this
        // one.
        wantedListChanged = true;
    }

    public GameScreen(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19, boolean pad20, boolean pad21, boolean pad22, boolean pad23, boolean pad24,
            boolean pad25, boolean pad26) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19, boolean pad20, boolean pad21, boolean pad22, boolean pad23, boolean pad24,
            boolean pad25, boolean pad26, boolean pad27) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false);
    }

    protected GameScreen(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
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
        pauseLock = new byte[0];
        pauseStart = -1;
        threadState = 0;
    }

    public final void initKeyState() {
        // Both arrays start at zero for all 23 keys, which isKeyHeld reads as not held.
        keyStates = new byte[23];
        keySnapshot = new byte[23];
        keyLock = new Object();
    }

    public final void registerTextTable() {
        // Overwrites slot 1 through setElementAt, so the object table must already hold at least
        // two elements; otherwise the Vector throws.
        storeObject(soundFiles, (short) 1);
    }

    public final void stopAllSounds() {
        stopMusic();
        stopEffects();
    }

    // Stops the music tracks, the sound ids isMusic counts (0 to 3), for good.
    public final void stopMusic() {
        for (int i = 0; i < 11; i++) {
            if (isMusic(i)) {
                stopSound(i, true);
            }
        }
    }

    // Stops every other sound id, the jingles and effects, for good.
    public final void stopEffects() {
        for (int i = 0; i < 11; i++) {
            if (!isMusic(i)) {
                stopSound(i, true);
            }
        }
    }

    public final void hideNotify() {
        // Called by the platform when the canvas leaves the screen; the static flag is raised
        // before the game is paused.
        paused = true;
        handleHide();
    }

    public static void startLoading(int[] steps) {
        // Keeps the caller's array rather than a copy and restarts at index 0.
        initSteps = steps;
        initStepIndex = 0;
    }

    protected final SpriteFont getFont() {
        return font;
    }

    // The second font made at loading step 13, for focused and special entries.
    protected final SpriteFont getLargeFont() {
        return largeFont;
    }

    public static final DataInputStream openResource(String name) {
        // Wraps the opened stream so readValue can pull typed big-endian values from it.
        InputStream stream = BoundedInputStream.openResource(GameScreen.class, name);
        return new DataInputStream(stream);
    }

    public static final int drawLines(Graphics graphics, char[][] lines, SpriteFont font, int x, int y, int width, int anchor) {
        // Draws every line of the array from the first one.
        return drawLinesRange(graphics, lines, 0, lines.length, font, x, y, width, anchor);
    }

    public static final int drawWrapped(Graphics graphics, SpriteFont font, char[] text, int wrapWidth, int x, int y, int width,
            int anchor) {
        // Wraps at wrapWidth, which is separate from the width used when placing the lines.
        char[][] lines = splitText(font, text, wrapWidth);
        return drawLinesRange(graphics, lines, 0, lines.length, font, x, y, width, anchor);
    }

    public static final int drawLinesRange(Graphics graphics, char[][] lines, int start, int count, SpriteFont font, int x,
            int y, int width, int anchor) {
        return drawTextLines(graphics, lines, 0, count, font, x, y, width, anchor);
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
        return (char[]) getElement(layout[offset + 25]);
    }

    private static char[][] layoutLines(short[] layout, int offset) {
        // Field 24 is read as lines here and as an image by layoutImage, so the type stored there
        // decides which of the two may be used.
        return (char[][]) getElement(layout[offset + 24]);
    }

    public static Image layoutImage(short[] layout, int offset) {
        return (Image) getElement(layout[offset + 24]);
    }

    private static SpriteFont layoutFont(short[] layout, int offset) {
        // Field 28 holds the font's slot; it stays -1 after initLayout until a font is attached.
        return (SpriteFont) getElement(layout[offset + 28]);
    }

    public final int glyphWidth(int ch) {
        // Maps the character to a glyph index first, because sceneSprite measures by glyph index,
        // not by char code.
        return sceneSprite.measureText(new char[] {(char) ch}, 0, 1);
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

    public void stopSound(int id, boolean forGood) {
        // Negative ids are ignored; stopPlayer runs while holding soundLock so it cannot
        // interleave with other code that holds that lock.
        if (id >= 0) {
            synchronized (soundLock) {
                stopPlayer(id, forGood);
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
            stopSound(id, true);
            try {
                loaded = false;
                // readFully may return null, which leaves loaded false; an exception here also
                // skips the type assignment below.
                soundData[id] = readStreamFully(stream);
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
        soundControl(2, id, 100L);
        return loaded;
    }

    private static void drawLayoutAt(Graphics graphics, short[] layout) {
        // Fields 3 and 4 hold the layout's origin; drawing happens at fields 5 and 6 relative to
        // that origin.
        short x = layout[3];
        short y = layout[4];
        graphics.translate(x, y);
        drawWidget(layout, 0, graphics, layout[5], layout[6]);
        graphics.translate(-x, -y);
    }

    public GameScreen(boolean pad1, boolean pad2, boolean pad3) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false);
    }

    public GameScreen(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14) {
        this(false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false);
    }

    public GameScreen(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19, boolean pad20, boolean pad21, boolean pad22, boolean pad23, boolean pad24,
            boolean pad25, boolean pad26, boolean pad27, boolean pad28, boolean pad29) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false);
    }

    public GameScreen(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19, boolean pad20, boolean pad21, boolean pad22, boolean pad23, boolean pad24) {
        this(false);
    }

    protected GameScreen(boolean pad1, boolean pad2, boolean pad3, boolean pad4, boolean pad5, boolean pad6, boolean pad7, boolean pad8,
            boolean pad9, boolean pad10, boolean pad11, boolean pad12, boolean pad13, boolean pad14, boolean pad15, boolean pad16,
            boolean pad17, boolean pad18, boolean pad19, boolean pad20, boolean pad21, boolean pad22, boolean pad23, boolean pad24,
            boolean pad25, boolean pad26, boolean pad27, boolean pad28, boolean pad29, boolean pad30, boolean pad31) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public final void changeSlotValue(int value) {
        // The new value is stored before either callback runs. leaveScreen receives (old, new) and
        // then enterScreen receives (new, old), always in that order.
        int previous = screenStack[this.stackTop];
        screenStack[this.stackTop] = value;
        leaveScreen(previous, value);
        enterScreen(value, previous);
    }


    public final int getEntryMode(int index) {
        // Returns field 3 of quickPlayEntries.
        return quickPlayEntries[3];
    }

    public final boolean isKeyHeld(int id) {
        // A flag value of exactly 7 counts as inactive even though bits 1 and 4 are set; otherwise
        // either bit makes the sound active. Example: 5 gives true, 7 gives false and 2 gives
        // false.
        if (keySnapshot[id] != 7 && ((keySnapshot[id] & 4) != 0 || (keySnapshot[id] & 1) != 0)) {
            return true;
        }
        return false;
    }

    public final boolean canInteract() {
        // Requires an open box and no selection animation; a found object still fading (hover)
        // blocks input except on mode 2 levels.
        if (boxOpen && !isAutoScrolling() && (!hasFoundItem() || getCurrentMode() == 2)) {
            return true;
        }
        return false;
    }

    public final void setSpotRoundLabels() {
        leftLabel = getChars(20);
        rightLabel = getChars(11);
    }

    public static void setMenuLabels() {
        // Static, so it writes through instance, which must already be set.
        instance.leftLabel = findLabel(0);
        instance.rightLabel = findLabel(2);
    }

    static void initObjects() {
        // Replaces the table, so every slot number stored before this call no longer refers to
        // anything.
        objectTable = new Vector<>();
        shownLeftLabel = null;
        shownRightLabel = null;
        // Both layouts are 29 shorts long, kind 3 at position (0, 3), and each gets labelFont,
        // so labelFont must be ready before this runs.
        initLayout(leftLabelLayout = new short[29], 0, 3, 0, 3);
        setSprite(leftLabelLayout, 0, labelFont);
        initLayout(rightLabelLayout = new short[29], 0, 3, 0, 3);
        setSprite(rightLabelLayout, 0, labelFont);
        setLabelMargin(0, -2);
    }

    // Keeps the last five messages in a ring buffer.
    public final void addMessage(char[] message, char[] text, boolean flag) {
        // The index advances before writing, so messageHead always points at the newest entry.
        // Starting from 0, the first message lands in slot 1, and after seven messages the index
        // is 2 with the count capped at 5.
        messageHead = (messageHead + 1) % 5;
        messageTexts[messageHead] = text;
        messageCaptions[messageHead] = message;
        messageSoftKeys[messageHead] = flag;
        messageCount = Math.min(messageCount + 1, 5);
    }

    public static GameScreen getCurrent() {
        return activeCanvas;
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

  /**
   * Returns true only if progressLoaded is set and writeRecordStore reports success. Any exception
   * closes the stream and returns false. When altMode is set or isUpgraded() is true, only an
   * empty byte array is stored.
   */
  public final boolean saveState(int slot) {
    boolean saved = false;
    if (progressLoaded) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      boolean ok;
      Exception error;
      try {
        if (!altMode && !isUpgraded()) {
          // The field order below is the record format. Several blocks (achievements, markCounts,
          // solvedCounts, levelStatus) are written without a length, so a reader must already know
          // their sizes.
          out.writeUTF(new String(playerName));
          int scoreCount;
          if (highScores != null) {
            scoreCount = highScores.length;
          } else {
            scoreCount = 0;
          }
          int index = 0;
          // The count is written before the pairs. highScoreNames needs at least as many rows as
          // highScores, or the loop fails and the save returns false.
          out.writeInt(scoreCount);
          while (true) {
            int scoreCount2;
            if (highScores != null) {
              scoreCount2 = highScores.length;
            } else {
              scoreCount2 = 0;
            }
            if (index >= scoreCount2) {
              break;
            }
            out.writeUTF(new String(highScoreNames[index]));
            out.writeInt(highScores[index]);
            index++;
          }
          // A null entry buffer is replaced in the field itself by an empty array, so writeUTF
          // always has a string.
          if (statusChars == null) {
            statusChars = new char[0];
          }
          out.writeUTF(new String(statusChars));
          out.writeInt(screenWidth);
          int costIdx = 0;
          out.writeInt(chapter);
          out.writeInt(level);
          out.writeInt(storyMode);
          out.writeInt(hintsLeft);
          // timeLeft is written without a length prefix, unlike cellItems.
          for (; costIdx < timeLeft.length; costIdx++) {
            out.writeInt(timeLeft[costIdx]);
          }
          // Each cellItems row is prefixed by its length, and a null row is written as length 0. A
          // reader therefore cannot tell a null row from an empty one.
          out.writeInt(cellItems.length);
          for (int row = 0; row < cellItems.length; row++) {
            if (cellItems[row] != null) {
              out.writeInt(cellItems[row].length);
              for (int col = 0; col < cellItems[row].length; col++) {
                out.writeInt(cellItems[row][col]);
              }
            } else {
              out.writeInt(0);
            }
          }
          out.writeInt(pendingPoints);
          out.writeInt(totalScore);
          for (int row = 0; row < 21; row++) {
            out.writeInt(achievements[row]);
          }
          // Raw bytes with no per-row length.
          for (int row = 0; row < markCounts.length; row++) {
            out.write(markCounts[row]);
          }
          for (int row = 0; row < solvedCounts.length; row++) {
            out.write(solvedCounts[row]);
          }
          for (int row = 0; row < levelStatus.length; row++) {
            for (int col = 0; col < levelStatus[row].length; col++) {
              out.writeInt(levelStatus[row][col]);
            }
          }
          // Same length-prefixed layout as cellItems: null rows become 0.
          for (int row = 0; row < visited.length; row++) {
            if (visited[row] != null) {
              int col = 0;
              out.writeInt(visited[row].length);
              for (; col < visited[row].length; col++) {
                out.writeBoolean(visited[row][col]);
              }
            } else {
              out.writeInt(0);
            }
          }
          // writeByte keeps only the low 8 bits of highestChapter.
          out.writeByte(highestChapter);
          out.writeBoolean(storyComplete);
        }
        out.flush();
        ok = writeRecordStore(bytes.toByteArray(), "a");
      } catch (Throwable t) {
        try {
          out.close();
          throw t;
        } catch (Exception ex) {
          error = ex;
          return saved;
        }
      }
      try {
        saved = ok;
        out.close();
        return ok;
      } catch (Exception ex) {
        error = ex;
      }
      return saved;
    }
    return false;
  }

  /**
   * Collects the indexes j with four conditions: visited[group][j] is false; items[j] is not in
   * group zero; getSpriteIndex of the item is absent from levelData[sceneIndex][1..]; and index 0
   * of that row is never compared. Example: with row {a, 5, 7}, an item reporting 7 is dropped and
   * one reporting 3 is kept. The result is trimmed to size, or null when nothing matches or the
   * visited row is null. The row length bounds j, so items must be at least that long.
   */
  public final int[] getCandidates(int group) {
    if (visited[group] != null) {
      int[] found = new int[visited[group].length];
      int n = 0;
      for (int j = 0; j < found.length; j++) {
        if (!visited[group][j] && !isCellInGroupZero(items[j])) {
          int p = 1;
          int id = items[j];
          // skip items whose kind is listed for the current level
          while (true) {
            int hit;
            if (p < levelData[sceneIndex].length) {
              if (getSpriteIndex(id) != levelData[sceneIndex][p]) {
                p++;
                continue;
              }
              hit = 1;
            } else {
              hit = 0;
            }
            if (hit == 0) {
              found[n] = j;
              n++;
            }
            break;
          }
        }
      }
      if (n > 0) {
        int[] result = new int[n];
        for (int j = 0; j < n; j++) {
          result[j] = found[j];
        }
        return result;
      }
    }
    return null;
  }

  /**
   * Flags every item 1, then flags 0 the group-zero items and those passing isInGroup. The
   * group-zero items are stored as pinned; at most ten fit in pinnedIdx. Next it picks
   * getRequired() items, alternating the primary and secondary flag: even picks get primary, odd
   * picks get secondary. When fewer unvisited candidates remain than needed, all of them are taken
   * first and the level's visited row is cleared to refill the pool. Example: two candidates and a
   * speed count of 3 take both, then one random pick.
   */
  protected final void pickItems(int primary, int secondary) {
    int pinnedCount = 0;
    int[] pinnedIdx = new int[10];
    if (items != null && items.length > 0) {
      for (int x = 0; x < items.length; x++) {
        setItemType(x, 1);
      }
    }
    for (int x = 0; x < items.length; x++) {
      if (!isCellInGroupZero(items[x])) {
        if (isInGroup(items[x])) {
          setItemType(x, 0);
        }
      } else {
        setItemType(x, 0);
        pinnedIdx[pinnedCount] = x;
        pinnedCount++;
      }
    }
    wantedItems = new int[getRequired() + pinnedCount];
    clearMarkCount();
    int limit = countCandidates(sceneIndex);
    int pos = 0;
    if (limit < getRequired()) {
      if (limit > 0) {
        int[] order1 = getCandidates(sceneIndex);
        for (; pos < limit; pos++) {
          int side;
          if (pos % 2 == 0) {
            side = primary;
          } else {
            side = secondary;
          }
          setItemType(order1[pos], side);
          wantedItems[pos] = order1[pos];
        }
      }
      visited[sceneIndex] = new boolean[items.length];
    }
    int cap = countCandidates(sceneIndex);
    int[] order = getCandidates(sceneIndex);
    // The random picks only run when enough candidates exist. Non-type-1 candidates are retried,
    // and every accepted pick is marked visited.
    if (getRequired() <= cap) {
      // the item type is kept in the top byte of each entry
      while (pos < getRequired()) {
        int slot = randomInt(cap - 1);
        if (items[order[slot]] >> 24 == 1) {
          int side2;
          if (pos % 2 == 0) {
            side2 = primary;
          } else {
            side2 = secondary;
          }
          setItemType(order[slot], side2);
          wantedItems[pos] = order[slot];
          if (visited[sceneIndex] != null) {
            visited[sceneIndex][order[slot]] = true;
          }
          pos++;
        }
      }
      // Pinned items follow the picks in wantedItems, so wantedItems[pos..] maps one to one onto
      // pinnedIdx.
      for (int k = pos; k < pos + pinnedCount; k++) {
        wantedItems[k] = pinnedIdx[k - pos];
      }
      // Picks getPinnedCount() pinned items at random and flags them 2. Only pinned items whose
      // code has type 0 are counted.
      if (pinnedCount > 0 && pinnedCount >= getPinnedCount()) {
        int k2 = 0;
        while (k2 < getPinnedCount()) {
          int slot2 = randomInt(pinnedCount - 1);
          if (items[pinnedIdx[slot2]] >> 24 == 0) {
            k2++;
            setItemType(pinnedIdx[slot2], 2);
          }
        }
      }
    }
  }

  /**
   * While paused, this stores an edge bitmask in autoScroll: 1 is past the right of bounds, 2 the
   * left, 4 the bottom and 8 the top, each widened by the delta terms. While the selected item's
   * type is not 0, the trail grows by one sprite per call up to the array size. Each sprite sits
   * on the bounds ellipse, and sprite k uses (baseWidth - k) in its angle, so later sprites lag
   * behind. The clip grows to the ellipse's box plus a frame-size margin.
   */
  public final void updateCircle(int dt) {
    if (hasCircledItem()) {
      if (isAutoScrolling()) {
        int edge = 0;
        if (cursorX >> 12 > circleBounds[0] + circleBounds[2] + (cursorWidth >> 12) - getViewLeft()) {
          edge = 1;
        }
        if (cursorX >> 12 < circleBounds[0] - circleBounds[2] - (cursorWidth >> 12) - getViewLeft()) {
          edge |= 2;
        }
        if (cursorY >> 12 > circleBounds[1] + circleBounds[3] + (cursorHeight >> 12) - getViewTop()) {
          edge |= 4;
        }
        if (cursorY >> 12 < circleBounds[1] - circleBounds[3] - (cursorHeight >> 12) - getViewTop()) {
          edge |= 8;
        }
        autoScroll = edge;
      }
      if (items[circledItem] >> 24 != 0) {
        if (trailLength < this.trailX.length - 1) {
          trailLength++;
        }
        for (int k = 0; k <= trailLength; k++) {
          // angles are 20.12 fixed point, 25734 being a full turn
          int dir = 1;
          int[] xs = this.trailX;
          int baseX = circleBounds[0];
          int radX = circleBounds[2];
          // The shift binds before the division: the term is dt * ((baseWidth - k) << 12) / 150,
          // and alignValue reduces it against a full turn.
          int angle = alignValue(dt * (baseWidth - k << 12) / 150, 25734);
          // Folds the angle into the first quarter (6433 = quarter, 12867 = half, 19300 = three
          // quarters) and keeps the sign separately. Example: 10000 becomes 12867 - 10000 = 2867
          // with x negative.
          if (angle > 6433 && angle <= 12867) {
            dir = -1;
            angle = 12867 - angle;
          } else if (angle > 6433 && angle <= 19300) {
            dir = -1;
            angle -= 12867;
          } else if (angle > 19300) {
            angle = 25734 - angle;
          }
          int cs = fixedMul(angle, angle);
          // An even polynomial in the squared angle, 4096 - 2034·a² + 145·a⁴, gives a
          // cosine-shaped x factor. It is scaled by the x radius and shifted back from 12
          // fractional bits.
          xs[k] = baseX + (radX * ((fixedMul(fixedMul(145, cs) - 2034, cs) + 4096) * dir) >> 12);
          int[] ys = this.trailY;
          int dirY = 1;
          int baseY = circleBounds[1];
          int radY = circleBounds[3];
          int angleY = alignValue(dt * (baseWidth - k << 12) / 150, 25734);
          if (angleY > 6433 && angleY <= 12867) {
            angleY = 12867 - angleY;
          } else if (angleY > 12867 && angleY <= 19300) {
            dirY = -1;
            angleY -= 12867;
          } else if (angleY > 19300) {
            angleY = 25734 - angleY;
            dirY = -1;
          }
          int cs2 = fixedMul(angleY, angleY);
          // An odd polynomial, a·(4096 - 680·a² + 31·a⁴), gives the sine-shaped y factor. Its sign
          // is negative in the third and fourth quarters.
          ys[k] = baseY + (radY * (dirY * fixedMul(fixedMul(fixedMul(31, cs2) - 680, cs2) + 4096, angleY)) >> 12);
        }
        if (hintExpanded) {
          hintDirty = true;
        }
      } else {
        dirtyWholeView();
        resetCircle();
      }
      int pad = cursorSprite.getParent().getFrameWidth(8);
      addDirtyRect(new int[] { circleBounds[0] - circleBounds[2] - pad, circleBounds[1] - circleBounds[3] - pad, 2 * (circleBounds[2] + pad),
          2 * (circleBounds[3] + pad) });
    }
  }

  /**
   * Rebuilds quickPlayEntries with one entry per distinct tile kind. Only tiles up to
   * highestChapter are scanned, or all layers in cheat mode. A tile qualifies if its state is not 2
   * and it is valid, solved, editable or cheat mode is on. Kind 10 is never collected. Example:
   * qualifying kinds 3, 3, 5 give count 2, with the first tile of kind 3 recorded. quickPlayEntries
   * must hold 4·count ints.
   */
  public final void collectQuickPlayEntries(int layer) {
    int maxLayer;
    if (quickPlayCheat) {
      maxLayer = levels.length - 1;
    } else {
      maxLayer = highestChapter;
    }
    quickPlayCount = 0;
    for (int l = 0; l <= maxLayer; l++) {
      for (int t = 0; t < levels[l].length; t++) {
        if (levels[l][t][1] != 2 && (quickPlayCheat || isChained(l, t) || isLevelOver(l, t) || storyComplete)) {
          byte kind = levels[l][t][0];
          int entry = 0;
          while (true) {
            int found;
            if (entry < quickPlayCount) {
              if (quickPlayEntries[(entry << 2) + 2] != kind) {
                entry++;
                continue;
              }
              found = 1;
            } else {
              found = 0;
            }
            if (found == 0 && levels[l][t][0] != 10) {
              quickPlayEntries[(quickPlayCount << 2) + 2] = levels[l][t][0];
              quickPlayEntries[quickPlayCount << 2] = l;
              quickPlayEntries[(quickPlayCount << 2) + 1] = t;
              quickPlayEntries[(quickPlayCount << 2) + 3] = layer;
              quickPlayCount++;
            }
            break;
          }
        }
      }
    }
  }

  /**
   * Rebuilds items, sceneGroups and itemAnimations for one level from the sprite's group table. The
   * header for group k starts at short 3 + 8k, and its words 6 and 7 give the entry offset and
   * count. Entries are four shorts long. Example: group 2's header starts at 19, so its offset is
   * at 25 and its count at 26.
   */
  public final boolean loadScene(int index) {
    SpriteFont.resetSpriteCache();
    sceneIndex = index;
    foundFade = 0;
    foundItem = -1;
    // Returns false without touching items when this comparison fails.
    if (sceneFiles[index][0] != "") {
      sceneSprite = SpriteFont.loadSprite(sceneFiles[index][0], sceneFiles[index][1]);
      short groupCount = sceneSprite.getShortData()[1];
      int[] ids = new int[groupCount];
      int n = 0;
      // First pass: a group is kept when any of its entries has a negative first short.
      for (int k = 0; k < groupCount; k++) {
        int hit;
        check: {
          if (k >= 0) {
            short[] data = sceneSprite.getShortData();
            int base = 3 + (k << 3);
            short off = data[base + 6];
            short cnt = data[base + 7];
            for (int j = 0; j < cnt; j++) {
              if (data[off + (j << 2)] < 0) {
                hit = 1;
                break check;
              }
            }
          }
          hit = 0;
        }
        if (hit != 0) {
          ids[n] = k;
          n++;
        }
      }
      int total = 0;
      int hits = 0;
      sceneGroups = new int[n];
      int[][] groups = new int[n][];
      for (int g = 0; g < n; g++) {
        sceneGroups[g] = ids[g];
        int idx = sceneGroups[g];
        int[] subs;
        if (idx >= 0) {
          short[] data = sceneSprite.getShortData();
          int base = 3 + (idx << 3);
          short off = data[base + 6];
          short cnt = data[base + 7];
          int[] tmp = new int[cnt];
          int m = 0;
          for (int j = 0; j < cnt; j++) {
            // Second pass: only entries whose first short is -2 or less become items. Entries at
            // -1 mark a group but add no item.
            if (data[off + (j << 2)] <= -2) {
              tmp[m] = j;
              m++;
            }
          }
          if (m > 0) {
            subs = new int[m];
            for (int j = 0; j < m; j++) {
              subs[j] = tmp[j];
            }
          } else {
            subs = null;
          }
        } else {
          subs = null;
        }
        int q = 0;
        groups[g] = subs;
        for (; q < groups[g].length; q++) {
          if (sceneSprite.isLinkedAnimation(sceneGroups[g], groups[g][q])) {
            hits++;
          }
        }
        total += groups[g].length;
      }
      items = new int[total];
      itemAnimations = new SpriteFont[hits];
      int fi = 0;
      int ci = 0;
      // Items are written group by group in sceneGroups order. paintScene depends on this ordering
      // to walk items with one cursor across all groups.
      for (int g = 0; g < n; g++) {
        int hi = 0;
        while (hi < groups[g].length) {
          if (sceneSprite.isLinkedAnimation(sceneGroups[g], groups[g][hi])) {
            // Only entries that have an animation get a child Animation. ci counts them, so
            // itemAnimations.length equals hits.
            itemAnimations[ci] = new SpriteFont(sceneSprite, 0, true);
            int kind = sceneSprite.getAttachmentIndex(sceneGroups[g], groups[g][hi]);
            itemAnimations[ci].startSequence(kind, -1, 0, true);
            items[fi] = packValue(1, ci, sceneGroups[g], groups[g][hi]);
            ci++;
          } else {
            // 255 marks an item without its own animation
            items[fi] = packValue(1, 255, sceneGroups[g], groups[g][hi]);
          }
          hi++;
          fi++;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Draws debug outlines for an item. Each box takes its x,y from the entry and its width and
   * height from the table at getSequenceTableOffset, five shorts an entry, at offsets 3 and 4.
   * Unless forced, type-1 items are skipped. Type-2 items also get their name drawn, but only when not forced.
   */
  public final void drawHitBoxes(Graphics graphics, int index, boolean force) {
    if (force || index >> 24 != 1) {
      int[] box = getItemBounds(index);
      int si = getSpriteIndex(index);
      int[][] boxes;
      if (si >= 0) {
        short[] data = sceneSprite.getShortData();
        int base = 3 + (si << 3);
        short off = data[base + 6];
        short cnt = data[base + 7];
        boxes = new int[cnt][4];
        int tbl = SpriteFont.getSequenceTableOffset(data);
        for (int b = 0; b < cnt; b++) {
          int p = off + (b << 2);
          int q = tbl + data[p] * 5;
          boxes[b][0] = data[p + 1];
          boxes[b][1] = data[p + 2];
          boxes[b][2] = data[q + 3];
          boxes[b][3] = data[q + 4];
        }
      } else {
        boxes = null;
      }
      graphics.setColor(16711680);
      if (index >> 24 == 2 && !force) {
        graphics.drawString(getObjectName(index), box[0], box[1], 0);
      }
      for (int h = 0; boxes != null && h < boxes.length; h++) {
        graphics.setColor(65280);
        graphics.drawRect(box[0] + boxes[h][0], box[1] + boxes[h][1], boxes[h][2], boxes[h][3]);
      }
    }
  }

  /**
   * Returns the index of the highest-drawn item of type 2, 3 or 4 that touches the query
   * rectangle, or -1. It scans backwards because later items are painted over earlier ones.
   * Example: point {10,10,1,1} against an item at {8,8} becomes local {2,2,1,1}, which overlaps a
   * box {0,0,4,4}.
   */
  public final int findItemAt(int[] point) {
    for (int idx = items.length - 1; idx >= 0; idx--) {
      if (items[idx] >> 24 == 2 || items[idx] >> 24 == 3 || items[idx] >> 24 == 4) {
        int code = items[idx];
        int[] fb = getItemBounds(code);
        int[] rect = new int[4];
        rect[0] = point[0] - fb[0];
        rect[1] = point[1] - fb[1];
        rect[2] = point[2];
        rect[3] = point[3];
        int si = getSpriteIndex(code);
        int hit;
        check: {
          if (si >= 0) {
            short[] data = sceneSprite.getShortData();
            int base = 3 + (si << 3);
            short off = data[base + 6];
            short cnt = data[base + 7];
            int tbl = SpriteFont.getSequenceTableOffset(data);
            int[] bb = new int[4];
            for (int b = 0; b < cnt; b++) {
              int p = off + (b << 2);
              short ref = data[p];
              int q = ref * 5 + tbl;
              if (ref >= -2) {
                bb[0] = data[p + 1];
                bb[1] = data[p + 2];
                bb[2] = data[q + 3];
                bb[3] = data[q + 4];
                int ov;
                // Edges count as touching. Any zero or negative width or height never overlaps.
                if (bb[2] > 0 && bb[3] > 0 && rect[2] > 0 && rect[3] > 0) {
                  if (bb[0] <= rect[0] + rect[2] && bb[0] + bb[2] >= rect[0]
                      && bb[1] <= rect[1] + rect[3] && bb[1] + bb[3] >= rect[1]) {
                    ov = 1;
                  } else {
                    ov = 0;
                  }
                } else {
                  ov = 0;
                }
                if (ov != 0) {
                  hit = 1;
                  break check;
                }
              }
            }
          }
          hit = 0;
        }
        if (hit != 0) {
          return idx;
        }
      }
    }
    return -1;
  }

  /**
   * Does nothing unless dirtyRect has an extent. The screen clip is first limited to the view and
   * then to the dirty rectangle, after its translation by the scroll. The saved clip is restored
   * at the end.
   */
  public final void paintScene(Graphics graphics, int x, int y, int layer) {
    if (dirtyRect[2] != -1 || dirtyRect[3] != -1) {
      saveClip(graphics);
      graphics.setClip(x, y, viewWidth >> 12, viewHeight >> 12);
      int cx = fastMax(x, x + dirtyRect[0] - (viewX >> 12));
      int cy = fastMax(y, y + dirtyRect[1] - (viewY >> 12));
      int ch = fastMin(dirtyRect[3] - dirtyRect[1], (viewY >> 12) + (viewHeight >> 12) - dirtyRect[1]);
      graphics.clipRect(cx, cy, fastMin(dirtyRect[2] - dirtyRect[0], (viewX >> 12) + (viewWidth >> 12) - dirtyRect[0]),
          ch);
      int ty;
      // For layer 4, drawing goes into the back buffer band one view-height down. The blit below
      // shifts up by the same amount so the band lands at y.
      if (layer == 4) {
        ty = viewHeight >> 12;
      } else {
        ty = 0;
      }
      if (redraw) {
        this.graphics.setClip(0, ty, viewWidth >> 12, viewHeight >> 12);
        Graphics g2 = this.graphics;
        int dx = -(viewX >> 12);
        int dy = ty - (viewY >> 12);
        if (sceneSprite != null) {
          int k = 0;
          // k is not reset per group: it advances through items while their group bits are at most
          // the current group. Each group's background is therefore drawn before its own items.
          for (int e = 0; e < sceneGroups.length; e++) {
            sceneSprite.paintFrameAt(g2, sceneGroups[e], dx, dy, 0);
            for (; k < items.length && (items[k] & 0xf000) >> 12 <= sceneGroups[e]; k++) {
              // While fire is held, the item whose index equals debugIndex gets forced outlines,
              // whatever its type.
              if (debugOutline && k == debugIndex) {
                g2.translate(dx, dy);
                drawHitBoxes(g2, items[k], true);
                g2.translate(-dx, -dy);
              }
              // Type-1 and type-2 items are drawn on every layer; other items only when their type
              // equals the layer.
              if (items[k] >> 24 == 1 || items[k] >> 24 == 2 || items[k] >> 24 == layer) {
                drawObject(g2, items[k], dx, dy, 0);
                if (debugHitBoxes) {
                  g2.translate(dx, dy);
                  drawHitBoxes(g2, items[k], false);
                  g2.translate(-dx, -dy);
                }
              }
            }
          }
        }
      }
      graphics.drawImage(backBuffer, x, y - ty, 0);
      graphics.setClip(x, y, viewWidth >> 12, viewHeight >> 12);
      int dx = x - (viewX >> 12);
      int dy = y - (viewY >> 12);
      // The hovered item is drawn over the blitted buffer, using the integer part of foundFade.
      if (hasFoundItem() && (items[foundItem] >> 24 == layer || items[foundItem] >> 24 == 2)) {
        drawObject(graphics, items[foundItem], dx, dy, foundFade >> 12);
      }
      check: {
        if (hasCircledItem()) {
          if (items[circledItem] >> 24 != layer) {
            if (items[circledItem] >> 24 != 2) {
              break check;
            }
          }
          int bx = x - (viewX >> 12);
          int by = y - (viewY >> 12);
          if (hasCircledItem() && !debugOutline && this.trailLength > 0) {
            // The trail is drawn from the last sprite to the first, so sprite 0 ends on top.
            // Sprite gi uses frame gi + 3.
            for (int gi = this.trailLength; gi >= 0; gi--) {
              int px = bx + this.trailX[gi];
              int py = by + this.trailY[gi];
              this.cursorSprite.getParent().paintFrame(graphics, gi + 3, -1, px, py, 0, 0);
            }
          }
        }
      }
      if (cursorVisible) {
        this.cursorSprite.paintAt(graphics, x + (cursorX >> 12), y + (cursorY >> 12), 0, 0);
      }
      restoreClip(graphics);
    }
  }

	public final void drawTextPage(Graphics g, int titleId, int textId) {
		// Width of one 'a' in the message font; the second text is narrowed by two of these.
		int charWidth = getFont().measureText(new char[]{'a'}, 0, 1);
		int lineHeight = font.getGlyphHeight();
		paintBackground(g);

		char[][] lines = splitText(getFont(), getChars(titleId), canvasWidth - 2);
		for (int j1 = 0; j1 < lines.length; j1++) {
			getFont().measureText(lines[j1], 0, lines[j1].length);
		}

		// Starts one line height down, plus half the gap between the box font's height and the
		// message font's height, so the message font sits centred in its row; anchor 17 is
		// TOP|HCENTER.
		int y = lineHeight + (lineHeight - getFont().getGlyphHeight()) / 2;
		drawTextLines(g, lines, 0, lines.length, getFont(), canvasWidth / 2, y, lineHeight - getFont().getGlyphHeight(), Graphics.HCENTER | Graphics.TOP);
		// Skips the message lines plus one blank row before the optional second text.
		y += lineHeight * (lines.length + 1);

		if (textId != -1) {
			// playerName replaces "$0" in text j.
			char[] text = formatText(getChars(textId), new char[][]{playerName});
			drawWrapped(g, font, text, canvasWidth - charWidth * 2, canvasWidth / 2, y, lineHeight - font.getGlyphHeight(), Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Greedy word wrap measured with textFont; the buffer always holds the whole current line, so
	 * each width test is for the full line. Example with one width unit per character, maxWidth 7,
	 * text "ab cd ef": the spaces record break points after "ab" and "ab cd"; at the last
	 * character "ab cd ef" is 8 wide, so pos rewinds to the second space, "ab cd" is emitted, and
	 * the rest gives "ef".
	 */
	public static char[][] splitText(SpriteFont textFont, char[] text, int maxWidth) {
		char[][] lines;

		int length = text.length;
		Vector vector = new Vector();

		// Empty text gives one empty line rather than an empty array.
		if (length == 0) {
			vector.addElement(text);
		} else {
			int breakLength = 0;
			int breakPos = 0;
			int pos = 0;
			int lineStart = 0;
			StringBuffer stringbuffer = new StringBuffer();
			for (; pos < length; pos++) {
				char c = text[pos];
				boolean lineDone = false;
				// line feeds, soft hyphens and break hints are not drawn
				if (c != '\n' && c != '\u0082' && c != '\u200B' && c != '\u00AD') {
					stringbuffer.append(c);
				}
				if (c == ' ' || pos == length - 1 || c == '\n') {
					// At a space the space itself is left out of the measured width.
					int wordEnd = stringbuffer.length();
					if (c == ' ') {
						wordEnd--;
					}
					char[] current = new char[wordEnd];
					if (wordEnd != 0) {
						stringbuffer.getChars(0, wordEnd, current, 0);
					}
					if (textFont.measureText(current, 0, wordEnd) > maxWidth) {
						// An earlier space fits: pos goes back to it and the buffer is cut to
						// breakLength, which excludes that space, so the outer pos++ starts the
						// next line right after it.
						if (breakPos != 0) {
							pos = breakPos;
							stringbuffer.setLength(breakLength);
						} else {
							// no space to break at: try a soft hyphen or break hint
							boolean broken = false;
							int tailCount = 0;
							// tailCount counts the visible characters after the hint; because hint
							// characters were never appended, length minus tailCount is the text
							// before the hint.
							for (int k = pos; k >= lineStart; k--) {
								if (text[k] == '\u0082' || text[k] == '\u200B' || text[k] == '\u00AD') {
									boolean hyphen = text[k] == '\u00AD';
									int limit = maxWidth;
									if (hyphen) {
										char[] dash = {'-'};
										// A soft hyphen adds a '-', so its width is reserved
										// first.
										limit -= textFont.measureText(dash, 0, dash.length);
									}
									if (textFont.measureText(current, 0, stringbuffer.length() - tailCount) <= limit) {
										stringbuffer.setLength(stringbuffer.length() - tailCount);
										if (hyphen) {
											stringbuffer.append('-');
										}
										broken = true;
										pos = k;
										break;
									}
								} else {
									tailCount++;
								}
							}

							if (!broken) {
								// cut the word at the last character that still fits
								for (int k = 2; k <= stringbuffer.length(); k++) {
									if (textFont.measureText(current, 0, k) > maxWidth) {
										// Shrinking the buffer also ends this loop; pos is set to
										// the last kept character so the outer increment resumes
										// at the first dropped one.
										stringbuffer.setLength(k - 1);
										pos = lineStart + (k - 1) - 1;
									}
								}

							}
						}
						lineDone = true;
					} else {
						// A fitting word ends the line only at a newline or the end of the text;
						// otherwise the space becomes the new break point, and breakLength drops
						// the space just appended.
						if (pos == length - 1 || c == '\n') {
							lineDone = true;
						} else {
							breakPos = pos;
							breakLength = stringbuffer.length() - 1;
						}
					}
				}
				if (lineDone) {
					int k = stringbuffer.length();
					char[] line = new char[k];
					if (k != 0) {
						stringbuffer.getChars(0, k, line, 0);
					}
					// A fresh buffer and cleared break point for the next line, which starts after
					// pos.
					stringbuffer = new StringBuffer();
					vector.addElement(line);
					breakLength = 0;
					breakPos = 0;
					lineStart = pos + 1;
				}
			}

		}
		lines = new char[vector.size()][];
		for (int k = 0; k < lines.length; k++) {
			lines[k] = (char[]) vector.elementAt(k);
		}
		return lines;
	}

	// "$n" is replaced by args[n], "$$" by a single '$'
	public static char[] formatText(char[] text, char[][] args) {
		// Only single digits are read, and the digit must be below args.length. Example: "Hi $0!"
		// with args {"Bo"} appends "Hi ", then "Bo", then "!" to give "Hi Bo!". When nothing is
		// replaced, start stays 0 and the original array is returned unchanged.
		if (args == null || args.length <= 0) {
			return text;
		}
		boolean escaped = false;
		int length = text.length;
		int start = 0;
		int count = 0;
		StringBuffer stringbuffer = new StringBuffer();
		for (int k = 0; k < length; k++) {
			char c = text[k];
			switch (c) {
				case '$':
					if (escaped) {
						// On the second '$' the text up to and including the first '$' is copied
						// and the second is skipped.
						count = k - start;
						if (count != 0) {
							stringbuffer.append(text, start, count);
						}
						start = k + 1;
					}
					if (!escaped) {
						escaped = true;
					} else {
						escaped = false;
					}
					break;
				default:
					if (escaped && c >= '0' && c <= '9') {
						// The "$" before the digit is excluded from the copied run.
						count = k - 1 - start;
						if (count != 0) {
							stringbuffer.append(text, start, count);
						}
						stringbuffer.append(args[c - 48]);
						start = k + 1;
					}
					escaped = false;
					break;
			}
		}

		if (start != 0) {
			count = length - start;
			if (count != 0) {
				stringbuffer.append(text, start, count);
			}
			text = new char[stringbuffer.length()];
			stringbuffer.getChars(0, stringbuffer.length(), text, 0);
		}
		return text;
	}

	// The horizontal anchor bits of a Graphics anchor: LEFT (4), RIGHT (8) and HCENTER (1).
	private static int j1Mask(int anchor) {
		return anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER);
	}

	public static final int drawTextLines(Graphics g, char[][] lines, int from, int to, SpriteFont textFont, int x, int y, int spacing, int anchor) {

		// With no Graphics both clip values are 0.
		int clipY = g != null ? g.getClipY() : 0;
		int clipHeight = g != null ? g.getClipHeight() : 0;

		int lineHeight = textFont.getGlyphHeight();
		if (to > lines.length) {
			to = lines.length;
		}

		// No spacing after the last line; for example 3 lines of height 10 with spacing 2 give 34.
		int totalHeight = (to - from) * (lineHeight + spacing) - spacing;
		int horizontalAnchor = j1Mask(anchor);
		// Only the vertical anchor bits are tested: BOTTOM (32) moves the block up by its full
		// height, VCENTER (2) by half, and TOP leaves y unchanged.
		switch (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) {
			case Graphics.BOTTOM:
				y -= totalHeight;
				break;

			case Graphics.VCENTER:
				y -= totalHeight / 2;
				break;
		}

		// the title is too long for the screen, use the short form
		if (lines.length > 0 && lines[0] != null && new String(lines[0]).equals("Consejo")) {
			lines[0] = "Cons.".toCharArray();
		}

		for (int line = from; line < to; line++) {
			// Only lines overlapping the clip band are drawn, but y advances for every line.
			if (y > clipY - lineHeight && y < clipY + clipHeight) {
				textFont.drawChars(g, lines[line], 0, lines[line].length, x, y, horizontalAnchor | Graphics.TOP);
			}

			y += lineHeight + spacing;
		}

		return totalHeight;
	}

	/**
	 * Lays text into the record at data[node] when it is visible, and returns the height it stores,
	 * or 0 when it is not visible.
	 */
	protected static int layoutText(short[] data, int node, int minHeight, int maxHeight, int width, boolean scrollable, char[] text) {
		SpriteFont.setScrollable(data, node, scrollable);
		SpriteFont.setScrollStart(data, node, 0);
		if (SpriteFont.isEnabled(data, node)) {
			char[][] lines = splitText(layoutFont(data, node), text, width);

			setTextArray(data, node, lines);
			// data[node + 27] is used as the line spacing.
			int spacing = data[node + 27];
			int lineHeight = layoutFont(data, node).getGlyphHeight();
			int height = lines.length * (spacing + lineHeight) - spacing;
			boolean overflow = height > maxHeight;

			if (overflow) {
				if (scrollable) {
					height = maxHeight;
					// Number of whole lines that fit, for example maxHeight 100, lineHeight 12,
					// spacing 2 gives 102 / 14 = 7.
					SpriteFont.setScrollShown(data, node, (maxHeight + spacing) / (lineHeight + spacing));
					SpriteFont.setScrollTotal(data, node, lines.length);
				} else {
					// Text that does not fit and is not scrollable is laid out again as
					// scrollable, with both limits 30 smaller; the retry always passes true, so
					// there is at most one extra level of recursion.
					minHeight -= 30;
					height = layoutText(data, node, minHeight, maxHeight - 30, width, true, text);
				}
			}

			// Short text is padded up to minHeight.
			if (height < minHeight) {
				height = minHeight;
			}

			SpriteFont.setSize(data, node, width, height);

			return height;
		}

		return 0;
	}

	/**
	 * Returns whether the option at data[node] changed, and refreshes the screen when it did; a zero
	 * step or an option that cannot scroll does nothing.
	 */
	public static boolean adjustOption(short[] data, int node, int step) {
		if (step == 0 || !SpriteFont.isScrollable(data, node)) {
			return false;
		}

		boolean changed = false;

		switch (data[node]) {
			case 2:
				changed = SpriteFont.adjustValue(data, node, step);
				break;

			case 4:
				changed = SpriteFont.adjustValue(data, node, step);
				break;

			case 3:
				int top = data[node + 16];
				int visible = data[node + 17];
				int total = layoutLines(data, node).length;
				// odd steps move by whole pages, even steps by step / 2 lines
				boolean byPage = (step & 1) != 0;
				// The arithmetic shift keeps the sign, so -2 becomes -1 line. Example: top 5,
				// visible 4, total 10, step 1 gives delta 4, and top becomes min(9, 6) = 6.
				int delta = byPage ? step * visible : step >> 1;
				if (delta > 0) {
					if (top + visible < total) {
						changed = true;
						top = Math.min(top + delta, total - visible);
					}
				} else if (top > 0) {
					changed = true;
					top = Math.max(top + delta, 0);
				}
				// The offset is written even when it did not change.
				SpriteFont.setScrollStart(data, node, top);
				break;
		}
		if (changed) {
			setMenuLabels();
		}

		return changed;
	}

	/**
	 * i scales every velocity step into a displacement.
	 */
	public final void updateCursor(int elapsed, int j, int k) {
		// bits: 1 = left, 2 = right, 4 = up, 8 = down
		int directions = 0;

		// A nonzero autoScroll replaces the key tables with a fixed direction mask.
		if (autoScroll == 0) {
			if (anyKeyHeld(scrollLeftKeys)) {
				directions |= 1;
			} else if (anyKeyHeld(scrollRightKeys)) {
				directions |= 2;
			}

			if (anyKeyHeld(scrollUpKeys)) {
				directions |= 4;
			} else if (anyKeyHeld(scrollDownKeys)) {
				directions |= 8;
			}
		} else {
			directions = autoScroll;
		}

		// Speed is capped at 350 units, or 700 while paused.
		int maxScroll = !isAutoScrolling() ? 350 : 700;

		if ((directions & 1) == 0) {
			if ((directions & 2) != 0) {
				// Reversing direction drops the speed to 0 before it grows by 25 per update up to
				// the cap; when no horizontal direction is held, speed is reset.
				if (speedX < 0) {
					speedX = 0;
				}
				stepX += speedX * elapsed;
				if ((speedX += 25) >= maxScroll) {
					speedX = maxScroll;
				}
			} else {
				speedX = 0;
			}
		} else {
			if (speedX > 0) {
				speedX = 0;
			}
			stepX += speedX * elapsed;
			if ((speedX -= 25) <= -maxScroll) {
				speedX = -maxScroll;
			}
		}

		if ((directions & 4) == 0) {
			if ((directions & 8) != 0) {
				if (speedY < 0) {
					speedY = 0;
				}
				stepY += speedY * elapsed;
				if ((speedY += 25) >= maxScroll) {
					speedY = maxScroll;
				}
			} else {
				speedY = 0;
			}
		} else {
			if (speedY > 0) {
				speedY = 0;
			}
			stepY += speedY * elapsed;
			if ((speedY -= 25) <= -maxScroll) {
				speedY = -maxScroll;
			}
		}

		stepX += speedX * elapsed;
		stepY += speedY * elapsed;
		// The cursor's place is added to the area to redraw whenever the camera moves or its
		// sprite's current animation has more than one frame.
		if (stepX != 0 || stepY != 0 || cursorSprite.getParent().getSequenceLength(cursorSprite.animState[4]) > 1) {
			addDirtyRect(getCursorRect());

			if (hintExpanded) {
				hintDirty = true;
			}
		}

		cursorX += stepX;
		cursorY += stepY;
		cursorX = Math.max(cursorX, 0);
		cursorY = Math.max(cursorY, 0);
		// Keeps the camera inside the visible area: between 0 and viewWidth minus half of
		// cursorWidth, and the same vertically.
		cursorX = Math.min(cursorX, viewWidth - cursorWidth / 2);
		cursorY = Math.min(cursorY, viewHeight - cursorHeight / 2);
		int absoluteX = viewX + cursorX;
		int absoluteY = viewY + cursorY;
		int shiftY = 0;
		int shiftX = 0;

		// Near a view edge the origin moves by half the view toward it, limited by the map's pixel
		// size.
		if (cursorX + cursorWidth >= viewWidth && viewX < getSceneWidth() - viewWidth) {
			shiftX = viewWidth / 2;
		} else if (cursorX <= cursorWidth && viewX > 0) {
			shiftX = -(viewWidth / 2);
		}

		if (cursorY + cursorHeight >= viewHeight && viewY < getSceneHeight() - viewHeight) {
			shiftY = viewHeight / 2;
		} else if (cursorY <= cursorHeight && viewY > 0 && cursorY <= cursorHeight >> 1) {
			shiftY = -(viewHeight / 2);
		}

		viewX += shiftX;
		viewY += shiftY;
		viewX = Math.max(viewX, 0);
		viewY = Math.max(viewY, 0);
		viewX = Math.min(viewX, getSceneWidth() - viewWidth);
		viewY = Math.min(viewY, getSceneHeight() - viewHeight);
		if (shiftX != 0 || shiftY != 0) {
			dirtyWholeView();
		}
		if (shiftX != 0 || shiftY != 0) {
			redraw = true;
		}

		if (shiftX != 0 || shiftY != 0) {
			// Rebases the camera so viewX + cursorX is unchanged. Example: view 0, cursor 90,
			// viewWidth 100, cursorWidth 10 gives a shift of 50, view 50 and cursor 40.
			cursorX = absoluteX - viewX;
			cursorY = absoluteY - viewY;
		}

		// The remaining scroll halves on every update, so it decays once no direction is held.
		stepY /= 2;
		stepX /= 2;
		if (anyKeyPressed(fireKeys)) {
			int animation = 0;

			animation++;
			if (cursorSprite != null) {
				cursorSprite.startSequence(animation, 0, 0, true);
			}
		}
		// When updateAnimation reports true and animState[4] is 1, the sprite goes back to animation
		// 0.
		if (cursorSprite.updateAnimation(elapsed)) {
			if (cursorSprite.animState[4] == 1) {
				cursorSprite.startSequence(0, 1, 0, true);
			}
		}
	}

	public final void updateMessageBox(int i) {
		if (labelsPending) {
			updatePlayLabels();
			updateLabels();
			labelsPending = false;
		}

		// Until the count reaches zero, the box slides up by a third of its height each frame, and
		// textColor returns to 0 once it passes the threshold.
		if (!isCountZero() && dirty) {
			boxY -= boxHeight / 3;

			if (boxY < captionY - maxCodeLength - boxHintHeight - font.getGlyphHeight()) {
				textColor = 0;
			}
		}

		// dirty is set before the check below, so closing depends only on the key state and
		// isCountZero.
		dirty = true;

		boolean pressed;
		if (boxUsesSoftKeys) {
			// In selection mode the cell flags and keys are tested; otherwise the fire keys or the
			// done flag are tested, and the keys are marked as held.
			pressed = isKeyPressed(22)
				|| isKeyPressed(21)
				|| isLabelTapped(0)
				|| isLabelTapped(2);
		} else {
			pressed = anyKeyPressed(fireKeys) || isFinished();
			markKeysHandled();
		}

		if (pressed && isCountZero() && dirty) {
			boxOpen = false;
			resetTimer(0);
			layoutMessageBox();
			checkBonus();
			updateLabels();
			dirtyWholeView();
			bandDirty = true;
		}
	}

	public final void setStoryPage(int newState) {
		int previous = storyPage;
		storyPage = newState;
		int current = storyPage;
		// Entering state 2 moves the clip by (15 - font height) / 2, and leaving it moves the clip
		// by -2.
		if (current == 2) {
			setLabelMargin(0, (15 - font.getGlyphHeight()) / 2);
		} else if (previous == 2) {
			setLabelMargin(0, -2);
		}
		switch (current) {
			case 0:
				leftLabel = getChars(10);
				rightLabel = null;
				updateLabels();
				break;

			case 1:
				// Going back from state 2 outside quick play first applies wantedItems to the item
				// slots.
				if (previous == 2 && !altMode) {
					applyItemSlots(wantedItems);
				}
				redrawList = true;
				baseWidth = findOpenLevel();
				leftLabel = getChars(10);
				rightLabel = getChars(8);
				updateLabels();

				playTrack(1);
				break;

			case 7:
				if (previous == 2 && !altMode) {
					applyItemSlots(wantedItems);
				}
				break;

			case 2:
				if (state == 3 || state == 2) {
					leftLabel = getChars(13);
					rightLabel = null;
				} else if (state == 1) {
					checkBonus();
					updatePlayLabels();
				}
				updateLabels();
				break;

			case 3:
				if (altMode) {
					changeSlotValue(11);
				} else {
					// The level-done result is read before advanceLevel, and a finished level
					// re-enters setStoryPage with 4 at once.
					boolean done = isChapterDone();
					advanceLevel();
					if (!done) {
						changeSlotValue(isChained(chapter, level) ? 11 : 8);
					} else {
						setStoryPage(4);
					}
				}
				break;

			case 6:
				playTrack(6);
				// falls through

			case 4:
			case 5:
				leftLabel = getChars(10);
				// Only state 4 shows the second soft label.
				rightLabel = current != 4 ? null : getChars(8);
				if (current == 6) {
					playChapterMusic();
				}
				updateLabels();
				break;
		}
	}

	public final void enterScreen(int screen, int previous) {
		// screen selects the screen being entered; only case 7 reads previous.
		switch (screen) {
			case 2:
			case 3:
				leftLabel = (rightLabel = null);
				startLoading(new int[]{8, 10, 3, 4, 20});
				break;

			case 4:
				altMode = false;
				break;

			case 9:
			case 10:
				clearTextBank(0);
				startLoading(new int[]{0, 3, 4});
				break;

			case 12:
				startLoading(new int[]{6});
				break;

			case 6:
				openMenu(40);
				break;

			case 11:
				startLoading(new int[]{6, 18, 21});
				break;

			case 7:
				// previous selects the sub-state to open after loading, and any other previous only
				// prints an error.
				if (previous == 12) {
					if (!isChapterDone()) {
						setStoryPage(0);
					} else {
						setStoryPage(4);
					}
				} else if (previous == 11) {
					setStoryPage(1);
				} else if (previous == 8) {
					initTimers(3);
					resetTimer(0);
					setStoryPage(2);
					setState(0);
				} else {
					System.out.println("ERROR: come from wrong loading state!!!");
				}
				break;

			case 1:
				// Screen 1 records this canvas as activeCanvas.
				activeCanvas = this;
				startLoading(new int[]{14, 12, 13, 9, 1, 11, 10, 15, 0, 5, 2, 3, 4});
				break;

			case 8:
				startLoading(new int[]{8, 17, 6, 7, 19, 22, 23});
				// One of four texts is chosen by randomInt(4) and formatted with keyLabels as its
				// arguments.
				loadingTip = formatText(getChars(118 + randomInt(4)), keyLabels);
				break;
		}
	}

	public final void leaveScreen(int screen, int next) {
		switch (screen) {
			case 3:
				openMenu(5);
				break;

			case 4:
				resetMenus();
				clearTextBank(1);
				releaseSounds();
				break;

			case 9:
				playTrack(0);
				openMenu(22);
				break;

			case 10:
				openMenu(1);
				break;

			case 6:
				// The pause menu covered the play screen: its bands and the whole view are drawn
				// again.
				markDirty();
				dirtyWholeView();
				break;

			case 1:
				iconImage = null;
				// With no selection, script 45 is started on a new menu layout; otherwise menu 1
				// opens.
				if (languageIndex == -1) {
					openBuiltMenu(45, buildLanguageMenu(false));
				} else {
					openMenu(1);
				}
				if (consumeHiddenAtBoot()) {
					leaveMenu();
				}
				break;

			case 8:
				loadingTip = null;
				setState(0);
				break;

			case 2:
				playTrack(0);
				setMenuLabels();
				if (altMode && backFromList) {
					openMenu(4);
					backFromList = false;
				} else {
					openMenu(5);
				}
				break;

			case 7:
				// A transition from 7 to 7 keeps everything; otherwise sprites, buffers, fonts and
				// sounds are dropped and storyPage is set to -1 so no sub-state is active.
				if (next == 7) {
					break;
				}
				sceneSprite = null;
				sceneGroups = null;
				items = null;
				itemAnimations = null;
				SpriteFont.resetSpriteCache();
				backBuffer = null;
				graphics = null;
				cursorSprite = null;
				locationSprites = null;
				resetMenus();
				clearTextBank(2);
				releaseSounds();
				listImage = null;
				redrawList = true;
				storyPage = -1;
				break;
		}
	}

	public final void playSound(int track, int priority) {
		// Does nothing until resource 1 is loaded; negative sound indexes are also ignored.
		if (!isSoundOn(1)) {
			return;
		}

		synchronized (soundLock) {
			if (track >= 0) {
				// take a free channel, or one whose sound has a lower priority
				int channel = -1;
				// Takes the first channel that is empty, not in the STARTED state (400), or
				// started with a lower priority than the request; the loop stops at the first
				// match. Example: started priorities [3, 1] with a request of 2 pick channel 1.
				for (int slot = 0; slot < players.length && channel == -1; slot++) {
					if (players[slot] == null) {
						channel = slot;
					} else {
						if (players[slot].getState() == Player.STARTED) {
							if (channelPriorities[slot] < priority) {
								channel = slot;
							}
						} else {
							channel = slot;
						}
					}
				}

				Player player;
				if (channel != -1 && soundData[track] != null) {
					if (players[channel] != null) {
						stopPlayer(channelSounds[channel], true);
					}
					channelPriorities[channel] = priority;
					channelSounds[channel] = track;
					ByteArrayInputStream stream = new ByteArrayInputStream(soundData[track]);
					String type = soundTypes[track];
					Player created;
					// If creation fails the channel is left null and nothing is started.
					try {
						created = Manager.createPlayer(stream, type);
						changePlayerState(created, 1);
					} catch (Exception exception) {
						created = null;
					}
					players[channel] = created;
					player = players[channel];
				} else {
					player = null;
				}

				if (player != null) {
					try {
						player.addPlayerListener(this);
						changePlayerState(player, 2);
						player.setLoopCount(loopCounts[track]);
						// Start failures are ignored, and the channel keeps its new priority.
						player.start();
					} catch (Exception exception) {
					}
				}
			}
		}
	}

	public final void releaseSounds() {
		// Players are stopped, then after a 200 ms wait each of the 11 sound slots is passed to
		// stopSound and its data is dropped, taking the lock once per slot.
		stopAllPlayers();
		try {
			Thread.sleep(200);
		} catch (Exception ex) {
		}
		for (int i = 0; i < 11; i++) {
			synchronized (soundLock) {
				if (i >= 0) {
					stopSound(i, true);
					if (soundData[i] != null) {
						soundData[i] = null;
					}
				}
			}
		}
	}

	public final void onPause() {
		synchronized (pauseLock) {
			// The first pause time is kept until something resets pauseStart to -1.
			if (pauseStart == -1) {
				pauseStart = System.currentTimeMillis();
			}
			if (soundLock != null) {
				synchronized (soundLock) {
					setPlayersPaused(true);
				}
			}
			if (running && threadState != 2) {
				threadState = 1;
			}
		}
	}

	public final void onResume() {
		synchronized (pauseLock) {
			// A resume that arrives while a pause is pending (1) becomes 3, 3 is left as it is,
			// and any other value goes to 0 and wakes the waiters.
			if (threadState == 1) {
				threadState = 3;
			} else if (threadState != 3) {
				threadState = 0;
				pauseLock.notifyAll();
			}
		}
	}

	public final void onStop() {
		// soundLock may still be null before sound setup, so the players are only updated once it
		// exists.
		if (soundLock != null) {
			synchronized (soundLock) {
				setPlayersPaused(false);
			}
		}
	}

    public static Object getElement(int index) {
        // An index of -1 gives null instead of throwing, so missing script references resolve to
        // no element.
        return index == -1 ? null : objectTable.elementAt(index);
    }

    // the char at offset holds the length, the bytes follow it
    public static byte[] readBytes(int offset, String data) {
        int pos = offset + 1;
        char length = data.charAt(offset);
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) data.charAt(pos);
            pos++;
        }

        return bytes;
    }


    public static long currentTime() {
        // A value other than -1 in the midlet's screen field is used in place of the live clock.
        long pause = BaseMidlet.gameScreen.pauseStart;
        return pause != -1 ? pause : System.currentTimeMillis();
    }

    public final static long elapsedTime(int index) {
        long stop = stopTimes[index];
        // A stopped timer measures up to its stop time, while a running one measures up to
        // currentTime.
        return stop != 0 ? stop - startTimes[index] : currentTime() - startTimes[index];
    }

    /**
     * shifts all timers by the given delta
     */
    public final void shiftTimers(long since, long delta) {
        if (startTimes != null) {
            // Every start time moves by delta. A stopped timer whose stop time is at or before
            // since moves by delta too; a later stop time is clamped to since + delta. With since =
            // 1000 and delta = 500, a stop at 800 becomes 1300 and a stop at 1200 becomes 1500.
            for (int i = 0; i < startTimes.length; i++) {
                startTimes[i] += delta;
                if (stopTimes[i] != 0) {
                    if (since >= stopTimes[i]) {
                        stopTimes[i] = stopTimes[i] + delta;
                    } else {
                        stopTimes[i] = since + delta;
                    }
                }
            }
        }

        resumeTime = System.currentTimeMillis();

        // All sounds are stopped after the shift, with their paused flags cleared.
        stopAllPlayers();
    }


    public final void setSoundOn(boolean on) {

        int bits = settingsBits;

        int soundBit = 1;
        if (on) {

            // Sets or clears only bit 0 of settingsBits and leaves the other bits as they were;
            // every sound is stopped in both cases.
            bits|=soundBit;

        } else {

            bits&=~soundBit;
        }

        settingsBits = bits;

        stopAllPlayers();
    }

    public final void keyReleased(int keyCode) {
        // While paused, releases are not passed on, and only the '5' key resumes the game.
        if (!paused) {

            setKeyState(keyCode, 2);
        } else if (keyCode == Canvas.KEY_NUM5) {
            paused = false;
            showNotify();
        }
    }

    public final void keyPressed(int keyCode) {
        // Presses are ignored entirely while paused.
        if (!paused) {

            // '#' starts a new code entry
            if (keyCode == Canvas.KEY_POUND) {
                codeBuffer = new StringBuffer();
            }

            if (codeBuffer != null) {
                // Because && binds tighter than ||, a digit is appended only while the buffer is
                // shorter than maxCodeLength, but '*' and '#' are appended whatever the length.
                // Any other key ends code entry.
                if (codeBuffer.length() < maxCodeLength && (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
                        || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
                    codeBuffer.append((char) keyCode);
                    // look for a complete code
                    int index = cheatCodes.indexOf(codeBuffer.toString());
                    if (index != -1) {
                        codeBuffer = null;

                        enteredCode = index;
                    }
                } else // invalid character entered
                {
                    codeBuffer = null;

                }
            }


            System.currentTimeMillis();

            // Passes 1 for a press, where keyReleased passes 2.
            setKeyState(keyCode, 1);
        }

    }

    public final String getObjectName(int object) {
        // With no name index the fallback uses the low 12 bits, so object 0x2005 is named "Object
        // 5".
        int data = sceneSprite.getFrameInfo(getSpriteIndex(object));
        if (data == -1) {
            return "Object " + (object & 0xfff);
        } else {
            return new String(getText(data));
        }
    }

    /**
     * returns the 2 digit format of the number
     */
    public final static String twoDigits(int value) {
        // Pads only single digits, so 7 gives "07" and 12 gives "12".
        return value < 10 ? "0" + value : "" + value;
    }

    // runs a copy of the layout template for the given screen
    public static void openMenu(int levelNo) {
        GameScreen canvas = activeCanvas;
        // Only screen 5 entered from menu 3 switches the music to track 0.
        if (menuId == 3 && levelNo == 5) {
            canvas.playTrack(0);
        }
        leaveMenu();
        short[] template = layoutTemplates[levelNo - templateBase];
        // The template is copied so that the stored template is never handed to enterMenu.
        short[] code = new short[template.length];
        System.arraycopy(template, 0, code, 0, template.length);
        enterMenu(levelNo, code);
    }

    // use instead of getText(n)
    // this will handle negative indices
    public static char[] getChars(int index) {
        if (index < 0) {
            // A negative index gives a new empty array rather than a lookup.
            return new char[]{};
        } else {
            return getText(index);
        }

    }

    /**
     * linear interpolation, returns x1 when the range is empty
     */
    public final static int interpolate(int x1, int x2, int y1, int x, int y2) {
        // Maps x from the range y1..y2 onto x1..x2 with truncating integer division; x1=0, x2=100,
        // y1=10, x=15, y2=20 gives 0 + 100*5/10 = 50.
        return y2 != y1 ? x1 + (x2 - x1) * (x - y1) / (y2 - y1) : x1;
    }

    /**
     * returns a random value from 0 up to and including range
     */
    public final static int randomInt(int range) {
        // The generator is created and seeded from the clock on first use.
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        // Masking to 24 bits makes the value non-negative before the modulo, so range 5 gives 0 to
        // 5. A range of -1 would divide by zero, so it returns 0 instead.
        return range + 1 != 0 ? (random.nextInt() & 0xffffff) % (range + 1) : 0;
    }

    public static boolean handleTextKey(short[] layout, int node, int key) {
        boolean handled = SpriteFont.handleEvent(layout, node, key);

        // For keys 15 and 13 a handled key is further gated by adjustOption, whose step is (key -
        // 14) << 1 because shift binds looser than minus: 2 for key 15 and -2 for key 13.
        if (handled && (key == 15 || key == 13)) {
            return !adjustOption(layout, node, key - 14 << 1);
        } else {
            return handled;
        }
    }

    /**
     * Measures the text of a layout item without drawing it.
     *
     * @return the y pos below the last text item
     */
    public static int layoutEntryText(short[] layout, int node, int align, int x, int y) {
        char[] chars = layoutText(layout, node);
        // When this item is the focused node and entryState is 3, a '*' is added to a one-longer
        // copy so the stored text is not changed.
        if (focusNode == node) {
            if (entryState == 3) {
                chars = resizeChars(chars, 1);
                chars[chars.length - 1] = '*';
            }

        }
        return layoutText(layout, node, x, y, align, false, chars);
    }

    /**
     * Draw the sprite at its position
     */
    public final void drawObject(Graphics g, int object, int x, int y, int offset) {
        // Objects are packed ints: bits 12 to 15 and the low 12 bits select the frame, and bits 16
        // to 23 index itemAnimations when hasOwnAnimation holds. 0x031005 draws frame (1, 5) with
        // itemAnimations[3].
        if (hasOwnAnimation(object)) {
            sceneSprite.paintChild(g, (object & 0xf000) >> 12, object & 0x0fff,
                    itemAnimations[object >> 16 & 0xff], x,
                    y, offset);

        } else {
            sceneSprite.paintChild(g, (object & 0xf000) >> 12, object & 0x0fff,
                    null,
                    x,
                    y,
                    offset);
        }
    }


    public final int getSpriteIndex(int object) {
        if (hasOwnAnimation(object)) {
            // Objects with their own animation have their frame index resolved a second time
            // through getFrameValue.
            int pos = sceneSprite.getAttachmentIndex((object & 0xf000) >> 12, object & 0x0fff);
            return sceneSprite.getFrameValue(pos, 0, 0);
        } else {
            return sceneSprite.getAttachmentIndex((object & 0xf000) >> 12, object & 0x0fff);
        }
    }

    /**
     * Pause or resume all sounds
     */
    private final void setPlayersPaused(boolean pause) {
        if (!pause) {
            // Resuming replays each slot marked paused with its saved loop count and clears its
            // mark; pausing stops every slot that has a sound assigned.
            for (int i = 0; players != null && i < players.length; i++)
                if (channelPaused[i]) {
                    playSound(channelSounds[i], channelPriorities[i]);
                    channelPaused[i] = false;
                }
        } else {
            for (int i = 0; players != null && i < players.length; i++)
                if (channelSounds[i] != -1) {
                    stopSound(channelSounds[i], false);
                }
        }
    }

    public final void stopAllPlayers() {
        for (int i = 0; players != null && i < players.length; i++) {
            // Paused marks are cleared first, so setPlayersPaused(false) will not restart anything
            // stopped here.
            channelPaused[i] = false;
            if (channelSounds[i] != -1) {
                stopSound(channelSounds[i], true);
            }
        }
    }

    /**
     * @return true if every level is complete
     */
    public final boolean allLevelsComplete() {
        // Walks every level in levels and stops at the first incomplete one; no levels gives
        // true.
        for (int i = 0; i < levels.length; i++) {
            if (!isChapterComplete(i)) {
                return false;
            }
        }

        return true;
    }

    public final boolean anyKeyPressed(int[] list) {
        for (int i = 0; i < list.length; i++) {
            if (isKeyPressed(list[i])) {
                return true;
            }
        }

        return false;
    }

    public final boolean anyKeyHeld(int[] list) {
        for (int i = 0; i < list.length; i++) {
            if (isKeyHeld(list[i])) {
                return true;
            }
        }

        return false;
    }

    // f holds pairs of file name and resource info, b selects which pairs to load
    void loadSounds(String[] f, int b) {
        for (int i = 0; i < f.length; i += 2) {
            // Pair k sits at f[2k] and f[2k+1] and is loaded only when bit k of b is set and it
            // has no image yet; b = 5 selects pairs 0 and 2.
            if (f[i] != "" && !hasSound(i / 2)) {
                if ((b & 1 << (i / 2)) != 0) {
                    if (f[i] != "") {
                        loadSound(readResourceBytes(f[i]), f[i + 1], i / 2);
                    }

                }
            }
        }
    }

    public static final int maxWidth(char[][] items, SpriteFont sprite) {
        // Starts at 0, so an empty item list gives width 0.
        int n = 0;

        // measure the items and get the max
        for (int i = 0; i < items.length; i++) {
            int width = sprite.measureText(items[i], 0, items[i].length);

            if (n < width) {
                n = width;
            }
        }

        return n;
    }

    private Player getPlayer(int sound) {
        Player p = null;
        // Returns the first slot playing the given sound id, or null when none matches.
        for (int i = 0; i < players.length && p == null; i++) {
            if (channelSounds[i] == sound) {
                p = players[i];
            }
        }

        return p;
    }

    /**
     * Returns the index of the player in 'players' or the sound of the specified player
     */
    private int indexOfPlayer(Player player, boolean sound) {
        int index = -1;
        // Returns the sound id when sound is true and otherwise the slot index; -1 when the player
        // is in no slot.
        for (int i = 0; i < players.length && index == -1; i++) {
            if (players[i] != null && players[i].equals(player)) {
                index = sound ? channelSounds[i] : i;
            }
        }
        return index;
    }

    private void stopPlayer(int sound, boolean forGood) {
        Player p = getPlayer(sound);
        if (p != null) {
            // getPlayer found the player, so this slot index is never -1 here.
            int index = indexOfPlayer(p, false);
            // not started: release it
            if (p.getState() != Player.STARTED) {
                // deallocate + close
                changePlayerState(p, 12);
                players[index] = null;
                soundControl(6, sound, 0L);
                channelPaused[index] = false;
            }
            // started
            else {
                // remember the position to resume from
                if (!forGood) {
                    soundControl(6, sound, p.getMediaTime());
                }
                // stop + deallocate + close
                changePlayerState(p, 28);
                players[index] = null;
                if (!forGood) {
                    channelPaused[index] = true;
                }
                // full stop
                else {
                    soundControl(6, sound, 0L);
                    channelPaused[index] = false;
                }

            }
        }
    }

    private final Player getStartedPlayer(int track) {
        Player p = getPlayer(track);
        // Gives null unless the player exists and is in the STARTED state.
        return p == null || p.getState() != Player.STARTED ? null : p;
    }

    private static char[] findLabel(int key) {
        int script = focusNode;
        short[] code = menuLayout;
        // Follows the chain of scripts linked through offset 8, starting at focusNode, until
        // the link is -1.
        for (; script != -1; script = code[script + 8]) {
            short value = code[script + (key + 20)];
            // a -5 entry is ignored while the item cannot scroll or its totals reach the limit
            if (value == -5 && (!SpriteFont.isScrollable(code, script)
                    || code[script + 16] + code[script + 17] >= code[script + 18])) {
                // An entry of -5 counts as empty while the item cannot scroll or while the entries
                // at offsets 16 and 17 add up to at least the one at offset 18.
                value = 0;
            }
            if (value != 0) {
                // The text reference sits one slot before the flag, at offset key + 19. Null is
                // returned when no script in the chain has a non-zero entry.
                return (char[]) getElement(code[script + (key + 19)]);
            }
        }
        return null;
    }

    private static char[] resizeChars(char[] data, int offset) {
        // A positive offset grows the array and copies all of data, leaving zero chars at the end,
        // so "ab" with 1 gives 'a','b','\0'. A negative offset copies only as many chars as the
        // shorter result holds.
        char[] chars = new char[data.length + offset];
        System.arraycopy(data, 0, chars, 0, offset < 0 ? chars.length : data.length);
        return chars;
    }

    /**
     * Create the off-screen graphics buffer.
     *
     * @param doubleHeight if true the buffer is twice the height
     */
    public final void createBuffer(boolean doubleHeight) {
        int x = viewWidth, y = viewHeight, h = doubleHeight ? 2 : 1;

        // A viewWidth of 240 << 12 gives a 240 pixel wide image; doubleHeight doubles only the
        // height.
        backBuffer = Image.createImage(x >> 12, h * (y >> 12));

        graphics = backBuffer.getGraphics();
    }

    private static void renderNodes(short[] code, int script) {
        // The item itself is rendered before its children, so the tree is drawn depth first in
        // order.
        activeCanvas.renderOpcode(code, script);

        // then run any child scripts
        if (SpriteFont.isOfType(code, script, 2)) {
            // Child script offsets start at offset 29, and their count is stored at offset 25.
            for (int index = script + 29, size = index + code[script + 25]; index < size; index++) {
                renderNodes(code, code[index]);
            }
        }
    }

    public static void openBuiltMenu(int id, short[] layout) {
        leaveMenu();
        // Unlike openMenu, the given array is passed on as is, not copied.
        enterMenu(id, layout);
    }

    public static int alignValue(int x, int dp) {
        // fixedDiv by 25734, dropping the 12 fractional bits and fixedMul back gives the largest
        // whole multiple of 25734 at or below x, so the result is the remainder of x by that
        // value.
        int value = fixedDiv(x, 25734);
        value = (value >> 12) << 12;
        value = fixedMul(value, 25734);
        return x - value;
    }

    public static final String formatTime(int ms) {
        int seconds = getSeconds(ms);
        // Minutes come from whole 60000 ms units and seconds are padded, with a leading space, so
        // 125000 gives " 2:05".
        return " " + ms / (1000 * 60) + ":" + twoDigits(seconds);
    }

    /**
     * Loads an image from file f
     */
    public static Image loadImage(String name) {
        try {
            // Any failure, including a missing resource, gives null; a collection is requested
            // before the image is decoded.
            byte data[] = readResourceBytes(name);
            System.gc();
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    public static void setLabelMargin(int value, int anchor) {
        labelMargin = anchor;

        // The new anchor takes effect only through the layout recalculation that follows.
        layoutLabels();
    }

    public final void setItemType(int item, int type) {
        // Replaces the top 8 bits with type and keeps the low 24; type 3 gives 0x03xxxxxx, and
        // bits of type above 8 shift out.
        items[item] = items[item] & 0xffffff | type << 24;
    }

    /**
     * restores the clip rectangle saved by saveClip
     */
    public final void restoreClip(Graphics g) {
        g.setClip(textColor, savedClipY, savedClipWidth, savedClipHeight);
    }

    protected final void paintBackground(Graphics g) {
        g.setColor(0xDEECEC);
        // The clip is reset to the full screen so the fill is not limited by an earlier clip.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
    }

    private static void relayoutEntry(short[] code, int script) {
        int x = code[script + 6];
        // The item's stored value at offset 6 is used for both x and y, with the alignment taken
        // from offset 5.
        layoutEntryText(code, script, code[script + 5], x, x);
    }

    /**
     * handles the various menu types
     */
    public final void updatePlayLabels() {
        // Until canInteract holds, mode 0 updates the title and mode 1 sets up the softkeys; once
        // ready, only the help text is set.
        if (!canInteract()) {
            if (getCurrentMode() == 0)
                setObjectRoundLabels();
            else if (getCurrentMode() == 1)
                setSpotRoundLabels();
        } else {
            setBoxLabels();
        }
    }

    public final void checkPauseKey() {

        // State 6 is pushed when key 22 is pressed, or otherwise only when isLabelTapped(2) passes.
        if (!isKeyPressed(22)) {
            isKeyPressed(20);
            isKeyPressed(19);
            if (!isLabelTapped(2))
                return;
        }

        pushScreen(6);
    }

    public static void drawLabels(Graphics g) {
        if (shownLeftLabel != null)
            drawLayoutAt(g, leftLabelLayout);

        // draw banner
        if (shownRightLabel != null)
            drawLayoutAt(g, rightLabelLayout);
    }

    /**
     * Call this to refresh the text for the labels in case anything updated
     */
    public static void updateLabels() {
        char[] label = instance.leftLabel;
        // Text is re-set only when the array reference changes, so editing the same array in place
        // does not reach setTextArray; the offsets are still recalculated on every call.
        if (label != shownLeftLabel) {
            shownLeftLabel = label;
            setTextArray(leftLabelLayout, 0, new char[][]{label});
        }
        char[] banner = instance.rightLabel;
        if (banner != shownRightLabel) {
            shownRightLabel = banner;
            setTextArray(rightLabelLayout, 0, new char[][]{banner});
        }


        // do a full layout update
        layoutLabels();
    }

    protected final void resetGame() {
        // Ten placeholder names are paired in order with the descending scores given to
        // setPattern.
        highScoreNames = new char[][]{
                "AAA".toCharArray(),
                "BBB".toCharArray(), "CCC".toCharArray(),
                "DDD".toCharArray(),
                "EEE".toCharArray(), "FFF".toCharArray(), "GGG".toCharArray(),
                "HHH".toCharArray(),
                "III".toCharArray(), "JJJ".toCharArray()};
        final int[] adds = new int[]{12000,
                11000, 10000, 9000, 8000, 7000, 5000, 3000, 2000, 1000};
        setPattern(adds);
        resetProgress();
        achievements = new int[21];

        storyComplete = false;
        highestChapter = 0;
    }

    public GameScreen(boolean a0, boolean a1, boolean a2, boolean a3,
                      boolean a4, boolean a5, boolean a6, boolean a7, boolean a8) {
        // Each overload delegates to another one first, so the fields set here are assigned after
        // that chain has finished.
        this(false, false, false, false, false, false, false, false);
        // labels for the keypad keys
        keyLabels = new char[][]{"1".toCharArray(), "2".toCharArray(), "3".toCharArray(),
                "4".toCharArray(), "5".toCharArray(), "6".toCharArray(),
                "7".toCharArray(), "8".toCharArray(), "9".toCharArray(),
                "*".toCharArray(), "#".toCharArray()};
        pendingPoints = 0;
        totalScore = 0;
        hintsLeft = 2;
        quickPlayEntries = new int[40];
    }


    public GameScreen(boolean a0, boolean a1, boolean a2, boolean a3,
                      boolean a4, boolean a5, boolean a6, boolean a7, boolean a8,
                      boolean a9, boolean a10, boolean a11, boolean a12,
                      boolean a13, boolean a14, boolean a15, boolean a16) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false);
        // No code is selected until keyPressed matches one of the entries added below.
        enteredCode = -1;
        maxCodeLength = 0;
        cheatCodes = new Vector();

        debugReadout = new char[3][];

        initKeyState();

        // Each entry raises maxCodeLength, so after these three it is 5.
        addCheatCode("#7377");

        addCheatCode("#3767");

        addCheatCode("#2006");

        running = true;
    }

    public GameScreen(boolean a0, boolean a1, boolean a2, boolean a3,
                      boolean a4, boolean a5, boolean a6) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        foundItem = -1;
        hadFoundItem = false;
    }

    public GameScreen(boolean a0, boolean a1, boolean a2, boolean a3,
                      boolean a4, boolean a5, boolean a6, boolean a7, boolean a8,
                      boolean a9, boolean a10, boolean a11, boolean a12,
                      boolean a13, boolean a14, boolean a15, boolean a16,
                      boolean a17, boolean a18, boolean a19, boolean a20) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
        backFromList = false;

    }

    public GameScreen(boolean a0, boolean a1, boolean a2, boolean a3) {
        this(false, false, false, false, false);
        hintExpanded = false;

        hintDirty = false;
        bandDirty = false;
    }

    public GameScreen(boolean a0, boolean a1, boolean a2, boolean a3,
                      boolean a4, boolean a5, boolean a6, boolean a7, boolean a8,
                      boolean a9, boolean a10, boolean a11, boolean a12,
                      boolean a13, boolean a14, boolean a15, boolean a16, boolean a17, boolean a18, boolean a19, boolean a20, boolean a21) {
        this(false, false, false, false);
        state = 0;
        trailLength = -1;
        trailX = new int[6];
        trailY = new int[6];
    }


    public GameScreen(boolean a0, boolean a1, boolean a2, boolean a3,
                      boolean a4, boolean a5, boolean a6, boolean a7, boolean a8,
                      boolean a9, boolean a10, boolean a11, boolean a12) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        screenStack = new int[10];
        stackTop = 0;

    }

    public GameScreen(boolean a0, boolean a1, boolean num5, boolean num6,
                      boolean num7, boolean a2, boolean a3, boolean a4) {
        // Delegates in turn to the 12, 7 and 14 argument overloads before setting the scroll
        // state.
        this(false, false, false, false, false, false, false, false, false, false, false, false);
        cursorRect = new int[4];
        stepY = 0;

        scrollOffset = 0;
        cursorVisible = true;

    }

    public GameScreen(boolean a0, boolean a1,
                      boolean a2, boolean a3, boolean a4, boolean a5,
                      boolean a6, boolean a7, boolean a8, boolean a9, boolean a10,
                      boolean a11) {
        this(false, false, false, false, false, false, false);
        dirtyRect = new int[4];
    }

    public GameScreen(boolean a1,
                      boolean a2, boolean a3, boolean a4, boolean a5, boolean a6,
                      boolean a7, boolean a8,
                      boolean a9, boolean a10, boolean a11) {
        this(false, false, false, false, false, false);
    }

    public GameScreen(boolean a0, boolean a1) {
        this(false, false, false);
    }

    public GameScreen(boolean a) {
        this(false, false);
    }

    public final void stopGame(boolean a) {
        running = false;

        onResume();
        // make sure we aren't joining w/ ourself
        if (Thread.currentThread() != thread) {
            try {
                thread.join();
                return;
            } catch (Exception e) {
            }
        }
    }


    // bit 1 prefetch, 2 realize, 0x10 stop, 4 deallocate, 8 close
    private static void changePlayerState(Player player, int state) {
        try {
            // The steps always run in the order prefetch, realize, stop, deallocate, close,
            // whatever the order of bits in state. An exception skips the remaining steps and is
            // ignored.
            if ((state & 0x01) > 0) {
                player.prefetch();
            }
            if ((state & 0x02) > 0) {
                player.realize();
            }
            if ((state & 0x10) > 0) {
                player.stop();
            }
            if ((state & 0x04) > 0) {
                player.deallocate();
            }
            if ((state & 0x08) > 0) {
                player.close();
            }
        } catch (Exception err) {
        }
    }

    /**
     * @return the number of items in the current level's scene
     */
    public final int getSceneItemCount() {
        // levels is indexed by chapter, then level, then field; field 3 holds the items in the
        // scene, 2 the items required and 7 the bonus multiplier.
        return levels[chapter][level][3];

    }

    public final byte getRequired() {
        return levels[chapter][level][2];
    }

    final int getBonusFactor() {
        return levels[chapter][level][7];
    }

    public final int getTimeLeft() {
        return timeLeft[chapter];
    }

    public final int getScreen() {
        return screenStack[stackTop];
    }

    public final int getViewLeft() {
        // Drops the 12 fractional bits of the draw size to give whole cells.
        return viewX >> 12;

    }

    public final int getViewTop() {
        return viewY >> 12;
    }

    public final boolean isChapterDone() {
        return isChapterComplete(chapter);
    }

    public final static int getSeconds(int ms) {
        // Only the seconds within the current minute, so 125000 gives 5.
        return (ms % (1000 * 60)) / 1000;
    }

    public final int getEntryChapter(int entry) {
        // quickPlayEntries holds four ints per entry; getEntryChapter, getEntryLevel and
        // getEntryLocation read offsets 0, 1 and 2, so 40 ints hold 10 entries.
        return quickPlayEntries[entry << 2];
    }

    public final int getEntryLocation(int index) {
        return quickPlayEntries[(index << 2) + 2];
    }

    public final int getEntryLevel(int entry) {
        return quickPlayEntries[1 + (entry << 2)];
    }

    public final void addOffset(int inc) {
        storyMode += inc;
    }

    public final void setChapter(int level) {
        chapter = level;
        // highestChapter only ever grows, however often a lower level is set.
        highestChapter = Math.max(highestChapter, chapter);
    }

    public final void addCheatCode(String code) {
        cheatCodes.addElement(code);
        maxCodeLength = Math.max(code.length(), maxCodeLength);
    }

    public final void saveClip(Graphics g) {
        // Saves the current clip so restoreClip can restore it after drawing with another clip.
        textColor = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }

    public GameScreen(boolean a0, boolean a1, boolean a2, boolean a3,
                      boolean a4, boolean a5, boolean a6, boolean a7, boolean a8,
                      boolean a9, boolean a10, boolean a11, boolean a12,
                      boolean a13, boolean a14, boolean a15, boolean a16,
                      boolean a17, boolean a18, boolean a19, boolean a20, boolean a21, boolean a22) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false);
    }

    public GameScreen(boolean b0, boolean b1, boolean b2, boolean b3,
                      boolean b4, boolean b5, boolean b6, boolean b7,
                      boolean b8, boolean b9, boolean b10, boolean b11,
                      boolean b12, boolean b13, boolean b14, boolean b15,
                      boolean b16, boolean b17, boolean b18, boolean b19,
                      boolean b20, boolean b21, boolean b22, boolean b23,
                      boolean b24, boolean b25, boolean b26, boolean b27,
                      boolean b28, boolean b29, boolean b30, boolean b31) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
        settingsBits = 0;
    }
}
