package renralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.ui.MainCanvas;
import renralia.storage.Messenger;
import stubs.PhoneFunctions;
import stubs.StandIns;

/**
 * The upgrade question (getinfo offers a newer ver; No goes on), then the payment question:
 * 1001 goes offline, the phone then reaches stand-ins that mark 1001 unpaid, their balancer
 * answers 402 (in the body) when 1001 goes online again, and Yes opens the SMS menu built from
 * getinfo's payment object; the chosen item's SMS goes to the "sms" number plus 1001 (the phone's
 * SMS stand-in logs it) and the number stays unpaid, so the login ends.
 */
public class PaymentTest {

    @Test
    public void upgradeQuestionThenPaymentQuestionAndSmsMenu() throws Exception {
        Phone.start("ver=9.9.9", "statusInBody=true");
        assertEquals(MainCanvas.getMidlet().getAppProperty("NEW_VERSION"), Phone.confirm(false));
        Phone.newAccount(1001, "secret1", -7);

        // offline; from now on the phone reaches stand-ins that mark 1001 unpaid; online again
        Phone.status(StartupThread.offlineLabel);
        Phone.waitFor("the logout", 10, () -> Messenger.getInstance().state == 0);
        Phone.servers.stop();
        Phone.servers = StandIns.start("httpPort=0", "chatPort=0", "unpaid=1001", "statusInBody=true");
        System.setProperty("http.proxyPort", String.valueOf(Phone.servers.httpPort));
        Phone.status(StartupThread.availableLabel);
        Phone.waitFor("the payment question", 60,
                () -> Phone.text(MainCanvas.getTopScreen()).contains(StartupThread.paymentLabel));
        Phone.answer(ChatScreen.confirmPopup, -6);
        Phone.waitFor("the SMS menu", 10, () -> Phone.text(MainCanvas.getTopScreen()).startsWith("Choose a payment"));
        String menu = Phone.text(MainCanvas.getTopScreen());
        assertTrue(menu, menu.contains("One month") && menu.contains("One year"));
        long at = PhoneFunctions.LOG.length();
        Phone.press(-5);
        Phone.logged(at, "sms sms://70001001 1\n");
        Phone.waitFor("the refused login to end", 20, () -> Messenger.getInstance().state == 0);
    }
}
