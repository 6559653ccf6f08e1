/*
 * Sprite plays several roles depending on which constructor built it. It can be an image sheet
 * split into pieces, loaded from numbered PNG frames plus a ".off" file. It can be a byte grid of
 * cell values read from a stream. It can be a tile map that draws several such grids through one
 * tile sheet per layer into up to five clip regions of a 128-pixel-wide view. It can also be a
 * font wrapper that draws text in black. Map drawing calls cellAt on grid sprites and drawPiece on
 * sheet sprites.
 */
package com.ixtatec.media;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏精灵类
 */
public final class Sprite {

	//字符串转字符数组临时变量
	private static char[] buffer;
	
	// 图片数组
	public Image[] frames;
	// 切片数量或图层宽度
	public int cols;

	/** 方向偏移数组（未使用） */
	static {
		int[] dx = new int[] { 1, 0, -1, 1, -1, 1, 0, -1 };
		int[] dy = new int[] { 1, 1, 1, 0, 0, -1, -1, -1 };
	}

	/** 描述图形四边边界的数组 */
	public static int[] emptyBounds() {
		// The rectangle is inverted, so taking the min of lefts and tops and the max of rights and
		// bottoms with any real rectangle gives back that rectangle.
		return new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE,
				Integer.MIN_VALUE, Integer.MIN_VALUE };
	}

	/** 帧宽度 */
	public int frameWidth;
	
	/** 帧高度 */
	public int frameHeight;
	
	//切片：横坐标
	short[] pieceX;
	
	/**切片：纵坐标 */
	short[] pieceY;
	
	/** 切片原始：横坐标 */
	public short[] originX;
	
	/** 切片原始：纵坐标 */
	public short[] originY;
	
	/** 切片宽度 */
	public short[] pieceWidth;
	
	/** 切片高度 */
	public short[] pieceHeight;
	/**
	 * In a map sprite this holds the map width in pixels, not a row count.
	 */
	public int rows;
	
	/** 子帧图片索引 */
	public byte[] frameIndex;
	/**
	 * Map height in pixels: grid rows times cell height.
	 */
	public int pixelHeight;
	/**
	 * Tile height in a map sprite; frameHeight holds the tile width there.
	 */
	public int cellHeight;
	/**
	 * Tile sheets, chosen per layer through layerTiles.
	 */
	private Sprite[] tiles;
	private Sprite[] layers;
	// 图层切片数组
	private int[] layerTiles;

	/**
	 * 描述图形四边边界的数组，分别为横坐标、纵坐标、横坐标右坐标和纵坐标下坐标
	 * 
	 * @return int[] 1x4数组
	 */
	public static int[] boundsOf(int left, int top, int right, int bottom) {
		return new int[] { left, top, right, bottom };
	}

	public final int prefixWidth(String s, int len) {
		return this.font.substringWidth(s, 0, len);
	}

	public final int prefixWidth(char[] s, int len) {
		// An empty array measures as 0 without asking the font.
		return (s.length != 0) ? this.font.charsWidth(s, 0, len) : 0;
	}

	public int cellAt(int col, int row) {
		// Cells are stored row by row, so with cols 10 the cell (3, 2) is byte 23. It is read
		// unsigned. Anything outside the grid reads as 0, which the map treats as empty.
		return ((col < 0) || (row < 0) || (col >= this.cols) || (row >= this.rows)) ? 0
				: this.frameIndex[(col + row * this.cols)] & 0xFF;
	}

	// 绘制层
	public void paintLayers(Graphics g, int destLeft, int destTop, int scrollX, int scrollY) {

		// 保存初始剪切区域
		int clipX = g.getClipX();
		// The caller's clip is saved so each region starts from it and is restored at the end.
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		// 循环不同剪切区域
		for (int z = 0; z < this.clipCount; ++z) {

			// 剪切画面
			// 初始化
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			// 重置Y位置
			g.clipRect(0, destTop, this.cols, this.frameWidth);
			// 剪切
			g.clipRect(0 + this.clipLeft[z], destTop + this.clipTop[z],
					this.clipRight[z] - this.clipLeft[z], this.clipBottom[z]
							- this.clipTop[z]);

			// 剪切区域内，绘制
			// 图层个数
			int layerCount = this.layers.length;
			// cx剪切区域坐标X
			int cx = g.getClipX();
			// cy剪切区域坐标Y
			int cy = g.getClipY();
			// cw剪切区域宽度
			int cw = g.getClipWidth();
			// ch剪切区域高度高度
			int ch = g.getClipHeight();
			// 外加Y值：剪切区域Y 加DY 减 重置Y位置
			int offsetY = scrollY + cy - destTop;
			// 外加X值：剪切区域X 加DX
			int offsetX = scrollX + cx;

			// 判断图层个数大于剪切区域
			if (layerCount > this.layers.length) {
				// 图层个数 转剪切区域
				layerCount = this.layers.length;
			}

			// 定义cellCol
			int cellCol;
			// 定义ox
			int ox;
			// 定义cellRow
			int cellRow;
			// 定义oy
			int oy;

			// Each region is first intersected with the view (cols wide, frameWidth tall, at
			// destTop), then with its own rectangle. A positive scroll picks the first visible
			// column and a negative start offset: with tile width 16 and offsetX 40, drawing
			// starts at column 2, 8 pixels left of the clip. A scroll of -10 starts at column 0,
			// shifted 10 pixels right.
			if (offsetX > 0) {
				cellCol = offsetX / this.frameHeight;
				ox = -offsetX % this.frameHeight;
			} else {
				cellCol = 0;
				ox = -offsetX;
			}

			// Rows follow the same rule, using the tile height.
			if (offsetY > 0) {
				cellRow = offsetY / this.cellHeight;
				oy = -offsetY % this.cellHeight;
			} else {
				cellRow = 0;
				oy = -offsetY;
			}

			// 定义剪切区域左边
			int left = ox + cx;
			// 定义剪切区域右边
			int right = cx + cw;
			// 定义剪切区域底边
			int bottom = cy + ch;

			// 遍历顶边到底边
			for (int dy = oy + cy; dy < bottom; dy += this.cellHeight) {

				// Each row restarts at the first visible column.
				int col = cellCol;

				// 遍历左坐标到右边
				for (int dx = left; dx < right; dx += this.frameHeight) {

					// 遍历循环图层
					for (int i = 0; i < layerCount; ++i) {

						// A null layer is skipped, so layers can be left out.
						if (this.layers[i] != null) {

							// 获得图块
							int tile = this.layers[i].cellAt(col, cellRow) - 1;

							// Cell value 0 means empty; value n draws piece n-1 of that layer's
							// tile sheet.
							if (tile >= 0) {

								// 绘制图块
								this.tiles[this.layerTiles[i]].drawPiece(g, dx,
										dy, tile, 0);
							}
						}
					}
					col++;
				}

				cellRow++;
			}
		}

		// 设置剪切区域
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/** 剪切区域的个数 */
	public int clipCount;
	/**
	 * Region rectangles in view coordinates, five slots each as set by the map constructor.
	 */
	public int[] clipLeft;
	public int[] clipRight;
	public int[] clipTop;
	public int[] clipBottom;

	//向切图数组添加剪切区域
	public void addClip(int left, int top, int right, int bottom) {

		// Rectangles fully outside the view are dropped, and the rest are clamped to it. With a
		// 128x100 view, (-5, 10, 200, 50) is stored as (0, 10, 128, 50).
		if (this.clipCount < this.clipLeft.length) {

			// 判断精灵长度
			if ((right >= 0) && (left <= this.cols) && (bottom >= 0)
					&& (top <= this.frameWidth)) {
				// 判断精灵宽度
				if (left < 0) {
					left = 0;
				}
				// 判断精灵宽度
				if (top < 0) {
					top = 0;
				}
				// 判断精灵长度
				if (right > this.cols) {
					right = this.cols;
				}
				// 判断精灵长度
				if (bottom > this.frameWidth) {
					bottom = this.frameWidth;
				}

				this.clipLeft[this.clipCount] = left;
				this.clipTop[this.clipCount] = top;
				this.clipRight[this.clipCount] = right;
				this.clipBottom[this.clipCount] = bottom;
				this.clipCount += 1;
			}
		} else {
			// Once all five slots are used, slot 0 is reset to the whole view and clipCount stays
			// the same.
			this.clipLeft[0] = 0;
			this.clipTop[0] = 0;
			this.clipRight[0] = this.cols;
			this.clipBottom[0] = this.frameWidth;
		}
	}
	
	//游戏画布背景图重绘切图方法
	public void drawPiece(Graphics g, int destX, int destY, int index,
			int colour) {

		// The clip is narrowed to the piece and restored before returning, so pieces never draw
		// past their rectangle.
		int gcx = g.getClipX();
		int gcy = g.getClipY();
		int gcw = g.getClipWidth();
		int gch = g.getClipHeight();
		int x = destX + this.pieceX[index];
		int y = destY + this.pieceY[index];
		int w = this.pieceWidth[index];
		int h = this.pieceHeight[index];

		// Pieces with no width or height draw nothing.
		if ((w < 1) || (h < 1)) {
			return;
		}
		// 画布切图
		g.clipRect(x, y, w, h);

		// origin代表子帧矩形的左上角坐标与顶点坐标起始点（通常为背景矩形起始坐标）的偏移量。
		int ox = x - this.originX[index];
		// The frame image is shifted so its origin point lands on the piece rectangle. With destX
		// 100, pieceX 2 and originX 34, the clip starts at 102 and the image at 68, so image
		// column 34 appears at 102.
		int oy = y - this.originY[index];

		// 潜在空指针
		try {
			// 获得切图图片的索引
			int frame = this.frameIndex[index];
			// 绘制切图
			g.drawImage(this.frames[frame], ox, oy, Graphics.TOP | Graphics.LEFT);
		} catch (RuntimeException re) {

		}

		// This restore also runs when a RuntimeException from the lookup or draw was caught above.
		g.setClip(gcx, gcy, gcw, gch);
	}

	/**
	 * Set only by the size constructor; the text methods need it.
	 */
	private Font font;
	
	//渲染字符数组方法
	public final void drawChars(Graphics g, char[] str, int offset, int len,
			int x, int y, int anchor) {

		// Nothing is drawn, and font and colour stay untouched, for empty lengths.
		if (len <= 0) {
			return;
		}

		// 保存当前字体和颜色
		Font cf = g.getFont();
		int cc = g.getColor();
		// 设置字体
		g.setFont(this.font);
		// Text is always drawn in black; the previous font and colour are restored afterwards.
		g.setColor(0);

		g.drawChars(str, offset, len, x, y, anchor);

		// 恢复字体和颜色
		g.setFont(cf);
		g.setColor(cc);
	}

	public final void drawString(Graphics g, String str, int x, int y,
			int anchor) {

		// 缓冲区不足时重新分配
		if ((buffer != null) && (buffer.length >= str.length()))
			;
		else {
			// The static buffer is shared by all sprites and only grows, so it is reused across
			// calls.
			buffer = new char[str.length()];
		}

		str.getChars(0, str.length(), buffer, 0);

		drawChars(g, buffer, 0, str.length(), x, y, anchor);
	}

	//获取图块的边界区域
	public int[] cellBounds(int col, int row, int layer) {

		// 判断精灵长度
		if ((col < 0) || (row < 0) || (col >= this.rows)
				|| (row >= this.pixelHeight)) {
			// Returns empty bounds when the cell is out of range, its layer is null, or the cell
			// is empty. Otherwise it returns the piece rectangle in map pixels: with tile width
			// 16, col 3 and pieceX 2, the left edge is 50.
			return emptyBounds();
		}
		// 计算图块像素坐标
		int x = col * this.frameHeight;
		int y = row * this.cellHeight;

		if (this.layers[layer] == null) {
			return emptyBounds();
		}

		// 图块层面
		int tile = this.layers[layer].cellAt(col, row) - 1;

		if (tile < 0) {
			return emptyBounds();
		}

		// 当前切图
		Sprite tileSet = this.tiles[this.layerTiles[layer]];
		// The piece offset moves the rectangle from the cell corner to the drawn part of the tile.
		x += tileSet.pieceX[tile];
		y += tileSet.pieceY[tile];

		// 返回 x,y,x,y维数组
		return boundsOf(x, y, x + tileSet.pieceWidth[tile], y
				+ tileSet.pieceHeight[tile]);
	}
	
	/**
	 *  构造函数：图层纵坐标
	 * 
	 * @param tiles
	 *            游戏层
	 * @param layers
	 *            切片数组
	 * @param layerTiles
	 *            图层切片
	 * @param viewHeight
	 *            渲染纵坐标
	 */
	public Sprite(Sprite[] tiles, Sprite[] layers, int[] layerTiles,
			int viewHeight) {

		// Builds a tile map: tile size comes from the first tile sheet, and map size comes from
		// the first layer's grid times the tile size.
		this.clipLeft = new int[5];
		this.clipRight = new int[5];
		this.clipTop = new int[5];
		this.clipBottom = new int[5];

		// 图块宽度
		this.frameHeight = tiles[0].frameWidth;
		// 图块高度
		this.cellHeight = tiles[0].frameHeight;

		// A 40x30 grid of 16x16 tiles gives 640 by 480 pixels.
		this.rows = (layers[0].cols * this.frameHeight);
		this.pixelHeight = (layers[0].rows * this.cellHeight);
		this.cols = 128;

		this.frameWidth = viewHeight;
		this.tiles = tiles;
		this.layers = layers;
		this.layerTiles = layerTiles;
		// The whole view becomes region 0, so the map draws before any other region is added.
		this.addClip(0, 0, 128, viewHeight);
	}

	//返回字体高度
	public final int getFontHeight() {
		// Valid only on a sprite built by the size constructor.
		return this.font.getHeight();
	}

	// 构造函数：单一图片
	public Sprite(Image image) {
		this(image, 1, 1);
	}

	//构造函数：字体
	public Sprite(int size) {
		// Uses a small plain proportional font.
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public static int readShort(InputStream stream) throws IOException {

		// Reads an unsigned 16-bit little-endian value: bytes 0x34 then 0x12 give 0x1234. A
		// missing byte throws EOFException.
		int ch1 = stream.read();
		int ch2 = stream.read();

		if ((ch1 != -1) && (ch2 != -1))
			;
		else {
			throw new EOFException();
		}

		return ch1 | ch2 << 8;
	}

	public Sprite(DataInputStream inStream) throws IOException {

		// 横坐标
		this.cols = readShort(inStream);
		// 纵坐标
		this.rows = readShort(inStream);
		// 跳过切图数量
		readShort(inStream);

		// The grid is one byte per cell, row by row, read back unsigned by cellAt.
		this.frameIndex = new byte[this.cols * this.rows];
		// readFully throws if the stream ends before cols*rows bytes.
		inStream.readFully(this.frameIndex);
	}

	/**
	 * 载入游戏精灵切图文件
	 * @param name 指定切图文件名
	 * @return sprite 游戏精灵
	 * @throws IOException
	 */
	public static Sprite load(String name) throws IOException {

		// Tries name_00.png, name_01.png and so on, with i/10 and i%10 forming two digits (i=3
		// gives "_03"), until loading returns null.
		Stack iFrames = new Stack();
		int i = 0;
		do {
			//收集数组
			iFrames.push(GameCanvas.loadImage(name + "_" + (i / 10) + i % 10 + ".png"));
			i++;
		}while (iFrames.peek() != null);
		
		// Drops the null that ended the loop.
		iFrames.pop();
		
		//判断图片帧长度等于0
		if (iFrames.size() == 0) {
			// With no numbered frames, a single name.png is used if present.
			Image iFrame = GameCanvas.loadImage(name + ".png");
			if (iFrame != null) {
				iFrames.push(iFrame);
			}
		}

		Image[] iFrameArray = new Image[iFrames.size()];
		iFrames.copyInto(iFrameArray);

		InputStream offStream = GameCanvas.openStream(name + ".off");
		Sprite sprite;
		try {
			sprite = new Sprite(iFrameArray, offStream);
		} finally {
			// The stream is closed even when parsing throws.
			offStream.close();
		}

		return sprite;
	}

	//构造方法：字帧数组
	private Sprite(Image[] iFrames, InputStream offStream) throws IOException {

		// Reads the piece count and frame size, then six values per piece, then an optional frame
		// index per piece.
		this.frames = iFrames;

		this.cols = readShort(offStream);
		this.frameWidth = readShort(offStream);
		this.frameHeight = readShort(offStream);

		this.pieceX = new short[this.cols];
		this.pieceY = new short[this.cols];
		this.originX = new short[this.cols];
		this.originY = new short[this.cols];

		this.pieceWidth = new short[this.cols];
		this.pieceHeight = new short[this.cols];

		this.frameIndex = new byte[this.cols];

		for (int i = 0; i < this.cols; ++i) {
			// 切片信息
			this.pieceX[i] = ((short) readShort(offStream));
			// Casting to short turns values above 32767 negative, so 65535 becomes -1.
			this.pieceY[i] = ((short) readShort(offStream));
			this.originX[i] = ((short) readShort(offStream));
			this.originY[i] = ((short) readShort(offStream));

			this.pieceWidth[i] = ((short) readShort(offStream));
			this.pieceHeight[i] = ((short) readShort(offStream));

			this.frameIndex[i] = 0;
		}
		// 判断字帧索引
		try {

			for (int i = 0; i < this.cols; ++i) {
				// If the stream ends early, the remaining indices stay 0, i.e. the first frame.
				this.frameIndex[i] = ((byte) readShort(offStream));
			}
		} catch (EOFException eofe) {
		}
	}

	//构造函数；单个图片对象的切片方法
	private Sprite(Image image, int xTiles, int yTiles) {

		// Makes a single piece covering the whole image, with origin 0,0 and frame 0.
		int tileWidth = image.getWidth();
		int tileHeight = image.getHeight();
		this.frames = new Image[] { image };

		this.cols = 1;
		this.frameWidth = tileWidth;
		this.frameHeight = tileHeight;

		this.pieceX = new short[this.cols];
		this.pieceY = new short[this.cols];
		this.originX = new short[this.cols];
		this.originY = new short[this.cols];

		this.pieceWidth = new short[this.cols];
		this.pieceHeight = new short[this.cols];

		this.frameIndex = new byte[this.cols];

		int piece = 0;

		// The steps equal the image size, so each loop runs once and fills only piece 0.
		for (int y = 0; y < image.getHeight(); y += tileHeight) {

			for (int x = 0; x < image.getWidth(); x += tileWidth) {

				this.pieceX[piece] = 0;
				this.pieceY[piece] = 0;
				this.originX[piece] = ((short) x);
				this.originY[piece] = ((short) y);

				this.pieceWidth[piece] = ((short) tileWidth);
				this.pieceHeight[piece] = ((short) tileHeight);
				this.frameIndex[piece] = 0;

				piece++;
			}
		}
	}

}
