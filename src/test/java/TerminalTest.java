import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TerminalTest {

    private static Object field(String name) throws Exception {
        return Phone.field(IM.game, name);
    }

    @Test
    public void theTerminalResetsLiftsAndSnoozesRobotsOnlyWithPassCodes() throws Exception {
        Phone.newGame();
        IM.app.startLevel(3, 1);   // room 3: a terminal on its entry floor at x 208
        Phone.walkTo(200);
        Phone.press('2');
        assertEquals((byte) 11, field("state"));

        // Reset lifts: refused without a lift reset, taken with one
        Phone.press('5');
        assertFalse((Boolean) field("hintActive"));
        LevelCanvas.bulbs = 1;
        Phone.press('5');
        assertTrue((Boolean) field("hintActive"));
        assertEquals(0, LevelCanvas.bulbs);

        // Snooze robots uses a snooze; it starts on Logout and lasts 10 s
        LevelCanvas.bonusCount = 1;
        Phone.press('8');
        Phone.press('5');
        assertEquals(0, LevelCanvas.bonusCount);
        assertEquals(-100L, field("freezeUntil"));
        Phone.press('8');
        Phone.press('5');
        assertEquals((byte) 0, field("state"));
        long freeze = (Long) field("freezeUntil") - System.currentTimeMillis();
        assertTrue(freeze > 9000 && freeze <= 10000);
    }
}
