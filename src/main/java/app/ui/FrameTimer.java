package app.ui;

/**
 * A period on MainCanvas.clock. MainCanvas updates every timer in its task list once per frame;
 * the timer is then due for that whole frame, so the many widgets sharing it all see the same
 * firing. Reading the state does not consume it.
 */
public final class FrameTimer {
    int delay;
    /** Clock of the last firing. Widgets keep it to step only once per firing. */
    long last;
    private boolean due;

    public FrameTimer(int delay) {
        this.delay = delay;
    }

    public void update(long now) {
        due = now - last >= delay;
        if (due) last = now;
    }

    public boolean isDue() {
        return due;
    }

    public boolean tick() {
        return isDue();
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
}
