/*
 * Shows a PanoMoment in a GLSurfaceView and lets horizontal drags scrub through its frames. On the
 * GL thread, the renderer creates an external OES texture wrapped in a SurfaceTexture and Surface,
 * then hands that Surface to a new PanoMoment. Each time a frame arrives, updateTexImage is queued
 * back onto the GL thread, and onDrawFrame draws the texture over a quad covering the view.
 * DragHandler turns touch moves into view-relative deltas, which the renderer maps on the UI
 * thread to a frame index passed to PanoMoment.render.
 */
package com.alrevex.panomoments.view;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.alrevex.panomoments.core.PanoMoment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class PanoMomentView extends GLSurfaceView {
  /**
   * Reports finger movement between successive touch events as fractions of the view's width and
   * height, so a drag across the whole width gives a dx of 1.0.
   */
  private static class DragHandler implements OnTouchListener {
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
    public boolean onTouch(View v, MotionEvent event) {
      // ACTION_DOWN resets the reference point, so a new drag does not jump by the distance from
      // where the last one ended.
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          lastX = event.getX();
          lastY = event.getY();
          break;

        case MotionEvent.ACTION_MOVE:
          float deltaX = event.getX() - lastX;
          float deltaY = event.getY() - lastY;

          lastX = event.getX();
          lastY = event.getY();

          delegate.onDrag(deltaX / v.getWidth(), deltaY / v.getHeight());
          break;
      }

      // Consuming every event, ACTION_DOWN included, keeps the gesture's MOVE events coming to
      // this listener.
      return true;
    }
  }

  /**
   * One object serves as GL renderer, SurfaceTexture frame listener, PanoMoment callback and drag
   * delegate, so all of these roles share the texture, surface and moment fields below.
   */
  private final class PanoMomentRenderer
      implements
      Renderer,
      SurfaceTexture.OnFrameAvailableListener,
      PanoMoment.Callback,
      DragHandler.Delegate {

    // Draws the external texture over the whole view, its coordinates through the
    // SurfaceTexture's transform matrix.
    private static final String VERTEX_SHADER =
        "attribute vec2 position;\n" +
        "uniform mat4 texMatrix;\n" +
        "varying vec2 texCoord;\n" +
        "void main() {\n" +
        "  gl_Position = vec4(position, 0.0, 1.0);\n" +
        "  texCoord = (texMatrix * vec4((position + 1.0) * 0.5, 0.0, 1.0)).xy;\n" +
        "}\n";
    /**
     * Sampling a texture fed by a SurfaceTexture requires samplerExternalOES and the
     * GL_OES_EGL_image_external extension.
     */
    private static final String FRAGMENT_SHADER =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "uniform samplerExternalOES texture;\n" +
        "varying vec2 texCoord;\n" +
        "void main() {\n" +
        "  gl_FragColor = texture2D(texture, texCoord);\n" +
        "}\n";

    private final PanoMoment.Identifier identifier;

    PanoMomentRenderer(final PanoMoment.Identifier identifier) {
      this.identifier = identifier;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
      // Called again when the GL context was lost: the old moment and its Surface go first.
      if (panomoment != null) {
        panomoment.release();
        panoSurface.release();
        surfaceTexture.release();
      }
      final int[] texture = new int[1];
      glGenTextures(1, texture, 0);
      // SurfaceTexture content can only be bound as GL_TEXTURE_EXTERNAL_OES, not GL_TEXTURE_2D.
      glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
      glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
      glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
      glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
      glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

      this.textureID = texture[0];

      program = glCreateProgram();
      glAttachShader(program, loadShader(GL_VERTEX_SHADER, VERTEX_SHADER));
      glAttachShader(program, loadShader(GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
      glLinkProgram(program);
      // Locations are looked up once here and reused by every onDrawFrame.
      positionLocation = glGetAttribLocation(program, "position");
      texMatrixLocation = glGetUniformLocation(program, "texMatrix");
      // 8 floats (4 vertices of x, y) at 4 bytes each; glVertexAttribPointer reads client memory
      // from a direct, native-order buffer.
      quad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
      // The corner order bottom-left, bottom-right, top-left, top-right forms two triangles as a
      // GL_TRIANGLE_STRIP covering all of clip space; position(0) rewinds the buffer for drawing.
      quad.put(new float[] {-1, -1, 1, -1, -1, 1, 1, 1}).position(0);

      // Created on the GL thread with the context current, because the SurfaceTexture attaches to
      // textureID in that context.
      this.surfaceTexture = new SurfaceTexture(textureID);
      this.surfaceTexture.setOnFrameAvailableListener(this);

      this.panoSurface = new Surface(surfaceTexture);
      // The moment is created last, once the Surface it is given and the frame listener are in
      // place.
      this.panomoment = new PanoMoment(identifier, panoSurface, this);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 unused) {
      glClearColor(0, 0, 1.0f, 1.0f);
      glClear(GL_DEPTH_BUFFER_BIT | GL_COLOR_BUFFER_BIT);

      // The matrix belongs to the image last latched by updateTexImage and maps the quad's 0..1
      // coordinates onto it.
      surfaceTexture.getTransformMatrix(texMatrix);
      glUseProgram(program);
      glActiveTexture(GL_TEXTURE0);
      glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureID);
      glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
      glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 0, quad);
      glEnableVertexAttribArray(positionLocation);
      glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }

    private int loadShader(int type, String source) {
      final int shader = glCreateShader(type);
      glShaderSource(shader, source);
      glCompileShader(shader);
      return shader;
    }

    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
      // onFrameAvailable can arrive on any thread, but updateTexImage must run on the thread whose
      // GL context owns the texture, so it is queued onto the GL thread.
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
      // Nothing to move before the GL thread has made the moment.
      if (panomoment == null)
        return;
      // dx times the frame count moves the index, clamped to 0..frameCount-1. With 120 frames, a
      // 90 px drag in a 1080 px wide view adds 10. With 0 frames, min gives -1 and max gives 0.
      renderIndex = Math.max(0, Math.min(renderIndex + dx * panomoment.frameCount(), panomoment.frameCount() - 1));
      // The cast truncates, so render gets the whole frame at or below the fractional position.
      panomoment.render((int)renderIndex);
    }

    // Made on the GL thread, dragged on the UI thread.
    private volatile PanoMoment panomoment;
    private SurfaceTexture surfaceTexture;
    private Surface panoSurface;

    private int textureID;
    // Kept fractional, so that drags smaller than a frame add up.
    private float renderIndex;

    private int program;
    private int positionLocation;
    private int texMatrixLocation;
    private FloatBuffer quad;
    private final float[] texMatrix = new float[16];
  }


  public PanoMomentView(Context context, PanoMoment.Identifier identifier) {
    this(context, null, identifier);
  }

  public PanoMomentView(Context context, AttributeSet attrs, PanoMoment.Identifier identifier) {
    super(context, attrs);

    this.renderer = new PanoMomentRenderer(identifier);

    // GLSurfaceView needs the client version set before setRenderer, which starts the GL thread.
    setEGLContextClientVersion(3);
    setRenderer(renderer);
    // The renderer itself is the drag delegate, so drags reach onDrag on the UI thread.
    setOnTouchListener(new DragHandler(renderer));
  }

  private final PanoMomentRenderer renderer;
}
