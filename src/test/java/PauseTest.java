/*
 * Tests how the game's loop thread follows the MIDlet's life cycle. pauseApp clears IM.app's
 * thread field and lets the old thread end, and startApp runs a fresh thread over the main menu. A
 * foreign screen shown during play opens the pause menu (menuState 7, mode 2). Resume goes back to
 * play, and Quit resets the player's name, keyCount and stock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    private static Thread loop() throws Exception {
        return (Thread) Phone.field(IM.app, "thread");
    }

    @Test
    public void pausingTheMidletStopsItsLoopAndStartingItRunsOneAgain() throws Exception {
        Phone.start();
        // The old thread is kept here because pauseApp clears the field, and it is still needed
        // for the join.
        Thread loop = loop();
        assertTrue(loop.isAlive());

        // the emulator pauses the MIDlet when its window is minimised
        MIDletBridge.getMIDletAccess().pauseApp();
        assertNull(loop());
        // The join has a timeout, so a loop that does not end fails the next assertion instead of
        // hanging the test.
        loop.join(2000);
        assertFalse(loop.isAlive());

        MIDletBridge.getMIDletAccess().startApp();
        // The pause gives startApp's new thread time to start before its state is checked.
        Thread.sleep(500);
        assertTrue(loop().isAlive());
        assertSame(IM.mainScreen, IM.display.getCurrent());
        assertEquals(1, IM.menuState);
    }

    @Test
    public void hidingTheGameInPlayOpensThePauseMenuWhichResumesAndQuits() throws Exception {
        Phone.newGame();

        // the phone shows a screen of its own over the game
        IM.display.setCurrent(new Form("Call"));
        Thread.sleep(500);
        assertEquals(7, IM.menuState);
        assertEquals(2, IM.mode);
        IM.display.setCurrent(IM.mainScreen);
        Thread.sleep(500);
        assertSame(IM.mainScreen, IM.display.getCurrent());
        assertTrue(loop().isAlive());

        Phone.press(Phone.LEFT_SOFT);   // Resume
        assertEquals(1, IM.mode);

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, IM.menuState);
        // Three presses of DOWN take the pause menu from Resume to Quit, the same steps
        // Phone.newGame uses.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);   // Quit
        assertEquals(1, IM.menuState);
        assertEquals("", IM.playerName);
        assertEquals(0, MissionCanvas.keyCount);
        // After Quit, the counts go back to a new game's values: no pieces found and a stock of
        // 24.
        assertEquals(24, LevelCanvas.stock);
    }
}
