/*
 * Drives the game through Phone's simulated key presses and reads private fields by name to check
 * menu navigation. The first test goes from the splash to the main menu, then opens Hi Scores,
 * Help's Story pages and About. After each Back it checks the menu state it returns to. The second
 * test checks that a seven-item list wraps from its top to its last item. Each test calls
 * Phone.start first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    /**
     * Reads a named field of IM.dialog, the one dialog object the menu screens share, so titles
     * and texts are checked after each press.
     */
    private static Object dialog(String field) throws Exception {
        return Phone.field(IM.dialog, field);
    }

    @Test
    public void theSplashEndsInTheMainMenuWhoseHelpAndHiScoresAnswerKeys() throws Exception {
        Phone.start();
        assertSame(IM.mainScreen, IM.display.getCurrent());
        assertEquals(5, dialog("itemCount"));
        assertEquals("Main Menu", dialog("title"));

        // Hi Scores, with none kept yet
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("Hi Scores", dialog("title"));
        assertTrue(((String) dialog("multiText")).startsWith("No Hi Scores"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, IM.menuState);

        // Help is the fourth item; its Story is a paged text
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, IM.menuState);
        assertEquals("Help", dialog("title"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("Story", dialog("title"));
        Phone.press(Phone.DOWN);
        // On the Story page DOWN moves the page offset from 0 to 9, and UP brings it back to 0.
        assertEquals(9, dialog("pageOffset"));
        Phone.press(Phone.UP);
        assertEquals(0, dialog("pageOffset"));

        // About ends with the suite's version
        Phone.press(Phone.RIGHT_SOFT);
        // Back from About returns to menu state 4, the help menu, not to the main menu.
        assertEquals(4, IM.menuState);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("About", dialog("title"));
        assertTrue(((String) dialog("multiText")).endsWith("Version: " + IM.app.getAppProperty("MIDlet-Version") + ";"));

        // Back to the help menu, and Back again to the menu that opened it
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, IM.menuState);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, IM.menuState);
    }

    @Test
    public void aListLongerThanItsWindowShowsTheItemItWrapsTo() throws Exception {
        Phone.start();
        MenuScreen list = new MenuScreen();
        list.initList("", new String[7], "", "", 0);
        // UP on the first of seven items wraps the selection to index 6, and the window then ends
        // at item 7. DOWN then wraps to the top, so the window starts again at 0.
        list.onKey(Phone.UP);
        assertEquals(6, Phone.field(list, "selected"));
        assertEquals(7, Phone.field(list, "endItem"));
        list.onKey(Phone.DOWN);
        assertEquals(0, Phone.field(list, "firstItem"));
    }
}
