import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoomTest {

    @Test
    public void theAgentWalksInFromTheShaftSearchesAndWalksBackOut() throws Exception {
        Phone.newGame();
        // the first shaft's upper corridor on the right leads to room 8
        Phone.holdUntil('6', new Phone.Condition() {
            public boolean holds() {
                return IM.mode == 0;
            }
        });
        assertEquals(8, Phone.field(IM.game, "levelIndex"));
        assertEquals(0, MissionCanvas.player.x);

        Phone.walkTo(56);
        int score = LevelCanvas.score;
        Phone.search();
        assertEquals(1, MissionCanvas.keyCount);
        assertEquals(MissionCanvas.keyBytes[0] == 0 ? score : score + 100, LevelCanvas.score);

        // off the left side: back in the same shaft, at its right door and the same height
        Phone.holdUntil('4', new Phone.Condition() {
            public boolean holds() {
                return IM.mode == 1;
            }
        });
        assertEquals(121, MissionCanvas.player.x);
        assertEquals(0, MissionCanvas.columnIndex);
        assertEquals(0, MissionCanvas.scrollPos[1]);
    }

    @Test
    public void aPuzzlesBonusComesWithItsNinthPieceAndALiftCarriesTheAgent() throws Exception {
        Phone.newGame();
        // pieces 1-8 and an empty search found; the next searches give piece 10, then piece 9
        byte[] keys = new byte[128];
        for (int i = 1; i <= 8; i++) {
            keys[i] = (byte) i;
        }
        keys[9] = 10;
        keys[10] = 9;
        MissionCanvas.keyBytes = keys;
        MissionCanvas.keyCount = 9;
        IM.app.startLevel(2, 1);   // room 2: entered on its bottom floor, no robots

        Phone.walkTo(56);
        int score = LevelCanvas.score;
        Phone.search();
        assertEquals(score + 100, LevelCanvas.score);
        Phone.walkTo(240);
        Phone.search();
        assertEquals(score + 100 + 600, LevelCanvas.score);

        // the room's lift stands at column 18 on this floor: up one floor
        Phone.walkTo(140);
        int y = MissionCanvas.player.y;
        Phone.press('2');
        assertEquals(10, Phone.number(IM.game, "state"));
        Phone.waitForNumber(IM.game, "state", 0, 5000);
        assertEquals(y - 50, MissionCanvas.player.y);
    }

    @Test
    public void aShotHitsTheMineAcrossTheFloor() throws Exception {
        Phone.newGame();
        IM.app.startLevel(22, 0);   // room 22: a mine patrols x 96-208 on the floor below
        final Sprite mine = ((Sprite[]) Phone.field(IM.game, "actors"))[0];
        final short[][] robots = (short[][]) Phone.field(IM.game, "actorState");
        Phone.walkTo(140);
        // down the lift while the mine heads for its right end
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return robots[0][1] > 0 && mine.x >= 160 && mine.x <= 180;
            }
        }, 10000);
        Phone.press('8');
        Phone.waitForNumber(IM.game, "state", 0, 5000);
        Phone.walkTo(10);
        Phone.press('6');
        Phone.press('0');
        Phone.waitForNumber(IM.game, "state", 5, 3000);
        Phone.press('0');
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MissionCanvas.actorHits[22][0] <= 0;
            }
        }, 3000);
        assertEquals(23, LevelCanvas.stock);
    }
}
