/*
 * Runs PanoMoment on the sample against the moment service with a fresh cache for each test,
 * records each callback as a short string in order, and checks the bytes the codec shadow shows on
 * the Surface.
 */
package com.alrevex.panomoments.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.alrevex.panomoments.TestSupport;
import com.alrevex.panomoments.stubs.MomentService;
import com.alrevex.panomoments.stubs.ShadowHardwareCodec;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanoMomentTest {
    private MomentService service;
    private final Surface surface = new Surface(new SurfaceTexture(0));
    /**
     * Copy-on-write because the decoder's callbacks run on its own handler thread while the test
     * thread reads the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final PanoMoment.Callback callback = new PanoMoment.Callback() {
        public void onLoaded() { events.add("loaded"); }
        public void onFrame(int index) { events.add("frame " + index); }
        // Only totalFrames is kept, so "ready of 8" checks the metadata's frame_count.
        public void onReady(int readyFrames, int totalFrames) { events.add("ready of " + totalFrames); }
        public void onError(String msg) { events.add("error"); }
    };

    @Before
    public void startService() throws Exception {
        // The fresh cache comes first, so each test fetches from the service instead of reading an
        // earlier test's copy.
        TestSupport.freshCache();
        service = new MomentService(TestSupport.MOMENTS);
    }

    @After
    public void stopService() {
        service.stop();
        surface.release();
    }

    @Test
    public void rendersTheFrameAskedForOntoItsSurface() throws Exception {
        PanoMoment moment = new PanoMoment(TestSupport.sample(), surface, callback);
        TestSupport.await(() -> events.contains("loaded"));
        // onReady is sent when the decoder starts, so it comes before onLoaded.
        assertEquals("ready of 8", events.get(0));
        assertEquals(8, moment.frameCount());

        List<byte[]> slices = TestSupport.sampleSlices();
        // A frame past the last one is not rendered; the next render is reported alone.
        moment.render(8);
        // render(8) returned at once because 8 is not below frameCount(). This call either takes a
        // free input buffer or becomes pendingIndex.
        moment.render(3);
        TestSupport.await(() -> events.contains("frame 3"));
        assertEquals(List.of("ready of 8", "loaded", "frame 3"), events);
        assertArrayEquals(slices.get(3), ShadowHardwareCodec.shown(surface));

        // Renders asked for faster than the decoder frees its buffers end on the newest one.
        moment.render(5);
        moment.render(6);
        moment.render(1);
        // Waits on the last event, because frames 5 or 6 may be reported before frame 1.
        TestSupport.await(() -> events.get(events.size() - 1).equals("frame 1"));
        assertArrayEquals(slices.get(1), ShadowHardwareCodec.shown(surface));
    }

    @Test
    public void rendersNothingWhenTheMomentCannotBeHad() throws Exception {
        PanoMoment.Identifier identifier = TestSupport.sample();
        // An empty private key leaves the moment unfetched, so the decoder is never made and
        // render(0) returns early.
        identifier.private_api_key = "";
        PanoMoment moment = new PanoMoment(identifier, surface, callback);
        moment.render(0);
        // Gives any late callback time to arrive before the check that none came.
        Thread.sleep(500);
        assertEquals(0, moment.frameCount());
        assertEquals(List.of(), events);
        assertEquals(null, ShadowHardwareCodec.shown(surface));
    }
}
