/*
 * Draws every screen of the game onto a fixed 128 by 128 full-screen canvas. paint holds the
 * shared lock for the whole frame and picks a renderer from the static gameState: the dialog
 * renderer, the map-frame, card-board or scene renderer, or a progress bar until isLoaded reports
 * true. The three world renderers save the clip, draw their layers and restore the clip. They then
 * zero tileMap.clipCount so the next frame's dirty rectangles start empty, and finish with
 * drawTransition. drawTransition and drawDialog are one-shot: each runs only while its flag
 * (pendingExit, uiReady) is set and clears it, so another part of the program must re-arm the flag
 * to get another redraw.
 */
package com.ixtatec.media;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * volatile, so a write made on one thread is seen by other threads without taking lock.
     */
    volatile boolean running;
    public static final int[][] directions;
    public static final int[] bridalColors;
    public static final int[] colOffsets;
    public static final int[] cakeColors;
    /**
     * paint synchronizes on this object for the whole frame, so any code holding the same lock
     * cannot change shared drawing state halfway through a frame.
     */
    private Object lock;
    private static int[][] commandTable;
    private static int[] colCounts;
    private static int[] keyFlags;
    private static String[] labels;
    private static String dataText;
    /**
     * Selects the screen that paint renders; it is copied into currentLevel at the start of every
     * loaded frame.
     */
    private static int gameState;
    /**
     * Snapshot of gameState taken by paint; drawDialog's detail page reads it to give state 95 an
     * extra line of height.
     */
    public static int currentLevel;
    /**
     * Shared map sprite: frameHeight serves as the tile width and cellHeight as the tile height in
     * drawCards, and clipCount with the clipLeft/Right/Top/Bottom arrays lists the rectangles to
     * repaint this frame.
     */
    public static Sprite tileMap;
    private boolean pendingOverlay;
    private Image backgroundImage;
    private char[] buffer;
    private String[][] itemCache;
    private boolean hasOverflow;
    private Sprite activeButton;
    private char[][] charRows;
    private Image cursorImage;
    private boolean[] enabledFlags;
    private Image[] bannerImages;
    private boolean musicPlaying;
    private char[][] charRows2;
    private String[] defaultLabels;
    private Image[] frames;
    private boolean dialogOpen;
    private Sprite cursorMap;
    private Sprite fontMap;
    private String cachedText;
    private String nameText;
    private String[] hintLines;
    private String[] hintLines2;
    private int baseScore;
    private int hintCounter;
    private int margin;
    private int cursorDelay;
    private boolean dirty;
    private int logoY;
    private int reserveCount;
    private int targetX;
    private int accelY;
    private int baseY2;
    private int targetY;
    private int fadeSpeed;
    private int cellCount;
    private int animFrame;
    private int clipHeight;
    private int clipWidth;
    private int commandType;
    private int minY;
    private int layoutY;
    private int listTop;
    private int menuWidth;
    private int goldCount;
    private int buttonWidth;
    private int bonusMultiplier;
    private int reservedCount;
    public int[] drawOffsets;
    public Sprite[] buttonSprites;
    public int activeTab;
    public int baseY;
    public boolean bgmEnabled;
    public Sprite fontRenderer;
    public String overlayText;
    public Sprite bottomFont;
    public String bottomText;
    public Image backgroundImage2;
    public int mouseX;
    public int dialogCount;
    public int dropCount;
    /**
     * Parallel card arrays share one index: cardTypes gives the column, cellYs the row, cardData
     * the per-slot piece bytes, and cardRevealed is refilled by drawCards every frame.
     */
    byte[][] cardData;
    byte[] cardTypes;
    String currentName;
    boolean[] cardRevealed;
    Image mainImage;
    byte[] cellYs;
    /**
     * Bit flags read by drawDialog: 1 draws a box around the list, 16 hides the list, and 4 or 8
     * enable the mark under cell 1.
     */
    int menuFlags;
    int cartIndex;
    int cycleIndex;
    int left;
    byte[] cellDone;
    char[][] chunkText;
    Image arrowDownImage;
    String currentText;
    String[] descriptions;
    String effectName;
    Image arrowUpImage;
    Image backImage;
    Sprite glowSprite;
    Sprite itemSprite;
    Image keyImage;
    Image levelImage;
    Image arrowLeftImage;
    String[] commandLabels;
    Image arrowRightImage;
    int enemyCount;
    /**
     * Request flag for drawTransition; it is set by paint and drawCards and cleared once the
     * matching overlay has been drawn.
     */
    boolean pendingExit;
    /**
     * One-shot flag for drawDialog and the state 12/69 rebuild in paint; drawDialog clears it on
     * entry.
     */
    boolean uiReady;
    boolean agreed;
    int buyCount;
    int lastKey;
    int bufferSize;
    int cityIndex;
    int coinPurse;
    int cycleCount;
    int cozyScore;

    /**
     * Paints the bottom or top band, the caption, icons and side labels for the screen chosen by
     * minY, but only when pendingExit is set. Cases 13, 14 and 15 each clear the flag after
     * drawing. Any other minY draws nothing and leaves pendingExit set.
     */
    public final void drawTransition(Graphics g) {
        if (this.pendingExit) {
            switch (this.minY) {
                case 13: {
                    // Bottom band of height baseLevel starting at 128 - baseLevel.
                    fillBand(g, 128 - this.baseLevel(), this.baseLevel());
                    if (this.currentName != null) {
                        Sprite font = this.fontRenderer;
                        int n = 128 - this.baseLevel();
                        // Centers the name in the band: with baseLevel 20 and font height 10 the y
                        // is 108 + 10 - 5 + 1 = 114.
                        font.drawString(g, this.currentName, 64, n + (this.baseLevel() >> 1) - (font.getFontHeight() >> 1) + 1, 17);
                        // left gives the number of upward arrows drawn beside the name: 1 draws
                        // one, 2 or more draws two.
                        if (this.left > 0) {
                            // Arrow length is three quarters of the footer height. With footer 16
                            // this gives n2 = 12, top n3 = 116, bottom n4 = 124 and head size n5 =
                            // 3.
                            int n2 = this.getFooterHeight() - (this.getFooterHeight() >> 2);
                            int n3 = 128 - n2;
                            int n4 = n2 + (128 - this.getFooterHeight());
                            int n5 = n2 >> 2;
                            g.setColor(0);
                            g.drawLine(80, n3, 80, n4);
                            g.drawLine(80, n3, 80 + n5, n3 + n5);
                            g.drawLine(80, n3, 80 - n5, n3 + n5);
                            if (this.left > 1) {
                                // The second arrow sits three head widths to the right, at x = 80
                                // + 3 * n5, for example 89 when n5 is 3.
                                int n6 = 80 + ((n5 << 1) + n5);
                                g.drawLine(n6, n3, n6, n4);
                                g.drawLine(n6, n3, n6 + n5, n3 + n5);
                                g.drawLine(n6, n3, n6 - n5, n3 + n5);
                            }
                        }
                    }
                    this.drawSideLabels(g, this.baseLevel());
                    this.pendingExit = false;
                    return;
                }
                case 14: {
                    fillBand(g, 128 - this.baseLevel(), this.baseLevel());
                    if (this.currentName != null) {
                        Sprite font = this.fontRenderer;
                        int n = 128 - this.baseLevel();
                        font.drawString(g, this.currentName, 64, n + (this.baseLevel() >> 1) - (font.getFontHeight() >> 1) + 1, 17);
                    }
                    // Shift binds after subtraction, so the middle band starts at half the space
                    // left above the bottom band. With baseLevel 20 and margin 16 it starts at
                    // (128 - 20 - 16) >> 1 = 46.
                    fillBand(g, 128 - this.baseLevel() - this.getBottomMargin() >> 1, this.getBottomMargin());
                    if (this.currentText != null) {
                        Sprite font = this.fontRenderer;
                        // Vertical middle of the area above the bottom band, for example (128 -
                        // 20) >> 1 = 54; both side captions are centered on it.
                        int n = 128 - this.baseLevel() >> 1;
                        // tileMap.frameHeight is used as the left inset of the caption.
                        int n2 = tileMap.frameHeight;
                        if (this.levelImage != null) {
                            // Anchor 6 is VCENTER|LEFT, so the icon is centered vertically on n
                            // and the text follows it after a gap of a quarter of the icon width.
                            g.drawImage(this.levelImage, n2, n, 6);
                            font.drawString(g, this.currentText, n2 + this.levelImage.getWidth() + this.levelImage.getWidth() / 4, n - (font.getFontHeight() >> 1), 20);
                        } else {
                            font.drawString(g, this.currentText, n2 + 4, n - (font.getFontHeight() >> 1), 20);
                        }
                    }
                    if (this.effectName != null) {
                        Sprite font = this.fontRenderer;
                        int n = 128 - this.baseLevel() >> 1;
                        // effectName is right-aligned at 128 minus the same inset, mirroring
                        // currentText on the left.
                        int n3 = 128 - tileMap.frameHeight;
                        if (this.keyImage != null) {
                            font.drawString(g, this.effectName, n3, n - (font.getFontHeight() >> 1), 24);
                            // prefixWidth gives the text width, so n4 is the text's left edge and
                            // the key icon (anchor 10, VCENTER|RIGHT) ends a quarter of its width
                            // before it.
                            int n4 = n3 - font.prefixWidth(this.effectName.toCharArray(), this.effectName.length());
                            g.drawImage(this.keyImage, n4 - this.keyImage.getWidth() / 4, n, 10);
                        } else {
                            font.drawString(g, this.effectName, n3 - 4, n - (font.getFontHeight() >> 1), 24);
                        }
                    }
                    this.drawSideLabels(g, this.baseLevel());
                    this.pendingExit = false;
                    break;
                }
                case 15: {
                    // Top band of height baseLevel, used as the header for scene screens.
                    fillBand(g, 0, this.baseLevel());
                    if (this.backgroundImage != null) {
                        // The image's right edge meets the center line x = 64, and it is centered
                        // vertically in the header: (header - height) >> 1.
                        g.drawImage(this.backgroundImage, 64 - this.backgroundImage.getWidth(), this.getHeaderHeight() - this.backgroundImage.getHeight() >> 1, 0);
                        if (this.effectName != null) {
                            Sprite font = this.fontRenderer;
                            // effectName starts at x = 64, right where the image ends, so image
                            // and text sit on either side of the center.
                            font.drawString(g, this.effectName, 64, this.getHeaderHeight() - font.getFontHeight() >> 1, 20);
                        }
                    }
                    this.drawSideLabels(g, this.baseLevel());
                    this.pendingExit = false;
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
     * charRows2 text rows are drawn last, outside the try, on top of everything.
     */
    public final void paint(Graphics g) {
        synchronized (this.lock) {
            try {
                if (isLoaded()) {
                    // Snapshot the state before dispatch so helpers compare against the value
                    // being drawn.
                    currentLevel = gameState;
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
                            // drawDialog, which does nothing unless uiReady is set.
                            drawDialog(g);
                            break;
                        }
                        case 13: {
                            drawFrame(g);
                            // drawField is layered on top of the world renderer only when
                            // bgmEnabled is true; the same rule holds for states 14 and 15.
                            if (bgmEnabled) {
                                drawField(g);
                            }
                            break;
                        }
                        case 14: {
                            drawCards(g);
                            if (bgmEnabled) {
                                drawField(g);
                            }
                            break;
                        }
                        case 15: {
                            drawScene(g);
                            if (bgmEnabled) {
                                drawField(g);
                            }
                            break;
                        }
                        case 69: 
                        case 12: {
                            // Rebuild step. It runs only while uiReady is set: it refreshes the
                            // viewport and requests the transition overlay. Setting musicPlaying
                            // makes drawFrame repaint its header panels. The result of
                            // advanceState then chooses the world renderer, and the dialog is
                            // drawn over it.
                            if (uiReady) {
                                refreshViewport();
                                pendingExit = true;
                                musicPlaying = true;
                                switch (advanceState()) {
                                    case 13: {
                                        drawFrame(g);
                                        break;
                                    }
                                    case 14: {
                                        drawCards(g);
                                        break;
                                    }
                                    case 15: {
                                        drawScene(g);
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
                            // cityIndex is passed directly as the fill color for the whole screen.
                            g.setColor(this.cityIndex);
                            g.fillRect(0, 0, 128, 128);
                            Image image = this.mainImage;
                            if (image != null) {
                                // Centers the image: top-left is ((128 - w) >> 1, (128 - h) >> 1)
                                // with anchor 20, TOP|LEFT.
                                g.drawImage(image, 128 - image.getWidth() >> 1, 128 - image.getHeight() >> 1, 20);
                            }
                            // State 55 shows the image only. States 56 and 65 also wrap
                            // commandLabels[24] to 128 pixels and stack the lines upward from the
                            // bottom edge.
                            if (gameState != 55) {
                                this.fontRenderer.getFontHeight();
                                String[] arrstring = wrapText(this.fontRenderer, this.commandLabels[24], null, 128);
                                // Start y leaves room for every line plus 2 pixels: 3 lines of 10
                                // pixels start at 128 - 30 - 2 = 96.
                                int height = 128 - this.fontRenderer.getFontHeight() * arrstring.length - 2;
                                for (int i2 = 0; i2 < arrstring.length; ++i2) {
                                    this.fontRenderer.drawString(g, arrstring[i2], 64, height, 17);
                                    height += this.fontRenderer.getFontHeight();
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    // loading screen with progress bar
                    if (agreed) {
                        // The background is cleared only after agreed is set, so before that the
                        // bar is drawn over whatever is already on screen.
                        g.setColor(16777191);
                        g.fillRect(0, 0, 128, 128);
                    }
                    g.setColor(13880753);
                    g.drawRect(0, 106, 127, 13);
                    g.setColor(13024666);
                    // Fill width is 122 * buyCount / cycleCount + 2. For example, 5 of 10 gives
                    // 63, and a full load gives 124, which fits inside the outline. A zero
                    // cycleCount throws ArithmeticException, which the catch below turns into
                    // shutdown.
                    g.fillRect(2, 108, 122 * buyCount / cycleCount + 2, 10);
                    if ((!hasMultiplePages() || coinPurse != 255) && this.fontRenderer != null && agreed) {
                        this.fontRenderer.drawString(g, this.commandLabels[0], 64, 104, 33);
                    }
                }
            }
            catch (Exception exception) {
                // Any exception while drawing a screen calls shutdown instead of propagating out
                // of paint.
                shutdown();
            }
            if (this.charRows2[0] != null || this.charRows2[2] != null && this.bottomFont != null) {
                // Resets the clip so the rows can draw at the top-left whatever clip a renderer
                // left behind.
                g.setClip(0, 0, 128, 128);
                // Row pitch is the font height plus one pixel.
                int n = this.bottomFont.getFontHeight() + 1;
                int n2 = 0;
                for (int i3 = 0; i3 < 3; ++i3) {
                    char[] arrc = this.charRows2[i3];
                    if (arrc != null) {
                        // The background rectangle is exactly as wide as the row's text.
                        int n3 = this.bottomFont.prefixWidth(arrc, arrc.length);
                        g.setColor(16711935);
                        g.fillRect(0, n2, n3, n);
                        g.setColor(0);
                        this.bottomFont.drawChars(g, arrc, 0, arrc.length, 0, n2, 20);
                    }
                    // The y offset advances even for null rows, so each of the three rows keeps a
                    // fixed slot.
                    n2 += n;
                }
            }
        }
    }

    /**
     * Draws the current dialog page once per uiReady request. commandType picks the background and
     * body; then the optional list box, the scrolling list and the side labels are drawn over it.
     */
    public final void drawDialog(Graphics g) {
        if (!this.uiReady) {
            return;
        }
        this.uiReady = false;
        // commandType values without a case still get the list and side labels below.
        switch (this.commandType) {
            case 1: {
                this.drawBackground(g, true);
                this.drawInfo(g);
                break;
            }
            case 3: {
                fillBackground(g);
                this.fillScreen(g, 15461343);
                break;
            }
            case 4: {
                fillBackground(g);
                this.drawInfo(g);
                break;
            }
            case 5: {
                g.setColor(0);
                // Black lines every second row and then every second column, drawn before
                // fillScreen.
                for (int n = 0; n < 128; n += 2) {
                    g.fillRect(0, n, 128, 1);
                }
                for (int n = 0; n < 128; n += 2) {
                    g.fillRect(n, 0, 1, 128);
                }
                this.fillScreen(g, 16777191);
                break;
            }
            case 6: {
                fillBackground(g);
                break;
            }
            case 7: {
                // Detail page for the item at cartIndex: it first totals the content height n,
                // then centers the content between the glowSprite header and the footer.
                boolean hasBanner = false;
                this.drawBackground(g, false);
                this.drawInfo(g);
                int n;
                // Without a banner, the top icon height is reserved in its place.
                if (this.bannerImages[this.cartIndex] == null) {
                    n = 0 + this.getTopIconHeight();
                } else {
                    hasBanner = true;
                    n = this.bannerImages[this.cartIndex].getHeight();
                }
                if (this.descriptions[this.cartIndex] != null) {
                    n += this.activeButton.getFontHeight();
                    // State 95 reserves a second description line of height.
                    if (currentLevel == 95) {
                        n += this.activeButton.getFontHeight();
                    }
                }
                this.activeButton.getFontHeight();
                if (this.itemCache[this.cartIndex] != null) {
                    n += this.itemCache[this.cartIndex].length * this.activeButton.getFontHeight();
                }
                int n1 = 0 + this.glowSprite.getFontHeight();
                // Centers the block. With header 12, footer 16 and content 60: 12 + ((128 - 16 -
                // 12 - 60) >> 1) = 32.
                int n2 = n1 + (128 - this.getFooterHeight() - n1 - n >> 1);
                if (hasBanner) {
                    this.bannerImages[this.cartIndex].getWidth();
                    g.drawImage(this.bannerImages[this.cartIndex], 64, n2, 17);
                    n2 += this.bannerImages[this.cartIndex].getHeight();
                } else {
                    // Half the icon height goes before the icon's center and the other half is
                    // added after it, so the frame image is centered in the reserved space.
                    n2 += this.getTopIconHeight() >> 1;
                }
                // Anchor 3 is HCENTER|VCENTER. With a banner, the frame image is centered on the
                // banner's top-right corner; without one, it is centered at x 64 in the reserved
                // space.
                if (this.frames[this.cartIndex] != null) {
                    int n3 = 64;
                    int n4;
                    if (hasBanner) {
                        n3 = 64 + (this.bannerImages[this.cartIndex].getWidth() >> 1);
                        n4 = n2 - this.bannerImages[this.cartIndex].getHeight();
                    } else {
                        n4 = n2;
                    }
                    g.drawImage(this.frames[this.cartIndex], n3, n4, 3);
                }
                if (!hasBanner) {
                    n2 += this.getTopIconHeight() >> 1;
                }
                this.activeButton.getFontHeight();
                if (this.descriptions[this.cartIndex] != null) {
                    this.activeButton.drawChars(g, this.descriptions[this.cartIndex].toCharArray(), 0, this.descriptions[this.cartIndex].length(), 64, n2, 17);
                    n2 += this.activeButton.getFontHeight();
                }
                if (this.itemCache[this.cartIndex] != null) {
                    for (int n5 = 0; n5 < this.itemCache[this.cartIndex].length; ++n5) {
                        // Before the second entry, a line as wide as that entry is drawn one pixel
                        // lower, and y advances 3 pixels.
                        if (n5 == 1) {
                            // separator line under the first entry
                            char[] arrc = this.itemCache[this.cartIndex][n5].toCharArray();
                            int n7 = this.activeButton.prefixWidth(arrc, arrc.length);
                            g.setColor(4867642);
                            int lineY = n2 + 1;
                            n2 = lineY + 2;
                            g.drawLine(64 - (n7 >> 1), lineY, 64 + (n7 >> 1), lineY);
                        }
                        if (this.itemCache[this.cartIndex][n5] != null) {
                            this.activeButton.drawChars(g, this.itemCache[this.cartIndex][n5].toCharArray(), 0, this.itemCache[this.cartIndex][n5].length(), 64, n2, 17);
                            n2 += this.activeButton.getFontHeight();
                        }
                    }
                }
                // When dirty is set, left and right arrows are drawn at mid-height near the screen
                // edges, anchored by their vertical center.
                if (dirty) {
                    Image rightImage = this.arrowRightImage;
                    if (rightImage != null) {
                        g.drawImage(rightImage, 128 - rightImage.getWidth() - 2, 64, 10);
                    }
                    Image leftImage = this.arrowLeftImage;
                    if (leftImage != null) {
                        g.drawImage(leftImage, leftImage.getWidth() + 2, 64, 6);
                    }
                }
                // For an enabled item, the back image and cached text become the overlay, but only
                // if no overlay text is set yet. A disabled item clears both.
                if (this.enabledFlags[this.cartIndex]) {
                    if (this.overlayText == null) {
                        this.backgroundImage2 = this.backImage;
                        this.overlayText = this.cachedText;
                    }
                    break;
                }
                this.backgroundImage2 = null;
                this.overlayText = null;
                break;
            }
            case 9: 
            case 10: 
            case 8: {
                this.drawBackground(g, false);
                this.drawInfo(g);
                break;
            }
            default:
                break;
        }
        if ((this.menuFlags & 1) != 0) {
            // Box spans the list from cursorDelay - 1 to hintCounter, widened by 8 pixels on each
            // side of menuWidth.
            this.drawBox(g, 64 - ((this.menuWidth >> 1) + 8), this.cursorDelay - 1, this.menuWidth + 16, this.hintCounter - this.cursorDelay + 1 + 1, 15707994);
        }
        // Bit 16 hides the list. Otherwise margin rows are shown, starting at scroll offset
        // reservedCount and spaced accelY apart from targetY.
        if ((this.menuFlags & 16) == 0) {
            int n = this.targetY;
            for (int i2 = 0; i2 < this.margin; ++i2) {
                Image image = this.bannerImages[this.indexOfCell(i2 + this.reservedCount)];
                int n9;
                if (image == null) {
                    n9 = 0;
                } else {
                    n9 = image.getWidth();
                }
                int n10 = this.activeButton.prefixWidth(this.hintLines[i2 + this.reservedCount], this.hintLines[i2 + this.reservedCount].length()) + n9;
                // Centers the row on the midpoint of fadeSpeed and bonusMultiplier: with 0 and 128
                // and a width of 40 it starts at 44.
                int n2 = this.fadeSpeed + this.bonusMultiplier - n10 >> 1;
                // An icon is drawn only on the first row of each cell: row 0, or a row whose
                // indexOfCell differs from the previous row's. Following rows of the same cell
                // show text only.
                if (image != null && (i2 + this.reservedCount == 0 || this.indexOfCell(i2 + this.reservedCount) != this.indexOfCell(i2 + this.reservedCount - 1))) {
                    g.drawImage(image, n2, n, 20);
                    n2 += image.getWidth();
                }
                this.activeButton.drawString(g, this.hintLines[i2 + this.reservedCount], n2, n, 20);
                n += this.accelY;
                // For rows of cell 1, when bit 4 or 8 is set and cycleIndex is -1, a 3-pixel-high
                // block as wide as "W" is drawn just below the row, after its text.
                if (this.indexOfCell(i2 + this.reservedCount) == 1 && (this.menuFlags & 12) != 0 && this.cycleIndex == -1) {
                    int n11 = this.activeButton.prefixWidth("W", 1);
                    g.setColor(0);
                    g.fillRect(n2 + n10, n, n11, 3);
                    g.setColor(16777215);
                    g.fillRect(n2 + n10 + 1, n + 1, n11 - 2, 1);
                }
            }
            g.setColor(0);
            // The up arrow shows when the list is scrolled; the down arrow shows when rows remain
            // past the visible ones.
            if (this.reservedCount > 0) {
                g.drawImage(this.arrowUpImage, this.bonusMultiplier + this.fadeSpeed >> 1, this.listTop, 17);
            }
            if (this.reservedCount + this.margin < this.cellCount) {
                g.drawImage(this.arrowDownImage, this.bonusMultiplier + this.fadeSpeed >> 1, this.clipHeight - this.arrowUpImage.getHeight(), 17);
            }
        }
        this.drawSideLabels(g, this.getFooterHeight());
    }

    /**
     * Draws the map screen. It redraws the header panels when musicPlaying is set, then draws
     * sprites, map, animated strip, cursor, overlay and an optional text panel. Finally it
     * restores the caller's clip, resets the dirty list and runs drawTransition.
     */
    protected final void drawFrame(Graphics g) {
        int n = g.getClipX();
        int n2 = g.getClipY();
        int n3 = g.getClipWidth();
        int n4 = g.getClipHeight();
        // The header panels draw only inside the top layoutY rows.
        g.setClip(0, 0, 128, this.layoutY);
        if (this.musicPlaying) {
            int n5;
            // Each colOffsets color is a rectangle inset one more pixel, giving a bevelled frame;
            // the cakeColors and bridalColors loops build the left and right inner panels the same
            // way.
            for (n5 = 0; n5 < colOffsets.length; ++n5) {
                g.setColor(colOffsets[n5]);
                g.fillRect(n5, n5, 128 - (n5 << 1), this.layoutY - (n5 << 1));
            }
            for (n5 = 0; n5 < cakeColors.length; ++n5) {
                g.setColor(cakeColors[n5]);
                g.fillRect(colOffsets.length + n5, colOffsets.length + n5, this.buttonWidth + (cakeColors.length - 1 << 1) - (n5 << 1), this.layoutY - (colOffsets.length << 1) - (n5 << 1));
            }
            for (n5 = 0; n5 < bridalColors.length; ++n5) {
                g.setColor(bridalColors[n5]);
                g.fillRect(colOffsets.length + this.buttonWidth + (cakeColors.length - 1 << 1) + 1 + n5, colOffsets.length + n5, this.baseY2 + 4 + (bridalColors.length - 1 - n5 << 1), this.layoutY - (colOffsets.length << 1) - (n5 << 1));
            }
            // Centers buffer horizontally and vertically in the left panel of width buttonWidth.
            this.fontMap.drawChars(g, this.buffer, 0, this.buffer.length, colOffsets.length + (cakeColors.length - 1) + (this.buttonWidth >> 1), (this.layoutY >> 1) - (this.fontMap.getFontHeight() >> 1), 17);
            // Rows 0 and 1 of charRows go into the right panel, just past the bridalColors bevel.
            this.drawTextLines(g, this.cursorMap, this.charRows, 0, 2, colOffsets.length + this.buttonWidth + (cakeColors.length - 1 << 1) + bridalColors.length + 2, colOffsets.length + (bridalColors.length - 1) + 1, 20);
            this.musicPlaying = false;
        }
        this.drawSprites(g);
        this.drawMap(g);
        if (this.cursorImage != null) {
            // draw one animation frame of the strip, clipped to a single frame
            Image image = this.cursorImage;
            // The strip holds frames side by side. Shifting the image left by animFrame *
            // clipWidth puts the wanted frame inside the clip: frame 2 of width 16 is shifted 32
            // pixels.
            int offset = this.animFrame * this.clipWidth;
            int x = this.targetX - this.dropCount;
            int y = this.goldCount - this.activeTab + this.baseY;
            int width = this.clipWidth;
            int height = this.cursorImage.getHeight();
            int clipX1 = g.getClipX();
            int clipY1 = g.getClipY();
            int clipWidth1 = g.getClipWidth();
            int clipHeight1 = g.getClipHeight();
            // clipRect intersects with the current clip, so the frame never draws outside the
            // header or the caller's area.
            g.clipRect(x, y, width, height);
            g.drawImage(image, x - offset, y, 20);
            g.setClip(clipX1, clipY1, clipWidth1, clipHeight1);
        }
        if (this.hasCursor()) {
            if (this.hasCursor()) {
                // The cursor is moved to mouseX, dialogCount before drawing, and the low bit of
                // cozyScore picks its variant.
                placeCursor(this, this.mouseX, this.dialogCount);
                this.drawCursor(g, true, this.cozyScore & 1);
            }
        } else {
            this.drawCursor(g, false, 0);
        }
        this.drawOverlay(g);
        if (this.hasChunkText()) {
            int n7 = 0;
            // The panel is centered horizontally at half of getTileHeight, with its width taken
            // from the first chunk line plus 16.
            int n8 = 0 + (getTileHeight() >> 1);
            int n6 = this.computeSpeed();
            if (this.chunkText != null) {
                Sprite font = this.glowSprite;
                n7 = font.prefixWidth(this.chunkText[0], this.chunkText[0].length);
                font.getFontHeight();
            }
            this.drawPanel(g, n8, n6, n7 + 16);
            this.getPadding();
            if (this.itemSprite != null) {
                Sprite sprite = this.itemSprite;
                int top = n6 - (this.getMarginSize() >> 1);
                int frame = this.bufferSize;
                int clipX1 = g.getClipX();
                int clipY1 = g.getClipY();
                int clipWidth1 = g.getClipWidth();
                int clipHeight1 = g.getClipHeight();
                int frameX = n8 - (sprite.frameWidths[frame] >> 1);
                int frameY = top - (sprite.frameHeights[frame] >> 1);
                short width = sprite.frameWidths[frame];
                short height = sprite.frameHeights[frame];
                // Empty frames are skipped so clipRect never receives a zero or negative size.
                if (width >= 1 && height >= 1) {
                    g.clipRect(frameX, frameY, width, height);
                    int drawX = frameX - sprite.frameOffsetsX[frame];
                    int drawY = frameY - sprite.frameOffsetsY[frame];
                    // A RuntimeException from the frame lookup or the draw is swallowed, so the
                    // icon is skipped and the clip is still restored afterwards.
                    try {
                        byte index = sprite.frameImageIndex[frame];
                        g.drawImage(sprite.images[index], drawX, drawY, 20);
                    } catch (RuntimeException e) {}
                    g.setClip(clipX1, clipY1, clipWidth1, clipHeight1);
                }
            }
            if (this.chunkText != null) {
                this.drawTextLines(g, this.glowSprite, this.chunkText, 0, this.chunkText.length, n8, n6 + this.getPadding(), 1);
            }
        }
        // Restores the caller's clip before the transition overlay, which draws outside the header
        // clip.
        g.setClip(n, n2, n3, n4);
        // Empties the map's dirty-rectangle list for the next frame.
        tileMap.clipCount = 0;
        this.drawTransition(g);
    }

    /**
     * Draws the card board. A first pass marks each card visible when its cell is on screen and
     * overlaps one of tileMap's dirty rectangles. The board layers are drawn next, then only the
     * visible cards' pieces, then the top tiles, cursor and borders.
     */
    public final void drawCards(Graphics g) {
        // The loop count comes from cellDone, so cardTypes, cellYs and cardRevealed must be at
        // least that long.
        int n3 = this.cellDone.length;
        for (int n2 = 0; n2 < n3; ++n2) {
            byte column = this.cardTypes[n2];
            byte row = this.cellYs[n2];
            int tileWidth = tileMap.frameHeight;
            int tileHeight = tileMap.cellHeight;
            boolean[] revealed = this.cardRevealed;
            Sprite map = tileMap;
            // Cell bounds in screen space, scrolled by dropCount horizontally and activeTab
            // vertically.
            int cellX = column * tileWidth;
            int cellLeft = cellX - this.dropCount;
            int cellRight = cellX + tileWidth - this.dropCount;
            int cellY = row * tileHeight;
            int cellTop = cellY - this.activeTab;
            int cellBottom = cellY + tileHeight - this.activeTab;
            boolean bl;
            // a cell is drawn only when it is on screen and overlaps one of the map's clip rectangles
            if (cellRight >= 0 && cellLeft < map.viewWidth) {
                if (cellBottom >= 0 && cellTop < map.viewHeight) {
                    int rect = 0;
                    while (true) {
                        if (rect >= map.clipCount) {
                            bl = false;
                            break;
                        }
                        // Strict overlap on both axes: a cell spanning 32 to 48 overlaps a
                        // rectangle spanning 40 to 60, but a rectangle ending at 32 does not.
                        if (map.clipLeft[rect] < cellRight && map.clipRight[rect] > cellLeft && map.clipTop[rect] < cellBottom && map.clipBottom[rect] > cellTop) {
                            bl = true;
                            break;
                        }
                        rect++;
                    }
                } else {
                    bl = false;
                }
            } else {
                bl = false;
            }
            revealed[n2] = bl;
        }
        int n7 = g.getClipX();
        int n8 = g.getClipY();
        int n9 = g.getClipWidth();
        int n10 = g.getClipHeight();
        this.drawSprites(g);
        // If the view can scroll in any direction, the transition overlay is requested for this
        // frame.
        if (this.canMoveUp() || this.canMoveLeft() || this.canMoveDown() || this.canMoveRight()) {
            this.pendingExit = true;
        }
        this.drawMap(g);
        this.drawTiles(g, 0, this.baseY);
        this.drawCursor(g, false, 0);
        this.drawOverlay(g);
        this.drawGrid(g, 0);
        Sprite[] arradline = this.buttonSprites;
        int[] arrn = this.drawOffsets;
        // Map layers are painted at the current scroll offset, before the card pieces so the
        // pieces sit above them.
        tileMap.paintLayers(g, 0, 0, this.dropCount, this.activeTab);
        int count = this.cardData.length;
        for (int i2 = 0; i2 < count; ++i2) {
            if (!this.cardRevealed[i2]) continue;
            byte column = this.cardTypes[i2];
            byte row = this.cellYs[i2];
            byte[] arrby = this.cardData[i2];
            int n11 = column * tileMap.frameHeight - this.dropCount;
            int n12 = row * tileMap.cellHeight - this.activeTab;
            for (int i3 = 0; i3 < arrby.length; ++i3) {
                // A zero byte is an empty slot. Other values are stored as frame + 1 and read
                // unsigned: a byte of -1 becomes 255, which is frame 254.
                if (arrby[i3] == 0) continue;
                // drawOffsets maps each slot index to the sprite in buttonSprites that draws it.
                arradline[arrn[i3]].drawPiece(g, n11, n12, (arrby[i3] & 255) - 1, 0);
            }
        }
        this.drawTiles(g, 0, 0);
        // The cursor is converted from map to screen coordinates by subtracting the scroll offset.
        this.drawCursor(g, this.mouseX - this.dropCount, this.dialogCount - this.activeTab, false, 0);
        this.drawBorders(g, 0, 0);
        // Restores the caller's clip before clearing the dirty list and drawing the transition
        // overlay.
        g.setClip(n7, n8, n9, n10);
        tileMap.clipCount = 0;
        this.drawTransition(g);
    }
}
