/*
 * Full-screen canvas that builds and draws menu pages. Each page is made in a fixed order: setPage
 * first replaces the 16-slot item arrays and resets per-page counters, then addItem calls fill the
 * page, then selectItem picks the starting entry. openMenu maps a page id to its title, footer
 * labels, items and starting selection. Many item ids pack a value into the high 16 bits and an
 * action code into the low bits, for example 1 << 16 | 4. buildStatusLines produces the result
 * lines that the summary pages list, and drawCursor paints the pointer square and, with cheatsOn
 * set, a coordinate readout.
 */
package com.ixtatec.media;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Volatile, so a change made by one thread is seen by another thread that reads the flag, such
     * as the one running run().
     */
    volatile boolean running;
    public static final int[][] directions;
    private Object lock;
    private static int[][] commandTable;
    private static int[] keyFlags;
    private static int[] colCounts;
    private static String[] sharedStrings;
    /**
     * Cached text of formatTime(pendingCode), rebuilt by refreshLabel.
     */
    private static String timeText;
    private static int pendingCode;
    /**
     * drawCursor compares this with 20 to choose which corner of the cursor square sits on the
     * given point.
     */
    private static int counter;
    public static Sprite mainSprite;
    protected boolean enabled;
    protected int scoreTableIndex;
    private boolean animating;
    private int animFrame;
    private Sprite currentSprite;
    private int[][] cellMap;
    private StringBuffer inputBuffer;
    private String[] altLabels;
    private String[][] dialogLines;
    private Thread gameThread;
    private String[][] itemCache;
    private Sprite activeButton;
    private String[] hintLines1;
    private char[][] charRows;
    private boolean canShowHint;
    private Image cursorImage;
    private int coinCount;
    private boolean[] enabledFlags;
    private Image[] bannerImages;
    private String[] defaultLabels;
    private Image[] frames;
    private int[] widths;
    private String cachedText;
    private int dragIndex;
    private int levelIndex;
    private String[] hintLines2;
    private int lastKey;
    private int clipWidth;
    private int itemCount;
    private int margin;
    private boolean needsRedraw;
    private boolean hasOverflow;
    private int maxValue;
    private int commandStyle;
    private int commandType;
    private int gsCount;
    private int cursorDelay;
    private int pressedItem;
    private int currentlyDrawn;
    private int dialogCount;
    private int penaltyAmount;
    private int buttonMode;
    /**
     * Public state read and set from outside this class; openMenu and drawCursor read backEnabled,
     * cheatsOn, baseY, mouseX and mouseY.
     */
    public int[] buttonStates;
    public Sound[] soundClips;
    public int baseY;
    public int pageCount;
    public int bonusPoints;
    public Sprite fontRenderer;
    public String overlayText;
    public boolean backEnabled;
    public boolean cheatsOn;
    public String bottomText;
    public Image backImage2;
    public boolean autoPlay;
    public Image bottomIcon;
    public int mouseX;
    public int mouseY;
    Image[] cachedImages;
    int[] itemFlags;
    int buttonColor;
    int cartSize;
    int cartIndex;
    int phase;
    int currentHint;
    int hintCounter;
    int left;
    int selectCount;
    long markTime;
    int[] counts;
    long elapsed;
    Image checkImage;
    String[] itemList;
    Image backImage;
    Sprite glowSprite;
    Image frameOverlay;
    String[] activeItems;
    Image infoIcon;
    Image checkBoxImage;
    String[] commandLabels;
    String[] messages;
    int baseLevel;
    boolean isFlagged;
    int scoreTotal;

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
        this.pressedItem = 0;
        this.cursorDelay = 0;
        this.needsRedraw = false;
    }

    /**
     * Call after changing pendingCode, because timeText is not updated on its own.
     */
    private static void refreshLabel() {
        timeText = formatTime(pendingCode);
    }

    /**
     * Starts a new page. item2 becomes both cachedText and overlayText, item3 the bottom text, and
     * dialogId is kept in dialogCount. flags goes to cartSize, and transitionType goes to
     * currentlyDrawn. Passing null for item1 keeps the earlier hintLines2 instead of clearing it.
     */
    public final void setPage(String item1, String item2, String item3, int dialogId, int flags, int transitionType, boolean autoPlay) {
        if (item1 != null) {
            // The title is wrapped to 115 pixels with currentSprite's metrics, so currentSprite
            // must be set before the first titled page.
            this.hintLines2 = this.wrapText(this.currentSprite, item1, null, 115);
        }
        this.cachedText = item2;
        this.backImage2 = this.backImage;
        this.bottomIcon = this.frameOverlay;
        this.overlayText = item2;
        this.bottomText = item3;
        // Each page gets fresh storage for at most 16 items, and itemCount starts again at 0, so
        // nothing from the last page carries over.
        this.itemCount = 0;
        this.itemList = new String[16];
        this.itemCache = new String[16][];
        this.itemFlags = new int[16];
        this.widths = new int[16];
        this.bannerImages = new Image[16];
        this.frames = new Image[16];
        this.enabledFlags = new boolean[16];
        this.hasOverflow = false;
        this.cartSize = flags;
        this.cartIndex = 0;
        // A value of -1 marks "not set" for the timestamp and for the current hint.
        this.markTime = -1;
        this.isFlagged = false;
        this.elapsed = 0L;
        this.currentHint = -1;
        this.hintCounter = 0;
        // Bit value 4 of flags chooses altLabels over defaultLabels for the item labels. For
        // example flags 4 or 5 pick altLabels, and 1 or 2 pick defaultLabels.
        if ((this.cartSize & 4) != 0) {
            this.activeItems = this.altLabels;
        } else {
            this.activeItems = this.defaultLabels;
        }
        this.dialogCount = dialogId;
        this.currentlyDrawn = transitionType;
        // Both branches make the same setLayers call, so every transition type gets the same
        // layers.
        switch (this.currentlyDrawn) {
            case 3:
                this.setLayers(this.glowSprite, this.fontRenderer);
                break;
            default:
                this.setLayers(this.glowSprite, this.fontRenderer);
        }
        // activeButton must be non-null here, because its font height is read for every page.
        this.gsCount = this.activeButton.getFontHeight();
        this.autoPlay = autoPlay;
    }

    /**
     * Builds the page for menuId. Each case sets up the page, adds its items and chooses the
     * starting selection. An id with no case does nothing and leaves the current page as it is.
     */
    public final void openMenu(int menuId) {
        switch (menuId) {
            case 2:
                this.setPage(this.messages[18], this.commandLabels[14], null, 28, 1, 1, true);
                this.addItem(this.commandLabels[8], (String[]) null, 112);
                this.addItem(this.commandLabels[9], (String[]) null, 111);
                // The item ids 112 and 111 are passed to selectItem, so the starting entry follows
                // backEnabled.
                if (this.backEnabled) {
                    this.selectItem(112);
                } else {
                    this.selectItem(111);
                }
                return;
            case 3:
                this.setPage(this.messages[25], this.commandLabels[14], null, 8, 1, 1, true);
                // The extra item is added only when canResume() holds, and its action id comes
                // from advanceState(). Without it, the entry under messages[15] gets id 68 instead
                // of 26.
                if (this.canResume()) {
                    this.addItem(this.messages[14], (String[]) null, this.advanceState());
                    this.addItem(this.messages[15], (String[]) null, 26);
                } else {
                    this.addItem(this.messages[15], (String[]) null, 68);
                }
                this.addItem(this.messages[91], (String[]) null, 75);
                this.addItem(this.messages[17], (String[]) null, 4);
                // coinCount is set before the item with id 100 is added, because page 100 later
                // passes coinCount to setPage as its dialog id.
                this.coinCount = 3;
                this.addItem(this.messages[23], (String[]) null, 100);
                this.addItem(this.commandLabels[17], (String[]) null, 6);
                this.addItem(this.commandLabels[12], (String[]) null, 8);
                this.selectItem(0);
                return;
            case 4:
                this.setPage(this.messages[17], this.commandLabels[14], this.commandLabels[11], 3, 1, 1, true);
                if (this.backEnabled) {
                    // The id is 65540, which is 4 in the low half and 1 in the high half. The
                    // label shows the current backEnabled state.
                    this.addItem(this.commandLabels[19], (String[]) null, 1 << 16 | 4);
                } else {
                    this.addItem(this.commandLabels[20], (String[]) null, 1 << 16 | 4);
                }
                // The id is 2 << 16 | 0x71, which is 131185.
                this.addItem(this.commandLabels[23], (String[]) null, 2 << 16 | 0x71);
                if (this.hasMultiplePages()) {
                    this.addItem(this.messages[24], (String[]) null, 5);
                }
                // Unlike the other pages, this one passes -1 to selectItem rather than 0 or an
                // item id.
                this.selectItem(-1);
                return;
            case 5:
                this.showNameEntry(4, this.commandLabels[11]);
                return;
            case 6:
                this.setPage(this.commandLabels[17], this.commandLabels[14], this.commandLabels[11], this.scoreTotal, 1, 1, true);
                this.addItem(this.messages[0], (String[]) null, 70);
                this.addItem(this.messages[8], (String[]) null, 71);
                this.addItem(this.messages[2], (String[]) null, 72);
                this.addItem(this.messages[4], (String[]) null, 73);
                this.addItem(this.messages[91], (String[]) null, 77);
                if (this.scoreTotal == 3) {
                    this.addItem(this.messages[12], (String[]) null, 7);
                }
                this.selectItem(0);
                return;
            case 7: {
                String[] v;
                v = new String[3];
                // About page. Its single item carries the standard JAD attributes MIDlet-Name,
                // MIDlet-Version and MIDlet-Vendor as detail lines. getAppProperty gives null for
                // an attribute that is not present.
                this.setPage(this.messages[12], null, this.commandLabels[11], 6, 2, 8, true);
                v[0] = ((MIDlet) DDW2.instance).getAppProperty("MIDlet-Name");
                v[1] = ((MIDlet) DDW2.instance).getAppProperty("MIDlet-Version");
                v[2] = ((MIDlet) DDW2.instance).getAppProperty("MIDlet-Vendor");
                this.addItem(this.messages[13], v, 6);
                this.selectItem(0);
                return;
            }
            case 8:
                this.setPage(this.commandLabels[12], this.commandLabels[8], this.commandLabels[9], 3, 2, 1, false);
                this.addItem(this.messages[28], (String[]) null, 20);
                this.selectItem(0);
                return;
            case 9: {
                // High-score page with seven rows, taken from row scoreTableIndex - 1 of
                // dialogLines and cellMap, so scoreTableIndex must be at least 1.
                this.setPage(this.messages[23], null, this.commandLabels[11], 100, 2, 8, true);
                int i2 = 0;
                while (i2 < 7) {
                    Sprite font = this.fontRenderer;
                    String prefix = new StringBuffer().append("").append(i2 + 1).append(". ").toString();
                    String item = this.dialogLines[this.scoreTableIndex - 1][i2];
                    String time = new StringBuffer().append(" ").append(formatTime(this.cellMap[this.scoreTableIndex - 1][i2])).toString();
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
                    i2++;
                    this.addItem(str, (String[]) null, 3);
                }
                this.selectItem(0);
                return;
            }
            case 12:
                // advanceState() is called several times on this page. Its result is used for the
                // dialog id, for the first item's id, and twice in the check against 13 that gates
                // the extra items.
                this.setPage(this.commandLabels[5], this.commandLabels[14], this.commandLabels[11], this.advanceState(), 1, 5, true);
                this.addItem(this.commandLabels[1], (String[]) null, this.advanceState());
                if (this.advanceState() == 13) {
                    // The item for the left count is added only when left is positive, and the
                    // count is added to its label.
                    if (this.left > 0) {
                        this.addItem(new StringBuffer().append(this.commandLabels[22]).append(" ").append(this.left).toString(), (String[]) null, 84);
                    }
                }
                if (this.advanceState() == 13) {
                    this.addItem(this.commandLabels[2], (String[]) null, 17);
                }
                if (this.backEnabled) {
                    // The id is 65548, which is 0xc in the low half and 1 in the high half.
                    this.addItem(this.commandLabels[19], (String[]) null, 1 << 16 | 0xc);
                } else {
                    this.addItem(this.commandLabels[20], (String[]) null, 1 << 16 | 0xc);
                }
                this.addItem(this.commandLabels[17], (String[]) null, 6);
                this.addItem(this.commandLabels[3], (String[]) null, 69);
                this.selectItem(0);
                return;
            case 17:
                // Level-list page. Levels that have a nonzero count get the selectable id c + 89.
                // Levels with a zero count get id 0, a checkbox mark, and b1 = false.
                this.setPage(new StringBuffer().append(this.messages[33]).append(" ").append(this.selectCount).toString(), this.commandLabels[14], this.commandLabels[11], 3, 16, 7, true);
                // A nonzero count for level 0 lists the levels in ascending order. Otherwise the
                // same items are added in descending order, starting from getLevelLength() - 1.
                if (this.counts[0] != 0) {
                    for (int c = 0; c < this.getLevelLength(); c++) {
                        boolean b1 = this.counts[c] != 0;
                        String[] details = this.getDetails(c);
                        String label = this.getLabel(c);
                        this.addItem(label, details, b1, b1 ? c + 89 : 0, this.cachedImages[c], !b1 ? this.checkBoxImage : null);
                    }
                } else {
                    int c = this.getLevelLength() - 1;
                    while (c >= 0) {
                        boolean b1 = this.counts[c] != 0;
                        String[] details = this.getDetails(c);
                        String label = this.getLabel(c);
                        Image image = this.cachedImages[c];
                        Image mark = !b1 ? this.checkBoxImage : null;
                        int id = b1 ? c + 89 : 0;
                        c--;
                        this.addItem(label, details, b1, id, image, mark);
                    }
                }
                this.selectItem(0);
                return;
            case 18:
            case 91: {
                // Summary page. The left label comes first, then an empty item as a spacer, then
                // each line from buildStatusLines, all with id 80. v must not be null here,
                // because v.length is read.
                this.setPage(this.getRightLabel(), this.commandLabels[10], this.commandLabels[16], 3, 2, 9, true);
                String[] v = this.buildStatusLines();
                this.addItem(this.getLeftLabel(), (String[]) null, 80);
                this.addItem("", (String[]) null, 80);

                int len;
                for (len = 0; len < v.length; len++) {
                    this.addItem(v[len], (String[]) null, 80);
                }

                this.selectItem(0);
                return;
            }
            case 23:
                this.setPage(this.messages[20], this.commandLabels[8], this.commandLabels[9], 3, 2, 1, false);
                this.addItem(this.messages[19], (String[]) null, 24);
                this.selectItem(0);
                return;
            case 26:
                this.setPage(this.messages[15], this.commandLabels[8], this.commandLabels[9], 3, 2, 1, false);
                this.addItem(this.messages[22], (String[]) null, 79);
                this.selectItem(0);
                return;
            case 57:
                this.showNameEntry(63, null);
                return;
            case 68:
                // phase is set to 1 before the page is built. The two empty items share id 65614,
                // which is 0x4e in the low half and 1 in the high half, and that shared id is also
                // the one selected.
                this.phase = 1;
                this.setPage(this.messages[21], this.commandLabels[10], this.commandLabels[13], 3, 4, 1, false);
                this.addItem("", (String[]) null, 1 << 16 | 0x4e);
                this.addItem("", (String[]) null, 1 << 16 | 0x4e);
                this.selectItem(1 << 16 | 0x4e);
                return;
            case 69:
                this.setPage(this.commandLabels[12], this.commandLabels[8], this.commandLabels[9], 12, 2, 5, false);
                this.addItem(this.commandLabels[4], (String[]) null, 3);
                this.selectItem(0);
                return;
            case 70:
                this.setPage(this.messages[0], null, this.commandLabels[11], 6, 2, 8, true);
                this.addItem(this.messages[1], (String[]) null, 6);
                this.selectItem(0);
                return;
            case 71:
                this.setPage(this.messages[8], null, this.commandLabels[11], 6, 2, 8, true);
                this.addItem(this.messages[10], (String[]) null, 6);
                this.selectItem(0);
                return;
            case 72:
                this.setPage(this.messages[2], null, this.commandLabels[11], 6, 2, 8, true);
                this.addItem(this.messages[3], (String[]) null, 6);
                this.selectItem(0);
                return;
            case 73:
                this.setPage(this.messages[4], null, this.commandLabels[11], 6, 2, 8, true);
                this.addItem(this.messages[5], (String[]) null, 6);
                this.selectItem(0);
                return;
            case 74:
                this.setPage(this.messages[6], null, this.commandLabels[11], 6, 2, 8, true);
                this.addItem(this.messages[7], (String[]) null, 6);
                this.selectItem(0);
                return;
            case 75: {
                // Each active option uses its message index as both the label and the high half of
                // its id. For example, index 5 gives 5 << 16 | 0x4c, which is 327756. A check
                // image is shown where encodeState() has a nonzero entry at the same position.
                this.setPage(this.messages[91], this.commandLabels[14], this.commandLabels[11], 3, 1, 8, true);
                int c = 0;
                while (c < activeIndices().length) {
                    int index = activeIndices()[c];
                    Image mark = this.encodeState()[c] != 0 ? this.checkImage : null;
                    c++;
                    this.addItem(this.messages[index], null, index << 16 | 0x4c, mark);
                }
                this.selectItem(0);
                return;
            }
            case 76: {
                // Finds where getTileColor() sits in activeIndices(). That position picks the text
                // from the parallel table, so a match at position 2 selects messages[61]. The loop
                // stops at the first match.
                int diff = this.getTileColor();
                int newA = -1;
                int a = 0;
                while (true) {
                    if (a >= activeIndices().length) {
                        break;
                    }
                    if (activeIndices()[a] == diff) {
                        newA = (new int[]{57, 59, 61, 63, 67, 85, 69, 81, 87})[a];
                        break;
                    }
                    a++;
                }
                this.setPage(this.messages[diff], null, this.commandLabels[11], 75, 2, 8, true);
                this.addItem(this.messages[newA], (String[]) null, 75);
                this.selectItem(0);
                return;
            }
            case 77:
                this.setPage(this.messages[91], null, this.commandLabels[11], 6, 2, 8, true);
                this.addItem(this.messages[90], (String[]) null, 6);
                this.selectItem(0);
                return;
            case 92:
                // On the last level the page has no right-hand footer label. Page 94 always
                // includes it.
                if (!this.isLastLevel()) {
                    this.setPage(this.messages[29], this.commandLabels[10], this.commandLabels[11], 3, 2, 10, true);
                } else {
                    this.setPage(this.messages[29], this.commandLabels[10], null, 3, 2, 10, true);
                }
                this.addItem(this.messages[commandTable[this.levelIndex][1]], (String[]) null, 93);
                this.selectItem(0);
                return;
            case 94: {
                String footer = this.commandLabels[11];
                this.setPage(this.messages[29], this.commandLabels[10], footer, 3, 2, 10, true);
                this.addItem(this.messages[commandTable[this.levelIndex][1]], (String[]) null, 93);
                this.selectItem(0);
                return;
            }
            case 95: {
                String[] v2;
                // The header text comes from column 1 of the current commandTable row. The details
                // come from the next row, so levelIndex + 1 must be a valid row.
                String header = this.messages[commandTable[this.levelIndex][1]];

                this.setPage(header, this.commandLabels[14], this.commandLabels[11], 3, 16, 7, true);

                // A next row of type 14 gets two detail lines: column 3 minus baseLevel, and a
                // time. The time comes from column 2, or from getViewWidth() when hasCellMap() is
                // true.
                if (commandTable[this.levelIndex + 1][0] == 14) {
                    v2 = new String[2];
                    v2[0] = new StringBuffer().append(this.messages[40]).append(" ").append(commandTable[this.levelIndex + 1][3] - this.baseLevel).toString();
                    if (!this.hasCellMap()) {
                        v2[1] = new StringBuffer().append(this.messages[38]).append(" ").append(formatTime(commandTable[this.levelIndex + 1][2])).toString();
                    } else {
                        v2[1] = new StringBuffer().append(this.messages[38]).append(" ").append(formatTime(getViewWidth())).toString();
                    }
                } else if (commandTable[this.levelIndex + 1][0] == 15) {
                    String[] text = new String[1];
                    text[0] = new StringBuffer().append(this.messages[-1]).append(" ").toString();
                    v2 = null;
                } else {
                    v2 = null;
                }

                // The item label is looked up through keyFlags for rows of type 14 and through
                // colCounts for any other type, using column 1 of the next row as the index.
                if (commandTable[this.levelIndex + 1][0] == 14) {
                    header = this.messages[keyFlags[commandTable[this.levelIndex + 1][1]]];
                } else {
                    header = this.messages[colCounts[commandTable[this.levelIndex + 1][1]]];
                }
                this.addItem(header, v2, 99, this.infoIcon);
                this.selectItem(0);
                return;
            }
            case 96:
            case 97: {
                // Same layout as pages 18 and 91, but every item uses id 98 instead of 80.
                this.setPage(this.getRightLabel(), this.commandLabels[10], this.commandLabels[16], 3, 2, 9, true);
                String[] v;

                v = this.buildStatusLines();
                this.addItem(this.getLeftLabel(), (String[]) null, 98);
                this.addItem("", (String[]) null, 98);

                int lencopy;
                for (lencopy = 0; lencopy < v.length; lencopy++) {
                    this.addItem(v[lencopy], (String[]) null, 98);
                }

                this.selectItem(0);
                return;
            }
            case 100: {
                int i = 0;
                this.setPage(this.messages[23], this.commandLabels[14], this.commandLabels[11], this.coinCount, 1, 8, true);
                // Two items labelled messages[33] with the numbers 1 and 2, using ids 101 and 102.
                while (i < 2) {
                    this.addItem(new StringBuffer().append(this.messages[33]).append(" ").append(i + 1).toString(), (String[]) null, i + 101);
                    i++;
                }
                this.selectItem(0);
                return;
            }
            case 109:
                this.setPage(null, this.commandLabels[10], null, 3, 2, 1, true);

                this.addItem(this.messages[27], (String[]) null, 62);
                this.selectItem(0);
                return;
            case 113:
                this.setPage(this.messages[15], this.commandLabels[8], this.commandLabels[9], 3, 2, 1, false);

                this.addItem(this.messages[22], (String[]) null, 114);
                this.selectItem(0);
                return;
            default:
                break;
        }
    }

    /**
     * Chooses its lines from dragIndex first and then from buttonMode. For any other buttonMode it
     * returns null, so the summary pages in openMenu, which read v.length, depend on one of the
     * handled modes.
     */
    public final String[] buildStatusLines() {
        String[] v;
        boolean b;

        switch (this.dragIndex) {
            case 1:
                // The array is one slot shorter when findStateChange() returns -1. The optional
                // last line is filled only when a change was found.
                b = this.findStateChange() != -1;
                v = new String[3 + (b ? 0 : -1)];
                v[0] = new StringBuffer().append(this.messages[51]).append(" ").append(this.getRemaining()).toString();
                v[1] = new StringBuffer().append(this.messages[94]).append(" ").append(this.getPageCount()).toString();
                if (b) {
                    v[2] = this.messages[92];
                }
                // The lines are built before these calls, so they show the values from before
                // commitState and resetState run.
                this.commitState();
                this.resetState();
                return v;
            default:
                switch (this.buttonMode) {
                    case 1:
                        v = new String[2];
                        v[0] = new StringBuffer().append(this.messages[51]).append(" ").append(this.getRemaining()).toString();
                        v[1] = new StringBuffer().append(this.messages[38]).append(" ").append(formatTime(getViewWidth())).toString();
                        break;
                    case 2:
                        b = this.findStateChange() != -1;
                        v = new String[5 + (b ? 0 : -1)];
                        v[0] = new StringBuffer().append(this.messages[51]).append(" ").append(this.getRemaining()).toString();
                        v[1] = new StringBuffer().append(this.messages[38]).append(" ").append(formatTime(getViewWidth())).toString();
                        // Shows the left count against a fixed 20, for example "<label> 7 X 20".
                        v[2] = new StringBuffer().append(this.messages[50]).append(" ").append(this.left).append(" X ").append(20).toString();
                        v[3] = new StringBuffer().append(this.messages[55]).append(" ").append(formatTime(this.maxValue)).toString();
                        if (b) {
                            v[4] = this.messages[92];
                        }
                        break;
                    case 3:
                        // The third line, with the time from pageCount, is left out on the last
                        // level, so the array has two entries there.
                        v = new String[this.isLastLevel() ? 2 : 3];
                        v[0] = new StringBuffer().append(this.messages[52]).append(" ").append(this.penaltyAmount).toString();
                        // This reads the previous commandTable row, so levelIndex must be at least
                        // 1. For example, a column-3 value of 50 with a penaltyAmount of 12 shows
                        // 38.
                        v[1] = new StringBuffer().append(this.messages[53]).append(" ").append(commandTable[this.levelIndex - 1][3] - this.penaltyAmount).toString();
                        if (!this.isLastLevel()) {
                            v[2] = new StringBuffer().append(this.messages[54]).append(" ").append(formatTime(this.pageCount)).toString();
                        }
                        break;
                    case 4:
                        // Like mode 3, the array is only two long on the last level, because the
                        // time line is left out there.
                        v = new String[this.isLastLevel() ? 2 : 3];
                        v[0] = new StringBuffer().append(this.messages[-1]).append(" ").append(12).toString();
                        v[1] = new StringBuffer().append(this.messages[-1]).append(" ").append(this.bonusPoints).toString();
                        if (!this.isLastLevel()) {
                            v[2] = new StringBuffer().append(this.messages[54]).append(" ").append(formatTime(this.pageCount)).toString();
                        }
                        break;
                    default:
                        return null;
                }
        }

        return v;
    }

    /**
     * The square is drawn only when n2 is 0. The coordinate readout depends only on cheatsOn.
     */
    public final void drawCursor(Graphics g, int x, int y, boolean e, int n2) {
        int d;
        if (n2 == 0) {
            // d is a quarter of the sprite frame height, so the side 2d is half of it. For
            // example, a frame height of 16 gives d = 4 and an 8-pixel square.
            d = mainSprite.frameHeight >> 2;
            // When counter is not 20, the square's bottom-right corner sits on (x, y). When
            // counter is 20, its top-left corner does.
            if (counter != 20) {
                // The black outline is drawn one pixel down and to the right first, so the white
                // outline drawn on top of it shows as a shadowed square.
                g.setColor(0);
                g.drawRect(x + 1 - (d << 1), y + 1 - (d << 1), d << 1, d << 1);
                g.setColor(16777215);
                g.drawRect(x - (d << 1), y - (d << 1), d << 1, d << 1);
            } else {
                g.setColor(0);
                g.drawRect(x + 1, y + 1, d << 1, d << 1);
                g.setColor(16777215);
                g.drawRect(x, y, d << 1, d << 1);
            }
        }

        if (this.cheatsOn) {
            String cheatInfo = new StringBuffer().append("").append(this.mouseX).append(",").append(this.mouseY).toString();
            // 16711935 is 0xFF00FF. The filled box is as wide as the text plus 10 pixels and one
            // font height tall, at baseY.
            g.setColor(16711935);
            g.fillRect(0, this.baseY, this.fontRenderer.prefixWidth(cheatInfo, cheatInfo.length()) + 10, this.fontRenderer.getFontHeight());
            // 20 is the value of Graphics.TOP | Graphics.LEFT, so the text starts at the box's
            // top-left corner.
            this.fontRenderer.drawString(g, cheatInfo, 0, this.baseY, 20);
        }

    }
}
