package app;

import engine.Menu;
import engine.Platform;

/** Starts the game in a desktop window standing in for the phone: [width height [touch]], 240 x 320 keypad by default. */
public class Main
{
	public static void main(String[] args)
	{
		App app = new App();
		app.platform = new Platform(args.length > 1 ? Integer.parseInt(args[0]) : 240, args.length > 1 ? Integer.parseInt(args[1]) : 320);
		Menu.touchScreen = args.length > 2 && args[2].equals("touch");
		app.platform.open();
		app.updateScreen();
		new Thread(app::runGame).start();
	}
}
