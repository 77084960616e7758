package engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base: shows one canvas and runs the game loop for the current Screen. Frames, keys
 * and painting take turns on the canvas's lock.
 */
public abstract class Application extends MIDlet implements Runnable
{
	/**
	 * Milliseconds a frame is meant to last.
	 */
	public static final long FRAME_LENGTH = 40L;
	public static Surface screen = null;
	public static Application midlet = null;
	public static Screen current = null;
	private static boolean layoutNeeded = true;
	private static long lastFrame = 0;
	private boolean running = false;

	protected void startApp()
	{
		midlet = this;
		if( screen == null )
			screen = new Surface();
		Display.getDisplay(this).setCurrent(screen);
		lastFrame = 0;
		running = true;
		new Thread(this).start();
	}

	protected void pauseApp()
	{
		running = false;
	}

	protected void destroyApp(boolean unconditional)
	{
		running = false;
	}

	/**
	 * Makes s the screen that the loop runs; it is laid out before its first frame.
	 */
	public static final void setScreen(Screen s)
	{
		synchronized( screen )
		{
			current = s;
			layoutNeeded = true;
			screen.setFullScreenMode(s.fullScreen);
			screen.clearCommand();
		}
	}

	public final void run()
	{
		while( running )
		{
			long start = System.currentTimeMillis();
			frame();
			long rest = FRAME_LENGTH - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(rest > 1L ? rest : 1L);
			} catch( InterruptedException e )
			{
				return;
			}
		}
	}

	/**
	 * One frame: lays the current screen out if needed, sets its frameTime, ticks it and paints it.
	 */
	public static final void frame()
	{
		synchronized( screen )
		{
			Screen s = current;
			if( s == null )
				return;
			long now = System.currentTimeMillis();
			if( layoutNeeded || s.screenWidth != screen.getWidth() || s.screenHeight != screen.getHeight() )
			{
				layoutNeeded = false;
				s.screenWidth = screen.getWidth();
				s.screenHeight = screen.getHeight();
				s.layout();
			}
			s.frameTime = lastFrame == 0 ? 0 : now - lastFrame;
			lastFrame = now;
			s.tick();
		}
		screen.repaint();
		screen.serviceRepaints();
	}

	/**
	 * The canvas on the display. It renders the current screen into an image kept between frames,
	 * so what a screen leaves undrawn stays as it was. It holds at most one command, which acts as
	 * the right soft key.
	 */
	public static final class Surface extends Canvas implements CommandListener
	{
		private Image buffer = null;
		private Command command = null;

		public Surface()
		{
			setCommandListener(this);
		}

		/**
		 * Replaces the command held before, if any.
		 */
		public void addCommand(Command cmd)
		{
			if( command != null )
				super.removeCommand(command);
			command = cmd;
			super.addCommand(cmd);
		}

		public final void clearCommand()
		{
			if( command != null )
				super.removeCommand(command);
			command = null;
		}

		protected void paint(Graphics g)
		{
			synchronized( this )
			{
				if( buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight() )
					buffer = Image.createImage(getWidth(), getHeight());
				if( current != null )
					current.render(buffer.getGraphics());
			}
			g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
		}

		protected void keyPressed(int keyCode)
		{
			int code;
			if( keyCode == -6 )
				code = 2048;
			else if( keyCode == -7 )
				code = 8192;
			else
			{
				int action = getGameAction(keyCode);
				code = action == 0 ? 0 : 1 << action;
			}
			handleKey(code);
		}

		public void commandAction(Command c, Displayable d)
		{
			handleKey(8192);
		}

		private void handleKey(int code)
		{
			synchronized( this )
			{
				if( code != 0 && current != null )
					current.handleKey(code, 0);
			}
		}
	}
}
