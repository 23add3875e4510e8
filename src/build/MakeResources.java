import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the game's resource files (/o0, /s0, /s1, /g0, /m0 and the sounds /<id>.snd) into the
 * folder given as the only argument. The layout is the one Game and Actor read (see RESOURCES.md
 * beside the project). The art is a blank placeholder: every frame is one plain palette colour,
 * a colour for each role; every sound is a short silent WAV.
 * Run by the build before packaging: java src/build/MakeResources.java target/classes
 */
public class MakeResources {

    // ---- palette: one colour per role (RGB) ----
    static final int[] COLOURS = {
        0x000000, // 0 unused
        0x90A890, // 1 free cell
        0xD8C040, // 2 jump reachable
        0xF0E890, // 3 copy reachable
        0xF08020, // 4 jump target under the cursor
        0xF8D000, // 5 copy target under the cursor
        0xE02020, // 6 first side's piece
        0x2040E0, // 7 second side's piece
        0xFFFFFF, // 8 cursor on a free cell
        0x203040, // 9 background tile
        0xF040F0, // 10 cursor in own turn
        0x808080, // 11 cursor in the other's turn
        0x801010, // 12 first side's capture, frame 1
        0xF0A0A0, // 13 first side's capture, frame 2
        0x101080, // 14 second side's capture, frame 1
        0xA0A0F0, // 15 second side's capture, frame 2
        0xF06040, // 16 first side thinking
        0x40E0E0, // 17 second side thinking
        0x602020, // 18 first side's indicator, idle
        0xFF4040, // 19 first side's indicator, its turn
        0x202060, // 20 second side's indicator, idle
        0x4080FF, // 21 second side's indicator, its turn
        0xC04040, // 22 first side's idle animation, frame 0
        0xFF8080, // 23 first side's idle animation, frame 1
        0x4040C0, // 24 second side's idle animation, frame 0
        0x80C0FF, // 25 second side's idle animation, frame 1
        0x000080, 0x008000, 0x008080, 0x800000, 0x800080, // 26..35 digits 0..9
        0x808000, 0xC0C0C0, 0x00FF00, 0xFFFF00, 0x00FFFF,
        0x506070, // 36 menu item
        0xF0F0A0, // 37 menu item selected
        0x30A030, // 38 toggle on
        0x80FF80, // 39 toggle on, selected
        0xA03030, // 40 toggle off
        0xFF8080, // 41 toggle off, selected
        0x40C040, // 42 won
        0xC04040, // 43 lost
        0xC0C040, // 44 drawn
        0x3060C0, // 45 splash
    };

    // ---- picture ids ----
    static final int ITEM = 10, ITEM_SEL = 11, ON = 12, ON_SEL = 13, OFF = 14, OFF_SEL = 15;
    static final int WON = 20, LOST = 21, DRAWN = 22, SPLASH = 100;
    static final int CELLS = 30, BACKGROUND = 31, HEAD_A = 40, HEAD_B = 41, THINK_A = 42, THINK_B = 43;
    static final int INDICATOR_A = 44, INDICATOR_B = 45, IDLE_A = 46, IDLE_B = 47, DIGITS = 48;
    static final int[] MENU_PICTURES = {ITEM, ITEM_SEL, ON, ON_SEL, OFF, OFF_SEL, WON, LOST, DRAWN};
    static final int[] LEVEL0_PICTURES = {CELLS, BACKGROUND, HEAD_A, HEAD_B, THINK_A, THINK_B,
        INDICATOR_A, INDICATOR_B, IDLE_A, IDLE_B, DIGITS};

    // ---- board: 13 x 4 hex cells, wider than the screen; each side in two opposite corners ----
    static final int BOARD_W = 13, BOARD_H = 4;
    static final int[] BOARD = {
        6, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 7,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        7, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 6,
    };

    // ---- frame strings (/o entry 1) and the ranges into them ----
    static final byte[] FRAMES = {0, 3, 4, 2, 1, 0, 1};
    static final int[] HEAD_RANGES = {0, 0, 1, 3, 3, 3, 4, 4}; // cursor, capture, slide, other's cursor
    static final int[] ONE_FRAME = {0, 0};
    static final int[] INDICATOR_RANGES = {0, 0, 4, 4};          // idle, its turn
    static final int[] IDLE_RANGES = {5, 6};

    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        out.mkdirs();
        // keys: type << 8 | number, with each key's picture, parameters and ranges
        List<Integer> keys = new ArrayList<>();
        List<int[]> params = new ArrayList<>(), ranges = new ArrayList<>();
        for (int i = 0; i < 6; i++) key(keys, params, ranges, i, new int[]{i < 3 ? THINK_A : THINK_B}, ONE_FRAME);
        key(keys, params, ranges, 0x100, new int[]{HEAD_A, 100, 0x000, 0x001, 0x002}, HEAD_RANGES);
        key(keys, params, ranges, 0x101, new int[]{HEAD_B, 100, 0x003, 0x004, 0x005}, HEAD_RANGES);
        key(keys, params, ranges, 0x200, new int[]{INDICATOR_A, 100}, INDICATOR_RANGES);
        key(keys, params, ranges, 0x201, new int[]{INDICATOR_B, 100}, INDICATOR_RANGES);
        key(keys, params, ranges, 0x300, new int[]{IDLE_A, 150, 1}, IDLE_RANGES);
        key(keys, params, ranges, 0x301, new int[]{IDLE_B, 150, 1}, IDLE_RANGES);
        key(keys, params, ranges, 0x400, new int[]{DIGITS}, new int[0]);
        key(keys, params, ranges, 0x401, new int[]{DIGITS}, new int[0]);

        Part o = new Part();
        DataOutputStream d = o.entry(0);                         // levels
        d.writeShort(keys.size());
        d.writeShort(1);
        shorts(d, LEVEL0_PICTURES);
        o.entry(1).write(FRAMES);
        d = o.entry(2);                                          // animation ranges
        for (int[] r : ranges) shorts(d, r);
        d = o.entry(3);                                          // keys, then their parameters
        int offset = 0;
        for (int i = 0; i < keys.size(); i++) {
            d.writeShort(keys.get(i));
            d.writeShort(offset);
            offset += params.get(i).length * 2;
        }
        for (int[] p : params) for (int v : p) d.writeShort(v);
        level0(o.entry(256));
        o.write(new File(out, "o0"));

        Part s0 = new Part();
        menus(s0.entry(0));
        d = s0.entry(1);                                         // palettes
        d.write(1);
        d.write(COLOURS.length - 1);
        for (int i = COLOURS.length; --i >= 0; ) {
            int c = COLOURS[i];
            d.writeShort((c >> 8 & 0xF800) | (c >> 5 & 0x07E0) | (c >> 3 & 0x001F));
        }
        picture(s0.entry(ITEM), 2, 100, 14, frame(100, 14, 36));
        picture(s0.entry(ITEM_SEL), 2, 100, 14, frame(100, 14, 37));
        picture(s0.entry(ON), 0, 100, 14, frame(100, 14, 38));
        picture(s0.entry(ON_SEL), 0, 100, 14, frame(100, 14, 39));
        picture(s0.entry(OFF), 0, 100, 14, frame(100, 14, 40));
        picture(s0.entry(OFF_SEL), 0, 100, 14, frame(100, 14, 41));
        picture(s0.entry(WON), 2, 120, 30, frame(120, 30, 42));
        picture(s0.entry(LOST), 2, 120, 30, frame(120, 30, 43));
        picture(s0.entry(DRAWN), 2, 120, 30, frame(120, 30, 44));
        s0.write(new File(out, "s0"));
        Part s1 = new Part();
        picture(s1.entry(SPLASH), 0, 120, 60, frame(120, 60, 45));
        s1.write(new File(out, "s1"));

        Part g = new Part();
        int[][] cells = new int[8][];                            // cell value v draws frame v - 1
        for (int v = 1; v <= 8; v++) cells[v - 1] = frame(14, 16, v);
        picture(g.entry(CELLS), 0, 15, 18, cells);
        picture(g.entry(BACKGROUND), 0, 16, 16, frame(16, 16, 9));
        picture(g.entry(HEAD_A), 0, 15, 18, head(6, 12, 13));
        picture(g.entry(HEAD_B), 0, 15, 18, head(7, 14, 15));
        picture(g.entry(THINK_A), 0, 8, 8, frame(6, 6, 16));
        picture(g.entry(THINK_B), 0, 8, 8, frame(6, 6, 17));
        picture(g.entry(INDICATOR_A), 0, 24, 16, frame(24, 16, 18), frame(24, 16, 19));
        picture(g.entry(INDICATOR_B), 0, 24, 16, frame(24, 16, 20), frame(24, 16, 21));
        picture(g.entry(IDLE_A), 0, 15, 18, frame(8, 8, 22, 3, 4), frame(8, 8, 23, 3, 4));
        picture(g.entry(IDLE_B), 0, 15, 18, frame(8, 8, 24, 3, 4), frame(8, 8, 25, 3, 4));
        int[][] digits = new int[10][];
        for (int n = 0; n < 10; n++) digits[n] = frame(7, 12, 26 + n);
        picture(g.entry(DIGITS), 0, 8, 12, digits);
        g.write(new File(out, "g0"));

        Part m = new Part();
        d = m.entry(0);                                          // sounds: id, type 2 (audio/x-wav), loop count
        int[][] sounds = {{1, -1}, {2, 1}, {3, 1}, {4, 1}, {5, 1}}; // menu music, capture, lost, move, won
        d.writeShort(sounds.length);
        for (int[] s : sounds) {
            d.writeShort(s[0]);
            d.write(2);
            d.write(s[1]);
            silentWav(new File(out, s[0] + ".snd"));
        }
        m.write(new File(out, "m0"));
    }

    static void key(List<Integer> keys, List<int[]> params, List<int[]> ranges, int key, int[] p, int[] r) {
        keys.add(key);
        params.add(p);
        ranges.add(r);
    }

    static void shorts(DataOutputStream d, int[] values) throws IOException {
        d.writeShort(values.length);
        for (int v : values) d.writeShort(v);
    }

    // ---- level 0: layers 3 (scratch), 2 (background), 1 (start), 0 (in play), then the actors ----
    static void level0(DataOutputStream d) throws IOException {
        d.writeShort(4);
        layer(d, CELLS, BOARD_W, BOARD_H, new int[BOARD.length]);
        int[] background = new int[11 * 13];
        Arrays.fill(background, 1);
        layer(d, BACKGROUND, 11, 13, background);
        layer(d, CELLS, BOARD_W, BOARD_H, BOARD);
        layer(d, CELLS, BOARD_W, BOARD_H, BOARD);
        // actor index ranges of types 4, 3, 2, 1, 0: first, count
        int[] ranges = {12, 2, 10, 2, 8, 2, 6, 2, 0, 6};
        for (int v : ranges) d.writeShort(v);
        // actors by index: key, x, y (the thinking pictures sit above their side's indicator at 0, 0)
        int[][] actors = {
            {0x000, 2, -10}, {0x001, 9, -10}, {0x002, 16, -10},
            {0x003, 2, -10}, {0x004, 9, -10}, {0x005, 16, -10},
            {0x100, 0, 0}, {0x101, 0, 0}, {0x200, 0, 0}, {0x201, 0, 0},
            {0x300, 0, 0}, {0x301, 0, 0}, {0x400, 0, 0}, {0x401, 0, 0},
        };
        d.writeShort(actors.length);
        for (int i = actors.length; --i >= 0; ) for (int v : actors[i]) d.writeShort(v);
    }

    // A layer: picture, size, two unused shorts, cell count, then run-length cells
    static void layer(DataOutputStream d, int picture, int w, int h, int[] cells) throws IOException {
        d.writeShort(picture);
        d.writeShort(w);
        d.writeShort(h);
        d.writeShort(0);
        d.writeShort(0);
        d.writeShort(cells.length);
        int i = 0;
        while (i < cells.length) {
            int run = 0;
            while (i + run < cells.length && cells[i + run] == 0 && run < 127) run++;
            if (run >= 2) {
                d.write(run);
                i += run;
                continue;
            }
            int n = 1;                                           // literals until the next run of empties
            while (i + n < cells.length && n < 130 && !(cells[i + n] == 0 && i + n + 1 < cells.length && cells[i + n + 1] == 0)) n++;
            d.write(2 - n);
            for (int k = 0; k < n; k++) d.write(cells[i + k]);
            i += n;
        }
    }

    // ---- menus (/s entry 0) ----
    static final int SELECTABLE = 4, TOGGLE = 5, PICTURE = 2, BOX = 6;

    static void menus(DataOutputStream d) throws IOException {
        List<Page> pages = new ArrayList<>();
        Page p;
        p = new Page(0, false, -1, -1, 0x102030);                // main: play, options, exit
        p.item(60, 70, 11, 3).item(60, 90, 11, 1).item(60, 110, 13, 0);
        pages.add(p);
        p = new Page(1, true, 0, -1, 0x103020);                  // options: sound, look-ahead
        p.toggle(60, 80, 17, 1).toggle(60, 100, 10, 0);
        pages.add(p);
        p = new Page(3, false, 0, -1, 0x302010);                 // mode: two players, phone first, phone second, phone both
        p.item(60, 60, 14, 0).item(60, 80, 14, 1).item(60, 100, 14, 2).item(60, 120, 14, 3);
        pages.add(p);
        p = new Page(6, false, 0, -1, 0x201030);                 // level
        p.item(60, 90, 12, 0);
        pages.add(p);
        p = new Page(100, false, -1, -1, 0x303030);              // pause: resume, restart, main menu, exit
        p.item(60, 60, 16, 0).item(60, 80, 14, 0).item(60, 100, 15, 0).item(60, 120, 13, 0);
        pages.add(p);
        int[] results = {WON, LOST, DRAWN};
        for (int r = 0; r < 3; r++) {
            p = new Page(101 + r, false, -1, -1, -1);
            p.picture(28, 80, results[r]);
            pages.add(p);
        }
        d.writeShort(1);                                         // splash pictures
        shorts(d, MENU_PICTURES);
        d.writeShort(pages.size());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (Page page : pages) {
            byte[] b = page.bytes();
            d.writeShort(page.id);
            d.writeShort(bytes.size());
            d.writeShort(b.length);
            bytes.write(b);
        }
        d.writeShort(bytes.size());
        bytes.writeTo(d);
    }

    static class Page {
        final int id, left, right;
        final boolean saved;
        final List<Command> commands = new ArrayList<>();
        int items;

        Page(int id, boolean saved, int left, int right, int background) throws IOException {
            this.id = id;
            this.saved = saved;
            this.left = left;
            this.right = right;
            if (background != -1) {
                Command c = command(BOX, 0, 0);
                c.d.writeShort(176);
                c.d.writeShort(204);
                c.d.write(0);
                c.d.writeInt(background);
                c.d.writeInt(0xFFFFFF);
            }
        }

        Command command(int cmd, int x, int y) throws IOException {
            Command c = new Command(cmd, x, y);
            commands.add(c);
            return c;
        }

        // an item's command: selected (the first item starts selected), kind, value; its pictures follow
        Command item(int cmd, int x, int y, int kind, int value) throws IOException {
            Command c = command(cmd, x, y);
            c.d.write(items++ == 0 ? 1 : 0);
            c.d.write(kind);
            c.d.write(value);
            return c;
        }

        Page item(int x, int y, int kind, int value) throws IOException {
            Command c = item(SELECTABLE, x, y, kind, value);
            c.d.writeShort(ITEM);
            c.d.writeShort(ITEM_SEL);
            return this;
        }

        Page toggle(int x, int y, int kind, int on) throws IOException {
            Command c = item(TOGGLE, x, y, kind, 0);
            c.d.write(on);
            c.d.writeShort(ON);
            c.d.writeShort(ON_SEL);
            c.d.writeShort(OFF);
            c.d.writeShort(OFF_SEL);
            return this;
        }

        Page picture(int x, int y, int picture) throws IOException {
            command(PICTURE, x, y).d.writeShort(picture);
            return this;
        }

        byte[] bytes() throws IOException {
            int header = 11 + 4 * items;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeShort(header - 2);
            d.write(saved ? 1 : 0);
            d.writeShort(left);
            d.writeShort(right);
            d.writeShort(items);
            d.writeShort(commands.size());
            int offset = header, item = 0;
            for (Command c : commands) {
                if (c.cmd == SELECTABLE || c.cmd == TOGGLE) {
                    d.writeShort(item++);
                    d.writeShort(offset);
                }
                offset += c.b.size();
            }
            for (Command c : commands) c.b.writeTo(d);
            return b.toByteArray();
        }
    }

    static class Command {
        final int cmd;
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(b);

        Command(int cmd, int x, int y) throws IOException {
            this.cmd = cmd;
            d.writeShort(cmd);
            d.writeShort(x);
            d.writeShort(y);
        }
    }

    // ---- pictures: a frame is {w, h, offX, offY, colour} ----
    static int[] frame(int w, int h, int colour) {
        return frame(w, h, colour, 0, 0);
    }

    static int[] frame(int w, int h, int colour, int offX, int offY) {
        return new int[]{w, h, offX, offY, colour};
    }

    // a side's head: cursor in own turn, cursor in the other's turn, its piece, two capture frames
    static int[][] head(int piece, int capture1, int capture2) {
        return new int[][]{frame(6, 6, 10, 4, 5), frame(6, 6, 11, 4, 5), frame(14, 16, piece),
            frame(14, 16, capture1), frame(14, 16, capture2)};
    }

    // flags bit 1: stay loaded when the next list does not name the picture
    static void picture(DataOutputStream d, int flags, int width, int height, int[]... frames) throws IOException {
        d.write(0);
        d.write(flags);
        d.write(0);
        d.writeShort(width);
        d.writeShort(height);
        d.writeShort(frames.length);
        for (int n = frames.length; --n >= 0; ) {                // last frame first
            d.writeShort(frames[n][1]);
            d.writeShort(frames[n][0]);
            d.writeShort(frames[n][2]);
            d.writeShort(frames[n][3]);
        }
        d.write(new byte[(frames.length + 7) / 8]);              // no frame has a transparent colour
        for (int[] f : frames) for (int i = f[0] * f[1]; --i >= 0; ) d.write(f[4]);
    }

    static void silentWav(File f) throws IOException {
        int samples = 4000;                                      // 0.5 s, 8 kHz, 8 bit, mono
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(f))) {
            d.writeBytes("RIFF");
            d.writeInt(Integer.reverseBytes(36 + samples));
            d.writeBytes("WAVEfmt ");
            d.writeInt(Integer.reverseBytes(16));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeInt(Integer.reverseBytes(8000));
            d.writeInt(Integer.reverseBytes(8000));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeShort(Short.reverseBytes((short) 8));
            d.writeBytes("data");
            d.writeInt(Integer.reverseBytes(samples));
            for (int i = 0; i < samples; i++) d.write(0x80);
        }
    }

    // ---- a part: int count, {int id, int length, int offset} each, then the bodies in table order ----
    static class Part {
        final List<Integer> ids = new ArrayList<>();
        final List<ByteArrayOutputStream> bodies = new ArrayList<>();

        DataOutputStream entry(int id) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ids.add(id);
            bodies.add(b);
            return new DataOutputStream(b);
        }

        void write(File f) throws IOException {
            try (DataOutputStream d = new DataOutputStream(new FileOutputStream(f))) {
                d.writeInt(ids.size());
                int offset = 4 + 12 * ids.size();
                for (int i = 0; i < ids.size(); i++) {
                    d.writeInt(ids.get(i));
                    d.writeInt(bodies.get(i).size());
                    d.writeInt(offset);
                    offset += bodies.get(i).size();
                }
                for (ByteArrayOutputStream b : bodies) b.writeTo(d);
            }
        }
    }
}
