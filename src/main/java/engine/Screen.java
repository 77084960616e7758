package engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every screen. Application lays it out, ticks it and renders it once a frame, and hands
 * it the keys.
 */
public abstract class Screen
{
	public int screenWidth = 0;
	public int screenHeight = 0;
	/**
	 * Distance in pixels from the screen edge to marks drawn along it.
	 */
	public int margin = 2;
	/**
	 * Milliseconds since the last frame, set before each tick.
	 */
	public long frameTime = 0;
	public boolean menuRefresh = true;
	/**
	 * Whether the canvas hides the phone's title and command bars while this screen shows.
	 */
	public boolean fullScreen;

	public Screen(boolean fullScreen)
	{
		this.fullScreen = fullScreen;
	}

	/**
	 * Called before the first frame and whenever the screen size changes.
	 */
	public void layout()
	{
	}

	public void tick()
	{
	}

	public void render(Graphics graphics)
	{
	}

	/**
	 * code is 1 << game action, 2048 the left and 8192 the right soft key; type 0 is a press, the
	 * only kind delivered.
	 */
	public void handleKey(int code, int type)
	{
	}

	/**
	 * Asks for a repaint of the whole screen.
	 */
	public final void redraw()
	{
		if( Application.screen != null )
			Application.screen.repaint();
	}

	/**
	 * Draws the w x h region at srcX, srcY of image, anchored at x, y. The region is drawn through a
	 * clip, so it may reach past the image's edges, where nothing is drawn; the clip is restored.
	 */
	public final void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int w, int h,
			int x, int y, int anchor)
	{
		if( (anchor & Graphics.HCENTER) != 0 )
			x -= w / 2;
		else if( (anchor & Graphics.RIGHT) != 0 )
			x -= w;
		if( (anchor & Graphics.VCENTER) != 0 )
			y -= h / 2;
		else if( (anchor & Graphics.BOTTOM) != 0 )
			y -= h;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.clipRect(x, y, w, h);
		graphics.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws text in white with the default font.
	 */
	public final void drawString(Graphics graphics, String text, int x, int y, int anchor)
	{
		graphics.setColor(0xffffff);
		graphics.drawString(text, x, y, anchor);
	}
}
