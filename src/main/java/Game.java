/*
 * Runs the whole MIDlet. At startup it reads packed resource files, each a table of contents
 * followed by entry bodies, into static arrays. It turns palette-indexed sprite data into PNG
 * images built in memory, drives a menu from mutable script bytes in jumpVar, loads level tile
 * maps and draws square or hex layers, and plays sounds. Everything is shared through static
 * fields: dis feeds the stream readers, bb and biPos feed the buffer readers, and pBuffer and pos
 * hold image assembly. curScr selects what updateState and drawScreen do each frame. Files must be
 * registered with loadResource before openResource can use them.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet implements PlayerListener {
    /**
     * Set by the constructor; playSound registers it as the player listener and handleInp calls
     * destroyApp through it.
     */
    public static Game app;
    public static GameScreen canvas;
    /**
     * One short array per level, read from entry 0 of "/o"; updateState passes gameData[level] to
     * reloadResources as the resource ids that level needs.
     */
    public static short[][] gameData;
    public static byte[] sprites;
    public static short[][] spriteLoc;
    /**
     * Parallel to keyValues and read in pairs from entry 3 of "/o"; findKey scans this array for a
     * key.
     */
    public static short[] keyIds;
    public static short[] keyValues;
    /**
     * The bytes of entry 3 that follow the smgs key/value pairs.
     */
    public static byte[] startScript;
    /**
     * The stream that readStreamInt, readStreamShort, readShorts and readBytes read from; each
     * openResource or loadResource call reassigns it.
     */
    public static InputStream dis;
    public static boolean firstRun = true;
    /**
     * Buffer read by readInt, readShort and readByte, with biPos as the cursor they advance;
     * callers re-seat both with prepInBuffer before reading a different place.
     */
    public static byte[] bb;
    public static int biPos;
    /**
     * Target of writeByte, with boPos as its cursor and writeCount counting bytes written since
     * the last prepOutBuffer.
     */
    public static byte[] outBytes;
    public static int boPos;
    public static short writeCount;
    /**
     * Underlying stream of the numbered file currently open for group curGpRes; it is reused while
     * requests stay within that file.
     */
    public static InputStream iss;
    /**
     * Index of the entry just past the one last returned, so the stream is taken to sit at the
     * start offset of entry callPos.
     */
    public static int callPos;
    /**
     * Number appended to the group name to form the file name; "/s" with gpCount 1 opens "/s1".
     */
    public static int gpCount;
    /**
     * Entry ids and the length/offset pairs of the open file, copied from pResFn and pResLen.
     */
    public static short[] resFn;
    public static int[] resOffsets;
    /**
     * Empty until the first openResource, so the first call always takes the file-opening branch.
     */
    public static String curGpRes = "";
    public static int pResCount;
    /**
     * Registered file names, filled in order by loadResource; startup registers "/o0", "/s0",
     * "/s1", "/g0" and "/m0", which uses all five slots.
     */
    public static String[] pRes = new String[5]; // preloaded resources
    public static short[][] pResFn = new short[5][];
    public static int[][] pResLen = new int[5][];
    public static byte[][] pRead = new byte[5][]; // resource data kept in memory
    /**
     * Resource id held by each of 100 sprite slots: -1 means free, and -2 marks a slot for
     * clearing inside reloadResources.
     */
    public static short[] resCounts;
    /**
     * Flags byte from each sprite header: bit 0 adds mirrored frames, and bit 1 keeps the slot
     * loaded across reloadResources.
     */
    public static byte[] resFlags;
    public static Image[][] resSprites;
    public static short[] resWidth;
    public static short[] resHeight;
    /**
     * Per-frame offsets that drawSlot and the layer drawers add to the draw position.
     */
    public static short[][] sprOffX;
    public static short[][] sprOffY;
    public static int[] crcTable = new int[256];
    /**
     * Scratch buffer in which each PNG is assembled; loadSprites grows it as needed and
     * prepBuffers shrinks it back.
     */
    public static byte[] pBuffer;
    /**
     * Frame sizes as width/height pairs, frame n at indexes 2n and 2n+1.
     */
    public static short[] widths;
    public static int pos;
    public static int sprW;
    public static int sprH;
    /**
     * Raw pixel bytes of the current frame: each row is sprW pixels plus one leading zero byte.
     */
    public static int chunkDatLen;
    /**
     * Offset in pBuffer where the per-frame pixel chunk begins; every byte before it is shared by
     * all frames of a resource.
     */
    public static int sdatPos;
    /**
     * One bit per frame, selecting which of two constant variants loadSprites writes for that
     * frame.
     */
    public static byte[] bitmask;
    /**
     * Palettes produced by findPal; each holds RGB triples followed by a four-byte CRC.
     */
    public static byte[][] palData;
    /**
     * 48-bit state of random.
     */
    public static long seed;
    /**
     * Scroll offset added to every tile position by drawTileLayer and drawHexLayer.
     */
    public static int scX;
    public static int scY;
    /**
     * Per-layer cell bytes, where 0 is empty and any other value is a frame index plus one.
     */
    public static byte[][] tileMaps;
    /**
     * Per-layer values: [0] and [1] pixel width and height, [2] and [3] cell size, [4] columns,
     * [5] rows, [6] sprite slot, and [7] and [8] copied from the map header.
     */
    public static short[][] bgInfos;
    /**
     * Loading percentage, raised in steps while resources load and reset to 0 at the start of a
     * level load.
     */
    public static int progress;
    public static final int loadingWidth;
    public static final int loadingHeight;
    public static Graphics gc;
    /**
     * Splash page on screen, -1 before the first one.
     */
    public static int splashIndex;
    public static long splashTime;
    /**
     * totScr is the number of splash pages; nxtScr is the state that state 5 moves to once it has
     * freed the maps.
     */
    public static int totScr;
    public static int nxtScr;
    public static long lastRepaint;
    /**
     * Current state: 1 splash, 2 and 8 menu, 3 game, 4 level load, 5 map cleanup, 6 menu reload, 7
     * startup loading.
     */
    public static int curScr;
    /**
     * Resource ids of the menu graphics, reloaded whenever the menu is entered.
     */
    public static short[] scrLoc;
    /**
     * Triples of menu position id, block offset in jumpVar, and block length.
     */
    public static short[] jumpLoc;
    /**
     * Menu script, which also holds mutable selection and toggle bytes; saveScript stores the
     * flagged blocks and loadScript restores them.
     */
    public static byte[] jumpVar;
    /**
     * Pairs of item id and item offset for the current menu page; 30 shorts hold 15 items.
     */
    public static short[] sPtr;
    /**
     * Menu cursor state: psPos is the current position id, ptPs and pPs are positions reached by
     * the back keys, sDiff is the item count, pick is the draw command count, startPos is the page
     * offset in jumpVar, sPos is the selected item, pPos is its type, and fsPos is its offset.
     */
    public static int psPos;
    public static int ptPs;
    public static int pPs;
    public static int sDiff;
    public static int pick;
    public static int startPos;
    public static int sPos;
    public static int pPos;
    public static int fsPos;
    public static int tileSpacing;
    public static int cursorX;
    public static int cursorY;
    public static int boundsX;
    public static int boundsY;
    public static int boundsW;
    public static int boundsH;
    /**
     * Position, item and action remembered by handleInp before it sends command 1 to the actors.
     */
    public static int savedTrack;
    public static int saved;
    public static int savedAction;
    public static boolean soundEnabled;
    public static Player[] players;
    public static int curSound;
    /**
     * Pairs of sound id and loop count; the index of a pair divided by two is the index into
     * players.
     */
    public static byte[] playVars;
    /**
     * Last four key codes, the write index into them, and the time the current group began, all
     * used by recordKeyPress.
     */
    public static int[] kph;
    public static int kphPtr;
    public static long ltPr;
    public static boolean debug;
    public static String version;
    public static Font font;
    public static int sw;

    static {
        // Fills the table for the standard reflected CRC-32 (polynomial 0xEDB88320) that crc32
        // uses one byte at a time.
        for (int i = 0; i < 256; i++) {int fld = i; for (int j = 0; j < 8; j++) {if ((fld & 1) != 0) fld = fld >>> 1 ^ 0xEDB88320; else fld >>>= 1;} crcTable[i] = fld;}
        // Seeds from the clock, masked to the 48 bits that random keeps.
        seed = (System.currentTimeMillis() ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL;
        // Measured once so drawScreen can center the word "loading" without measuring each frame.
        loadingWidth = Font.getDefaultFont().stringWidth("loading");
        loadingHeight = Font.getDefaultFont().getHeight();
        splashIndex = -1;
        sPtr = new short[30];
        psPos = 0;
        ptPs = 0;
        pPs = 0;
        sDiff = -1;
        pick = -1;
        startPos = -1;
        sPos = -1;
        pPos = -1;
        fsPos = -1;
        soundEnabled = true;
        curSound = -1;
        // Filler codes equal to none of the codes recordKeyPress compares against, so an empty
        // slot can never complete the sequence.
        kph = new int[]{655356, 655356, 655356, 655356};
        version = "G(0.8.9), GP(0.6.8)";
        font = Font.getDefaultFont();
        sw = font.stringWidth(version);
    }

    /**
     * Linear scan; the key must be present, otherwise the scan runs past the end and throws an
     * index exception.
     */
    public static int findKey(short key) {
        int i = 0;
        while (keyIds[i] != key) ++i;
        return i;
    }

    public Game() {
        try {
            version = "G: 0.9.2; GP: 0.6.9";
            Game.app = this;
            splashIndex = -1;
            // Shows the canvas in state 7 so that its loop repaints "loading" while startApp reads
            // the resources.
            canvas = new GameScreen();
            Display.getDisplay(app).setCurrent(canvas);
            curScr = 7;
            canvas.startLoop();
        } catch (Throwable t) {}
    }

    public void startApp() {
        // The firstRun guard keeps a resume after pauseApp from loading everything a second time.
        if (firstRun) {
            try {
                // Tables of contents must be registered before any openResource call, which finds
                // files only through pRes.
                for (int i = 0; i < 1; i++) loadResource("/o" + i, false);
                for (int i = 0; i < 2; i++) loadResource("/s" + i, false);
                for (int i = 0; i < 1; i++) loadResource("/g" + i, false);
                loadSounds();
                progress = 10;
                dis = openResource("/o", 0);
                // smgs sizes spriteLoc, keyIds and keyValues.
                short smgs = readStreamShort();
                // Entry 0 of "/o" holds an array count, then each array as a length followed by
                // its shorts.
                gameData = new short[readStreamShort()][];
                for (int i = 0; i < gameData.length; i++) {
                    gameData[i] = new short[readStreamShort()];
                    readShorts(gameData[i], gameData[i].length);
                }
                int ii;
                // findOffset returns the entry's length, so an empty entry 1 leaves sprites null.
                if ((ii = findOffset("/o0", (short) 1)) > 0) {
                    sprites = new byte[ii];
                    dis = openResource("/o", 1);
                    readBytes(sprites, 0, sprites.length);
                }
                progress = 20;
                if ((ii = findOffset("/o0", (short) 2)) > 0) {
                    spriteLoc = new short[smgs][];
                    dis = openResource("/o", 2);
                    for (int i = 0; i < smgs; i++) {
                        short l;
                        // A zero or negative count leaves that spriteLoc slot null.
                        if ((l = readStreamShort()) > 0) {
                            spriteLoc[i] = new short[l];
                            readShorts(spriteLoc[i], l);
                        }
                    }
                }
                keyIds = new short[smgs];
                keyValues = new short[smgs];
                // Entry 3 holds smgs pairs of 4 bytes, followed by startScript filling the rest of
                // the entry.
                startScript = new byte[findOffset("/o0", (short) 3) - smgs * 4];
                dis = openResource("/o", 3);
                for (int i = 0; i < smgs; i++) {
                    keyIds [i] = readStreamShort();
                    keyValues [i] = readStreamShort();
                }
                readBytes(startScript, 0, startScript.length);
                dis = null;
                progress = 30;
                // Twenty actors are created up front; a level's actorCount must not exceed this.
                Actor.actors = new Actor[20];
                for (int i = 0; i < Actor.actors.length; i++) {
                    Actor.actors[i] = new Actor();
                }
                // Small placeholder buffers must exist before loadSprites compares lengths against
                // them.
                prepBuffers();
                prepResources();
                dis = openResource("/s", 0);
                // Entry 0 of "/s": splash page count, then scrLoc, jumpLoc and jumpVar, each
                // prefixed by its length.
                totScr = (byte) readStreamShort();
                scrLoc = new short[readStreamShort()];
                readShorts(scrLoc, scrLoc.length);
                jumpLoc = new short[readStreamShort() * 3];
                readShorts(jumpLoc, jumpLoc.length);
                jumpVar = new byte[readStreamShort()];
                readBytes(jumpVar, 0, jumpVar.length);
                // Must follow reading jumpVar, because it copies saved blocks over it.
                loadScript();
                try {
                    // Reads the saved toggle of menu position 1 action 0; if that lookup throws,
                    // sound stays enabled.
                    soundEnabled = checkFlag(1, 0);
                } catch (Exception e) {}
                progress = 100;
                // Palettes must exist before reloadResources builds any sprite.
                findPal();
                reloadResources(scrLoc, "/s");
                dis = null;
                progress = 100;
                dis = null;
                firstRun = false;
                // Shows the splash pages next.
                curScr = 1;
            } catch (Throwable t) {}
        }
    }

    public void pauseApp() {}

    public void destroyApp(boolean arg0) {
        try {
            // Saves the menu toggles before shutdown; errors are swallowed so notifyDestroyed
            // still runs.
            saveScript();
            stopSound(1);
            GameScreen.stopLoop();
            canvas = null;
        } catch (Throwable t) {}
        notifyDestroyed();
        app = null;
        System.gc();
    }

    /**
     * A pos of -1 keeps the current cursor, so reading continues where it stopped.
     */
    public static void prepInBuffer(byte[] in, int pos) {
        bb = in;
        if (pos != -1) biPos = pos;
    }

    public static void skipBytes(int l) {
        biPos += l;
    }

    /**
     * Big-endian, like readShort; each read advances biPos past the bytes it consumed.
     */
    public static int readInt() {
        return (0xFF & bb[biPos++]) << 24 | (0xFF & bb[biPos++]) << 16 |
                (0xFF & bb[biPos++]) << 8 | 0xFF & bb[biPos++];
    }

    public static short readShort() {
        return (short) ((0xFF & bb[biPos++]) << 8 | 0xFF & bb[biPos++]);
    }

    public static byte readByte() {
        return bb[biPos++];
    }

    /**
     * A pos of -1 keeps boPos; writeCount always restarts at zero.
     */
    public static void prepOutBuffer(byte[] out, int pos) {
        outBytes = out;
        if (pos != -1) boPos = pos;
        writeCount = 0;
    }

    public static void writeByte(int b) {
        outBytes[boPos++] = (byte) b;
        ++writeCount;
    }

    /**
     * Big-endian; past the end every read gives -1, so the result is -1.
     */
    public static int readStreamInt() throws Exception {
        return dis.read() << 24 | dis.read() << 16 | dis.read() << 8 | dis.read();
    }

    /**
     * Past the end this yields -1 as well.
     */
    public static short readStreamShort() throws Exception {
        return (short) (dis.read() << 8 | dis.read());
    }

    public static void readShorts(short[] shrts, int l) throws Exception {
        for (int i = 0; i < l; i++) shrts[i] = readStreamShort();
    }

    public static void readBytes(byte[] bytes, int pos, int count) throws Exception {
        // Loops because read may return fewer bytes than asked; it stops early at end of stream.
        for (int n; count > 0 && (n = dis.read(bytes, pos, count)) > 0; count -= n) pos += n;
    }

    // Reads a resource file's table of contents; with keep set the whole body is kept in memory.
    public static short[] loadResource(String name, boolean keep) throws Exception {
        // The table of contents is a four-byte entry count, then per entry a four-byte id (kept as
        // a short), a length and an offset; dis is left at the first body byte.
        dis = "S".getClass().getResourceAsStream(name);
        short[] fn = new short[readStreamInt()];
        int[] len = new int[fn.length * 2];
        for (int i = 0; i < fn.length; i++) {
            fn[i] = (short) readStreamInt();
            len[i * 2] = readStreamInt();
            len[1 + i * 2] = readStreamInt();
        }
        if (keep) {
            // Body size runs from the first offset to the end of the last entry: with offsets 40
            // and 100 and a final length of 20, it is 100 + 20 - 40 = 80 bytes.
            readBytes(pRead[pResCount] = new byte[len[len.length - 1] + len[len.length - 2] - len[1]], 0, pRead[pResCount].length);
            // Rebases every offset (odd index) by the header size of 4 bytes plus 12 per entry, so
            // offsets index pRead directly; three entries give a 40-byte header.
            for (int i = 4 + fn.length * 12, l = len.length + 1; -1 < (l -= 2); ) {len[l] -= i;}
        }
        // There is no capacity check, so a sixth registration would throw.
        pRes[pResCount] = name;
        pResFn[pResCount] = fn;
        pResLen[pResCount++] = len;
        return fn;
    }

    /**
     * Returns a stream positioned at entry fn of a group of numbered files. It reuses iss when the
     * entry is in the file already open, and otherwise moves on to the next numbered file. Entries
     * must be requested in ascending order and each read to its end, because the stream only skips
     * forward from the start of entry callPos.
     */
    public static InputStream openResource(String filename, int fn) throws Exception {
        if (filename.equals(curGpRes)) {
            for (int i = resFn.length; -1 < --i; ) {
                if (fn == resFn[i]) {
                    // Skips from the start of entry callPos to the start of entry i; when i equals
                    // callPos the stream is already there.
                    if (callPos != i) iss.skip(resOffsets[1 + i * 2] - resOffsets[1 + callPos * 2]);
                    callPos = i + 1;
                    return iss;
                }
            }
            // The entry is not in this file, so the next numbered file of the group is tried.
            ++gpCount;
            iss.close();
            iss = null;
        } else {
            // A different group always starts again at its file 0.
            gpCount = 0;
            curGpRes = filename;
        }
        String cur = filename + gpCount;
        int i = pResCount;
        // Finds the registration for the file name; if it is not registered, i ends at -1 and the
        // next line throws.
        while (-1 < --i) {
            if (cur.equals(pRes[i])) break;
        }
        resFn = pResFn[i];
        resOffsets = pResLen[i];
        callPos = 0;
        if (pRead[i] != null) {
            iss = new ByteArrayInputStream(pRead[i]);
        } else {
            // A kept file is read from memory, whose body begins at the first entry; otherwise the
            // file is reopened and skipped past its header to the first offset.
            iss = "S".getClass().getResourceAsStream(cur);
            iss.skip(resOffsets[1]);
        }
        // The recursive call now finds fn in the new table, or advances to the following file
        // again.
        return openResource(curGpRes, fn);
    }

    /**
     * Returns the length field of entry fn in the named file; an unknown file or entry makes the
     * index negative, and the access throws.
     */
    public static int findOffset(String filename, short fn) {
        int j = pResCount;
        while (-1 < --j && !filename.equals(pRes[j]));
        int k = pResFn[j].length;
        while (-1 < --k && fn != pResFn[j][k]);
        return pResLen[j][k * 2];
    }

    /**
     * Returns the highest slot holding the id, or -1 if there is none; findSloc(-1) therefore
     * finds a free slot.
     */
    public static short findSloc(short slot) {
        int i = resCounts.length;
        while (-1 < --i && slot != resCounts[i]);
        return (short) i;
    }

    public static void prepResources() {
        resCounts = new short[100];
        resFlags = new byte[100];
        resWidth = new short[100];
        resHeight = new short[100];
        sprOffX = new short[100][];
        resSprites = new Image[100][];
        sprOffY = new short[100][];
        int i = 100;
        while (-1 < --i) resCounts[i] = -1;
    }

    /**
     * Makes the loaded sprites match a new id list in three phases: mark slots no longer needed,
     * clear them, then load the missing ids. A frame is rendered between phases so the progress
     * value shows.
     */
    public static void reloadResources(short[] resources, String file) throws Exception {
        progress += 10;
        GameScreen.renderFrame();
        short[] fn1 = resCounts;
        // Swaps in the wanted list so findSloc searches it, then swaps the slot table back after
        // marking.
        resCounts = resources;
        // A loaded id missing from the new list is marked -2 unless flag bit 1 asks to keep it;
        // free slots are marked too and simply become -1 again.
        for (int i = fn1.length; -1 < --i; ) if (findSloc(fn1[i]) < 0 && (resFlags[i] & 2) == 0) fn1[i] = -2;
        resCounts = fn1;
        for (int i = 100; -1 < --i; ) {if (resCounts[i] == -2) clearResource((short) i);}
        System.gc();
        progress += 10;
        GameScreen.renderFrame();
        for (int i = 0; i < resources.length; ) {
            // An id already loaded, including a repeat within the list, is skipped.
            if (findSloc(resources[i]) < 0) {
                short slot;
                // Takes the highest free slot; when all 100 are used, findSloc returns -1 and the
                // store throws.
                loadSprites(resCounts[slot = findSloc((short) -1)] = resources[i++], slot, file);
                continue;
            }
            ++i;
        }
        // Releases the scratch buffers that loading grew.
        prepBuffers();
        progress += 10;
        GameScreen.renderFrame();
    }

    public static void drawSlot(int slot, int num, int x, int y) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        gc.drawImage(resSprites[slot][num], x + sprOffX[slot][num], y + sprOffY[slot][num], 20);
    }

    public static void clearResource(int i) {
        resCounts[i] = -1;
        sprOffY[i] = sprOffX[i] = null;
        resSprites[i] = null;
    }

    /**
     * Sprite entry layout: one skipped byte, flags, palette index, full width and height, frame
     * count, per-frame height, width and offsets, a bitmask, then pixel rows. The parts shared by
     * every frame are written into pBuffer once, and each frame only patches its own fields before
     * becoming an Image.
     */
    public static void loadSprites(short resource, short sloc, String file) throws Exception {
        dis = openResource(file, resource);
        int sz = 0;
        dis.read();
        int flags = dis.read();
        resFlags[sloc] = (byte) flags;
        // The palette index refers to palData, so findPal must already have run.
        byte[] pal = palData[dis.read()];
        short width = resWidth[sloc] = readStreamShort();
        resHeight[sloc] = readStreamShort();
        int len = widths.length;
        short count = readStreamShort();
        int i = count;
        int k;
        // widths grows only when too small for count pairs; otherwise it is reused.
        if (len < (k = count << 1)) widths = new short[k];
        // bit 0 of the flags adds a horizontally mirrored copy of every sprite
        boolean mirrored = (flags & 1) != 0;
        // With mirroring, frames count to 2*count-1 hold the flipped copies.
        int total = mirrored ? count << 1 : count;
        short[] offX, offY;
        sprOffX[sloc] = offX = new short[total];
        sprOffY[sloc] = offY = new short[total];
        Image[] f = resSprites[sloc] = new Image[total];
        // The stream lists frames from last to first, each with height before width; sz tracks the
        // largest h * (w + 1), the biggest raw row block.
        while (--i >= 0) {
            int temp;
            short h = widths[--k] = readStreamShort();
            if (sz < (temp = h * (1 + (widths[--k] = readStreamShort())))) sz = temp;
            offX[i] = readStreamShort();
            offY[i] = readStreamShort();
        }
        // One bit per frame, rounded up: 9 frames need 2 bytes.
        int maskLen = count >> 3;
        if ((count & 7) != 0) maskLen++;
        if (bitmask.length < maskLen)
            bitmask = new byte[maskLen];
        readBytes(bitmask, 0, maskLen);
        // Room for the fixed header and trailer bytes, the palette with its CRC, and the largest
        // pixel block.
        if ((len = sz + (89 + pal.length)) > pBuffer.length)
            pBuffer = new byte[len];
        pos = 0;
        // Writes the fixed leading bytes once; buildSprite later overwrites only offsets 16 to 32
        // with each frame's size and CRC.
        setData(-1991225785);
        setData(218765834);
        setData(13);
        setData(1229472850);
        pos += 8;
        setData(134414336);
        pBuffer[pos++] = 0;
        pos = 33;
        // The chunk length leaves out the palette's last four bytes, which are the CRC that
        // findPal appended and that are copied along with it.
        setData(pal.length - 4);
        setData(1347179589);
        System.arraycopy(pal, 0, pBuffer, pos, pal.length);
        pos += pal.length;
        setData(1);
        setData(1951551059);
        // sLenPos is the last byte of the four-byte chunk name just written; each frame overwrites
        // that byte and the chunk's CRC with one of two constant variants picked by its bitmask
        // bit.
        int sLenPos = pos - 1;
        pBuffer[pos++] = 0;
        pos += 4;
        sdatPos = pos;
        int idx = 0;
        for (int n = 0; n < count; n++) {
            // Pixel data begins at sdatPos for every frame, so each frame overwrites the previous
            // one after its Image is created.
            pos = sLenPos + 2;
            if ((bitmask[n >> 3] & 1 << (n & 7)) == 0) {
                pBuffer[sLenPos] = 84;
                setData(262622881);
            } else {
                pBuffer[sLenPos] = 83;
                setData(1088870502);
            }
            // widths was filled from the back, so idx counting up meets frame 0 first.
            sprW = widths[idx++];
            sprH = widths[idx++];
            f[n] = buildSprite();
            if (mirrored) {
                int m = count + n;
                // Places the flipped frame at the same distance from the right edge: width 40,
                // offset 5 and image width 10 give 40 - 5 - 10 = 25.
                offX[m] = (short) (width - offX[n] - (f[m] = buildXSSprite()).getWidth());
                offY[m] = offY[n];
            }
        }
    }

    // Builds a PNG image in pBuffer from the current palette and raw pixel rows of the stream.
    public static Image buildSprite() throws Exception {
        // Writes the frame's width and height at 16 and 24, skips 5 unchanged bytes, and writes
        // the CRC of bytes 12 to 28.
        pos = 16;
        setData(sprW);
        setData(sprH);
        pos += 5;
        setData(crc32(-1, pBuffer, 12, 17));
        pos = sdatPos;
        // Chunk length is the raw rows plus 11: 2 leading bytes, 5 block bytes and 4 checksum
        // bytes. A 10x4 frame gives 44 + 11 = 55.
        setData((chunkDatLen = (sprW + 1) * sprH) + 11);
        setData(1229209940);
        pBuffer[pos++] = 120;
        pBuffer[pos++] = -38;
        pBuffer[pos++] = 1;
        // The raw length is stored low byte first, then each byte's complement, since -(b + 1)
        // equals ~b.
        pBuffer[pos++] = (byte) chunkDatLen;
        pBuffer[pos++] = (byte) (chunkDatLen >> 8);
        // The left index is evaluated first, so pos has already advanced when pos - 3 is read and
        // points at the length byte written two steps earlier.
        pBuffer[pos++] = (byte) -(pBuffer[pos - 3] + 1);
        pBuffer[pos++] = (byte) -(pBuffer[pos - 3] + 1);
        // Each row gets a zero byte, then sprW palette indexes straight from the stream.
        for (int i = sprH; -1 < --i; ) {
            pBuffer[pos++] = 0;
            readBytes(pBuffer, pos, sprW);
            pos += sprW;
        }
        // The Adler checksum covers only the raw rows, which start 15 bytes into the chunk; the
        // CRC covers the chunk name and all data, hence the extra 15 bytes.
        setData(adler32(pBuffer, sdatPos + 15, chunkDatLen));
        setData(crc32(-1, pBuffer, sdatPos + 4, chunkDatLen + 15));
        // Fixed closing bytes that follow every frame.
        setData(0);
        setData(1229278788);
        setData(-1371381630);
        return Image.createImage(pBuffer, 0, pos);
    }

    // Mirrors the pixel rows of the last built sprite in place and rebuilds the image.
    public static Image buildXSSprite() {
        // Swaps half the pixels of each row; for sprW 5 it swaps 0 with 4 and 1 with 3 and leaves
        // the middle pixel.
        int half = sprW >> 1;
        int w = sprW + 1;
        int oneRow = w - half;
        // pos is 20 bytes past the end of the raw rows (both checksums plus 12 closing bytes), so
        // this lands on the first pixel after row 0's zero byte.
        int row = pos - chunkDatLen - 19;
        for (int j = 0; j < sprH; j++) {
            int k1 = row + w - 2, j1 = half;
            while (-1 < --j1) {
                byte temp = pBuffer[row];
                pBuffer[row++] = pBuffer[k1];
                pBuffer[k1--] = temp;
            }
            // After half swaps, row is half past the row's first pixel; adding w - half reaches
            // the next row's first pixel.
            row += oneRow;
        }
        // Steps back to the Adler position, rewrites both checksums, and returns a length that
        // includes the 12 unchanged closing bytes.
        pos -= 20;
        setData(adler32(pBuffer, sdatPos + 15, chunkDatLen));
        setData(crc32(-1, pBuffer, sdatPos + 4, chunkDatLen + 15));
        return Image.createImage(pBuffer, 0, pos + 12);
    }

    // Loads the RGB565 palettes and converts them to 8-bit RGB with a trailing CRC.
    public static void findPal() throws Exception {
        // Entry 1 of "/s": a palette count, then per palette a color count minus one and 16-bit
        // colors.
        dis = openResource("/s", 1);
        int count;
        palData = new byte[count = dis.read()][];
        for (int i = 0; i < count; i++) {
            int n = dis.read() + 1;
            int l2;
            byte[] b;
            palData[i] = b = new byte[(l2 = n * 3) + 4];
            // Fills from the back, so the first color read becomes the last RGB triple.
            while (-1 < --n) {
                short c = readStreamShort();
                int v;
                // Widens each field to 8 bits by repeating its top bits, so 31 maps to 248 + 7 =
                // 255 and 63 to 252 + 3 = 255.
                b[--l2] = (byte) (((v = c & 31) << 3) + (v >> 2));
                b[--l2] = (byte) (((v = c >> 5 & 63) << 2) + (v >> 4));
                b[--l2] = (byte) (((v = c >> 11 & 31) << 3) + (v >> 2));
            }
            l2 = b.length - 4;
            // Starts from a fixed seed instead of the -1 used elsewhere, and stores the result
            // big-endian in the four spare bytes.
            int k1 = crc32(-1269336406, b, 0, l2);
            b[l2++] = (byte) (k1 >>> 24 & 255);
            b[l2++] = (byte) (k1 >>> 16 & 255);
            b[l2++] = (byte) (k1 >>> 8 & 255);
            b[l2] = (byte) (k1 & 255);
        }
    }

    /**
     * The caller passes the running state (-1 for a fresh checksum); the complemented state is
     * returned.
     */
    public static int crc32(int i, byte[] pData, int offset, int length) {
        while (-1 < --length) i = crcTable[(i ^ pData[offset++]) & 0xFF] ^ i >>> 8;
        return ~i;
    }

    public static int adler32(byte[] b, int pos, int len) {
        int s1 = 1, s2 = 0;
        // Taking the modulus each step keeps both sums below 65521, so neither can overflow.
        while (-1 < --len) {
            s1 = (s1 + (b[pos++] & 0xFF)) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        return (s2 << 16) + s1;
    }

    /**
     * Writes big-endian at pos and advances it by 4.
     */
    public final static void setData(int data) {
        pBuffer[pos++] = (byte) (data >>> 24 & 255);
        pBuffer[pos++] = (byte) (data >>> 16 & 255);
        pBuffer[pos++] = (byte) (data >>> 8 & 255);
        pBuffer[pos++] = (byte) (data & 255);
    }

    public static void prepBuffers() {
        // Drops the large buffers so they can be collected; loadSprites grows the placeholders
        // again when needed.
        pBuffer = null;
        widths = null;
        bitmask = null;
        pBuffer = new byte[1];
        bitmask = new byte[32];
        widths = new short[2];
    }

    // 48-bit linear congruential generator
    public static int random(int bits) {
        // A zero bound becomes 1, so the modulus never divides by zero.
        if (bits == 0) bits = 1;
        int next, result;
        do {
            // Steps the 48-bit state and takes its top 32 bits modulo bits; the loop draws again
            // whenever the check goes negative.
            result = (next = (int) ((seed = seed * 25214903917L + 11L & 0xFFFFFFFFFFFFL) >>> 16)) % bits;
        } while (next - result + (bits - 1) < 0);
        return result;
    }

    public static void drawTileLayer(int bgNum) {
        // Turns the translation and scroll into the visible span in layer coordinates, from off to
        // off2 and off3 to off4.
        int off = -gc.getTranslateX() - scX;
        int off3 = -gc.getTranslateY() - scY;
        int off2 = off + GameScreen.viewWidth;
        int off4 = off3 + GameScreen.viewHeight;
        byte[] map = tileMaps[bgNum];
        short[] bgInfo = bgInfos[bgNum];
        short width = bgInfo[4];
        short unitW = bgInfo[2];
        short unitH = bgInfo[3];
        Image[] bimg = resSprites[bgInfo[6]];
        short[] bimgX = sprOffX[bgInfo[6]];
        short[] bimgY = sprOffY[bgInfo[6]];
        int left = off > 0 ? off / unitW : 0;
        int upper = off3 > 0 ? off3 / unitH : 0;
        // Columns past the layer's pixel width are clamped to the last column. With unitW 16, off
        // 40 and a view 176 wide: left = 2 and right = 215 / 16 = 13.
        int right = off2 > bgInfo[0] ? width - 1 : (off2 - 1) / unitW;
        int bottom = off4 > bgInfo[1] ? bgInfo[5] - 1 : (off4 - 1) / unitH;
        int bm = upper * width;
        // Screen x of the left column, so drawing starts on the cell grid, not at the view edge.
        int startX = left * unitW + scX;
        int ii = upper * unitH + scY;
        while (upper <= bottom) {
            int iii = startX;
            for (int jj = left; jj <= right; jj++) {
                int c;
                // Cell value 0 is empty; any other value is a frame index plus one.
                if ((c = map[bm + jj] - 1) >= 0) {
                    gc.drawImage(bimg[c], iii + bimgX[c], ii + bimgY[c], 20);
                }
                iii += unitW;
            }
            bm += width;
            ii += unitH;
            ++upper;
        }
    }

    public static void loadTileMaps() throws Exception {
        // Entry level + 256 of "/o". dis stays open after the maps, and updateState keeps reading
        // actor data from it.
        dis = openResource("/o", GameScreen.level + 256);
        int p;
        tileMaps = new byte[p = readStreamShort()][];
        bgInfos = new short[p][9];
        // Layers are read last to first. Each layer's slot must already be loaded, because its
        // cell size comes from resWidth and resHeight.
        while (--p >= 0) {
            bgInfos[p][6] = findSloc(readStreamShort());
            bgInfos[p][4] = readStreamShort();
            bgInfos[p][5] = readStreamShort();
            bgInfos[p][7] = readStreamShort();
            bgInfos[p][8] = readStreamShort();
            bgInfos[p][2] = resWidth[bgInfos[p][6]];
            bgInfos[p][3] = resHeight[bgInfos[p][6]];
            bgInfos[p][0] = (short) (bgInfos[p][2] * bgInfos[p][4]);
            bgInfos[p][1] = (short) (bgInfos[p][3] * bgInfos[p][5]);
            int bgp = 0;
            short bgl;
            byte[] data = tileMaps[p] = new byte[bgl = readStreamShort()];
            // run-length data: values of 2 and more are runs of empty cells, smaller ones precede literal bytes
            while (bgp < bgl) {
                int len;
                // Signed byte: 2 or more gives that many empty cells; 1, 0 and -1 give 1, 2 and 3
                // literal bytes, as 2 - len.
                if ((len = (byte) dis.read()) >= 2) {
                    while (-1 < --len) data[bgp++] = 0;
                    continue;
                }
                readBytes(data, bgp, len = 2 - len);
                bgp += len;
            }
        }
    }

    public static void advancePage(boolean force) {
        // Moves on after 3000 ms, or at once when forced.
        if (GameScreen.elapsedTime - splashTime > 3000L || force) {
            splashTime = GameScreen.elapsedTime;
            splashIndex++;
            // After the last page, starts the music and opens menu position 0.
            if (splashIndex >= totScr) {
                playSound(1);
                loadMPos(0);
                curScr = 2;
                return;
            }
            // Slot 0 is reused for each page, so the previous page's images are dropped before the
            // next page, id splashIndex + 100, is loaded.
            resSprites[0] = null;
            System.gc();
            try {
                loadSprites((short) (splashIndex + 100), (short) 0, "/s");
                GameScreen.renderFrame();
            } catch (Throwable t) {}
        }
    }

    public static void drawScreen() {
        switch (curScr) {
            case 1:
                // Centers frame 0 of slot 0.
                drawSlot(0, 0, (GameScreen.screenWidth - resWidth[0]) / 2, (GameScreen.screenHeight - resHeight[0]) / 2);
                return;
            case 2:
            case 8:
                // The menu is redrawn from its commands each frame, then the optional version
                // overlay.
                processCommands();
                drawName();
                return;
            case 4:
            case 5:
            case 6:
            case 7:
                gc.setColor(0);
                gc.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                gc.setColor(255, 255, 255);
                gc.drawString("loading", (GameScreen.screenWidth - loadingWidth) / 2, (GameScreen.screenHeight - loadingHeight) / 2, 20);
                break;
            default:
                break;
        }
    }

    public static void setScreen(int level) {
        // Goes through state 5 to free the maps, then state 4 loads the level; -1 keeps the
        // current level.
        stopSound(1);
        nxtScr = 4;
        if (level != -1) GameScreen.level = (short) level;
        curScr = 5;
    }

    public static void changeScreen() {
        // Goes through state 5, then state 6 reloads the menu.
        nxtScr = 6;
        curScr = 5;
    }

    public static final void updateState() throws Exception {
        // Polls keys before the state runs, so handlers see this frame's presses.
        GameScreen.updateKeys();
        switch (curScr) {
            case 1:
                advancePage(false);
                return;
            case 2:
            case 8:
                handleInp();
                return;
            case 3:
                Actor.update();
                return;
            case 4: {
                progress = 0;
                GameScreen.renderFrame();
                // Loads the level's sprites first, since loadTileMaps looks up slots and cell
                // sizes.
                reloadResources(gameData[GameScreen.level], "/g");
                progress = 60;
                GameScreen.renderFrame();
                loadTileMaps();
                progress = 90;
                GameScreen.renderFrame();
                // Actor type ranges follow the maps in the same stream, as pairs stored from index
                // 8 down to 0.
                for (int i = 5; -1 < --i; ) {
                    Actor.typeStart[i << 1] = readStreamShort();
                    Actor.typeStart[(i << 1) + 1] = readStreamShort();
                }
                Actor.actorCount = readStreamShort();
                // Actors are loaded from the same stream, actorCount of them.
                for (int i = Actor.actorCount; -1 < --i; ) Actor.actors[i].loadFrom(i);
                Actor.resetBoard();
                curScr = 3;
                break;
            }
            case 5:
                // Releases the maps before the next state allocates new ones.
                if (tileMaps != null) {
                    for (int i = tileMaps.length; -1 < --i; ) tileMaps[i] = null;
                    tileMaps = null;
                }
                if (bgInfos != null) {
                    for (int i = bgInfos.length; -1 < --i; ) bgInfos[i] = null;
                    bgInfos = null;
                }
                curScr = nxtScr;
                return;
            case 6:
                reloadResources(scrLoc, "/s");
                playSound(1);
                loadMPos(0);
                curScr = 2;
                return;
            case 7:
                // Repaints the loading screen at most every 200 ms while startApp runs.
                if (GameScreen.elapsedTime - lastRepaint > 200L) {
                    lastRepaint = GameScreen.elapsedTime;
                    GameScreen.renderFrame();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * jumpLoc holds triples, so the scan steps by 3; the id must exist or the scan runs past the
     * end.
     */
    public static short findMPos(int mPosition) {
        int dex = 0;
        while (jumpLoc[dex] != mPosition) dex += 3;
        return jumpLoc[dex + 1];
    }

    /**
     * Concatenates, in jumpLoc order, every block whose byte 2 is nonzero, and stores the result
     * as the one record of "mn". Flagged blocks of 10 and 6 bytes give a 16-byte record.
     */
    public static void saveScript() {
        byte[] brk = new byte[jumpVar.length];
        int off = 0;
        for (int i = 0; i < jumpLoc.length; i += 3) {
            prepInBuffer(jumpVar, jumpLoc[1 + i]);
            short len = jumpLoc[2 + i];
            skipBytes(2);
            boolean b = readByte() != 0;
            if (b) {
                System.arraycopy(jumpVar, jumpLoc[1 + i], brk, off, len);
                off += len;
            }
        }
        writeRecord("mn", brk, 0, off);
    }

    /**
     * Copies saved blocks back over jumpVar in the same order saveScript used, so the flags in
     * jumpVar must match those at save time.
     */
    public static void loadScript() {
        if (recordCount("mn") == 0) return;
        // recordCount left the record in bb; it is taken here before prepInBuffer points bb at
        // jumpVar.
        byte[] brk = bb;
        int off = 0;
        for (int i = 0; i < jumpLoc.length; i += 3) {
            prepInBuffer(jumpVar, jumpLoc[1 + i]);
            short len = jumpLoc[2 + i];
            skipBytes(2);
            boolean b = readByte() != 0;
            if (b) {
                System.arraycopy(brk, off, jumpVar, jumpLoc[1 + i], len);
                off += len;
            }
        }
    }

    /**
     * Opens a menu page. Its block holds a short and a byte, then ptPs, pPs, the item count, the
     * draw command count, and one id/offset pair per item. An item whose byte 6 is 1 becomes the
     * selection; otherwise nothing is selected.
     */
    public static void loadMPos(int mPosition) {
        psPos = mPosition;
        startPos = findMPos(mPosition);
        prepInBuffer(jumpVar, startPos);
        readShort();
        readByte();
        ptPs = readShort();
        pPs = readShort();
        sDiff = readShort();
        pick = readShort();
        short psToScPos = -1;
        // sPtr holds 15 pairs, so a page with more items would overflow it.
        for (int i = 0, j = 0; i < sDiff; i++, j += 2) {
            short id = sPtr[j] = readShort();
            short off = readShort();
            sPtr[1 + j] = off;
            // Saves the cursor so reading the pair list can resume after peeking at the item.
            int temp2 = biPos;
            biPos = off + startPos;
            skipBytes(6);
            if (readByte() == 1) psToScPos = id;
            biPos = temp2;
        }
        if (psToScPos != -1) {
            findPos(psToScPos, true);
            return;
        }
        sPos = -1;
        pPos = -1;
    }

    /**
     * Returns the offset of the item with this id; the id must be on the page.
     */
    public static int findItemPos(int item) {
        int i = 0;
        while (sPtr[i] != item) i += 2;
        return sPtr[i + 1];
    }

    /**
     * An item block has a count at byte 7, then, after two skipped bytes, id/value pairs; returns
     * the value paired with key, or -1.
     */
    public static int findActionPos(int at, int key) {
        prepInBuffer(jumpVar, at);
        skipBytes(7);
        short count = readShort();
        skipBytes(2);
        for (int i = 0; i < count; i++) {
            short id = readShort();
            short value = readShort();
            if (key == id) return value;
        }
        return -1;
    }

    public static void findPos(int item, boolean firstTime) {
        // A page without items has no selection.
        if (sDiff == 0) {
            sPos = -1;
            return;
        }
        prepInBuffer(jumpVar, startPos);
        // Clears byte 6 of the old item unless this is the initial restore, then sets it on the
        // new one, so at most one item is marked.
        if (sPos != -1 && !firstTime) {
            prepOutBuffer(jumpVar, startPos + findItemPos(sPos) + 6);
            writeByte(0);
        }
        fsPos = findItemPos(item);
        prepOutBuffer(jumpVar, startPos + fsPos + 6);
        writeByte(1);
        skipBytes(fsPos);
        // An item's first short is its type, which handleInp switches on.
        pPos = readShort();
        sPos = item;
    }

    public static boolean checkFlag(int mpos, int key) {
        // The toggle byte sits at offset 9 past the action's value.
        short at = findMPos(mpos);
        int off = findActionPos(at, key);
        prepInBuffer(jumpVar, at + off + 9);
        return readByte() != 0;
    }

    public static void handleInp() throws Exception {
        int sourceItem = sPos;
        // Only item types 3, 4 and 5 react to these keys.
        switch (pPos) {
            case 3:
            case 4:
            case 5:
                if ((GameScreen.pressed & 0x4004) != 0) {
                    --sourceItem;
                    // Moving back from the first item wraps to the last one.
                    if (sourceItem < 0) sourceItem = sDiff - 1;
                    findPos(sourceItem, false);
                }
                if ((GameScreen.pressed & 0x8100) != 0) {
                    ++sourceItem;
                    // Moving forward past the last item wraps to 0 and, when pPs is set, switches
                    // to that page first.
                    if (sourceItem >= sDiff) {
                        sourceItem = 0;
                        if (pPs != -1) loadMPos(pPs);
                    }
                    findPos(sourceItem, false);
                }
                if ((GameScreen.pressed & 0x50020) != 0) {
                    // Bytes 7 and 8 of the selected item are its command and its argument.
                    prepInBuffer(jumpVar, startPos + fsPos);
                    skipBytes(7);
                    byte flag = readByte(), action = readByte();
                    // Clears the confirm bits so the same press is not handled twice.
                    GameScreen.pressed &= ~0x50020;
                    switch (flag) {
                        case 10:
                        case 14:
                        case 17:
                            // Only type 5 items flip their byte 9 between 0 and 1; command 17 also
                            // turns sound on or off with it.
                            if (pPos == 5) {
                                prepInBuffer(jumpVar, startPos + fsPos + 9);
                                int m = readByte() == 0 ? 1 : 0;
                                prepOutBuffer(jumpVar, startPos + fsPos + 9);
                                writeByte(m);
                                if (flag == 17) {
                                    if (m != 0) {
                                        soundEnabled = true;
                                        playSound(1);
                                    } else {
                                        stopSound(1);
                                        soundEnabled = false;
                                    }
                                }
                            }
                            // Command 14 remembers where the menu was before sending command 1 to
                            // the actors.
                            if (flag == 14) {
                                savedTrack = psPos;
                                saved = sPos;
                                savedAction = action;
                                Actor.dispatchCommand(1);
                            }
                            break;
                        case 11:
                            loadMPos(action);
                            break;
                        case 12:
                            setScreen(action);
                            break;
                        case 13:
                            app.destroyApp(true);
                            break;
                        case 15:
                            changeScreen();
                            break;
                        case 16:
                            Actor.dispatchCommand(3);
                            curScr = 3;
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        // The back keys open pPs or ptPs when those are set (not -1).
        if ((GameScreen.pressed & 0x42040) != 0 && pPs != -1) loadMPos(pPs);
        if ((GameScreen.pressed & 0x21010) != 0 && ptPs != -1) loadMPos(ptPs);
        GameScreen.renderFrame();
    }

    public static void processCommands() {
        // The page's first short is the offset of its draw commands; each command is a type, x and
        // y, then type-specific fields.
        prepInBuffer(jumpVar, startPos);
        skipBytes(readShort());
        // Runs pick commands; every case must read all of its bytes so the next command starts in
        // the right place.
        for (int i = pick; i-- != 0; ) {
            short cmd = readShort();
            short x = readShort();
            short y = readShort();
            switch (cmd) {
                case 1: {
                    drawTiles(x, y, findSloc(readShort()));
                    break;
                }
                case 2: {
                    drawSlot(findSloc(readShort()), 0, x, y);
                    break;
                }
                case 3: {
                    // Types 3 to 5 choose a resource by a toggle byte followed by two skipped
                    // bytes.
                    byte vr = readByte();
                    skipBytes(2);
                    short l1 = findSloc(readShort());
                    short l2 = findSloc(readShort());
                    drawTiles(x, y, vr == 0 ? l1 : l2);
                    break;
                }
                case 4: {
                    byte vr = readByte();
                    skipBytes(2);
                    short l1;
                    // In type 4, an id of -1 means nothing is drawn for that state.
                    if ((l1 = readShort()) != -1) l1 = findSloc(l1);
                    short l2 = findSloc(readShort());
                    short go;
                    if ((go = vr == 0 ? l1 : l2) != -1) drawSlot(go, 0, x, y);
                    break;
                }
                case 5: {
                    byte vr = readByte();
                    skipBytes(2);
                    byte vrb1 = readByte();
                    short l1 = findSloc(readShort());
                    short l2 = findSloc(readShort());
                    short l3 = findSloc(readShort());
                    short l4 = findSloc(readShort());
                    short go;
                    if (vrb1 == 0) {
                        go = vr == 0 ? l3 : l4;
                    } else {
                        go = vr == 0 ? l1 : l2;
                    }
                    drawSlot(go, 0, x, y);
                    break;
                }
                case 6: {
                    short fitWidth = readShort();
                    short fitHeight = readShort();
                    readByte();
                    // Fill color, then outline color, each a 32-bit value passed to setColor.
                    int l1 = readInt();
                    gc.setColor(l1);
                    gc.fillRect(x, y, fitWidth, fitHeight);
                    int l2 = readInt();
                    gc.setColor(l2);
                    gc.drawRect(x, y, fitWidth, fitHeight);
                    break;
                }
                case 7: {
                    byte vr = readByte();
                    skipBytes(1);
                    short fitWidth = readShort();
                    short l1 = findSloc(readShort());
                    short l2 = findSloc(readShort());
                    // The data reserves fitWidth bytes after the count and drawTiles used amount
                    // of them, so the rest is skipped.
                    skipBytes(fitWidth - drawTiles(x, y, vr == 0 ? l1 : l2));
                    break;
                }
                default:
                    break;
            }
        }
    }

    // Draws a row of frames from the script; -2 starts a new line, negative values leave a gap.
    public static int drawTiles(int x, int y, short slot) {
        // The x advance and row height come from the slot's stored size; the return value is the
        // number of bytes read after the count.
        short amount = readShort();
        short xSpacing = resWidth[slot];
        short rowHeight = resHeight[slot];
        int startX = x;
        for (int i = 0; i < amount; i++) {
            byte b;
            if ((b = readByte()) == -2) {
                x = startX;
                y += rowHeight;
            }
            else {if (b >= 0) drawSlot(slot, b, x, y); x += xSpacing;}
        }
        return amount;
    }

    // Hex map: columns are 15 px apart, rows 18 px, odd columns shifted down by 9 px.
    public static void drawHexLayer(int layer) {
        byte[] data = tileMaps[layer];
        short[] info = bgInfos[layer];
        short mapWidth = info[4];
        short mapHeight = info[5];
        short unitWidth = info[2];
        short unitHeight = info[3];
        Image[] tileImgs = resSprites[info[6]];
        short[] tileImgsX = sprOffX[info[6]];
        short[] tileImgsY = sprOffY[info[6]];
        int viewX = -gc.getTranslateX();
        int viewY = -gc.getTranslateY();
        int right = GameScreen.viewWidth + viewX;
        int bottom = GameScreen.viewHeight + viewY;
        int firstColumn, rowX;
        if (viewX <= scX) {
            firstColumn = 0;
            rowX = scX;
        } else {
            // First column whose tile can reach the view: with viewX 100, scX 0 and unitWidth 20,
            // (100 + 15 - 20) / 15 = 6; column 6 spans 90 to 110, and column 5 ends at 95.
            firstColumn = (viewX + 15 - unitWidth - scX) / 15;
            rowX = firstColumn * 15 + scX;
        }
        int firstRow, rowY;
        if (viewY <= scY) {
            firstRow = 0;
            rowY = scY;
        } else {
            // Also allows for the 9 px drop of odd columns.
            firstRow = (viewY + 18 - unitHeight - 9 - scY) / 18;
            rowY = firstRow * 18 + scY;
        }
        int bm = firstRow * mapWidth;
        // With spacing, the origin moves up and left by an amount that grows with the map size,
        // before the loops add tileSpacing to each step.
        if (tileSpacing != 0) {
            rowY -= (mapWidth >> 1) * tileSpacing + (tileSpacing >> 1);
            rowX -= (mapHeight >> 1) * tileSpacing + (tileSpacing >> 1);
        }
        for (int y = firstRow; rowY <= bottom && y < mapHeight; rowY += 18 + tileSpacing, y++) {
            int x = rowX;
            // The shift follows the parity of the first drawn column and then alternates between 0
            // and 9.
            int columnShift = (firstColumn & 1) * 9;
            for (int j = firstColumn; x <= right && j < mapWidth; j++) {
                int c;
                if ((c = data[bm + j] - 1) >= 0) {
                    // A failed draw is ignored, so the rest of the cells still draw.
                    try {
                        gc.drawImage(tileImgs[c], x + tileImgsX[c], rowY + tileImgsY[c] + columnShift, 20);
                    } catch (Exception e) {}
                }
                x += 15 + tileSpacing;
                columnShift = 9 - columnShift;
            }
            bm += mapWidth;
        }
    }

    public static void setCursorFromIndex(int i, int i1) {
        short[] bgInfo = bgInfos[i];
        short width = bgInfo[4];
        // Cell index to pixel position on the hex grid: width 10 and index 23 give column 3, row
        // 2, so x = 45 and y = 36 + 9 = 45.
        int y = i1 / width;
        int x = i1 % width;
        cursorX = x * 15;
        cursorY = y * 18 + ((x & 1) == 1 ? 9 : 0);
    }

    // Returns the cell next to the given one in direction 0..5, or -1 outside the map.
    public static int neighborIndex(int layer, int cell, int dir) {
        short[] info = bgInfos[layer];
        short height = info[5];
        short width = info[4];
        // Directions run clockwise: 0 up, 1 upper right, 2 lower right, 3 down, 4 lower left, 5
        // upper left; any other value returns -1.
        switch (dir) {
            case 0: {
                int n;
                if (0 > (n = cell - width)) return -1;
                return n;
            }
            case 3: {
                int n;
                if (width * height <= (n = cell + width)) return -1;
                return n;
            }
            default: {
                int col;
                // Even columns sit higher than their odd neighbors, so their right and left
                // neighbors in the same row are the lower ones, and the upper ones are in the
                // previous row.
                if (((col = cell % width) & 1) == 0) {
                    switch (dir) {
                        case 1: {
                            int n;
                            if (col != width - 1 && 0 <= (n = cell - width + 1)) return n;
                            return -1;
                        }
                        case 2:
                            if (col == width - 1) return -1;
                            return cell + 1;
                        case 4:
                            if (col == 0) return -1;
                            return cell - 1;
                        case 5: {
                            int n;
                            if (col != 0 && 0 <= (n = cell - width - 1)) return n;
                            return -1;
                        }
                        default:
                            break;
                    }
                } else {
                    switch (dir) {
                        case 1:
                            if (col == width - 1) return -1;
                            return cell + 1;
                        case 2: {
                            int n;
                            if (col != width - 1 && width * height > (n = cell + width + 1)) return n;
                            return -1;
                        }
                        case 4: {
                            int n;
                            if (col != 0 && width * height > (n = cell + width - 1)) return n;
                            return -1;
                        }
                        case 5:
                            if (col == 0) return -1;
                            return cell - 1;
                        default:
                            break;
                    }
                }
                return -1;
            }
        }
    }

    public static void computeBounds(int layer) {
        byte[] data = tileMaps[layer];
        short[] info = bgInfos[layer];
        short height = info[5];
        short width = info[4];
        int rowY = 0;
        int idx = 0;
        // Bounds start at 30000 and 0; if no cell is filled, they keep those values and the widths
        // computed below go negative.
        boundsY = 30000;
        boundsX = 30000;
        boundsW = 0;
        boundsH = 0;
        for (int r = 0; r < height; r++) {
            int shift = 0;
            int cx = 0;
            for (int c = 0; c < width; c++) {
                int cy = rowY + shift;
                if (data[idx] != 0) {
                    if (boundsX > cx) boundsX = cx;
                    if (boundsY > cy) boundsY = cy;
                    if (boundsW < cx) boundsW = cx;
                    if (boundsH < cy) boundsH = cy;
                }
                idx++;
                cx += 15;
                shift = 9 - shift;
            }
            rowY += 18;
        }
        // Grows the box by one cell. Filled cells at (15, 9) and (30, 18) with 20x20 cells give a
        // 35x29 box at (15, 9), and info[0] and info[1] become 50 and 38.
        boundsW += info[2] - boundsX;
        boundsH += info[3] - boundsY;
        info[0] = (short) (boundsW + boundsX);
        info[1] = (short) (boundsH + boundsY);
    }

    /**
     * Larger of the horizontal and vertical differences on a grid of 9 per column and 10 per row,
     * with odd columns 5 lower. In a map 10 wide, cells 0 and 23 are 27 apart.
     */
    public static int tileDistance(int i, int from, int to) {
        short width = bgInfos[i][4];
        int fromY = from / width;
        int fromX = from % width;
        int toY = to / width;
        int toX = to % width;
        int fromTotal = fromX * 9;
        int fromFT = fromY * 10 + ((fromX & 1) == 1 ? 5 : 0);
        int toTotal = toX * 9;
        int toFT = toY * 10 + ((toX & 1) == 1 ? 5 : 0);
        int xTotal = fromTotal - toTotal;
        int y = fromFT - toFT;
        if (xTotal < 0) xTotal = -xTotal;
        if (y < 0) y = -y;
        return xTotal > y ? xTotal : y;
    }

    /**
     * Returns the even index of the id's pair in playVars, or -1; callers halve it to index
     * players.
     */
    public static int findSound(int id) {
        int jj = 0;
        while (jj < playVars.length) {
            if (playVars[jj] == id) return jj;
            jj += 2;
        }
        return -1;
    }

    public static void loadSounds() {
        try{
            // Registers "/m0" and reads its entry 0: a count, then per sound an id, a type byte
            // indexing the MIME type list, and a loop count.
            loadResource("/m0", false);
            dis = openResource("/m", 0);
            short count;
            playVars = new byte[(count = readStreamShort()) * 2];
            players = new Player[count];
            String[] types = new String[]{"", "audio/midi", "audio/x-wav"};
            for (int i = 0; i < count; i++) {
                playVars[i << 1] = (byte) readStreamShort();
                int stream = dis.read();
                playVars[1 + (i << 1)] = (byte) dis.read();
                String type = types[stream];
                // Each sound's data is a resource named after its id, for example "/5.snd".
                String n = "/" + playVars[i << 1] + ".snd";
                players[i] = Manager.createPlayer("S".getClass().getResourceAsStream(n), type);
                players[i].realize();
            }}catch(Exception e){}
    }

    public static void playSound(int id) {
        if (!soundEnabled) return;
        try {
            // Stops the current sound first, so at most one plays; stopSound also resets curSound
            // to -1.
            stopSound(curSound);
            if (curSound >= 0) return;
            int snd = findSound(id);
            Player p = players[snd >> 1];
            try { p.prefetch(); } catch (Exception e) {}
            try { p.setMediaTime(0L); } catch (Exception e) {}
            // The loop count comes from the sound's pair; in MMAPI, -1 means loop forever.
            p.setLoopCount(playVars[snd + 1]);
            p.addPlayerListener(app);
            try { p.start(); } catch (Exception e) {}
            curSound = id;
        } catch (Exception e) {curSound = -1;}
    }

    public static void stopSound(int id) {
        // With sound disabled this does nothing, and curSound is left unchanged.
        if (!soundEnabled) return;
        try {
            if (id >= 0) {
                // An unknown id gives index -1, and the exception is swallowed.
                int snd = findSound(id), sndI = snd >> 1;
                try { players[sndI].stop(); } catch (Exception e) {}
                try { players[sndI].deallocate(); } catch (Exception e) {}
            }
        } catch (Exception e) {}
        curSound = -1;
    }

    public void playerUpdate(Player player, String event, Object data) {
        try {
            // Frees the player on any error, or on an end or stop event while a sound id above 0
            // is current, except when that id is 1.
            if (event == PlayerListener.ERROR || (curSound > 0 && (event == PlayerListener.CLOSED || event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA || event == PlayerListener.DEVICE_UNAVAILABLE))) {
                    if (curSound != 1) {
                        curSound = -1;
                        try { player.stop(); } catch (Exception e) {}
                        try { player.deallocate(); } catch (Exception e) {}
                    }
            }
        } catch (Exception e) {}

    }

    /**
     * Reads the store's first record into bb and resets biPos, which loadScript depends on;
     * returns its length, or 0 when the store is missing or empty.
     */
    public static int recordCount(String recordStore) {
        int i = 0;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordStore, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            bb = re.nextRecord();
            biPos = 0;
            rs.closeRecordStore();
            i = bb.length;
        } catch (Exception rse) {}
        return i;
    }

    public static void writeRecord(String recordStore, byte[] data, int offset, int numBytes) {
        RecordStore rs = null;
        try {
            // Creates the store if it is missing, overwrites the first record if there is one, and
            // adds a record when the enumeration is empty.
            rs = RecordStore.openRecordStore(recordStore, true);
            int col = 0;
            try {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                col = re.nextRecordId();
                rs.setRecord(col, data, offset, numBytes);
            } catch (Exception rse) {
                rs.addRecord(data, offset, numBytes);
            }
            rs.closeRecordStore();
        } catch (Exception e) {}
    }

    // Entering the key sequence 48, 48, 49, 48 within three seconds toggles the version overlay.
    public static void recordKeyPress(int b) {
        int[] sq = {48, 48, 49, 48};
        boolean som = true;
        long ts = System.currentTimeMillis();
        {
            // A press more than 3 s after the group began resets the buffer; ltPr changes only
            // here, so four presses must fall within 3 s of the first.
            if (ts - ltPr > 3000L) {
                ltPr = ts;
                int j = kph.length;
                while (-1 < --j) kph[j] = 655356;
                kphPtr = 0;
            }
            int i = kph.length;
            kph[kphPtr++] = b;
            // Compares after every fourth press and then starts a new group.
            if (kphPtr == i) {
                while (-1 < --i) som &= sq[i] == kph[i];
                if (som) debug = !debug;
                kphPtr = 0;
            }
        }
    }

    public static void drawName(){
        if (debug) {
            gc.setColor(0);
            // A black box sized to the version text keeps it readable over the menu.
            gc.fillRect(0, 0, sw, font.getHeight());
            gc.setColor(0xFFFFFF);
            gc.setFont(font);
            gc.drawString(version, 0, 0, 0);
        }
    }

}
