import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {

    @Test
    public void optionsToggleMusicAndQuitSavesTheFlags() throws Exception {
        Phone.start();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(6, IM.menuState);
        Phone.press(Phone.LEFT_SOFT);   // Change: Music Off
        assertEquals(0, Sprite.extractBits(IM.options, 29, 1, false));
        assertEquals(1, Sprite.extractBits(IM.options, 30, 1, false));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, IM.menuState);

        // Four presses of DOWN take the main menu from Start Game to Quit.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);   // Quit: the copyright screen, then the end
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                String[] stores = RecordStore.listRecordStores();
                return stores != null && java.util.Arrays.asList(stores).contains("set");
            }
        }, 5000);
        RecordStore set = RecordStore.openRecordStore("set", false);
        assertArrayEquals(new byte[] {0, 1}, set.getRecord(1));
    }
}
