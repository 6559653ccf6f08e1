/*
 * Loads sprite and font sets and localized strings from resource streams, and stores or reads
 * single byte records in the record store. It also drives a grouped menu cursor, a 25-cell tile
 * board, a paged text panel and a queue of short command codes. setStage is the hub: it can drop
 * loaded resources through releaseResources and then append the codes for the new stage to the
 * queue through appendCommands. Key events set bit flags in glowBytes under frameLock, and canMove
 * and markVisited read or update those flags. encodeState packs nine booleans, and findStateChange
 * compares them against the last stored snapshot.
 */
package com.ixtatec.media;

import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static final int[][] directions;
	public static final int[] bridalColors;
	private Object lock;
	private static int[][] commandTable;
	private static String[] labelStrings;
	private static int[] colCounts;
	private static String locale;
	private static String cachedLabel;
	private static String languageCode2 = "";
	private static int counter;
	public static int currentLevel;
	public static BitmapFont boldFont;
	protected boolean paused;
	protected boolean needsRedraw;
	protected int scrollX;
	protected int scrollY;
	protected int currentLevel2;
	private boolean initialized;
	private Vector commands;
	private Image backgroundImage;
	private char[][] glyphRows;
	private int glyphCount;
	private String[] altLabels;
	private char[] buffer;
	private String[][] dialogLines;
	private Thread gameThread;
	private short[] frameDurations;
	private String[][] itemCache;
	private String[] itemNames;
	private int dialogIndex;
	private Image cursorImage;
	private boolean[] enabledFlags;
	private Image[] bannerImages;
	private Image[] frames;
	private boolean dirty;
	private BitmapFont cursorMap;
	private int[] widths;
	private byte[][] board;
	private int focus;
	private String cachedText;
	private byte[] cellStates;
	private BitmapFont cursorSprite;
	private int firstPick;
	private int levelIndex;
	private String[] hintLines2;
	private int active;
	private int pageIndex;
	private Image logoImage;
	private int hintCounter;
	private Image cursorImage2;
	private int margin;
	private Image hintArrowRight;
	private int added;
	private int goldCount;
	private int animFrame;
	private int animSpeed;
	private int playerX;
	private int endFrame;
	private int animTicks;
	private int accelX;
	private int beatCount;
	private int fadeLevel;
	private int cellCount;
	private int pageStart;
	private int minY;
	private int lifeCount;
	private int dragState;
	private int cursorCell;
	private int cellIndex;
	public int[] drawOffsets;
	public BitmapFont[] fonts;
	public BitmapFont[] buttonSprites;
	public int activeTab;
	public boolean bgmEnabled;
	public int scoreSaved;
	public int boardHeight;
	public boolean isVisible;
	public Image arrowImage;
	public int progress;
	public boolean firstRun;
	public int dropCount;
	byte[][] cardData;
	byte[] cardTypes;
	String currentName;
	Object frameLock;
	Hashtable cache;
	Image[] screenImages;
	Image[] cachedImages;
	byte[][] overlayBytes;
	Image mainImage;
	byte[] cellYs;
	int[] itemFlags;
	Hashtable overlayTable;
	boolean[] optionFlags;
	int cartSize;
	int cartIndex;
	int cardTotal;
	int lastIndex;
	int left;
	int right;
	int selectCount;
	int maxItems;
	byte[][] cellData;
	char[][] chunkText;
	byte[][] cacheData;
	int[] counts;
	BitmapFont currentFont;
	String currentText;
	String[] descriptions;
	String effectName;
	byte[] fontBytes;
	byte[] glowBytes;
	byte[] hudBytes;
	Image backImage2;
	BitmapFont itemSprite;
	Image keyImage;
	BitmapFont checkMap;
	Image levelImage;
	Image checkBoxImage;
	Image arrowLeftImage;
	boolean musicPlayed;
	String[] commandLabels;
	Image arrowRightImage;
	boolean musicOn;
	String[] messages;
	boolean panelOpen;
	Image queueImage;
	boolean queueReady;
	boolean pendingExit;
	int adCount;
	boolean hasSave;
	int audioVolume;
	int attemptCount2;
	int baseScore;
	int coinPurse;
	int dressLevel;

	/**
	 * Reads, in order, an int that is skipped, a sprite count, that many UTF names, a font count,
	 * that many int offsets and then that many fonts built from the same stream, so the file
	 * layout must match this order exactly. The stream is closed in the finally block, and any
	 * Throwable goes through rethrow.
	 */
	public final void loadLevel(String path, boolean flag) {
		try {
			DataInputStream stream = openResource(path);

			try {
				// The value is read only to move the stream past it; skipping the read would shift
				// every later field.
				stream.readInt();
				int spriteCount = stream.readInt();
				buttonSprites = new BitmapFont[spriteCount];
				int i = 0;

				for (; i < spriteCount; ++i) {
					path = stream.readUTF();
					// Each sprite name gets a leading "/" before loading, so a stored name
					// "btn.png" becomes "/btn.png".
					path = new StringBuffer().append("/").append(path).toString();
					buttonSprites[i] = BitmapFont.load(path);
				}

				i = 0;
				int fontCount = stream.readInt();
				drawOffsets = new int[fontCount];

				for (; i < fontCount; ++i) {
					drawOffsets[i] = stream.readInt();
				}

				fonts = new BitmapFont[fontCount];
				i = 0;

				while (true) {
					if (i >= fontCount) {
						// Returning here still runs the finally block, so the stream is closed
						// once all fonts are read.
						return;
					}

					fonts[i] = new BitmapFont(stream);
					++i;
				}
			} finally {
				stream.close();
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Opens path + locale + ".utf8", reads a short count and then that many UTF strings. It
	 * returns null when an IOException occurs.
	 */
	public static String[] loadStrings(String path, String locale) {
		DataInputStream input = openResource(path + locale + ".utf8");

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
	 * Adds up the full lengths of all value arrays. encodeState compares this with totalByteSize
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
			throw rethrow(thrown);
		}
	}

	// Appends the commands to those not yet consumed.
	private void appendCommands(short[] newCommands) {
		// dialogIndex marks the first unconsumed entry. For example, queue {1,27,31,7} with
		// dialogIndex 2 plus {14} becomes {31,7,14}, and dialogIndex is then reset to 0.
		int offset;
		if (frameDurations != null) {
			offset = frameDurations.length - dialogIndex;
			short[] oldFrames = frameDurations;
			frameDurations = new short[offset + newCommands.length];
			System.arraycopy(oldFrames, dialogIndex, frameDurations, 0, offset);
			System.arraycopy(newCommands, 0, frameDurations, offset,
					newCommands.length);
		} else {
			// With an empty queue the caller's array is used directly, so callers pass a fresh
			// literal each time.
			frameDurations = newCommands;
		}

		setOffset(0, frameDurations.length);
		dialogIndex = 0;
	}

	/**
	 * Fills slot added of the parallel arrays descriptions, itemCache, itemFlags, bannerImages and
	 * enabledFlags. Once itemFlags is full, further entries are dropped without notice, so every
	 * array must be at least as long as itemFlags.
	 */
	public final void addEntry(String name, String[] data, int type, Image bg) {
		if (added < itemFlags.length) {
			descriptions[added] = name;
			itemCache[added] = data;
			itemFlags[added] = type;
			bannerImages[added] = bg;
			enabledFlags[added] = true;
			++added;
		}

	}

	/**
	 * boldFont is static and shared. releaseResources nulls it, and this method then does nothing
	 * until a font is assigned again.
	 */
	public static void refreshViewport() {
		if (boldFont != null) {
			boldFont.addClip(0, 0, getTileHeight(), getTileSize());
		}
	}

	/**
	 * Stores width in dropCount and height in activeTab, and reapplies the clip only when one of
	 * them actually changes.
	 */
	public final void setViewSize(int width, int height) {
		if (dropCount != width || activeTab != height) {
			dropCount = width;
			activeTab = height;
			if (boldFont != null) {
				boldFont.addClip(0, 0, getTileHeight(), getTileSize());
			}
		}
	}

	/**
	 * After a change of coinPurse, only the label sets that are already loaded are cleared and
	 * reloaded: commandLabels through loadShared and messages through loadMenu.
	 */
	public final void setMode(int value) {
		if (coinPurse != value) {
			coinPurse = value;
			if (commandLabels != null) {
				commandLabels = null;
				loadShared();
			}

			if (messages != null) {
				messages = null;
				loadMenu();
			}
		}
	}

	/**
	 * minY keeps the screen id. Screens 13 to 15 load extra images, while arrowImage is loaded for
	 * every id.
	 */
	public final void setScreen(int screenId) {
		minY = screenId;
		switch (minY) {
			case 13:
				screenImages = new Image[2];
				break;
			case 14:
				keyImage = loadImage("/bonusclock.png");
				levelImage = loadImage("/menupossk.png");
				break;
			case 15:
				backgroundImage = loadImage("/bonusclock.png");
		}

		arrowImage = loadImage("/arrowdown.png");
	}

	/**
	 * With bit 16 of cartSize set, the position wraps modulo added, which must be non-zero.
	 * Otherwise it is clamped to 0..max, where max is cellCount - margin when bit 2 is set. For
	 * example, cellCount 10 and margin 3 turn position 9 into 7.
	 */
	private void setCursor(int pos) {
		cartIndex = pos;
		int maxCursor;
		if ((cartSize & 16) == 0) {
			if ((cartSize & 2) != 0) {
				maxCursor = cellCount - margin;
			} else {
				maxCursor = cellCount - 1;
			}

			if (cartIndex < 0) {
				cartIndex = 0;
			}

			if (cartIndex > maxCursor) {
				cartIndex = maxCursor;
			}

			layoutMenu();
		} else {
			// A negative pos stays negative under %, so callers pass non-negative positions, as
			// moveCursor does by adding added.
			cartIndex %= added;
			layoutMenu();
		}

	}

	final void moveCursor(int delta) {
		int next;
		// With bit 1 set this branch always returns, so the wrap and clamp paths below are not
		// reached.
		if ((cartSize & 1) != 0) {
			// Step until the cursor lands in another group, or back at the start.
			next = cartIndex;
			int start = cartIndex;

			while (true) {
				// Adding cellCount keeps delta -1 from giving a negative index. For example,
				// widths {3,2} and cursor 1 with delta 1 check cell 2, which is in the same group,
				// and then cell 3, which is in group 1, so setCursor(3) runs.
				next = (next + delta + cellCount) % cellCount;
				if (indexOfCell(next) != indexOfCell(start)) {
					setCursor(next);
					return;
				}

				if (start == next) {
					return;
				}
			}
		}

		if ((cartSize & 16) != 0) {
			// Adding added before % keeps a step of -1 from index 0 at added - 1 instead of going
			// negative.
			setCursor((cartIndex + delta + added) % added);
		} else {
			setCursor(cartIndex + delta);
		}

	}

	/**
	 * Searches row type - audioVolume of directions for value. audioVolume is an offset, so type
	 * must be at least audioVolume.
	 */
	public final boolean isInGroup(int type, int value) {
		for (int idx = 0; idx < directions[type - audioVolume].length; ++idx) {
			if (value == directions[type - audioVolume][idx]) {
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

		for (int i = 0; i < added; ++i) {
			end += widths[i];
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

		for (int i = 0; i < counts.length; ++i) {
			total += counts[i];
		}

		if (counts.length != 1) {
			--total;
		}

		if (total >= 0) {
			return total;
		} else {
			return 0;
		}
	}

	private void placeTiles(int state) {
		shuffleCells();

		// Every cell first receives the given state in row 1. Only the cell that ends up holding
		// tile 12 is given state 3.
		for (int i = 0; i < 25; ++i) {
			board[1][i] = (byte) state;
			// Tile 12 is always moved to the centre cell.
			if (board[0][i] == 12) {
				board[1][i] = 3;
				// When tile 12 is found away from index 12, it swaps with the tile there, and the
				// displaced tile takes the given state.
				if (i != 12) {
					board[0][i] = board[0][12];
					board[1][i] = (byte) state;
					board[0][12] = 12;
					board[1][12] = 3;
				}
			}
		}

	}

	private void resetBoard() {
		int index = 0;

		// Each of the tiles 0..11 appears twice.
		for (byte value = 0; value < 12; index += 2) {
			board[0][index + 1] = value;
			board[0][index] = value;
			board[1][index + 1] = 0;
			board[1][index] = 0;
			board[2][index + 1] = 0;
			board[2][index] = 0;
			++value;
		}

		board[0][24] = 12;
		board[1][24] = 0;
		board[2][24] = 0;
		shuffleCells();
		playerX = 0;
		endFrame = 0;
		progress = 0;
		dirty = false;
		// The cursor is set after the shuffle and marked with state 1, so the tile under cell 12
		// here is whatever the shuffle put there.
		cursorCell = 12;
		resetCounters();
		initialized = false;
		focus = -1;
		firstPick = -1;
		active = -1;
		dragState = 0;
		board[1][cursorCell] = 1;
	}

	/**
	 * Codes 2 and 15 scroll up while time remains. Codes 8 and 16 scroll down until pageStart
	 * reaches fadeLevel - animTicks, so 10 rows with 4 visible stop at 6. Codes 5 and 14 close the
	 * panel.
	 */
	public final void handleKey(int keyCode) {
		switch (keyCode) {
			case 2:
			case 15:
				if (hasTimeLeft()) {
					if (pageStart > 0) {
						--pageStart;
					}
				}
				break;
			case 5:
			case 14:
				bgmEnabled = false;
				needsRedraw = true;
				// optionFlags must be cleared before adCount becomes -1, because adCount is the
				// index.
				optionFlags[adCount] = false;
				adCount = -1;
				refreshViewport();
				pendingExit = true;
				break;
			case 8:
			case 16:
				if (canScrollDown()) {
					if (pageStart < fadeLevel - animTicks) {
						++pageStart;
					}
				}
		}

	}

	/**
	 * Runs only while a panel index is set. It wraps the label into rows dressLevel wide, and
	 * fadeLevel holds the row count.
	 */
	public final void layoutText() {
		if (adCount != -1) {
			pageStart = 0;
			String text = commandLabels[adCount + audioVolume];
			glyphRows = wrapChars(currentFont, text.toString().toCharArray(),
					dressLevel, null);
			fadeLevel = glyphRows.length;
			// The number of visible rows is the height maxItems divided by the font height, capped
			// below at the total row count.
			animTicks = maxItems / currentFont.getFontHeight();
			int visible;
			if (fadeLevel > animTicks) {
				visible = animTicks;
			} else {
				visible = fadeLevel;
			}

			animTicks = visible;
			// The shift binds after both subtractions, so this halves what remains of 128. For
			// example, 4 rows of height 12 with overlay height 20 give (128 - 48 - 20) >> 1 = 30.
			beatCount = 128
					- animTicks
					* currentFont.getFontHeight()
					- getOverlayHeight() >> 1;
			bgmEnabled = true;
		}
	}

	// Returns the first index where the state differs from the stored one, or -1.
	public final int findStateChange() {
		byte[] state = encodeState();
		// The first snapshot is all zeros, so the first call reports the first flag in encodeState
		// that is 1.
		if (fontBytes == null) {
			fontBytes = new byte[state.length];
		}

		byte[] previous = fontBytes;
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
			fontBytes = encodeState();
		}

		return index;
	}

	public final boolean canMove(int index) {
		// Bit 27 selects glowBytes instead of hudBytes.
		boolean hasEnemy = (index & 134217728) != 0;
		// This masks off only bit 27 (134217728), so 134217733 becomes index 5.
		index &= -134217729;
		byte[] arr = hasEnemy ? glowBytes : hudBytes;
		boolean canMove;
		// With bit 27 set, the same index is first checked against hudBytes by a recursive call.
		// glowBytes is tested only when that check fails, and only a hit there sets bit 1 of the
		// glowBytes entry.
		if (hasEnemy && canMove(index)) {
			canMove = true;
		} else {
			// An entry qualifies when bit 0 is set and bit 2 is clear: 5 fails, while 1 or 3 pass.
			canMove = (arr[index] & 1) != 0 && (arr[index] & 4) == 0;
			if (hasEnemy && canMove) {
				glowBytes[index] = (byte) (glowBytes[index] | 2);
			}
		}

		return canMove && hasNoSpawns();
	}

	/**
	 * Each of the nine bytes is 0 or 1. findStateChange reports positions in this array, so
	 * reordering the entries changes the meaning of its result.
	 */
	public final byte[] encodeState() {
		byte[] state = new byte[9];
		state[0] = (byte) (totalByteSize(cache) < 1 ? 0 : 1);
		state[1] = (byte) (!musicPlayed ? 0 : 1);
		state[2] = (byte) (!musicOn ? 0 : 1);
		state[3] = (byte) (totalByteSize(overlayTable) < 5 ? 0 : 1);
		boolean hasComplete = false;

		for (Enumeration e = overlayTable.elements(); e.hasMoreElements();) {
			byte[] arr = (byte[]) e.nextElement();
			if (countNonZero(arr) == arr.length) {
				hasComplete = true;
				break;
			}
		}

		state[4] = (byte) (hasComplete ? 1 : 0);
		// Entry 5 requires a save and that every byte in every overlay array is counted by
		// countNonZero.
		state[5] = (byte) ((hasSave && totalByteSize(overlayTable) == totalBytes(overlayTable)) ? 1
				: 0);
		state[6] = (byte) (hasSave ? 1 : 0);
		state[7] = (byte) (!panelOpen ? 0 : 1);
		state[8] = (byte) (!queueReady ? 0 : 1);
		return state;
	}

	public final void setStage(int stage) {
		// The previous stage is captured before releaseResources sets glyphCount to -1, because
		// the second switch still needs the old value.
		int previous = glyphCount;
		if (stage != glyphCount) {
			// Leaving stage 1 keeps loaded resources and unconsumed queue entries. Any other stage
			// first drops both, so the new codes start a fresh queue.
			if (glyphCount != 1) {
				releaseResources();
			}

			isVisible = true;
			reset2();
			switch (stage) {
				case 1:
					appendCommands(new short[]{1, 27, 31, 7});
					break;
				case 2:
					appendCommands(new short[]{2, 4, 5, 6, 8, 9});
					break;
				case 3:
					appendCommands(new short[]{2});
					break;
				case 4:
					appendCommands(new short[]{2});
					break;
				case 5:
					appendCommands(new short[]{2, 8, 9, 5});
					break;
				case 6:
					appendCommands(new short[]{10, 13, 35, 18, 16, 17, 15});
					break;
				case 7:
					appendCommands(new short[]{12, 13, 35, 20, 21, 22});
					break;
				case 8:
					appendCommands(new short[]{11, 13, 35, 23, 24, 25, 26});
					break;
				case 9:
					appendCommands(new short[]{28, 33});
					break;
				case 11:
					appendCommands(new short[]{30, 2});
					break;
				case 12:
					appendCommands(new short[]{2, 3, 33});
					break;
				case 13:
					appendCommands(new short[]{2, 4, 5, 8, 9, 34});
					break;
				case 14:
					appendCommands(new short[]{2, 4, 5, 8, 9, 32, 34});
					break;
				case 15:
				case 16:
					appendCommands(new short[]{2, 4, 5, 8, 9, 14});
					break;
				case 17:
					appendCommands(new short[]{2, 4, 5, 8, 9, 36});
			}

			// Leaving stages 6 to 8, or leaving stage 15 while isComplete is false, also appends
			// 14. For example, going from 6 to 2 queues {2,4,5,6,8,9,14}. Stage 10 and unlisted
			// stages add no codes of their own.
			switch (previous) {
				case 6:
				case 7:
				case 8:
					appendCommands(new short[]{14});
					break;
				case 15:
					if (!isComplete()) {
						appendCommands(new short[]{14});
					}
			}

			glyphCount = stage;
		}

	}

	private void updateKeyState(int keyCode, int flags) {
		int keyIndex;
		// Character codes '0' to '9' map to slots 0 to 9. The listed negative codes, '*' and '#'
		// map to slots 10 to 22, and every other code is ignored.
		if (keyCode >= 48 && keyCode <= 57) {
			keyIndex = keyCode - 48;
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
				case 35:
					keyIndex = 11;
					break;
				case 42:
					keyIndex = 10;
					break;
				case 53:
					keyIndex = 14;
					break;
				default:
					keyIndex = -1;
			}
		}

		synchronized (frameLock) {
			if (keyIndex != -1) {
				// A flag value of 1 resets the slot to exactly 1. Any other value is ORed in only
				// when the slot is already non-zero, so such values never start a slot on their
				// own.
				if (flags != 1) {
					if (glowBytes[keyIndex] != 0) {
						glowBytes[keyIndex] = (byte) (glowBytes[keyIndex] | flags);
					}
				} else {
					glowBytes[keyIndex] = (byte) flags;
				}
			}

		}
	}

	/**
	 * Sets bit 1 in each non-zero slot among the 23 slots that updateKeyState can write.
	 */
	public final void markVisited() {
		for (int i = 0; i < 23; ++i) {
			if (glowBytes[i] != 0) {
				glowBytes[i] = (byte) (glowBytes[i] | 2);
			}
		}

	}

	/**
	 * Fills cellStates with consecutive values starting at lifeCount. For example, 10 rows, accelX
	 * 8 and lifeCount 3 give {3,4,5,6,7} and cellIndex 5. A negative size throws
	 * NegativeArraySizeException.
	 */
	public final void buildIndexList() {
		int size = Math.min(
				cursorSprite.rows, accelX) - lifeCount;
		cellStates = new byte[size];

		for (int i = 0; i < cellStates.length; ++i) {
			cellStates[i] = (byte) (i + lifeCount);
		}

		cellIndex = cellStates.length;
	}

	public final void clearCache() {
		// Only the first cardTotal slots are cleared; any later slots keep their data.
		for (int i = 0; i < cardTotal; ++i) {
			cacheData[i] = null;
		}

	}

	public final void clearOverlays() {
		if (cellData != null) {
			for (int i = 0; i < cellData.length; ++i) {
				cellData[i] = null;
			}
		}

	}

	public final void reset() {
		firstRun = true;
		int i = 0;

		for (; i < overlayBytes.length; ++i) {
			overlayBytes[i] = null;
		}

		// Setting every count to -1 makes getPageCount return 0 until real counts are stored.
		for (i = 0; i < counts.length; ++i) {
			counts[i] = -1;
		}

		lastIndex = -1;
		paused = false;
		left = 0;
		right = 0;
		scrollY = 0;
		selectCount = 0;
	}

	/**
	 * Clears references to images, fonts and text so they can be reclaimed, but empties arrays in
	 * place rather than replacing them. It also sets glyphCount to -1, so the next setStage treats
	 * any stage as a change, empties the command queue, and then asks for garbage collection.
	 */
	public final void releaseResources() {
		mainImage = null;
		int i;
		if (cachedImages != null) {
			for (i = 0; i < cachedImages.length; ++i) {
				cachedImages[i] = null;
			}
		}

		checkBoxImage = null;
		arrowLeftImage = null;
		arrowRightImage = null;
		arrowImage = null;
		keyImage = null;
		levelImage = null;
		effectName = null;
		currentText = null;
		currentName = null;
		if (screenImages != null) {
			for (i = 0; i < screenImages.length; ++i) {
				screenImages[i] = null;
			}
		}

		itemSprite = null;
		chunkText = null;
		attemptCount2 = 2000;
		currentFont = null;
		cursorMap = null;
		cursorSprite = null;
		itemNames = null;
		counter = 0;
		cursorImage = null;
		hintArrowRight = null;
		logoImage = null;
		cardTypes = null;
		cellYs = null;
		cardData = null;
		checkMap = null;
		counter = 0;
		backImage2 = null;
		counter = 0;
		buttonSprites = null;
		fonts = null;
		boldFont = null;
		drawOffsets = null;
		messages = null;
		glyphCount = -1;
		frameDurations = null;
		dialogIndex = 0;
		System.gc();
	}
}
