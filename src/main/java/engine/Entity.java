package engine;

import java.awt.Graphics2D;

/**
 * A thing in the world: a position in fixed units and a yaw (0 faces north, 8192 east), drawn each frame where the
 * camera sees it, with its turret on top. It takes a hit until its damage reaches the hits it was given.
 */
public abstract class Entity extends Sprite
{
	public static Renderer renderer;
	public int posX;
	public int posY;
	public int posZ;
	public Entity nextEntity;
	public Entity target;
	public Sprite turret;
	public int damage;
	protected GameEngine engine;
	public int size;	// fixed units across
	protected int hits;
	int gunX;	// the gun's end from the turret's middle, in pixels
	int gunY;

	/** size in hundredths of a unit; hits is the damage that destroys it */
	public final void init(GameEngine engine, Scene scene, String model, int size, int x, int y, int z, int height, int gun, int hits)
	{
		this.engine = engine;
		this.scene = scene;
		this.size = (size << 15) / 100;
		this.hits = hits;
		turret = new Sprite();
		turret.background = 0xff303828;
		add(turret);
	}

	/** y 0: on the ground */
	public final void moveTo(int x, int y, int z)
	{
		posX = x;
		posZ = z;
		posY = y == 0 && renderer != null ? renderer.heightAt(x, z) : y;
	}

	public void activate()
	{
		engine.addSprite(this);
	}

	public final void destroy()
	{
		hide();
	}

	public void hit()
	{
		if (++damage >= hits)
			destroy();
	}

	protected abstract void update(int ms);

	void paint(Graphics2D g)
	{
		fill(g, tag == 2 ? 0xff983020 : tag == 3 ? 0xff806040 : 0xff587038);
		int x = turret.left + turret.right >> 1;
		int y = turret.top + turret.bottom >> 1;
		g.setColor(java.awt.Color.black);
		g.drawLine(x, y, x + gunX, y + gunY);
	}
}
