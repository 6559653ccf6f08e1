/*
 * Provides a sprite and bitmap-font object whose data lives in the untyped `slots` array, plus
 * static machinery for a menu UI. The menu is built from flat `short[]` record lists. Records
 * refer to objects such as text, line arrays, images and fonts only by short indices into the
 * shared pool `objectTable`; `storeObject` writes that pool and `getElement` reads it. `init` must
 * run first, because it sets the callback engines and rebuilds the pool and the two soft-key label
 * records. `openMenu` and `openBuiltMenu` close the current menu before installing a new record
 * list, and painting and `handleEvent` then work on that list. Text banks, staged loading, timers
 * and 12-bit fixed-point math share the same static state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class BitmapFont {

	/**
	 * Accessors cast this array differently (`Image`, `short[]` frame data, or `Object[]` holding
	 * an `int[]`), so which getters apply depends on the constructor that built the instance.
	 */
	public Object[] slots;
	/**
	 * Per-instance state read by index: 1 is the frame `paintAt` draws, 4 the sequence and 6 the
	 * position used by `drawSpriteTree`, 10 the animating flag and 12 the finished flag;
	 * `getPixels` also replaces it with its pixel buffer.
	 */
	public int[] animState;

	private static short[] menuLayout;
	/**
	 * `menuId` is 0 while no menu is open, and `focusNode` is -1 when nothing has focus; an
	 * `entryState` of 3 makes `layoutEntryText` append a '*'.
	 */
	private static int menuId, focusNode, entryState, entryTimer, frameCount, tapIndex;
	private static int labelHeight, labelMargin, labelFlags;
	private static int baseY;

	/**
	 * `templateBase` is subtracted from a menu id to index `layoutTemplates`.
	 */
	static int templateBase;
	static short[][] layoutTemplates;
	private static char[][] multiTapLetters;

	public static final String[] defaultNames;
	public static final String[][] scenePaths;
	private static int[] bankStarts;
	public static final int[] indexTable;
	private static char[][][] textBanks;
	public static final byte[][][] dataBlocks;
	private static BitmapFont labelFont;
	public static boolean animationDone;
	private static short[] leftLabelLayout, rightLabelLayout;
	/**
	 * `keyState` supplies the soft-key labels, `actionHandler` receives the menu callbacks, and
	 * `activeScreen` loads each entry that `loadNext` steps through.
	 */
	private static Engine keyState, actionHandler, loadingScreen, activeScreen;
	/**
	 * `updateLabels` compares these by reference, so a label is rebuilt only when a different
	 * array is supplied.
	 */
	private static char[] shownLeftLabel, shownRightLabel;
	private static char[][] languageNames;
	private static char[][] lineBuffer;
	private static Hashtable spriteCache;
	private static int[] initSteps;
	private static int initStepIndex;
	public static final int[][] clips;
	/**
	 * Entries set to null are free slots that `storeObject` reuses before it grows the vector.
	 */
	private static Vector objectTable;
	private static Random random;
	/**
	 * A value of -1 means no pending choice; `consumePendingSlot` returns the value and resets it
	 * to -1.
	 */
	private static int choiceIndex;
	private static boolean musicPlaying;
	public static final int[][] offsets;
	private static boolean upperCase;
	private static int[][] alphaTable;
	private static int[][] lookupTable;
	/**
	 * A `stopTimes` entry of 0 marks that timer as still running.
	 */
	public static long[] startTimes;
	public static long[] stopTimes;
	public static Vector overloadedFonts;

	public int measureText(char[] chars, int start, int length) {
		// Draws nothing because the `Graphics` is null; the return value of `drawTextLine` serves
		// as the width, and `maxWidth` depends on that.
		return drawTextLine(null, chars, start, length, 0, 0, 0);
	}

	public static Image loadImage(String fname) {
		try {

			byte[] data = readResource(fname);
			// Collects garbage between reading the bytes and decoding them, so the decoded image
			// has as much free heap as possible; any failure yields null.
			System.gc();
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
		}
		return null;
	}

	private void setFinished(boolean finished) {
		animState[12] = finished ? 1 : 0;
	}

	private static char[] resizeChars(char[] chars, int delta) {
		// Slots added by a positive delta start as '\0'.
		char[] resized = new char[chars.length + delta];
		// A positive delta copies the whole source; a negative delta copies only the shorter new
		// length.
		System.arraycopy(chars, 0, resized, 0, delta < 0 ? resized.length : chars.length);
		return resized;
	}

	public static int maxWidth(char[][] lines, BitmapFont font) {
		int max = 0;
		for (int i = 0; i < lines.length; i++) {
			int w = font.measureText(lines[i], 0, lines[i].length);
			if (max < w)
				max = w;
		}
		return max;
	}

	public static byte[] readBytes(int offset, String packed) {
		// The char at `offset` gives the byte count, and each following char is narrowed to a
		// byte: a string holding the count 2 followed by 'A' and 'B', read at offset 0, gives {65,
		// 66}.
		int pos = offset + 1;
		byte[] data = new byte[packed.charAt(offset)];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) packed.charAt(pos++);
		return data;
	}

	private int[] getPixels(int x, int y, int width, int height) {
		// The buffer holds one int per pixel, and `width` doubles as the scan length, so rows are
		// packed without gaps.
		animState = new int[width * height];
		getImage().getRGB(animState, 0, width, x, y, width, height);
		return animState;
	}

	private static void relayoutEntry(short[] list, int index) {
		// Takes the width from field +5 and passes the height from +6 as both minimum and maximum,
		// which keeps the height fixed.
		short height = list[index + 6];
		layoutEntryText(list, index, list[index + 5], height, height);
	}

	private static void drawLayoutAt(Graphics g, short[] layout) {
		short x = layout[3], y = layout[4];
		// The item is painted at the origin with the record's width and height, and the
		// translation is undone afterwards so later drawing sees the original origin.
		g.translate(x, y);
		paintItem(layout, 0, g, layout[5], layout[6]);
		g.translate(-x, -y);
	}

	public static void setBounds(short[] sprites, int slot, int x, int y, int width, int height) {
		// Writes indices 3 to 6 directly, which is the record that starts at index 0.
		sprites[3] = (short) x;
		sprites[4] = (short) y;
		sprites[5] = (short) width;
		sprites[6] = (short) height;
	}

	public static void initObject(short[] table, int i, int type, int id, int flags) {
		// Record fields: +0 type, +1 id, +2 flag bits, +7 linked sprite, +19 and +21 soft-key
		// labels; the pool fields are set to -1, which `getElement` reads as null and
		// `storeObject` treats as unallocated.
		table[i] = (short) type;
		table[i + 1] = (short) id;
		table[i + 19] = -1;
		table[i + 21] = -1;
		table[i + 2] = (short) flags;
		table[i + 7] = -1;
	}

	public static void initLayout(short[] table, int i, int type, int id, int flags) {
		initObject(table, i, type, id, flags);
		// Adds empty pool references for lines or image (+24), text (+25) and font (+28), and sets
		// the layout mode at +26 to 3.
		table[i + 24] = -1;
		table[i + 25] = -1;
		table[i + 26] = 3;
		table[i + 28] = -1;
	}

	public static void initSpriteBasic(short[] table, int i, int type, int id, int flags) {
		initObject(table, i, type, id, flags);
		// Field +24 becomes an empty pool reference and +25 becomes 3.
		table[i + 24] = -1;
		table[i + 25] = 3;
	}

	public static void initTextLayout(short[] table, int offset, int kind, int id, int flags, int y,
			int childCount) {
		// The type is always 2, and +24 and +25 hold raw numbers rather than pool indices.
		initObject(table, offset, 2, id, flags);
		table[offset + 24] = (short) y;
		table[offset + 25] = (short) childCount;
	}

	private static void enterMenu(int id, short[] list) {

		// Order: notify the handler, publish the list, render its nodes, clear focus, lay out at
		// 128 by 128, then report it ready.
		actionHandler.onSpriteOpened(id);
		menuLayout = list;
		menuId = id;
		renderNodes(list, 0);
		focusNode = -1;
		layoutItem(menuLayout = list, 0, 128, 128, 128);
		actionHandler.onSpriteReady(id, list);
	}

	public static void openMenu(int id) {
		// Notifies with the outgoing id before `leaveMenu` resets `menuId` to 0.
		actionHandler.onSpriteChanged(menuId, id);
		leaveMenu();
		// Works on a copy, so edits to the active list leave the stored record intact. Ids must be
		// at least templateBase.
		short[] source = layoutTemplates[id - templateBase];
		short[] list = new short[source.length];
		System.arraycopy(source, 0, list, 0, source.length);
		enterMenu(id, list);
	}

	public static void openBuiltMenu(int id, short[] list) {
		// Uses the caller's array itself, so later edits to the menu show in that array.
		leaveMenu();
		enterMenu(id, list);
	}

	public static void setLabelMargin(int mx, int my) {
		// Only the vertical value is stored; the labels are then laid out again with it.
		baseY = my;
		layoutLabels();
	}

	public static void init(Engine keys, Engine loading, Engine actions, BitmapFont font, int size) {
		// `labelFont` must be assigned before `initObjects`, because that call stores the font
		// into both label records.
		keyState = keys;
		actionHandler = actions;
		loadingScreen = loading;
		labelFont = font;
		labelHeight = font.getGlyphHeight();
		labelFlags = 1;
		initObjects();
		choiceIndex = -1;
	}

	public void paint(Graphics g2, int x, int y, int flags) {
		paintAt(g2, x, y, 0, 0);
	}

	public void drawChars(Graphics g2, char[] chars, int start, int len, int x, int y, int anchor) {
		drawTextLine(g2, chars, start, len, x, y, anchor);
	}

	public static DataInputStream openResource(String name) {
		return new DataInputStream(name.getClass().getResourceAsStream(name));
	}

	// Fixed-point values carry 12 fractional bits; 25734 is 2*pi in that format.
	private static int alignValue(int value, int modulus) {
		// Subtracts whole multiples of 25734 by flooring the quotient to an integer: 30000 gives
		// 4266, and -1000 gives 24734, so the result lands in 0 to 25733.
		return value - fixedMul(fixedDiv(value, 25734) >> 12 << 12, 25734);
	}

	// Branchless maximum of two ints.
	public static int fastMax(int a, int b) {
		// `mask` is -1 when a - b is negative and 0 otherwise, so fastMax(3, 7) selects b and
		// returns 7.
		int mask = a - b >> 31;
		return mask & b | ~mask & a;
	}

	// Branchless minimum of two ints.
	public static int fastMin(int a, int b) {
		// Same mask as fastMax, with the roles of a and b swapped.
		int mask = a - b >> 31;
		return ~mask & b | mask & a;
	}

	public static int fixedDiv(int a, int b) {
		// Shifting by 24 and back by 12 keeps 12 fractional bits: fixedDiv(8192, 4096) is 8192,
		// that is 2.0 / 1.0 = 2.0. A zero b throws ArithmeticException.
		return (int) (((long) a << 24) / b >> 12);
	}

	public static int fixedMul(int a, int b) {
		// Multiplies in `long` and drops 12 fractional bits: fixedMul(8192, 2048) is 4096, that is
		// 2.0 * 0.5 = 1.0.
		return (int) ((long) a * b >> 12);
	}

	public static int getFrameCount() {
		return frameCount;
	}

	public static int getLoadedId() {
		return menuId;
	}

	public static int getActiveIndex() {
		return focusNode;
	}

	public static char[] getTextAt(int index) {
		return multiTapLetters[index];
	}

	public static int getTextSpriteX(int i) {
		return rightLabelLayout[3];
	}

	private BitmapFont[] getSubSprites() {
		return (BitmapFont[]) slots[2];
	}

	public short[] getShortData() {
		return (short[]) slots[0];
	}

	private Image getImage() {
		return (Image) slots[0];
	}

	public int getLineHeight() {
		// Slot 0 here is an `Object[]` whose first element is an `int[]` holding the glyph height
		// at index 0 and the line height at index 1.
		return ((int[]) ((Object[]) slots[0])[0])[1];
	}

	public int getGlyphHeight() {
		return ((int[]) ((Object[]) slots[0])[0])[0];
	}

	public BitmapFont getParent() {
		return (BitmapFont) slots[1];
	}

	public static boolean consumeFlag() {
		// Returns the flag set by `raiseFlag` and clears it, so each raise is reported once.
		boolean x = musicPlaying;
		musicPlaying = false;
		return x;
	}

	public static int consumePendingSlot() {
		int x = choiceIndex;
		choiceIndex = -1;
		return x;
	}

	public int getImageHeight() {
		return getImage().getHeight();
	}

	public int getImageWidth() {
		return getImage().getWidth();
	}
	private static int getSequenceTableOffset(short[] list) {
		// Skips a 3-short header and 8 shorts per frame, the frame count being at index 1: with 4
		// frames the sequence table starts at 35.
		return 3 + (list[1] << 3);
	}

	public static int getRegionTableOffset(short[] sprite) {
		// Follows the sequence table, which has 2 shorts per sequence counted at index 2: 4 frames
		// and 2 sequences give 3 + 32 + 4 = 39.
		return 3 + (sprite[1] << 3) + (sprite[2] << 1);
	}

	public int paintFrameAt(Graphics g2, int frame, int x, int y, int alpha) {
		return paintFrame(g2, frame, -1, x, y, 0, alpha);
	}

	public void drawString(Graphics g2, String s, int x, int y, int anchor) {
		char[] chars = s.toCharArray();
		drawChars(g2, chars, 0, chars.length, x, y, anchor);
	}

	public void paintAt(Graphics g2, int x, int y, int mode, int alpha) {
		// The frame data comes from the parent font, and the frame index from this instance's
		// `animState[1]`.
		getParent().paintFrame(g2, animState[1], -1, x, y, mode, alpha);
	}

	private static void drawPixels(Graphics graphics, Object pixels, int offset, int scanLength, int x, int y,
			int width, int height, boolean processAlpha) {
		graphics.drawRGB((int[]) pixels, 0, scanLength, x, y, width, height, true);
	}

	public static void setColor(short[] list, int i, int color, int offset) {
		// Splits a 32-bit color into two shorts: 0xFF8000 stores 0x00FF and then (short) 0x8000.
		list[i + offset + 10] = (short) (color >> 16);
		list[i + offset + 11] = (short) color;
	}

	public static int childAt(short[] sprite, int row, int column) {
		// `row` and `column` are added together, so the result is an index into the array offset
		// by 29, not a grid position.
		return sprite[row + 29 + column];
	}

	public static void storeSlot(short[] sprite, int row, int column, int value) {
		// Also writes back-links, storing the row at `value` + 8 and the column at `value` + 9.
		sprite[row + 29 + column] = (short) value;
		sprite[value + 8] = (short) row;
		sprite[value + 9] = (short) column;
	}

	public static void setMaxLength(short[] sprite, int offset, int value) {
		sprite[offset + 31] = 8;
	}

	public static void setSize(short[] sprite, int offset, int width, int height) {
		offset = offset + 5;
		sprite[offset] = (short) width;
		sprite[offset + 1] = (short) height;
	}

	public static void setPosition(short[] table, int i, int x, int y) {
		// Position lives at fields +3 and +4, next to the size at +5 and +6.
		table[3 + i] = (short) x;
		table[3 + i + 1] = (short) y;
	}

	public static void setEventId(short[] list, int i, int eventId) {
		// `handleEvent` reads this field to decide whether activation opens a menu or calls the
		// action handler.
		list[i + 23] = (short) eventId;
	}

	public static void setScrollTotal(short[] list, int i, int total) {
		// Scroll fields: +16 is the first shown item, +17 the shown count and +18 the total.
		list[i + 18] = (short) total;
	}

	public static void setScrollStart(short[] list, int i, int start) {
		list[i + 16] = (short) start;
	}

	public static void setScrollShown(short[] list, int i, int shown) {
		list[i + 17] = (short) shown;
	}

	public static void setRightSoftKey(short[] list, int i, char[] label, int mode) {
		// Reuses the record's existing pool slot; a null label frees it and the field becomes -1.
		list[i + 21] = storeObject(label, list[i + 21]);
		list[i + 22] = (short) mode;
	}

	public static void setLeftSoftKey(short[] list, int i, char[] label, int mode) {
		list[i + 19] = storeObject(label, list[i + 19]);
		list[i + 20] = (short) mode;
	}

	protected static void setTextArray(short[] list, int offset, char[][] lines) {
		offset = offset + 24;
		// Shares field +24 with `layoutImage`, so a record holds either lines or an image there.
		list[offset] = storeObject(lines, list[offset]);
	}

	public static void setChars(short[] list, int i, char[] text) {
		list[i + 25] = storeObject(text, list[i + 25]);
	}

	public static void setSprite(short[] list, int i, BitmapFont font) {
		list[i + 28] = storeObject(font, list[i + 28]);
	}

	private static BitmapFont layoutFont(short[] list, int i) {
		return (BitmapFont) getElement(list[i + 28]);
	}

	public static BitmapFont getLinkedSprite(short[] sprites, int i) {
		return (BitmapFont) getElement(sprites[i + 7]);
	}

	public static Image layoutImage(short[] list, int i) {
		return (Image) getElement(list[i + 24]);
	}

	private static char[][] layoutLines(short[] list, int i) {
		return (char[][]) getElement(list[i + 24]);
	}

	public static char[] layoutText(short[] list, int i) {
		return (char[]) getElement(list[i + 25]);
	}

	public static void setLayoutMode(short[] sprites, int index, int anchor) {
		sprites[(index + 26)] = (short) anchor;
	}

	private void setImage(Image image) {
		// Replaces the whole slot array, so anything stored earlier is dropped.
		slots = new Object[1];
		slots[0] = image;
	}

	public void setAnimating(boolean animating) {
		animState[10] = animating ? 1 : 0;
	}

	BitmapFont(short[] data, int[] fileFlags, BitmapFont[] images, boolean clone) {
		// Slot 0 takes frame data, 1 the int flags and 2 the sub-font array.
		this(3);
		slots[0] = data;
		slots[1] = fileFlags;
		slots[2] = images;
	}

	static void initObjects() {
		// A fresh pool invalidates every pool index held by older records; clearing the shown
		// labels makes the next `updateLabels` rebuild both label records.
		objectTable = new Vector();
		shownLeftLabel = null;
		shownRightLabel = null;
		// The pool must be new before setSprite stores into it. Twenty-nine shorts cover every
		// index up to 28 that initLayout and setSprite write.
		initLayout(leftLabelLayout = new short[29], 0, 3, 0, 3);
		setSprite(leftLabelLayout, 0, labelFont);
		initLayout(rightLabelLayout = new short[29], 0, 3, 0, 3);
		setSprite(rightLabelLayout, 0, labelFont);
		setLabelMargin(0, -2);
	}

	public static void setMenuLabels() {
		// Label texts come from `loadChars` with indices 0 and 2.
		keyState.leftLabel = loadChars(0);
		keyState.rightLabel = loadChars(2);
	}

	public static void resetMenus() {
		// Leaving first lets `onSpriteClosed` receive the old id before the templates and pool are
		// discarded.
		leaveMenu();
		layoutTemplates = null;
		initObjects();
	}

	public static void freeShadeTable() {
		lookupTable = null;
	}

	public static void raiseFlag() {
		musicPlaying = true;
	}

	public static void setFrameCount(int count) {
		frameCount = count;
	}

	BitmapFont(short[] data, int[] fileFlags, BitmapFont[] images) {
		this(data, fileFlags, images, false);
	}

	public void drawImage(Graphics g2, int x, int y) {
		g2.drawImage(getImage(), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public int getFrameValue(int sequence, int element, int component) {
		short[] sprites = getShortData();
		// The sequence table holds an (offset, length) pair for each sequence, and each element
		// covers 3 shorts from that offset.
		return sprites[sprites[getSequenceTableOffset(sprites) + (sequence << 1)] + ((element * 3) + component)];
	}

	public int getSequenceLength(int sequence) {
		short[] sprites = getShortData();
		return sprites[getSequenceTableOffset(sprites) + (sequence << 1) + 1];
	}

	public int getFrameInfo(int frame) {
		// ORs 0x20000 onto the frame's field +5.
		return 0x20000 | getShortData()[3 + (frame << 3) + 5];
	}

	public BitmapFont(byte[] imageData) {
		this();
		setImage(Image.createImage(imageData, 0, imageData.length));
	}

	public BitmapFont(Image image) {
		this();
		setImage(image);
	}

	public BitmapFont(int slotCount) {
		slots = new Object[slotCount];
	}

	public BitmapFont() {
	}

	public static void initTimers(int count) {
		startTimes = new long[count];
		stopTimes = new long[count];
	}

	public static void resetTimer(int i) {
		startTimes[i] = currentTime();
		stopTimes[i] = 0L;
	}

	public static long elapsedTime(int i) {
		// After a stop the elapsed time is frozen; while the timer runs it is measured against
		// `currentTime`.
		if (stopTimes[i] != 0L) {
			return stopTimes[i] - startTimes[i];
		}
		return currentTime() - startTimes[i];
	}

	public static int interpolate(int from, int to, int start, int pos, int end) {
		// interpolate(255, 0, 0, 5, 10) is 255 - 127 = 128, because integer division truncates;
		// equal start and end return `from` and avoid dividing by zero.
		if (end != start) {
			return from + (to - from) * (pos - start) / (end - start);
		}
		return from;
	}

	// Uses the fixed game time when one is set, otherwise the system clock.
	public static long currentTime() {
		long fixedTime = Main.instance.fixedTime;
		// A value of -1 means no fixed time is set.
		if (fixedTime == -1) {
			return System.currentTimeMillis();
		}
		return fixedTime;
	}

	public static void setLoader(Engine screen) {
		activeScreen = screen;
	}

	public static void startLoading(int[] ids) {
		// Progress restarts at the first id of the new list.
		initSteps = ids;
		initStepIndex = 0;
	}

	public static void loadNext() {
		// Each call runs at least one entry and keeps going until the list ends or 100 ms pass;
		// the call after the last entry clears the list.
		if (initSteps != null) {
			if (initStepIndex < initSteps.length) {
				long start = System.currentTimeMillis();
				do {
					activeScreen.loadEntry(initSteps[initStepIndex]);
					initStepIndex++;
				} while (initStepIndex < initSteps.length && System.currentTimeMillis() - start < 100);
			} else {
				initSteps = null;
			}
		}
	}

	public static int getCharPageCount() {
		return multiTapLetters != null ? multiTapLetters.length : 1;
	}

	public static int getLoadProgress() {
		if (initSteps != null) {
			// Progress is in 12-bit fixed point: 3 of 12 steps gives 1024, a finished list gives
			// 4096, and no list gives -4096.
			return (initStepIndex << 12) / initSteps.length;
		}
		return -4096;
	}

	public static void resetSpriteCache() {
		if (spriteCache == null) {
			spriteCache = new Hashtable();
		} else {
			spriteCache.clear();
		}
	}

	public static void leaveMenu() {
		// Focus is cleared while the layout is still set, and the fields are reset before the
		// handler is told which id closed.
		if (menuLayout != null) {
			setFocusItem(-1);
			int id = menuId;
			menuId = 0;
			menuLayout = null;
			actionHandler.onSpriteClosed(id);
		}
	}

	public static char[] getText(int index) {
		if (index >= 0) {
			// The high 16 bits pick the bank, and the low 16 bits minus that bank's start pick the
			// row. With bankStarts[2] = 12, index 0x00020010 gives bank 2, row 4.
			int bank = index >>> 16, offset = (index & 0xFFFF) - bankStarts[bank];
			char[][] texts = textBanks[bank];
			if (texts != null && offset >= 0 && offset < texts.length)
				return texts[offset];
		}
		return null;
	}

	public static Object getElement(int index) {
		// -1 is the empty reference and yields null.
		if (index != -1)
			return objectTable.elementAt(index);
		return null;
	}

	public static void clearTextBank(int bank) {
		if (hasTextBank(bank)) {
			textBanks[bank] = null;
		}
	}

	public boolean isFinished() {
		return animState[12] != 0;
	}

	public static boolean wrapsAround(short[] sprite, int index) {
		// Flag bits at +2: 0x40 wraps, 0x10 scrollable, 0x8 focusable, 0x1 enabled.
		return (sprite[index + 2] & 0x40) != 0;
	}

	public static boolean isScrollable(short[] sprite, int row) {
		return (sprite[row + 2] & 0x10) != 0;
	}

	public static boolean isFocusable(short[] sprites, int offset) {
		return (sprites[(offset + 2)] & 0x8) != 0;
	}

	public static boolean isEnabled(short[] list, int i) {
		return (list[i + 2] & 0x1) != 0;
	}

	public static boolean isPendingAction(int slot) {
		return choiceIndex == slot;
	}

	public static boolean hasTextBank(int bank) {
		return textBanks != null && textBanks[bank] != null;
	}

	public static int readValue(DataInputStream in, int type) throws IOException {
		// Types 0 and 1 read unsigned byte and short, 2 and 3 signed byte and short, 4 an int; any
		// other type reads nothing and returns 0.
		switch (type) {
		case 0:
			return in.readUnsignedByte();
		case 1:
			return in.readUnsignedShort();
		case 2:
			return in.readByte();
		case 3:
			return in.readShort();
		case 4:
			return in.readInt();
		}
		return 0;
	}

	private static int mapTransform(int flags) {
		switch (flags) {
		case 4: return Sprite.TRANS_ROT180;
		case 64: return Sprite.TRANS_MIRROR_ROT180;
		case 16: return Sprite.TRANS_MIRROR;
		case 128: return Sprite.TRANS_MIRROR_ROT270;
		case 2: return Sprite.TRANS_ROT90;
		case 8: return Sprite.TRANS_ROT270;
		case 32: return Sprite.TRANS_MIRROR_ROT90;
		// Only the single bits listed map to a transform; combined or other values map to
		// TRANS_NONE.
		default: return Sprite.TRANS_NONE;
		}
	}

	public static void updateLabels() {
		// Each label is wrapped as a one-line text array only when its reference changes, but the
		// layout is redone on every call.
		char[] label = (char[]) keyState.leftLabel;
		if (label != shownLeftLabel)
			setTextArray(leftLabelLayout, 0, new char[][] { shownLeftLabel = label });
		label = (char[]) keyState.rightLabel;
		if (label != shownRightLabel)
			setTextArray(rightLabelLayout, 0, new char[][] { shownRightLabel = label });
		layoutLabels();
	}

	public static void drawLabels(Graphics g2) {
		// A label record is drawn only when its label is set.
		if (shownLeftLabel != null)
			drawLayoutAt(g2, leftLabelLayout);
		if (shownRightLabel != null)
			drawLayoutAt(g2, rightLabelLayout);
	}

	public static void drawSpriteTree(Graphics g2) {
		// Needs an open menu. The overlay is the linked sprite of record 0; it fades from alpha
		// 255 to 0 as `animState[6]` runs through the sequence length, and is centered on the
		// menu's size.
		paintItems(menuLayout, 0, g2);
		if (!Engine.overlayHidden) {
			BitmapFont animation = getLinkedSprite(menuLayout, 0);
			BitmapFont sprite = animation.getParent();
			if (!animationDone) {
				int length = sprite.getSequenceLength(animation.animState[4]);
				int alpha = interpolate(255, 0, 0, animation.animState[6], length);
				animation.paintAt(g2, menuLayout[5] / 2, menuLayout[6] / 2, 0, alpha);
			}
		}
		drawLabels(g2);
	}

	public void paintChild(Graphics g2, int frame, int attachmentIndex, BitmapFont child, int x, int y, int alpha) {
		if (frame >= 0 && attachmentIndex >= 0) {
			short[] sprites = getShortData();
			// Field +6 of the frame points to its attachment table, with 4 shorts per attachment.
			int part = sprites[3 + (frame << 3) + 6] + (attachmentIndex << 2);
			short code = sprites[part];
			// Each entry is four shorts: a code, then x and y offsets. Codes above -2 draw
			// nothing, -2 to -16383 draw frame -2 - code (-5 gives frame 3), and -16384 or lower
			// draw the linked animation child.
			if (code > -2)
				return;
			if (code > -16384) {
				paintFrameAt(g2, -2 - code, x + sprites[part + 1], y + sprites[part + 2], alpha);
			} else if (child != null) {
				child.paintAt(g2, x + sprites[part + 1], y + sprites[part + 2], 0, alpha);
			}
		}
	}

	public int[] getFrameRect(int frame, int[] rect) {
		// A null `rect` gets a new 4-int array for the in-range case.
		if (rect == null)
			rect = new int[4];
		short[] sprite = getShortData();
		if (frame < 0 || frame >= sprite[1]) {
			// Out-of-range frames return a new zero array, and rect is left untouched.
			return new int[] { 0, 0, 0, 0 };
		}
		int offset = 3 + (frame << 3);
		rect[0] = sprite[offset];
		rect[1] = sprite[offset + 1];
		rect[2] = sprite[offset + 2];
		rect[3] = sprite[offset + 3];
		return rect;
	}

	public int getFrameWidth(int frame) {
		short[] sprite = getShortData();
		// Out-of-range frames have width 0; the width is field +2 of the frame.
		return frame < 0 || frame >= sprite[1] ? 0 : sprite[3 + (frame << 3) + 2];
	}

	public int getFrameHeight(int frame) {
		short[] sprite = getShortData();
		// Out-of-range frames have height 0; the height is field +3 of the frame.
		return frame < 0 || frame >= sprite[1] ? 0 : sprite[3 + (frame << 3) + 3];
	}

	public boolean isLinkedAnimation(int frame, int attachmentIndex) {
		if (frame >= 0 && attachmentIndex >= 0) {
			short[] list = getShortData();
			// Codes of -16384 or lower mark a linked animation, as in `paintChild`.
			if (list[list[3 + (frame << 3) + 6] + (attachmentIndex << 2)] <= -16384) {
				return true;
			}
		}
		return false;
	}

	public int getAttachmentIndex(int frame, int attachmentIndex) {
		if (frame >= 0 && attachmentIndex >= 0) {
			short[] list = getShortData();
			short code = list[list[3 + (frame << 3) + 6] + (attachmentIndex << 2)];
			// Uses the same code encoding as paintChild: -16390 decodes to 6, -5 decodes to 3, and
			// values above -2 come back unchanged.
			if (code > -2) {
				return code;
			} else if (code <= -16384) {
				return -16384 - code;
			} else {
				return -2 - code;
			}
		}
		return -1;
	}

	// Puts the object into the shared pool, reusing a free slot; returns its index, or -1 for null.
	public static short storeObject(Object ref, short id) {
		// For a new entry, a null object needs no slot; otherwise the first null slot is reused,
		// or the object is appended.
		if (id == -1) {
			if (ref == null)
				return -1;
			id = (short) objectTable.indexOf(null);
			if (id == -1) {
				id = (short) objectTable.size();
				objectTable.addElement(ref);
				return id;
			}
		}
		// Overwrites in place; storing null frees the slot and returns -1, so the caller's field
		// reads as empty.
		objectTable.setElementAt(ref, id);
		return ref == null ? -1 : id;
	}

	public static int cos(int theta) {
		int folded, result, sign = 1;

		// 6433, 12867 and 19300 are a quarter, a half and three quarters of 25734, that is pi/2,
		// pi and 3*pi/2; the angle is folded into the first quadrant and its sign recorded.
		folded = alignValue(theta, 25734);

		if (folded > 6433 && folded <= 12867) {
			folded = 12867 - folded;
			sign = -1;
		} else if (folded > 6433 && folded <= 19300) {
			folded -= 12867;
			sign = -1;
		} else if (folded > 19300) {
			folded = 25734 - folded;
		}

		theta = fixedMul(folded, folded);
		// Even polynomial 4096 - 2034*t^2 + 145*t^4 in 12-bit fixed point, so cos(0) is 4096,
		// which stands for 1.0.
		result = fixedMul(fixedMul(145, theta) - 2034, theta);
		result = (result + 4096);

		return result * sign;
	}

	public static int sin(int theta) {
		int folded, result, sign = 1;

		// Folds like `cos`, but the sign turns negative only in the second half of the turn.
		folded = alignValue(theta, 25734);

		if (folded > 6433 && folded <= 12867) {
			folded = 12867 - folded;
		} else if (folded > 12867 && folded <= 19300) {
			folded -= 12867;
			sign = -1;
		} else if (folded > 19300) {
			folded = 25734 - folded;
			sign = -1;
		}

		theta = fixedMul(folded, folded);
		// Odd polynomial t*(4096 - 680*t^2 + 31*t^4); sin(6433) works out to 4092, close to
		// 4096.
		result = fixedMul(fixedMul(fixedMul(31, theta) - 680, theta) + 4096, folded);

		return result * sign;
	}

	public static int randomInt(int n) {
		if (random == null) {
			// Seeded lazily from the clock on first use.
			random = new Random(System.currentTimeMillis());
		}
		// Returns 0 to n inclusive from the low 24 bits, which are non-negative; n of -1 returns
		// 0.
		return n + 1 != 0 ? (0xFFFFFF & random.nextInt()) % (n + 1) : 0;
	}

	public static boolean isOfType(short[] list, int i, int type) {
		// Matches when type equals list[i] shifted right by a multiple of 3 bits: 41 (binary
		// 101001) matches 41 and 5. Type 0 never matches. The unsigned shift ends the loop for
		// negative shorts too.
		int bits = (list[i]);
		while (bits != 0) {
			if (bits == type)
				return true;
			bits >>>= 3;
		}
		return false;
	}

	public static boolean handleEvent(short[] list, int i, int event) {

		// Events 16 and 17 activate the item. Field +23 decides the result: 0 returns true, a
		// positive id opens that menu, -1 calls the action handler, and other negative ids return
		// false. Every other event returns true.
		if (event == 16 || event == 17) {
			short id = list[i + 23];
			if (id == 0)
				return true;
			if (id != -1) {
				if (id >= 1) {
					openMenu(id);
					return false;
				}
			} else {
				actionHandler.onSpriteAction(list, i);
			}
			return false;
		}
		return true;
	}

	public static void setScrollable(short[] list, int i, boolean scrollable) {
		if (scrollable) {
			list[i + 2] |= 0x10;
		} else {
			// -0x11 equals ~0x10, so only the scrollable bit is cleared.
			list[i + 2] &= -0x11;
		}
	}

	public static void setEnabled(short[] list, int i, boolean active) {
		if (active) {
			list[i + 2] |= 0x1;
		} else {
			// -0x2 equals ~0x1, so only the enabled bit is cleared.
			list[i + 2] &= -0x2;
		}
	}

	private static void setLastChar(char[] text, char c) {
		// Follows the `upperCase` setting.
		c = upperCase ? Character.toUpperCase(c) : c;
		text[text.length - 1] = c;
	}

	public static int layoutEntryText(short[] list, int i, int width, int minHeight, int maxHeight) {
		char[] text = layoutText(list, i);
		// While this record has focus and `entryState` is 3, a one-longer copy ends in '*', and
		// the stored text stays unchanged.
		if (focusNode == i && entryState == 3) {
			text = resizeChars(text, 1);
			text[text.length - 1] = '*';
		}
		return layoutText(list, i, minHeight, maxHeight, width, false, text);
	}

}
