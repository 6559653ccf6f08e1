/*
 * Loads and draws packed sprite data, bitmap fonts and animation state, and edits UI object
 * records kept in shared short arrays. One class takes four roles, set by its constructor:
 * slots[0] holds a sprite table (a short[], with its sub-images in slots[2]), an Image, an
 * animation state int[] whose parent sprite sits in slots[1], or an Object[] font record.
 * loadSprite reads cached images and a sprite file into the table. An animation instance moves its
 * current frame through startSequence and updateAnimation, and paintAt has the parent's paintFrame
 * draw that frame's parts, parent frames first. Resources come from numbered .pak files when the
 * signature table lists the file name, and otherwise from plain resources; static state must be
 * prepared first: resetSpriteCache before loadSprite, loadFont before the font-id constructor,
 * initShadeTable before paintShadow.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteFont
{
    /**
     * Sequence modes for startSequence and updateAnimation. PERSIST stops on the last element and
     * sets the finished flag, RESTART wraps to the first element and REWIND bounces between both
     * ends. The two REV modes run from high offsets to low with the matching end rules.
     */
    private static final int SEQ_PERSIST = 0;
    private static final int SEQ_RESTART = 1;
    private static final int SEQ_REWIND = 2;
    private static final int SEQ_PERSIST_REV = 3;
    private static final int SEQ_RESTART_REV = 4;

    /**
     * 64 rows of 400 ARGB pixels, each row a 20x20 blob; built by initShadeTable, read by
     * paintShadow, dropped by freeShadeTable.
     */
    private static int[][] shadeTable;
    /**
     * Registered font records (Object[6]), created on the first loadFont call; the font-id
     * constructor scans them in order, so the first record listing an id wins.
     */
    private static Vector overloadedFonts;
    /**
     * Maps an image name to its decoded image instance and is shared by every loadSprite call; it
     * exists only after resetSpriteCache.
     */
    private static Hashtable spriteCache;

    /**
    * Animation state: [1] current frame, [2] sequence mode, [3] next sequence mode, [4] current sequence,
    * [5] next sequence, [6] sequence offset, [7] next sequence offset, [8] remaining ticks,
    * [9] play direction, [10] animating, [12] finished.
    */
    public int[] animState;
    /**
     * Role-dependent storage: [0] is a sprite table, Image, animation state or font record; [1] is
     * the parent sprite of an animation or the fileFlags of a sprite table; [2] is the sub-image
     * array of a sprite table.
     */
    public Object[] slots;

    /**
    * Draws a frame and its parent frames.
    *
    * @return bit 1 if an image part was drawn, bit 2 if an image part was missing
    */
    public int paintFrame(Graphics gc, int frame, int rootFrame, int x, int y, int mode, int alpha)
    {
        // A negative frame draws nothing and reports 2, the same bit as a missing image.
        if (frame >= 0) {
            int result = 0;
            short[] r = getShortData();
            if (rootFrame == -1) {
                rootFrame = frame;
            }
            // Frame records are 8 shorts after the 3 header shorts; frame 2, for example, starts
            // at 3 + 16 = 19, so its parent is at 23, its first part at 25 and its part count at
            // 26.
            int base = 3 + (frame << 3);
            short parentFrame = r[base + 4];
            // The parent frame is drawn first, so this frame's own parts land on top of it; the
            // recursion follows parent links until one is -1.
            if (parentFrame != -1) {
                result = 0 | paintFrame(gc, parentFrame, rootFrame, x, y, mode, alpha);
            }
            short firstPart = r[base + 6];
            short partCount = r[base + 7];
            SpriteFont[] images = getSubSprites();
            int regionOffset = getRegionTableOffset(r);
            // Parts are 4 shorts each (region, x, y, transform), stored one after another from
            // firstPart; region records are 5 shorts each, counted from the region table offset.
            for (int n = 0; n < partCount; n++) {
                int part = firstPart + (n << 2);
                short transform = r[part + 3];
                short region = r[part];
                int regionBase = region * 5 + regionOffset;
                // Negative region values are attachment links, which paintChild handles, so they
                // are skipped here.
                if (region >= 0) {
                    int srcX = r[regionBase + 1];
                    int srcY = r[regionBase + 2];
                    int w = r[regionBase + 3];
                    int h = r[regionBase + 4];
                    short file = r[regionBase];
                    if (mode == 2 || mode == 3 || mode == 7 || mode == 4) {
                        // these modes are not supported here
                        throw new NullPointerException();
                    }
                    int drawX = r[part + 1] + x;
                    int drawY = r[part + 2] + y;
                    // File values below 240 index the sub-images; 253 fills a colour rectangle,
                    // 254 outlines one, and any other value of 240 or more draws nothing.
                    if (file < 240) {
                        // An out-of-range file ends the whole frame early: later parts are not
                        // drawn and only the bits gathered so far are returned.
                        if (file >= images.length) {
                            return result;
                        }
                        SpriteFont image = images[file];
                        if (image != null) {
                            result |= 1;
                            // With alpha above 0 the part is blended by hand and its transform is
                            // not applied. A left or top edge above 0 is cut by moving the source
                            // start; for example drawX -3, srcX 4 and w 10 become drawX 0, srcX 7
                            // and w 7.
                            if (alpha > 0) {
                                if (drawX < 0) {
                                    w += drawX;
                                    srcX -= drawX;
                                    drawX = 0;
                                }
                                if (drawY < 0) {
                                    h += drawY;
                                    srcY -= drawY;
                                    drawY = 0;
                                }
                                if (w > 0 && h > 0) {
                                    int alphaBits = alpha << 24;
                                    int[] pixels = image.getPixels(srcX, srcY, w, h);
                                    for (int k = 0; k < pixels.length; k++) {
                                        // Pixels with alpha 0 stay fully transparent; every other
                                        // pixel takes the given alpha in place of its own.
                                        if ((pixels[k] & ~0xffffff) != 0) {
                                            pixels[k] = alphaBits | pixels[k] & 0xffffff;
                                        }
                                    }
                                    drawPixels(gc, pixels, 0, w, drawX, drawY, w, h, true);
                                }
                            } else {
                                // Any exception from drawRegion is dropped, so one bad region does
                                // not stop the rest of the frame.
                                try {
                                    gc.drawRegion(image.getImage(), srcX, srcY, w, h, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                } catch (Exception e) {}
                            }
                        } else {
                            result |= 2;
                        }
                    } else if (file != 254) {
                        if (file == 253) {
                            // Colour regions keep the colour as low and high 16-bit halves in the
                            // x and y fields; the low half is masked, since shorts sign-extend.
                            gc.setColor(srcX & 0xffff | srcY << 16);
                            gc.fillRect(drawX, drawY, w, h);
                        }
                    } else {
                        gc.setColor(srcX & 0xffff | srcY << 16);
                        gc.drawRect(drawX, drawY, w, h);
                    }
                }
            }
            return result;
        }
        return 2;
    }

    /**
    * Draws soft shade blobs along the edges of the opaque pixels of a frame.
    */
    public int paintShadow(Graphics gc, int frame, int x, int y, int intensity)
    {
        // Walks the parts the same way as paintFrame, but each image part becomes shade blobs
        // instead of pixels; colour parts are still drawn as rectangles.
        if (frame >= 0) {
            short[] r = getShortData();
            int base = 3 + (frame << 3);
            short parentFrame = r[base + 4];
            int result = 0;
            if (parentFrame != -1) {
                // The parent frame is drawn as ordinary pixels (mode 0, alpha 0), not as shade.
                result = 0 | paintFrame(gc, parentFrame, frame, x, y, 0, 0);
            }
            short firstPart = r[base + 6];
            short partCount = r[base + 7];
            SpriteFont[] images = getSubSprites();
            int regionOffset = getRegionTableOffset(r);
            for (int n = 0; n < partCount; n++) {
                int part = firstPart + (n << 2);
                short region = r[part];
                int regionBase = region * 5 + regionOffset;
                if (region >= 0) {
                    short srcX = r[regionBase + 1];
                    short srcY = r[regionBase + 2];
                    short w = r[regionBase + 3];
                    short h = r[regionBase + 4];
                    short file = r[regionBase];
                    int drawX = r[part + 1] + x;
                    int drawY = r[part + 2] + y;
                    if (file < 240) {
                        if (file >= images.length) {
                            return result;
                        }
                        SpriteFont image = images[file];
                        if (image != null) {
                            result |= 1;
                            // shadeIndex selects a shadeTable row, so the value from
                            // GameScreen.interpolate must fall in 0..63.
                            int shadeIndex = GameScreen.interpolate(0, 64, 0, intensity, 255);
                            // getPixels leaves the part's pixels in image.animState, row by row
                            // with width w, and the block scan below reads them from there.
                            image.getPixels(srcX, srcY, w, h);
                            // The part is scanned in 5x5 blocks; the last ones are cut at w and h.
                            for (int bx = 0; bx < w; bx += 5) {
                                for (int by = 0; by < h; by += 5) {
                                    int yEnd = by + 5;
                                    if (yEnd > h) {
                                        yEnd = h;
                                    }
                                    int xEnd = bx + 5;
                                    if (xEnd > w) {
                                        xEnd = w;
                                    }
                                    // bit 1: opaque pixel seen, bit 2: transparent pixel seen
                                    int seen = 0;
                                    boolean edge = false;
                                    scan:
                                    for (int row = by * w; row < yEnd * w; row += w) {
                                        for (int px = bx; px < xEnd; px++) {
                                            // The arithmetic shift of the alpha byte gives -1 when
                                            // alpha is 128 or more and 0 otherwise, so adding 2
                                            // yields bit 1 or bit 2. For example 0xFF000000 adds 1
                                            // and 0x40000000 adds 2.
                                            seen |= ((image.animState[px + row] & ~0xffffff) >> 31) + 2;
                                            if (seen == 3) {
                                                edge = true;
                                                break scan;
                                            }
                                        }
                                    }
                                    if (edge) {
                                        // The 20x20 blob starts 8 pixels left of and above the
                                        // block; for drawX 30 and bx 0, shadeX is 22. Negative
                                        // positions move to 0, which shifts the blob rather than
                                        // cutting it.
                                        int shadeX = drawX + bx - 10 + 2;
                                        int shadeY = drawY + by - 10 + 2;
                                        if (shadeY < 0) {
                                            shadeY = 0;
                                        }
                                        if (shadeX < 0) {
                                            shadeX = 0;
                                        }
                                        drawPixels(gc, shadeTable[shadeIndex], 0, 20, shadeX, shadeY, 20, 20, true);
                                    }
                                }
                            }
                        } else {
                            result |= 2;
                        }
                    } else if (file != 254) {
                        if (file == 253) {
                            gc.setColor(srcX & 0xffff | srcY << 16);
                            gc.fillRect(drawX, drawY, w, h);
                        }
                    } else {
                        gc.setColor(srcX & 0xffff | srcY << 16);
                        gc.drawRect(drawX, drawY, w, h);
                    }
                }
            }
            return result;
        }
        return 2;
    }

    public static boolean hitTest(short[] r, int obj, int point)
    {
        return false;
    }

    /**
     * Offset +7 of a UI record holds an element id that GameScreen.getElement resolves; initObject
     * sets it to -1.
     */
    public static SpriteFont getLinkedSprite(short[] r, int obj)
    {
        return (SpriteFont) GameScreen.getElement(r[obj + 7]);
    }

    /**
     * Replaces this instance's animState with a fresh w*h buffer and fills it through getRGB with
     * scan length w, so pixel (i, j) of the area sits at j * w + i.
     */
    private int[] getPixels(int x, int y, int w, int h)
    {
        animState = new int[w * h];
        getImage().getRGB(animState, 0, w, x, y, w, h);
        return animState;
    }

    /**
    * Width in pixels of the given characters.
    */
    public int measureText(char[] list, int start, int length)
    {
        // With a null Graphics, drawTextLine only sums widths and does no anchor or clip handling.
        return drawTextLine(null, list, start, length, 0, 0, 0);
    }

    SpriteFont(short[] data, int[] fileFlags, SpriteFont[] images)
    {
        this(data, fileFlags, images, false);
    }

    /**
     * While the flag is 0, updateAnimation leaves frame and offset untouched and returns false.
     */
    public void setAnimating(boolean animating)
    {
        animState[10] = animating ? 1 : 0;
    }

    /**
     * The id at +23 decides what handleEvent does with events 16 and 17.
     */
    public static final void setEventId(short[] r, int obj, int eventId)
    {
        r[obj + 23] = (short) eventId;
    }

    /**
     * Scroll fields are +16 start, +17 shown count and +18 total; adjustValue keeps the start
     * within 0..total - shown.
     */
    public static void setScrollTotal(short[] r, int obj, int total)
    {
        r[obj + 18] = (short) total;
    }

    public static void setScrollStart(short[] r, int obj, int start)
    {
        r[obj + 16] = (short) start;
    }

    public static void setScrollShown(short[] r, int obj, int shown)
    {
        r[obj + 17] = (short) shown;
    }

    /**
     * Bounds take +3..+6 as x, y, w and h, the same fields that setPosition and setSize write;
     * each value is cut to 16 bits.
     */
    public static void setBounds(short[] r, int obj, int x, int y, int w, int h)
    {
        r[obj + 3] = (short) x;
        r[obj + 4] = (short) y;
        r[obj + 5] = (short) w;
        r[obj + 6] = (short) h;
    }

    /**
     * The colour is split into two shorts at +10 and +11 past offset, high half first. For example
     * 0x00FF8040 stores 0x00FF and 0x8040, and the latter reads back as a negative short.
     */
    public static void setColor(short[] r, int obj, int color, int offset)
    {
        r[obj + offset + 10] = (short) (color >> 16);
        r[obj + offset + 11] = (short) color;
    }

    /**
     * For example, stored halves 0x00FF and (short) 0x8040 give 0x00FF0000 | 0x8040 = 0x00FF8040.
     */
    public static int getColor(short[] r, int obj, int offset)
    {
        // Reads back an int stored by setColor: high half first, the low half masked.
        return r[obj + offset + 10] << 16 | r[obj + offset + 11] & 0xffff;
    }

    /**
     * Moves the scroll start at +16 of a container or image record by step entries, or by pages
     * of the +17 shown count when step is odd, within the +18 total. Returns whether it moved.
     */
    public static boolean adjustValue(short[] r, int obj, int step)
    {
        int start = r[obj + 16];
        int shown = r[obj + 17];
        int total = r[obj + 18];
        // Odd steps move by pages: step 1 with shown 5 moves +5 and step -1 moves -5. Even steps
        // move by step / 2 entries, so 2 moves +1 and -2 moves -1. The start is then clamped; with
        // start 3, shown 5, total 20 and step 1 it becomes min(8, 15) = 8, and a total below shown
        // clamps it to 0.
        int delta = (step & 1) != 0 ? step * shown : step >> 1;
        int moved = Math.max(0, Math.min(start + delta, total - shown));
        if (moved == start) {
            return false;
        }
        r[obj + 16] = (short) moved;
        return true;
    }

    public static void setPosition(short[] r, int obj, int x, int y)
    {
        r[obj + 3] = (short) x;
        r[obj + 4] = (short) y;
    }

    public static void setSize(short[] r, int obj, int w, int h)
    {
        r[obj + 5] = (short) w;
        r[obj + 6] = (short) h;
    }

    /**
     * GameScreen.storeObject gets the label and the previous handle at +19 (-1 after initObject),
     * and its short result is kept as the new handle.
     */
    public static void setLeftSoftKey(short[] r, int obj, char[] label, int mode)
    {
        r[obj + 19] = GameScreen.storeObject(label, r[obj + 19]);
        r[obj + 20] = (short) mode;
    }

    public static void setRightSoftKey(short[] r, int obj, char[] label, int mode)
    {
        r[obj + 21] = GameScreen.storeObject(label, r[obj + 21]);
        r[obj + 22] = (short) mode;
    }

    /**
     * Only type, id, flags, link and both soft-key handles are set; every other field keeps
     * whatever the array already held.
     */
    public static void initObject(short[] r, int obj, int type, int id, int flags)
    {
        r[obj] = (short) type;
        r[obj + 1] = (short) id;
        r[obj + 19] = -1;
        r[obj + 21] = -1;
        r[obj + 2] = (short) flags;
        r[obj + 7] = -1;
    }

    /**
     * Sprite-table role: [0] is the short table built by loadSprite, [1] the fileFlags and [2] the
     * sub-images that region file numbers index.
     */
    SpriteFont(short[] data, int[] fileFlags, SpriteFont[] images, boolean unused)
    {
        this(3);
        slots[0] = data;
        slots[1] = fileFlags;
        slots[2] = images;
    }

    /**
     * Replaces slots with a one-element array, dropping any earlier slots.
     */
    private void setImage(Image image)
    {
        slots = new Object[1];
        slots[0] = image;
    }

    public SpriteFont(int slotCount)
    {
        slots = new Object[slotCount];
    }

    public SpriteFont(Image image)
    {
        this();
        setImage(image);
    }

    /**
     * Image.createImage throws when the bytes do not decode as an image; loadSprite catches that
     * for each image.
     */
    public SpriteFont(byte[] data)
    {
        this();
        setImage(Image.createImage(data, 0, data.length));
    }

    public int getFrameInfo(int frame)
    {
        // Returns the frame info at +5 with bit 17 set; info 5 gives 0x20005, and a negative info
        // is sign-extended first, so its high bits are already set.
        return getShortData()[3 + (frame << 3) + 5] | 0x20000;
    }

    /**
    * Return the number of elements in a sequence.
    */
    public int getSequenceLength(int sequence)
    {
        short[] shortData = getShortData();
        // Sequence table entries are two shorts, first element index then length; with 4 frames,
        // the entry of sequence 1 starts at 3 + 32 + 2 = 37, so its length is at 38.
        return shortData[getSequenceTableOffset(shortData) + (sequence << 1) + 1];
    }

    /**
    * Return the specified component of the specified element of a sequence.
    * @param component 0 for frame index, 1 for frame duration, 2 for transform.
    */
    public int getFrameValue(int sequence, int element, int component)
    {
        short[] r = getShortData();
        // Elements are 3 shorts each, counted from the index in the table entry; sequence, element
        // and component are not range-checked.
        return r[r[getSequenceTableOffset(r) + (sequence << 1)] + element * 3 + component];
    }

    public void drawImage(Graphics gc, int x, int y)
    {
        gc.drawImage(getImage(), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void paint(Graphics gc, int x, int y, int flags)
    {
        // Draws the current animation frame with mode 0 and alpha 0, which is the drawRegion path
        // of paintFrame.
        paintAt(gc, x, y, 0, 0);
    }

    /**
     * Only animation instances store a sprite in slot 1.
     */
    public SpriteFont getParent()
    {
        return (SpriteFont) slots[1];
    }

    private SpriteFont[] getSubSprites()
    {
        return (SpriteFont[]) slots[2];
    }

    /**
     * These getters cast to the type of one role; a slot holding another type throws
     * ClassCastException.
     */
    public short[] getShortData()
    {
        return (short[]) slots[0];
    }

    private Image getImage()
    {
        return (Image) slots[0];
    }

    /**
     * Font role only: the metrics array is {glyph height, line height, spacing, space width}.
     */
    public int getLineHeight() { return ((int[])(((Object[])slots[0])[0]))[1]; }

    public int getGlyphHeight() { return ((int[])(((Object[])slots[0])[0]))[0]; }

    private static void drawPixels(Graphics gc, Object rgbData, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha)
    {
        gc.drawRGB((int[]) rgbData, 0, scanlength, x, y, w, h, true);
    }

    public void drawChars(Graphics gc, char[] list, int offset, int length, int left, int top, int anchor)
    {
        drawTextLine(gc, list, offset, length, left, top, anchor);
    }

    public void drawString(Graphics gc, String s, int left, int top, int anchor)
    {
        char[] chars = s.toCharArray();
        drawChars(gc, chars, 0, chars.length, left, top, anchor);
    }

    public void paintAt(Graphics gc, int x, int y, int mode, int alpha)
    {
        // Draws the frame in animState[1] from the parent's table; rootFrame -1 makes paintFrame
        // use that frame as its root.
        getParent().paintFrame(gc, animState[1], -1, x, y, mode, alpha);
    }

    public int paintFrameAt(Graphics gc, int frame, int x, int y, int alpha)
    {
        return paintFrame(gc, frame, -1, x, y, 0, alpha);
    }

    public static int getRegionTableOffset(short[] r)
    {
        // Region records follow the 3 header shorts, 8 shorts per frame and 2 per sequence; 4
        // frames and 2 sequences give 3 + 32 + 4 = 39.
        return 3 + (r[1] << 3) + (r[2] << 1);
    }

    public static int getSequenceTableOffset(short[] r)
    {
        return 3 + (r[1] << 3);
    }

    public int getImageHeight()
    {
        return getImage().getHeight();
    }

    public int getImageWidth()
    {
        return getImage().getWidth();
    }

    /**
    * Maps the transform flags of the sprite file to Sprite transform values.
    */
    private static int mapTransform(int flags)
    {
        // Only a single flag bit maps; combined bits or 0 give TRANS_NONE.
        switch (flags) {
            case 2:
                return Sprite.TRANS_ROT90;
            case 4:
                return Sprite.TRANS_ROT180;
            case 8:
                return Sprite.TRANS_ROT270;
            case 16:
                return Sprite.TRANS_MIRROR;
            case 32:
                return Sprite.TRANS_MIRROR_ROT90;
            case 64:
                return Sprite.TRANS_MIRROR_ROT180;
            case 128:
                return Sprite.TRANS_MIRROR_ROT270;
            default:
                return Sprite.TRANS_NONE;
        }
    }

    public static void resetSpriteCache()
    {
        // An existing table is emptied and reused; images already held by loaded sprites stay
        // usable, while later loads decode the names again.
        if (spriteCache != null) {
            spriteCache.clear();
            return;
        }
        spriteCache = new Hashtable();
    }

    public static void paintObject(short[] r, int obj, Graphics gc, int w, int h) {}

    private void setFinished(boolean finished)
    {
        int value;
        if (finished) {
            value = 1;
        } else {
            value = 0;
        }
        animState[12] = value;
    }

    /**
     * Flag bits at +2: 1 enabled, 2 container whose children findObject may search, 8 focusable,
     * 0x10 scrollable and 0x40 wraps around.
     */
    public static void setScrollable(short[] r, int obj, boolean scrollable)
    {
        if (scrollable) {
            r[obj + 2] |= 0x10;
            return;
        }
        r[obj + 2] &= ~0x10;
    }

    public static void setEnabled(short[] r, int obj, boolean enabled)
    {
        if (enabled) {
            r[obj + 2] |= 1;
            return;
        }
        r[obj + 2] &= ~1;
    }

    /**
    * Builds 64 levels of round 20x20 shade blobs that fade out from the center.
    */
    public static void initShadeTable()
    {
        int level = 0;
        shadeTable = new int[64][400];
        for (; level < 64; level++) {
            // The level alpha scales 0..63 to 0..251, and the step is a tenth of it in 12-bit
            // fixed point, so ring alpha falls almost linearly with radius. At level 63 the alpha
            // is 251 and the step 102809; radius 5 gives 251 - (514045 >> 12) = 251 - 125 = 126.
            int alpha = level * 255 / 64;
            int step = (alpha << 12) / 10;
            for (int radius = 0; radius < 10; radius++) {
                int ringAlpha = alpha - (step * radius >> 12);
                for (int angle = 0; angle < 25735; angle += 201) {
                    // Each point is offset from the blob centre (10, 10) and stored row-major with
                    // 20 pixels per row. Pixels that no ring reaches stay 0, fully transparent,
                    // and a larger ring overwrites the pixels it shares with a smaller one.
                    int index = 10 + (radius * GameScreen.cos(angle) >> 12) + (10 + (radius * GameScreen.sin(angle) >> 12)) * 20;
                    // The RGB part is white in every pixel; only the alpha varies.
                    shadeTable[level][index] = (ringAlpha & 0xff) << 24 | 0xffffff;
                }
            }
        }
    }

    public static void freeShadeTable()
    {
        shadeTable = null;
    }

    public SpriteFont() {
    }

    public int getFrameWidth(int frame)
    {
        short[] r = getShortData();
        // Frames outside 0..frame count report 0 instead of reading past the frame table.
        if (frame >= 0 && frame < r[1]) {
            return r[3 + (frame << 3) + 2];
        }
        return 0;
    }

    public int getFrameHeight(int frame)
    {
        short[] r = getShortData();
        if (frame >= 0 && frame < r[1]) {
            return r[3 + (frame << 3) + 3];
        }
        return 0;
    }

    public boolean isFinished()
    {
        if (animState[12] == 0) {
            return false;
        }
        return true;
    }

    public static boolean isEnabled(short[] r, int obj)
    {
        if ((r[obj + 2] & 1) == 0) {
            return false;
        }
        return true;
    }

    public static boolean isScrollable(short[] r, int obj)
    {
        if ((r[obj + 2] & 0x10) == 0) {
            return false;
        }
        return true;
    }

    public static boolean wrapsAround(short[] r, int obj)
    {
        if ((r[obj + 2] & 0x40) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isFocusable(short[] r, int obj)
    {
        if ((r[obj + 2] & 8) != 0) {
            return true;
        }
        return false;
    }

    /**
    * The object type is a chain of 3-bit type codes; checks whether any of them equals the given type.
    */
    public static boolean isOfType(short[] r, int obj, int type)
    {
        // Each pass compares the whole remaining value and then drops its low 3 bits. A stored
        // type of 17 is tried as 17 and then 2, so types 17 and 2 match; a stored 10 is tried as
        // 10 and then 1.
        for (int t = r[obj]; t != 0; t >>>= 3) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    public static byte[] loadPackedData(String fileName)
    {
        // The signature table maps a file name to a pack entry. A listed name whose entry can be
        // read returns the pack bytes; in every other case the plain resource is read.
        int sig = decodePackSignature(matchSignature(fileName,
                "/location6.png?12?/location2.png?14?/scene9Obj2.png?38?/theme.mid?70?/scene5Obj3.png?47?/chapterdeco.uspac?16?/scene8obj2.png?68?/scene1.uspac?24?/scene7Obj2.png?62?/scene3obj5.png?31?/scene4.uspac?43?/chapter1.mid?72?/scene1bkg.png?20?/scene3.uspac?36?/scene6.uspac?53?/scene2.uspac?28?/scene5.uspac?49?/scene8.uspac?69?/cursor.uspac?04?/scene7.uspac?65?/location5.png?11?/scene9.uspac?39?/scene6obj2.png?52?/scene2bkg.png?25?/menuparts.png?05?/scene5obj4.png?48?/cursoranim.png?03?/location1.png?01?/scene9Obj1.png?37?/scene3bkg.png?30?/scene5Obj2.png?46?/scene1Obj3.png?23?/scene4bkg.png?40?/scene8obj1.png?67?/scene4obj2.png?42?/scenecompleted.mid?74?/scene7Obj1.png?61?/location4.png?10?/scenefailed.mid?75?/scene3Obj2.png?33?/scene5bkg.png?44?/scene6obj1.png?51?/storycomplete.mid?76?/scene2obj2.png?27?/scene6bkg.png?50?/scene5Ob1.png?45?/location0.png?00?/scene1Obj2.png?22?/scene7Obj4.png?64?/scene7bkg.png?60?/location7.png?13?/scene4obj1.png?41?/sceneselect.mid?71?/scene8bkg.png?66?/location3.png?02?/scene3Obj1.png?32?/scene9Obj3.png?35?/menuparts.uspac?06?/scene2obj1.png?26?/arrow.png?15?/scene1Obj1.png?21?/scene3obj6.png?34?/chapter2.mid?73?/scene7Obj3.png?63?"));
        if (sig != -1) {
            byte[] data = getPackData(sig);
            if (data == null) {
                return GameScreen.readResourceBytes(fileName);
            }
            return data;
        }
        return GameScreen.readResourceBytes(fileName);
    }

    public static Image loadPackedImage(String fileName)
    {
        // Same lookup as loadPackedData, but the pack bytes are decoded into an Image.
        int sig = decodePackSignature(matchSignature(fileName,
                "/location6.png?12?/location2.png?14?/scene9Obj2.png?38?/theme.mid?70?/scene5Obj3.png?47?/chapterdeco.uspac?16?/scene8obj2.png?68?/scene1.uspac?24?/scene7Obj2.png?62?/scene3obj5.png?31?/scene4.uspac?43?/chapter1.mid?72?/scene1bkg.png?20?/scene3.uspac?36?/scene6.uspac?53?/scene2.uspac?28?/scene5.uspac?49?/scene8.uspac?69?/cursor.uspac?04?/scene7.uspac?65?/location5.png?11?/scene9.uspac?39?/scene6obj2.png?52?/scene2bkg.png?25?/menuparts.png?05?/scene5obj4.png?48?/cursoranim.png?03?/location1.png?01?/scene9Obj1.png?37?/scene3bkg.png?30?/scene5Obj2.png?46?/scene1Obj3.png?23?/scene4bkg.png?40?/scene8obj1.png?67?/scene4obj2.png?42?/scenecompleted.mid?74?/scene7Obj1.png?61?/location4.png?10?/scenefailed.mid?75?/scene3Obj2.png?33?/scene5bkg.png?44?/scene6obj1.png?51?/storycomplete.mid?76?/scene2obj2.png?27?/scene6bkg.png?50?/scene5Ob1.png?45?/location0.png?00?/scene1Obj2.png?22?/scene7Obj4.png?64?/scene7bkg.png?60?/location7.png?13?/scene4obj1.png?41?/sceneselect.mid?71?/scene8bkg.png?66?/location3.png?02?/scene3Obj1.png?32?/scene9Obj3.png?35?/menuparts.uspac?06?/scene2obj1.png?26?/arrow.png?15?/scene1Obj1.png?21?/scene3obj6.png?34?/chapter2.mid?73?/scene7Obj3.png?63?"));
        if (sig != -1) {
            byte[] data = getPackData(sig);
            if (data == null) {
                return GameScreen.loadImage(fileName);
            }
            return Image.createImage(data, 0, data.length);
        }
        return GameScreen.loadImage(fileName);
    }

    public static boolean handleEvent(short[] r, int obj, int event)
    {
        // Only events 16 and 17 can be taken, and false means taken. Event id 0 leaves the event
        // untaken, -1 passes the object to handleOpcode, positive ids trigger that action, and
        // other negative ids are taken with no action.
        if (event == 16 || event == 17) {
            short id = r[obj + 23];
            if (id != 0) {
                if (id != -1) {
                    if (id >= 1) {
                        GameScreen.openMenu(id);
                    }
                    return false;
                }
                GameScreen.getCurrent().handleOpcode(r, obj);
                return false;
            }
        }
        return true;
    }

    /**
    * Decodes "?&lt;pack digit&gt;&lt;index&gt;?[extra]" into pack | index << 16, or -1 for a plain file name.
    */
    public static int decodePackSignature(String packSig) {
        // For example "?59?" gives pack 5 and entry 9, so the result is 5 | 9 << 16 = 589829, and
        // "?59?2" adds 2 to give entry 11. Only one pack digit is read.
        if (packSig.charAt(0) == '?') {
            int pack = packSig.charAt(1) - '0';
            int cutidx = packSig.lastIndexOf('?');
            int entry = Integer.parseInt(packSig.substring(2, cutidx));
            if (cutidx + 1 < packSig.length())
                entry += Integer.parseInt(packSig.substring(cutidx + 1));
            return pack | entry << 16;
        }
        return -1;
    }

    public static String matchSignature(String fileName, String table) {
        // indexOf finds the name anywhere in the table, and the next character must be '?'. The
        // result runs from that '?' through the closing one, such as "?59?". An unlisted name is
        // returned as it is, which decodePackSignature turns into -1 when it does not start with
        // '?'.
        int idx = table.indexOf(fileName);
        if (idx >= 0) {
            int end = idx + fileName.length();
            if (table.charAt(end) == '?') {
                int idx2 = table.indexOf("?", end + 1);
                if (idx2 < 0) {
                    System.out.println("Error pack signature! No end for signature!");
                }
                return table.substring(end, idx2 + 1);
            }
            System.out.println("Error pack signature!");
        }
        return fileName;
    }

    public void paintChild(Graphics gc, int frame, int attachmentIndex, SpriteFont child, int x, int y, int alpha)
    {
        if ((frame >= 0) && (attachmentIndex >= 0)) {
            short[] r = getShortData();
            // Index of the part chosen by attachmentIndex in the frame's part list; its region
            // short carries the link kind.
            int part = r[3 + (frame << 3) + 6] + (attachmentIndex << 2);
            short ref = r[part];
            // Links are coded below -1: -16384 and lower mean a linked animation, while -16383..-2
            // name a frame of this sprite as -2 - ref, so ref -5 draws frame 3. Values above -2,
            // or a linked animation with a null child, draw nothing.
            if (ref <= -2) {
                if (ref <= -16384) {
                    // linked animation
                    if (child != null) {
                        child.paintAt(gc, x + r[part + 1], y + r[part + 2], 0, alpha);
                        return;
                    }
                } else {
                    // linked frame
                    paintFrameAt(gc, -2 - ref, x + r[part + 1], y + r[part + 2], alpha);
                }
            }
        }
    }

    public boolean isLinkedAnimation(int frame, int attachmentIndex)
    {
        if (frame >= 0 && attachmentIndex >= 0) {
            short[] r = getShortData();
            if (r[r[3 + (frame << 3) + 6] + (attachmentIndex << 2)] <= -16384) {
                return true;
            }
        }
        return false;
    }

    public int getAttachmentIndex(int frame, int attachmentIndex)
    {
        if (frame >= 0 && attachmentIndex >= 0) {
            short[] r = getShortData();
            // Decodes the same link coding: ref -16390 gives 6 and ref -5 gives 3, while a plain
            // region index or -1 is returned unchanged.
            short ref = r[r[3 + (frame << 3) + 6] + (attachmentIndex << 2)];
            if (ref <= -2) {
                if (ref <= -16384) {
                    return -16384 - ref;
                }
                return -2 - ref;
            }
            return ref;
        }
        return -1;
    }

    public int[] getFrameRect(int frame, int[] rect)
    {
        // When the frame is out of range, a new zero array is returned and the passed rect is left
        // unchanged.
        if (rect == null) {
            rect = new int[4];
        }
        short[] r = getShortData();
        if (frame >= 0 && frame < r[1]) {
            int base = 3 + (frame << 3);
            rect[0] = r[base];
            rect[1] = r[base + 1];
            rect[2] = r[base + 2];
            rect[3] = r[base + 3];
            return rect;
        }
        return new int[]{0, 0, 0, 0};
    }

    public SpriteFont(SpriteFont parentSprite, int frameOrSequence, boolean animate)
    {
        this();
        slots = new Object[2];
        // Animation role: slots[0] is the 13-entry animState and slots[1] the parent sprite, whose
        // table supplies the sequences and frames.
        animState = new int[13];
        slots[0] = animState;
        if (parentSprite != null) {
            slots[1] = parentSprite;
        }
        int animating;
        if (animate) {
            animating = 1;
        } else {
            animating = 0;
        }
        animState[10] = animating;
        animState[11] = 1;
        if (!animate) {
            animState[4] = -1;
            animState[1] = frameOrSequence;
        } else {
            // When animating, frameOrSequence is a sequence played in RESTART mode from offset 0.
            // Otherwise it is a fixed frame, and the sequence is -1.
            startSequence(frameOrSequence, SEQ_RESTART, 0, true);
        }
        animState[12] = 1;
    }

    public void startSequence(int sequence, int mode, int offset, boolean reset)
    {
        // A negative sequence changes nothing.
        if (sequence >= 0) {
            setFinished(false);
            // The offset wraps into the sequence, so length 4 with offset 6 starts at element 2; a
            // length of 0 makes the modulo throw ArithmeticException.
            int frameOffset = offset % getParent().getSequenceLength(sequence);
            // Clears any next sequence, so the new one plays on its own until a next one is set
            // again.
            animState[5] = -1;
            animState[4] = sequence;
            animState[6] = frameOffset;
            // The remaining ticks start at the full duration of the starting element.
            animState[8] = getParent().getFrameValue(animState[4], frameOffset, 1);
            animState[2] = mode;
            // Direction is +1 for the forward modes and -1 for the REV modes; an unknown mode gets
            // 0 and never leaves its element.
            switch (mode) {
                case SEQ_PERSIST:
                case SEQ_RESTART:
                case SEQ_REWIND:
                    animState[9] = 1;
                    break;
                case SEQ_PERSIST_REV:
                case SEQ_RESTART_REV:
                    animState[9] = -1;
                    break;
                default:
                    animState[9] = 0;
                    break;
            }
            animState[1] = getParent().getFrameValue(animState[4], frameOffset, 0);
        }
    }

    /**
    * Advance the animation by the elapsed ticks.
    *
    * @return true if the end of the sequence was reached
    */
    public boolean updateAnimation(int ticksElapsed)
    {
        boolean overflow = false;
        if (animState[10] != 0) {
            int endOffset = getParent().getSequenceLength(animState[4]);
            int offset = animState[6];
            // An element with duration 0 holds the animation there: the loop does not run and the
            // frame stays.
            while (getParent().getFrameValue(animState[4], offset, 1) != 0) {
                // The elapsed ticks come off the remaining ticks, and while some remain the
                // current element keeps showing. With durations of 3 and ticksElapsed 1, remaining
                // 1 drops to 0, the offset advances and remaining becomes 0 + 3 = 3, so the next
                // pass leaves 2 and stops.
                animState[8] -= ticksElapsed;
                if (animState[8] > 0) {
                    break;
                }
                // overflow reflects only the last step taken.
                overflow = false;
                offset += animState[9];
                switch (animState[2]) {
                    case SEQ_PERSIST:
                        // In a length-4 sequence, offset 3 stepping to 4 stays at 3 and sets the
                        // finished flag that isFinished reports.
                        if (offset >= endOffset) {
                            overflow = true;
                            offset = endOffset - 1;
                            setFinished(true);
                        }
                        break;
                    case SEQ_RESTART:
                        if (offset >= endOffset) {
                            offset = 0;
                            overflow = true;
                        }
                        break;
                    // REWIND with length 4: moving up to 3 turns the direction to -1 and moving
                    // down to 0 turns it to +1; both count as overflow.
                    case SEQ_REWIND:
                        if (offset > 0) {
                            if (offset >= endOffset - 1) {
                                animState[9] = -1;
                                offset = endOffset - 1;
                                overflow = true;
                            }
                            break;
                        }
                        offset = 0;
                        animState[9] = 1;
                        overflow = true;
                        break;
                    case SEQ_PERSIST_REV:
                        if (offset < 0) {
                            overflow = true;
                            offset = 0;
                            setFinished(true);
                        }
                        break;
                    case SEQ_RESTART_REV:
                        if (offset < 0) {
                            offset = endOffset - 1;
                            overflow = true;
                        }
                        break;
                    default:
                        overflow = true;
                        break;
                }
                // The new element's duration is added to what is left, so a shortfall carries over
                // into the new element.
                animState[8] = getParent().getFrameValue(animState[4], offset, 1) + animState[8];
                // A set next sequence (animState[5]) starts at the first overflow with its own
                // mode and offset, and the rest of this update is skipped.
                if (overflow && animState[5] != -1) {
                    startSequence(animState[5], animState[3], animState[7], true);
                    return overflow;
                }
            }
            // The final offset and its frame are written back only when the loop ends without
            // switching sequence.
            animState[6] = offset;
            animState[1] = getParent().getFrameValue(animState[4], offset, 0);
            return overflow;
        }
        return false;
    }

    /**
    * Depth-first search for an object whose flags contain all of the low 16 bits of flagMask
    * and none of the high 16 bits.
    */
    public static int findObject(short[] r, int obj, int startChild, int step, int flagMask)
    {
        int found = -1;
        // Only type-2 records, as isOfType judges them, are searched as containers, with their
        // child count at +25. A disabled, empty or non-searchable container returns -1 without
        // testing its own flags.
        if (isOfType(r, obj, 2)) {
            short childCount = r[obj + 25];
            if (childCount == 0 || !isEnabled(r, obj)) {
                return -1;
            }
            boolean searchable;
            if ((r[obj + 2] & 2) == 0) {
                searchable = false;
            } else {
                searchable = true;
            }
            if (!searchable) {
                return -1;
            }
            int child;
            // With startChild -1 the search starts at the first child for step 1 and at the last
            // otherwise; with any other startChild it starts one step past it.
            if (startChild == -1) {
                if (step == 1) {
                    child = 0;
                } else {
                    child = childCount - 1;
                }
            } else {
                child = startChild + step;
            }
            // The loop stops when child equals childCount for step 1, or -1 for any other step, so
            // step must be 1 or -1.
            if (step != 1) {
                childCount = -1;
            }
            for (; child != childCount && found == -1; child += step) {
                // Each child is searched with startChild -1, so its own children are scanned from
                // their first or last one.
                found = findObject(r, GameScreen.childAt(r, obj, child), -1, step, flagMask);
            }
        }
        // The container is tested only if none of its children matched. Example: flagMask
        // 0x00100001 requires flag 0x1 (enabled) and rejects flag 0x10 (scrollable).
        if (found == -1) {
            short flags = r[obj + 2];
            int excluded = flagMask >>> 16;
            int required = flagMask & 0xffff;
            if (required == (required & flags) && (flags & excluded) == 0) {
                return obj;
            }
        }
        return found;
    }

    private int drawTextLine(Graphics gc, char[] list, int start, int length, int px, int py, int anchor)
    {
        // Anchor bits above the Graphics ones pick decorations: 0x80 an underline, 0x100 an extra
        // XOR-coloured underline one pixel down and right, and 0x200 a strike-through. mask keeps
        // only the Graphics anchor bits.
        boolean underline = (anchor & 0x80) != 0;
        boolean invertedUnderline = (anchor & 0x100) != 0;
        boolean strikeThrough = (anchor & 0x200) != 0;
        int glyphHeight = 0;
        Object[] font = (Object[])slots[0];
        int[] metrics = (int[])font[0];
        int spacing = metrics[2];
        int spaceWidth = metrics[3];
        String glyphs = (String)font[1];
        short[] glyphPos = (short[])font[2];
        int clipWidth = 0;
        Image img = (Image)font[4];
        int imageWidth = img.getWidth();
        int clipHeight = 0;
        int renderpos = 0;
        int clipY = 0;
        int clipX = 0;
        int mask = anchor & ~0x380;
        // With a null Graphics only the width is computed; glyphHeight then stays 0 and no clip is
        // read or set.
        if (gc != null) {
            clipX = gc.getClipX();
            clipY = gc.getClipY();
            clipWidth = gc.getClipWidth();
            clipHeight = gc.getClipHeight();
            glyphHeight = metrics[0];
            // BOTTOM moves the text up by the glyph height and BASELINE by the line height; any
            // other vertical anchor leaves py as it is.
            if ((mask & Graphics.BOTTOM) != 0) {
                py -= glyphHeight;
            }
            else if ((mask & Graphics.BASELINE) != 0) {
                py -= getLineHeight();
            }
            int hAlign = mask & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
            int textWidth;
            // The width is measured by a recursive pass only when alignment or the underline needs
            // it; with HCENTER and a width of 40, px moves left by 20.
            if (hAlign == Graphics.LEFT && !underline) {
                textWidth = -1;
            }
            else textWidth = drawTextLine(null, list, start, length, px, py, Graphics.TOP | Graphics.LEFT);
            if (hAlign == Graphics.HCENTER) {
                px -= textWidth / 2;
            }
            else if (hAlign == Graphics.RIGHT) {
                px -= textWidth;
            }
            if (underline) {
                int color = gc.getColor();
                // The underline sits one pixel below the line height.
                int lineY = py + getLineHeight() + 1;
                if (invertedUnderline) {
                    gc.setColor(color ^ 0xffffff);
                    gc.fillRect(px+1, lineY+1, textWidth, 1);
                    gc.setColor(color);
                }
                gc.fillRect(px, lineY, textWidth, 1);
            }
        }
        int end = start + length;
        for (int i = start; i < end; ++i) {
            int glyphWidth;
            // indexOf takes the char as a code point; a char missing from the glyph string
            // advances by spaceWidth and draws nothing.
            int glyph = glyphs.indexOf(list[i], 0);
            if (glyph >= 0) {
                // Glyph positions run across the rows of the image: position p lies at x = p %
                // imageWidth in row p / imageWidth. With width 100 and padding 20 for row 0, a
                // glyph ending at 100 really ends at 80.
                int glyphEnd = glyphPos[glyph+1];
                // glyphs at a row end carry the padding of that row
                if (glyphEnd % imageWidth == 0) {
                    glyphEnd -= ((short[])font[5])[(glyphEnd-1)/imageWidth];
                }
                glyphWidth = (glyphEnd - glyphPos[glyph]) & 0xffff;
                if (gc != null) {
                    // The clip is reset to the caller's and then narrowed to this glyph's cell, so
                    // drawing the whole image shifted to put that cell at (gx, py) shows only this
                    // glyph.
                    gc.setClip(clipX, clipY, clipWidth, clipHeight);
                    int gx = px + renderpos;
                    gc.clipRect(gx, py, glyphWidth, glyphHeight);
                    gc.drawImage(img, gx-glyphPos[glyph]%imageWidth, py-(glyphPos[glyph]/imageWidth)*glyphHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
            else {
                glyphWidth = spaceWidth;
            }
            // Each glyph advances by its width plus spacing, and the trailing spacing is removed
            // after the loop; widths 5 and 6 with spacing 1 give 5 + 1 + 6 + 1 - 1 = 12.
            renderpos += glyphWidth + spacing;
        }
        if (length > 0) renderpos -= spacing;
        if (gc != null) {
            // The caller's clip is restored at the end.
            gc.setClip(clipX, clipY, clipWidth, clipHeight);
            if (strikeThrough) gc.fillRect(px, py+getLineHeight()/2, renderpos, 1);
        }
        return renderpos;
    }

    /**
    * Uses a graphical font registered with loadFont() under the given id.
    */
    public SpriteFont(int fontId, boolean overloaded)
    {
        this(1);
        // overloadedFonts must exist, so loadFont has to run first; a null Vector throws
        // NullPointerException and an unregistered id throws IllegalArgumentException.
        int size = overloadedFonts.size();
        for (int n = 0; n < size; n++) {
            Object[] font = (Object[]) overloadedFonts.elementAt(n);
            int[] ids = (int[]) font[3];
            for (int k = 0; k < ids.length; k++) {
                if (ids[k] == fontId) {
                    slots[0] = font;
                    return;
                }
            }
        }
        throw new IllegalArgumentException("No overloaded graphical font found with id = " + fontId);
    }

    /**
    * Reads entry (packageSignature >>> 16) of the pack file "/&lt;packageSignature &amp; 0xffff&gt;.pak".
    */
    public static byte[] getPackData(int packageSignature) {
        // Pack entries are numbered from 0, and each is an int byte length followed by that many
        // bytes.
        int wantedEntry = packageSignature >>> 16;
        byte[] data = null;
        int pack = packageSignature & 0x0000FFFF;
        try {
            DataInputStream is = GameScreen.openResource("/" + pack + ".pak");
            try {
                int skip = 0;
                int entry = -1;
                // A length is read whenever nothing is left to skip. The wanted entry's bytes are
                // read whole, and other entries are skipped in pieces as skip allows. For entry 2:
                // read length 0 and skip it, read length 1 and skip it, then read entry 2; an
                // entry of length 0 needs no skip.
                while (true) {
                    if (skip <= 0) {
                        skip = is.readInt();
                        if (wantedEntry == ++entry) {
                            data = new byte[skip];
                            is.readFully(data);
                            break;
                        }
                    }
                    else {
                        int skipped = (int) is.skip(skip);
                        // skip passes nothing at the end of a cut file; readByte then throws
                        if (skipped <= 0) {
                            is.readByte();
                            skipped = 1;
                        }
                        skip -= skipped;
                    }
                }
            }
            finally {
                is.close();
            }
        }
        catch (Exception ex) { }
        // Exceptions are swallowed; the loaders treat a null result as missing and read the plain
        // resource instead.
        return data;
    }

    /**
    * Loads the graphical font "&lt;name&gt;.font" / "&lt;name&gt;.png" and registers it under the given ids.
    */
    public static void loadFont(int[] ids, String name)
    {
        if (overloadedFonts == null) {
            overloadedFonts = new Vector();
        }
        Object[] font = null;
        String fontFile = name + ".font";
        String imageFile = name + ".png";
        System.gc();
        Image image = GameScreen.loadImage(imageFile);
        try {
            DataInputStream is = GameScreen.openResource(fontFile);
            short[] rowPadding;
            int glyphHeight;
            int lineHeight;
            byte spacing;
            int spaceWidth;
            String glyphs;
            short[] glyphPos;
            try {
                // The first byte is read and ignored; then come glyph height, line height and
                // space width as unsigned bytes, and the spacing as a signed byte.
                is.readUnsignedByte();
                glyphHeight = is.readUnsignedByte();
                lineHeight = is.readUnsignedByte();
                spaceWidth = is.readUnsignedByte();
                spacing = is.readByte();
                glyphs = is.readUTF();
                // glyphPos holds running sums of glyph widths and has one entry more than there
                // are glyphs, so glyph i spans glyphPos[i] to glyphPos[i + 1].
                glyphPos = new short[glyphs.length() + 1];
                // rowPadding has one entry for each glyph row of the image.
                rowPadding = new short[image.getHeight() / glyphHeight];
                int rowEnd = image.getWidth();
                for (int i = 1; i < glyphPos.length; i++) {
                    glyphPos[i] = (short) (is.readUnsignedByte() + glyphPos[i - 1]);
                    // With image width 100 and widths 40, 40, 30 the positions are 0, 40, 80, 110.
                    // Since 110 passes 100, a padding of 20 is stored for row 0, glyph 2 moves to
                    // 100..130 and rowEnd becomes 200.
                    if (glyphPos[i] > rowEnd) {
                        // glyph does not fit in this row: move it to the start of the next one
                        short padding = (short) (rowEnd - glyphPos[i - 1]);
                        rowPadding[(rowEnd - 1) / image.getWidth()] = padding;
                        rowEnd += image.getWidth();
                        glyphPos[i] += padding;
                        glyphPos[i - 1] += padding;
                    }
                }
            } finally {
                is.close();
            }
            // Record layout read by drawTextLine: [0] metrics, [1] glyph chars, [2] positions, [3]
            // the ids set below, [4] image, [5] row padding.
            font = new Object[6];
            font[5] = rowPadding;
            font[0] = new int[]{glyphHeight, lineHeight, spacing, spaceWidth};
            font[1] = glyphs;
            font[2] = glyphPos;
            font[4] = image;
        } catch (Exception e) {
        }
        // A font that could not be read is not registered.
        if (font != null) {
            font[3] = ids;
            overloadedFonts.addElement(font);
        }
    }

    /**
    * Loads a sprite file together with its comma separated list of images.
    */
    public static SpriteFont loadSprite(String fileName, String imageList)
    {
        int count = 0;
        // Names are comma separated, so "a.png,b.png" has one comma and two names; a null or empty
        // list gives no names, and images stays null.
        if (imageList != null && imageList.length() != 0) {
            count = 1;
            int comma = -1;
            while (true) {
                comma = imageList.indexOf(',', comma + 1);
                if (comma == -1) {
                    break;
                }
                count++;
            }
        }
        int pos = 0;
        String[] names = new String[count];
        int n = 0;
        while (n < count) {
            int comma = imageList.indexOf(',', pos);
            if (comma == -1) {
                comma = imageList.length();
            }
            names[n] = imageList.substring(pos, comma);
            n++;
            pos = comma + 1;
        }
        SpriteFont[] images;
        if (names.length == 0) {
            images = null;
        } else {
            images = new SpriteFont[names.length];
        }
        for (int k = 0; k < names.length; k++) {
            try {
                String name = names[k];
                // spriteCache must exist (see resetSpriteCache). Any exception while fetching or
                // decoding is printed and leaves this image null, which paintFrame reports as bit
                // 2.
                images[k] = (SpriteFont) spriteCache.get(name);
                if (images[k] == null) {
                    byte[] data = loadPackedData(names[k]);
                    images[k] = new SpriteFont(data);
                    spriteCache.put(name, images[k]);
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("xxx=" + e);
            }
        }
        SpriteFont result = null;
        DataInputStream is;
        try {
            // The sprite file comes from its pack entry when it is listed and can be read, and
            // otherwise from the plain resource; if opening fails, null is returned.
            int sig = decodePackSignature(matchSignature(fileName,
                    "/location6.png?12?/location2.png?14?/scene9Obj2.png?38?/theme.mid?70?/scene5Obj3.png?47?/chapterdeco.uspac?16?/scene8obj2.png?68?/scene1.uspac?24?/scene7Obj2.png?62?/scene3obj5.png?31?/scene4.uspac?43?/chapter1.mid?72?/scene1bkg.png?20?/scene3.uspac?36?/scene6.uspac?53?/scene2.uspac?28?/scene5.uspac?49?/scene8.uspac?69?/cursor.uspac?04?/scene7.uspac?65?/location5.png?11?/scene9.uspac?39?/scene6obj2.png?52?/scene2bkg.png?25?/menuparts.png?05?/scene5obj4.png?48?/cursoranim.png?03?/location1.png?01?/scene9Obj1.png?37?/scene3bkg.png?30?/scene5Obj2.png?46?/scene1Obj3.png?23?/scene4bkg.png?40?/scene8obj1.png?67?/scene4obj2.png?42?/scenecompleted.mid?74?/scene7Obj1.png?61?/location4.png?10?/scenefailed.mid?75?/scene3Obj2.png?33?/scene5bkg.png?44?/scene6obj1.png?51?/storycomplete.mid?76?/scene2obj2.png?27?/scene6bkg.png?50?/scene5Ob1.png?45?/location0.png?00?/scene1Obj2.png?22?/scene7Obj4.png?64?/scene7bkg.png?60?/location7.png?13?/scene4obj1.png?41?/sceneselect.mid?71?/scene8bkg.png?66?/location3.png?02?/scene3Obj1.png?32?/scene9Obj3.png?35?/menuparts.uspac?06?/scene2obj1.png?26?/arrow.png?15?/scene1Obj1.png?21?/scene3obj6.png?34?/chapter2.mid?73?/scene7Obj3.png?63?"));
            if (sig != -1) {
                byte[] data = getPackData(sig);
                if (data != null) {
                    is = new DataInputStream(new ByteArrayInputStream(data));
                } else {
                    is = GameScreen.openResource(fileName);
                }
            } else {
                is = GameScreen.openResource(fileName);
            }
        } catch (Exception e) {
            return result;
        }
        try {
            try {
                // The first value sizes the table, plus the 3 header shorts that hold the region,
                // frame and sequence counts.
                short[] r = new short[GameScreen.readValue(is, 1) + 3];
                int[] fileFlags = null;
                if (images != null) {
                    if (images.length == 0) {
                        fileFlags = null;
                    } else {
                        fileFlags = new int[images.length];
                    }
                }
                // each 2-bit field of the format word selects the width of one kind of number
                int format = GameScreen.readValue(is, 1);
                int sizeFormat = format >>> 4 & 3;
                int frameFormat = format >>> 6 & 3;
                int regionFormat = format & 3;
                int regionCount = GameScreen.readValue(is, regionFormat);
                r[0] = (short) regionCount;
                int frameCount = GameScreen.readValue(is, frameFormat);
                r[1] = (short) frameCount;
                int sequenceCount = GameScreen.readValue(is, 1);
                r[2] = (short) sequenceCount;
                // Regions start right after the frame and sequence tables, matching
                // getRegionTableOffset; parts and sequence elements then follow the regions from
                // dataPos.
                int regionBase = 3 + frameCount * 8 + sequenceCount * 2;
                int dataPos = regionBase;
                int positionFormat = format >>> 2 & 3;
                // regions: file, x (or color low), y (or color high), width, height
                for (int k = 0; k < regionCount; k++) {
                    int file = GameScreen.readValue(is, 0);
                    r[dataPos++] = (short) file;
                    if (file < 240) {
                        if (images != null && file < images.length && images[file] != null) {
                            images[file].getImageWidth();
                            images[file].getImageHeight();
                        }
                        r[dataPos++] = (short) GameScreen.readValue(is, positionFormat);
                        r[dataPos++] = (short) GameScreen.readValue(is, positionFormat);
                    } else {
                        // A colour region reads one value with format 4 and splits it, low half at
                        // x and high half at y, which is the layout paintFrame rebuilds.
                        int color = GameScreen.readValue(is, 4);
                        r[dataPos++] = (short) color;
                        r[dataPos++] = (short) (color >> 16);
                    }
                    r[dataPos++] = (short) GameScreen.readValue(is, sizeFormat);
                    r[dataPos++] = (short) GameScreen.readValue(is, sizeFormat);
                }
                int partFormat = format >>> 14 & 3;
                int frameSizeFormat = format >>> 10 & 3;
                int frameOffsetFormat = format >>> 8 & 3;
                int partCountFormat = format >>> 12 & 3;
                // Frame records fill from index 3, and framePos ends at the sequence table, where
                // the sequence loop goes on writing.
                int framePos = 3;
                // frames: x, y, width, height, parent frame, info, first part, part count
                for (int k = 0; k < frameCount; k++) {
                    // The part count is read before the other frame fields but stored at +7.
                    short partCount = (short) GameScreen.readValue(is, partCountFormat);
                    r[framePos] = (short) GameScreen.readValue(is, frameOffsetFormat);
                    r[framePos + 1] = (short) GameScreen.readValue(is, frameOffsetFormat);
                    r[framePos + 2] = (short) GameScreen.readValue(is, frameSizeFormat);
                    r[framePos + 3] = (short) GameScreen.readValue(is, frameSizeFormat);
                    r[framePos + 4] = (short) GameScreen.readValue(is, frameFormat);
                    r[framePos + 5] = (short) GameScreen.readValue(is, 1);
                    // A frame's first part is wherever the data pool has reached.
                    r[framePos + 6] = (short) dataPos;
                    r[framePos + 7] = partCount;
                    framePos += 8;
                    // parts: region, x, y, transform
                    for (short part = 0; part < partCount; part++) {
                        short region = (short) GameScreen.readValue(is, regionFormat);
                        r[dataPos++] = region;
                        r[dataPos++] = (short) GameScreen.readValue(is, partFormat);
                        r[dataPos++] = (short) GameScreen.readValue(is, partFormat);
                        short flags = (short) GameScreen.readValue(is, 0);
                        short file;
                        if (region > 0) {
                            file = r[regionBase + region * 5];
                        } else {
                            file = 0;
                        }
                        if (fileFlags != null && file < fileFlags.length) {
                            fileFlags[file] |= flags;
                        }
                        // Raw transform flags are stored only through mapTransform, so combined
                        // bits become TRANS_NONE.
                        r[dataPos++] = (short) mapTransform(flags);
                    }
                }
                // sequences: (first element, length) pairs; elements are frame, duration, transform
                for (int k = 0; k < sequenceCount; k++) {
                    short seqLength = (short) GameScreen.readValue(is, 1);
                    // Each sequence entry records where its elements start in the pool, followed
                    // by its length.
                    r[framePos++] = (short) dataPos;
                    r[framePos++] = seqLength;
                    for (short element = 0; element < seqLength; element++) {
                        r[dataPos++] = (short) GameScreen.readValue(is, frameFormat);
                        r[dataPos++] = (short) GameScreen.readValue(is, 1);
                        r[dataPos++] = (short) mapTransform(GameScreen.readValue(is, 0));
                    }
                }
                // A read or format error drops the partial table and null is returned; the stream
                // is closed in either case.
                result = new SpriteFont(r, null, images);
            } finally {
                is.close();
            }
        } catch (Exception e) {
        }
        return result;
    }
}
