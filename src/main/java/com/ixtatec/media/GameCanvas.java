package com.ixtatec.media;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public
final
class GameCanvas
extends
FullCanvas
implements
Runnable
{
    volatile boolean running;
    volatile int pauseState;
    public static final int[][] tipLevels;
    public static final int[] lightColors;
    public static final int[] darkColors;
    public static final int[] midColors;
    public static final int soundCount;
    public static final int gridWidth;
    public static final int gridHeight;
    public static final int cellHeight;
    public static final int marginX;
    public static final int marginY;
    public static final int cellWidth;
    private Object lock;
    private static int[][] defaultScores;
    private static boolean loaded;
    private static int[][] levelConfig;
    private static String[] shopNames;
    private static int[] spotLabelIds;
    private static int[] cardLabelIds;
    private static String[] defaultNames;
    private static String[] sceneFiles;
    private static String sampleDigit;
    private static String[] itemMapFiles;
    private static int moveSteps;
    private static String[] shopDataFiles;
    private static String timerText;
    private static String languageProperty = "";
    private static String[] shopPrefixes;
    private static int gameState;
    private static boolean timerRunning;
    private static boolean timerCatchingUp;
    private static int timerTarget;
    private static int timerValue;
    private static int pointerStyle;
    public static int paintState;
    public static Sprite mapSprite;
    protected boolean hintRequested;
    protected boolean softKeysDirty;
    protected int itemsFound;
    protected int missedTaps;
    protected int highScoreTable;
    private boolean cursorMoving;
    private Vector commands;
    private Image cardClockImage;
    private char[][] tipLines;
    private int currentStage;
    private Sprite titleFont;
    private int[][] highScores;
    private StringBuffer typedCode;
    private String[] keyLetters;
    private char[] countChars;
    private String[][] highScoreNames;
    private Thread thread;
    private short[] loadSteps;
    private String[][] entryDetails;
    private boolean centerItemView;
    private Sprite textFont;
    private String[] itemNames;
    private char[][] listLines;
    private int loadStep;
    private boolean savingEnabled;
    private boolean pauseRequested;
    private boolean saveLiveGame;
    private Image hintImage;
    private int scoresBackState;
    private boolean[] entryEnabled;
    private Image[] entryIcons;
    private String itemMapFile;
    private boolean headerDirty;
    private char[][] debugLines;
    private String[] altKeyLetters;
    private Image[] entryMarks;
    private int moveStepX;
    private boolean hintActive;
    private boolean showFaces;
    private Sprite listFont;
    private int[] entryLineCounts;
    private int moveStepY;
    private byte[][] cards;
    private Sprite countFont;
    private int jokerCard;
    private String pageLeftLabel;
    private long judgeStartTime;
    private int moveTick;
    private String playerName;
    private int cardCursorX;
    private byte[] itemOrder;
    private int retryResult;
    private String itemSceneFile;
    private byte[] useCounts;
    private Sprite itemTiles;
    private String itemNamesFile;
    private int secondPick;
    private String[] menuLines;
    private int levelIndex;
    private String[] titleLines;
    private int firstPick;
    private int cardCursorY;
    private Image hintArrowLeft;
    private int quickMisses;
    private int selectionBottom;
    private Image starsImage;
    private int visibleRows;
    private Image hintArrowRight;
    private int areaHeight;
    private int lastMissX;
    private int entryCount;
    private int selectionTop;
    private boolean hintArrived;
    private int streakTime;
    private int lastListedItem;
    private boolean hasChoices;
    private int comboTimer;
    private int animFrame;
    private int animDelay;
    private int hintStartX;
    private int shakeTimer;
    private int submittedRow;
    private int hitStreak;
    private int popupX;
    private int popupY;
    private int boxLeft;
    private int bestStreak;
    private int textX;
    private int textY;
    private int textWidth;
    private int lineHeight;
    private int listWidth;
    private int countWidth;
    private int lineCount;
    private int pageIndex;
    private int pageCount;
    private int previousState;
    private int scriptState;
    private int partScore;
    private int menuCount;
    private int barX;
    private int totalSpots;
    private int cardTip;
    private int keptCardSlot;
    private int cardScore;
    private int barMax;
    private int tipVisibleLines;
    private int arrowX;
    private int arrowY;
    private int arrowFrame;
    private int musicTrack;
    private int pressedKey;
    private int repeatCount;
    private int rowHeight;
    private int customerIndex;
    private int customerX;
    private int customerY;
    private int customerState;
    private int customerTimer;
    private int patience;
    private int maxCommandLength;
    private int pendingCommand;
    private int hudHeight;
    private int servedCount;
    private int pageType;
    private int selectedWidth;
    private int dayCount;
    private int clockTime;
    private int clockSpeed;
    private int cardPhase;
    private int lastSpotsFound;
    private int hintOffsetX;
    private int cardCursor;
    private int cardTick;
    private int itemCount;
    private int slotX;
    private int slotY;
    private int slotWidth;
    private int slotHeight;
    private int slotIndex;
    private int previousCard;
    public int retries;
    public int[] layerTiles;
    public Sound[] sounds;
    public Sprite[] layers;
    public Sprite[] tiles;
    public int viewY;
    public int viewTop;
    public boolean tipOpen;
    public int screenHeight;
    public int timeBonus;
    public int cardMisses;
    public int tipBoxHeight;
    public int tipBoxWidth;
    public Sprite mainFont;
    public byte[] soundLoops;
    public long frameStartTime;
    public byte[] keptCards;
    public boolean progressRead;
    public String leftSoftLabel;
    public Sprite debugFont;
    public boolean firstLaunch;
    public boolean menuMusicPending;
    public boolean musicOn;
    public Image backArrowImage;
    public boolean showCoordinates;
    public boolean settingsRead;
    public String rightSoftLabel;
    public Image leftSoftIcon;
    public boolean fireSelects;
    public Image rightSoftIcon;
    public boolean listOverflows;
    public int cardsCleared;
    public boolean partSetupPending;
    public int soundIndex;
    public int musicIndex;
    public int volume;
    public int highScore;
    public int totalScore;
    public int pointerX;
    public int velocityY;
    public int pointerY;
    public int viewX;
    public int remainderY;
    byte[][] spotMasks;
    byte[] spotCols;
    String clockText;
    Object keyLock;
    long splashUntil;
    Hashtable foundItems;
    boolean[] spotVisible;
    Image[] digitImages;
    Image[] levelImages;
    byte[][] levelItemOrders;
    Image splashImage;
    byte[] spotRows;
    String spotFile;
    int[] entryIds;
    Hashtable foundSpots;
    boolean[] tipsPending;
    long pauseStartTime;
    int dialogX;
    int gameHintsTaken;
    int gameMissedTaps;
    int pageFlags;
    int selectedLine;
    int tapKey;
    int tapIndex;
    int levelCount;
    int optionIndex;
    int levelSlot;
    int queueHead;
    int hintsLeft;
    int hintsTaken;
    int partNumber;
    int tipTextHeight;
    byte[] spotFound;
    byte[][] animData;
    int[] typingKeys;
    long pageDeadline;
    Hashtable soundCache;
    char[][] noteLines;
    byte[][] levelUseCounts;
    int[] levelItemsLeft;
    Image arrowDownImage;
    long charCommitTime;
    Sprite tipFont;
    Hashtable properties;
    String countText;
    Image awardCheckImage;
    String[] entryTexts;
    String scoreText;
    String[] languageNames;
    Image arrowUpImage;
    byte[] awardSnapshot;
    Image okKeyImage;
    byte[] keyStates;
    Sprite headerFont;
    Image cancelKeyImage;
    byte[] keySnapshot;
    int[] fontOffsets;
    String[] activeKeyLetters;
    Image levelPicture;
    Sprite noteIcons;
    Image spotClockImage;
    Sprite checkSprite;
    String spotSceneFile;
    Image barImage;
    Image checkBoxImage;
    String[] languageCodes;
    boolean centerSpotView;
    int spotScore;
    Image arrowLeftImage;
    boolean streakAward;
    String[] sharedTexts;
    Image popupImage;
    boolean partAward;
    String[] menuTexts;
    Image deleteKeyImage;
    boolean noHintsAward;
    int spotsFound;
    Image arrowRightImage;
    boolean noMissesAward;
    boolean loadDone;
    boolean exitRequested;
    boolean bandsDirty;
    boolean dialogDirty;
    boolean pageTimedOut;
    boolean capsLock;
    int boxMinWidth;
    boolean nameFull;
    boolean askLanguage;
    int tipIndex;
    boolean gameCompleted;
    int tipBase;
    boolean perfectDay;
    boolean choiceMade;
    int noteTime;
    int walkTimer;
    int releasedKey;
    int missBlinkTick;
    int optionsBackState;
    int noteIcon;
    int scoreToInsert;
    int splashColor;
    int languageIndex;
    int spotStreak;
    int tipTextWidth;
    int effectType;
    int missBlink;

    static {
        int[] bridalColors = {13024666, 13880753, 16052972};
        int[] flowerColors = {13880753, 13024666, 15197386};
        int[] cakeColors = {13880753, 13024666, 16777191};
        marginX = 2;
        marginY = 2;
        tipLevels = new int[][]{{0},
                readIntArray(66,
                "\13\0\1\2\3\4\5\6\7\10\11\13\2\40\44\10\15\0\0\0\12\0\2\0\10\15\0\0\0\14\0\2\0\2\134\37\2\0\0\10\15\1\0\0\12\0\2\0\2\137\32\2\136\20\2\134\36\10\17\1\45\0\14\0\0\0\2\2\10\7\u88b8\u7530\u61a8\u4e20\u3a98\u2710\u1388"),
                readIntArray(66,
                "\13\0\1\2\3\4\5\6\7\10\11\13\2\40\44\10\15\0\0\0\12\0\2\0\10\15\0\0\0\14\0\2\0\2\134\37\2\0\0\10\15\1\0\0\12\0\2\0\2\137\32\2\136\20\2\134\36\10\17\1\45\0\14\0\0\0\2\2\10\7\u88b8\u7530\u61a8\u4e20\u3a98\u2710\u1388"),
                {0}, {0}, {0}, {5}, {5}, {11}, {0}, {0}, {0}, {0}, {0}, {0}};
        cellWidth = 8;
        cellHeight = 8;
        gridWidth = 8;
        gridHeight = 8;
        darkColors = new int[]{13024666};
        midColors = new int[]{15197386};
        lightColors = new int[]{16777191};
        soundCount = 3;
        String[] bgImages = {"/flowers.png", "/gifts.png", "/cakes.png"};
        sampleDigit = "0";
        moveSteps = 4;
        levelConfig = new int[][]{readIntArray(51,
                "\13\0\1\2\3\4\5\6\7\10\11\13\2\40\44\10\15\0\0\0\12\0\2\0\10\15\0\0\0\14\0\2\0\2\134\37\2\0\0\10\15\1\0\0\12\0\2\0\2\137\32\2\136\20\2\134\36\10\17\1\45\0\14\0\0\0\2\2\10\7\u88b8\u7530\u61a8\u4e20\u3a98\u2710\u1388"),
                {17, 35, 34, 210000, 2, 1},
                readIntArray(15,
                "\13\0\1\2\3\4\5\6\7\10\11\13\2\40\44\10\15\0\0\0\12\0\2\0\10\15\0\0\0\14\0\2\0\2\134\37\2\0\0\10\15\1\0\0\12\0\2\0\2\137\32\2\136\20\2\134\36\10\17\1\45\0\14\0\0\0\2\2\10\7\u88b8\u7530\u61a8\u4e20\u3a98\u2710\u1388"),
                readIntArray(39,
                "\13\0\1\2\3\4\5\6\7\10\11\13\2\40\44\10\15\0\0\0\12\0\2\0\10\15\0\0\0\14\0\2\0\2\134\37\2\0\0\10\15\1\0\0\12\0\2\0\2\137\32\2\136\20\2\134\36\10\17\1\45\0\14\0\0\0\2\2\10\7\u88b8\u7530\u61a8\u4e20\u3a98\u2710\u1388"),
                readIntArray(48,
                "\13\0\1\2\3\4\5\6\7\10\11\13\2\40\44\10\15\0\0\0\12\0\2\0\10\15\0\0\0\14\0\2\0\2\134\37\2\0\0\10\15\1\0\0\12\0\2\0\2\137\32\2\136\20\2\134\36\10\17\1\45\0\14\0\0\0\2\2\10\7\u88b8\u7530\u61a8\u4e20\u3a98\u2710\u1388"),
                {14, 0, 210000, 8},
                readIntArray(54,
                "\13\0\1\2\3\4\5\6\7\10\11\13\2\40\44\10\15\0\0\0\12\0\2\0\10\15\0\0\0\14\0\2\0\2\134\37\2\0\0\10\15\1\0\0\12\0\2\0\2\137\32\2\136\20\2\134\36\10\17\1\45\0\14\0\0\0\2\2\10\7\u88b8\u7530\u61a8\u4e20\u3a98\u2710\u1388"),
                {17, 35, 34, 300000, 2, 2},
                readIntArray(24,
                "\13\0\1\2\3\4\5\6\7\10\11\13\2\40\44\10\15\0\0\0\12\0\2\0\10\15\0\0\0\14\0\2\0\2\134\37\2\0\0\10\15\1\0\0\12\0\2\0\2\137\32\2\136\20\2\134\36\10\17\1\45\0\14\0\0\0\2\2\10\7\u88b8\u7530\u61a8\u4e20\u3a98\u2710\u1388"),
                readIntArray(57,
                "\13\0\1\2\3\4\5\6\7\10\11\13\2\40\44\10\15\0\0\0\12\0\2\0\10\15\0\0\0\14\0\2\0\2\134\37\2\0\0\10\15\1\0\0\12\0\2\0\2\137\32\2\136\20\2\134\36\10\17\1\45\0\14\0\0\0\2\2\10\7\u88b8\u7530\u61a8\u4e20\u3a98\u2710\u1388"),
                readIntArray(48,
                "\13\0\1\2\3\4\5\6\7\10\11\13\2\40\44\10\15\0\0\0\12\0\2\0\10\15\0\0\0\14\0\2\0\2\134\37\2\0\0\10\15\1\0\0\12\0\2\0\2\137\32\2\136\20\2\134\36\10\17\1\45\0\14\0\0\0\2\2\10\7\u88b8\u7530\u61a8\u4e20\u3a98\u2710\u1388"),
                {14, 1, 210000, 10},
                readIntArray(33,
                "\13\0\1\2\3\4\5\6\7\10\11\13\2\40\44\10\15\0\0\0\12\0\2\0\10\15\0\0\0\14\0\2\0\2\134\37\2\0\0\10\15\1\0\0\12\0\2\0\2\137\32\2\136\20\2\134\36\10\17\1\45\0\14\0\0\0\2\2\10\7\u88b8\u7530\u61a8\u4e20\u3a98\u2710\u1388")};
        shopNames = new String[]{null, null};
        sceneFiles = new String[]{"/bridal.scn", "/flowershop.scn"};
        itemMapFiles = new String[]{"/bridalitems.map", "/flowershopitems.map"};
        shopPrefixes = new String[]{"/bridal_", "/flowershop_"};
        cardLabelIds = new int[]{-1, -1};
        spotLabelIds = readIntArray(12,
                "\13\0\1\2\3\4\5\6\7\10\11\13\2\40\44\10\15\0\0\0\12\0\2\0\10\15\0\0\0\14\0\2\0\2\134\37\2\0\0\10\15\1\0\0\12\0\2\0\2\137\32\2\136\20\2\134\36\10\17\1\45\0\14\0\0\0\2\2\10\7\u88b8\u7530\u61a8\u4e20\u3a98\u2710\u1388");
        shopDataFiles = new String[]{"/bridal.sdf", "/flowershop.sdf"};
        String[] shopTitles = {null, null};
        String[] shopDescriptions = {null, null};
        String[] shopHints = {null, null};
        readIntArray(36, "\13\0\1\2\3\4\5\6\7\10\11\13\2\40\44\10\15\0\0\0\12\0\2\0\10\15\0\0\0\14\0\2\0\2\134\37\2\0\0\10\15\1\0\0\12\0\2\0\2\137\32\2\136\20\2\134\36\10\17\1\45\0\14\0\0\0\2\2\10\7\u88b8\u7530\u61a8\u4e20\u3a98\u2710\u1388");
        String[] shopNotes = {null, null};
        readIntArray(36, "\13\0\1\2\3\4\5\6\7\10\11\13\2\40\44\10\15\0\0\0\12\0\2\0\10\15\0\0\0\14\0\2\0\2\134\37\2\0\0\10\15\1\0\0\12\0\2\0\2\137\32\2\136\20\2\134\36\10\17\1\45\0\14\0\0\0\2\2\10\7\u88b8\u7530\u61a8\u4e20\u3a98\u2710\u1388");
        int[] shopTimeLimits = {600000, 600000};
        defaultNames = new String[]{"", "Alan", "Boris", "Carl", "", "Dana", "Erin", "Fiona", "Gwen", "Hugo"};
        defaultScores = new int[][]{readIntArray(69,
                "\13\0\1\2\3\4\5\6\7\10\11\13\2\40\44\10\15\0\0\0\12\0\2\0\10\15\0\0\0\14\0\2\0\2\134\37\2\0\0\10\15\1\0\0\12\0\2\0\2\137\32\2\136\20\2\134\36\10\17\1\45\0\14\0\0\0\2\2\10\7\u88b8\u7530\u61a8\u4e20\u3a98\u2710\u1388"),
                {},
                {},
                {},
                {},
                {},
                {}};
        int[] slotIndices = {-1, -1, -1, -1, -1};
        System.currentTimeMillis();
        gameState = 1;
        loaded = false;
        paintState = 1;
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2) {
        this(false, false);
        currentStage = -1;
        loadStep = 0;
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23,
            boolean flag24, boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29,
            boolean flag30) {
        this(false, false, false, false, false);
        pressedKey = -1;
        releasedKey = -1;
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        this(false, false, false, false, false, false, false, false, false, false);
        showCoordinates = false;
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
        menuMusicPending = false;
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23,
            boolean flag24, boolean flag25) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false);
        softKeysDirty = false;
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23,
            boolean flag24, boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false);
    }

    /*
     * Full-screen canvas that hosts the game loop.
     */

    public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29, boolean flag30,
            boolean flag31, boolean flag32) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false);
    }

    public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        languageIndex = 255;
        sharedTexts = null;
        menuTexts = null;
    }

    public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        rightSoftIcon = null;
    }

    public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false);
    }

    public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7) {
        this(false, false, false, false, false, false, false);
        hintsTaken = 0;
        partNumber = -1;
    }

    public final void setPointerMargins(int left, int top, int right, int bottom) {
        this.customerIndex = left;
        this.dayCount = top;
        this.customerTimer = right;
        this.areaHeight = bottom;
    }

    private void setListBox(int top, int bottom) {
        boxLeft = 5;
        this.servedCount = top;
        customerY = 123;
        this.patience = bottom;
    }

    protected final void setLoadProgress(int done, int total) {
        this.walkTimer = done;
        this.effectType = total;
    }

    public final void setFonts(Sprite titleFont, Sprite textFont) {
        this.titleFont = titleFont;
        this.textFont = textFont;
    }

    public final void requestPause() {
        bandsDirty = true;
        pauseRequested = true;
    }

    private final void resetCounters() {
        retryResult = 0;
        cardCursorY = 0;
    }

    public final void initCollections() {
        gameCompleted = false;
        streakAward = false;
        partAward = false;
        noHintsAward = false;
        noMissesAward = false;
        foundItems = new Hashtable<>();
        foundSpots = new Hashtable<>();
        soundCache = new Hashtable<>();
        loadDone = false;
        properties = new Hashtable<>();
        awardSnapshot = null;
    }

    public final void initBuffers() {
        keyStates = new byte[23];
        keySnapshot = new byte[23];
        keyLock = new Object();
    }

    public final void start() {
        releasedKey = 1600;
        refreshViewport();
        playSound(2, 0);
    }

    public final void reset2() {
        releasedKey = -1;
        animFrame = -1;
        refreshViewport();
    }

    public final void resetRoundState() {
        previousCard = 0;
        showFaces = false;
        hintArrived = false;
        hintImage = null;
        softKeysDirty = false;
        centerItemView = true;
        repeatCount = 0;
        streakTime = 0;
        quickMisses = 0;
        hitStreak = 0;
        clockTime = 0;
        lastMissX = -1;
        hudHeight = -1;
    }

    public final void resetSpots() {
        spotFound = null;
        spotsFound = 0;
        spotStreak = 0;
        spotScore = 0;
        centerSpotView = true;
    }

    public GameCanvas() {
        this(false, false, false);
        barX = 1;
        savingEnabled = true;
        pauseRequested = false;
    }

    public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false, false, false, false, false, false, false, false, false);
        typingKeys = readIntArray(0,
                "\13\0\1\2\3\4\5\6\7\10\11\13\2\40\44\10\15\0\0\0\12\0\2\0\10\15\0\0\0\14\0\2\0\2\134\37\2\0\0\10\15\1\0\0\12\0\2\0\2\137\32\2\136\20\2\134\36\10\17\1\45\0\14\0\0\0\2\2\10\7\u88b8\u7530\u61a8\u4e20\u3a98\u2710\u1388");
        keyLetters = new String[]{" 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", ""};
        altKeyLetters = new String[]{"", "", "", "", "", "", "", "", "", "", ""};
        capsLock = false;
    }

    public static Image loadImage(String name) {
        try {
            return LimitedInputStream.loadImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes a length-prefixed byte array; null is written as length 0. */
    public static void writeBytes(DataOutput output, byte[] bytes) {
        try {
            if (bytes == null) {
                output.writeInt(0);
                return;
            }
            output.writeInt(bytes.length);
            output.write(bytes);
        } catch (Throwable error) {
            throw LimitedInputStream.sneakyThrow(error);
        }
    }

    public static int getTimeLeft() {
        if (timerCatchingUp && timerTarget != timerValue) {
            if (timerTarget > 0) {
                return timerTarget;
            }
            return 0;
        }
        return timerValue;
    }

    public static int getMapHeight() {
        if (mapSprite != null) {
            return mapSprite.frameWidth;
        }
        return 64;
    }

    public static int getMapWidth() {
        if (mapSprite != null) {
            return mapSprite.cols;
        }
        return 128;
    }

    public static boolean isTimerNegative() {
        if (timerValue >= 0) {
            return false;
        }
        return true;
    }

    private static boolean stringsEqual(String a, String b) {
        if (a != b && (a == null || !a.equals(b))) {
            return false;
        }
        return true;
    }

    /** Opens a resource stream, retrying once if the first attempt fails. */
    public static final DataInputStream openStream(String name) {
        int attempts = 2;
        InputStream stream;
        do {
            stream = LimitedInputStream.openResource(GameCanvas.class, name);
        } while (stream == null && --attempts != 0);
        return new DataInputStream(stream);
    }

    /** Reads an int array encoded in a string: the char at offset is the length, followed by the values. */
    public static int[] readIntArray(int offset, String data) {
        int position = offset + 1;
        char length = data.charAt(offset);
        int[] values = new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = data.charAt(position);
            position++;
        }
        return values;
    }

    static Hashtable readTable(DataInputStream stream) {
        try {
            int count = stream.readInt();
            Hashtable table = new Hashtable<>(count);
            for (int i = 0; i != count; i++) {
                table.put(stream.readUTF(), readBytes(stream));
            }
            return table;
        } catch (Throwable error) {
            throw LimitedInputStream.sneakyThrow(error);
        }
    }

    private static int countNonZero(byte[] bytes) {
        int count = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != 0) {
                count++;
            }
        }
        return count;
    }

    private String[] wrapEntry(int index) {
        int width = customerY - boxLeft;
        if (pageType == 3) {
            width -= 4;
        }
        if (entryIcons[index] != null) {
            width -= entryIcons[index].getWidth();
        }
        return wrapLines(textFont, entryTexts[index], entryDetails[index], width);
    }

    public final void saveTips(DataOutputStream stream) {
        try {
            for (int i = 0; i < tipsPending.length; i++) {
                stream.writeBoolean(tipsPending[i]);
            }
        } catch (Throwable error) {
            throw LimitedInputStream.sneakyThrow(error);
        }
    }

    public final void resetHighScores() {
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 7; col++) {
                highScores[row][col] = defaultScores[0][col];
                highScoreNames[row][col] = defaultNames[col % defaultNames.length];
            }
        }
    }

    // The grid cursor moves over a 5x5 grid of 25 cells and wraps around at the edges.
    private void moveCursorUp() {
        if (cardCursor - 5 >= 0) {
            cardCursor -= 5;
            return;
        }
        cardCursor = 25 + (cardCursor - 5);
    }

    private void moveCursorDown() {
        if (cardCursor + 5 >= 25) {
            cardCursor %= 5;
            return;
        }
        cardCursor += 5;
    }

    private void moveCursorHorizontally(int step) {
        cardCursor = cardCursor / 5 * 5 + (cardCursor + step + 5) % 5;
    }

    public final void keyReleased(int keyCode) {
        updateKeyState(keyCode, 2);
    }

    /** Clears every tile in the visible layers that matches a tile group referenced by data[from..to). */
    private void clearMatchingTiles(byte[] data, int from, int to) {
        boolean[] matches = new boolean[256];
        int columns = itemTiles.cols;
        for (; from < to; from++) {
            byte group = data[from];
            for (int col = 0; col < columns; col++) {
                matches[itemTiles.cellAt(col, group)] = true;
            }
        }
        matches[0] = false;
        int[] states = this.layerTiles;
        for (int index = 0; index < states.length; index++) {
            if (states[index] == 0) {
                Sprite layer = layers[index];
                int layerColumns = layer.cols;
                int layerRows = layer.rows;
                for (int row = 0; row != layerRows; row++) {
                    for (int col = 0; col != layerColumns; col++) {
                        if (matches[layer.cellAt(col, row)]) {
                            if (col >= 0 && row >= 0 && col < layer.cols && row < layer.rows) {
                                layer.frameIndex[col + row * layer.cols] = 0;
                            }
                            int cellWidth = mapSprite.frameHeight;
                            int cellHeight = mapSprite.cellHeight;
                            invalidateMapRegion(col * cellWidth, row * cellHeight, (col + 1) * cellWidth, (row + 1) * cellHeight);
                        }
                    }
                }
            }
        }
    }

    public final void saveCards(DataOutputStream stream) {
        try {
            for (int cell = 0; cell < 25; cell++) {
                for (int plane = 0; plane < 3; plane++) {
                    byte value = cards[plane][cell];
                    if (plane == 1) {
                        switch (cards[1][cell]) {
                            case 2:
                            case 4:
                            case 7:
                                if (cardPhase != 3) {
                                    value = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (plane == 2) {
                        value = 0;
                    }
                    stream.writeByte(value);
                }
            }
            for (int i = 0; i < 3; i++) {
                stream.writeByte(keptCards[i]);
            }
            stream.writeInt(cardsCleared);
            stream.writeInt(cardScore);
            stream.writeInt(barMax);
            stream.writeInt(cardCursor);
            if (cardPhase != 2 && cardPhase != 1) {
                stream.writeInt(cardPhase);
                return;
            }
            stream.writeInt(0);
        } catch (Throwable error) {
            throw LimitedInputStream.sneakyThrow(error);
        }
    }

    public final void selectItem(int id) {
        int top = 0;
        int bottom = 128 - getSoftKeyBarHeight();
        setListBox(0, bottom);
        switch (pageType) {
            case 1:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                if (titleLines != null) {
                    top = 0 + titleLines.length * titleFont.getFontHeight();
                }
                break;
            case 5:
                {
                    int lineCount = 0;
                    for (int i = 0; i < entryCount; i++) {
                        lineCount += wrapEntry(i).length;
                    }
                    int contentHeight = rowHeight * lineCount + (arrowUpImage.getHeight() << 1);
                    int contentTop = 0 + (bottom - contentHeight >> 1);
                    top = contentTop - (rowHeight >> 1);
                    int contentBottom = contentTop + contentHeight + (rowHeight >> 1);
                    if (contentBottom > bottom) {
                        contentBottom = bottom;
                        top = bottom - contentHeight;
                    }
                    bottom = contentBottom;
                    if (top < 8) {
                        top = 8;
                    }
                    break;
                }
            default:
                break;
        }
        setListBox(top, bottom);
        pageTimedOut = false;
        buildMenuLines();
        if ((pageFlags & 0x10) != 0) {
            for (int i = 0; i < entryCount; i++) {
                if (id == entryIds[i]) {
                    selectedLine = id;
                    dialogDirty = true;
                    layoutMenu();
                    return;
                }
            }
        }
        for (int i = 0; i < customerState; i++) {
            if (id == entryIds[indexOfCell(i)]) {
                selectedLine = i;
                break;
            }
        }
        dialogDirty = true;
        layoutMenu();
    }

    /** Computes the visible rows, scroll position and soft key labels of the open menu. */
    final void layoutMenu() {
        if ((pageFlags & 0x10) == 0) {
            int areaHeight = patience - servedCount;
            int height = arrowUpImage.getHeight();
            int listHeight = areaHeight - ((height << 2) - height);
            visibleRows = listHeight / rowHeight;
            if (visibleRows > customerState) {
                visibleRows = customerState;
            }
            int fullHeight = listHeight + ((height << 2) - height);
            if ((pageFlags & 2) != 0) {
                this.slotIndex = selectedLine;
            } else {
                this.slotIndex = selectedLine - (visibleRows >> 1);
            }
            if (this.slotIndex < 0) {
                this.slotIndex = 0;
            }
            if (this.slotIndex > customerState - visibleRows) {
                this.slotIndex = customerState - visibleRows;
            }
            this.customerX = servedCount + (fullHeight - visibleRows * rowHeight >> 1);
            int selected = indexOfCell(selectedLine);
            selectionTop = -1;
            int y = this.customerX;
            for (int row = this.slotIndex; row < this.slotIndex + visibleRows; row++) {
                if (selected == indexOfCell(row) && selectionTop == -1) {
                    selectionTop = y;
                }
                y += rowHeight;
                if (selected == indexOfCell(row)) {
                    selectionBottom = y;
                }
            }
            if (pageFlags == 4 || pageFlags == 8) {
                // the text needs at least optionIndex characters (the name page sets 1)
                if (entryTexts[1].length() >= optionIndex) {
                    leftSoftLabel = sharedTexts[14];
                    leftSoftIcon = okKeyImage;
                } else {
                    leftSoftLabel = null;
                    leftSoftIcon = null;
                }
                if (entryTexts[1].length() > 0) {
                    rightSoftLabel = sharedTexts[13];
                    rightSoftIcon = deleteKeyImage;
                } else {
                    rightSoftLabel = sharedTexts[11];
                    rightSoftIcon = cancelKeyImage;
                }
            }
            selectedWidth = textFont.prefixWidth(menuLines[selectedLine].toCharArray(), menuLines[selectedLine].length());
        }
        dialogDirty = true;
    }

    private void changeState(int previousState, int newState) {
        if (newState == 3) {
            optionsBackState = 3;
            if (menuMusicPending) {
                playMusic(0, false);
                menuMusicPending = false;
            }
        }
        switch (newState) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 17:
            case 18:
            case 23:
            case 26:
            case 53:
            case 57:
            case 68:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 91:
            case 92:
            case 94:
            case 95:
            case 96:
            case 97:
            case 100:
            case 109:
            case 111:
            case 112:
            case 113:
                choiceMade = true;
                buildPage(newState);
                break;
            case 12:
            case 69:
                optionsBackState = 12;
                buildPage(newState);
                break;
            case 13:
            case 14:
            case 15:
                if (newState == 13 && (!listOverflows || tipOpen) || newState == 14 || newState == 15) {
                    leftSoftLabel = null;
                    leftSoftIcon = null;
                } else {
                    leftSoftLabel = sharedTexts[21];
                    leftSoftIcon = null;
                }
                rightSoftLabel = sharedTexts[15];
                rightSoftIcon = backArrowImage;
                bandsDirty = true;
                headerDirty = true;
                refreshViewport();
                break;
            case 55:
                choiceMade = false;
                splashUntil = System.currentTimeMillis() + 1000;
                break;
            case 65:
                splashUntil = System.currentTimeMillis() + 10000;
                break;
            default:
                break;
        }
        if (newState != previousState && musicOn) {
            switch (newState) {
                case 12:
                case 69:
                    reset2();
                    return;
                case 13:
                case 14:
                case 15:
                    playMusic(1, true);
                    return;
                case 92:
                    {
                        int matches;
                        if (levelConfig[levelIndex][0] == 92) {
                            if (levelConfig[levelIndex][1] == -1) {
                                matches = 1;
                            } else {
                                matches = 0;
                            }
                        } else {
                            matches = 0;
                        }
                        if (matches != 0) {
                            playMusic(0, true);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /*
     * Runs a game on a full-screen canvas by stepping through a script table whose rows each start
     * with a step kind (13, 14 or 15) followed by that step's parameters. nextStep closes the current
     * step, updates scores and overlay data, then loads the next row into shared fields such as
     * itemMapFile, spotFile and customerY. saveProgress and saveOptions serialise those fields into
     * byte records "a" and "b", and loadSound fills sound slots from resources. wrapChars substitutes
     * $-placeholders and breaks text into width-limited lines. keyPressed collects typed key codes,
     * while updateAnim drives the timed note and a flashing refresh.
     */

    /**
     * Finishes the step named by scriptState, moves levelIndex, loads the next row's parameters and
     * returns the new kind; follow-up states are returned straight away, and 3 is returned once
     * the table is exhausted.
     */
    public final int nextStep() {
        switch (scriptState) {
            case 13:
                // Failed attempt with items left (itemCount): count a retry and rewind levelIndex by
                // levelSlot + 1 rows, so the next call reads the row at the rewound index.
                if (itemCount != 0 && getPageCount() != 0) {
                    finishRound();
                    retries++;
                    retryResult = 1;
                    levelIndex = levelIndex - levelSlot - 1;
                    scriptState = 18;
                    return 18;
                }
                finishRound();
                // Same rewind as above, but no retry is counted and slotIndex records outcome 1.
                if (itemCount == 0 && getPageCount() != 0) {
                    levelIndex = levelIndex - levelSlot - 1;
                    slotIndex = 1;
                    scriptState = 18;
                    return 18;
                }
                // Nothing pending: the stage is complete, and levelIndex skips forward by
                // levelCount - levelSlot rows.
                if (getPageCount() == 0) {
                    clearOverlays();
                    levelIndex += levelCount - levelSlot;
                    slotIndex = 2;
                    partAward = true;
                    // Score gains the time bonus and rewards, loses a penalty per retry,
                    // then is rounded down to whole thousands and never negative.
                    partScore += getTimeLeft() + hintsLeft * 20000 - retries * 60000;
                    int rounded;
                    // Example: partScore 40000, getTimeLeft 7500, left 1, one retry gives 40000 +
                    // 7500 + 20000 - 60000 = 7500, which rounds to 7000; a negative sum becomes 0.
                    if (partScore >= 0) {
                        rounded = partScore / 1000 * 1000;
                    } else {
                        rounded = 0;
                    }
                    partScore = rounded;
                    scoreToInsert = partScore;
                    // Retries are reset only after they have been charged, so they cannot be
                    // counted twice.
                    retries = 0;
                    // Stored state 91 matches no case in either switch, so the next call reads the
                    // row at levelIndex without moving it.
                    scriptState = 91;
                    return 59;
                }
                break;
            // Kind-14 step end: its spotFound flags are merged into foundSpots under the spotFile
            // key.
            case 14:
                {
                    levelIndex++;
                    slotIndex = 3;
                    byte[] done = this.spotFound;
                    if (done != null) {
                        // Mark every set cell of this step in the foundSpots table.
                        Hashtable table = new Hashtable();
                        table.put(spotFile, done);
                        Enumeration keys = table.keys();
                        while (keys.hasMoreElements()) {
                            Object key = keys.nextElement();
                            byte[] source = (byte[]) table.get(key);
                            byte[] target = bytesFor(this.foundSpots, key, source.length);
                            for (int n = 0; n < source.length; n++) {
                                if (source[n] != 0) {
                                    target[n] = 1;
                                }
                            }
                        }
                    }
                    lastSpotsFound = spotsFound;
                    totalSpots += this.spotFound.length;
                    // Example: spotScore 3 and a getTimeLeft of -200 give timeBonus 3000, because a
                    // negative bonus is treated as 0.
                    int base = spotScore * 1000;
                    int bonus;
                    if (getTimeLeft() >= 0) {
                        bonus = getTimeLeft();
                    } else {
                        bonus = 0;
                    }
                    timeBonus = base + bonus;
                    refreshViewport();
                    scriptState = 96;
                    return 96;
                }
            // Kind-15 step end: advance one row, record outcome 4 and park in state 97.
            case 15:
                rowHeight = rowHeight;
                customerIndex = customerIndex;
                levelIndex++;
                slotIndex = 4;
                scriptState = 97;
                return 97;
            default:
                break;
        }
        // Follow-up states move levelIndex before the next row is read; 17 skips levelSlot + 1
        // rows, unless no row was ever started.
        switch (scriptState) {
            case 14:
            case 15:
            case 92:
            case 94:
            case 95:
                levelIndex++;
                break;
            case 17:
                // From -1 a single increment starts at row 0.
                if (levelIndex == -1) {
                    levelIndex++;
                    break;
                }
                levelIndex += levelSlot + 1;
                break;
            default:
                break;
        }
        // Outcome fields are cleared before a new row loads, so they only describe a step that has
        // just ended.
        retryResult = 0;
        slotIndex = 0;
        // levelIndex equal to the table length means the script is exhausted; any other value must
        // be a valid row index.
        if (levelIndex != levelConfig.length) {
            scriptState = levelConfig[levelIndex][0];
            switch (scriptState) {
                case 13:
                    {
                        // Kind-13 row layout: [kind, label index, hint value, limit, cell count];
                        // the label index selects from labels, itemMapFiles and shopPrefixes in
                        // parallel.
                        int[] step = levelConfig[levelIndex];
                        int labelIndex = step[1];
                        itemSceneFile = sceneFiles[labelIndex];
                        String file = itemMapFiles[labelIndex];
                        String hint = shopPrefixes[labelIndex];
                        int hintValue = step[2];
                        int limit = step[3];
                        int cells = step[4];
                        itemMapFile = file;
                        itemNamesFile = hint;
                        barMax = cells;
                        clockSpeed = hintValue;
                        patience = limit;
                        if (isTipLevel(29, levelIndex) && isTipPending(29)) {
                            setTip(29);
                        }
                        // missing is 0 only when levelSlot names a slot holding an item order; in
                        // that case itemOrder and itemCount are restored from that slot,
                        // otherwise clearUseCounts runs.
                        int missing;
                        if (levelSlot != -1 && levelItemOrders[levelSlot] != null) {
                            missing = 0;
                        } else {
                            missing = 1;
                        }
                        if (missing == 0) {
                            byte[] bytes;
                            if (levelSlot != -1) {
                                bytes = levelItemOrders[levelSlot];
                            } else {
                                bytes = null;
                            }
                            itemOrder = bytes;
                            int value;
                            if (levelSlot != -1) {
                                value = levelItemsLeft[levelSlot];
                            } else {
                                value = 0;
                            }
                            itemCount = value;
                            break;
                        }
                        clearUseCounts();
                        break;
                    }
                // Kind-14 row layout: [kind, label index, track]; the label index selects from
                // labels and shopDataFiles in parallel.
                case 14:
                    {
                        int labelIndex = levelConfig[levelIndex][1];
                        String title = sceneFiles[labelIndex];
                        String prefix = shopDataFiles[labelIndex];
                        spotSceneFile = title;
                        spotFile = prefix;
                        if (isTipLevel(32, levelIndex) && isTipPending(32)) {
                            setTip(32);
                        }
                        // When hasSpotFlags is false (no spot flags kept), the clock is stopped and
                        // set to the row's time in column 2, and the map is redrawn.
                        if (!hasSpotFlags()) {
                            resetClock();
                            setTimerValue(levelConfig[levelIndex][2]);
                            refreshViewport();
                        }
                        break;
                    }
                // Kind-15 row layout: [kind, animation frame, stage]; the stage frame is set
                // immediately when cardPhase is 3.
                case 15:
                    {
                        int[] step = levelConfig[levelIndex];
                        menuCount = step[1];
                        int stage = step[2];
                        customerX = menuCount;
                        cardTip = stage;
                        if (cardPhase == 3) {
                            setTip(cardTip);
                        }
                        if (isTipLevel(35, levelIndex) && isTipPending(35)) {
                            setTip(35);
                        }
                        break;
                    }
                default:
                    break;
            }
            // Kinds other than 13, 14 and 15 load nothing beyond scriptState and are returned as
            // they are.
            return scriptState;
        }
        // Script finished: settle the end-of-game flags.
        gameCompleted = true;
        // End-of-game flags: noHintsAward when gameHintsTaken is 0, noMissesAward when
        // gameMissedTaps is 0, and loadDone when soundCache's total size equals properties's byte
        // total.
        if (gameHintsTaken == 0) {
            noHintsAward = true;
        }
        if (gameMissedTaps == 0) {
            noMissesAward = true;
        }
        if (totalByteSize(soundCache) == totalBytes(properties)) {
            loadDone = true;
        }
        finishGame();
        return 3;
    }

    /**
     * Serialises progress into record "a" only when progressRead and savingEnabled are both set; it
     * returns saveRecord's result, and false when skipped or when any write throws.
     */
    public final boolean saveProgress(int hintIndex) {
        if (this.progressRead) {
            boolean saved;
            ByteArrayOutputStream baStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(baStream);
            try {
                if (this.savingEnabled) {
                    if (this.saveLiveGame) {
                        dataStream.writeInt(134);
                        // stepBack and stepForward move levelIndex and scriptState to the values
                        // that get written, so both fields are saved first and restored afterwards
                        // to leave live state untouched.
                        int savedColCount = this.scriptState;
                        int savedLevelIndex = this.levelIndex;
                        this.stepBack();
                        dataStream.writeInt(this.levelIndex);
                        this.stepForward();
                        dataStream.writeInt(this.scriptState);
                        this.levelIndex = savedLevelIndex;
                        this.scriptState = savedColCount;
                        dataStream.writeInt(this.partScore);
                        dataStream.writeInt(this.lastSpotsFound);
                        dataStream.writeInt(this.totalSpots);
                        dataStream.writeInt(this.screenHeight);
                        this.saveView(dataStream);
                        this.savePointer(dataStream);
                        this.saveTips(dataStream);
                        saveTimer(dataStream);
                        dataStream.writeBoolean(this.partSetupPending);
                        dataStream.writeInt(this.levelCount);
                        dataStream.writeInt(this.partNumber);

                        // Per-level data goes out in separate blocks of levelCount entries (item
                        // orders, animData, items left, fontOffsets), so each array needs at least
                        // levelCount slots and a reader must use the same order.
                        for (int n = 0; n < this.levelCount; ++n) {
                            writeBytes(dataStream, this.levelItemOrders[n]);
                        }

                        for (int n = 0; n < this.levelCount; ++n) {
                            writeBytes(dataStream, this.animData[n]);
                        }

                        for (int n = 0; n < this.levelCount; ++n) {
                            dataStream.writeInt(this.levelItemsLeft[n]);
                        }

                        for (int n = 0; n < this.levelCount; ++n) {
                            dataStream.writeInt(this.fontOffsets[n]);
                        }

                        dataStream.writeInt(this.hintsLeft);
                        dataStream.writeInt(this.itemsFound);
                        dataStream.writeInt(this.missedTaps);
                        dataStream.writeInt(this.queueHead);

                        for (int n = 0; n < this.levelCount; ++n) {
                            writeBytes(dataStream, this.levelUseCounts[n]);
                        }

                        dataStream.writeInt(this.timeBonus);
                        dataStream.writeInt(this.retries);
                        writeBytes(dataStream, this.spotFound);
                        dataStream.writeInt(this.spotsFound);
                        dataStream.writeInt(this.spotStreak);
                        dataStream.writeInt(this.spotScore);
                        dataStream.writeBoolean(this.centerSpotView);
                        dataStream.writeInt(this.barX);
                        dataStream.writeBoolean(this.gameCompleted);
                        dataStream.writeBoolean(this.streakAward);
                        dataStream.writeBoolean(this.partAward);
                        dataStream.writeInt(this.gameHintsTaken);
                        dataStream.writeBoolean(this.noHintsAward);
                        dataStream.writeInt(this.gameMissedTaps);
                        dataStream.writeBoolean(this.noMissesAward);
                        // Hashtables are written in a fixed order (foundItems, foundSpots,
                        // soundCache, properties), and loadDone is placed between the last two.
                        writeTable(dataStream, this.foundItems);
                        writeTable(dataStream, this.foundSpots);
                        writeTable(dataStream, this.soundCache);
                        dataStream.writeBoolean(this.loadDone);
                        writeTable(dataStream, this.properties);
                        writeBytes(dataStream, this.awardSnapshot);
                        dataStream.writeInt(this.screenHeight);
                        this.saveCards(dataStream);
                    } else {
                        // No game in progress: write a fresh default record.
                        dataStream.writeInt(134);
                        dataStream.writeInt(this.levelIndex);
                        dataStream.writeInt(this.scriptState);
                        dataStream.writeInt(this.partScore);
                        dataStream.writeInt(this.lastSpotsFound);
                        dataStream.writeInt(this.totalSpots);
                        dataStream.writeInt(this.screenHeight);
                        this.saveView(dataStream);
                        this.savePointer(dataStream);
                        this.saveTips(dataStream);
                        saveTimer(dataStream);
                        // Two zero-filled placeholder slots: 35-byte cell arrays and 5-byte flag
                        // arrays.
                        byte[][] emptyCells = new byte[2][];
                        byte[][] emptyFlags = new byte[2][];

                        for (int n = 0; n < 2; ++n) {
                            emptyCells[n] = new byte[35];
                            emptyFlags[n] = new byte[5];
                        }

                        dataStream.writeBoolean(this.partSetupPending);
                        // levelCount is the count of the two placeholder slots that follow.
                        dataStream.writeInt(2);
                        dataStream.writeInt(0);

                        for (int n = 0; n < 2; ++n) {
                            writeBytes(dataStream, emptyCells[n]);
                        }

                        for (int n = 0; n < 2; ++n) {
                            writeBytes(dataStream, emptyFlags[n]);
                        }

                        for (int n = 0; n < 2; ++n) {
                            dataStream.writeInt(0);
                        }

                        for (int n = 0; n < 2; ++n) {
                            dataStream.writeInt(1);
                        }

                        int n = 0;
                        dataStream.writeInt(1);
                        dataStream.writeInt(1);
                        dataStream.writeInt(1);
                        dataStream.writeInt(1);
                        for (; n < 2; ++n) {
                            writeBytes(dataStream, emptyCells[n]);
                        }
                        dataStream.writeInt(1);
                        dataStream.writeInt(1);
                        writeBytes(dataStream, new byte[19]);
                        dataStream.writeInt(1);
                        dataStream.writeInt(1);
                        dataStream.writeInt(1);
                        dataStream.writeBoolean(true);
                        dataStream.writeInt(1);
                        // The end-of-game flags, the award counts and three empty progress tables,
                        // in the order the reader takes them.
                        dataStream.writeBoolean(false);
                        dataStream.writeBoolean(false);
                        dataStream.writeBoolean(false);
                        dataStream.writeInt(0);
                        dataStream.writeBoolean(false);
                        dataStream.writeInt(0);
                        dataStream.writeBoolean(false);
                        dataStream.writeInt(0);
                        dataStream.writeInt(0);
                        dataStream.writeInt(0);
                        dataStream.writeBoolean(false);
                        dataStream.writeInt(0);
                        writeBytes(dataStream, new byte[9]);
                        dataStream.writeInt(1);
                        this.saveCards(dataStream);
                    }
                }

                // savingEnabled is checked again, so an unwritten buffer is never stored.
                if (this.savingEnabled) {
                    dataStream.flush();
                    saved = this.saveRecord(baStream.toByteArray(), "a");
                } else {
                    saved = false;
                }
            } catch (Exception e) {
                try {
                    dataStream.close();
                } catch (Exception closeError) {
                }
                return false;
            }

            try {
                dataStream.close();
            } catch (Exception e) {
            }
            return saved;
        }
        return false;
    }

    /**
     * Stores record "b": marker 20, the two toggles, the player name, the language code (empty when
     * languageIndex is 255), then a value and a dialog line per cell for two rows.
     */
    public final boolean saveOptions(int hintIndex) {
        if (this.settingsRead) {
            boolean saved;
            ByteArrayOutputStream baStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(baStream);

            try {
                if (this.savingEnabled) {
                    dataStream.writeInt(20);
                    dataStream.writeBoolean(this.musicOn);
                    dataStream.writeBoolean(this.menuMusicPending);
                    dataStream.writeUTF(this.getPlayerName());
                    if (this.languageIndex != 255) {
                        dataStream.writeUTF(this.getLanguageCode());
                    } else {
                        dataStream.writeUTF("");
                    }

                    for (int row = 0; row < 2; ++row) {
                        // Every entry of the row is written; writeUTF throws on a null line, which
                        // makes the method return false.
                        for (int col = 0; col < this.highScores[row].length; ++col) {
                            dataStream.writeInt(this.highScores[row][col]);
                            dataStream.writeUTF(this.highScoreNames[row][col]);
                        }
                    }
                }

                if (this.savingEnabled) {
                    dataStream.flush();
                    saved = this.saveRecord(baStream.toByteArray(), "b");
                } else {
                    saved = false;
                }
            } catch (Exception e) {
                try {
                    dataStream.close();
                } catch (Exception closeError) {
                }
                return false;
            }

            try {
                dataStream.close();
            } catch (Exception e) {
            }
            return saved;
        }
        return false;
    }

    /**
     * Reads the whole resource into memory and, on success, puts a Sound built from it (type
     * argument 1) into slot index and marks soundLoops[index].
     */
    public final boolean loadSound(String fileName, String type, int index) {
        byte[] data = null;
        InputStream inputStream = null;

        try {
            inputStream = openStream(fileName);
            // Read the whole resource in 1 KB chunks.
            byte[] tempBuffer = new byte[1024];
            Vector tempBuffers = new Vector();
            int bufferSize = 1024;
            int bufferCount = 0;
            int offset = 0;

            // offset counts bytes in the current 1 KB buffer; a full buffer is queued and a fresh
            // one started, and the loop ends when read returns 0 or -1.
            do {
                offset += bufferCount;
                if (offset == bufferSize) {
                    tempBuffers.addElement(tempBuffer);
                    tempBuffer = new byte[bufferSize];
                    offset = 0;
                }

                bufferCount = inputStream.read(tempBuffer, offset, bufferSize - offset);
            } while (bufferCount > 0);

            int totalBuffers = tempBuffers.size();
            // Example: a 2500-byte resource leaves 2 full buffers and offset 452, giving a 2048 +
            // 452 = 2500-byte result.
            byte[] result = new byte[(totalBuffers << 10) + offset];

            for (int i = 0; i < totalBuffers; i++) {
                System.arraycopy((byte[]) tempBuffers.elementAt(i), 0, result, i << 10, 1024);
            }

            if (offset > 0) {
                System.arraycopy(tempBuffer, 0, result, totalBuffers << 10, offset);
            }
            data = result;
        } catch (Exception e) {
            data = null;
        }
        // The stream is closed whether reading succeeded or not.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }

        if (data != null) {
            sounds[index] = new Sound(data, 1);
            soundLoops[index] = (byte) 1;
        }

        // True whenever the slot holds a sound, including one from an earlier load when this read
        // failed.
        return sounds[index] != null;
    }

    /**
     * Returns one char array per line; empty text yields a single empty line, and params may be
     * null to skip substitution.
     */
    public static char[][] wrapChars(Sprite font, char[] text, int maxWidth, char[][] params) {
        // Replace $0..$9 placeholders with the matching parameter.
        if (params != null && params.length > 0 && text.length > 0) {
            // escaped means the previous char was an unconsumed '$'; "$$" collapses to one '$',
            // and "$d" becomes params[d], so every digit used must be below params.length.
            boolean escaped = false;
            int copyStart = 0;
            int len = text.length;
            StringBuffer buffer = new StringBuffer();
            for (int k = 0; k < len; k++) {
                char c = text[k];

                if (c == '$') {
                    if (escaped) {
                        int count = k - copyStart;
                        if (count != 0) {
                            buffer.append(text, copyStart, count);
                        }
                        copyStart = k + 1;
                    }
                    if (escaped)
                        escaped = false;
                    else
                        escaped = true;
                } else {
                    if (escaped && c >= '0' && c <= '9') {
                        int count = (k - 1) - copyStart;
                        if (count != 0) {
                            buffer.append(text, copyStart, count);
                        }
                        // Example: "Hi $0!" with params[0] = "Ann" copies "Hi ", appends "Ann",
                        // and resumes after the digit, giving "Hi Ann!".
                        buffer.append(params[c - '0']);
                        copyStart = k + 1;
                    }
                    escaped = false;
                }
            }

            // copyStart stays 0 when nothing was substituted or collapsed, and the original array
            // is then kept.
            if (copyStart != 0) {
                int rest = len - copyStart;
                if (rest != 0)
                    buffer.append(text, copyStart, rest);
                text = new char[buffer.length()];
                buffer.getChars(0, buffer.length(), text, 0);
            }
        }
        // Break into lines no wider than maxWidth, using spaces, soft hyphens
        // (\u00ad) and the break marks \u0082 and \u200b as break points.
        int length = text.length;
        Vector vector = new Vector();
        if (length != 0) {
            StringBuffer buffer = new StringBuffer();
            int breakPos = 0;
            int lineStart = 0;
            int breakLength = 0;

            for (int pos = 0; pos < length; pos++) {
                char ch = text[pos];
                boolean endLine = false;
                // Newlines and break marks steer wrapping but never appear in the output.
                if (ch != '\n' && ch != '\202' && ch != 0x200b && ch != 173) {
                    buffer.append(ch);
                }

                // A candidate line is measured at each space, at the last char and at each
                // newline, and a trailing space is left out of the width.
                if (ch == ' ' || pos == length - 1 || ch == '\n') {
                    int bufferLength = buffer.length();
                    int measured = bufferLength;
                    if (ch == ' ') {
                        measured = bufferLength - 1;
                    }

                    char[] chars = new char[measured];
                    if (measured != 0) {
                        buffer.getChars(0, measured, chars, 0);
                    }

                    // Too wide: with no earlier space recorded (breakPos 0), search backwards for
                    // a hyphen or break mark; otherwise fall back to the last space.
                    if (font.prefixWidth(chars, measured) > maxWidth) {
                        boolean split = false;
                        if (breakPos == 0) {
                            int tail = 0;

                            // Walks back from pos; tail counts the chars that would move to the
                            // next line.
                            for (int back = 0; back < (pos - lineStart - breakPos); back++) {
                                if (text[pos - back] != 130 && text[pos - back] != 0x200b && text[pos - back] != 173) {
                                    tail++;
                                    continue;
                                }
                                // A soft hyphen is used only if the head plus a visible '-' fits
                                // in maxWidth; pos then moves back to it, so the next line starts
                                // just after the hyphen.
                                if (text[pos - back] == 173) {
                                    char[] hyphen = new char[] { '-' };
                                    int room = maxWidth
                                            - font.prefixWidth(hyphen, hyphen.length);
                                    int used = font.prefixWidth(chars, buffer.length() - tail);
                                    if (room >= used) {
                                        split = true;
                                        pos -= back;
                                        buffer.delete(
                                                buffer.length() - tail,
                                                buffer.length());
                                        buffer.append('-');
                                        break;
                                    }
                                    continue;
                                }
                                if (font.prefixWidth(chars, buffer.length() - tail) <= maxWidth) {
                                    buffer.delete(buffer.length() - tail, buffer.length());
                                    split = true;
                                    pos -= back;
                                    break;
                                }
                            }
                            // When no break point fits, the word itself is cut at a measured
                            // width.
                            if (!split) {
                                for (int cut = breakPos; cut < (buffer.length() - breakLength) - 1; cut++)
                                    if (font.prefixWidth(chars, cut) > maxWidth) {
                                        buffer.delete((cut - 1), (pos - lineStart) + 1);
                                        pos = lineStart + (cut - 1) - 1;
                                    }

                            }
                        } else {
                            // Rewind to the last fitting space and drop everything after it; the
                            // loop's pos++ resumes right after that space.
                            pos = breakPos;
                            buffer.delete(breakLength, buffer.length());
                        }
                        endLine = true;
                    } else if (pos == length - 1 || ch == '\n')
                        endLine = true;
                    else {
                        // The line still fits at this space, so it is remembered as the latest
                        // break; breakLength excludes the space itself.
                        breakPos = pos;
                        breakLength = buffer.length() - 1;
                    }
                }

                if (endLine) {
                    int lineLength = buffer.length();
                    char[] line = new char[lineLength];
                    if (lineLength != 0) {
                        buffer.getChars(0, lineLength, line, 0);
                    }
                    // Each emitted line resets break tracking, and lineStart moves past pos.
                    breakPos = 0;
                    lineStart = pos + 1;
                    buffer = new StringBuffer();
                    vector.addElement(line);
                    breakLength = 0;
                }
            }

        } else {
            vector.addElement(text);
        }

        int lineCount = vector.size();
        char[][] lines = new char[lineCount][];

        for (int n = 0; n < lineCount; n++)
            lines[n] = (char[]) vector.elementAt(n);

        return lines;
    }

    /**
     * '#' always starts a new sequence; the MIDP key codes for digits, '*' and '#' equal their
     * characters, so sequences read like "#12".
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == Canvas.KEY_POUND) {
            typedCode = new StringBuffer();
        }
        // Typed key sequences are matched against the known command codes.
        if (typedCode != null)
            if (typedCode.length() < maxCommandLength && (keyCode >= Canvas.KEY_NUM0
                    && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR
                    || keyCode == Canvas.KEY_POUND)) {
                typedCode.append((char) keyCode);
                int index = commands.indexOf(typedCode.toString());
                // On an exact match with an entry in commands, pendingCommand takes its index and
                // the buffer is dropped, so the next code must begin with '#' again.
                if (index != -1) {
                    typedCode = null;
                    pendingCommand = index;
                }
            } else {
                typedCode = null;
            }
        System.currentTimeMillis();
        // Every key, whether part of a sequence or not, is also passed on as a state update with
        // value 1.
        updateKeyState(keyCode, 1);
    }

    /**
     * While the note shows, dirty rectangles are marked and noteTime advances by 100 per call, so
     * from 0 the note ends after 20 calls; after that, a flashing state refreshes the view on
     * alternate calls.
     */
    public final void updateAnim(int delta) {
        if (this.isNoteShown()) {
            // From 1500 up to 1999 an extra box is marked, e.g. boxMinWidth 40 gives radius 20 + 1
            // + 16 = 37, so a 74 by 50 box around (cx, cy).
            if (1500 <= this.noteTime && this.noteTime < 2000) {
                int radius = (this.boxMinWidth >> 1) + 1 + 16;
                int cx = 0 + (getMapWidth() >> 1);
                int cy = this.getNoteY();
                this.invalidateScreenRegion(cx - radius, cy - 25, cx + radius, cy + 25);
            }

            int step = this.boxMinWidth;
            int barW = 0;
            // The bar is as wide as the first noteLines line in headerFont or as
            // boxMinWidth, whichever is larger.
            if (this.noteLines != null)
                barW = this.headerFont.prefixWidth(this.noteLines[0], this.noteLines[0].length);
            if (step > barW)
                barW = step;

            int margin = this.getMarginSize();
            int cx = 0 + (getMapWidth() >> 1);
            int halfW = (barW >> 1) + 16;
            int bot = this.getNoteY() + 25;

            // Two 16-pixel strips at the bar's left and right ends, each margin pixels tall above
            // bot.
            this.invalidateScreenRegion(cx - halfW, bot - margin, cx - halfW + 16, bot);
            this.invalidateScreenRegion(cx + (barW >> 1), bot - margin, cx + halfW, bot);
            this.noteTime += 100;
            return;
        }
        if (this.isMissBlinking()) {
            // Refresh only on even missBlinkTick; missBlink counts refreshes and wraps from 2 to
            // -1, so after the first cycle it runs -1, 0, 1, 2 and back.
            if ((missBlinkTick & 1) == 0) {
                refreshViewport();
                ++missBlink;
            }
            ++missBlinkTick;
            if (missBlink == 2)
                missBlink = -1;
        }
    }

    /**
     * Only a real change, as judged by stringsEqual, replaces the value and raises bandsDirty.
     */
    public final void setScoreText(String text) {
        if (!stringsEqual(this.scoreText, text)) {
            this.scoreText = text;
            this.bandsDirty = true;
        }
    }

    /**
     * Same change test as setScoreText; repeating the current value leaves bandsDirty untouched.
     */
    public final void setCountText(String text) {
        if (!stringsEqual(this.countText, text)) {
            this.countText = text;
            this.bandsDirty = true;
        }
    }

    /**
     * Same change test; bandsDirty is set and never cleared here.
     */
    public final void setClockText(String text) {
        if (!stringsEqual(this.clockText, text)) {
            this.clockText = text;
            this.bandsDirty = true;
        }
    }

    /**
     * Turning it off also stops any playing sound; turning it on starts nothing.
     */
    public final void setMusicOn(boolean on) {
        this.musicOn = on;
        if (!on) {
            stopSound();
        }
    }

    /**
     * The note lasts until noteTime reaches 2000, and updateAnim advances it by 100 per
     * call.
     */
    public final boolean isNoteShown() {
        if (this.noteTime >= 2000) {
            return false;
        }
        return true;
    }

    /**
     * -1 is the start-of-script value that nextStep advances from.
     */
    public final boolean hasLevel() {
        if (this.levelIndex == -1) {
            return false;
        }
        return true;
    }

    /*
     * Runs a game on a full-screen Nokia canvas that has its own worker thread, and holds the
     * screen flow, text boxes, option menus, soft keys, sounds and a countdown timer. Drawing
     * assumes a fixed 128 by 128 screen; the tile map and items are shifted by viewX/viewY and
     * placed below viewTop. Input is read from the keySnapshot array through isKeyDown, and the
     * direction queries combine arrow codes with keypad digits. pause, resume and wakeThread talk
     * to the worker thread through the volatile pauseState, and shutdown unwinds the level, timer,
     * flow and screen in that order. Save helpers write ints to a stream, and readBytes reads back
     * length-prefixed blocks.
     */

    public final boolean isMissBlinking() {
        // -1 is the marker for no target.
        if (missBlink != -1) {
            return true;
        }
        return false;
    }

    // More text lines follow below the visible window
    private boolean hasMoreBelow() {
        if (arrowFrame + tipVisibleLines < arrowY) {
            return true;
        }
        return false;
    }

    public final boolean isLastLevel() {
        // A level counts as last only when its row is the final row of levelConfig and that row's
        // first entry is 92.
        if (levelIndex != -1 && levelConfig[levelIndex][0] == 92 && levelIndex == levelConfig.length - 1) {
            return true;
        }
        return false;
    }

    public final int getPartHints() {
        // levelIndex must not be -1 here, because -1 passes the bound check and then indexes the
        // table. Each row holds getPartLevels() entries plus four more, and the bonus is the
        // second to last: a row of 10 gives length 6 and reads index 8.
        if (levelIndex < levelConfig.length) {
            int index = getPartLevels() + 2;
            return levelConfig[levelIndex][index];
        }
        return 0;
    }

    public final int getPartLevels() {
        if (levelIndex < levelConfig.length) {
            // The four entries that are not level data are excluded, so a row of 10 entries gives
            // 6.
            return levelConfig[levelIndex].length - 4;
        }
        return 0;
    }

    public final int getTopImageHeight() {
        if (checkBoxImage != null) {
            return checkBoxImage.getHeight();
        }
        return 0;
    }

    public final int getScrollUpHeight() {
        if (okKeyImage != null) {
            return okKeyImage.getHeight();
        }
        return 0;
    }

    private int getHintHeight() {
        if (hintImage != null) {
            return hintImage.getHeight();
        }
        // With no cursor image the cursor falls back to a quarter of a tile's height and a full
        // tile's width.
        return mapSprite.cellHeight >> 2;
    }

    private int getHintWidth() {
        if (hintImage != null) {
            return hintImage.getWidth();
        }
        return mapSprite.frameHeight;
    }

    public final boolean hasSpotFlags() {
        if (spotFound == null) {
            return false;
        }
        return true;
    }

    // More text lines lie above the visible window
    private boolean hasMoreAbove() {
        if (arrowFrame <= 0) {
            return false;
        }
        return true;
    }

    public final boolean isLoaded() {
        if (loadSteps != null) {
            return false;
        }
        return true;
    }

    // Right key or keypad 3, 6, 9
    public final boolean isRightPressed() {
        if (!isKeyDown(18) && !isKeyDown(3) && !isKeyDown(6) && !isKeyDown(9)) {
            return false;
        }
        return true;
    }

    // Down key or keypad 7, 8, 9
    public final boolean isDownPressed() {
        if (!isKeyDown(16) && !isKeyDown(7) && !isKeyDown(8) && !isKeyDown(9)) {
            return false;
        }
        return true;
    }

    // Left key or keypad 1, 4, 7
    public final boolean isLeftPressed() {
        if (!isKeyDown(17) && !isKeyDown(1) && !isKeyDown(4) && !isKeyDown(7)) {
            return false;
        }
        return true;
    }

    // Up key or keypad 1, 2, 3
    public final boolean isUpPressed() {
        if (!isKeyDown(15) && !isKeyDown(1) && !isKeyDown(2) && !isKeyDown(3)) {
            return false;
        }
        return true;
    }

    public final boolean hasLanguageChoice() {
        // languageCodes must be set before this is called; an array of one entry counts as a single
        // page.
        if (languageCodes.length <= 1) {
            return false;
        }
        return true;
    }

    public final boolean hasSound(int index) {
        if (sounds[index] != null) {
            return true;
        }
        return false;
    }

    public final void stopSound() {
        // Leaves musicIndex unchanged, so resumeMusic and later playSound calls still know which
        // sound was last started.
        if (sounds != null && this.musicIndex != -1) {
            int playing = this.musicIndex;
            if (sounds[playing] != null) {
                sounds[playing].stop();
            }
        }
    }

    public final void playSound(int index, int mode) {
        // Does nothing while sound is off or the slot is empty, and then musicIndex keeps its
        // old index. Otherwise it stops the previous sound before it starts the new one, so only
        // one plays at a time.
        if (musicOn && sounds[index] != null) {
            if (this.musicIndex != -1) {
                Sound sound = sounds[this.musicIndex];
                sound.getState();
                sound.stop();
            }
            // The loop count comes from soundLoops, which playMusic sets to 0 for that track on a
            // restart.
            sounds[index].play(soundLoops[index]);
            this.musicIndex = index;
        }
    }

    public final void playMusic(int track, boolean restart) {
        // Clears any queued track first, so a delayed switch cannot replace the music that is
        // chosen here.
        walkTimer = -1;
        stopSound();
        this.musicTrack = track;
        if (restart) {
            try {
                // Any exception from this store is swallowed, so a bad track index still goes on
                // to playSound.
                soundLoops[track] = 0;
            } catch (Exception e) {}
        }
        playSound(track, 0);
    }

    private synchronized void wakeThread() {
        // If a pause was asked for (1) and not yet acted on, the request becomes 3 and nothing is
        // notified. A state that is already 3 is left alone. Any other state becomes 0, and
        // notifyAll wakes the worker; the method is synchronized because notifyAll needs the
        // monitor.
        if (pauseState != 1) {
            if (pauseState != 3) {
                pauseState = 0;
                notifyAll();
                return;
            }
        } else {
            pauseState = 3;
        }
    }

    public final synchronized void pause() {
        if (pauseStartTime == -1) {
            pauseStartTime = System.currentTimeMillis();
        }
        stopSound();
        if (running && pauseState != 2) {
            pauseState = 1;
        }
    }

    public final synchronized void resume() {
        // The first resume while running creates the worker thread, and later calls only wake it.
        if (thread == null && running) {
            pauseState = 0;
            thread = new Thread(this);
            thread.start();
            return;
        }
        wakeThread();
    }

    public final void shutdown() {
        // running is cleared before the wake, so the worker sees the stop flag once it is
        // notified.
        running = false;
        wakeThread();
        setStage(-1);
        // On screen 13 the timer is first jumped to its target, so the final timer state is
        // settled before the flow is stepped back and the screen is cleared.
        if (gameState == 13) {
            finishTimerCatchUp();
        }
        stepBack();
        setScreen(-1);
    }

    private String getPlayerName() {
        if (playerName == null) {
            playerName = "";
        }
        return playerName;
    }

    public final String getLanguageCode() {
        // 255 means no language has been chosen, and the first entry is used.
        if (languageIndex == 255) {
            return languageCodes[0];
        }
        return languageCodes[languageIndex];
    }

    public final String getLeftLabel() {
        // A retry (retryResult 1) takes precedence over slotIndex (the outcome); a null result
        // means no label for that key.
        switch (retryResult) {
            case 1:
                return menuTexts[42];
            default:
                switch (slotIndex) {
                    case 1:
                        return menuTexts[44];
                    case 2:
                        return menuTexts[47];
                    case 3:
                        return menuTexts[48];
                    case 4:
                        return menuTexts[49];
                    default:
                        return null;
                }
        }
    }

    public final String getRightLabel() {
        switch (retryResult) {
            case 1:
                return menuTexts[41];
            default:
                switch (slotIndex) {
                    case 1:
                        return menuTexts[43];
                    case 2:
                    case 4:
                        return menuTexts[45];
                    case 3:
                        return menuTexts[46];
                    default:
                        return null;
                }
        }
    }

    public final void addFlaggedOption(String title, String[] tips, boolean flagged, int id, Image icon, Image selectedIcon) {
        // The selected icon is stored at entryCount before addEntry runs. The flag then goes
        // to entryCount - 1, the slot that the new option now holds.
        entryMarks[entryCount] = selectedIcon;
        addEntry(title, tips, id, icon);
        entryEnabled[entryCount - 1] = flagged;
        boolean choices;
        // hasChoices becomes true once a second option exists; for the first option it keeps its
        // previous value.
        if (entryCount <= 1) {
            choices = this.hasChoices;
        } else {
            choices = true;
        }
        this.hasChoices = choices;
    }

    // Blacks out the parts of the screen that the map does not cover
    public final void drawMapBorders(Graphics graphics, int top, int offset) {
        graphics.setColor(0);
        // Example: viewX -10 leaves a 10-pixel strip on the left. With a 128-pixel screen and a
        // 100-pixel map, the right gap is 128 - (10 + 100) = 18 pixels.
        if (viewX < 0) {
            graphics.fillRect(0, top - viewY, -viewX, mapSprite.pixelHeight);
        }
        int rightGap = getMapWidth() - (-viewX + mapSprite.rows);
        if (rightGap > 0) {
            graphics.fillRect(0 + getMapWidth() - rightGap, top - viewY, rightGap, mapSprite.pixelHeight);
        }
        if (viewY < 0) {
            graphics.fillRect(0, top, mapSprite.cols, -viewY);
        }
        // The same rule applies vertically, measured from top, so any screen area above or below
        // the map is filled black.
        int bottomGap = getMapHeight() - (-viewY + mapSprite.pixelHeight);
        if (bottomGap > 0) {
            graphics.fillRect(0, top + getMapHeight() - bottomGap, mapSprite.cols, bottomGap);
        }
    }

    private final void drawSpotChecks(Graphics graphics, int x, int y) {
        int length = spotFound.length;
        for (int index = 0; index < length; index++) {
            // Type 0 marks an empty slot; other types select sprite frame type - 1.
            if (spotFound[index] != 0 && spotVisible[index]) {
                byte column = spotCols[index];
                byte row = spotRows[index];
                int itemX = column * mapSprite.frameHeight - viewX;
                int itemY = row * mapSprite.cellHeight + y - viewY;
                checkSprite.drawPiece(graphics, itemX, itemY, spotFound[index] - 1, 0);
            }
        }
    }

    private void drawTitle(Graphics graphics) {
        graphics.setColor(15714414);
        graphics.fillRect(0, 0, 128, titleFont.getFontHeight());
        int lineY = 0;
        if (titleLines != null) {
            for (int index = 0; index < titleLines.length; index++) {
                // Subtraction binds tighter than the shift, so this computes (128 - width) / 2: a
                // 60-pixel line starts at x 34.
                int lineX = 128 - titleFont.prefixWidth(titleLines[index], titleLines[index].length()) >> 1;
                titleFont.drawString(graphics, titleLines[index], lineX, lineY, Graphics.TOP | Graphics.LEFT);
                lineY += titleFont.getFontHeight();
            }
        }
    }

    public final void drawSoftKeys(Graphics graphics, int barHeight) {
        Sprite font = this.mainFont;
        int lineHeight = font.getFontHeight();
        // Places text of one line height centred vertically in a bar at the bottom of the
        // 128-pixel screen: a bar of 14 and a line of 10 give y 116.
        int textY = 128 - (barHeight - lineHeight >> 1) - lineHeight;
        if (leftSoftLabel != null) {
            Image leftImage = this.leftSoftIcon;
            if (leftImage != null) {
                int height = leftImage.getHeight();
                graphics.drawImage(leftImage, 3, 128 - (barHeight - height >> 1) - height, Graphics.TOP | Graphics.LEFT);
            } else {
                font.drawString(graphics, leftSoftLabel, 2, textY, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (rightSoftLabel != null) {
            Image rightImage = this.rightSoftIcon;
            if (rightImage != null) {
                int height = rightImage.getHeight();
                // The right label or image ends at its x.
                graphics.drawImage(rightImage, 125, 128 - (barHeight - height >> 1) - height, Graphics.TOP | Graphics.RIGHT);
                return;
            }
            font.drawString(graphics, rightSoftLabel, 126, textY, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public final void drawTipBox(Graphics graphics) {
        drawBoxBackground(graphics, 64, 64, 0);
        // Text lines are centred (align 1) on x 64, starting at textY.
        drawTextLines(graphics, tipFont, tipLines, arrowFrame, arrowFrame + tipVisibleLines, 64, arrowX, 1);
        if (hasMoreAbove() && okKeyImage != null) {
            // The up and down arrows sit at the box's bottom corners, inset by highScore and
            // raised by twice totalScore.
            graphics.drawImage(okKeyImage, 64 - (tipBoxWidth >> 1) + highScore, 64 + (tipBoxHeight >> 1) - (totalScore << 1), Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (hasMoreBelow() && arrowDownImage != null) {
            graphics.drawImage(arrowDownImage, 64 + (tipBoxWidth >> 1) - highScore, 64 + (tipBoxHeight >> 1) - (totalScore << 1), Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (arrowRightImage != null) {
            // The image is centred on the middle of the box's bottom edge.
            graphics.drawImage(arrowRightImage, 64, 64 + (tipBoxHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    final void finishRound() {
        // A best hit streak (kept at each miss) or running streak of 3 or more earns the bonus.
        if (Math.max(bestStreak, hitStreak) >= 3) {
            streakAward = true;
        }
        // The game's hints taken and missed taps, which the end-of-game awards want at 0.
        gameHintsTaken += hintsTaken;
        gameMissedTaps += missedTaps;
        // The progress array is looked up by profile key and by the current map's pixel width.
        // Every index from slotIndex up to getItemTarget is then marked reached with 1.
        byte[] reached = bytesFor(foundItems, itemMapFile, itemTiles.rows);
        byte[] indices = this.itemOrder;
        int index = this.slotIndex;
        int count = getItemTarget();
        for (; index < count; index++) {
            reached[indices[index]] = 1;
        }
    }

    public static void drawTextLines(Graphics graphics, Sprite font, char[][] lines, int start, int end, int x, int y, int align) {
        int anchor = 0;
        // Align 0 keeps anchor 0, which MIDP treats as TOP|LEFT; 1 maps to TOP|HCENTER and 2 to
        // TOP|RIGHT.
        if (align != 0) {
            switch (align) {
                case 1:
                    anchor = Graphics.TOP | Graphics.HCENTER;
                    break;
                case 2:
                    anchor = Graphics.TOP | Graphics.RIGHT;
                    break;
                default:
                    break;
            }
        }
        // end is clamped to the line count, so callers may pass arrowFrame + tipVisibleLines past
        // the last line.
        if (end >= lines.length) {
            end = lines.length;
        }
        for (; start < end; start++) {
            char[] line = lines[start];
            font.drawChars(graphics, line, 0, line.length, x, y, anchor);
            y += font.getFontHeight();
        }
    }

    public final void drawBoxBackground(Graphics graphics, int centerX, int centerY, int width) {
        // The width is raised to at least boxMinWidth, and the box is always 48 pixels tall,
        // centred on centerY.
        if (boxMinWidth > width) {
            width = boxMinWidth;
        }
        graphics.setColor(16777188);
        int top = centerY - 24;
        int left = centerX - (width >> 1);
        graphics.fillRect(left, top, width, 48);
        // The second fill is inset by 2 pixels on each side (width - 4, height 44), which leaves a
        // 2-pixel border in the first colour.
        int innerLeft = left + 2;
        graphics.setColor(16777172);
        graphics.fillRect(innerLeft, top + 2, width - 4, 44);
    }

    private void drawMenuBackground(Graphics graphics, boolean highlighted) {
        graphics.setColor(16777188);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        fillBackground(graphics);
        graphics.setColor(16777188);
        int width = getWidth();
        // Example: a width of 128 gives a margin of 5, so the inner panel is 118 wide and starts
        // at x 5, y 2.
        int margin = width / 25;
        graphics.fillRect(margin, margin >> 1, width - (margin << 1), getHeight() - (margin << 1));
        graphics.setColor(14209204);
        int barHeight = getSoftKeyBarHeight();
        int barTop = 128 - barHeight;
        graphics.fillRect(0, barTop, 128, barHeight);
        // A one-pixel line is drawn along the top edge of the soft-key bar.
        graphics.setColor(15198447);
        graphics.drawLine(0, barTop, 128, barTop);
    }

    private static void fillStrip(Graphics graphics, int y, int height) {
        graphics.setColor(16777188);
        graphics.fillRect(0, y, 128, height);
    }

    private static void fillBackground(Graphics graphics) {
        graphics.setColor(6004911);
        graphics.fillRect(0, 0, 128, 128);
    }

    protected final void drawCardRound(Graphics graphics) {
        graphics.setColor(8081007);
        // Fills only the band between the header and the footer.
        graphics.fillRect(0, getHeaderHeight(), 128, 128 - getHeaderHeight() - getFooterHeight());
        // The clip is reset to the full 128-pixel square before and after drawCards, so no
        // clip set inside it carries over.
        graphics.setClip(0, 0, 128, 128);
        graphics.setClip(0, 0, 128, 128);
        drawCards(graphics);
        graphics.setClip(0, 0, 128, 128);
    }

    public final void drawMap(Graphics graphics) {
        mapSprite.paintLayers(graphics, 0, viewTop, viewX, viewY);
    }

    public final void invalidateScreenRegion(int x1, int y1, int x2, int y2) {
        // Screen y is turned into map-layer y by removing viewTop.
        mapSprite.addClip(x1, y1 - viewTop, x2, y2 - viewTop);
    }

    public final void invalidateMapRegion(int x1, int y1, int x2, int y2) {
        // Map coordinates are turned into view coordinates by removing the scroll offsets.
        mapSprite.addClip(x1 - viewX, y1 - viewY, x2 - viewX, y2 - viewY);
    }

    public final void drawCursor(Graphics graphics, boolean selected, int frame) {
        // The cursor is kept in map coordinates and is moved to screen space here.
        drawCursor(graphics, pointerX - viewX, pointerY + viewTop - viewY, selected, frame);
    }

    public final void savePointer(DataOutputStream stream) {
        try {
            // Writes x and then y; a reader must take them back in the same order. Any exception
            // is passed to rethrow$, and its result is thrown.
            stream.writeInt(pointerX);
            stream.writeInt(pointerY);
        } catch (Throwable undeclared$) {
            throw LimitedInputStream.sneakyThrow(undeclared$);
        }
    }

    public final void saveView(DataOutputStream stream) {
        try {
            stream.writeInt(viewX);
            stream.writeInt(viewY);
        } catch (Throwable undeclared$) {
            throw LimitedInputStream.sneakyThrow(undeclared$);
        }
    }

    public static void saveTimer(DataOutputStream stream) {
        try {
            // While catching up, the target is saved, clamped to at least 0, so the stored value
            // is the one the catch-up would end on.
            if (!timerCatchingUp) {
                stream.writeInt(timerValue);
                return;
            }
            int target;
            if (timerTarget > 0) {
                target = timerTarget;
            } else {
                target = 0;
            }
            stream.writeInt(target);
        } catch (Throwable undeclared$) {
            throw LimitedInputStream.sneakyThrow(undeclared$);
        }
    }

    // Jumps the displayed timer straight to its target
    public static void finishTimerCatchUp() {
        if (timerCatchingUp) {
            int target;
            // The same clamp as saveTimer: a negative target ends the timer at 0.
            if (timerTarget <= 0) {
                target = 0;
            } else {
                target = timerTarget;
            }
            timerValue = target;
            timerCatchingUp = false;
        }
    }

    // Moves the displayed timer toward its target in 1500 ms steps, or counts it down by 100 ms
    public static void updateTimer(int elapsed) {
        if (timerRunning) {
            if (timerCatchingUp) {
                // Example: value 3000 and target 5000 go to 4500 and repaint. The next step
                // reaches 6000, which is not below the target, so the code falls through to the
                // final repaint and ends the catch-up.
                if (timerValue <= timerTarget) {
                    if (timerValue < timerTarget && (timerValue += 1500) < timerTarget) {
                        updateTimerText();
                        return;
                    }
                } else if ((timerValue -= 1500) > timerTarget) {
                    updateTimerText();
                    return;
                }
                updateTimerText();
                timerCatchingUp = false;
                return;
            }
            // The seconds are read before the 100 ms step, so a repaint happens only when the
            // whole second changes: 3000 to 2900 repaints, and 2900 to 2800 does not.
            int seconds = timerValue / 1000;
            timerValue -= 100;
            if (seconds != timerValue / 1000) {
                updateTimerText();
                return;
            }
        }
    }

    private void clearDeckMark() {
        // Only a mark of 1 is cleared; other values are left as they are.
        if (cards[1][previousCard] == 1) {
            cards[1][previousCard] = 0;
        }
    }

    public final void loadSharedTexts() {
        // Loaded once; later calls keep the array already held.
        if (sharedTexts == null) {
            sharedTexts = loadLines("/shared_");
        }
    }

    public final void loadMenuTexts() {
        if (menuTexts == null) {
            menuTexts = loadLines("/menu_");
        }
    }

    public final void resumeMusic() {
        if (musicTrack != -1) {
            playMusic(musicTrack, false);
        }
    }

    final void deleteChar() {
        // entryTexts[1] is the text being edited; the call does nothing when it is empty.
        if (entryTexts[1].length() > 0) {
            entryTexts[1] = entryTexts[1].substring(0, entryTexts[1].length() - 1);
        }
    }

    final int getInputLength() {
        return entryTexts[1].length();
    }

    public final int getFooterHeight() {
        return headerFont.getFontHeight() + 2;
    }

    public final int getBottomMargin() {
        return headerFont.getFontHeight() + 2;
    }

    // Key counts as held unless its state is 7; otherwise bit 4 or bit 1 marks it down
    public final boolean isKeyDown(int key) {
        if (keySnapshot[key] != 7 && ((keySnapshot[key] & 4) != 0 || (keySnapshot[key] & 1) != 0)) {
            return true;
        }
        return false;
    }

    final int getChoiceId() {
        // -1 means no line is chosen and gives pressedKey, and -2 gives 0. Otherwise the
        // index goes through indexOfCell unless page flag 0x10 (a horizontal list) is set.
        if (repeatCount != -1) {
            if (repeatCount != -2) {
                if ((pageFlags & 0x10) == 0) {
                    return entryIds[indexOfCell(repeatCount)];
                }
                return entryIds[repeatCount];
            }
            return 0;
        }
        return pressedKey;
    }

    public final int getHeaderHeight() {
        return headerFont.getFontHeight() + 2;
    }

    public final int getSoftKeyBarHeight() {
        return mainFont.getFontHeight() + 2;
    }

    public final int getLeftCount() {
        return getItemTarget() - getFoundCount();
    }

    public final int getItemTarget() {
        return Math.min(itemOrder.length, barMax);
    }

    public final int getContentTop() {
        return 24 - getMarginSize();
    }

    public final int getChoiceValue() {
        // Takes bits 16 to 23: the value 0x00AB1234 gives 0xAB.
        return getChoiceId() >> 16 & 0xff;
    }

    public final int getMarginSize() {
        int lineHeight = headerFont.getFontHeight();
        // One and a half line heights: a line of 10 gives 15, so getContentTop returns 9.
        return lineHeight + (lineHeight >> 1);
    }

    public final boolean isTipPending(int tip) {
        // Tip ids are offset by tipBase, so tip tipBase maps to slot 0.
        return tipsPending[tip - tipBase];
    }

    public final void setTip(int tip) {
        tipIndex = tip - tipBase;
        softKeysDirty = true;
    }

    final void makeChoice(int line) {
        // The first choice wins; later calls are ignored while choiceMade stays set.
        if (!choiceMade) {
            this.repeatCount = line;
            choiceMade = true;
        }
    }

    public final void setLevelItemsLeft(int value) {
        // -1 means no slot is active, and the value is then dropped.
        if (levelSlot != -1) {
            levelItemsLeft[levelSlot] = value;
        }
    }

    public final void setLevelItemOrder(byte[] data) {
        if (levelSlot != -1) {
            levelItemOrders[levelSlot] = null;
            levelItemOrders[levelSlot] = data;
        }
    }

    // Reads a length-prefixed byte block; a length of 0 yields null
    public static byte[] readBytes(DataInput input) {
        try {
            // The block is a length int followed by that many bytes, and a length of 0 gives null.
            // A negative length throws when the array is created.
            int length = input.readInt();
            if (length != 0) {
                byte[] data = new byte[length];
                input.readFully(data);
                return data;
            }
            return null;
        } catch (Throwable undeclared$) {
            throw LimitedInputStream.sneakyThrow(undeclared$);
        }
    }

    // Formats milliseconds as m:ss, with a leading tens-of-minutes digit from 10 minutes on
    public static String formatTime(int millis) {
        StringBuffer buffer = new StringBuffer();
        // Example: 754000 ms gives 1, then 12 % 10 = 2, then 75 % 6 = 3, then 754 % 10 = 4, which
        // reads "12:34". At 100 minutes and above, only the last two minute digits show.
        if (millis >= 600000) {
            buffer.append(millis / 600000 % 10);
        }
        buffer.append(millis / 60000 % 10);
        buffer.append(':');
        buffer.append(millis / 10000 % 6);
        buffer.append(millis / 1000 % 10);
        return buffer.toString();
    }

    final void appendChar(char character) {
        // Without caps lock, adding 32 turns ASCII 'A' to 'Z' into 'a' to 'z'.
        if (!capsLock && character >= 'A' && character <= 'Z') {
            character += 32;
        }
        StringBuffer buffer = new StringBuffer();
        entryTexts[1] = buffer.append(entryTexts[1]).append(character).toString();
    }

    final int getNoteY() {
        int overtime;
        // The first 1500 ms count as no overtime. After that the result grows with the square of
        // the overtime: 2000 ms on a 128-pixel screen adds 128 * 500 * 500 / 250000 = 128 to
        // viewTop plus half the screen.
        if (1500 >= noteTime) {
            overtime = 0;
        } else {
            overtime = noteTime - 1500;
        }
        return getMapHeight() * overtime * overtime / 250000 + (viewTop + (getMapHeight() >> 1));
    }

    public final int stepBack() {
        // State 13 moves levelIndex back by levelSlot + 1 and goes to 17, while states 14 and
        // 15 move back one level and go to 95. The result 17 is not 14 or 15, so only one branch
        // applies per call.
        if (scriptState == 13) {
            levelIndex -= levelSlot + 1;
            scriptState = 17;
        }
        if (scriptState == 14 || scriptState == 15) {
            levelIndex--;
            scriptState = 95;
        }
        return scriptState;
    }

    public final int stepForward() {
        if (scriptState == 18) {
            scriptState = 17;
        }
        // In state 91 the flow goes to 95 when a later row exists in levelConfig, and to 92 after
        // the last one.
        if (scriptState == 91) {
            int hasNext;
            if (levelIndex < levelConfig.length - 1) {
                hasNext = 1;
            } else {
                hasNext = 0;
            }
            if (hasNext != 0) {
                scriptState = 95;
            } else {
                scriptState = 92;
            }
        }
        if (scriptState == 96 || scriptState == 97) {
            scriptState = 92;
        }
        return scriptState;
    }

    // Shuffles the three parallel deck rows together, seeded by frameStartTime
    private void shuffleDeck() {
        Random random = new Random(frameStartTime);
        // Each of the first 24 positions swaps with a random position from itself to 24, across 25
        // entries. The same swap is applied to all three rows, so the columns stay aligned.
        for (byte index = 0; index < 24; index++) {
            int swap = Math.abs(random.nextInt()) % (25 - index) + index;
            byte first = cards[0][index];
            cards[0][index] = cards[0][swap];
            cards[0][swap] = first;
            byte second = cards[1][index];
            cards[1][index] = cards[1][swap];
            cards[1][swap] = second;
            byte third = cards[2][index];
            cards[2][index] = cards[2][swap];
            cards[2][swap] = third;
        }
    }

    private void showChoices(int id, String title) {
        int index = 0;
        // Ids pack a value into the upper 16 bits and the caller's id into the lower bits. The
        // dialog uses 255, and choice 2 with id 7 gives 0x20007.
        setPage(menuTexts[24], sharedTexts[14], title, 255 << 16 | id, 1, 1, true);
        for (; index < languageNames.length; index++) {
            addEntry(languageNames[index], null, index << 16 | id);
        }
        selectItem(-1);
    }

    public final String[] wrapLines(Sprite font, String text, String[] breaks, int width) {
        // Break strings are turned into char arrays for wrapChars, and the wrapped rows become
        // strings again, one for each line.
        char[][] breakChars = null;
        if (breaks != null) {
            breakChars = new char[breaks.length][];
            for (int index = 0; index < breaks.length; index++) {
                breakChars[index] = breaks[index].toCharArray();
            }
        }
        char[][] wrapped = wrapChars(font, text.toCharArray(), width, breakChars);
        String[] lines = new String[wrapped.length];
        for (int index = 0; index < wrapped.length; index++) {
            lines[index] = new String(wrapped[index]);
        }
        return lines;
    }

    /*
     * Loads sprite and font sets and localized strings from resource streams, and stores or reads
     * single byte records in the record store. It also drives a grouped menu cursor, a 25-cell tile
     * board, a paged text panel and a queue of short command codes. setStage is the hub: it can
     * drop loaded resources through releaseResources and then append the codes for the new stage to
     * the queue through appendLoadSteps. Key events set bit flags in keyStates under keyLock, and
     * isKeyPressed and releaseKeys read or update those flags. encodeAwards packs nine booleans,
     * and findNewAward compares them against the last stored snapshot.
     */

	/**
	 * Reads, in order, an int that is skipped, a sprite count, that many UTF names, a font count,
	 * that many int offsets and then that many fonts built from the same stream, so the file
	 * layout must match this order exactly. The stream is closed in the finally block, and any
	 * Throwable goes through rethrow.
	 */
	public final void loadScene(String path, boolean flag) {
		try {
			DataInputStream stream = openStream(path);

			try {
				// The value is read only to move the stream past it; skipping the read would shift
				// every later field.
				stream.readInt();
				int spriteCount = stream.readInt();
				tiles = new Sprite[spriteCount];
				int i = 0;

				for (; i < spriteCount; ++i) {
					path = stream.readUTF();
					// Each sprite name gets a leading "/" before loading, so a stored name
					// "btn.png" becomes "/btn.png".
					path = new StringBuffer().append("/").append(path).toString();
					tiles[i] = Sprite.load(path);
				}

				i = 0;
				int fontCount = stream.readInt();
				layerTiles = new int[fontCount];

				for (; i < fontCount; ++i) {
					layerTiles[i] = stream.readInt();
				}

				layers = new Sprite[fontCount];
				i = 0;

				while (true) {
					if (i >= fontCount) {
						// Returning here still runs the finally block, so the stream is closed
						// once all fonts are read.
						return;
					}

					layers[i] = new Sprite(stream);
					++i;
				}
			} finally {
				stream.close();
			}
		} catch (Throwable thrown) {
			throw LimitedInputStream.sneakyThrow(thrown);
		}
	}

	/**
	 * Opens path + locale + ".utf8", reads a short count and then that many UTF strings. It
	 * returns null when an IOException occurs.
	 */
	public static String[] loadStrings(String path, String locale) {
		DataInputStream input = openStream(path + locale + ".utf8");

		try {
			String[] strings = new String[input.readShort()];
			int i = 0;

			for (; i < strings.length; ++i) {
				strings[i] = input.readUTF();
			}

			return strings;
		} catch (IOException e) {
		} finally {
			try {
				input.close();
			} catch (Exception e) {
				// A return inside finally replaces any pending result, so a failed close gives
				// null even after every string was read.
				return null;
			}
		}

		return null;
	}

	/**
	 * Deletes the named store first, ignoring failure such as when no store exists, and then
	 * recreates it, so the data is written as the only record with id 1. Any failure while
	 * opening, writing or closing yields false.
	 */
	private static boolean saveRecord(byte[] data, String name) {
		RecordStore store;
		try {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception e) {
			}

			store = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			return false;
		}

		try {
			if (store.getNumRecords() != 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
			return false;
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Opens the store without creating it, so a missing store gives null rather than an empty one.
	 * Failures while closing are ignored once the record has been read.
	 */
	public static byte[] loadRecord(String name) {
		RecordStore store;
		try {
			store = RecordStore.openRecordStore(name, false);
		} catch (Exception e) {
			return null;
		}

		try {
			return store.getRecord(1);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the array already stored under the key, or stores and returns a new zero-filled one.
	 * size matters only on the first call for a key: bytesFor(t, "a", 4) followed by bytesFor(t,
	 * "a", 9) returns the same 4-byte array.
	 */
	private static byte[] bytesFor(Hashtable table, Object key, int size) {
		if (table.containsKey(key)) {
			return (byte[]) table.get(key);
		} else {
			byte[] bytes = new byte[size];
			table.put(key, bytes);
			return bytes;
		}
	}

	/**
	 * Adds up countNonZero over every value in the table. Values must be byte arrays or the cast
	 * fails.
	 */
	static int totalByteSize(Hashtable table) {
		int total = 0;
		Enumeration elements = table.elements();

		while (elements.hasMoreElements()) {
			total += countNonZero((byte[]) elements.nextElement());
		}

		return total;
	}

	/**
	 * Adds up the full lengths of all value arrays. encodeAwards compares this with totalByteSize
	 * to test whether every slot in every array is counted.
	 */
	static int totalBytes(Hashtable table) {
		int total = 0;
		Enumeration elements = table.elements();

		while (elements.hasMoreElements()) {
			byte[] bytes = (byte[]) elements.nextElement();
			total += bytes.length;
		}

		return total;
	}

	/**
	 * Writes the entry count, then each key as UTF followed by its bytes through writeBytes. The
	 * order follows Hashtable enumeration and is not fixed, so a reader must match entries by key.
	 * Non-String keys fail the cast and are passed through rethrow.
	 */
	static void writeTable(DataOutputStream output, Hashtable table) {
		try {
			output.writeInt(table.size());
			Enumeration keys = table.keys();

			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				output.writeUTF((String) key);
				writeBytes(output, (byte[]) table.get(key));
			}
		} catch (Throwable thrown) {
			throw LimitedInputStream.sneakyThrow(thrown);
		}
	}

	// Appends the commands to those not yet consumed.
	private void appendLoadSteps(short[] steps) {
		// loadStep marks the first unconsumed entry. For example, queue {1,27,31,7} with
		// loadStep 2 plus {14} becomes {31,7,14}, and loadStep is then reset to 0.
		int offset;
		if (loadSteps != null) {
			offset = loadSteps.length - loadStep;
			short[] oldSteps = loadSteps;
			loadSteps = new short[offset + steps.length];
			System.arraycopy(oldSteps, loadStep, loadSteps, 0, offset);
			System.arraycopy(steps, 0, loadSteps, offset,
					steps.length);
		} else {
			// With an empty queue the caller's array is used directly, so callers pass a fresh
			// literal each time.
			loadSteps = steps;
		}

		setLoadProgress(0, loadSteps.length);
		loadStep = 0;
	}

	/**
	 * Fills slot entryCount of the parallel arrays entryTexts, entryDetails, entryIds, entryIcons
	 * and entryEnabled. Once entryIds is full, further entries are dropped without notice, so every
	 * array must be at least as long as entryIds.
	 */
	public final void addEntry(String name, String[] data, int type, Image bg) {
		if (entryCount < entryIds.length) {
			entryTexts[entryCount] = name;
			entryDetails[entryCount] = data;
			entryIds[entryCount] = type;
			entryIcons[entryCount] = bg;
			entryEnabled[entryCount] = true;
			++entryCount;
		}

	}

	/**
	 * mapSprite is static and shared. releaseResources nulls it, and this method then does nothing
	 * until a font is assigned again.
	 */
	public static void refreshViewport() {
		if (mapSprite != null) {
			mapSprite.addClip(0, 0, getMapWidth(), getMapHeight());
		}
	}

	/**
	 * Stores the view origin in viewX and viewY, and reapplies the clip only when one of
	 * them actually changes.
	 */
	public final void setViewOrigin(int x, int y) {
		if (viewX != x || viewY != y) {
			viewX = x;
			viewY = y;
			if (mapSprite != null) {
				mapSprite.addClip(0, 0, getMapWidth(), getMapHeight());
			}
		}
	}

	/**
	 * After a change of languageIndex, only the label sets that are already loaded are cleared and
	 * reloaded: sharedTexts through loadSharedTexts and menuTexts through loadMenuTexts.
	 */
	public final void setLanguage(int value) {
		if (languageIndex != value) {
			languageIndex = value;
			if (sharedTexts != null) {
				sharedTexts = null;
				loadSharedTexts();
			}

			if (menuTexts != null) {
				menuTexts = null;
				loadMenuTexts();
			}
		}
	}

	/**
	 * clockSpeed keeps the screen id. Screens 13 to 15 load extra images, while rightSoftIcon is
	 * loaded for every id.
	 */
	public final void setScreen(int screenId) {
		clockSpeed = screenId;
		switch (clockSpeed) {
			case 13:
				digitImages = new Image[2];
				break;
			case 14:
				spotClockImage = loadImage("/bonusclock.png");
				barImage = loadImage("/menupossk.png");
				break;
			case 15:
				cardClockImage = loadImage("/bonusclock.png");
		}

		rightSoftIcon = loadImage("/arrowdown.png");
	}

	/**
	 * With bit 16 of pageFlags set, the position wraps modulo entryCount, which must be non-zero.
	 * Otherwise it is clamped to 0..max, where max is customerState - margin when bit 2 is set. For
	 * example, customerState 10 and margin 3 turn position 9 into 7.
	 */
	private void setCursor(int pos) {
		selectedLine = pos;
		int maxCursor;
		if ((pageFlags & 16) == 0) {
			if ((pageFlags & 2) != 0) {
				maxCursor = customerState - visibleRows;
			} else {
				maxCursor = customerState - 1;
			}

			if (selectedLine < 0) {
				selectedLine = 0;
			}

			if (selectedLine > maxCursor) {
				selectedLine = maxCursor;
			}

			layoutMenu();
		} else {
			// A negative pos stays negative under %, so callers pass non-negative positions, as
			// moveCursor does by adding entryCount.
			selectedLine %= entryCount;
			layoutMenu();
		}

	}

	final void moveCursor(int delta) {
		int next;
		// With bit 1 set this branch always returns, so the wrap and clamp paths below are not
		// reached.
		if ((pageFlags & 1) != 0) {
			// Step until the cursor lands in another group, or back at the start.
			next = selectedLine;
			int start = selectedLine;

			while (true) {
				// Adding customerState keeps delta -1 from giving a negative index. For example,
				// widths {3,2} and cursor 1 with delta 1 check cell 2, which is in the same group,
				// and then cell 3, which is in group 1, so setCursor(3) runs.
				next = (next + delta + customerState) % customerState;
				if (indexOfCell(next) != indexOfCell(start)) {
					setCursor(next);
					return;
				}

				if (start == next) {
					return;
				}
			}
		}

		if ((pageFlags & 16) != 0) {
			// Adding entryCount before % keeps a step of -1 from index 0 at entryCount - 1 instead
			// of going negative.
			setCursor((selectedLine + delta + entryCount) % entryCount);
		} else {
			setCursor(selectedLine + delta);
		}

	}

	/**
	 * Searches row tip - tipBase of tipLevels for level. tipBase is an offset, so tip
	 * must be at least tipBase.
	 */
	public final boolean isTipLevel(int tip, int level) {
		for (int idx = 0; idx < tipLevels[tip - tipBase].length; ++idx) {
			if (level == tipLevels[tip - tipBase][idx]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Walks the running total of widths and returns the first group whose end lies past cell. For
	 * example, with widths {3,2}, cell 4 gives ends 3 and 5 and so returns 1. Cells beyond the sum
	 * give -1.
	 */
	private int indexOfCell(int cell) {
		int end = 0;

		for (int i = 0; i < entryCount; ++i) {
			end += entryLineCounts[i];
			if (cell < end) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Sums counts, subtracts one when there is more than one entry, and never returns less than 0.
	 * For example, {3,2} gives 4, while the {-1,-1} left by reset gives -3, which is returned as
	 * 0.
	 */
	public final int getPageCount() {
		int total = 0;

		for (int i = 0; i < levelItemsLeft.length; ++i) {
			total += levelItemsLeft[i];
		}

		if (levelItemsLeft.length != 1) {
			--total;
		}

		if (total >= 0) {
			return total;
		} else {
			return 0;
		}
	}

	private void placeTiles(int state) {
		shuffleDeck();

		// Every cell first receives the given state in row 1. Only the cell that ends up holding
		// tile 12 is given state 3.
		for (int i = 0; i < 25; ++i) {
			cards[1][i] = (byte) state;
			// Tile 12 is always moved to the centre cell.
			if (cards[0][i] == 12) {
				cards[1][i] = 3;
				// When tile 12 is found away from index 12, it swaps with the tile there, and the
				// displaced tile takes the given state.
				if (i != 12) {
					cards[0][i] = cards[0][12];
					cards[1][i] = (byte) state;
					cards[0][12] = 12;
					cards[1][12] = 3;
				}
			}
		}

	}

	private void resetCards() {
		int index = 0;

		// Each of the tiles 0..11 appears twice.
		for (byte value = 0; value < 12; index += 2) {
			cards[0][index + 1] = value;
			cards[0][index] = value;
			cards[1][index + 1] = 0;
			cards[1][index] = 0;
			cards[2][index + 1] = 0;
			cards[2][index] = 0;
			++value;
		}

		cards[0][24] = 12;
		cards[1][24] = 0;
		cards[2][24] = 0;
		shuffleDeck();
		cardScore = 0;
		barMax = 0;
		cardsCleared = 0;
		showFaces = false;
		// The cursor is set after the shuffle and marked with state 1, so the tile under cell 12
		// here is whatever the shuffle put there.
		cardCursor = 12;
		finishCursorMove();
		cursorMoving = false;
		jokerCard = -1;
		secondPick = -1;
		firstPick = -1;
		cardPhase = 0;
		cards[1][cardCursor] = 1;
	}

	/**
	 * Codes 2 and 15 scroll up while lines lie above. Codes 8 and 16 scroll down until arrowFrame
	 * reaches arrowY - tipVisibleLines, so 10 rows with 4 visible stop at 6. Codes 5 and 14 close
	 * the panel.
	 */
	public final void handleTipKey(int keyCode) {
		switch (keyCode) {
			case 2:
			case 15:
				if (hasMoreAbove()) {
					if (arrowFrame > 0) {
						--arrowFrame;
					}
				}
				break;
			case 5:
			case 14:
				tipOpen = false;
				softKeysDirty = true;
				// tipsPending must be cleared before tipIndex becomes -1, because tipIndex is
				// the index.
				tipsPending[tipIndex] = false;
				tipIndex = -1;
				refreshViewport();
				bandsDirty = true;
				break;
			case 8:
			case 16:
				if (hasMoreBelow()) {
					if (arrowFrame < arrowY - tipVisibleLines) {
						++arrowFrame;
					}
				}
		}

	}

	/**
	 * Runs only while a panel index is set. It wraps the label into rows tipTextWidth wide, and
	 * arrowY holds the row count.
	 */
	public final void layoutTip() {
		if (tipIndex != -1) {
			arrowFrame = 0;
			String text = sharedTexts[tipIndex + tipBase];
			tipLines = wrapChars(tipFont, text.toString().toCharArray(),
					tipTextWidth, null);
			arrowY = tipLines.length;
			// The number of visible rows is the height tipTextHeight divided by the font height,
			// capped below at the total row count.
			tipVisibleLines = tipTextHeight / tipFont.getFontHeight();
			int visible;
			if (arrowY > tipVisibleLines) {
				visible = tipVisibleLines;
			} else {
				visible = arrowY;
			}

			tipVisibleLines = visible;
			// The shift binds after both subtractions, so this halves what remains of 128. For
			// example, 4 rows of height 12 with overlay height 20 give (128 - 48 - 20) >> 1 = 30.
			arrowX = 128
					- tipVisibleLines
					* tipFont.getFontHeight()
					- getScrollUpHeight() >> 1;
			tipOpen = true;
		}
	}

	// Returns the first index where the state differs from the stored one, or -1.
	public final int findNewAward() {
		byte[] state = encodeAwards();
		// The first snapshot is all zeros, so the first call reports the first flag in encodeAwards
		// that is 1.
		if (awardSnapshot == null) {
			awardSnapshot = new byte[state.length];
		}

		byte[] previous = awardSnapshot;
		int index = 0;

		while (true) {
			if (index >= previous.length) {
				index = -1;
				break;
			}

			if (previous[index] != state[index]) {
				break;
			}

			++index;
		}

		if (index != -1) {
			// Storing a fresh snapshot makes the next call return -1 until some flag changes
			// again.
			awardSnapshot = encodeAwards();
		}

		return index;
	}

	public final boolean isKeyPressed(int index) {
		// Bit 27 selects keyStates instead of keySnapshot.
		boolean checkLive = (index & 134217728) != 0;
		// This masks off only bit 27 (134217728), so 134217733 becomes index 5.
		index &= -134217729;
		byte[] keys = checkLive ? keyStates : keySnapshot;
		boolean pressed;
		// With bit 27 set, the same index is first checked against keySnapshot by a recursive call.
		// keyStates is tested only when that check fails, and only a hit there sets bit 1 of the
		// keyStates entry.
		if (checkLive && isKeyPressed(index)) {
			pressed = true;
		} else {
			// An entry qualifies when bit 0 is set and bit 2 is clear: 5 fails, while 1 or 3 pass.
			pressed = (keys[index] & 1) != 0 && (keys[index] & 4) == 0;
			if (checkLive && pressed) {
				keyStates[index] = (byte) (keyStates[index] | 2);
			}
		}

		return pressed && isLoaded();
	}

	/**
	 * Each of the nine bytes is 0 or 1. findNewAward reports positions in this array, so
	 * reordering the entries changes the meaning of its result.
	 */
	public final byte[] encodeAwards() {
		byte[] state = new byte[9];
		state[0] = (byte) (totalByteSize(foundItems) < 1 ? 0 : 1);
		state[1] = (byte) (!streakAward ? 0 : 1);
		state[2] = (byte) (!partAward ? 0 : 1);
		state[3] = (byte) (totalByteSize(foundSpots) < 5 ? 0 : 1);
		boolean hasComplete = false;

		for (Enumeration e = foundSpots.elements(); e.hasMoreElements();) {
			byte[] arr = (byte[]) e.nextElement();
			if (countNonZero(arr) == arr.length) {
				hasComplete = true;
				break;
			}
		}

		state[4] = (byte) (hasComplete ? 1 : 0);
		// Entry 5 requires a finished game and that every byte in every foundSpots array is
		// counted by countNonZero.
		state[5] = (byte) ((gameCompleted && totalByteSize(foundSpots) == totalBytes(foundSpots)) ? 1
				: 0);
		state[6] = (byte) (gameCompleted ? 1 : 0);
		state[7] = (byte) (!noHintsAward ? 0 : 1);
		state[8] = (byte) (!noMissesAward ? 0 : 1);
		return state;
	}

	public final void setStage(int stage) {
		// The previous stage is captured before releaseResources sets currentStage to -1, because
		// the second switch still needs the old value.
		int previous = currentStage;
		if (stage != currentStage) {
			// Leaving stage 1 keeps loaded resources and unconsumed queue entries. Any other stage
			// first drops both, so the new codes start a fresh queue.
			if (currentStage != 1) {
				releaseResources();
			}

			fireSelects = true;
			reset2();
			switch (stage) {
				case 1:
					appendLoadSteps(new short[]{1, 27, 31, 7});
					break;
				case 2:
					appendLoadSteps(new short[]{2, 4, 5, 6, 8, 9});
					break;
				case 3:
					appendLoadSteps(new short[]{2});
					break;
				case 4:
					appendLoadSteps(new short[]{2});
					break;
				case 5:
					appendLoadSteps(new short[]{2, 8, 9, 5});
					break;
				case 6:
					appendLoadSteps(new short[]{10, 13, 35, 18, 16, 17, 15});
					break;
				case 7:
					appendLoadSteps(new short[]{12, 13, 35, 20, 21, 22});
					break;
				case 8:
					appendLoadSteps(new short[]{11, 13, 35, 23, 24, 25, 26});
					break;
				case 9:
					appendLoadSteps(new short[]{28, 33});
					break;
				case 11:
					appendLoadSteps(new short[]{30, 2});
					break;
				case 12:
					appendLoadSteps(new short[]{2, 3, 33});
					break;
				case 13:
					appendLoadSteps(new short[]{2, 4, 5, 8, 9, 34});
					break;
				case 14:
					appendLoadSteps(new short[]{2, 4, 5, 8, 9, 32, 34});
					break;
				case 15:
				case 16:
					appendLoadSteps(new short[]{2, 4, 5, 8, 9, 14});
					break;
				case 17:
					appendLoadSteps(new short[]{2, 4, 5, 8, 9, 36});
			}

			// Leaving stages 6 to 8, or leaving stage 15 while isLastLevel is false, also appends
			// 14. For example, going from 6 to 2 queues {2,4,5,6,8,9,14}. Stage 10 and unlisted
			// stages add no codes of their own.
			switch (previous) {
				case 6:
				case 7:
				case 8:
					appendLoadSteps(new short[]{14});
					break;
				case 15:
					if (!isLastLevel()) {
						appendLoadSteps(new short[]{14});
					}
			}

			currentStage = stage;
		}

	}

	private void updateKeyState(int keyCode, int flags) {
		int keyIndex;
		// Character codes '0' to '9' map to slots 0 to 9. The listed negative codes, '*' and '#'
		// map to slots 10 to 22, and every other code is ignored.
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			keyIndex = keyCode - Canvas.KEY_NUM0;
		} else {
			switch (keyCode) {
				case -11:
					keyIndex = 20;
					break;
				case -8:
					keyIndex = 19;
					break;
				case -7:
					keyIndex = 22;
					break;
				case -6:
					keyIndex = 21;
					break;
				case -4:
					keyIndex = 18;
					break;
				case -3:
					keyIndex = 17;
					break;
				case -2:
					keyIndex = 16;
					break;
				case -1:
					keyIndex = 15;
					break;
				case Canvas.KEY_POUND:
					keyIndex = 11;
					break;
				case Canvas.KEY_STAR:
					keyIndex = 10;
					break;
				case -5:
					keyIndex = 14;
					break;
				default:
					keyIndex = -1;
			}
		}

		synchronized (keyLock) {
			if (keyIndex != -1) {
				// A flag value of 1 resets the slot to exactly 1. Any other value is ORed in only
				// when the slot is already non-zero, so such values never start a slot on their
				// own.
				if (flags != 1) {
					if (keyStates[keyIndex] != 0) {
						keyStates[keyIndex] = (byte) (keyStates[keyIndex] | flags);
					}
				} else {
					keyStates[keyIndex] = (byte) flags;
				}
			}

		}
	}

	/**
	 * Sets bit 1 in each non-zero slot among the 23 slots that updateKeyState can write.
	 */
	public final void releaseKeys() {
		for (int i = 0; i < 23; ++i) {
			if (keyStates[i] != 0) {
				keyStates[i] = (byte) (keyStates[i] | 2);
			}
		}

	}

	/**
	 * Fills itemOrder with consecutive values starting at cardPhase. For example, 10 rows,
	 * customerIndex 8 and cardPhase 3 give {3,4,5,6,7} and itemCount 5. A negative size throws
	 * NegativeArraySizeException.
	 */
	public final void fillItemOrder() {
		int size = Math.min(
				itemTiles.rows, customerIndex) - cardPhase;
		itemOrder = new byte[size];

		for (int i = 0; i < itemOrder.length; ++i) {
			itemOrder[i] = (byte) (i + cardPhase);
		}

		itemCount = itemOrder.length;
	}

	public final void clearUseCounts() {
		// Only the first levelCount slots are cleared; any later slots keep their data.
		for (int i = 0; i < levelCount; ++i) {
			levelUseCounts[i] = null;
		}

	}

	public final void clearOverlays() {
		if (animData != null) {
			for (int i = 0; i < animData.length; ++i) {
				animData[i] = null;
			}
		}

	}

	public final void reset() {
		partSetupPending = true;
		int i = 0;

		for (; i < levelItemOrders.length; ++i) {
			levelItemOrders[i] = null;
		}

		// Setting every count to -1 makes getPageCount return 0 until real counts are stored.
		for (i = 0; i < levelItemsLeft.length; ++i) {
			levelItemsLeft[i] = -1;
		}

		levelSlot = -1;
		hintRequested = false;
		hintsLeft = 0;
		hintsTaken = 0;
		missedTaps = 0;
		partNumber = 0;
	}

	/**
	 * Clears references to images, fonts and text so they can be reclaimed, but empties arrays in
	 * place rather than replacing them. It also sets currentStage to -1, so the next setStage
	 * treats any stage as a change, empties the command queue, and then asks for garbage
	 * collection.
	 */
	public final void releaseResources() {
		splashImage = null;
		int i;
		if (levelImages != null) {
			for (i = 0; i < levelImages.length; ++i) {
				levelImages[i] = null;
			}
		}

		checkBoxImage = null;
		arrowLeftImage = null;
		popupImage = null;
		rightSoftIcon = null;
		spotClockImage = null;
		barImage = null;
		scoreText = null;
		countText = null;
		clockText = null;
		if (digitImages != null) {
			for (i = 0; i < digitImages.length; ++i) {
				digitImages[i] = null;
			}
		}

		noteIcons = null;
		noteLines = null;
		noteTime = 2000;
		tipFont = null;
		listFont = null;
		itemTiles = null;
		itemNames = null;
		pointerStyle = 0;
		hintImage = null;
		hintArrowRight = null;
		hintArrowLeft = null;
		spotCols = null;
		spotRows = null;
		spotMasks = null;
		checkSprite = null;
		pointerStyle = 0;
		levelPicture = null;
		pointerStyle = 0;
		tiles = null;
		layers = null;
		mapSprite = null;
		layerTiles = null;
		menuTexts = null;
		currentStage = -1;
		loadSteps = null;
		loadStep = 0;
		System.gc();
	}

    /*
     * Game screen on a Nokia full-screen canvas that moves a cursor over a map described by the
     * static mapSprite sprite, scrolls the view after it, and builds the text shown in its boxes.
     * applyMotion turns held directions into accelerating fixed-point motion, and setPosition
     * clamps the cursor and scrolls the view origin so the cursor stays away from the view edges.
     * pickItems picks distinct entries weighted toward the least used ones, and layoutList
     * wraps their names into at most two rows. buildMap must run before any method that reads
     * mapSprite, and resetGame restores the per-game state.
     */
    /*
     * Runs on a worker thread through Runnable as well as on the UI thread, so the flags read by both
     * are volatile. Static fields such as mapSprite and the offsets are shared by every instance.
     */

    /**
     * Flattens the wrapped lines of every topic into menuLines and records how many lines each
     * topic took in entryLineCounts. entryLineCounts must hold at least entryCount entries.
     */
    final void buildMenuLines()
    {
        customerState = 0;
        menuLines = new String[5];
        for (int i = 0; i < entryCount; i++) {
            String[] lines = wrapEntry(i);
            entryLineCounts[i] = lines.length;
            for (int k = 0; k < entryLineCounts[i]; k++) {
                // grow the label list in steps of five
                if (customerState >= menuLines.length) {
                    // The array grows by five slots whenever it is full and the filled entries are
                    // copied across. Example: the sixth line grows the array from 5 to 10 slots.
                    String[] grown = new String[menuLines.length + 5];
                    for (int number = 0; number < customerState; number++)
                        grown[number] = menuLines[number];
                    menuLines = grown;
                }
                menuLines[customerState] = lines[k];
                customerState++;
            }
        }
    }

    public final void applyMotion(int step) {
        int oldX = this.pointerX;
        int oldY = this.pointerY;
        // accelerate horizontally while a direction is held, up to +/-7000
        if (!isRightPressed()) {
            if (isLeftPressed()) {
                if (totalScore > 0) {
                    totalScore = 0;
                }
                // While a direction is held, the velocity is added to the accumulator both before
                // and after the 1000 step.
                highScore += totalScore * 100;
                totalScore -= 1000;
                if (totalScore <= -7000) {
                    totalScore = -7000;
                }
            } else {
                // With neither direction held the velocity drops straight to 0, so the addition
                // after the branch adds nothing.
                totalScore = 0;
            }
        } else {
            if (totalScore < 0) {
                totalScore = 0;
            }
            highScore += totalScore * 100;
            totalScore += 1000;
            if (totalScore >= 7000) {
                totalScore = 7000;
            }
        }
        highScore += totalScore * 100;
        // same for the vertical axis: down moves to larger y
        if (!isDownPressed()) {
            if (isUpPressed()) {
                if (velocityY > 0) {
                    velocityY = 0;
                }
                remainderY += velocityY * 100;
                velocityY -= 1000;
                if (velocityY <= -7000) {
                    velocityY = -7000;
                }
            } else {
                velocityY = 0;
            }
        } else {
            if (velocityY < 0) {
                velocityY = 0;
            }
            remainderY += velocityY * 100;
            velocityY += 1000;
            if (velocityY >= 7000) {
                velocityY = 7000;
            }
        }
        remainderY += velocityY * 100;
        // mapSprite.frameHeight must lie between 1 and 2000000, or the divisor or the division
        // below by it is zero.
        int divisor = 2000000 / mapSprite.frameHeight;
        this.pointerX += highScore / divisor;
        // Java's % keeps the sign, so motion to the left or up keeps a negative remainder.
        // Sub-pixel motion therefore carries over in both directions.
        highScore %= divisor;
        this.pointerY += remainderY / divisor;
        remainderY %= divisor;
        if (oldX != this.pointerX || oldY != this.pointerY) {
            // Repaints only the area around the old cursor position, and only when it moved by at
            // least one whole pixel.
            invalidateAround(this, oldX, oldY);
        }

        this.setPosition(this.pointerX, this.pointerY);
    }

    /**
     * Clamps the cursor to x in [customerIndex, rows - customerTimer - 1] and y in [slotWidth, pixelHeight -
     * areaHeight - 1]. It then moves the view origin and passes it to setViewOrigin. The locals
     * originX and originY hold the new view origin (viewX, viewY), and the vertical origin is read
     * from viewY, not from the field viewTop.
     */
    private void setPosition(int x,int y){
        this.pointerX = x;
        this.pointerY = y;
        if (this.pointerX < customerIndex) {
            this.pointerX = customerIndex;
        }
        if (this.pointerY < slotWidth) {
            this.pointerY = slotWidth;
        }
        if (this.pointerX >= mapSprite.rows - customerTimer) {
            this.pointerX = mapSprite.rows - customerTimer - 1;
        }
        if (this.pointerY >= mapSprite.pixelHeight - areaHeight) {
            this.pointerY = mapSprite.pixelHeight - areaHeight - 1;
        }
        int originX = this.viewX;
        int originY = this.viewY;
        final int edgeX = getMapWidth() / 8;
        final int edgeY = getMapHeight() / 8;
        // When the cursor comes within an eighth of the view of an edge, the view jumps by the
        // view size minus half of it. Example: with getMapWidth() 128 the margin is 16 and the
        // jump is 128 - 64 = 64 pixels.
        if (this.pointerX - this.viewX < edgeX) {
            originX -= getMapWidth() - (edgeX << 2);
        }
        if (this.pointerX - this.viewX > getMapWidth() - edgeX) {
            originX += getMapWidth() - (edgeX << 2);
        }
        // The vertical axis does the same, using getMapHeight() as the view height.
        if (this.pointerY - this.viewY < edgeY) {
            originY -= getMapHeight() - (edgeY << 2);
        }
        if (this.pointerY - this.viewY > getMapHeight() - edgeY) {
            originY += getMapHeight() - (edgeY << 2);
        }
        // A map wider than the view keeps the origin in [0, rows - getMapWidth()]. A narrower
        // map is centred with a negative origin instead.
        if (mapSprite.rows >= getMapWidth()) {
            if (originX < 0) {
                originX = 0;
            }
            if (originX >= mapSprite.rows - getMapWidth()) {
                originX = mapSprite.rows - getMapWidth();
            }
        }
        else {
            // The minus binds tighter than >>, so this is half the spare width, negated. Example:
            // view 128 and map 100 give -14.
            originX = -(getMapWidth() - mapSprite.rows >> 1);
        }
        if (mapSprite.pixelHeight >= getMapHeight()) {
            if (originY < 0) {
                originY = 0;
            }
            if (originY >= mapSprite.pixelHeight - getMapHeight()) {
                originY = mapSprite.pixelHeight - getMapHeight();
            }
        }
        else {
            originY = -(getMapHeight() - mapSprite.pixelHeight >> 1);
        }
        setViewOrigin(originX, originY);
    }

    /**
     * Fills itemCount distinct cells with entry numbers offset by cardPhase, favouring the entries
     * used least so far. useCounts holds each entry's use count and is cached per levelSlot. Each
     * count is raised when its entry is picked.
     */
    public final void pickItems(){
        Random rand = new Random(System.currentTimeMillis());
        //Set cell values to -1 to mean empty
        for(int p = 0; p< itemCount; p++){
            itemOrder[p] = -1;
        }
        itemCount=getItemTarget();
        useCounts=levelUseCounts[levelSlot];
        boolean allTheSame = true;
        // With no cached counts every entry starts at 0, sized to itemOrder.
        if(useCounts==null){
            useCounts=new byte[itemOrder.length];
            for(int p = 0; p< useCounts.length; p++){
                useCounts[p] = 0;
            }
        }
        int max = useCounts[0];
        int[] weights=new int[useCounts.length];

        for(int runner = 0; runner< useCounts.length; runner++){
            if (max != useCounts[runner]) {
                allTheSame = false;
            }
            if (max < useCounts[runner]) {
                max = useCounts[runner];
            }
        }

        // When every count is equal, max is raised by one so that every entry gets weight 1
        // instead of 0.
        if (allTheSame) {
            max++;
        }
        // weight of each entry: how far it lags behind the most used one
        int sum=0,laggingCount=0;
        for(int runner = 0; runner< useCounts.length; runner++){
            weights[runner]=max-useCounts[runner];
            sum+=weights[runner];
            if (weights[runner] != 0) {
                laggingCount++;
            }
        }
        int filled = 0;
        // If all lagging entries fit in the cells, each is placed outright and its count is
        // raised. Every weight then gains 1 so that the leading entries can still be drawn for any
        // cells left over. Example: weights {0,2,1} with 3 cells place entries 1 and 2, then the
        // weights become {1,3,2} with sum 6.
        if(laggingCount<=itemCount){
            for(int runner=0;runner<useCounts.length;runner++){
                if(weights[runner] != 0){
                    itemOrder[filled]=(byte)(cardPhase+runner);
                    useCounts[runner]++;
                    filled++;
                }
            }
            for(int runner = 0; runner< useCounts.length; runner++){
                weights[runner]++;
                sum+=weights[runner];
            }
        }

        // fill the remaining cells with weighted random entries not yet chosen
        while(filled< itemCount){
            boolean redraw=true;
            int runner=0;
            while(redraw){
                int draw;
                int cell;
                int total;
                // Draws a number in [1, sum-1]. The >>>1 clears the sign bit so the result is
                // never negative. sum must exceed 1.
                draw= (rand.nextInt()>>>1) % (sum-1)+1;
                redraw = false;
                runner=0;
                total = weights[0];
                // Walks the running total of weights until it reaches the drawn number, so entries
                // with weight 0 are never chosen. The walk stops at the last entry at most.
                while(total<draw){
                    if (runner==useCounts.length-1){
                        break;
                    }
                    runner++;
                    total+=weights[runner];
                }
                // A draw matching a cell already filled is rejected and drawn again. itemCount
                // must not exceed the number of entries with nonzero weight, or no distinct pick
                // remains.
                for(cell = 0; cell< itemCount; cell++){
                    if(itemOrder[cell]==runner+cardPhase){
                        redraw=true;
                    }
                }
            }
            itemOrder[filled]=(byte)(cardPhase+runner);
            useCounts[runner]++;
            filled++;
        }
        // When the counts came from the cache they were raised in place. Storing them back matters
        // when a fresh array was made above, and is skipped when levelSlot is -1.
        if(levelSlot!=-1){
            levelUseCounts[levelSlot]=null;
            levelUseCounts[levelSlot]=useCounts;
        }
    }

    /**
     * Runs updateTimerText first, so the value returned is whatever timerText holds after that
     * call.
     */
    public static String getTimerText()
    {
        updateTimerText();
        return timerText;
    }

    /**
     * Same as the four-argument form with null as the last argument.
     */
    public final void addEntry(String text, String[] options, int answer) {
        addEntry(text, options, answer, null);
    }

    /**
     * Drops the old sprite and asks for a collection before the new one is built, so both need not
     * be held in memory at once. Must run before anything that reads mapSprite.
     */
    public final void buildMap(int top,int height)
    {
        mapSprite = null;
        System.gc();
        this.viewTop = top;
        mapSprite = new Sprite(this.tiles, this.layers, this.layerTiles, height);
    }

    /**
     * Keeps maxCommandLength at the length of the longest command added so far.
     */
    public final void addCommand(String code){
        commands.addElement(code);
        maxCommandLength = Math.max(code.length(), maxCommandLength);
    }

    /**
     * Joins the names of the chosen cells with ", " and wraps the text after each name is added. A
     * separator text follows every name but the last. The last layout that fits in two rows is
     * kept in listLines, with the index of its final name in lastListedItem. Returns true if any
     * step ran past two rows.
     */
    public boolean layoutList(){
        String separator = sharedTexts[26];
        StringBuffer text = new StringBuffer();
        char lines[][];
        lastListedItem =0;
        boolean tooLong = false;
        for (int i=0;i< itemCount;i++) {
            if (i!=0)
                text.append(", ");
            // itemOrder holds entry numbers already offset by cardPhase, so itemNames is indexed
            // by those offset values.
            text.append(itemNames[itemOrder[i]]);
            String str = i != itemCount - 1 ? separator : "";
            lines = wrapChars(listFont, (text.toString() + str).toCharArray(), listWidth, null);
            // keep the last layout that still fits in two lines
            if (lines.length>2) {
                tooLong = true;
            } else {
                listLines = lines;
                lastListedItem = i;
            }
            countChars = Integer.toString(getPageCount()).toCharArray();
        }
        // With no cells, an empty layout is still made so that listLines and countChars are never
        // left from an earlier call.
        if (itemCount==0) {
            listLines = wrapChars(listFont, "".toCharArray(), listWidth, null);
            countChars = Integer.toString(getPageCount()).toCharArray();
        }
        headerDirty=true;
        return tooLong;
    }

    /**
     * Leaves the graphics colour set to color for later drawing.
     */
    public static void fillRect(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Asks for a repaint of a box around (x, y), with half sizes frameHeight / marginX and
     * frameHeight / marginY plus one pixel of margin. Example: frameHeight 24 and a divisor
     * of 4 give a half width of 6, so x = 50 repaints columns 43 to 58.
     */
    public static void invalidateAround(GameCanvas canvas, int x, int y) {
        int frameHeight = mapSprite.frameHeight;
        int halfWidth = frameHeight / marginX;
        int halfHeight = frameHeight / marginY;
        canvas.invalidateMapRegion(x - halfWidth - 1, y - halfHeight - 1, x + halfWidth + 2, y + halfHeight + 2);
    }

    /**
     * The clip starts at column 0 and row y and is a full screen in size, so it runs past the
     * bottom edge whenever y is above 0.
     */
    public static void applyClip(Graphics graphics, int y) {
        graphics.setClip(0, y, mapSprite.cols, mapSprite.frameWidth);
    }

    /**
     * Column 0 of each levelConfig row is kept apart (resetGame reads levelConfig[0][0]), so
     * entry index is at index + 1. levelIndex must be 0 or more, and resetGame sets it to -1.
     */
    public final String getLevelLabel(int index){
        int textIndex = levelConfig[this.levelIndex][index + 1];
        return this.menuTexts[textIndex];
    }

    public final String[] getLevelDetails(int index){
        // Builds three labelled lines: counts[index], getTimeLeft() formatted as time, and the
        // page count.
        return new String[] { String.valueOf(menuTexts[37]) + " " + Integer.toString(this.levelItemsLeft[index]), String.valueOf(menuTexts[38]) + " " + formatTime(getTimeLeft()), String.valueOf(menuTexts[39]) + " " + Integer.toString(this.getPageCount()) };
    }

    public final void paintClipped(Graphics graphics){
        applyClip(graphics, this.viewTop);
    }

    public final String[] loadLines(String prefix){
        return loadStrings(prefix, this.getLanguageCode());
    }

    /**
     * Puts the cursor at the centre of the map and the view origin so the map centre sits in the
     * middle of the view. Example: rows 200 and view 128 give x 100 and a view origin of 36. The
     * accumulators are cleared so no old sub-pixel motion carries over.
     */
    public final void resetViewport()
    {
        int centerX,centerY;
        centerX = mapSprite.rows >> 1;
        centerY = mapSprite.pixelHeight >> 1;
        setViewOrigin(centerX - (getMapWidth() >> 1), centerY - (getMapHeight() >> 1));
        this.highScore = this.remainderY = 0;
        this.setPosition(centerX, centerY);
    }

    /**
     * Records how far finishCursorMove moves cardCursorX and cardCursorY, divided by moveSteps into
     * steps per tick. It then puts the old values back so the change can be played out step by
     * step. Example: 10 to 40 with moveSteps 6 gives 5 per tick, and truncation drops any
     * remainder. moveSteps must not be 0.
     */
    private void startCursorMove()
    {
        int    oldX, oldY;

        oldX = cardCursorX;
        oldY = cardCursorY;
        // Put the cursor on its new cell
        finishCursorMove();
        this.moveStepX = (cardCursorX - oldX) / moveSteps;
        this.moveStepY = (cardCursorY - oldY) / moveSteps;
        cardCursorX = oldX;
        cardCursorY = oldY;
        this.moveTick = 0;
        this.cursorMoving = true;
    }

    /**
     * Raises both change flags before updateTimerText runs.
     */
    public static void setTimerTarget(int target) {
        timerTarget = target;
        timerRunning = true;
        timerCatchingUp = true;
        updateTimerText();
    }

    /**
     * Called by the platform when the canvas leaves the screen.
     */
    public final void hideNotify()
    {
        requestPause();
    }

    /**
     * Called by the platform when the canvas is shown again.
     */
    public final void showNotify()
    {
        resume();
    }

    GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13,
            boolean flag14, boolean flag15, boolean flag16, boolean flag17) {}

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * Allocates the two 7-entry slot tables before resetHighScores runs.
     */
    public GameCanvas(boolean flag0) {
        this(false, false, false, false);
        highScores = new int[2][7];
        highScoreNames = new String[2][7];
        resetHighScores();
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29, boolean flag30,
            boolean flag31, boolean flag32, boolean flag33) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29, boolean flag30,
            boolean flag31) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        // The loading bar's step total starts at 1, so the bar can be drawn before any step runs.
        effectType = 1;
        missBlink = 2;
        perfectDay = true;
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false);
        // pendingCommand -1 means no command is chosen. commands, lock and debugLines are built
        // before initBuffers and the two default commands, and running is set last.
        pendingCommand = -1;
        maxCommandLength = 0;
        commands = new Vector<>();
        lock = new Object();
        debugLines = new char[3][];
        initBuffers();
        addCommand("#7377");
        addCommand("#2006");
        running = true;
    }

    protected GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false);
        pauseStartTime = -1;
        pauseState = 0;
        new Object();
    }

    public GameCanvas(boolean flag0, boolean flag1) {
        this(false);
        highScoreTable = 0;
        scoresBackState = 0;
    }

    /**
     * customerY and patience are exclusive, so the fill is customerY - boxLeft wide.
     */
    private void fillBox(Graphics g,int color){
        fillRect(g, boxLeft, servedCount, customerY - boxLeft, patience - servedCount, color);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26, boolean flag27) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * Builds a new array on every call, so callers may change it without affecting each other.
     */
    public static int[] getAwardTextIds() {
        return new int[]{56, 58, 60, 62, 66, 84, 68, 80, 86};
    }

    /**
     * Types 0 and 1 both give a new Sprite(72). Any other type gives null.
     */
    public static Sprite createFont(int type) {
        switch (type) {
            case 0:
                return new Sprite(72);
            case 1:
                return new Sprite(72);
            default:
                return null;
        }
    }

    /**
     * Unlike setTimerTarget, the flag is raised after updateTimerText, so timerRunning is true on
     * return whatever updateTimerText does. timerCatchingUp is left unchanged.
     */
    public static void setTimerValue(int value) {
        timerValue = value;
        updateTimerText();
        timerRunning = true;
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10) {
        this(false, false, false, false, false, false);
    }

    public final void paintLayer(Graphics graphics) {
        drawMapBorders(graphics, viewTop, 0);
    }

    /**
     * levelIndex -1 leaves no level chosen, so getLevelLabel must not run until it is set.
     */
    public final void resetGame() {
        levelIndex = -1;
        retryResult = 0;
        slotIndex = 0;
        scriptState = levelConfig[0][0];
        timerText = null;
        // Save slots (3 of 25 bytes) are made only the first time and are kept across resets; the
        // board is dealt into them.
        if (cards == null) {
            cards = new byte[3][25];
            repeatCount = 0;
        }
        resetCards();
        resetRoundState();
        tipBoxHeight = 0;
        resetClock();
        resetSpots();
        itemsFound = 0;
        resetPartScores();
        keptCards = null;
        // keptCards was set to null just above, so three fresh -1 entries, meaning empty, are
        // made on every reset.
        if (keptCards == null) {
            keptCards = new byte[3];
            for (int i = 0; i < 3; i++) {
                keptCards[i] = -1;
            }
        }
        int i = 0;
        resetAwardCounts();
        // tipsPending must already be allocated. Every option is turned on again.
        for (; i < tipsPending.length; i++) {
            tipsPending[i] = true;
        }
        tipIndex = -1;
        arrowFrame = -1;
        levelCount = 0;
        optionIndex = 0;
        soundCache = new Hashtable<>();
        barX = 0;
        retries = 0;
    }

    /**
     * Touch input is ignored: the three pointer callbacks do nothing.
     */
    public void pointerReleased(int x, int y) {}

    public void pointerPressed(int x, int y) {}

    public void pointerDragged(int x, int y) {}

    /**
     * Held keys produce no repeated actions on this screen.
     */
    public final void keyRepeated(int keyCode) {}

    protected GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11) {
        this(false, false, false, false, false, false, false, false, false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this(false, false, false, false, false, false, false, false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    /*
     * Full-screen canvas that builds and draws menu pages. Each page is made in a fixed order:
     * setPage first replaces the 16-slot item arrays and resets per-page counters, then addEntry
     * calls fill the page, then selectItem picks the starting entry. buildPage maps a page id to
     * its title, footer labels, items and starting selection. Many item ids pack a value into the
     * high 16 bits and an action code into the low bits, for example 1 << 16 | 4. buildStatusLines
     * produces the result lines that the summary pages list, and drawCursor paints the pointer
     * square and, with showCoordinates set, a coordinate readout.
     */

    /**
     * All 29 flags are ignored: construction goes to the 26-flag constructor with every flag
     * false, and then the cursor and redraw state is cleared.
     */
    public GameCanvas(boolean p1, boolean p2, boolean p3, boolean p4, boolean p5, boolean p6, boolean p7, boolean p8, boolean p9,
            boolean p10, boolean p11, boolean p12, boolean p13, boolean p14, boolean p15, boolean p16, boolean p17,
            boolean p18, boolean p19, boolean p20, boolean p21, boolean p22, boolean p23, boolean p24, boolean p25,
            boolean p26, boolean p27, boolean p28, boolean p29) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false);
        this.clockTime = 0;
        this.dayCount = 0;
        this.hintArrived = false;
    }

    /**
     * Call after changing timerValue, because timerText is not updated on its own.
     */
    private static void updateTimerText() {
        timerText = formatTime(timerValue);
    }

    /**
     * Starts a new page. item2 becomes both pageLeftLabel and leftSoftLabel, item3 the bottom text,
     * and dialogId is kept in pressedKey. flags goes to pageFlags, and type goes to
     * pageType. Passing null for item1 keeps the earlier titleLines instead of clearing it.
     */
    public final void setPage(String item1, String item2, String item3, int dialogId, int flags, int type, boolean autoPlay) {
        if (item1 != null) {
            // The title is wrapped to 115 pixels with titleFont's metrics, so titleFont
            // must be set before the first titled page.
            this.titleLines = this.wrapLines(this.titleFont, item1, null, 115);
        }
        this.pageLeftLabel = item2;
        this.leftSoftIcon = this.okKeyImage;
        this.rightSoftIcon = this.cancelKeyImage;
        this.leftSoftLabel = item2;
        this.rightSoftLabel = item3;
        // Each page gets fresh storage for at most 16 items, and entryCount starts again at 0, so
        // nothing from the last page carries over.
        this.entryCount = 0;
        this.entryTexts = new String[16];
        this.entryDetails = new String[16][];
        this.entryIds = new int[16];
        this.entryLineCounts = new int[16];
        this.entryIcons = new Image[16];
        this.entryMarks = new Image[16];
        this.entryEnabled = new boolean[16];
        this.hasChoices = false;
        this.pageFlags = flags;
        this.selectedLine = 0;
        // A value of -1 marks "not set" for the timestamp and for the current hint.
        this.pageDeadline = -1;
        this.choiceMade = false;
        this.charCommitTime = 0L;
        this.popupX = -1;
        this.queueHead = 0;
        // Bit value 4 of flags chooses keyLetters over altKeyLetters for the item labels. For
        // example flags 4 or 5 pick keyLetters, and 1 or 2 pick altKeyLetters.
        if ((this.pageFlags & 4) != 0) {
            this.activeKeyLetters = this.keyLetters;
        } else {
            this.activeKeyLetters = this.altKeyLetters;
        }
        this.pressedKey = dialogId;
        this.pageType = type;
        // Both branches make the same setFonts call, so every page type gets the same
        // fonts.
        switch (this.pageType) {
            case 3:
                this.setFonts(this.headerFont, this.mainFont);
                break;
            default:
                this.setFonts(this.headerFont, this.mainFont);
        }
        // textFont must be non-null here, because its font height is read for every page.
        this.rowHeight = this.textFont.getFontHeight();
        this.fireSelects = autoPlay;
    }

    /**
     * Builds the page for menuId. Each case sets up the page, adds its items and chooses the
     * starting selection. An id with no case does nothing and leaves the current page as it is.
     */
    public final void buildPage(int menuId) {
        switch (menuId) {
            case 2:
                this.setPage(this.menuTexts[18], this.sharedTexts[14], null, 28, 1, 1, true);
                this.addEntry(this.sharedTexts[8], null, 112);
                this.addEntry(this.sharedTexts[9], null, 111);
                // The item ids 112 and 111 are passed to selectItem, so the starting entry follows
                // musicOn.
                if (this.musicOn) {
                    this.selectItem(112);
                } else {
                    this.selectItem(111);
                }
                return;
            case 3:
                this.setPage(this.menuTexts[25], this.sharedTexts[14], null, 8, 1, 1, true);
                // The extra item is added only when hasLevel() holds, and its action id comes
                // from stepForward(). Without it, the entry under menuTexts[15] gets id 68 instead
                // of 26.
                if (this.hasLevel()) {
                    this.addEntry(this.menuTexts[14], null, this.stepForward());
                    this.addEntry(this.menuTexts[15], null, 26);
                } else {
                    this.addEntry(this.menuTexts[15], null, 68);
                }
                this.addEntry(this.menuTexts[91], null, 75);
                this.addEntry(this.menuTexts[17], null, 4);
                // scoresBackState is set before the item with id 100 is added, because page 100
                // later passes scoresBackState to setPage as its dialog id.
                this.scoresBackState = 3;
                this.addEntry(this.menuTexts[23], null, 100);
                this.addEntry(this.sharedTexts[17], null, 6);
                this.addEntry(this.sharedTexts[12], null, 8);
                this.selectItem(0);
                return;
            case 4:
                this.setPage(this.menuTexts[17], this.sharedTexts[14], this.sharedTexts[11], 3, 1, 1, true);
                if (this.musicOn) {
                    // The id is 65540, which is 4 in the low half and 1 in the high half. The
                    // label shows the current musicOn state.
                    this.addEntry(this.sharedTexts[19], null, 1 << 16 | 4);
                } else {
                    this.addEntry(this.sharedTexts[20], null, 1 << 16 | 4);
                }
                // The id is 2 << 16 | 0x71, which is 131185.
                this.addEntry(this.sharedTexts[23], null, 2 << 16 | 0x71);
                if (this.hasLanguageChoice()) {
                    this.addEntry(this.menuTexts[24], null, 5);
                }
                // Unlike the other pages, this one passes -1 to selectItem rather than 0 or an
                // item id.
                this.selectItem(-1);
                return;
            case 5:
                this.showChoices(4, this.sharedTexts[11]);
                return;
            case 6:
                this.setPage(this.sharedTexts[17], this.sharedTexts[14], this.sharedTexts[11], this.optionsBackState, 1, 1, true);
                this.addEntry(this.menuTexts[0], null, 70);
                this.addEntry(this.menuTexts[8], null, 71);
                this.addEntry(this.menuTexts[2], null, 72);
                this.addEntry(this.menuTexts[4], null, 73);
                this.addEntry(this.menuTexts[91], null, 77);
                if (this.optionsBackState == 3) {
                    this.addEntry(this.menuTexts[12], null, 7);
                }
                this.selectItem(0);
                return;
            case 7: {
                String[] appInfo;
                appInfo = new String[3];
                // About page. Its single item carries the standard JAD attributes MIDlet-Name,
                // MIDlet-Version and MIDlet-Vendor as detail lines. getAppProperty gives null for
                // an attribute that is not present.
                this.setPage(this.menuTexts[12], null, this.sharedTexts[11], 6, 2, 8, true);
                appInfo[0] = DDW2.instance.getAppProperty("MIDlet-Name");
                appInfo[1] = DDW2.instance.getAppProperty("MIDlet-Version");
                appInfo[2] = DDW2.instance.getAppProperty("MIDlet-Vendor");
                this.addEntry(this.menuTexts[13], appInfo, 6);
                this.selectItem(0);
                return;
            }
            case 8:
                this.setPage(this.sharedTexts[12], this.sharedTexts[8], this.sharedTexts[9], 3, 2, 1, false);
                this.addEntry(this.menuTexts[28], null, 20);
                this.selectItem(0);
                return;
            case 9: {
                // High-score page with seven rows, taken from row highScoreTable - 1 of
                // highScoreNames and highScores, so highScoreTable must be at least 1.
                this.setPage(this.menuTexts[23], null, this.sharedTexts[11], 100, 2, 8, true);
                int rank = 0;
                while (rank < 7) {
                    Sprite font = this.mainFont;
                    String prefix = new StringBuffer().append("").append(rank + 1).append(". ").toString();
                    String item = this.highScoreNames[this.highScoreTable - 1][rank];
                    String time = new StringBuffer().append(" ").append(formatTime(this.highScores[this.highScoreTable - 1][rank])).toString();
                    int len = item.length();
                    String str;
                    int lines;
                    // shorten the name until the whole entry fits on one line
                    do {
                        String head = new StringBuffer().append(prefix).append(item.substring(0, len)).toString();
                        if (len < item.length()) {
                            head = new StringBuffer().append(head).append("...").toString();
                        }
                        len--;
                        str = new StringBuffer().append(head).append(time).toString();
                        // The line counts only if it wraps into a single row 128 pixels wide.
                        lines = this.wrapChars(font, str.toCharArray(), 128, null).length;
                    } while (len > 1 && lines > 1);
                    // If even the shortest name still wraps, the row shows only the rank and the
                    // time.
                    if (lines > 1) {
                        str = new StringBuffer().append(prefix).append(time).toString();
                    }
                    rank++;
                    this.addEntry(str, null, 3);
                }
                this.selectItem(0);
                return;
            }
            case 12:
                // stepForward() is called several times on this page. Its result is used for the
                // dialog id, for the first item's id, and twice in the check against 13 that gates
                // the extra items.
                this.setPage(this.sharedTexts[5], this.sharedTexts[14], this.sharedTexts[11], this.stepForward(), 1, 5, true);
                this.addEntry(this.sharedTexts[1], null, this.stepForward());
                if (this.stepForward() == 13) {
                    // The item for the left count is added only when left is positive, and the
                    // count is added to its label.
                    if (this.hintsLeft > 0) {
                        this.addEntry(new StringBuffer().append(this.sharedTexts[22]).append(" ").append(this.hintsLeft).toString(), null, 84);
                    }
                }
                if (this.stepForward() == 13) {
                    this.addEntry(this.sharedTexts[2], null, 17);
                }
                if (this.musicOn) {
                    // The id is 65548, which is 0xc in the low half and 1 in the high half.
                    this.addEntry(this.sharedTexts[19], null, 1 << 16 | 0xc);
                } else {
                    this.addEntry(this.sharedTexts[20], null, 1 << 16 | 0xc);
                }
                this.addEntry(this.sharedTexts[17], null, 6);
                this.addEntry(this.sharedTexts[3], null, 69);
                this.selectItem(0);
                return;
            case 17:
                // Level-list page. Levels that have a nonzero count get the selectable id c + 89.
                // Levels with a zero count get id 0, a checkbox mark, and b1 = false.
                this.setPage(new StringBuffer().append(this.menuTexts[33]).append(" ").append(this.partNumber).toString(), this.sharedTexts[14], this.sharedTexts[11], 3, 16, 7, true);
                // A nonzero count for level 0 lists the levels in ascending order. Otherwise the
                // same items are added in descending order, starting from getPartLevels() - 1.
                if (this.levelItemsLeft[0] != 0) {
                    for (int level = 0; level < this.getPartLevels(); level++) {
                        boolean open = this.levelItemsLeft[level] != 0;
                        String[] details = this.getLevelDetails(level);
                        String label = this.getLevelLabel(level);
                        this.addFlaggedOption(label, details, open, open ? level + 89 : 0, this.levelImages[level], !open ? this.checkBoxImage : null);
                    }
                } else {
                    int level = this.getPartLevels() - 1;
                    while (level >= 0) {
                        boolean open = this.levelItemsLeft[level] != 0;
                        String[] details = this.getLevelDetails(level);
                        String label = this.getLevelLabel(level);
                        Image image = this.levelImages[level];
                        Image mark = !open ? this.checkBoxImage : null;
                        int id = open ? level + 89 : 0;
                        level--;
                        this.addFlaggedOption(label, details, open, id, image, mark);
                    }
                }
                this.selectItem(0);
                return;
            case 18:
            case 91: {
                // Summary page. The left label comes first, then an empty item as a spacer, then
                // each line from buildStatusLines, all with id 80. statusLines must not be null
                // here, because statusLines.length is read.
                this.setPage(this.getRightLabel(), this.sharedTexts[10], this.sharedTexts[16], 3, 2, 9, true);
                String[] statusLines = this.buildStatusLines();
                this.addEntry(this.getLeftLabel(), null, 80);
                this.addEntry("", null, 80);

                int line;
                for (line = 0; line < statusLines.length; line++) {
                    this.addEntry(statusLines[line], null, 80);
                }

                this.selectItem(0);
                return;
            }
            case 23:
                this.setPage(this.menuTexts[20], this.sharedTexts[8], this.sharedTexts[9], 3, 2, 1, false);
                this.addEntry(this.menuTexts[19], null, 24);
                this.selectItem(0);
                return;
            case 26:
                this.setPage(this.menuTexts[15], this.sharedTexts[8], this.sharedTexts[9], 3, 2, 1, false);
                this.addEntry(this.menuTexts[22], null, 79);
                this.selectItem(0);
                return;
            case 57:
                this.showChoices(63, null);
                return;
            case 68:
                // A name needs at least one character: layoutMenu offers OK from optionIndex on.
                // The two empty items share id 65614,
                // which is 0x4e in the low half and 1 in the high half, and that shared id is also
                // the one selected.
                this.optionIndex = 1;
                this.setPage(this.menuTexts[21], this.sharedTexts[10], this.sharedTexts[13], 3, 4, 1, false);
                this.addEntry("", null, 1 << 16 | 0x4e);
                this.addEntry("", null, 1 << 16 | 0x4e);
                this.selectItem(1 << 16 | 0x4e);
                return;
            case 69:
                this.setPage(this.sharedTexts[12], this.sharedTexts[8], this.sharedTexts[9], 12, 2, 5, false);
                this.addEntry(this.sharedTexts[4], null, 3);
                this.selectItem(0);
                return;
            case 70:
                this.setPage(this.menuTexts[0], null, this.sharedTexts[11], 6, 2, 8, true);
                this.addEntry(this.menuTexts[1], null, 6);
                this.selectItem(0);
                return;
            case 71:
                this.setPage(this.menuTexts[8], null, this.sharedTexts[11], 6, 2, 8, true);
                this.addEntry(this.menuTexts[10], null, 6);
                this.selectItem(0);
                return;
            case 72:
                this.setPage(this.menuTexts[2], null, this.sharedTexts[11], 6, 2, 8, true);
                this.addEntry(this.menuTexts[3], null, 6);
                this.selectItem(0);
                return;
            case 73:
                this.setPage(this.menuTexts[4], null, this.sharedTexts[11], 6, 2, 8, true);
                this.addEntry(this.menuTexts[5], null, 6);
                this.selectItem(0);
                return;
            case 74:
                this.setPage(this.menuTexts[6], null, this.sharedTexts[11], 6, 2, 8, true);
                this.addEntry(this.menuTexts[7], null, 6);
                this.selectItem(0);
                return;
            case 75: {
                // Each active option uses its message index as both the label and the high half of
                // its id. For example, index 5 gives 5 << 16 | 0x4c, which is 327756. A check
                // image is shown where encodeAwards() has a nonzero entry at the same position.
                this.setPage(this.menuTexts[91], this.sharedTexts[14], this.sharedTexts[11], 3, 1, 8, true);
                int award = 0;
                while (award < getAwardTextIds().length) {
                    int index = getAwardTextIds()[award];
                    Image mark = this.encodeAwards()[award] != 0 ? this.awardCheckImage : null;
                    award++;
                    this.addEntry(this.menuTexts[index], null, index << 16 | 0x4c, mark);
                }
                this.selectItem(0);
                return;
            }
            case 76: {
                // Finds where getChoiceValue() sits in getAwardTextIds(). That position picks the
                // text from the parallel table, so a match at position 2 selects menuTexts[61]. The
                // loop stops at the first match.
                int titleId = this.getChoiceValue();
                int textId = -1;
                int position = 0;
                while (true) {
                    if (position >= getAwardTextIds().length) {
                        break;
                    }
                    if (getAwardTextIds()[position] == titleId) {
                        textId = (new int[]{57, 59, 61, 63, 67, 85, 69, 81, 87})[position];
                        break;
                    }
                    position++;
                }
                this.setPage(this.menuTexts[titleId], null, this.sharedTexts[11], 75, 2, 8, true);
                this.addEntry(this.menuTexts[textId], null, 75);
                this.selectItem(0);
                return;
            }
            case 77:
                this.setPage(this.menuTexts[91], null, this.sharedTexts[11], 6, 2, 8, true);
                this.addEntry(this.menuTexts[90], null, 6);
                this.selectItem(0);
                return;
            case 92:
                // On the last level the page has no right-hand footer label. Page 94 always
                // includes it.
                if (!this.isLastLevel()) {
                    this.setPage(this.menuTexts[29], this.sharedTexts[10], this.sharedTexts[11], 3, 2, 10, true);
                } else {
                    this.setPage(this.menuTexts[29], this.sharedTexts[10], null, 3, 2, 10, true);
                }
                this.addEntry(this.menuTexts[levelConfig[this.levelIndex][1]], null, 93);
                this.selectItem(0);
                return;
            case 94: {
                String footer = this.sharedTexts[11];
                this.setPage(this.menuTexts[29], this.sharedTexts[10], footer, 3, 2, 10, true);
                this.addEntry(this.menuTexts[levelConfig[this.levelIndex][1]], null, 93);
                this.selectItem(0);
                return;
            }
            case 95: {
                String[] details;
                // The header text comes from column 1 of the current levelConfig row. The details
                // come from the next row, so levelIndex + 1 must be a valid row.
                String header = this.menuTexts[levelConfig[this.levelIndex][1]];

                this.setPage(header, this.sharedTexts[14], this.sharedTexts[11], 3, 16, 7, true);

                // A next row of type 14 gets two detail lines: column 3 minus spotsFound, and a
                // time. The time comes from column 2, or from getTimeLeft() when hasSpotFlags() is
                // true.
                if (levelConfig[this.levelIndex + 1][0] == 14) {
                    details = new String[2];
                    details[0] = new StringBuffer().append(this.menuTexts[40]).append(" ").append(levelConfig[this.levelIndex + 1][3] - this.spotsFound).toString();
                    if (!this.hasSpotFlags()) {
                        details[1] = new StringBuffer().append(this.menuTexts[38]).append(" ").append(formatTime(levelConfig[this.levelIndex + 1][2])).toString();
                    } else {
                        details[1] = new StringBuffer().append(this.menuTexts[38]).append(" ").append(formatTime(getTimeLeft())).toString();
                    }
                } else if (levelConfig[this.levelIndex + 1][0] == 15) {
                    String[] text = new String[1];
                    text[0] = new StringBuffer().append(this.menuTexts[40]).append(" ").toString();
                    details = null;
                } else {
                    details = null;
                }

                // The item label is looked up through spotLabelIds for rows of type 14 and through
                // cardLabelIds for any other type, using column 1 of the next row as the index.
                if (levelConfig[this.levelIndex + 1][0] == 14) {
                    header = this.menuTexts[spotLabelIds[levelConfig[this.levelIndex + 1][1]]];
                } else {
                    header = this.menuTexts[cardLabelIds[levelConfig[this.levelIndex + 1][1]]];
                }
                this.addEntry(header, details, 99, this.barImage);
                this.selectItem(0);
                return;
            }
            case 96:
            case 97: {
                // Same layout as pages 18 and 91, but every item uses id 98 instead of 80.
                this.setPage(this.getRightLabel(), this.sharedTexts[10], this.sharedTexts[16], 3, 2, 9, true);
                String[] statusLines;

                statusLines = this.buildStatusLines();
                this.addEntry(this.getLeftLabel(), null, 98);
                this.addEntry("", null, 98);

                int line;
                for (line = 0; line < statusLines.length; line++) {
                    this.addEntry(statusLines[line], null, 98);
                }

                this.selectItem(0);
                return;
            }
            case 100: {
                int i = 0;
                this.setPage(this.menuTexts[23], this.sharedTexts[14], this.sharedTexts[11], this.scoresBackState, 1, 8, true);
                // Two items labelled menuTexts[33] with the numbers 1 and 2, using ids 101 and 102.
                while (i < 2) {
                    this.addEntry(new StringBuffer().append(this.menuTexts[33]).append(" ").append(i + 1).toString(), null, i + 101);
                    i++;
                }
                this.selectItem(0);
                return;
            }
            case 109:
                this.setPage(null, this.sharedTexts[10], null, 3, 2, 1, true);

                this.addEntry(this.menuTexts[27], null, 62);
                this.selectItem(0);
                return;
            case 113:
                this.setPage(this.menuTexts[15], this.sharedTexts[8], this.sharedTexts[9], 3, 2, 1, false);

                this.addEntry(this.menuTexts[22], null, 114);
                this.selectItem(0);
                return;
            default:
                break;
        }
    }

    /**
     * Chooses its lines from retryResult first and then from slotIndex. For any other slotIndex it
     * returns null, so the summary pages in buildPage, which read v.length, depend on one of the
     * handled modes.
     */
    public final String[] buildStatusLines() {
        String[] lines;
        boolean newAward;

        switch (this.retryResult) {
            case 1:
                // The array is one slot shorter when findNewAward() returns -1. The optional
                // last line is filled only when a change was found.
                newAward = this.findNewAward() != -1;
                lines = new String[3 + (newAward ? 0 : -1)];
                lines[0] = new StringBuffer().append(this.menuTexts[51]).append(" ").append(this.getLeftCount()).toString();
                lines[1] = new StringBuffer().append(this.menuTexts[94]).append(" ").append(this.getPageCount()).toString();
                if (newAward) {
                    lines[2] = this.menuTexts[92];
                }
                // The lines are built before these calls, so they show the values from before
                // restartClock and resetRoundState run.
                this.restartClock();
                this.resetRoundState();
                return lines;
            default:
                switch (this.slotIndex) {
                    case 1:
                        lines = new String[2];
                        lines[0] = new StringBuffer().append(this.menuTexts[51]).append(" ").append(this.getLeftCount()).toString();
                        lines[1] = new StringBuffer().append(this.menuTexts[38]).append(" ").append(formatTime(getTimeLeft())).toString();
                        break;
                    case 2:
                        newAward = this.findNewAward() != -1;
                        lines = new String[5 + (newAward ? 0 : -1)];
                        lines[0] = new StringBuffer().append(this.menuTexts[51]).append(" ").append(this.getLeftCount()).toString();
                        lines[1] = new StringBuffer().append(this.menuTexts[38]).append(" ").append(formatTime(getTimeLeft())).toString();
                        // Shows the left count against a fixed 20, for example "<label> 7 X 20".
                        lines[2] = new StringBuffer().append(this.menuTexts[50]).append(" ").append(this.hintsLeft).append(" X ").append(20).toString();
                        lines[3] = new StringBuffer().append(this.menuTexts[55]).append(" ").append(formatTime(this.partScore)).toString();
                        if (newAward) {
                            lines[4] = this.menuTexts[92];
                        }
                        break;
                    case 3:
                        // The third line, with the time from timeBonus, is left out on the last
                        // level, so the array has two entries there.
                        lines = new String[this.isLastLevel() ? 2 : 3];
                        lines[0] = new StringBuffer().append(this.menuTexts[52]).append(" ").append(this.lastSpotsFound).toString();
                        // This reads the previous levelConfig row, so levelIndex must be at least
                        // 1. For example, a column-3 value of 50 with a lastSpotsFound of 12 shows
                        // 38.
                        lines[1] = new StringBuffer().append(this.menuTexts[53]).append(" ").append(levelConfig[this.levelIndex - 1][3] - this.lastSpotsFound).toString();
                        if (!this.isLastLevel()) {
                            lines[2] = new StringBuffer().append(this.menuTexts[54]).append(" ").append(formatTime(this.timeBonus)).toString();
                        }
                        break;
                    case 4:
                        // Like mode 3, the array is only two long on the last level, because the
                        // time line is left out there.
                        lines = new String[this.isLastLevel() ? 2 : 3];
                        lines[0] = new StringBuffer().append(this.menuTexts[52]).append(" ").append(12).toString();
                        lines[1] = new StringBuffer().append(this.menuTexts[53]).append(" ").append(this.cardMisses).toString();
                        if (!this.isLastLevel()) {
                            lines[2] = new StringBuffer().append(this.menuTexts[54]).append(" ").append(formatTime(this.timeBonus)).toString();
                        }
                        break;
                    default:
                        return null;
                }
        }

        return lines;
    }

    /**
     * The square is drawn only when frame is 0. The coordinate readout depends only on
     * showCoordinates (the #7898 cheat).
     */
    public final void drawCursor(Graphics g, int x, int y, boolean selected, int frame) {
        int quarter;
        if (frame == 0) {
            // quarter is a quarter of the sprite frame height, so the side 2 * quarter is half of
            // it. For example, a frame height of 16 gives quarter = 4 and an 8-pixel square.
            quarter = mapSprite.frameHeight >> 2;
            // When pointerStyle is not 20, the square's bottom-right corner sits on (x, y). When
            // pointerStyle is 20, its top-left corner does.
            if (pointerStyle != 20) {
                // The black outline is drawn one pixel down and to the right first, so the white
                // outline drawn on top of it shows as a shadowed square.
                g.setColor(0);
                g.drawRect(x + 1 - (quarter << 1), y + 1 - (quarter << 1), quarter << 1, quarter << 1);
                g.setColor(16777215);
                g.drawRect(x - (quarter << 1), y - (quarter << 1), quarter << 1, quarter << 1);
            } else {
                g.setColor(0);
                g.drawRect(x + 1, y + 1, quarter << 1, quarter << 1);
                g.setColor(16777215);
                g.drawRect(x, y, quarter << 1, quarter << 1);
            }
        }

        if (this.showCoordinates) {
            String cheatInfo = new StringBuffer().append("").append(this.pointerX).append(",").append(this.pointerY).toString();
            // 16711935 is 0xFF00FF. The filled box is as wide as the text plus 10 pixels and one
            // font height tall, at viewTop.
            g.setColor(16711935);
            g.fillRect(0, this.viewTop, this.mainFont.prefixWidth(cheatInfo, cheatInfo.length()) + 10, this.mainFont.getFontHeight());
            // The text starts at the box's top-left corner.
            this.mainFont.drawString(g, cheatInfo, 0, this.viewTop, Graphics.TOP | Graphics.LEFT);
        }

    }

    /*
     * Draws every screen of the game onto a fixed 128 by 128 full-screen canvas. paint holds the
     * shared lock for the whole frame and picks a renderer from the static gameState: the dialog
     * renderer, the map-frame, card-board or scene renderer, or a progress bar until isLoaded
     * reports true. The three world renderers save the clip, draw their layers and restore the
     * clip. They then zero mapSprite.clipCount so the next frame's dirty rectangles start empty,
     * and finish with drawBands. drawBands and drawDialog are one-shot: each runs only
     * while its flag (bandsDirty, dialogDirty) is set and clears it, so another part of the program
     * must re-arm the flag to get another redraw.
     */

    /**
     * Paints the bottom or top band, the caption, icons and side labels for the screen chosen by
     * clockSpeed, but only when bandsDirty is set. Cases 13, 14 and 15 each clear the flag after
     * drawing. Any other clockSpeed draws nothing and leaves bandsDirty set.
     */
    public final void drawBands(Graphics g) {
        if (this.bandsDirty) {
            switch (this.clockSpeed) {
                case 13: {
                    // Bottom band of height getSoftKeyBarHeight starting at 128 - getSoftKeyBarHeight.
                    fillStrip(g, 128 - this.getSoftKeyBarHeight(), this.getSoftKeyBarHeight());
                    if (this.clockText != null) {
                        Sprite font = this.mainFont;
                        int bandTop = 128 - this.getSoftKeyBarHeight();
                        // Centers the name in the band: with getSoftKeyBarHeight 20 and font height 10 the y
                        // is 108 + 10 - 5 + 1 = 114.
                        font.drawString(g, this.clockText, 64, bandTop + (this.getSoftKeyBarHeight() >> 1) - (font.getFontHeight() >> 1) + 1, Graphics.TOP | Graphics.HCENTER);
                        // hintsLeft gives the number of upward arrows drawn beside the name: 1
                        // draws one, 2 or more draws two.
                        if (this.hintsLeft > 0) {
                            // Arrow length is three quarters of the footer height. With footer 16
                            // this gives arrowLength = 12, arrowTop = 116, arrowBottom = 124 and
                            // headSize = 3.
                            int arrowLength = this.getFooterHeight() - (this.getFooterHeight() >> 2);
                            int arrowTop = 128 - arrowLength;
                            int arrowBottom = arrowLength + (128 - this.getFooterHeight());
                            int headSize = arrowLength >> 2;
                            g.setColor(0);
                            g.drawLine(80, arrowTop, 80, arrowBottom);
                            g.drawLine(80, arrowTop, 80 + headSize, arrowTop + headSize);
                            g.drawLine(80, arrowTop, 80 - headSize, arrowTop + headSize);
                            if (this.hintsLeft > 1) {
                                // The second arrow sits three head widths to the right, at x = 80
                                // + 3 * headSize, for example 89 when headSize is 3.
                                int secondX = 80 + ((headSize << 1) + headSize);
                                g.drawLine(secondX, arrowTop, secondX, arrowBottom);
                                g.drawLine(secondX, arrowTop, secondX + headSize, arrowTop + headSize);
                                g.drawLine(secondX, arrowTop, secondX - headSize, arrowTop + headSize);
                            }
                        }
                    }
                    this.drawSoftKeys(g, this.getSoftKeyBarHeight());
                    this.bandsDirty = false;
                    return;
                }
                case 14: {
                    fillStrip(g, 128 - this.getSoftKeyBarHeight(), this.getSoftKeyBarHeight());
                    if (this.clockText != null) {
                        Sprite font = this.mainFont;
                        int stripTop = 128 - this.getSoftKeyBarHeight();
                        font.drawString(g, this.clockText, 64, stripTop + (this.getSoftKeyBarHeight() >> 1) - (font.getFontHeight() >> 1) + 1, Graphics.TOP | Graphics.HCENTER);
                    }
                    // Shift binds after subtraction, so the middle band starts at half the space
                    // left above the bottom band. With getSoftKeyBarHeight 20 and margin 16 it starts at
                    // (128 - 20 - 16) >> 1 = 46.
                    fillStrip(g, 128 - this.getSoftKeyBarHeight() - this.getBottomMargin() >> 1, this.getBottomMargin());
                    if (this.countText != null) {
                        Sprite font = this.mainFont;
                        // Vertical middle of the area above the bottom band, for example (128 -
                        // 20) >> 1 = 54; both side captions are centered on it.
                        int middleY = 128 - this.getSoftKeyBarHeight() >> 1;
                        // mapSprite.frameHeight is used as the left inset of the caption.
                        int insetX = mapSprite.frameHeight;
                        if (this.barImage != null) {
                            // The icon is centered vertically on middleY and the text follows it
                            // after a gap of a quarter of the icon width.
                            g.drawImage(this.barImage, insetX, middleY, Graphics.VCENTER | Graphics.LEFT);
                            font.drawString(g, this.countText, insetX + this.barImage.getWidth() + this.barImage.getWidth() / 4, middleY - (font.getFontHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                        } else {
                            font.drawString(g, this.countText, insetX + 4, middleY - (font.getFontHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (this.scoreText != null) {
                        Sprite font = this.mainFont;
                        int scoreY = 128 - this.getSoftKeyBarHeight() >> 1;
                        // scoreText is right-aligned at 128 minus the same inset, mirroring
                        // countText on the left.
                        int rightX = 128 - mapSprite.frameHeight;
                        if (this.spotClockImage != null) {
                            font.drawString(g, this.scoreText, rightX, scoreY - (font.getFontHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
                            // prefixWidth gives the text width, so textLeft is the text's left edge
                            // and the key icon ends a quarter of its width before it.
                            int textLeft = rightX - font.prefixWidth(this.scoreText.toCharArray(), this.scoreText.length());
                            g.drawImage(this.spotClockImage, textLeft - this.spotClockImage.getWidth() / 4, scoreY, Graphics.VCENTER | Graphics.RIGHT);
                        } else {
                            font.drawString(g, this.scoreText, rightX - 4, scoreY - (font.getFontHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                    this.drawSoftKeys(g, this.getSoftKeyBarHeight());
                    this.bandsDirty = false;
                    break;
                }
                case 15: {
                    // Top band of height getSoftKeyBarHeight, used as the header for scene screens.
                    fillStrip(g, 0, this.getSoftKeyBarHeight());
                    if (this.cardClockImage != null) {
                        // The image's right edge meets the center line x = 64, and it is centered
                        // vertically in the header: (header - height) >> 1.
                        g.drawImage(this.cardClockImage, 64 - this.cardClockImage.getWidth(), this.getHeaderHeight() - this.cardClockImage.getHeight() >> 1, 0);
                        if (this.scoreText != null) {
                            Sprite font = this.mainFont;
                            // scoreText starts at x = 64, right where the image ends, so image
                            // and text sit on either side of the center.
                            font.drawString(g, this.scoreText, 64, this.getHeaderHeight() - font.getFontHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    this.drawSoftKeys(g, this.getSoftKeyBarHeight());
                    this.bandsDirty = false;
                    return;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Renders one frame under lock. While loading it shows a progress bar; after loading it
     * dispatches on gameState. Any exception thrown during that drawing calls shutdown. The
     * debugLines text rows are drawn last, outside the try, on top of everything.
     */
    public final void paint(Graphics g) {
        synchronized (this.lock) {
            try {
                if (isLoaded()) {
                    // Snapshot the state before dispatch so helpers compare against the value
                    // being drawn.
                    paintState = gameState;
                    switch (gameState) {
                        case 24: 
                        case 26: 
                        case 91: 
                        case 92: 
                        case 94: 
                        case 95: 
                        case 96: 
                        case 97: 
                        case 100: 
                        case 109: 
                        case 113: 
                        case 2: 
                        case 3: 
                        case 4: 
                        case 5: 
                        case 6: 
                        case 7: 
                        case 8: 
                        case 9: 
                        case 17: 
                        case 18: 
                        case 23: 
                        case 52: 
                        case 53: 
                        case 57: 
                        case 68: 
                        case 70: 
                        case 71: 
                        case 72: 
                        case 73: 
                        case 74: 
                        case 75: 
                        case 76: 
                        case 77: {
                            // All these states are menu or dialog screens drawn entirely by
                            // drawDialog, which does nothing unless dialogDirty is set.
                            drawDialog(g);
                            break;
                        }
                        case 13: {
                            drawItemRound(g);
                            // drawTipBox is layered on top of the world renderer only when
                            // tipOpen is true; the same rule holds for states 14 and 15.
                            if (tipOpen) {
                                drawTipBox(g);
                            }
                            break;
                        }
                        case 14: {
                            drawSpotRound(g);
                            if (tipOpen) {
                                drawTipBox(g);
                            }
                            break;
                        }
                        case 15: {
                            drawCardRound(g);
                            if (tipOpen) {
                                drawTipBox(g);
                            }
                            break;
                        }
                        case 69: 
                        case 12: {
                            // Rebuild step. It runs only while dialogDirty is set: it refreshes the
                            // viewport and requests the bands' redraw. Setting headerDirty
                            // makes drawItemRound repaint its header panels. The result of
                            // stepForward then chooses the world renderer, and the dialog is
                            // drawn over it.
                            if (dialogDirty) {
                                refreshViewport();
                                bandsDirty = true;
                                headerDirty = true;
                                switch (stepForward()) {
                                    case 13: {
                                        drawItemRound(g);
                                        break;
                                    }
                                    case 14: {
                                        drawSpotRound(g);
                                        break;
                                    }
                                    case 15: {
                                        drawCardRound(g);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            drawDialog(g);
                            break;
                        }
                        case 65: 
                        case 55: 
                        case 56: {
                            // splashColor is passed directly as the fill color for the whole
                            // screen.
                            g.setColor(this.splashColor);
                            g.fillRect(0, 0, 128, 128);
                            Image image = this.splashImage;
                            if (image != null) {
                                // Centers the image: top-left is ((128 - w) >> 1, (128 - h) >> 1).
                                g.drawImage(image, 128 - image.getWidth() >> 1, 128 - image.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                            }
                            // State 55 shows the image only. States 56 and 65 also wrap
                            // sharedTexts[24] to 128 pixels and stack the lines upward from the
                            // bottom edge.
                            if (gameState != 55) {
                                this.mainFont.getFontHeight();
                                String[] lines = wrapLines(this.mainFont, this.sharedTexts[24], null, 128);
                                // Start y leaves room for every line plus 2 pixels: 3 lines of 10
                                // pixels start at 128 - 30 - 2 = 96.
                                int height = 128 - this.mainFont.getFontHeight() * lines.length - 2;
                                for (int line = 0; line < lines.length; ++line) {
                                    this.mainFont.drawString(g, lines[line], 64, height, Graphics.TOP | Graphics.HCENTER);
                                    height += this.mainFont.getFontHeight();
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    // loading screen with progress bar
                    if (askLanguage) {
                        // The background is cleared only after askLanguage is set, so before that
                        // the bar is drawn over whatever is already on screen.
                        g.setColor(16777191);
                        g.fillRect(0, 0, 128, 128);
                    }
                    g.setColor(13880753);
                    g.drawRect(0, 106, 127, 13);
                    g.setColor(13024666);
                    // Fill width is 122 * walkTimer / effectType + 2. For example, 5 of 10 gives
                    // 63, and a full load gives 124, which fits inside the outline. A zero
                    // effectType throws ArithmeticException, which the catch below turns into
                    // shutdown.
                    g.fillRect(2, 108, 122 * walkTimer / effectType + 2, 10);
                    if ((!hasLanguageChoice() || languageIndex != 255) && this.mainFont != null && askLanguage) {
                        this.mainFont.drawString(g, this.sharedTexts[0], 64, 104, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }
            catch (Exception exception) {
                // Any exception while drawing a screen calls shutdown instead of propagating out
                // of paint.
                shutdown();
            }
            if ((this.debugLines[0] != null || this.debugLines[2] != null) && this.debugFont != null) {
                // Resets the clip so the rows can draw at the top-left whatever clip a renderer
                // left behind.
                g.setClip(0, 0, 128, 128);
                // Row pitch is the font height plus one pixel.
                int rowHeight = this.debugFont.getFontHeight() + 1;
                int rowY = 0;
                for (int row = 0; row < 3; ++row) {
                    char[] chars = this.debugLines[row];
                    if (chars != null) {
                        // The background rectangle is exactly as wide as the row's text.
                        int width = this.debugFont.prefixWidth(chars, chars.length);
                        g.setColor(16711935);
                        g.fillRect(0, rowY, width, rowHeight);
                        g.setColor(0);
                        this.debugFont.drawChars(g, chars, 0, chars.length, 0, rowY, Graphics.TOP | Graphics.LEFT);
                    }
                    // The y offset advances even for null rows, so each of the three rows keeps a
                    // fixed slot.
                    rowY += rowHeight;
                }
            }
        }
    }

    /**
     * Draws the current dialog page once per dialogDirty request. pageType picks the background and
     * body; then the optional list box, the scrolling list and the side labels are drawn over it.
     */
    public final void drawDialog(Graphics g) {
        if (!this.dialogDirty) {
            return;
        }
        this.dialogDirty = false;
        // pageType values without a case still get the list and side labels below.
        switch (this.pageType) {
            case 1: {
                this.drawMenuBackground(g, true);
                this.drawTitle(g);
                break;
            }
            case 3: {
                fillBackground(g);
                this.fillBox(g, 15461343);
                break;
            }
            case 4: {
                fillBackground(g);
                this.drawTitle(g);
                break;
            }
            case 5: {
                g.setColor(0);
                // Black lines every second row and then every second column, drawn before
                // fillBox.
                for (int n = 0; n < 128; n += 2) {
                    g.fillRect(0, n, 128, 1);
                }
                for (int n = 0; n < 128; n += 2) {
                    g.fillRect(n, 0, 1, 128);
                }
                this.fillBox(g, 16777191);
                break;
            }
            case 6: {
                fillBackground(g);
                break;
            }
            case 7: {
                // Detail page for the item at selectedLine: it first totals contentHeight,
                // then centers the content between the headerFont header and the footer.
                boolean hasBanner = false;
                this.drawMenuBackground(g, false);
                this.drawTitle(g);
                int contentHeight;
                // Without a banner, the top icon height is reserved in its place.
                if (this.entryIcons[this.selectedLine] == null) {
                    contentHeight = 0 + this.getTopImageHeight();
                } else {
                    hasBanner = true;
                    contentHeight = this.entryIcons[this.selectedLine].getHeight();
                }
                if (this.entryTexts[this.selectedLine] != null) {
                    contentHeight += this.textFont.getFontHeight();
                    // State 95 reserves a second description line of height.
                    if (paintState == 95) {
                        contentHeight += this.textFont.getFontHeight();
                    }
                }
                this.textFont.getFontHeight();
                if (this.entryDetails[this.selectedLine] != null) {
                    contentHeight += this.entryDetails[this.selectedLine].length * this.textFont.getFontHeight();
                }
                int top = 0 + this.headerFont.getFontHeight();
                // Centers the block. With header 12, footer 16 and content 60: 12 + ((128 - 16 -
                // 12 - 60) >> 1) = 32.
                int y = top + (128 - this.getFooterHeight() - top - contentHeight >> 1);
                if (hasBanner) {
                    this.entryIcons[this.selectedLine].getWidth();
                    g.drawImage(this.entryIcons[this.selectedLine], 64, y, Graphics.TOP | Graphics.HCENTER);
                    y += this.entryIcons[this.selectedLine].getHeight();
                } else {
                    // Half the icon height goes before the icon's center and the other half is
                    // added after it, so the frame image is centered in the reserved space.
                    y += this.getTopImageHeight() >> 1;
                }
                // With a banner, the frame image is centered on the banner's top-right corner;
                // without one, it is centered at x 64 in the reserved space.
                if (this.entryMarks[this.selectedLine] != null) {
                    int markX = 64;
                    int markY;
                    if (hasBanner) {
                        markX = 64 + (this.entryIcons[this.selectedLine].getWidth() >> 1);
                        markY = y - this.entryIcons[this.selectedLine].getHeight();
                    } else {
                        markY = y;
                    }
                    g.drawImage(this.entryMarks[this.selectedLine], markX, markY, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (!hasBanner) {
                    y += this.getTopImageHeight() >> 1;
                }
                this.textFont.getFontHeight();
                if (this.entryTexts[this.selectedLine] != null) {
                    this.textFont.drawChars(g, this.entryTexts[this.selectedLine].toCharArray(), 0, this.entryTexts[this.selectedLine].length(), 64, y, Graphics.TOP | Graphics.HCENTER);
                    y += this.textFont.getFontHeight();
                }
                if (this.entryDetails[this.selectedLine] != null) {
                    for (int detail = 0; detail < this.entryDetails[this.selectedLine].length; ++detail) {
                        // Before the second entry, a line as wide as that entry is drawn one pixel
                        // lower, and y advances 3 pixels.
                        if (detail == 1) {
                            // separator line under the first entry
                            char[] chars = this.entryDetails[this.selectedLine][detail].toCharArray();
                            int lineWidth = this.textFont.prefixWidth(chars, chars.length);
                            g.setColor(4867642);
                            int lineY = y + 1;
                            y = lineY + 2;
                            g.drawLine(64 - (lineWidth >> 1), lineY, 64 + (lineWidth >> 1), lineY);
                        }
                        if (this.entryDetails[this.selectedLine][detail] != null) {
                            this.textFont.drawChars(g, this.entryDetails[this.selectedLine][detail].toCharArray(), 0, this.entryDetails[this.selectedLine][detail].length(), 64, y, Graphics.TOP | Graphics.HCENTER);
                            y += this.textFont.getFontHeight();
                        }
                    }
                }
                // When hasChoices is set, left and right arrows are drawn at mid-height near the
                // screen edges, anchored by their vertical center.
                if (hasChoices) {
                    Image rightImage = this.popupImage;
                    if (rightImage != null) {
                        g.drawImage(rightImage, 128 - rightImage.getWidth() - 2, 64, Graphics.VCENTER | Graphics.RIGHT);
                    }
                    Image leftImage = this.arrowLeftImage;
                    if (leftImage != null) {
                        g.drawImage(leftImage, leftImage.getWidth() + 2, 64, Graphics.VCENTER | Graphics.LEFT);
                    }
                }
                // For an enabled item, the back image and cached text become the overlay, but only
                // if no overlay text is set yet. A disabled item clears both.
                if (this.entryEnabled[this.selectedLine]) {
                    if (this.leftSoftLabel == null) {
                        this.rightSoftIcon = this.okKeyImage;
                        this.leftSoftLabel = this.pageLeftLabel;
                    }
                    break;
                }
                this.rightSoftIcon = null;
                this.leftSoftLabel = null;
                break;
            }
            case 9: 
            case 10: 
            case 8: {
                this.drawMenuBackground(g, false);
                this.drawTitle(g);
                break;
            }
            default:
                break;
        }
        if ((this.pageFlags & 1) != 0) {
            // Box spans the list from selectionTop - 1 to selectionBottom, widened by 8 pixels on
            // each side of selectedWidth, the selected label's width.
            this.fillRect(g, 64 - ((this.selectedWidth >> 1) + 8), this.selectionTop - 1, this.selectedWidth + 16, this.selectionBottom - this.selectionTop + 1 + 1, 15707994);
        }
        // Bit 16 hides the list. Otherwise margin rows are shown, starting at scroll offset
        // slotIndex and spaced rowHeight apart from customerX.
        if ((this.pageFlags & 16) == 0) {
            int rowY = this.customerX;
            for (int row = 0; row < this.visibleRows; ++row) {
                Image image = this.entryIcons[this.indexOfCell(row + this.slotIndex)];
                int iconWidth;
                if (image == null) {
                    iconWidth = 0;
                } else {
                    iconWidth = image.getWidth();
                }
                int rowWidth = this.textFont.prefixWidth(this.menuLines[row + this.slotIndex], this.menuLines[row + this.slotIndex].length()) + iconWidth;
                // Centers the row on the midpoint of customerY and boxLeft: with 0 and 128
                // and a width of 40 it starts at 44.
                int x = this.customerY + this.boxLeft - rowWidth >> 1;
                // An icon is drawn only on the first row of each cell: row 0, or a row whose
                // indexOfCell differs from the previous row's. Following rows of the same cell
                // show text only.
                if (image != null && (row + this.slotIndex == 0 || this.indexOfCell(row + this.slotIndex) != this.indexOfCell(row + this.slotIndex - 1))) {
                    g.drawImage(image, x, rowY, Graphics.TOP | Graphics.LEFT);
                    x += image.getWidth();
                }
                this.textFont.drawString(g, this.menuLines[row + this.slotIndex], x, rowY, Graphics.TOP | Graphics.LEFT);
                rowY += this.rowHeight;
                // For rows of cell 1, when bit 4 or 8 is set and queueHead is -1, a 3-pixel-high
                // block as wide as "W" is drawn just below the row, after its text.
                if (this.indexOfCell(row + this.slotIndex) == 1 && (this.pageFlags & 12) != 0 && this.queueHead == -1) {
                    int markWidth = this.textFont.prefixWidth("W", 1);
                    g.setColor(0);
                    g.fillRect(x + rowWidth, rowY, markWidth, 3);
                    g.setColor(16777215);
                    g.fillRect(x + rowWidth + 1, rowY + 1, markWidth - 2, 1);
                }
            }
            g.setColor(0);
            // The up arrow shows when the list is scrolled; the down arrow shows when rows remain
            // past the visible ones.
            if (this.slotIndex > 0) {
                g.drawImage(this.arrowUpImage, this.boxLeft + this.customerY >> 1, this.servedCount, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.slotIndex + this.visibleRows < this.customerState) {
                g.drawImage(this.arrowDownImage, this.boxLeft + this.customerY >> 1, this.patience - this.arrowUpImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        }
        this.drawSoftKeys(g, this.getFooterHeight());
    }

    /**
     * Draws the hidden-item round's map screen. It redraws the header panels when headerDirty is
     * set, then draws sprites, map, animated strip, cursor, overlay and an optional text panel.
     * Finally it restores the caller's clip, resets the dirty list and runs drawBands.
     */
    protected final void drawItemRound(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The header panels draw only inside the top hudHeight rows.
        g.setClip(0, 0, 128, this.hudHeight);
        if (this.headerDirty) {
            int inset;
            // Each darkColors color is a rectangle inset one more pixel, giving a bevelled frame;
            // the midColors and lightColors loops build the left and right inner panels the same
            // way.
            for (inset = 0; inset < darkColors.length; ++inset) {
                g.setColor(darkColors[inset]);
                g.fillRect(inset, inset, 128 - (inset << 1), this.hudHeight - (inset << 1));
            }
            for (inset = 0; inset < midColors.length; ++inset) {
                g.setColor(midColors[inset]);
                g.fillRect(darkColors.length + inset, darkColors.length + inset, this.countWidth + (midColors.length - 1 << 1) - (inset << 1), this.hudHeight - (darkColors.length << 1) - (inset << 1));
            }
            for (inset = 0; inset < lightColors.length; ++inset) {
                g.setColor(lightColors[inset]);
                g.fillRect(darkColors.length + this.countWidth + (midColors.length - 1 << 1) + 1 + inset, darkColors.length + inset, this.listWidth + 4 + (lightColors.length - 1 - inset << 1), this.hudHeight - (darkColors.length << 1) - (inset << 1));
            }
            // Centers countChars horizontally and vertically in the left panel of width countWidth.
            this.countFont.drawChars(g, this.countChars, 0, this.countChars.length, darkColors.length + (midColors.length - 1) + (this.countWidth >> 1), (this.hudHeight >> 1) - (this.countFont.getFontHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            // Rows 0 and 1 of listLines go into the right panel, just past the lightColors bevel.
            this.drawTextLines(g, this.listFont, this.listLines, 0, 2, darkColors.length + this.countWidth + (midColors.length - 1 << 1) + lightColors.length + 2, darkColors.length + (lightColors.length - 1) + 1, 20);
            this.headerDirty = false;
        }
        this.paintClipped(g);
        this.drawMap(g);
        if (this.hintImage != null) {
            // draw one animation frame of the strip, clipped to a single frame
            Image image = this.hintImage;
            // The strip holds frames side by side. Shifting the image left by customerY *
            // customerState puts the wanted frame inside the clip: frame 2 of width 16 is shifted 32
            // pixels.
            int offset = this.customerY * this.customerState;
            int x = this.pressedKey - this.viewX;
            int y = this.dayCount - this.viewY + this.viewTop;
            int width = this.customerState;
            int height = this.hintImage.getHeight();
            int clipX1 = g.getClipX();
            int clipY1 = g.getClipY();
            int clipWidth1 = g.getClipWidth();
            int clipHeight1 = g.getClipHeight();
            // clipRect intersects with the current clip, so the frame never draws outside the
            // header or the caller's area.
            g.clipRect(x, y, width, height);
            g.drawImage(image, x - offset, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX1, clipY1, clipWidth1, clipHeight1);
        }
        if (this.isMissBlinking()) {
            if (this.isMissBlinking()) {
                // The cursor is moved to pointerX, pointerY before drawing, and the low bit of
                // missBlink picks its variant.
                invalidateAround(this, this.pointerX, this.pointerY);
                this.drawCursor(g, true, this.missBlink & 1);
            }
        } else {
            this.drawCursor(g, false, 0);
        }
        this.paintLayer(g);
        if (this.isNoteShown()) {
            int noteWidth = 0;
            // The panel is centered horizontally at half of getMapWidth, with its width taken
            // from the first chunk line plus 16.
            int noteX = 0 + (getMapWidth() >> 1);
            int noteY = this.getNoteY();
            if (this.noteLines != null) {
                Sprite font = this.headerFont;
                noteWidth = font.prefixWidth(this.noteLines[0], this.noteLines[0].length);
                font.getFontHeight();
            }
            this.drawBoxBackground(g, noteX, noteY, noteWidth + 16);
            this.getContentTop();
            if (this.noteIcons != null) {
                Sprite sprite = this.noteIcons;
                int top = noteY - (this.getMarginSize() >> 1);
                int frame = this.noteIcon;
                int clipX1 = g.getClipX();
                int clipY1 = g.getClipY();
                int clipWidth1 = g.getClipWidth();
                int clipHeight1 = g.getClipHeight();
                int frameX = noteX - (sprite.pieceWidth[frame] >> 1);
                int frameY = top - (sprite.pieceHeight[frame] >> 1);
                short width = sprite.pieceWidth[frame];
                short height = sprite.pieceHeight[frame];
                // Empty frames are skipped so clipRect never receives a zero or negative size.
                if (width >= 1 && height >= 1) {
                    g.clipRect(frameX, frameY, width, height);
                    int drawX = frameX - sprite.originX[frame];
                    int drawY = frameY - sprite.originY[frame];
                    // A RuntimeException from the frame lookup or the draw is swallowed, so the
                    // icon is skipped and the clip is still restored afterwards.
                    try {
                        byte index = sprite.frameIndex[frame];
                        g.drawImage(sprite.frames[index], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    } catch (RuntimeException e) {}
                    g.setClip(clipX1, clipY1, clipWidth1, clipHeight1);
                }
            }
            if (this.noteLines != null) {
                this.drawTextLines(g, this.headerFont, this.noteLines, 0, this.noteLines.length, noteX, noteY + this.getContentTop(), 1);
            }
        }
        // Restores the caller's clip before the bands, which are drawn outside the header
        // clip.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // Empties the map's dirty-rectangle list for the next frame.
        mapSprite.clipCount = 0;
        this.drawBands(g);
    }

    /**
     * Draws the spot round's two pictures. A first pass marks each spot visible when its cell is on
     * screen and overlaps one of mapSprite's dirty rectangles. The lower picture is drawn next with
     * its check marks and cursor, then the upper one with only the visible spots' pieces, its check
     * marks, the cursor and the borders.
     */
    public final void drawSpotRound(Graphics g) {
        // The loop count comes from spotFound, so spotCols, spotRows and spotVisible must be at
        // least that long.
        int spotCount = this.spotFound.length;
        for (int spot = 0; spot < spotCount; ++spot) {
            byte column = this.spotCols[spot];
            byte row = this.spotRows[spot];
            int tileWidth = mapSprite.frameHeight;
            int tileHeight = mapSprite.cellHeight;
            boolean[] revealed = this.spotVisible;
            Sprite map = mapSprite;
            // Cell bounds in screen space, scrolled by viewX horizontally and viewY
            // vertically.
            int cellX = column * tileWidth;
            int cellLeft = cellX - this.viewX;
            int cellRight = cellX + tileWidth - this.viewX;
            int cellY = row * tileHeight;
            int cellTop = cellY - this.viewY;
            int cellBottom = cellY + tileHeight - this.viewY;
            boolean visible;
            // a cell is drawn only when it is on screen and overlaps one of the map's clip rectangles
            if (cellRight >= 0 && cellLeft < map.cols) {
                if (cellBottom >= 0 && cellTop < map.frameWidth) {
                    int rect = 0;
                    while (true) {
                        if (rect >= map.clipCount) {
                            visible = false;
                            break;
                        }
                        // Strict overlap on both axes: a cell spanning 32 to 48 overlaps a
                        // rectangle spanning 40 to 60, but a rectangle ending at 32 does not.
                        if (map.clipLeft[rect] < cellRight && map.clipRight[rect] > cellLeft && map.clipTop[rect] < cellBottom && map.clipBottom[rect] > cellTop) {
                            visible = true;
                            break;
                        }
                        rect++;
                    }
                } else {
                    visible = false;
                }
            } else {
                visible = false;
            }
            revealed[spot] = visible;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        this.paintClipped(g);
        // If the view can scroll in any direction, the bands' redraw is requested for this
        // frame.
        if (this.canScrollUp() || this.canScrollLeft() || this.canScrollDown() || this.canScrollRight()) {
            this.bandsDirty = true;
        }
        this.drawMap(g);
        this.drawSpotChecks(g, 0, this.viewTop);
        this.drawCursor(g, false, 0);
        this.paintLayer(g);
        applyClip(g, 0);
        // Map layers are painted at the current scroll offset, before the spot pieces so the
        // pieces sit above them.
        mapSprite.paintLayers(g, 0, 0, this.viewX, this.viewY);
        int count = this.spotMasks.length;
        for (int spotIndex = 0; spotIndex < count; ++spotIndex) {
            if (!this.spotVisible[spotIndex]) continue;
            byte column = this.spotCols[spotIndex];
            byte row = this.spotRows[spotIndex];
            byte[] mask = this.spotMasks[spotIndex];
            int x = column * mapSprite.frameHeight - this.viewX;
            int y = row * mapSprite.cellHeight - this.viewY;
            for (int layer = 0; layer < mask.length; ++layer) {
                // A zero byte is an empty slot. Other values are stored as frame + 1 and read
                // unsigned: a byte of -1 becomes 255, which is frame 254.
                if (mask[layer] == 0) continue;
                // layerTiles maps each slot index to the sprite in tiles that draws it.
                this.tiles[this.layerTiles[layer]].drawPiece(g, x, y, (mask[layer] & 255) - 1, 0);
            }
        }
        this.drawSpotChecks(g, 0, 0);
        // The cursor is converted from map to screen coordinates by subtracting the scroll offset.
        this.drawCursor(g, this.pointerX - this.viewX, this.pointerY - this.viewY, false, 0);
        this.drawMapBorders(g, 0, 0);
        // Restores the caller's clip before clearing the dirty list and drawing the
        // bands.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        mapSprite.clipCount = 0;
        this.drawBands(g);
    }

    /**
     * Draws the card round: the 25 cards on a 5 by 5 grid of 17-pixel cells below the header,
     * turning, fading or gone as their state says, then the cursor frame at its gliding position
     * and the note on the kept card. Face values show as numbers, and the joker (12) as "*". Like
     * the other renderers it ends with drawBands.
     */
    private void drawCards(Graphics g) {
        Sprite font = this.mainFont;
        for (int card = 0; card < 25; card++) {
            int x = 21 + card % 5 * 17;
            int y = 26 + card / 5 * 17;
            byte face = cards[0][card];
            int phase = cards[2][card];
            int inset = 0;
            boolean faceUp;
            switch (cards[1][card]) {
                case 3:
                    // Matched cards are gone. Once every pair is found (cardPhase 3 and 4) they lie
                    // face down again to pick the one to keep, the centre cell excepted, and the
                    // kept card shows its face.
                    if (cardPhase < 3 || card == 12) {
                        continue;
                    }
                    faceUp = cardPhase == 4 && card == cardCursor;
                    break;
                case 4:
                    // Turning up narrows the back for four frames.
                    faceUp = false;
                    inset = phase << 1;
                    break;
                case 7:
                    // Turning down narrows the face; the phase counts down to -4.
                    faceUp = true;
                    inset = -phase << 1;
                    break;
                case 8:
                    // A matched pair shrinks away over six steps.
                    faceUp = true;
                    inset = phase;
                    break;
                case 2:
                    faceUp = true;
                    break;
                default:
                    // With the card cheat on, face-down cards show their faces.
                    faceUp = this.showFaces;
                    break;
            }
            if (faceUp) {
                fillRect(g, x + inset, y, 15 - (inset << 1), 15, 16777215);
                String text = face == 12 ? "*" : Integer.toString(face + 1);
                if (inset < 4) {
                    font.drawString(g, text, x + 8, y + 8 - (font.getFontHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                fillRect(g, x + inset, y, 15 - (inset << 1), 15, 6004911);
            }
        }
        // The cursor frame glides with cardCursorX and cardCursorY.
        g.setColor(16711680);
        g.drawRect(cardCursorX, cardCursorY, 16, 16);
        // The note on the kept card stays while isNoteShown holds, in a box as wide as its first
        // line.
        if (isNoteShown() && noteLines != null) {
            int width = headerFont.prefixWidth(noteLines[0], noteLines[0].length) + 16;
            drawBoxBackground(g, 64, 64, width);
            drawTextLines(g, headerFont, noteLines, 0, noteLines.length, 64,
                    64 - (noteLines.length * headerFont.getFontHeight() >> 1), 1);
        }
        drawBands(g);
    }

    /**
     * Puts the card cursor on the pixel position of its cell, one pixel outside the card.
     */
    private void finishCursorMove() {
        cardCursorX = 21 + cardCursor % 5 * 17 - 1;
        cardCursorY = 26 + cardCursor / 5 * 17 - 1;
    }

    /**
     * The view can still scroll up: its origin is below the map's top.
     */
    private boolean canScrollUp() {
        return viewY > 0;
    }

    private boolean canScrollDown() {
        return viewY < mapSprite.pixelHeight - getMapHeight();
    }

    private boolean canScrollLeft() {
        return viewX > 0;
    }

    private boolean canScrollRight() {
        return viewX < mapSprite.rows - getMapWidth();
    }

    /**
     * Stops the countdown and any catch-up of the displayed timer; setTimerValue starts it again.
     */
    private static void resetClock() {
        timerRunning = false;
        timerCatchingUp = false;
    }

    /**
     * A search round is over once its running clock has reached 0.
     */
    private boolean isGameOver() {
        return timerRunning && getTimeLeft() <= 0;
    }

    /**
     * Copies the timer text into the bottom band, which is redrawn only when the text changes.
     */
    private void updateClockText(int elapsed) {
        setClockText(getTimerText());
    }

    /**
     * Picks the result texts and lines for the summary page (getLeftLabel, getRightLabel,
     * buildStatusLines).
     */
    private void setResultMode(int mode) {
        slotIndex = mode;
    }

    /**
     * The items found so far in this level: the wanted list keeps them behind the itemCount still
     * wanted.
     */
    private int getFoundCount() {
        return getItemTarget() - itemCount;
    }

    /**
     * The script is over: no level is current, and a new game starts from the first row with its
     * scores, time bonus and counts cleared (New game then goes straight to the name).
     */
    private void finishGame() {
        resetGame();
    }

    /**
     * A chapter end is stored once: submittedRow keeps the row that was stored last.
     */
    private boolean hasSubmitted() {
        return submittedRow == levelIndex;
    }

    private void prepareSubmit() {
        submittedRow = levelIndex;
    }

    /**
     * A retried level gets its set's clock again (step 32 keeps the set's time in optionIndex);
     * the retry itself is charged in the set's score.
     */
    private void restartClock() {
        resetClock();
        setTimerValue(optionIndex);
    }

    /**
     * Closes the chapter: its levels are cleared, so the next header row sets up its own list
     * (the level setup step runs while partSetupPending is set), and the game is saved.
     */
    private void submitScore() {
        reset();
        saveOptions(-1);
        saveProgress(-1);
    }

    /**
     * Clears the scores of the current set of levels.
     */
    private void resetPartScores() {
        partScore = 0;
        lastSpotsFound = 0;
        totalSpots = 0;
        timeBonus = 0;
        submittedRow = -1;
    }

    /**
     * Clears the counts that decide the end-of-game awards.
     */
    private void resetAwardCounts() {
        gameHintsTaken = 0;
        gameMissedTaps = 0;
        queueHead = 0;
    }

    /*
     * Runs a phone game on one thread at ten frames a second. Each frame it first applies any pending
     * typed debug or cheat code. It then copies and ages the key states under keyLock, and under
     * lock either advances a numeric state machine or runs a timed slice of the loading steps. Last it
     * repaints, honours pause requests and sleeps out the rest of the 100 ms. Every state handler
     * yields a next state, where 0 means stay; a non-zero value is resolved through pass-through
     * states before the exit and entry actions run. Three play states share the canvas: a hidden-item
     * search (13), a spot search (14) and a 25-card matching round (15). On start, settings and
     * progress are read back from record stores.
     */
    /*
     * The canvas is also the Runnable whose run method drives the game. Painting happens on the system
     * thread and logic on this one, so shared fields are guarded: lock covers a whole logic step,
     * keyLock covers the key arrays, and the object's own monitor covers pause handling.
     */

    /**
     * Runs until running is cleared. After initCollections, each frame handles one pending typed code,
     * copies key states, runs the state handler or a loading slice under lock, repaints
     * synchronously, handles pause requests and then sleeps until 100 ms have passed since the
     * last frame start. Every exception from the logic step leads to shutdown, and leaving the
     * loop destroys the MIDlet.
     */
    public final void run() {
        initCollections();
        // The start of the current frame. The pacing loop at the end measures the 100 ms period
        // from here and moves it forward each frame.
        frameStartTime = System.currentTimeMillis();
        // Frame counter and window start for the once-a-second frame rate readout that is held in
        // debugLines[0].
        long lastFpsTime = System.currentTimeMillis();
        int framesThisSecond = 0;
        while (this.running) {
            // 0 and 1 toggle the debug counters, higher indexes are cheat codes
            if (pendingCommand != -1) {
                // pendingCommand indexes the commands vector, and -1 means nothing is pending. It
                // is reset to -1 after the switch, so each typed code acts exactly once.
                if (pendingCommand != 0) {
                    if (pendingCommand != 1) {
                        // The code string is tested against every known code in turn rather than
                        // through a single chosen branch. Each test also checks the current state,
                        // so a code typed in the wrong state does nothing.
                        String code = (String) commands.elementAt(pendingCommand);
                        // In state 13 this empties the wanted list, and the next frame ends the
                        // round because itemCount is 0. In state 14 it marks every spot found and
                        // sets spotsFound to spotMasks.length, the same test that ends the spot
                        // round. In state 15 it sets cardPhase 4 and clears the current slot.
                        if (code.equals("#3738") && isLoaded()) {
                            switch (gameState) {
                                case 13:
                                    this.itemCount = 0;
                                    setLevelItemsLeft(this.itemCount);
                                    break;
                                case 14:
                                    {
                                        int spot = 0;
                                        this.spotsFound = spotMasks.length;
                                        for (; spot < spotFound.length; spot++) {
                                            spotFound[spot] = 1;
                                        }
                                        break;
                                    }
                                case 15:
                                    cardPhase = 4;
                                    cardTick = 10;
                                    if (keptCards != null) {
                                        keptCards[keptCardSlot] = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Both timer codes act only in the two search states. They restart the
                        // clock and set the timer, to 5000 here and to 300000 for "#7172".
                        if (code.equals("#3739")) {
                            switch (gameState) {
                                case 13:
                                case 14:
                                    resetClock();
                                    setTimerValue(5000);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (code.equals("#7172")) {
                            switch (gameState) {
                                case 13:
                                case 14:
                                    resetClock();
                                    setTimerValue(300000);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (code.equals("#6364")) {
                            // Toggles timerRunning only. This code does not call updateTimerText,
                            // unlike the progress restore.
                            timerRunning = !timerRunning;
                        }
                        if (code.equals("#3000")) {
                            // saveOptions(-1) is the same call used for every settings save in this
                            // loop.
                            saveOptions(-1);
                        }
                        if (code.equals("#4444")) {
                            // Tries to delete every record store of the suite. Each delete has its
                            // own try, so one failure does not stop the rest. The game then shuts
                            // down.
                            String[] storeNames = RecordStore.listRecordStores();
                            if (storeNames != null) {
                                for (int n = 0; n < storeNames.length; n++) {
                                    try {
                                        RecordStore.deleteRecordStore(storeNames[n]);
                                    } catch (Exception e) {}
                                }
                            }
                            savingEnabled = false;
                            shutdown();
                        }
                        if (code.equals("#7898") && (gameState == 13 || gameState == 14)) {
                            showCoordinates = !showCoordinates;
                        }
                        if (code.equals("#9719") && gameState == 13) {
                            // Sets arrowFrame to the full itemOrder length and refills the list. It
                            // then recomputes whether the list overflows and asks for the soft
                            // label to be refreshed.
                            arrowFrame = this.itemOrder.length;
                            fillItemOrder();
                            listOverflows = layoutList();
                            softKeysDirty = true;
                        }
                        if (code.equals("#4687") && gameState == 13) {
                            // Restores the starting hint allowance and clears the count of hints
                            // taken this level.
                            hintsLeft = getPartHints();
                            hintsTaken = 0;
                        }
                        if (code.equals("#4686") && gameState == 13) {
                            pickItems();
                            layoutList();
                        }
                        if (code.equals("#1111")) {
                            menuMusicPending = !menuMusicPending;
                        }
                        if (code.equals("#2222")) {
                            loaded = !loaded;
                        }
                        if (code.equals("#7879") && gameState == 15) {
                            this.showFaces = !this.showFaces;
                        }
                        if (code.equals("#7778") && gameState == 15) {
                            cardsCleared = 23;
                        }
                    } else {
                        // Option 1 toggles the memory readout. Both slots get the same value:
                        // "N/A" switches it on and null switches it off. While it is on, the
                        // pacing code replaces the text with live numbers every frame.
                        char[][] stats = this.debugLines;
                        char[] label;
                        if (stats[2] == null) {
                            label = "N/A".toCharArray();
                        } else {
                            label = null;
                        }
                        stats[1] = label;
                        stats[2] = label;
                    }
                } else {
                    // Option 0 toggles the frame rate readout the same way. "N/A" stays until the
                    // first full second has been counted.
                    char[][] stats = this.debugLines;
                    char[] label;
                    if (stats[0] != null) {
                        label = null;
                    } else {
                        label = "N/A".toCharArray();
                    }
                    stats[0] = label;
                }
                pendingCommand = -1;
            }
            synchronized (keyLock) {
                // The copy happens before aging, so this frame's key checks see the untouched
                // states.
                System.arraycopy(keyStates, 0, keySnapshot, 0, 23);
                for (int key = 0; key < 23; key++) {
                    // After copying, entries equal to 3 or 7 are cleared and every other non-zero
                    // entry gains bit 4. For example a 1 becomes 5, and a 3 becomes 0 in the next
                    // frame.
                    if (keyStates[key] != 7 && keyStates[key] != 3) {
                        if (keyStates[key] != 0) {
                            keyStates[key] |= 4;
                        }
                    } else {
                        keyStates[key] = 0;
                    }
                }
            }
            synchronized (this.lock) {
                try {
                    // Until isLoaded reports true, the frame runs loading steps instead of the
                    // state handler.
                    if (isLoaded()) {
                        // Counts down by one frame's 100 ms. A timer of 250 becomes 150, then 50,
                        // then -50, and reset2 runs on that third frame.
                        if (releasedKey > 0) {
                            releasedKey -= 100;
                            if (releasedKey <= 0) {
                                reset2();
                            }
                        }
                        // Result of the state handler. 0 keeps the current state, and any other
                        // value is resolved and committed below.
                        int next;
                        decide: {
                            // A reset request is consumed once. In the three play states it skips
                            // the handler and goes to state 12. Elsewhere it only closes the
                            // message and the handler still runs this frame.
                            if (pauseRequested) {
                                pauseRequested = false;
                                switch (gameState) {
                                    case 13:
                                    case 14:
                                    case 15:
                                        next = 12;
                                        break decide;
                                    default:
                                        reset2();
                                        break;
                                }
                            }
                            stateSwitch: switch (gameState) {
                                case 1:
                                    {
                                        // Per-level arrays hold two entries. levelCount from the
                                        // progress record must not exceed 2, or the restore fails
                                        // and the progress defaults are put back.
                                        levelItemsLeft = new int[2];
                                        fontOffsets = new int[2];
                                        levelItemOrders = new byte[2][];
                                        animData = new byte[2][];
                                        levelImages = new Image[2];
                                        partSetupPending = true;
                                        levelUseCounts = new byte[2][];
                                        // The progress record stores exactly tipsPending.length
                                        // booleans, so changing this size changes the record
                                        // layout.
                                        tipsPending = new boolean[15];
                                        // tipBase is fixed at 28 here, before any record is read.
                                        tipBase = 28;
                                        // Defaults first: progress is reset and levels are cleared
                                        // before the records are read, so a missing or damaged
                                        // record leaves a fresh game.
                                        resetGame();
                                        screenHeight = 0;
                                        reset();
                                        // The language resource is a flat list of name and code
                                        // pairs. With six strings, names come from indexes 0, 2
                                        // and 4 and codes from 1, 3 and 5. With an odd count the
                                        // last string is dropped.
                                        String[] langs = loadStrings("/langs", "");
                                        if (langs != null) {
                                            int count = langs.length / 2;
                                            languageNames = new String[count];
                                            languageCodes = new String[count];
                                            for (int n = 0; n < count; n++) {
                                                languageNames[n] = langs[n << 1];
                                                languageCodes[n] = langs[(n << 1) + 1];
                                            }
                                        } else {
                                            // Without a language list there is one language whose
                                            // name and code are both an empty string.
                                            languageNames = languageCodes = new String[]{""};
                                        }
                                        if (!hasLanguageChoice()) {
                                            // Single-language builds take the locale from the
                                            // UNITYLANGUAGE application property, trimmed, and use
                                            // an empty string when it is missing.
                                            if ((languageProperty = DDW2.instance.getAppProperty("UNITYLANGUAGE")) != null) {
                                                languageProperty = languageProperty.trim();
                                            } else {
                                                languageProperty = "";
                                            }
                                        }
                                        // Music starts off, so a missing settings record leaves it
                                        // off.
                                        setMusicOn(false);
                                        // Settings record "b": an int version that must be 20,
                                        // music flag, menuMusicPending, player name, language code,
                                        // then for each table every entry's score and name. A
                                        // record with any other version is ignored and the
                                        // defaults stay.
                                        byte[] settings = loadRecord("b");
                                        if (settings != null) {
                                            ByteArrayInputStream stream = new ByteArrayInputStream(settings);
                                            DataInputStream in = new DataInputStream(stream);
                                            try {
                                                try {
                                                    if (in.readInt() == 20) {
                                                        setMusicOn(in.readBoolean());
                                                        menuMusicPending = in.readBoolean();
                                                        playerName = in.readUTF();
                                                        String language = in.readUTF();
                                                        // The language is matched by its stored code. An
                                                        // unknown code leaves the selection unchanged.
                                                        for (int n = 0; n < languageCodes.length; n++) {
                                                            if (languageCodes[n].equals(language)) {
                                                                setLanguage(n);
                                                                break;
                                                            }
                                                        }
                                                        for (int table = 0; table < 2; table++) {
                                                            for (int n = 0; n < highScores[table].length; n++) {
                                                                highScores[table][n] = in.readInt();
                                                                highScoreNames[table][n] = in.readUTF();
                                                            }
                                                        }
                                                    }
                                                } catch (IOException e) {
                                                    // On a read failure the high scores and music are
                                                    // reset to defaults. The exception is then rethrown
                                                    // only so that the outer catch swallows it after the
                                                    // reset, and finally still closes the stream.
                                                    resetHighScores();
                                                    setMusicOn(false);
                                                    throw e;
                                                } catch (RuntimeException e) {
                                                    resetHighScores();
                                                    setMusicOn(false);
                                                    throw e;
                                                }
                                            } catch (Exception e) {
                                                // a damaged record leaves the defaults in place
                                            } finally {
                                                try {
                                                    in.close();
                                                } catch (Exception e) {}
                                            }
                                        }
                                        // Marks that the settings read has been attempted, whether
                                        // or not a record was found.
                                        settingsRead = true;
                                        // Progress record "a": the version must be 134, followed
                                        // by fields in exactly this order. The code that writes
                                        // the record must keep the same order, or every later
                                        // field is read from the wrong offset.
                                        byte[] progress = loadRecord("a");
                                        if (progress != null) {
                                            ByteArrayInputStream stream = new ByteArrayInputStream(progress);
                                            DataInputStream in = new DataInputStream(stream);
                                            try {
                                                try {
                                                    if (in.readInt() == 134) {
                                                        levelIndex = in.readInt();
                                                        scriptState = in.readInt();
                                                        partScore = in.readInt();
                                                        lastSpotsFound = in.readInt();
                                                        totalSpots = in.readInt();
                                                        screenHeight = in.readInt();
                                                        viewX = in.readInt();
                                                        viewY = in.readInt();
                                                        this.pointerX = in.readInt();
                                                        this.pointerY = in.readInt();
                                                        // Press and drag positions are not stored and always
                                                        // restart at zero.
                                                        soundIndex = 0;
                                                        remainderY = 0;
                                                        volume = 0;
                                                        velocityY = 0;
                                                        for (int n = 0; n < tipsPending.length; n++) {
                                                            tipsPending[n] = in.readBoolean();
                                                        }
                                                        timerValue = in.readInt();
                                                        // Restoring progress always turns sound on and
                                                        // applies it.
                                                        timerRunning = true;
                                                        updateTimerText();
                                                        partSetupPending = in.readBoolean();
                                                        levelCount = in.readInt();
                                                        partNumber = in.readInt();
                                                        // Each per-level array is read levelCount times. A
                                                        // count above the array length throws, and the catch
                                                        // below resets progress.
                                                        for (int n = 0; n < levelCount; n++) {
                                                            levelItemOrders[n] = readBytes(in);
                                                        }
                                                        for (int n = 0; n < levelCount; n++) {
                                                            animData[n] = readBytes(in);
                                                        }
                                                        for (int n = 0; n < levelCount; n++) {
                                                            levelItemsLeft[n] = in.readInt();
                                                        }
                                                        for (int n = 0; n < levelCount; n++) {
                                                            fontOffsets[n] = in.readInt();
                                                        }
                                                        hintsLeft = in.readInt();
                                                        itemsFound = in.readInt();
                                                        missedTaps = in.readInt();
                                                        queueHead = in.readInt();
                                                        for (int n = 0; n < levelCount; n++) {
                                                            levelUseCounts[n] = readBytes(in);
                                                        }
                                                        timeBonus = in.readInt();
                                                        retries = in.readInt();
                                                        // The spot flags restored here are kept by loading
                                                        // step 22, which only creates the array when it is
                                                        // null.
                                                        spotFound = readBytes(in);
                                                        this.spotsFound = in.readInt();
                                                        spotStreak = in.readInt();
                                                        spotScore = in.readInt();
                                                        // The spot score is shown through the time formatter
                                                        // at one thousand times its value. cardScore uses
                                                        // the same scaling.
                                                        setScoreText(formatTime(spotScore * 1000));
                                                        centerSpotView = in.readBoolean();
                                                        barX = in.readInt();
                                                        gameCompleted = in.readBoolean();
                                                        streakAward = in.readBoolean();
                                                        partAward = in.readBoolean();
                                                        gameHintsTaken = in.readInt();
                                                        noHintsAward = in.readBoolean();
                                                        gameMissedTaps = in.readInt();
                                                        noMissesAward = in.readBoolean();
                                                        foundItems = readTable(in);
                                                        foundSpots = readTable(in);
                                                        soundCache = readTable(in);
                                                        loadDone = in.readBoolean();
                                                        properties = readTable(in);
                                                        awardSnapshot = readBytes(in);
                                                        // screenHeight is read a second time here, and this
                                                        // value replaces the one read earlier in the record.
                                                        screenHeight = in.readInt();
                                                        // The card arrays are created only when absent, so
                                                        // an existing grid is overwritten in place.
                                                        if (cards == null) {
                                                            cards = new byte[3][25];
                                                        }
                                                        if (keptCards == null) {
                                                            keptCards = new byte[3];
                                                        }
                                                        // Card-major order: for each of the 25 cards the
                                                        // three rows are read in turn, face, state, phase,
                                                        // giving 75 bytes.
                                                        for (int card = 0; card < 25; card++) {
                                                            for (int row = 0; row < 3; row++) {
                                                                cards[row][card] = in.readByte();
                                                            }
                                                        }
                                                        for (int n = 0; n < 3; n++) {
                                                            keptCards[n] = in.readByte();
                                                        }
                                                        cardsCleared = in.readInt();
                                                        cardScore = in.readInt();
                                                        barMax = in.readInt();
                                                        // The cursor and its previous cell start out equal,
                                                        // so no movement is pending after a restore.
                                                        previousCard = cardCursor = in.readInt();
                                                        cardPhase = in.readInt();
                                                    }
                                                } catch (IOException e) {
                                                    // A partial read would leave mixed old and new
                                                    // values, so progress, mode and levels are all reset
                                                    // before the exception is swallowed.
                                                    resetGame();
                                                    screenHeight = 0;
                                                    reset();
                                                    throw e;
                                                } catch (RuntimeException e) {
                                                    resetGame();
                                                    screenHeight = 0;
                                                    reset();
                                                    throw e;
                                                }
                                            } catch (Exception e) {
                                                // a damaged record leaves the defaults in place
                                            } finally {
                                                try {
                                                    in.close();
                                                } catch (Exception e) {}
                                            }
                                        }
                                        // Marks that the progress read has been attempted, whether
                                        // or not a record was found.
                                        progressRead = true;
                                        // Saves once, then probes with saveLiveGame false.
                                        // firstLaunch is true when that probe reports failure. The
                                        // save is then repeated with saveLiveGame set.
                                        saveOptions(-1);
                                        saveLiveGame = false;
                                        firstLaunch = !saveProgress(-1);
                                        saveLiveGame = true;
                                        saveProgress(-1);
                                        // A language choice of 255 means none has been made. Only
                                        // multi-language builds turn that into a request to ask
                                        // the player.
                                        boolean noLanguage = languageIndex == 255;
                                        if (hasLanguageChoice()) {
                                            this.askLanguage = noLanguage;
                                        }
                                        loadSharedTexts();
                                        // Both fonts are loaded after loadStrings. The large font
                                        // is the default for text.
                                        mainFont = createFont(1);
                                        headerFont = createFont(0);
                                        setFonts(headerFont, mainFont);
                                        debugFont = headerFont;
                                        // Sound slots are sized from soundCount, and -1 marks that
                                        // nothing is playing.
                                        sounds = new Sound[soundCount];
                                        soundLoops = new byte[soundCount];
                                        musicIndex = -1;
                                        addCommand("#6364");
                                        addCommand("#3738");
                                        addCommand("#3739");
                                        addCommand("#7172");
                                        addCommand("#3000");
                                        addCommand("#4444");
                                        addCommand("#7898");
                                        addCommand("#9719");
                                        addCommand("#4686");
                                        addCommand("#4687");
                                        addCommand("#1111");
                                        // 60 resolves to 55, the splash state, once this handler
                                        // returns.
                                        next = 60;
                                        addCommand("#2222");
                                        addCommand("#7879");
                                        addCommand("#7778");
                                        // setStage(1) is called here, before the state change to
                                        // the splash.
                                        setStage(1);
                                        break;
                                    }
                                // One shared handler serves every menu-like state. pageFlags
                                // selects its behaviour: bit 4 or 8 means text entry, bit 0x10 a
                                // horizontal list with per-entry enabling, and bits 1 to 4 allow
                                // selection without that check.
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 12:
                                case 17:
                                case 18:
                                case 23:
                                case 26:
                                case 53:
                                case 57:
                                case 68:
                                case 69:
                                case 70:
                                case 71:
                                case 72:
                                case 73:
                                case 74:
                                case 75:
                                case 76:
                                case 77:
                                case 91:
                                case 92:
                                case 94:
                                case 95:
                                case 96:
                                case 97:
                                case 100:
                                case 109:
                                case 113:
                                    {
                                        boolean firePressed = false;
                                        if (fireSelects) {
                                            // && binds tighter than ||, so key 14 always counts as
                                            // fire. Key 5 counts only when bit 4 is clear, which
                                            // keeps it free to type in that entry mode.
                                            firePressed = isKeyPressed(14) || isKeyPressed(5) && (pageFlags & 4) == 0;
                                        }
                                        // Selection needs the select key or fire, a selectable
                                        // entry and a visible select label. In a horizontal list
                                        // the entry must also be marked enabled in entryIds.
                                        if ((isKeyPressed(21) || firePressed)
                                                && ((pageFlags & 7) != 0 || (pageFlags & 0x10) != 0 && entryIds[selectedLine] != 0)
                                                && leftSoftLabel != null) {
                                            makeChoice(selectedLine);
                                        }
                                        // Back key 22 leaves the menu only outside text entry and
                                        // only when a back label is shown. In text entry the same
                                        // key deletes characters instead.
                                        if ((pageFlags & 0xc) == 0 && isKeyPressed(22) && rightSoftLabel != null) {
                                            makeChoice(-1);
                                        }
                                        // Up and down keys move the selection only in vertical
                                        // lists, while left and right keys move it only in
                                        // horizontal lists, by one step each way.
                                        if ((isKeyPressed(16) || isKeyPressed(8)) && (pageFlags & 0x10) == 0) {
                                            moveCursor(1);
                                        }
                                        if ((isKeyPressed(15) || isKeyPressed(2)) && (pageFlags & 0x10) == 0) {
                                            moveCursor(-1);
                                        }
                                        if ((isKeyPressed(18) || isKeyPressed(6)) && (pageFlags & 0x10) != 0) {
                                            moveCursor(1);
                                        }
                                        if ((isKeyPressed(17) || isKeyPressed(4)) && (pageFlags & 0x10) != 0) {
                                            moveCursor(-1);
                                        }
                                        // text entry: keys cycle through their characters
                                        if ((pageFlags & 0xc) != 0) {
                                            // Set when any editing key acts this frame, which
                                            // restarts the one-second commit timer.
                                            boolean typed = false;
                                            if (isKeyPressed(10)) {
                                                // Key 10 flips upper case for later characters and
                                                // does not change ones already typed.
                                                capsLock = !capsLock;
                                            }
                                            if (isKeyPressed(22)) {
                                                // With text present one character is removed and
                                                // nameFull is cleared so typing can resume. With no
                                                // text the back action leaves the entry.
                                                if (getInputLength() > 0) {
                                                    nameFull = false;
                                                    deleteChar();
                                                } else {
                                                    makeChoice(-1);
                                                }
                                                tapKey = -1;
                                                typed = true;
                                            }
                                            // Multi-tap: with activeKeyLetters "abc", the first
                                            // press inserts 'a'. Pressing the same key again within
                                            // the timeout sets tapIndex to 1 and replaces it with
                                            // 'b', then 'c', and a fourth press wraps to 'a'
                                            // through the modulo.
                                            for (int group = 0; group < typingKeys.length; group++) {
                                                if (isKeyPressed(typingKeys[group])) {
                                                    if (activeKeyLetters[group].length() > 0) {
                                                        if (group == tapKey) {
                                                            if (!nameFull) {
                                                                tapIndex = (tapIndex + 1) % activeKeyLetters[group].length();
                                                                deleteChar();
                                                                appendChar(activeKeyLetters[group].charAt(tapIndex));
                                                            }
                                                        } else {
                                                            tapIndex = 0;
                                                            // New characters are inserted only below eight
                                                            // characters. Cycling replaces the last character
                                                            // and so never grows the text.
                                                            if (getInputLength() < 8) {
                                                                appendChar(activeKeyLetters[group].charAt(0));
                                                            }
                                                        }
                                                        // Keys with one character, or none, clear
                                                        // tapKey, so the next press of the same key
                                                        // appends another character.
                                                        if (activeKeyLetters[group].length() > 1) {
                                                            tapKey = group;
                                                        } else {
                                                            tapKey = -1;
                                                        }
                                                    }
                                                    typed = true;
                                                }
                                            }
                                            if (typed) {
                                                buildMenuLines();
                                                layoutMenu();
                                                // One second after the last keystroke the current
                                                // character is committed.
                                                charCommitTime = frameStartTime + 1000;
                                            }
                                            // On timeout the next press starts a new character. At
                                            // eight characters nameFull is set, which also stops
                                            // cycling the last one.
                                            if (frameStartTime > charCommitTime) {
                                                tapKey = -1;
                                                tapIndex = 0;
                                                if (getInputLength() >= 8) {
                                                    nameFull = true;
                                                }
                                                perfectDay = true;
                                            }
                                        }
                                        // Checked before the timer, so makeChoice(-2) runs on the
                                        // frame after pageDeadline passes, not on the same frame.
                                        if (pageTimedOut) {
                                            makeChoice(-2);
                                            pageTimedOut = false;
                                        }
                                        if (pageDeadline > -1 && pageDeadline < frameStartTime) {
                                            pageTimedOut = true;
                                            pageDeadline = -1;
                                        }
                                        if (this.choiceMade) {
                                            // Only the low 16 bits of the result become the next
                                            // state.
                                            next = getChoiceId() & 0xffff;
                                            break;
                                        }
                                        next = 0;
                                        break;
                                    }
                                // Hidden-item round. Back key 22 leads to state 12 through the
                                // fallback below the block. With the menu open, keys go to
                                // handleTipKey instead of the play logic.
                                case 13:
                                    // The clock and elapsed both advance by one frame's 100 ms
                                    // before the back key is checked.
                                    updateAnim(100);
                                    streakTime += 100;
                                    if (!isKeyPressed(22)) {
                                        if (!tipOpen) {
                                            if (!isNoteShown()) {
                                                // Any scrollable direction forces a full repaint
                                                // every frame.
                                                if (canScrollUp() || canScrollLeft() || canScrollDown() || canScrollRight()) {
                                                    bandsDirty = true;
                                                }
                                                updateTimer(100);
                                                // the hint arrow flies towards the item, then turns into stars
                                                if (hintActive) {
                                                    // oldTime is one more than the remaining time before
                                                    // this frame's decrement, so newTime is always
                                                    // smaller. The distance therefore shrinks every
                                                    // frame and integer truncation finally makes it
                                                    // zero, which is what lets the arrival test succeed.
                                                    int oldTime = this.patience + 1;
                                                    this.patience = Math.max(1, this.patience - 100);
                                                    int newTime = this.patience;
                                                    int oldX = this.pressedKey;
                                                    int oldY = this.dayCount;
                                                    if (!hintArrived) {
                                                        // On arrival the arrow gives way to the stars image
                                                        // when there is one, centred on the item, and both
                                                        // the old and the new rectangles are repainted.
                                                        if (this.pressedKey == repeatCount && this.dayCount == customerX) {
                                                            this.dayCount += getHintHeight() >> 1;
                                                            hintImage = null;
                                                            customerState = mapSprite.frameHeight;
                                                            customerIndex = 3;
                                                            if (starsImage != null) {
                                                                hintImage = starsImage;
                                                                this.pressedKey += hintOffsetX - (customerState >> 1);
                                                                this.dayCount -= starsImage.getHeight() >> 1;
                                                            }
                                                            invalidateMapRegion(this.pressedKey, this.dayCount, this.pressedKey + getHintWidth(), this.dayCount + getHintHeight());
                                                            invalidateMapRegion(oldX, oldY, oldX + getHintWidth(), oldY + getHintHeight());
                                                            hintArrived = true;
                                                        } else {
                                                            Math.abs(((int) System.currentTimeMillis() & 0x7ff) - 1024);
                                                            // With the arrow 300 pixels from its target and
                                                            // patience 1500, it moves to 300 * 1400 / 1501 =
                                                            // 279. When patience is 100 the new time is 1, so
                                                            // the remaining distance falls to under 1% of what
                                                            // it was.
                                                            this.pressedKey = repeatCount + (this.pressedKey - repeatCount) * newTime / oldTime;
                                                            this.dayCount = customerX + (this.dayCount - customerX) * newTime / oldTime;
                                                            if (oldX != this.pressedKey || oldY != this.dayCount) {
                                                                invalidateMapRegion(oldX, oldY, oldX + getHintWidth(), oldY + getHintHeight());
                                                            }
                                                        }
                                                    } else if (customerIndex <= 0) {
                                                        // customerIndex counts 3, 2, 1, 0 over frames, so the
                                                        // star frame advances every fourth frame, about
                                                        // every 400 ms.
                                                        customerIndex = 3;
                                                        customerY++;
                                                        // Wraps to the first star frame once the frame's
                                                        // left edge would pass the image width.
                                                        if (customerY * mapSprite.frameHeight > starsImage.getWidth()) {
                                                            customerY = 0;
                                                        }
                                                        invalidateMapRegion(oldX, oldY, oldX + getHintWidth(), oldY + getHintHeight());
                                                    } else {
                                                        customerIndex--;
                                                    }
                                                }
                                                updateClockText(100);
                                                // The round ends when no item is wanted, time has
                                                // run out or isGameOver reports true. 85 then
                                                // resolves to the main menu state.
                                                if (this.itemCount == 0 || getTimeLeft() == 0 || isGameOver()) {
                                                    next = 85;
                                                    break;
                                                }
                                                applyMotion(100);
                                                // Set by state 84 only while hints remain. One hint
                                                // is spent here and the arrow is launched.
                                                if (hintRequested) {
                                                    hintsLeft--;
                                                    hintsTaken++;
                                                    pageCount++;
                                                    invalidateMapRegion(this.pressedKey, this.dayCount, this.pressedKey + getHintWidth(), this.dayCount + getHintHeight());
                                                    // Seeded with the frame time. The unsigned shift
                                                    // makes the value non-negative, so the modulo picks
                                                    // an index among the wanted items only.
                                                    Random random = new Random(frameStartTime);
                                                    byte item = this.itemOrder[(random.nextInt() >>> 1) % this.itemCount];
                                                    int tile = itemTiles.cellAt(0, item);
                                                    int[] hidden = this.layerTiles;
                                                    // The first visible layer cell whose tile equals the
                                                    // item's first tile becomes the target. If no cell
                                                    // matches, the target from the last hint is kept.
                                                    search: for (int layer = 0; layer < hidden.length; layer++) {
                                                        if (hidden[layer] == 0) {
                                                            Sprite map = layers[layer];
                                                            int cols = map.cols;
                                                            int rows = map.rows;
                                                            for (int row = 0; row != rows; row++) {
                                                                for (int col = 0; col != cols; col++) {
                                                                    if (map.cellAt(col, row) == tile) {
                                                                        int[] bounds = mapSprite.cellBounds(col, row, layer);
                                                                        // + binds tighter than >>, so this is the midpoint
                                                                        // of the cell's left and right edges. The next line
                                                                        // does the same with the top and bottom edges.
                                                                        repeatCount = bounds[0] + bounds[2] >> 1;
                                                                        customerX = bounds[1] + bounds[3] >> 1;
                                                                        break search;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    customerY = 0;
                                                    if (starsImage != null) {
                                                        starsImage.getWidth();
                                                    }
                                                    hintArrived = false;
                                                    int startOffset;
                                                    int dropY;
                                                    if (repeatCount >= mapSprite.rows >> 1) {
                                                        // The left arrow starts at x 4 plus one arrow width,
                                                        // and its target is moved one width left so the
                                                        // image ends beside the item. The right arrow starts
                                                        // one width left of x 116.
                                                        hintImage = hintArrowLeft;
                                                        hintStartX = 4;
                                                        startOffset = getHintWidth();
                                                        dropY = getHintHeight() + 10;
                                                        repeatCount -= getHintWidth();
                                                        hintOffsetX = getHintWidth();
                                                    } else {
                                                        hintImage = hintArrowRight;
                                                        hintStartX = 116;
                                                        startOffset = -getHintWidth();
                                                        dropY = getHintHeight() + 10;
                                                        hintOffsetX = 0;
                                                    }
                                                    customerState = getHintWidth();
                                                    customerX -= getHintHeight() >> 1;
                                                    // The start height is counted from the top of the
                                                    // view, and the arrow begins one image height plus
                                                    // 10 pixels below it.
                                                    arrowY = viewTop + 5;
                                                    this.pressedKey = hintStartX + viewX + startOffset;
                                                    this.dayCount = arrowY + viewY - viewTop + dropY;
                                                    // Flight time in milliseconds, about 15 frames.
                                                    this.patience = 1500;
                                                    hintRequested = false;
                                                    hintActive = true;
                                                    bandsDirty = true;
                                                }
                                                // The select key rotates the wanted items when
                                                // they do not all fit in the list.
                                                if (listOverflows && isKeyPressed(21)) {
                                                    // rotate the list of wanted items
                                                    for (int step = 0; step <= lastListedItem; step++) {
                                                        // Each pass bubbles the first wanted item to the end
                                                        // of the wanted part: with four wanted items
                                                        // [a,b,c,d] one pass gives [b,c,d,a]. The loop runs
                                                        // lastListedItem + 1 passes.
                                                        int n = 0;
                                                        while (true) {
                                                            int current = n;
                                                            if (current >= this.itemCount - 1) {
                                                                break;
                                                            }
                                                            byte item = this.itemOrder[current];
                                                            n = current + 1;
                                                            this.itemOrder[current] = this.itemOrder[n];
                                                            this.itemOrder[n] = item;
                                                        }
                                                    }
                                                    // The soft label is refreshed only when the
                                                    // overflow actually changes.
                                                    boolean overflows = layoutList();
                                                    if (listOverflows != overflows) {
                                                        softKeysDirty = true;
                                                        listOverflows = overflows;
                                                    }
                                                } else if (isKeyPressed(14) || isKeyPressed(5)) {
                                                    // A tap cancels any running hint animation first.
                                                    hintActive = false;
                                                    invalidateMapRegion(this.pressedKey, this.dayCount, this.pressedKey + getHintWidth(), this.dayCount + getHintHeight());
                                                    hintImage = null;
                                                    hintArrived = false;
                                                    Sprite map = mapSprite;
                                                    int tapX = this.pointerX;
                                                    int tapY = this.pointerY;
                                                    int cellW = mapSprite.frameHeight;
                                                    int layer = 0;
                                                    // The hit area is a box ending at the pointer. Its
                                                    // width and height are the cell width divided by
                                                    // marginX and by marginY.
                                                    int[] area = Sprite.boundsOf(tapX - cellW / marginX, tapY - cellW / marginY, tapX, tapY);
                                                    // These are the cells the box covers, with the right
                                                    // and bottom edges exclusive. With 16-pixel cells
                                                    // and x from 20 to 36, columns 1 and 2 are checked.
                                                    int firstCol = area[0] / map.frameHeight;
                                                    int lastCol = (area[2] - 1) / map.frameHeight;
                                                    int firstRow = area[1] / map.cellHeight;
                                                    int lastRow = (area[3] - 1) / map.cellHeight;
                                                    int[] hidden = this.layerTiles;
                                                    boolean hit;
                                                    scan: while (true) {
                                                        if (layer >= hidden.length) {
                                                            hit = false;
                                                            break;
                                                        }
                                                        // Hidden layers are skipped, so only visible cells
                                                        // can be tapped.
                                                        if (hidden[layer] == 0) {
                                                            Sprite layerMap = layers[layer];
                                                            for (int row = firstRow; row <= lastRow; row++) {
                                                                for (int col = firstCol; col <= lastCol; col++) {
                                                                    int tile = layerMap.cellAt(col, row);
                                                                    byte[] items = this.itemOrder;
                                                                    int count = this.itemCount;
                                                                    int found;
                                                                    lookup: {
                                                                        // Tile 0 never matches. Otherwise found becomes the
                                                                        // position, among the wanted items, of the first
                                                                        // item that has this tile in any of its frame
                                                                        // columns, or -1.
                                                                        if (tile != 0) {
                                                                            found = 0;
                                                                            int tileCols = itemTiles.cols;
                                                                            for (; found < count; found++) {
                                                                                byte item = items[found];
                                                                                for (int frame = 0; frame < tileCols; frame++) {
                                                                                    if (itemTiles.cellAt(frame, item) == tile) {
                                                                                        break lookup;
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                        found = -1;
                                                                    }
                                                                    if (found != -1) {
                                                                        int[] cell = mapSprite.cellBounds(col, row, layer);
                                                                        // The strict comparisons mean that boxes which only
                                                                        // touch at an edge do not overlap.
                                                                        boolean overlaps = area[0] < cell[2] && area[2] > cell[0]
                                                                                && area[1] < cell[3] && area[3] > cell[1];
                                                                        if (overlaps) {
                                                                            if (found != -1) {
                                                                                // A hit shrinks the wanted count and fills the
                                                                                // found-item popup with the item's icon and its
                                                                                // name, wrapped to 128 pixels.
                                                                                this.itemCount--;
                                                                                setLevelItemsLeft(this.itemCount);
                                                                                itemsFound++;
                                                                                Sprite icons = tiles[0];
                                                                                int icon = itemTiles.cellAt(0, this.itemOrder[found]) - 1;
                                                                                String name = itemNames[this.itemOrder[found]];
                                                                                noteTime = 0;
                                                                                noteIcons = icons;
                                                                                noteIcon = icon;
                                                                                noteLines = wrapChars(headerFont, name.toCharArray(), 128, null);
                                                                                // move the found item behind the ones still wanted
                                                                                if (found != this.itemCount) {
                                                                                    // With [a,b,c,d] and b found, the count drops to 3.
                                                                                    // c and d shift left and b goes to index 3, giving
                                                                                    // [a,c,d,b]. When the last wanted item is found it
                                                                                    // is already in place.
                                                                                    byte item = this.itemOrder[found];
                                                                                    System.arraycopy(this.itemOrder, found + 1, this.itemOrder,
                                                                                            found, this.itemCount - found);
                                                                                    this.itemOrder[this.itemCount] = item;
                                                                                }
                                                                                // Marks the item ids between the new and the old
                                                                                // count, which is the one just found.
                                                                                clearMatchingTiles(this.itemOrder, this.itemCount, this.itemCount + 1);
                                                                                setLevelItemOrder(this.itemOrder);
                                                                            }
                                                                            boolean overflowing = layoutList();
                                                                            if (listOverflows != overflowing) {
                                                                                softKeysDirty = true;
                                                                                listOverflows = overflowing;
                                                                            }
                                                                            hit = true;
                                                                            break scan;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        layer++;
                                                    }
                                                    if (!hit) {
                                                        // A miss at the same position as the last miss is
                                                        // ignored, so holding the pointer still does not
                                                        // pile up misses.
                                                        int missX = this.pointerX;
                                                        int missY = this.pointerY;
                                                        if (lastMissX != missX || servedCount != missY) {
                                                            missedTaps++;
                                                            lastMissX = missX;
                                                            servedCount = missY;
                                                            // More than 2200 ms since the last counted miss
                                                            // starts a new streak. Before that, a first find
                                                            // with one miss sets tip 30, and otherwise at
                                                            // least two misses set tip 34.
                                                            if (streakTime - arrowX > 2200) {
                                                                if (isTipPending(30) && itemsFound >= 1 && missedTaps >= 1) {
                                                                    setTip(30);
                                                                    layoutTip();
                                                                } else if (isTipPending(34) && itemsFound >= 1 && missedTaps >= 2) {
                                                                    setTip(34);
                                                                    layoutTip();
                                                                }
                                                                quickMisses = 1;
                                                                streakTime = 0;
                                                                arrowX = 0;
                                                            } else {
                                                                // rapid random tapping costs time
                                                                quickMisses++;
                                                                // Misses at elapsed 0, 800 and 1500 each come within
                                                                // 2200 ms of the one before. The third brings the
                                                                // streak to 3 and cuts 30000 from the deadline, and
                                                                // every further quick miss cuts it again.
                                                                arrowX = streakTime;
                                                                if (quickMisses >= 3) {
                                                                    setTimerTarget(getTimeLeft() - 30000);
                                                                    if (isTipPending(28)) {
                                                                        setTip(28);
                                                                        layoutTip();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // A miss ends the hit streak, keeping the best so
                                                        // far. It also clears the found-item popup before
                                                        // the miss marker is shown.
                                                        bestStreak = Math.max(hitStreak, bestStreak);
                                                        hitStreak = 0;
                                                        missBlink = 0;
                                                        missBlinkTick = 0;
                                                        noteIcons = null;
                                                        noteIcon = 0;
                                                        noteLines = null;
                                                        invalidateAround(this, this.pointerX, this.pointerY);
                                                    } else {
                                                        // A hit clears the remembered miss position and the
                                                        // tapping streak, so the next miss always counts.
                                                        lastMissX = -1;
                                                        servedCount = -1;
                                                        quickMisses = 0;
                                                        hitStreak++;
                                                        start();
                                                    }
                                                } else if (isKeyPressed(21)) {}
                                            }
                                        } else {
                                            // With the menu open, every key from 0 to 20 that is
                                            // reported pressed goes to the menu handler.
                                            int key = 0;
                                            applyMotion(100);
                                            for (; key < 21; key++) {
                                                if (isKeyPressed(key)) {
                                                    handleTipKey(key);
                                                }
                                            }
                                            if (!isKeyPressed(21)) {}
                                        }
                                        // The select label shows the list text only while the
                                        // list overflows and the tip is closed.
                                        if (softKeysDirty) {
                                            if (listOverflows && !tipOpen) {
                                                leftSoftIcon = null;
                                                leftSoftLabel = sharedTexts[21];
                                            } else {
                                                leftSoftIcon = null;
                                                leftSoftLabel = null;
                                            }
                                            bandsDirty = true;
                                            softKeysDirty = false;
                                        }
                                        next = 0;
                                        break;
                                    }
                                    // Reached only when the back key is reported pressed, and it
                                    // leads to state 12.
                                    next = 12;
                                    break;
                                // Spot round. It ends through 86 when isGameOver reports true or
                                // every spot is found, and back key 22 leads to state 12.
                                case 14:
                                    if (!isKeyPressed(22)) {
                                        if (!tipOpen) {
                                            updateTimer(100);
                                            updateClockText(100);
                                            if (isGameOver()) {
                                                next = 86;
                                                break;
                                            }
                                            applyMotion(100);
                                            if (this.spotsFound == spotMasks.length) {
                                                next = 86;
                                                break;
                                            }
                                            if (isKeyPressed(14) || isKeyPressed(5)) {
                                                // Unfound spots are tested in order and the first
                                                // one under the pointer is taken, so one tap finds
                                                // at most one spot.
                                                int spot = 0;
                                                int total = spotFound.length;
                                                boolean hit;
                                                while (true) {
                                                    if (spot >= total) {
                                                        hit = false;
                                                        break;
                                                    }
                                                    if (spotFound[spot] == 0) {
                                                        byte col = spotCols[spot];
                                                        byte row = spotRows[spot];
                                                        int cellW = mapSprite.frameHeight;
                                                        int spotX = col * cellW;
                                                        int cellH = mapSprite.cellHeight;
                                                        int spotY = row * cellH;
                                                        // A spot covers one cell with the right and bottom
                                                        // edges exclusive. Spot column 3 with 16-pixel cells
                                                        // covers x from 48 to 63.
                                                        if (this.pointerX >= spotX && this.pointerY >= spotY && this.pointerX < spotX + cellW
                                                                && this.pointerY < spotY + cellH) {
                                                            spotFound[spot] = 1;
                                                            this.spotsFound++;
                                                            // Tip 33 is set on the first spot found.
                                                            if (this.spotsFound == 1 && isTipPending(33)) {
                                                                setTip(33);
                                                                layoutTip();
                                                            }
                                                            hit = true;
                                                            // The status shows found and total, such as "3/10".
                                                            setCountText("" + this.spotsFound + "/" + total);
                                                            invalidateMapRegion(spotX, spotY, spotX + cellW, spotY + cellH);
                                                            break;
                                                        }
                                                    }
                                                    spot++;
                                                }
                                                if (!hit) {
                                                    if (spotStreak != 0) {
                                                        spotStreak = 0;
                                                    }
                                                } else {
                                                    // Consecutive hits add 1, 2, 3 and so on, so three
                                                    // hits in a row give 6 points. A miss sets the
                                                    // streak back to 0.
                                                    spotScore += ++spotStreak;
                                                    setScoreText(formatTime(spotScore * 1000));
                                                    start();
                                                }
                                            } else if (isKeyPressed(21)) {}
                                        } else {
                                            applyMotion(100);
                                            for (int key = 0; key < 21; key++) {
                                                if (isKeyPressed(key)) {
                                                    handleTipKey(key);
                                                }
                                            }
                                            if (!isKeyPressed(21)) {}
                                        }
                                        next = 0;
                                        break;
                                    }
                                    next = 12;
                                    break;
                                // Card round. cardPhase 0 waits for picks, 1 waits to judge two
                                // cards, 2 waits for the turn-down or the fade, 3 waits for a card
                                // choice and 4 ends the round.
                                case 15:
                                    if (!isKeyPressed(22)) {
                                        // Cycles from 0 to 99. Fading cards advance only on even
                                        // values, so every other frame.
                                        cardTick = (cardTick + 1) % 100;
                                        if (cardPhase != 4) {
                                            if (cardPhase != 1) {
                                                if (!tipOpen) {
                                                    // Every cursor move clears the old highlight and
                                                    // remembers the old cell before the movement
                                                    // animation starts.
                                                    if (isKeyPressed(18) || isKeyPressed(6)) {
                                                        clearDeckMark();
                                                        previousCard = cardCursor;
                                                        moveCursorHorizontally(1);
                                                        startCursorMove();
                                                    } else if (isKeyPressed(17) || isKeyPressed(4)) {
                                                        clearDeckMark();
                                                        previousCard = cardCursor;
                                                        moveCursorHorizontally(-1);
                                                        startCursorMove();
                                                    } else if (isKeyPressed(15) || isKeyPressed(2)) {
                                                        clearDeckMark();
                                                        previousCard = cardCursor;
                                                        moveCursorUp();
                                                        startCursorMove();
                                                    } else if (isKeyPressed(16) || isKeyPressed(8)) {
                                                        clearDeckMark();
                                                        previousCard = cardCursor;
                                                        moveCursorDown();
                                                        startCursorMove();
                                                    } else if (isKeyPressed(1)) {
                                                        clearDeckMark();
                                                        previousCard = cardCursor;
                                                        moveCursorHorizontally(-1);
                                                        moveCursorUp();
                                                        startCursorMove();
                                                    } else if (isKeyPressed(3)) {
                                                        clearDeckMark();
                                                        previousCard = cardCursor;
                                                        moveCursorHorizontally(1);
                                                        moveCursorUp();
                                                        startCursorMove();
                                                    } else if (isKeyPressed(7)) {
                                                        clearDeckMark();
                                                        previousCard = cardCursor;
                                                        moveCursorHorizontally(-1);
                                                        moveCursorDown();
                                                        startCursorMove();
                                                    } else if (isKeyPressed(9)) {
                                                        clearDeckMark();
                                                        previousCard = cardCursor;
                                                        moveCursorHorizontally(1);
                                                        moveCursorDown();
                                                        startCursorMove();
                                                    } else if (isKeyPressed(14) || isKeyPressed(5)) {
                                                        switch (cardPhase) {
                                                            case 0:
                                                                // A card can be turned only while the cursor is
                                                                // still, when its state is 1 and no second card is
                                                                // chosen.
                                                                if (!this.cursorMoving && cards[1][cardCursor] == 1 && secondPick == -1) {
                                                                    cards[1][cardCursor] = 4;
                                                                    cards[2][cardCursor] = 0;
                                                                    // With a first card already chosen this one becomes
                                                                    // the second. Unless either of them has face value
                                                                    // 12 the pick is complete.
                                                                    if (this.firstPick != -1) {
                                                                        secondPick = cardCursor;
                                                                        if (cards[0][secondPick] != 12 && cards[0][this.firstPick] != 12) {
                                                                            break;
                                                                        }
                                                                        // card 12 is a joker: its partner is turned over with it
                                                                        for (int card = 0; card < 25; card++) {
                                                                            // The first other card whose face equals either
                                                                            // chosen face is turned up too. If the second card
                                                                            // is the joker, the joker moves to jokerCard and the
                                                                            // found card takes its place as second; otherwise
                                                                            // the same happens to the first card.
                                                                            if (card != this.firstPick && card != secondPick
                                                                                    && (cards[0][secondPick] == cards[0][card]
                                                                                    || cards[0][this.firstPick] == cards[0][card])) {
                                                                                if (cards[0][secondPick] == 12) {
                                                                                    jokerCard = secondPick;
                                                                                    secondPick = card;
                                                                                } else {
                                                                                    jokerCard = this.firstPick;
                                                                                    this.firstPick = card;
                                                                                }
                                                                                cards[1][card] = 4;
                                                                                cards[2][card] = 0;
                                                                                break;
                                                                            }
                                                                        }
                                                                        break;
                                                                    }
                                                                    // The first card of a pair only records its index.
                                                                    this.firstPick = cardCursor;
                                                                }
                                                                break;
                                                            case 3:
                                                                // Cell 12 is never chosen. On any other cell the
                                                                // face value is copied into
                                                                // keptCards[keptCardSlot] and cardPhase becomes 4.
                                                                if (cardCursor != 12) {
                                                                    keptCards[keptCardSlot] = cards[0][cardCursor];
                                                                    bandsDirty = true;
                                                                    cardPhase = 4;
                                                                    byte card = cards[0][cardCursor];
                                                                    int textIndex = 38 + keptCardSlot;
                                                                    String text = sharedTexts[textIndex];
                                                                    noteLines = wrapChars(headerFont, text.toCharArray(), 128, null);
                                                                    next = 0;
                                                                    noteTime = 0;
                                                                    noteIcon = card;
                                                                    break stateSwitch;
                                                                }
                                                                next = 0;
                                                                break stateSwitch;
                                                            default:
                                                                break;
                                                        }
                                                    } else if (isKeyPressed(21)) {}
                                                } else {
                                                    // With the menu open, keys go to the menu handler
                                                    // while the card animations below keep running.
                                                    for (int key = 0; key < 21; key++) {
                                                        if (isKeyPressed(key)) {
                                                            handleTipKey(key);
                                                        }
                                                    }
                                                    if (!isKeyPressed(21)) {}
                                                }
                                            }
                                            // card states: 4 turning up, 7 turning down, 8 matched and fading
                                            for (int card = 0; card < 25; card++) {
                                                // Turning up takes four frames. Once the second card
                                                // is face up (state 2), judging starts and the time
                                                // is stamped.
                                                if (cards[1][card] == 4) {
                                                    cards[2][card]++;
                                                    if (cards[2][card] >= 4) {
                                                        cards[2][card] = 0;
                                                        cards[1][card] = 2;
                                                        if (secondPick != -1) {
                                                            cardPhase = 1;
                                                            judgeStartTime = System.currentTimeMillis();
                                                        }
                                                    }
                                                }
                                                // Turning down counts the phase to -4. The card then
                                                // returns to state 0, or to 1 when the cursor is on
                                                // it, and picking resumes.
                                                if (cards[1][card] == 7) {
                                                    cards[2][card]--;
                                                    if (cards[2][card] <= -4) {
                                                        cards[2][card] = 0;
                                                        cards[1][card] = 0;
                                                        if (card == cardCursor) {
                                                            cards[1][card] = 1;
                                                        }
                                                        cardPhase = 0;
                                                    }
                                                }
                                                // A fade takes six steps on even ticks, about 12
                                                // frames. Each card that finishes becomes state 3
                                                // and adds one to cardsCleared, so a matched pair adds
                                                // two.
                                                if (cards[1][card] == 8 && cardTick % 2 == 0) {
                                                    cards[2][card]++;
                                                    if (cards[2][card] >= 6) {
                                                        cards[2][card] = 0;
                                                        cards[1][card] = 3;
                                                        cardsCleared++;
                                                        cardPhase = 0;
                                                        if (cardsCleared == 25) {
                                                            cardPhase = 3;
                                                            setResultMode(2);
                                                            setTip(cardTip);
                                                        }
                                                        layoutTip();
                                                    }
                                                }
                                            }
                                            // The cursor glides by moveStepX and moveStepY for moveSteps
                                            // frames.
                                            if (this.cursorMoving) {
                                                moveTick++;
                                                cardCursorX += moveStepX;
                                                cardCursorY += moveStepY;
                                                // The highlight moves at the halfway frame. With
                                                // four steps it moves at tick 2 and the move ends at
                                                // tick 4; with one step both happen at tick 1.
                                                if (moveTick == moveSteps >> 1 || moveSteps == 1) {
                                                    clearDeckMark();
                                                    if (cards[1][cardCursor] == 0) {
                                                        cards[1][cardCursor] = 1;
                                                    }
                                                }
                                                if (moveTick >= moveSteps) {
                                                    this.cursorMoving = false;
                                                    finishCursorMove();
                                                }
                                            }
                                            switch (cardPhase) {
                                                case 0:
                                                    // While idle, 24 finished cards also end the round,
                                                    // as 25 do during a fade.
                                                    if (cardsCleared == 24) {
                                                        cardPhase = 3;
                                                        setResultMode(2);
                                                        setTip(cardTip);
                                                        layoutTip();
                                                    }
                                                    break;
                                                case 1:
                                                    // both cards stay visible for a second before they are judged
                                                    if (System.currentTimeMillis() - judgeStartTime > 1000) {
                                                        // A match marks both cards, and any joker card, as
                                                        // fading and adds 10 points. A mismatch marks both
                                                        // as turning down, counts a miss and takes one
                                                        // point, but the score never falls below 0.
                                                        if (cards[0][this.firstPick] == cards[0][secondPick]) {
                                                            byte[] states = cards[1];
                                                            int first = this.firstPick;
                                                            cards[1][secondPick] = 8;
                                                            states[first] = 8;
                                                            cardScore += 10;
                                                            if (jokerCard != -1) {
                                                                cards[1][jokerCard] = 8;
                                                                cards[2][jokerCard] = 0;
                                                                jokerCard = -1;
                                                            }
                                                            if (isTipPending(36)) {
                                                                setTip(36);
                                                            }
                                                            cardPhase = 2;
                                                        } else {
                                                            barMax++;
                                                            cardPhase = 2;
                                                            byte[] states = cards[1];
                                                            int first = this.firstPick;
                                                            cards[1][secondPick] = 7;
                                                            states[first] = 7;
                                                            cardScore--;
                                                            if (cardScore < 0) {
                                                                cardScore = 0;
                                                            }
                                                        }
                                                        setScoreText(formatTime(cardScore * 1000));
                                                        // Both phases are reset so the next animation starts
                                                        // from 0, and both picks are freed.
                                                        byte[] phases = cards[2];
                                                        int first = this.firstPick;
                                                        cards[2][secondPick] = 0;
                                                        phases[first] = 0;
                                                        secondPick = -1;
                                                        this.firstPick = -1;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            next = 0;
                                            break;
                                        }
                                        // In cardPhase 4 the clock keeps running until isNoteShown
                                        // reports false. The score is then cardScore times 1000,
                                        // the misses are kept and the state 87 is next.
                                        updateAnim(100);
                                        bandsDirty = true;
                                        if (!isNoteShown()) {
                                            timeBonus = cardScore * 1000;
                                            next = 87;
                                            cardMisses = barMax;
                                            saveProgress(-1);
                                            break;
                                        }
                                        next = 0;
                                        break;
                                    }
                                    next = 12;
                                    break;
                                // Stops sound and shuts down. The handler returns 0, so no state
                                // change follows.
                                case 20:
                                    stopSound();
                                    next = 0;
                                    shutdown();
                                    break;
                                case 24:
                                    next = 3;
                                    break;
                                case 47:
                                    next = 27;
                                    break;
                                case 55:
                                    // The first splash stays until splashUntil and then continues
                                    // to 108.
                                    if (System.currentTimeMillis() >= splashUntil) {
                                        next = 108;
                                        break;
                                    }
                                    next = 0;
                                    break;
                                case 56:
                                    next = 64;
                                    break;
                                case 59:
                                    {
                                        // insert the new score as the last entry, then bubble it up
                                        int table = partNumber - 1;
                                        // The new score replaces the seventh entry when it is
                                        // higher. Bubble passes then move it up: with
                                        // [90,80,70,60,50,40,30] and 75, it passes 40, 50 and 60
                                        // and stops at index 3.
                                        String name = getPlayerName();
                                        int newScore = this.scoreToInsert;
                                        if (newScore > highScores[table][6]) {
                                            highScoreNames[table][6] = name;
                                            highScores[table][6] = newScore;
                                            boolean sorted;
                                            do {
                                                sorted = true;
                                                int n = 0;
                                                while (true) {
                                                    int current = n;
                                                    if (current >= 6) {
                                                        break;
                                                    }
                                                    n = current + 1;
                                                    if (highScores[table][current] < highScores[table][n]) {
                                                        int value = highScores[table][current];
                                                        highScores[table][current] = highScores[table][n];
                                                        highScores[table][n] = value;
                                                        String entry = highScoreNames[table][current];
                                                        highScoreNames[table][current] = highScoreNames[table][n];
                                                        sorted = false;
                                                        highScoreNames[table][n] = entry;
                                                    }
                                                }
                                            } while (!sorted);
                                        }
                                        next = 91;
                                        break;
                                    }
                                case 65:
                                    // The second splash ends at splashUntil or earlier on key 5 or
                                    // 14, and then leads to state 3.
                                    if (System.currentTimeMillis() < splashUntil && !isKeyPressed(5) && !isKeyPressed(14)) {
                                        isKeyPressed(21);
                                        next = 0;
                                        break;
                                    }
                                    next = 3;
                                    break;
                                case 111:
                                case 112:
                                    {
                                        // State 112 turns music on and 111 turns it off. Both then
                                        // continue to 28, which resolves to 65.
                                        boolean enable = gameState == 112;
                                        next = 28;
                                        setMusicOn(enable);
                                        break;
                                    }
                                default:
                                    // Unknown states lead to 20, which shuts the game down.
                                    next = 20;
                                    break;
                            }
                        }
                        if (next != 0) {
                            // follow pass-through states until one maps to itself
                            int target;
                            // Resolution repeats until a state maps to itself. For example 28
                            // becomes 61, then 64, then 65, and 65 maps to itself, so 65 is
                            // entered.
                            while (true) {
                                switch (next) {
                                    case 28:
                                        target = 61;
                                        break;
                                    case 60:
                                        target = 55;
                                        break;
                                    case 61:
                                        target = 64;
                                        break;
                                    case 62:
                                        // 62 leads to the language menu 57 only in a
                                        // multi-language build that still needs a choice;
                                        // otherwise it goes on through 63 to 2.
                                        if (hasLanguageChoice()) {
                                            boolean ask;
                                            if (hasLanguageChoice()) {
                                                ask = this.askLanguage;
                                            } else {
                                                ask = false;
                                            }
                                            if (ask) {
                                                target = 57;
                                                break;
                                            }
                                        }
                                        target = 63;
                                        break;
                                    case 63:
                                        target = 2;
                                        break;
                                    case 64:
                                        target = 65;
                                        break;
                                    case 78:
                                        // Resume: a stored level row sends play back to the saved
                                        // state, and otherwise the main menu state is chosen.
                                        screenHeight = 0;
                                        reset();
                                        if (levelIndex != -1) {
                                            target = scriptState;
                                            break;
                                        }
                                        target = nextStep();
                                        break;
                                    case 79:
                                        resetGame();
                                        target = 68;
                                        break;
                                    case 89:
                                    case 90:
                                        // 89 and 90 choose level slot 0 or 1, then fall through to
                                        // the main menu state like the other end states.
                                        levelSlot = next - 89;
                                    case 80:
                                    case 81:
                                    case 82:
                                    case 83:
                                    case 85:
                                    case 86:
                                    case 87:
                                    case 93:
                                    case 98:
                                    case 99:
                                        target = nextStep();
                                        break;
                                    case 84:
                                        // A hint is requested only while hints remain, and play
                                        // resumes in the current play state.
                                        hintRequested = hintsLeft > 0;
                                        target = stepForward();
                                        break;
                                    case 88:
                                        target = 4;
                                        break;
                                    case 101:
                                    case 102:
                                    case 103:
                                    case 104:
                                    case 105:
                                    case 106:
                                    case 107:
                                        // 101 to 107 open help pages 1 to 7. For example 103 sets
                                        // page 3 and shows state 9.
                                        highScoreTable = next - 101 + 1;
                                        target = 9;
                                        break;
                                    case 108:
                                        // Only the first launch visits 109 before the language and
                                        // menu path.
                                        if (firstLaunch) {
                                            target = 109;
                                            break;
                                        }
                                        target = 62;
                                        break;
                                    case 114:
                                        // Wipes high scores, progress and levels, then continues
                                        // to 3.
                                        resetHighScores();
                                        resetGame();
                                        reset();
                                        target = 3;
                                        break;
                                    default:
                                        target = next;
                                        break;
                                }
                                if (next == target) {
                                    break;
                                }
                                next = target;
                            }
                            int leaving = gameState;
                            // Any real change hides both soft-key labels and icons, so the new
                            // state must set its own.
                            if (leaving != target) {
                                leftSoftLabel = null;
                                leftSoftIcon = null;
                                rightSoftLabel = null;
                                rightSoftIcon = null;
                            }
                            switch (leaving) {
                                // Leaving state 2 sets music from the chosen option, where only
                                // option 112 turns it on, and saves.
                                case 2:
                                    if (target != leaving) {
                                        if (getChoiceId() != 112) {
                                            setMusicOn(false);
                                        } else {
                                            setMusicOn(true);
                                        }
                                        saveOptions(-1);
                                    }
                                    break;
                                case 4:
                                    // Option 1 toggles music and starts or stops the menu sound to
                                    // match, then saves.
                                    if (getChoiceValue() == 1) {
                                        if (musicOn) {
                                            setMusicOn(false);
                                            stopSound();
                                        } else {
                                            setMusicOn(true);
                                            playSound(0, 0);
                                        }
                                        saveOptions(-1);
                                    }
                                    break;
                                case 5:
                                case 57:
                                    {
                                        int option = getChoiceValue();
                                        // Option 255 means no language was chosen, and then
                                        // nothing is saved.
                                        if (option != 255) {
                                            setLanguage(option);
                                            saveOptions(-1);
                                        }
                                        break;
                                    }
                                case 12:
                                    // Option 1 toggles music and plays sound 2 when it turns on.
                                    // Otherwise leaving for 17 restarts the clock and starts a
                                    // level, and leaving for 95 starts a level without the clock
                                    // reset.
                                    if (getChoiceValue() == 1) {
                                        setMusicOn(!musicOn);
                                        if (musicOn) {
                                            playSound(2, 0);
                                        }
                                        saveOptions(-1);
                                        break;
                                    }
                                    if (target == 17) {
                                        resetClock();
                                        stepBack();
                                        break;
                                    }
                                    if (target == 95) {
                                        stepBack();
                                    }
                                    break;
                                case 13:
                                    // Only a transition from 13 back to 13 restarts the level.
                                    if (leaving == target) {
                                        releaseResources();
                                    }
                                    break;
                                case 68:
                                    {
                                        // Option 1 keeps the typed name. The settings are saved
                                        // either way.
                                        if (getChoiceValue() == 1) {
                                            playerName = entryTexts[1];
                                        }
                                        saveOptions(-1);
                                        break;
                                    }
                                case 69:
                                    if (target == 3) {
                                        resetClock();
                                        stepBack();
                                    }
                                    break;
                                case 92:
                                    // The score is submitted at most once, when leaving state 92.
                                    if (!hasSubmitted()) {
                                        prepareSubmit();
                                        submitScore();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Entry actions pick the screen for the new state. Most menu states
                            // share screen 2.
                            switch (target) {
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 23:
                                case 26:
                                case 27:
                                case 29:
                                case 30:
                                case 32:
                                case 33:
                                case 35:
                                case 36:
                                case 37:
                                case 39:
                                case 40:
                                case 42:
                                case 43:
                                case 45:
                                case 46:
                                case 51:
                                case 52:
                                case 53:
                                case 57:
                                case 58:
                                case 70:
                                case 71:
                                case 72:
                                case 73:
                                case 74:
                                case 75:
                                case 76:
                                case 77:
                                case 100:
                                case 109:
                                case 111:
                                case 112:
                                case 113:
                                    setStage(2);
                                    break;
                                case 13:
                                case 14:
                                case 15:
                                    // Entering a play state stops the sound. Play states, 12 and
                                    // 69 then show the screen of the current play state: 6, 7 or
                                    // 8.
                                    stopSound();
                                case 12:
                                case 69:
                                    switch (stepForward()) {
                                        case 13:
                                            setStage(6);
                                            break;
                                        case 14:
                                            setStage(7);
                                            break;
                                        case 15:
                                            setStage(8);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 17:
                                    // Screen 14 is shown for a new game and screen 13 otherwise.
                                    if (!partSetupPending) {
                                        setStage(13);
                                        break;
                                    }
                                    setStage(14);
                                    break;
                                case 18:
                                case 91:
                                case 96:
                                case 97:
                                    setStage(2);
                                    break;
                                case 55:
                                    setStage(9);
                                    break;
                                case 65:
                                    setStage(11);
                                    break;
                                case 92:
                                    setStage(15);
                                    break;
                                case 94:
                                    setStage(16);
                                    break;
                                case 95:
                                    setStage(17);
                                    break;
                                default:
                                    break;
                            }
                            // The old state is remembered only here, after both the exit and the
                            // entry actions have run.
                            previousState = gameState;
                            gameState = target;
                            if (isLoaded()) {
                                changeState(previousState, gameState);
                            }
                        }
                    } else {
                        // run loading steps for at most 100 ms per frame
                        long stepStart = System.currentTimeMillis();
                        // Once every step has run, loadSteps is set to null on the next frame.
                        if (loadStep != loadSteps.length) {
                            // A do-while, so at least one step runs per frame even when a single
                            // step takes longer than 100 ms.
                            do {
                                if (loadStep >= loadSteps.length) {
                                    break;
                                }
                                switch (loadSteps[loadStep]) {
                                    case 1:
                                        loadSharedTexts();
                                        break;
                                    case 2:
                                        loadMenuTexts();
                                        break;
                                    case 10:
                                        setScreen(13);
                                        break;
                                    case 11:
                                        setScreen(15);
                                        break;
                                    case 12:
                                        setScreen(14);
                                        break;
                                    case 13:
                                        // The HUD height set here is used later by step 35, which
                                        // must come after this step.
                                        boxMinWidth = 80;
                                        noteTime = 2000;
                                        barImage = loadImage("/actionbt.png");
                                        missBlink = -1;
                                        missBlinkTick = 0;
                                        break;
                                    case 14:
                                        {
                                            // Saves and reloads progress as one step.
                                            saveOptions(-1);
                                            saveProgress(-1);
                                            break;
                                        }
                                    case 15:
                                        {
                                            // The stream is closed in finally even when the tile
                                            // data fails to parse.
                                            DataInputStream stream = openStream(itemMapFile);
                                            try {
                                                itemTiles = new Sprite(stream);
                                            } finally {
                                                stream.close();
                                            }
                                            itemNames = loadLines(itemNamesFile);
                                            // Restored items keep their order and are only marked.
                                            // A fresh level fills and shuffles the list and takes
                                            // the starting count.
                                            if (this.itemCount != 0) {
                                                clearMatchingTiles(this.itemOrder, this.itemCount, getItemTarget());
                                                if (levelSlot != -1) {
                                                    animData[levelSlot] = null;
                                                    animData[levelSlot] = null;
                                                }
                                            } else {
                                                fillItemOrder();
                                                pickItems();
                                                this.itemCount = getItemTarget();
                                                setLevelItemsLeft(this.itemCount);
                                            }
                                            setLevelItemOrder(this.itemOrder);
                                            listOverflows = layoutList();
                                            // Tip 31 is set when tip 29 has been shown and the
                                            // list overflows at the start.
                                            if (!isTipPending(29) && listOverflows && isTipPending(31)) {
                                                setTip(31);
                                            }
                                            layoutTip();
                                            break;
                                        }
                                    case 16:
                                        {
                                            // The panel sits above the soft-key bar, and its top
                                            // is its height above that bottom edge.
                                            int panelBottom = 128 - getSoftKeyBarHeight();
                                            loadScene(itemSceneFile, false);
                                            buildMap(hudHeight, panelBottom - hudHeight);
                                            setPointerMargins(cellWidth, cellHeight, 0, 0);
                                            if (this.centerItemView) {
                                                resetViewport();
                                                this.centerItemView = false;
                                            }
                                            break;
                                        }
                                    case 17:
                                        hintArrowRight = loadImage("/hintarrowright.png");
                                        hintArrowLeft = loadImage("/hintarrowleft.png");
                                        starsImage = loadImage("/stars.png");
                                        break;
                                    case 18:
                                        this.listFont = mainFont;
                                        // Two text lines plus two pixels per frame colour, two per
                                        // header gap and 2 spare. With a 10-pixel font, two
                                        // colours and three header rows, that is 20 + 4 + 4 + 2 =
                                        // 30.
                                        hudHeight = (this.listFont.getFontHeight() << 1) + (darkColors.length << 1)
                                                + (lightColors.length - 1 << 1) + 2;
                                        countFont = mainFont;
                                        // Room for three of the second score digit's width.
                                        countWidth = 3 * countFont.prefixWidth(sampleDigit.toCharArray(), 1);
                                        listWidth = 128 - (darkColors.length << 1) - countWidth - (midColors.length - 1 << 1)
                                                - midColors.length - (midColors.length - 1) - 4;
                                        break;
                                    case 20:
                                        checkSprite = new Sprite(loadImage("/check.png"));
                                        break;
                                    case 21:
                                        {
                                            loadScene(spotSceneFile, false);
                                            int barHeight = getSoftKeyBarHeight();
                                            // - binds tighter than >>, so this halves the free
                                            // height. With a footer of 20 and a bar of 16 the top
                                            // is 46 and the area is 128 - 16 - 46 = 66 pixels
                                            // high.
                                            int top = 128 - getFooterHeight() - barHeight >> 1;
                                            buildMap(128 - barHeight - top, top);
                                            setPointerMargins(0, 0, gridWidth, gridHeight);
                                            if (centerSpotView) {
                                                resetViewport();
                                                centerSpotView = false;
                                            }
                                            // pointerStyle is set to 20 each time this step runs.
                                            pointerStyle = 20;
                                            break;
                                        }
                                    case 22:
                                        {
                                            DataInputStream stream = openStream(spotFile);
                                            try {
                                                // Spot file: an unused int, the mask size and the
                                                // spot count, then per spot a column byte, a row
                                                // byte and a mask of the mask size. readFully fails
                                                // on a short file.
                                                stream.readInt();
                                                int maskSize = stream.readInt();
                                                int spotCount = stream.readInt();
                                                spotCols = new byte[spotCount];
                                                spotRows = new byte[spotCount];
                                                spotMasks = new byte[spotCount][];
                                                if (spotFound == null) {
                                                    spotFound = new byte[spotCount];
                                                }
                                                int spot = 0;
                                                spotVisible = new boolean[spotCount];
                                                for (; spot < spotCount; spot++) {
                                                    spotCols[spot] = stream.readByte();
                                                    spotRows[spot] = stream.readByte();
                                                    spotMasks[spot] = new byte[maskSize];
                                                    stream.readFully(spotMasks[spot]);
                                                }
                                                setCountText("" + this.spotsFound + "/" + spotCount);
                                                setScoreText(formatTime(spotScore * 1000));
                                            } finally {
                                                stream.close();
                                            }
                                            layoutTip();
                                            break;
                                        }
                                    case 23:
                                        {
                                            // Card round: the set's scene is the map of the band
                                            // between header and footer (the found-card note marks
                                            // its areas on it), then a fresh deal with the cursor on
                                            // the centre, no pairs, score or misses yet; the band
                                            // shows the score.
                                            loadScene(sceneFiles[customerX], false);
                                            buildMap(getHeaderHeight(), 128 - getHeaderHeight() - getFooterHeight());
                                            resetCards();
                                            setScoreText(formatTime(cardScore * 1000));
                                            break;
                                        }
                                    case 27:
                                        // Each sound slot is loaded only once, so repeated loading
                                        // runs keep sounds already present.
                                        if (!hasSound(0)) {
                                            loadSound("/menus.ott", "audio/midi", 0);
                                        }
                                        if (!hasSound(1)) {
                                            loadSound("/ingame.ott", "audio/midi", 1);
                                        }
                                        if (!hasSound(2)) {
                                            loadSound("/collect.ott", "audio/midi", 2);
                                        }
                                        break;
                                    case 28:
                                        splashImage = loadImage("/iplay.png");
                                        // Both splash steps set the same background colour.
                                        splashColor = 16777215;
                                        break;
                                    case 30:
                                        splashImage = loadImage("/splash.png");
                                        splashColor = 16777215;
                                        break;
                                    case 31:
                                        // Award screen images, loaded with every run of this step.
                                        awardCheckImage = loadImage("/awardcheck.png");
                                        arrowUpImage = loadImage("/arrowup.png");
                                        arrowDownImage = loadImage("/arrowdown.png");
                                        break;
                                    case 32:
                                        // Level setup happens only for a new game, which is then
                                        // marked as started so that a reload keeps the running
                                        // timers.
                                        if (partSetupPending) {
                                            int count = getPartLevels();
                                            int duration;
                                            // Level table layout: the header row at levelIndex
                                            // holds the duration at column getPartLevels()+1 and
                                            // the score table at getPartLevels()+3. The following
                                            // rows, one per level, hold the resource index at
                                            // column 1 and a parameter at column 4.
                                            if (levelIndex < levelConfig.length) {
                                                int column = getPartLevels() + 1;
                                                duration = levelConfig[levelIndex][column];
                                            } else {
                                                duration = 0;
                                            }
                                            int paramCount = getPartLevels();
                                            int[] params = new int[paramCount];
                                            if (levelIndex < levelConfig.length) {
                                                for (int n = 0; n < paramCount; n++) {
                                                    params[n] = levelConfig[levelIndex + n + 1][4];
                                                }
                                            }
                                            int extraCount = getPartLevels();
                                            int[] extras = new int[extraCount];
                                            if (levelIndex < levelConfig.length) {
                                                for (int n = 0; n < extraCount; n++) {
                                                    extras[n] = levelConfig[levelIndex + n + 1][6];
                                                }
                                            }
                                            int hints = getPartHints();
                                            int positionCount = getPartLevels();
                                            int[][] positions = new int[positionCount][2];
                                            if (levelIndex < levelConfig.length) {
                                                for (int n = 0; n < positionCount; n++) {
                                                    positions[n][0] = levelConfig[levelIndex + n + 1][2];
                                                    positions[n][1] = levelConfig[levelIndex + n + 1][3];
                                                }
                                            }
                                            int table;
                                            if (levelIndex < levelConfig.length) {
                                                table = levelConfig[levelIndex][getPartLevels() + 3];
                                            } else {
                                                table = 0;
                                            }
                                            levelCount = count;
                                            levelSlot = -1;
                                            optionIndex = duration;
                                            // The deadline is the level time plus the current
                                            // score. queueHead records the remaining time just
                                            // set.
                                            setTimerValue(optionIndex);
                                            setTimerTarget(optionIndex + timeBonus);
                                            levelItemsLeft = params;
                                            queueHead = getTimeLeft();
                                            hintsLeft = hints;
                                            hintsTaken = 0;
                                            partSetupPending = false;
                                            partNumber = table;
                                        }
                                        break;
                                    case 33:
                                        // Each soft-key image is loaded only while its field is
                                        // still null.
                                        if (okKeyImage == null) {
                                            okKeyImage = loadImage("/menupossk.png");
                                        }
                                        if (backArrowImage == null) {
                                            backArrowImage = loadImage("/backarrow.png");
                                        }
                                        if (cancelKeyImage == null) {
                                            cancelKeyImage = loadImage("/menunegsk.png");
                                        }
                                        break;
                                    case 34:
                                        {
                                            int count = getPartLevels();
                                            String[] paths = new String[count];
                                            if (levelIndex < levelConfig.length) {
                                                for (int n = 0; n < count; n++) {
                                                    // Picture paths come from shopNames through
                                                    // column 1 of each level row. A row beyond the table
                                                    // leaves the path null and that image is not loaded.
                                                    paths[n] = shopNames[levelConfig[levelIndex + 1 + n][1]];
                                                }
                                            }
                                            for (int n = 0; n < levelCount; n++) {
                                                if (paths[n] != null) {
                                                    levelImages[n] = loadImage(paths[n]);
                                                }
                                            }
                                            loadImage(null);
                                            this.checkBoxImage = loadImage("/check.png");
                                            arrowLeftImage = loadImage("/arrowleft.png");
                                            arrowRightImage = loadImage("/arrowright.png");
                                            break;
                                        }
                                    case 35:
                                        // HUD margins follow from its size. A height of 80 gives a
                                        // top margin of 10, and a width of 48 gives a side margin
                                        // of 48 >> 5 = 1.
                                        tipBoxHeight = 48;
                                        tipBoxWidth = boxMinWidth;
                                        tipFont = mainFont;
                                        highScore = tipBoxWidth >> 3;
                                        totalScore = tipBoxHeight >> 5;
                                        tipTextWidth = tipBoxWidth - highScore;
                                        tipTextHeight = tipBoxHeight - totalScore - getScrollUpHeight();
                                        tipOpen = false;
                                        break;
                                    case 36:
                                        {
                                            String path;
                                            // A picture is loaded only when column 0 of the first
                                            // level row holds 14. Otherwise loadImage gets null.
                                            if (levelConfig[levelIndex + 1][0] == 14) {
                                                path = shopNames[levelConfig[levelIndex + 1][1]];
                                            } else {
                                                path = null;
                                            }
                                            levelPicture = loadImage(path);
                                            loadImage(null);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                // Progress is reported after every step as the count done against
                                // the total.
                                loadStep++;
                                setLoadProgress(loadStep, loadSteps.length);
                            } while (System.currentTimeMillis() - stepStart < 100);
                        } else {
                            loadSteps = null;
                        }
                        if (isLoaded()) {
                            changeState(previousState, gameState);
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the logic step or a loading step shuts the game down.
                    shutdown();
                }
            }
            repaint();
            // serviceRepaints waits until the requested paint has finished, so painting never
            // overlaps the next logic step.
            serviceRepaints();
            textWidth++;
            boolean firstWait;
            synchronized (this) {
                framesThisSecond++;
                // Pause handling happens under this object's monitor, which is also what wait()
                // needs.
                if (pauseState == 1) {
                    stopSound();
                    pauseState = 2;
                    saveProgress(-1);
                    try {
                        // Blocks the game thread until another thread calls notify on this object.
                        // pauseStartTime is then set to -1.
                        this.wait();
                    } catch (Exception e) {}
                    System.currentTimeMillis();
                    pauseStartTime = -1;
                } else if (pauseState == 3) {
                    stopSound();
                    saveProgress(-1);
                    System.currentTimeMillis();
                    pauseStartTime = -1;
                    pauseState = 0;
                }
                firstWait = true;
            }
            // keep a frame rate of ten per second
            while (true) {
                // Sleeps until 100 ms have passed since frameStartTime. If the frame started at
                // 1000 and it is now 1030, it sleeps 70 ms and the next check at 1100 gives 0,
                // which starts the next frame.
                long now = System.currentTimeMillis();
                int delay = (int) (100 - (now - frameStartTime));
                // The first check of each frame waits at least 1 ms even when the frame ran late,
                // which gives other threads a moment to run.
                if (firstWait) {
                    firstWait = false;
                    delay = Math.max(1, delay);
                }
                if (delay <= 0) {
                    frameStartTime = now;
                    char[][] stats = this.debugLines;
                    // Once more than a second has passed, the frame count goes into the frame rate
                    // readout if it is shown, and counting restarts.
                    if (now - lastFpsTime > 1000) {
                        if (stats[0] != null) {
                            stats[0] = Integer.toString(framesThisSecond).toCharArray();
                        }
                        lastFpsTime = now;
                        framesThisSecond = 0;
                    }
                    if (stats[2] != null) {
                        // Total and free memory are refreshed every frame while the memory readout
                        // is shown.
                        stats[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
                        stats[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
                    }
                    break;
                }
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {}
            }
        }
        // After the loop, the MIDlet held in DDW2.instance is told it is destroyed, if one is set.
        if (DDW2.instance != null) {
            DDW2.instance.notifyDestroyed();
        }
    }
}
