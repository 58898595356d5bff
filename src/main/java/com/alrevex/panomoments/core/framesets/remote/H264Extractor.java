/*
 * Downloads an H.264 Annex B byte stream over HTTP and splits it into NAL units while the data is
 * still arriving, reporting them to an ExtractorDelegate. extract starts two threads that share
 * downloadBuffer under the extractor's lock. One thread appends downloaded chunks and sets
 * dataSize at the end. The other repeatedly snapshots the buffer, scans for four-byte start codes
 * and reports each unit once the next start code bounds it. SPS and PPS units build a MediaFormat
 * for onExtractionFormatChange, slice units become Frames, and the last unit is sent only after
 * the download has finished; all delegate calls run on the extraction thread.
 */
package com.alrevex.panomoments.core.framesets.remote;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.alrevex.panomoments.core.framesets.Frame;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class H264Extractor {
  /**
   * One NAL unit: index is the offset of its start code in the download buffer, and type is the
   * low five bits of its header byte. size is filled in only once the following start code, or the
   * end of the data, is known.
   */
  private static final class NALU {
    final int index;
    final int type;

    int size;

    /**
     * Placeholder for the bytes before the first start code; type 0 matches no case in the
     * extraction switch, so those bytes are dropped.
     */
    NALU() {
      this.index = 0;
      this.type = 0;
    }

    NALU(int type_, int index_) {
      this.type = type_;
      this.index = index_;
    }
  };

  private static final class NakedByteArrayOutputStream extends ByteArrayOutputStream {
    /**
     * Get direct access to ByteArrayOutputStream's backing array instead of duplicating it
     *
     * FOR READ-ONLY PURPOSES!
     */
    @Override
    public byte[] toByteArray() {
      // The returned array can be longer than size(), so it must be paired with size() read under
      // the same lock. Growth replaces buf with a larger copy, so arrays handed out earlier keep
      // their bytes, and bytes below size() are never rewritten because the stream only appends.
      return buf;
    }
  };

  /**
   * Frames per second used to make timestamps from the frame count: with 1, frame n gets n *
   * 1,000,000 microseconds, so the fourth frame (n = 3) gets 3,000,000.
   */
  public static final int TIMESTAMP_FRAMERATE = 1;

  private final HttpURLConnection connection;
  private ExtractorDelegate delegate;
  /**
   * -1 while the download runs; set to the total byte count only after the last chunk is written,
   * which tells the extraction thread where the stream ends.
   */
  private volatile int dataSize = -1;
  // Set when the download ends without the whole stream: the extraction stops and reports an error.
  private volatile boolean downloadFailed;
  /**
   * Written by the download thread and read by the extraction thread, both inside
   * synchronized(H264Extractor.this); set to null once extraction completes.
   */
  private ByteArrayOutputStream downloadBuffer = new NakedByteArrayOutputStream();
  private final Runnable downloadHandler = new Runnable() {
    public void run() {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
      try  {
        // Null when the constructor could not open the URL
        if (connection == null)
          return;
        connection.setInstanceFollowRedirects(true);
        connection.connect();
        // Any reply other than 200 ends the download with dataSize still -1, so the finally block
        // marks it as failed.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          Log.e("PanoMoments", "PanoMoment Error: Failed to establish remote frame set connection");
          return;
        }

        BufferedInputStream input = new BufferedInputStream(connection.getInputStream());

        byte buff[] = new byte[1024];
        int n;
        // Chunks of up to 1024 bytes are appended under the lock, so the extraction thread never
        // reads the array and size() in the middle of a write.
        while ((n = input.read(buff)) != -1) {
          synchronized(H264Extractor.this)  {
            downloadBuffer.write(buff, 0, n);
          }
        }

        // Set only after every byte is in the buffer, so once the extraction thread sees a
        // non-negative value, a fresh snapshot holds the whole stream.
        dataSize = downloadBuffer.size();
        input.close();
        connection.disconnect();
      }
      catch (SocketException e)  {
        /* closed */
      }
      catch (IOException e)  {
        Log.e("PanoMoments", "PanoMoment Error: Frameset download encountered error", e);
        return;
      }
      finally {
        // Every path that did not reach the end of the stream, including the early returns above,
        // leaves dataSize at -1 and becomes a failure here.
        if (dataSize < 0)
          downloadFailed = true;
      }
    }
  };
  private final Runnable extractionHandler = new Runnable() {
    public void run() {
      // Four-byte Annex B start code; three-byte 00 00 01 start codes are not matched.
      final byte[] delimiter = new byte[]{0, 0, 0, 1};
      NALU nalu = new NALU();
      MediaFormat format = null;
      int fpos = 0, nextNALUType;
      int processed = 0;
      // Polls until the download fails or, for a finished stream, the scan has passed the last
      // possible start-code position; while dataSize is -1 it keeps taking snapshots even if no
      // new bytes arrived.
      while (!downloadFailed && (dataSize < 0 || fpos < dataSize - 4)) {
        byte[] data;
        int size;
        synchronized(H264Extractor.this)  {
          // The backing array and its valid length are read together under the lock; frames wrap
          // this array directly instead of copying it.
          data = downloadBuffer.toByteArray();
          size = downloadBuffer.size();
        }
        // fpos carries over between passes, so each pass scans only new bytes. Stopping at size -
        // 4 keeps data[fpos + 4], the header byte after the start code, in range.
        for (; fpos < size - 4; fpos++) {
          // memcmp4 returns true on a mismatch, so only positions holding a start code fall
          // through.
          if (memcmp4(data, fpos, delimiter, 0)) continue;

          nextNALUType = data[fpos + 4] & 0x1F;
          // The previous unit ends where this start code begins: a unit at index 100 followed by a
          // start code at 1,380 has size 1,280, including its own four-byte start code.
          nalu.size = fpos - nalu.index;

          switch (nalu.type) {
            case NALU_TYPE_NON_IDR:
            case NALU_TYPE_IDR:
              ByteBuffer frameBuffer = ByteBuffer.wrap(data, nalu.index, nalu.size);
              // Only IDR slices get BUFFER_FLAG_KEY_FRAME; the timestamp comes from the running
              // frame count, not from the stream.
              Frame frame = new Frame(frameBuffer,
                  (long)(processed * 1_000_000f / TIMESTAMP_FRAMERATE),
                  nalu.type == NALU_TYPE_IDR
                      ? MediaCodec.BUFFER_FLAG_KEY_FRAME
                      : 0
              );
              delegate.onExtractionSampleBuffer(frame);
              processed += 1;
              break;
            case NALU_TYPE_PPS:
              // Relies on an earlier SPS to have created format; the format is reported only here,
              // once it carries both csd-0 and csd-1.
              format.setByteBuffer("csd-1", ByteBuffer.wrap(data, nalu.index, nalu.size));
              delegate.onExtractionFormatChange(format);
              break;
            case NALU_TYPE_SPS:
              ByteBuffer content = ByteBuffer.wrap(data, nalu.index, nalu.size);

              ((Buffer) content).mark();
              SPSParser parser = SPSParser.parse(content);
              ((Buffer) content).reset();

              format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, parser.width(), parser.height());
              format.setByteBuffer("csd-0", content);
              break;
          }

          // The new unit starts at the start code itself, so every reported buffer begins with 00
          // 00 00 01.
          nalu = new NALU(nextNALUType, fpos);
        }
      }

      // Units already reported stay delivered; the unfinished tail is dropped.
      if (downloadFailed) {
        delegate.onExtractionError("download failed");
        return;
      }

      // The last unit has no following start code, so it runs to the end of the stream, wrapped
      // from the final array that holds all dataSize bytes.
      nalu.size = dataSize - nalu.index;
      if (nalu.type == NALU_TYPE_NON_IDR || nalu.type == NALU_TYPE_IDR) {
        ByteBuffer frameBuffer = ByteBuffer.wrap(downloadBuffer.toByteArray(), nalu.index, nalu.size);
        Frame frame = new Frame(frameBuffer,
            (long)(processed * 1_000_000f / TIMESTAMP_FRAMERATE),
            nalu.type == NALU_TYPE_IDR
                ? MediaCodec.BUFFER_FLAG_KEY_FRAME
                : 0
        );
        delegate.onExtractionSampleBuffer(frame);
      }

      // Drops the extractor's reference to the buffer; frames already delivered still point into
      // the arrays they wrap.
      downloadBuffer = null;
      System.gc();

      delegate.onExtractionComplete();
    }
  };

  /**
   * Compares four bytes and, like C memcmp, returns true when any of them differ.
   */
  private static final boolean memcmp4(byte[] b1, int s1, byte[] b2, int s2) {
    if (b1[s1] != b2[s2]) return true;
    if (b1[s1+1] != b2[s2+1]) return true;
    if (b1[s1+2] != b2[s2+2]) return true;
    if (b1[s1+3] != b2[s2+3]) return true;
    return false;
  }

  /**
   * NAL unit type values from the H.264 standard: non-IDR slice, IDR slice, sequence parameter set
   * and picture parameter set; the extraction skips every other type.
   */
  private static final int NALU_TYPE_NON_IDR = 1;
  private static final int NALU_TYPE_IDR = 5;
  private static final int NALU_TYPE_SPS = 7;
  private static final int NALU_TYPE_PPS = 8;

  /**
   * Only creates the connection object; no network traffic happens until extract. If opening
   * fails, connection is left null, which the download thread turns into a failed download.
   */
  public H264Extractor(final String url) {
    HttpURLConnection connection;
    try {
      connection = (HttpURLConnection)(new URL(url)).openConnection();
    } catch (IOException e) {
      Log.e("PanoMoments", "PanoMoment Error: Failed to open remote frame set connection", e);
      connection = null;
    }
    this.connection = connection;
  }

  /**
   * Starts the download and extraction threads together; the extraction thread polls until data
   * arrives, and every delegate call comes from it.
   */
  public void extract(ExtractorDelegate delegate)  {
    this.delegate = delegate;
    new Thread(downloadHandler).start();
    new Thread(extractionHandler).start();
  }

  /**
   * Disconnecting stops an ongoing download; if that ends the read with an exception, dataSize
   * stays -1 and the extraction thread reports onExtractionError.
   */
  public void release() {
    /* WARNING: releasing, cancels the current download */
    if (connection != null)  {
      connection.disconnect();
    }
  }
}
