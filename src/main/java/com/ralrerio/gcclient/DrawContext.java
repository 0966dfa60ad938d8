/*
 * Each sprite is drawn with one shared unit quad, which the vertex shader stretches into the
 * sprite's clip-space rectangle. The shader flips the texture's v, so the bitmap's first row lands
 * at the top of the quad. initialize must run on the GL thread before createTexture or drawSprite.
 * resize must be given the view size, since drawSprite converts pixels by width and height.
 * setAlpha holds one alpha that scales every later draw until it is changed.
 */
package com.ralrerio.gcclient;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the overlay's sprites over the stream with GLES20: one textured quad per sprite, placed in
 * view pixels, with a common alpha.
 */
class DrawContext {
	/**
	 * uRect holds left, bottom, width and height in clip space, and aPos runs over the unit
	 * square.
	 */
	private static final String VERTEX_SHADER =
			"attribute vec2 aPos;\n" +
			"uniform vec4 uRect;\n" +
			"varying vec2 vTex;\n" +
			"void main() {\n" +
			"  vTex = vec2(aPos.x, 1.0 - aPos.y);\n" +
			"  gl_Position = vec4(uRect.xy + aPos * uRect.zw, 0.0, 1.0);\n" +
			"}\n";
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"uniform sampler2D uTex;\n" +
			"uniform float uAlpha;\n" +
			"varying vec2 vTex;\n" +
			"void main() {\n" +
			"  vec4 c = texture2D(uTex, vTex);\n" +
			"  gl_FragColor = vec4(c.rgb, c.a * uAlpha);\n" +
			"}\n";

	private int program = 0;
	private int posAttrib, rectUniform, alphaUniform;
	private FloatBuffer quad;
	/**
	 * These start at 1, and resize clamps to at least 1, so the divisions in drawSprite never
	 * divide by zero.
	 */
	private int width = 1;
	private int height = 1;
	private float alpha = 1f;

	/** Builds the shader program and the unit quad; called for every new GL context. */
	void initialize() {
		// The four corners (0,0), (1,0), (0,1), (1,1) form a triangle strip, and
		// glVertexAttribPointer reads them from a direct, native-order buffer.
		quad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		quad.put(new float[] { 0, 0, 1, 0, 0, 1, 1, 1 }).position(0);
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		posAttrib = GLES20.glGetAttribLocation(program, "aPos");
		rectUniform = GLES20.glGetUniformLocation(program, "uRect");
		alphaUniform = GLES20.glGetUniformLocation(program, "uAlpha");
	}

	private static int compile(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	void resize(int w, int h) {
		width = Math.max(w, 1);
		height = Math.max(h, 1);
	}

	void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	int createTexture(int w, int h, ByteBuffer rgba) {
		int[] texture = new int[1];
		GLES20.glGenTextures(1, texture, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// The buffer must hold w*h*4 bytes of RGBA, which SpriteGroup fills from an ARGB_8888
		// bitmap.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
		return texture[0];
	}

	void drawSprite(SpriteGroup.Sprite sprite) {
		float w = sprite.width * sprite.scale;
		float h = sprite.height * sprite.scale;
		// Example: a 100x100 box with aspect 2 gives w/h = 1, which is not above 2, so h becomes
		// 100 / 2 = 50.
		if (sprite.keepAspect) {
			// fit the drawable's aspect into the box
			if (w / h > sprite.aspect) {
				w = h * sprite.aspect;
			} else {
				h = w / sprite.aspect;
			}
		}
		// view pixels (y down) to clip space (y up)
		float left = (sprite.centerX - w / 2) / width * 2 - 1;
		// Example: with width 1920, centerX 960 and w 200, left = 860/1920*2-1 ≈ -0.104. With
		// height 1080, centerY 540 and h 200, bottom = 1-640/1080*2 ≈ -0.185.
		float bottom = 1 - (sprite.centerY + h / 2) / height * 2;
		// Program, blending and texture are set on every call, so GL state changed between sprites
		// does not leak into this draw.
		GLES20.glUseProgram(program);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sprite.texture);
		// Size in clip units is twice the pixel fraction, since clip space spans 2 across.
		GLES20.glUniform4f(rectUniform, left, bottom, w / width * 2, h / height * 2);
		GLES20.glUniform1f(alphaUniform, alpha);
		GLES20.glVertexAttribPointer(posAttrib, 2, GLES20.GL_FLOAT, false, 0, quad);
		GLES20.glEnableVertexAttribArray(posAttrib);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
}
