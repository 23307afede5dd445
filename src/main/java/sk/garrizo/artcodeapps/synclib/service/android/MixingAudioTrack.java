/*
 * Mixes several 16-bit PCM streams into one streaming AudioTrack by summing their samples in a
 * shared short buffer. Each stream keeps its own fill position in that buffer, and writeStreamData
 * mixes new samples in from that position onward. It then writes to the track only the prefix that
 * every open stream has reached, moves the rest to the front and lowers each position by the
 * amount written. Volumes scale samples before mixing, closed streams are left out of the position
 * scans, and the count of written shorts drives getProgressMicros.
 */
package sk.garrizo.artcodeapps.synclib.service.android;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Mixes audio streams to single output. All audio streams need to be added
 * with addStream() method before playing.
 */
public class MixingAudioTrack {
    private final AudioTrack audioTrack;
    /**
     * The first maxBufferSize shorts hold mixed data not yet written; between a stream's own
     * position and maxBufferSize, slots already hold other streams' samples.
     */
    private short[] mixingBuffer;
    private final Map<Integer, StreamInfo> streamInfoMap = new HashMap<>();
    private int maxBufferSize = 0;
    private int minBufferSize = 0;
    int lastId = 0;
    private int sampleRate;
    private int channelsCount;
    /**
     * Counts shorts written to the track, that is samples across all channels.
     */
    private long playedSamplesCount;

    public MixingAudioTrack(int sampleRate, int channelsCount) {
        this.sampleRate = sampleRate;
        this.channelsCount = channelsCount;
        int channelConfig = channelsCount == 1 ? AudioFormat.CHANNEL_OUT_MONO
                : AudioFormat.CHANNEL_OUT_STEREO;
        // The local shadows the field; it is the track's minimum buffer in bytes as reported by
        // getMinBufferSize, and the mixing buffer is given four times that many shorts.
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
                AudioTrack.MODE_STREAM);
        mixingBuffer = new short[minBufferSize * 4];
    }

    public static boolean isSupported(int sampleRate, int channelsCount) {
        int channelOut = channelsCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int channelIn = channelsCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;

        int minOutBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelOut, AudioFormat.ENCODING_PCM_16BIT);
        int minInBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelIn, AudioFormat.ENCODING_PCM_16BIT);

        // getMinBufferSize returns a negative error code for an unsupported rate or channel
        // setting, so both playback and recording must accept the format.
        return minOutBufferSize > 0 && minInBufferSize > 0;
    }

    /**
     * Keeps the track for reuse; leftover data in mixingBuffer is read as silence afterwards,
     * because maxBufferSize is zero.
     */
    public void reset() {
        stop();
        streamInfoMap.clear();
        playedSamplesCount = 0;
        minBufferSize = 0;
        maxBufferSize = 0;
    }

    public void release() {
        stop();
        audioTrack.release();
    }

    public void play() {
        audioTrack.play();
    }

    public void pause() {
        audioTrack.pause();
    }

    public void stop() {
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                || audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
            // Pausing and flushing before stop drops queued audio instead of letting it play out;
            // this runs only from the playing or paused states.
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.stop();
        }
    }

    /**
     * Re-adding an id replaces its entry, resetting its position and closed flag; unlike
     * setStreamVolume, the volume is stored unclamped.
     */
    public void addStream(int id, float volume) {
        StreamInfo streamInfo = new StreamInfo();
        streamInfo.volume = volume;
        streamInfoMap.put(id, streamInfo);
        lastId = id;
    }

    /**
     * Once removed, a stream no longer holds back the prefix written for the others.
     */
    public void removeStream(int id) {
        streamInfoMap.remove(id);
    }

    public float getStreamVolume(int id) {
        StreamInfo streamInfo = streamInfoMap.get(id);
        if (streamInfo == null)
            return 0;
        return streamInfo.volume;
    }

    public Map<Integer, Float> getStreamVolumes() {
        Map<Integer, Float> volumes = new HashMap<>();
        for (Map.Entry<Integer, StreamInfo> entry : streamInfoMap.entrySet()) {
            volumes.put(entry.getKey(), entry.getValue().volume);
        }
        return volumes;
    }

    public void setStreamVolume(int id, float volume) {
        StreamInfo streamInfo = streamInfoMap.get(id);
        if (streamInfo != null)
            streamInfo.volume = Math.min(1, Math.max(0, volume));
    }

    public void setStreamClosed(int id, boolean close) {
        StreamInfo streamInfo = streamInfoMap.get(id);
        if (streamInfo != null)
            streamInfo.closed = close;
    }

    public long getProgressMicros() {
        // Long arithmetic; for example, 176400 shorts in stereo at 44100 Hz give 176400 * 1000000
        // / 2 / 44100 = 2000000 microseconds.
        return playedSamplesCount * 1000000 / channelsCount / sampleRate;
    }

    /**
     * offset is an absolute byte index into buffer, read with getShort in the buffer's byte order;
     * returns the bytes consumed, which is less than size when the mixing buffer fills.
     */
    public int writeStreamData(int id, ByteBuffer buffer, int offset, int size) {
        StreamInfo streamInfo = streamInfoMap.get(id);
        if (streamInfo == null || streamInfo.closed)
            return 0;

        if (size%2 != 0) {
            Log.e(MixingAudioTrack.class.getSimpleName(), "Size not even, correcting...");
            // Drops the trailing byte so only whole 16-bit samples are read.
            size--;
        }

        int maxPos = offset + size;
        int written = 0;
        int mixingBufferPos = streamInfo.bufferSize;
        int bufferPos;
        for (bufferPos = offset; bufferPos <= maxPos - 2; bufferPos += 2) {
            if (mixingBufferPos < mixingBuffer.length) {
                // No other stream has written past maxBufferSize, so those slots count as silence
                // rather than old data.
                short mixingSample = mixingBufferPos < maxBufferSize ?
                        mixingBuffer[mixingBufferPos] : 0;
                short streamSample = (short)(buffer.getShort(bufferPos) * streamInfo.volume);
                mixingBuffer[mixingBufferPos] = mixSamples(mixingSample, streamSample);
                written += 2;
                mixingBufferPos++;

            } else {
                break;
            }
        }

        streamInfo.bufferSize = mixingBufferPos;
        maxBufferSize = 0;
        minBufferSize = -1;
        for (Map.Entry<Integer, StreamInfo> entry : streamInfoMap.entrySet()) {
            StreamInfo entryStreamInfo = entry.getValue();
            if (!entryStreamInfo.closed) {
                maxBufferSize = Math.max(maxBufferSize, entryStreamInfo.bufferSize);
                // -1 means no open stream has been seen; it stays -1 when none are open, and then
                // nothing is written.
                minBufferSize = minBufferSize >= 0 && minBufferSize <= entryStreamInfo.bufferSize ?
                        minBufferSize : entryStreamInfo.bufferSize;
            }
        }

        int minSize = minBufferSize;
        if (minSize > 0) {
            // For example, with stream A at 300 and stream B at 120, 120 shorts are written, 180
            // move to the front, and A ends at 180 and B at 0, so B's next samples mix into A's.
            audioTrack.write(mixingBuffer, 0, minSize);
            playedSamplesCount += minSize;

            System.arraycopy(mixingBuffer, minSize, mixingBuffer, 0, maxBufferSize - minSize);
        }

        maxBufferSize = 0;
        minBufferSize = -1;
        // Only open streams are moved back by minSize; a closed stream keeps its old position.
        for (Map.Entry<Integer, StreamInfo> entry : streamInfoMap.entrySet()) {
            StreamInfo entryStreamInfo = entry.getValue();
            if (!entryStreamInfo.closed) {
                entryStreamInfo.bufferSize -= minSize;
                maxBufferSize = Math.max(maxBufferSize, entryStreamInfo.bufferSize);
                minBufferSize = minBufferSize >= 0 && minBufferSize <= entryStreamInfo.bufferSize ?
                        minBufferSize : entryStreamInfo.bufferSize;
            }
        }

        return written;
    }

    /**
     * Same-sign sums are reduced by their product over the range limit to stay in 16 bits: 20000
     * and 20000 give 40000 - 12207 = 27793, and -20000 and -20000 give -27793; opposite signs are
     * simply added.
     */
    private short mixSamples(short sample1, short sample2) {
        int result;
        if (sample1 < 0 && sample2 < 0) {
            result = (sample1 + sample2) - ((sample1) * (sample2) / Short.MIN_VALUE);
        } else if (sample1 > 0 && sample2 > 0) {
            result = (sample1 + sample2) - ((sample1) * (sample2) / Short.MAX_VALUE);
        } else {
            result = (sample1 + sample2);
        }
        return (short)result;
    }

    private static class StreamInfo {
        private float volume = 1;
        private boolean closed = false;
        /**
         * Number of shorts from the start of mixingBuffer that this stream has filled.
         */
        private int bufferSize = 0;
    }
}
