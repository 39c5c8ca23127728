/*
 * Tests that the game remaps its keys on a Nokia 3650 device. In the shaft, 8 no longer scrolls
 * the lift (scrollDirection stays 0) while DOWN gives -1, and in room 2 key 6 puts the game in
 * state 4. Phone starts the emulator only once per JVM, so the device file takes effect only if
 * this test makes that first start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NokiaKeysTest {

    @Test
    public void onANokia3650TheKeysAreRemappedAndControlsSaySo() throws Exception {
        Phone.start("org/microemu/device/default/nokia3650.xml");
        Phone.newGame();
        assertTrue(IM.game.nokiaKeys);
        assertTrue(IM.app.texts[50].startsWith("Controls whilst in the lift shaft:;;Arrow keys/Joystick"));

        // in the shaft 8 is no longer down; the joystick is
        Phone.press('8');
        assertEquals(0, Phone.number(MissionCanvas.class, "scrollDirection"));
        Phone.press(Phone.DOWN);
        assertEquals(-1, Phone.number(MissionCanvas.class, "scrollDirection"));

        // in a room 6 draws the gun
        IM.app.startLevel(2, 1);
        Phone.press('6');
        assertEquals(4, Phone.number(IM.game, "state"));
    }
}
