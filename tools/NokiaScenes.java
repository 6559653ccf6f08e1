import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the scenes of the Nokia program's (com.ixtatec.media) rounds into src/main/resources, in
 * the formats its readers take. Run from the repository root: java tools/NokiaScenes.java
 * - /NAME_NN.png: blank pictures, one flat colour each (frame 0 the ground, then item colours);
 * - /NAME.off: little-endian u16 count, cell width, cell height, then per piece x, y, origin x,
 *   origin y, width, height, then per piece its frame (Sprite.load);
 * - /NAME.scn: int (unused), int sprite count, UTF sprite names, int layer count, int sprite per
 *   layer, then a grid per layer (loadLevel); a grid is u16 cols, u16 rows, u16 (unused), then a
 *   byte per cell, 0 empty, else piece + 1 (Sprite(DataInputStream));
 * - /NAMEitems.map: one grid, a row per item, its column 0 the item's tile (piece + 1);
 * - /NAME.sdf: int (unused), int mask size (one byte per layer), int spot count, then per spot a
 *   column byte, a row byte and the mask: the piece + 1 drawn on each layer there, or 0;
 * - /NAME_XX.utf8: short count, then the item names (writeUTF), one per .map row;
 * - /hintarrowleft.png, /hintarrowright.png, /stars.png, /actionbt.png, /bonusclock.png.
 */
public class NokiaScenes {

    static final String OUT = "src/main/resources";

    // cells of 16x16 pixels: a scene of 12x10 cells is larger than the 128-pixel view, so it scrolls
    static final int CELL = 16, COLS = 12, ROWS = 10, ITEMS = 14;
    // frame 0 the ground, frames 1-4 the items, frame 5 the spots
    static final int[] ITEM_COLOURS = {0xc03030, 0x3050c0, 0x30a040, 0xc0a020, 0x802080};

    public static void main(String[] args) throws IOException {
        scene("bridal", 0xf4e4ec, 8, new String[] {"Item", "Teil"});
        scene("flowershop", 0xe4f0e0, 10, new String[] {"Item", "Teil"});
        png("/hintarrowleft.png", 12, 8, 0xe00000);
        png("/hintarrowright.png", 12, 8, 0xe00000);
        // four star frames of one cell each, side by side
        png("/stars.png", 4 * CELL, CELL, 0xffd000);
        png("/actionbt.png", 12, 12, 0x00a000);
        png("/bonusclock.png", 10, 10, 0x404040);
    }

    static void scene(String name, int ground, int spots, String[] word) throws IOException {
        png("/" + name + "_00.png", CELL, CELL, ground);
        for (int i = 0; i < ITEM_COLOURS.length; i++) {
            png("/" + name + "_0" + (i + 1) + ".png", CELL, CELL, ITEM_COLOURS[i]);
        }
        // piece 0 the ground cell, pieces 1..ITEMS the items, piece ITEMS + 1 the spot mark
        int pieces = ITEMS + 2;
        DataOutputStream off = open("/" + name + ".off");
        le(off, pieces); le(off, CELL); le(off, CELL);
        for (int p = 0; p < pieces; p++) {
            int inset = p == 0 ? 0 : 3;
            le(off, inset); le(off, inset); le(off, inset); le(off, inset);
            le(off, CELL - 2 * inset); le(off, CELL - 2 * inset);
        }
        for (int p = 0; p < pieces; p++) {
            le(off, p == 0 ? 0 : p == pieces - 1 ? 5 : 1 + (p - 1) % 4);
        }
        off.close();

        byte[] groundLayer = new byte[COLS * ROWS];
        byte[] itemLayer = new byte[COLS * ROWS];
        for (int i = 0; i < groundLayer.length; i++) {
            groundLayer[i] = 1;
        }
        // item k (tile k + 2) on its own cell, spread over the scene
        for (int k = 0; k < ITEMS; k++) {
            itemLayer[itemCell(k)] = (byte) (k + 2);
        }
        DataOutputStream scn = open("/" + name + ".scn");
        scn.writeInt(0);
        scn.writeInt(1);
        scn.writeUTF(name);
        scn.writeInt(2);
        scn.writeInt(0);
        scn.writeInt(0);
        grid(scn, COLS, ROWS, groundLayer);
        grid(scn, COLS, ROWS, itemLayer);
        scn.close();

        byte[] tiles = new byte[ITEMS];
        for (int k = 0; k < ITEMS; k++) {
            tiles[k] = (byte) (k + 2);
        }
        DataOutputStream map = open("/" + name + "items.map");
        grid(map, 1, ITEMS, tiles);
        map.close();

        // spots on free cells of the top rows: a mark on the item layer
        DataOutputStream sdf = open("/" + name + ".sdf");
        sdf.writeInt(0);
        sdf.writeInt(2);
        sdf.writeInt(spots);
        int cell = 0;
        for (int s = 0; s < spots; s++) {
            while (itemLayer[cell] != 0) {
                cell++;
            }
            sdf.writeByte(cell % COLS);
            sdf.writeByte(cell / COLS);
            sdf.writeByte(0);
            sdf.writeByte(pieces);
            cell += 3;
        }
        sdf.close();

        String[] langs = {"en", "de"};
        for (int l = 0; l < langs.length; l++) {
            DataOutputStream names = open("/" + name + "_" + langs[l] + ".utf8");
            names.writeShort(ITEMS);
            for (int k = 0; k < ITEMS; k++) {
                names.writeUTF(word[l] + " " + (k + 1));
            }
            names.close();
        }
    }

    static int itemCell(int k) {
        return (k * 5 + 1) % COLS + COLS * ((k * 7 + 2) % ROWS);
    }

    static void grid(DataOutputStream out, int cols, int rows, byte[] cells) throws IOException {
        le(out, cols); le(out, rows); le(out, 0);
        out.write(cells);
    }

    static void le(DataOutputStream out, int v) throws IOException {
        out.writeByte(v & 0xff);
        out.writeByte(v >> 8 & 0xff);
    }

    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(OUT + name)));
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(image, "png", new File(OUT + name));
    }
}
