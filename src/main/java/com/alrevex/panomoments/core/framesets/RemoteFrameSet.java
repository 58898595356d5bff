/*
 * Builds a moment's frame set from the network. It fetches metadata, extracts samples from the URL
 * the metadata gives, decodes them onto a surface that feeds an encoder set to make every frame a
 * key frame, and keeps each encoded key frame. Extracted samples wait in a queue under this
 * object's lock. The decoder and the encoder run their callbacks on their own handler threads, and
 * the decoder is held back while more than five decoded pictures have not yet come out of the
 * encoder. End of stream travels from the queue through the decoder to the encoder, whose final
 * output reports the full load.
 */
package com.alrevex.panomoments.core.framesets;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.alrevex.panomoments.core.PanoMoment;
import com.alrevex.panomoments.core.framesets.remote.ExtractorDelegate;
import com.alrevex.panomoments.core.framesets.remote.H264Extractor;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class RemoteFrameSet implements FrameSet {
    /**
     * Null when the metadata request failed, in which case no extraction starts.
     */
    private final H264Extractor mediaExtractor;
    private final JSONObject metadata;
    /**
     * Set to null by release. Callbacks copy it into a local before use, so a release in between
     * cannot null it mid-call.
     */
    private Callback handler;
    /**
     * Counts decoder outputs rendered to the encoder surface; getPendingFrame compares it with the
     * number of stored frames.
     */
    private int decodeCount;

    private MediaCodec decoder;
    private MediaCodec encoder;

    /**
     * Each codec gets its own callback thread, started once the stream format is known and quit
     * after that codec's end of stream.
     */
    private final HandlerThread decoderThread = new HandlerThread("PanoMoment Remote Decoder Thread", 1);
    private final HandlerThread encoderThread = new HandlerThread("PanoMoment Remote Encoder Thread", 1);

    /**
     * Holds extracted samples until decoder input buffers take them, with Frame.EOS appended after
     * the last one.
     */
    private final Queue<Frame> transcodeFrameQueue = new ArrayDeque<>();
    private final List<Frame> frameSet = new ArrayList<>();

    /**
     * Set when the decoder input takes Frame.EOS, or by release. It ends the input wait loop, and
     * after that each input buffer is queued with the end-of-stream flag.
     */
    private boolean extractionComplete = false;

    /**
     * The encoder's output format, which also carries the codec config data that the local copy
     * saves as csd-0 and csd-1.
     */
    private MediaFormat frameSetFormat;

    private final ExtractorDelegate extractorCallback = new ExtractorDelegate() {
        @Override
        public void onExtractionFormatChange(MediaFormat format) {
            //Create the output encoder
            encoderThread.start();
            final Handler encoderHandler = new Handler(encoderThread.getLooper());
            // Tries four settings in turn and keeps the first that configures: constant rate at
            // the computed bitrate, constant rate at the maximum bitrate, default mode at the
            // maximum bitrate, then default mode at the computed bitrate.
            encoder = createEncoder(format, encoderCallback, encoderHandler, true, false);
            if (encoder == null)
                encoder = createEncoder(format, encoderCallback, encoderHandler, true, true);
            if (encoder == null)
                encoder = createEncoder(format, encoderCallback, encoderHandler, false, true);
            if (encoder == null)
                encoder = createEncoder(format, encoderCallback, encoderHandler, false, false);
            if (encoder == null) {
                reportError("Failed to create remote frame set encoder");
                return;
            }

            //Start the encoder
            Surface encoderSurface = null;
            try {
                // The input surface must be created after configure and before start, and the
                // decoder needs it, so the encoder is set up first.
                encoderSurface = encoder.createInputSurface();
            } catch (IllegalStateException e) {
                Log.e("PanoMoments", "Error: Failed to create encoder input surface", e);
                reportError("Failed to create encoder input surface: " + e);
                return;
            }
            try {
                encoder.start();
            } catch (MediaCodec.CodecException e) {
                Log.e("PanoMoments", "Error: Encoder codec exception", e);
                reportError("Encoder codec exception: " + e);
                return;
            } catch (IllegalStateException e) {
                Log.e("PanoMoments", "Error: Encoder illegal state exception", e);
                reportError("Encoder illegal state exception: " + e);
                return;
            }

            //Create the decoder feeding the encoder surface
            String mime = format.getString(MediaFormat.KEY_MIME);
            try {
                decoder = MediaCodec.createDecoderByType(mime);
            } catch (IOException e) {
                Log.e("PanoMoments", "Error: Failed to create remote stream extractor decoder", e);
                reportError("Failed to create remote stream extractor decoder: "+e);
                return;
            }
            // setCallback is called before configure so that the decoder runs in asynchronous mode
            // on this thread.
            decoderThread.start();
            final Handler decoderHandler = new Handler(decoderThread.getLooper());
            decoder.setCallback(decoderCallback, decoderHandler);
            format.setInteger(MediaFormat.KEY_OPERATING_RATE, 60);
            try {
                // Decoded pictures are rendered straight onto the encoder's input surface rather
                // than returned as buffers.
                decoder.configure(format, encoderSurface, null, 0);
            } catch (MediaCodec.CodecException e) {
                Log.e("PanoMoments", "Error: Decoder codec exception", e);
                reportError("Decoder codec exception: " + e);
                return;
            } catch (IllegalStateException e) {
                Log.e("PanoMoments", "Error: Decoder illegal state exception", e);
                reportError("Decoder illegal state exception: " + e);
                return;
            } catch (IllegalArgumentException e) {
                Log.e("PanoMoments", "Error: Decoder illegal argument exception", e);
                reportError("Decoder illegal argument exception: " + e);
                return;
            }
            try {
                decoder.start();
            } catch (MediaCodec.CodecException e) {
                Log.e("PanoMoments", "Error: Decoder codec exception", e);
                reportError("Decoder codec exception: " + e);
            } catch (IllegalStateException e) {
                Log.e("PanoMoments", "Error: Decoder illegal state exception", e);
                reportError("Decoder illegal state exception: " + e);
            }
        }

        @Override
        public void onExtractionSampleBuffer(Frame frame) {
            synchronized (RemoteFrameSet.this) {
                // Locked because the decoder thread polls the same queue.
                transcodeFrameQueue.add(frame);
            }
        }

        @Override
        public void onExtractionComplete() {
            Log.v("PanoMoments", "Remote stream extractor finished");
            synchronized (RemoteFrameSet.this) {
                // Queued after the last sample, so the decoder sees end of stream only once every
                // sample has gone in.
                transcodeFrameQueue.add(Frame.EOS);
            }
        }

        @Override
        public void onExtractionError(String error) {
            reportError("Remote frame set " + error);
        }
    };

    private final MediaCodec.Callback decoderCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            // Blocks the decoder thread, polling every 10 ms, until a sample arrives or
            // extractionComplete is set. If release sets the flag during the wait, the zero-length
            // EMPTY frame goes in with the end-of-stream flag.
            Frame pendingFrame = getPendingFrame();
            if (pendingFrame == Frame.EOS)
                extractionComplete = true;
            while (pendingFrame == Frame.EMPTY && !extractionComplete) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                pendingFrame = getPendingFrame();
                if (pendingFrame == Frame.EOS)
                    extractionComplete = true;
            }
            ByteBuffer buf = codec.getInputBuffer(index);

            // For example, with three samples then EOS queued, three calls copy the samples in
            // with their own flags, and the fourth takes EOS and queues zero bytes flagged
            // END_OF_STREAM.
            int len = pendingFrame.read(buf);
            if (extractionComplete)
                codec.queueInputBuffer(index, 0, len, pendingFrame.timestamp, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            else
                codec.queueInputBuffer(index, 0, len, pendingFrame.timestamp, pendingFrame.flags);
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            // Passing true renders the picture onto the encoder surface; counting it lets
            // getPendingFrame throttle input.
            codec.releaseOutputBuffer(index, true);
            decodeCount += 1;

            // Once the decoder has drained, it shuts down and tells the surface-fed encoder that
            // input has ended, so the encoder flushes and emits its own end of stream.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.v("PanoMoments", "PanoMoment: Remote stream extractor decoder encountered EOS");
                codec.stop();
                codec.release();
                decoderThread.quitSafely();
                encoder.signalEndOfInputStream();
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            Log.e("PanoMoments", "Error: Decoder encountered error", e);
            reportError("Remote frame set decoder encountered error: "+e);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            Log.v("PanoMoments", "Remote stream extractor decoder changed output format: " + format);
        }
    };

    private final MediaCodec.Callback encoderCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            //Input arrives through the encoder's input surface, not through buffers
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            // Config buffers are not stored as frames; the config reaches callers through
            // frameSetFormat instead.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                //Codec config info
                codec.releaseOutputBuffer(index, false);
                return;
            }
            
            // Only key frames, or the end-of-stream buffer, are kept; any other output is logged
            // and dropped.
            if ((info.flags & (MediaCodec.BUFFER_FLAG_KEY_FRAME | MediaCodec.BUFFER_FLAG_END_OF_STREAM)) == 0) {
                Log.w("PanoMoments", "Encoder generated non-IDR frame");
                codec.releaseOutputBuffer(index, false);
                return;
            }

            // The end-of-stream buffer may carry no data, in which case nothing is stored.
            if (info.size > 0) {
                ByteBuffer codecBuf = codec.getOutputBuffer(index);
                // Copied into a buffer of its own because the codec reuses its buffer once
                // released; flip sets position 0 and limit info.size for later reads.
                ByteBuffer localBuf = ByteBuffer.allocateDirect(info.size);
                localBuf.put(codecBuf);
                localBuf.flip();
                codec.releaseOutputBuffer(index, false);

                Frame frame = new Frame(localBuf, info.presentationTimeUs, info.flags);

                synchronized (RemoteFrameSet.this) {
                    frameSet.add(frame);

                    // The first stored frame triggers onFrameSetReady, which runs while this
                    // object's lock is held.
                    if (frameSet.size() == 1 && handler != null)
                        handler.onFrameSetReady(frameSetFormat);
                }
            }

            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.v("PanoMoments", "Remote stream extractor encoder encountered EOS");
                codec.stop();
                codec.release();
                encoderThread.quitSafely();

                // Called outside the lock; at this point frameSet holds every kept frame.
                Callback h = handler;
                if (h != null)
                    h.onFrameSetLoaded(frameSetFormat);
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            Log.e("PanoMoments", "Error: Remote stream extractor encoder raised exception", e);
            reportError("Remote frame set encoder encountered error: "+e);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            Log.v("PanoMoments", "Remote stream extractor encoder changed output format: " + format);
            // Arrives before the first encoded output in asynchronous mode, so frameSetFormat is
            // set when callbacks use it.
            frameSetFormat = format;
        }
    };

    public RemoteFrameSet(PanoMoment.Identifier identifier, Callback handler) {
        this.handler = handler;

        // Performs the network request on the calling thread and blocks until the response is read
        // or fails.
        metadata = getMetadata(identifier);

        H264Extractor m = null;
        if (metadata != null) {
            m = new H264Extractor(metadata.optString("native_url"));
            m.extract(extractorCallback);
        }

        mediaExtractor = m;
    }

    @Override
    public synchronized void release() {
        // Cleared first so that codec and extractor callbacks arriving later report nothing.
        handler = null;
        // Ends the decoder's wait for input: it takes end of stream, and the decoder and encoder
        // stop and quit their threads.
        extractionComplete = true;
        if (mediaExtractor != null)
            mediaExtractor.release();
        // After this, get throws for any index, since the list is empty.
        frameSet.clear();
        System.gc();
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
    public JSONObject metadata() {
        // Not synchronized, since the field is final and assigned in the constructor.
        return metadata;
    }

    // Reports err unless released meanwhile.
    private void reportError(String err) {
        // Read once into a local so that a release between the check and the call cannot clear it.
        Callback h = handler;
        if (h != null)
            h.onError(err);
    }

    //Calls out to the moment service to get metadata about the specified moment
    private static JSONObject getMetadata(PanoMoment.Identifier identifier) {
        // Posts a form-encoded body with the API keys, moment ID and quality as the variation to
        // the URL taken from the panomoments.sdk.url system property or its default. It joins the
        // response lines and parses them as JSON, and returns null on any exception.
        JSONObject metadata = null;
        try {
            URL url = new URL(System.getProperty("panomoments.sdk.url", "https://sdk-host.example/sdk/moment"));
            HttpsURLConnection client = (HttpsURLConnection) url.openConnection();
            client.setRequestMethod("POST");
            client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The %4$d conversion needs quality to be an integer type.
            String urlParameters = String.format("public_api_key=%1$s&private_api_key=%2$s&moment_id=%3$s&variation=%4$d&sdk_client_type=native",
                    identifier.public_api_key,
                    identifier.private_api_key,
                    identifier.momentID,
                    identifier.quality);
            client.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(client.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            StringBuffer response = new StringBuffer();

            String line;
            // Line breaks are dropped while joining, which JSON parsing tolerates between tokens.
            while (( line = in.readLine()) != null)
                response.append(line);
            in.close();

            metadata = new JSONObject(response.toString());
        } catch (Exception e) {
            Log.e("PanoMoments", "Error: Failed to get metadata with error: " + e);
        }
        return metadata;
    }

    private synchronized Frame getPendingFrame() {
        // Throttles input. With decodeCount 10 and 4 stored frames the gap is 6, which is over 5,
        // so EMPTY is returned and the decoder waits. With decodeCount 9 the gap is 5 and the next
        // sample is handed out.
        if ((decodeCount - frameSet.size()) > 5)
            return Frame.EMPTY;
        // An empty queue also yields EMPTY, which the caller treats as try again.
        if (transcodeFrameQueue.size() == 0)
            return Frame.EMPTY;
        return transcodeFrameQueue.poll();
    }

    //Creates an encoder for the MIME type / dimensions supplied by encoderFormatTemplate
    private static MediaCodec createEncoder(MediaFormat encoderFormatTemplate, MediaCodec.Callback callback, Handler handler, boolean constantBitrate, boolean highBitrate) {
        MediaCodec encoder;
        int width = encoderFormatTemplate.getInteger(MediaFormat.KEY_WIDTH);
        int height = encoderFormatTemplate.getInteger(MediaFormat.KEY_HEIGHT);
        String mime = encoderFormatTemplate.getString(MediaFormat.KEY_MIME);

        //Prepare the encoder
        MediaFormat encoderFormat = MediaFormat.createVideoFormat(mime, width, height);
        encoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        encoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        encoderFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 0);

        //Calculate the bitrate
        float bitsPerPixel = width * height >= 8000000 ? 1.5f : 0.5f;
        int bitrate = (int)((float) width * height * encoderFormat.getInteger(MediaFormat.KEY_FRAME_RATE) / bitsPerPixel);

        //Enable / disable CBR
        if (constantBitrate) {
            // Without this the codec keeps its default bitrate mode.
            encoderFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            Log.v("PanoMoments", "Enabling CBR mode for encoder");
        } else {
            Log.v("PanoMoments", "Disabling CBR mode for encoder");
        }

        //Create encoder
        try {
            encoder = MediaCodec.createEncoderByType(mime);

            //Override bitrate?
            if (highBitrate) {
                Log.v("PanoMoments", "Overriding bitrate. Reported max supported bitrate: "+ encoder.getCodecInfo().getCapabilitiesForType(mime).getVideoCapabilities().getBitrateRange().getUpper()+ " original configured bitrate: "+bitrate);
                // Replaces the computed bitrate with the highest one the encoder reports it
                // supports for this MIME type.
                bitrate = encoder.getCodecInfo().getCapabilitiesForType(mime).getVideoCapabilities().getBitrateRange().getUpper();
            } else {
                Log.v("PanoMoments", "Reported max supported bitrate: "+ encoder.getCodecInfo().getCapabilitiesForType(mime).getVideoCapabilities().getBitrateRange().getUpper()+ " configured bitrate: "+bitrate);
            }

            encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        } catch (IOException e) {
            Log.e("PanoMoments", "Error: Failed to create encoder with error: " + e);
            return null;
        }

        //Configure encoder
        encoder.setCallback(callback, handler);
        try {
            // No output surface is given, and the encode flag makes this an encoder configuration.
            encoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (MediaCodec.CodecException e) {
            Log.e("PanoMoments", "Error: Encoder codec exception", e);
            return null;
        } catch (IllegalStateException e) {
            Log.e("PanoMoments", "Error: Encoder illegal state exception", e);
            return null;
        } catch (IllegalArgumentException e) {
            Log.e("PanoMoments", "Error: Encoder illegal argument exception", e);
            return null;
        }

        return encoder;
    }
}
