/*
 * Drives the menus through Phone. The tests cover the timing of the splash at boot and the start
 * of the menu music, moving between items and pages with arrow, digit and soft keys, and the
 * hidden digit sequence that flips Game.debug. Each test launches its own MIDlet, and the @After
 * method ends it if it still runs.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) phone.stop();
    }

    @Test
    public void bootShowsTheSplashForThreeSecondsThenTheMenuWithItsMusic() throws Exception {
        phone = Phone.launch(false);
        // The clock starts only once splashIndex reads 0, so the three-second check measures from
        // the splash onwards.
        phone.await("the splash", 10000, () -> phone.i("Game", "splashIndex") == 0);
        long shown = System.currentTimeMillis();
        // the splash (id 100) is read from /s1, the part after /s0 that holds the menus
        phone.await("the splash picture", 1000, () -> ((short[]) phone.get("Game", "resWidth"))[0] == 120);
        assertEquals(1, phone.i("Game", "curScr"));
        phone.await("the main menu", 10000, () -> phone.i("Game", "curScr") == 2);
        assertTrue(System.currentTimeMillis() - shown >= 2900);
        assertEquals(0, phone.i("Game", "psPos"));
        assertEquals(0, phone.i("Game", "sPos"));
        // Sound 1 is the menu music, written to /m0 with a loop count of -1.
        assertEquals(1, phone.i("Game", "curSound"));
    }

    @Test
    public void upAndDownWrapThroughTheItemsAndLeftGoesBackAPage() throws Exception {
        phone = Phone.start(false);
        // The main page has three items (play, options, exit), so UP from item 0 wraps to item 2,
        // and DOWN then wraps back to 0.
        phone.keys(Phone.UP);
        assertEquals(2, phone.i("Game", "sPos"));
        phone.keys(Phone.DOWN);
        assertEquals(0, phone.i("Game", "sPos"));
        // The digit keys act as arrows here: from 0, '8' twice reaches 2, and '2' steps back up to
        // 1.
        phone.keys('8', '8');
        assertEquals(2, phone.i("Game", "sPos"));
        phone.keys('2');
        assertEquals(1, phone.i("Game", "sPos"));
        phone.keys(Phone.RIGHT, Phone.LEFT);             // the main menu has no page either side
        assertEquals(0, phone.i("Game", "psPos"));
        // Item 1 carries value 1, the options page, whose left neighbour is page 0.
        phone.keys(Phone.FIRE);                          // options
        assertEquals(1, phone.i("Game", "psPos"));
        phone.keys(Phone.LEFT);
        assertEquals(0, phone.i("Game", "psPos"));
        assertEquals(1, phone.i("Game", "sPos"));        // the page keeps its selected item
        phone.keys(Phone.UP, '5');                       // play: the mode page
        assertEquals(3, phone.i("Game", "psPos"));
        // '4' acts as LEFT, and the mode page's left neighbour is also page 0.
        phone.keys('4');
        assertEquals(0, phone.i("Game", "psPos"));
        phone.keys(Phone.SOFT_RIGHT);
        assertEquals(3, phone.i("Game", "psPos"));
        phone.keys(Phone.SOFT_LEFT);
        assertEquals(0, phone.i("Game", "psPos"));
    }

    @Test
    public void zeroZeroOneZeroTogglesTheVersionLine() throws Exception {
        phone = Phone.start(false);
        // The digits 0001 are not the sequence, so debug stays false.
        phone.keys('0', '0', '0', '1');
        assertFalse(phone.is("Game", "debug"));
        Thread.sleep(3100);                              // a new sequence starts after three seconds
        phone.keys('0', '0', '1', '0');
        // Entering the same sequence again toggles debug back off.
        assertTrue(phone.is("Game", "debug"));
        phone.keys('0', '0', '1', '0');
        assertFalse(phone.is("Game", "debug"));
    }
}
