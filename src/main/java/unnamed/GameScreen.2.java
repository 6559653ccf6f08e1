/*
 * GameScreen is a game canvas that keeps one level's items in a packed int table. loadLayer builds
 * that table from the current sprite's group data, with the item type in the top byte and the
 * owning group in bits 12–15. layoutItems then picks which items take part, using the per-level
 * visited flags. updateCamera moves a trail of sprites around an ellipse, findItemAt hit-tests the
 * items and paintScene draws them through a back buffer. saveState serialises progress into a
 * record named "a". loadLayer must run before the other item methods, because they all index
 * items, drawOffsets and children for levelIndex.
 */
package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable {

  public static final String[] labels;
  public static final String[] altLabels;
  public static final String[][] levelNames;
  public static final int[][] levelData;
  public static final int[] offsets;
  /**
   * Each tile is read as at least two bytes: byte 0 is its kind and byte 1 is a state.
   * collectVisibleEntries skips tiles whose state is 2.
   */
  public static final byte[][][] tileData;
  public static final int[][] cellIndex;
  public static final int[] fireKeys;
  public static final int[] bonusValues;
  public static final int[] colours;
  private static short[] codeTable;
  private static GameScreen instance;
  private static int[] initSteps;
  private static int[] clipBuffer;
  private static Animation currentSprite2;
  private static char[] buffer2;
  private static int layoutFlags;
  /**
   * saveState always writes exactly 21 of these, so the array must hold at least 21 entries.
   */
  private static int[] scores;
  /**
   * Indexed as [level][item]. A true flag means that item was already picked for that level. A
   * null row is saved as length 0 and makes getMatchingIndices return null.
   */
  public static boolean[][] visited;
  public static boolean fullScreen;
  public static boolean fireHeld;
  public static boolean cheatMode;
  public static int frameCount;
  /**
   * Filled by layoutItems: the randomly chosen item indexes first, followed by the indexes of the
   * group-zero items.
   */
  protected int[] keyBuffer;
  private boolean dirty;
  /**
   * Read as an ellipse: centre x and y in [0] and [1], radius x and y in [2] and [3].
   */
  private int[] bounds;
  private boolean allowEdit;
  private char[] detailChars;
  private boolean altMode;
  private int spriteCount;
  /**
   * Trail x positions, one per trail sprite up to spriteCount. It is paired with trailY by index.
   */
  private int[] cellWidths;
  private int currentIndex;
  private int counter;
  private int unlockedLevel;
  private int points;
  private boolean showCameraSprite;
  private int cursor;
  private int baseHeight;
  private int baseWidth;
  private int bestScore;
  /**
   * Four ints per collected entry, starting at entry*4: layer, tile index, tile kind, and the
   * layer argument of the collecting call.
   */
  private int[] cellFlags;
  private boolean trailUpdated;
  private char[] nameChars;
  private int trailTime;
  private int extraCount;
  private int[] trailY;
  private boolean animated;
  private int baseScore;
  public char[] textBuffer;
  public int[] highScores;
  public char[][] highScoreNames;
  public boolean saveable;
  public byte[][] layoutBytes;
  public byte[][] stateBytes;
  public int[] cellCosts;
  public int[][] cellItems;
  public int[][] cellValues;
  public char[] entryChars;
  public int entryValue;
  int count;
  Animation currentSprite;
  Animation[] children;
  int[] drawOffsets;
  /**
   * Packed item codes. The top byte is the type; loadLayer creates type 1. Bits 12–15 hold the
   * sprite group, and paintScene expects the codes in ascending group order.
   */
  int[] items;
  int levelIndex;
  /**
   * Set to -1 by loadLayer. paintScene indexes items with it whenever isVisible() is true.
   */
  int hoverIndex;
  int hoverFrame;
  /**
   * scrollX, scrollY, centerX, centerY, cameraX, cameraY and hoverFrame are 20.12 fixed point;
   * every use shifts them right by 12 to get pixels.
   */
  int scrollX;
  int scrollY;
  int centerX;
  int centerY;
  Image backBuffer;
  Graphics graphics;
  boolean useBuffer;
  int[] clipRect;
  int selectedItem;
  int cameraX;
  int cameraY;
  int cameraDeltaX;
  int animFrame2;
  Animation cameraSprite;
  int animPhase;
  boolean boxOpen;

  /**
   * Returns true only when saveable is set and writeRecordStore reports success. Any exception
   * closes the stream and returns false. When altMode is set or isUpgraded() is true, only an
   * empty byte array is stored.
   */
  public final boolean saveState(int slot) {
    boolean saved = false;
    if (saveable) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      boolean ok;
      Exception error;
      try {
        if (!altMode && !isUpgraded()) {
          // The field order below is the record format. Several blocks (scores, layoutBytes,
          // stateBytes, cellValues) are written without a length, so a reader must already know
          // their sizes.
          out.writeUTF(new String(nameChars));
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
          if (entryChars == null) {
            entryChars = new char[0];
          }
          String charsText;
          out.writeUTF(charsText = new String(entryChars));
          out.writeInt(entryValue);
          int costIdx = 0;
          out.writeInt(baseWidth);
          out.writeInt(baseHeight);
          out.writeInt(counter);
          out.writeInt(bestScore);
          // cellCosts is written without a length prefix, unlike cellItems.
          for (; costIdx < cellCosts.length; costIdx++) {
            out.writeInt(cellCosts[costIdx]);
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
          out.writeInt(points);
          out.writeInt(baseScore);
          for (int row = 0; row < 21; row++) {
            out.writeInt(scores[row]);
          }
          // Raw bytes with no per-row length.
          for (int row = 0; row < layoutBytes.length; row++) {
            out.write(layoutBytes[row]);
          }
          for (int row = 0; row < stateBytes.length; row++) {
            out.write(stateBytes[row]);
          }
          for (int row = 0; row < cellValues.length; row++) {
            for (int col = 0; col < cellValues[row].length; col++) {
              out.writeInt(cellValues[row][col]);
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
          // writeByte keeps only the low 8 bits of unlockedLevel.
          out.writeByte(unlockedLevel);
          out.writeBoolean(allowEdit);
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
   * group zero; getCharWidth of the item is absent from levelData[levelIndex][1..]; and index 0 of
   * that row is never compared. Example: with row {a, 5, 7}, an item reporting 7 is dropped and
   * one reporting 3 is kept. The result is trimmed to size, or null when nothing matches or the
   * visited row is null. The row length bounds j, so items must be at least that long.
   */
  public final int[] getMatchingIndices(int group) {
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
            if (p < levelData[levelIndex].length) {
              if (getCharWidth(id) != levelData[levelIndex][p]) {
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
   * getSpeedCount() items, alternating the primary and secondary flag: even picks get primary, odd
   * picks get secondary. When fewer unvisited candidates remain than needed, all of them are taken
   * first and the level's visited row is cleared to refill the pool. Example: two candidates and a
   * speed count of 3 take both, then one random pick.
   */
  protected final void layoutItems(int primary, int secondary) {
    int pinnedCount = 0;
    int[] pinnedIdx = new int[10];
    if (items != null && items.length > 0) {
      for (int x = 0; x < items.length; x++) {
        setFlagBits(x, 1);
      }
    }
    for (int x = 0; x < items.length; x++) {
      if (!isCellInGroupZero(items[x])) {
        if (isInGroup(items[x])) {
          setFlagBits(x, 0);
        }
      } else {
        setFlagBits(x, 0);
        pinnedIdx[pinnedCount] = x;
        pinnedCount++;
      }
    }
    keyBuffer = new int[getSpeedCount() + pinnedCount];
    clearCellCounter();
    int limit = getCellLength(levelIndex);
    int pos = 0;
    if (limit < getSpeedCount()) {
      if (limit > 0) {
        int[] order1 = getMatchingIndices(levelIndex);
        for (; pos < limit; pos++) {
          int itemIdx = order1[pos];
          int side;
          if (pos % 2 == 0) {
            side = primary;
          } else {
            side = secondary;
          }
          setFlagBits(itemIdx, side);
          keyBuffer[pos] = order1[pos];
        }
      }
      visited[levelIndex] = new boolean[items.length];
    }
    int cap = getCellLength(levelIndex);
    int[] order = getMatchingIndices(levelIndex);
    // The random picks only run when enough candidates exist. Non-type-1 candidates are retried,
    // and every accepted pick is marked visited.
    if (getSpeedCount() <= cap) {
      // the item type is kept in the top byte of each entry
      while (pos < getSpeedCount()) {
        int slot = randomInt(cap - 1);
        int k = order[slot];
        if (items[k] >> 24 == 1) {
          int item = order[slot];
          int side2;
          if (pos % 2 == 0) {
            side2 = primary;
          } else {
            side2 = secondary;
          }
          setFlagBits(item, side2);
          keyBuffer[pos] = order[slot];
          int g = levelIndex;
          int cell = order[slot];
          if (visited[g] != null) {
            visited[g][cell] = true;
          }
          pos++;
        }
      }
      // Pinned items follow the picks in keyBuffer, so keyBuffer[pos..] maps one to one onto
      // pinnedIdx.
      for (int k = pos; k < pos + pinnedCount; k++) {
        keyBuffer[k] = pinnedIdx[k - pos];
      }
      // Picks getMarkedCount() pinned items at random and flags them 2. Only pinned items whose
      // code has type 0 are counted.
      if (pinnedCount > 0 && pinnedCount >= getMarkedCount()) {
        int k2 = 0;
        while (k2 < getMarkedCount()) {
          int slot2 = randomInt(pinnedCount - 1);
          int item2 = pinnedIdx[slot2];
          if (items[item2] >> 24 == 0) {
            k2++;
            setFlagBits(pinnedIdx[slot2], 2);
          }
        }
      }
    }
  }

  /**
   * While paused, this stores an edge bitmask in animPhase: 1 is past the right of bounds, 2 the
   * left, 4 the bottom and 8 the top, each widened by the delta terms. While the selected item's
   * type is not 0, the trail grows by one sprite per call up to the array size. Each sprite sits
   * on the bounds ellipse, and sprite k uses (trailTime - k) in its angle, so later sprites lag
   * behind. The clip grows to the ellipse's box plus a frame-size margin.
   */
  public final void updateCamera(int dt) {
    if (isActive()) {
      if (isPaused()) {
        int edge = 0;
        if (cameraX >> 12 > bounds[0] + bounds[2] + (cameraDeltaX >> 12) - getDrawXCells()) {
          edge = 1;
        }
        if (cameraX >> 12 < bounds[0] - bounds[2] - (cameraDeltaX >> 12) - getDrawXCells()) {
          edge |= 2;
        }
        if (cameraY >> 12 > bounds[1] + bounds[3] + (animFrame2 >> 12) - getDrawYCells()) {
          edge |= 4;
        }
        if (cameraY >> 12 < bounds[1] - bounds[3] - (animFrame2 >> 12) - getDrawYCells()) {
          edge |= 8;
        }
        animPhase = edge;
      }
      int cur = selectedItem;
      if (items[cur] >> 24 != 0) {
        if (spriteCount < this.cellWidths.length - 1) {
          spriteCount++;
        }
        for (int k = 0; k <= spriteCount; k++) {
          // angles are 20.12 fixed point, 25734 being a full turn
          int dir = 1;
          int[] xs = this.cellWidths;
          int baseX = bounds[0];
          int radX = bounds[2];
          // The shift binds before the division: the term is dt * ((trailTime - k) << 12) / 150,
          // and alignValue reduces it against a full turn.
          int angle = alignValue(dt * (trailTime - k << 12) / 150, 25734);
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
          int cs = mulFixed(angle, angle);
          // An even polynomial in the squared angle, 4096 - 2034·a² + 145·a⁴, gives a
          // cosine-shaped x factor. It is scaled by the x radius and shifted back from 12
          // fractional bits.
          xs[k] = baseX + (radX * ((mulFixed(mulFixed(145, cs) - 2034, cs) + 4096) * dir) >> 12);
          int[] ys = this.trailY;
          int dirY = 1;
          int baseY = bounds[1];
          int radY = bounds[3];
          int angleY = alignValue(dt * (trailTime - k << 12) / 150, 25734);
          if (angleY > 6433 && angleY <= 12867) {
            angleY = 12867 - angleY;
          } else if (angleY > 12867 && angleY <= 19300) {
            dirY = -1;
            angleY -= 12867;
          } else if (angleY > 19300) {
            angleY = 25734 - angleY;
            dirY = -1;
          }
          int cs2 = mulFixed(angleY, angleY);
          // An odd polynomial, a·(4096 - 680·a² + 31·a⁴), gives the sine-shaped y factor. Its sign
          // is negative in the third and fourth quarters.
          ys[k] = baseY + (radY * (dirY * mulFixed(mulFixed(mulFixed(31, cs2) - 680, cs2) + 4096, angleY)) >> 12);
        }
        if (animated) {
          trailUpdated = true;
        }
      } else {
        updateBounds();
        resetSteps();
      }
      int pad = cameraSprite.getFrames().getSize(8);
      unionClipRect(new int[] { bounds[0] - bounds[2] - pad, bounds[1] - bounds[3] - pad, 2 * (bounds[2] + pad),
          2 * (bounds[3] + pad) });
    }
  }

  /**
   * Rebuilds cellFlags with one entry per distinct tile kind. Only tiles up to unlockedLevel are
   * scanned, or all layers in cheat mode. A tile qualifies if its state is not 2 and it is valid,
   * solved, editable or cheat mode is on. Kind 10 is never collected. Example: qualifying kinds 3,
   * 3, 5 give count 2, with the first tile of kind 3 recorded. cellFlags must hold 4·count ints.
   */
  public final void collectVisibleEntries(int layer) {
    int maxLayer;
    if (cheatMode) {
      maxLayer = tileData.length - 1;
    } else {
      maxLayer = unlockedLevel;
    }
    count = 0;
    for (int l = 0; l <= maxLayer; l++) {
      for (int t = 0; t < tileData[l].length; t++) {
        if (tileData[l][t][1] != 2 && (cheatMode || isCellValid(l, t) || isCellSolved(l, t) || allowEdit)) {
          byte kind = tileData[l][t][0];
          int j = 0;
          while (true) {
            int found;
            if (j < count) {
              if (cellFlags[(j << 2) + 2] != kind) {
                j++;
                continue;
              }
              found = 1;
            } else {
              found = 0;
            }
            if (found == 0 && tileData[l][t][0] != 10) {
              cellFlags[(count << 2) + 2] = tileData[l][t][0];
              cellFlags[count << 2] = l;
              cellFlags[(count << 2) + 1] = t;
              cellFlags[(count << 2) + 3] = layer;
              count++;
            }
            break;
          }
        }
      }
    }
  }

  /**
   * Rebuilds items, drawOffsets and children for one level from the sprite's group table. The
   * header for group k starts at short 3 + 8k, and its words 6 and 7 give the entry offset and
   * count. Entries are four shorts long. Example: group 2's header starts at 19, so its offset is
   * at 25 and its count at 26.
   */
  public final boolean loadLayer(int index) {
    Animation.clearCache();
    levelIndex = index;
    hoverFrame = 0;
    hoverIndex = -1;
    // Returns false without touching items when this comparison fails.
    if (levelNames[index][0] != "") {
      currentSprite = Animation.load(levelNames[index][0], levelNames[index][1]);
      short groupCount = currentSprite.getData()[1];
      int[] ids = new int[groupCount];
      int n = 0;
      // First pass: a group is kept when any of its entries has a negative first short.
      for (int k = 0; k < groupCount; k++) {
        Animation sp = currentSprite;
        int hit;
        check: {
          if (k >= 0) {
            short[] data = sp.getData();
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
      drawOffsets = new int[n];
      int[][] groups = new int[n][];
      for (int g = 0; g < n; g++) {
        drawOffsets[g] = ids[g];
        Animation sp = currentSprite;
        int idx = drawOffsets[g];
        int[] subs;
        if (idx >= 0) {
          short[] data = sp.getData();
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
          if (currentSprite.hasAnimation(drawOffsets[g], groups[g][q])) {
            hits++;
          }
        }
        total += groups[g].length;
      }
      items = new int[total];
      children = new Animation[hits];
      int fi = 0;
      int ci = 0;
      // Items are written group by group in drawOffsets order. paintScene depends on this ordering
      // to walk items with one cursor across all groups.
      for (int g = 0; g < n; g++) {
        int hi = 0;
        while (hi < groups[g].length) {
          if (currentSprite.hasAnimation(drawOffsets[g], groups[g][hi])) {
            // Only entries that have an animation get a child Animation. ci counts them, so
            // children.length equals hits.
            children[ci] = new Animation(currentSprite, 0, true);
            int kind = currentSprite.getAnimation(drawOffsets[g], groups[g][hi]);
            children[ci].setAnimation(kind, -1, 0, true);
            items[fi] = encodeItem(1, ci, drawOffsets[g], groups[g][hi]);
            ci++;
          } else {
            // 255 marks an item without its own animation
            items[fi] = encodeItem(1, 255, drawOffsets[g], groups[g][hi]);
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
   * height from the frame table, at five shorts per frame, at offsets 3 and 4. Unless forced,
   * type-1 items are skipped. Type-2 items also get their name drawn, but only when not forced.
   */
  public final void drawHitBoxes(Graphics graphics, int index, boolean force) {
    if (force || index >> 24 != 1) {
      int[] box = getSpriteBounds(index);
      Animation sp = currentSprite;
      int si = getSpriteIndex(index);
      int[][] boxes;
      if (si >= 0) {
        short[] data = sp.getData();
        int base = 3 + (si << 3);
        short off = data[base + 6];
        short cnt = data[base + 7];
        boxes = new int[cnt][4];
        int tbl = Animation.frameTableOffset(data);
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
        int fi = items[idx];
        int[] fb = getSpriteBounds(fi);
        int[] rect = new int[4];
        rect[0] = point[0] - fb[0];
        rect[1] = point[1] - fb[1];
        rect[2] = point[2];
        rect[3] = point[3];
        Animation sp = currentSprite;
        int si = getSpriteIndex(fi);
        int hit;
        check: {
          if (si >= 0) {
            short[] data = sp.getData();
            int base = 3 + (si << 3);
            short off = data[base + 6];
            short cnt = data[base + 7];
            int tbl = Animation.frameTableOffset(data);
            int[] bb = new int[4];
            for (int b = 0; b < cnt; b++) {
              int p = off + (b << 2);
              short t = data[p];
              int q = t * 5 + tbl;
              if (t >= -2) {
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
   * Does nothing unless clipRect has an extent. The screen clip is first limited to the view and
   * then to the dirty rectangle, after its translation by the scroll. The saved clip is restored
   * at the end.
   */
  public final void paintScene(Graphics graphics, int x, int y, int layer) {
    if (clipRect[2] != -1 || clipRect[3] != -1) {
      captureClip(graphics);
      graphics.setClip(x, y, centerX >> 12, centerY >> 12);
      int cx = clampLow(x, x + clipRect[0] - (scrollX >> 12));
      int cy = clampLow(y, y + clipRect[1] - (scrollY >> 12));
      int ch = clampSpan(clipRect[3] - clipRect[1], (scrollY >> 12) + (centerY >> 12) - clipRect[1]);
      graphics.clipRect(cx, cy, clampSpan(clipRect[2] - clipRect[0], (scrollX >> 12) + (centerX >> 12) - clipRect[0]),
          ch);
      int ty;
      // For layer 4, drawing goes into the back buffer band one view-height down. The blit below
      // shifts up by the same amount so the band lands at y.
      if (layer == 4) {
        ty = centerY >> 12;
      } else {
        ty = 0;
      }
      if (useBuffer) {
        this.graphics.setClip(0, ty, centerX >> 12, centerY >> 12);
        Graphics g2 = this.graphics;
        int dx = -(scrollX >> 12);
        int dy = ty - (scrollY >> 12);
        if (currentSprite != null) {
          int k = 0;
          // k is not reset per group: it advances through items while their group bits are at most
          // the current group. Each group's background is therefore drawn before its own items.
          for (int e = 0; e < drawOffsets.length; e++) {
            currentSprite.drawGroup(g2, drawOffsets[e], dx, dy, 0);
            for (; k < items.length && (items[k] & 0xf000) >> 12 <= drawOffsets[e]; k++) {
              // While fire is held, the item whose index equals frameCount gets forced outlines,
              // whatever its type.
              if (fireHeld && k == frameCount) {
                g2.translate(dx, dy);
                drawHitBoxes(g2, items[k], true);
                g2.translate(-dx, -dy);
              }
              // Type-1 and type-2 items are drawn on every layer; other items only when their type
              // equals the layer.
              if (items[k] >> 24 == 1 || items[k] >> 24 == 2 || items[k] >> 24 == layer) {
                drawObject(g2, items[k], dx, dy, 0);
                if (fullScreen) {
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
      graphics.setClip(x, y, centerX >> 12, centerY >> 12);
      int dx = x - (scrollX >> 12);
      int dy = y - (scrollY >> 12);
      // The hovered item is drawn over the blitted buffer, using the integer part of hoverFrame.
      if (isVisible() && (items[hoverIndex] >> 24 == layer || items[hoverIndex] >> 24 == 2)) {
        int hi = hoverIndex;
        drawObject(graphics, items[hi], dx, dy, hoverFrame >> 12);
      }
      check: {
        if (isActive()) {
          int cur = selectedItem;
          if (items[cur] >> 24 != layer) {
            if (items[cur] >> 24 != 2) {
              break check;
            }
          }
          int bx = x - (scrollX >> 12);
          int by = y - (scrollY >> 12);
          if (isActive() && !fireHeld && this.spriteCount > 0) {
            // The trail is drawn from the last sprite to the first, so sprite 0 ends on top.
            // Sprite gi uses frame gi + 3.
            for (int gi = this.spriteCount; gi >= 0; gi--) {
              int px = bx + this.cellWidths[gi];
              int py = by + this.trailY[gi];
              this.cameraSprite.getFrames().drawFrame(graphics, gi + 3, -1, px, py, 0, 0);
            }
          }
        }
      }
      if (showCameraSprite) {
        this.cameraSprite.draw(graphics, x + (cameraX >> 12), y + (cameraY >> 12), 0, 0);
      }
      setClip(graphics);
    }
  }
}
