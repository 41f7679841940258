package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test double of the phone's media manager. It shadows MicroEmulator's on the test classpath,
 * since these machines have no audio device to open a MIDI line on: createPlayer keeps the bytes
 * of the track it is handed and returns a player that only records what is asked of it.
 */
public final class Manager {
    /** Every player created so far, oldest first. */
    public static final List<Track> players = new CopyOnWriteArrayList<>();

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = stream.read()) != -1;) {
            bytes.write(b);
        }
        Track track = new Track(bytes.toByteArray());
        players.add(track);
        return track;
    }

    public static final class Track implements Player {
        public final byte[] data;
        public volatile int state = UNREALIZED;
        public volatile int loopCount = 1;

        Track(byte[] data) {
            this.data = data;
        }

        public void realize() {
            state = REALIZED;
        }

        public void prefetch() {
            state = PREFETCHED;
        }

        public void start() {
            state = STARTED;
        }

        public void stop() {
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public void deallocate() {
            state = REALIZED;
        }

        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return 0;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "audio/midi";
        }

        public void setLoopCount(int count) {
            loopCount = count;
        }

        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public Control getControl(String type) {
            return null;
        }
    }
}
