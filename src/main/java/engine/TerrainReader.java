package engine;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

/** Reads a layout image into a Mesh: a colour per vertex, and a height from the colour's level. */
public class TerrainReader
{
	/** a world of sizeX by sizeZ units, with vertices along each edge; a level of 1 is heightScale high */
	public final void read(Platform platform, Mesh mesh, String name, int sizeX, int sizeZ, int heightScale, int vertices, int base)
	{
		BufferedImage layout;
		try (InputStream in = platform.open(name))
		{
			layout = ImageIO.read(in);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		int count = vertices * vertices;
		mesh.side = vertices;
		mesh.spacing = (sizeX << 15) / vertices;
		mesh.width = sizeX;
		mesh.height = sizeZ;
		mesh.vertexCount = count;
		mesh.colors = new int[count];
		mesh.heights = new int[count];
		mesh.tiles = new int[count];
		for (int n = 0; n < count; n++)
		{
			int p = layout.getRGB(n % vertices * layout.getWidth() / vertices, n / vertices * layout.getHeight() / vertices) & 0xffffff;
			mesh.colors[n] = p;
			mesh.heights[n] = base + Math.max(p >> 16, Math.max(p >> 8 & 0xff, p & 0xff)) * heightScale;
		}
	}
}
