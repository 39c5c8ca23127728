import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

    @Test
    public void theSplashEndsInTheMainMenuWhichAnswersKeys() throws Exception {
        Phone.start();
        assertSame(IM.mainScreen, IM.display.getCurrent());
        assertEquals(5, Phone.field(IM.dialog, "itemCount"));
        assertEquals("Main Menu", Phone.field(IM.dialog, "title"));

        // Help is the fourth item
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, IM.menuState);
        assertEquals("Help", Phone.field(IM.dialog, "title"));
    }
}
