/*
 * Checks the options page: the sound toggle stops and restarts the menu music, and the look-ahead
 * toggle sets Actor.variant. Both choices are saved on exit and restored by a start that keeps the
 * record store.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OptionsTest {
    Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) phone.stop();
    }

    @Test
    public void soundToggleStopsAndStartsTheMusicAndLookAheadSetsTheSearch() throws Exception {
        phone = Phone.start(false);
        // DOWN then FIRE opens options, where the sound toggle is the first item, so it starts
        // selected and on.
        phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(1, phone.i("Game", "psPos"));
        phone.keys(Phone.FIRE);
        assertFalse(phone.is("Game", "soundEnabled"));
        // A curSound of -1 means that nothing plays.
        assertEquals(-1, phone.i("Game", "curSound"));
        phone.keys(Phone.FIRE);
        assertTrue(phone.is("Game", "soundEnabled"));
        assertEquals(1, phone.i("Game", "curSound"));
        // This turns look-ahead on (it starts off), goes back a page, and reselects play before
        // starting a game.
        phone.keys(Phone.DOWN, Phone.FIRE, Phone.LEFT, Phone.UP).play(0);
        assertEquals(1, phone.i("Actor", "variant"));  // the computer looks two plies ahead
    }

    @Test
    public void exitSavesTheOptionsAndTheNextStartRestoresThem() throws Exception {
        phone = Phone.start(false);
        // After the toggles, LEFT returns to the main page with options still selected, and DOWN
        // then FIRE picks exit.
        phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.LEFT, Phone.DOWN, Phone.FIRE);
        assertNull(phone.get("Game", "app"));             // the MIDlet ended
        assertFalse(phone.is("GameScreen", "running"));
        // Passing true keeps the record store in the emulator's home folder, so the saved options
        // are read back.
        phone = Phone.start(true);
        assertFalse(phone.is("Game", "soundEnabled"));
        assertEquals(-1, phone.i("Game", "curSound"));
        phone.play(0);
        assertEquals(1, phone.i("Actor", "variant"));
    }
}
