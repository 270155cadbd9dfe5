package renralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.ui.MainCanvas;
import app.ui.ScreenForm;

/**
 * Ads: with adv on in getinfo the ad pages and their GIFs are fetched at login, the banner is
 * put into the header and the advert pops up; both open the ads' link, here a gg: link whose text
 * goes to 1002.
 */
public class AdsTest {

    @Test
    public void bannerInTheHeaderAdvertAndTheirLink() throws Exception {
        Phone.start("adv=1", "advLink=gg:1002@Hello from the advert");
        Peer bob = new Peer(1002, "secret2", 1001);
        Phone.newAccount(1001, "secret1", -7);
        Phone.waitFor("the advert", 30, () -> {
            ScreenForm popup = MainCanvas.getTopScreen();
            if (popup != null && Phone.text(popup.getCommands()).contains(StartupThread.menuAdvertisement)) {
                Phone.pressQuietly(-6);
                return true;
            }
            return false;
        });
        assertEquals("Hello from the advert", bob.awaitMessage(1001, 20));
        assertTrue(ChatScreen.pendingImage != null && ChatScreen.headerBar.children.contains(ChatScreen.pendingImage));
        Phone.focusOn(w -> w == ChatScreen.pendingImage);
        Phone.press(-5);
        assertEquals("Hello from the advert", bob.awaitMessage(1001, 20));
    }
}
