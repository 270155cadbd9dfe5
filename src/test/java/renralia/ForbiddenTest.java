package renralia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.ui.MainCanvas;

/** The getinfo check: a 403 (in the body) gives the refusal, Close ends the MIDlet. */
public class ForbiddenTest {

    @Test
    public void forbiddenGetinfoRefusesAndExits() throws Exception {
        Phone.start("forbidden=true", "statusInBody=true");
        MainMidlet midlet = (MainMidlet) MainCanvas.getMidlet();
        assertEquals(midlet.getAppProperty("FORBIDDEN"), Phone.confirm(true));
        Phone.waitFor("the MIDlet to end", 20, () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
