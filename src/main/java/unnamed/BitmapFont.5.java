package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class BitmapFont {

	public static final String[] resourcePaths;
	public static final int[][] frameDelays;
	public static final byte[][][] dataBlocks;
	public static final int[][] offsets;
	public static final int[] indexTable;

	private static int[][] alphaTable;
	private static Hashtable spriteCache;
	private static int[] bankStarts;

	private static short[] menuLayout;
	private static int languageIndex;

	private static int tapIndex;
	private static int tapKey;
	private static char[] languageCodes;
	private static int initStepIndex;

	private static char[][][] textBanks;
	private static int entryTimer;
	private static Engine actionHandler;

	private static int[][] clips;
	private static int entryState;
	private static int focusNode;
	private static BitmapFont labelFont;
	private static int labelHeight;
	public static boolean animationDone;
	static int templateBase;
	static short layoutTemplates[][];
	public int[] animState;

	public static void setFocusItem(int item) {
		final short nodes[] = menuLayout;
		final int previous = focusNode;
		if ((previous != -1) && isOfType(nodes, previous, 25)) { // 上一个点
			final int currentMode = entryState;
			entryState = -1;
			if (currentMode == 3) {
				updateSprite(nodes, previous);
			}
		}
		// 当前点的文字是否有激活的
		if ((entryState == -1) && (item != -1) && isOfType(nodes, item, 25)) {
			tapKey = -1;
			if (layoutText(nodes, item).length >= nodes[item + 31]) {
				entryState = 0;
			} else {
				entryState = 3;
				entryTimer = 500;
				updateSprite(nodes, item);
			}
		}
		actionHandler.onFocusChanged(menuLayout, item);

		focusNode = item;
		if (focusNode != -1) {
			menuLayout[focusNode + 2] |= 4;
		}

		int container = focusNode;
		if (container != -1) {
			int child = 0;
			final short layout[] = menuLayout;
			if (!isOfType(layout, container, 2)) {
				child = container;
				container = layout[container + 8];
			}
			while (container != -1) {
				if (isScrollable(layout, container)) {
					final short selected = layout[child + 9];
					int first = selected;
					final short count = layout[container + 25];
					final short viewHeight = layout[container + 6];
					// The larger distance to either end lets the alternating search reach both
					// ends. For example, 10 entries starting at 3 give maxDistance 7. Indexes
					// outside 0..count-1 are skipped by the bounds check below.
					final int maxDistance = Math.max(count - selected, selected);
					int step = 1;
					short top = layout[child + 4];
					int bottom = top + layout[child + 6];
					int last = selected;

					// steps alternate right and left of the selected index: +1, -1, +2, -2, ...
					while (step <= maxDistance) {
						final int index = selected + step;
						short newTop;
						if ((index >= 0) && (index < count)) {
							final int entry = childAt(layout, container, index);
							newTop = layout[entry + 4];
							if (step > 0) { // 正面，向右试探最远
								final short entryHeight = layout[entry + 6];
								if (((newTop + entryHeight) - top) > viewHeight) {
									newTop = top;
								} else {
									bottom = newTop + entryHeight;
									newTop = top;
									last = index;
								}
							} else if ((bottom - newTop) > viewHeight) {
								newTop = top;
							} else {
								first = index;
							}
						} else {
							newTop = top;
						}
						// Flips the step between sides. A positive step becomes -step, and a
						// negative step becomes -step + 1, so 1 goes to -1 and -1 goes to 2. Only a
						// positive step can exceed maxDistance, so the loop always ends after
						// trying a right-hand index.
						step = -step + (step >>> 31);
						top = newTop;
					}
					// +28 stores the span from the top of the first accepted entry to the bottom of
					// the last.
					layout[container + 28] = (short) (bottom - top);
					setScrollStart(layout, container, first);
					setScrollShown(layout, container, last - first + 1);
					setScrollTotal(layout, container, count);
				}
				child = container;
				container = layout[container + 8];
			}
		}
		loadFonts();
	}

	public static boolean dispatchKey(int command) {
		final short nodes[] = menuLayout;
		int current = focusNode;
		int previous = -1;
		while (true) {
			int type = nodes[current];
			boolean result;
			do {
				switch (type) {
				case 2:
					result = handleEvent(nodes, current, command);
					if (result && (command == 15 || command == 13)) {
						// 15 moves forward, 13 moves back
						final int direction = command - 14;
						if (isFocusable(nodes, current)) {
							if (isScrollable(nodes, current)) {
								final short start = nodes[current + 16];
								final short shownCount = nodes[current + 17];
								final short firstVisible = nodes[current + 26];
								// Field 27 is the last index and is inclusive, hence the + 1.
								final int range = nodes[current + 27] - firstVisible + 1;
								// The visible window must stay inside 0..range. With range 10 and
								// shownCount 4, start 6 cannot move forward because 7 + 4 > 10.
								if ((start + direction >= 0) && (start + direction + shownCount <= range)) {
									int first = start + firstVisible;
									int usedHeight = 0;
									final short viewHeight = nodes[current + 6];
									int shown;
									if (direction == 1) {
										int last = first + shownCount - 1;
										int entry;
										do {
											last++;
											entry = childAt(nodes, current, last);
										} while (!isEntryVisible(nodes, entry));
										int index = last;
										final int bottom = nodes[entry + 4] + nodes[entry + 6];
										// Walks back from the new last index while the span from
										// top to bottom still fits viewHeight. The loop stops at the
										// first index that does not fit, which is why first is
										// index + 1.
										while (true) {
											final short top = nodes[childAt(nodes, current, index) + 4];
											if (bottom - top > viewHeight) {
												break;
											}
											index--;
											usedHeight = bottom - top;
										}
										first = index + 1;
										shown = last - first + 1;
									} else {
										int entry;
										do {
											first--;
											entry = childAt(nodes, current, first);
										} while (!isEntryVisible(nodes, entry));
										final short top = nodes[entry + 4];
										int index = first;
										// Mirror of the forward case. It walks on from the new
										// first index while the span fits, so shown excludes the
										// index that broke the limit.
										while (true) {
											final int indexEntry = childAt(nodes, current, index);
											final int bottom = nodes[indexEntry + 4] + nodes[indexEntry + 6];
											if (bottom - top > viewHeight) {
												break;
											}
											index++;
											usedHeight = bottom - top;
										}
										shown = index - first;
									}
									nodes[current + 28] = (short) usedHeight;
									setScrollStart(nodes, current, first - firstVisible);
									setScrollShown(nodes, current, shown);
									result = false;
								}
							}
							break;
						}
						int target = findObject(nodes, current, nodes[previous + 9], direction, 9);

						// Retried from -1 as the starting child only when the first search found
						// nothing.
						if ((target == -1) && wrapsAround(nodes, current)) {
							target = findObject(nodes, current, -1, direction, 9);
						}
						if (target != -1) {
							result = false;

							setFocusItem(target);
						}
					}
					break;
				case 3:
					result = handleTextKey(nodes, current, command);
					break;
				case 4:
					result = handleEvent(nodes, current, command);
					break;
				case 25:
					result = applyKeyChoice(nodes, current, command);
					if (result) {
						result = handleTextKey(nodes, current, command);
					}
					break;
				default:
					result = false;
					break;
				}
				// The switch sees the whole remaining value, so a combined type such as 25 is
				// matched as one case before its low part is shifted away. Higher parts run only
				// while the earlier parts returned true.
				type >>>= 3;
			} while ((type != 0) && result);
			// Field 8 links to the next entry, and -1 ends the chain. The walk stops at the first
			// entry that does not consume the command.
			final int next = nodes[current + 8];
			if (!result || (next == -1)) {
				return result;
			}
			previous = current;
			current = next;
		}
	}

	public static void loadTemplates(String path) {
		DataInputStream in = null;
		try {
			in = openResource(path);
			templateBase = in.read();
			final int recordCount = in.read();
			layoutTemplates = new short[recordCount][];
			int offset;
			for (int i = 0; i < recordCount; i++) {
				offset = 0;
				in.readShort(); // skipped
				final short recordData[] = layoutTemplates[i] = new short[in.readShort()];
				recordData[8] = -1;
				do {
					final short type = in.readShort();
					initObject(recordData, offset, type, in.readShort(), in.read());
					recordData[offset + 23] = in.readByte();

					char chars[] = null;
					byte textType = in.readByte();
					// Text types 0 and -3 carry no int key in the stream. Skipping the read for
					// them keeps the stream aligned.
					if (textType != 0 && textType != -3) {
						chars = getText(in.readInt());
					}

					setLeftSoftKey(recordData, offset, chars, textType);
					textType = in.readByte();
					chars = null;
					if (textType != 0 && textType != -3) {
						chars = getText(in.readInt());
					}
					int length = 24;
					setRightSoftKey(recordData, offset, chars, textType);

					// the type packs 3-bit parts, read from the highest one down
					int k;
					// Finds the highest 3-bit part. For type 25 the loop ends with k at 6, then k
					// becomes 3, so part 3 is read before the whole value at k = 0.
					for (k = 0; (type >>> k) != 0; k += 3) {
					}
					k -= 3;

					do {
						// At k = 0 the switch sees the full type, which is how case 25 is reached.
						// The last matching part sets the length of the entry.
						switch (type >>> k) {
						case 1:
							length = in.readShort();
							break;
						case 2: {
							recordData[offset + 24] = (short) in.read();
							final int childCount = in.read();
							recordData[offset + 25] = (short) childCount;
							for (int m = 0; m < childCount; m++) {
								setChild(recordData, offset, m, in.readShort());
							}
							// The child list follows 29 header slots, so 3 children give an entry
							// length of 32.
							length = childCount + 29;
							break;
						}
						case 3:
							recordData[offset + 28] = -1;
							recordData[offset + 24] = -1;
							recordData[offset + 25] = -1;
							length = 29;
							setChars(recordData, offset, getText(in.readInt()));
							setLayoutMode(recordData, offset, in.readShort());
							break;
						case 4:
							length = 26;
							// Low byte first. Bytes 0x34, 0x12 give 0x1234, and values above
							// 0x7fff turn negative as a short.
							recordData[offset + 25] = (short) (in.read() | (in.read() << 8));
							recordData[offset + 24] = -1;
							break;
						case 25:
							recordData[offset + 29] = (short) in.read();
							length = 32;
							break;
						default:
							break;
						}

						k -= 3;
					} while (k >= 0);
					offset += length;
				} while (offset < recordData.length);
			}
		} catch (final Exception ex) {
		} finally {
			try {
				// When openResource failed, in is null, and the inner catch absorbs that exception
				// too.
				in.close();
			} catch (final Exception ex) {
			}
		}
	}

	public static void loadTextBank(int page, String filename) {
		if (languageCodes != null) {
			int language;
			if (languageIndex != -1) {
				language = languageIndex;
			} else {
				language = 0;
			}

			final StringBuffer strBuff = new StringBuffer(filename);
			final int dot = filename.lastIndexOf('.');

			// the two-letter language code goes in front of the extension
			final char[] code = languageCodes != null ? new char[] { languageCodes[language << 1],
					languageCodes[(language << 1) + 1] } : null;
			filename = strBuff.insert(dot, code).toString();
		}

		char[][] pageData = null;
		DataInputStream in = null;
		try {
			in = openResource(filename);
			final int pageCount = in.readUnsignedByte();
			// Prefix sums of per-page line counts. Counts 3 and 5 give {0, 3, 8}, so page 1 covers
			// lines 3 to 7.
			bankStarts = new int[pageCount + 1];
			int size = 0;
			for (int i = 0; i < pageCount; i++) {
				size += in.readShort();
				bankStarts[i + 1] = size;
			}
			int index = 0;
			size = bankStarts[page];
			final int limit = bankStarts[page + 1];
			pageData = new char[limit - size][];

			// The stream is sequential, so earlier pages are read and discarded until their start
			// is reached.
			for (int cur = 0; cur < limit; cur++) {
				final String line = in.readUTF();
				if (line == null) {
					break;
				}
				if (cur >= size) {
					pageData[index++] = line.toCharArray();
				}
			}
		} catch (final Exception ex) {
		} finally {
			try {
				in.close();
			} catch (final Exception e) {
			}
		}
		if (textBanks == null) {
			// The array is sized only once, from the page count of the first file loaded.
			textBanks = new char[bankStarts != null ? bankStarts.length - 1 : 0][][];
		}
		textBanks[page] = pageData;
	}

	public static BitmapFont loadSprite(String filename, String imageList) {
		int count = 0;
		if ((imageList != null) && (imageList.length() != 0)) {
			count++;
			int index = -1;
			// Counts the comma-separated names: "a,b,c" gives 3. A null or empty string gives no
			// names.
			while ((index = imageList.indexOf(',', ++index)) != -1) {
				count++;
			}
		}
		int start = 0;
		int end = 0;
		final String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			end = imageList.indexOf(',', start);
			if (end == -1) {
				end = imageList.length();
			}
			names[i] = imageList.substring(start, end);
			start = end + 1;
		}

		final BitmapFont[] images = names.length == 0 ? null : new BitmapFont[names.length];
		for (int i = 0; i < names.length; i++) {
			try {
				String name = names[i];
				// Images are shared by name. An image that fails to load stays null, and paintFrame
				// reports that with bit 2.
				BitmapFont image = (BitmapFont) spriteCache.get(name);
				if (image == null) {
					final byte data[] = readResourceBytes(names[i]);
					image = new BitmapFont(data);
					spriteCache.put(name, image);
				}
				images[i] = image;
			} catch (final Exception ex) {
				ex.printStackTrace();
				System.out.println("xxx=" + ex);
			}
		}

		BitmapFont result;
		DataInputStream in = null;
		try {
			in = openResource(filename);

			// Three header slots (region, frame and sequence counts) come before the sized data
			// area.
			final short recordData[] = new short[readValue(in, 1) + 3];
			int fileFlags[] = null;
			if (images != null) {
				fileFlags = images.length == 0 ? null : new int[images.length];
			}
			int format = readValue(in, 1);

			int regionOffset = 3;

			// Each 2-bit field of format is passed to readValue as the size code for one kind
			// of value.
			final int regionFormat = format & 0x3;
			final int regionCount = readValue(in, regionFormat);
			final int positionFormat = (format >>> 2) & 0x3;
			recordData[0] = (short) regionCount;
			final int frameFormat = (format >>> 6) & 0x3;
			final int frameCount = readValue(in, frameFormat);
			recordData[1] = (short) frameCount;

			final int sequenceCount = readValue(in, 1);
			// Frames take 8 slots and sequences take 2. With 2 frames and 1 sequence, the region
			// entries start at 3 + 16 + 2 = 21.
			regionOffset += frameCount << 3;
			regionOffset += sequenceCount << 1;
			recordData[2] = (short) sequenceCount;

			// region entries (5 values each) start right after the frame and sequence tables
			final int regionBase = regionOffset;
			int dataPos = regionOffset;
			final int sizeFormat = (format >>> 4) & 3;
			for (int i = 0; i < regionCount; i++) {
				int file = readValue(in, 0);
				recordData[dataPos++] = (short) file;
				// Files of 0xf0 and above store one 32-bit value split into low and high shorts in
				// place of the two coordinates.
				if (file < 0xf0) {
					if (images != null && file < images.length && images[file] != null) {
						images[file].getImageWidth();
						images[file].getImageHeight();
					}
					recordData[dataPos++] = (short) readValue(in, positionFormat);
					recordData[dataPos++] = (short) readValue(in, positionFormat);
				} else {
					file = readValue(in, 4);
					recordData[dataPos++] = (short) file;
					recordData[dataPos++] = (short) (file >> 16);
				}
				recordData[dataPos++] = (short) readValue(in, sizeFormat);
				recordData[dataPos++] = (short) readValue(in, sizeFormat);
			}
			final int partCountFormat = (format >>> 12) & 3;
			final int partFormat = (format >>> 14) & 3;
			final int frameSizeFormat = (format >>> 10) & 3;
			final int frameOffsetFormat = (format >>> 8) & 3;
			int framePos = 3;
			for (int i = 0; i < frameCount; i++) {
				final short partCount = (short) readValue(in, partCountFormat);
				recordData[framePos++] = (short) readValue(in, frameOffsetFormat);
				recordData[framePos++] = (short) readValue(in, frameOffsetFormat);
				recordData[framePos++] = (short) readValue(in, frameSizeFormat);
				recordData[framePos++] = (short) readValue(in, frameSizeFormat);
				recordData[framePos++] = (short) readValue(in, frameFormat);
				recordData[framePos++] = (short) readValue(in, 1);
				// Slot 6 points at the frame's first part and slot 7 holds the part count. Each part
				// takes 4 slots, which paintFrame reads at base + 6 and base + 7.
				recordData[framePos++] = (short) dataPos;
				recordData[framePos++] = partCount;

				for (int k = 0; k < partCount; k++) {
					final short region = (short) readValue(in, regionFormat);
					recordData[dataPos++] = region;
					recordData[dataPos++] = (short) readValue(in, partFormat);
					recordData[dataPos++] = (short) readValue(in, partFormat);
					final short flags = (short) readValue(in, 0);
					final short file;
					if (region > 0) {
						// Reads the first slot, the file, of the region's 5-slot entry. Region 0
						// maps to file 0.
						file = recordData[regionBase + region * 5];
					} else {
						file = 0;
					}
					if (fileFlags != null && file < fileFlags.length) {
						fileFlags[file] |= flags;
					}
					recordData[dataPos++] = (short) mapTransform(flags);
				}
			}
			for (int i = 0; i < sequenceCount; i++) {
				final short seqLength = (short) readValue(in, 1);
				recordData[framePos++] = (short) dataPos;
				recordData[framePos++] = seqLength;

				for (int k = 0; k < seqLength; k++) {
					recordData[dataPos++] = (short) readValue(in, frameFormat); // 关键帧号
					recordData[dataPos++] = (short) readValue(in, 1); // 时间
					recordData[dataPos++] = (short) mapTransform(readValue(in, 0)); // 特效
				}
			}
			result = new BitmapFont(recordData, null, images);
		} catch (final Exception ex) {
			result = null;
		} finally {
			try {
				in.close();
			} catch (final Exception e) {
			}
		}

		return result;
	}

	public int paintFrame(Graphics g, int frame, int rootFrame, int x, int y, int mode, int alpha) {
		if (frame < 0) {
			return 2;
		}
		int result = 0;
		final short[] r = getShortData();
		if (rootFrame == -1) {
			rootFrame = frame;
		}

		// Frame headers take 8 slots each after the 3 count slots.
		final int base = 3 + (frame << 3);

		final short parentFrame = r[base + 4];
		if (parentFrame != -1) {
			// The frame referenced in slot 4 is drawn first, so this frame's parts land on top of
			// it. Result bits are 1 for something drawn and 2 for a missing image.
			result |= paintFrame(g, parentFrame, rootFrame, x, y, mode, alpha);
		}

		final short firstPart = r[base + 6];
		final short partCount = r[base + 7];
		final BitmapFont[] images = getSubSprites();
		final int regionOffset = getRegionTableOffset(r);
		for (int i = 0; i < partCount; i++) {
			final int part = firstPart + (i << 2);
			final short transform = r[part + 3];
			final short region = r[part];
			final int regionBase = region * 5 + regionOffset;
			if (region < 0) {
				continue;
			}

			int srcX = r[regionBase + 1];
			int srcY = r[regionBase + 2];
			int width = r[regionBase + 3];
			int height = r[regionBase + 4];
			final short file = r[regionBase];

			if (mode == 2 || mode == 3 || mode == 7 || mode == 4) {
				// these modes are not supported: this path ends in a NullPointerException
				final short absX = r[part + 1];
				final short absY = r[part + 2];
				final int length = ((Object[]) null).length;
				return 0;
			}
			int drawX = r[part + 1] + x;
			int drawY = r[part + 2] + y;

			// Files of 240 and above are shapes, not images. For 253 and 254 the colour is built
			// from the srcX and srcY shorts.
			if (file >= 240) { // 不是 id 类型
				if (file == 253) {
					g.setColor(srcX & 0xffff | (srcY << 16));
					g.fillRect(drawX, drawY, width, height);
				} else if (file == 254) {
					g.setColor(srcX & 0xffff | (srcY << 16));
					g.drawRect(drawX, drawY, width, height);
				}
				continue;
			}
			// A file past the image list ends the whole paint, not just this part.
			if (file >= images.length) {
				return result;
			}
			final BitmapFont image = images[file];
			if (image == null) {
				result |= 2;
				continue;
			}
			result |= 1;

			if (alpha > 0) {
				// Clips at the left and top edges by shifting the source. drawX = -3 with width 10
				// gives width 7, source x + 3 and drawX 0.
				if (drawX < 0) {
					width += drawX;
					srcX -= drawX;
					drawX = 0;
				}
				if (drawY < 0) {
					height += drawY;
					srcY -= drawY;
					drawY = 0;
				}
				if ((width <= 0) || (height <= 0)) {
					continue;
				}
				final int alphaBits = alpha << 24;
				final int[] pixels = image.getPixels(srcX, srcY, width, height);
				for (int j = 0; j < pixels.length; j++) {
					// Fully transparent pixels keep alpha 0. Every other pixel takes the given
					// alpha as its alpha byte.
					if ((pixels[j] & (-1 << 24)) != 0) {
						pixels[j] = alphaBits | (pixels[j] & 0xffffff);
					}
				}
				drawPixels(g, pixels, 0, width, drawX, drawY, width, height, true);
			} else {
				try {
					g.drawRegion(image.getImage(), srcX, srcY, width, height, transform, drawX, drawY,
							Graphics.LEFT | Graphics.TOP);
				} catch (final Exception ex) {
				}
			}
		}
		return result;
	}

	public int paintShadow(Graphics g, int frame, int x, int y, int intensity) {
		if (frame < 0) {
			return 2;
		}
		final short r[] = getShortData();
		final int base = 3 + (frame << 3);

		final short parentFrame = r[base + 4];
		int result = 0;
		if (parentFrame != -1) {
			result |= paintFrame(g, parentFrame, frame, x, y, 0, 0);
		}

		final short firstPart = r[base + 6];
		final short partCount = r[base + 7];

		final BitmapFont[] images = getSubSprites();
		final int regionOffset = getRegionTableOffset(r);
		for (int i = 0; i < partCount; i++) {
			final int part = firstPart + (i << 2);

			final short region = r[part];
			final int regionBase = region * 5 + regionOffset;
			if (region < 0) {
				continue;
			}

			final short srcX = r[regionBase + 1];
			final short srcY = r[regionBase + 2];
			final short width = r[regionBase + 3];
			final short height = r[regionBase + 4];

			final short file = r[regionBase];
			final int drawX = r[part + 1] + x;
			final int drawY = r[part + 2] + y;
			if (file >= 240) { // 不是 id 类型
				if (file == 253) {
					g.setColor(srcX & 0xffff | (srcY << 16));
					g.fillRect(drawX, drawY, width, height);
				} else if (file == 254) {
					g.setColor(srcX & 0xffff | (srcY << 16));
					g.drawRect(drawX, drawY, width, height);
				}
				continue;
			}
			if (file >= images.length) {
				return result;
			}
			final BitmapFont image = images[file];
			if (image == null) {
				result |= 2;
				continue;
			}

			result |= 1;

			final int shadeIndex = interpolate(0, 64, 0, intensity, 255);

			image.getPixels(srcX, srcY, width, height);

			final int iw = 5;
			final int ih = 5;
			// a 14x14 halo is drawn over every 5x5 block holding both opaque and see-through pixels
			for (int bx = 0; bx < width; bx += iw) {
				for (int by = 0; by < height; by += ih) {
					int yEnd = by + ih;
					if (yEnd > height) {
						yEnd = height;
					}
					int xEnd = bx + iw;
					if (xEnd > width) {
						xEnd = width;
					}
					// bit 1: a pixel with alpha below 128, bit 0: a pixel with alpha 128 or more
					int seen = 0;
					scan: for (int row = by * width; row < yEnd * width; row += width) {
						for (int px = bx; px < xEnd; px++) {
							// The alpha byte shifted right by 31 is -1 when alpha is 128 or more
							// and 0 otherwise. Adding 2 gives 1 or 2, which matches the bits
							// described above.
							seen |= ((image.animState[px + row] & (-1 << 24)) >> 31) + 2;
							if (seen == 3) {
								break scan;
							}
						}
					}
					if (seen == 3) {
						// An offset of -5 puts the centre of the 14-pixel halo at bx + 2, which is
						// the middle of the 5-pixel block.
						int shadeX = drawX + bx - 7 + 2;
						int shadeY = drawY + by - 7 + 2;
						// Clamping moves the halo inward instead of cropping it at the top or left
						// edge.
						if (shadeY < 0) {
							shadeY = 0;
						}
						if (shadeX < 0) {
							shadeX = 0;
						}
						drawPixels(g, alphaTable[shadeIndex], 0, 14, shadeX, shadeY, 14, 14, true);
					}
				}
			}
		}
		return result;
	}
}
