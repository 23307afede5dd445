/*
 * Stand-in for the parts of the device's media framework that Robolectric's own shadows leave out,
 * used by the karaoke player (registered as shadows in src/test/resources/robolectric.properties):
 * - Extractor (MediaExtractor): Robolectric's shadow selects only one track at a time, never
 *   reports the end of the samples and has no sample times, so it cannot demux a video with its
 *   sound. This one reads a file as the device's demuxer would: a RIFF WAVE file is one sound
 *   track; any other file is taken for one of the stand-in server's placeholder videos, a video
 *   track and its (silent) sound, Host.MEDIA_DURATION long. Sound is handed out as 16-bit 44.1 kHz
 *   stereo PCM ("audio/raw"), the form karaoke sound has on the device, so the small 8 kHz content
 *   files play at their own speed; Robolectric's MediaCodec shadow passes the samples through as
 *   decoded (Host gives its sound decoder buffers of SOUND_SAMPLE bytes).
 * - Recorder (MediaRecorder): Robolectric's shadow writes no file. This one writes what the host's
 *   microphone hears, silence, as a WAVE file of the recorded length when the recording stops; as the
 *   device's, it throws IllegalStateException on a stop before start.
 */
package standin;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class HostMedia {

    private static final int RATE = 44100;
    private static final int CHANNELS = 2;
    /** Bytes of one sound sample, 10 ms: the host's decoder of PCM sound takes samples this big. */
    static final int SOUND_SAMPLE = RATE * CHANNELS * 2 / 100;
    private static final int VIDEO_FPS = 25;

    private HostMedia() {
    }

    @Implements(MediaExtractor.class)
    public static class Extractor {

        private final List<Track> tracks = new ArrayList<>();

        @Implementation
        protected void setDataSource(String path) throws IOException {
            byte[] file = Files.readAllBytes(Paths.get(path));
            ByteBuffer wave = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
            if (file.length > 12 && new String(file, 0, 4, "US-ASCII").equals("RIFF")
                    && new String(file, 8, 4, "US-ASCII").equals("WAVE")) {
                tracks.add(sound(pcm(wave)));
            } else {
                int frames = Host.MEDIA_DURATION * VIDEO_FPS / 1000;
                byte[] video = new byte[frames * file.length];
                for (int i = 0; i < frames; i++) {
                    System.arraycopy(file, 0, video, i * file.length, file.length);
                }
                MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 360);
                tracks.add(new Track(format, video, file.length, file.length * VIDEO_FPS));
                tracks.add(sound(new byte[Host.MEDIA_DURATION * RATE / 1000 * CHANNELS * 2]));
            }
        }

        @Implementation
        protected int getTrackCount() {
            return tracks.size();
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            return tracks.get(index).format;
        }

        @Implementation
        protected void selectTrack(int index) {
            tracks.get(index).selected = true;
        }

        @Implementation
        protected void unselectTrack(int index) {
            tracks.get(index).selected = false;
        }

        /** The selected track whose next sample comes first, or -1 after the last sample. */
        @Implementation
        protected int getSampleTrackIndex() {
            int next = -1;
            for (int i = 0; i < tracks.size(); i++) {
                Track track = tracks.get(i);
                if (track.selected && track.position < track.data.length
                        && (next < 0 || track.time() < tracks.get(next).time())) {
                    next = i;
                }
            }
            return next;
        }

        @Implementation
        protected long getSampleTime() {
            int next = getSampleTrackIndex();
            return next < 0 ? -1 : tracks.get(next).time();
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            int next = getSampleTrackIndex();
            if (next < 0) {
                return -1;
            }
            Track track = tracks.get(next);
            int size = track.sampleSize();
            ((ByteBuffer) buffer.duplicate().position(offset)).put(track.data, track.position, size);
            return size;
        }

        @Implementation
        protected boolean advance() {
            int next = getSampleTrackIndex();
            if (next >= 0) {
                tracks.get(next).position += tracks.get(next).sampleSize();
            }
            return getSampleTrackIndex() >= 0;
        }

        private static Track sound(byte[] pcm) {
            return new Track(MediaFormat.createAudioFormat("audio/raw", RATE, CHANNELS), pcm, SOUND_SAMPLE,
                    RATE * CHANNELS * 2);
        }

        /** The PCM data of a WAVE file as 16-bit samples at RATE with CHANNELS. */
        private static byte[] pcm(ByteBuffer wave) {
            int channels = 1, rate = RATE, bits = 16, start = 0, length = 0;
            for (int at = 12; at + 8 <= wave.limit(); at += 8 + wave.getInt(at + 4)) {
                int id = wave.getInt(at);
                if (id == 0x20746d66) { // "fmt "
                    channels = wave.getShort(at + 10);
                    rate = wave.getInt(at + 12);
                    bits = wave.getShort(at + 22);
                } else if (id == 0x61746164) { // "data"
                    start = at + 8;
                    length = Math.min(wave.getInt(at + 4), wave.limit() - start);
                }
            }
            int frameBytes = channels * bits / 8;
            int frames = (int) ((long) length / frameBytes * RATE / rate);
            ByteBuffer out = ByteBuffer.allocate(frames * CHANNELS * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < frames; i++) {
                int from = start + (int) ((long) i * rate / RATE) * frameBytes;
                for (int c = 0; c < CHANNELS; c++) {
                    int at = from + Math.min(c, channels - 1) * bits / 8;
                    out.putShort(bits == 8 ? (short) (((wave.get(at) & 0xff) - 128) << 8) : wave.getShort(at));
                }
            }
            return out.array();
        }
    }

    private static class Track {
        final MediaFormat format;
        final byte[] data;
        final int sample;
        final int bytesPerSecond;
        boolean selected;
        int position;

        Track(MediaFormat format, byte[] data, int sample, int bytesPerSecond) {
            this.format = format;
            this.data = data;
            this.sample = sample;
            this.bytesPerSecond = bytesPerSecond;
            format.setLong(MediaFormat.KEY_DURATION, data.length * 1000000L / bytesPerSecond);
        }

        long time() {
            return position * 1000000L / bytesPerSecond;
        }

        int sampleSize() {
            return Math.min(sample, data.length - position);
        }
    }

    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {

        private long startedAt;

        @Override
        @Implementation
        protected void start() {
            super.start();
            startedAt = SystemClock.uptimeMillis();
        }

        @Override
        @Implementation
        protected void stop() {
            // As on the device, only a started recorder can be stopped.
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException("stop() called in state " + getState());
            }
            super.stop();
            int bytes = (int) ((SystemClock.uptimeMillis() - startedAt) * getAudioSamplingRate() / 1000)
                    * getAudioChannels() * 2;
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.putInt(0x46464952).putInt(36 + bytes).putInt(0x45564157) // "RIFF", size, "WAVE"
                    .putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) getAudioChannels())
                    .putInt(getAudioSamplingRate()).putInt(getAudioSamplingRate() * getAudioChannels() * 2)
                    .putShort((short) (getAudioChannels() * 2)).putShort((short) 16)
                    .putInt(0x61746164).putInt(bytes); // "data"
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(header.array());
                out.write(new byte[bytes]);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
