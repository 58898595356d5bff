/*
 * Serves a moment's frames from a saved local copy when one exists, otherwise from a remote
 * download, and passes every call and callback through to that backing set. The source is chosen
 * once in the constructor. When a remote set finishes loading, its frames are written to disk so
 * that the next construction finds the local copy.
 */
package com.alrevex.panomoments.core.framesets;

import android.media.MediaFormat;

import com.alrevex.panomoments.core.PanoMoment;

import org.json.JSONObject;

public final class CachedFrameSet implements FrameSet {
    private final FrameSet backingFrameSet;
    private final Callback frameSetCallback = new Callback() {
        @Override
        public void onFrameSetReady(MediaFormat outfmt) {
            handler.onFrameSetReady(outfmt);
        }

        @Override
        public void onFrameSetLoaded(MediaFormat outfmt) {
            handler.onFrameSetLoaded(outfmt);
            // Only a remote set is saved, since a set read from disk is already stored. The save
            // runs on whichever thread delivers onFrameSetLoaded, after the caller's handler has
            // returned.
            if (backingFrameSet instanceof RemoteFrameSet)
                LocalFrameSet.save(identifier, outfmt, backingFrameSet);
        }

        @Override
        public void onError(String err) {
            handler.onError(err);
        }
    };
    private final Callback handler;
    private final PanoMoment.Identifier identifier;

    public CachedFrameSet(PanoMoment.Identifier identifier, Callback handler) {
        this.handler = handler;
        this.identifier = identifier;

        FrameSet fs = LocalFrameSet.load(identifier, frameSetCallback);
        if (fs == null)
            fs = new RemoteFrameSet(identifier, frameSetCallback);

        backingFrameSet = fs;
    }

    @Override
    public void release() {
        backingFrameSet.release();
    }

    @Override
    public Frame get(int index) {
        return backingFrameSet.get(index);
    }

    @Override
    public int frameCount() {
        return backingFrameSet.frameCount();
    }

    @Override
    public JSONObject metadata() {
        return backingFrameSet.metadata();
    }
}
