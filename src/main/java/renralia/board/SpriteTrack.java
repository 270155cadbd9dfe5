/*
 * Holds an ordered list of points in two parallel coordinate arrays, along with a name, an image
 * path and an enabled flag. Each add or remove replaces the arrays with resized copies. The static
 * helpers turn 1-based positions into 0-based indices.
 */
package renralia.board;

import javax.microedition.lcdui.Image;

public final class SpriteTrack {
    
    private String name;
    private String imagePath;
    private boolean enabled;
    private int[] xs;
    private int[] ys;
    
    public SpriteTrack(boolean enabled) {
        this.enabled = enabled;
        this.name = null;
        this.imagePath = null;        
        xs = new int[0];
        ys = new int[0];
    }
    
    public final void setName(String name) {
        this.name = name;
    }
    
    public final void setImagePath(String path) {
        imagePath = path;
    }
    
    /**
     * Builds arrays one slot longer, copies the old entries, then writes the new point into the
     * last slot, so insertion order is kept.
     */
    public final void addPoint(int dx, int dy) {
        int[] xx = xs;
        int[] yy = ys;
        xs = new int[xs.length + 1];
        ys = new int[ys.length + 1];
        int i;
        for (i = 0; i < xx.length; i++) {
            xs[i] = xx[i];
            ys[i] = yy[i]; 
        }
        xs[i] = dx;
        ys[i] = dy;
    }
    
    /**
     * Does nothing when disabled; otherwise it overwrites slot 0, creating a one-element array
     * only where the array is empty.
     */
    public final void setOrigin(int dx, int dy) {
        if (!enabled) return;
        if (ys.length <= 0) ys = new int[1];
        if (xs.length <= 0) xs = new int[1];
        xs[0] = dx;
        ys[0] = dy;
    }
    
    // Shrinks the arrays by one, skipping the matching point while copying; a point not stored
    // leaves the track as it is
    public final void removePoint(int dx, int dy) {
        int k = 0;
        while (k < xs.length && (xs[k] != dx || ys[k] != dy)) k++;
        if (k < xs.length && ys.length > 0) {
            int[] xx = xs;
            int[] yy = ys;
            xs = new int[xs.length - 1];
            ys = new int[ys.length - 1];
            if (xs.length > 0 && ys.length > 0) {
                int i = 0, j = 0;
                while (i < xx.length) {
                    if (xx[i] == dx && yy[i] == dy) i++;
                    if (j >= xs.length || i >= xx.length) break;
                    xs[j] = xx[i];
                    ys[j] = yy[i];
                    i++; j++;
                }
            }
        }
    }
    
    public final Image getImage() {
        return GameBoard.getImage(imagePath);
    }
    
    /**
     * Returns the x at index when its y equals dy, 0 when it does not, and -1 when index lies
     * outside the arrays.
     */
    public final int findX(int index, int dy) {
        try {
            return ys[index] == dy ? xs[index] : 0;
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            return -1;
        }
    }

    public final String getName() {
        return name;
    }

    public final boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Maps m onto 0..n-1, with multiples of n going to the last index: m=6, n=5 gives 1, then 0;
     * m=5 gives 0, is set to 5, then gives 4.
     */
    public static int cyclicIndex(int m, int n) {
        m = m % n;
        if (m == 0) m = n;
        return --m;
    }
    
    /**
     * Example: n=10, cells=5 gives 2, and exact division lowers it to 1; n=11 stays at 2.
     */
    public static int lastCellIndex(int n, int cells) {
        int i = n / cells;
        if (n % cells == 0) --i;
        return i;
    }
    
    /**
     * Row y is 1-based: width=4, x=2, y=3 gives 4*2+2=10.
     */
    public static int linearIndex(int x, int y, int width) {
        return width * (--y) + x;
    }
    
}
