import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShaftTest {

    @Test
    public void theLiftStopsAtTheNextCorridorAndItsDoorLeadsToTheRoomBehind() throws Exception {
        Phone.newGame();
        Phone.press('8');
        Phone.waitForNumber(MissionCanvas.class, "scrollDirection", 0, 5000);
        // the first shaft's next corridor is on the right at the lower stop of its second floor
        assertEquals(-288, MissionCanvas.scrollPos[1]);
        assertEquals(5, MissionCanvas.cellStates[1][1]);

        Phone.holdUntil('6', new Phone.Condition() {
            public boolean holds() {
                return IM.mode == 0;
            }
        });
        assertEquals(29, Phone.field(IM.game, "levelIndex"));
        assertEquals((2 + 1) * 50 - 32, MissionCanvas.player.y);
    }
}
