package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every widget below the form: labels, rows, lists, grids, icons, text fields, check boxes,
 * command bars and gauges. The kind decides sizing, painting and navigation. Layout is redone on
 * every paint from the current children, so changing a child vector needs no further call.
 * Width or height -1 means automatic: the content size for labels, icons and boxes, the parent
 * width for rows, lists, bars and fields, the content height for lists.
 */
public class ImageAnimation extends Widget {
    private static final int BOX = 0;
    private static final int LABEL = 1;
    private static final int ROW = 2;
    private static final int LIST = 3;
    private static final int GRID = 4;
    private static final int ICON = 5;
    private static final int FIELD = 6;
    private static final int CHECK = 7;
    private static final int BAR = 8;
    private static final int GAUGE = 9;
    private static final int FORM = 10;

    static final long LEFT = 65536L;
    static final long CENTER = 131072L;
    static final long RIGHT = 262144L;
    static final long ENABLED = 524288L;
    static final long ANIMATE = 1048576L;
    static final long MARQUEE = 2097152L;
    static final long FORWARD = 4194304L;
    static final long VISIBLE = 16777216L;
    static final long LAST_LINE = 1073741824L;
    static final long HIDDEN = 2147483648L;
    static final long CELL = 8589934592L;
    private static final long PASSWORD = 65536L;

    private int kind;
    private String text;
    private int font;
    private int tag;
    private int color;
    private Image background;
    private Image highlight;
    private FrameTimer timer;
    /** timer handed down by the container during the last paint */
    private FrameTimer clock;
    private long stepStamp = -1L;
    protected int frame;
    protected int clipHeight;
    boolean autoW;
    boolean autoH;
    private boolean checked;
    private int maxLen;
    private int constraints;
    private int cols;
    /** on the focus chain, or inside its last link, during the last paint */
    boolean focused;
    private boolean scrollToSel;
    /** the list that laid this widget out last */
    private ImageAnimation owner;

    protected ImageAnimation(int w, int h, long flags) {
        this.children = new Vector(1);
        this.flags = flags;
        this.kind = this instanceof ScreenForm ? FORM : BOX;
        setWidth(w);
        setHeight(h);
    }

    private static ImageAnimation make(int kind, int w, int h, long flags) {
        ImageAnimation ia = new ImageAnimation(w, h, flags);
        ia.kind = kind;
        return ia;
    }

    // ---- factories ------------------------------------------------------------------------

    /**
     * One line of text in bitmap font 0 or 1. Width -1 follows the text.
     */
    public static ImageAnimation label(String text, int width, long flags, int font) {
        ImageAnimation ia = make(LABEL, width, -1, flags);
        ia.text = text;
        ia.font = font;
        return ia;
    }

    public static ImageAnimation createLabel(String text, int width, long flags, int font) {
        return label(text, width, flags, font);
    }

    public static ImageAnimation menuItem(String text, int width, long flags, int font) {
        return label(text, width, flags, font);
    }

    public static ImageAnimation forText(String text, int width, long flags, int font) {
        return label(text, width, flags, font);
    }

    /**
     * A label of explicit height: the rows of lists and menus.
     */
    public static ImageAnimation createItem(String text, int width, int height, long flags, int font) {
        ImageAnimation ia = label(text, width, flags, font);
        ia.setHeight(height);
        return ia;
    }

    public static ImageAnimation textItem(String text, int width, int height, long flags, int font) {
        return createItem(text, width, height, flags, font);
    }

    /**
     * Horizontal container over the parent width.
     */
    public static ImageAnimation row(int height, long flags) {
        return make(ROW, -1, height, flags);
    }

    public static ImageAnimation createRow(int height, long flags) {
        return row(height, flags);
    }

    public static ImageAnimation createItem(int height, long flags) {
        return row(height, flags);
    }

    /**
     * Horizontal container of fixed size; without children an empty spacer.
     */
    public static ImageAnimation spacer(int w, int h, long flags) {
        return make(BOX, w, h, flags);
    }

    public static ImageAnimation createBox(int w, int h, long flags) {
        return spacer(w, h, flags);
    }

    public static ImageAnimation createSpacer(int w, int h, long flags) {
        return spacer(w, h, flags);
    }

    /**
     * Vertical scrolling list with a selection. Height 0 or -1 follows the content.
     */
    public static ImageAnimation panel(int height, long flags) {
        return make(LIST, -1, height <= 0 ? -1 : height, flags);
    }

    public static ImageAnimation createList(int height, long flags) {
        return panel(height, flags);
    }

    public static ImageAnimation createBar(int height, long flags) {
        return panel(height, flags);
    }

    /**
     * List of rows with two-dimensional navigation.
     */
    public static ImageAnimation grid(int w, int h, long flags) {
        return make(GRID, w, h <= 0 ? -1 : h, flags);
    }

    public static ImageAnimation createList(int w, int h, long flags) {
        return grid(w, h, flags);
    }

    public static ImageAnimation createPanel(int w, int h, long flags) {
        return grid(w, h, flags);
    }

    /**
     * Icon whose children are its frames; -1 sizes it from the images.
     */
    public static ImageAnimation imageItem(Image img, int w, int h, long flags) {
        ImageAnimation ia = make(ICON, w, h, flags);
        if (img != null) ia.children.addElement(img);
        return ia;
    }

    public static ImageAnimation createIcon(Image img, int w, int h, long flags) {
        return imageItem(img, w, h, flags);
    }

    public static ImageAnimation forFrames(Image img, int w, int h, long flags) {
        return imageItem(img, w, h, flags);
    }

    public static ImageAnimation createCell(Image img, int w, int h, long flags) {
        return imageItem(img, w, h, flags);
    }

    /**
     * Edited through the native text box. maxLen and constraints are TextField values; cols is
     * a width in digits, where -1 or 100 and more take the rest of the row.
     */
    public static ImageAnimation textField(String text, int maxLen, int constraints, int cols, long flags, int font) {
        ImageAnimation ia = make(FIELD, -1, -1, flags);
        ia.setText(text);
        ia.maxLen = maxLen;
        ia.constraints = constraints;
        ia.cols = cols;
        ia.font = font;
        return ia;
    }

    public static ImageAnimation createTextField(String text, int maxLen, int constraints, int cols, long flags, int font) {
        return textField(text, maxLen, constraints, cols, flags, font);
    }

    /**
     * A row of a label and a text field; getField() returns the field.
     */
    public static ImageAnimation labeledField(String label, String text, int maxLen, int constraints, int cols, int w, int h, long flags, int font) {
        ImageAnimation ia = make(ROW, w, h, 0L);
        ia.children.addElement(label(label, -1, 0L, font));
        ia.children.addElement(textField(text, maxLen, constraints, cols, flags, font));
        return ia;
    }

    public static ImageAnimation checkBox(boolean checked, String text, int h, long flags, int font) {
        ImageAnimation ia = make(CHECK, -1, h, flags);
        ia.checked = checked;
        ia.text = text;
        ia.font = font;
        return ia;
    }

    /**
     * Captions of the left, middle and right soft key; null leaves a slot empty.
     */
    public static ImageAnimation commandBar(ImageAnimation left, ImageAnimation middle, ImageAnimation right) {
        ImageAnimation ia = make(BAR, -1, -1, 0L);
        ia.children.addElement(left);
        ia.children.addElement(middle);
        ia.children.addElement(right);
        return ia;
    }

    public static ImageAnimation createCommandBar(ImageAnimation left, ImageAnimation middle, ImageAnimation right) {
        return commandBar(left, middle, right);
    }

    public static ImageAnimation menuBar(ImageAnimation left, ImageAnimation middle, ImageAnimation right) {
        return commandBar(left, middle, right);
    }

    public static ImageAnimation createMenu(ImageAnimation left, ImageAnimation middle, ImageAnimation right) {
        return commandBar(left, middle, right);
    }

    /**
     * Text followed by a progress bar; the tag is the percentage.
     */
    public static ImageAnimation createGauge(int w, long flags, int font) {
        ImageAnimation ia = make(GAUGE, w, -1, flags);
        ia.font = font;
        return ia;
    }

    public static ImageAnimation createEmpty(int w, long flags, int font) {
        return createGauge(w, flags, font);
    }

    /**
     * An animated icon from GIF bytes, driven by its own timer in MainCanvas.tasks. Null when
     * the data cannot be decoded.
     */
    public static ImageAnimation createFromData(byte[] gif, int flags) {
        try {
            FrameTimer t = new FrameTimer(100);
            Vector frames = MainCanvas.decodeGifFrames(gif, t);
            if (frames == null || frames.isEmpty()) return null;
            ImageAnimation ia = imageItem(null, -1, -1, flags);
            ia.children = frames;
            ia.timer = t;
            MainCanvas.tasks.addElement(t);
            return ia;
        } catch (Throwable e) {
            return null;
        }
    }

    // ---- plain state ----------------------------------------------------------------------

    public void setText(String s) {
        if (kind == FIELD && s != null && s.length() == 0) s = null;
        text = s;
    }

    public String getText() {
        return text;
    }

    /**
     * Text and width together; width -1 follows the text.
     */
    public void setLabel(String s, int w) {
        setText(s);
        setWidth(w);
    }

    public void setText(String s, int w) {
        setLabel(s, w);
    }

    public void setTag(int t) {
        tag = t;
    }

    public void setValue(int t) {
        setTag(t);
    }

    public void setCount(int t) {
        setTag(t);
    }

    public void setState(int t) {
        setTag(t);
    }

    public int getTag() {
        return tag;
    }

    public int getValue() {
        return getTag();
    }

    public int getCount() {
        return getTag();
    }

    public void setProgress(String s, int percent) {
        text = s;
        tag = percent;
    }

    public void setStatus(String s, int percent) {
        setProgress(s, percent);
    }

    public void setChecked(boolean b) {
        checked = b;
    }

    public void setSelected(boolean b) {
        setChecked(b);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setBackground(Image img) {
        background = img;
    }

    /** Drawn behind the focused child; null means skin 8. */
    public void setHighlight(Image img) {
        highlight = img;
    }

    /** Bitmap fonts cannot be coloured, so the colour is only kept. */
    public void setColor(int c) {
        color = c;
    }

    public void setTimer(FrameTimer t) {
        timer = t;
    }

    public void startAnimation() {
        addFlags(ANIMATE);
    }

    public void stopAnimation() {
        removeFlags(ANIMATE);
        frame = 0;
        scrollOffset = 0;
    }

    public void setHidden(boolean b) {
        if (b) {
            addFlags(HIDDEN);
        } else {
            removeFlags(HIDDEN);
        }
    }

    public void setScrollOffset(int offset) {
        scrollOffset = offset;
        scrollToSel = false;
    }

    public void setScroll(int offset) {
        setScrollOffset(offset);
    }

    /** The text field of a labeled field, or this field itself. */
    public ImageAnimation getField() {
        if (kind == FIELD) return this;
        for (int i = 0; i < count(children); i++) {
            ImageAnimation c = child(i);
            if (c != null && c.kind == FIELD) return c;
        }
        return null;
    }

    public ImageAnimation getInput() {
        return getField();
    }

    /** Text is edited only in the native text box, never inline. */
    public boolean isEditing() {
        return false;
    }

    /** Nothing hangs below a widget; see ScreenForm.replaceMenu. */
    public ImageAnimation getSubMenu() {
        return null;
    }

    /** Layout is redone on every paint, so there is nothing to mark. */
    public void invalidate() {
    }

    public void repaint() {
        invalidate();
    }

    public void refresh() {
        invalidate();
    }

    // ---- size -----------------------------------------------------------------------------

    public void setWidth(int w) {
        autoW = w < 0;
        width = autoW ? 0 : w;
    }

    public void setHeight(int h) {
        autoH = h < 0;
        height = autoH ? 0 : h;
    }

    public int getWidth() {
        return autoW && !fills() ? prefW() : width;
    }

    public int getHeight() {
        return autoH ? prefH() : height;
    }

    public int getY() {
        return y;
    }

    public boolean hitTest(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /**
     * Fixes the size to the content: an icon to its images, a box to its children side by side,
     * a list to its children stacked.
     */
    public void pack() {
        autoW = true;
        autoH = true;
        int w = prefW();
        int h = prefH();
        setWidth(w);
        setHeight(h);
    }

    public void finish() {
        pack();
    }

    /** True when the whole widget lies inside the viewport of the list that shows it. */
    public boolean isFullyVisible() {
        ImageAnimation o = owner;
        if (o == null || o.height <= 0 || o.children == null) return true;
        int i = o.children.indexOf(this);
        if (i < 0) return true;
        int top = o.offsetOf(i);
        return top >= o.scrollOffset && top + getHeight() <= o.scrollOffset + o.height;
    }

    /** Automatic width taken from the parent rather than the content. */
    boolean fills() {
        if (!autoW) return false;
        switch (kind) {
            case ROW: case LIST: case GRID: case BAR: case GAUGE: case CHECK:
                return true;
            case BOX:
                return !hasWidgets();
            case FIELD:
                return cols <= 0 || cols >= 100;
        }
        return false;
    }

    int prefW() {
        if (!autoW || kind == FORM) return width;
        int m = margin();
        int w = 0;
        switch (kind) {
            case LABEL:
                return text == null ? 0 : MainCanvas.stringWidth(text, font) + (m << 1);
            case ICON:
                return imageSize(true);
            case CHECK:
                return skinW(33) + MainCanvas.stringWidth(text, font) + 3 * m;
            case FIELD:
                return (cols > 0 && cols < 100 ? cols : 10) * MainCanvas.charWidth('0', font) + skinW(25) + skinW(26) + (m << 1);
            case ROW: case BOX: case BAR:
                for (int i = 0; i < count(children); i++) {
                    ImageAnimation c = at(i);
                    if (c != null) w += c.prefW();
                }
                return w;
            case LIST: case GRID:
                return contentWidth();
        }
        return width;
    }

    int prefH() {
        if (!autoH || kind == FORM) return height;
        int fh = MainCanvas.getFontHeight(font);
        int h = 0;
        switch (kind) {
            case LABEL:
                return fh;
            case ICON:
                return imageSize(false);
            case FIELD:
                return Math.max(skinH(24), fh);
            case CHECK:
                return Math.max(skinH(33), fh);
            case BAR:
                return skinH(27);
            case GAUGE:
                return Math.max(fh, skinH(37)) + (margin() << 1);
            case ROW: case BOX:
                for (int i = 0; i < count(children); i++) {
                    ImageAnimation c = at(i);
                    if (c != null) h = Math.max(h, c.getHeight());
                }
                return h;
            case LIST: case GRID:
                return contentHeight();
        }
        return height;
    }

    /** The children stacked: the widest preferred width and the summed height. */
    int contentWidth() {
        int w = 0;
        for (int i = 0; i < count(children); i++) {
            ImageAnimation c = at(i);
            if (c != null) w = Math.max(w, c.prefW());
        }
        return w;
    }

    int contentHeight() {
        return offsetOf(count(children));
    }

    private int imageSize(boolean w) {
        int s = 0;
        for (int i = 0; i < count(children); i++) {
            Object o = children.elementAt(i);
            if (o instanceof Image) s = Math.max(s, w ? ((Image)o).getWidth() : ((Image)o).getHeight());
        }
        return s;
    }

    private boolean hasWidgets() {
        for (int i = 0; i < count(children); i++) {
            if (children.elementAt(i) instanceof ImageAnimation) return true;
        }
        return false;
    }

    // ---- children and selection ----------------------------------------------------------

    static int count(Vector v) {
        return v == null ? 0 : v.size();
    }

    /** Child i if it is a widget, else null. */
    ImageAnimation child(int i) {
        if (i < 0 || i >= count(children)) return null;
        Object o = children.elementAt(i);
        return o instanceof ImageAnimation ? (ImageAnimation)o : null;
    }

    /** Child i if it is a widget that is not hidden, else null. */
    ImageAnimation at(int i) {
        ImageAnimation c = child(i);
        return c == null || c.hasFlag(HIDDEN) ? null : c;
    }

    boolean isFocusable() {
        if (hasFlag(HIDDEN)) return false;
        if (hasFlag(ENABLED) || kind == FIELD || kind == CHECK) return true;
        if (kind == ROW || kind == BOX || kind == LIST || kind == GRID) {
            for (int i = 0; i < count(children); i++) {
                ImageAnimation c = at(i);
                if (c != null && c.isFocusable()) return true;
            }
        }
        return false;
    }

    /** A form also focuses lists with nothing to select: text views scroll line by line. */
    boolean acceptTop() {
        return !hasFlag(HIDDEN) && (isFocusable() || kind == LIST || kind == GRID) && (autoH || height > 0);
    }

    /** The end of the focus chain draws the highlight; lists never do. */
    boolean isLeafTarget() {
        return kind != LIST && kind != GRID && focusTarget() == null;
    }

    boolean isField() {
        return kind == FIELD;
    }

    boolean isCheckBox() {
        return kind == CHECK;
    }

    Widget focusTarget() {
        switch (kind) {
            case FORM:
                return pick(true);
            case LIST: case ROW: case BOX:
                return pick(false);
            case GRID:
                ImageAnimation r = pick(false);
                return r == null ? null : r.focusTarget();
        }
        return null;
    }

    /**
     * Moves the selection onto the nearest focusable child and returns it, or null when no
     * child can take the focus.
     */
    private ImageAnimation pick(boolean top) {
        ImageAnimation c = at(sel);
        if (c != null && (top ? c.acceptTop() : c.isFocusable())) return c;
        int n = count(children);
        int from = sel < 0 ? 0 : sel;
        for (int i = 0; i < n; i++) {
            // forward from the old selection first, then backward
            int j = from + i < n ? from + i : n - 1 - i;
            c = at(j);
            if (c != null && (top ? c.acceptTop() : c.isFocusable())) {
                sel = j;
                scrollToSel = true;
                return c;
            }
        }
        return null;
    }

    /** Next focusable child from index from in direction dir, or -1. */
    private int next(int from, int dir) {
        int n = count(children);
        for (int i = from + dir; i >= 0 && i < n; i += dir) {
            ImageAnimation c = at(i);
            if (c != null && c.isFocusable()) return i;
        }
        return -1;
    }

    /**
     * Selects child index (clamped) and scrolls it into view. No events: MainCanvas derives them
     * from the focus chain.
     */
    public void select(ScreenForm owner, int index) {
        int n = count(children);
        if (n == 0) {
            sel = -1;
            return;
        }
        sel = index < 0 ? 0 : index >= n ? n - 1 : index;
        ImageAnimation c = child(sel);
        if (c != null) c.owner = this;
        if (kind == LIST || kind == GRID) {
            scrollIntoView(sel);
            scrollToSel = true;
        }
    }

    /** Selects the next or previous focusable child; a text view steps one line. */
    public void moveSelection(ScreenForm owner, int delta) {
        int i = next(sel, delta < 0 ? -1 : 1);
        if (i < 0 && next(-1, 1) < 0) i = sel + delta;
        if (i >= 0 && i < count(children)) select(owner, i);
    }

    public void selectFirst(ScreenForm owner) {
        int i = next(-1, 1);
        select(owner, i < 0 ? 0 : i);
    }

    public void selectLast(ScreenForm owner) {
        int i = next(count(children), -1);
        select(owner, i < 0 ? count(children) - 1 : i);
    }

    public void focus(ScreenForm owner) {
        selectFirst(owner);
    }

    /** Selects item, also when it sits in a row of this list. */
    public void selectItem(ScreenForm owner, ImageAnimation item) {
        int i = children.indexOf(item);
        if (i >= 0) {
            select(owner, i);
            return;
        }
        for (i = 0; i < count(children); i++) {
            ImageAnimation c = child(i);
            int j;
            if (c != null && c.children != null && (j = c.children.indexOf(item)) >= 0) {
                select(owner, i);
                c.select(owner, j);
                return;
            }
        }
    }

    /** Like select, and the owner form's focus moves to this widget. */
    public void focusChild(ScreenForm owner, int index) {
        select(owner, index);
        if (owner != null && owner != this) owner.focusOn(this);
    }

    /** Makes this widget the focused child of f, keeping or normalising its own selection. */
    public void attachTo(ScreenForm f) {
        if (f != null) f.focusOn(this);
        focusTarget();
    }

    public void attachTo(ScreenForm f, ImageAnimation preselect) {
        attachTo(f);
        if (preselect != null) selectItem(f, preselect);
    }

    public void attachTo(ScreenForm f, int row, int col) {
        attachTo(f);
        select(f, row);
        ImageAnimation r = getSelectedItem();
        if (r != null) r.select(f, col);
    }

    void focusOn(Widget w) {
        int i = children == null ? -1 : children.indexOf(w);
        if (i >= 0) sel = i;
    }

    private int offsetOf(int i) {
        int top = 0;
        for (int j = 0; j < i; j++) {
            ImageAnimation c = at(j);
            if (c != null) top += c.getHeight();
        }
        return top;
    }

    private void scrollIntoView(int i) {
        ImageAnimation c = at(i);
        if (c == null || height <= 0) return;
        int top = offsetOf(i);
        if (top + c.getHeight() > scrollOffset + height) scrollOffset = top + c.getHeight() - height;
        if (top < scrollOffset) scrollOffset = top;
    }

    /** Up or down inside a list or grid; false when nothing moved. */
    boolean moveV(int dir) {
        if (kind != LIST && kind != GRID) return false;
        int i = next(sel, dir);
        if (i < 0) return scrollLine(dir);
        if (kind == GRID) {
            ImageAnimation from = at(sel);
            ImageAnimation to = at(i);
            // same column, or the nearest focusable cell of the new row
            to.sel = from != null ? from.sel : 0;
            to.pick(false);
        }
        sel = i;
        scrollIntoView(i);
        scrollToSel = true;
        return true;
    }

    /** Left or right inside a row, or inside the focused row of a grid. */
    boolean moveH(int dir) {
        if (kind == GRID) {
            ImageAnimation r = at(sel);
            return r != null && r.moveH(dir);
        }
        if (kind != ROW && kind != BOX) return false;
        int i = next(sel, dir);
        if (i < 0) return false;
        sel = i;
        return true;
    }

    /**
     * Scrolls so that the next line above or below the viewport comes into view, at most half a
     * viewport at a time.
     */
    private boolean scrollLine(int dir) {
        int total = contentHeight();
        if (height <= 0 || total <= height) return false;
        int target = -1;
        int top = 0;
        for (int i = 0; i < count(children); i++) {
            ImageAnimation c = at(i);
            if (c == null) continue;
            int h = c.getHeight();
            if (dir < 0 && top < scrollOffset) {
                target = top;
            } else if (dir > 0 && top + h > scrollOffset + height) {
                target = top + h - height;
                break;
            }
            top += h;
        }
        if (target < 0) return false;
        if (target > total - height) target = total - height;
        if (Math.abs(target - scrollOffset) > height >> 1) target = scrollOffset + dir * (height >> 1);
        if (target == scrollOffset) return false;
        scrollOffset = target;
        return true;
    }

    void scrollBy(int d) {
        scrollOffset += d;
    }

    /** Focuses the deepest focusable widget under the point; false when there is none. */
    boolean focusAt(int px, int py) {
        for (int i = 0; i < count(children); i++) {
            ImageAnimation c = at(i);
            if (c == null || !c.hasFlag(VISIBLE) || !c.hitTest(px, py)) continue;
            if (c.focusAt(px, py) || (kind == FORM ? c.acceptTop() : c.isFocusable())) {
                sel = i;
                return true;
            }
        }
        return false;
    }

    /** The deepest list or grid under the point. */
    ImageAnimation listAt(int px, int py) {
        for (int i = 0; i < count(children); i++) {
            ImageAnimation c = at(i);
            if (c == null || !c.hasFlag(VISIBLE) || !c.hitTest(px, py)) continue;
            ImageAnimation d = c.listAt(px, py);
            if (d != null) return d;
            if (c.kind == LIST || c.kind == GRID) return c;
        }
        return null;
    }

    void toggle() {
        checked = !checked;
    }

    /** Edits the text in the native text box; cancel keeps the text. */
    void edit() {
        setText(MainCanvas.showTextInput(null, text, maxLen, constraints));
    }

    void deleteLast() {
        if (text != null) setText(text.substring(0, text.length() - 1));
    }

    /** A command bar slot acts only when it holds an enabled caption. */
    boolean slotEnabled(int slot) {
        ImageAnimation c = at(slot);
        return c != null && c.hasFlag(ENABLED);
    }

    // ---- painting -------------------------------------------------------------------------

    static int margin() {
        return MainCanvas.getBorder();
    }

    static Image skin(int i) {
        Image[] s = MainCanvas.skinImages;
        return s != null && i < s.length ? s[i] : null;
    }

    static int skinW(int i) {
        Image img = skin(i);
        return img == null ? 0 : img.getWidth();
    }

    static int skinH(int i) {
        Image img = skin(i);
        return img == null ? 0 : img.getHeight();
    }

    /** Tiles img over the part of the rectangle inside the current clip. */
    static void fill(Graphics g, Image img, int x, int y, int w, int h) {
        if (g == null || img == null) return;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int x2 = Math.min(x + w, cx + g.getClipWidth());
        int y2 = Math.min(y + h, cy + g.getClipHeight());
        if (x < cx) x = cx;
        if (y < cy) y = cy;
        if (x2 > x && y2 > y) MainCanvas.tileFill(g, img, x, y, x2 - x, y2 - y);
    }

    /** Sets the clip to the rectangle inside the clip (cx, cy, cw, ch). */
    static void clip(Graphics g, int cx, int cy, int cw, int ch, int x, int y, int w, int h) {
        int x2 = Math.min(x + w, cx + cw);
        int y2 = Math.min(y + h, cy + ch);
        if (x < cx) x = cx;
        if (y < cy) y = cy;
        g.setClip(x, y, Math.max(0, x2 - x), Math.max(0, y2 - y));
    }

    private static int align(ImageAnimation c, int avail, int w) {
        if (c.hasFlag(RIGHT)) return avail - w;
        if (c.hasFlag(CENTER)) return (avail - w) >> 1;
        return 0;
    }

    /**
     * Draws the widget at (x, y) with its laid-out size. Containers set bit 24 (inside the
     * viewport) and clipHeight before the call; without bit 24 nothing is drawn. g == null is a
     * layout pass that only places the children.
     */
    protected boolean paint(Graphics g, int x, int y) {
        this.x = x;
        this.y = y;
        if (!hasFlag(VISIBLE)) return true;
        if (kind == ROW || kind == BOX || kind == BAR) {
            paintRow(g);
        } else if (kind == LIST || kind == GRID) {
            paintList(g);
        } else if (g != null) {
            paintLeaf(g);
        }
        return true;
    }

    /**
     * Places child c, steps its animation and paints it with its background. mark draws the
     * focus highlight over (hx, cy, hw, ch): a list highlights the full row width.
     */
    void paintChild(Graphics g, ImageAnimation c, int cx, int cy, int cw, int ch, boolean focus, boolean mark, int hx, int hw) {
        c.x = cx;
        c.y = cy;
        if (c.autoW) c.width = cw;
        if (c.autoH) c.height = ch;
        c.focused = focus;
        FrameTimer t = timer != null ? timer : clock;
        c.clock = t != null ? t : MainCanvas.frameTimer;
        c.animate();
        if (g == null) {
            c.paint(null, cx, cy);
            return;
        }
        int gx = g.getClipX();
        int gy = g.getClipY();
        int gw = g.getClipWidth();
        int gh = g.getClipHeight();
        fill(g, c.background, cx, cy, cw, ch);
        Image hl = c.highlight != null ? c.highlight : highlight != null ? highlight : skin(8);
        if (mark) fill(g, hl, hx, cy, hw, ch);
        clip(g, gx, gy, gw, gh, cx, cy, cw, ch);
        c.paint(g, cx, cy);
        g.setClip(gx, gy, gw, gh);
        if (c.hasFlag(LAST_LINE) && (kind == LIST || kind == GRID)) fill(g, skin(39), cx, cy + ch - skinH(39), cw, skinH(39));
        if (mark && hx >= gx && cy >= gy && hx + hw <= gx + gw && cy + ch <= gy + gh && skin(7) != null) {
            MainCanvas.drawFrame(g, hx, cy, hw, ch, 0);
            g.setClip(gx, gy, gw, gh);
        }
    }

    /**
     * One step per firing of the widget's timer (or the container's): icons move to the next
     * frame while animating, text too wide for its label scrolls to and fro while animating or,
     * with bit 21, while focused. A custom box (ContactItem) gets the step and turns itself.
     */
    private void animate() {
        boolean run = false;
        int over = 0;
        if (kind == LABEL && text != null && (hasFlag(ANIMATE) || hasFlag(MARQUEE) && focused)) {
            over = MainCanvas.stringWidth(text, font) - (width - (margin() << 1));
            run = over > 0;
        } else if (kind == BOX) {
            run = hasFlag(MARQUEE) && focused;
        }
        if (!run && (kind == LABEL || kind == BOX)) {
            scrollOffset = 0;
            flags |= FORWARD;
        }
        FrameTimer t = timer != null ? timer : clock;
        if (t == null || !t.isDue() || stepStamp == t.last) return;
        stepStamp = t.last;
        if (kind == ICON) {
            int n = count(children);
            if (hasFlag(ANIMATE) && !hasFlag(CELL) && n > 1) frame = (frame + 1) % n;
        } else if (run) {
            scrollOffset += hasFlag(FORWARD) ? 1 : -1;
            if (kind == LABEL) {
                if (hasFlag(FORWARD) && scrollOffset << 1 >= over) {
                    flags &= ~FORWARD;
                } else if (!hasFlag(FORWARD) && scrollOffset <= 0) {
                    flags |= FORWARD;
                }
            }
        }
    }

    /**
     * Children side by side: left-aligned ones from the left, right-aligned ones at the right
     * end, centred ones in the middle; a command bar puts its slots left, centre and right.
     * Automatic-width children share what is left. A row scrolls sideways to keep its selected
     * child in view.
     */
    private void paintRow(Graphics g) {
        int n = count(children);
        int h = hasFlag(LAST_LINE) ? height - skinH(39) : height;
        if (g != null && kind == BAR && background == null) fill(g, skin(27), x, y, width, height);
        Widget target = focused ? focusTarget() : null;
        boolean leaf = focused && target == null;
        int fixed = 0;
        int fillers = 0;
        int[] group = new int[3];
        for (int i = 0; i < n; i++) {
            ImageAnimation c = at(i);
            if (c == null) continue;
            if (kind != BAR && c.fills()) {
                fillers++;
            } else {
                fixed += c.getWidth();
            }
        }
        int fillW = fillers > 0 ? Math.max(0, (width - fixed) / fillers) : 0;
        int selX = -1;
        int selW = 0;
        for (int i = 0; i < n; i++) {
            ImageAnimation c = at(i);
            if (c == null) continue;
            int w = rowWidth(c, fillW);
            int k = groupOf(c, i);
            if (k == 0 && i == sel) {
                selX = group[0];
                selW = w;
            }
            group[k] += w;
        }
        if (kind == ROW && group[0] > width && selX >= 0) {
            if (selX + selW > scrollOffset + width) scrollOffset = selX + selW - width;
            if (selX < scrollOffset) scrollOffset = selX;
        } else if (kind == ROW) {
            scrollOffset = 0;
        }
        int lx = x - (kind == ROW ? scrollOffset : 0);
        int mx = x + ((width - group[1]) >> 1);
        int rx = x + width - group[2];
        for (int i = 0; i < n; i++) {
            ImageAnimation c = at(i);
            if (c == null) continue;
            int w = rowWidth(c, fillW);
            int ch = c.autoH && c.kind == BOX && !c.hasWidgets() ? h : c.getHeight();
            int cx;
            int k = groupOf(c, i);
            if (k == 0) {
                cx = lx;
                lx += w;
            } else if (k == 1) {
                cx = mx;
                mx += w;
            } else {
                cx = rx;
                rx += w;
            }
            c.flags |= VISIBLE;
            c.clipHeight = ch;
            boolean cf = focused && (c == target || leaf);
            paintChild(g, c, cx, y + ((h - ch) >> 1), w, ch, cf, cf && c == target && c.isLeafTarget(), cx, w);
        }
    }

    /** An automatic width never exceeds the row, so a long label scrolls instead. */
    private int rowWidth(ImageAnimation c, int fillW) {
        if (kind != BAR && c.fills()) return fillW;
        int w = c.getWidth();
        return c.autoW && w > width ? width : w;
    }

    private int groupOf(ImageAnimation c, int i) {
        if (kind == BAR) return i < 2 ? i : 2;
        return c.hasFlag(RIGHT) ? 2 : c.hasFlag(CENTER) ? 1 : 0;
    }

    /**
     * Children stacked from the scroll position and clipped to the list; a scrollbar (skins 21
     * to 23) when the content is taller. Rows outside the viewport lose bit 24 but are still
     * given the call, so a ContactItem keeps its blink state.
     */
    private void paintList(Graphics g) {
        int n = count(children);
        int total = contentHeight();
        int sbw = total > height ? skinW(21) : 0;
        if (scrollToSel) {
            scrollToSel = false;
            scrollIntoView(sel);
        }
        if (scrollOffset > total - height) scrollOffset = total - height;
        if (scrollOffset < 0) scrollOffset = 0;
        int innerW = width - sbw;
        Widget target = focused ? focusTarget() : null;
        ImageAnimation selRow = target != null && kind == GRID ? at(sel) : null;
        int gx = 0;
        int gy = 0;
        int gw = 0;
        int gh = 0;
        if (g != null) {
            gx = g.getClipX();
            gy = g.getClipY();
            gw = g.getClipWidth();
            gh = g.getClipHeight();
            clip(g, gx, gy, gw, gh, x, y, width, height);
        }
        int cy = y - scrollOffset;
        for (int i = 0; i < n; i++) {
            ImageAnimation c = at(i);
            if (c == null) continue;
            int ch = c.getHeight();
            boolean fill = c.fills();
            int cw = fill ? innerW : c.getWidth();
            int cx = x + (fill ? 0 : align(c, innerW, cw));
            boolean vis = cy + ch > y && cy < y + height;
            c.owner = this;
            if (vis) {
                c.flags |= VISIBLE;
                c.clipHeight = Math.min(cy + ch, y + height) - Math.max(cy, y);
                boolean cf = kind == GRID ? c == selRow : target != null && c == target;
                paintChild(g, c, cx, cy, cw, ch, cf, cf && kind == LIST && c.isLeafTarget(), x, innerW);
            } else {
                c.flags &= ~VISIBLE;
                c.clipHeight = 0;
                c.x = cx;
                c.y = cy;
                if (c.autoW) c.width = cw;
                c.paint(g, cx, cy);
            }
            cy += ch;
        }
        if (g != null) {
            if (sbw > 0) {
                int sx = x + width - sbw;
                fill(g, skin(22), sx, y, sbw, height);
                int th = Math.max(height * height / total, skinH(23) << 1);
                int ty = y + (height - th) * scrollOffset / (total - height);
                fill(g, skin(21), sx, ty, sbw, th);
                Image cap = skin(23);
                if (cap != null) {
                    g.drawImage(cap, sx, ty, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(cap, sx, ty + th - cap.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(gx, gy, gw, gh);
        }
    }

    /**
     * Children stacked from (cx, cy) at width cw: the top level of a form or popup. In a popup a
     * list of automatic height gets at most the room that is left, and scrolls.
     */
    void paintStack(Graphics g, int cx, int cy, int cw, int ch, boolean popup) {
        Widget target = focusTarget();
        int gx = 0;
        int gy = 0;
        int gw = 0;
        int gh = 0;
        if (g != null) {
            gx = g.getClipX();
            gy = g.getClipY();
            gw = g.getClipWidth();
            gh = g.getClipHeight();
            clip(g, gx, gy, gw, gh, cx, cy, cw, ch);
        }
        int yy = cy;
        for (int i = 0; i < count(children); i++) {
            ImageAnimation c = at(i);
            if (c == null) continue;
            int h = c.getHeight();
            if (popup && c.autoH && (c.kind == LIST || c.kind == GRID) && h > cy + ch - yy) h = Math.max(0, cy + ch - yy);
            int w = c.fills() ? cw : c.getWidth();
            int xx = cx + (c.fills() ? 0 : align(c, cw, w));
            c.flags |= VISIBLE;
            c.clipHeight = h;
            boolean cf = c == target;
            paintChild(g, c, xx, yy, w, h, cf, cf && c.isLeafTarget(), xx, w);
            yy += h;
        }
        if (g != null) g.setClip(gx, gy, gw, gh);
    }

    private void paintLeaf(Graphics g) {
        int m = margin();
        int fh = MainCanvas.getFontHeight(font);
        int ty = y + ((height - fh) >> 1);
        switch (kind) {
            case LABEL: {
                if (text == null) return;
                int avail = width - (m << 1);
                int tw = MainCanvas.stringWidth(text, font);
                if (tw <= avail) {
                    MainCanvas.drawString(g, text, font, x + m + align(this, avail, tw), ty);
                } else if (scrollOffset != 0) {
                    int gx = g.getClipX();
                    int gy = g.getClipY();
                    int gw = g.getClipWidth();
                    int gh = g.getClipHeight();
                    clip(g, gx, gy, gw, gh, x + m, y, avail, height);
                    MainCanvas.drawString(g, text, font, x + m - (scrollOffset << 1), ty);
                    g.setClip(gx, gy, gw, gh);
                } else {
                    MainCanvas.drawStringFit(g, text, font, x + m, ty, avail);
                }
                return;
            }
            case ICON: {
                int n = count(children);
                for (int i = 0; i < n; i++) {
                    if (!hasFlag(CELL) && i != frame % n) continue;
                    Object o = children.elementAt(i);
                    if (o instanceof Image) {
                        Image img = (Image)o;
                        int ix = hasFlag(LEFT) ? 0 : hasFlag(RIGHT) ? width - img.getWidth() : (width - img.getWidth()) >> 1;
                        g.drawImage(img, x + ix, y + ((height - img.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                }
                return;
            }
            case FIELD: {
                Image left = skin(26);
                Image right = skin(25);
                int lw = skinW(26);
                int rw = skinW(25);
                int sh = Math.max(skinH(24), fh);
                int sy = y + ((height - sh) >> 1);
                if (left != null) g.drawImage(left, x, sy, Graphics.TOP | Graphics.LEFT);
                if (right != null) g.drawImage(right, x + width - rw, sy, Graphics.TOP | Graphics.LEFT);
                // a focused field shows the highlight its container drew behind it
                if (!focused) fill(g, skin(24), x + lw, sy, width - lw - rw, sh);
                String s = text;
                if (s == null) return;
                if ((constraints & PASSWORD) != 0) {
                    StringBuffer stars = new StringBuffer();
                    for (int i = 0; i < s.length(); i++) stars.append('*');
                    s = stars.toString();
                }
                int avail = width - lw - rw - (m << 1);
                // the end of a long text stays visible
                int i = s.length();
                int w = 0;
                while (i > 0 && (w += MainCanvas.charWidth(s.charAt(i - 1), font)) <= avail) i--;
                MainCanvas.drawString(g, s.substring(i), font, x + lw + m, ty);
                return;
            }
            case CHECK: {
                Image box = skin(checked ? 34 : 33);
                int bx = x + m;
                if (box != null) g.drawImage(box, bx, y + ((height - box.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
                int tx = bx + skinW(33) + m;
                MainCanvas.drawStringFit(g, text, font, tx, ty, x + width - m - tx);
                return;
            }
            case GAUGE: {
                int tx = x + m;
                if (text != null) tx += MainCanvas.drawStringFit(g, text, font, tx, ty, width >> 1) + m;
                int bw = x + width - m - tx;
                int lw = skinW(35);
                int rw = skinW(38);
                int bh = Math.max(skinH(37), 1);
                int by = y + ((height - bh) >> 1);
                if (bw <= lw + rw) return;
                if (skin(35) != null) g.drawImage(skin(35), tx, by, Graphics.TOP | Graphics.LEFT);
                if (skin(38) != null) g.drawImage(skin(38), tx + bw - rw, by, Graphics.TOP | Graphics.LEFT);
                int inner = bw - lw - rw;
                int pct = tag < 0 ? 0 : tag > 100 ? 100 : tag;
                fill(g, skin(37), tx + lw, by, inner, bh);
                fill(g, skin(36), tx + lw, by + ((bh - skinH(36)) >> 1), inner * pct / 100, skinH(36));
                return;
            }
        }
    }

    // ---- text -----------------------------------------------------------------------------

    /**
     * Word-wraps text (with \n breaks) to width, less the scrollbar, and appends one row of
     * height line height per line: labels for the text and the shared emoticon widgets for
     * tokens matching an emoticon's text. Emoticons that are plain labels ("www.", "http://")
     * mark links, whose word is never searched for emoticons. Returns the height added.
     */
    public int appendText(String text, int width, long flags, int font, Vector emoticons, boolean useEmoticons) {
        if (text == null) return 0;
        if (children == null) children = new Vector();
        Wrap w = new Wrap();
        w.list = this;
        w.flags = flags;
        w.font = font;
        w.avail = width - skinW(21);
        w.m = margin();
        w.fh = MainCanvas.getFontHeight(font);
        w.lineH = w.fh;
        Vector marks = useEmoticons ? emoticons : null;
        int len = text.length();
        int start = -1;
        int i = 0;
        while (i < len) {
            char c = text.charAt(i);
            if (c == '\n' || c == ' ' || c == '\t' || c == '\r') {
                if (start >= 0) w.word(text.substring(start, i));
                start = -1;
                if (c == '\n') {
                    w.endLine();
                } else if (c != '\r') {
                    w.space = true;
                }
                i++;
                continue;
            }
            ImageAnimation e = marks == null ? null : match(marks, text, i, start < 0);
            if (e != null && e.kind == LABEL) {
                start = i;
                while (i < len && text.charAt(i) > ' ') i++;
                continue;
            }
            if (e != null) {
                if (start >= 0) w.word(text.substring(start, i));
                start = -1;
                w.image(e);
                i += e.text.length();
                continue;
            }
            if (start < 0) start = i;
            i++;
        }
        if (start >= 0) w.word(text.substring(start));
        if (w.row != null || w.run.length() > 0) w.endLine();
        return w.total;
    }

    public int addEntry(String text, int width, long flags, int font, Vector emoticons, boolean useEmoticons) {
        return appendText(text, width, flags, font, emoticons, useEmoticons);
    }

    /** The longest emoticon whose text starts at i; link markers only at a word start. */
    private static ImageAnimation match(Vector marks, String s, int i, boolean wordStart) {
        ImageAnimation best = null;
        for (int k = 0; k < marks.size(); k++) {
            Object o = marks.elementAt(k);
            if (!(o instanceof ImageAnimation)) continue;
            ImageAnimation e = (ImageAnimation)o;
            if (e.text == null || e.text.length() == 0 || e.kind == LABEL && !wordStart) continue;
            if (s.startsWith(e.text, i) && (best == null || e.text.length() > best.text.length())) best = e;
        }
        return best;
    }

    /** Line state of appendText. */
    private static final class Wrap {
        ImageAnimation list;
        long flags;
        int font;
        int avail;
        int m;
        int fh;
        ImageAnimation row;
        int used;
        int lineH;
        StringBuffer run = new StringBuffer();
        int runW;
        int total;
        boolean space;

        private int lineWidth() {
            return used + (run.length() > 0 ? runW + (m << 1) : 0);
        }

        void word(String s) {
            int ww = MainCanvas.stringWidth(s, font);
            int sw = space && run.length() > 0 ? MainCanvas.charWidth(' ', font) : 0;
            int pad = run.length() == 0 ? m << 1 : 0;
            if (lineWidth() + pad + sw + ww > avail && lineWidth() > 0) {
                endLine();
                sw = 0;
            }
            space = false;
            if ((m << 1) + ww > avail) {
                // a word longer than a line is broken anywhere
                for (int i = 0; i < s.length(); i++) {
                    int cw = MainCanvas.charWidth(s.charAt(i), font);
                    if (lineWidth() + (run.length() == 0 ? m << 1 : 0) + cw > avail && lineWidth() > 0) endLine();
                    run.append(s.charAt(i));
                    runW += cw;
                }
                return;
            }
            if (sw > 0) {
                run.append(' ');
                runW += sw;
            }
            run.append(s);
            runW += ww;
        }

        void image(ImageAnimation e) {
            flush();
            int ew = e.getWidth();
            if (used + ew > avail && used > 0) endLine();
            add(e);
            used += ew;
            lineH = Math.max(lineH, e.getHeight());
            space = false;
        }

        private void add(ImageAnimation c) {
            if (row == null) row = ImageAnimation.row(fh, flags);
            row.children.addElement(c);
        }

        private void flush() {
            if (run.length() == 0) return;
            add(ImageAnimation.label(run.toString(), -1, 0L, font));
            used += runW + (m << 1);
            run.setLength(0);
            runW = 0;
        }

        void endLine() {
            flush();
            if (row == null) row = ImageAnimation.row(fh, flags);
            row.setHeight(lineH);
            list.children.addElement(row);
            total += lineH;
            row = null;
            used = 0;
            lineH = fh;
            space = false;
        }
    }
}
