/*
 * Tests H264Extractor on the sample stream served by the moment service, and SPSParser on
 * hex-written parameter sets. Extraction must report one AVC format whose csd-0 and csd-1 are the
 * stream's leading bytes. It must then report every slice in order with its timestamp and IDR
 * flag, and then completion. A missing file and an unparseable URL must each end in
 * onExtractionError.
 */
package com.alrevex.panomoments.core.framesets.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.alrevex.panomoments.TestSupport;
import com.alrevex.panomoments.core.framesets.Frame;
import com.alrevex.panomoments.stubs.MomentService;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H264ExtractorTest {
    /**
     * Copies the remaining bytes through a duplicate, so the buffer's own position does not move.
     */
    private static byte[] bytes(ByteBuffer buf) {
        byte[] bytes = new byte[buf.remaining()];
        buf.duplicate().get(bytes);
        return bytes;
    }

    @Test
    public void extractsFormatAndEverySliceInOrder() throws Exception {
        MomentService service = new MomentService(TestSupport.MOMENTS);
        List<MediaFormat> formats = new ArrayList<>();
        List<Frame> frames = new ArrayList<>();
        CountDownLatch complete = new CountDownLatch(1);
        try {
            // The stream's URL is the panomoments.sdk.url property with its /sdk/moment path
            // swapped for the file under /moments.
            String url = System.getProperty("panomoments.sdk.url").replace("/sdk/moment", "/moments/sample_1.h264");
            new H264Extractor(url).extract(new ExtractorDelegate() {
                public void onExtractionFormatChange(MediaFormat format) { formats.add(format); }
                public void onExtractionSampleBuffer(Frame sample) { frames.add(sample); }
                public void onExtractionComplete() { complete.countDown(); }
                public void onExtractionError(String error) {}
            });
            // Errors are ignored here, so a failed extraction shows up as this wait timing out.
            assertEquals(true, complete.await(20, TimeUnit.SECONDS));
        } finally {
            service.stop();
        }

        byte[] stream = Files.readAllBytes(new File(TestSupport.MOMENTS, "sample_1.h264").toPath());
        assertEquals(1, formats.size());
        MediaFormat format = formats.get(0);
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, format.getString(MediaFormat.KEY_MIME));
        // The sample is 96x54: high profile, cropped from 96x64.
        assertEquals(96, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(54, format.getInteger(MediaFormat.KEY_HEIGHT));
        // csd-0 must be the stream's bytes 0 to 28 and csd-1 bytes 29 to 38: the parameter sets
        // that come before the first slice.
        assertArrayEquals(java.util.Arrays.copyOfRange(stream, 0, 29), bytes(format.getByteBuffer("csd-0")));
        assertArrayEquals(java.util.Arrays.copyOfRange(stream, 29, 39), bytes(format.getByteBuffer("csd-1")));

        List<byte[]> slices = TestSupport.sampleSlices();
        // The extractor yields exactly the slices that MomentService.slices finds in the file.
        assertEquals(slices.size(), frames.size());
        for (int i = 0; i < frames.size(); i++) {
            assertArrayEquals(slices.get(i), TestSupport.bytes(frames.get(i)));
            // Timestamps are one second apart, in MediaCodec's microseconds.
            assertEquals(i * 1_000_000L, frames.get(i).timestamp);
            // Slices 0 and 4 are IDR slices.
            assertEquals(i % 4 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, frames.get(i).flags);
        }
    }

    @Test
    public void reportsADownloadThatFailsOrCannotOpen() throws Exception {
        MomentService service = new MomentService(TestSupport.MOMENTS);
        try {
            String missing = System.getProperty("panomoments.sdk.url").replace("/sdk/moment", "/moments/missing_1.h264");
            // One URL reaches the service but names no file; the other cannot be opened at all.
            for (String url : new String[] {missing, "not a url"}) {
                CountDownLatch failed = new CountDownLatch(1);
                new H264Extractor(url).extract(new ExtractorDelegate() {
                    public void onExtractionFormatChange(MediaFormat format) {}
                    public void onExtractionSampleBuffer(Frame sample) {}
                    public void onExtractionComplete() {}
                    public void onExtractionError(String error) { failed.countDown(); }
                });
                // The URL is the failure message, naming which case did not report.
                assertEquals(url, true, failed.await(20, TimeUnit.SECONDS));
            }
        } finally {
            service.stop();
        }
    }

    /**
     * Turns hex into bytes through BigInteger. The leading 1 keeps leading zero bytes and becomes
     * an extra first byte that the offset skips. For "00", "100" gives bytes 01 00, and the wrap
     * keeps only 00.
     */
    private static SPSParser parse(String hex) {
        return SPSParser.parse(ByteBuffer.wrap(new BigInteger("1" + hex, 16).toByteArray(), 1, hex.length() / 2));
    }

    @Test
    public void parsesSizeForEachProfile() {
        // Baseline: no chroma info, no cropping.
        SPSParser baseline = parse("000000016742c00ad9047a1000000300100000030328f1226480");
        assertEquals(64, baseline.width());
        assertEquals(48, baseline.height());
        // High with scaling lists, cropped from 80x48.
        SPSParser high = parse("000000016764000aacd9457f961000000300100000030328f1225960");
        assertEquals(80, high.width());
        assertEquals(40, high.height());
        // High 4:4:4: chroma format 3 reads the separate colour plane flag.
        SPSParser high444 = parse("0000000167f4000a919b28aff130800000030080000019478912cb");
        assertEquals(80, high444.width());
        assertEquals(40, high444.height());
    }
}
