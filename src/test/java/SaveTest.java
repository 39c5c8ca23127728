/*
 * Tests the save profiles. save() opens the PDA from the shaft with 5, moves to row 5 and saves,
 * expecting pauseUntil to lie in the future. It then leaves through the last row. The test starts
 * five games with the one-letter names typed by keys 2-6 and saves each, keeping a copy of
 * keyBytes from the third. It then reads the "IMM" store and finally loads the third profile
 * through Continue Game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {

    /** Opens the PDA with 5 in the shaft and saves on its disk row. */
    private static void save() throws Exception {
        Phone.press('5');
        assertEquals(2, Phone.number(IM.mainScreen, "screenState"));
        Phone.press('2');
        // A single press of 2 moves the selection to row 5, the disk row.
        assertEquals(5, Phone.number(IM.mainScreen, "selectedRow"));
        Phone.press('5');
        assertTrue((Long) Phone.field(IM.mainScreen, "pauseUntil") > System.currentTimeMillis());
        // the last row leaves the PDA
        Phone.press('8');
        Phone.press('5');
        assertEquals(1, Phone.number(IM.mainScreen, "screenState"));
    }

    @Test
    public void aFifthProfileOverwritesTheOldestAndContinueLoadsAProfile() throws Exception {
        byte[] keys = null;
        for (int key = '2'; key <= '6'; key++) {
            Phone.newGame(key);
            save();
            if (key == '4') {
                keys = MissionCanvas.keyBytes.clone();
            }
            // The 5 ms gap keeps the saves' times apart, so that the oldest profile is not a tie.
            Thread.sleep(5);
        }
        RecordStore index = RecordStore.openRecordStore("IMM", false);
        assertEquals(8, index.getNumRecords());
        // The names sit in the odd records. Record 1 held A, the first name, until the fifth save
        // replaced it with M.
        assertEquals("M", new String(index.getRecord(1)));   // the fifth took the first's place
        assertEquals("D", new String(index.getRecord(3)));
        assertEquals("G", new String(index.getRecord(5)));
        index.closeRecordStore();

        // back to the main menu, then Start Game > Continue Game > the third profile, G
        Phone.newGame('2');
        Phone.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(10, IM.menuState);
        // Four profiles are listed even though five games were saved.
        assertEquals(4, Phone.field(IM.dialog, "itemCount"));
        // Two presses of DOWN move to the third item, G.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return IM.mode == 1 && Phone.number(IM.mainScreen, "screenState") == 1;
            }
        }, 3000);
        assertEquals("G", IM.playerName);
        // The loaded profile brings back G's pieces exactly as they were when G was saved.
        assertArrayEquals(keys, MissionCanvas.keyBytes);
    }
}
