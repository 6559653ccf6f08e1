/*
 * Drives one frame of a hidden-object game canvas. It first drains a queue of numbered loading
 * steps in slices of about 100 ms: text tables, menu items, player slots, the saved game and
 * settings record stores, the language list, fonts, images and sprites. It then plays sounds for
 * delayed key releases and dispatches on getCounter() to per-screen logic: key-sequence entry,
 * level selection, two play modes with hints, scoring and penalties, the end-of-world screens and
 * the high-score table. Static fields such as initSteps, initStepIndex, loadingCanvas,
 * languageIndex and stats are shared across canvases. The order of loading steps matters: step 5
 * reads the font that step 13 creates, and step 4 needs a language chosen by step 11 or 15.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas whose update method is called with the elapsed time of each frame; it also registers
 * as a media PlayerListener and as a Runnable.
 */
public final class MainCanvas extends GameCanvas implements PlayerListener, Runnable {

	/**
	 * Volatile, so a write made on one thread is seen by reads on another thread without locking.
	 */
	volatile boolean running;

	public static final String[] stringKeys;
	public static final String[] imagePaths;
	public static final String[][] textGroups;
	public static final int[][] levelTable;
	public static final int[] levelValues;
	/**
	 * Indexed by world, then by item; byte 0 of an item is used as an index into imagePaths and
	 * into the sprites array, and items whose byte 0 is 10 get no sprite.
	 */
	public static final byte[][][] levelItems;
	public static final int[][] valueTable;
	public static final int[] fireKeys;
	public static final int[] upKeys;
	public static final int[] downKeys;
	public static final int[] leftKeys;
	public static final int[] rightKeys;
	public static final int[] actionKeys;
	public static final int[] optionKeys;
	public static final int[] auxKeys;
	public char[][] textLines;

	/**
	 * While non-null, screens 4 and 6 route key presses through handleKey and handleSoftKey and
	 * feed this sequence to processSequence every frame.
	 */
	private static short[] keySequence;
	private static Random random;
	private static MainCanvas inputOwner;
	private static char[][] digitChars;
	/**
	 * Queue of loading step numbers consumed by update from initStepIndex onward; it is set to
	 * null on the first frame after every step has run.
	 */
	private static int[] initSteps;
	private static char[][] keyChars;
	private static char[] langCodes;
	/**
	 * Every loading step acts on this canvas rather than on the canvas whose update is running.
	 */
	private static MainCanvas loadingCanvas;
	private static char[][] langNames;
	private static MainCanvas drawOwner;
	private static int[][] cellTable;
	private static MainCanvas textOwner;
	private static Sprite textFont;
	private static char[] charBuffer;
	private static boolean editActive;
	private static short[] codeTable;
	private static int messageIndex;
	private static Image splashImage;
	private static int initStepIndex;
	private static int editCursor;
	private static int textMode;
	/**
	 * Holds 21 values restored from the saved game; using a hint outside custom mode sets entry 9
	 * to -1.
	 */
	private static int[] stats;
	private static int fontHeight;
	/**
	 * Set to -1 by loading step 5 and cleared again after every frame of screen 7.
	 */
	private static int pendingCommand;
	private static int keyMode;
	private static int menuMode;
	// -1 until a language has been chosen
	private static int languageIndex = -1;

	public static long[] timestamps;
	public static boolean debugTexts;
	public static boolean[][] visited;
	public static boolean cheatMode;
	public static boolean quickMode;
	public static boolean debugObjects;
	public static boolean unlimitedHints;
	public static boolean debugAchievements;
	public static boolean debugFlag;
	public static boolean testMode;
	public static int cursor;

	protected int state;
	/**
	 * Holds indexes into objects; hint picking and the list of names still to find both go through
	 * it rather than through objects directly.
	 */
	protected int[] keyBuffer;
	protected boolean backPressed;

	private boolean inputFrozen;
	private Image backBuffer;
	private boolean allowEdit;
	private char[] vendorChars;
	private char[] titleChars;
	private boolean customMode;
	private int subState;
	private boolean listDirty;
	private Sprite[] sprites;
	private boolean needsRedraw;
	private int customSolved;
	private int gamesStarted;
	private int unlockedCount;
	private int focusIndex;
	private int levelScore;
	private int waitTicks;
	private Sprite logoSprite;
	private int scrollOffset;
	private int level;
	private int world;
	private int hintsLeft;
	/**
	 * Drives the find bonus: a streak from 1 to 5 adds 5 points per step on top of a base of 5,
	 * and a streak below -4 adds a time penalty on a miss.
	 */
	private int streak;
	private long lastTick;
	private Sprite font;
	private boolean labelsDirty;
	private char[] versionChars;
	private Image iconImage;
	private boolean hintUsed;
	private char[] playerName;
	private int selectedLevel;
	private char[] appName;
	/**
	 * Time of a pending key release, or -1 when none is pending; update acts on it once more than
	 * 500 ms have passed.
	 */
	private long releaseTime;
	private boolean catalogEnabled;
	private int pendingScreen;
	private int viewX;
	private int viewY;
	private byte retryState;
	private boolean animated;
	private int totalScore;

	public char[] leftLabel;
	public char[] rightLabel;
	public Player[] players;
	public int[] playerIds;
	public boolean[] playerFlags;
	public byte[][] playerData;
	/**
	 * Kept in descending order and in step with highScoreNames; screen 6 inserts new scores by
	 * shifting lower entries down.
	 */
	public int[] highScores;
	public char[][] highScoreNames;
	public int highScoreRank;
	public boolean saveLoaded;
	public boolean settingsLoaded;
	public byte[][] levelStates;
	public byte[][] levelMarks;
	public int[] levelProgress;
	public int[][] itemsTable;
	public int[][] grid;
	public char[][] messageLines;
	public char[] nameChars;
	public int savedScore;
	public boolean demoMode;
	public String[] saveNames;
	public int[] playerSlots;
	public int[] playerCounts;
	public long[] playerTimes;
	public Object playerLock;
	public int canvasHeight;

	int slotCount;
	Sprite[] objectSprites;
	int[] objectIds;
	/**
	 * Packed object values whose top byte (value >> 24) is a kind; kinds 2, 3 and 4 can be
	 * revealed by a hint and only kind 2 is listed by name.
	 */
	int[] objects;
	int hoverIndex;
	int anchorWidth;
	int centerX;
	int centerY;
	Image offscreen;
	Graphics offscreenGraphics;
	boolean objectsDirty;
	int[] drawOffsets;
	int hintTarget;
	int messageTimer;
	int soundIndex;
	Sprite cursorSprite;
	int cursorFrame;
	boolean boxSelected;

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
					MainCanvas canvas = loadingCanvas;
					int step = initSteps[initStepIndex];
					Player[] currentPlayers = canvas.players;
					switch (step) {
					case 0:
						loadStringTable(0, "/text_.utf8");
						break;
					case 1: {
						canvas.setPaused(false);
						canvas.addMenuItem("#3000");
						canvas.addMenuItem("#6736");
						canvas.addMenuItem("#289");
						int index = 0;
						canvas.addMenuItem("#1000");
						canvas.addMenuItem("#4747");
						canvas.addMenuItem("#3738");
						canvas.addMenuItem("#3739");
						canvas.addMenuItem("#4545");
						canvas.addMenuItem("#4444");
						canvas.addMenuItem("#7172");
						// Adds one menu item per world, so with 3 worlds the keys "#46860",
						// "#46861" and "#46862" are added between the fixed items.
						for (; index < levelItems.length; index++) {
							canvas.addMenuItem(new StringBuffer().append("#4686").append(index).toString());
						}
						canvas.addMenuItem("#4646");
						canvas.addMenuItem("#6679");
						canvas.addMenuItem("#3939");
						canvas.addMenuItem("#7324");
						// Letters cycled by each phone key, indexed by key number 0 to 9; entry 10
						// has none and entry 11 yields an underscore.
						keyChars = new char[][] { "0".toCharArray(), "1".toCharArray(), "abc2".toCharArray(),
								"def3".toCharArray(), "ghi4".toCharArray(), "jkl5".toCharArray(),
								"mno6".toCharArray(), "pqrs7".toCharArray(), "tuv8".toCharArray(),
								"wxyz9".toCharArray(), null, "_".toCharArray() };
						digitChars = new char[10][];
						for (int digit = 0; digit <= 9; digit++) {
							// Adding 48 turns a digit into its ASCII character, so digit 7 becomes
							// char 55, '7'.
							digitChars[digit] = new char[] { (char) (digit + 48) };
						}
						// -1 means no text field is being edited.
						editCursor = -1;
						canvas.initGame();
						break;
					}
					case 2: {
						// One media player slot and eleven sound data slots; each sound slot
						// starts with a play count of 1 and the single player slot starts empty at
						// -1.
						canvas.players = new Player[1];
						canvas.playerSlots = new int[1];
						canvas.playerData = new byte[11][];
						canvas.saveNames = new String[11];
						canvas.playerTimes = new long[11];
						for (int slot = 0; slot < 1; slot++) {
							canvas.playerSlots[0] = -1;
						}
						int index = 0;
						canvas.playerCounts = new int[11];
						for (; index < 11; index++) {
							canvas.playerCounts[index] = 1;
						}
						int player = 0;
						canvas.playerIds = new int[canvas.players.length];
						canvas.playerFlags = new boolean[canvas.players.length];
						for (; player < canvas.players.length; player++) {
							canvas.playerFlags[player] = false;
						}
						canvas.playerLock = new Object();
						canvas.resetGame();
						break;
					}
					case 3:
						loadStringTable(1, "/text_.utf8");
						break;
					case 4:
						// Menu screens load only once a language index is known, which loading
						// step 11 or 15 must have set earlier in the queue.
						if (languageIndex != -1) {
							allocTimers(2);
							loadScreens("/MainMenuGraph.twe");
							resetTimer(1);
						}
						break;
					case 8:
						if (!canvas.customMode) {
							canvas.saveState(-1);
						}
						break;
					case 9: {
						boolean demo;
						// Demo mode is on whenever the application property exists, whatever its
						// value.
						if (((MIDlet) MidletBase.instance).getAppProperty("UNITYDEMOMODE") != null) {
							demo = true;
						} else {
							demo = false;
						}
						canvas.demoMode = demo;
						break;
					}
					case 10: {
						canvas.resetStreak();
						int hasGames;
						// A saved game is read only when games have been started or the counter is
						// 1; otherwise the level arrays are set up fresh and the record store is
						// not touched.
						if (canvas.gamesStarted == 0) {
							hasGames = 0;
						} else {
							hasGames = 1;
						}
						if (hasGames == 0 && canvas.getCounter() != 1) {
							canvas.initLevelArrays();
							break;
						}
						// Fields are read in a fixed order: the player name, a count and that many
						// name/score pairs, a second name, the saved score, world and level, games
						// started, hints left, one int per levelProgress entry, the items table,
						// the two scores, 21 stats, the raw levelStates and levelMarks rows, the
						// grid, the visited rows, an unsigned byte and a boolean.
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
									canvas.setHighScores(new int[count]);
									for (int entry = 0; entry < count; entry++) {
										canvas.highScoreNames[entry] = input.readUTF().toCharArray();
										canvas.highScores[entry] = input.readInt();
									}
									int worldIndex = 0;
									canvas.nameChars = input.readUTF().toCharArray();
									canvas.savedScore = input.readInt();
									canvas.setLevel(input.readInt());
									canvas.level = input.readInt();
									canvas.gamesStarted = input.readInt();
									canvas.hintsLeft = input.readInt();
									// The number of entries read here, and the sizes of
									// levelStates, levelMarks and grid, come from the arrays
									// already allocated rather than from the stream, so the stored
									// data must match their shapes.
									for (; worldIndex < canvas.levelProgress.length; worldIndex++) {
										canvas.levelProgress[worldIndex] = input.readInt();
									}
									int row = 0;
									canvas.itemsTable = new int[input.readInt()][];
									for (; row < canvas.itemsTable.length; row++) {
										int length = input.readInt();
										// A stored row length of 0 restores a null row instead of
										// an empty array.
										if (length != 0) {
											canvas.itemsTable[row] = new int[length];
											for (int column = 0; column < canvas.itemsTable[row].length; column++) {
												canvas.itemsTable[row][column] = input.readInt();
											}
										} else {
											canvas.itemsTable[row] = null;
										}
									}
									int stat = 0;
									canvas.levelScore = input.readInt();
									canvas.totalScore = input.readInt();
									for (; stat < 21; stat++) {
										stats[stat] = input.readInt();
									}
									for (int row2 = 0; row2 < canvas.levelStates.length; row2++) {
										input.read(canvas.levelStates[row2]);
									}
									for (int row2 = 0; row2 < canvas.levelMarks.length; row2++) {
										input.read(canvas.levelMarks[row2]);
									}
									for (int row2 = 0; row2 < canvas.grid.length; row2++) {
										for (int column = 0; column < canvas.grid[row2].length; column++) {
											canvas.grid[row2][column] = input.readInt();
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
									canvas.unlockedCount = input.readByte() & 0xff;
									canvas.allowEdit = input.readBoolean();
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
						canvas.saveLoaded = true;
						break;
					}
					case 11: {
						// The settings record holds a paused flag followed by the language index.
						byte[] data = readRecordStore("b");
						if (data != null) {
							ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
							DataInputStream input = new DataInputStream(byteStream);
							readSettings: {
								Exception error;
								try {
									canvas.setPaused(input.readBoolean());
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
							input = openDataStream("/langs.utf8");
						} catch (Exception openError) {
							error = openError;
							break;
						}
						try {
							int lang = 0;
							// The leading short counts code characters at two per language, so a
							// value of 6 yields 3 names and 6 code characters.
							short codeLength = input.readShort();
							langNames = new char[codeLength / 2][];
							langCodes = new char[codeLength];
							for (; lang < langNames.length; lang++) {
								langNames[lang] = input.readUTF().toCharArray();
								// each language has a two-letter code
								System.arraycopy(input.readUTF().toCharArray(), 0, langCodes, lang << 1, 2);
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
						if (Sprite.cache == null) {
							Sprite.cache = new Vector<>();
						}
						Object[] fontData = Sprite.loadFont("/fontMedium");
						fontData[3] = fontSizes;
						Sprite.cache.addElement(fontData);
						canvas.logoSprite = new Sprite(72, false);
						canvas.font = new Sprite(72, false);
						break;
					}
					case 14:
						canvas.iconImage = loadImage("/iplay.png");
						// Cleared right after the icon loads, once the font-based sprites already
						// exist.
						Sprite.clearCache();
						messageIndex = -1;
						break;
					case 15:
						// Without a language choice, language 0 is taken so the menu step can go
						// ahead.
						if (!canvas.hasLanguageChoice()) {
							languageIndex = 0;
						}
						break;
					case 20:
						canvas.resetGame();
						break;
					case 21:
						canvas.loadStrings(stringKeys, 2);
						break;
					case 22:
						canvas.loadStrings(stringKeys, 1924);
						break;
					default:
						// Steps 6, 7, 17 and 18 are handled in this inner switch; step 5 and every
						// unknown number reach the second switch, where continue jumps straight to
						// the loop condition, which still advances the step index.
						switch (step) {
						case 6:
							loadStringTable(2, "/text_.utf8");
							break;
						case 7:
							loadScreens("/PauseMenuGraph.twe");
							break;
						case 17: {
							// In custom mode the layer comes from the world and level stored for
							// the selected slot; otherwise it comes from the current world and
							// level.
							if (canvas.customMode) {
								canvas.loadLayer(canvas.getCellKind(canvas.getStatA(canvas.selectedLevel),
										canvas.getStatB(canvas.selectedLevel)));
							} else {
								canvas.loadLayer(canvas.getCellKind(canvas.world, canvas.level));
							}
							Sprite cursorTemplate = Sprite.load("/cursor.uspac", "/cursoranim.png");
							// The cursor sprite is created only when its template loads, so
							// cursorSprite can stay null.
							if (cursorTemplate != null) {
								canvas.cursorSprite = new Sprite(cursorTemplate, 0, true);
							}
							break;
						}
						case 18:
							// Sprites are stored by the item's kind byte, so two items of the same
							// kind share one slot, and the kind must be below 10.
							canvas.sprites = new Sprite[10];
							if (!canvas.customMode) {
								for (int item = 0; item < levelItems[canvas.world].length; item++) {
									if (isCellValid(canvas.world, item) && levelItems[canvas.world][item][0] != 10) {
										Image image = loadImage(imagePaths[levelItems[canvas.world][item][0]]);
										if (image != null) {
											canvas.sprites[levelItems[canvas.world][item][0]] = new Sprite(image);
										}
									}
								}
								break;
							}
							for (int slot = 0; slot < canvas.slotCount; slot++) {
								Image image = loadImage(imagePaths[canvas.getWorldChars(slot)]);
								if (image != null) {
									canvas.sprites[canvas.getWorldChars(slot)] = new Sprite(image);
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
							if (((MIDlet) MidletBase.instance).getAppProperty("UNITYGAMECATALOGURL") == null) {
								catalog = false;
							} else {
								catalog = true;
							}
							canvas.catalogEnabled = catalog;
							String version = ((MIDlet) MidletBase.instance).getAppProperty("MIDlet-Version");
							if (version == null) {
								version = "?.?.?";
							}
							canvas.versionChars = version.toCharArray();
							String vendor = ((MIDlet) MidletBase.instance).getAppProperty("MIDlet-Vendor");
							if (vendor == null) {
								vendor = "??";
							}
							canvas.vendorChars = vendor.toCharArray();
							String name = ((MIDlet) MidletBase.instance).getAppProperty("MIDlet-Name");
							if (name == null) {
								name = "??";
							}
							canvas.appName = name.toCharArray();
							// Reads the font created by step 13, so that step must come earlier in
							// the queue; this canvas then becomes the shared owner of input,
							// drawing and text.
							Sprite fontSprite = canvas.font;
							inputOwner = canvas;
							drawOwner = canvas;
							textOwner = canvas;
							textFont = fontSprite;
							fontHeight = fontSprite.getHeight();
							textMode = 1;
							initStatics();
							pendingCommand = -1;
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
		if (releaseTime != -1 && System.currentTimeMillis() - releaseTime > 500) {
			if (getCounter() == 4 && menuMode != 3 && menuMode != 2) {
				playSound(0);
			}
			if (getCounter() == 7 && this.subState == 1) {
				playSound(1);
			}
			releaseTime = -1;
		}
		switch (getCounter()) {
		case 0:
			updateSelection(1);
			return;
		case 1:
		case 2:
		case 3:
		case 9:
		case 10:
			// These screens move on to selection 4 only when getTransition() returns -4096; any
			// other value leaves them in place for this frame.
			if (getTransition() == -4096) {
				updateSelection(4);
				return;
			}
			break;
		case 4:
		case 6:
			if (keySequence != null) {
				boolean proceed = true;
				// Keys are tried in a fixed order: digits 0 to 9, keys 10 and 11, fire as 16, up
				// 12, down 14, left 13, right 15, then the soft keys. A handler that returns false
				// stops all later keys for this frame.
				if (keyMode != -1) {
					for (int digit = 0; proceed && digit <= 9; digit++) {
						if (inputOwner.isCellFlagged(digit)) {
							proceed = handleKey(digit);
						}
					}
					if (proceed && inputOwner.isCellFlagged(10)) {
						proceed = handleKey(10);
					}
					if (proceed && inputOwner.isCellFlagged(11)) {
						proceed = handleKey(11);
					}
					if (proceed && inputOwner.anyActive(fireKeys)) {
						proceed = handleKey(16);
					}
					if (proceed && inputOwner.anyActive(upKeys)) {
						proceed = handleKey(12);
					}
					if (proceed && inputOwner.anyActive(downKeys)) {
						proceed = handleKey(14);
					}
					if (proceed && inputOwner.anyActive(leftKeys)) {
						proceed = handleKey(13);
					}
					if (proceed && inputOwner.anyActive(rightKeys)) {
						proceed = handleKey(15);
					}
					if (proceed && inputOwner.isCellFlagged(21)) {
						proceed = handleSoftKey(0);
					}
					if (proceed && inputOwner.isCellFlagged(20)) {
						proceed = handleSoftKey(2);
					}
					if (proceed) {
						inputOwner.isCellFlagged(19);
					}
					if (proceed && inputOwner.isCellFlagged(22)) {
						handleSoftKey(2);
					}
				}
			}
			// Runs every frame while a sequence exists, even when keyMode is -1 and no keys were
			// dispatched.
			if (keySequence != null) {
				processSequence(keySequence, 0);
			}
			updateLabels();
			return;
		case 7: {
			// This local copy is used for the whole frame, including the back-buffer check at the
			// end, even if a handler changes the field.
			int subState = this.subState;
			switch (subState) {
			case 0:
				if (!isCellFlagged(21) && !anyActive(fireKeys) && !isKeyPressed(0)) {
					break;
				}
				// Confirming the intro goes to selection 11 when item 0 of the world is valid,
				// otherwise straight to 8.
				if (isCellValid(this.world, 0)) {
					updateSelection(11);
					break;
				}
				updateSelection(8);
				break;
			case 1:
				// level selection
				updateTimers(elapsed);
				if (anyActive(downKeys)) {
					if (!customMode) {
						// Moves down with wrap-around, so with 5 items, index 4 becomes 0, and
						// then skips items that are invalid or marked. The scan needs at least one
						// valid, unmarked item in the world to stop.
						selectedLevel = ++selectedLevel % levelItems[this.world].length;
						while (!isCellValid(this.world, selectedLevel) || isCellMarked(this.world, selectedLevel)) {
							selectedLevel = ++selectedLevel % levelItems[this.world].length;
						}
					} else {
						selectedLevel = ++selectedLevel % slotCount;
					}
					needsRedraw = true;
				}
				if (anyActive(upKeys)) {
					if (!customMode) {
						// The length is added before taking the remainder so the index never goes
						// negative: with 5 items, index 0 becomes (-1 + 5) % 5 = 4.
						selectedLevel = (--selectedLevel + levelItems[this.world].length) % levelItems[this.world].length;
						while (!isCellValid(this.world, selectedLevel) || isCellMarked(this.world, selectedLevel)) {
							selectedLevel = (--selectedLevel + levelItems[this.world].length)
									% levelItems[this.world].length;
						}
					} else {
						selectedLevel = (--selectedLevel + slotCount) % slotCount;
					}
					needsRedraw = true;
				}
				if (isCellFlagged(21) || anyActive(fireKeys) || isKeyPressed(0)) {
					// In custom mode the slot is mapped to its stored world and level; otherwise a
					// level is entered only when it is not already solved.
					if (customMode) {
						clearSelection();
						this.level = getStatB(selectedLevel);
						setLevel(getStatA(selectedLevel));
						updateSelection(8);
					} else if (!isCellSolved(this.world, selectedLevel)) {
						this.level = selectedLevel;
						updateSelection(8);
					}
				}
				if (isCellFlagged(22) || isKeyPressed(2)) {
					setScreen(7);
					updateSelection(2);
					backPressed = true;
				}
				// The left soft key is hidden on solved levels, since confirming them does
				// nothing.
				if (!customMode && isCellSolved(this.world, selectedLevel)) {
					leftLabel = null;
				} else {
					leftLabel = getChars(10);
				}
				updateLabels();
				break;
			case 2:
				updateTimers(elapsed);
				switch (getMode()) {
				case 0:
					switch (state) {
					case 0:
						resetLayout();
						if (getSelectedItem() != null && !customMode) {
							resumePlayers();
						} else {
							layoutItems(2, 2);
						}
						// Shift binds looser than minus, so the viewport height is (height - 36)
						// << 12; a 320-pixel screen gives 284 << 12 = 1163264.
						setViewport(0, 0, getWidth() << 12, getHeight() - 21 - 15 << 12);
						setViewOrigin(centerX >> 1, centerY >> 1);
						createBuffer(false);
						updateTitle();
						updateLabels();
						setState(1);
						resetInputState();
						listDirty = true;
						this.streak = 0;
						break;
					case 1:
						layoutMessageBox();
						if (!isReadyToAct()) {
							updatePosition(elapsed);
							updateScroll(elapsed, 0, 0);
							incrementCounter(17);
							if (!isTimerDisabled()) {
								tickTimer();
							}
							// The hint block is labelled so that a successful reveal can leave it
							// at once and skip the bonus-slot reveal below.
							hint: {
								if (isCellFlagged(21) || isKeyPressed(0)) {
									int revealMode;
									// Hints reveal in mode 2 in timed, non-custom play and in mode
									// 1 otherwise.
									if (!customMode && !isTimerDisabled()) {
										revealMode = 2;
									} else {
										revealMode = 1;
									}
									if (!hasBonusSlot()) {
										int useHint;
										if (!unlimitedHints) {
											if (hintsLeft > 0) {
												hintsLeft--;
												hintUsed = true;
												if (!customMode) {
													stats[9] = -1;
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
												int pick = randomInt(keyBuffer.length - 1);
												int objectIndex = keyBuffer[pick];
												// The kind is the top byte, so a value of 0x02000005
												// gives 2.
												if (objects[objectIndex] >> 24 != 2) {
													int secondIndex = keyBuffer[pick];
													if (objects[secondIndex] >> 24 != 3) {
														int thirdIndex = keyBuffer[pick];
														if (objects[thirdIndex] >> 24 != 4) {
															continue;
														}
													}
												}
												int pickedIndex = keyBuffer[pick];
												if (!isCellInGroupZero(objects[pickedIndex])) {
													selectCell(keyBuffer[pick], revealMode);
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
									// Reached when the level has a bonus slot or no hint was
									// spent; the bonus target is revealed without lowering
									// hintsLeft.
									if (hasBonusSlot() && hintsLeft > 0) {
										selectCell(hintTarget, revealMode);
									}
								}
							}
							boolean available;
							if (!isReadyToAct() && isAvailable(10)) {
								available = true;
							} else {
								available = false;
							}
							// Blinking of the title changes only when availability flips, and it
							// is stopped when availability is lost.
							if (animated != available) {
								setBlinking(titleChars, available);
								labelsDirty = true;
								if (!available) {
									stopBlinking();
								}
							}
							animated = available;
							// Debug mode: up and down step through every object with wrap-around
							// and show its label in the title bar.
							if (debugObjects) {
								if (anyActive(upKeys)) {
									if (++cursor >= objects.length) {
										cursor = 0;
									}
									selectCell(cursor, 1);
									int index = cursor;
									paintTitleBar(getChars(isCellMarkedIdx(objects[index])), 3, false, true, 1);
									endSelection();
									objectsDirty = true;
								}
								if (anyActive(downKeys)) {
									if (--cursor < 0) {
										cursor = objects.length - 1;
									}
									selectCell(cursor, 1);
									int index = cursor;
									paintTitleBar(getChars(isCellMarkedIdx(objects[index])), 3, false, true, 1);
									endSelection();
									objectsDirty = true;
								}
							}
							if (debugTexts) {
								if (anyActive(upKeys)) {
									// Debug text browsing wraps cursor over 0 to 131622.
									if (++cursor >= 131623) {
										cursor = 0;
									}
									paintTitleBar(getChars(0 + cursor), 17, false, false, 1);
								}
								if (anyActive(downKeys)) {
									if (--cursor < 0) {
										cursor = 131622;
									}
									paintTitleBar(getChars(0 + cursor), 17, false, false, 1);
								}
							}
							// Debug mode: fire raises achievement counters 0 to 20 in turn.
							if (debugAchievements && anyActive(fireKeys)) {
								if (++cursor >= 21) {
									cursor = 0;
								}
								incrementCounter(cursor);
							}
							if (anyActive(fireKeys)) {
								int hit = findItemAt(getCursorPosition());
								// Tapping the object that is already hovered counts as neither a
								// find nor a miss.
								if (hit >= 0 && hit != hoverIndex) {
									setFocusIndex(hit);
									showMessage(new StringBuffer().append(new String(getChars(117))).append(" ")
											.append(getObjectName(objects[hit])).toString(), 3, true, false, 0);
									listDirty = true;
									selectCell(hit, 1);
									if (!isCellInGroupZero(objects[hit])) {
										incrementStreak();
										if (this.streak >= 3 && !isFlagSet(1)) {
											incrementCounter(1);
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
										addPending(5 + 5 * bonus);
									} else {
										// An object in group zero clears all timers, marks the
										// hint as used and adds no points.
										incrementCounter(20);
										clearTimerAll();
										hintUsed = true;
										addPending(0);
									}
									playSound(7);
								} else {
									clearLayout();
									clearTimer(13);
									if (!isFlagSet(15)) {
										incrementCounter(15);
									} else {
										incrementCounter(16);
									}
									// A miss adds a penalty only below a streak of -4: a streak of
									// -7 adds 5000 * 3 = 15000 ms.
									if (!isTimerDisabled() && this.streak + 4 < 0) {
										addTimePenalty((long) 5000 * Math.abs(this.streak + 4));
										incrementCounter(14);
									}
									playSound(8);
								}
							}
							updateEffects(elapsed);
							// list the names of the objects still to be found
							if (!isLocked() && listDirty) {
								String names = "";
								int entry = 0;
								listDirty = false;
								for (; entry < keyBuffer.length; entry++) {
									int objectIndex = keyBuffer[entry];
									if (objects[objectIndex] >> 24 == 2) {
										int checkIndex = keyBuffer[entry];
										if (!isCellInGroupZero(objects[checkIndex])) {
											StringBuffer builder = new StringBuffer().append(names);
											int nameIndex = keyBuffer[entry];
											names = builder.append(getObjectName(objects[nameIndex])).append(", ").toString();
										}
									}
								}
								String list;
								if (names.length() >= ", ".length()) {
									list = names.substring(0, names.length() - ", ".length());
								} else {
									list = "";
								}
								showMessage(list, 20, false, false, 0);
							}
							// Outside timed mode, a finished round resets the level's progress
							// when getCellFlag is 0, outside custom mode and unless
							// isSelectedCellOne holds; the timed path adds 100 points per
							// getTimerFlag() instead.
							if (isTimeUp() || isRoundOver()) {
								clearRow();
								if (!isTimeUp()) {
									if (!isSelectedCellOne()) {
										int world = this.world;
										int level = this.level;
										if (!customMode && getCellFlag(world, level) == 0) {
											// a chained level restarts from the first level of its chain
											if (isCellValid(world, level)) {
												levelScore = 0;
												while (true) {
													int row;
													if (level > 0) {
														if (isCellValid(world, level - 1)) {
															level--;
															continue;
														}
														row = level;
													} else {
														row = level;
													}
													for (; row < levelItems[world].length && isCellValid(world, row); row++) {
														levelMarks[world][row] = 0;
														grid[world][row] = 0;
														levelStates[world][row] = 0;
														itemsTable[row] = null;
													}
													break;
												}
											} else {
												levelMarks[world][level] = 0;
												grid[world][level] = 0;
												levelStates[world][level] = 0;
											}
											this.level = level;
											// Progress for the world is reset to the duration of
											// the level that play now starts from.
											levelProgress[world] = getCellDuration(world, level);
											retryState = 0;
											saveState(-1);
										}
										clearCellCounter();
									}
									setState(3);
								} else {
									updateAchievements(1);
									addPending(100 * getTimerFlag());
									if (!hasTimerFlag()) {
										setState(3);
									}
								}
							}
							finishFrame();
							break;
						}
						// Runs only while isReadyToAct() holds, in place of the play logic above.
						updateFrame(elapsed);
						break;
					case 3:
						// The result screen either continues to screen 3 or, on back, advances the
						// selection and returns to selection 2.
						if (isCellFlagged(21) || isCellFlagged(14) || isKeyPressed(0) || anyActive(fireKeys)) {
							clearRow();
							setScreen(3);
							resetInputState();
							messageIndex = -1;
						}
						if (!isCellFlagged(22) && !isKeyPressed(2)) {
							break;
						}
						clearRow();
						resetInputState();
						advanceSelection();
						updateSelection(2);
						break;
					default:
						break;
					}
					break;
				case 1:
					switch (state) {
					case 0:
						resetLayout();
						if (getSelectedItem() != null && !customMode) {
							resumePlayers();
						} else {
							layoutItems(3, 4);
						}
						// Mode 1 uses half of canvasHeight minus 25 for the viewport: 320 gives
						// 147 << 12 = 602112.
						setViewport(0, 0, getWidth() << 12, (canvasHeight - 25) / 2 << 12);
						setViewOrigin(centerX >> 1, centerY >> 1);
						createBuffer(true);
						// Outside custom mode, play starts at state 2, which waits for one confirm
						// before state 1.
						if (!customMode) {
							setState(2);
							leftLabel = getChars(13);
							rightLabel = null;
						} else {
							setState(1);
							initSoftkeys();
						}
						updateLabels();
						resetInputState();
						this.streak = 0;
						break;
					case 1:
						layoutMessageBox();
						if (!isReadyToAct()) {
							updatePosition(elapsed);
							updateScroll(elapsed, 0, 0);
							incrementCounter(18);
							if (!isTimerDisabled()) {
								tickTimer();
							}
							if (anyActive(fireKeys)) {
								int hit = findItemAt(getCursorPosition());
								if (hit >= 0 && hit != hoverIndex) {
									incrementStreak();
									setFocusIndex(hit);
									selectCell(hit, 1);
									if (!isCellInGroupZero(objects[hit])) {
										incrementCounter(19);
										int bonus;
										if (this.streak > 0 && this.streak <= 5) {
											bonus = this.streak;
										} else {
											bonus = 0;
										}
										addPending(5 + 5 * bonus);
										if (!customMode) {
											// count the items found in all played levels
											int found = 0;
											for (int worldIndex = 0; worldIndex <= this.world; worldIndex++) {
												for (int item = 0; item < levelItems[worldIndex].length; item++) {
													if (getCellFlag(worldIndex, item) == 1) {
														if (worldIndex == this.world && item == this.level) {
															found += getMapByte(worldIndex, item);
														} else {
															found += getTileType(worldIndex, item);
														}
													}
												}
											}
											if (!isFlagSet(6) && found >= 9) {
												incrementCounter(6);
											}
											if (!isFlagSet(7) && found >= 19) {
												incrementCounter(7);
											}
										}
									} else {
										incrementCounter(20);
										clearTimerAll();
										addPending(0);
									}
									playSound(7);
								} else {
									clearLayout();
									clearTimer(13);
									if (!isTimerDisabled() && this.streak + 4 < 0) {
										addTimePenalty((long) 5000 * Math.abs(this.streak + 4));
										incrementCounter(14);
									}
									playSound(8);
								}
							}
							updateEffects(elapsed);
							if (isTimeUp() || isRoundOver()) {
								finishLevel();
							}
							// The soft key opens a text box with two soft-key labels while play
							// continues underneath.
							if (isCellFlagged(21) || isKeyPressed(0)) {
								showText(null, getChars(131624), true);
								leftLabel = getChars(5);
								rightLabel = getChars(6);
								updateLabels();
							}
							finishFrame();
							break;
						}
						updateFrame(elapsed);
						// Without a selected box, confirming ends the level only after it has
						// settled and is solved; in custom mode any nonzero customSolved counts as
						// solved.
						if (!boxSelected) {
							if (!anyActive(fireKeys) && !isTapped() || !isSettled()) {
								break;
							}
							boolean solved;
							if (customMode) {
								if (customSolved == 0) {
									solved = false;
								} else {
									solved = true;
								}
							} else {
								solved = isCellSolved(this.world, this.level);
							}
							if (solved) {
								finishLevel();
							}
							break;
						}
						if (!isCellFlagged(21) && !isKeyPressed(0)) {
							break;
						}
						finishLevel();
						break;
					case 2:
						if (!anyActive(fireKeys) && !isCellFlagged(21) && !isKeyPressed(0)) {
							break;
						}
						setState(1);
						initSoftkeys();
						updateLabels();
						break;
					case 3:
						if (isCellFlagged(21) || isCellFlagged(14) || isKeyPressed(0) || anyActive(fireKeys)) {
							clearRow();
							setScreen(3);
							messageIndex = -1;
						}
						if (!isCellFlagged(22) && !isKeyPressed(2)) {
							break;
						}
						clearRow();
						resetInputState();
						advanceSelection();
						messageIndex = -1;
						updateSelection(2);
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
				// selection 2.
				if (isCellFlagged(21) || anyActive(fireKeys) || isKeyPressed(0)) {
					flushPending();
					setScreen(5);
				}
				if (!isCellFlagged(22) && !isKeyPressed(2)) {
					break;
				}
				updateSelection(2);
				break;
			case 5:
				// Waits while busy unless the soft key skips ahead, then moves to level 0 of the
				// next world until everything is loaded.
				if (isBusy() && !isCellFlagged(21) && !isKeyPressed(0)) {
					break;
				}
				if (!allLoaded()) {
					setLevel(this.world + 1);
					this.level = 0;
					prepareLevel(2);
					startLevel();
					break;
				}
				setScreen(6);
				break;
			case 6: {
				if (!isCellFlagged(21) && !isCellFlagged(14) && !isKeyPressed(0)) {
					break;
				}
				setScreen(7);
				updateSelection(2);
				flushPending();
				if (!isTimerDisabled()) {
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
					highScoreRank = rank;
					if (highScoreRank != -1) {
						saveState(-1);
					}
				}
				allowEdit = true;
				saveResults();
				saveState(-1);
				break;
			}
			default:
				break;
			}
			int lastCommand = pendingCommand;
			// A command left pending is dropped after every frame of this screen.
			pendingCommand = -1;
			// Every sub-state except the level list drops the cached back buffer and asks for a
			// full redraw each frame.
			if (subState != 1) {
				backBuffer = null;
				needsRedraw = true;
			}
			break;
		}
		case 8:
			// After the transition, fire or a click shows the next page while one remains and then
			// moves to selection 7; before that the menu is updated and painted.
			if (getTransition() == -4096) {
				if (!anyActive(fireKeys) && !isClicked()) {
					break;
				}
				if (hasNextPage()) {
					showPage(6);
					return;
				}
				updateSelection(7);
				return;
			}
			updateMenu();
			paintMenu();
			return;
		case 11:
		case 12:
			if (getTransition() == -4096) {
				updateSelection(7);
				return;
			}
			break;
		default:
			break;
		}
	}
}
