package app;

import engine.Entity;
import engine.GameEngine;

/**
 * A supply convoy: it waits off the map, then drives across the player's way and off again. Disabled by the
 * player's shells, it stops and holds supplies; while the player's tank stands by it supplyTimer grows, and App
 * takes a load each time it passes 8192. When they are gone the wreck leaves, and a new convoy comes later.
 */
public class Truck extends Entity
{
	static final int EDGE = 16744448;	// 511 units
	int supplies;	// loads left to take
	int supplyTimer;
	private int wait = 10000;

	public final void hit()
	{
		if (++damage == hits)
			supplies = 5;
	}

	protected final void update(int ms)
	{
		if (!isShown())
		{
			if ((wait -= ms) > 0)
				return;
			// a new convoy crosses 40 units ahead of the player, from the north or the south edge
			boolean south = engine.randomRange(0, 1) == 0;
			int x = target.posX + (Tank.direction == 3 ? -1310720 : 1310720);
			moveTo(Math.max(0, Math.min(x, EDGE)), 0, south ? EDGE : 0);
			yaw = south ? 0 : 16384;
			damage = -1;
			activate();
		}
		else if (damage >= hits)
		{
			if (supplies == 0)
				leave();
			else if (GameEngine.hypot(target.posX - posX, target.posZ - posZ) < 393216)
				supplyTimer += ms << 3;
		}
		else
		{
			// 8 units a second
			int z = posZ - GameEngine.mul(GameEngine.cos(yaw), 262 * ms);
			if (z < 0 || z > EDGE)
				leave();
			else
				moveTo(posX, 0, z);
		}
	}

	/** off the map: beyond x = 10000 units, where the radar does not show it */
	private final void leave()
	{
		hide();
		posX = 655360000;
		wait = 20000;
	}
}
