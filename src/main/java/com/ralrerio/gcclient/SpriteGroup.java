package com.ralrerio.gcclient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.nio.ByteBuffer;

/**
 * A control's sprites: one texture per drawable id, each with a position and size in view pixels.
 * Made on the GL thread, since it uploads the drawables' bitmaps as textures.
 */
class SpriteGroup {
	static class Sprite {
		final int drawableId;
		int texture = 0;
		float aspect = 1f;
		int centerX, centerY, width, height;
		float scale = 1f;
		boolean keepAspect = false;

		Sprite(int drawableId) {
			this.drawableId = drawableId;
		}
	}

	final Sprite[] items;
	private final DrawContext scene;

	SpriteGroup(View view, DrawContext scene, int... drawableIds) {
		this.scene = scene;
		items = new Sprite[drawableIds.length];
		for (int i = 0; i < drawableIds.length; i++) {
			items[i] = new Sprite(drawableIds[i]);
		}
		setView(view);
	}

	int count() {
		return items.length;
	}

	/**
	 * Loads the textures again from the view's resources, as after a new GL context.
	 */
	void setView(View view) {
		for (Sprite s : items) {
			Bitmap bitmap = BitmapFactory.decodeResource(view.getResources(), s.drawableId);
			if (bitmap == null) {
				continue;
			}
			if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
				bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
			}
			s.aspect = bitmap.getWidth() / (float) bitmap.getHeight();
			ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount());
			bitmap.copyPixelsToBuffer(pixels);
			pixels.position(0);
			s.texture = scene.createTexture(bitmap.getWidth(), bitmap.getHeight(), pixels);
			bitmap.recycle();
		}
	}

	/** A square sprite of the given size around (cx, cy); size 0 keeps the size. */
	void setPosition(int i, int cx, int cy, int size) {
		items[i].centerX = cx;
		items[i].centerY = cy;
		if (size > 0) {
			items[i].width = size;
			items[i].height = size;
		}
	}

	void setRect(int i, int cx, int cy, int w, int h) {
		items[i].centerX = cx;
		items[i].centerY = cy;
		items[i].width = w;
		items[i].height = h;
	}

	/** Scales the sprite; keepAspect fits the drawable's own aspect into the sprite's box. */
	void setScale(int i, float scale, boolean keepAspect) {
		items[i].scale = scale;
		items[i].keepAspect = keepAspect;
	}
}
