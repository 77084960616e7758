package bowling;

import org.microemu.app.Headless;

import engine.Application;

/**
 * Starts the MIDlet once per test run in MicroEmulator's headless device, the way the README
 * does. Tests hold Application.screen's lock so that the game loop waits while they play.
 */
public final class Emulator
{
	public static synchronized void start() throws InterruptedException
	{
		if( Application.current == null )
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					Headless.main(new String[] {"--appclassloader", "system", "bowling.Bowling"});
				}
			}).start();
			for( int i = 0; i < 200 && Application.current == null; i++ )
				Thread.sleep(50L);
		}
	}
}
