/*
 * Common contract for a moment's frames, with Callback reporting the first frame, the full load or
 * an error.
 */
package com.alrevex.panomoments.core.framesets;

import android.media.MediaFormat;

import org.json.JSONObject;

public interface FrameSet {
    void release();

    Frame get(int index);

    int frameCount();

    JSONObject metadata();

    interface Callback {
        void onFrameSetReady(MediaFormat outfmt);

        void onFrameSetLoaded(MediaFormat outfmt);

        void onError(String err);
    }
}
