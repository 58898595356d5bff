/*
 * Writes a moment's encoded frames to a file and reads them back. The file holds the metadata JSON
 * as UTF, the MIME type as UTF, width, height, length-prefixed csd-0 and csd-1, the frame count,
 * then for each frame a timestamp, flags and length-prefixed bytes. load builds an instance only
 * when the file exists; that instance parses the whole file on its own thread and publishes the
 * frames under its lock unless released meanwhile. It then calls onFrameSetReady and
 * onFrameSetLoaded. save is static, works from any FrameSet, and holds that set's lock while it
 * writes.
 */
package com.alrevex.panomoments.core.framesets;

import android.media.MediaFormat;
import android.util.Log;

import com.alrevex.panomoments.core.PanoMoment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A copy of a loaded moment under java.io.tmpdir (an app's cache folder on Android), in
 * panomoments/<momentID>_<quality>: the metadata, the output format, then every frame.
 */
final class LocalFrameSet implements FrameSet {
    /**
     * Set to null by release; read checks it under the same lock before keeping any frames.
     */
    private Callback handler;
    private JSONObject metadata;
    /**
     * Filled in one step after the whole file is parsed, so frameCount stays 0 until then.
     */
    private final List<Frame> frameSet = new ArrayList<>();

    private LocalFrameSet(final PanoMoment.Identifier identifier, Callback handler) {
        this.handler = handler;
        // Read on a thread of its own, so the callbacks come after the callers' constructors.
        new Thread(new Runnable() {
            public void run() {
                read(file(identifier));
            }
        }, "PanoMoment Local Reader Thread").start();
    }

    /**
     * A null result tells the caller to fetch the moment another way.
     */
    public static LocalFrameSet load(PanoMoment.Identifier identifier, Callback handler) {
        if (!file(identifier).isFile())
            return null;
        return new LocalFrameSet(identifier, handler);
    }

    /**
     * Written to a part file first and renamed once complete, so load never finds half a copy.
     */
    public static void save(PanoMoment.Identifier identifier, MediaFormat outfmt, FrameSet fs) {
        File file = file(identifier);
        File part = new File(file.getPath() + ".part");
        file.getParentFile().mkdirs();
        // Sizes come from the output format; a 1920 by 1080 format gives a frame buffer of
        // 1920*1080*3/2 = 3,110,400 bytes.
        int width = outfmt.getInteger(MediaFormat.KEY_WIDTH);
        int height = outfmt.getInteger(MediaFormat.KEY_HEIGHT);
        // A key frame fits in the size of a raw YUV 4:2:0 frame, as a codec's input buffer does.
        ByteBuffer frameBuffer = ByteBuffer.allocate(width * height * 3 / 2);
        // Holds the set, whose members are synchronized, so that a release meanwhile waits; a set
        // already released is not saved.
        synchronized (fs) {
            int count = fs.frameCount();
            if (count == 0)
                return;
            // On an IOException only the part file is left behind and the final file is not
            // created. writeUTF also throws one for metadata longer than 65535 encoded bytes, so
            // such a set is not saved.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(part)))) {
                // Field order here must match the order in read.
                out.writeUTF(fs.metadata().toString());
                out.writeUTF(outfmt.getString(MediaFormat.KEY_MIME));
                out.writeInt(width);
                out.writeInt(height);
                writeBuffer(out, outfmt.getByteBuffer("csd-0"));
                writeBuffer(out, outfmt.getByteBuffer("csd-1"));
                out.writeInt(count);
                for (int i = 0; i < count; i++) {
                    Frame frame = fs.get(i);
                    // clear, read and flip leave frameBuffer holding exactly this frame's bytes
                    // for writeBuffer, while the frame's own position is left unchanged.
                    frameBuffer.clear();
                    frame.read(frameBuffer);
                    frameBuffer.flip();
                    out.writeLong(frame.timestamp);
                    out.writeInt(frame.flags);
                    writeBuffer(out, frameBuffer);
                }
            } catch (IOException e) {
                Log.e("PanoMoments", "Error: Failed to save local frame set", e);
                return;
            }
        }
        // Reached only after the stream has closed without error, so the final name only ever
        // appears on a complete file.
        part.renameTo(file);
    }

    private static File file(PanoMoment.Identifier identifier) {
        // For example, moment abc at quality 2 maps to panomoments/abc_2 under the temp folder.
        return new File(System.getProperty("java.io.tmpdir"), "panomoments/" + identifier.momentID + "_" + identifier.quality);
    }

    /**
     * Writes a 4-byte length, then the bytes; a buffer with 3 bytes remaining writes the length 3
     * followed by those 3 bytes. It reads from a duplicate, so buf's position does not move.
     */
    private static void writeBuffer(DataOutputStream out, ByteBuffer buf) throws IOException {
        byte[] bytes = new byte[buf.remaining()];
        buf.duplicate().get(bytes);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * Reverses writeBuffer; readFully throws EOFException if the file ends before the stated
     * length.
     */
    private static ByteBuffer readBuffer(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return ByteBuffer.wrap(bytes);
    }

    /**
     * All parsing happens before taking the lock, so a release waits only for the short publish
     * step.
     */
    private void read(File file) {
        MediaFormat format;
        Callback h;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            JSONObject savedMetadata = new JSONObject(in.readUTF());
            // Java evaluates arguments left to right, so the MIME type, width and height are read
            // in the order save wrote them.
            format = MediaFormat.createVideoFormat(in.readUTF(), in.readInt(), in.readInt());
            format.setByteBuffer("csd-0", readBuffer(in));
            format.setByteBuffer("csd-1", readBuffer(in));
            int count = in.readInt();
            List<Frame> frames = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                long timestamp = in.readLong();
                int flags = in.readInt();
                frames.add(new Frame(readBuffer(in), timestamp, flags));
            }
            // Checked under the lock that release takes, so frames are kept only if no release
            // came first.
            synchronized (this) {
                h = handler;
                if (h == null)
                    return;
                metadata = savedMetadata;
                frameSet.addAll(frames);
            }
        } catch (IOException | JSONException e) {
            Log.e("PanoMoments", "Error: Failed to read local frame set", e);
            // After a failure nothing is kept; a handler already cleared by release hears nothing.
            h = handler;
            if (h != null)
                h.onError("Failed to read local frame set: " + e);
            return;
        }
        // Uses the handler captured under the lock. Both calls come back to back because every
        // frame is already present.
        h.onFrameSetReady(format);
        h.onFrameSetLoaded(format);
    }

    @Override
    public synchronized void release() {
        // Cleared first so that a read finishing after release keeps and reports nothing.
        handler = null;
        frameSet.clear();
    }

    @Override
    public synchronized Frame get(int index) {
        return frameSet.get(index);
    }

    @Override
    public synchronized int frameCount() {
        return frameSet.size();
    }

    @Override
    public synchronized JSONObject metadata() {
        return metadata;
    }
}
