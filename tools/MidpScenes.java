import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the MIDP 2.0 program's story resources into src/main/resources: the scene sprites
 * (/sceneN.uspac) with their placeholder pictures, the cursor sprite (/cursor.uspac,
 * /cursoranim.png), the location thumbnails (/locationN.png) and the sounds the story loads
 * (/chapter1.mid, /combineitems.mid, silent). Sprite files are in the format
 * SpriteFont.loadSprite reads (big-endian, as DataOutputStream writes them). Run from the
 * repository root: java tools/MidpScenes.java
 */
public class MidpScenes {

    static final String DIR = "src/main/resources";

    /**
     * Per scene, the pictures of its image list in the order of SpriteFont's pack map; a scene
     * whose list names no background picture gets a filled rectangle for it.
     */
    static final String[][] SCENES = {
        {"/scene1bkg.png", "/scene1Obj1.png", "/scene1Obj2.png", "/scene1Obj3.png"},
        {"/scene2bkg.png", "/scene2obj1.png", "/scene2obj2.png"},
        {"/scene3bkg.png", "/scene3obj5.png", "/scene3Obj1.png", "/scene3Obj2.png", "/scene3obj6.png"},
        {"/scene4bkg.png", "/scene4obj1.png", "/scene4obj2.png"},
        {"/scene5bkg.png", "/scene5Ob1.png", "/scene5Obj2.png", "/scene5Obj3.png", "/scene5obj4.png"},
        {"/scene6bkg.png", "/scene6obj1.png", "/scene6obj2.png"},
        {"/scene7bkg.png", "/scene7Obj1.png", "/scene7Obj2.png", "/scene7Obj3.png", "/scene7Obj4.png"},
        {"/scene8bkg.png", "/scene8obj1.png", "/scene8obj2.png"},
        {"/scene9Obj3.png", "/scene9Obj1.png", "/scene9Obj2.png"},
    };

    /** Size of a scene picture; larger than the screen, so the scene scrolls. */
    static final int SCENE_W = 360;
    static final int SCENE_H = 360;

    /** Items per scene, each a square of this size, five to a row. */
    static final int ITEMS = 10;
    static final int ITEM = 48;

    static final int[] COLOURS = {0xc06040, 0x4080c0, 0xc0c040, 0x40c080, 0xa040c0, 0xc04080};

    public static void main(String[] args) throws IOException {
        for (int s = 0; s < SCENES.length; s++) {
            scene(s + 1, SCENES[s]);
        }
        cursor();
        for (int i = 0; i < 8; i++) {
            picture("/location" + i + ".png", 80, 60, 0x808080 + 0x101010 * i);
        }
        silence("/chapter1.mid");
        silence("/combineitems.mid");
    }

    /** A standard MIDI file of one track that holds only its end. */
    static void silence(String name) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(DIR + name)));
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(4);
        out.writeInt(0x00ff2f00);
        out.close();
    }

    /** A blank placeholder: one flat colour. */
    static void picture(String name, int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ImageIO.write(image, "png", new File(DIR + name));
    }

    /**
     * Sprite writer. Number widths (the format word): region index s16, region x/y u16, region
     * size u16, frame index s16, frame x/y s16, frame size u16, part count u16, part x/y s16.
     */
    static final int FORMAT = 3 | 1 << 2 | 1 << 4 | 3 << 6 | 3 << 8 | 1 << 10 | 1 << 12 | 3 << 14;

    /**
     * Writes a sprite: regions {file, x, y, w, h} (file 253 with the colour in x), frames {x, y,
     * w, h, then parts as region, dx, dy}, sequences {frame, duration, ...}.
     */
    static void sprite(String name, int[][] regions, int[][] frames, int[][] sequences) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int parts = 0;
        for (int f = 0; f < frames.length; f++) {
            parts += (frames[f].length - 4) / 3;
        }
        int elements = 0;
        for (int q = 0; q < sequences.length; q++) {
            elements += sequences[q].length / 2;
        }
        out.writeShort(8 * frames.length + 2 * sequences.length + 5 * regions.length + 4 * parts + 3 * elements);
        out.writeShort(FORMAT);
        out.writeShort(regions.length);
        out.writeShort(frames.length);
        out.writeShort(sequences.length);
        for (int r = 0; r < regions.length; r++) {
            out.writeByte(regions[r][0]);
            if (regions[r][0] < 240) {
                out.writeShort(regions[r][1]);
                out.writeShort(regions[r][2]);
            } else {
                out.writeInt(regions[r][1]);
            }
            out.writeShort(regions[r][3]);
            out.writeShort(regions[r][4]);
        }
        for (int f = 0; f < frames.length; f++) {
            int[] frame = frames[f];
            out.writeShort((frame.length - 4) / 3);
            out.writeShort(frame[0]);
            out.writeShort(frame[1]);
            out.writeShort(frame[2]);
            out.writeShort(frame[3]);
            out.writeShort(-1);
            // no name: the canvas names an item by its place in the scene
            out.writeShort(-1);
            for (int p = 4; p < frame.length; p += 3) {
                out.writeShort(frame[p]);
                out.writeShort(frame[p + 1]);
                out.writeShort(frame[p + 2]);
                out.writeByte(0);
            }
        }
        for (int q = 0; q < sequences.length; q++) {
            out.writeShort(sequences[q].length / 2);
            for (int e = 0; e < sequences[q].length; e += 2) {
                out.writeShort(sequences[q][e]);
                out.writeShort(sequences[q][e + 1]);
                out.writeByte(0);
            }
        }
        out.close();
        FileOutputStream file = new FileOutputStream(new File(DIR + name));
        bytes.writeTo(file);
        file.close();
    }

    /**
     * Scene n: frame 0 is the scene's one layer, the background picture and the items, which
     * the canvas finds as parts that link to frames (-2 - frame); frames 1.. are the items, each a
     * square cut from one of the item pictures in turn. No sequences.
     */
    static void scene(int n, String[] images) throws IOException {
        boolean background = images[0].indexOf("bkg") >= 0;
        int first = background ? 1 : 0;
        int pictures = images.length - first;
        int[] count = new int[pictures];
        int[][] regions = new int[1 + ITEMS][];
        if (background) {
            regions[0] = new int[] {0, 0, 0, SCENE_W, SCENE_H};
            picture(images[0], SCENE_W, SCENE_H, 0xe0d0b0 - 0x080808 * n);
        } else {
            regions[0] = new int[] {253, 0xe0d0b0 - 0x080808 * n, 0, SCENE_W, SCENE_H};
        }
        int[][] frames = new int[1 + ITEMS][];
        int[] layer = new int[4 + 3 + 3 * ITEMS];
        layer[2] = SCENE_W;
        layer[3] = SCENE_H;
        for (int i = 0; i < ITEMS; i++) {
            int p = i % pictures;
            regions[1 + i] = new int[] {first + p, count[p] * ITEM, 0, ITEM, ITEM};
            count[p]++;
            frames[1 + i] = new int[] {0, 0, ITEM, ITEM, 1 + i, 0, 0};
            layer[7 + 3 * i] = -2 - (1 + i);
            layer[8 + 3 * i] = 16 + 70 * (i % 5);
            layer[9 + 3 * i] = 60 + 180 * (i / 5);
        }
        frames[0] = layer;
        for (int p = 0; p < pictures; p++) {
            picture(images[first + p], count[p] * ITEM, ITEM, COLOURS[p % COLOURS.length]);
        }
        sprite("/scene" + n + ".uspac", regions, frames, new int[0][]);
    }

    /**
     * The cursor: frames 0-2 a square centred on the point (0 at rest, 1 and 2 when fire is
     * pressed), frames 3-8 the dots of the hint trail. Sequence 0 holds frame 0, sequence 1 plays
     * frames 1 and 2 once.
     */
    static void cursor() throws IOException {
        picture("/cursoranim.png", 24, 12, 0xff2020);
        int[][] regions = {
            {0, 0, 0, 12, 12},
            {0, 12, 0, 12, 12},
            {0, 0, 0, 6, 6},
        };
        int[][] frames = new int[9][];
        frames[0] = new int[] {-6, -6, 12, 12, 0, -6, -6};
        frames[1] = new int[] {-6, -6, 12, 12, 1, -6, -6};
        frames[2] = new int[] {-6, -6, 12, 12, 0, -6, -6};
        for (int f = 3; f < 9; f++) {
            frames[f] = new int[] {-3, -3, 6, 6, 2, -3, -3};
        }
        int[][] sequences = {
            {0, 0},
            {1, 100, 2, 100},
        };
        sprite("/cursor.uspac", regions, frames, sequences);
    }
}
