package com.ralrerio.gcclient;

import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * InputController draws and receives input from an onscreen controller.
 */
public abstract class InputController
{
	/**
	 *	Callback fired when a control is pressed or released.
	 */
	
	public interface ActionCallback
	{
		abstract public void run();
	}
	
	/**
	 * How the gamepad's directional controls are laid out.
	 */
	public enum GamepadMode
	{
		/**
		 * GAMEPAD_STICK_DPAD and GAMEPAD_DPAD_STICK widen the layout by 0.3 grid units in
		 * computeLayout; the other two modes use the base width.
		 */
		GAMEPAD_DPAD,
		GAMEPAD_STICK,
		GAMEPAD_STICK_DPAD,
		GAMEPAD_DPAD_STICK
	}
	
	/**
	 * Computed sizes for laying out the controls.
	 * 
	 */
	protected class ControlLayout
	{
		/**
		 * 		BASIC LAYOUT SIZING VALUES
		 * 
		 */
		
		// Maximum ratio of inches to grid units.
		public final float maxRatio = 2.8f;
		
		// Minimum ratio of screen width to grid units.
		public final float baseRatio = 0.5f;
		
		// Button size as ratio of grid unit size.
		public final float buttonRatio = 0.17333333f;
		
		// Button scaling ratio.
		public float scale = 0.9f;
		
		// Minimum screen width in grid units.
		public float baseOffset = 0f;
		
		// Minimum screen width in grid units, with or without sticks.
		public float offset = 0f;
		
		// Size of one grid unit in pixels.
		public float unit = 0f;
		
		/**
		 * 		ACTUAL LAYOUT SIZES
		 */
		public int buttonSize = 0;
		public int scaledButtonSize = 0;
		public int stickSize = 0;
		public int scaledStickSize = 0;
	}
	
	/**
	 * A sprite set for a control button.
	 */
	public class ButtonControl extends ControlBase
	{
		// The button's on-release listener.
		private InputController.ActionCallback releaseListener;
		
		// The button's on-press listener.
		private InputController.ActionCallback pressListener;
		
		// The button's bounding box, in screen pixels.
        protected int bounds[] = new int[4];
				
		/**
		 * Buttons start active; releaseAll and setKeyBinding switch them off and on when a config
		 * loads.
		 */
		public ButtonControl()
		{
			setActive(true);
		}

		/**
		 * drawActive	Draws this button's overlay sprites.
		 */
		public void drawActive(DrawContext context)
		{			
			// Draws every sprite after the base one, so with two or more sprites the toggled
			// sprite at index 1 is drawn here regardless of the toggle state.
			if ( sprites != null && isActive() )
			{	
				for ( int i = 1; sprites.count() > i; i++ )
				{
					context.drawSprite(
						sprites.items[i]
					);
				}
			}

		}

		/**
		 * drawNormal	Draws this button's base sprite, and its toggled sprite if toggled.
		 */
		public boolean drawNormal(DrawContext context)
		{			
			// Returns true only when the base sprite was drawn, that is, sprites exist and the
			// button is active.
			boolean o = false;
			
			if ( sprites != null && isActive() )
			{
				context.drawSprite(
					sprites.items[0]
				);
							
				o = true;
				
				if ( isToggled() && sprites.count() > 1 )
				{
					context.drawSprite(
						sprites.items[1]
					);
				}
			}
			
			return o;
		}
		
		/**
		 * contains 	Does this button's bounding box contain the coordinates?
		 * 
		 * @param x		The touched x pixel
		 * @param y		The touched y pixel
		 */
		public boolean contains(int x, int y)
		{
			boolean o = false;
			
			if ( isActive() )
			{
				// bounds holds top, bottom, left, right, and edges count as inside. A box with
				// hSize 22 around x=100 accepts 78 through 122.
				o =
					( x >= bounds[2] && x <= bounds[3] ) &&
					( y >= bounds[0] && y <= bounds[1] );
			}
			
			return o;
		}
		
		/**
		 * layoutButton	Lay out this button's controls.
		 * 
		 * @param cX centerX
		 * @param cY centerY
		 */
		public void layoutButton( int cX, int cY, int size )
		{
			// Precondition: initSprites must have run, since sprites is used here without a null
			// check.
			int hSize = 0;
			
			setSize(size);
			
			if ( size > 0 )
			{
				// Integer halving drops odd pixels: size 45 gives hSize 22 and a 44-pixel span
				// between the edges.
				hSize = size / 2;
			}
			
			setCenter(cX, cY);
			bounds[0] = cY - hSize;
			bounds[1] = cY + hSize;
			bounds[2] = cX - hSize;
			bounds[3] = cX + hSize;
			
			if ( sprites.count() >= 1 )
			{
				sprites.setPosition(0, cX, cY, size);
				sprites.setScale(0, 0.9f, true);
			}
			if ( sprites.count() >= 2 )
			{
				sprites.setPosition(1, cX, cY, size);
				sprites.setScale(1, 0.9f, true);
			}
			if ( sprites.count() >= 3 )
			{
				// The third sprite is drawn 35% larger, rounded to nearest: size 100 gives 135.
				sprites.setPosition(2, cX, cY,
					(int) ( size * 1.350f + 0.50f )
				);
				sprites.setScale(2, 1.0f, true);
			}

		}

		/**
		 * layoutButtonRect	Lay out this button's controls with a rectangular bounding box.
		 * 
		 * @param cX centerX
		 * @param cY centerY
		 */
		public void layoutButtonRect( int cX, int cY, int sizeX, int sizeY )
		{
			// Size is fixed at 1 here; hit-testing uses only bounds, which take the full sizeX and
			// sizeY.
			setSize(1);
			
			setCenter(cX, cY);
			// Odd sizes lose a pixel per axis through integer division, as in layoutButton.
			bounds[0] = cY - sizeY / 2;
			bounds[1] = cY + sizeY / 2;
			bounds[2] = cX - sizeX / 2;
			bounds[3] = cX + sizeX / 2;
			
			if ( sprites.count() >= 1 )
			{
				sprites.setRect(0, cX, cY, sizeX, sizeY);
				sprites.setScale(0, 0.9f, true);
			}
			if ( sprites.count() >= 2 )
			{
				sprites.setRect(1, cX, cY, sizeX, sizeY);
				sprites.setScale(1, 0.9f, true);
			}
			if ( sprites.count() >= 3 )
			{
				sprites.setRect(2, cX, cY, sizeX, sizeY);
				sprites.setScale(2, 1.0f, true);
			}

		}

		/**
		 * initSprites	Creates a SpriteGroup or updates its view.
		 * 
		 * @param context	The view containing the scene.
		 * @param scene		The scene to be initialized
		 */
		public void initSprites(View context, DrawContext scene, int baseId, int toggledId)
		{
			// An existing SpriteGroup is kept and only rebound to the new view, so the ids matter
			// only on the first call.
			if ( sprites == null )
			{
				sprites = new SpriteGroup(context, scene, baseId, toggledId);
			}
			else
			{
				sprites.setView(context);
			}			
		}
		
		/**
		 * Passes largeId to the SpriteGroup as well; the ids matter only on the first call.
		 */
		public void initSpritesWithSize(View context, DrawContext scene, int baseId, int toggledId, int largeId)
		{
			if ( sprites == null )
			{
				sprites = new SpriteGroup(context, scene, baseId, toggledId, largeId);
			}
			else
			{
				sprites.setView(context);
			}			
		}
		
		/**
		 * press	Fire the on-press listener.
		 */
		public void press()
		{
			if ( pressListener != null )
			{
				pressListener.run();
			}
		}
		
		/**
		 * release	Fire the on-release listener.
		 */
		public void release()
		{
			if ( releaseListener != null )
			{
				releaseListener.run();
			}
		}
		
		/**
		 * setOnPressListener
		 * @param listener	The callback to execute on press.
		 */
		public void setOnPressListener(InputController.ActionCallback listener)
		{
			pressListener = listener;
		}
		
		/**
		 * setOnReleaseListener
		 * @param listener	The callback to execute on release.
		 */
		public void setOnReleaseListener(InputController.ActionCallback listener)
		{
			releaseListener = listener;
		}
	}

	
	/**
	 * A structure of 9 buttons for each combination of the eight directions and no direction.
	 */
	protected class DpadControl extends ControlBase
	{
		// The listener for the D-Pad release event.
		private InputController.ActionCallback releaseListener;
		
		// The listener for the D-Pad press event.
		private InputController.ActionCallback pressListener;
		
		// Larger radius circle, in pixels^2
		private int 	maxDistanceSquared 	= 0;
		
		// Smaller dead-zone circle, in pixels^2
		private int  	deadZoneSquared;
		
		// The direction last sent, or -1 for none.
		private int 	currentDirection;
		
		/**
		 * currentDirection starts at -1, so an initial setDirection(-1) sends nothing.
		 */
		public DpadControl()
		{
			setActive(true);
			deadZoneSquared = 0;
			currentDirection = -1;
		}

		/**
		 * drawBase		Draw the d-pad's base sprite.
		 */
		public void drawBase(DrawContext context)
		{		
			if ( isActive() )
			{		
				if ( sprites != null )
				{
					context.drawSprite(
							sprites.items[0]
						);
				}
			}
		}
		
		/**
		 * Draw the active direction button on this structure.
		 */
		public void drawDirection(DrawContext context)
		{		
			if ( isActive() )
			{		
				if ( sprites != null && currentDirection >= 0 )
				{
					// Directions are multiples of 4500, so this maps 0..31500 onto sprite slots
					// 1..8; for example, 9000 (right) picks slot 3. The group therefore needs at
					// least nine sprites.
					int i = 1 + (
							currentDirection / 4500
						);
					
					
					context.drawSprite(
						sprites.items[i]
					);
				}
			}

		}

		/**
		 * directionAt 		Gets the direction number for the given (x, y) coordinates, or -2 if out of bounds.
		 * 
		 * @param x			The touched x pixel
		 * @param y			The touched y pixel
		 */
		public int directionAt(int x, int y)
		{
			// Returns -2 outside the outer circle and -1 inside the dead zone. Otherwise it
			// returns the nearest of eight directions in hundredths of a degree, clockwise from
			// up. Callers treat anything above -2 as a touch on the pad.
			int o = -2;
			int dX, dY, distSquared, dwDirection;
			
			if ( isActive() )
			{
				dX = x - getCenterX();
				dY = y - getCenterY();
				
				distSquared = dX * dX + dY * dY;
				
				if ( distSquared > maxDistanceSquared )
				{
					o = -2;
				}
				else if ( distSquared < deadZoneSquared )
				{
					o = -1;
				}
				else
				{
					// Offsetting the circle so up is 0 degrees, et cetera.
					dwDirection = (int)(
							(
								(
									Math.floor(
										(
											(Math.atan2(dY, dX) * 180.0d / Math.PI)
											/
											45.0d
										) 
										+ 0.50d
									)
								)
								* 45.0d
							)
							+ 90.0d
						);

					// Screen y grows downward, so a touch straight above gives atan2 = -90
					// degrees, which rounds to sector -2 and becomes -2*45 + 90 = 0. Straight
					// right gives 90, straight down 180, and straight left 270 (from either +180
					// or -180). Before wrapping, results span -90 to 270.
					if ( dwDirection < 0 )
					{
						dwDirection += 360;
					}
					else if ( dwDirection >= 360 )
					{
						dwDirection -= 360;
					}
					
					o = 100 * dwDirection;
					
				}
			}
			
			return o;		
		}
		
		/**
		 * initSprites 	Initializes this set of sprites
		 * 
		 * @param context	The view containing the scene.
		 * @param scene		The scene to be initialized
		 * @param drawableIds	The drawable ids of the sprites
		 */
		public void initSprites(View context, DrawContext scene, int ... drawableIds)
		{		
			if ( sprites == null )
			{
				sprites = new SpriteGroup(context, scene, drawableIds);
			}
			else
			{
				sprites.setView(context);
			}
			
			// Re-applies an earlier layout to fresh sprites. A control never laid out (center or
			// size zero) is skipped.
			if ( getCenterX() > 0 && getCenterY() > 0 && getSize() > 0 )
			{
				layoutDpad(getCenterX(), getCenterY(), getSize());
			}
		}
		
		/**
		 * layoutDpad	Position this control's sprites on the screen.
		 */
		public void layoutDpad(int cX, int cY, int size)
		{
			setSize(size);
			
			if ( size > 0 )
			{
				// The outer radius is half the size: size 200 gives 100 px, stored squared as
				// 10000. When size is 0 or less, the previous radius is kept.
				maxDistanceSquared = ( size / 2 );
				maxDistanceSquared *= maxDistanceSquared;
			}
			
			setCenter(cX, cY);
			
			if ( sprites != null )
			{	
				sprites.setPosition(0, cX, cY, size);
				sprites.setScale(0, 0.8f, true);
				
				for ( int i = 1; i < sprites.count(); i++ )
				{
					sprites.setPosition(i, cX, cY,
							(int)(size + 0.50f)
						);
					sprites.setScale(i, 0.85f, true);
				}				
			
			}

			// The dead zone is one eighth of the squared outer radius, about 0.35 of the radius:
			// 10000 gives 1250, roughly 35 px.
			deadZoneSquared = maxDistanceSquared / 8;
		}
		
		/**
		 * press	Fire the on-press listener.
		 */
		public void press()
		{
			if ( pressListener != null )
			{
				pressListener.run();
			}
		}
		
		/**
		 * release	Fire the on-release listener.
		 */
		public void release()
		{
			if ( releaseListener != null )
			{
				releaseListener.run();
			}
		}
		
		/**
		 * setDirection		Send a d-pad direction to the server.
		 * 
		 * @param newDirection		The new direction
		 */
		public void setDirection(int newDirection)
		{
			// Only changes are sent, under input code 10000. A value of -1 means no direction and
			// is what lifting or dragging off the pad sends.
			if ( newDirection != currentDirection )
			{
				GCClientActivity.sendInput(10000, newDirection);
				currentDirection = newDirection;
			}
		}
		
		/**
		 * setOnPressListener
		 * @param listener	The callback to execute on press.
		 */
		public void setOnPressListener(InputController.ActionCallback listener)
		{
			pressListener = listener;
		}
		
		/**
		 * setOnReleaseListener
		 * @param listener	The callback to execute on release.
		 */
		public void setOnReleaseListener(InputController.ActionCallback listener)
		{
			releaseListener = listener;
		}
	}

	/**
	 * An on-screen analog stick.
	 */
	protected class StickControl extends ControlBase
	{
		// The listener for the release event.
		private InputController.ActionCallback releaseListener;
		
		// The listener for the press event.
		private InputController.ActionCallback pressListener;
		
		protected int ringRadius = 0;
		protected int outerRadius = 0;
		
		// The last axis values sent.
		protected int lastAxisX = 0;
		protected int lastAxisY = 0;
		
		// The input codes sent for the X and Y axes.
		protected int axisXCode = 0x80;
		protected int axisYCode = 0x81;
		
		// The earliest time we can send the next motion.
		protected long nextSendTime;
		
		// The knob's maximum offset from center, in pixels
		protected int maxOffset;
		
		// The touch-circle radius, squared in pixels
		protected int radiusSquared;
		
		public StickControl()
		{
			setActive(true);
			setToggleable(false);
			
			nextSendTime = 0;
			maxOffset = 0;
			radiusSquared = 0;
		}

		/**
		 * drawBase		Draws the stick's base sprites.
		 */
		public void drawBase(DrawContext context)
		{			
			if ( !isActive() )
			{
				return;
			}
			
			if ( sprites != null )
			{
				context.drawSprite(
					sprites.items[1]
				);
				context.drawSprite(
					sprites.items[0]
				);
				
			}
		}

		/**
		 * drawKnob		Draws the stick's knob sprite.
		 */
		public void drawKnob(DrawContext context)
		{		
			if ( !isActive() )
			{
				return;
			}
			
			if ( sprites != null )
			{	
				context.drawSprite(
						sprites.items[2]
				);
			}
		}

		/**
		 * contains 	Does this object's circle contain the coordinates?
		 * 
		 * @param x		The touched x pixel
		 * @param y		The touched y pixel
		 */
		public boolean contains(int x, int y)
		{
			boolean o = false;
			int dX, dY;
	
			if ( isActive() )
			{
				dX = x - getCenterX();
				dY = y - getCenterY();
				
				o = ( dX * dX + dY * dY
					<=
					radiusSquared
				);
			}
			
			return o;
		}
		
		/**
		 * initSprites 	Initializes this set of sprites
		 * 
		 * @param context	The view containing the scene.
		 * @param scene		The scene to be initialized
		 * @param contentId	The drawable id of the stick's content
		 * @param backgroundId	The drawable id of the stick's background
		 * @param knobId	The drawable id of the knob, used when greater than zero
		 */
		public void initSprites(View context, DrawContext scene, int contentId, int backgroundId, int knobId)
		{		
			// Zero or negative ids leave sprites untouched, possibly still null.
			if ( contentId < 1 || backgroundId < 1 )
			{
				return;
			}
			
			if ( sprites == null )
			{
				if ( knobId > 0 )
				{
					sprites = new SpriteGroup(context, scene, contentId, backgroundId, knobId);
				}
				else
				{
					sprites = new SpriteGroup(context, scene, contentId, backgroundId);
				}
			}
			else
			{
				sprites.setView(context);
			}
		}
		
		/**
		 * layoutStick	Lay out this stick's controls.
		 * 
		 * @param cX centerX
		 * @param cY centerY
		 */
		public void layoutStick(int cX, int cY, int size)
		{
			setSize(size);
			
			if ( size > 0 )
			{	
				// The touch circle and the knob's travel share one radius, half the size. A size
				// of 0 or less keeps the previous values.
				maxOffset = size / 2;
				radiusSquared = maxOffset * maxOffset;
			}
			
			setCenter(cX, cY);
			
			if ( sprites != null )
			{	
				// Example: size 100 gives ringRadius 70 for sprite 0 and outerRadius (int)73.5 =
				// 73 for sprite 2.
				ringRadius = (int)(size*0.70f);
				
				sprites.setPosition(0, cX, cY, ringRadius);
				sprites.setScale(0, 0.8f, true);
				
				sprites.setPosition(1, cX, cY, size);
				sprites.setScale(1, 0.5f, true);
				
				outerRadius = (int)(ringRadius*1.05f);
				
				sprites.setPosition(2, cX, cY, outerRadius);
				sprites.setScale(2, 1.0f, true);
			}
		}
		
		/**
		 * moveKnob		Move the stick's knob.
		 */
		public void moveKnob(int iStickNumber, int eventX, int eventY)
		{
			// Sends are throttled to one per 20 ms. A move arriving sooner is dropped whole, knob
			// sprite included, and nothing replays it. Past this point sprites must be non-null.
			if ( nextSendTime > SystemClock.uptimeMillis() )
			{
				return;
			}
			
			int dX, dY, oX, oY;
			double dAngle;
			
			dX = eventX - getCenterX();
			dY = eventY - getCenterY();
						
			if ( dX * dX + dY * dY > radiusSquared )
			{
				// Outside the circle the knob is pinned to the rim. Axis-aligned touches are
				// handled without trigonometry.
				if ( dX == 0 )
				{
					oX = 0;
					oY = ( dY > 0 ? maxOffset : -maxOffset );
				}
				else if (dY == 0 )
				{
					oX = ( dX > 0 ? maxOffset : -maxOffset );
					oY = 0;
				}
				else
				{
					// Scale the vector to the edge of the circle.
					dAngle = Math.atan2(dY, dX);
					
					// Casting truncates toward zero, so the pinned offset can fall a pixel short
					// of maxOffset.
					oX = (int)(
							maxOffset * Math.cos(dAngle)
						);
					oY = (int)(
							maxOffset * Math.sin(dAngle)
						);
				}
			}
			else
			{
				oX = dX;
				oY = dY;
			}

			// Both knob sprites move together.
			sprites.setPosition(0, getCenterX() + oX, getCenterY() + oY, 0);
			sprites.setPosition(2, getCenterX() + oX, getCenterY() + oY, 0);

			// Scale the offset so 70% of "maxOffset" gives the full axis value,
			// and clamp the result to -65535..65535.
			dX = Math.max(
					Math.min(
						oX * (int)( 65535.0f / (int)(maxOffset * 0.70f) ),
						65535
					),
					-65535
				);
			// Example: maxOffset 100 gives a factor of 65535 / 70, truncated to 936. An offset of
			// 50 sends 46800, 70 sends 65520, and 71 or more hits the 65535 cap. Positive Y means
			// downward on screen.
			oX = dX;
			
			dY = Math.max(
					Math.min(
						oY * (int)( 65535.0f / (int)(maxOffset * 0.70f) ),
						65535
					),
					-65535
				);
			oY = dY;
			
			// Each axis is sent only when its value changes; either send restarts the 20 ms
			// window.
			if ( oX != lastAxisX )
			{
				GCClientActivity.sendInput(axisXCode, oX);
				lastAxisX = oX;
				nextSendTime = SystemClock.uptimeMillis() + 20;
			}
			
			if ( oY != lastAxisY )
			{
				GCClientActivity.sendInput(axisYCode, oY);
				lastAxisY = oY;
				nextSendTime = SystemClock.uptimeMillis() + 20;
			}
		}
		
		/**
		 * resetKnob		Recenter this stick's knob and send zero axis values.
		 */
		public void resetKnob()
		{				
			// Recentring bypasses the throttle and always sends zero on both axes, even if they
			// were already zero.
			sprites.setPosition(0, getCenterX(), getCenterY(), 0);
			sprites.setPosition(2, getCenterX(), getCenterY(), 0);	
			GCClientActivity.sendInput(axisXCode, 0);
			GCClientActivity.sendInput(axisYCode, 0);
			
			// Reset the last position
			lastAxisX = 0;
			lastAxisY = 0;
		}
		
		/**
		 * setOnPressListener
		 * @param listener	The callback to execute on press.
		 */
		public void setOnPressListener(InputController.ActionCallback listener)
		{
			pressListener = listener;
		}
		
		/**
		 * Axis count 1 selects codes 0x80/0x81 and 2 selects 0x82/0x83. Any other count zeroes
		 * both codes and returns false.
		 */
		public boolean setAxisCodes(int axisCount)
		{
			if (axisCount == 1)
			{
				axisXCode = 0x80;
				axisYCode = 0x81;
			}
			else if ( axisCount == 2 )
			{
				axisXCode = 0x82;
				axisYCode = 0x83;
			}
			else
			{
				axisXCode = axisYCode = 0;
				return false;
			}
			return true;
		}
		
		/**
		 * press	Fire the on-press listener.
		 */
		public void press()
		{
			if ( pressListener != null )
			{
				pressListener.run();
			}
		}
		
		/**
		 * release	Fire the on-release listener.
		 */
		public void release()
		{
			if ( releaseListener != null )
			{
				releaseListener.run();
			}
		}
	}

	// The main activity.
	protected GCClientActivity activity;
	
	// Is input enabled?
	private boolean enabled;
	
	// Are there pending changes to input mode?
	private boolean pending;
	
	// The input control listener
	private ControlStyle listener;
	
	// The input control sets.
	protected ButtonControl[] buttons;	
	protected StickControl[] sticks;
	protected DpadControl dpad;
	
	// Fade values for touched and idle controls.
	private float maxValue;
	private float minValue;
	
	// Length of time before passive fade, in milliseconds.
	private long inactivityTimeout;
	
	// Time of the last input event
	private long lastInputTime;
	
	// How many fingers are tapping buttons
	private int activeCount;
	
	// The gamepad layout mode
	private GamepadMode inputMode;
	
	// Shall we show hints?
	private boolean showHints;
	
	// The earliest time the next hint may show
	private long nextHintTime;
	
	// The pattern for the input configuration
	private String configPattern;
	private boolean configChanged;
	
	// The control touched by each pointer-ID.
	protected int[] buttonPointers;
	protected int[] stickPointers;
	protected int[] dpadPointers;
	
	
	/**
	 * layoutControls		Laying-out button and stick positions.
	 * 
	 * @param w			The screen width
	 * @param h			The screen height
	 * @param xdpi		The horizontal dpi
	 * @param ydpi		The vertical dpi
	 */
	public abstract void layoutControls(int w, int h, float xdpi, float ydpi);
	
	/**
	 * A code-template routine for sizing the control set.
	 * 
	 * @param w 	The width
	 * @param h 	The height
	 * @param xdpi 	The x dpi
	 * @param ydpi 	The y dpi
	 */
	public ControlLayout computeLayout(
		int w,
		int h, 
		float xdpi, 
		float ydpi
	)
	{
		// Example: 1920x1080 at 400 dpi in GAMEPAD_DPAD mode. Offset 0.5 gives unitW 1280, which
		// is 3.2 inches and is cut to 1120 (2.8 inches). unitH 1080 is 2.7 inches and stays. The
		// smaller value wins, so unit = 1080, buttonSize 187, scaledButtonSize 168, stickSize 131,
		// scaledStickSize 117.
		ControlLayout o = new ControlLayout();
		
		o.baseOffset = o.baseRatio;
		
		if ( getInputMode() == GamepadMode.GAMEPAD_STICK_DPAD || getInputMode() == GamepadMode.GAMEPAD_DPAD_STICK )
		{
			// Layouts with both a stick and a d-pad reserve 0.3 more grid units of width.
			o.offset = o.baseOffset + 0.3f;
		}
		else
		{
			o.offset = o.baseOffset;
		}
		
		// How big is one "grid unit"?
		float unitW = w / (o.offset + 1.0f);
		float unitH = h;
		
		// If either ratio is greater than recommended, reduce that value so it is 2.8f.
		o.unit = Math.min(
				unitW / xdpi > o.maxRatio ? o.maxRatio * xdpi : unitW,
				unitH / ydpi > o.maxRatio ? o.maxRatio * ydpi : unitH
		);
		
		o.buttonSize = (int)(
				o.buttonRatio * o.unit
			);
		
		o.scaledButtonSize =
			(int) (
				o.buttonSize * o.scale
			);
		
		// Stick size as a ratio of the grid unit.
		o.stickSize = (int)(
			0.12133333f * o.unit
		);
		
		o.scaledStickSize = (int)(
			o.stickSize * o.scale
		);
		
		return o;
	}
	
	/**
	 * drawControls		Draws input sprites onto the scene.
	 * 
	 * @param ds		The current drawing surface.
	 */
	public abstract void drawControls(DrawContext ds);
	
	/**
	 * drawOverlay		Draws context menu onto the scene.
	 * 
	 * @param scene		The scene onto which the overlay is drawn.
	 */
	public abstract void drawOverlay(DrawContext scene);
	
	/**
	 * reloadSettings 	This fetches settings stored in application preference memory
	 */
	public void reloadSettings()
	{
		// Runs on every render, reading preferences each time. While enabled, each call moves
		// lastInputTime three timeouts ahead of now and clears pending.
		PreferenceStore s = new PreferenceStore(activity);
		
		if (listener != null)
		{
			listener.setVibrationEnabled(s.isVibrationEnabled());
		}
		
		enabled = s.isGamepadEnabled();
		
		if ( enabled )
		{
			// Delay fading the controls after activation.
			lastInputTime = SystemClock.uptimeMillis() + ( inactivityTimeout * 3 );
			setPending(false);
		}
	}
	
	/**
	 * render		Render this set of controls, then reload settings.
	 * 
	 * @param ds	The current drawing surface.
	 */
	public void render(DrawContext ds)
	{		
		drawControls(ds);
		
		// Fetch preferences.
		reloadSettings();
	}
	
	/**
	 * onAxesLoaded		Optional hook for subclasses to respond to axes loaded
	 */
	public void onAxesLoaded()
	{
		
	}

	/**
	 * onPointerDown	Handle touch-down events
	 * 
	 * @param eventX	The event X
	 * @param eventY	The event Y
	 * @param iPointer	The pointer-ID
	 */
	public boolean onPointerDown(int eventX, int eventY, int iPointer)
	{	
		if ( !enabled)
		{
			return false;
		}

		// Something's been touched on gamepad.
		recordInput();
		
		// What's been touched?
		int index;

		// Pointer-IDs index 8-slot arrays, so ID 8 and above is ignored, as is a ninth
		// simultaneous touch.
		if ( iPointer >= 8 || activeCount >= 8 )
		{
			return false;
		}
		
		// Check for a frontmost touch on a joystick.
		if ( sticks != null && sticks.length > 0 )
		{
			// Sticks are checked before the d-pad, and the d-pad before buttons, so overlapping
			// controls resolve in that order.
			index = findStick(eventX, eventY);
			
			if ( index > -1 )
			{
				stickPointers[iPointer] = index;
				sticks[index].moveKnob(index, eventX, eventY);
				sticks[index].press();
				activeCount++;
				return true;
			}
		}
		
		if ( dpad != null )
		{
			int direction = dpad.directionAt(eventX, eventY);
			if (direction > -2)
			{
				// dpadPointers stores the direction itself. A value of -1 (dead zone) still counts
				// as holding the pad.
				dpadPointers[iPointer] = direction;
				dpad.setDirection(direction);
				dpad.press();
				activeCount++;
				return true;
			}
		}
		
		// Check for frontmost buttons
		if ( buttons.length > 0 )
		{
			index = findButton(eventX, eventY);
			
			if ( index > -1 )
			{
				buttons[index].press();
				buttonPointers[iPointer] = index;
				activeCount++;
				
				if ( showHints )
				{
					showHint(buttons[index]);
				}
				
				return true;
			}
		}
		// This may be a new touch.
		return false;
	}

	/**
	 * onPointerMove	Handle touch-move events.
	 * 
	 * @param eventX	The event X
	 * @param eventY	The event Y
	 * @param iPointer	The pointer-ID
	 * @return			TRUE if a control handled the event
	 */
	public boolean onPointerMove(int eventX, int eventY, int iPointer)
	{
		if ( !enabled )
		{
			return false;
		}

		recordInput();
		
		if ( iPointer >= 8 )
		{
			return false;
		}
		
		// Check the current pointers in the lists for their old values.
		// If we were working with a joystick:
		if( sticks != null && sticks.length > 0 )
		{
			// A pointer that started on a stick stays bound to it even after leaving its circle;
			// moveKnob pins the knob to the rim.
			int index = stickPointers[iPointer];
			if ( index > -1 )
			{
				sticks[index].moveKnob(index, eventX, eventY);
				return true;
			}
		}
		
		// If we're working with buttons and this pointer does not hold the d-pad...
		if ( buttons.length > 0 && dpadPointers[iPointer] == -2 )
		{			
			boolean refreshButtons = false;
			
			// Sliding between buttons releases the old button before pressing the new one. Sliding
			// off all buttons still returns true after the release. A pointer that holds the d-pad
			// first releases it below, like one sliding off it.
			int index = findButton(eventX, eventY);
			int oldIndex = buttonPointers[iPointer];
			
			if ( oldIndex > -1 )
			{
				// If this is the same button event, return true.
				if ( index == oldIndex )
				{
					return true;
				}
				else
				{					
					buttons[oldIndex].release();
					buttonPointers[iPointer] = -1;
					activeCount--;
					refreshButtons = true;
				}
			}
			
			if ( index > -1 )
			{
				buttons[index].press();
				buttonPointers[iPointer] = index;
				activeCount++;
				refreshButtons = true;
			}
					
			if ( refreshButtons )
			{
				return true;
			}
		}
		
		if (dpad != null)
		{
			// A direction change while held calls press() again without a release and leaves
			// activeCount unchanged.
			int direction = dpad.directionAt(eventX, eventY);
			int oldDirection = dpadPointers[iPointer];
			
			// If the last one was on the d-pad
			if (oldDirection > -2)
			{
				// If this is the same d-pad event, return true.
				if ( direction == oldDirection )
				{
					return true;
				}
				else
				{
					if (direction != -2)
					{
						dpad.setDirection(direction);					
						dpad.press();
						dpadPointers[iPointer] = direction;
						return true;
					}
					else
					{
						// We've dragged our finger off the d pad.  Release it and move on.
						dpad.setDirection(-1);					
						dpad.release();
						dpadPointers[iPointer] = -2;
						activeCount--;
						return true;
					}				
				}
			}
			// No previous d-pad events
			else
			{
				// A finger that enters the pad mid-drag counts as a new press and a new active
				// touch.
				if ( direction > -2 )
				{
					dpad.setDirection(direction);					
					dpad.press();
					dpadPointers[iPointer] = direction;
					activeCount++;
					return true;
				}
			}	
		}

		// This is still a new touch.
		return false;
	}

	/**
	 * onPointerUp		Mouse/touch up event handler.
	 * 
	 * @param eventX	The event X
	 * @param eventY	The event Y
	 * @param iPointer	The pointer ID
	 */
	public boolean onPointerUp(int eventX, int eventY, int iPointer)
	{	
		if ( !enabled )
		{
			return false;
		}
		recordInput();
		
		if ( iPointer >= 8 )
		{
			return false;
		}
		
		// If this pointer is already set to a sprite...
		if(sticks != null && sticks.length > 0)
		{
			int index = stickPointers[iPointer];
			if ( index > -1 )
			{
				sticks[index].resetKnob();
				sticks[stickPointers[iPointer]].release();
				stickPointers[iPointer] = -1;
				activeCount--;
				return true;
			}
		}
	
		if (dpad != null && dpadPointers[iPointer] > -2)
		{
			dpad.setDirection(-1);
			dpad.release();
			dpadPointers[iPointer] = -2;
			activeCount--;
			return true;
		}
	
		if ( buttons.length > 0 && buttonPointers[iPointer] > -1 )
		{
			buttons[buttonPointers[iPointer]].release();
			buttonPointers[iPointer] = -1;
			activeCount--;
			return true;
		}
		
		return false;
	}
	
	/**
	 * reset			Reset this input controller
	 */
	public void reset()
	{
		// Restores defaults: a 5000 ms timeout and a fade range of 0.1 to 1.0. activity becomes
		// null, so getView must not run until it is set again.
		activity = null;
		enabled = false;
		pending = false;
		
		buttons = null;
		sticks = null;
		dpad = null;

		maxValue = 1.0f;
		minValue = 0.1f;
		inactivityTimeout = 5000;
		
		activeCount = 0;
		inputMode = GamepadMode.GAMEPAD_DPAD;
		showHints = false;
		
		nextHintTime = 0;
		configPattern = null;
		configChanged = false;
		
		buttonPointers = new int[8];		
		for ( int i = 0; i < buttonPointers.length; i++ )
		{
			buttonPointers[i] = -1;
		}
		
		// The d-pad uses -2 as its empty marker because -1 is a held direction (the dead zone).
		// Buttons and sticks use -1.
		dpadPointers = new int[8];
		for ( int i = 0; i < dpadPointers.length; i++ )
		{
			dpadPointers[i] = -2;
		}
		
		stickPointers = new int[8];
		for ( int i = 0; i < stickPointers.length; i++ )
		{
			stickPointers[i] = -1;
		}
	}

	/**
	 * setKeyBinding		Change a button's label text and set it active.
	 * 
	 * @param keyNumber		The input code number
	 * @param keyBinding	The label text
	 */
	public void setKeyBinding(int keyNumber, String keyBinding)
	{	
		// Switch the key to active, if applicable.
		int count = Math.min(8, buttons.length);
		
		// Key numbers 1..8 map to buttons[0..7], capped by the button count; key 3 binds
		// buttons[2]. Only label 0 is set, so getLabel(1) then returns null.
		if ( keyNumber >= 1 && keyNumber <= count )
		{
			buttons[keyNumber-1].setActive(true);
			buttons[ keyNumber - 1 ].setLabels(keyBinding);
		}
		// Codes 0x82 and 0x83 activate the first stick. sticks must be non-null here.
		if ( keyNumber == 0x82 || keyNumber == 0x83)
		{
			if ( sticks.length >= 1 )
			{
				sticks[0].setActive(true);
			}
		}
	}
	
	/**
	 * releaseAll			Calls setActive(false) on the first buttons and stick.
	 */
	public void releaseAll()
	{
		// Only deactivates controls: no release listeners fire, and pointer slots are left as they
		// are.
		int count = Math.min(8, buttons.length);
		
		for ( int i = 0; i < count; i++ )
		{
			buttons[ i ].setActive(false);
		}
		
		if ( sticks.length >= 1 )
		{
			sticks[0].setActive(false);
		}
	}
	
	/**
	 * loadConfig			Loads a gamepad configuration from the server.
	 * 
	 * @param configString	The textual configuration
	 */
	public boolean loadConfig(String configString)
	{
		if ( configString == null )
		{
			return false;
		}
		
		String[] lines = configString.split("\n");
		
		if ( lines.length < 2 )
		{
			return false;
		}
		
		// Format: an optional first line INPUTCONFIG:<pattern>, a second line that is exactly
		// INPUTCONFIG-AXIS:, then one binding per line. Input with fewer than two lines is
		// rejected.
		if ( lines[0].matches("^INPUTCONFIG:.*") )
		{
			updateConfigPattern(
				lines[0].split(":", -1)[1]
			);
		}
		if ( !lines[1].matches("^INPUTCONFIG-AXIS:$") )
		{
			return false;
		}
		
		return parseAxisLines(
			lines
		);
	}
	
	/**
	 * parseAxisLines	Parses the array of config lines for button and stick values.
	 * 
	 * @param lines	The lines to parse
	 */
	private boolean parseAxisLines(
		String[] lines
	)
	{
		int startIndex;
		Pattern linePattern;
		Matcher newMatcher;
		int axisCode;
		
		startIndex = 2;
		
		linePattern = createLinePattern();
		
		// Pass 0 only validates codes, so a bad line rejects the config before any control is
		// switched off. Pass 1 applies the bindings after releaseAll.
		for ( int p = 0; p < 2; p++ )
		{
			// Lines that do not match the pattern are skipped without error.
			for ( int k = startIndex; k < lines.length; k++ )
			{
				// Match and parse the current line.
				newMatcher = linePattern.matcher( lines[k] );
				
				// If we have a valid end-of-line...
				if ( newMatcher.find() )
				{
					// The pattern admits only digits, so parsing fails only when the number
					// exceeds the int range.
					try
					{
						// Read the input code number.
						axisCode = Integer.parseInt(
							newMatcher.group(1)
						);
					}
					catch ( NumberFormatException nf )
					{
						// If it wasn't an integer, the config is invalid.
						return false;
					}
					
					// Apply the bindings on the second pass.
					if ( p > 0 )
					{
						// Group one is the button number in the config.
						setKeyBinding(
							axisCode,
							newMatcher.group(3)
						);
					}
				}
			}
			
			// After the first pass, set all inactive before applying bindings.
			if ( p == 0 )
			{
				releaseAll();
			}
		}
		
		onAxesLoaded();
		
		return true;
	}
	
	/**
	 * setEnabled		Enable or disable input
	 */
	public void setEnabled(boolean isEnabled)
	{
		enabled = isEnabled;
	}
	
	/**
	 * updateConfigPattern	Sets the new expected input configuration.
	 */
	public void updateConfigPattern(String configPattern)
	{
		// Only a pattern that differs from the stored one counts as a change.
		if ( ! configPattern.equals( getConfigPattern() ) )
		{
			configChanged = true;
			setConfigPattern(configPattern);
		}
	}
	
	/**
	 * setConfigPattern
	 * @param configPattern The current configuration pattern from the server.
	 */
	public void setConfigPattern(String configPattern)
	{
		this.configPattern = configPattern;
	}
	
	/**	
	 * setListener
	 * @param listener The listener for this object's events
	 */
	public void setListener(ControlStyle listener)
	{
		this.listener = listener;
	}
	
	/**
	 * setPending
	 * @param isPending TRUE if this scene has pending actions.
	 */
	public void setPending(boolean isPending)
	{
		pending = isPending;
	}
	
	/**
	 * setInactivityTimeout		Defines the inactivity timeout.
	 */
	public void setInactivityTimeout(int newInactivityTimeout)
	{
		inactivityTimeout = newInactivityTimeout;
	}
	
	/**
	 * setMaxValue				Defines the maximum fade value.
	 */
	public void setMaxValue(float newMaxValue)
	{
		maxValue = newMaxValue;
	}
	
	/**
	 * setInputMode				Defines the gamepad layout mode.
	 */
	public void setInputMode(GamepadMode inputMode)
	{
		this.inputMode = inputMode;
	}
	
	/**
	 * setShowHints				Set showing hint text with buttons
	 */
	public void setShowHints(boolean showHints)
	{
		this.showHints = showHints;
	}
	
	/**
	 * recordInput				Records a timestamp from an input event.
	 */
	public void recordInput()
	{
		lastInputTime = SystemClock.uptimeMillis();
		setPending(false);
	}
	
	/**
	 * recordInputDelayed		Records a timestamp plus a delay before input fades
	 * 
	 * @param delay				The delay in milliseconds
	 */
	public void recordInputDelayed(int delay)
	{
		lastInputTime = SystemClock.uptimeMillis() + delay;
		setPending(false);
	}
	
	/**
	 * onSizeChanged	Uses the buffer dimensions and dpi to lay-out the button positions.
	 * 
	 * @param iWidth 	Pixel width of Window
	 * @param iHeight 	Pixel height of Window
	 */
	public void onSizeChanged(int iWidth, int iHeight)
	{
		// Ignore empty sizes
		if ( iWidth == 0 || iHeight == 0 )
		{
			return;
		}
		// If the activity is paused, just exit
		if ( activity != null && activity.isPaused() )
		{
			return;
		}
	
		// Exit if the target view is not found
		View ctx = getView();
		
		if ( ctx == null )
		{
			return;
		}
		
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		
		layoutControls(iWidth, iHeight, dm.xdpi, dm.ydpi);
	}

	/**
	 * getConfigPattern	Fetches the current configuration pattern
	 * 
	 * @return	The current pattern, or an empty string
	 */
	public String getConfigPattern()
	{
		return configPattern == null ? "" : configPattern;
	}
	
	public ControlStyle getListener()
	{
		return listener;
	}
	
	public GamepadMode getInputMode()
	{
		return inputMode;
	}
	
	/**
	 * isEnabled				Is input enabled?
	 */
	public boolean isEnabled()
	{
		return enabled;
	}
	
	/**
	 * isPending				Is there a pending input change?
	 */
	public boolean isPending()
	{
		return pending;
	}
	
	/**
	 * createLinePattern		Creates a parser for each line of the config.
	 */
	public Pattern createLinePattern()
	{
		// Matches code:anything, a tab, then a label, searched anywhere in the line. Group 1 is
		// the code and group 3 is the rest of the line after the first tab. Example: 3:x followed
		// by a tab and Jump binds code 3 to Jump.
		return Pattern.compile("([0-9]+):(.*?)\t(.*?)$");
	}

	/**
	 * getView					Fetches the target view for these controls.
	 */
	public View getView()
	{
		return activity.getBufferView();
	}
	
	/**
	 * findButton
	 * 
	 * @param x	The touch X
	 * @param y The touch Y
	 * @return 	The index of the touched button, -1 if not found.
	 */
	protected int findButton(int x, int y)
	{
		// The first match in array order wins when buttons overlap.
		for ( int i = 0; i < buttons.length; i++ )
		{	
			if ( buttons[i].contains(x, y) )
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * findStick
	 * 
	 * @param x	The touch X
	 * @param y The touch Y
	 * @return 	The index of the touched stick, -1 if not found.
	 */
	protected int findStick(int x, int y)
	{
		for ( int i = 0; i < sticks.length; i++ )
		{	
			if ( sticks[i].contains(x, y) )
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * consumeConfigChanged 	This only returns true once per config change
	 * 
	 * @return	TRUE if the config has recently changed
	 */
	public boolean consumeConfigChanged()
	{
		if ( configChanged )
		{	
			configChanged = false;
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * showHint		Shows a toast-text for the touched button.
	 */
	protected void showHint(ControlBase control)
	{
		String newText;
		
		// Hints are spaced at least 2500 ms apart; a hint inside that window is dropped.
		if ( SystemClock.uptimeMillis() < nextHintTime )
		{
			return;
		}
		
		// Toggled buttons show label 1. A missing or empty label yields null, and then no toast is
		// shown.
		if ( control.isToggleable() && control.isToggled() )
		{
			newText = control.getLabel(1);
		}
		else
		{
			newText = control.getLabel(0);
		}
		
		if ( newText !=  null )
		{
			Toast tst = Toast.makeText(
				activity,
				newText,
				Toast.LENGTH_SHORT
			);
			tst.setGravity(
				Gravity.TOP,
				0, 0
			);
			tst.show();
			nextHintTime = SystemClock.uptimeMillis() + 2500;
		}
	}
	
	/**
	 * currentValue		The fade value to draw the controls with.	
	 */
	protected float currentValue()
	{
		float o,
			  t;
		long now;
		
		// Controls stay fully visible while any finger is down, or when the timeout is zero or
		// negative.
		if ( activeCount != 0 || inactivityTimeout <= 0 )
		{
			o = maxValue;
		}
		else
		{
			now = SystemClock.uptimeMillis() - inactivityTimeout;
			
			// If the time has passed, fade towards the min value.
			if ( lastInputTime <  now )
			{
				// Once the timeout has passed, the fade runs linearly over one second and is
				// floored at minValue. Example with timeout 5000, max 1.0, min 0.1: 5.5 s after
				// input gives 0.5, and from 5.9 s on gives 0.1.
				t = ( now - lastInputTime ) / 1000.0f;
				
				if ( t > 1.00f )
				{
					t = 1.00f;
				}
				
				o = maxValue * ( 1.00f - t );
				
				if ( o < minValue )
				{
					o = minValue;
				}
			}
			else
			{
				o = maxValue;
			}
		}
		return o;
	}
}
