/*
 * Tests the Start Game submenu. With no profile saved, Continue Game opens a dialog that begins
 * "No saved games!", and the right soft key goes back to menuState 1. New Game opens the name box
 * (menuState 3), whose typed text is read from the dialog's private text field. An empty name
 * keeps the box open. A typed name is stored in IM.playerName and leads to the Intro briefing
 * (menuState 5), whose OK starts play in mode 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    private static String typed() throws Exception {
        return Phone.field(IM.dialog, "text").toString();
    }

    @Test
    public void continueSaysNoSavesAndTheNameBoxTakesLettersDeletesWithClearAndRefusesAnEmptyName() throws Exception {
        Phone.start();
        Phone.press(Phone.LEFT_SOFT);   // Start Game

        // with nothing saved, Continue Game says so
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(((String) Phone.field(IM.dialog, "multiText")).startsWith("No saved games!"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, IM.menuState);

        Phone.press(Phone.LEFT_SOFT);   // Start Game
        Phone.press(Phone.LEFT_SOFT);   // New Game
        assertEquals(3, IM.menuState);

        // Each key's first letter shows on a single press: 2 gives A and 3 gives D.
        Phone.press('2');
        Phone.press('3');
        assertEquals("AD", typed());
        // Key code -8 deletes the last letter, and pressing it on a one-letter name leaves the box
        // empty.
        Phone.press(-8);
        assertEquals("A", typed());
        Phone.press(-8);
        assertEquals("", typed());

        // an empty name is refused
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, IM.menuState);

        // A second press of the same key changes the letter in place, so 7 twice gives Q alone.
        // Then 2 starts a new letter, A.
        Phone.press('7');
        Phone.press('7');
        Phone.press('2');
        assertEquals("QA", typed());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("QA", IM.playerName);
        assertEquals(5, IM.menuState);
        assertEquals("Intro", Phone.field(IM.dialog, "title"));

        // OK on the briefing starts play in the lift shaft
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, IM.mode);
        Phone.waitForNumber(IM.mainScreen, "screenState", 1, 5000);
    }
}
