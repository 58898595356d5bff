/*
 * Starts MomentActivity on the sample with a fresh cache, creates the view's surface as the window
 * system would, and waits for the load. It then drives the view with touches and waits for the
 * codec shadow to show a given slice on the renderer's surface. Across the eight frames the test
 * expects an eighth of the width to move one frame: width/8 shows slice 1, the full width slice 7,
 * then 5/8 of it slice 4 and 0 slice 0.
 */
package com.alrevex.panomoments.view;

import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;

import com.alrevex.panomoments.TestSupport;
import com.alrevex.panomoments.core.PanoMoment;
import com.alrevex.panomoments.example.MomentActivity;
import com.alrevex.panomoments.example.MomentExample;
import com.alrevex.panomoments.stubs.MomentService;
import com.alrevex.panomoments.stubs.ShadowHardwareCodec;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PanoMomentViewTest {
    private MomentService service;
    private PanoMomentView view;
    private Surface surface;

    @Before
    public void showSample() throws Exception {
        TestSupport.freshCache();
        service = new MomentService(TestSupport.MOMENTS);
        PanoMoment.Identifier sample = TestSupport.sample();
        Intent intent = new Intent()
                .putExtra("public_api_key", sample.public_api_key)
                .putExtra("private_api_key", sample.private_api_key)
                .putExtra("moment_id", sample.momentID)
                .putExtra("quality", sample.quality);
        MomentActivity activity = Robolectric.buildActivity(MomentActivity.class, intent).setup().get();
        view = (PanoMomentView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The Surface returned is the renderer's, which the decoder draws on.
        surface = MomentExample.createSurface(view);
        // render does nothing before the decoder exists, so no touch is sent until this exact log
        // line appears.
        TestSupport.await(() -> ShadowLog.getLogsForTag("PanoMoments").stream()
                .anyMatch(item -> item.msg.equals("PanoMoment loaded with 8 frames")));
    }

    @After
    public void stopService() {
        service.stop();
    }

    /**
     * Sends one move, then waits up to 20 seconds for the surface to show exactly the given slice.
     */
    private void dragTo(float x, byte[] frame) throws InterruptedException {
        MomentExample.drag(view, MotionEvent.ACTION_MOVE, x);
        TestSupport.await(() -> Arrays.equals(ShadowHardwareCodec.shown(surface), frame));
    }

    @Test
    public void showsTheFirstFrameItIsDraggedTo() throws Exception {
        // A down event at the left edge starts each drag.
        MomentExample.drag(view, MotionEvent.ACTION_DOWN, 0);
        dragTo(view.getWidth() / 8f, TestSupport.sampleSlices().get(1));
    }

    @Test
    public void dragsThroughTheFramesFromTheFirstToTheLast() throws Exception {
        List<byte[]> slices = TestSupport.sampleSlices();
        MomentExample.drag(view, MotionEvent.ACTION_DOWN, 0);
        // Drags of half a frame add up.
        for (int step = 1; step <= 4; step++)
            MomentExample.drag(view, MotionEvent.ACTION_MOVE, view.getWidth() * step / 16f);
        // The four moves are sent without waiting; only where they end is checked.
        TestSupport.await(() -> Arrays.equals(ShadowHardwareCodec.shown(surface), slices.get(2)));
        dragTo(view.getWidth(), slices.get(7));
        dragTo(view.getWidth() * 5 / 8f, slices.get(4));
        dragTo(0, slices.get(0));
    }

    @Test
    public void aRecreatedSurfaceReleasesTheOldMomentAndShowsTheNewOne() throws Exception {
        // Pausing loses the GL context; resuming creates the surface and its moment again. The GL
        // thread is paused as GLSurfaceView.onPause does, which Robolectric's shadow leaves out.
        Object glThread = ReflectionHelpers.getField(view, "mGLThread");
        ReflectionHelpers.callInstanceMethod(glThread, "onPause");
        ReflectionHelpers.callInstanceMethod(glThread, "onResume");
        Surface old = surface;
        // The assignment inside the condition moves the surface field to the new surface, so later
        // dragTo calls watch it.
        TestSupport.await(() -> (surface = MomentExample.panoSurface(view)) != old);
        // The old moment's surface has been released.
        assertFalse(old.isValid());
        // Two load lines are expected: the first moment's and the rebuilt one's.
        TestSupport.await(() -> ShadowLog.getLogsForTag("PanoMoments").stream()
                .filter(item -> item.msg.equals("PanoMoment loaded with 8 frames")).count() == 2);
        MomentExample.drag(view, MotionEvent.ACTION_DOWN, 0);
        dragTo(view.getWidth(), TestSupport.sampleSlices().get(7));
    }
}
