package com.alrevex.panomoments.core.framesets;

import com.alrevex.panomoments.core.PanoMoment;

import org.json.JSONObject;

final class LocalFrameSet implements FrameSet {
    private LocalFrameSet(PanoMoment.Identifier identifier, Callback handler) {

    }

    /**
     * A null result makes CachedFrameSet fall back to fetching a RemoteFrameSet.
     */
    public static LocalFrameSet load(PanoMoment.Identifier identifier, Callback handler) {
        return null;
    }

    public static void save(FrameSet fs) {

    }

    @Override
    public void release() {

    }

    @Override
    public Frame get(int index) {
        return null;
    }

    @Override
    public int frameCount() {
        return 0;
    }

    @Override
    public JSONObject metadata() {
        return null;
    }
}
