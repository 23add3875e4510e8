import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules under the jobs, on the shipped level, with the game loop stopped so that only the test runs the game. */
public class RulesTest {
    /**
     * One level shared by every test; each test writes the board cells it needs first.
     */
    static Phone phone;

    @BeforeClass
    public static void level() throws Exception {
        phone = Phone.start(false).play(0);
        // With the loop stopped, only the calls below change the game; the pause lets a frame in
        // progress end.
        phone.call("GameScreen", "stopLoop");
        Thread.sleep(200);
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    int neighbour(int cell, int direction) throws Exception {
        // Neighbours on layer 0, -1 where the step leaves the map.
        return (Integer) phone.call("Game", "neighborIndex", 0, cell, direction);
    }

    /** The board: the first side everywhere, then the cells given as {cell, value}. */
    byte[] board(int first, int[][] cells) throws Exception {
        // Writes go straight into the live board, layer 0.
        byte[] board = phone.layer(0);
        Arrays.fill(board, (byte) first);
        for (int[] c : cells) board[c[0]] = (byte) c[1];
        return board;
    }

    @Test
    public void neighbourStopsAtTheMapEdgesInBothColumnParities() throws Exception {
        int[][] expected = {                 // cell: directions 0 up, 1 up-right, 2 down-right, 3 down, 4 down-left, 5 up-left
            {0, -1, -1, 1, 13, -1, -1},      // even column, top left corner
            {25, 12, -1, -1, 38, 24, 11},    // even column, right edge
            {40, 27, 41, -1, -1, -1, 39},    // odd column, bottom row (odd columns sit lower)
            {37, 24, 38, 51, 50, 49, 36},    // odd column inside
        };
        // The map is 13 cells across and 4 rows.
        for (int[] row : expected) {
            for (int d = 0; d < 6; d++) assertEquals("cell " + row[0] + " direction " + d, row[d + 1], neighbour(row[0], d));
        }
    }

    @Test
    public void tileDistanceMeasuresTheLongerAxisInHalfCells() throws Exception {
        // A column counts 9 and a row 10, and the longer axis wins: 26 to 51 is 12 columns, 108,
        // against a row and a half.
        assertEquals(0, phone.call("Game", "tileDistance", 0, 14, 14));
        assertEquals(20, phone.call("Game", "tileDistance", 0, 26, 0));   // two rows up
        assertEquals(9, phone.call("Game", "tileDistance", 0, 0, 1));     // the next column, half a row lower
        assertEquals(108, phone.call("Game", "tileDistance", 0, 26, 51)); // twelve columns across
        assertEquals(phone.call("Game", "tileDistance", 0, 51, 26), phone.call("Game", "tileDistance", 0, 26, 51));
    }

    @Test
    public void loadTileMapsExpandsTheRunsAndLiteralsOfEachLayer() throws Exception {
        // The first side starts on corners 0 and 51, the second on 12 and 39, the rest free.
        byte[] start = new byte[52];
        Arrays.fill(start, (byte) 1);
        start[0] = start[51] = 6;
        start[12] = start[39] = 7;
        assertArrayEquals(start, phone.layer(1));
        assertArrayEquals(new byte[52], phone.layer(3));            // one run of empty cells
        byte[] background = new byte[143];
        Arrays.fill(background, (byte) 1);
        assertArrayEquals(background, phone.layer(2));              // literals longer than one run byte holds
        short[] info = ((short[][]) phone.get("Game", "bgInfos"))[0];
        assertEquals(13, info[4]);
        assertEquals(4, info[5]);
        assertEquals(15, info[2]);
        assertEquals(18, info[3]);
    }

    @Test
    public void readBytesFillsTheBufferFromAStreamThatGivesFewerBytesAtATime() throws Exception {
        // At most 3 bytes per read, so readBytes has to loop until its 8 bytes are in.
        phone.set("Game", "dis", new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 1, 2}) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }
        });
        byte[] bytes = new byte[9];
        // Fills 8 bytes from index 1, leaving index 0 as it was.
        phone.call("Game", "readBytes", bytes, 1, 8);
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8}, bytes);
        // The next four bytes 0, 0, 1, 2 read big-endian give 1 * 256 + 2 = 258.
        assertEquals(258, phone.call("Game", "readStreamInt"));     // the next read starts after them
    }

    @Test
    public void scanBoardTellsWhetherBothSidesCanStillMove() throws Exception {
        System.arraycopy(phone.layer(1), 0, phone.layer(0), 0, 52);
        // On layer 0, first side 6 against second 7: true while both can move, with the counts
        // covering all 52 cells.
        assertTrue((Boolean) phone.call("Actor", "scanBoard", 0, 6, 7));
        assertEquals(2, phone.i("Actor", "typeACount"));
        assertEquals(2, phone.i("Actor", "typeBCount"));
        assertEquals(48, phone.i("Actor", "freeCount"));
        board(6, new int[][]{{12, 7}, {0, 1}, {14, 1}});          // the second side shut in, far from the free cells
        assertFalse((Boolean) phone.call("Actor", "scanBoard", 0, 6, 7));
        assertTrue(phone.is("Actor", "hasTypeA"));
        assertFalse(phone.is("Actor", "hasTypeB"));
        // Only cells 0 and 14 are free.
        assertEquals(2, phone.i("Actor", "freeCount"));
    }

    @Test
    public void theEndCountGivesTheFreeCellsAwayAndSetsTheResult() throws Exception {
        // With the phone on the second side, the first side's loss is the player's, so the lost
        // sound plays.
        phone.set("Actor", "mode", 2);                             // the phone plays the second side
        phone.set("Actor", "whiteTurn", true);
        byte[] board = board(7, new int[][]{{0, 6}, {51, 1}});     // only the second side reaches cell 51
        // With no move left, the end count gives each free cell to the side that reaches it.
        phone.call("Actor", "switchTurn");
        assertEquals(7, board[51]);
        assertEquals(102, phone.i("Actor", "resultCode"));         // lost, for the first side
        assertEquals(102, phone.i("Game", "psPos"));
        assertEquals(12, phone.i("Actor", "phase"));
        phone.await("the lost sound", 3000, () -> phone.sounds.contains(3));  // the player lost to the phone
        assertEquals(1, phone.i("Actor", "sideACount"));
        assertEquals(51, phone.i("Actor", "sideBCount"));
        board(6, new int[0][]);
        // 26 cells each ends drawn.
        for (int i = 0; i < 26; i++) board[i] = 7;
        phone.call("Actor", "switchTurn");
        assertEquals(103, phone.i("Actor", "resultCode"));         // drawn
    }

    @Test
    public void scoreMoveTakesTheCapturingMove() throws Exception {
        // variant 0 scores moves with no look-ahead.
        phone.set("Actor", "variant", 0);
        System.arraycopy(phone.layer(1), 0, phone.layer(0), 0, 52);
        phone.layer(0)[2] = 7;                                      // copying 0 to 1 takes it, a jump to 15 too
        // 1 marks a copy, as bestFrom 0 and bestTo 1 show.
        assertEquals(1, phone.call("Actor", "scoreMove", 0, 6, 7)); // a copy
        assertEquals(0, phone.i("Actor", "bestFrom"));
        assertEquals(1, phone.i("Actor", "bestTo"));
    }
}
