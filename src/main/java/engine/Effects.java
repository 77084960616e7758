package engine;

import javax.microedition.lcdui.Display;

/**
 * Feedback effects, played through the phone's vibrator.
 */
public final class Effects
{
	private Effects()
	{
	}

	/**
	 * Vibrates for effect milliseconds, times over.
	 */
	public static final void trigger(int effect, int times)
	{
		if( Application.midlet != null )
			Display.getDisplay(Application.midlet).vibrate(effect * times);
	}
}
