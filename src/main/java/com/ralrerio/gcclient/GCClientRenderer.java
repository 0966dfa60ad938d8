/*
 * Draws the remote stream through native gc_* calls on the GLSurfaceView thread, optionally
 * latching decoded frames into an external OES texture fed by a SurfaceTexture, then lets an
 * InputController draw its overlay on top. onSurfaceCreated sets up the native side and scene,
 * onSurfaceChanged propagates the size, and onDrawFrame runs per frame. setFrameListener may come
 * from another thread, so it only marks the listener pending and the next GL callback hands it the
 * scene. The listener, pending flag and scene are static, so all instances share them and each
 * constructor resets them.
 */
package com.ralrerio.gcclient;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GCClientRenderer implements GLSurfaceView.Renderer,
		SurfaceTexture.OnFrameAvailableListener{
	/**
	 * Set by setFrameListener and cleared once a GL callback has called render(scene) on the new
	 * listener; read and written under this object's lock.
	 */
	private static boolean listenerPending;
	private static InputController frameListener;
	private static DrawContext scene;
	private static native void gc_init(Surface surface, int sid, int single_thread);
	private static native void gc_render();
	private static native void gc_resize_screen(int w, int h);
	private static native int gc_get_next_decoded_frame();
	private static native boolean gc_stream_orientation_matches_screen_orientation();
	private int textureId = 0;
	private SurfaceTexture surfaceTexture = null;
	private GCClientBufferView bufferView = null;
	private boolean useSurfaceTexture = false;
	private boolean matchOrientation = true;
	private boolean clearDepthFirst = false;
	private int viewWidth = 0;
	private int viewHeight = 0;
	private boolean renderEnabled = true;

	public GCClientRenderer() {
		listenerPending = false;
		frameListener = null;
		scene = null;
	}

	public void setUseSurfaceTexture(boolean value) {
		useSurfaceTexture = value;
	}

	public void setBufferView(GCClientBufferView _bufferView) {
		bufferView = _bufferView;
	}

	public void setFrameListener(InputController listener) {
		synchronized(this) {
			frameListener = listener;
			listenerPending = true;
		}
	}

	public void setMatchOrientation(boolean enable) {
		matchOrientation = enable;
	}

	public void setRenderEnabled(boolean enable) {
		renderEnabled = enable;
	}

	public void setClearDepthFirst(boolean value) {
		clearDepthFirst = value;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (useSurfaceTexture) {
			// consume the pending decoded frames, but at most a limited number per draw
			int i = 0;
			// Each call returning 0 latches one frame; since i starts at 0 and breaks when ++i
			// reaches 11, at most 11 frames are consumed here, plus the unconditional update
			// below.
			while (gc_get_next_decoded_frame() == 0) {
				surfaceTexture.updateTexImage();
				if (++i > 10)
					break;
			}

			surfaceTexture.updateTexImage();
		}
		// When rendering is disabled the orientation check is skipped, so the clear below still
		// runs.
		if (renderEnabled && matchOrientation && !gc_stream_orientation_matches_screen_orientation()) {
			return; // do not draw the scene because it waits for the server to switch orientation
		}
		if (clearDepthFirst) {
			GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		}
		else {
			GLES20.glClearColor(0, 0, 0, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		}

		if (renderEnabled)
			gc_render();

		synchronized(this) {
			if (frameListener != null) {
				// First draw after a new listener: it gets the scene and the size saved by
				// onSurfaceChanged before its first overlay.
				if (listenerPending) {
					frameListener.render(scene);
					frameListener.onSizeChanged(viewWidth, viewHeight);
					listenerPending = false;
				}
				frameListener.drawOverlay(scene);
			}
		}
	}

	@Override
	synchronized public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		if (bufferView != null)
			bufferView.requestRender();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		viewWidth = width;
		viewHeight = height;
		gc_resize_screen(width, height );
		// Relies on onSurfaceCreated having created the scene first.
		scene.resize(width, height );
		synchronized(this) {
			if (frameListener != null) {
				if (listenerPending) {
					frameListener.render(scene);
					listenerPending = false;
				}
				frameListener.onSizeChanged(viewWidth, viewHeight);
			}
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (useSurfaceTexture) {
			int[] texture = new int[1];
			GLES20.glGenTextures(1, texture, 0);
			textureId = texture[0];
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
			// A recreated GL surface gets a new texture, so the old SurfaceTexture is released
			// before replacing it.
			if (surfaceTexture != null)
				surfaceTexture.release();
			surfaceTexture = new SurfaceTexture(textureId);
			surfaceTexture.setOnFrameAvailableListener(this);
			Surface surface = new Surface(surfaceTexture);
			gc_init(surface, textureId, 1); // 1 for the single_thread parameter
			Log.e("gcclient", "surfaceTexture:" + textureId);
			surface.release();
		}
		else {
			gc_init(null, 0, 0); // 0 for the single_thread parameter
		}
		if (scene == null)
			scene = new DrawContext();
		// The scene is kept across surface recreations but initialized again for each new surface.
		scene.initialize();
		synchronized(this) {
			if (frameListener != null) {
				frameListener.render(scene);
				// Clearing the flag here stops onDrawFrame from calling render again;
				// onSurfaceChanged then supplies the size.
				listenerPending = false;
			}
		}
	}
}
