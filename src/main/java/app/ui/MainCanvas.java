/*
 * Runs the application's canvas: a background thread loops over frames that switch to a newly
 * requested screen, tick the registered tick screen and timers, apply the idle keyboard lock, turn
 * queued key and pointer input into form events, and paint the current form plus stacked overlays,
 * paced to about 20 frames a second. Nearly all state is static, so the one canvas made by the
 * constructor is shared by every caller; the constructor runs first, then prepare, then begin.
 * Blocking helpers (native alert, list and text box, and in-canvas modal forms and menus) wait in
 * polling loops or nested frame loops until a command or the form ends them. The class also holds
 * bitmap font drawing, skin frame and tiling helpers, a GIF frame decoder, comma-list and
 * JSON-like text lookups, key setup from a stored record or platform probing, and call, SMS and
 * URL requests.
 */
package app.ui;

import renralia.ChatScreen;
import renralia.StartupThread;
import renralia.storage.ByteUtil;
import renralia.storage.RecordFile;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {
    private static MIDlet midlet;
    /**
     * Coarse memory class set by the constructor from the runtime's total memory: 1024, 700 or 550
     * KiB, or 0 when the total falls between 550 and 700 KiB.
     */
    private static int memoryLevel;
    private static MainCanvas canvas;
    /**
     * While true, runFrame still paints the form but delivers no queued key or pointer action to
     * it.
     */
    private static boolean inputBlocked;
    private static Graphics graphics;
    /**
     * Lock screen form built in prepare around softMenu; runFrame paints it instead of the current
     * form while locked.
     */
    private static ScreenForm activeMenu;
    private static ImageAnimation softMenu;
    private static Display display;
    /**
     * Form that runFrame drives each frame from the main loop; changed only by run when nextScreen
     * differs from it.
     */
    private static ScreenForm currentScreen;
    /**
     * Screen requested by setNextScreen; run picks it up at the start of the next loop pass and
     * clears it.
     */
    private static ScreenForm nextScreen;
    /**
     * Forms open on top of the current one: modal forms added by runModal and overlays (bit 39)
     * added by pushScreen, in opening order, last on top.
     */
    private static Vector screenStack;
    /**
     * Form set by setScreen that gets tick with elapsed milliseconds each frame, tick(0) while a
     * native dialog waits, pause and resume on minimise, chooseIcon on resize and releaseMemory
     * under low memory.
     */
    private static ScreenForm tickScreen;
    /**
     * Set by begin before the thread starts, so a second begin and any later prepare return at
     * once; the main loop runs while it stays true.
     */
    public static boolean running;
    private Thread thread;
    /**
     * Device family code, loaded from the settings record or probed in loadSettings; 0 means not
     * yet known, and 7 enables the native soft commands.
     */
    public static int platformCode;
    private static boolean started;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Set by minimise and setModal(true); resumeDisplay restores the canvas only while it is true.
     */
    private static boolean repaintNeeded;
    /**
     * True while a native dialog or text box is up; runFrame returns right after ticking, so no
     * input, lock or painting happens until setModal(false).
     */
    private static boolean modalActive;
    public static Image[] skinImages;
    public static boolean ready;
    public static int leftKey;
    public static int upKey;
    public static int rightKey;
    public static int downKey;
    public static int leftSoftKey;
    public static int rightSoftKey;
    private static int centerSoftKey;
    public static int fireKey;
    public static int backspaceKey;
    public static int enterKey;
    /**
     * -255, used as a key code that no mapping matches; centerSoftKey, spaceKey and shiftKey are
     * set to it to switch those keys off.
     */
    private static int keyUnset;
    private static int shiftKey;
    private static int spaceKey;
    public static boolean doubleScreen;
    public static boolean qwertyKeyboard;
    public static boolean doubleMenu;
    public static boolean specialImages;
    /**
     * Time taken once per frame in runFrame; input handlers stamp lastInputTime with it, so lock
     * timing works at frame resolution rather than event time.
     */
    public static long clock;
    private static long lastPointerTime;
    public static int lastPointerX;
    public static int lastPointerY;
    private static int starKeyCode;
    /**
     * Copy of leftSoftKey taken when the config is applied; keyPressed accepts it like the star
     * key as the first step of unlocking.
     */
    private static int leftSoftMirror;
    /**
     * Copy of fireKey taken by applyConfig; when it equals Canvas.FIRE the unlock check compares
     * game actions, otherwise raw key codes.
     */
    private static int fireGameAction;
    /**
     * Unlock progress: 0 waits for the first step (star, left soft key or a left-half tap), 1
     * waits for the second step within 2 s.
     */
    private static int touchState;
    private static int idleTimeout;
    private static boolean idleLockEnabled;
    private static boolean locked;
    /**
     * True once the locked screen has been blacked out, so the black fill is flushed only once and
     * a resize repaints black instead of the forms.
     */
    private static boolean blankShown;
    /**
     * Requests a full repaintAll of the current form and all stacked screens at the next unlocked
     * frame.
     */
    private static boolean needRedraw;
    /**
     * While true the idle timer cannot lock the keyboard; setLoading sets it as well.
     */
    private static boolean noIdleLock;
    /**
     * Clock value of the last input or lock change; idle locking and the 5 s lock-screen display
     * are measured from it.
     */
    private static long lastInputTime;
    private static boolean hasPointer;
    private static int pointerX;
    private static int pointerY;
    /**
     * Pointer action waiting for the next frame: 15 press, 16 repeated press, 17 drag; -100 and
     * other values not above 0 mean none.
     */
    private static int pendingPointerAction;
    public static String okLabel;
    public static String noLabel;
    public static String lockedMessage;
    public static String unlockHint;
    public static String editHint;
    private static String clearLabel;
    /**
     * Last raw key from keyPressed or keyRepeated; runFrame overwrites it with the remapped code
     * before delivering, and getPendingKey returns that value.
     */
    private static int pendingKey;
    private static boolean keyPending;
    public static int screenMode;
    private static boolean confirmOnExit;
    /**
     * Timers updated with the frame clock on every unlocked frame; prepare adds frameTimer.
     */
    public static final Vector tasks;
    public static FrameTimer frameTimer;
    /**
     * One-slot buffer reused by readPixel, so concurrent calls share it.
     */
    private static int[] pixelBuffer;
    public static int frameCount;
    /**
     * Plain setting stored and returned by setBorder and getBorder; nothing here reads it
     * otherwise.
     */
    private static int border = 0;
    static ImageAnimation bottomMenu;
    static ImageAnimation subMenu;
    static boolean dualMode;
    /**
     * Ancestor chain of the form from the previous frame, at most 20 deep, compared slot by slot
     * with currWidgets to send enter and leave events.
     */
    private static Widget[] prevWidgets;
    private static Widget[] currWidgets;
    private static Command statusCommand;
    private static Command menuCommand;
    private static Vector fontList;
    private static FontGlyphs currentFont;
    /**
     * Set by applyConfig: slots 0 to 9 hold the value under keys "0" to "9" or null; slot 10 is
     * left null there.
     */
    static String[] keyMappings;
    private static Alert alert;
    private static boolean alertResult;
    private static List list;
    private static String listResult;
    private static Command listCancelCommand;
    private static TextBox textBox;
    private static Command textOkCommand;
    private static Command textCancelCommand;
    private static Command alertOkCommand;
    private static Command alertCancelCommand;
    private static String textResult;
    private static long now;
    private static long lastFrameTime;
    private static long previousClock;
    private static int frameDelta;
    private static int listColor;

    public static MIDlet getMidlet() {
        return midlet;
    }

    /**
     * Pauses the tick screen and asks the display to put the application in the background; the
     * set flag lets showNotify and resumeDisplay bring the canvas back later.
     */
    public static void minimise() {
        if (tickScreen != null) {
            tickScreen.pauseScreen();
        }
        display.setCurrent(null);
        repaintNeeded = true;
    }

    /**
     * Reports true whenever the canvas is not shown, which includes while a native dialog covers
     * it.
     */
    public final static boolean isMinimised() {
        if (canvas.isShown() == false) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless minimise or setModal(true) left repaintNeeded set, so repeated
     * showNotify calls do not keep resetting the display.
     */
    public static void resumeDisplay() {
        if (display != null && repaintNeeded) {
            display.setCurrent(canvas);
            if (tickScreen != null) tickScreen.resumeScreen();
            repaintNeeded = false;
        }
    }

    /**
     * Sleeps on the calling thread; an interruption cuts the wait short with no error.
     */
    public final static void pause(int timeout) {
        try {
            Thread.sleep(timeout);
            return;
        } catch (Exception e) {
            // fall through
        }
    }

    /**
     * Stores the midlet, display and canvas in static fields and makes the canvas current, so
     * every static helper has something to work on afterwards.
     */
    public MainCanvas(MIDlet midlet) {
        // false keeps key events flowing to keyPressed, keyRepeated and keyReleased.
        super(false);
        this.midlet = midlet;
        Display display = Display.getDisplay(midlet);
        // canvas and display are set before loadSettings, which may switch to full screen and may
        // show a confirm alert through them.
        canvas = this;
        this.display = display;
        display.setCurrent(this);
        graphics = getGraphics();
        hasPointer = hasPointerEvents();
        long mem = Runtime.getRuntime().totalMemory();
        // Rounds total memory down to a class; for example 800 KiB gives 700 KiB and 2 MiB gives
        // 1024 KiB.
        if (mem > (1024 << 10)) {
            memoryLevel = (1024 << 10);
        } else if (mem > 700 << 10) {
            memoryLevel = (700 << 10);
        } else if (mem <= (550 << 10)) {
            memoryLevel = (550 << 10);
        }
        // Loads or probes the platform code and sets default keys before the descriptor properties
        // below can only add double screen or QWERTY mode.
        loadSettings();
        String sm;
        if ((sm = midlet.getAppProperty("MIDlet-Screen-Mode")) != null) {
            sm = sm.toLowerCase();
            if (sm.indexOf("both") != -1) doubleScreen = true;
        }
        String qm;
        if ((qm = midlet.getAppProperty("MIDlet-QWERTY-Mode")) != null) {
            qm = qm.toLowerCase();
            // A QWERTY device turns the shift key off by giving it the unset code.
            if (qm.indexOf("true") != -1) { qwertyKeyboard = true; shiftKey = keyUnset; }
        }
    }

    /**
     * Builds the lock screen, the bottom menu and the text box commands; it needs the midlet, so
     * it runs after the constructor, and before begin, since it returns once running is set.
     */
    public static void prepare() {
        if (running) {
            return;
        }
        // Registers the shared frame timer so runFrame updates it each frame.
        tasks.addElement(frameTimer);
        String ok = midlet.getAppProperty("OK");
        if (ok == null) ok = okLabel;
        String unlock;
        String message;
        // Devices with a pointer or QWERTY keys get an unlock item next to OK and the unlock hint;
        // others get only OK in the middle slot and the star-key message.
        if (hasPointer || qwertyKeyboard) {
            if ((unlock = midlet.getAppProperty("UNLOCK")) == null) unlock = "unlock";
            if (hasPointer) {
                softMenu = ImageAnimation.menuBar(ImageAnimation.menuItem(unlock, -1, ImageAnimation.ENABLED, 1), null, ImageAnimation.menuItem(ok, -1, ImageAnimation.ENABLED, 1));
            } else {
                softMenu = ImageAnimation.menuBar(ImageAnimation.menuItem(unlock, -1, ImageAnimation.ENABLED, 1), ImageAnimation.menuItem(ok, -1, ImageAnimation.ENABLED, 1), null);
            }
            message = unlockHint;
        } else {
            softMenu = ImageAnimation.menuBar(null, ImageAnimation.menuItem(ok, -1, ImageAnimation.ENABLED, 1), null);
            message = lockedMessage;
        }
        // A DEL descriptor property overrides the clear label used in the bottom menu.
        String del = midlet.getAppProperty("DEL");
        if (del != null) clearLabel = del;
        bottomMenu = ImageAnimation.menuBar(ImageAnimation.menuItem(okLabel, -1, ImageAnimation.ENABLED, 1), null, ImageAnimation.menuItem(clearLabel, -1, ImageAnimation.ENABLED, 1));
        // The lock screen is a form holding the soft menu with the chosen message as content;
        // setLocked refreshes it and runFrame paints it.
        activeMenu = ScreenForm.create(0, 0, 0, 0, 0, softMenu);
        activeMenu.setContent(null, message);
        // showTextInput attaches these two commands and commandAction compares against them, so
        // text input relies on prepare having run.
        textOkCommand = new Command(okLabel, Command.OK, 1);
        textCancelCommand = new Command(noLabel, Command.CANCEL, 1);
    }

    /**
     * Starts the frame thread only when not already running; running is set before start so the
     * thread's loop sees it true.
     */
    public final void begin() {
        if (running == false) {
            thread = new Thread(this);
            running = true;
            modalActive = false;
            thread.start();
        }
    }

    protected final void sizeChanged(int width, int height) {
        graphics = getGraphics();
    }

    /**
     * Caches the canvas height the first time (the field starts at -1); runFrame also updates it
     * whenever the canvas is resized.
     */
    public final static int getScreenHeight() {
        if (screenHeight == -1 && canvas != null) {
            screenHeight = canvas.getHeight();
        }
        // On one specific platform string the height is always recomputed with 60 pixels taken
        // off.
        if (System.getProperty("microedition.platform").toLowerCase().indexOf("samsung-gt-s3650") != -1) {
            screenHeight = canvas.getHeight() - 60;
        }
        return screenHeight;
    }

    /**
     * Same lazy caching as getScreenHeight, without any platform adjustment.
     */
    public final static int getScreenWidth() {
        if (screenWidth == -1 && canvas != null) {
            screenWidth = canvas.getWidth();
        }
        return screenWidth;
    }

    public final static int screenWidth() { return getScreenWidth(); }

    public final static int screenHeight() { return getScreenHeight(); }

    public final static void vibrate(int duration) {
        display.vibrate(duration);
    }

    /**
     * Shows a native confirmation alert and blocks the caller until a command arrives; true only
     * when the yes command was chosen, false for no or a null yes label; the title argument is not
     * shown.
     */
    public static boolean showConfirm(String title, String message, String yes, String no) {
        if (yes == null) {
            return false;
        }
        // The current screen gets event 19 before the dialog; commandAction sends it 18 when the
        // dialog closes.
        dispatchEvent(currentScreen, 19);
        setModal(true);
        alertResult = false;
        alert = new Alert(null, message, null, AlertType.CONFIRMATION);
        alertOkCommand = new Command(yes, Command.OK, 1);
        alert.addCommand(alertOkCommand);
        if (no != null) {
            alertCancelCommand = new Command(no, Command.CANCEL, 1);
            alert.addCommand(alertCancelCommand);
        }
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(canvas);
        display.setCurrent(alert);
        // Polls every 50 ms, ticking the tick screen with 0 elapsed, until commandAction or
        // showNotify calls setModal(false).
        while (modalActive) {
            try {
                if (tickScreen != null) tickScreen.tick(0);
                Thread.sleep(50);
            } catch (Exception e) {
                // fall through
            }
        }
        return alertResult;
    }

    public static boolean showDialog(String title, String message, String yes, String no) { return showConfirm(title, message, yes, no); }

    /**
     * Shows a native implicit list and blocks like showConfirm; returns the chosen item's text, or
     * null when the list is cancelled or items is empty.
     */
    public static String selectOption(String title, String cancel, String[] items) {
        if (items == null || items.length == 0) {
            return null;
        }
        dispatchEvent(currentScreen, 19);
        setModal(true);
        listResult = null;
        list = new List(title, List.IMPLICIT, items, null);
        list.setCommandListener(canvas);
        listCancelCommand = new Command(cancel, Command.CANCEL, 1);
        list.addCommand(listCancelCommand);
        display.setCurrent(list);
        while (modalActive) {
            try {
                if (tickScreen != null) tickScreen.tick(0);
                Thread.sleep(50);
            } catch (Exception e) {
                // fall through
            }
        }
        return listResult;
    }

    /**
     * Shows a native text box and blocks; returns the edited text on OK and the starting text
     * otherwise, because a cancel leaves textResult null and it falls back to text.
     */
    public static final String showTextInput(String title, String text, int maxLength, int constraints) {
        dispatchEvent(currentScreen, 19);
        setModal(true);
        textResult = null;
        // The box throws when the starting text exceeds its size, so the text is cut first; for
        // example "hello world" with maxLength 5 starts the box with "hello", which is also what a
        // cancel returns.
        if (text != null && text.length() > maxLength) {
            text = text.substring(0, maxLength);
        }
        try {
            if (title == null) title = "";
            textBox = new TextBox(title, text, maxLength, constraints);
            textBox.addCommand(textOkCommand);
            textBox.addCommand(textCancelCommand);
            textBox.setCommandListener(canvas);
            display.setCurrent(textBox);
            while (modalActive) {
                try {
                    if (tickScreen != null) tickScreen.tick(0);
                    Thread.sleep(50);
                } catch (Exception e) {
                    // fall through
                }
            }
        } catch (Exception e) {
            // The box refused the text for its constraints (letters in a numeric box) and never
            // showed: the screen gets 18 and modal state ends, as on a cancel.
            dispatchEvent(currentScreen, 18);
            setModal(false);
        }
        if (textResult == null) textResult = text;
        textBox = null;
        // Drops any key queued while the box was up so it is not replayed to the form.
        keyPending = false;
        return textResult;
    }

    /**
     * Receives commands for the canvas and for the native dialogs; a dialog command records its
     * result, makes the canvas current again, sends 18 to the current screen and ends modal mode.
     */
    public final void commandAction(Command c, Displayable d) {
        boolean restoreDisplay = false;
        // Canvas commands, used only on platform code 7, are replayed as left or right soft key
        // presses and leave the display as it is.
        if (d == canvas) {
            if (c == menuCommand) {
                restoreDisplay = true;
                keyPressed(leftSoftKey);
            } else if (c == statusCommand) {
                restoreDisplay = true;
                keyPressed(rightSoftKey);
            }
        } else if (d == textBox) {
            if (c == textOkCommand) {
                // OK copies the box content into textResult; cancel clears it, and showTextInput
                // then returns the starting text.
                textResult = textBox.getString();
            } else if (c == textCancelCommand) {
                textResult = null;
            }
        } else if (d == alert) {
            if (c == alertOkCommand) {
                alertResult = true;
            } else if (c == alertCancelCommand) {
                alertResult = false;
            }
            alert = null;
        } else if (d == list) {
            // The selected item's text becomes the result; any other command leaves the null set
            // by selectOption.
            if (c == List.SELECT_COMMAND) {
                listResult = list.getString(list.getSelectedIndex());
            } else if (c == textCancelCommand) {
                listResult = null;
            }
            list = null;
            listCancelCommand = null;
        }
        if (restoreDisplay == false) {
            display.setCurrent(this);
            dispatchEvent(currentScreen, 18);
            setModal(false);
        }
    }

    public static final void setBorder(int width) {
        border = width;
    }

    public static final int getBorder() {
        return border;
    }

    public static final void setScreenMode(int mode) {
        screenMode = mode;
    }

    public static void setInputBlocked(boolean b) {
        inputBlocked = b;
    }

    /**
     * Entering modal mode marks the display for restoring; leaving it restarts the idle timer from
     * now, so the lock does not trip right after a long dialog, and requests a full repaint.
     */
    public static void setModal(boolean modal) {
        if (modal) {
            modalActive = true;
            keyPending = false;
            repaintNeeded = true;
        } else {
            keyPending = false;
            lastInputTime = clock = System.currentTimeMillis();
            needRedraw = true;
            modalActive = false;
            repaintNeeded = false;
        }
    }

    protected final void hideNotify() {
        graphics = getGraphics();
    }

    /**
     * Fetches new graphics and restores the canvas if it was hidden by minimise or a dialog;
     * ending modal here means the canvas coming back always frees waiting dialog loops.
     */
    protected final void showNotify() {
        graphics = getGraphics();
        resumeDisplay();
        setModal(false);
    }

    /**
     * Routes an event through the current screen; a null screen or target drops it.
     */
    private static void dispatchEvent(Widget target, int event) {
        if (currentScreen != null && target != null) {
            currentScreen.sendEvent(target, event);
        }
    }

    /**
     * Queues a key as if pressed; runFrame delivers it on the next unlocked frame, and a newer key
     * before then replaces it.
     */
    public static final void setPendingKey(int key) {
        pendingKey = key;
        keyPending = true;
    }

    public static final int getPendingKey() {
        return pendingKey;
    }

    /**
     * Also restarts the idle timer so the lock is measured from this change.
     */
    public static final void setNoIdleLock(boolean bl) {
        noIdleLock = bl;
        lastInputTime = clock;
    }

    public static final void setLoading(boolean bl) { setNoIdleLock(bl); }

    public static final void setAutoLock(boolean enabled) {
        idleLockEnabled = enabled;
        lastInputTime = clock;
    }

    /**
     * Locking refreshes the lock screen, so prepare must have built it; unlocking asks for a full
     * repaint. Either way the idle timer restarts, which keeps the lock screen visible for 5 s
     * after locking.
     */
    public static final void setLocked(boolean bl) {
        MainCanvas.locked = bl;
        if (bl) {
            activeMenu.refresh();
        } else {
            needRedraw = true;
        }
        lastInputTime = clock;
    }

    public static final boolean isLocked() {
        return locked;
    }

    public static final boolean isAutoLock() {
        return idleLockEnabled;
    }

    public static final void setLockTime(int timeout) {
        idleTimeout = timeout;
    }

    public static final int getLockTime() {
        return idleTimeout;
    }

    /**
     * Only acts when the lock screen has exactly three children, and passes the new menu together
     * with the sub menu of the third child to replaceMenu.
     */
    public static final void setSoftMenu(ImageAnimation ia) {
        if (activeMenu != null && activeMenu.children.size() == 3) {
            activeMenu.replaceMenu(ia, ((ImageAnimation)activeMenu.children.elementAt(2)).getSubMenu());
        }
    }

    public static final void setBottomMenu(ImageAnimation ia) {
        bottomMenu = ia;
    }

    /**
     * Takes effect at the next pass of the main loop, not immediately; setting the screen that is
     * already current does nothing.
     */
    public static final void setNextScreen(ScreenForm screen) {
        nextScreen = screen;
    }

    public static final void show(ScreenForm screen) { setNextScreen(screen); }

    public static final ScreenForm getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Returns the last stacked form, modal or overlay alike, or null when nothing is stacked.
     */
    public static final ScreenForm getTopScreen() {
        if (screenStack.isEmpty() == false) {
            return (ScreenForm)screenStack.lastElement();
        }
        return null;
    }

    /**
     * The top stacked modal takes precedence over the current one: the screen whose frames run.
     * Overlays (bit 39, stacked by pushScreen, such as the contact tooltip) run none.
     */
    public static final ScreenForm getVisibleScreen() {
        for (int i = screenStack.size() - 1; i >= 0; i--) {
            ScreenForm screen = (ScreenForm)screenStack.elementAt(i);
            if (screen.hasFlag(549755813888L) == false) return screen;
        }
        return currentScreen;
    }

    /**
     * Runs a nested frame loop on the calling thread until the form sets finished; while on the
     * stack the form is what runFrame drives, and repaintAll paints it over the current screen.
     * Calls can nest, each one stacking on top.
     */
    private final static void runModal(ScreenForm screen) {
        if (currentScreen != null) {
            currentScreen.sendEvent(screen, 19);
        }
        keyPending = false;
        // Clearing queued key and pointer input on both entry and exit keeps a press meant for one
        // screen from reaching the other.
        pendingPointerAction = -100;
        screen.refresh();
        screenStack.addElement(screen);
        screen.finished = false;
        needRedraw = true;
        // Each pass is a full frame with ticking, pacing and input delivered to this form, so the
        // form must set finished itself, for example from its key handling.
        while (screen.finished == false) {
            canvas.runFrame(screen);
        }
        screenStack.removeElement(screen);
        keyPending = false;
        pendingPointerAction = -100;
        // After the modal closes the current screen is refreshed and gets event 18, and the next
        // frame repaints everything.
        if (currentScreen != null) {
            currentScreen.refresh();
            currentScreen.sendEvent(currentScreen, 18);
        }
        needRedraw = true;
    }

    /**
     * Returns the popup's resultCode after it closes, or -100 for a null popup.
     */
    public final static int showModal(ScreenForm popup) {
        if (popup == null) {
            return -100;
        }
        // On platform code 7 the popup held in ChatScreen.confirmPopup gets native yes and no
        // commands before it opens.
        if (platformCode == 7 && popup == ChatScreen.confirmPopup && platformCode == 7) {
            MainCanvas.setRightCommand(new Command(StartupThread.noLabel, Command.CANCEL, 1));
            MainCanvas.setLeftCommand(new Command(StartupThread.yesLabel, Command.OK, 1));
        }
        popup.modalOpen = true;
        MainCanvas.runModal(popup);
        popup.modalOpen = false;
        return popup.resultCode;
    }

    public final static int showDialog(ScreenForm popup) { return showModal(popup); }

    /**
     * Opens the form's first child as a menu, attached to a preselected menu when pendingMenu is
     * set, and returns whatever the form left in pendingMenu when the modal ended, clearing it
     * again.
     */
    public final static ImageAnimation showMenu(ScreenForm form) {
        if (form == null) {
            return null;
        }
        // prepareMenus runs first so that child 0 is the menu this method casts and attaches.
        form.prepareMenus();
        ImageAnimation menu = (ImageAnimation)form.children.elementAt(0);
        if (form.pendingMenu == null) {
            menu.attachTo(form);
        } else {
            menu.attachTo(form, form.pendingMenu);
        }
        form.pendingMenu = null;
        form.modalOpen = true;
        MainCanvas.runModal(form);
        form.modalOpen = false;
        menu = form.pendingMenu;
        form.pendingMenu = null;
        return menu;
    }

    /**
     * Sets bits 16 to 18 (0x70000) through setFlags, then ORs in only those bits of slot; for
     * example slot 0x20000 adds its bit while slot 5 adds nothing.
     */
    public final static ImageAnimation showMenuFor(ScreenForm form, ImageAnimation menu, int slot) {
        form.requestedMenu = menu;
        form.setFlags(458752L);
        form.flags |= slot & 0x70000;
        return MainCanvas.showMenu(form);
    }

    public final static ImageAnimation showMenu(ScreenForm form, ImageAnimation menu, int slot) { return showMenuFor(form, menu, slot); }

    /**
     * Only overlays flagged with bit 39 are stacked, and a form already on the stack is not added
     * twice.
     */
    public final static void pushScreen(ScreenForm form) {
        if (form != null && form.hasFlag(549755813888L) && screenStack.contains(form) == false) {
            screenStack.addElement(form);
        }
    }

    /**
     * Removing an overlay forces a full repaint so its area is drawn over by the screens below.
     */
    public final static void popScreen(ScreenForm form) {
        if (form != null && form.hasFlag(549755813888L) && screenStack.contains(form)) {
            screenStack.removeElement(form);
            needRedraw = true;
        }
    }

    /**
     * Registers the form that receives ticks; runFrame calls tick inside a try, so a null here
     * only raises an exception that is ignored.
     */
    public final static void setScreen(ScreenForm form) {
        tickScreen = form;
    }

    /**
     * Draws a white screen with the app title, a percentage label, an optional hint and an orange
     * bar, then flushes at once without waiting for a frame; progress counts in 25 steps.
     */
    public static void showProgress(int progress, int total, String label, String hint, Image logo) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int barWidth = getScreenWidth() * 3 / 4;
        int barHeight = getScreenHeight() / 15;
        int barX = (getScreenWidth() >> 1) - (barWidth >> 1);
        int barY = getScreenHeight() * 3 / 4;
        // Values above 25 are capped; negative values are not.
        if (progress > 25) {
            progress = 25;
        }
        graphics.setColor(0);
        graphics.drawString(getAppInfo(true), getScreenWidth() >> 1, barY - 3 * Font.getDefaultFont().getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        String text = String.valueOf(label) + " " + Integer.toString(progress * 100 / 25) + "%";
        // filled part of the bar in 1/256 steps
        int filled = (progress << 8) / 25;
        if (label != null) {
            graphics.drawString(text, getScreenWidth() >> 1, barY - Font.getDefaultFont().getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (hint != null) {
            graphics.drawString(hint, getScreenWidth() >> 1, barY + barHeight + (Font.getDefaultFont().getHeight() << 1), Graphics.BOTTOM | Graphics.HCENTER);
        }
        graphics.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
        graphics.setColor(254, 170, 3);
        // Width is barWidth times progress/25 in 1/256 units; progress 10 with a 180-pixel bar
        // gives filled 102 and 180*102>>8 = 71 pixels, with the label at 40%.
        graphics.fillRect(barX, barY, barWidth * filled >> 8, barHeight);
        canvas.flushGraphics();
    }

    /**
     * Removes both native soft commands from the canvas whatever the platform code.
     */
    public static void clearCommands() {
        canvas.removeCommand(menuCommand);
        canvas.removeCommand(statusCommand);
    }

    /**
     * On platform code 7 replaces the left native command (null just removes it) and routes it
     * through commandAction, which presses leftSoftKey; other platforms ignore the call.
     */
    public static void setLeftCommand(Command c) {
        if (platformCode == 7) {
            if (c != null) {
                canvas.removeCommand(menuCommand);
                menuCommand = c;
                canvas.addCommand(c);
                canvas.setCommandListener(canvas);
            } else {
                canvas.removeCommand(menuCommand);
            }
        }
    }

    public static void setRightCommand(Command c) {
        if (platformCode == 7) {
            if (c != null) {
                canvas.removeCommand(statusCommand);
                statusCommand = c;
                canvas.addCommand(c);
                canvas.setCommandListener(canvas);
            } else {
                canvas.removeCommand(statusCommand);
            }
        }
    }

    /**
     * Restores the main and status labels on the native commands; the alternate set below uses OK
     * and back.
     */
    public static void setDefaultCommands() {
        if (platformCode == 7) {
            setRightCommand(new Command(StartupThread.menuStatus, Command.CANCEL, 1));
            setLeftCommand(new Command(StartupThread.menuMain, Command.OK, 1));
        }
    }

    public static void setAltCommands() {
        if (platformCode == 7) {
            setRightCommand(new Command(StartupThread.menuBack, Command.CANCEL, 1));
            setLeftCommand(new Command(StartupThread.menuOK, Command.OK, 1));
        }
    }

    /**
     * Main loop of the frame thread: switches screens when one is requested, then runs one frame
     * for the current screen, until running turns false.
     */
    public final void run() {
        graphics = getGraphics();
        frameCount = 0;
        now = clock = System.currentTimeMillis();
        lastInputTime = clock;
        while (running) {
            // On a switch the old screen gets 19 for itself and 18 for the incoming one, then the
            // new screen gets 18, is sized and laid out with a null paint, and queued input is
            // dropped.
            if (nextScreen != null && nextScreen != currentScreen) {
                if (currentScreen != null) {
                    currentScreen.sendEvent(currentScreen, 19);
                    currentScreen.sendEvent(nextScreen, 18);
                }
                currentScreen = nextScreen;
                currentScreen.sendEvent(currentScreen, 18);
                nextScreen = null;
                currentScreen.refresh();
                if (currentScreen != null) {
                    currentScreen.setSize(screenWidth, screenHeight);
                    currentScreen.paint(null);
                    currentScreen.refresh();
                }
                keyPending = false;
            }
            runFrame(currentScreen);
        }
    }

    /**
     * Sizes, refreshes and paints the current screen, then each stacked screen from bottom to top,
     * so overlays end up on top; runFrame passes false and flushes later itself.
     */
    public static final void repaintAll(boolean flush) {
        if (currentScreen != null) {
            currentScreen.setSize(screenWidth, screenHeight);
            currentScreen.refresh();
            currentScreen.paint(graphics);
        }
        int i = 0;
        while (true) {
            if (i < screenStack.size()) {
                ScreenForm form;
                if ((form = (ScreenForm)screenStack.elementAt(i)) != null) {
                    form.setSize(screenWidth, screenHeight);
                    form.refresh();
                    form.paint(graphics);
                }
                ++i;
            } else {
                break;
            }
        }
        if (flush) {
            canvas.flushGraphics();
        }
    }

    /**
     * Runs one frame for the given form: tick, timers, idle lock, resize, lock screen or input,
     * focus events and painting, then sleeps to keep frames about 50 ms apart and occasionally
     * collects garbage.
     */
    private final void runFrame(ScreenForm form) {
        boolean resized;
        Graphics g = getGraphics();
        lastFrameTime = now;
        now = System.currentTimeMillis();
        try {
            // The tick gets the real milliseconds since the previous frame, for example 52 when
            // frames began at 1000 and 1052.
            tickScreen.tick((int)(now - lastFrameTime));
        } catch (Exception e) {
            // fall through
        }
        // While a native dialog is up only the tick runs; the rest of the frame would draw over a
        // canvas that is not shown.
        if (modalActive) return;
            previousClock = clock;
            // frameDelta keeps the gap between this and the previous frame clock; previousClock is
            // also the start time for frame pacing below.
            frameDelta = (int)((clock = System.currentTimeMillis()) - previousClock);
            for (int i = 0; i < tasks.size(); ++i) {
                FrameTimer t;
                if ((t = (FrameTimer)tasks.elementAt(i)) != null) t.update(clock);
            }
            try {
                // Locks once the time since the last input exceeds idleTimeout, for example after
                // 60001 ms with the default 60000, unless auto lock is off, already locked or
                // loading.
                if (idleLockEnabled && locked == false && noIdleLock == false && clock - lastInputTime > idleTimeout) {
                    MainCanvas.setLocked(true);
                }
                synchronized (form) {
                    // Polls every 100 ms until the canvas size stops changing, so a rotation in
                    // progress settles before layout.
                    for (resized = false; getWidth() != screenWidth || getHeight() != screenHeight; ) {
                        screenWidth = getWidth();
                        screenHeight = getHeight();
                        resized = true;
                        MainCanvas.pause(100);
                    }
                    // After a resize the tick screen picks an icon for the new width; a
                    // blacked-out lock screen is filled black again instead of painting the forms.
                    if (resized) {
                        if (tickScreen != null) tickScreen.chooseIcon(screenWidth);
                        if (blankShown == false) {
                            needRedraw = true;
                        } else {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            flushGraphics();
                        }
                    }
                    if (needRedraw) {
                        needRedraw = false;
                        MainCanvas.repaintAll(false);
                    }
                    // While locked, the lock screen shows for 5 s after the last input, then the
                    // screen is blacked out once; further input brings the lock screen back.
                    if (locked) {
                        if (clock - lastInputTime < 5000L) {
                            activeMenu.setSize(screenWidth, screenHeight);
                            activeMenu.refresh();
                            activeMenu.paint(g);
                            flushGraphics();
                            blankShown = false;
                        } else if (blankShown == false) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            flushGraphics();
                            blankShown = true;
                        }
                    } else if (form != null) {
                        form.setSize(screenWidth, screenHeight);
                        if (inputBlocked == false) {
                            form.inputConsumed = false;
                            // A pointer action reaches the form with the current and previous
                            // press positions and is then cleared.
                            if (hasPointer && pendingPointerAction > 0) {
                                form.pointerEvent(pendingPointerAction, pointerX, pointerY, lastPointerX, lastPointerY);
                                pendingPointerAction = -100;
                            }
                            keyInput:
                            if (keyPending) {
                                keyPending = false;
                                int k = pendingKey;
                                int mappedKey = k;
                                // Without a sub menu, star (42) and pound (35) act as the left and
                                // right soft keys; with one, the shift key toggles dualMode and is
                                // consumed, and the space key becomes character 32.
                                if (subMenu == null) {
                                    if (k == 42) {
                                        k = leftSoftKey;
                                    } else if (k == 35) {
                                        k = rightSoftKey;
                                    }
                                } else {
                                    if (k == shiftKey) {
                                        dualMode = !dualMode;
                                        break keyInput;
                                    }
                                    if (k == spaceKey) k = 32;
                                }
                                // the stored key keeps the remapped code
                                pendingKey = k;
                                // Turns the key into what the form expects: soft keys stay, center
                                // soft and enter become fireKey, printable characters 32 to 126
                                // pass as themselves, character 8 becomes backspaceKey, and the
                                // rest go through getGameAction; with defaults Enter (10) reaches
                                // the form as 8.
                                if (k == leftSoftKey) {
                                    mappedKey = leftSoftKey;
                                } else if (k == rightSoftKey) {
                                    mappedKey = rightSoftKey;
                                } else if (k == centerSoftKey || k == enterKey) {
                                    mappedKey = fireKey;
                                } else if (k >= 32 && k <= 126) {
                                    mappedKey = k;
                                } else if (k == 8) {
                                    mappedKey = backspaceKey;
                                } else if (k == backspaceKey) {
                                    mappedKey = k;
                                } else if (k == fireKey || k == leftKey || k == rightKey) {
                                    mappedKey = k;
                                } else {
                                    mappedKey = this.getGameAction(k);
                                }
                                form.keyEvent(mappedKey);
                            }
                        }
                        // Builds the form's ancestor chain, the form at slot 0 then its parents,
                        // leaving null beyond the root; 20 slots bound the depth.
                        Widget w = form;
                        for (int i = 0; i < currWidgets.length; ++i) {
                            currWidgets[i] = w;
                            if (w != null) w = w.getParent();
                        }
                        ScreenForm prevFocus = (ScreenForm)prevWidgets[0];
                        ScreenForm currFocus = (ScreenForm)currWidgets[0];
                        // For each slot whose widget changed since the last frame, the old one
                        // gets 19 via the previous form, the new one 18 via this form, and the
                        // slot below it gets 21; the loop stops at the first slot empty in both
                        // chains.
                        for (int i = 0; i < currWidgets.length && (currWidgets[i] != null || prevWidgets[i] != null); ++i) {
                            Widget curr = currWidgets[i];
                            Widget prev = prevWidgets[i];
                            if (curr != prev) {
                                if (prevFocus != null && prev != null) prevFocus.sendEvent(prev, 19);
                                if (currFocus != null && curr != null) {
                                    currFocus.sendEvent(curr, 18);
                                    if (i > 0 && currWidgets[i - 1] != null) currFocus.sendEvent(currWidgets[i - 1], 21);
                                }
                            }
                            prevWidgets[i] = currWidgets[i];
                        }
                        form.update();
                        form.paint(g);
                        // Overlays on the stack are refreshed and painted over the form every
                        // frame; stacked modal forms are not painted here.
                        if (!screenStack.isEmpty()) {
                            for (int i = 0; i < screenStack.size(); ++i) {
                                ScreenForm p;
                                if ((p = (ScreenForm)screenStack.elementAt(i)) != null && p.hasFlag(549755813888L)) {
                                    p.refresh();
                                    p.paint(g);
                                }
                            }
                        }
                        // Making the canvas current again brings it back if another displayable
                        // took over. Only then: a host may notify showNotify on every call, and
                        // showNotify drops a pending key.
                        if (display.getCurrent() != this) display.setCurrent(this);
                        flushGraphics();
                    }
                }
            } catch (Exception e) {
                // fall through
            }
            // Sleeps out the rest of 50 ms from frame start; for example 12 ms of work gives a 38
            // ms sleep, and work over 50 ms only yields.
            long elapsedFrame = System.currentTimeMillis() - previousClock;
            try {
                if (elapsedFrame < 50L) {
                    Thread.sleep(50L - elapsedFrame);
                } else {
                    Thread.yield();
                }
            } catch (InterruptedException e) {
                // fall through
            }
            ++frameCount;
            // Every 100th frame, if under 51200 bytes are free, runs the collector and asks the
            // tick screen to release memory.
            if (frameCount % 100 == 0 && Runtime.getRuntime().freeMemory() < 51200L) {
                System.gc();
                if (tickScreen != null) tickScreen.releaseMemory();
            }
    }

    /**
     * Records the press for the next frame: 16 when it comes under 700 ms after the last press and
     * under 10 pixels away on both axes, otherwise 15; for example (100,200) then (105,203) 300 ms
     * later gives 16.
     */
    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        if (clock - lastPointerTime < 700L && Math.abs(lastPointerX - pointerX) < 10 && Math.abs(lastPointerY - pointerY) < 10) {
            pendingPointerAction = 16;
        } else {
            pendingPointerAction = 15;
        }
        lastPointerTime = clock;
        lastPointerX = pointerX;
        lastPointerY = pointerY;
        // While locked no action reaches the form; taps on the lock menu unlock instead, first on
        // the left half, then on the right half within 2 s.
        if (locked) {
            pendingPointerAction = -100;
            if (softMenu.hitTest(pointerX, pointerY)) {
                if (touchState == 1 && pointerX > screenWidth >> 1 && clock - lastInputTime < 2000L) {
                    touchState = 0;
                    MainCanvas.setLocked(false);
                } else if (touchState == 0 && pointerX < screenWidth >> 1) {
                    touchState = 1;
                }
            }
        }
        lastInputTime = clock;
    }

    protected final void pointerReleased(int x, int y) {
        lastInputTime = clock;
    }

    /**
     * A drag replaces any pending press with action 17 at the latest position.
     */
    protected final void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        pendingPointerAction = 17;
        lastInputTime = clock;
    }

    /**
     * Releases need no handling; keys are acted on when pressed.
     */
    protected final void keyReleased(int key) {
    }

    /**
     * While locked, keys are not delivered. Unlocking takes the star key or the left soft key,
     * then fire within 2 s: a key whose game action is FIRE, or the device key code that a key map
     * gave fire (applyConfig copies it to fireGameAction).
     */
    protected final void keyPressed(int key) {
        pendingKey = key;
        keyPending = true;
        if (locked) {
            keyPending = false;
            // Times are measured with the frame clock, so the 2 s window runs from the frame in
            // which the first step was seen.
            if (touchState == 1 && (fireGameAction == FIRE ? getGameAction(key) : key) == fireGameAction && clock - lastInputTime < 2000L) {
                touchState = 0;
                MainCanvas.setLocked(false);
            } else if (touchState == 0 && (key == starKeyCode || key == leftSoftMirror)) {
                touchState = 1;
            }
        }
        lastInputTime = clock;
    }

    /**
     * Repeats queue the key again like a press, except on platform code 8, where they are dropped.
     */
    protected final void keyRepeated(int keyCode) {
        if (MainCanvas.platformCode == 8) return;
        this.pendingKey = keyCode;
        this.keyPending = true;
        lastInputTime = clock;
    }

    public static final String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Out-of-range indexes keep the current font, so a bad index draws in whatever font was last
     * used.
     */
    private static void selectFont(int fontIndex) {
        if (fontIndex >= 0 && fontIndex < fontList.size()) {
            currentFont = (FontGlyphs)fontList.elementAt(fontIndex);
        }
    }

    /**
     * Adds a bitmap font and makes it current; characterBounds holds [start, end) code pairs,
     * characterWidths one width per glyph in image order, and glyphs are laid out in rows of
     * fontHeight across the image. Returns false when any input is null or the height is 0.
     */
    public static final boolean addFont(Image fontImage, int[] characterBounds, byte[] characterWidths, int fontHeight) {
        if (fontImage == null || fontHeight == 0 || characterWidths == null || characterBounds == null) return false;
        FontGlyphs font = new FontGlyphs();
        font.image = fontImage;
        boolean defaultGlyph = false;
        // A first bound of -1 reserves glyph 0 as the fallback for unmapped characters, writes 32
        // into the caller's array and starts the layout at glyph 1.
        if (characterBounds[0] == -1) {
            defaultGlyph = true;
            characterBounds[0] = 32;
        }
        int i;
        // Three shorts per pair: start, end and the glyph index of start; bounds
        // {32,127,1040,1104} give ranges {32,127,0,1040,1104,95}.
        font.ranges = new short[characterBounds.length + characterBounds.length / 2];
        short offset = 0;
        for (i = 0; i < characterBounds.length / 2; ++i) {
            font.ranges[i * 3] = (short)characterBounds[i << 1];
            font.ranges[i * 3 + 1] = (short)characterBounds[(i << 1) + 1];
            font.ranges[i * 3 + 2] = offset;
            offset = (short)(offset + (characterBounds[(i << 1) + 1] - characterBounds[i << 1]));
        }
        font.lineHeight = fontHeight;
        font.widths = characterWidths;
        int[] xOffsets = new int[characterWidths.length];
        int[] yOffsets = new int[characterWidths.length];
        int x = 0;
        int y = 0;
        for (i = defaultGlyph ? 1 : 0; i < characterWidths.length; ++i) {
            xOffsets[i] = x;
            yOffsets[i] = y;
            // Wraps to the next row when the next glyph would not fit after this one; with a
            // 100-pixel image and widths 40, 40, 30 the third glyph starts at x 0 on the second
            // row.
            if ((x += characterWidths[i]) + (i + 1 < characterWidths.length ? characterWidths[i + 1] : 0) > fontImage.getWidth()) {
                x = 0;
                y += fontHeight;
            }
        }
        font.xOffsets = xOffsets;
        font.yOffsets = yOffsets;
        fontList.addElement(font);
        currentFont = font;
        return true;
    }

    /**
     * Finds the range holding the character and offsets into it; with the ranges above 'A' (65)
     * gives 33 and 1050 gives 105; -1 when no range matches.
     */
    private static int charIndex(char c) {
        for (int i = 0; i < currentFont.ranges.length; i += 3) {
            if (c >= currentFont.ranges[i] && c < currentFont.ranges[i + 1]) {
                return c - currentFont.ranges[i] + currentFont.ranges[i + 2];
            }
        }
        return -1;
    }

    /**
     * Sums glyph widths; unmapped characters count as glyph 0. Returns 0 for a null string or
     * before any font has been added.
     */
    public static final int stringWidth(String s, int fontIndex) {
        if (s == null || currentFont == null) return 0;
        int width = 0;
        MainCanvas.selectFont(fontIndex);
            for (int i = 0; i < s.length(); ++i) {
                int index = charIndex(s.charAt(i));
                if (index == -1) index = 0;
                if (index >= 0 && index < currentFont.widths.length) width += currentFont.widths[index];
            }
        return width;
    }

    public static final int charWidth(char c, int fontIndex) {
        if (currentFont == null) return 0;
        int width = 0;
        MainCanvas.selectFont(fontIndex);
        int index = charIndex(c);
        if (index == -1) index = 0;
        if (index >= 0 && index < currentFont.widths.length) width += currentFont.widths[index];
        return width;
    }

    public static final int getFontHeight(int fontIndex) {
        if (currentFont == null) return 0;
        MainCanvas.selectFont(fontIndex);
        return currentFont.lineHeight;
    }

    public static final int drawString(Graphics g, String s, int fontIndex, int x, int y) {
        return MainCanvas.drawStringImpl(g, s, fontIndex, x, y, -1);
    }

    /**
     * When the text is wider than maxWidth it is drawn with room kept for three dots, which
     * drawStringImpl uses for the ellipsis.
     */
    public static final int drawStringFit(Graphics g, String s, int fontIndex, int x, int y, int maxWidth) {
        int w = MainCanvas.stringWidth(s, fontIndex);
        if (w > maxWidth) return MainCanvas.drawStringImpl(g, s, fontIndex, x, y, maxWidth - charWidth('.', fontIndex) * 3);
        return MainCanvas.drawStringImpl(g, s, fontIndex, x, y, -1);
    }

    /**
     * Draws glyph by glyph from x and returns the total advance; glyph 0 takes space but is not
     * drawn. Past maxWidth each further glyph is replaced by a dot and drawing stops before a
     * fourth dot.
     */
    private static int drawStringImpl(Graphics g, String s, int fontIndex, int x, int y, int maxWidth) {
        if (s == null || currentFont == null || g == null) return 0;
        // Text that starts right of or below the screen is skipped entirely and reports width 0.
        if (x > screenWidth || y > screenHeight) return 0;
        int totalWidth = 0;
        int len = s.length();
        int ellipsisDrawn = 0;
        MainCanvas.selectFont(fontIndex);
            int dots = charIndex('.');
            for (int i = 0; i < len; ++i) {
                int index = charIndex(s.charAt(i));
                if (index == -1) index = 0;
                if (index >= 0 && index < currentFont.widths.length) {
                    int charWidth = currentFont.widths[index];
                    // Because totalWidth includes dots, once one glyph overflows every later one
                    // does; with limit 44, 6-pixel glyphs and 2-pixel dots, seven glyphs then
                    // three dots are drawn and 48 is returned.
                    if (maxWidth != -1 && totalWidth + charWidth > maxWidth) {
                        index = dots;
                        charWidth = currentFont.widths[dots];
                        if (++ellipsisDrawn > 3) break;
                    }
                    if (index != 0) {
                        g.drawRegion(currentFont.image, currentFont.xOffsets[index], currentFont.yOffsets[index], charWidth, currentFont.lineHeight, 0, x, y, 0);
                    }
                    x += charWidth;
                    totalWidth += charWidth;
                }
            }
        return totalWidth;
    }

    /**
     * Draws one glyph at x,y in the given font and returns its width, or 0 when there is no font
     * or the position is off screen.
     */
    public static final int drawChar(Graphics g, char c, int fontIndex, int x, int y) {
        if (currentFont == null) return 0;
        if (x > screenWidth || y > screenHeight) return 0;
        MainCanvas.selectFont(fontIndex);
        int index = charIndex(c);
        if (index == -1) index = 0;
        if (index < 0 || index >= currentFont.widths.length) return 0;
        int w = currentFont.widths[index];
        if (index != 0) g.drawRegion(currentFont.image, currentFont.xOffsets[index], currentFont.yOffsets[index], w, currentFont.lineHeight, 0, x, y, 0);
        return w;
    }

    /**
     * Hands the URL to the platform; a URL the platform cannot handle is ignored silently.
     */
    public static final void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            // fall through
        }
    }

    /**
     * Requests a call through a "tel:" URL; false for a null or empty number or when the platform
     * cannot handle it.
     */
    public static final boolean callNumber(String number) {
        if (number != null && number.length() > 0) {
            number = "tel:" + number;
            try {
                midlet.platformRequest(number);
            } catch (ConnectionNotFoundException e) {
                return false;
            }
            return true;
        }
        return false;
    }

    public static final boolean sendSms(String number, String text) {
        MessageConnection mc = null;
        try {
            TextMessage tm;
            if (number != null && number.length() > 0 && text != null && text.length() > 0) {
                String address;
                tm = (TextMessage)(mc = (MessageConnection)Connector.open(address = "sms://" + number)).newMessage("text");
                tm.setPayloadText(text);
                tm.setAddress(address);
                mc.send(tm);
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (mc != null) mc.close();
            } catch (Exception e) {
                // fall through
            }
        }
        return true;
    }

    /**
     * Returns a new image of the given size covered by copies of source from the top-left, with
     * the last row and column cut off; null on bad input or failed creation.
     */
    public static final Image tileImage(Image source, int width, int height) {
        if (source == null || width <= 0 || height <= 0) return null;
        try {
            Graphics g;
            Image img = Image.createImage(width, height);
            g = img.getGraphics();
            for (int x = 0; x < width; x += source.getWidth()) {
                for (int y = 0; y < height; y += source.getHeight()) {
                    g.drawImage(source, x, y, 0);
                }
            }
            return img;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tiles source over the rectangle with the clip set to exactly that rectangle, then restores
     * the caller's clip; the temporary clip replaces rather than narrows the old one.
     */
    public static final void tileFill(Graphics g, Image source, int x, int y, int width, int height) {
        if (source == null || g == null) return;
        int cx = g.getClipX(); int cy = g.getClipY();
        int cw = g.getClipWidth(); int ch = g.getClipHeight();
        g.setClip(x, y, width, height);
        for (int dx = 0; dx < width; dx += source.getWidth()) {
            for (int dy = 0; dy < height; dy += source.getHeight()) {
                g.drawImage(source, x + dx, y + dy, 0);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws a skinned frame from eight images starting at skinOffset: corners at +0, +2, +4, +6
     * and tiled edges at +1 (top), +3 (right), +5 (bottom) and +7 (left). The clip is left set to
     * the frame rectangle.
     */
    public static final void drawFrame(Graphics g, int x, int y, int width, int height, int skinOffset) {
        if (g == null) return;
        g.setClip(x, y, width, height);
        // Edge widths come from the corner images; with width 100 and 8-pixel corners the top edge
        // runs from x+8 over 84 pixels.
        int innerX = x + skinImages[skinOffset].getWidth();
        int innerW = width - (skinImages[skinOffset + 2].getWidth() << 1);
        MainCanvas.tileFill(g, skinImages[skinOffset + 1], innerX, y, innerW, skinImages[skinOffset + 1].getHeight());

        int innerSafeH = y + height - skinImages[skinOffset + 5].getHeight();
        MainCanvas.tileFill(g, skinImages[skinOffset + 5], innerX, innerSafeH, innerW, skinImages[skinOffset + 5].getHeight());

        int innerY = y + skinImages[skinOffset].getHeight();
        int innerH = height - (skinImages[skinOffset].getHeight() << 1);

        MainCanvas.tileFill(g, skinImages[skinOffset + 7], x, innerY, skinImages[skinOffset + 7].getWidth(), innerH);

        int rightInnerX = x + width - skinImages[skinOffset + 2].getWidth();
        MainCanvas.tileFill(g, skinImages[skinOffset + 3], rightInnerX, innerY, skinImages[skinOffset + 3].getWidth(), innerH);

        // Reused names hold corner positions: innerW plus the top-right width puts the right
        // corners at x+width-8 in the example, and the bottom corners sit at innerH plus the
        // top-right height below y.
        innerSafeH = innerW + skinImages[skinOffset + 2].getWidth();
        int innerSafeW = innerH + skinImages[skinOffset + 2].getHeight();
        g.drawImage(skinImages[skinOffset], x, y, 0);
        g.drawImage(skinImages[skinOffset + 2], x + innerSafeH, y, 0);
        g.drawImage(skinImages[skinOffset + 4], x + innerSafeH, y + innerSafeW, 0);
        g.drawImage(skinImages[skinOffset + 6], x, y + innerSafeW, 0);
    }

    /**
     * Parses comma-separated integers into bytes, for example "1, 2,3" into {1,2,3}; values wrap
     * to byte range, so "200" becomes -56. Any empty or non-numeric entry, including an empty
     * string, returns null.
     */
    public static final byte[] parseBytes(String data) {
        if (data == null) return null;
            int i;
            int tokens = 1;
            for (i = 0; i < data.length(); ++i) {
                if (data.charAt(i) == ',') ++tokens;
            }
            byte[] result = new byte[tokens];
            int offset = 0;
            int idx = 0;
            while (idx < tokens) {
                // The last entry runs to the end of the string because no further comma is found.
                if ((i = data.indexOf(",", offset)) == -1) i = data.length();
                String part = data.substring(offset, i).trim();
                try {
                    result[idx] = (byte)Integer.parseInt(part);
                    offset = i + 1;
                    ++idx;
                } catch (Exception e) {
                    return null;
                }
            }
        return result;
    }

    /**
     * Same rules as parseBytes, but values keep their full int range.
     */
    public static final int[] parseInts(String data) {
        if (data == null) return null;
            int i;
            int tokens = 1;
            for (i = 0; i < data.length(); ++i) {
                if (data.charAt(i) == ',') ++tokens;
            }
            int[] result = new int[tokens];
            int offset = 0;
            int idx = 0;
            while (idx < tokens) {
                if ((i = data.indexOf(",", offset)) == -1) i = data.length();
                String part = data.substring(offset, i).trim();
                try {
                    result[idx] = Integer.parseInt(part);
                    offset = i + 1;
                    ++idx;
                } catch (Exception e) {
                    return null;
                }
            }
        return result;
    }

    /**
     * Returns input with each match of search replaced, or removed when replacement is null; for
     * example ("a-b-c", "-", "+") gives "a+b+c". Without a match the same input is returned, and
     * null input or search gives null.
     */
    public static final String replaceAll(String input, String search, String replacement) {
        if (input != null && search != null) {
            String result;
            int len;
            int ri;
            if ((ri = input.indexOf(search)) == -1) return input;
            int start = 0;
            result = "";
            len = search.length();
            while (ri != -1 && start + len <= input.length()) {
                result = result + input.substring(start, ri);
                if (replacement != null) {
                    result = result + replacement;
                }
                start = ri + len;
                ri = input.indexOf(search, start);
            }
            // The tail after the last match is appended once the loop ends.
            result = new StringBuffer(String.valueOf(result)).append(input.substring(start)).toString();
            return result;
        }
        return null;
    }

    /**
     * Finds the first "key" at or after startAt, quotes included, and returns the raw value after
     * its colon: an object's inner text, a string's text without quotes, or anything else up to
     * the next brace, comma or colon. Literal \n becomes a newline; other escapes stay.
     */
    public static final String findJsonValue(String data, String key, int startAt) {
        if (data == null || key == null || data.length() <= 0 || key.length() == 0 || startAt >= data.length()) return null;
            String result;
            int keyIdx = -1;
            try {
                key = "\"" + key + "\"";
                if ((keyIdx = data.indexOf(key, startAt)) == -1) return null;
                // The first colon after the key marks the value; blanks and control characters
                // before the value are skipped.
                int colon = data.indexOf(':', keyIdx + key.length()) + 1;
                    char c = 0;
                    while (c <= ' ' && colon < data.length()) {
                        c = data.charAt(colon);
                        ++colon;
                    }
                    --colon;
                    int endIdx;
                    int braceDepth;
                    char tc;
                    // For {"p":1} depth rises at the opening brace and returns to 0 at its match,
                    // so the result is "p":1 without the braces.
                    if (c == '{') {
                        braceDepth = 0;
                        endIdx = colon;
                        while (endIdx < data.length()) {
                            tc = data.charAt(endIdx);
                            if (tc == '{') ++braceDepth;
                            else if (tc == '}') --braceDepth;
                            if (braceDepth == 0) break;
                            ++endIdx;
                        }
                        result = data.substring(colon + 1, endIdx);
                    } else if (c == '"') {
                        // Skips quotes preceded by a backslash, so "x\"y" yields x\"y, which
                        // unquote can then resolve.
                        for (endIdx = data.indexOf("\"", colon + 1); data.charAt(endIdx - 1) == '\\'; endIdx = data.indexOf("\"", endIdx + 1)) {
                        }
                        result = data.substring(colon + 1, endIdx);
                    } else {
                        // A bare value keeps any trailing spaces, so "a": 12 , gives "12 ".
                        for (endIdx = colon; endIdx < data.length(); ++endIdx) {
                            tc = data.charAt(endIdx);
                            if (tc == '{' || tc == '}' || tc == ',' || tc == ':') break;
                        }
                        result = data.substring(colon, endIdx);
                    }
                    result = MainCanvas.replaceAll(result, "\\n", "\n");
            } catch (Exception e) {
                return null;
            }
        return result;
    }

    public static final String getJsonValue(String data, String key) {
        return MainCanvas.findJsonValue(data, key, 0);
    }

    public static final String getValue(String data, String key) { return getJsonValue(data, key); }

    /**
     * Undoes the JSON escapes that getJsonValue leaves in a value, such as \/ in URLs. Null stays
     * null.
     */
    public static final String unquote(String s) { return ByteUtil.unescape(s); }

    /**
     * Returns the next quoted string at or after startAt that reads as a key: followed directly by
     * a colon, by spaces then a colon, or by no colon at all. For {"a":"b","c":1}, startAt 0 gives
     * a and startAt 4 skips the value b and gives c.
     */
    public static final String findJsonKey(String data, int startAt) {
        if (data == null || data.length() <= 0 || startAt >= data.length()) return null;
            String key = null;
        try {
            while (key == null && startAt < data.length()) {
                int startIdx = data.indexOf("\"", startAt);
                int endIdx = data.indexOf("\"", startIdx + 1);
                key = data.substring(startIdx + 1, endIdx);
                if (key != null && endIdx != -1) {
                    int colonIdx;
                    // Anything other than spaces before the next colon means the string was a
                    // value; the search restarts one character later.
                    if ((colonIdx = data.indexOf(':', endIdx)) > endIdx + 1) {
                        char c = ' ';
                        for (int i = endIdx + 1; i < colonIdx && c == ' '; ++i) {
                            c = data.charAt(i);
                        }
                        if (c != ' ') {
                            ++startAt;
                            key = null;
                            continue;
                        }
                    }
                }
            }
            return key;
        }
        catch (Exception e) {
            // fall through
        }
        return null;
    }

    /**
     * Returns the ARGB value of a 1x1 image, or -1 for any other image or a read failure; opaque
     * white is also 0xFFFFFFFF, that is -1, so the two cannot be told apart.
     */
    public static int readPixel(Image img) {
        pixelBuffer[0] = -1;
        try {
            if (img != null && img.getWidth() == 1 && img.getHeight() == 1) {
                img.getRGB(pixelBuffer, 0, 1, 0, 0, 1, 1);
            }
        } catch (Exception e) {
            // fall through
        }
        return pixelBuffer[0];
    }

    public static final void setSkinImages(Image[] skins) {
        skinImages = skins;
    }

    /**
     * Holds the bg_color of the skin's list section (ARGB). getListColor gives it back for the
     * list labels.
     */
    public static final void setListColor(int color) {
        listColor = color;
    }

    public static final int getListColor() {
        return listColor;
    }

    /**
     * Returns the memory class set by the constructor; 0 when total memory was between 550 and 700
     * KiB.
     */
    public static final int getMemoryLevel() {
        return memoryLevel;
    }

    /**
     * Reads the stored settings, probes the platform when no code was stored, sets key codes for
     * the code, and turns on full screen except for codes 3 and 6. Always returns true.
     */
    private static boolean loadSettings() {
        int i;
        platformCode = 0;
        RecordFile rf = new RecordFile("mGUIconfig");
        try {
            // Record layout: 1 platform code as text, 2 a lock flag byte, 3 the idle timeout in
            // seconds as two bytes, low byte first, 4 the exit confirmation byte.
            if (rf.open(4, false) == 0) {
                platformCode = Integer.parseInt(rf.readString(1));
                byte[] b;
                if ((b = rf.readBytes(2))[0] == 1) {
                    MainCanvas.idleLockEnabled = true;
                } else {
                    MainCanvas.idleLockEnabled = false;
                }
                b = rf.readBytes(3);
                // Seconds become milliseconds with a 10 s floor; bytes 60 and 0 give 60000, and
                // bytes 5 and 0 give 50000, which is kept.
                MainCanvas.idleTimeout = (idleTimeout = (ByteUtil.unsigned(b[0]) + (ByteUtil.unsigned(b[1]) << 8))) * 1000;
                if (idleTimeout < 10000) idleTimeout = 10000;
                MainCanvas.confirmOnExit = rf.readByte(4) == 1;
            }
        } catch (Exception e) {
            // fall through
        }
        try {
            // Closed also when a record failed to read. Without an open store close throws.
            rf.close();
        } catch (Exception e) {
            // fall through
        }
        // No stored code: the platform and device model properties are matched against name
        // prefixes and vendor classes in a fixed order, and the first match decides; a found code
        // is saved so probing runs once.
        if (platformCode == 0) {
            i = 0;
            String platform = System.getProperty("microedition.platform").toLowerCase();
            String model;
            if ((model = System.getProperty("device.model")) != null) platform = platform + " " + model.toLowerCase();
            if (platform == null) {
                i = 0;
            } else if (platform.indexOf("sonyericsson") != -1 || MainCanvas.classExists("com.sonyericsson.IMEI") || MainCanvas.classExists("com.sonyericsson.imei")) {
                platformName = "sonyericsson";
                i = 2;
                if (platform.indexOf("p9") != -1) i = 6;
            } else if (MainCanvas.classExists("com.motorola.phonebook.PhoneBookRecord") || MainCanvas.classExists("com.motorola.multimedia.Vibrator") || MainCanvas.classExists("com.motorola.graphics.j3d.Light") || MainCanvas.classExists("com.motorola.lwt.ComponentScreen") || MainCanvas.classExists("com.motorola.game.GameScreen") || MainCanvas.classExists("com.motorola.funlight.FunLight") || MainCanvas.classExists("com.motorola.multimedia.Lighting")) {
                platformName = "motorola";
                i = 1;
            } else if (MainCanvas.classExists("com.siemens.mp.lcdui.Image") || MainCanvas.classExists("com.siemens.mp.imei") || MainCanvas.classExists("com.siemens.mp.io.File") || platform.indexOf("siemens") != -1) {
                platformName = "siemens";
                i = 3;
            } else if (MainCanvas.classExists("com.samsung.util.Vibration")) {
                platformName = "samsung";
                i = 2;
            } else if (MainCanvas.classExists("mmpp.media.MediaPlayer") || MainCanvas.classExists("mmpp.phone.Phone") || MainCanvas.classExists("mmpp.lang.MathFP") || MainCanvas.classExists("mmpp.media.BackLight")) {
                platformName = "lg";
                i = 9;
            } else if (platform.startsWith("j2me") || platform.indexOf("sagem") != -1) {
                String yes;
                if ((yes = midlet.getAppProperty("YES")) == null) yes = "yes";
                String no;
                if ((no = midlet.getAppProperty("NO")) == null) no = noLabel;
                String question;
                if ((question = midlet.getAppProperty("IS_SAGEM")) == null) question = "Is this Sagem?";
                if (showConfirm(null, question, yes, no)) {
                    i = 4;
                } else {
                    i = 2;
                }
            } else if (platform.startsWith("nokia9300") || platform.startsWith("nokia9500") || platform.startsWith("nokiae90")) {
                i = 5;
                doubleMenu = true;
            } else if (platform.startsWith("rim")) {
                i = 7;
            } else if (platform.startsWith("sun")) {
                i = 8;
            } else if (platform.indexOf("lg") != -1 || MainCanvas.classExists("mmpp.phone.Phone")) {
                i = 9;
            }
            if (i == 9 && platform.indexOf("ks360") != -1) doubleScreen = true;
            // Code 0 is not saved, so an unmatched device is probed again on every start.
            if ((platformCode = i) != 0) {
                saveSettings();
            }
        }
        // Codes 1 and 3 to 7 set their own arrow and soft key codes; every other code uses arrows
        // 2 and 5 with soft keys -6 and -7. Code 7 sets only arrows, fire and star.
        if (platformCode == 1) {
            leftKey = -2;
            rightKey = -5;
            leftSoftKey = -21;
            rightSoftKey = -22;
            centerSoftKey = -23;
        } else if (platformCode == 3) {
            leftKey = -61;
            rightKey = -62;
            leftSoftKey = -1;
            rightSoftKey = -4;
        } else if (platformCode == 4) {
            leftKey = -3;
            rightKey = -4;
            leftSoftKey = -7;
            rightSoftKey = -6;
        } else if (platformCode == 5) {
            leftKey = -3;
            rightKey = -4;
            leftSoftKey = -6;
            rightSoftKey = -7;
            doubleMenu = true;
        } else if (platformCode == 6) {
            leftKey = -3;
            rightKey = -4;
            leftSoftKey = -6;
            rightSoftKey = -7;
        } else if (platformCode == 7) {
            leftKey = 2;
            rightKey = 5;
            fireKey = -8;
            starKeyCode = 42;
        } else {
            leftKey = 2;
            rightKey = 5;
            leftSoftKey = -6;
            rightSoftKey = -7;
        }
        if (platformCode != 6 && platformCode != 3) {
            try {
                canvas.setFullScreenMode(true);
            } catch (Exception e) {
                // fall through
            }
        }
        return true;
    }

    /**
     * Writes the four settings records in the order loadSettings reads them; false when the store
     * cannot be written. The timeout goes out in seconds: 60000 ms becomes bytes 60 and 0.
     */
    public static boolean saveSettings() {
        try {
            RecordFile rf;
            if ((rf = new RecordFile("mGUIconfig")).open(5, false) == 0) {
                rf.writeString(String.valueOf(platformCode));
                byte[] b;
                (b = new byte[1])[0] = (byte)(MainCanvas.idleLockEnabled ? 1 : 0);
                rf.writeBytes(b);
                b = new byte[2];
                int timeout = idleTimeout / 1000;
                b[0] = (byte)timeout;
                b[1] = (byte)(timeout >> 8);
                rf.writeBytes(b);
                rf.writeBoolean(confirmOnExit);
            }
            rf.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * True when the class can be loaded, which serves to probe for vendor APIs.
     */
    private static boolean classExists(String className) {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * With title true gives the midlet name, a space and the version; otherwise the description,
     * the version and "/j2me" with no space. Only the description form returns null, when that
     * property is missing.
     */
    public static final String getAppInfo(boolean title) {
        String info;
        if (title) {
            info = midlet.getAppProperty("MIDlet-Name") + " ";
        } else {
            info = midlet.getAppProperty("MIDlet-Description");
        }
        if (info == null) return null;
        info = info + midlet.getAppProperty("MIDlet-Version");
        if (title == false) info = info + "/j2me";
        return info;
    }

    private static String platformName = "unknown";

    public static final String getPlatform() {
        return platformName;
    }

    /**
     * Decodes a GIF into a list of images, one per image block, each drawn over the previous
     * composite; the graphics control delay is passed to timer in milliseconds, and the list can
     * be empty.
     */
    public static Vector decodeGifFrames(byte[] gifData, FrameTimer timer) {
        if (gifData == null) return null;
        short[] codeTable = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] buffer = new byte[4097];
        // The logical screen size from the header fixes the size of every frame.
        int imgW = ByteUtil.readShort(gifData, 6);
        int imgH = ByteUtil.readShort(gifData, 8);
        // 1 << (1 + n) entries, where n is the low three bits of byte 10. n = 7 gives 256 and n = 1
        // gives 4.
        int gctSize = 1 << 1 + (gifData[10] & 7);
        // Background colour index times 3 gives its offset into the global table, which starts at
        // byte 13.
        int bgOffset = ByteUtil.unsigned(gifData[11]) * 3;
        int pos = 13 + gctSize * 3;
        Vector frames = new Vector(3);
        int pixelCount = imgW * imgH;
        int[] baseFrame = new int[pixelCount];
        int transparentBase = -1;
        // Palette entries are read as red, green, blue into 0xRRGGBB; the composite starts filled
        // with the background colour.
        int bgColor = (gifData[13 + bgOffset + 2] & 0xff) + ((gifData[13 + bgOffset + 1] & 0xff) << 8) + ((gifData[13 + bgOffset] & 0xff) << 16);
        for (int i = 0; i < pixelCount; ++i) {
            baseFrame[i] = bgColor;
        }
        boolean done = false;
        while (done == false) {
            // Bytes that start no known block are stepped over one at a time until an extension
            // (0x21), an image (0x2C) or the trailer (0x3B) is met.
            switch (ByteUtil.unsigned(gifData[pos++])) {
                default: {
                    continue;
                }
                // Only the graphics control extension (0xF9) is read; for any other label the rest
                // of its bytes are stepped over by the default case.
                case 33: {
                    if (ByteUtil.unsigned(gifData[pos++]) != 249) continue;
                    ++pos;
                    byte pack = gifData[pos++];
                    // The delay is stored in hundredths of a second, so 10 becomes 100 ms.
                    int delay = ByteUtil.readShort(gifData, pos) * 10;
                    if (timer != null) timer.setDelay(delay);
                    pos += 2;
                    // The transparent index is read only when the low flag bit is set, and is kept
                    // times 3 to match palette offsets below.
                    if ((pack & 1) == 0) continue;
                    transparentBase = ByteUtil.unsigned(gifData[pos++]) * 3;
                    continue;
                }
                // Image block: position, width, skipped height and packed byte, then an optional
                // local colour table that replaces the global one for this frame.
                case 44: {
                    int left = ByteUtil.readShort(gifData, pos);
                    pos += 2;
                    int top = ByteUtil.readShort(gifData, pos);
                    pos += 2;
                    int width = ByteUtil.readShort(gifData, pos);
                    pos += 2;
                    pos += 2;
                    int tableStart = 13;
                    byte local = gifData[pos++];
                    boolean hasLocalTable = (local & 128) != 0;
                    // Table size is 2 << n for the low three bits n, so n = 3 gives 16 entries.
                    int size = 2 << (local & 7);
                    if (hasLocalTable) {
                        tableStart = pos;
                        pos += size * 3;
                    }
                    // Minimum code size: with 8 the clear code is 256, the end code 257, the first
                    // free code 258 and codes start 9 bits wide.
                    byte bitsPerPixel = gifData[pos++];
                    int colors = 1 << bitsPerPixel;
                    int ending = colors + 1;
                    int usedCodes = colors + 2;
                    int prefix = -1;
                    int bitsPerCode = bitsPerPixel + 1;
                    int mask = (1 << bitsPerCode) - 1;
                    for (int j = 0; j < colors; ++j) {
                        codeTable[j] = 0;
                        suffix[j] = (byte)j;
                    }
                    int byteIdx = 0;
                    int sp = 0;
                    int first = 0;
                    int traversing = 0;
                    int parsed = 0;
                    int datum = 0;
                    int x = left;
                    int y = top;
                    // Compressed data comes in sub-blocks, each preceded by its length; blockStart
                    // and traversing track the current one.
                    int blockStart = pos;
                    int px = 0;
                    while (px < pixelCount) {
                        if (sp == 0) {
                            // Whole bytes are added above the bits already held, so codes are read
                            // least significant bit first across byte and sub-block boundaries.
                            if (parsed < bitsPerCode) {
                                if (traversing == 0) {
                                    int blockLen = ByteUtil.unsigned(gifData[pos++]);
                                    blockStart = pos;
                                    pos += blockLen;
                                    traversing = blockLen;
                                    byteIdx = 0;
                                }
                                datum += (gifData[blockStart + byteIdx] & 255) << parsed;
                                parsed += 8;
                                ++byteIdx;
                                --traversing;
                                continue;
                            }
                            int code = datum & mask;
                            datum >>= bitsPerCode;
                            parsed -= bitsPerCode;
                            // An end code or a code beyond the next free entry ends this frame's
                            // data.
                            if (code > usedCodes || code == ending) {
                                break;
                            }
                            // A clear code resets code width and table to their starting state.
                            if (code == colors) {
                                bitsPerCode = bitsPerPixel + 1;
                                mask = (1 << bitsPerCode) - 1;
                                usedCodes = colors + 2;
                                prefix = -1;
                                continue;
                            }
                            // The first code after a reset is a plain colour and only primes
                            // prefix and first.
                            if (prefix == -1) {
                                buffer[sp++] = suffix[code];
                                prefix = code;
                                first = code;
                                continue;
                            }
                            int inCode = code;
                            // A code equal to the next free entry is not in the table yet; it
                            // decodes as the previous string followed by that string's first
                            // colour.
                            if (code == usedCodes) {
                                buffer[sp++] = (byte)first;
                                code = prefix;
                            }
                            // Walks the chain pushing colours in reverse, so buffer acts as a
                            // stack that the pixel loop pops one entry per pass.
                            while (code > colors) {
                                buffer[sp++] = suffix[code];
                                code = codeTable[code];
                            }
                            first = suffix[code] & 255;
                            if (usedCodes >= 4096) {
                                break;
                            }
                            buffer[sp++] = (byte)first;
                            codeTable[usedCodes] = (short)prefix;
                            suffix[usedCodes] = (byte)first;
                            ++usedCodes;
                            // Widens codes when the table fills the current width: with 9-bit
                            // codes and mask 511, reaching 512 entries gives 10 bits and mask
                            // 511+512 = 1023.
                            if ((usedCodes & mask) == 0 && usedCodes < 4096) {
                                ++bitsPerCode;
                                mask = mask + usedCodes;
                            }
                            prefix = inCode;
                        }
                        // Pixels fill the frame rectangle row by row from its left edge.
                        int index = x + y * imgW;
                        --sp;
                        int fromColor;
                        // Transparent pixels leave the earlier colour in the composite, so earlier
                        // frames show through.
                        if ((fromColor = ByteUtil.unsigned(buffer[sp]) * 3) != transparentBase) {
                            baseFrame[index] = (gifData[tableStart + fromColor + 2] & 0xff) + ((gifData[tableStart + fromColor + 1] & 0xff) << 8) + ((gifData[tableStart + fromColor] & 0xff) << 16);
                        }
                        ++x;
                        if (x == width + left) {
                            x = left;
                            ++y;
                        }
                        ++px;
                    }
                    Image src;
                    // A new opaque image is made from the composite after each image block.
                    if ((src = Image.createRGBImage(baseFrame, imgW, imgH, false)) != null) {
                        frames.addElement(src);
                    }
                    continue;
                }
                case 59: {
                    done = true;
                }
            }
        }
        // A single-frame image gets a 1000000 ms delay, so its timer effectively stands still.
        if (frames.size() == 1 && timer != null) timer.setDelay(1000000);
        return frames;
    }

    /**
     * True only for the values 1 or true; a missing key or any other value gives false.
     */
    private static boolean readBoolFlag(String data, String key) {
        String value;
        if ((value = MainCanvas.findJsonValue(data, key, 0)) == null) return false;
        if (value.equals("0") || value.equals("false")) {
            return false;
        }
        if (value.equals("1") || value.equals("true")) return true;
        return false;
    }

    /**
     * Applies a key configuration from JSON-like text on every platform except code 7; only keys
     * that are present and non-empty change the matching setting.
     */
    public static final void applyConfig(String json) {
        if (platformCode != 7 && json != null) {
            StringBuffer keyName;
            keyName = new StringBuffer(" ");
            keyMappings = new String[11];
            boolean mapsSpace = false;
            // Reads the values under keys "0" to "9"; if any one contains a space, the separate
            // space key setting is ignored.
            for (int digit = 0; digit < 10; ++digit) {
                keyName.setCharAt(0, (char)(digit + 48));
                keyMappings[digit] = MainCanvas.findJsonValue(json, new String(keyName), 0);
                if (keyMappings[digit] == null || keyMappings[digit].indexOf(32) == -1) continue;
                mapsSpace = true;
            }
            String shift;
            if ((shift = MainCanvas.findJsonValue(json, "shift", 0)) != null && shift.length() != 0) shiftKey = shift.charAt(0);
            // Shift and space are given as characters and stored as their character codes; the
            // other keys go through ByteUtil.parseKey.
            if (!mapsSpace) {
                String space;
                if ((space = MainCanvas.findJsonValue(json, "space", 0)) != null && space.length() != 0) spaceKey = space.charAt(0);
            }
            String leftSoft;
            if ((leftSoft = MainCanvas.findJsonValue(json, "left_soft", 0)) != null && leftSoft.length() != 0) leftSoftKey = ByteUtil.parseKey(leftSoft);
            String rightSoft;
            if ((rightSoft = MainCanvas.findJsonValue(json, "right_soft", 0)) != null && rightSoft.length() != 0) rightSoftKey = ByteUtil.parseKey(rightSoft);
            String centerSoft;
            if ((centerSoft = MainCanvas.findJsonValue(json, "center_soft", 0)) != null && centerSoft.length() != 0) centerSoftKey = ByteUtil.parseKey(centerSoft);
            String left;
            if ((left = MainCanvas.findJsonValue(json, "left", 0)) != null && left.length() != 0) leftKey = ByteUtil.parseKey(left);
            String up;
            if ((up = MainCanvas.findJsonValue(json, "up", 0)) != null && up.length() != 0) upKey = ByteUtil.parseKey(up);
            String right;
            if ((right = MainCanvas.findJsonValue(json, "right", 0)) != null && right.length() != 0) rightKey = ByteUtil.parseKey(right);
            String down;
            if ((down = MainCanvas.findJsonValue(json, "down", 0)) != null && down.length() != 0) downKey = ByteUtil.parseKey(down);
            String fire;
            if ((fire = MainCanvas.findJsonValue(json, "fire", 0)) != null && fire.length() != 0) fireKey = ByteUtil.parseKey(fire);
            String backspace;
            if ((backspace = MainCanvas.findJsonValue(json, "backspace", 0)) != null && backspace.length() != 0) backspaceKey = ByteUtil.parseKey(backspace);
            if (MainCanvas.findJsonValue(json, "double_screen", 0) != null) doubleScreen = MainCanvas.readBoolFlag(json, "double_screen");
            // The presence of qwerty_keyboard turns the shift key off whatever its value.
            if (MainCanvas.findJsonValue(json, "qwerty_keyboard", 0) != null) {
                qwertyKeyboard = MainCanvas.readBoolFlag(json, "qwerty_keyboard");
                shiftKey = keyUnset;
            }
            if (MainCanvas.findJsonValue(json, "double_menu", 0) != null) doubleMenu = MainCanvas.readBoolFlag(json, "double_menu");
            if (MainCanvas.findJsonValue(json, "special_img", 0) != null) specialImages = MainCanvas.readBoolFlag(json, "special_img");
            // The unlock checks in keyPressed use these copies, so they follow the configured soft
            // and fire keys.
            leftSoftMirror = leftSoftKey;
            fireGameAction = fireKey;
        }
    }

    public static void setConfirmOnExit(boolean c) {
        confirmOnExit = c;
    }

    public static boolean isConfirmOnExit() {
        return confirmOnExit;
    }

     static {
        new Object();
        memoryLevel = 0;
        inputBlocked = false;
        activeMenu = null;
        softMenu = null;
        display = null;
        currentScreen = null;
        nextScreen = null;
        screenStack = new Vector<ScreenForm>(4);
        tickScreen = null;
        running = false;
        platformCode = 0;
        started = false;
        ready = true;
        leftKey = -3;
        upKey = 1;
        rightKey = -4;
        downKey = 6;
        leftSoftKey = -6;
        rightSoftKey = -7;
        // -255 marks an unset key and also switches off the center soft key by default.
        centerSoftKey = keyUnset = -255;
        fireKey = 8;
        backspaceKey = -8;
        enterKey = 10;
        shiftKey = 42;
        spaceKey = keyUnset;
        doubleScreen = false;
        qwertyKeyboard = false;
        doubleMenu = false;
        specialImages = false;
        clock = 0L;
        lastPointerTime = 0L;
        starKeyCode = 42;
        // The unlock copies start from the default left soft key and fire (8, the Canvas.FIRE game
        // action), so unlocking works before any config is applied.
        leftSoftMirror = leftSoftKey;
        fireGameAction = fireKey;
        touchState = 0;
        idleTimeout = 60000;
        idleLockEnabled = true;
        locked = false;
        blankShown = false;
        needRedraw = false;
        noIdleLock = false;
        lastInputTime = 0L;
        okLabel = "ok";
        noLabel = "no";
        lockedMessage = "keyboard locked\npress * and OK\to unlock";
        unlockHint = "press unlock then OK";
        editHint = "press to edit";
        clearLabel = "C";
        keyPending = false;
        // No pointer action pending at start.
        pendingPointerAction = -100;
        // -1 lets the screen size getters fetch the real size on first use, and makes the first
        // frame see a resize.
        screenWidth = -1;
        screenHeight = -1;
        dualMode = false;
        screenMode = 0;
        confirmOnExit = true;
        tasks = new Vector<FrameTimer>(5);
        frameTimer = new FrameTimer(200);
        frameCount = 0;
        listCancelCommand = null;
        textOkCommand = null;
        alertOkCommand = null;
        alertCancelCommand = null;
        modalActive = false;
        previousClock = 0;
        frameDelta = 0;
        pixelBuffer = new int[1];
        prevWidgets = new Widget[20];
        currWidgets = new Widget[20];
        statusCommand = new Command("status", Command.EXIT, 1);
        menuCommand = new Command("menu", Command.SCREEN, 1);
        fontList = new Vector(2);
        currentFont = null;
    }

}
