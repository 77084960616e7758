/*
 * Runs one bowling game on a single screen as a state machine kept in state: tick moves it through
 * a wait, a countdown that picks the start slot windIndex, two timed sweeps that fix an aim angle
 * and a curve value, a perspective roll down the lane, a top-view fixed-point simulation of ball
 * and pins, a result pause and a game-over message. tick and handleKey mostly set request flags,
 * and processEvents, called at the end of each tick, acts on them, scores rolls through scoreRoll
 * and re-racks through setupPins. render draws the view for the same state and rebuilds the frame
 * row from scoreGrid on each draw. tick and render read the ball and pin arrays, which exist only
 * after setupPins(null) has run, as resetLane does.
 */
package bowling;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.Application;
import engine.Effects;
import engine.FixedMath;
import engine.Screen;

/**
 * Uses frameTime, screenWidth, screenHeight, margin, menuRefresh, redraw, drawRegion and
 * drawString from Screen. The state values act as follows: 0 asks for a restart, 1 waits, 2 runs
 * the countdown, 3 sweeps swingX, 4 sweeps swingY, 5 rolls the ball in perspective, 6 simulates
 * ball and pins, 7 holds the result and 8 shows the game-over message.
 */
public final class LaneScreen extends Screen
{
	/**
	 * Request flags are set during tick or by handleKey and cleared by processEvents when it acts
	 * on them, so a request takes effect at the end of the current or the next tick.
	 */
	public boolean startRequested = false;
	public boolean releaseRequested = false;
	public boolean endRequested = false;
	public boolean scoreRequested = false;
	/**
	 * Start time in milliseconds of the result pause. Zero means no pause is running; otherwise
	 * processEvents holds state 7 until 2000 ms have passed.
	 */
	public long resultTimer = 0;
	/**
	 * Time at which the game-over message starts. processEvents sets it 500 ms in the future, so
	 * drawMessage draws nothing for that long.
	 */
	public long messageTimer = 0;
	public boolean restartRequested = false;
	public boolean menuRequested = false;
	/**
	 * Milliseconds below one 10 ms physics tick, carried from one simulatePhysics call to the
	 * next. It is static, so all instances share it, and resetLane zeroes it.
	 */
	public static long timeCarry = 0;
	public Image laneImage = null;
	public Image floorImage = null;
	public Image ballSprites = null;
	public Image pinSprites = null;
	public Image scoreSprites = null;
	public Image bannerImage = null;
	public Image titleImage = null;
	/**
	 * Counted up by render in state 1. tick starts the next roll once it exceeds 2, that is after
	 * three idle frames have been drawn.
	 */
	public int idleFrames = 0;
	public int state = 0;
	/**
	 * While menuOpen is true, keys go to the menu and states 1, 5, 6 and 7 make no progress.
	 * menuPending asks processEvents to open the menu on its next pass, and repaintPending makes
	 * render draw the frame row again.
	 */
	public boolean menuOpen = false;
	public boolean menuPending = false;
	public boolean repaintPending = false;
	/**
	 * Start slot from 0 to 6. Each slot moves the release point 6 inches further across the lane
	 * (see tick state 2).
	 */
	public int windIndex = 0;
	/**
	 * Millisecond counter kept between 0 and 6999 during the countdown; its thousands digit
	 * becomes windIndex.
	 */
	public long countdownMs = 0;
	public long countdownStart = 0;
	public long releaseX = 0;
	public long releaseY = 0;
	/**
	 * Current aim angle, bouncing between minSwingX and maxSwingX while state is 3. releaseX keeps
	 * the value at the moment of the key press.
	 */
	public long swingX = minSwingX;
	/**
	 * Current curve value, bouncing between minSwingY and maxSwingY while state is 4. releaseY
	 * keeps it, and moveBall turns it into sideways acceleration.
	 */
	public long swingY = minSwingY;
	/**
	 * Sweep amount per 1333 ms of frame time. resetLane sets it to 3/4, 1 or 5/4 of the range,
	 * depending on difficulty.
	 */
	public long swingSpeedX = maxSwingX - minSwingX;
	public long swingSpeedY = maxSwingY - minSwingY;
	/**
	 * Shared generator for the random start slot and for the per-pin pinSpin values.
	 */
	public static Random random = new Random(System.currentTimeMillis());
	public int[] pinFacing = null; // Blickrichtung der Kegel
	public long[] pinFallTime = null; // Zeit seit dem Fallen
	public boolean[] pinKnocked = null;
	/**
	 * Per-pin x and y in lane units. Both are set to hiddenPin when a pin leaves the lane or is
	 * left out of the rack, and the code tests y against hiddenPin to skip such pins.
	 */
	public long[][] pinPositions = null;
	public long[][] pinVelocities = null;
	public long[] pinRadius = null; // Radien der Kegel
	public long[] pinSpin = null; // Zuwachs des Radius nach einem Treffer
	/**
	 * x runs across the lane, with startX at the left lane edge and laneSpan as the full width
	 * including both gutters. y decreases as the ball travels toward the pins.
	 */
	public long[] ballPosition = null;
	public long[] ballVelocity = null;
	public boolean ballBounced = false;
	public boolean pinHit = false;
	public int rollCount = 0; // Aktueller Wurf
	public int pinsStanding = 0; // Anzahl der stehenden Kegel
	/**
	 * Columns 0 to 9 are the frames; columns 10 and 11 take the bonus rolls after a tenth-frame
	 * spare or strike. resetLane sets every cell to -1, which means not known yet.
	 */
	public int[][] scoreGrid = new int[5][12]; // Scoregrid
	/**
	 * Result of scoreRoll kept through the result pause. It holds the indices of the pins still
	 * standing with their count in the last element, or null, which asks for a full rack.
	 */
	public int[] pendingPins = null;
	/**
	 * Set by scoreRoll for the roll just scored. render shows the matching banner in state 7, and
	 * processEvents clears both before the next roll.
	 */
	public boolean strike = false;
	public boolean spare = false;
	public String scoreText = null;
	public MenuScreen menu = null;

	/**
	 * Per-frame source rectangles and anchor offsets inside pinSprites, 18 entries in each table.
	 * drawPin subtracts the offsets from the target centre.
	 */
	public static final int[] spriteSrcX = {54, 16, 70, 0, 33, 33, 54, 49, 34, 26, 54, 0, 0, 0, 73, 27, 64, 65};
	public static final int[] spriteSrcY = {0, 0, 15, 0, 0, 15, 35, 15, 25, 35, 47, 35, 25, 61, 44, 61, 69, 35};
	public static final int[] spriteWidth = {22, 17, 11, 17, 21, 17, 11, 17, 35, 28, 10, 27, 35, 27, 11, 27, 10, 5};
	public static final int[] spriteHeight = {15, 25, 29, 25, 15, 10, 12, 10, 10, 26, 34, 26, 10, 25, 33, 25, 17, 26};
	public static final int[] spriteOffsetX = {19, 14, 5, 3, 3, 3, 5, 13, 24, 19, 5, 8, 11, 8, 6, 19, 5, 2};
	public static final int[] spriteOffsetY = {12, 21, 20, 21, 12, 5, 2, 5, 4, 18, 24, 17, 4, 8, 10, 8, 14, 12};
	/**
	 * With 18 entries, topPinFrame is 16 and pinFrame is 17: the last two frames, after the 16
	 * direction frames.
	 */
	public final static int topPinFrame = spriteSrcX.length - 2;
	public final static int pinFrame = spriteSrcX.length - 1;
	/**
	 * Source rectangles in ballSprites. Entries 0 to 10 get smaller step by step and serve the
	 * perspective ball in drawLane.
	 */
	public static final int[] ballSrcX = {0, 26, 0, 47, 48, 33, 21, 53, 43, 35, 29, 0, 21, 42};
	public static final int[] ballSrcY = {20, 20, 46, 37, 20, 42, 46, 54, 55, 56, 59, 0, 0, 0};
	public static final int[] ballSrcWidth = {26, 22, 20, 16, 15, 14, 12, 10, 10, 8, 6, 21, 21, 21};
	public static final int[] ballSrcHeight = {26, 22, 19, 17, 15, 14, 13, 10, 10, 8, 6, 20, 20, 20};
	/**
	 * drawPin shows a pin as lying down once its pinFallTime reaches this value, 0.3.
	 * simulatePhysics adds each tick's delta while the pin moves and jumps straight to this value
	 * when it stops.
	 */
	public static final long fallDelay = FixedMath.ratio(300L, 1000L);
	/**
	 * Thresholds for the ratio |vy| / |vx| in drawPin; they split each quadrant into three sprite
	 * directions.
	 */
	public static final long slopeLow = FixedMath.atan(FixedMath.div(FixedMath.PI, FixedMath.toFixed(8L)));
	public static final long slopeHigh = FixedMath.atan(FixedMath.mul(FixedMath.PI, FixedMath.ratio(3L, 8L)));
	// ein Zoll in Metern
	public static final long inch = FixedMath.ratio(254L, 10000L);
	// ein Fuss in Metern
	public static final long foot = FixedMath.ratio(3048L, 10000L);
	// eine Unze in Kilogramm
	public static final long ounce = FixedMath.ratio(28349L, 1000000L);
	/**
	 * Difficulty sets, which resetLane copies into the current values. They differ in pin and ball
	 * size and mass, and in how far a pin must move before it counts as knocked.
	 */
	public final static long easyPinRadius = FixedMath.mul(FixedMath.ratio(4797L, 2000L), inch);
	public static final long easyPinMass = FixedMath.mul(FixedMath.toFixed(54L), ounce);
	public static final long easyBallMass = FixedMath.mul(FixedMath.toFixed(250L), ounce);
	public final static long easyBallRadius = FixedMath.mul(FixedMath.ratio(8594L, 2000L), inch);
	/**
	 * Easy counts a pin as knocked after it moves half its radius; medium needs radius / 1.8, and
	 * hard needs radius / (4/3), three quarters of it.
	 */
	public static final long easyKnockDistance = FixedMath.div(easyPinRadius, 131072L); // 131072 = 65536 * 2
	public static final long mediumPinRadius = FixedMath.mul(FixedMath.ratio(4770L, 2000L), inch);
	public static final long mediumPinMass = FixedMath.mul(FixedMath.toFixed(55L), ounce);
	public static final long mediumBallMass = FixedMath.mul(FixedMath.toFixed(248L), ounce);
	public static final long mediumBallRadius = FixedMath.mul(FixedMath.ratio(8594L, 2000L), inch);
	public static final long mediumKnockDistance = FixedMath.div(mediumPinRadius, FixedMath.ratio(9L, 5L));
	public static final long hardPinRadius = FixedMath.mul(FixedMath.ratio(4735L, 2000L), inch);
	public static final long hardPinMass = FixedMath.mul(FixedMath.toFixed(58L), ounce);
	public static final long hardBallMass = FixedMath.mul(FixedMath.toFixed(226L), ounce);
	public static final long hardBallRadius = FixedMath.mul(FixedMath.ratio(8000L, 2000L), inch);
	public static final long hardKnockDistance = FixedMath.div(hardPinRadius, FixedMath.ratio(4L, 3L));
	/**
	 * Current difficulty values read by the physics; in this class only resetLane assigns them.
	 */
	public static long currentPinMass = easyPinMass;
	public static long currentPinRadius = easyPinRadius;
	/**
	 * Each simulation tick multiplies a moving pin's velocity by 0.985, so after 100 ticks about
	 * 22 percent of the speed is left.
	 */
	public static final long stepSize = FixedMath.ratio(985L, 1000L);
	/**
	 * Computed once from the starting value of currentPinMass; resetLane changing currentPinMass does
	 * not change it.
	 */
	public static final long stopThreshold = FixedMath.mul(FixedMath.ratio(10L, 1000L),
			FixedMath.mul(currentPinMass, FixedMath.ratio(981L, 100L)));
	/**
	 * Once the ball has left the lane, simulatePhysics asks for scoring when no visible pin's vx +
	 * vy reaches this value, 1000 / 3600.
	 */
	public static final long rollThreshold = FixedMath.ratio(1000L, 3600L);
	public static long currentBallMass = easyBallMass;
	public static long currentBallRadius = easyBallRadius;
	/**
	 * Release speed, 30000 / 3600, about 8.33 length units per second. releaseX only sets its
	 * direction.
	 */
	public static final long ballSpeed = FixedMath.ratio(30000L, 3600L);
	public static long currentKnockDistance = easyKnockDistance;
	/**
	 * Upper bound for the random factor that setupPins multiplies into pinSpin.
	 */
	public static final long halfUnit = FixedMath.ratio(1L, 2L);
	public static final long startX = FixedMath.mul(FixedMath.toFixed(9L), inch); // Startposition des Balls in X-Achse
	public static final long pinGap = FixedMath.mul(FixedMath.ratio(34188L, 1000L), inch);
	public static final long pinRowGap = FixedMath.mul(FixedMath.toFixed(2L), inch);
	/**
	 * When the ball's y falls below this value, 4 feet before the head pin's y, tick state 5 hands
	 * over to the top-view simulation.
	 */
	public static final long rollLimit = pinRowGap + pinGap + FixedMath.mul(FixedMath.toFixed(4L), foot);
	public final static long laneWidth = FixedMath.mul(FixedMath.toFixed(42L), inch); // Breite des Bowlingplatzes
	public static final long headPinDistance = FixedMath.mul(FixedMath.toFixed(60L), foot);
	/**
	 * Within these last 15 feet before the head pin row, moveBall applies curveFactor; farther
	 * away it applies only curveFactorSlow.
	 */
	public static final long curveZone = FixedMath.mul(FixedMath.toFixed(15L), foot);
	/**
	 * Full modelled width: the lane plus a gutter startX wide on each side, so lane x runs from
	 * startX to startX + laneWidth.
	 */
	public static final long laneSpan = laneWidth + startX + startX;
	public static final long pinSpan = headPinDistance + pinGap;
	public static final long aimDistance = FixedMath.mul(FixedMath.toFixed(30L), foot);
	/**
	 * Aim limits: a quarter turn plus or minus the angle whose tangent is half the lane width over
	 * 30 feet, so the extremes point at the lane edges 30 feet out. At exactly HALF_PI the release
	 * velocity points straight toward smaller y.
	 */
	public final static long minSwingX = FixedMath.HALF_PI - FixedMath.atan(FixedMath.div(FixedMath.div(laneWidth,
			131072L), aimDistance)); // 131072 = 65536 * 2
	public final static long maxSwingX = FixedMath.HALF_PI + FixedMath.atan(FixedMath.div(FixedMath.div(laneWidth,
			131072L), aimDistance));
	/**
	 * Curve limits: plus or minus three quarters of ballSpeed, scaled by laneWidth / pinSpan.
	 */
	public static final long minSwingY = -FixedMath.mul(FixedMath.mul(FixedMath.div(laneWidth, pinSpan), ballSpeed), FixedMath.ratio(3L, 4L));
	public static final long maxSwingY = FixedMath.mul(FixedMath.mul(FixedMath.div(laneWidth, pinSpan), ballSpeed), FixedMath.ratio(3L, 4L));
	/**
	 * headPinDistance / curveZone = 4, so this is 3.8 and the slow one 0.2.
	 */
	public static final long curveFactor = FixedMath.div(FixedMath.mul(FixedMath.ratio(95L, 100L), headPinDistance), curveZone);
	public static final long curveFactorSlow = FixedMath.div(FixedMath.mul(FixedMath.ratio(5L, 100L), headPinDistance), curveZone);
	/**
	 * Sentinel coordinate for pins not on the lane. 262144 is twice the 131072 noted as 65536 * 2,
	 * so this is startX times -4, outside the modelled area.
	 */
	public static final long hiddenPin = FixedMath.mul(-startX, 262144L);
	/**
	 * Rack positions, filled by the constructor. They are static, so every instance shares them.
	 */
	public static long[][] pinRest = new long[10][2]; // Ausgangsposition der Kegel
	/**
	 * Screen origins of the lane and floor images. layout sets them and every draw method reads
	 * them.
	 */
	public static int laneOffsetX = 0;
	public static int laneOffsetY = 0;
	public static int floorOffsetX = 0;
	public static int floorOffsetY = 0;
	/**
	 * Pixels per length unit in the top view; the lane width maps to 96 pixels.
	 */
	public static final long pinDrawScale = FixedMath.div(FixedMath.toFixed(96L), laneWidth);
	/**
	 * Constants of the perspective projection that drawLane uses for the rolling ball. ballLimit
	 * is the vertical extent mapped to 220 pixels, and ballStep is the horizontal extent mapped to
	 * 176 pixels.
	 */
	public static final long ballScale = FixedMath.ratio(5588L, 10000L);
	public static final long ballRange = FixedMath.mul(FixedMath.toFixed(200L), inch) + FixedMath.mul(FixedMath.toFixed(8L), inch);
	public static final long ballSpan = FixedMath.mul(FixedMath.tan(FixedMath.mul(FixedMath.div(FixedMath.ratio(309L, 4L), FixedMath.toFixed(360L)), FixedMath.TWO_PI)), ballScale);
	public static final long ballLimit = ballScale + FixedMath.mul(FixedMath.tan(FixedMath.mul(FixedMath.div(FixedMath.ratio(576L, 100L), FixedMath.toFixed(360L)), FixedMath.TWO_PI)), ballSpan);
	public static final long ballStep = FixedMath.mul(FixedMath.mul(FixedMath.tan(FixedMath.mul(FixedMath.div(FixedMath.ratio(15L, 2L), FixedMath.toFixed(360L)), FixedMath.TWO_PI)), ballSpan), 131072L);
	/**
	 * Height in pixels of the frame row at the top of the screen; lane drawing starts below it.
	 */
	private static final int SCOREBOARD_OFFSET = 27;

	/**
	 * Builds the ten-pin triangle in pinRest. The head pin sits at the lane centre and the rows
	 * step back toward smaller y: pins 1 and 2, then 3 to 5, then 6 to 9.
	 */
	public LaneScreen()
	{
		super(true);

		// Startaufstellung

		long pinSpacingHorizontal = FixedMath.mul(FixedMath.toFixed(6L), inch);
		// The vertical row step is sqrt(144 - 36) inches, about 10.39. Together with the 6-inch
		// sideways step, this puts neighbouring pins in adjacent rows 12 inches apart, centre to
		// centre.
		long pinSpacingVertical = FixedMath.mul(FixedMath.sqrt(FixedMath.toFixed(144L) - FixedMath.toFixed(36L)),
				inch);
		pinRest[0][0] = laneSpan / 2L;
		pinRest[0][1] = pinGap + pinRowGap;
		pinRest[1][0] = pinRest[0][0] - pinSpacingHorizontal;
		pinRest[1][1] = pinRest[0][1] - pinSpacingVertical;
		pinRest[2][0] = pinRest[0][0] + pinSpacingHorizontal;
		pinRest[2][1] = pinRest[0][1] - pinSpacingVertical;
		pinRest[3][0] = pinRest[1][0] - pinSpacingHorizontal;
		pinRest[3][1] = pinRest[1][1] - pinSpacingVertical;
		pinRest[4][0] = pinRest[0][0];
		pinRest[4][1] = pinRest[1][1] - pinSpacingVertical;
		pinRest[5][0] = pinRest[2][0] + pinSpacingHorizontal;
		pinRest[5][1] = pinRest[1][1] - pinSpacingVertical;
		pinRest[6][0] = pinRest[3][0] - pinSpacingHorizontal;
		pinRest[6][1] = pinRest[3][1] - pinSpacingVertical;
		// The back row sits at the centre minus 3, minus 1, plus 1 and plus 3 times
		// pinSpacingHorizontal. Pins 7 and 8 are placed from the head pin, pins 6 and 9 from the
		// outer pins of row 3.
		pinRest[7][0] = pinRest[0][0] - pinSpacingHorizontal;
		pinRest[7][1] = pinRest[3][1] - pinSpacingVertical;
		pinRest[8][0] = pinRest[0][0] + pinSpacingHorizontal;
		pinRest[8][1] = pinRest[3][1] - pinSpacingVertical;
		pinRest[9][0] = pinRest[5][0] + pinSpacingHorizontal;
		pinRest[9][1] = pinRest[3][1] - pinSpacingVertical;
	}

	/**
	 * Centres the lane and floor images horizontally, with 88 as their half width, and places them
	 * vertically. floorImage must already be loaded.
	 */
	public final void layout()
	{
		// mat-bild
		laneOffsetX = screenWidth / 2 - 88;
		// Centres the lane in the area below the scoreboard, then the clamp below keeps its top no
		// lower than SCOREBOARD_OFFSET. For example, screenHeight 320 gives 146 - 96 + 27 = 77,
		// clamped to 27, while 160 gives 66 - 96 + 27 = -3, and drawLane then crops the top.
		laneOffsetY = (screenHeight - SCOREBOARD_OFFSET) / 2 - 96 + SCOREBOARD_OFFSET;
		// bodenbild
		floorOffsetX = screenWidth / 2 - 88;
		floorOffsetY = screenHeight / 2 - 108;
		if( laneOffsetY > SCOREBOARD_OFFSET )
			laneOffsetY = SCOREBOARD_OFFSET;
		// Moves the floor up when it would end above the screen bottom, so the top view reaches
		// the lower edge.
		if( (floorOffsetY + floorImage.getHeight()) < screenHeight )
			floorOffsetY = screenHeight - floorImage.getHeight();
	}

	/**
	 * Advances the current state by one frame, then runs processEvents, so requests set here or by
	 * handleKey take effect in the same call.
	 */
	public final void tick()
	{
		switch( state )
		{
		// Case 0 falls through into case 1. Its restart request makes processEvents set state to
		// 1.
		case 0:
			restartRequested = true;
		case 1:
			// idleFrames grows only in render, so the start waits until three idle frames have
			// been drawn. With the menu open, the count is reset but no start is requested.
			if( idleFrames > 2 )
			{
				idleFrames = 0;
				if( !menuOpen )
					startRequested = true;
			}
			break;
		case 2:
			final long countdownDuration = 1500L;
			long elapsed = System.currentTimeMillis()
					- countdownStart;
			// During the first 1500 ms the counter advances by the time still left, so windIndex
			// spins fast at first and then slows. At 500 ms elapsed it moves 1000 ms, one slot,
			// per frame; near 1400 ms it moves only 100 ms.
			if( elapsed < countdownDuration )
			{
				countdownMs += countdownDuration - elapsed;
				countdownMs = FixedMath.mod(countdownMs, 7000L);
				windIndex = (int) (countdownMs / 1000L);
				break;
			}
			// Once the countdown ends, the start x is fixed: 3 inches inside the lane edge plus 6
			// inches per windIndex. Slot 6 therefore starts 39 inches in, 3 inches short of the
			// right edge of the 42-inch lane.
			ballPosition[0] = startX + FixedMath.mul(FixedMath.toFixed(3L), inch);
			ballPosition[0] += FixedMath.mul(FixedMath.toFixed(windIndex),
					FixedMath.mul(FixedMath.toFixed(6L), inch));
			// Falls through into case 3, so the first aim step runs in this same tick.
			state = 3;
		case 3:
			// Adds frameTime / 1333 of swingSpeedX per frame. At medium speed one full sweep
			// across the range takes 1333 ms; on easy it takes about 1778 ms and on hard about
			// 1066 ms.
			swingX = swingX
					+ FixedMath.mul(FixedMath.ratio(frameTime, 1333L), swingSpeedX);
			// An overshoot is mirrored back inside the range and the direction is reversed. For
			// example, landing 0.1 past maxSwingX places the value 0.1 below maxSwingX, now moving
			// down.
			if( swingX > maxSwingX )
			{
				swingX = maxSwingX - (swingX - maxSwingX);
				swingSpeedX = -FixedMath.abs(swingSpeedX);
			}
			if( swingX < minSwingX )
			{
				swingX = minSwingX + (minSwingX - swingX);
				swingSpeedX = FixedMath.abs(swingSpeedX);
			}
			break;
		case 4:
			// Same mirrored sweep as in state 3, applied to the curve value.
			swingY = swingY
					+ FixedMath.mul(FixedMath.ratio(frameTime, 1333L), swingSpeedY);
			if( swingY > maxSwingY )
			{
				swingY = maxSwingY - (swingY - maxSwingY);
				swingSpeedY = -FixedMath.abs(swingSpeedY);
			}
			if( swingY < minSwingY )
			{
				swingY = minSwingY + (minSwingY - swingY);
				swingSpeedY = FixedMath.abs(swingSpeedY);
			}
			break;
		case 5:
			// The moving states skip their step while the menu is open, so the scene stays frozen.
			if( !menuOpen )
			{
				moveBall();
				// Once the ball is within rollLimit of the pins, the top-view simulation takes
				// over.
				if( ballPosition[1] < rollLimit )
					endRequested = true;
			}
			break; // freistehender Ball
		case 6:
			if( !menuOpen )
			{
				simulatePhysics(false);
			}
			break; // Rollende Kugel
		case 7:
			if( !menuOpen )
			{
				// State 7 keeps the pins sliding, but with collisions and knock marking turned
				// off.
				simulatePhysics(true);
			}
			break; // Nachlauf Ergebnis
		default:
			break;
		}
		processEvents();
	}

	/**
	 * Applies pending requests in a fixed order: start, release, end of roll, scoring, result
	 * pause, restart, main menu, in-game menu. A flag handled earlier can change what later blocks
	 * see in the same call; for example, a scoreRequested set by the simulation is scored and
	 * starts its pause at once.
	 */
	private void processEvents()
	{
		if( startRequested )
		{
			// Asks for a garbage collection before each new countdown.
			System.gc();
			startRequested = false;
			state = 2;
			// Picks a random start slot from 0 to 6 and seeds countdownMs with it, so the
			// countdown spins on from that slot.
			windIndex = (int) (FixedMath.abs(random.nextInt()) % 7L);
			countdownMs = windIndex * 1000;
			countdownStart = System.currentTimeMillis();
		}
		if( releaseRequested )
		{
			releaseRequested = false;
			// Recomputes the start x from windIndex as tick state 2 does, then sets the velocity
			// to -ballSpeed times (cos, sin) of releaseX. At releaseX = HALF_PI this gives (0,
			// -ballSpeed), straight toward the pins.
			ballPosition[0] = startX + FixedMath.mul(FixedMath.toFixed(3L), inch);
			ballPosition[0] += FixedMath.mul(FixedMath.toFixed(windIndex),
					FixedMath.mul(FixedMath.toFixed(6L), inch));
			ballVelocity[0] = -FixedMath.mul(ballSpeed, FixedMath.cos(releaseX));
			ballVelocity[1] = -FixedMath.mul(ballSpeed, FixedMath.sin(releaseX));
			// The sweeps restart for the next roll; releaseX and releaseY keep their values for
			// moveBall.
			swingX = minSwingX;
			swingY = minSwingY;
			state = 5;
		}
		if( endRequested )
		{
			endRequested = false;
			state = 6;
		}
		if( scoreRequested )
		{
			scoreRequested = false;
			// scoreRoll updates scoreGrid and returns the pins to keep for the second roll, or
			// null for a full rack.
			pendingPins = scoreRoll();
			if( strike )
				if( Bowling.effectsEnabled )
					Effects.trigger(Bowling.strikeEffect, 1);
			// Starts the result pause; the block below holds state 7 for 2000 ms.
			resultTimer = System.currentTimeMillis();
		}
		if( resultTimer != 0 )
		{
			long elapsed = System.currentTimeMillis() - resultTimer;
			// handleKey subtracts 2000 from resultTimer in state 7, which ends this pause on the
			// next pass.
			if( elapsed < 2000L )
			{
				state = 7;
			} else
			{
				resultTimer = 0;
				// scoreRoll writes 14 into scoreGrid[0][11] when the game is over.
				if( scoreGrid[0][11] != 14 )
				{
					setupPins(pendingPins); // No game over; just reset lane for next roll without resetting score board
					// The frame flags are cleared, and the idle state leads into a new countdown.
					strike = false;
					spare = false;
					idleFrames = 0;
					state = 1;
				} else
				{
					setupPins(null);
					// The running total of frame 10 is the final score.
					Bowling.finalScore = scoreGrid[4][9];
					scoreText = String.valueOf(Bowling.finalScore);
					// The message starts 500 ms from now; drawMessage draws nothing until then.
					messageTimer = System.currentTimeMillis()
							+ 500L;
					Application.screen.addCommand(new Command(Bowling.texts[3], Command.OK, 0));
					state = 8;
				}
			}
		}
		// Set only by tick state 0.
		if( restartRequested )
		{
			restartRequested = false;
			idleFrames = 0;
			state = 1;
		}
		if( menuRequested )
		{
			menuRequested = false;
			Bowling.controller.show(Bowling.MAIN_MENU);
		}
		if( menuPending )
		{
			menuPending = false;
			menuOpen = true;
			Application.screen.addCommand(new Command(Bowling.texts[3], Command.OK, 0));
			// Built on first opening and reused afterwards.
			if( menu == null )
			{
				menu = new MenuScreen();
				menu.owner = Bowling.controller;
				menu.addItem(Bowling.texts[41], 0, 0);
				menu.addItem(Bowling.texts[13], 0, 0);
				menu.addItem(Bowling.texts[14], 0, 0);
				menu.addItem(Bowling.texts[15], 0, 0);
				menu.addItem(Bowling.texts[19], 0, 0);
				menu.addItem(Bowling.texts[16], 0, 0);
				menu.selected = 0;
			}
		}
		// While the menu is open, redraw runs once per opening, because menuRefresh is set again
		// only while the menu is closed. render repaints the frame row on every frame meanwhile.
		if( menuOpen )
		{
			if( menuRefresh )
			{
				menuRefresh = false;
				redraw();
			}
			repaintPending = true;
		} else
			menuRefresh = true;
	}

	/**
	 * Codes 256, 2048 and 8192 act only while the menu is closed; other codes are ignored then.
	 * With the menu open, every key goes to the menu and is followed by a redraw.
	 */
	public final void handleKey(int code, int type)
	{
		if( !menuOpen )
		{
			if( code == 256 )
			{
				switch( state )
				{
				// Two presses make a throw. The first freezes the aim and starts the curve sweep;
				// the second freezes the curve and asks processEvents to release the ball.
				case 3:
					releaseX = swingX;
					state = 4;
					break;
				case 4:
					releaseY = swingY;
					releaseRequested = true;
					break;
				case 7:
					// Moves the result start back by the whole pause, so processEvents ends the
					// pause on the next tick.
					resultTimer -= 2000L;
					break;
				default:
					break;
				}
				return;
			}
			if( code == 2048 )
			{
				Bowling.handleLeftSoftKey();
				return;
			}
			if( code == 8192 )
			{
				// Outside the game-over state this opens the in-game menu. At game over it returns
				// to the main menu and re-racks all pins.
				if( state != 8 )
				{
					menuPending = true;
				} else
				{
					menuRequested = true;
					setupPins(null);
				}
				return;
			}
		} else
		{
			if( menu != null )
			{
				menu.handleKey(code, type);
				redraw();
			}
		}
	}

	/**
	 * Starts a new game: difficulty 0 selects the easy set, 1 the medium set and any other value
	 * the hard set. It blanks the score grid, loads that set's sizes, masses, knock distance and
	 * sweep speeds, clears every request and roll variable, and sets up a full rack.
	 */
	public final void resetLane(int difficulty)
	{
		// -1 marks every score cell as empty; scoreRoll and drawFrameCell test for it.
		for( int i = 0; i < 5; ++i )
			for( int j = 0; j < scoreGrid[0].length; ++j )
				scoreGrid[i][j] = -1;
		if( difficulty == 0 )
		{
			currentPinRadius = easyPinRadius;
			currentPinMass = easyPinMass;
			currentBallMass = easyBallMass;
			currentBallRadius = easyBallRadius;
			currentKnockDistance = easyKnockDistance;
			// The sweep speed is 3/4 of the range per 1333 ms on easy, the full range on medium
			// and 5/4 on hard.
			swingSpeedX = FixedMath.mul(
					(maxSwingX - minSwingX),
					FixedMath.ratio(3L, 4L));
			swingSpeedY = FixedMath.mul(
					(maxSwingY - minSwingY),
					FixedMath.ratio(3L, 4L));
		} else if( difficulty == 1 )
		{
			currentPinRadius = mediumPinRadius;
			currentPinMass = mediumPinMass;
			currentBallMass = mediumBallMass;
			currentBallRadius = mediumBallRadius;
			currentKnockDistance = mediumKnockDistance;
			swingSpeedX = maxSwingX - minSwingX;
			swingSpeedY = maxSwingY - minSwingY;
		} else
		{
			currentPinRadius = hardPinRadius;
			currentPinMass = hardPinMass;
			currentBallMass = hardBallMass;
			currentBallRadius = hardBallRadius;
			currentKnockDistance = hardKnockDistance;
			swingSpeedX = FixedMath.mul(
					(maxSwingX - minSwingX),
					FixedMath.ratio(5L, 4L));
			swingSpeedY = FixedMath.mul(
					(maxSwingY - minSwingY),
					FixedMath.ratio(5L, 4L));
		}
		startRequested = false;
		releaseRequested = false;
		endRequested = false;
		scoreRequested = false;
		resultTimer = 0;
		restartRequested = false;
		menuRequested = false;
		timeCarry = 0;
		windIndex = 0;
		countdownMs = 0;
		countdownStart = 0;
		releaseX = 0;
		releaseY = 0;
		swingX = minSwingX;
		swingY = minSwingY;
		ballBounced = false;
		pinHit = false;
		rollCount = 0;
		pinsStanding = 0;
		pendingPins = null;
		strike = false;
		spare = false;
		setupPins(null);
	}

	// scoreRoll registers a roll in the score grid, rows:
	// 0 = frame state (11 = open, 12 = spare, 13 = strike; [0][11] = 14 game over)
	// 1 = first roll
	// 2 = second roll
	// 3 = frame score
	// 4 = running total
	private int[] scoreRoll()
	{
		// Once the game-over mark 14 is set, further calls change nothing and return null.
		if( scoreGrid[0][11] != 14 )
		{
			// pinsLeft lists the indices of pins not knocked, with their count in its last
			// element, which is the format setupPins expects.
			int[] pinsLeft = new int[11];
			int index = 0;
			for( int c = 0; c < 10; c++ )
			{
				if( !pinKnocked[c] )
				{
					pinsLeft[index++] = c;
				}
			}
			pinsLeft[10] = index;
			// Pins knocked this roll are those standing before it minus those left. On a second
			// roll, pinsStanding is the number the first roll left.
			int knocked = pinsStanding - index;
			// rollCount uses two slots per frame, so an even value is a first roll and rollCount /
			// 2 is the frame column. A strike uses up both slots of its frame.
			int val1 = rollCount;
			int val2 = rollCount / 2;
			if( (val1 % 2) == 0 )
			{
				// A strike stores 10 in row 2, not row 1, and bumps rollCount here as well as at
				// the end, skipping the frame's second roll. For example, a strike at rollCount 0
				// leaves it at 2.
				if( knocked == 10 )
				{
					scoreGrid[0][val2] = 13;
					scoreGrid[2][val2] = knocked;
					scoreGrid[3][val2] = knocked;
					strike = true;
					rollCount++;
				} else
				{
					// Column 11 holds the last bonus roll. It gets the open state at once, since
					// no second roll follows there.
					if( val2 == 11 )
					{
						scoreGrid[0][val2] = 11;
					}
					scoreGrid[1][val2] = knocked;
					scoreGrid[3][val2] = knocked;
				}
			} else
			{
				scoreGrid[2][val2] = knocked;
				scoreGrid[3][val2] += knocked;
				// Ten pins over both rolls is a spare. In bonus columns 10 and 11 the state is
				// recorded, but the spare flag is not raised.
				if( scoreGrid[3][val2] == 10 )
				{
					scoreGrid[0][val2] = 12;
					if( val2 != 10 && val2 != 11 )
					{
						spare = true;
					}
				} else
				{
					scoreGrid[0][val2] = 11;
				}
			}
			// Fills in the running total of each frame still at -1 whose bonus rolls are known.
			// For example, a strike in frame 0 followed by 3 and 4 gets no total until frame 1 is
			// complete; then frame 0 becomes 10 + 3 + 4 = 17 and frame 1 becomes 17 + 7 = 24.
			for( int i = 0; i < 11; i++ )
			{
				if( scoreGrid[4][i] == -1 )
				{
					if( scoreGrid[0][i] == 13 ) // strike
					{
						// A following frame gets a state only once it is complete or a strike, so
						// a non-strike next frame supplies both of its rolls here.
						if( scoreGrid[0][i + 1] != -1
								&& scoreGrid[0][i + 1] != 13 )
						{
							scoreGrid[3][i] += scoreGrid[1][i + 1]
									+ scoreGrid[2][i + 1];
							if( i > 0 )
								scoreGrid[4][i] = scoreGrid[4][i - 1]
										+ scoreGrid[3][i];
							else
								scoreGrid[4][i] = scoreGrid[3][i];
						} else if( i < 10 && scoreGrid[0][i + 1] != -1
								&& scoreGrid[0][i + 2] != -1 )
						{
							// Two strikes in a row: the bonus is the next frame's 10 plus either
							// the first roll of the frame after it or, if that frame is also a
							// strike, its 10 from row 2.
							if( scoreGrid[0][i + 2] != 13 )
							{
								scoreGrid[3][i] += scoreGrid[2][i + 1]
										+ scoreGrid[1][i + 2];
								
							} else
							{
								scoreGrid[3][i] += scoreGrid[2][i + 1]
										+ scoreGrid[2][i + 2];
							}
							if( i > 0 )
								scoreGrid[4][i] = scoreGrid[4][i - 1]
										+ scoreGrid[3][i];
							else
								scoreGrid[4][i] = scoreGrid[3][i];
						}
					} else if( scoreGrid[0][i] == 12 ) // spare
					{
						// A spare takes one bonus roll: 10 if the next frame is a strike,
						// otherwise that frame's first roll as soon as it is recorded.
						if( scoreGrid[0][i + 1] == 13 )
						{
							scoreGrid[3][i] += scoreGrid[2][i + 1];
							if( i > 0 )
								scoreGrid[4][i] = scoreGrid[4][i - 1]
										+ scoreGrid[3][i];
							else
								scoreGrid[4][i] = scoreGrid[3][i];
						} else if( scoreGrid[1][i + 1] != -1 )
						{
							scoreGrid[3][i] += scoreGrid[1][i + 1];
							if( i > 0 )
								scoreGrid[4][i] = scoreGrid[4][i - 1]
										+ scoreGrid[3][i];
							else
								scoreGrid[4][i] = scoreGrid[3][i];
						}
					} else if( scoreGrid[0][i] == 11 ) // regular
					{
						// An open frame needs no bonus. After frame 0, it waits until the previous
						// frame has a state before adding to its total.
						if( i == 0 )
							scoreGrid[4][0] = scoreGrid[3][0];
						else
						{
							if( scoreGrid[0][i - 1] != -1 )
								scoreGrid[4][i] = scoreGrid[4][i - 1]
										+ scoreGrid[3][i];
						}
					}
				}
			}
			// Game-over rules, checked before the final increment of rollCount. An open tenth
			// frame ends after its second roll (slot 19), a spare after the bonus roll in slot 20,
			// and a strike after two bonus rolls: at slot 21, or at slot 22 when the first bonus
			// roll was also a strike.
			if( rollCount >= 19 && scoreGrid[0][9] != 12
					&& scoreGrid[0][9] != 13 )
			{
				scoreGrid[0][11] = 14;
			} else if( rollCount >= 20 && scoreGrid[0][9] == 12 )
			{
				scoreGrid[0][11] = 14;
			} else if( rollCount >= 21 && scoreGrid[0][9] == 13
					&& scoreGrid[0][10] != 13 )
			{
				scoreGrid[0][11] = 14;
			} else if( rollCount >= 22 )
			{
				scoreGrid[0][11] = 14;
			}
			rollCount++;
			// Alle kegel gefallen?
			if( index > 0 && ((val1 % 2) == 0) )
			{
				// Only a first roll that leaves pins standing returns them. A strike or any second
				// roll returns null, so the next roll gets a full rack.
				return pinsLeft;
			}
		}
		return null;
	}

	/**
	 * Moves the ball one frame during the perspective phase. It adds the curve acceleration, then
	 * advances x and y by velocity times frame seconds; in a gutter it instead eases x toward the
	 * gutter centre while y keeps moving.
	 */
	private void moveBall()
	{
		final long deltaTime = FixedMath.ratio(frameTime, 1000L);
		// releaseY acts as sideways acceleration: curveFactor (3.8) inside the last curveZone
		// before the pins, curveFactorSlow (0.2) farther out, so most of the hook happens near the
		// pins.
		if( ballPosition[1] < pinRowGap + pinGap + curveZone )
		{
			ballVelocity[0] = ballVelocity[0]
					+ FixedMath.mul(FixedMath.mul(releaseY, curveFactor),
							deltaTime);
		} else
		{
			ballVelocity[0] = ballVelocity[0]
					+ FixedMath.mul(FixedMath.mul(releaseY, curveFactorSlow),
							deltaTime);
		}
		long deltaPositionX = FixedMath.mul(ballVelocity[0],
				deltaTime);
		long deltaPositionY = FixedMath.mul(ballVelocity[1],
				deltaTime);
		// In the left gutter, x moves 1/16 of the way toward startX / 3 each frame and sideways
		// velocity is ignored; with startX at 9 inches, a ball at 6 inches moves to 6 - 3/16 =
		// 5.8125 inches. The right gutter eases in the same way toward startX * 8/9 past the lane
		// edge.
		if( ballPosition[0] < startX )
		{
			ballPosition[0] = ballPosition[0]
					- FixedMath.div(ballPosition[0]
							- FixedMath.mul(startX,
									FixedMath.ratio(1L, 3L)),
							FixedMath.toFixed(16L));
			deltaPositionX = 0;
			ballBounced = true;
		} else if( ballPosition[0] > startX + laneWidth )
		{
			ballPosition[0] = ballPosition[0]
					+ FixedMath.div(startX
							+ laneWidth
							+ FixedMath.mul(startX,
									FixedMath.ratio(8L, 9L))
							- ballPosition[0], FixedMath.toFixed(16L));
			deltaPositionX = 0;
			ballBounced = true;
		}
		ballPosition[0] += deltaPositionX;
		ballPosition[1] += deltaPositionY;
	}

	/**
	 * Advances the ball and pins in fixed ticks for the top view. Each tick moves the ball with
	 * gutter easing and slows, moves and clips each visible pin; unless stopAtResult is set, it
	 * also resolves ball-pin and pin-pin contacts and marks knocked pins. In state 6 it then
	 * decides whether the roll is over.
	 */
	private void simulatePhysics(boolean stopAtResult)
	{
		// Ticks with max 10 millis of simulated time
		frameTime += timeCarry;
		int ticks = (int) (frameTime / 10L);
		timeCarry = frameTime % 10L;
		// Each 10 ms tick advances the simulation by 10 / 1500, two thirds of 10 ms, so the top
		// view runs slower than real time.
		long delta = FixedMath.ratio(10L, 1500L);
		// Under 10 ms, one short tick of carry / 1500 runs instead and the carry is used up. Above
		// 12 ticks the rest is dropped, which caps one call at 120 ms.
		if( ticks <= 0 )
		{
			ticks = 1;
			delta = FixedMath.ratio(timeCarry, 1500L);
			timeCarry = 0;
		} else if( ticks > 12 )
		{
			ticks = 12;
		}
		for( int step = 0; step < ticks; step++ )
		{
			long deltaX = FixedMath.mul(ballVelocity[0], delta);
			long deltaY = FixedMath.mul(ballVelocity[1], delta);
			// Kugel Wandbegrenzung
			if( ballPosition[0] <= startX )
			{
				ballPosition[0] = ballPosition[0]
						- FixedMath.div(ballPosition[0]
								- FixedMath.div(startX,
										131072L), FixedMath.toFixed(16L));
				deltaX = 0;
				ballBounced = true;
			} else if( ballPosition[0] >= startX + laneWidth )
			{
				ballPosition[0] = ballPosition[0]
						+ FixedMath.div(startX
								+ laneWidth
								+ FixedMath.div(startX,
										131072L)
								- ballPosition[0], FixedMath.toFixed(16L));
				deltaX = 0;
				ballBounced = true;
			}
			ballPosition[0] += deltaX;
			ballPosition[1] += deltaY;
			// Move pins
			for( int index = 0; index < 10; index++ )
			{
				// A y equal to hiddenPin marks a pin that is off the lane; such a pin is skipped
				// here and in the collision loops.
				if( pinPositions[index][1] != hiddenPin )
				{
					if( pinVelocities[index][0] != 0
							|| pinVelocities[index][1] != 0 )
					{
						// Friction scales the velocity by stepSize. Once its length drops to
						// stopThreshold or below, the pin stops and pinFallTime jumps to
						// fallDelay, so drawPin shows it lying down.
						FixedMath.scale(pinVelocities[index],
								stepSize);
						if( FixedMath.length(pinVelocities[index]) <= stopThreshold )
						{
							pinVelocities[index][0] = 0;
							pinVelocities[index][1] = 0;
							pinFallTime[index] = fallDelay;
						} else
						{
							pinPositions[index][0] += FixedMath
									.mul(pinVelocities[index][0],
											delta);
							pinPositions[index][1] += FixedMath
									.mul(pinVelocities[index][1],
											delta);
							pinFallTime[index] += delta;
						}
					}
					// A pin whose y passes 0 by more than its radius is removed through hiddenPin.
					// A pin crossing a side of laneSpan is mirrored back inside and keeps half its
					// sideways speed, now pointing inward.
					if( pinPositions[index][1] < -pinRadius[index] )
					{
						pinPositions[index][0] = hiddenPin;
						pinPositions[index][1] = hiddenPin;
						pinVelocities[index][0] = 0;
						pinVelocities[index][1] = 0;
					} else if( pinPositions[index][0] < 0 )
					{
						pinPositions[index][0] = 0
								- pinPositions[index][0];
						pinVelocities[index][0] = FixedMath.div(
								FixedMath.abs(pinVelocities[index][0]),
								131072L);
					} else if( pinPositions[index][0] > laneSpan )
					{
						pinPositions[index][0] = laneSpan
								- (pinPositions[index][0] - laneSpan);
						pinVelocities[index][0] = -FixedMath.div(
								FixedMath.abs(pinVelocities[index][0]),
								131072L);
					}
				}
			}
			if( !stopAtResult )
			{
				// First check for ball crashing into pin
				for( int pin = 0; pin < 10; pin++ )
				{
					if( pinPositions[pin][1] != hiddenPin )
					{
						// Contact distance is pinRadius plus currentBallRadius.
						if( FixedMath.isNear(ballPosition, pinPositions[pin],
								pinRadius[pin] + currentBallRadius) )
						{
							// collideBodies receives the squared contact distance and moves both
							// bodies itself. A true result records a hit, which delays scoring
							// below.
							if( collideBodies(ballPosition,
									pinPositions[pin],
									ballVelocity,
									pinVelocities[pin],
									FixedMath.mul(
											pinRadius[pin] + currentBallRadius,
											pinRadius[pin] + currentBallRadius),
									true) )
							{
								pinHit = true;
							}
						}
					}
				}
				// Then the pin-to-pin crashes
				for( int index1 = 0; index1 < 10; index1++ )
				{
					// Each pair is tested once, with index2 above index1, and only when at least
					// one of the two pins is moving.
					if( index1 < 9 )
					{
						if( pinPositions[index1][1] != hiddenPin )
						{
							for( int index2 = index1 + 1; index2 < 10; index2++ )
							{
								if( pinPositions[index2][1] != hiddenPin )
								{
									if( (pinVelocities[index1][0] != 0
											|| pinVelocities[index1][1] != 0
											|| pinVelocities[index2][0] != 0 || pinVelocities[index2][1] != 0) )
									{
										if( FixedMath.isNear(pinPositions[index1],
												pinPositions[index2],
												pinRadius[index1]
														+ pinRadius[index2]) )
										{
											if( collideBodies(pinPositions[index1],
													pinPositions[index2],
													pinVelocities[index1],
													pinVelocities[index2],
													FixedMath.mul(
															pinRadius[index1]
																	+ pinRadius[index2],
															pinRadius[index1]
																	+ pinRadius[index2]),
													false) )
											{
												pinHit = true;
												// A radius grows by its pinSpin only on the first
												// pin-to-pin hit, since afterwards it no longer
												// equals currentPinRadius.
												if( pinRadius[index1] == currentPinRadius )
													pinRadius[index1] += pinSpin[index1];
												if( pinRadius[index2] == currentPinRadius )
													pinRadius[index2] += pinSpin[index2];
											}
										}
									}
								}
							}
						}
					}
				}
				for( int i = 0; i < 10; i++ )
				{
					// A pin counts as knocked once it is currentKnockDistance or more from its rest spot in
					// either axis; nothing here clears the flag again.
					if( FixedMath.abs(pinPositions[i][0]
							- pinRest[i][0]) >= currentKnockDistance
							|| FixedMath.abs(pinPositions[i][1]
									- pinRest[i][1]) >= currentKnockDistance )
						pinKnocked[i] = true;
				}
			}
		}
		// The roll ends once the ball's y is below minus its radius: at once when nothing was hit,
		// otherwise when the largest signed sum vx + vy among visible pins, starting from 0, is
		// below rollThreshold.
		if( (state == 6) && (ballPosition[1] < -currentBallRadius) )
		{
			if( !pinHit )
			{
				scoreRequested = true;
			} else
			{
				long maxVelocity = 0;
				for( int index = 0; index < 10; index++ )
				{
					if( pinPositions[index][1] != hiddenPin )
					{
						long currentVelocity = pinVelocities[index][0]
								+ pinVelocities[index][1];
						if( currentVelocity > maxVelocity )
						{
							maxVelocity = currentVelocity;
						}
					}
				}
				if( maxVelocity < rollThreshold )
				{
					scoreRequested = true;
				}
			}
		}
	}

	/**
	 * Resolves one contact between two discs in place. It rewinds both bodies by one frame of
	 * motion, solves for the time they touch, moves them there, exchanges velocity along the line
	 * of centres with the one-dimensional elastic formulas, then runs the rest of the frame with
	 * the new velocities. length is the squared contact distance; ball selects ball-pin masses.
	 */
	private boolean collideBodies(long[] pos1, long[] pos2,
			long[] vel1, long[] vel2, long length,
			boolean ball)
	{
		// Two bodies at rest cannot collide, and nothing is moved.
		if( vel1[0] == 0 && vel1[1] == 0 && vel2[0] == 0 && vel2[1] == 0 )
		{
			return false;
		}
		// Uses the whole frameTime in seconds, not the tick delta of simulatePhysics.
		long remainingDelta = FixedMath.ratio(frameTime, 1000L);
		long deltaX = FixedMath.mul(vel1[0], remainingDelta);
		long deltaY = FixedMath.mul(vel1[1], remainingDelta);
		pos1[0] -= deltaX;
		pos1[1] -= deltaY;
		long pinDeltaX = FixedMath.mul(vel2[0], remainingDelta);
		long pinDeltaY = FixedMath.mul(vel2[1], remainingDelta);
		pos2[0] -= pinDeltaX;
		pos2[1] -= pinDeltaY;
		// Contact solves |d + v t|^2 = length, with d the separation and v the relative velocity:
		// a = |v|^2, b = 2 (v · d) and c = |d|^2 - length, and the discriminant is b^2 - 4ac. Here
		// 131072 and 262144 serve as the fixed-point 2 and 4.
		long distanceX = pos1[0] - pos2[0];
		long distanceY = pos1[1] - pos2[1];
		deltaX = vel1[0] - vel2[0];
		deltaY = vel1[1] - vel2[1];
		long velocityDifferenceSq = FixedMath.pow(deltaX, 2L)
				+ FixedMath.pow(deltaY, 2L);
		long velocityDifferenceDot = FixedMath.mul(FixedMath
				.mul(deltaX, distanceX)
				+ FixedMath.mul(deltaY, distanceY), 131072L);
		long radiusSq = FixedMath.pow(distanceX, 2L)
				+ FixedMath.pow(distanceY, 2L);
		long discriminant = FixedMath.pow(velocityDifferenceDot, 2L)
				- FixedMath.mul(
						262144L,
						FixedMath.mul(velocityDifferenceSq,
								radiusSq - length));
		// With no real root, or no relative motion, startTimeOffset stays the full frame, which
		// puts both bodies back where they were before the call.
		long startTimeOffset = remainingDelta;
		long velocityDifferenceSqSq = FixedMath.mul(velocityDifferenceSq,
				131072L);
		if( (discriminant >= 0) && (velocityDifferenceSqSq != 0) )
		{
			discriminant = FixedMath.sqrt(discriminant);
			// The roots are (-b ± sqrt) / 2a, and the smaller one is the first moment of contact.
			long root0 = FixedMath.div(-velocityDifferenceDot
					+ discriminant, velocityDifferenceSqSq);
			long root1 = FixedMath.div(-velocityDifferenceDot
					- discriminant, velocityDifferenceSqSq);
			if( root0 < root1 )
			{
				startTimeOffset = root0;
			} else
			{
				startTimeOffset = root1;
			}
		}
		deltaX = FixedMath.mul(vel1[0], startTimeOffset);
		deltaY = FixedMath.mul(vel1[1], startTimeOffset);
		pos1[0] += deltaX;
		pos1[1] += deltaY;
		deltaX = FixedMath.mul(vel2[0], startTimeOffset);
		deltaY = FixedMath.mul(vel2[1], startTimeOffset);
		pos2[0] += deltaX;
		pos2[1] += deltaY;
		// Direction from body 2 to body 1, scaled to length 100. Both velocities are split into a
		// part along it and the rest.
		long[] normal = FixedMath.scaleTo(FixedMath.difference(pos1, pos2),
				FixedMath.toFixed(100L));
		long[] normalVel1 = FixedMath.project(vel1, normal);
		long[] normalVel2 = FixedMath.project(vel2, normal);
		long originalVel1X = pos1[0] - pos2[0];
		long originalVel1Y = pos1[1] - pos2[1];
		long originalVel2X = pos2[0] - pos1[0];
		long originalVel2Y = pos2[1] - pos1[1];
		long originalVel1NormalSq = FixedMath.hypot(originalVel1X,
				originalVel1Y);
		long originalVel1ParallelSq = FixedMath
				.hypot(originalVel1X
						- normalVel1[0], originalVel1Y
						- normalVel1[1]);
		long originalVel2ParallelSq = FixedMath
				.hypot(originalVel2X
						- normalVel2[0], originalVel2Y
						- normalVel2[1]);
		// bodies moving apart: no collision
		if( (originalVel1ParallelSq < originalVel1NormalSq) && (originalVel2ParallelSq < originalVel1NormalSq) )
		{
			// Velocities stay unchanged on this path, but both positions remain at the contact
			// point computed above.
			return false;
		}
		// Removes the components along the normal; the exchanged ones computed below replace them.
		FixedMath.subtract(vel1, normalVel1);
		FixedMath.subtract(vel2, normalVel2);
		// mass1 and mass2 are the masses m1 (body 1) and m2 (body 2) in v1' = (v1(m1 - m2) + 2 m2
		// v2) / (m1 + m2) and v2' = (v2(m2 - m1) + 2 m1 v1) / (m1 + m2). Pin against pin uses
		// equal weights w, so massDifference = 0 and the normal components simply swap: 2w·v2 / 2w = v2.
		long mass1 = currentBallMass;
		long mass2 = currentPinMass;
		if( !ball )
		{
			mass1 = currentPinMass;
			mass2 = currentPinMass;
		}
		// With the easy masses, a 250-ounce ball against a resting 54-ounce pin keeps 196 / 304,
		// about 0.64, of its normal speed, and the pin gets 500 / 304, about 1.64 times that
		// speed.
		long massSum = mass1 + mass2;
		long massDifference = mass1 - mass2;
		// newNormalVel1 and newNormalVel2 hold the x and y of body 1's new normal velocity. They
		// are stored only after body 2's values are computed, because those still need the old
		// ones.
		long newNormalVel1 = FixedMath.div(FixedMath.mul(
				normalVel1[0], massDifference)
				+ FixedMath.mul(
						FixedMath.mul(FixedMath.toFixed(2L),
								mass2), normalVel2[0]),
				massSum);
		long newNormalVel2 = FixedMath.div(FixedMath.mul(
				normalVel1[1], massDifference)
				+ FixedMath.mul(
						FixedMath.mul(FixedMath.toFixed(2L),
								mass2), normalVel2[1]),
				massSum);
		normalVel2[0] = FixedMath.div(FixedMath.mul(
				normalVel2[0], -massDifference)
				+ FixedMath.mul(
						FixedMath.mul(FixedMath.toFixed(2L),
								mass1), normalVel1[0]),
				massSum);
		normalVel2[1] = FixedMath.div(FixedMath.mul(
				normalVel2[1], -massDifference)
				+ FixedMath.mul(
						FixedMath.mul(FixedMath.toFixed(2L),
								mass1), normalVel1[1]),
				massSum);
		normalVel1[0] = newNormalVel1;
		normalVel1[1] = newNormalVel2;
		FixedMath.add(vel1, normalVel1);
		FixedMath.add(vel2, normalVel2);
		// The time left after contact runs with the new velocities, which finishes the frame.
		remainingDelta -= startTimeOffset;
		if( remainingDelta != 0 )
		{
			deltaX = FixedMath.mul(vel1[0], remainingDelta);
			deltaY = FixedMath.mul(vel1[1], remainingDelta);
			pos1[0] += deltaX;
			pos1[1] += deltaY;
			pinDeltaX = FixedMath.mul(vel2[0], remainingDelta);
			pinDeltaY = FixedMath.mul(vel2[1], remainingDelta);
			pos2[0] += pinDeltaX;
			pos2[1] += pinDeltaY;
		}
		return true;
	}

	/**
	 * Sets up the lane for a roll: fresh pin state arrays, the ball at its start, and either a
	 * full rack (null) or only the pins listed in pinsFallen, whose last element is their count as
	 * scoreRoll builds it. The partial branch reuses pinPositions, so a full-rack call must have
	 * happened first.
	 */
	private void setupPins(int[] pinsFallen)
	{
		// Initialize pin
		Bowling.prepareLane();
		pinHit = false;
		pinVelocities = new long[10][2];
		pinKnocked = new boolean[10];
		pinRadius = new long[10];
		pinSpin = new long[10];
		pinFallTime = new long[10];
		pinFacing = new int[10];

		// Define pin velocities
		for( int loop = 0; loop < 10; loop++ )
		{
			pinVelocities[loop][0] = 0;
			pinVelocities[loop][1] = 0;
			pinFallTime[loop] = 0;
			pinFacing[loop] = 2;
			pinKnocked[loop] = false;
			// simulatePhysics grows a radius only while it still equals currentPinRadius.
			pinRadius[loop] = currentPinRadius;
			// A random amount below halfUnit, times currentPinRadius.
			pinSpin[loop] = FixedMath.mul(FixedMath.abs(random.nextInt()
					% halfUnit), currentPinRadius);
		}
		// Initialze ball
		ballPosition = new long[2];
		ballVelocity = new long[2];
		ballPosition[0] = startX;
		// The ball starts at x = startX, the lane's left edge, 60 feet behind the head pin.
		// processEvents moves x to the chosen slot at release.
		ballPosition[1] = pinRest[0][1] + FixedMath.mul(FixedMath.toFixed(60L), foot);
		ballVelocity[0] = 0;
		ballVelocity[1] = 0;
		ballBounced = false;
		// Create a new set of positions
		if( pinsFallen == null )
		{
			int loop;
			pinPositions = new long[10][2];
			for( loop = 0; loop < 10; loop++ )
			{
				pinPositions[loop][0] = pinRest[loop][0];
				pinPositions[loop][1] = pinRest[loop][1];
			}
			pinsStanding = 10;
		} else
		{
			int fallen; // Number of pins still standing
			int index;
			// Every pin starts hidden and knocked, then each listed pin returns to its rest spot
			// standing. For example, indices 3, 6 and 9 with count 3 restore those three pins and
			// set pinsStanding to 3.
			for( index = 0; index < pinPositions.length; index++ )
			{
				pinPositions[index][0] = hiddenPin;
				pinPositions[index][1] = hiddenPin;
				pinKnocked[index] = true;
			}
			pinsStanding = 0;
			fallen = pinsFallen[pinsFallen.length - 1];
			for( index = 0; index < fallen; index++ )
			{
				pinPositions[pinsFallen[index]][0] = pinRest[pinsFallen[index]][0];
				pinPositions[pinsFallen[index]][1] = pinRest[pinsFallen[index]][1];
				pinKnocked[pinsFallen[index]] = false;
				pinsStanding++;
			}
		}
	}

	/**
	 * Draws the view for the current state: the frame row and side view while waiting and at game
	 * over, with the scoreboard added during the countdown and sweeps; the side view with the
	 * perspective ball while rolling; the top view during simulation and result. The menu, or
	 * outside game over a small down-pointing triangle in the lower left corner, is drawn last.
	 */
	public final void render(Graphics graphics)
	{
		switch( state )
		{
		case 1:
			drawFrames(graphics);
			drawLane(graphics, false);
			// The count of drawn idle frames drives the start delay in tick state 1.
			idleFrames++;
			break;
		case 2:
			// With repaintPending set, the frame row is skipped here and drawn once after the
			// switch.
			if( !repaintPending )
				drawFrames(graphics);
			drawLane(graphics, false);
			if( !menuOpen )
			{
				drawScoreboard(graphics);
			}
			break;
		case 3:
			if( !repaintPending )
				drawFrames(graphics);
			drawLane(graphics, false);
			if( !menuOpen )
			{
				drawScoreboard(graphics);
			}
			break;
		case 4:
			if( !repaintPending )
				drawFrames(graphics);
			drawLane(graphics, false);
			if( !menuOpen )
			{
				drawScoreboard(graphics);
			}
			break;
		case 5:
			drawLane(graphics, true);
			break;
		case 6:
			drawTopView(graphics);
			break;
		case 7:
			drawTopView(graphics);
			if( strike )
			{
				drawBanner(graphics, true);
			} else if( spare )
			{
				drawBanner(graphics, false);
			}
			break;
		case 8:
			drawFrames(graphics);
			drawLane(graphics, false);
			drawMessage(graphics);
			break;
		default:
			break;
		}
		// processEvents sets repaintPending while the menu is open, so the frame row is drawn over
		// the lane on each frame.
		if( repaintPending )
		{
			drawFrames(graphics);
			repaintPending = false;
		}
		if( menuOpen )
		{
			if( menu != null )
				menu.render(graphics);
		} else
		{
			if( state != 8 )
			{
				int pointerWidth = 9;
				int pointerHeight = 6;
				// Screens wider than 200 pixels get a larger triangle.
				if( screenWidth > 200 )
				{
					pointerWidth = 13;
					pointerHeight = 8;
				}
				int xPos = margin;
				int yPos = screenHeight - pointerHeight - margin;
				graphics.setColor(0xffffff);
				for( int loop = 1; loop < pointerHeight - 1; loop++ )
				{
					graphics.drawLine(xPos + loop, yPos + loop, xPos
							+ pointerWidth - loop, yPos + loop);
				}
				graphics.setColor(0x000000);
				graphics.drawLine(xPos + 1, yPos, xPos
						+ pointerWidth, yPos);
				graphics.drawLine(xPos + 1, yPos + 1, xPos + 1
						+ pointerWidth / 2, yPos + pointerHeight
						- 1);
				graphics.drawLine(xPos + pointerWidth, yPos + 1,
						xPos + 1 + pointerWidth / 2, yPos
								+ pointerHeight - 1);
			}
		}
	}

	/**
	 * Draws the windIndex marker and the score sheet below the lane's vertical centre. While
	 * aiming it also draws a marker on an arc for the aim angle and, in state 4, a marker on a bar
	 * for the curve value.
	 */
	private void drawScoreboard(Graphics graphics)
	{
		// draw score-sheet
		int sheetX = laneOffsetX + 88 - scoreSprites.getWidth() / 2;
		int sheetY = laneOffsetY + 96 - 4;

		// draw wind
		int windX = 0;
		int windY = 0;

		// The marker x moves 18.5 pixels per slot, rounded down; slot 3 gives 32 + 55.
		windX = laneOffsetX + 32 + windIndex * 37 / 2;
		windY = laneOffsetY + 96 + 49;
		if( windY + 8 > screenHeight )
			windY = screenHeight - 4 - 2;
		
		drawRegion(graphics, scoreSprites,
				scoreSprites.getWidth() - 8, scoreSprites
						.getHeight() - 8, 8, 8, windX,
				windY, Graphics.HCENTER | Graphics.VCENTER);
		
		drawRegion(graphics, scoreSprites, 0, 0, scoreSprites
				.getWidth(), scoreSprites.getHeight() - 25,
				sheetX, sheetY, Graphics.LEFT | Graphics.TOP);

		// draw power crosshairs
		if( state == 3 || state == 4 )
		{
			// Scale that maps the whole aim range onto 11π/18, that is 110 degrees of arc around
			// HALF_PI. The marker then sits 26 pixels from the arc centre.
			long powerCenterY = FixedMath
					.div(
							FixedMath.mul(FixedMath.ratio(11L, 18L),
									FixedMath.PI),
							maxSwingX - minSwingX);
			long powerX;
			if( state == 3 )
			{
				powerX = FixedMath.HALF_PI
						+ FixedMath.mul(
								swingX
										- FixedMath.HALF_PI, powerCenterY);
			} else
			{
				powerX = FixedMath.HALF_PI
						+ FixedMath
								.mul((releaseX
										- FixedMath.HALF_PI), powerCenterY);
			}

			int crossCenterX = sheetX + 39;
			int crossCenterY = sheetY + 28;

			// Subtracting cos and sin puts the marker above the centre, and to the right of it for
			// angles above HALF_PI.
			int posX = crossCenterX
					- (FixedMath.toInt(FixedMath.mul(FixedMath.cos(powerX), FixedMath.toFixed(26))));
			int posY = crossCenterY
					- (FixedMath.toInt(FixedMath.mul(FixedMath.sin(powerX), FixedMath.toFixed(26))));

			drawRegion(graphics, scoreSprites,
					scoreSprites.getWidth() - 8,
					scoreSprites.getHeight() - 8, 8, 8, posX,
					posY, Graphics.HCENTER | Graphics.VCENTER);
		}

		if( state == 4 )
		{
			int powerBarX = sheetX + 38;
			int powerBarY = sheetY + 28;
			// swingY / range lies between -1/2 and 1/2, so the marker moves up to 28 pixels either
			// side of powerBarX.
			int markerX = powerBarX
					+ (FixedMath.toInt(FixedMath.mul(FixedMath.div(swingY,
							maxSwingY - minSwingY), FixedMath.toFixed(56))));

			drawRegion(graphics, scoreSprites,
					scoreSprites.getWidth() - 8,
					scoreSprites.getHeight() - 8, 8, 8,
					markerX, powerBarY, Graphics.HCENTER
							| Graphics.VCENTER);
		}
	}

	/**
	 * Draws the side view: the lane image below the frame row, a small pin map and roll indicator,
	 * the standing pins back to front, and, when showBall is set, the ball projected in
	 * perspective.
	 */
	private void drawLane(Graphics graphics, boolean showBall)
	{
		int width = laneImage.getWidth();
		int height = laneImage.getHeight();
		int offsetX = laneOffsetX;

		// When the lane image starts at or above the frame row's bottom, its top is cropped so it
		// begins exactly at SCOREBOARD_OFFSET. Otherwise the area is filled and the whole image is
		// drawn at its offset.
		if( -laneOffsetY + SCOREBOARD_OFFSET >= 0 )
		{
			drawRegion(graphics, laneImage, 0, -laneOffsetY
					+ SCOREBOARD_OFFSET, width, height + laneOffsetY - SCOREBOARD_OFFSET,
					offsetX, SCOREBOARD_OFFSET, Graphics.LEFT
							| Graphics.TOP);
		} else
		{
			graphics.setColor(0x241e1e);
			graphics.fillRect(0, SCOREBOARD_OFFSET, screenWidth, screenHeight
					- SCOREBOARD_OFFSET);
			drawRegion(graphics, laneImage, 0, 0, width, height,
					offsetX, laneOffsetY, Graphics.LEFT
							| Graphics.TOP);
		}

		// Pin map: each visible pin gets a 3-pixel dot at a fixed spot. The back row (pins 6 to 9
		// in array order) is left out when pinY would reach into the frame row.
		int pinX = 88 + laneOffsetX - 10;
		int pinY = 96 + laneOffsetY - 45;

		if( pinPositions[0][0] != hiddenPin
				&& pinPositions[0][1] != hiddenPin )
		{
			// Pin 1
			drawRegion(graphics, pinSprites, 66, 61, 3, 3, pinX + 8,
					pinY + 7, Graphics.LEFT | Graphics.TOP);
		}
		if( pinPositions[1][0] != hiddenPin
				&& pinPositions[1][1] != hiddenPin )
		{
			// Pin 2
			drawRegion(graphics, pinSprites, 66, 61, 3, 3, pinX + 5,
					pinY + 5, Graphics.LEFT | Graphics.TOP);
		}
		if( pinPositions[2][0] != hiddenPin
				&& pinPositions[2][1] != hiddenPin )
		{
			// Pin 3
			drawRegion(graphics, pinSprites, 66, 61, 3, 3, pinX + 11,
					pinY + 5, Graphics.LEFT | Graphics.TOP);
		}
		if( pinPositions[3][0] != hiddenPin
				&& pinPositions[3][1] != hiddenPin )
		{
			// Pin 4
			drawRegion(graphics, pinSprites, 66, 61, 3, 3, pinX + 3,
					pinY + 2, Graphics.LEFT | Graphics.TOP);
		}
		if( pinPositions[4][0] != hiddenPin
				&& pinPositions[4][1] != hiddenPin )
		{
			// Pin 5
			drawRegion(graphics, pinSprites, 66, 61, 3, 3, pinX + 8,
					pinY + 2, Graphics.LEFT | Graphics.TOP);
		}
		if( pinPositions[5][0] != hiddenPin
				&& pinPositions[5][1] != hiddenPin )
		{
			// Pin 6
			drawRegion(graphics, pinSprites, 66, 61, 3, 3, pinX + 14,
					pinY + 2, Graphics.LEFT | Graphics.TOP);
		}
		
		if( pinY > SCOREBOARD_OFFSET )
		{
			if( pinPositions[6][0] != hiddenPin
					&& pinPositions[6][1] != hiddenPin )
			{
				// Pin 7
				drawRegion(graphics, pinSprites, 66, 61, 3, 3, pinX, pinY, Graphics.LEFT | Graphics.TOP);
			}
			if( pinPositions[7][0] != hiddenPin
					&& pinPositions[7][1] != hiddenPin )
			{
				// Pin 8
				drawRegion(graphics, pinSprites, 66, 61, 3, 3, pinX + 5,
						pinY, Graphics.LEFT | Graphics.TOP);
			}
			if( pinPositions[8][0] != hiddenPin
					&& pinPositions[8][1] != hiddenPin )
			{
				// Pin 9
				drawRegion(graphics, pinSprites, 66, 61, 3, 3, pinX + 11,
						pinY, Graphics.LEFT | Graphics.TOP);
			}
			if( pinPositions[9][0] != hiddenPin
					&& pinPositions[9][1] != hiddenPin )
			{
				// Pin 10
				drawRegion(graphics, pinSprites, 66, 61, 3, 3, pinX + 17,
						pinY, Graphics.LEFT | Graphics.TOP);
			}
		}
		// indicator
		drawRegion(graphics, pinSprites, 66, 61, 3, 3, pinX + 25, pinY + 16, Graphics.LEFT | Graphics.TOP);
		// One dot is drawn unconditionally, and a second one while rollCount is odd, that is
		// during a frame's second roll.
		if( rollCount % 2 == 1 )
			drawRegion(graphics, pinSprites, 66, 61, 3, 3, pinX + 29, pinY + 16, Graphics.LEFT | Graphics.TOP);
		
		// Pins are drawn from 9 down to 0 so front pins overlap back ones. Each row sits 1 pixel
		// lower and pins are 8 pixels apart: the back row at +12, +4, -4, -12, then +8, 0, -8,
		// then +4, -4, and the head pin at 0 from the centre reference.
		pinX = 88 + laneOffsetX + 12;
		pinY = 85 + laneOffsetY;
		for( int loop = 9; loop >= 0; loop-- )
		{
			if( pinPositions[loop][0] != hiddenPin
					&& pinPositions[loop][1] != hiddenPin )
			{
				drawPin(graphics, pinX, pinY, loop, false, true);
			}
			if( loop == 6 )
			{
				pinY++;
				pinX = 88 + laneOffsetX + 12 - 4;
			} else if( loop == 3 )
			{
				pinY++;
				pinX = 88 + laneOffsetX + 12 - 8;
			} else if( loop == 1 )
			{
				pinY++;
				pinX = 88 + laneOffsetX + 12 - 12;
			} else
			{
				pinX -= 4 + 4;
			}
		}
		// Draw ball
		if( showBall )
		{
			// Perspective: x is taken relative to the lane centre and divided by the distance from
			// a viewpoint at y = pinSpan + ballRange. As y shrinks, the ball draws smaller and
			// closer to the centre.
			long offset = ballPosition[0]
					- FixedMath.div(laneSpan, 131072L);
			long distance = pinSpan + ballRange - ballPosition[1];
			long projectedX = FixedMath.div(ballStep, 131072L)
					+ FixedMath.div(FixedMath.mul(offset, ballSpan), distance);
			long depth = FixedMath.div(distance - ballSpan, distance);
			long depthOffset = FixedMath.mul(ballScale, depth);
			long size = currentBallRadius + currentBallRadius
					+ FixedMath.mul(ballScale - currentBallRadius - currentBallRadius, depth)
					- depthOffset;
			// The pixel x is 176 * projectedX / ballStep, so a ball on the lane centre, with
			// projectedX = ballStep / 2, lands 88 pixels right of laneOffsetX.
			int ballX = (int) FixedMath.div(FixedMath.mul(176L, projectedX), ballStep)
					+ laneOffsetX;
			int ballY = (int) FixedMath.div(FixedMath.mul(220L, ballLimit - depthOffset),
					ballLimit);

			ballY += laneOffsetY + 3;
			int ballSpanY = (int) FixedMath.div(FixedMath.mul(220L, size), ballLimit);
			// choose the ball sprite matching the perspective size
			int loop = 0;
			while( loop < (ballSrcX.length - 3) )
			{
				if( ballSrcHeight[loop] > ballSpanY )
				{
					loop++;
					continue;
				}
				if( loop > 0 )
				{
					// check which is closer, the previous sprite or the current one
					if( (ballSrcHeight[loop - 1] - ballSpanY) < (ballSpanY - ballSrcHeight[loop]) )
					{
						// choose previous ball
						loop--;
					}
				}
				break;
			}
			// Sprites from index 11 on are not used here; index 11 is the top-view ball in
			// drawTopView.
			if( loop > (ballSrcX.length - 4) )
			{
				loop = ballSrcX.length - 4;
			}
			// In a gutter the ball is drawn half its sprite height lower.
			if( ballBounced )
			{
				ballY += ballSrcHeight[loop] / 2;
			}
			drawRegion(graphics, ballSprites, ballSrcX[loop],
					ballSrcY[loop], ballSrcWidth[loop],
					ballSrcHeight[loop], ballX, ballY,
					Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	/**
	 * Draws the top view: the floor image, the pins mapped from lane coordinates with
	 * pinDrawScale, knocked pins first so standing pins lie on top, and finally the ball using
	 * sprite 11.
	 */
	private void drawTopView(Graphics graphics)
	{
		// Render floor
		int width = floorImage.getWidth();
		int height = floorImage.getHeight();
		int offsetX = floorOffsetX;
		int offsetY = floorOffsetY;
		// A floor smaller than the screen gets a full background fill; otherwise only the strip
		// above the floor is filled.
		if( width < screenWidth || height < screenHeight )
		{
			graphics.setColor(0x241e1e);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		} else if( floorOffsetY > 0 )
		{
			graphics.setColor(0x241e1e);
			graphics.fillRect(0, 0, screenWidth, floorOffsetY);
		}
		drawRegion(graphics, floorImage, 0, 0, width, height, offsetX,
				offsetY, Graphics.LEFT | Graphics.TOP);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Render pins
		// x-y origin of the lane
		offsetX = 88 + floorOffsetX - 69;
		offsetY = 108 + floorOffsetY - 59;
		int loop;
		// fallen pins
		for( loop = 9; loop >= 0; loop-- )
		{
			if( pinKnocked[loop] )
			{
				drawPin(graphics, offsetX
						+ (FixedMath.mulToInt((pinPositions[loop][0]),
								pinDrawScale)), offsetY
						+ (FixedMath.mulToInt((pinPositions[loop][1]),
								pinDrawScale)), loop, true,
						false);
			}
		}
		// standing pins
		for( loop = 9; loop >= 0; loop-- )
		{
			if( !pinKnocked[loop] )
			{
				drawPin(graphics, offsetX
						+ (FixedMath.mulToInt((pinPositions[loop][0]),
								pinDrawScale)), offsetY
						+ (FixedMath.mulToInt((pinPositions[loop][1]),
								pinDrawScale)), loop, true,
						true);
			}
		}
		// ball
		int ballSpriteIndex = ballSrcX.length - 3;
		int ballX = offsetX
				+ (FixedMath.mulToInt((ballPosition[0]),
						pinDrawScale));
		int ballY = offsetY
				+ (FixedMath.mulToInt((ballPosition[1]),
						pinDrawScale));
		drawRegion(graphics, ballSprites, ballSrcX[ballSpriteIndex],
				ballSrcY[ballSpriteIndex],
				ballSrcWidth[ballSpriteIndex],
				ballSrcHeight[ballSpriteIndex], ballX, ballY,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Centres the strike or spare image on the screen; the two sit one above the other inside
	 * bannerImage.
	 */
	private void drawBanner(Graphics graphics, boolean strike)
	{
		if( strike )
		{
			drawRegion(graphics, bannerImage, 0, 0, 163, 80, screenWidth / 2,
					screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		} else
		{
			drawRegion(graphics, bannerImage, 0, 80, 133, 41, screenWidth / 2,
					screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * topView true selects top-view sprites (drawTopView); false draws the side-view pin used by
	 * drawLane. Frames 0-7 are directions of motion, 8-15 the same directions fallen.
	 */
	private void drawPin(Graphics graphics, int centerX,
			int centerY, int pinIndex, boolean topView,
			boolean upright)
	{
		if( topView )
		{
			if( upright )
			{
				drawRegion(graphics, pinSprites, spriteSrcX[topPinFrame],
						spriteSrcY[topPinFrame],
						spriteWidth[topPinFrame],
						spriteHeight[topPinFrame], centerX
								- spriteOffsetX[topPinFrame],
						centerY
								- spriteOffsetY[topPinFrame],
						Graphics.LEFT | Graphics.TOP);
			} else
			{
				// direction of the pin's motion
				int direction = 0;
				// The direction frame is chosen from the velocity signs and the ratio |vy| / |vx|.
				// When vx is zero, the previous facing is kept.
				long vx = pinVelocities[pinIndex][0];
				long vy = pinVelocities[pinIndex][1];
				if( vx != 0 )
				{
					// |vy| / |vx| is compared with slopeLow and slopeHigh to pick one of three
					// sectors per quadrant.
					long angle = FixedMath.div(
							FixedMath.abs(vy),
							FixedMath.abs(vx));
					if( vy < 0 )
					{
						// upwards
						if( vx < 0 )
						{
							// up left
							if( angle < slopeLow )
							{
								direction = 0;
							} else if( angle < slopeHigh )
							{
								direction = 1;
							} else
							{
								direction = 2;
							}
						} else
						{
							// up right
							if( angle < slopeLow )
							{
								direction = 4;
							} else if( angle < slopeHigh )
							{
								direction = 3;
							} else
							{
								direction = 2;
							}
						}
					} else
					{
						// downwards
						if( vx < 0 )
						{
							// down left
							if( angle < slopeLow )
							{
								direction = 0;
							} else if( angle < slopeHigh )
							{
								direction = 7;
							} else
							{
								direction = 6;
							}
						} else
						{
							// down right
							if( angle < slopeLow )
							{
								direction = 4;
							} else if( angle < slopeHigh )
							{
								direction = 5;
							} else
							{
								direction = 6;
							}
						}
					}
					// Check for larger than 45 degrees movement
					if( FixedMath.abs(pinFacing[pinIndex]
									- direction) > 1 )
					{
						// move in single step
						if( (pinFacing[pinIndex] - direction) > 0 )
						{
							direction++;
						} else
						{
							direction--;
						}
						// A turn of more than one step is damped: the new direction moves one step
						// back toward the old facing. For example, facing 0 with target 2 gives 1,
						// and facing 2 with target 6 gives 5.
						if( direction < 0 )
						{
							direction += 8;
						}
					}
					pinFacing[pinIndex] = direction;
				} else
				{
					direction = pinFacing[pinIndex];
				}
				// Once the pin has been moving or lying for fallDelay, the fallen frame, 8 higher,
				// is used.
				if( pinFallTime[pinIndex] >= fallDelay )
					direction += 8;
				drawRegion(graphics, pinSprites,
						spriteSrcX[direction],
						spriteSrcY[direction],
						spriteWidth[direction],
						spriteHeight[direction], centerX
								- spriteOffsetX[direction],
						centerY
								- spriteOffsetY[direction],
						Graphics.LEFT | Graphics.TOP);
			}
		} else
		{
			// side view of a standing pin
			drawRegion(graphics, pinSprites, spriteSrcX[pinFrame],
					spriteSrcY[pinFrame],
					spriteWidth[pinFrame],
					spriteHeight[pinFrame], centerX
							- spriteOffsetX[pinFrame],
					centerY
							- spriteOffsetY[pinFrame],
					Graphics.LEFT | Graphics.TOP);
		}
	}


	// Render Scoreboard
	private void drawFrames(Graphics graphics)
	{
		int screenX = 0;
		int scoreY = scoreSprites.getHeight() - 25;
		// 179 pixels hold all ten cells: nine spaced 17 pixels apart plus the 26-pixel tenth
		// frame.
		if( 179 > screenWidth )
		{
			// screen too narrow: show only the frames around the current one
			int screenFrames = (screenWidth - 26) / 17 + 1;
			// Narrow screens show as many 17-pixel cells as fit and scroll so the active frame
			// stays visible. For example, width 128 fits (128 - 26) / 17 + 1 = 7 cells.
			int activeFrame = rollCount / 2 + 1;
			int firstFrame = 0;

			graphics.setColor(0x17282e);
			graphics.fillRect(0, 25, screenWidth, 2);

			if( activeFrame > screenFrames )
			{
				firstFrame = activeFrame - screenFrames;
			}
			// Near the end the row is right-aligned: frame 10 ends at the right edge and earlier
			// frames fill in leftward. Otherwise drawing starts at firstFrame from the left edge.
			if( firstFrame >= (10 - screenFrames) )
			{
				screenX = screenWidth - 26;
				for( int loop = 9; (screenX > -17) && (loop > -1); screenX = screenX - 17, loop-- )
				{
					drawFrameCell(graphics, screenX, 0, loop, scoreY);
				}
			} else
			{
				for( ; (screenX < screenWidth) && (firstFrame < 10); screenX = screenX + 17, firstFrame++ )
				{
					drawFrameCell(graphics, screenX, 0, firstFrame, scoreY);
				}
			}
		} else
		{
			// redraw the top 27 pixels of the lane
			if( state != 6 )
			{
				// On wide screens, the lane's top is redrawn under the frame row when the lane
				// image reaches up there. This is skipped in state 6, where the floor is shown
				// instead.
				if( laneImage != null )
				{
					if( laneOffsetY <= 0 )
						drawRegion(graphics, laneImage, 0, -laneOffsetY, laneImage.getWidth(), SCOREBOARD_OFFSET, laneOffsetX, 0, Graphics.LEFT
								| Graphics.TOP);
				}
			}
			final int cellWidth = 17;
			// Centres the 179-pixel row.
			screenX = (screenWidth - 179) / 2;
			for( int loop2 = 0; loop2 < 10; loop2++ )
			{
				drawFrameCell(graphics, screenX, 0, loop2, scoreY);
				screenX += cellWidth;
			}
		}
	}

	/**
	 * Draws frame j's cell at x0, y0 from the scoreSprites row starting at imgY0: the frame number
	 * on top, the running total at the bottom and the roll marks in between. Frame 10 (j = 9) has
	 * a wider cell with a third mark taken from bonus columns 10 and 11.
	 */
	private void drawFrameCell(Graphics graphics, int x0, int y0,
			int j, int imgY0)
	{
		if( j < 9 )
		{
			drawRegion(graphics, scoreSprites, 0, imgY0, 18, 25, x0,
					y0, Graphics.LEFT | Graphics.TOP);
			// draw frame number
			drawMark(graphics, x0 + 9, y0 + 2, j + 1, 11,
					imgY0, true);
			// write score
			if( scoreGrid[4][j] != -1 ) // draw score
				drawMark(graphics, x0 + 9, y0 + 18,
						scoreGrid[4][j], 11, imgY0, true);
			// A strike shows only the strike mark; its roll values are not drawn.
			if( scoreGrid[0][j] != 13 ) // check for strike
			{
				if( scoreGrid[1][j] != -1 ) // draw first roll
					drawMark(graphics, x0 + 5, y0 + 10,
							scoreGrid[1][j], 11, imgY0,
							false);
			} else
			{
				// draw strike
				drawMark(graphics, x0 + 14, y0 + 10, 0, 13,
						imgY0, false);
				return;
			}
			// After a spare, the spare mark replaces the second roll's number.
			if( scoreGrid[0][j] != 12 ) // check for spare and draw second roll
			{
				if( scoreGrid[2][j] != -1 )
					drawMark(graphics, x0 + 14, y0 + 10,
							scoreGrid[2][j], 11, imgY0,
							false);
			} else if( scoreGrid[2][j] != -1 )
			{
				drawMark(graphics, x0 + 14, y0 + 10, 0, 12, imgY0, false);
				return;
			}
		} else if( j == 9 )
		{
			drawRegion(graphics, scoreSprites, 17, imgY0, 26, 25, x0,
					y0, Graphics.LEFT | Graphics.TOP);
			// draw frame number
			drawMark(graphics, x0 + 13, y0 + 2, j + 1, 11,
					imgY0, true);
			// write final score, if available
			if( scoreGrid[4][j] != -1 ) // draw score
				drawMark(graphics, x0 + 13, y0 + 18,
						scoreGrid[4][j], 11, imgY0, true);
			if( scoreGrid[0][j] != 13 ) // check for strike
			{
				if( scoreGrid[1][j] != -1 ) // draw first roll
					drawMark(graphics, x0 + 5, y0 + 10,
							scoreGrid[1][j], 11, imgY0,
							false);
				if( scoreGrid[0][j] != 12 )
				{
					// draw second roll
					if( scoreGrid[2][j] != -1 )
						drawMark(graphics, x0 + 14, y0 + 10,
								scoreGrid[2][j], 11,
								imgY0, false);
				} else
				{
					// draw spare
					drawMark(graphics, x0 + 14, y0 + 10, 0, 12, imgY0, false);
					// Tenth-frame spare: the third mark is the bonus roll from column 10, shown as
					// a strike mark or as its first-roll count.
					if( scoreGrid[0][(j + 1)] == 13 ) // strike
					{
						drawMark(graphics, x0 + 22, y0 + 10, 0, 13, imgY0, false);
					} else if( scoreGrid[1][(j + 1)] != -1 )
					{
						drawMark(graphics, x0 + 22, y0 + 10, scoreGrid[1][(j + 1)], 11, imgY0, false);
					}
				}
			} else
			{
				drawMark(graphics, x0 + 5, y0 + 10, 0, 13, imgY0, false); // draw strike
				// Tenth-frame strike: the bonus rolls live in columns 10 and 11, and a strike is
				// stored as 10 in row 2, which is why row 2 is tested for 10 before row 1 is read.
				if( scoreGrid[2][(j + 1)] == 10 ) // draw strike or first roll
				{
					drawMark(graphics, x0 + 14, y0 + 10, 0, 13, imgY0, false);
				} else if( scoreGrid[1][(j + 1)] != -1 )
				{
					drawMark(graphics, x0 + 14, y0 + 10, scoreGrid[1][(j + 1)], 11, imgY0, false);
				} else
					drawMark(graphics, x0 + 14, y0 + 10, scoreGrid[2][(j + 1)], 11, imgY0, false);
				// draw second roll of next frame
				if( scoreGrid[2][(j + 2)] == 10 )
				{
					drawMark(graphics, x0 + 22, y0 + 10, 0, 13, imgY0, false);
				} else if( scoreGrid[1][(j + 1)] != -1 )
				{
					drawMark(graphics, x0 + 22, y0 + 10, scoreGrid[2][(j + 1)], 11, imgY0, false);
				} else if( scoreGrid[1][(j + 2)] != -1 )
				{
					drawMark(graphics, x0 + 22, y0 + 10, scoreGrid[1][(j + 2)], 11, imgY0, false);
				} else
					drawMark(graphics, x0 + 22, y0 + 10,
							scoreGrid[2][(j + 2)], 11,
							imgY0, false);
			}
		}
	}

	/**
	 * Draws a number (type 11), a spare mark (12) or a strike mark (13) at x0, y0. Numbers are
	 * centred on x0, except that 0 outside the frame row (frame false) becomes a dash.
	 */
	private void drawMark(Graphics graphics, int x0, int y0,
			int mark, int type, int imgY0, boolean frame)
	{
		if( type == 11 )
		{
			if( mark == 0 && !frame )
			{
				// no pins: draw a dash
				drawRegion(graphics, scoreSprites, 52, imgY0 + 18, 4, 2,
						x0 - 2, y0 + 2, Graphics.LEFT | Graphics.TOP);
				return;
			}
			int figure1 = 0;
			int figure2 = 0;
			int figure3 = 0;
			int x = 0;
			int figureNo = 0;
			int loop = 0;
			int width = 0;
			// Splits mark into up to three digits, most significant first in figure1; for example,
			// 156 gives 1, 5 and 6.
			if( mark < 10 )
			{
				figureNo = 1;
				figure1 = mark;
			} else if( mark < 100 )
			{
				figureNo = 2;
				figure2 = mark % 10;
				figure1 = mark / 10;
			} else
			{
				figureNo = 3;
				figure3 = mark % 10;
				figure2 = (mark % 100) / 10;
				figure1 = (mark - figure2) / 100;
			}
			for( loop = 0; loop < figureNo; loop++ )
			{
				if( loop == 0 )
				{
					x = figure1;
				}
				if( loop == 1 )
				{
					x = figure2;
				}
				if( loop == 2 )
				{
					x = figure3;
				}
				// Digit 1 is 2 pixels wide and the others are 4. The 1-pixel gaps added while
				// drawing are not counted, so 10 has width 6 and starts 3 pixels left of x0.
				if( x != 1 )
				{
					width += 4;
				} else
				{
					width += 2;
				}
			}
			x0 -= width / 2;
			for( loop = 0; loop < figureNo; loop++ )
			{
				if( loop == 0 )
				{
					x = figure1;
				}
				if( loop == 1 )
				{
					x = figure2;
				}
				if( loop == 2 )
				{
					x = figure3;
				}
				switch( x )
				{
				case 0:
					drawRegion(graphics, scoreSprites, 43, imgY0, 4,
							6, x0, y0, Graphics.LEFT
									| Graphics.TOP);
					x0 += 4;
					break;
				case 1:
					drawRegion(graphics, scoreSprites, 47, imgY0, 2,
							6, x0, y0, Graphics.LEFT
									| Graphics.TOP);
					x0 += 2;
					break;
				case 2:
					drawRegion(graphics, scoreSprites, 49, imgY0, 4,
							6, x0, y0, Graphics.LEFT
									| Graphics.TOP);
					x0 += 4;
					break;
				case 3:
					drawRegion(graphics, scoreSprites, 53, imgY0, 4,
							6, x0, y0, Graphics.LEFT
									| Graphics.TOP);
					x0 += 4;
					break;
				case 4:
					drawRegion(graphics, scoreSprites, 43,
							imgY0 + 6, 4, 6, x0, y0,
							Graphics.LEFT | Graphics.TOP);
					x0 += 4;
					break;
				case 5:
					drawRegion(graphics, scoreSprites, 47,
							imgY0 + 6, 4, 6, x0, y0,
							Graphics.LEFT | Graphics.TOP);
					x0 += 4;
					break;
				case 6:
					drawRegion(graphics, scoreSprites, 51,
							imgY0 + 6, 4, 6, x0, y0,
							Graphics.LEFT | Graphics.TOP);
					x0 += 4;
					break;
				case 7:
					drawRegion(graphics, scoreSprites, 43, imgY0 + 12,
							4, 6, x0, y0, Graphics.LEFT
									| Graphics.TOP);
					x0 += 4;
					break;
				case 8:
					drawRegion(graphics, scoreSprites, 47, imgY0 + 12,
							4, 6, x0, y0, Graphics.LEFT
									| Graphics.TOP);
					x0 += 4;
					break;
				case 9:
					drawRegion(graphics, scoreSprites, 51, imgY0 + 12,
							4, 6, x0, y0, Graphics.LEFT
									| Graphics.TOP);
					x0 += 4;
					break;
				default:
					break;
				}
				// add space between digits
				x0 += 1;
			}
			return;
		} else
		{
			switch( type )
			{
			case 12:
				drawRegion(graphics, scoreSprites, 43, imgY0 + 18, 5, 6, x0 - 3, y0, Graphics.LEFT | Graphics.TOP);
				return;
			case 13:
				drawRegion(graphics, scoreSprites, 48, imgY0 + 18, 5, 6, x0 - 3, y0, Graphics.LEFT | Graphics.TOP);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shows the game-over title sliding down from the top with the final score on it. titleImage
	 * is loaded on first use.
	 */
	private void drawMessage(Graphics graphics)
	{
		if( titleImage == null )
		{
			titleImage = Bowling.loadImage(11);
		}
		long duration = 1800L;
		long elapsed = System.currentTimeMillis()
				- messageTimer;
		int currentX = (screenWidth - titleImage
				.getWidth()) / 2;
		int currentY = (screenHeight + titleImage
				.getHeight()) / 2;
		
		// messageTimer lies 500 ms after the end of the game, so elapsed is negative at first and
		// nothing is drawn.
		if( elapsed >= 0 )
		{
			// For 1800 ms the bottom edge follows sin(t / 1800 · π/2) of its final y, about 0.71
			// of it at 900 ms. After that it rests at (screenHeight + height) / 2, which centres
			// the image vertically.
			if( elapsed < duration )
			{
				// slide in along a sine curve
				elapsed = FixedMath
						.sin(FixedMath
								.mul(FixedMath.div(
										elapsed,
										duration),
										FixedMath.HALF_PI));
				currentY = FixedMath.toInt(FixedMath
						.mul(elapsed, FixedMath.toFixed(currentY)));
			}
			drawRegion(graphics, titleImage, 0, 0, titleImage.getWidth(),
					titleImage.getHeight(), currentX,
					currentY, Graphics.LEFT | Graphics.BOTTOM);
			
			// Tiles a 9-by-8 strip taken from the image upward from its top edge until the strip
			// leaves the screen.
			for( int stripY = currentY - titleImage.getHeight() - 8; stripY + 8 > 0; stripY -= 8 )
			{
				drawRegion(graphics, titleImage, 66, 0, 9, 8,
						currentX + 66, stripY,
						Graphics.LEFT | Graphics.TOP);
			}
			// The score text is placed 75 pixels below the image's top edge.
			drawString(graphics, scoreText, screenWidth / 2, currentY - titleImage.getHeight() + 75, Graphics.HCENTER | Graphics.TOP);
		}
	}
}
