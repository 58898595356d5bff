package com.alrevex.panomoments;

import static org.junit.Assert.assertTrue;

import com.alrevex.panomoments.core.PanoMoment;
import com.alrevex.panomoments.core.framesets.Frame;
import com.alrevex.panomoments.example.MomentExample;
import com.alrevex.panomoments.stubs.MomentService;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the sample moment, a fresh cache folder and waiting on the library's threads. */
public final class TestSupport {
    public static final File MOMENTS = new File("stubs/moments");

    public static PanoMoment.Identifier sample() {
        PanoMoment.Identifier identifier = new PanoMoment.Identifier();
        identifier.public_api_key = "public-key";
        identifier.private_api_key = "private-key";
        identifier.momentID = "sample";
        identifier.quality = 1;
        return identifier;
    }

    /** Points java.io.tmpdir, where local copies are kept, at a fresh folder. */
    public static void freshCache() throws IOException {
        System.setProperty("java.io.tmpdir", Files.createTempDirectory("panomoments-test").toString());
    }

    /** The sample's slices, each with its start code, in stream order. */
    public static List<byte[]> sampleSlices() throws IOException {
        return MomentService.slices(Files.readAllBytes(new File(MOMENTS, "sample_1.h264").toPath()));
    }

    /** The bytes that a frame holds. */
    public static byte[] bytes(Frame frame) {
        ByteBuffer buf = ByteBuffer.allocate(1 << 16);
        frame.read(buf);
        return Arrays.copyOf(buf.array(), buf.position());
    }

    /** Runs the main looper until condition holds, failing after 20 seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", MomentExample.await(condition, 20_000));
    }
}
