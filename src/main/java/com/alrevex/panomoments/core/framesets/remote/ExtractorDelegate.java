/*
 * Callbacks through which H264Extractor gives a listener the stream's video format, each frame
 * sample, completion, or an error message.
 */
package com.alrevex.panomoments.core.framesets.remote;

import android.media.MediaFormat;

import com.alrevex.panomoments.core.framesets.Frame;

public interface ExtractorDelegate {
  void onExtractionFormatChange(MediaFormat format);
  void onExtractionSampleBuffer(Frame sample);
  void onExtractionComplete();
  void onExtractionError(String error);
}
