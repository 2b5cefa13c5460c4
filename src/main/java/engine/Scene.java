package engine;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Scanner;

/**
 * An image bank. Its art is missing: the bank's resource, its name and ".txt", lists each image as "id width height colour", and each is
 * a flat placeholder of that size and colour.
 */
public class Scene
{
	private final HashMap<Integer, BufferedImage> images = new HashMap<>();

	public Scene(Platform platform, String name)
	{
		try (Scanner in = new Scanner(platform.open(name + ".txt")))
		{
			while (in.hasNextInt())
			{
				int id = in.nextInt();
				BufferedImage image = new BufferedImage(in.nextInt(), in.nextInt(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = image.createGraphics();
				g.setColor(new Color((int) in.nextLong(16), true));
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				g.dispose();
				images.put(id, image);
			}
		}
	}

	public final void unload(int id)
	{
		images.remove(id);
	}

	final BufferedImage image(int id)
	{
		return images.get(id);
	}
}
