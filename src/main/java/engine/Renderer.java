package engine;

import java.awt.Graphics2D;

/**
 * Stand-in for the 3D renderer, which is not rebuilt here: it keeps the camera and draws a plain sky and ground
 * split at its horizon, which lies that many pixels above the screen's middle.
 */
public class Renderer extends Sprite
{
	public int focalLength;
	public Mesh mesh;
	public Scene scene;
	public int posX;
	public int posY;
	public int posZ;
	public int yaw;
	public int dirX;	// sin and cos of yaw
	public int dirZ;
	int horizon;
	int near;
	int far;
	private final boolean opaque;

	public Renderer(int width, int height, boolean opaque)
	{
		this.width = width;
		this.height = height;
		this.opaque = opaque;
	}

	public final void setYaw(int yaw)
	{
		this.yaw = yaw;
		dirX = GameEngine.sin(yaw);
		dirZ = GameEngine.cos(yaw);
	}

	/** y 0: on the ground */
	public final void moveTo(int x, int y, int z)
	{
		posX = x;
		posZ = z;
		posY = y == 0 ? heightAt(x, z) : y;
	}

	public final int heightAt(int x, int z)
	{
		return mesh.heightAt(x, z);
	}

	public final void setHorizon(int y)
	{
		horizon = y;
	}

	public final void setDepthRange(int near, int far)
	{
		this.near = near;
		this.far = far;
	}

	public final void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	void paint(Graphics2D g)
	{
		if (!opaque)
			return;
		int split = top + (bottom - top >> 1) - horizon;
		fill(g, 0xff8098c0);
		g.setColor(new java.awt.Color(0xff4a6a34));
		g.fillRect(left, split, right - left, bottom - split);
	}
}
