/*
 * Checks RemoteFrameSet against the moment service. The sample's slices must come back in order as
 * key-flagged frames with one-second timestamps, together with metadata and a format, and an empty
 * public key must yield nothing.
 */
package com.alrevex.panomoments.core.framesets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import com.alrevex.panomoments.TestSupport;
import com.alrevex.panomoments.core.PanoMoment;
import com.alrevex.panomoments.stubs.MomentService;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteFrameSetTest {
    private MomentService service;

    /** Records what a frame set reports. */
    static final class Recorder implements FrameSet.Callback {
        /**
         * Counted down once on loaded, so a test can block until the set has finished loading.
         */
        final CountDownLatch loaded = new CountDownLatch(1);
        /**
         * Volatile, so values set on a reporting thread are seen by the test thread.
         */
        volatile MediaFormat readyFormat;
        volatile MediaFormat loadedFormat;
        volatile String error;

        @Override
        public void onFrameSetReady(MediaFormat outfmt) {
            readyFormat = outfmt;
        }

        @Override
        public void onFrameSetLoaded(MediaFormat outfmt) {
            loadedFormat = outfmt;
            loaded.countDown();
        }

        @Override
        public void onError(String err) {
            error = err;
        }
    }

    @Before
    public void startService() throws Exception {
        service = new MomentService(TestSupport.MOMENTS);
    }

    @After
    public void stopService() {
        service.stop();
    }

    @Test
    public void fetchesEverySliceAsAKeyFrame() throws Exception {
        Recorder recorder = new Recorder();
        RemoteFrameSet frames = new RemoteFrameSet(TestSupport.sample(), recorder);
        assertEquals(true, recorder.loaded.await(20, TimeUnit.SECONDS));

        List<byte[]> slices = TestSupport.sampleSlices();
        assertEquals(slices.size(), frames.frameCount());
        for (int i = 0; i < slices.size(); i++) {
            assertArrayEquals(slices.get(i), TestSupport.bytes(frames.get(i)));
            // MediaCodec timestamps are in microseconds, so frame i sits at i seconds.
            assertEquals(i * 1_000_000L, frames.get(i).timestamp);
            // Every frame carries the key-frame flag, unlike the extractor's output, where only
            // IDR slices carry it.
            assertEquals(android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME, frames.get(i).flags);
        }
        assertEquals(slices.size(), frames.metadata().getInt("frame_count"));
        assertEquals(96, recorder.loadedFormat.getInteger(MediaFormat.KEY_WIDTH));
        // Ready and loaded report the same format.
        assertEquals(recorder.readyFormat, recorder.loadedFormat);
    }

    @Test
    public void anEmptyKeyFetchesNothing() throws Exception {
        PanoMoment.Identifier identifier = TestSupport.sample();
        identifier.public_api_key = "";
        RemoteFrameSet frames = new RemoteFrameSet(identifier, new Recorder());
        // Checked at once, with no wait: an empty key fetches nothing, which leaves metadata null
        // and no frames.
        assertEquals(null, frames.metadata());
        assertEquals(0, frames.frameCount());
    }
}
