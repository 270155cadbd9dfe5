package renralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import app.ui.ImageAnimation;
import app.ui.MainCanvas;

/**
 * The toolkit driven by key presses: a dialog's answer, focus moves, fire on a check box and on a
 * field; and a GIF picture decoded as the ads are.
 */
public class ToolkitTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void newUserQuestionAnswersToLeftKeyAndFormTakesFocusAndFire() throws Exception {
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

        // the numeric number field holding letters: the native box refuses them and never shows,
        // and the form's frames go on with the text kept
        Phone.press(-1);
        ImageAnimation number = Phone.focusedLeaf();
        assertTrue(number != savePassword && number.getText() == null);
        number.setText("12a");
        Phone.press(-5);
        Phone.settle();
        assertFalse(Display.getDisplay(MainCanvas.getMidlet()).getCurrent() instanceof TextBox);
        assertEquals("12a", number.getText());
    }

    @Test
    public void gifWhoseLastTableColourHoldsABlockMarker() throws Exception {
        // 1x1, a global table of two colours (the last one 2C 3B 21), one pixel of colour 1
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, -1, -1, -1, 0x2C, 0x3B, 0x21,
            0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4C, 1, 0, 0x3B};
        ImageAnimation picture = ImageAnimation.createFromData(gif, 0);
        assertNotNull(picture);
        int[] pixel = new int[1];
        ((Image) picture.children.elementAt(0)).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x2C3B21, pixel[0] & 0xFFFFFF);
    }
}
