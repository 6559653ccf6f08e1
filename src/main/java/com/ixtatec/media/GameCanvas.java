package com.ixtatec.media;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public
final
class GameCanvas
extends
FullCanvas
implements
Runnable
{
    volatile boolean running;
    volatile int keyState;
    public static final int[][] cellCol;
    public static final int[] lightColors;
    public static final int[] darkColors;
    public static final int[] midColors;
    public static final int levelCount;
    public static final int gridWidth;
    public static final int gridHeight;
    public static final int cellHeight;
    public static final int marginX;
    public static final int marginY;
    public static final int cellWidth;
    private Object lock;
    private static int[][] shopTables;
    private static boolean loaded;
    private static int[][] levelConfig;
    private static String[] shopNames;
    private static int[] startValues;
    private static int[] bestScores;
    private static String[] creditNames;
    private static String[] sceneFiles;
    private static String defaultValue;
    private static String[] itemMapFiles;
    private static int maxSlots;
    private static String[] shopDataFiles;
    private static String recordName;
    private static String inputText = "";
    private static String[] shopPrefixes;
    private static int gameSpeed;
    private static boolean firstRun;
    private static boolean resumed;
    private static int scrollX;
    private static int scrollY;
    private static int scrollStep;
    public static int difficulty;
    public static GameObject selected;
    protected boolean killMe;
    protected boolean paused;
    protected int xTranslate;
    protected int yTranslate;
    protected int currentPage;
    private boolean ready;
    private Vector messages;
    private Image backgroundImage;
    private char[][] textLines;
    private int selectedIndex;
    private GameObject sourceObject;
    private int[][] gridCells;
    private StringBuffer textBuffer;
    private String[] menuItems;
    private char[] charBuffer;
    private String[][] dialogPages;
    private Thread thread;
    private short[] tileIndices;
    private String[][] helpPages;
    private boolean needsRepaint;
    private GameObject targetObject;
    private String[] optionLabels;
    private char[][] wrappedLines;
    private int scrollOffset;
    private boolean soundOn;
    private boolean vibrationOn;
    private boolean gameOver;
    private Image logoImage;
    private int menuIndex;
    private boolean[] unlockedLevels;
    private Image[] itemImages;
    private String statusText;
    private boolean showStatus;
    private char[][] titleLines;
    private String[] customerNames;
    private Image[] customerImages;
    private int customerCount;
    private boolean levelComplete;
    private boolean dragging;
    private GameObject heldObject;
    private int[] orderItems;
    private int orderCount;
    private byte[][] sceneData;
    private GameObject hoverObject;
    private int frameCounter;
    private String titleText;
    private long lastFrameTime;
    private int money;
    private String messageText;
    private int messageTimer;
    private byte[] saveData;
    private int saveSlot;
    private String playerName;
    private byte[] mapData;
    private GameObject cursorObject;
    private String hintText;
    private int hintTimer;
    private String[] levelNames;
    private int levelIndex;
    private String[] goalTexts;
    private int goalIndex;
    private int score;
    private Image cursorImage;
    private int cursorX;
    private int cursorY;
    private Image frameImage;
    private int targetScore;
    private Image iconImage;
    private int areaHeight;
    private int timeLeft;
    private int timeLimit;
    private int bonus;
    private boolean bonusActive;
    private int bonusTimer;
    private int comboCount;
    private boolean comboActive;
    private int comboTimer;
    private int animFrame;
    private int animDelay;
    private int animCount;
    private int shakeTimer;
    private int fadeLevel;
    private int fadeStep;
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    private int textX;
    private int textY;
    private int textWidth;
    private int lineHeight;
    private int visibleLines;
    private int firstLine;
    private int lineCount;
    private int pageIndex;
    private int pageCount;
    private int menuTop;
    private int areaX;
    private int menuItemHeight;
    private int menuCount;
    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;
    private int barValue;
    private int barMax;
    private int areaWidth;
    private int arrowX;
    private int arrowY;
    private int arrowFrame;
    private int blinkTimer;
    private int pressedKey;
    private int repeatCount;
    private int repeatDelay;
    private int customerIndex;
    private int customerX;
    private int customerY;
    private int customerState;
    private int customerTimer;
    private int patience;
    private int patienceMax;
    private int mood;
    private int tip;
    private int servedCount;
    private int lostCount;
    private int dayIndex;
    private int dayCount;
    private int clockTime;
    private int clockSpeed;
    private int areaY;
    private int itemX;
    private int itemY;
    private int itemType;
    private int itemColor;
    private int itemCount;
    private int slotX;
    private int slotY;
    private int slotWidth;
    private int slotHeight;
    private int slotIndex;
    private int slotCount;
    public int screenWidth;
    public int[] soundIds;
    public Sound[] sounds;
    public GameObject[] objects;
    public GameObject[] customers;
    public int state;
    public int nextState;
    public boolean stateChanged;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public int offsetX;
    public int offsetY;
    public GameObject activeObject;
    public byte[] levelBytes;
    public long startTime;
    public byte[] recordBytes;
    public boolean musicOn;
    public String versionText;
    public GameObject player;
    public boolean vibrate;
    public boolean showHelp;
    public boolean showMenu;
    public Image menuImage;
    public boolean showScore;
    public boolean keyPressed;
    public String errorText;
    public Image splashImage;
    public boolean splashDone;
    public Image fontImage;
    public boolean hasFocus;
    public int loadProgress;
    public boolean loading;
    public int soundIndex;
    public int musicIndex;
    public int volume;
    public int highScore;
    public int totalScore;
    public int levelScore;
    public int coins;
    public int lives;
    public int stars;
    public int tutorialStep;
    byte[][] imageData;
    byte[] buffer;
    String resourceName;
    Object paintLock;
    long pauseTime;
    Hashtable imageCache;
    boolean[] keysDown;
    Image[] digitImages;
    Image[] buttonImages;
    byte[][] frameData;
    Image shadowImage;
    byte[] tileData;
    String leftLabel;
    int[] tempValues;
    Hashtable textCache;
    boolean[] achievements;
    long lastKeyTime;
    int dialogX;
    int dialogY;
    int dialogWidth;
    int dialogHeight;
    int dialogState;
    int dialogTimer;
    int menuSelection;
    int menuScroll;
    int optionIndex;
    int optionCount;
    int queueHead;
    int queueTail;
    int queueSize;
    int waveIndex;
    int waveCount;
    byte[] objectData;
    byte[][] animData;
    int[] animFrames;
    long lastSaveTime;
    Hashtable soundCache;
    char[][] nameChars;
    byte[][] layerData;
    int[] layerOffsets;
    Image panelImage;
    long messageTime;
    GameObject draggedObject;
    Hashtable properties;
    String rightLabel;
    Image buttonImage;
    String[] tutorialTexts;
    String scoreText;
    String[] storyTexts;
    Image starImage;
    byte[] paletteData;
    Image coinImage;
    byte[] fontData;
    GameObject lastObject;
    Image clockImage;
    byte[] fontWidths;
    int[] fontOffsets;
    String[] itemNames;
    Image heartImage;
    GameObject nextObject;
    Image arrowImage;
    GameObject focusObject;
    String timeText;
    Image barImage;
    Image bubbleImage;
    String[] aboutTexts;
    boolean aboutShown;
    int aboutScroll;
    Image titleImage;
    boolean titleShown;
    String[] optionTexts;
    Image popupImage;
    boolean popupShown;
    String[] confirmTexts;
    Image checkImage;
    boolean confirmShown;
    int confirmIndex;
    Image crossImage;
    boolean saveNeeded;
    boolean loadDone;
    boolean exitRequested;
    boolean sleeping;
    boolean shown;
    boolean interrupted;
    boolean flashOn;
    int flashTimer;
    boolean tipShown;
    boolean orderShown;
    int orderTimer;
    boolean rushMode;
    int rushTimer;
    boolean perfectDay;
    boolean newRecord;
    int walkFrame;
    int walkTimer;
    int releasedKey;
    int pointerX;
    int pointerY;
    int dragStartX;
    int dragStartY;
    int effectX;
    int effectY;
    int effectFrame;
    int effectTimer;
    int effectType;
    int soundDelay;

    static {
        int[] bridalColors = {13024666, 13880753, 16052972};
        int[] flowerColors = {13880753, 13024666, 15197386};
        int[] cakeColors = {13880753, 13024666, 16777191};
        marginX = 2;
        marginY = 2;
        cellCol = new int[][]{{0},
                readIntArray(66,
                ""),
                readIntArray(66,
                ""),
                {0}, {0}, {0}, {5}, {5}, {11}, {0}, {0}, {0}, {0}, {0}, {0}};
        cellWidth = 8;
        cellHeight = 8;
        gridWidth = 8;
        gridHeight = 8;
        darkColors = new int[]{13024666};
        midColors = new int[]{15197386};
        lightColors = new int[]{16777191};
        levelCount = 3;
        String[] bgImages = {"/flowers.png", "/gifts.png", "/cakes.png"};
        defaultValue = "0";
        maxSlots = 4;
        levelConfig = new int[][]{readIntArray(51,
                ""),
                {17, 35, 34, 210000, 2, 1},
                readIntArray(15,
                ""),
                readIntArray(39,
                ""),
                readIntArray(48,
                ""),
                {14, 0, 210000, 8},
                readIntArray(54,
                ""),
                {17, 35, 34, 300000, 2, 2},
                readIntArray(24,
                ""),
                readIntArray(57,
                ""),
                readIntArray(48,
                ""),
                {14, 1, 210000, 10},
                readIntArray(33,
                "")};
        shopNames = new String[]{null, null};
        sceneFiles = new String[]{"/bridal.scn", "/flowershop.scn"};
        itemMapFiles = new String[]{"/bridalitems.map", "/flowershopitems.map"};
        shopPrefixes = new String[]{"/bridal_", "/flowershop_"};
        bestScores = new int[]{-1, -1};
        startValues = readIntArray(12,
                "");
        shopDataFiles = new String[]{"/bridal.sdf", "/flowershop.sdf"};
        String[] shopTitles = {null, null};
        String[] shopDescriptions = {null, null};
        String[] shopHints = {null, null};
        readIntArray(36, "");
        String[] shopNotes = {null, null};
        readIntArray(36, "");
        int[] shopTimeLimits = {600000, 600000};
        creditNames = new String[]{"", "Alan", "Boris", "Carl", "", "Dana", "Erin", "Fiona", "Gwen", "Hugo"};
        shopTables = new int[][]{readIntArray(69,
                ""),
                {},
                {},
                {},
                {},
                {},
                {}};
        int[] slotIndices = {-1, -1, -1, -1, -1};
        System.currentTimeMillis();
        gameSpeed = 1;
        loaded = false;
        difficulty = 1;
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2) {
        this(false, false);
        selectedIndex = -1;
        scrollOffset = 0;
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
        showScore = false;
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
        showHelp = false;
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23,
            boolean flag24, boolean flag25) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false);
        paused = false;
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
}
