package app.ui;

import java.util.Vector;

/**
 * Root of the UI tree: a child vector, a flag set, a size and a selection. One widget may sit in
 * several containers at once, so it keeps no link to a parent; getParent() instead walks the
 * focus chain one step down, which is what MainCanvas needs to diff the chain every frame.
 * Children are ImageAnimations, Images (the frames of an icon) or null; only widgets are laid
 * out and navigated.
 */
public class Widget {
    public Vector children;
    public long flags;
    public int width;
    public int height;
    /** absolute position from the last layout or paint */
    int x;
    int y;
    /** selected child, -1 for none */
    int sel = -1;
    /** vertical scroll of a list or horizontal scroll of a row in pixels, marquee step of text */
    protected int scrollOffset;

    /**
     * The focused child, the next link down the focus chain, or null at its end. A grid answers
     * with the focused cell of its focused row.
     */
    public Widget getParent() {
        return focusTarget();
    }

    public ImageAnimation getFocusedChild() {
        return (ImageAnimation)focusTarget();
    }

    /** Overridden by ImageAnimation, which knows the container kinds. */
    Widget focusTarget() {
        return null;
    }

    /**
     * The selected child, whether focusable or not; null when none is selected.
     */
    public ImageAnimation getSelectedItem() {
        if (children == null || sel < 0 || sel >= children.size()) return null;
        Object o = children.elementAt(sel);
        return o instanceof ImageAnimation ? (ImageAnimation)o : null;
    }

    public ImageAnimation getSelected() {
        return getSelectedItem();
    }

    /**
     * The selected child if it can take the focus.
     */
    public ImageAnimation getActiveItem() {
        ImageAnimation c = getSelectedItem();
        return c != null && c.isFocusable() ? c : null;
    }

    public ImageAnimation getActive() {
        return getActiveItem();
    }

    public int getSelectedIndex() {
        return sel;
    }

    public int getFocusedIndex() {
        return getSelectedIndex();
    }

    public void addFlags(long f) {
        flags |= f;
    }

    public void addFlag(long f) {
        addFlags(f);
    }

    public void setFlag(long f) {
        addFlags(f);
    }

    public void removeFlags(long f) {
        flags &= ~f;
    }

    public void clearFlag(long f) {
        removeFlags(f);
    }

    public boolean hasFlag(long f) {
        return (flags & f) != 0;
    }

    public boolean hasFlags(long f) {
        return hasFlag(f);
    }
}
