package renralia;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.ui.ImageAnimation;
import app.ui.MainCanvas;

/** The toolkit driven by key presses: a dialog's answer, focus moves and fire on a check box. */
public class ToolkitTest {

    @Test
    public void newUserQuestionAnswersToLeftKeyAndFormTakesFocusAndFire() throws Exception {
        Phone.start();
        // the first start shows the code's no-Bluetooth alert, then asks the new-user question
        Phone.waitFor("the new-user question", 60, () -> {
            if (MainCanvas.getTopScreen() != null && MainCanvas.getTopScreen() != ChatScreen.confirmPopup) {
                Phone.pressQuietly(-5);
            }
            return MainCanvas.getTopScreen() != null && MainCanvas.getTopScreen() == ChatScreen.confirmPopup;
        });
        Phone.settle();
        Phone.press(-6);
        Phone.waitFor("the account form, focus on its name", 10, () -> MainCanvas.getCurrentScreen() instanceof MainScreen
                && StartupThread.defaultName.equals(Phone.focusedLeaf().getText()));
        Phone.settle();
        Phone.press(-2);
        Phone.press(-2);
        Phone.waitFor("focus on the save-password box", 5, () -> StartupThread.savePassword.equals(Phone.focusedLeaf().getText()));
        ImageAnimation savePassword = Phone.focusedLeaf();
        assertTrue("it starts checked", savePassword.isChecked());
        Phone.press(-5);
        Phone.waitFor("fire to uncheck it", 5, () -> !savePassword.isChecked());
    }
}
