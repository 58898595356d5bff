/*
 * Holds one encoded sample with its timestamp and codec flags. The two shared zero-length
 * instances are compared by identity, as markers for no data yet and for end of stream.
 */
package com.alrevex.panomoments.core.framesets;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

//Represents a single frame in a FrameSet
public final class Frame {
    public final static Frame EMPTY = new Frame(ByteBuffer.wrap(new byte[0]), 0, 0);
    public final static Frame EOS = new Frame(ByteBuffer.wrap(new byte[0]), 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    public final long timestamp;
    public final int flags;
    private final ByteBuffer sampleBuffer;

    public Object context;

    public Frame(ByteBuffer buf, long ts, int fl) {
        sampleBuffer = buf;
        timestamp = ts;
        flags = fl;
    }

    /**
     * Copies the remaining bytes into target and returns their count, then restores the position
     * so the same frame can be read again.
     */
    public int read(ByteBuffer target) {
        int len = sampleBuffer.remaining();
        sampleBuffer.mark();
        target.put(sampleBuffer);
        sampleBuffer.reset();
        return len;
    }
}
