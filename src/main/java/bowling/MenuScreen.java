package bowling;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import engine.Application;
import engine.Screen;

/**
 * A list of items: UP and DOWN move, FIRE or the right soft key tells the owner which was chosen.
 * Drawn over the whole screen when it is the current screen, else as a box over what lies below.
 */
public final class MenuScreen extends Screen
{
	public Bowling owner = null;
	public int selected = 0;
	public String[] items = new String[0];
	/**
	 * Per item, the screen the owner shows and the value it hands it; 0 leaves the item to the
	 * owner by its index.
	 */
	public int[] targets = new int[0];
	public int[] values = new int[0];

	public MenuScreen()
	{
		super(true);
	}

	public final void addItem(String text, int target, int value)
	{
		int count = items.length;
		String[] newItems = new String[count + 1];
		int[] newTargets = new int[count + 1];
		int[] newValues = new int[count + 1];
		System.arraycopy(items, 0, newItems, 0, count);
		System.arraycopy(targets, 0, newTargets, 0, count);
		System.arraycopy(values, 0, newValues, 0, count);
		newItems[count] = text;
		newTargets[count] = target;
		newValues[count] = value;
		items = newItems;
		targets = newTargets;
		values = newValues;
	}

	public final void handleKey(int code, int type)
	{
		int count = items.length;
		if( code == 2 )
			selected = (selected + count - 1) % count;
		else if( code == 64 )
			selected = (selected + 1) % count;
		else if( code == 256 || code == 8192 )
			owner.itemChosen(this, selected);
	}

	public final void render(Graphics graphics)
	{
		int width = Application.screen.getWidth();
		int height = Application.screen.getHeight();
		Font font = Font.getDefaultFont();
		graphics.setFont(font);
		int lineHeight = font.getHeight() + 4;
		int boxWidth = 0;
		for( int i = 0; i < items.length; i++ )
			if( font.stringWidth(items[i]) > boxWidth )
				boxWidth = font.stringWidth(items[i]);
		boxWidth += 16;
		int boxHeight = items.length * lineHeight + 8;
		int left = (width - boxWidth) / 2;
		int top = (height - boxHeight) / 2;
		if( Application.current == this )
		{
			graphics.setColor(0x241e1e);
			graphics.fillRect(0, 0, width, height);
		}
		graphics.setColor(0x17282e);
		graphics.fillRect(left, top, boxWidth, boxHeight);
		graphics.setColor(0xffffff);
		graphics.drawRect(left, top, boxWidth - 1, boxHeight - 1);
		for( int i = 0; i < items.length; i++ )
		{
			int y = top + 4 + i * lineHeight;
			if( i == selected )
			{
				graphics.setColor(0x6080a0);
				graphics.fillRect(left + 4, y, boxWidth - 8, lineHeight);
			}
			drawString(graphics, items[i], width / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
		}
	}
}
