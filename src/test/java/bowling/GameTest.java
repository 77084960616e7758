/*
 * Drives the lane through the real menus of the MIDlet started in the emulator, then ticks,
 * renders and keys the lane by hand while holding Application.screen's lock, so Application.frame
 * cannot run beside the test. newGame seeds LaneScreen.random so rolls repeat, walks the main and
 * difficulty menus, and lays the lane out at 176 x 220 before a first tick. roll forces a number
 * of pins down and pushes one roll through scoring. The tests check running totals, the state
 * sequence of a played roll, momentum in collisions and each in-game menu item.
 */
package bowling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import engine.Application;

/**
 * Plays through the MIDlet as started in the emulator. Each test holds the canvas's lock, so the
 * game loop waits while the test ticks the lane itself.
 */
public class GameTest
{
	/**
	 * Bowling's single lane, shared by all tests; each test starts with newGame, which goes
	 * through Bowling.newGame and so resetLane and state 0.
	 */
	private LaneScreen lane;
	/**
	 * An off-screen image's graphics of the same 176 x 220 given to layout, so render runs without
	 * touching the canvas.
	 */
	private Graphics graphics;

	@Before
	public void startGame() throws InterruptedException
	{
		// Emulator.start launches the MIDlet only while Application.current is null, so later
		// tests reuse the running one.
		Emulator.start();
		lane = Bowling.lane;
		graphics = Image.createImage(176, 220).getGraphics();
	}

	private void newGame(int level)
	{
		// A fixed seed gives the same random sequence on every run.
		LaneScreen.random = new Random(5L);
		Bowling.controller.show(Bowling.MAIN_MENU);
		// Earlier tests leave the menus at other items; item 0 of the main menu has target
		// DIFFICULTY_MENU, so FIRE (256) shows the difficulty menu.
		Bowling.mainMenu.selected = 0;
		Bowling.difficultyMenu.selected = 0;
		Bowling.mainMenu.handleKey(256, 0);
		assertSame(Bowling.difficultyMenu, Application.current);
		// Each DOWN (64) moves one item and difficulty item i carries value i; the right soft key
		// then makes itemChosen call newGame with that value.
		for( int i = 0; i < level; i++ )
			Bowling.difficultyMenu.handleKey(64, 0);
		Bowling.difficultyMenu.handleKey(8192, 0);
		assertSame(lane, Application.current);
		// The held lock blocks frame(), so the test sets the size and calls layout as frame()
		// would.
		lane.screenWidth = 176;
		lane.screenHeight = 220;
		lane.layout();
		lane.frameTime = 10L;
		lane.tick();
	}

	/**
	 * Knocks down count of the standing pins, scores the roll and skips the result display.
	 */
	private void roll(int count)
	{
		// Marks the first count standing pins in index order; a count above the standing pins
		// stops after pin 9.
		for( int i = 0; i < 10 && count > 0; i++ )
			if( !lane.pinKnocked[i] )
			{
				lane.pinKnocked[i] = true;
				count--;
			}
		// The assert below expects one tick from state 6 with scoreRequested set to score the
		// marked pins and end in state 7.
		lane.state = 6;
		lane.scoreRequested = true;
		lane.tick();
		assertEquals(7, lane.state);
		lane.render(graphics);
		// FIRE in state 7 followed by a tick is what leaves the lane back in state 1 for the next
		// roll.
		lane.handleKey(256, 0);
		lane.tick();
		lane.render(graphics);
	}

	@Test
	public void fullGameScoresStrikesSparesAndTheTenthFrameBonus()
	{
		synchronized( Application.screen )
		{
			newGame(0);
			// Ten frames: X, 7/3, 9-0, X, X, 8-1, 5/5, X, 0-0, then X X 7 in the tenth; e.g. frame
			// 4 is 10 + 10 + 8 = 28 on top of 48, giving 76, and the tenth adds 27 to 134 for 161.
			int[] rolls = {10, 7, 3, 9, 0, 10, 10, 8, 1, 5, 5, 10, 0, 0, 10, 10, 7};
			int[] totals = {20, 39, 48, 76, 95, 104, 124, 134, 134, 161};
			for( int i = 0; i < rolls.length; i++ )
			{
				// roll leaves the lane in state 1, and every one of the 17 rolls must start there.
				assertEquals(1, lane.state);
				roll(rolls[i]);
			}
			for( int i = 0; i < 10; i++ )
				assertEquals(totals[i], lane.scoreGrid[4][i]);
			assertEquals(8, lane.state);
			assertEquals(161, Bowling.finalScore);
			assertEquals("161", lane.scoreText);
			// Moves messageTimer 3000 ms earlier, as if that much time had passed before the last
			// render.
			lane.messageTimer -= 3000L;
			lane.render(graphics);
			// game over: the right soft key goes back to the main menu
			lane.handleKey(8192, 0);
			lane.tick();
			assertSame(Bowling.mainMenu, Application.current);
		}
	}

	@Test
	public void rollGoesFromWindToAimCurveLaneViewPhysicsAndResult()
	{
		synchronized( Application.screen )
		{
			newGame(1);
			assertEquals(1, lane.state);
			// Three ticks from state 1 must reach state 2.
			for( int i = 0; i < 3; i++ )
			{
				lane.render(graphics);
				lane.tick();
			}
			assertEquals(2, lane.state);
			lane.render(graphics);
			// As if 1500 ms had passed since the countdown began, so the next tick reaches state
			// 3.
			lane.countdownStart -= 1500L;
			lane.tick();
			assertEquals(3, lane.state);
			// One long 600 ms tick before the first FIRE, which the assert shows moves to state 4.
			lane.frameTime = 600L;
			lane.tick();
			lane.render(graphics);
			lane.handleKey(256, 0);
			assertEquals(4, lane.state);
			lane.tick();
			lane.render(graphics);
			lane.handleKey(256, 0);
			lane.frameTime = 40L;
			// Counts ticks ending in each state 0 to 8.
			int[] seen = new int[9];
			// At most 2000 ticks of 40 ms, 80 s of game time, for the roll to come back to state
			// 1.
			for( int i = 0; i < 2000 && lane.state != 1; i++ )
			{
				lane.frameTime = 40L;
				lane.tick();
				lane.render(graphics);
				seen[lane.state]++;
				// After three ticks in state 7, FIRE leaves it as roll does.
				if( lane.state == 7 && seen[7] == 3 )
					lane.handleKey(256, 0);
			}
			for( int state = 5; state <= 7; state++ )
				assertTrue("state " + state, seen[state] > 0);
			assertEquals(1, lane.state);
			// An entry of 13 in scoreGrid[0][0] is taken as a strike, then no pin may stay
			// flagged; otherwise the flags must match row 1's count.
			int knocked = lane.scoreGrid[0][0] == 13 ? 10 : lane.scoreGrid[1][0];
			assertTrue(knocked >= 0 && knocked <= 10);
			int knockedFlags = 0;
			for( int i = 0; i < 10; i++ )
				if( lane.pinKnocked[i] )
					knockedFlags++;
			assertEquals(knocked == 10 ? 0 : knocked, knockedFlags);
		}
	}

	@Test
	public void ballHittingAPinConservesMomentum()
	{
		synchronized( Application.screen )
		{
			newGame(0);
			// Contact is the sum of radii; offsets of contact/3 and 0.9 contact put the centres
			// about 0.96 contact apart, so the first tick meets an off-centre overlap.
			long contact = lane.pinRadius[0] + LaneScreen.currentBallRadius;
			lane.ballPosition[0] = LaneScreen.pinRest[0][0] + contact / 3L;
			lane.ballPosition[1] = LaneScreen.pinRest[0][1] + contact * 9L / 10L;
			lane.ballVelocity[0] = 0;
			lane.ballVelocity[1] = -LaneScreen.ballSpeed;
			lane.state = 6;
			lane.frameTime = 10L;
			long ballMass = LaneScreen.currentBallMass;
			long pinMass = LaneScreen.currentPinMass;
			// Only the ball moves before, along y, so afterX is compared as a fraction of before's
			// y momentum and both must stay within 1%.
			long before = ballMass * lane.ballVelocity[1];
			lane.tick();
			assertTrue(lane.pinHit);
			assertTrue(lane.pinVelocities[0][1] < 0);
			long afterX = ballMass * lane.ballVelocity[0] + pinMass * lane.pinVelocities[0][0];
			long afterY = ballMass * lane.ballVelocity[1] + pinMass * lane.pinVelocities[0][1];
			assertEquals(0.0, (double) afterX / before, 0.01);
			assertEquals(1.0, (double) afterY / before, 0.01);
		}
	}

	@Test
	public void pinHittingAStandingPinStopsWhereTheirRadiiTouch()
	{
		synchronized( Application.screen )
		{
			newGame(0);
			// Gives pins 2 to 9 the hiddenPin y, leaving pins 0 and 1 for the collision.
			for( int i = 2; i < 10; i++ )
				lane.pinPositions[i][1] = LaneScreen.hiddenPin;
			long contact = lane.pinRadius[0] + lane.pinRadius[1];
			// Pin 1 rests at the first spot; pin 0 starts 0.9 contact to its left, a tenth
			// overlapping, moving right at ballSpeed.
			lane.pinPositions[1][0] = LaneScreen.pinRest[0][0];
			lane.pinPositions[1][1] = LaneScreen.pinRest[0][1];
			lane.pinPositions[0][0] = LaneScreen.pinRest[0][0] - contact * 9L / 10L;
			lane.pinPositions[0][1] = LaneScreen.pinRest[0][1];
			lane.pinVelocities[0][0] = LaneScreen.ballSpeed;
			// Four times the rest y keeps the ball apart from the pins.
			lane.ballPosition[1] = LaneScreen.pinRest[0][1] * 4L;
			lane.state = 6;
			lane.frameTime = 10L;
			lane.tick();
			assertTrue(lane.pinHit);
			// head on and of equal weight: the moving pin stops at contact, the other goes on
			assertEquals(0L, lane.pinVelocities[0][0]);
			assertTrue(lane.pinVelocities[1][0] > 0);
			// Pin 0 must end one contact distance left of pin 1's spot, within 2% of contact.
			assertEquals(0.0, (double) (LaneScreen.pinRest[0][0] - contact - lane.pinPositions[0][0]) / contact, 0.02);
		}
	}

	@Test
	public void inGameMenuItemsAndTheLeftSoftKey()
	{
		synchronized( Application.screen )
		{
			newGame(0);
			// One roll of 4 so a game is under way before the menu is used.
			roll(4);
			// the left soft key opens the menu like the right one
			lane.handleKey(2048, 0);
			lane.tick();
			assertTrue(lane.menuOpen);
			lane.render(graphics);
			// Continue
			lane.handleKey(256, 0);
			assertFalse(lane.menuOpen);
			// New game at the same level
			chooseInMenu(1);
			// A new game must clear the roll count, mark scoreGrid[1][0] with -1 and set state 0.
			assertEquals(0, lane.rollCount);
			assertEquals(-1, lane.scoreGrid[1][0]);
			assertEquals(0, lane.state);
			// Vibration on/off
			boolean effects = Bowling.effectsEnabled;
			chooseInMenu(3);
			assertEquals(!effects, Bowling.effectsEnabled);
			lane.handleKey(256, 0);
			// Difficulty: the hardest level starts a new game
			chooseInMenu(2);
			assertSame(Bowling.difficultyMenu, Application.current);
			// UP from item 0 wraps to (0 + 3 - 1) % 3 = 2, the hardest level.
			Bowling.difficultyMenu.handleKey(2, 0);
			Bowling.difficultyMenu.handleKey(256, 0);
			assertSame(lane, Application.current);
			assertEquals(2, Bowling.level);
			assertEquals(LaneScreen.hardPinMass, LaneScreen.currentPinMass);
			// Main menu, then its Vibration item
			chooseInMenu(4);
			assertSame(Bowling.mainMenu, Application.current);
			// Main menu item 1 maps to in-game index 1 * 2 + 1 = 3, toggling vibration back.
			Bowling.mainMenu.handleKey(64, 0);
			Bowling.mainMenu.handleKey(256, 0);
			assertEquals(effects, Bowling.effectsEnabled);
		}
	}

	/**
	 * Opens the in-game menu with the right soft key and chooses item index from the top.
	 */
	private void chooseInMenu(int index)
	{
		// The right soft key opens the menu; a tick is needed before menuOpen is checked.
		lane.handleKey(8192, 0);
		lane.tick();
		assertTrue(lane.menuOpen);
		lane.menu.selected = 0;
		for( int i = 0; i < index; i++ )
			lane.handleKey(64, 0);
		// In MenuScreen.handleKey the right soft key chooses as FIRE does.
		lane.handleKey(8192, 0);
	}
}
