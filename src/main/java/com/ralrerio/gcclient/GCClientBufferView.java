/*
 * Hosts a translucent OpenGL ES 2 surface that a GCClientRenderer draws, and that renderer is
 * created in startRendering. The other methods forward settings to the renderer once it exists.
 */
package com.ralrerio.gcclient;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GCClientBufferView extends GLSurfaceView {
    public GCClientBufferView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Each view has its own renderer. The other calls do nothing until startRendering runs.
     */
    private GCClientRenderer renderer = null;

    /**
     * The context version and config chooser take effect only if set before setRenderer, which is
     * why they run at construction. The config asks for 8 bits per RGBA channel and no depth or
     * stencil buffer.
     */
    private void initView() {
        renderer = null;
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    public boolean setFrameListener(InputController listener) {
        if (renderer == null) {
            return false;
        }
        renderer.setFrameListener(listener);
        return true;
    }
 
    public void setMatchOrientation(boolean matchOrientation) {
        if (renderer != null) {
            renderer.setMatchOrientation(matchOrientation);
        }
    }

    public void redraw() {
        requestRender();
    }

    /**
     * Call this at most once, since GLSurfaceView allows setRenderer only once per view.
     * setRenderMode must follow setRenderer. With a surface texture the view redraws continuously;
     * otherwise it redraws only when redraw requests it.
     */
    public void startRendering(boolean doEnableRendering, boolean doUseSurfaceTexture) {
        renderer = new GCClientRenderer();
        renderer.setUseSurfaceTexture(doUseSurfaceTexture);
        renderer.setBufferView(this);
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        if (doUseSurfaceTexture) {
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
        redraw();
        renderer.setRenderEnabled(doEnableRendering);
    }

    public void setTransparentBackground(boolean transparent) {
        if (renderer != null) {
            renderer.setClearDepthFirst(transparent);
            setZOrderOnTop(transparent);
        }
    }
}
