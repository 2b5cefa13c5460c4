/*
 * Plays rounds as side 'A' through Script steps and checks the supply truck. The tests check that
 * it crosses the radar and leaves, that two hits stop it with five loads which refill the player,
 * and that it hands loads out only while its target stands close by.
 */
package app;

import static engine.Script.check;
import static org.junit.jupiter.api.Assertions.*;

import engine.GameEngine;
import engine.Script;
import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The supply convoy in a round, through App as the start runs it. */
class ConvoyTest
{
	@TempDir
	File records;

	final App app = new App();

	/** places the player's tank 20 units west of the truck, facing it, and fires */
	final void fireAtTruck()
	{
		// Puts the tank 20 units west at the truck's depth; yaw 8192 faces east, along +x.
		app.playerTank.moveTo(app.truck.posX - (20 << 15), 0, app.truck.posZ);
		app.playerTank.yaw = 8192;
		app.platform.press('5', '5', 0, 0);
		app.platform.release('5');
	}

	@Test
	void convoyCrossesOnTheRadarAndLeaves()
	{
		Script.round(app, records, 240, 320, 'A', 11000, check(() ->
		{
			// Negative damage gives the player's tank a wide margin against hits during the
			// 70-second wait.
			app.playerTank.damage = -1000;
			assertTrue(app.truck.isShown());
			// While the truck is on the field, its radar blip sits away from the x of 10000 units
			// it holds after the truck leaves.
			assertNotEquals(10000 << 15, app.radar.firstChild.next.getFixedX());
			assertEquals(40, app.truck.posX - app.playerTank.posX >> 15, 1);
		}), '3', check(() -> assertTrue(app.truck.right > 0 && app.truck.left < 240)), 70000, check(() ->
		{
			assertFalse(app.truck.isShown());
			assertTrue(app.truck.posX > 10000 << 15);
			assertEquals(10000 << 15, app.radar.firstChild.next.getFixedX());
		}));
	}

	@Test
	void twoHitsDisableItAndStandingByRefillsLoadByLoad()
	{
		int[] before = new int[3];
		Script.round(app, records, 240, 320, 'A', 11000, check(this::fireAtTruck), check(this::fireAtTruck), check(() ->
		{
			// Two hits leave five loads.
			assertEquals(5, app.truck.supplies);
			app.playerTank.moveTo(app.truck.posX - (5 << 15), 0, app.truck.posZ);
			before[0] = app.playerTank.rounds;
			before[1] = app.playerTank.fuel;
			before[2] = app.truck.posZ;
		}), 7000, check(() ->
		{
			assertEquals(0, app.truck.supplies);
			assertEquals(before[0] + 10, app.playerTank.rounds);
			// Each load adds two rounds and 16384 fuel, so five loads give 10 and 81920.
			assertEquals(before[1] + 5 * 16384, app.playerTank.fuel);
			assertEquals(app.playerTank.rounds, app.roundsLabel.getValue());
			assertFalse(app.truck.isShown());
			// The truck does not move while it unloads.
			assertEquals(before[2], app.truck.posZ);
		}));
	}

	@Test
	void loadsOnlyWhileThePlayerStandsByAndNoneOnceGone()
	{
		Script.round(app, records, 240, 320, 'A', 11000, check(() ->
		{
			Truck truck = app.truck;
			truck.hit();
			assertEquals(0, truck.supplies);
			truck.hit();
			assertEquals(5, truck.supplies);
			int z = truck.posZ;
			truck.target = app.enemyTank;
			app.enemyTank.moveTo(truck.posX, 0, truck.posZ + (40 << 15));
			app.world.update(2000);
			// At 40 units the target is too far, so no timer starts and the truck stays.
			assertEquals(0, truck.supplyTimer);
			assertEquals(z, truck.posZ);
			app.enemyTank.moveTo(truck.posX, 0, truck.posZ + (5 << 15));
			app.world.update(1100);
			assertTrue(truck.supplyTimer > 8192);
			// With no loads left, the next update sends the truck away and resets its timer.
			truck.supplies = 0;
			truck.supplyTimer = 0;
			app.world.update(1100);
			assertFalse(truck.isShown());
			assertEquals(0, truck.supplyTimer);
		}));
	}
}
