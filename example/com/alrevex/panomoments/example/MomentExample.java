package com.alrevex.panomoments.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;

import com.alrevex.panomoments.stubs.MomentService;
import com.alrevex.panomoments.stubs.ShadowHardwareCodec;
import com.alrevex.panomoments.view.PanoMomentView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs MomentActivity under Robolectric: starts the moment service stand-in on a folder of
 * moments, lets the window system create the view's surface, waits for the moment to load, drags
 * across the view from its left to its right edge and prints the library's log and the frame the
 * surface shows after each drag. Its input comes from system properties (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class MomentExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        File moments = new File(System.getProperty("moments", "stubs/moments"));
        String momentID = System.getProperty("moment", "sample");
        int quality = Integer.parseInt(System.getProperty("quality", "1"));
        // A fresh cache folder, so the moment is fetched from the service.
        System.setProperty("java.io.tmpdir", Files.createTempDirectory("panomoments-example").toString());
        MomentService service = new MomentService(moments);
        try {
            Intent intent = new Intent()
                    .putExtra("public_api_key", System.getProperty("public_api_key", "example-public-key"))
                    .putExtra("private_api_key", System.getProperty("private_api_key", "example-private-key"))
                    .putExtra("moment_id", momentID)
                    .putExtra("quality", quality);
            MomentActivity activity = Robolectric.buildActivity(MomentActivity.class, intent).setup().get();
            PanoMomentView view = (PanoMomentView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            Surface surface = createSurface(view);
            if (!await(() -> logged("PanoMoment loaded with") || logged("Error"), 30_000) || !logged("PanoMoment loaded with")) {
                System.out.println("The moment did not load.");
                return;
            }
            List<byte[]> frames = MomentService.slices(Files.readAllBytes(new File(moments, momentID + "_" + quality + ".h264").toPath()));
            drag(view, MotionEvent.ACTION_DOWN, 0);
            for (int step = 1; step <= frames.size(); step++) {
                byte[] before = ShadowHardwareCodec.shown(surface);
                float x = (float) view.getWidth() * step / frames.size();
                drag(view, MotionEvent.ACTION_MOVE, x);
                await(() -> ShadowHardwareCodec.shown(surface) != before, 5_000);
                System.out.println("Dragged to x=" + x + ": the surface shows frame " + indexOf(frames, ShadowHardwareCodec.shown(surface)) + " of 0.." + (frames.size() - 1));
            }
        } finally {
            service.stop();
        }
    }

    /** Creates and sizes the view's surface as the window system does; returns the Surface its frames are decoded onto. */
    public static Surface createSurface(PanoMomentView view) throws InterruptedException {
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        await(() -> panoSurface(view) != null, 10_000);
        return panoSurface(view);
    }

    /** The Surface that the view's renderer made on its GL thread, or null before that. */
    public static Surface panoSurface(PanoMomentView view) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(view, "renderer"), "panoSurface");
    }

    /** A finger touching the view (MotionEvent.ACTION_DOWN) or moving on it (ACTION_MOVE) at x. */
    public static void drag(PanoMomentView view, int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0));
    }

    /** Runs the main looper until condition holds or timeoutMillis pass; tells which. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    private static boolean logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PanoMoments"))
            if (item.msg.startsWith(start) && (item.type == Log.ERROR || !start.equals("Error")))
                return true;
        return false;
    }

    private static int indexOf(List<byte[]> frames, byte[] shown) {
        for (int i = 0; i < frames.size(); i++)
            if (java.util.Arrays.equals(frames.get(i), shown))
                return i;
        return -1;
    }
}
