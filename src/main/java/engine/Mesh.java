package engine;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** The terrain: a square grid of vertices, each with a colour, a height and a tile; drawn top-down as a sprite. */
public class Mesh extends Sprite
{
	public int[] colors;
	public int vertexCount;
	int side;	// vertices along an edge
	int spacing;	// fixed units between vertices
	int[] heights;
	int[] tiles;
	private BufferedImage map;

	public final void setTile(int vertex, Scene scene, int tileId)
	{
		this.scene = scene;
		tiles[vertex] = tileId;
	}

	/** draws the tiles into the top-down map */
	public final void build()
	{
		map = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = map.createGraphics();
		int cell = width / side;
		for (int n = 0; n < vertexCount; n++)
			g.drawImage(scene.image(tiles[n]), n % side * cell, n / side * cell, cell, cell, null);
		g.dispose();
	}

	/** the ground's height at a point, between the four vertices around it */
	public final int heightAt(int x, int z)
	{
		int column = cellOf(x);
		int row = cellOf(z);
		long fx = Math.min(Math.max(x - (long) column * spacing, 0), spacing);
		long fz = Math.min(Math.max(z - (long) row * spacing, 0), spacing);
		int v = row * side + column;
		long near = heights[v] * (spacing - fx) + heights[v + 1] * fx;
		long far = heights[v + side] * (spacing - fx) + heights[v + side + 1] * fx;
		return (int) ((near * (spacing - fz) + far * fz) / spacing / spacing);
	}

	/** the tile id of the vertex nearest a point */
	public final int tileAt(int x, int z)
	{
		return tiles[nearest(z) * side + nearest(x)];
	}

	private final int cellOf(int x)
	{
		return Math.min(Math.max(x / spacing, 0), side - 2);
	}

	private final int nearest(int x)
	{
		return Math.min(Math.max((x + (spacing >> 1)) / spacing, 0), side - 1);
	}

	void paint(Graphics2D g)
	{
		if (map != null)
			g.drawImage(map, left, top, right - left, bottom - top, null);
	}
}
