package app;

import static engine.Script.check;
import static org.junit.jupiter.api.Assertions.*;

import engine.GameEngine;
import engine.Menu;
import engine.Script;
import engine.Sprite;
import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A round from its start to its end, through App as the start runs it. */
class RoundTest
{
	@TempDir
	File records;

	App app = new App();

	final Script play(char side, Object... steps)
	{
		return Script.round(app, records, 240, 320, side, steps);
	}

	final int distanceToEnemy()
	{
		return GameEngine.hypot(app.enemyTank.posX - app.playerTank.posX, app.enemyTank.posZ - app.playerTank.posZ) >> 15;
	}

	/** turns the player's tank straight at the enemy */
	final void faceEnemy()
	{
		Tank player = app.playerTank;
		player.yaw = 16384 - GameEngine.angle(app.enemyTank.posX - player.posX, app.enemyTank.posZ - player.posZ, 0);
	}

	@Test
	void eachSideStartsOnItsGrassFacingTheEnemy()
	{
		for (char side : new char[] {'A', 'G', 'S'})
		{
			app = new App();
			play(side, check(() ->
			{
				Tank player = app.playerTank;
				assertEquals(Tank.direction == 1, player.posX < 256 << 15);
				assertEquals(Tank.direction == 1 ? 8192 : -8192, player.yaw);
				assertEquals(app.tileBase + 2, app.terrain.tileAt(player.posX, player.posZ));
				assertTrue(distanceToEnemy() > 50 && distanceToEnemy() <= 60);
				assertEquals(Tank.enemyCount, app.enemyLabel.getValue());
				// the enemy ahead shows above the radar's middle
				assertTrue(app.radar.firstChild.getFixedY() < 31 << 15);
			}), '0', '0', 'E');
		}
	}

	@Test
	void drivingMovesAndTurnsInBothViewsAndBurnsFuel()
	{
		int[] before = new int[4];
		play('A', check(() ->
		{
			before[0] = app.playerTank.posX;
			before[1] = app.playerTank.fuel;
			before[2] = app.playerTank.yaw;
		}), '2', 2000, check(() ->
		{
			// 2.5 s at 5 units a second eastward, a unit of fuel for 25 units
			assertEquals(12, app.playerTank.posX - before[0] >> 15, 1);
			assertEquals(before[1] - (app.playerTank.posX - before[0]) / 25, app.playerTank.fuel, 400);
		}), '3', "+4", 1000, "-4", check(() -> assertTrue(app.terrain.isShown() && app.playerTank.yaw < before[2] - 4096)),
			'8', '8', check(() -> before[3] = app.playerTank.posZ), 1000,
			check(() -> assertTrue(app.playerTank.posZ > before[3])));
	}

	@Test
	void theGermanSideEastOfTheRiverPreparesTheSherman()
	{
		play('G', check(() -> Tank.enemyCount = 0), 3000, '\u0005', 1000, check(() ->
		{
			assertTrue(app.playerCol > 6);
			assertTrue(Script.prepared("sherman"));
		}), '0', '0', 'E');
	}

	@Test
	void viewSwitchDrawsTheEnemyWhereItIs()
	{
		play('A', check(() ->
		{
			// chase view: the enemy farther ahead is higher and smaller
			assertTrue(app.enemyTank.bottom < app.playerTank.bottom && app.enemyTank.width < app.playerTank.width);
		}), '3', check(() ->
		{
			// map view: 3 pixels a unit
			Sprite enemy = app.enemyTank;
			Sprite player = app.playerTank;
			assertFalse(app.renderer.isShown());
			assertEquals(3 * (app.enemyTank.posX - app.playerTank.posX >> 15), enemy.left + enemy.right - player.left - player.right >> 1, 3);
			assertEquals(3 * (app.enemyTank.posZ - app.playerTank.posZ >> 15), enemy.top + enemy.bottom - player.top - player.bottom >> 1, 3);
		}), '3', check(() -> assertTrue(app.renderer.isShown())));
	}

	@Test
	void aimTurnsTheTurretAndRaisesTheGun()
	{
		play('A', '9', '4', '2', check(() ->
		{
			assertTrue(app.playerTank.aiming);
			assertEquals(-512, app.playerTank.turret.yaw);
			assertEquals(256, app.playerTank.turret.pitch);
		}), '9', check(() -> assertFalse(app.playerTank.aiming)));
	}

	@Test
	void keyMenuWorksByKeyArrowsAndTapAndResumes()
	{
		Script script = play('A', '0', '\u0005', check(() -> assertTrue(app.playerTank.aiming)),
			'0', '\u0003', '\u0005', check(() -> assertTrue(app.terrain.isShown())),
			'0', check(() ->
			{
				for (Sprite item = app.driveMenu.firstChild; item != null; item = item.next)
					if (item.getKey() == '5')
						((Script) app.platform).tap(item);
			}), 600, check(() -> assertEquals(19, app.playerTank.rounds)),
			'0', check(() -> assertInstanceOf(Menu.class, Script.top(app, Sprite.class))), 'R', 1000,
			check(() -> assertTrue(app.playerTank.isShown() && app.terrain.isShown())));
		assertTrue(script.played.indexOf("fire") >= 0);
	}

	@Test
	void twoHitsDestroyTheEnemyAndTheNextComes()
	{
		int[] count = new int[1];
		play('A', check(() ->
		{
			count[0] = Tank.enemyCount;
			faceEnemy();
		}), '5', check(() -> assertEquals(1, app.enemyTank.damage)), check(this::faceEnemy), '5', 100,
			check(() ->
			{
				assertFalse(app.enemyTank.isShown());
				assertEquals(count[0] - 1, Tank.enemyCount);
				assertEquals(Tank.enemyCount, app.enemyLabel.getValue());
				assertEquals(18, app.playerTank.rounds);
			}), 8000, check(() -> assertTrue(app.enemyTank.isShown() && app.enemyTank.damage == 0)));
	}

	@Test
	void theEnemyClosesInAndItsHitsLowerArmor()
	{
		play('A', 15000, check(() ->
		{
			assertTrue(distanceToEnemy() < 40);
			assertTrue(app.playerTank.damage > 40);
			assertEquals(50 - app.playerTank.damage, app.armorLabel.getValue());
		}));
	}

	/** fires at an enemy placed that many units ahead of and beside the player's tank facing east */
	final int shoot(int ahead, int aside)
	{
		Tank player = app.playerTank;
		player.yaw = 8192;
		app.enemyTank.damage = 0;
		app.enemyTank.moveTo(player.posX + (ahead << 15), 0, player.posZ + (aside << 15));
		player.key = '5';
		app.world.update(1);
		player.key = '\0';
		app.world.update(600);
		return app.enemyTank.damage;
	}

	@Test
	void aShellHitsTheFirstInLineWithinItsReach()
	{
		play('A', check(() ->
		{
			assertEquals(0, shoot(100, 0));
			assertEquals(0, shoot(40, 8));
			assertEquals(1, shoot(40, 2));
			app.playerTank.turret.pitch = 2048;
			assertEquals(1, shoot(100, 0));
			app.truck.activate();
			app.truck.moveTo(app.playerTank.posX + (20 << 15), 0, app.playerTank.posZ);
			assertEquals(0, shoot(40, 0));
			assertTrue(app.truck.damage >= 0);
		}));
	}

	@Test
	void theLastEnemyStaysDownAndTheRoundIsWon()
	{
		play('A', check(() ->
		{
			Tank.enemyCount = 1;
			app.enemyTank.hit();
			app.enemyTank.hit();
		}), 10000, check(() ->
		{
			assertFalse(app.enemyTank.isShown());
			assertNotNull(app.mapRoot);
			assertEquals(4, app.round);
		}), '\u0005', 1000, check(() -> assertTrue(app.playerTank.isShown())), '0', '0', 'E');
	}

	@Test
	void outOfFuelOrDestroyedLosesTheRound()
	{
		play('A', check(() -> app.playerTank.fuel = 0), 3000, check(() -> assertEquals(6, app.round)), '\u0005', 1000,
			check(() ->
			{
				app.playerTank.damage = 49;
				app.playerTank.hit();
				assertFalse(app.playerTank.isShown());
			}), 3000, check(() -> assertEquals(7, app.round)), '0', 'E');
	}

	@Test
	void theCampaignsEndShowsTheResult()
	{
		play('A', check(() ->
		{
			app.round = 1;
			Tank.enemyCount = 0;
		}), 3000, '\u0005', check(() -> assertEquals(43, Script.top(app, Sprite.class).imageId, 1)), '\u0005',
			check(() -> assertInstanceOf(Menu.class, Script.top(app, Sprite.class))), 'E');
	}

	@Test
	void exitInARoundResumesWhereItWas()
	{
		int[] saved = new int[3];
		play('A', '2', 2000, check(() ->
		{
			app.playerTank.speed = 0;
			saved[0] = app.playerTank.posX >> 15;
			saved[1] = app.playerTank.posZ >> 15;
			saved[2] = Tank.enemyCount = 7;
		}), '0', '0', 'E');
		app = new App();
		new Script(240, 320, records, 'R', 1000, check(() ->
		{
			assertEquals(saved[0], app.playerTank.posX >> 15);
			assertEquals(saved[1], app.playerTank.posZ >> 15);
			assertEquals(saved[2], Tank.enemyCount);
		}), '0', '0', 'E').run(app);
	}
}
