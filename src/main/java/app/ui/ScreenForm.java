package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen or a popup. A full screen stacks its children from the top with the command bar at
 * the bottom. A popup (overlay, dialog or menu) draws a window frame (skins 9 to 17) around its
 * content rectangle x, y, width, height, with its command bar right below the content. The form
 * turns keys and pointer actions into navigation and into events for its onEvent hook, and
 * carries the state of the modal loops MainCanvas runs (finished, resultCode, pendingMenu).
 */
public class ScreenForm extends ImageAnimation {
    private static final int FULL = 0;
    private static final int OVERLAY = 1;
    private static final int DIALOG = 2;
    private static final int MENU = 3;

    protected int screenWidth;
    protected int screenHeight;
    public boolean finished;
    public boolean modalOpen;
    public boolean inputConsumed;
    public int resultCode;
    public ImageAnimation pendingMenu;
    public ImageAnimation requestedMenu;
    private int mode;
    private boolean autoPos;
    private ImageAnimation commandBar;
    private ImageAnimation titleRow;
    private ImageAnimation titleLabel;
    private ImageAnimation body;
    private Vector emoticons;
    private String title;
    private String message;
    private int pressY = -1;
    private int dragY;

    /**
     * A full-screen form, sized to the screen already here.
     */
    protected ScreenForm() {
        super(MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight(), 0L);
        screenWidth = width;
        screenHeight = height;
    }

    private static ScreenForm popup(int mode, int x, int y, int w, int h) {
        ScreenForm f = new ScreenForm();
        f.mode = mode;
        f.x = x;
        f.y = y;
        f.setWidth(w);
        f.setHeight(h);
        return f;
    }

    /**
     * Overlay window at a fixed rectangle. Bit 39 lets MainCanvas stack it over the screen.
     */
    public static ScreenForm create(int x, int y, int w, int h) {
        ScreenForm f = popup(OVERLAY, x, y, w, h);
        f.flags |= 549755813888L;
        return f;
    }

    /**
     * Modal message box. A zero size means automatic size, centred. Children are the title row,
     * an image slot and the text body, in that order.
     */
    public static ScreenForm createDialog(int x, int y, int w, int h, int unused, ImageAnimation bar) {
        ScreenForm f = popup(DIALOG, x, y, w > 0 ? w : -1, h > 0 ? h : -1);
        f.autoPos = w <= 0 || h <= 0;
        f.commandBar = bar;
        f.titleLabel = label(null, -1, CENTER, 1);
        f.titleRow = row(MainCanvas.getFontHeight(1) + (margin() << 1), 0L);
        f.titleRow.children.addElement(f.titleLabel);
        f.titleRow.setHidden(true);
        f.body = panel(0, 0L);
        f.children.addElement(f.titleRow);
        f.children.addElement(null);
        f.children.addElement(f.body);
        f.sel = 2;
        f.layoutPopup();
        return f;
    }

    public static ScreenForm create(int x, int y, int w, int h, int unused, ImageAnimation bar) {
        return createDialog(x, y, w, h, unused, bar);
    }

    /**
     * Dialog showing an image; without a command bar any key closes it.
     */
    public static ScreenForm createImageDialog(Image img, ImageAnimation bar) {
        ScreenForm f = createDialog(0, 0, 0, 0, 0, bar);
        if (img != null) f.children.setElementAt(imageItem(img, -1, -1, CENTER), 1);
        f.layoutPopup();
        return f;
    }

    /**
     * Popup menu over list. Width and height -1 fit the list, already on return.
     */
    public static ScreenForm createMenu(int x, int y, int w, int h, ImageAnimation list, ImageAnimation bar) {
        ScreenForm f = popup(MENU, x, y, w, h);
        f.commandBar = bar;
        if (list != null) {
            f.children.addElement(list);
            f.sel = 0;
        }
        f.layoutPopup();
        return f;
    }

    public static ScreenForm createPopup(int x, int y, int w, int h, ImageAnimation list, ImageAnimation bar) {
        return createMenu(x, y, w, h, list, bar);
    }

    // ---- hooks of the screens -------------------------------------------------------------

    /** Per frame, before paint. */
    protected void updateLayout() {
    }

    /** The screen size changed; screenWidth and screenHeight already hold the new size. */
    protected void onSizeChanged(int w, int h) {
    }

    /** Key, pointer and focus events of the widgets of this form. */
    protected void onEvent(Widget source, int event) {
    }

    /** Ticker tick of MainCanvas, also while a native dialog is open. */
    protected void updateTick(int elapsed) {
    }

    protected void pauseSession() {
    }

    protected void resumeSession() {
    }

    protected void releaseResources() {
    }

    /** Width after a rotation. */
    protected void chooseIcon(int width) {
    }

    public void tick(int elapsed) {
        updateTick(elapsed);
    }

    public void pauseScreen() {
        pauseSession();
    }

    public void resumeScreen() {
        resumeSession();
    }

    public void releaseMemory() {
        releaseResources();
    }

    public void update() {
        updateLayout();
    }

    public void sendEvent(Widget target, int event) {
        onEvent(target, event);
    }

    // ---- state ----------------------------------------------------------------------------

    /**
     * Called every frame with the screen size. A full screen takes it as its own size; a popup
     * keeps its own and is refitted when painted.
     */
    public void setSize(int w, int h) {
        if (w <= 0 || h <= 0) return;
        boolean changed = w != screenWidth || h != screenHeight;
        screenWidth = w;
        screenHeight = h;
        if (mode == FULL) {
            width = w;
            height = h;
        }
        if (changed) {
            if (message != null) wrap();
            onSizeChanged(w, h);
        }
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        autoPos = false;
    }

    public void setCommandBar(ImageAnimation bar) {
        commandBar = bar;
    }

    public void setCommands(ImageAnimation bar) {
        setCommandBar(bar);
    }

    public void setMenu(ImageAnimation bar) {
        setCommandBar(bar);
    }

    public ImageAnimation getCommands() {
        return commandBar;
    }

    public ImageAnimation getCommandBar() {
        return getCommands();
    }

    /** Makes child the focused top-level child. */
    public void focus(ScreenForm owner, ImageAnimation child) {
        focusOn(child);
    }

    public void attachMenu(ScreenForm owner, ImageAnimation child) {
        focus(owner, child);
    }

    public void focusPanel(ScreenForm owner, int index) {
        focusChild(owner, index);
    }

    /** MainCanvas.showMenuFor clears the slot bits with this before setting one. */
    public void setFlags(long f) {
        removeFlags(f);
    }

    public void setShown(boolean b) {
        modalOpen = b;
    }

    public boolean isShown() {
        return modalOpen;
    }

    /** Pre-selection for the next showMenu. */
    public void setSelected(ImageAnimation item) {
        pendingMenu = item;
    }

    /** True when input was already consumed in this frame. */
    public boolean isBlocked() {
        return inputConsumed;
    }

    public void setEmoticons(Vector v) {
        emoticons = v;
    }

    /**
     * Dialog text: the title (null hides it) and the word-wrapped body, which is created when the
     * form has none.
     */
    public void setMessage(String title, String text) {
        this.title = title;
        this.message = text;
        wrap();
    }

    public void setText(String title, String text) {
        setMessage(title, text);
    }

    public void setContent(String title, String text) {
        setMessage(title, text);
    }

    private void wrap() {
        if (body == null) {
            body = panel(0, 0L);
            children.addElement(body);
        }
        if (titleLabel != null) {
            titleLabel.setText(title);
            titleRow.setHidden(title == null);
        }
        if (mode != FULL) layoutPopup();
        body.children.removeAllElements();
        body.setScrollOffset(0);
        body.sel = -1;
        if (message != null) body.appendText(message, width, 0L, 0, emoticons, emoticons != null);
        if (mode != FULL) layoutPopup();
    }

    /**
     * The lock screen's clock bar replaces the title row; the dialog keeps its three slots.
     */
    public void replaceMenu(ImageAnimation menu, ImageAnimation subMenu) {
        if (children.size() > 0) children.setElementAt(menu, 0);
    }

    /** Resizes the popup to fit item; -1 means automatic. */
    public void fitItem(ImageAnimation item, int w, int h) {
        setWidth(w);
        setHeight(h);
        layoutPopup();
    }

    /**
     * Places the popup next to requestedMenu: left, centred or right by the slot bits, above the
     * anchor in the lower half of the screen, below it otherwise.
     */
    public void prepareMenus() {
        layoutPopup();
        ImageAnimation a = requestedMenu;
        if (a == null) return;
        if (hasFlag(LEFT)) {
            x = a.x;
        } else if (hasFlag(RIGHT)) {
            x = a.x + a.width - width;
        } else {
            x = a.x + ((a.width - width) >> 1);
        }
        if (a.y + (a.height >> 1) > screenHeight >> 1) {
            y = a.y - skinH(13) - barHeight() - height;
        } else {
            y = a.y + a.height + skinH(9);
        }
        autoPos = false;
        clampPopup();
    }

    private int barHeight() {
        return commandBar == null ? 0 : commandBar.getHeight();
    }

    /** Automatic size and position of a popup, kept inside the screen. */
    private void layoutPopup() {
        if (mode == FULL) return;
        int m = margin();
        int maxW = screenWidth - skinW(9) - skinW(11) - (m << 1);
        int maxH = screenHeight - skinH(9) - skinH(13) - barHeight() - (m << 1);
        if (autoW) width = Math.min(maxW, mode == MENU ? contentWidth() : maxW - (m << 1));
        if (autoH) height = Math.min(maxH, contentHeight());
        if (autoPos) {
            x = (screenWidth - width) >> 1;
            y = (screenHeight - height - barHeight()) >> 1;
        }
        clampPopup();
    }

    private void clampPopup() {
        if (x + width + skinW(11) > screenWidth) x = screenWidth - skinW(11) - width;
        if (x < skinW(9)) x = skinW(9);
        if (y + height + barHeight() + skinH(13) > screenHeight) y = screenHeight - skinH(13) - barHeight() - height;
        if (y < skinH(9)) y = skinH(9);
    }

    // ---- painting -------------------------------------------------------------------------

    /**
     * Lays out and paints the children and the command bar; g == null is a layout pass.
     */
    public void paint(Graphics g) {
        int bh = barHeight();
        if (mode == FULL) {
            x = 0;
            y = 0;
            if (g != null) {
                g.setClip(0, 0, width, height);
                g.setColor(MainCanvas.getListColor());
                g.fillRect(0, 0, width, height);
            }
            paintStack(g, 0, 0, width, height - bh, false);
        } else {
            layoutPopup();
            int fx = x - skinW(9);
            int fy = y - skinH(9);
            int fw = width + skinW(9) + skinW(11);
            int fh = height + skinH(9) + skinH(13) + bh;
            if (g != null) {
                g.setClip(0, 0, screenWidth, screenHeight);
                fill(g, skin(17), fx, fy, fw, fh);
                if (skin(16) != null) MainCanvas.drawFrame(g, fx, fy, fw, fh, 9);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            paintStack(g, x, y, width, height, true);
        }
        if (commandBar != null) {
            commandBar.flags |= VISIBLE;
            int by = mode == FULL ? height - bh : y + height;
            paintChild(g, commandBar, x, by, width, bh, false, false, x, width);
        }
    }

    public void paintItems(Graphics g) {
        paint(g);
    }

    public void layout(Graphics g) {
        paint(g);
    }

    public void layout() {
        invalidate();
    }

    // ---- input ----------------------------------------------------------------------------

    /** The focus chain below the form, top first. */
    private ImageAnimation[] chain() {
        ImageAnimation[] a = new ImageAnimation[20];
        int n = 0;
        for (Widget w = getParent(); w != null && n < a.length; w = w.getParent()) {
            a[n++] = (ImageAnimation)w;
        }
        ImageAnimation[] r = new ImageAnimation[n];
        System.arraycopy(a, 0, r, 0, n);
        return r;
    }

    /** Sends the event along the chain, deepest widget first. */
    private void send(ImageAnimation[] chain, int event) {
        for (int i = chain.length - 1; i >= 0; i--) {
            sendEvent(chain[i], event);
        }
    }

    private void close(int code) {
        resultCode = code;
        finished = true;
    }

    /** The selected enabled item of a menu becomes the result. */
    private void choose() {
        ImageAnimation list = at(0);
        ImageAnimation item = list == null ? null : list.getSelectedItem();
        if (item != null && item.isFocusable()) {
            pendingMenu = item;
            finished = true;
        }
    }

    /**
     * A key already mapped by MainCanvas: the soft keys, fireKey, backspaceKey, leftKey and
     * rightKey, a printable code 32 to 126, or a game action. Up and down move in the deepest
     * list on the focus chain, else to the next top-level child; left and right move in the
     * deepest row, else send 7 or 6. Soft keys send 1 or 2 when their slot is enabled, fire
     * sends 3 (after a check box toggles or a field is edited), both to the chain and the
     * command bar. In a dialog or menu these keys close the popup instead. Any key sends 20 to
     * the chain first (a printable one only 20), as ChatScreen closes its tooltip on it.
     */
    public void keyEvent(int key) {
        key(key);
        inputConsumed = true;
    }

    private void key(int key) {
        ImageAnimation[] chain = chain();
        ImageAnimation leaf = chain.length > 0 ? chain[chain.length - 1] : null;
        ImageAnimation bar = commandBar;
        if (key < 32 || key > 126) send(chain, 20);
        if (key == MainCanvas.leftSoftKey || key == MainCanvas.rightSoftKey) {
            boolean left = key == MainCanvas.leftSoftKey;
            if (mode == MENU) {
                if (left) {
                    choose();
                } else {
                    pendingMenu = null;
                    finished = true;
                }
            } else if (bar == null || bar.slotEnabled(left ? 0 : 2)) {
                if (mode == DIALOG) {
                    close(left ? 1 : 2);
                } else {
                    send(chain, left ? 1 : 2);
                    if (bar != null) sendEvent(bar, left ? 1 : 2);
                }
            }
        } else if (key == MainCanvas.fireKey || key == Canvas.FIRE) {
            if (leaf != null && leaf.isField()) {
                leaf.edit();
                if (mode == MENU) return;
            } else if (leaf != null && leaf.isCheckBox()) {
                leaf.toggle();
            }
            if (mode == MENU) {
                choose();
            } else if (mode == DIALOG) {
                close(3);
            } else {
                send(chain, 3);
                if (bar != null) sendEvent(bar, 3);
            }
        } else if (key == MainCanvas.backspaceKey) {
            if (leaf != null && leaf.isField()) leaf.deleteLast();
        } else if (key == MainCanvas.leftKey || key == Canvas.LEFT || key == MainCanvas.rightKey || key == Canvas.RIGHT) {
            int dir = key == MainCanvas.leftKey || key == Canvas.LEFT ? -1 : 1;
            boolean moved = false;
            for (int i = chain.length - 1; i >= 0 && !moved; i--) {
                moved = chain[i].moveH(dir);
            }
            if (!moved && mode != MENU && mode != DIALOG) send(chain, dir < 0 ? 7 : 6);
        } else if (key == Canvas.UP || key == Canvas.DOWN) {
            int dir = key == Canvas.UP ? -1 : 1;
            boolean moved = false;
            for (int i = chain.length - 1; i >= 0 && !moved; i--) {
                moved = chain[i].moveV(dir);
            }
            if (!moved) moveTop(dir);
        } else if (key >= 32 && key <= 126) {
            send(chain, 20);
        }
    }

    /** Moves the form's focus to the next top-level child that can take it. */
    private void moveTop(int dir) {
        for (int i = sel + dir; i >= 0 && i < count(children); i += dir) {
            ImageAnimation c = at(i);
            if (c != null && c.acceptTop()) {
                sel = i;
                return;
            }
        }
    }

    /**
     * 15 tap: the deepest focusable widget under the point takes the focus and the chain gets 15;
     * a tap on the command bar acts as the soft key or fire key of that third. 16 double tap:
     * the same focus, then fire. 17 drag: the list under the pointer scrolls. In a menu a tap
     * picks the item and a tap outside cancels.
     */
    public void pointerEvent(int action, int px, int py, int lastX, int lastY) {
        pointer(action, px, py, lastY);
        inputConsumed = true;
    }

    private void pointer(int action, int px, int py, int lastY) {
        if (action == 17) {
            // lastY stays at the press point for the whole drag, so steps are taken from dragY
            if (lastY != pressY) {
                pressY = lastY;
                dragY = lastY;
            }
            ImageAnimation list = listAt(px, py);
            if (list != null) list.scrollBy(dragY - py);
            dragY = py;
            return;
        }
        pressY = lastY;
        dragY = py;
        ImageAnimation bar = commandBar;
        if (bar != null && bar.hitTest(px, py)) {
            int third = (px - bar.x) * 3 / Math.max(1, bar.width);
            key(third <= 0 ? MainCanvas.leftSoftKey : third >= 2 ? MainCanvas.rightSoftKey : MainCanvas.fireKey);
            return;
        }
        boolean inside = px >= x && px < x + width && py >= y && py < y + height;
        if (mode == MENU && !inside) {
            pendingMenu = null;
            finished = true;
        } else if (focusAt(px, py)) {
            if (mode == MENU || action == 16) {
                key(MainCanvas.fireKey);
            } else {
                send(chain(), 15);
            }
        } else if (mode == DIALOG && bar == null) {
            close(3);
        }
    }
}
