/*
 * Stand-in for the device's hardware H.264 codec: a Robolectric shadow of MediaCodec on top of
 * Robolectric's passthrough ShadowMediaCodec, with buffers large enough for a frame and video
 * capabilities with a bitrate range. createInputSurface gives a Surface joined to its encoder: a
 * decoder configured onto it feeds every buffer released with render=true to the encoder as a key
 * frame, and signalEndOfInputStream ends the encoder's stream. A decoder configured onto any other
 * Surface shows the buffer there: shown(surface) gives its bytes, and the Surface's SurfaceTexture
 * hears of the new frame through its frame-available listener.
 */
package com.alrevex.panomoments.stubs;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.alrevex.panomoments.core.framesets.Frame;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaCodec.class)
public class ShadowHardwareCodec extends ShadowMediaCodec {
    private static final int BUFFER_SIZE = 4 << 20;
    private static final Map<Surface, ShadowHardwareCodec> inputSurfaces = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Surface, byte[]> shownFrames = Collections.synchronizedMap(new WeakHashMap<>());

    private String name;
    private boolean isEncoder;
    private Surface outputSurface;
    private Surface inputSurface;
    private final Map<Integer, Long> presentationTimes = new ConcurrentHashMap<>();
    // Guarded by this, for an encoder with an input surface.
    private final Queue<Integer> freeInputBuffers = new ArrayDeque<>();
    private final Queue<Frame> surfaceFrames = new ArrayDeque<>();

    /** The bytes of the frame that a decoder last showed on surface, or null. */
    public static byte[] shown(Surface surface) {
        return shownFrames.get(surface);
    }

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        this.name = name;
        this.isEncoder = encoder;
        CodecConfig config = new CodecConfig(BUFFER_SIZE, BUFFER_SIZE, new CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                outputSurface = surface;
            }
        });
        if (encoder)
            addEncoder(name, config);
        else
            addDecoder(name, config);
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected MediaCodecInfo getCodecInfo() {
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel51;
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(isEncoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 4096, 2304))
                        .setIsEncoder(isEncoder)
                        .setProfileLevels(new CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build();
    }

    @Implementation
    protected Surface createInputSurface() {
        inputSurface = new Surface(new SurfaceTexture(0));
        inputSurfaces.put(inputSurface, this);
        return inputSurface;
    }

    @Override
    @Implementation
    protected void native_start() {
        super.native_start();
        // Robolectric's codec hands buffer 0 to its client first.
        if (inputSurface != null)
            offer(0);
    }

    @Override
    @Implementation
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        presentationTimes.put(index, presentationTimeUs);
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        ByteBuffer out = getBuffer(false, index).duplicate();
        out.position(0);
        if (render && outputSurface != null && out.hasRemaining()) {
            byte[] bytes = new byte[out.remaining()];
            out.get(bytes);
            ShadowHardwareCodec encoder = inputSurfaces.get(outputSurface);
            if (encoder != null)
                encoder.feed(new Frame(ByteBuffer.wrap(bytes), presentationTimes.get(index), MediaCodec.BUFFER_FLAG_KEY_FRAME));
            else
                show(outputSurface, bytes);
        }
        super.releaseOutputBuffer(index, render);
        // Offered once the client's callback has returned, as Robolectric's codec hands the
        // client the buffer's own BufferInfo, which the next output through it overwrites.
        if (inputSurface != null)
            new Handler(Looper.myLooper()).post(() -> offer(index));
    }

    @Implementation
    protected void signalEndOfInputStream() {
        feed(Frame.EOS);
    }

    private static void show(Surface surface, byte[] bytes) {
        shownFrames.put(surface, bytes);
        SurfaceTexture texture = ((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture();
        if (texture != null)
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
    }

    private synchronized void feed(Frame frame) {
        surfaceFrames.add(frame);
        drain();
    }

    private synchronized void offer(int index) {
        freeInputBuffers.add(index);
        drain();
    }

    private void drain() {
        while (!surfaceFrames.isEmpty() && !freeInputBuffers.isEmpty()) {
            int index = freeInputBuffers.poll();
            Frame frame = surfaceFrames.poll();
            int len = frame.read(getBuffer(true, index));
            native_queueInputBuffer(index, 0, len, frame.timestamp, frame.flags);
        }
    }
}
