package app;

import engine.Entity;
import engine.GameEngine;

/** A tank: the player's, driven by the key App reads each frame, or an enemy's, driven by its AI. */
public class Tank extends Entity
{
	static final int TOP_SPEED = 491520;	// 15 units a second
	static final int SPEED_STEP = 163840;
	static final int REACH = 2621440;	// 80 units with the gun level; raising it adds up to 64 more
	static int direction;	// 1 east, 3 west: where the player advances
	static int enemyCount;	// enemies left this round
	int fuel;
	int rounds;
	int speed;	// fixed units a second
	boolean aiming;
	boolean paused;	// a keypad menu has the keys
	char key;	// the key App read this frame
	private boolean ai;
	private int reload;
	private int respawn;

	final void initAi()
	{
		ai = true;
		fuel = Integer.MAX_VALUE;
		rounds = Integer.MAX_VALUE;
	}

	/** an enemy comes in from the far side, facing the player */
	public final void activate()
	{
		if (ai && target != null)
		{
			int x = target.posX + (direction == 3 ? -3276800 : 3276800);
			moveTo(Math.max(1343488, Math.min(x, 15433728)), 0, target.posZ);
			yaw = direction == 3 ? 8192 : -8192;
		}
		super.activate();
	}

	public final void hit()
	{
		super.hit();
		if (ai && !isShown())
		{
			enemyCount--;
			respawn = 8000;
			engine.playSound("explosion");
		}
	}

	protected final void update(int ms)
	{
		if (!isShown())
		{
			// while enemies remain, the next comes a while later
			if (ai && enemyCount > 0 && (respawn -= ms) <= 0)
			{
				damage = 0;
				activate();
			}
			return;
		}
		reload -= ms;
		if (ai)
			think(ms);
		else
			drive(ms);
		if (speed != 0 && fuel > 0)
		{
			int distance = (int) ((long) speed * ms / 1000);
			int x = posX + GameEngine.mul(GameEngine.sin(yaw), distance);
			int z = posZ - GameEngine.mul(GameEngine.cos(yaw), distance);
			if (x < 0 || z < 0 || x >= 16777216 || z >= 16777216)
				speed = 0;
			else
				moveTo(x, 0, z);
			// one unit of fuel for every 25 units driven
			fuel -= Math.abs(distance) / 25;
			if (fuel <= 0)
			{
				fuel = 0;
				speed = 0;
			}
		}
	}

	private final void drive(int ms)
	{
		if (aiming)
		{
			turret.yaw += steer('4', '\u0001', '6', '\u0002', 512, 4096, ms);
			turret.pitch = Math.max(0, Math.min(turret.pitch + steer('8', '\u0004', '2', '\u0003', 256, 2048, ms), 2048));
		}
		else
		{
			yaw += steer('4', '\u0001', '6', '\u0002', 512, 4096, ms);
			speed = Math.max(-SPEED_STEP, Math.min(speed + steer('8', '\u0004', '2', '\u0003', SPEED_STEP, 0, ms), TOP_SPEED));
		}
		if (key == '5' || key == '\u0005')
			fire();
	}

	/** a key press moves by step; a held key, while no menu has the keys, by rate a second */
	private final int steer(char less, char lessArrow, char more, char moreArrow, int step, int rate, int ms)
	{
		if (key == less || key == lessArrow)
			return -step;
		if (key == more || key == moreArrow)
			return step;
		if (paused)
			return 0;
		if (engine.isKeyDown(less) || engine.isKeyDown(lessArrow))
			return -rate * ms / 1000;
		if (engine.isKeyDown(more) || engine.isKeyDown(moreArrow))
			return rate * ms / 1000;
		return 0;
	}

	/** turns toward the target, closes in, aims and fires every few seconds when in reach */
	private final void think(int ms)
	{
		Entity t = target;
		speed = 0;
		if (t == null || !t.isShown())
			return;
		int dx = t.posX - posX;
		int dz = t.posZ - posZ;
		int distance = GameEngine.hypot(dx, dz);
		int bearing = 16384 - GameEngine.angle(dx, dz, distance);
		int step = 4096 * ms / 1000;
		yaw += Math.max(-step, Math.min(bearing - yaw << 17 >> 17, step));
		if (distance > 983040)
			speed = SPEED_STEP;
		turret.yaw = bearing - yaw << 17 >> 17;
		turret.pitch = Math.max(0, Math.min((distance - REACH >> 10) + 64, 2048));
		if (reload <= 0 && distance < REACH + (2048 << 10))
		{
			turret.yaw += engine.randomRange(-1200, 1200);
			fire();
		}
	}

	/** a shell hits the first other entity near the gun's line within its reach */
	private final void fire()
	{
		if (rounds <= 0 || reload > 0)
			return;
		rounds--;
		reload = ai ? 4000 : 500;
		engine.playSound("fire");
		int bearing = yaw + turret.yaw;
		int sin = GameEngine.sin(bearing);
		int cos = GameEngine.cos(bearing);
		int nearest = REACH + (turret.pitch << 10);
		Entity struck = null;
		for (Entity e = engine.world.first; e != null; e = e.nextEntity)
		{
			int dx = e.posX - posX;
			int dz = e.posZ - posZ;
			int along = GameEngine.mul(dx, sin) - GameEngine.mul(dz, cos);
			int across = GameEngine.mul(dx, cos) + GameEngine.mul(dz, sin);
			if (e != this && e.isShown() && along > 0 && along < nearest && Math.abs(across) < e.size >> 1)
			{
				struck = e;
				nearest = along;
			}
		}
		if (struck != null)
			struck.hit();
	}
}
