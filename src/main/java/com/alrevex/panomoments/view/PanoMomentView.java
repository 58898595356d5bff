package com.alrevex.panomoments.view;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.Surface;
import android.view.View;

import com.alrevex.panomoments.core.PanoMoment;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class PanoMomentView extends GLSurfaceView {
  private static class DragHandler implements OnDragListener {
    interface Delegate {
      void onDrag(float dx, float dy);
    }

    private float lastX;
    private float lastY;

    private final Delegate delegate;

    public DragHandler(final Delegate delegate) {
      this.delegate = delegate;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
      switch (event.getAction()) {
        case DragEvent.ACTION_DRAG_STARTED:
          lastX = event.getX();
          lastY = event.getY();
          break;

        case DragEvent.ACTION_DRAG_LOCATION:
          float deltaX = event.getX() - lastX;
          float deltaY = event.getY() - lastY;

          lastX = event.getX();
          lastY = event.getY();

          delegate.onDrag(deltaX / v.getWidth(), deltaY / v.getHeight());
          break;
      }

      return true;
    }
  }

  private final class PanoMomentRenderer
      implements
      Renderer,
      SurfaceTexture.OnFrameAvailableListener,
      PanoMoment.Callback,
      DragHandler.Delegate {

    private final PanoMoment.Identifier identifier;

    PanoMomentRenderer(final PanoMoment.Identifier identifier) {
      this.identifier = identifier;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
      final int[] texture = new int[1];
      glGenTextures(1, texture, 0);
      glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
      glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
      glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
      glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
      glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

      this.textureID = texture[0];
      this.surfaceTexture = new SurfaceTexture(textureID);
      this.surfaceTexture.setOnFrameAvailableListener(this);

      this.panoSurface = new Surface(surfaceTexture);
      this.panomoment = new PanoMoment(identifier, panoSurface, this);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 unused) {
      glClearColor(0, 0, 1.0f, 1.0f);
      glClear(GL_DEPTH_BUFFER_BIT | GL_COLOR_BUFFER_BIT);
    }

    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
      PanoMomentView.this.queueEvent(new Runnable() {
        @Override
        public void run() {
          surfaceTexture.updateTexImage();
        }
      });
    }

    @Override
    public void onLoaded() {
      Log.d("PanoMoments", "PanoMoment loaded with " + panomoment.frameCount() + " frames");
    }

    @Override
    public void onFrame(int index) {
    }

    @Override
    public void onReady(int readyFrames, int totalFrames) {
    }

    @Override
    public void onError(String msg) {
    }

    @Override
    public void onDrag(float dx, float dy) {
      renderIndex = (int)Math.max(0, Math.min(renderIndex + dx * panomoment.frameCount(), panomoment.frameCount()));
      panomoment.render(renderIndex);
    }

    private PanoMoment panomoment;
    private SurfaceTexture surfaceTexture;
    private Surface panoSurface;

    private int textureID;
    private int renderIndex;
  }


  public PanoMomentView(Context context, PanoMoment.Identifier identifier) {
    this(context, null, identifier);
  }

  public PanoMomentView(Context context, AttributeSet attrs, PanoMoment.Identifier identifier) {
    super(context, attrs);

    this.renderer = new PanoMomentRenderer(identifier);

    setEGLContextClientVersion(3);
    setRenderer(renderer);
    setOnDragListener(new DragHandler(renderer));
  }

  private final PanoMomentRenderer renderer;
}
