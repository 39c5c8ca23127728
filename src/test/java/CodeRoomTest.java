/*
 * Tests the code-room puzzle by steering its cursor with arrow keys and reading the game's private
 * fields. play starts a new game, opens the given room with startLevel and presses 2. It expects
 * state 11, then returns the game's sequence of cell numbers. pick moves the cursor first along x,
 * then along y, until it is within 8 px of the cell's centre, and selects the cell with 5. One
 * test makes a wrong first pick and expects the round to reset; the other copies the sequence
 * three times and waits for one more reward.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodeRoomTest {

    /** Holds 2/4/6/8 until the cursor stands in the cell, then picks it with 5. */
    private static void pick(final int cell) throws Exception {
        // Cells are numbered column by column in columns of six, and each cell is 16 px. For
        // example, cell 20 gives x = 3*16+8 = 56 and y = 2*16+8 = 40, the cell's centre.
        final int x = cell / 6 * 16 + 8, y = cell % 6 * 16 + 8;
        // The key is chosen once from where the cursor starts. Stopping within 8 px of the centre
        // leaves the cursor inside the target cell.
        Phone.holdUntil(Phone.number(IM.game, "cursorX") < x ? '6' : '4', new Phone.Condition() {
            public boolean holds() throws Exception {
                return Math.abs(Phone.number(IM.game, "cursorX") - x) < 8;
            }
        });
        Phone.holdUntil(Phone.number(IM.game, "cursorY") < y ? '8' : '2', new Phone.Condition() {
            public boolean holds() throws Exception {
                return Math.abs(Phone.number(IM.game, "cursorY") - y) < 8;
            }
        });
        Phone.press('5');
        // The pause gives the game time to take the pick before the next move or assertion reads
        // its fields.
        Thread.sleep(300);
    }

    private static int[] play(int room) throws Exception {
        Phone.newGame();
        IM.app.startLevel(room, 0);
        Phone.press('2');
        // The sequence is read only after the game is in state 11.
        assertEquals(11, Phone.number(IM.game, "state"));
        return (int[]) Phone.field(IM.game, "sequence");
    }

    @Test
    public void aWrongFirstPickEndsTheRound() throws Exception {
        int[] sequence = play(30);
        // the first square is in the first column; the cursor starts in the fourth
        pick(sequence[0] % 6 + 18);
        // A cell number of sequence[0] % 6 + 18 keeps the first square's row but sits in column 3.
        // For example, 2 becomes cell 20, which cannot be the first square. The wrong pick puts
        // state back to 0 and restarts the expected index at 0.
        assertEquals(0, Phone.number(IM.game, "state"));
        assertEquals(0, Phone.number(IM.game, "sequenceIndex"));
    }

    @Test
    public void copyingTheSequenceThreeTimesEarnsASnoozeOrALiftReset() throws Exception {
        int[] sequence = play(31);
        // The reward count is taken before any pick, so the wait below passes only on exactly one
        // more bulb or bonus.
        final int rewards = LevelCanvas.bulbs + LevelCanvas.bonusCount;
        for (int round = 0; round < 3; round++) {
            for (int s = 0; s < sequence.length; s++) {
                pick(sequence[s]);
            }
        }
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return LevelCanvas.bulbs + LevelCanvas.bonusCount == rewards + 1;
            }
        }, 8000);
    }
}
