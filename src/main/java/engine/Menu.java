package engine;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A menu: text items stacked in a column, or icons laid out in a grid (setBounds). The selection is highlighted
 * and the other items shaded; an item's key is the first letter of its text, or the key given to its icon.
 */
public class Menu extends Sprite
{
	public static boolean touchScreen;
	public static Scene icons;
	static int defaultBackground;
	public int iconSize;
	public Sprite selected;
	private int shade = 16384;

	public Menu()
	{
		background = defaultBackground;
		color = 0x80c0a040;
	}

	public static void setDefaultBackground(int color)
	{
		defaultBackground = color;
	}

	//-----------------------------------------------------------------------------------------------
	// items

	public final Label addText(String text)
	{
		Label label = new Label(text);
		label.tag = text.charAt(0);
		addEntry(label);
		return label;
	}

	/** a text item that shows the icon instead when the menu is laid out as buttons */
	public final Label addIconText(String text, int imageId)
	{
		Label label = addText(text);
		label.imageId = imageId;
		return label;
	}

	public final void addIcon(int key, int imageId)
	{
		Sprite entry = new Sprite();
		entry.tag = key;
		entry.width = iconSize;
		entry.height = iconSize;
		entry.background = 0x60ffffff;
		Sprite icon = new Sprite(entry, icons, imageId, iconSize >> 2, iconSize >> 2);
		icon.setScale((iconSize << 14) / icon.width);
		addEntry(entry);
	}

	/** adds an item below the others */
	public final void addEntry(Sprite entry)
	{
		entry.setPosition(4, height + 2);
		add(entry);
		height += entry.height + 2;
		width = Math.max(width, entry.width + 8);
		if (selected == null)
			selected = entry;
	}

	/** lays the icons out in rows across the area */
	public final void setBounds(int width, int height)
	{
		int step = iconSize + 8;
		int columns = Math.max(1, (width - 8) / step);
		int n = 0;
		for (Sprite s = firstChild; s != null; s = s.next, n++)
			s.setPosition(8 + n % columns * step, 8 + n / columns * step);
		this.width = width;
		this.height = 8 + (n + columns - 1) / columns * step;
	}

	public final void setShade(int shade)
	{
		this.shade = shade;
	}

	public final int getWidth()
	{
		return width;
	}

	//-----------------------------------------------------------------------------------------------
	// selection

	public final void select(int key)
	{
		for (Sprite s = firstChild; s != null; s = s.next)
			if (s.tag == key)
				selected = s;
	}

	public final Sprite getSelection()
	{
		return selected;
	}

	public final int getSelectedIndex()
	{
		int index = 0;
		for (Sprite s = firstChild; s != null; s = s.next, index++)
			if (s == selected)
				return index;
		return -1;
	}

	public final Label getSelectedLabel()
	{
		if (selected instanceof Label)
			return (Label) selected;
		for (Sprite s = selected == null ? null : selected.firstChild; s != null; s = s.next)
			if (s instanceof Label)
				return (Label) s;
		return null;
	}

	/** up and down move the selection; fire or enter, or a tap on an item, give its key; other keys pass */
	public final char handleKey(char key, int x, int y)
	{
		if (key == '\u0003' || key == '\u0004')
		{
			int count = 0;
			for (Sprite s = firstChild; s != null; s = s.next)
				count++;
			int index = Math.floorMod(getSelectedIndex() + (key == '\u0003' ? -1 : 1), count);
			selected = firstChild;
			while (index-- > 0)
				selected = selected.next;
			return '\0';
		}
		if (key != '\u0005' && key != '\n')
		{
			// a letter or digit of an item selects it
			select(key);
			return key;
		}
		Sprite item = x != 0 || y != 0 ? itemAt(x, y) : selected;
		if (item == null)
			return '\0';
		selected = item;
		return (char) item.tag;
	}

	/** selects the item under the pointer */
	public final void trackPointer(int x, int y)
	{
		Sprite item = itemAt(x, y);
		if (item != null)
			selected = item;
	}

	private final Sprite itemAt(int x, int y)
	{
		if (contains(x, y))
			for (Sprite s = firstChild; s != null; s = s.next)
				if (y >= s.top && y < s.bottom && (iconSize == 0 || x >= s.left && x < s.right))
					return s;
		return null;
	}

	//-----------------------------------------------------------------------------------------------
	// drawing

	void paint(Graphics2D g)
	{
		fill(g, background);
		if (selected != null && color != 0 && selected.parent == this)
		{
			g.setColor(new Color(color, true));
			g.fillRect(left, top + (selected.fixedY >> 15), right - left, selected.height);
		}
		g.clipRect(left, top, right - left, bottom - top);
	}

	int shade(Sprite child, int alpha)
	{
		return child == selected ? alpha : GameEngine.mul(alpha, shade);
	}
}
