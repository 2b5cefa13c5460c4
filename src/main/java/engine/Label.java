/*
 * Holds text as lines and sizes the sprite to them. setText splits on newlines, or wraps to the
 * width given by setSize, and sets height to the line count times the font's line height. paint
 * draws each line one ascent below its top, indented 6 pixels when wrapped. setValue, setBuffer
 * and loadText all go through setText, so every change re-measures.
 */
package engine;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** A line of text, a number or a typed buffer; given a fixed width with setSize, it wraps its text. */
public class Label extends Sprite
{
	static Bitmap defaultFont;
	static int defaultColor = -1;
	private final Bitmap font;
	/**
	 * Copied from defaultColor when the label is built, so a later setDefaultColor leaves existing
	 * labels unchanged.
	 */
	private final int textColor = defaultColor;
	private String[] lines;
	private String text;
	private int value;
	private int wrap;

	public Label()
	{
		this(defaultFont, "");
	}

	public Label(String text)
	{
		this(defaultFont, text);
	}

	public Label(Bitmap font, String text)
	{
		this.font = font;
		// The font must not be null, since measuring calls it; the constructors without a font
		// rely on setDefaultFont having run first.
		setText(text);
	}

	public static void setDefaultFont(Bitmap font)
	{
		defaultFont = font;
	}

	public static Bitmap getDefaultFont()
	{
		return defaultFont;
	}

	public static void setDefaultColor(int color)
	{
		defaultColor = color;
	}

	public final void setText(String text)
	{
		this.text = text;
		// Wrapping measures against 12 pixels less than the fixed width, 6 for each side of the
		// indent; width is left for setSize to set.
		if (wrap > 0)
			lines = wrapText(wrap - 12);
		else
		{
			lines = text.split("\n");
			width = 0;
			for (String line : lines)
				width = Math.max(width, font.width(line));
		}
		height = lines.length * font.lineHeight();
	}

	public final void setValue(int value)
	{
		this.value = value;
		setText(String.valueOf(value));
	}

	public final int getValue()
	{
		return value;
	}

	public final void setBuffer(StringBuffer buffer)
	{
		setText(buffer.toString());
	}

	/** a fixed width: the text wraps to it; a height of 0 follows the text */
	public final void setSize(int width, int height)
	{
		// wrap is set before setText so the text is split again for the new width.
		wrap = width;
		setText(text);
		this.width = width;
		if (height != 0)
			this.height = height;
	}

	public final void loadText(Platform platform, String name)
	{
		try (InputStream in = platform.open(name))
		{
			setText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			// When the resource cannot be read, the label shows its name instead.
			setText(name);
		}
	}

	private final String[] wrapText(int w)
	{
		ArrayList<String> out = new ArrayList<>();
		// The -1 limit keeps trailing empty paragraphs as blank lines; a word wider than w is
		// never broken and sits on its own line.
		for (String paragraph : text.split("\n", -1))
		{
			String line = "";
			for (String word : paragraph.split(" "))
			{
				String longer = line.isEmpty() ? word : line + " " + word;
				if (!line.isEmpty() && font.width(longer) > w)
				{
					out.add(line);
					line = word;
				}
				else
					line = longer;
			}
			out.add(line);
		}
		return out.toArray(new String[0]);
	}

	void paint(Graphics2D g)
	{
		super.paint(g);
		g.setFont(font.font);
		g.setColor(new Color(textColor, true));
		int x = wrap > 0 ? left + 6 : left;
		int step = font.lineHeight();
		for (int n = 0; n < lines.length; n++)
			g.drawString(lines[n], x, top + font.ascent() + n * step);
	}
}
