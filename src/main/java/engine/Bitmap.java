package engine;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.io.InputStream;

/** A font. Its glyph art is missing: the file holds the pixel size, and the platform's own font draws the text. */
public class Bitmap
{
	public int lineGap;
	Font font;
	private FontMetrics metrics;

	/** false when the file is missing */
	public final boolean load(Platform platform, String name)
	{
		try (InputStream in = platform.open(name))
		{
			font = new Font(Font.SANS_SERIF, Font.PLAIN, in.read());
		}
		catch (Exception e)
		{
			return false;
		}
		metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(font);
		return true;
	}

	public final int lineHeight()
	{
		return metrics.getHeight() + lineGap;
	}

	final int ascent()
	{
		return metrics.getAscent();
	}

	final int width(String text)
	{
		return metrics.stringWidth(text);
	}
}
