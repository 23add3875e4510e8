/*
 * Plays games on level 0 by pressing keys and by writing straight into the in-play layer.
 * Phone.layer returns the game's own array, so an edit changes the board in play. The board is 13
 * cells wide and 4 high, and cell index is row * 13 + column; 1 marks a free cell, 6 the first
 * side and 7 the second. The tests cover the opening state, a copy and a jump with their captures,
 * the phone's moves with and without look-ahead, the end of a game, and the pause menu.
 */
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PlayTest {
    Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) phone.stop();
    }

    /**
     * Counts the cells of the in-play layer that hold the given piece value.
     */
    int count(byte piece) throws Exception {
        int n = 0;
        for (byte b : phone.layer(0)) if (b == piece) n++;
        return n;
    }

    /**
     * Waits until the given side is to move and the phase has returned to 0, the phase a fresh
     * game opens in.
     */
    void awaitTurn(boolean first) throws Exception {
        phone.await("the turn", 15000, () -> phone.is("Actor", "whiteTurn") == first && phone.i("Actor", "phase") == 0);
    }

    @Test
    public void modeAndLevelChoiceOpenTheBoardOnTheFirstSidesTurn() throws Exception {
        phone = Phone.start(false).play(0);
        assertEquals(0, phone.i("Actor", "mode"));
        assertEquals(0, phone.i("Game", "tileSpacing"));     // the board has opened out
        // Both the start layer and the in-play layer are written from the same BOARD.
        assertArrayEquals(phone.layer(1), phone.layer(0));
        assertTrue(phone.is("Actor", "whiteTurn"));
        assertEquals(0, phone.i("Actor", "phase"));
        assertEquals(0, phone.i("Actor", "cursor"));         // on the first side's piece nearest the middle
        // Frame 1 of an indicator is its "its turn" colour, and frame 0 is its idle colour.
        assertEquals((short) 1, phone.actor("indicatorA", "frame"));
        assertEquals((short) 0, phone.actor("indicatorB", "frame"));
        // Each side starts with two pieces in opposite corners: first side at 0 and 51, second
        // side at 12 and 39.
        assertEquals(2, phone.i("Actor", "sideACount"));
        assertEquals(2, phone.i("Actor", "sideBCount"));
    }

    @Test
    public void aCopyAndAJumpTakeTheNeighboursAndPassTheTurn() throws Exception {
        phone = Phone.start(false).play(0);
        byte[] board = phone.layer(0);
        board[2] = 7;                                        // a second-side piece beside cell 1
        // FIRE selects the piece under the cursor at cell 0.
        phone.keys(Phone.FIRE);
        assertEquals(1, phone.i("Actor", "phase"));
        assertEquals(3, board[13]);                          // copy reachable
        assertEquals(2, board[14]);                          // jump reachable
        // RIGHT moves the cursor onto cell 1, one of the copy targets.
        phone.keys(Phone.RIGHT);
        assertEquals(1, phone.i("Actor", "cursor"));
        assertEquals(5, board[1]);                           // copy target under the cursor
        // Copying to cell 1 adds a piece and converts the neighbour at cell 2, so the first side
        // goes from 2 to 2 + 1 + 1 = 4 pieces. Sound 2 is the capture sound.
        phone.keys(Phone.FIRE);
        phone.await("the capture sound", 5000, () -> phone.sounds.contains(2));
        awaitTurn(false);
        assertEquals(6, board[0]);
        assertEquals(6, board[1]);
        assertEquals(6, board[2]);
        assertEquals(4, phone.i("Actor", "sideACount"));
        assertEquals(2, phone.i("Actor", "sideBCount"));
        // The second side's turn starts on its piece at 39.
        assertEquals(39, phone.i("Actor", "cursor"));
        phone.keys('5', Phone.UP, '2');                      // select, then up two cells
        // 39 - 2 * 13 = 13, which is two rows straight up.
        assertEquals(13, phone.i("Actor", "cursor"));
        assertEquals(4, board[13]);                          // jump target under the cursor
        phone.keys(Phone.FIRE);
        awaitTurn(true);
        // A jump adds no piece but takes the neighbours at 0 and 1, so the first side drops from 4
        // to 2 and the second side rises from 2 to 4.
        assertEquals(1, board[39]);                          // the jump left its cell
        assertEquals(7, board[13]);
        assertEquals(7, board[0]);
        assertEquals(7, board[1]);
        assertEquals(2, phone.i("Actor", "sideACount"));
        assertEquals(4, phone.i("Actor", "sideBCount"));
    }

    @Test
    public void thePhonePlaysItsSideWithAndWithoutLookAhead() throws Exception {
        phone = Phone.start(false).play(2);                  // the phone plays the second side
        // This copy from 0 to 1 captures nothing and leaves the first side with three pieces. The
        // phone's jump then takes two of them, leaving one, and raises its own side to four.
        phone.keys(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        awaitTurn(true);
        assertEquals(0, phone.i("Actor", "variant"));
        assertEquals(1, phone.layer(0)[39]);                 // it jumped beside the two pieces and took them
        assertEquals(4, count((byte) 7));
        assertEquals(1, count((byte) 6));
        // In the pause menu, two DOWNs reach the main-menu item.
        phone.keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.await("the main menu", 10000, () -> phone.i("Game", "curScr") == 2);
        // This turns look-ahead on as in OptionsTest and then lets the phone move first.
        phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.LEFT, Phone.UP).play(1);
        assertEquals(1, phone.i("Actor", "variant"));
        awaitTurn(false);                                    // the phone moved the first side
        // Three first-side pieces show that the phone's move added one.
        assertEquals(3, count((byte) 6));
    }

    @Test
    public void theLastMoveEndsTheGameAndFireStartsANewOne() throws Exception {
        phone = Phone.start(false).play(0);
        byte[] board = phone.layer(0);
        // The board is filled with first-side pieces except for the second side's piece at 12 and
        // free cells at 1 and 13, so the copy to 1 leaves the second side no move.
        Arrays.fill(board, (byte) 6);
        board[12] = 7;                                       // shut in: it can reach no free cell
        board[1] = 1;
        board[13] = 1;
        phone.keys(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        phone.await("the result", 10000, () -> phone.i("Actor", "phase") == 12);
        phone.await("the won sound", 3000, () -> phone.sounds.contains(5));
        // 101 is the won page, which shows the WON picture.
        assertEquals(101, phone.i("Actor", "resultCode"));
        assertEquals(101, phone.i("Game", "psPos"));
        assertEquals(6, board[13]);                          // the free cell went to the side that reaches it
        // All 52 cells are taken: 51 belong to the first side and the shut-in piece at 12 belongs
        // to the second.
        assertEquals(51, phone.i("Actor", "sideACount"));
        assertEquals(1, phone.i("Actor", "sideBCount"));
        phone.keys(Phone.RIGHT);
        int right = phone.i("Actor", "targetX");
        phone.keys(Phone.LEFT);
        assertTrue(phone.i("Actor", "targetX") > right);     // the board scrolls
        phone.keys(Phone.FIRE);
        // A new game copies the start layer back into the in-play array that board still refers
        // to.
        phone.await("a new game", 10000, () -> Arrays.equals(phone.layer(1), board) && phone.i("Actor", "phase") == 0);
    }

    @Test
    public void pauseResumesRestartsGoesBackToTheMenuAndExits() throws Exception {
        phone = Phone.start(false).play(0);
        phone.layer(0)[5] = 6;                               // a change that a restart undoes
        phone.keys(Phone.SOFT_RIGHT);
        // Screen 8 shows page 100, the pause menu.
        assertEquals(8, phone.i("Game", "curScr"));
        assertEquals(100, phone.i("Game", "psPos"));
        // The game clock must not move while the game is paused.
        long clock = (Long) phone.get("GameScreen", "elapsedTime");
        Thread.sleep(200);
        assertEquals(clock, phone.get("GameScreen", "elapsedTime"));
        phone.keys(Phone.SOFT_RIGHT);                        // resume
        assertEquals(3, phone.i("Game", "curScr"));
        // Resuming keeps the board as it was, including the edit at cell 5.
        assertEquals(6, phone.layer(0)[5]);
        // DOWN selects item 1 of the pause page, restart.
        phone.keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);  // restart
        phone.await("a new game", 10000, () -> Arrays.equals(phone.layer(1), phone.layer(0)) && phone.i("Actor", "phase") == 0);
        assertEquals(3, phone.i("Game", "curScr"));
        // One DOWN is enough here because a page keeps its selected item, as MenuTest checks: the
        // selection moves from 1 to the main-menu item 2.
        phone.keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);  // main menu
        phone.await("the main menu", 10000, () -> phone.i("Game", "curScr") == 2);
        assertEquals(0, phone.i("Game", "psPos"));
        assertEquals(1, phone.i("Game", "curSound"));
        assertTrue((Short) phone.call("Game", "findSloc", (short) 12) >= 0);  // the toggles, read again from /s0
        // The pause page still has item 2 selected, so DOWN reaches item 3, exit.
        phone.play(0).keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);  // exit
        assertNull(phone.get("Game", "app"));
        assertFalse(phone.is("GameScreen", "running"));
    }
}
