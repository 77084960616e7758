/*
 * Checks the engine on the MIDlet running in the emulator with its loop stopped, so each test
 * calls Application.frame and feeds keys into the Surface itself. Probe is a bare Screen that
 * counts layouts and ticks and keeps the last key code; tests swap it in with setScreen and
 * restore the previous screen at the end. The last test draws into plain images and reads pixels
 * back to check drawRegion's clipping.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import bowling.Emulator;

public class ApplicationTest
{
	/**
	 * Records what the loop and the keys hand a screen.
	 */
	static final class Probe extends Screen
	{
		int layouts = 0;
		int ticks = 0;
		int lastCode = 0;

		Probe()
		{
			super(true);
		}

		public void layout()
		{
			layouts++;
		}

		public void tick()
		{
			ticks++;
		}

		public void handleKey(int code, int type)
		{
			lastCode = code;
		}
	}

	@BeforeClass
	public static void startAndStopTheLoop() throws InterruptedException
	{
		Emulator.start();
		// the tests run the frames themselves
		Application.midlet.pauseApp();
		Thread.sleep(200L);
	}

	@Test
	public void loopLaysOutOnceThenTicksWithTheTimeSinceTheLastFrame() throws InterruptedException
	{
		Screen before = Application.current;
		Probe probe = new Probe();
		Application.setScreen(probe);
		// setScreen set layoutNeeded, so this first frame lays the probe out.
		Application.frame();
		assertEquals(1, probe.layouts);
		assertEquals(Application.screen.getWidth(), probe.screenWidth);
		assertTrue(probe.screenHeight > 0);
		// frameTime is now minus lastFrame, so at least 120 ms; the 400 ms bound allows a slow
		// emulator.
		Thread.sleep(120L);
		Application.frame();
		assertEquals(1, probe.layouts);
		assertEquals(2, probe.ticks);
		assertTrue(probe.frameTime >= 120L && probe.frameTime < 400L);
		Application.setScreen(before);
	}

	@Test
	public void keysAndTheCommandReachTheScreenAsGameActionBits() throws Exception
	{
		Screen before = Application.current;
		Probe probe = new Probe();
		Application.setScreen(probe);
		Application.Surface surface = Application.screen;
		// Pairs of key code and expected code: -6 and -7 map straight to 2048 and 8192, the rest
		// go through getGameAction as 1 << action, e.g. FIRE 8 to 256, UP 1 to 2, DOWN 6 to 64.
		int[][] keys = {{-5, 256}, {-1, 2}, {-2, 64}, {-3, 4}, {-4, 32}, {-6, 2048}, {-7, 8192}};
		for( int i = 0; i < keys.length; i++ )
		{
			surface.keyPressed(keys[i][0]);
			assertEquals(keys[i][1], probe.lastCode);
		}
		probe.lastCode = 0;
		Command ok = new Command("OK", Command.OK, 0);
		surface.addCommand(ok);
		// The second command replaces the first, so getCommands, read through reflection, lists
		// one.
		surface.addCommand(new Command("OK", Command.OK, 0));
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		assertEquals(1, ((Vector) commands.invoke(surface)).size());
		surface.commandAction(ok, surface);
		assertEquals(8192, probe.lastCode);
		Application.setScreen(before);
		// setScreen calls clearCommand, leaving no command.
		assertEquals(0, ((Vector) commands.invoke(surface)).size());
	}

	@Test
	public void drawRegionClipsPastTheImageEdgesAndRestoresTheClip()
	{
		Image source = Image.createImage(4, 4);
		Graphics sourceGraphics = source.getGraphics();
		sourceGraphics.setColor(0x00ff00);
		sourceGraphics.fillRect(0, 0, 4, 4);
		Image target = Image.createImage(12, 12);
		Graphics graphics = target.getGraphics();
		graphics.setColor(0xff0000);
		graphics.fillRect(0, 0, 12, 12);
		graphics.setClip(1, 1, 10, 10);
		// a negative source y and a region wider than what is left right of srcX
		new Probe().drawRegion(graphics, source, 2, -2, 4, 4, 6, 6, Graphics.HCENTER | Graphics.VCENTER);
		assertEquals(1, graphics.getClipX());
		assertEquals(10, graphics.getClipHeight());
		int[] row = new int[12];
		target.getRGB(row, 0, 12, 0, 6, 12, 1);
		assertEquals(0xffff0000, row[3]);
		assertEquals(0xff00ff00, row[4]);
		assertEquals(0xff00ff00, row[5]);
		assertEquals(0xffff0000, row[6]);
		target.getRGB(row, 0, 1, 4, 0, 1, 12);
		assertEquals(0xffff0000, row[5]);
		assertEquals(0xff00ff00, row[6]);
		assertEquals(0xff00ff00, row[7]);
		assertEquals(0xffff0000, row[8]);
	}
}
