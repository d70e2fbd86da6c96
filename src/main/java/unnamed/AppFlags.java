/*
 * Sets the backlight level through Nokia's DeviceControl, checking once whether that class exists
 * and skipping the call on devices without it.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

public final class AppFlags
{
	public static boolean lightsAvailable=false;
	private static boolean checked=false;
	public static void setLightLevel(int lightLevel) 
	{
	    try
	    {
		    if(!checked)
		    {
		    	// Set before the lookup, so the class check runs only once even when it fails.
		    	checked=true;
				try
				{
					Class.forName("com.nokia.mid.ui.DeviceControl");
					lightsAvailable=true;
				}
				catch (ClassNotFoundException e)
				{
				}
		    }
		    if(!lightsAvailable)return;
			DeviceControl.setLights(0,lightLevel);
	    }
	    catch(Exception e)
	    {
	    	
	    }
	 }
}
