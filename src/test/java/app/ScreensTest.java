package app;

import static org.junit.jupiter.api.Assertions.*;

import engine.Label;
import engine.Menu;
import engine.Script;
import engine.Sprite;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every screen before a round, through App as the start runs it. */
class ScreensTest
{
	@TempDir
	File records;

	final App app = new App();

	final Script run(int width, int height, Object... steps)
	{
		Script script = new Script(width, height, records, steps);
		script.run(app);
		return script;
	}

	final int saved(int slot) throws IOException
	{
		byte[] data = Files.readAllBytes(new File(records, "tankace").toPath());
		return (data[slot * 2] & 0xff) + ((data[slot * 2 + 1] & 0xff) << 8);
	}

	@Test
	void aSideReadsTheOrdersAndEntersTheRound()
	{
		run(240, 320, (Runnable) () -> assertInstanceOf(Menu.class, Script.top(app, Sprite.class)),
			'N', 'G', (Runnable) () -> assertTrue(Script.top(app, Label.class).getFixedX() < 240 << 15),
			'\u0005', 1000, (Runnable) () -> assertTrue(app.renderer.isShown() && app.playerTank.isShown()));
		assertEquals(2, app.side);
		assertEquals(5, app.round);
	}

	@Test
	void mainMenuMovesAndPicksByKeyAndTap() throws IOException
	{
		run(240, 320, '\u0004', '\u0005', new int[] {120, 257});
		assertTrue(app.soundOff);
		assertEquals(1, saved(5));
		assertTrue(app.exitRequested);
	}

	@Test
	void sideMenuCyclesTheLevelAndGoesBack()
	{
		run(240, 320, 'N', 'L', 'L', 'B', (Runnable) () -> assertEquals('N', Script.top(app, Menu.class).firstChild.getKey()), 'E');
		assertEquals(2, app.difficulty);
		assertEquals(0, app.round);
	}

	@Test
	void soundOffIsSavedAndSilent() throws IOException
	{
		Script script = run(240, 320, 'S', (Runnable) () -> app.playSound("x"), 'S', (Runnable) () -> app.playSound("y"), 'S', 'E');
		assertTrue(script.played.toString().endsWith(" y "));
		assertEquals(1, saved(5));
	}

	@Test
	void helpScrollsByKeyTapAndDrag()
	{
		int[] top = new int[4];
		run(176, 208, 'H', new int[] {166, 200}, (Runnable) () -> top[0] = Script.top(app, Label.class).getFixedY(),
			'\u0003', (Runnable) () -> top[1] = Script.top(app, Label.class).getFixedY(),
			(Runnable) () -> app.platform.drag(0, -20), (Runnable) () -> top[2] = Script.top(app, Label.class).getFixedY(),
			'\u0005', (Runnable) () -> top[3] = Script.top(app, Label.class) == null ? 1 : 0, 'E');
		assertTrue(top[0] < 0);
		assertEquals(0, top[1]);
		assertEquals(-20 << 15, top[2]);
		assertEquals(1, top[3]);
	}

	@Test
	void aboutStaysUntilAKey()
	{
		boolean[] shown = new boolean[2];
		run(240, 320, 'A', 1000, (Runnable) () -> shown[0] = Script.top(app, Sprite.class).firstChild instanceof Label,
			' ', (Runnable) () -> shown[1] = Script.top(app, Sprite.class) instanceof Menu, 'E');
		assertTrue(shown[0] && shown[1]);
	}

	@Test
	void theRecordKeepsSideRoundLevelAndSound()
	{
		run(240, 320, 'N', 'L', 'S', '0', 'S', 'E');
		assertFalse(app.isRunning());
		App again = new App();
		new Script(240, 320, records, 'E').run(again);
		assertEquals(3, again.side);
		assertEquals(5, again.round);
		assertEquals(1, again.difficulty);
		assertTrue(again.soundOff);
	}
}
