package com.ralrerio.gcclient;

/**
 * ControlBase		Base class for gamepad controls.
 */
abstract class ControlBase
{
	// Center X (pixels)
	private int centerX = 0;
	
	// Center Y (pixels)
	private int centerY = 0;
	
	// Size in pixels.
	private int size = 0;
	
	// Is this object currently active?
	private boolean active = false;
	
	// Is this object togglable?
	private boolean toggleable = false;
	
	// If so, is it currently toggled?
	private boolean toggled = false;
	
	// The text labels on the button.
	private String[] labels = null;
	
	// The control's sprites.
	protected SpriteGroup sprites = null;
	
	protected ControlBase()
	{

	}
	
	/**
	 * @return 	The center X
	 */
	public int getCenterX()
	{
		return centerX;
	}
	
	/**
	 * @return 	The center Y
	 */
	public int getCenterY()
	{
		return centerY;
	}
	
	/**
	 * @return 	Is the object toggled?
	 */
	public boolean isToggled()
	{
		return toggled;
	}
	
	/**
	 * @return 	Is the object toggleable?
	 */
	public boolean isToggleable()
	{
		return toggleable;
	}
	
	/**
	 * @return 	Is the object active?
	 */
	public boolean isActive()
	{
		return active;
	}
	
	/**
	 * toggle		Toggle toggleable components.
	 * 
	 * @return		The toggled state.
	 */
	public boolean toggle()
	{
		// Non-toggleable controls keep their state and report false.
		if ( toggleable )
		{
			toggled = !toggled;
			return toggled;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * setToggled		Set the toggled state
	 * 
	 * @param newToggledValue		The new toggled value.
	 */
	public boolean setToggled(boolean newToggledValue)
	{
		// Same rule as toggle: the value is ignored and false is returned unless the control is
		// toggleable.
		if ( toggleable )
		{
			toggled = newToggledValue;
			return toggled;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * getSize			Get this control's size.
	 * 
	 * @return		The size in pixels.
	 */
	public int getSize()
	{
		return size;
	}
	
	/**
	 * setActive			Set whether this control is active.
	 * 
	 * @param active		TRUE for active, false for inactive control.
	 */
	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	/**
	 * setCenter			Update this control's center coordinates.
	 * 
	 * @param newCenterX		The new center x
	 * @param newCenterY		The new center y
	 */
	public void setCenter(int newCenterX, int newCenterY)
	{
		centerX = newCenterX;
		centerY = newCenterY;
	}
	
	/**
	 * setLabels			Set labels for the normal and toggled state of this button.
	 * 
	 * @param newLabels		The new label array
	 */
	public void setLabels(String ... newLabels)
	{
		int i;
		
		// Labels are copied into a fresh array, so later changes to the caller's array do not show
		// here. Calling with no arguments leaves an empty array, and every getLabel then returns
		// null.
		labels = null;
		labels = new String[newLabels.length];
		i = 0;
		
		for  ( String t : newLabels )
		{
			labels[i++] = t;
		}
	}
	
	/**
	 * setSize			Update this control's size.
	 * 
	 * @param newSize		The new size in pixels.
	 */
	public void setSize(int newSize)
	{
		size = newSize;
	}
	
	/**
	 * setToggleable	Set whether this button can be toggled.
	 * 
	 * @param newToggleable		Set a newly Toggleable state on this structure.
	 */
	public void setToggleable(boolean newToggleable)
	{
		toggleable = newToggleable;
	}
	
	/**
	 * getLabel		Get the label at the given index, or null if it is missing or empty.
	 * 
	 * @param arrayIndex		Get the label at the index
	 */
	public String getLabel(int arrayIndex)
	{
		// An empty string counts as missing. Indexes past the end return null instead of throwing.
		if ( labels == null || labels.length <= arrayIndex || labels[arrayIndex].length() <= 0 )
		{
			return null;
		}

		return labels[arrayIndex];
	}
	
}
