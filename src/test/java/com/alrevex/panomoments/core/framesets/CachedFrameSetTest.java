/*
 * Checks that CachedFrameSet writes a fetched moment to a copy under java.io.tmpdir. It must serve
 * identical frames, metadata and format from that copy once the service is stopped, hold no frames
 * after release, and report an error rather than ready when the copy cannot be read.
 */
package com.alrevex.panomoments.core.framesets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.alrevex.panomoments.TestSupport;
import com.alrevex.panomoments.stubs.MomentService;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CachedFrameSetTest {
    private File copy;

    @Before
    public void freshCache() throws Exception {
        TestSupport.freshCache();
        // The copy's place for moment sample at quality 1, inside this test's fresh folder.
        copy = new File(System.getProperty("java.io.tmpdir"), "panomoments/sample_1");
    }

    /**
     * Reuses RemoteFrameSetTest's Recorder and blocks for up to 20 seconds for onFrameSetLoaded.
     */
    private static CachedFrameSet open(RemoteFrameSetTest.Recorder recorder) throws Exception {
        CachedFrameSet frames = new CachedFrameSet(TestSupport.sample(), recorder);
        assertTrue(recorder.loaded.await(20, TimeUnit.SECONDS));
        return frames;
    }

    @Test
    public void servesALoadedMomentFromItsCopyOnceTheServiceIsGone() throws Exception {
        MomentService service = new MomentService(TestSupport.MOMENTS);
        RemoteFrameSetTest.Recorder remoteRecorder = new RemoteFrameSetTest.Recorder();
        CachedFrameSet remote = open(remoteRecorder);
        // The test waits for the copy to exist before stopping the service, since the second open
        // must be served from it.
        TestSupport.await(copy::isFile);
        service.stop();

        RemoteFrameSetTest.Recorder localRecorder = new RemoteFrameSetTest.Recorder();
        // With no service running, this open can only load from the copy.
        CachedFrameSet local = open(localRecorder);
        assertEquals(remote.frameCount(), local.frameCount());
        for (int i = 0; i < remote.frameCount(); i++) {
            assertArrayEquals(TestSupport.bytes(remote.get(i)), TestSupport.bytes(local.get(i)));
            assertEquals(remote.get(i).timestamp, local.get(i).timestamp);
            assertEquals(remote.get(i).flags, local.get(i).flags);
        }
        assertEquals(remote.metadata().toString(), local.metadata().toString());
        // Both formats the copy reports, at ready and at loaded, must match the fetched one in
        // type, size and codec-specific data.
        MediaFormat saved = remoteRecorder.loadedFormat;
        for (MediaFormat format : new MediaFormat[] {localRecorder.readyFormat, localRecorder.loadedFormat}) {
            assertEquals(saved.getString(MediaFormat.KEY_MIME), format.getString(MediaFormat.KEY_MIME));
            assertEquals(saved.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_WIDTH));
            assertEquals(saved.getInteger(MediaFormat.KEY_HEIGHT), format.getInteger(MediaFormat.KEY_HEIGHT));
            assertEquals(saved.getByteBuffer("csd-0"), format.getByteBuffer("csd-0"));
            assertEquals(saved.getByteBuffer("csd-1"), format.getByteBuffer("csd-1"));
        }

        local.release();
        // A released set reports no frames.
        assertEquals(0, local.frameCount());
    }

    @Test
    public void releaseDropsTheFrames() throws Exception {
        MomentService service = new MomentService(TestSupport.MOMENTS);
        try {
            CachedFrameSet frames = open(new RemoteFrameSetTest.Recorder());
            frames.release();
            assertEquals(0, frames.frameCount());
        } finally {
            service.stop();
        }
    }

    @Test
    public void reportsACopyThatCannotBeRead() throws Exception {
        // Three bytes are written where the copy goes and no service runs, so the set has only
        // this unreadable copy to work from.
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), new byte[] {1, 2, 3});
        RemoteFrameSetTest.Recorder recorder = new RemoteFrameSetTest.Recorder();
        new CachedFrameSet(TestSupport.sample(), recorder);
        TestSupport.await(() -> recorder.error != null);
        // The error comes without any ready report.
        assertEquals(null, recorder.readyFormat);
    }
}
