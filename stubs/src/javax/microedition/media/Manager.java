// Stand-in for the phone's AMR player, which MicroEmulator 2.0.4 lacks (its Manager returns null
// for "audio/amr"). This class takes the place of MicroEmulator's javax.microedition.media.Manager
// when it comes earlier on the classpath (target/test-classes first, see README); apart from the
// "audio/amr" branch it does what MicroEmulator's does. The AMR player reads the clip, plays
// nothing and ends at once; each start is written to the phone log as "sound audio/amr <n> bytes"
// (stubs.PhoneFunctions).
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";
    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/amr")) {
            return new AmrPlayer(stream);
        }
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer p = new SampledAudioPlayer();
            p.open(stream, type);
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer p = new MidiAudioPlayer();
            p.open(stream, type);
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }

    /** Holds the clip and the player states; a start plays nothing and the clip ends at once. */
    static final class AmrPlayer implements Player {
        private final int size;
        private int state = UNREALIZED;

        AmrPlayer(InputStream stream) throws IOException {
            if (stream == null) throw new IllegalArgumentException("no stream");
            ByteArrayOutputStream clip = new ByteArrayOutputStream();
            byte[] b = new byte[512];
            for (int n; (n = stream.read(b)) > 0; ) clip.write(b, 0, n);
            size = clip.size();
        }

        private void check() {
            if (state == CLOSED) throw new IllegalStateException("closed");
        }

        public void realize() {
            check();
            if (state == UNREALIZED) state = REALIZED;
        }

        public void prefetch() {
            realize();
            if (state == REALIZED) state = PREFETCHED;
        }

        public void start() {
            prefetch();
            stubs.PhoneFunctions.record("sound audio/amr " + size + " bytes");
        }

        public void stop() {
            check();
        }

        public void deallocate() {
            check();
            if (state == PREFETCHED) state = REALIZED;
        }

        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long now) {
            check();
            return 0;
        }

        public long getMediaTime() {
            return 0;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return 0;
        }

        public String getContentType() {
            return "audio/amr";
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener l) {
        }

        public void removePlayerListener(PlayerListener l) {
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public Control getControl(String type) {
            return null;
        }
    }
}
