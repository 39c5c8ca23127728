import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {

    private static String hiScores() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        String text = (String) Phone.field(IM.dialog, "multiText");
        Phone.press(Phone.RIGHT_SOFT);
        return text;
    }

    @Test
    public void afterSixHoursTheMissionFailsAndAKeySavesTheScore() throws Exception {
        Phone.newGame('3');
        IM.app.startLevel(2, 1);
        // six hours of the game's clock have gone
        MissionCanvas.startTime -= 6 * 60 * 60 * 1000L;
        Phone.waitForNumber(IM.game, "state", 12, 2000);
        long end = (Long) Phone.field(IM.game, "gameOverAt");
        // the countdown, then "Mission Failed!" and the score, which takes a key after 3 s
        while (System.currentTimeMillis() < end + 3500) {
            Thread.sleep(100);
        }
        int score = LevelCanvas.score;
        Phone.press('5');
        assertEquals(1, IM.menuState);
        assertEquals(0, LevelCanvas.score);
        assertTrue(hiScores().contains("D   " + score + ";"));
    }

    @Test
    public void withAllPiecesTheControlRoomDoorEndsTheMission() throws Exception {
        Phone.newGame('4');
        // 127 searches made, 35 pieces among them; the last entry holds the 36th
        for (int i = 0; i < 128; i++) {
            MissionCanvas.keyBytes[i] = (byte) (i < 92 ? 0 : i - 91);
        }
        MissionCanvas.keyCount = 127;
        IM.app.startLevel(2, 1);
        Phone.walkTo(56);
        Phone.search();
        assertEquals(128, MissionCanvas.keyCount);
        IM.app.startLevel(6, 1);
        Phone.waitForNumber(IM.game, "phase", 13, 2000);
        Phone.walkTo(140);
        Phone.press('2');
        assertEquals(2, Phone.number(IM.game, "screenPhase"));
        // the launch aborted, the rocket, then the score
        Phone.waitForNumber(IM.game, "screenPhase", 5, 12000);
        int score = LevelCanvas.score;
        assertTrue(score > 20000);
        Phone.press('5');
        assertEquals(1, IM.menuState);
        assertTrue(hiScores().contains("G   " + score + ";"));
    }
}
