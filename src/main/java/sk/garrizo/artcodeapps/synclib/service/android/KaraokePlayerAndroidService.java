/*
 * Plays a karaoke session as a bound Android service: one video file with an optional audio track,
 * any number of separate audio files, optional subtitles and an optional microphone recording.
 * Clients bind, get the LocalBinder and send messages to a PlayerHandler that runs on its own
 * looper thread, so all player state changes happen in one place. Setup messages are accepted only
 * before START. START begins three self-rescheduling loops: DECODE feeds MediaCodec decoders from
 * MediaExtractors, RENDER mixes audio into a MixingAudioTrack and paces video frames against that
 * track's clock, and PROGRESS reports position and subtitles. Results go out as events on the
 * service's own EventBus (state, video size) and on the default EventBus (streams, subtitles).
 */
package sk.garrizo.artcodeapps.synclib.service.android;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Surface;

import androidx.annotation.Nullable;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import sk.garrizo.artcodeapps.synclib.SynclibInjector;
import sk.garrizo.artcodeapps.synclib.model.KaraokeRecording;
import sk.garrizo.artcodeapps.synclib.model.KaraokeTrack;
import sk.garrizo.artcodeapps.synclib.service.FilesPathService;
import sk.garrizo.artcodeapps.synclib.service.KaraokePlayerService;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.request.SaveKaraokeRecordingRequest;

/**
 * Owns one player thread for its whole lifetime; onCreate blocks until that thread has built its
 * PlayerHandler, so the binder never hands out a null handler after creation.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class KaraokePlayerAndroidService extends Service {
	/**
	 * Monitor that onCreate waits on; HandlerThread.run notifies it right after assigning its
	 * handler.
	 */
	private final Object handlerLock = new Object();
	/**
	 * A private bus, separate from EventBus.getDefault(); clients reach it only through
	 * LocalBinder and receive StateEvent and sticky SizeEvent on it.
	 */
	private final EventBus eventBus = new EventBus();
	private final LocalBinder binder = new LocalBinder();
	/**
	 * Created on the player thread in HandlerThread.run, acquired on start or resume, and released
	 * on pause, stop and thread exit.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * Written by SET_SURFACE_MSG_ID on the player thread and read by START and by LocalBinder from
	 * other threads; START wraps it in a new Surface for the video decoder.
	 */
	private SurfaceTexture surfaceTexture;
	private HandlerThread handlerThread;

	//PlayerHandler message types
	public static final int QUIT_MSG_ID = 1;
	/**
	 * Payloads: SET_VIDEO takes a PathData in obj and an audio stream id in arg1 (0 or less means
	 * no audio), ADD_AUDIO and REMOVE_AUDIO take a stream id in arg1, SET_SUBS takes a path
	 * string, PAUSE takes a Boolean, SET_AUDIO_VOLUME takes a Float with the id in arg1,
	 * SET_SURFACE takes a SurfaceTexture and SET_RECORDING takes a KaraokeTrack or null.
	 */
	public static final int SET_VIDEO_MSG_ID = 2;
	public static final int SET_SUBS_MSG_ID = 3;
	public static final int ADD_AUDIO_MSG_ID = 4;
	public static final int START_MSG_ID = 5;
	public static final int STOP_MSG_ID = 6;
	public static final int PAUSE_MSG_ID = 7;
	public static final int PROGRESS_MSG_ID = 8;
	public static final int SET_AUDIO_VOLUME_MSG_ID = 9;
	public static final int SET_SURFACE_MSG_ID = 10;
	public static final int DECODE_MSG_ID = 11;
	public static final int RENDER_MSG_ID = 12;
	public static final int SET_RECORDING_MSG_ID = 13;
	public static final int REMOVE_AUDIO_MSG_ID = 14;

	/**
	 * The version check runs first, so MixingAudioTrack is never probed on older systems; 44100 Hz
	 * stereo is the same format PlayerHandler creates its mixing track with.
	 */
	public static boolean isKaraokeSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && MixingAudioTrack.isSupported(44100, 2);
	}

	@Override
	public @Nullable IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The field is checked under the lock before each wait, so a notifyAll that fires before
		// this thread reaches wait is not lost.
		handlerThread = new HandlerThread();
		handlerThread.start();

		try {
			synchronized (handlerLock) {
				// wait until the handler thread has created its handler
				while (handlerThread.handler == null) {
					handlerLock.wait();
				}
			}
		} catch (InterruptedException e) {
		}

		// Registered only after the handler exists, because the listener posts straight to
		// handlerThread.handler.
		TelephonyManager tmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		tmgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {
		// The listener is removed first so that no pause message follows the quit; QUIT stops the
		// player and ends the looper, after which the thread releases the recorder and mixer and
		// calls stopSelf.
		TelephonyManager tmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		tmgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		//Stop running player
		handlerThread.handler.sendEmptyMessage(QUIT_MSG_ID);

		super.onDestroy();
	}

	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				// Only ringing triggers anything; the handler ignores the pause when nothing is
				// playing or a recording is active, and nothing here resumes playback when the
				// call ends.
				Message.obtain(handlerThread.handler, PAUSE_MSG_ID, true).sendToTarget();
			}
		}
	};

	/**
	 * Accessors read PlayerHandler fields directly from the caller's thread instead of sending
	 * messages; only the volume map is read under a lock.
	 */
	public class LocalBinder extends Binder {
		public EventBus getEventBus() {
			return eventBus;
		}

		public KaraokePlayerAndroidService.PlayerHandler getHandler() {
			return handlerThread == null ? null : handlerThread.handler;
		}

		public boolean isStarted() {
			return getHandler() != null && getHandler().initialized;
		}

		public boolean isPaused() {
			return getHandler() != null && getHandler().paused;
		}

		public int getDuration() {
			if (getHandler() == null) {
				return 0;
			}
			// lastDuration is in microseconds, as MediaFormat.KEY_DURATION is, so this returns
			// milliseconds: 180,000,000 µs gives 180,000.
			return (int) (getHandler().lastDuration / 1000);
		}

		public float getProgress() {
			if (getHandler() == null) {
				return 0;
			}
			// A fraction from 0 to 1 of lastDuration, updated by the PROGRESS loop.
			return getHandler().lastProgress;
		}

		public float getAudioVolume(int id) {
			if (getHandler() == null) {
				return 0;
			}
			// Locked because the player thread clears and refills this map in refreshVolumes; an
			// unknown id reads as volume 0.
			synchronized (getHandler().audioTrackVolumes) {
				Float result = getHandler().audioTrackVolumes.get(id);
				return result != null ? result : 0;
			}
		}

		public SurfaceTexture getSurfaceTexture() {
			return surfaceTexture;
		}
	}

	/**
	 * File path and starting volume for one stream; PlayerHandler reads the fields directly.
	 */
	public static class PathData {
		private final String path;
		private final float volume;

		public PathData(String path, float volume) {
			this.path = path;
			this.volume = volume;
		}
	}

	/**
	 * Posted sticky on the service bus at START when a demuxer reports a positive video width and
	 * height.
	 */
	public static class SizeEvent {
		private final int width;
		private final int height;

		public SizeEvent(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}

	/**
	 * Wraps one MediaExtractor for one file and maps the extractor's track index to the Decoder
	 * that owns it; it feeds samples in file order to the matching decoder and pumps each
	 * decoder's output.
	 */
	private static class Demuxer {

		private final Map<Integer, Decoder> decoders = new HashMap<>();
		private final MediaExtractor mediaExtractor;
		private boolean allDecodingEnded = false;
		private boolean allRenderingEnded = false;

		public Demuxer(String path) throws IOException {
			mediaExtractor = new MediaExtractor();
			mediaExtractor.setDataSource(path);
		}

		/**
		 * The search always starts at track 0, so it takes the first track whose MIME type the
		 * decoder accepts; if none matches, the IOException leaves the decoder uninitialized and
		 * outside the map.
		 */
		public void addDecoder(Decoder decoder) throws IOException {
			int trackIndex = -1;
			MediaFormat mediaFormat = null;
			for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
				MediaFormat format = mediaExtractor.getTrackFormat(i);
				if (decoder.isValidMimeType(format.getString(MediaFormat.KEY_MIME))) {
					trackIndex = i;
					mediaFormat = format;
					mediaExtractor.selectTrack(trackIndex);
					break;
				}
			}

			if (mediaFormat == null) {
				throw new IOException("Cannot find desired track type in file");
			}

			decoder.initialize(trackIndex, mediaFormat);
			decoders.put(trackIndex, decoder);
		}

		public void release() {
			for (Decoder decoder : decoders.values()) {
				decoder.release();
			}
			if (mediaExtractor != null) {
				mediaExtractor.release();
			}
		}

		public void start(MixingAudioTrack mixingAudioTrack, Surface surface) {
			for (Decoder decoder : decoders.values()) {
				decoder.start(mixingAudioTrack, surface);
			}
		}

		/**
		 * Never blocks: codec buffers are dequeued with timeout 0. The outer loop follows the
		 * extractor's next sample track; the inner loop queues samples into that track's decoder
		 * until it runs out of input buffers or the next sample belongs to another track. If the
		 * very first dequeue fails, it returns with the extractor position unchanged and the next
		 * DECODE tick retries.
		 */
		public void fillDecoders() {
			if (allDecodingEnded) {
				return;
			}

			while (true) {
				int index = mediaExtractor.getSampleTrackIndex();
				// getSampleTrackIndex returns -1 once the file has no more samples, which leads to
				// the end-of-stream phase below.
				if (!decoders.containsKey(index)) {
					break;
				}
				Decoder decoder = decoders.get(index);
				boolean filled = false;
				boolean trackChanged = false;
				while (true) {
					int inputIndex = decoder.mediaCodec.dequeueInputBuffer(0);
					if (inputIndex < 0) {
						break;
					}
					ByteBuffer buffer = decoder.inputBuffers[inputIndex];
					int size = mediaExtractor.readSampleData(buffer, 0);
					if (size >= 0) {
						decoder.mediaCodec.queueInputBuffer(inputIndex, 0, size, mediaExtractor.getSampleTime(), 0);
						mediaExtractor.advance();
						if (mediaExtractor.getSampleTrackIndex() != index) {
							trackChanged = true;
							break;
						}
					}
					filled = true;
				}
				if (!trackChanged && !filled) {
					//no input buffer available for the current sample
					return;
				}
			}

			//no more samples, signal end of stream to decoders that have not got it yet
			for (Decoder decoder : decoders.values()) {
				// A decoder gets its empty end-of-stream buffer only when one is free; otherwise
				// allDecodingEnded stays false and the next DECODE tick tries again.
				if (decoder.decodingEnded) {
					continue;
				}
				int inputIndex = decoder.mediaCodec.dequeueInputBuffer(0);

				if (inputIndex >= 0) {
					decoder.decodingEnded = true;

					allDecodingEnded = true;
					for (Decoder currentDecoder : decoders.values()) {
						if (!currentDecoder.decodingEnded) {
							allDecodingEnded = false;
							break;
						}
					}

					decoder.mediaCodec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				}
			}
		}

		/**
		 * Advances each decoder by one output step per call; the flag stays true only when every
		 * decoder has seen its end-of-stream buffer.
		 */
		public void renderDecoders() {
			if (allRenderingEnded) {
				return;
			}

			allRenderingEnded = true;
			for (Decoder decoder : decoders.values()) {
				decoder.render();
				if (!decoder.renderingEnded) {
					allRenderingEnded = false;
				}
			}
		}

		/**
		 * Longest track in microseconds, so a file whose audio runs past its video reports the
		 * audio length.
		 */
		public long getDuration() {
			long duration = 0;
			for (Decoder decoder : decoders.values()) {
				duration = Math.max(duration, decoder.duration);
			}
			return duration;
		}

		/**
		 * Returns -1 when this file has no video decoder; START only posts a size when both values
		 * are positive.
		 */
		public int getVideoWidth() {
			for (Decoder decoder : decoders.values()) {
				if (decoder instanceof VideoDecoder) {
					return decoder.videoWidth;
				}
			}
			return -1;
		}

		public int getVideoHeight() {
			for (Decoder decoder : decoders.values()) {
				if (decoder instanceof VideoDecoder) {
					return decoder.videoHeight;
				}
			}
			return -1;
		}

		/**
		 * Returns the caller-given stream ids, not extractor track indexes.
		 */
		public Collection<Integer> getAudioDecoderIds() {
			List<Integer> streams = new ArrayList<>();
			for (Map.Entry<Integer, Decoder> entry : decoders.entrySet()) {
				if (entry.getValue() instanceof AudioDecoder) {
					streams.add(((AudioDecoder) entry.getValue()).id);
				}
			}
			return streams;
		}

		/**
		 * Unselecting stops the extractor from returning that track's samples. The map entry is
		 * removed inside the for-each loop and the loop breaks right away, so the iterator is
		 * never advanced after the change.
		 */
		public void removeAudioDecoder(int id) {
			for (Map.Entry<Integer, Decoder> entry : decoders.entrySet()) {
				if (entry.getValue() instanceof AudioDecoder && ((AudioDecoder) entry.getValue()).id == id) {
					mediaExtractor.unselectTrack(entry.getKey());
					entry.getValue().release();
					decoders.remove(entry.getKey());
					break;
				}
			}
		}
	}

	/**
	 * Renders frames straight to the Surface and times them against the mixing track's playback
	 * clock instead of the wall clock.
	 */
	private static class VideoDecoder extends Decoder {
		private MixingAudioTrack mixingAudioTrack;

		@Override
		public void initialize(int index, MediaFormat mediaFormat) throws IOException {
			super.initialize(index, mediaFormat);

			videoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
			videoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
		}

		@Override
		public boolean isValidMimeType(String mimeType) {
			return mimeType.startsWith("video/");
		}

		@Override
		protected void configure(MixingAudioTrack mixingAudioTrack, Surface surface) {
			this.mixingAudioTrack = mixingAudioTrack;
			mediaCodec.configure(mediaFormat, surface, null, 0);
		}

		@Override
		protected void performRender(int outputIndex) {
			// delay is the audio clock minus this frame's offset, both in µs. Frames more than 10
			// ms early are held and retried on the next RENDER tick. Frames up to 30 ms late are
			// drawn, and later ones are released undrawn. For example, audio at 1,000,000 with the
			// frame at 1,050,000 gives -50,000, so the frame is held; a delay of 40,000 drops the
			// frame; a delay of 5,000 draws it.
			long delay = mixingAudioTrack.getProgressMicros() - progress;
			if (delay > -10000) {
				mediaCodec.releaseOutputBuffer(outputIndex, delay <= 30000);
				unreleasedBufferIndex = -1;
			} else {
				unreleasedBufferIndex = outputIndex;
			}
		}

		@Override
		protected void onRenderingEnded() {
		}
	}

	/**
	 * Decodes one audio track to PCM and writes it into the mixing track under its caller-given
	 * stream id.
	 */
	private static class AudioDecoder extends Decoder {
		private final int id;
		private MixingAudioTrack mixingAudioTrack;

		public AudioDecoder(int id) {
			this.id = id;
		}

		@Override
		public void initialize(int index, MediaFormat mediaFormat) throws IOException {
			super.initialize(index, mediaFormat);

			sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			channelsCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		}

		@Override
		public boolean isValidMimeType(String mimeType) {
			return mimeType.startsWith("audio/");
		}

		@Override
		protected void configure(MixingAudioTrack mixingAudioTrack, Surface surface) {
			this.mixingAudioTrack = mixingAudioTrack;
			mediaCodec.configure(mediaFormat, null, null, 0);
		}

		/**
		 * Writes as much as the mixer accepts. On a partial write the remaining offset and size
		 * stay in bufferInfo and the index is held, so render retries this buffer before dequeuing
		 * another. For example, size 4096 with 1024 written leaves 3072 bytes at offset plus 1024.
		 * Empty buffers, such as the end-of-stream one, are released at once.
		 */
		@Override
		protected void performRender(int outputIndex) {
			ByteBuffer buffer = outputBuffers[outputIndex];
			if (bufferInfo.size > 0) {
				int written = mixingAudioTrack.writeStreamData(id, buffer, bufferInfo.offset, bufferInfo.size);
				bufferInfo.size -= written;
				bufferInfo.offset += written;
				if (bufferInfo.size == 0) {
					((Buffer) buffer).clear();
					mediaCodec.releaseOutputBuffer(outputIndex, false);
					unreleasedBufferIndex = -1;
				} else {
					unreleasedBufferIndex = outputIndex;
				}
			} else {
				((Buffer) buffer).clear();
				mediaCodec.releaseOutputBuffer(outputIndex, false);
			}
		}

		@Override
		protected void onRenderingEnded() {
			mixingAudioTrack.setStreamClosed(id, true);
		}
	}

	/**
	 * Lifecycle: Demuxer.addDecoder calls initialize, START calls start, RENDER ticks call render,
	 * and Demuxer.release calls release.
	 */
	private abstract static class Decoder {
		protected long duration;
		protected int videoWidth;
		protected int videoHeight;
		protected int sampleRate;
		protected int channelsCount;
		protected ByteBuffer[] inputBuffers;
		protected ByteBuffer[] outputBuffers;
		protected int trackIndex;
		protected MediaCodec mediaCodec;
		protected MediaFormat mediaFormat;

		/**
		 * Reused across dequeues, so while an output buffer is held it carries that buffer's
		 * remaining offset, size and flags between calls.
		 */
		protected final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		/**
		 * -1 when no output buffer is held; otherwise the index of a buffer not yet returned to
		 * the codec, which render retries first.
		 */
		protected int unreleasedBufferIndex = -1;
		protected boolean decodingEnded = false;

		protected boolean renderingEnded = false;
		/**
		 * The first output timestamp; progress is measured from it, so every stream counts from 0
		 * even if its file timestamps start later.
		 */
		protected long startPresentationTime = -1;
		protected long progress = 0;

		// state
		private boolean started = false;

		public void initialize(int trackIndex, MediaFormat mediaFormat) throws IOException {
			this.trackIndex = trackIndex;
			this.mediaFormat = mediaFormat;
			this.mediaCodec = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
			this.duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
		}

		/**
		 * Configure must precede start, and the buffer arrays can only be fetched after start.
		 */
		public void start(MixingAudioTrack mixingAudioTrack, Surface surface) {
			configure(mixingAudioTrack, surface);

			mediaCodec.start();

			inputBuffers = mediaCodec.getInputBuffers();
			outputBuffers = mediaCodec.getOutputBuffers();

			started = true;
		}


		/**
		 * stop is called only after a successful start, so a decoder that was initialized but
		 * never started is just released.
		 */
		public void release() {
			if (mediaCodec != null) {
				if (started) {
					mediaCodec.stop();
				}
				mediaCodec.release();
				started = false;
			}
		}

		/**
		 * While a held buffer is still unreleased after the retry, it returns without dequeuing,
		 * so output stays in order. Otherwise it dequeues with timeout 0;
		 * INFO_OUTPUT_BUFFERS_CHANGED refreshes the array, and other negative results do nothing
		 * this step.
		 */
		public void render() {

			if (outputBuffers == null || renderingEnded) {
				return;
			}

			if (unreleasedBufferIndex >= 0) {
				performRender(unreleasedBufferIndex);
				if (unreleasedBufferIndex >= 0) {
					return;
				}
			}

			int outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
			if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				outputBuffers = mediaCodec.getOutputBuffers();
			} else if (outputIndex >= 0) {
				if (startPresentationTime < 0) {
					startPresentationTime = bufferInfo.presentationTimeUs;
				}
				progress = bufferInfo.presentationTimeUs - startPresentationTime;

				performRender(outputIndex);
			}

			// Checked on whatever bufferInfo holds after this step. Once true, every later render
			// call returns at the top, so onRenderingEnded runs only once.
			renderingEnded = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

			if (renderingEnded) {
				onRenderingEnded();
			}
		}

		protected abstract void configure(MixingAudioTrack mixingAudioTrack, Surface surface);

		protected abstract void performRender(int outputIndex);

		protected abstract void onRenderingEnded();

		public abstract boolean isValidMimeType(String mimeType);
	}

	/**
	 * Constructed on HandlerThread, so it is bound to that thread's looper and every message runs
	 * there in order. initialized means a START has run and no stop has followed; paused is true
	 * both when idle and when paused.
	 */
	public class PlayerHandler extends Handler {
		private boolean initialized = false;
		private boolean paused = true;
		private boolean recording = false;

		/**
		 * Non-null once the recorder has been prepared for this session; recording turns true only
		 * when the first RENDER tick actually starts it.
		 */
		private String recordingPath = null;
		/**
		 * lastDuration is the longest demuxer in microseconds; lastProgress is the last reported
		 * fraction from 0 to 1.
		 */
		private long lastDuration = 0;
		private float lastProgress = 0;

		@Inject
		@Named("local")
		private FilesPathService filesPathService;

		@Inject
		private RequestExecutorService requestExecutorService;

		private KaraokeTrack karaokeTrack;

		private final List<Demuxer> allDemuxers = new ArrayList<>();
		private VideoDecoder videoDecoder;
		private SubtitlesTrack subtitlesTrack;

		private final MediaRecorder mediaRecorder = new MediaRecorder();

		/**
		 * Before START it holds requested volumes per stream id; from START on it mirrors the
		 * mixer's volumes through refreshVolumes. It is locked for every write because LocalBinder
		 * reads it from other threads.
		 */
		private final Map<Integer, Float> audioTrackVolumes = new HashMap<>();
		/**
		 * One mixer per handler, reset at each START and released only when the thread ends.
		 */
		private final MixingAudioTrack mixingAudioTrack = new MixingAudioTrack(44100, 2);
		private Surface surface;

		@Override
		public void handleMessage(Message msg) {
			// DECODE repeats every 2 ms until every demuxer has queued end of stream to all its
			// decoders.
			if (msg.what == DECODE_MSG_ID) {
				boolean allEnded = true;

				for (Demuxer demuxer : allDemuxers) {
					demuxer.fillDecoders();
					if (!demuxer.allDecodingEnded) {
						allEnded = false;
					}
				}

				if (!allEnded) {
					sendMessageDelayed(Message.obtain(this, DECODE_MSG_ID), 2);
				}
			} else if (msg.what == RENDER_MSG_ID) {
				// Recording begins on the first render pass, about 50 ms after START, together
				// with the first mixed audio output.
				if (!recording && recordingPath != null) {
					mediaRecorder.start();
					recording = true;
				}

				boolean allEnded = true;

				for (Demuxer demuxer : allDemuxers) {
					demuxer.renderDecoders();
					if (!demuxer.allRenderingEnded) {
						allEnded = false;
					}
				}

				// When every decoder has rendered end of stream, STOP runs stopPlayer, which also
				// saves any recording.
				if (allEnded) {
					sendMessage(Message.obtain(this, STOP_MSG_ID));
				} else {
					sendMessageDelayed(Message.obtain(this, RENDER_MSG_ID), 5);
				}
			} else if (msg.what == QUIT_MSG_ID) {
				stopPlayer();

				Looper looper = Looper.myLooper();
				if (looper != null) {
					looper.quit();
				}
			} else if (msg.what == SET_VIDEO_MSG_ID) {
				// Setup messages are ignored while playing; they change what the next START will
				// play.
				if (initialized) {
					return;
				}

				int videoStreamId = msg.arg1;
				PathData data = (PathData) msg.obj;
				Demuxer demuxer = null;
				try {
					demuxer = new Demuxer(data.path);
					videoDecoder = new VideoDecoder();
					demuxer.addDecoder(videoDecoder);
					// A positive arg1 also decodes the video file's own audio under that stream
					// id, with the PathData volume.
					if (videoStreamId > 0) {
						AudioDecoder audioDecoder = new AudioDecoder(videoStreamId);
						demuxer.addDecoder(audioDecoder);
						synchronized (audioTrackVolumes) {
							audioTrackVolumes.put(videoStreamId, data.volume);
						}
					}
					allDemuxers.add(demuxer);
					sendStreamsEvent();
				} catch (IOException e) {
					e.printStackTrace();
					videoDecoder = null;
					if (demuxer != null) {
						demuxer.release();
					}
				}
			} else if (msg.what == SET_SUBS_MSG_ID) {
				if (initialized) {
					return;
				}

				try {
					String path = (String) msg.obj;
					subtitlesTrack = new SubtitlesTrack(path);
					sendStreamsEvent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (msg.what == ADD_AUDIO_MSG_ID) {
				if (initialized) {
					return;
				}

				int id = msg.arg1;
				PathData data = (PathData) msg.obj;
				Demuxer demuxer = null;
				try {
					demuxer = new Demuxer(data.path);
					AudioDecoder audioDecoder = new AudioDecoder(id);
					demuxer.addDecoder(audioDecoder);
					synchronized (audioTrackVolumes) {
						audioTrackVolumes.put(id, data.volume);
					}
					allDemuxers.add(demuxer);
					sendStreamsEvent();
				} catch (IOException e) {
					e.printStackTrace();
					if (demuxer != null) {
						demuxer.release();
					}
				}
			} else if (msg.what == REMOVE_AUDIO_MSG_ID) {
				if (initialized) {
					return;
				}

				int id = msg.arg1;
				for (Demuxer demuxer : allDemuxers) {
					demuxer.removeAudioDecoder(id);
				}
				sendStreamsEvent();
			} else if (msg.what == SET_RECORDING_MSG_ID) {
				if (initialized) {
					return;
				}

				// Any earlier recorder setup is discarded first, so a null obj leaves recording
				// disabled for the next START.
				mediaRecorder.reset();
				recordingPath = null;
				karaokeTrack = null;
				if (msg.obj != null) {
					karaokeTrack = (KaraokeTrack) msg.obj;
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
					mediaRecorder.setAudioChannels(2);
					mediaRecorder.setAudioSamplingRate(44100);
					mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

					// If prepare fails, recordingPath stays null and playback later runs without
					// recording.
					String path = filesPathService.getNewFilePath();
					File file = new File(path);
					file.getParentFile().mkdirs();
					mediaRecorder.setOutputFile(path);
					try {
						mediaRecorder.prepare();
						recordingPath = path;
					} catch (IOException e) {
						e.printStackTrace();
						mediaRecorder.reset();
					}
				}
			} else if (msg.what == START_MSG_ID) {
				if (initialized) {
					return;
				}

				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
				}

				// Released on stop, after the decoders that draw on it.
				surface = null;
				if (surfaceTexture != null) {
					surface = new Surface(surfaceTexture);
				}

				// Recomputed from the demuxers configured at this START.
				lastDuration = 0;
				mixingAudioTrack.reset();
				for (Demuxer demuxer : allDemuxers) {
					lastDuration = Math.max(lastDuration, demuxer.getDuration());
					demuxer.start(mixingAudioTrack, surface);

					int width = demuxer.getVideoWidth();
					int height = demuxer.getVideoHeight();
					if (width > 0 && height > 0) {
						eventBus.postSticky(new KaraokePlayerAndroidService.SizeEvent(width, height));
					}

					// Each audio decoder joins the mixer under its stream id with the volume
					// requested before START, or 1 if none was set.
					for (Decoder decoder : demuxer.decoders.values()) {
						if (decoder instanceof AudioDecoder) {
							int streamId = ((AudioDecoder) decoder).id;
							Float volume = audioTrackVolumes.get(streamId);
							mixingAudioTrack.addStream(streamId, volume != null ? volume : 1f);
						}
					}
				}
				refreshVolumes();

				mixingAudioTrack.play();

				paused = false;
				lastProgress = 0;
				initialized = true;

				// DECODE starts at once, RENDER 50 ms later and PROGRESS 100 ms later; each then
				// reschedules itself.
				sendMessage(Message.obtain(this, DECODE_MSG_ID));
				sendMessageDelayed(Message.obtain(this, RENDER_MSG_ID), 50);
				sendMessageDelayed(Message.obtain(this, PROGRESS_MSG_ID), 100);

				eventBus.post(new KaraokePlayerService.StateEvent(true, paused, recordingPath != null, true, lastProgress));
			} else if (msg.what == KaraokePlayerAndroidService.STOP_MSG_ID) {
				stopPlayer();
			} else if (msg.what == KaraokePlayerAndroidService.PAUSE_MSG_ID) {
				if (!initialized) {
					return;
				}

				if (recordingPath != null) {
					//pause is disabled while recording
					return;
				}

				// true removes the three pending loop messages; false requests them again at the
				// same offsets that START uses.
				boolean pause = (boolean) msg.obj;
				if (pause) {
					removeMessages(DECODE_MSG_ID);
					removeMessages(RENDER_MSG_ID);
					removeMessages(PROGRESS_MSG_ID);
					paused = true;
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
				} else {
					if (!wakeLock.isHeld()) {
						wakeLock.acquire();
					}

					sendMessage(Message.obtain(this, KaraokePlayerAndroidService.DECODE_MSG_ID));
					sendMessageDelayed(Message.obtain(this, KaraokePlayerAndroidService.RENDER_MSG_ID), 50);
					sendMessageDelayed(Message.obtain(this, KaraokePlayerAndroidService.PROGRESS_MSG_ID), 100);
					paused = false;
				}

				eventBus.post(new KaraokePlayerService.StateEvent(true, paused, recordingPath != null, false, lastProgress));
			} else if (msg.what == KaraokePlayerAndroidService.PROGRESS_MSG_ID) {
				if (!initialized || paused) {
					return;
				}

				// Audio clock divided by total duration, capped at 1: 30,000,000 µs of 120,000,000
				// gives 0.25.
				float progress = Math.min(1, mixingAudioTrack.getProgressMicros() / (float) lastDuration);
				lastProgress = progress;
				eventBus.post(new KaraokePlayerService.StateEvent(true, paused, recordingPath != null, false, progress));

				if (subtitlesTrack != null) {
					// Converts back to microseconds; a subtitle event is posted only when
					// updateTime returns true, and its flag says whether video is still rendering.
					long time = (long) (progress * lastDuration);
					if (subtitlesTrack.updateTime(time)) {
						SubtitlesTrack.Line subsLine = subtitlesTrack.getCurrentMergedLine();
						EventBus.getDefault().postSticky(
								new KaraokePlayerService.SubtitlesEvent(subsLine, videoDecoder != null && !videoDecoder.renderingEnded));
					}
				}

				sendMessageDelayed(Message.obtain(this, PROGRESS_MSG_ID), 100);
			} else if (msg.what == KaraokePlayerAndroidService.SET_AUDIO_VOLUME_MSG_ID) {
				// Before START the volume is only stored for later; during playback it goes to the
				// mixer and the map is rebuilt from the mixer's view.
				int trackId = msg.arg1;
				float volume = (float) msg.obj;
				if (!initialized || mixingAudioTrack == null) {
					synchronized (audioTrackVolumes) {
						audioTrackVolumes.put(trackId, volume);
					}
					return;
				}

				mixingAudioTrack.setStreamVolume(trackId, volume);
				refreshVolumes();
			} else if (msg.what == KaraokePlayerAndroidService.SET_SURFACE_MSG_ID) {
				if (initialized) {
					return;
				}

				// Stored on the service field and used by the next START to build the Surface.
				surfaceTexture = (SurfaceTexture) msg.obj;
			}
		}

		/**
		 * Injection fills filesPathService and requestExecutorService before any message can use
		 * them.
		 */
		public PlayerHandler() {
			SynclibInjector.inject(this);
		}

		private void refreshVolumes() {
			synchronized (audioTrackVolumes) {
				audioTrackVolumes.clear();
				if (mixingAudioTrack != null) {
					audioTrackVolumes.putAll(mixingAudioTrack.getStreamVolumes());
				}
			}
		}

		/**
		 * Only an initialized player releases its demuxers, recorder and surface; in every case it
		 * releases the wake lock and posts stopped state. The demuxers are cleared, so sources
		 * must be set again before the next START.
		 */
		private void stopPlayer() {
			if (initialized) {
				if (recordingPath != null) {
					// The recorder starts only with the first render pass, so a stop before it has
					// neither a recorder to stop nor a recording to save.
					if (recording) {
						mediaRecorder.stop();

						// Length is in milliseconds: 0.5 progress of 180,000,000 µs gives 90,000.
						KaraokeRecording karaokeRecording = new KaraokeRecording(
								recordingPath, new Date(), (int) (lastProgress * lastDuration / 1000f));
						requestExecutorService.execute(new SaveKaraokeRecordingRequest(karaokeTrack, karaokeRecording));
					}
					mediaRecorder.reset();
					recording = false;
					recordingPath = null;
				}

				for (Demuxer demuxer : allDemuxers) {
					demuxer.release();
				}
				allDemuxers.clear();
				videoDecoder = null;
				subtitlesTrack = null;
				// Released after the demuxers, so no decoder still draws on it.
				if (surface != null) {
					surface.release();
				}

				removeMessages(DECODE_MSG_ID);
				removeMessages(RENDER_MSG_ID);
				removeMessages(PROGRESS_MSG_ID);
			}

			if (wakeLock.isHeld()) {
				wakeLock.release();
			}

			initialized = false;
			paused = true;

			sendStreamsEvent();

			// Reports stopped with progress 0 and posts an empty sticky subtitle line that
			// replaces the last one shown.
			eventBus.post(new KaraokePlayerService.StateEvent(false, true, false, true, 0));
			EventBus.getDefault().postSticky(new KaraokePlayerService.SubtitlesEvent(
					new SubtitlesTrack.Line(-1, -1, -1, ""), false));
		}

		/**
		 * Lists the stream ids of audio decoders still present across all demuxers, as a sticky
		 * event on the default bus.
		 */
		private void sendStreamsEvent() {
			List<Integer> streams = new ArrayList<>();
			for (Demuxer demuxer : allDemuxers) {
				streams.addAll(demuxer.getAudioDecoderIds());
			}
			EventBus.getDefault().postSticky(new KaraokePlayerService.StreamsEvent(videoDecoder != null, subtitlesTrack != null, streams));
		}
	}

	/**
	 * Runs the player looper. It creates the wake lock and handler on this thread, wakes onCreate,
	 * and after the loop quits, releases the mixer and recorder and stops the service.
	 */
	private class HandlerThread extends Thread {
		private PlayerHandler handler;

		@Override
		public void run() {
			Looper.prepare();

			// Created before the handler and before onCreate resumes, so every message that
			// touches the wake lock finds it set.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MediaPlayer");

			handler = new PlayerHandler();

			synchronized (handlerLock) {
				handlerLock.notifyAll();
			}

			Looper.loop();

			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			handler.mixingAudioTrack.release();
			handler.mediaRecorder.release();
			stopSelf();
		}
	}
}
