package com.alrevex.panomoments.core;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.alrevex.panomoments.core.framesets.CachedFrameSet;
import com.alrevex.panomoments.core.framesets.Frame;
import com.alrevex.panomoments.core.framesets.FrameSet;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Loads a moment through a CachedFrameSet and decodes the frame asked for by render(index) onto
 * the given Surface. Every frame is a key frame, so any one decodes on its own.
 */
public final class PanoMoment implements FrameSet.Callback {
    public static final class Identifier {
        public String public_api_key;
        public String private_api_key;
        public String momentID;
        public int quality;
    }

    public interface Callback {
        void onLoaded();

        void onFrame(int index);

        void onReady(int readyFrames, int totalFrames);

        void onError(String msg);
    }

    private final Surface surface;
    private final Callback callback;
    private final FrameSet frameSet;

    private MediaCodec decoder;
    private final HandlerThread decoderThread = new HandlerThread("PanoMoment Decoder Thread", 1);

    /**
     * Guarded by this. Input buffers the decoder offered that no render has used yet, and the
     * frames queued to the decoder in order, so each output buffer is known by its frame index.
     */
    private final Queue<Integer> freeInputBuffers = new ArrayDeque<>();
    private final Queue<Integer> decodingFrames = new ArrayDeque<>();
    // Guarded by this. The newest render asked for while no input buffer was free, or -1.
    private int pendingIndex = -1;

    private final MediaCodec.Callback decoderCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            synchronized (PanoMoment.this) {
                if (pendingIndex < 0) {
                    freeInputBuffers.add(index);
                } else {
                    queueFrame(index, pendingIndex);
                    pendingIndex = -1;
                }
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            // true renders the frame to the Surface.
            codec.releaseOutputBuffer(index, true);
            Integer frameIndex;
            synchronized (PanoMoment.this) {
                frameIndex = decodingFrames.poll();
            }
            if (frameIndex != null)
                callback.onFrame(frameIndex);
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            Log.e("PanoMoments", "Error: PanoMoment decoder encountered error", e);
            callback.onError("PanoMoment decoder encountered error: " + e);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            Log.v("PanoMoments", "PanoMoment decoder changed output format: " + format);
        }
    };

    public PanoMoment(Identifier identifier, Surface surface, Callback callback) {
        this.surface = surface;
        this.callback = callback;
        // The frame set may report before its constructor returns; its callbacks wait for this.
        synchronized (this) {
            frameSet = new CachedFrameSet(identifier, this);
        }
    }

    public int frameCount() {
        return frameSet.frameCount();
    }

    /**
     * Decodes frame index onto the Surface and reports it through onFrame. Before the frame set is
     * ready, or for a frame not loaded yet, nothing is rendered.
     */
    public synchronized void render(int index) {
        if (decoder == null || index >= frameCount())
            return;
        Integer inputBuffer = freeInputBuffers.poll();
        if (inputBuffer == null)
            pendingIndex = index;
        else
            queueFrame(inputBuffer, index);
    }

    /**
     * Releases the frame set and stops the decoder; render does nothing after.
     */
    public void release() {
        // The frame set is released outside this lock, as its callbacks take it.
        frameSet.release();
        synchronized (this) {
            if (decoder != null) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }
        }
        decoderThread.quitSafely();
    }

    // Called with this held.
    private void queueFrame(int inputBuffer, int index) {
        Frame frame = frameSet.get(index);
        int len = frame.read(decoder.getInputBuffer(inputBuffer));
        decodingFrames.add(index);
        decoder.queueInputBuffer(inputBuffer, 0, len, frame.timestamp, frame.flags);
    }

    @Override
    public synchronized void onFrameSetReady(MediaFormat outfmt) {
        try {
            decoder = MediaCodec.createDecoderByType(outfmt.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            Log.e("PanoMoments", "Error: Failed to create PanoMoment decoder", e);
            callback.onError("Failed to create PanoMoment decoder: " + e);
            return;
        }
        decoderThread.start();
        decoder.setCallback(decoderCallback, new Handler(decoderThread.getLooper()));
        try {
            decoder.configure(outfmt, surface, null, 0);
            decoder.start();
        } catch (IllegalStateException | IllegalArgumentException e) {
            Log.e("PanoMoments", "Error: PanoMoment decoder failed to start", e);
            decoder = null;
            callback.onError("PanoMoment decoder failed to start: " + e);
            return;
        }
        callback.onReady(frameCount(), frameSet.metadata().optInt("frame_count"));
    }

    @Override
    public synchronized void onFrameSetLoaded(MediaFormat outfmt) {
        callback.onLoaded();
    }

    @Override
    public synchronized void onError(String err) {
        callback.onError(err);
    }
}
