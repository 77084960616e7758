package bowling;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import engine.Application;

/**
 * The MIDlet: loads the texts, builds the screens and switches between them by number.
 */
public final class Bowling extends Application
{
	public static final int MAIN_MENU = 10;
	public static final int DIFFICULTY_MENU = 11;
	public static final int LANE = 12;
	public static Bowling controller = null;
	public static String[] texts = null;
	public static boolean effectsEnabled = true;
	/**
	 * Vibration length in milliseconds for a strike.
	 */
	public static int strikeEffect = 400;
	public static int finalScore = 0;
	public static int level = 0;
	public static LaneScreen lane = null;
	public static MenuScreen mainMenu = null;
	public static MenuScreen difficultyMenu = null;

	public Bowling()
	{
		controller = this;
		texts = loadTexts();
		lane = new LaneScreen();
		mainMenu = new MenuScreen();
		mainMenu.owner = this;
		mainMenu.addItem(texts[13], DIFFICULTY_MENU, 0);
		mainMenu.addItem(texts[15], 0, 0);
		mainMenu.addItem(texts[16], 0, 0);
		difficultyMenu = new MenuScreen();
		difficultyMenu.owner = this;
		for( int i = 0; i < 3; i++ )
			difficultyMenu.addItem(texts[20 + i], LANE, i);
	}

	protected void startApp()
	{
		super.startApp();
		if( current == null )
			show(MAIN_MENU);
	}

	/**
	 * Shows the main menu (10), the difficulty menu (11) or the lane (12).
	 */
	public final void show(int number)
	{
		if( number == MAIN_MENU )
			setScreen(mainMenu);
		else if( number == DIFFICULTY_MENU )
			setScreen(difficultyMenu);
		else
			setScreen(lane);
	}

	/**
	 * Acts on the item chosen in menu: its target screen if it has one, else the item by index.
	 */
	public final void itemChosen(MenuScreen menu, int index)
	{
		int target = menu.targets[index];
		if( target == LANE )
		{
			newGame(menu.values[index]);
			return;
		}
		if( target != 0 )
		{
			show(target);
			return;
		}
		if( menu != lane.menu )
			// the main menu's Vibration and Exit stand at the in-game menu's 3 and 5
			index = index * 2 + 1;
		switch( index )
		{
		case 0:
			lane.menuOpen = false;
			screen.clearCommand();
			break;
		case 1:
			newGame(level);
			break;
		case 2:
			show(DIFFICULTY_MENU);
			break;
		case 3:
			effectsEnabled = !effectsEnabled;
			break;
		case 4:
			show(MAIN_MENU);
			break;
		default:
			destroyApp(true);
			notifyDestroyed();
			break;
		}
	}

	/**
	 * A new game at difficulty 0, 1 or 2, from the first frame.
	 */
	private void newGame(int difficulty)
	{
		level = difficulty;
		lane.resetLane(difficulty);
		lane.state = 0;
		lane.menuOpen = false;
		show(LANE);
	}

	/**
	 * The left soft key on the lane does what the right one does.
	 */
	public static final void handleLeftSoftKey()
	{
		lane.handleKey(8192, 0);
	}

	/**
	 * Loads the lane's images the first time a rack is set up.
	 */
	public static final void prepareLane()
	{
		if( lane.laneImage != null )
			return;
		lane.laneImage = loadImage(5);
		lane.floorImage = loadImage(6);
		lane.ballSprites = loadImage(7);
		lane.pinSprites = loadImage(8);
		lane.scoreSprites = loadImage(9);
		lane.bannerImage = loadImage(10);
	}

	/**
	 * Image number from /images; 11 is the title.
	 */
	public static final Image loadImage(int number)
	{
		try
		{
			return Image.createImage("/images/" + number + ".png");
		} catch( IOException e )
		{
			throw new RuntimeException("image " + number + ": " + e.getMessage());
		}
	}

	/**
	 * /texts.txt in UTF-8, one text a line: line N is texts[N].
	 */
	private static String[] loadTexts()
	{
		Vector lines = new Vector();
		try
		{
			InputStream in = Bowling.class.getResourceAsStream("/texts.txt");
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			while( (c = reader.read()) != -1 )
			{
				if( c == '\n' )
				{
					lines.addElement(line.toString());
					line.setLength(0);
				} else if( c != '\r' )
					line.append((char) c);
			}
			if( line.length() > 0 )
				lines.addElement(line.toString());
			reader.close();
		} catch( IOException e )
		{
			throw new RuntimeException("texts: " + e.getMessage());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
