package renralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import app.ui.MainCanvas;

/** J1: the start downloads config, skin, fonts and locale from the stand-in and shows ChatScreen. */
public class StartupTest {

    @Test
    public void startLoadsSkinAndLocaleAndShowsTheChatScreen() throws Exception {
        Phone.start();
        Phone.waitFor("the chat screen", 60, () -> ChatScreen.getInstance() != null
                && MainCanvas.getCurrentScreen() == ChatScreen.getInstance());

        assertEquals(40, MainCanvas.skinImages.length);
        for (int i = 0; i < MainCanvas.skinImages.length; i++) {
            assertNotNull("skin image " + i, MainCanvas.skinImages[i]);
        }
        assertEquals("All", StartupThread.allGroup);
        assertEquals("Menu", StartupThread.menuMain);
    }
}
