package engine;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Collections;

/**
 * A platform with no window for tests: the clock moves only as the game waits, and each wait of the game may take
 * the next step: a Character is a key pressed and let go, "+k" / "-k" holds and lets go key k, an int[] {x, y} is a
 * tap, an Integer waits that many ms, a Runnable runs. With no steps left, the window closes.
 */
public class Script extends Platform
{
	public final StringBuilder played = new StringBuilder();
	private final ArrayDeque<Object> steps = new ArrayDeque<>();
	private long next = 3500;

	public Script(int width, int height, File records, Object... steps)
	{
		super(width, height);
		this.records = records;
		random.setSeed(1);
		Collections.addAll(this.steps, steps);
	}

	/** runs the game on this platform until it ends */
	public final void run(GameEngine game)
	{
		game.platform = this;
		game.updateScreen();
		game.runGame();
	}

	/** starts a new round as the side with that key, then takes the steps */
	public static Script round(GameEngine game, File records, int width, int height, char side, Object... steps)
	{
		Object[] all = new Object[steps.length + 4];
		all[0] = 'N';
		all[1] = side;
		all[2] = '\u0005';
		all[3] = 1000;
		System.arraycopy(steps, 0, all, 4, steps.length);
		Script script = new Script(width, height, records, all);
		script.run(game);
		return script;
	}

	/** whether the model store was asked to prepare that model */
	public static boolean prepared(String model)
	{
		return Assets.prepared.contains(model);
	}

	public void sleep(int ms)
	{
		super.sleep(ms);
		if (now() < next)
			return;
		next = now() + 500;
		Object step = steps.poll();
		if (step == null)
			closed = true;
		else if (step instanceof Character)
		{
			press((Character) step, (Character) step, 0, 0);
			release((Character) step);
		}
		else if (step instanceof String)
		{
			char key = ((String) step).charAt(1);
			if (((String) step).charAt(0) == '+')
				press(key, key, 0, 0);
			else
				release(key);
		}
		else if (step instanceof int[])
		{
			press(-1, '\u0005', ((int[]) step)[0], ((int[]) step)[1]);
			release(-1);
		}
		else if (step instanceof Integer)
			next = now() + (Integer) step;
		else
			((Runnable) step).run();
	}

	public void play(String sound, int ms)
	{
		played.append(sound).append(' ');
	}

	/** a step that runs */
	public static Runnable check(Runnable step)
	{
		return step;
	}

	/** a tap on the middle of a sprite */
	public final void tap(Sprite sprite)
	{
		press(-1, '\u0005', sprite.left + sprite.right >> 1, sprite.top + sprite.bottom >> 1);
		release(-1);
	}

	/** the sprite of that type last shown on the screen */
	public static <T> T top(GameEngine game, Class<T> type)
	{
		T last = null;
		for (Sprite s = game.screen.firstChild; s != null; s = s.next)
			if (type.isInstance(s))
				last = type.cast(s);
		return last;
	}
}
