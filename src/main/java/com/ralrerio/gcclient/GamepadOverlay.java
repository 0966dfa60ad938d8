/*
 * Builds a touch gamepad with eight face, shoulder and trigger buttons, two analog sticks and a
 * dpad, then places and draws them over the game view. The constructor wires listeners: each
 * button reports press and release to GCClientActivity.sendInput and to the style listener from
 * getListener(), while the sticks and dpad only notify that listener. layoutControls measures the
 * physical screen diagonal and picks either the phone or the tablet geometry. Both geometries use
 * the input mode to decide whether the dpad, the left stick or both are active. drawControls loads
 * sprites, and drawOverlay paints bases first and pressed states last.
 */
package com.ralrerio.gcclient;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * On-screen gamepad with eight buttons, two sticks and a dpad, laid out
 * differently for phones and large screens.
 */
public class GamepadOverlay extends InputController {
	
	public GamepadOverlay(GCClientActivity owner) {
		// Resets the inherited state before any field is set. Every button starts inactive and
		// only the dpad starts active; the layout methods later switch the dpad and the left stick
		// on or off by mode.
		super.reset();
		
		this.activity = owner;
		super.setMaxValue(0.6f);
		super.setListener(new ControlStyle(owner));
		
		buttons = new ButtonControl[8]; // 0 left, 1 down, 2 right, 3 up, 4 lb, 5 rb, 6 lt, 7 rt
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = new ButtonControl();
			buttons[i].setActive(false);
			final int index = i;
			// Button codes are 1-based: index 0 sends code 1 and index 7 sends code 8, with value
			// 1 on press and 0 on release.
			buttons[i].setOnReleaseListener(new ActionCallback() {
				@Override
				public void run(){
					GCClientActivity.sendInput(index + 1, 0);
					getListener().onButtonReleased();
				}
			});
			buttons[i].setOnPressListener(new ActionCallback() {
				@Override
				public void run(){
					GCClientActivity.sendInput(index + 1, 1);
					getListener().onButtonPressed();
				}
			});
		}
		
		sticks = new StickControl[2];
		
		// sticks[0] is always laid out on the right, left of the face buttons, and its active flag
		// is never switched on here. sticks[1] sits in the bottom-left corner and is enabled only
		// by stick modes.
		sticks[0] = new StickControl();
		sticks[0].setAxisCodes(2);
		sticks[0].setActive(false);
		sticks[0].setOnPressListener(
				new ActionCallback() {
					@Override
					public void run() {
						getListener().onStickPressed();
					}
				}
		);
		sticks[1] = new StickControl();
		sticks[1].setAxisCodes(1);
		sticks[1].setActive(false);
		sticks[1].setOnPressListener(
				new ActionCallback() {
					@Override
					public void run() {
						getListener().onStickPressed();
					}
				}
		);
		
		dpad = new DpadControl();
		dpad.setActive(true);
		dpad.setOnPressListener(
				new ActionCallback() {
					@Override
					public void run() {
						getListener().onDpadPressed();
					}
				}
		);
		dpad.setOnReleaseListener(
				new ActionCallback() {
					@Override
					public void run() {
						getListener().onDpadReleased();
					}
				}
		);
	}
	
	/**
	 * Converts pixels to inches per axis and compares the diagonal with 7 inches. Example:
	 * 1080x1920 at 440 dpi gives 2.45 by 4.36 inches, a diagonal of about 5.0, so the phone layout
	 * is used.
	 */
	public static boolean isLargeScreen(Context context) {
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		float x = metrics.widthPixels / metrics.xdpi;
		float y = metrics.heightPixels / metrics.ydpi;
		
		double diagonal = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
		return (diagonal >= 7);
	}
	
	@Override
	public void layoutControls(int width, int height, float xdpi, float ydpi)  {
		if (isLargeScreen(activity))
			layoutTablet(width, height, xdpi, ydpi);
		else
			layoutPhone(width, height, xdpi, ydpi);
	}
	
	protected void layoutPhone(int width, int height, float xdpi, float ydpi) {
		// Extra width reserved on the left, as a fraction of size, for a second control beside the
		// corner one. It is 0.5 normally and 0.8 when both the dpad and the stick are shown.
		float bigLeftSparePercent = 0.5f;
		
		if (getInputMode() == GamepadMode.GAMEPAD_STICK_DPAD || getInputMode() == GamepadMode.GAMEPAD_DPAD_STICK)
			bigLeftSparePercent = 0.8f;

		// size is the smaller of the usable width and the height, each capped at 2.8 inches.
		// Example: width 1920 at 400 dpi with spare 0.5 gives 1280 px, which is 3.2 inches and is
		// capped to 1120. Height 1080 at 400 dpi is 2.7 inches and stays 1080, so size is 1080,
		// buttonWidth is 540 and buttonHeight is 187.
		float size = Math.min(width / (1.f + bigLeftSparePercent) / xdpi > 2.8f ? 2.8f * xdpi : width / (1.f + bigLeftSparePercent),
										height / ydpi > 2.8f ? 2.8f * ydpi : height);
		int buttonWidth = (int) (size * 0.5f);
		int buttonHeight = (int) (size * 0.17333333f);
		int stickWidth = 0, dpadWidth = 0;
		int stickX = -1, stickY = -1, dpadX = -1, dpadY = -1;
				
		switch (getInputMode()) {
		case GAMEPAD_STICK_DPAD:
			// The extra 0.3*size column holds the dpad. It is centred one buttonWidth from the
			// left edge plus half its own width, beside the stick in the corner.
			dpadWidth = (int) ((bigLeftSparePercent - 0.5f) * size);
			
			stickX = buttonWidth / 2;
			dpadX = stickX + stickX + dpadWidth / 2;
			dpadY = height - dpadWidth / 2 - dpadWidth / 4;
			
			dpad.setActive(true);
			sticks[1].setActive(true);
			
			stickY = height - stickX;
			stickWidth = buttonWidth;
			break;
		case GAMEPAD_DPAD_STICK:
			stickWidth = (int) ((bigLeftSparePercent - 0.5f) * size);
			
			dpadX = buttonWidth / 2;
			dpadY = height - dpadX;
			
			dpad.setActive(true);
			sticks[1].setActive(true);
			
			stickY = height - stickWidth / 2;
			stickX = dpadX + dpadX + stickWidth / 2;
			dpadWidth = buttonWidth;
			break;
		case GAMEPAD_STICK:
			stickX = buttonWidth / 2;
			
			sticks[1].setActive(true);
			dpad.setActive(false);
			
			stickY = height - stickX;
			stickWidth = buttonWidth;
			break;
		// Covers every remaining mode: only the dpad is shown, in the corner slot. stickX, stickY
		// and stickWidth keep -1, -1 and 0, but sticks[1] is still laid out.
		default:
			dpadX = buttonWidth / 2;
			dpadY = height - dpadX;
			
			dpad.setActive(true);
			sticks[1].setActive(false);
			
			dpadWidth = buttonWidth;
			break;
		}

		// Positions are measured from the bottom-right corner. The four face buttons form a
		// diamond inside a buttonWidth square, shoulders sit a quarter buttonWidth above it, and
		// triggers sit a further half buttonWidth higher. Buttons 4 and 6 hug the left edge.
		int halfHeight = buttonHeight / 2;
		int topRowY = height - buttonWidth;
		int shoulderY = topRowY - buttonWidth / 4;
		int halfWidth = buttonWidth / 2;
		int xPos = width - halfWidth;
		int triggerY = shoulderY - halfWidth;
		int middleY = height - halfWidth;
		int rightX = width - halfHeight;
		int buttonSize = (int) (buttonHeight * 0.9f);
		
		dpad.layoutDpad(dpadX, dpadY, (int) (dpadWidth * 0.9f));
		
		// The radius is shrunk by 0.9 twice, truncating after each step. For example 540 becomes
		// 486 and then 437.
		sticks[0].layoutStick(
				width - buttonWidth * 3 / 2,
				middleY,
				(int) ((int) (buttonWidth * 0.9f) * 0.9f)
		);
		
		sticks[1].layoutStick(
				stickX, stickY,
				(int) ((int) (stickWidth * 0.9f) * 0.9f)
		);
		
		buttons[0].layoutButton(
				width - buttonWidth + halfHeight,
				middleY,
				buttonSize
		);
		
		buttons[1].layoutButton(
				xPos,
				height - halfHeight,
				buttonSize
		);
		
		buttons[2].layoutButton(
				rightX,
				middleY,
				buttonSize
		);
		
		buttons[3].layoutButton(
				xPos,
				topRowY + halfHeight,
				buttonSize
		);
		
		buttons[4].layoutButton(
				halfHeight,
				shoulderY,
				buttonSize
		);
		
		buttons[5].layoutButton(
				rightX,
				shoulderY,
				buttonSize
		);
		
		buttons[6].layoutButton(
				halfHeight,
				triggerY,
				buttonSize
		);
		
		buttons[7].layoutButton(
				rightX,
				triggerY,
				buttonSize
		);
	}
	
	protected void layoutTablet(int width, int height, float xdpi, float ydpi)  {
		// The right-side reserve is 0.4*size, which is the big stick width. It grows by 0.3*size
		// when a second left control is needed.
		float bigRightSparePercent = 0.4f;
		
		if (getInputMode() == GamepadMode.GAMEPAD_STICK_DPAD || getInputMode() == GamepadMode.GAMEPAD_DPAD_STICK)
			bigRightSparePercent = 0.4f + 0.3f;

		float size = Math.min(width / (1.f + bigRightSparePercent) / xdpi > 2.8f ? 2.8f * xdpi : width / (1.f + bigRightSparePercent),
										height / ydpi > 2.8f ? 2.8f * ydpi : height);
		// In tablet geometry, face buttons sit on a diamond of width baseWidth ending halfDistance
		// from the right and bottom edges. The rows bottomY, middleY and topY are spaced halfBase
		// apart. bigStickX lands 2.25*baseWidth from the right edge.
		float stickWidth = size * 0.4f;
		int buttonHeight = (int) ((int) (size * 0.17333333f) * 0.9f);
		
		float button_distance = buttonHeight * 1.5f;
		float halfDistance = button_distance / 2.f;
		
		float xPos = width - halfDistance;
		float baseWidth = (int) stickWidth;
		float halfBase = baseWidth / 2.f;
		float xMiddlePos = xPos - halfBase;
		float xWidthPos = xMiddlePos - halfBase;
		float bottomY = height - halfDistance;
		float middleY = bottomY - halfBase;
		float topY = middleY - halfBase;
		float baseSpacing = baseWidth * 1.5f;
		float bigStickX = width - 3.f * baseSpacing / 2.f;
		float dpadWidth = 0;
		float stickX = -1, stickY = -1, dpadX = -1, dpadY = -1;
				
		switch (getInputMode()) {
		case GAMEPAD_STICK_DPAD:
			dpadWidth = (bigRightSparePercent - 0.4f) * size;
			stickX = stickWidth * 1.2f / 2.f;
			
			dpad.setActive(true);
			sticks[1].setActive(true);
			
			stickY = middleY;
			dpadY = height - 1.2f * dpadWidth / 2.f - dpadWidth / 4.f;
			dpadX = stickX + 1.5f * dpadWidth;
			break;
		case GAMEPAD_DPAD_STICK:
			// Only this mode replaces stickWidth, narrowing it from 0.4*size to the 0.3*size
			// reserve. GAMEPAD_STICK_DPAD keeps 0.4*size for the stick and gives the dpad the
			// 0.3*size column.
			stickWidth = (int) ((bigRightSparePercent - 0.4f) * size);
			
			dpadX = baseSpacing / 2.f;
			dpadY = height - baseSpacing / 2.f;
			stickX = (baseWidth + stickWidth) * 1.4f / 2.f + dpadX;
			
			dpad.setActive(true);
			sticks[1].setActive(true);
			
			stickY = height - 1.5f * stickWidth / 2.f;
			dpadWidth = baseWidth;
			break;
		case GAMEPAD_STICK:
			sticks[1].setActive(true);
			dpad.setActive(false);
			
			// Hidden controls get -1 coordinates and zero width, yet are still passed to the
			// layout calls below.
			dpadX = -1;
			dpadY = -1;
			stickWidth = baseWidth;
			stickY = middleY;
			stickX = baseSpacing / 2.f;
			dpadWidth = 0;
			break;
		default:
			dpadX = baseSpacing / 2.f;
			
			dpad.setActive(true);
			sticks[1].setActive(false);
			
			stickX = -1;
			dpadY = height - baseSpacing / 2.f;
			stickWidth = 0;
			stickY = -1;
			dpadWidth = baseWidth;
			break;
		}

		int dpadSize = (int) (dpadWidth * 0.9f);
		int stickSize = (int) (stickWidth * 0.9f);
		int bigStickSize = (int) (baseWidth * 0.9f);
		
		float leftColumnX = halfDistance;
		// Shoulder buttons sit one button_distance above the top face button, and triggers one
		// more above that.
		float y_pos = topY - button_distance;
		float triggerY = y_pos - button_distance;
		
		dpad.layoutDpad((int) dpadX, (int) dpadY, dpadSize);
		
		sticks[0].layoutStick(
				(int) bigStickX,
				(int) middleY,
				(int) (bigStickSize * 0.9f)
		);
		
		sticks[1].layoutStick(
				(int) stickX, (int) stickY,
				(int) (stickSize * 0.9f)
		);
		
		buttons[0].layoutButton((int) xWidthPos, (int) middleY, buttonHeight);
		
		buttons[1].layoutButton((int) xMiddlePos, (int) bottomY, buttonHeight);
		
		buttons[2].layoutButton((int) xPos, (int) middleY, buttonHeight);
		
		buttons[3].layoutButton((int) xMiddlePos, (int) topY, buttonHeight);
		
		buttons[4].layoutButton((int) leftColumnX, (int) y_pos, buttonHeight);
		
		buttons[5].layoutButton((int) xPos, (int) y_pos, buttonHeight);
		
		buttons[6].layoutButton((int) leftColumnX, (int) triggerY, buttonHeight);
		
		buttons[7].layoutButton((int) xPos, (int) triggerY, buttonHeight);
	}
	
	/**
	 * Each row gives three sprites for the button with the same index. The last four rows share
	 * their second id, and every row shares the third.
	 */
	@Override
	public void drawControls(DrawContext c) {
		// drawable resource ids for each button
		int sprites[][] = {
				{ R.drawable.t_button_a, R.drawable.f_button_a, R.drawable.t_button_a2 },
				{ R.drawable.t_button_b, R.drawable.f_button_b, R.drawable.t_button_a2 },
				{ R.drawable.t_button_x, R.drawable.f_button_x, R.drawable.t_button_a2 },
				{ R.drawable.t_button_y, R.drawable.f_button_y, R.drawable.t_button_a2 },
				{ R.drawable.t_button_lt, R.drawable.f_button_tex, R.drawable.t_button_a2 },
				{ R.drawable.t_button_rt, R.drawable.f_button_tex, R.drawable.t_button_a2 },
				{ R.drawable.t_button_lb, R.drawable.f_button_tex, R.drawable.t_button_a2 },
				{ R.drawable.t_button_rb, R.drawable.f_button_tex, R.drawable.t_button_a2 }
		};
		
		View owner = getView();
		
		for (int i = 0; i < 8; i++)
			buttons[i].initSpritesWithSize(owner, c, sprites[i][0], sprites[i][1], sprites[i][2]);
		
		// Both sticks share the same three sprite ids.
		if (sticks != null) {
			sticks[0].initSprites(owner, c,
					R.drawable.t_stick_content,
					R.drawable.t_stick_bg,
					R.drawable.t_stick_knob
					);
			sticks[1].initSprites(owner, c,
					R.drawable.t_stick_content,
					R.drawable.t_stick_bg,
					R.drawable.t_stick_knob
					);
		}
		
		if (dpad != null)
			dpad.initSprites(owner, c,
					R.drawable.t_dpad_center,
					R.drawable.t_dpad_u,
					R.drawable.t_dpad_ur,
					R.drawable.t_dpad_r,
					R.drawable.t_dpad_dr,
					R.drawable.t_dpad_d,
					R.drawable.t_dpad_dl,
					R.drawable.t_dpad_l,
					R.drawable.t_dpad_ul
			);
	}
	
	@Override
	public void drawOverlay(DrawContext c) {
		// Nothing is drawn while the overlay is disabled or pending.
		if (!isEnabled() || isPending())
			return;
		
		c.setAlpha(currentValue());
		
		for (int i = 0; i < buttons.length; i++) {
			ButtonControl b = buttons[i];
			if (b != null)
				b.drawNormal(c);
		}
		
		for (int i = 0; i < sticks.length; i++) {
			StickControl s = sticks[i];
			if (s != null)
				s.drawBase(c);
		}
		
		if (dpad != null) {
			dpad.drawBase(c);
			dpad.drawDirection(c);
		}
		
		// Each entry of buttonPointers and stickPointers holds a control index, or -1 when unused.
		// Pressed images and knobs are drawn after all bases so they appear on top.
		for (int i = 0; i < buttonPointers.length; i++) {
			int b = buttonPointers[i];
			if (b > -1)
				buttons[b].drawActive(c);
		}
		
		for (int i = 0; i < stickPointers.length; i++) {
			int s = stickPointers[i];
			if (s > -1)
				sticks[s].drawKnob(c);
		}
	}
}
