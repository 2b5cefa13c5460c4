package app;

import static engine.Script.check;
import static org.junit.jupiter.api.Assertions.*;

import engine.Label;
import engine.Menu;
import engine.Script;
import engine.Sprite;
import java.io.File;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Touch screens and screen sizes, through App as the start runs it. */
class ScreenSizeTest
{
	@TempDir
	File records;

	final App app = new App();

	@AfterEach
	final void keypad()
	{
		Menu.touchScreen = false;
	}

	final void tap(Sprite sprite)
	{
		((Script) app.platform).tap(sprite);
	}

	final void tap(int x, int y)
	{
		app.platform.press(-1, '\u0005', x, y);
		app.platform.release(-1);
	}

	@Test
	void touchScreenMenusIconsAndTapGrid()
	{
		Menu.touchScreen = true;
		int[] before = new int[1];
		new Script(320, 480, records, check(() -> tap(Script.top(app, Menu.class).firstChild)),
			check(() -> tap(Script.top(app, Menu.class).firstChild)), check(() -> tap(160, 240)), 1000,
			check(() -> assertTrue(app.menuOpen && app.driveMenu.iconSize == 72)), check(() -> tap(app.hud)),
			check(() -> assertFalse(app.menuOpen)), check(() -> tap(app.driveMenu.firstChild)),
			check(() -> assertTrue(app.menuOpen)), check(() ->
			{
				Sprite fire = app.driveMenu.firstChild;
				while (fire.getKey() != '5')
					fire = fire.next;
				tap(fire);
			}), check(() -> assertEquals(19, app.playerTank.rounds)), check(() -> tap(app.hud)),
			check(() -> tap(300, 470)), check(() -> assertEquals(18, app.playerTank.rounds)),
			check(() -> tap(300, 300)), check(() -> assertTrue(app.playerTank.speed > 0)),
			check(() -> before[0] = app.playerTank.yaw), check(() -> tap(100, 470)),
			check(() -> assertTrue(app.playerTank.yaw < before[0]))).run(app);
		assertEquals(1, app.side);
	}

	@Test
	void smallKeypadScreenFitsWithTheSmallFont()
	{
		Script.round(app, records, 176, 208, 'A', '2', 1000, check(() ->
		{
			assertSame(app.font, Label.getDefaultFont());
			assertTrue(app.renderer.isShown() && app.playerTank.speed > 0);
		}), '0', check(() -> assertTrue(app.driveMenu.getWidth() < 176 && app.driveMenu.bottom <= 208)));
	}

	@Test
	void resizingLaysTheMapMenusAndRoundOutAgain()
	{
		new Script(240, 320, records, check(() -> app.platform.resize(400, 300)), check(() ->
		{
			assertEquals(40 << 15, app.mapRoot.getFixedX());
			Menu menu = Script.top(app, Menu.class);
			assertEquals(400 - menu.width >> 1, menu.left, 1);
		}), 'N', 'A', '\u0005', 1000, check(() -> app.platform.resize(320, 240)), check(() ->
		{
			assertEquals(320, app.renderer.width);
			assertEquals(320 - 68, app.radar.left);
		}), '3', check(() -> app.platform.resize(480, 360)),
			check(() -> assertEquals((480 << 15) / 80, app.terrain.getScale()))).run(app);
	}
}
