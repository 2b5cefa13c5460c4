package app;

import engine.Assets;
import engine.Bitmap;
import engine.Entity;
import engine.GameEngine;
import engine.Label;
import engine.Menu;
import engine.Mesh;
import engine.Renderer;
import engine.Scene;
import engine.Sprite;
import engine.TerrainReader;
import engine.World;

public class App extends GameEngine
{	//-----------------------------------------------------------------------------------------------
	// member variables

	int side;
	boolean saveDisabled;
	int difficulty;
	Bitmap font;
	int keyAttempts;
	int round;
	Sprite mapRoot;
	Menu driveMenu;
	Menu aimMenu;
	boolean menuOpen;
	Mesh terrain;

	// HUD
	Sprite hud;
	Label enemyLabel;
	Label fuelLabel;
	Label roundsLabel;
	Label armorLabel;

	String pin;
	Sprite radar;
	int radarTimer;
	Renderer renderer;
	Tank playerTank;
	Tank enemyTank;
	boolean highRes;
	Truck truck;
	int playerCol;
	int playerRow;

	// campaign map, 16 x 12 cells: a cell holds the round it belongs to, negated where a tank may start
	static final byte[] mapData = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 7, 8, 9, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 7, 8,
			-9, -10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 6, -7, -8, 9, 9, 0, 0, 0, 0, 0, 2, 2, 2, 3, 4, 5, -6, 0, 7, 8, 8,
			-10, 0, 0, 4, -3, -2, -1, -2, -3, -4, -5, 0, 6, 0, 7, 7, -9, 0, 5, -4, 3, 2, 2, 2, 3, 0, 4, 5, 0, 6, 6, 0,
			-8, -7, -5, 0, 4, 3, 3, 3, 0, 0, 4, 0, 5, 0, 0, 6, 7, 6, -6, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 5, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0};
	byte[] saveBytes;

	//-----------------------------------------------------------------------------------------------
	// constructor and initialization

	private final void showFitted(Sprite sprite)
	{
		showDialog(sprite);
		if (sprite.fixedY < 0 && width >= sprite.width)
			sprite.fixedY = 0;
		else if (sprite.fixedX < 0)
		{
			// too wide for the screen: scale down to the screen width
			sprite.setScale((width << 15) / sprite.width);
			sprite.setFixedPosition(0, 0);
		}
	}

	public final void onExit()
	{
	}

	private final void fadeLabel(Sprite sprite)
	{
		sprite.alpha -= frameTime << 2;
		if (sprite.alpha < 16384)
			sprite.alpha = 16384;
	}

	private final boolean isUnlocked()
	{
		return false;
	}

	private final void initGame()
	{
		int iconSize = 0;
		if (Menu.touchScreen && width >= 240)
		{
			highRes = true;
			if (width >= 176 && height >= 176)
			{
				if (width >= 294 && height >= 294)
					iconSize = 72;
				else
					iconSize = 48;
			}
		}

		// setup fonts
		font = new Bitmap();
		font.load(platform, "f10.bin");
		Bitmap menuFont;
		if (height > 160 && width > 176)
		{
			menuFont = new Bitmap();
			boolean large = false;
			String fileName;
			if (iconSize != 0 && width >= 320 && height >= 320)
			{
				large = true;
				fileName = "f16.bin";
			}
			else
				fileName = "f13.bin";
			if (!menuFont.load(platform, fileName))
				showError(fileName);
			if (large)
				menuFont.lineGap += 4;
		}
		else
		{
			menuFont = font;
			highRes = false;
			iconSize = 0;
		}
		Label.setDefaultFont(menuFont);
		Label.setDefaultColor(-1);
		Menu.setDefaultBackground(-2141167488);
		Sprite.renderMode = 2;

		// init resources
		scene = new Scene(platform, "app");
		Sprite splash = new Sprite();
		splash.setImage(scene, 50);
		showFitted(splash);
		repaint();
		delay(0);
		if (updateScreen())
			repaint();
		loadSave();
		playSound("music3");
		removeSprite(splash);
		scene.unload(50);

		// load fixed resources
		world = new World();
		Assets.reset();
		Assets.load(platform, "p3d", scene);

		// init player
		playerTank = createTank(side, 50);
		playerTank.fuel = readShort(8) << 15;
		playerTank.rounds = readShort(9);
		playerTank.damage = readShort(7);
		if (playerTank.damage >= 50)
			playerTank.damage = 0;

		createLayout();

		// init menus
		Menu menu = new Menu();
		driveMenu = menu;
		if (iconSize != 0)
		{
			Menu.icons = scene;
			menu.iconSize = iconSize;
			menu.color = 0;
			menu.addIcon(48, 37);
			menu.addIcon(50, 40);
			menu.addIcon(51, 41);
			menu.addIcon(56, 34);
			menu.addIcon(57, 33);
			menu.addIcon(52, 36);
			menu.addIcon(54, 38);
			menu.addIcon(53, 39);
		}
		else
		{
			menu.addText("0 Menu");
			menu.addIconText("2 Go", 40);
			menu.addIconText("4 Left", 36);
			menu.addText("5 Fire");
			menu.addIconText("6 Right", 38);
			menu.addIconText("8 Back", 34);
			menu.addText("3 View");
			menu.addText("9 Aim");
			if (highRes)
				layoutMenu(menu);
		}

		menu = new Menu();
		aimMenu = menu;
		if (iconSize != 0)
		{
			Menu.icons = scene;
			menu.iconSize = iconSize;
			menu.color = 0;
			menu.addIcon(48, 37);
			menu.addIcon(50, 40);
			menu.addIcon(51, 41);
			menu.addIcon(56, 34);
			menu.addIcon(57, 35);
			menu.addIcon(52, 36);
			menu.addIcon(54, 38);
			menu.addIcon(53, 39);
		}
		else
		{
			menu.addText("0 Menu");
			menu.addIconText("2 Up", 40);
			menu.addIconText("4 Left", 36);
			menu.addText("5 Fire");
			menu.addIconText("6 Right", 38);
			menu.addIconText("8 Down", 34);
			menu.addText("3 View");
			menu.addText("9 Drive");
			if (highRes)
				layoutMenu(menu);
		}

		// init HUD
		Sprite hud = new Sprite();
		this.hud = hud;
		hud.setDepth(-1000);
		hud.setBackground(-2141167488);
		enemyLabel = hud.addStat("Enemy:\t", 2);
		roundsLabel = hud.addStat("Rounds:\t", 2);
		fuelLabel = hud.addStat("Fuel:\t", 2);
		armorLabel = hud.addStat("Armor:\t", 2);
		menuOpen = iconSize != 0;

		delay(3000);
	}

	private final void waitForKey(int timeLimit)
	{
		repaint();
		pointerX = 0;
		pointerY = 0;
		char k;
		while (!updateScreen())
		{
			delay(64);
			timeLimit -= frameTime;
			k = readKey();
			if (k == '\u0005' || k == '\u0006' || k == '\b' || k == ' ' || k == '5' || k == '\n' || !isRunning() || timeLimit <= 0)
				break;
		}
	}

	private final void finishCampaign()
	{
		setBackground(-16777216);
		Sprite result = new Sprite();
		result.setImage(scene, 43);
		showFitted(result);
		if ((side == 2) != (playerCol == 6))
		{
			Sprite overlay = new Sprite();
			overlay.setImage(scene, 44);
			overlay.setFixedPosition(result.getFixedX(), result.getFixedY());
			overlay.setScale(result.getScale());
			addSprite(overlay);
		}
		playSound("music3");

		// show result to user
		repaint();
		delay(500);
		waitForKey(Integer.MAX_VALUE);
		clear();
		setBackground(0);
		startRound(0);
	}

	final void createLayout()
	{
		Mesh terrain = new Mesh();
		this.terrain = terrain;
		new TerrainReader().read(platform, terrain, "layout", 512, 512, 13007, 64, 0);
	}

	final void setupTerrain()
	{
		Mesh terrain = this.terrain;
		if (terrain == null)
		{
			createLayout();
			terrain = this.terrain;
		}

		int[] colors = terrain.colors;
		int base;
		if (playerCol < 10)
		{
			base = 0;
			driveMenu.setShade(16384);
			aimMenu.setShade(16384);
		}
		else
		{
			base = 10;
			driveMenu.setShade(24576);
			aimMenu.setShade(24576);
		}
		tileBase = base;

		colors[0] = colors[1];
		int vertexCount = terrain.vertexCount;
		// map layout colors to terrain tiles
		for (int n = 0; n < vertexCount; n++)
		{
			int p = colors[n];
			int red = p >> 16 & 0xff;
			int green = p >> 8 & 0xff;
			int blue = p & 0xff;
			int type;
			int level;
			if (red == 0 && green == 0 && blue != 0)	// blue
			{
				type = 0;
				level = blue;
			}
			else if (red == 0 && green != 0 && blue != 0)	// cyan
			{
				type = 1;
				level = blue;
			}
			else if (red == 0 && green != 0 && blue == 0)	// green
			{
				type = 2;
				level = green;
			}
			else if (red != 0 && green == 0 && blue != 0)	// purple
			{
				type = 3;
				level = blue;
			}
			else if (red != 0 && green == 0 && blue == 0)	// red
			{
				type = 4;
				level = red;
			}
			else if (red != 0 && green != 0 && blue == 0)	// yellow
			{
				type = 6;
				level = red;
			}
			else
			{
				type = 5;
				if (p == 0)
					level = 53;
				else
					level = blue;
			}
			terrain.setTile(n, scene, base + type);
		}

		terrain.build();
		terrain.setDepth(Integer.MAX_VALUE);

		// setup renderer
		if (renderer == null)
		{
			renderer = new Renderer(getWidth(), getHeight(), true);
		}
		Renderer renderer = this.renderer;
		renderer.focalLength = focalLength;
		renderer.mesh = terrain;
		renderer.scene = scene;
		renderer.setHorizon(getHeight() >> 3);

		renderer.posY = terrain.heightAt(0, 0) + 382270;
		renderer.setDepthRange(22933, 3381759);
		renderer.setDepth(Integer.MAX_VALUE);

		Entity.renderer = renderer;
	}

	private final void showMapView()
	{
		removeSprite(renderer);
		addSprite(terrain);
		yaw = 0;
		tilt = -8192;
		setZoom(16384);
		viewDistance = Integer.MAX_VALUE;
		updateZoom();
	}

	private final void updateZoom()
	{
		terrain.setScale((width << 15) / 80);
		followPlayer();
	}

	private final void showChaseView()
	{
		removeSprite(renderer.mesh);
		addSprite(renderer);
		tilt = 0;
		setZoom(4096);
		viewDistance = 6455296;
	}

	private final void followPlayer()
	{
		// center on player, keeping the map edges on screen
		int scale = terrain.getScale();
		int x = playerTank.posX;
		int z = playerTank.posZ;
		int left = centerX - mul(scale, x) >> 15;
		int top = centerY - mul(scale, z) >> 15;
		int size = scale * 512 >> 15;
		if (left > 0)
		{
			x += div(left << 15, scale);
			left = 0;
		}
		else if (left + size < width)
		{
			x -= div(width - (left + size) << 15, scale);
			left = width - size;
		}
		if (top > 0)
		{
			z += div(top << 15, scale);
			top = 0;
		}
		else if (top + size < height)
		{
			z -= div(height - (top + size) << 15, scale);
			top = height - size;
		}

		terrain.setPosition(left, top);
		posX = x;
		posZ = z;
		posY = focalLength * (1073741824 / scale);

		updateClip();
	}

	private final void updateRadar()
	{
		radarTimer -= frameTime;
		if (radarTimer > 0)
			return;
		radarTimer = 500;
		Sprite blip = radar.firstChild;
		for (Entity entity = world.first; entity != null && blip != null; entity = entity.nextEntity)
		{
			if (entity.tag > 1)
			{
				if (entity.tag == 3 && (entity.parent == null || entity.posX > 327680000))
					blip.setPosition(10000, 10000);
				else
				{
					int dx = entity.posX - playerTank.posX >> 2;
					int dy = entity.posZ - playerTank.posZ >> 2;
					if (dx > 81920000 || entity.parent == null)
					{
						// arrow to east or west
						if (Tank.direction == 3)
							dx = -3276800;
						else
							dx = 3276800;
						dy = 0;
					}
					int distance = hypot(dx, dy);
					int bearing = angle(dx, dy, distance);

					// limit to the edge of the radar circle
					if (distance > 1015808)
						distance = 1015808;
					int relative = bearing - yaw;
					blip.setPosition(31 + (mul(sin(relative), distance) >> 15), 31 + (mul(cos(relative), distance) >> 15));
					if (entity.tag == 2)
						blip.color = -16192;
					else
						blip.color = -8323200;
				}
				blip = blip.next;
			}
		}
	}

	private final void markSprite(Sprite sprite, int type)
	{
		radarTimer = 0;
		sprite.tag = type;
		Sprite blip = new Sprite();
		blip.width = 4;
		blip.height = 4;
		radar.add(blip);
	}

	public final boolean updateScreen()
	{
		boolean resized = false;
		while (true)
		{
			if (super.updateScreen())
			{
				resized = true;
				if (renderer != null)
				{
					renderer.focalLength = focalLength;
					renderer.setSize(width, height);
					renderer.setHorizon(height >> 3);
					renderer.setDepthRange(22933, 3381759);
					if (terrain.isShown())
						updateZoom();
				}
				if (mapRoot != null)
					layoutMap();
				else if (driveMenu != null && driveMenu.isShown()
					|| aimMenu != null && aimMenu.isShown())
				{
					refreshHud();
					if (radar != null)
						radar.setPosition(width - 64 - 4, 4);
				}
			}
			if (!suspended || !isRunning())
				return resized;
			nextFrame();
		}
	}

	//-----------------------------------------------------------------------------------------------
	// round mode

	private final void startRound(int round)
	{
		// remove saved position from last level
		writeShort(10, 0);

		// reset stats
		playerTank.rounds = 20;
		playerTank.fuel = 655360;
		playerTank.damage = 40;
		this.round = round;
		writeShort(1, round);
		writeSave();
	}

	final void prepareRound()
	{
		world.reset(playerTank);

		// prep level contents
		setupTerrain();
		Renderer renderer = this.renderer;
		boolean ally = false;
		String model;
		if (side == 2)
		{
			if (playerCol > 6)
			{
				ally = true;
				model = "sherman";
			}
			else
			{
				model = "t34";
			}
		}
		else if (side == 1)
		{
			ally = true;
			model = "t34";
		}
		else
		{
			model = "sherman";
		}
		if (ally)
			Tank.direction = 1;
		else
			Tank.direction = 3;

		// pick a start on flat ground of the base tile type
		while (true)
		{
			if (ally)
			{
				renderer.moveTo(randomRange(1343488, 7897088), 0, randomRange(1343488, 15433728));
				renderer.setYaw(8192);
			}
			else
			{
				renderer.moveTo(randomRange(8880128, 15433728), 0, randomRange(1343488, 15433728));
				renderer.setYaw(-8192);
			}

			if (renderer.mesh.tileAt(renderer.posX, renderer.posZ) != tileBase + 2)
				continue;
			int slope = renderer.heightAt(renderer.posX, renderer.posZ) - renderer.heightAt(renderer.posX + 32768, renderer.posZ + 32768);
			if (slope > -10920 && slope < 10920)
			{
				renderer.focalLength = focalLength;
				addSprite(renderer);
				setCamera(renderer.posX, renderer.posY, renderer.posZ);
				setZoom(4096);
				viewDistance = 6455296;

				if (readShort(10) != 0)
					renderer.moveTo(readShort(10) << 15, 0, readShort(11) << 15);
				else
				{
					// enemy count by round and difficulty
					int count = 5 - round;
					if (count < 0)
						count = -count;
					count += 5;
					Tank.enemyCount = count + difficulty * 5;
				}
				refreshHud();

				Assets.prepare(scene, model);
				return;
			}
		}
	}

	public final void runGame()
	{
		initGame();

		// run main menu
		if (showCampaignMap(true))
			while (showCampaignMap(false)) {}

		while (isRunning())
		{
			prepareRound();

			Tank player = playerTank;
			Sprite turret = player.turret;
			turret.yaw = 0;
			turret.pitch = 0;
			player.moveTo(renderer.posX, 0, renderer.posZ);
			player.yaw = renderer.yaw;
			player.aiming = false;
			player.activate();

			// radar in upper right
			if (radar == null)
				radar = new Sprite();
			else
				radar.clear();
			radar.setPosition(width - 64, 0);
			radar.setImage(scene, 45);
			if (menuOpen || driveMenu.iconSize == 0)
				addSprite(radar);

			world.add(player);
			syncView();
			addSprite(player);
			spawnEnemy();

			boolean unlocked = isUnlocked();
			if (readShort(10) == 0 || unlocked)
			{
				if (unlocked)
				{
					player.damage = 47;
					player.rounds = 10;
				}
				else
				{
					if (player.damage > 40)
						player.damage = 40;
					if (player.rounds < 20)
						player.rounds = 20;
				}
				if (player.fuel < 655360)
					player.fuel = 655360;
				int angle = player.yaw + randomRange(-2730, 2730);
				enemyTank.moveTo(player.posX + sin(angle) * 60, 0, player.posZ - cos(angle) * 60);
			}

			Truck truck = new Truck();
			this.truck = truck;
			truck.init(this, scene, "truck", 586, 0, 0, 0, 0, 0, 1);
			truck.target = player;
			truck.damage = -1;
			markSprite(truck, 3);
			if (!unlocked)
				world.add(truck);

			refreshView();

			int idleTime = 0;
			boolean viewChanged = false;
			boolean roundOver = false;
			isKeyDown('\u0005');
			boolean touchLayout = driveMenu.iconSize != 0;
			while (isRunning())
			{
				updateScreen();

				char key = readKey();
				Menu menu = playerTank.aiming ? aimMenu : driveMenu;
				if (key == '\0')
				{
					idleTime += frameTime;
					if (idleTime > 500)
					{
						if (menuOpen)
						{
							if (isKeyDown('\u0005'))
							{
								Sprite selection = menu.getSelection();
								if (selection != null)
								{
									int itemKey = selection.getKey();
									if (itemKey == 50 || itemKey == 52 || itemKey == 54 || itemKey == 56)
										key = '\u0005';
								}
							}
						}
						else if (pointerX != 0 && isKeyDown('\u0005'))
							key = '\u0005';
						else if (idleTime > 1000 && player.aiming && (isKeyDown('\u0003') || isKeyDown('2')))
							key = '9';
					}
					if (key == '\0' && touchLayout)
						menu.trackPointer(pointerX, pointerY);
				}
				else
					idleTime = 0;

				if (!touchLayout)
					player.paused = menuOpen;
				player.key = key;

				while (key != '\0')
				{
					if (key == '\u0005' && pointerX != 0)
					{
						if (touchLayout)
						{
							if (menuOpen)
							{
								if (hud.contains(pointerX, pointerY))
								{
									menuOpen = false;
									refreshHud();
									key = '\0';
								}
								else
									key = menu.handleKey(key, pointerX, pointerY);
							}
							else
							{
								// quarter-width grid along the bottom and right edges
								int cell = width >> 2;
								int column = pointerX / cell;
								int row = (height - pointerY) / cell;
								if (row == 0)
								{
									if (column == 0)
										key = menu.handleKey(key, pointerX, pointerY);
									else if (column == 1)
										key = '\u0001';
									else if (column == 2)
										key = '\u0002';
									else
										key = '\u0005';
								}
								else if (row == 1 && column == 3)
									key = '\u0004';
								else if (row == 2 && column == 3)
									key = '\u0003';
								else
									key = '*';
							}
							player.key = key;
						}
						else if (menu.contains(pointerX, pointerY))
						{
							key = menu.handleKey(key, pointerX, pointerY);
							player.key = key;
						}
						else if (!highRes || !menuOpen || pointerX <= menu.left - 32)
						{
							closeMenu();
							// 3 x 3 grid
							int w = width / 3;
							int h = height / 3;
							if (pointerY < h)
								key = '\u0003';
							else if (pointerX < w)
								key = '\u0001';
							else if (pointerX > w + w)
								key = '\u0002';
							else if (pointerY > h + h)
								key = '\u0004';
						}
					}
					else if (menuOpen)
						key = menu.handleKey(key, 0, 0);
					player.key = key;
					switch (key)
					{
					case '\u0006':
					case '\b':
					case '0':
						playSound("stinger5");
						if (menuOpen)
						{
							menu.hide();
							hud.hide();
							radar.hide();
							if (runMainMenu())
								roundOver = true;
							player = playerTank;
							turret = player.turret;
							closeMenu();
							break;
						}
						menuOpen = true;
						refreshHud();
						break;

					case '*':
						if (menuOpen)
						{
							closeMenu();
							break;
						}
						menuOpen = true;
						refreshHud();
						break;

					case '2':
						if (!touchLayout && player.speed >= 327660 && !player.aiming)
							closeMenu();
						break;

					case '3':
						playSound("stinger5");
						player.aiming = false;
						if (renderer.isShown())
							showMapView();
						else
						{
							showChaseView();
							viewChanged = true;
						}
						if (touchLayout)
						{
							refreshHud();
							break;
						}
						closeMenu();
						break;

					case '9':
						playSound("stinger5");
						if (!renderer.isShown())
							showChaseView();
						viewChanged = true;
						player.aiming = !player.aiming;
						if (player.aiming)
							player.speed = 0;
						if (!touchLayout)
							menuOpen = false;
						refreshHud();
						break;

					default:
						break;
					}

					key = readKey();
					if (key != '\0')
						idleTime = 0;
				}

				if (!roundOver)
				{
					world.update(frameTime);
					updateRadar();
					updateStats();
					if (terrain.isShown())
					{
						if (turret.left <= 0 || turret.right > width || turret.top <= 0 || turret.bottom > height)
							followPlayer();
						renderer.setYaw(player.yaw);
						nextFrame();
					}
					else
					{
						if (cameraLost())
							viewChanged = true;
						if (viewChanged)
						{
							if (!playerTank.aiming)
								playSoundFor("motor", 1200);
							syncView();
							refreshView();
							viewChanged = false;
						}
						else
							nextFrame();
					}

					boolean won = Tank.enemyCount == 0 && player.isShown();
					if (won || !player.isShown() || player.fuel == 0)
					{
						driveMenu.hide();
						aimMenu.hide();
						int waited = 0;
						while (waited < 2000)
						{
							waited += frameTime;
							world.update(frameTime);
							nextFrame();
						}
						if (isUnlocked())
							enterKey();
						else
						{
							vibrate(2000);
							if (won)
								playSound("music3");
							if ((side == 2) == won)
								round++;
							else
								round--;
							writeSave();
						}
						roundOver = true;
					}
				}

				if (roundOver)
				{
					player.aiming = false;
					player.speed = 0;
					player.posX = 0;
					writeShort(10, 0);
					if (terrain.isShown())
						showChaseView();
					while (showCampaignMap(false)) {}
					break;
				}
			}
		}

		writeSave();
		onExit();
		platform.exit();
	}

	//-----------------------------------------------------------------------------------------------
	// menu handling

	private final void refreshHud()
	{
		Menu menu = driveMenu;
		if (menu == null)
			return;
		int iconSize = menu.iconSize;
		if (playerTank != null && playerTank.aiming)
			menu = aimMenu;
		if (!menu.isShown())
		{
			driveMenu.hide();
			aimMenu.hide();
			addSprite(menu);
			if (iconSize == 0)
				menu.select(57);
		}
		else if (iconSize == 0 && menu.getSelectedIndex() == 0)
		{
			menu.select(57);
		}
		int x;
		if (iconSize != 0)
		{
			x = 0;
			menu.setBounds(width, height - hud.height);
		}
		else
			x = width - menu.getWidth();
		int y;
		if (menuOpen)
		{
			y = height - menu.getHeight();
			if (!hud.isShown())
				addSprite(hud);
			if (radar != null && !radar.isShown())
				addSprite(radar);
		}
		else
		{
			if (iconSize != 0)
			{
				int left = menu.firstChild.fixedX >> 15;
				menu.firstChild.setPosition(left, 0);
				menu.width = iconSize;
				y = height - iconSize - left;
				if (radar != null && !radar.isShown())
					addSprite(radar);
			}
			else
			{
				y = height - menu.firstChild.getHeight() - 4;
				if (radar != null && !radar.isShown())
					addSprite(radar);
			}
			hud.hide();
		}
		menu.setPosition(x, y);
	}

	private final void centerText(Label label, String text)
	{
		label.setText(text);
		Sprite parent = label.parent;
		if (parent == null)
			return;
		Sprite first = parent.firstChild;
		if (first == null)
			return;
		label.setPosition(first.width - label.width >> 1, label.fixedY >> 15);
	}

	final void layoutMenu(Menu menu)
	{
		Sprite selection = menu.getSelection();
		Sprite current = menu.firstChild;
		menu.firstChild = null;
		menu.color = 0;
		int iconOffset = 0;
		int menuWidth = menu.width;
		int iconId = 9;
		if (menuWidth > 50)
		{
			if (width >= 320 && height >= 320)
				iconId = 8;
			else
			{
				iconId = 7;
				iconOffset = 2;
			}
		}

		int size = height;
		if (size > width)
			size = width;
		int multY = (size << 15) / menu.height;
		if (multY > 98304)
			multY = 98304;
		// rebuild every item on top of an icon
		Sprite next;
		for (; current != null; current = next)
		{
			Sprite entry = new Sprite();
			entry.tag = current.tag;
			menu.addEntry(entry);

			if (current == selection)
			{
				selection = null;
				menu.selected = entry;
			}

			Sprite icon = new Sprite();
			icon.setImage(scene, iconId);
			int iconWidth = icon.width;
			menu.width = icon.width;
			entry.width = iconWidth;
			entry.height = icon.height;
			int offset = mul(multY, current.fixedY);
			entry.setFixedPosition(0, offset);
			menu.height = (offset >> 15) + icon.height;

			next = current.next;
			int imageId = current.imageId;
			int ofs = 0;
			if (imageId != -1)
			{
				int alpha = current.alpha;
				current.hide();
				int type = current.tag;
				current = new Sprite();
				current.tag = type;
				current.setImage(scene, imageId);
				current.alpha = alpha;
			}
			else
				ofs = iconOffset;
			current.setPosition(iconWidth - current.width >> 1, (icon.height - current.height + 1 >> 1) + ofs);

			icon.setDepth(1);
			entry.add(icon);

			current.parent = null;
			entry.add(current);
		}
	}

	private final boolean showCampaignMap(boolean showMenu)
	{
		boolean picked = false;
		clear();
		setBackground(-16777216);

		Sprite sprite = new Sprite();
		mapRoot = sprite;
		addSprite(sprite);
		Sprite background = new Sprite();
		background.setImage(scene, 42);
		sprite.add(background);

		// labels
		Sprite labels = new Sprite();
		labels.setDepth(-2);
		Label berlin = new Label(font, "Berlin");
		berlin.setPosition(130 - (berlin.width >> 1), 80 - berlin.height);
		labels.add(berlin);
		Label moscow = new Label(font, "Moscow");
		moscow.setPosition(320 - moscow.width, 20 - moscow.height);
		labels.add(moscow);
		Label london = new Label(font, "London");
		london.setPosition(0, 80 - london.height);
		labels.add(london);
		sprite.add(labels);

		// draw grid
		for (int g = 0; g < 16; g++)
		{
			Sprite line = new Sprite();
			line.setDepth(-1);
			line.setBackground(1090519039);
			line.width = 1;
			line.height = 240;
			line.setPosition(g * 20, 0);
			sprite.add(line);
		}
		for (int g = 1; g < 12; g++)
		{
			Sprite line = new Sprite();
			line.setDepth(-1);
			line.setBackground(1090519039);
			line.width = 320;
			line.height = 1;
			line.setPosition(0, g * 20);
			sprite.add(line);
		}

		addTile(sprite, 32, 0, 4);
		addTile(sprite, 30, 6, 4);
		addTile(sprite, 31, 15, 1);

		int myTile;
		int otherTile;
		int otherRound;
		boolean leftHalf;
		switch (side)
		{
		case 1:
			myTile = 30;
			otherTile = 31;
			otherRound = round + 1;
			leftHalf = true;
			Tank.direction = 1;
			break;
		case 2:
			myTile = 31;
			otherTile = 30;
			otherRound = round - 1;
			leftHalf = (round & 1) != 0;
			Tank.direction = leftHalf ? 3 : 1;
			break;
		default:
			myTile = 30;
			otherTile = 31;
			otherRound = round + 1;
			leftHalf = false;
			Tank.direction = 3;
			break;
		}

		Sprite otherStart = null;
		Sprite myStart = null;
		int k = 0;
		for (int y = 0; y < 12; y++)
		{
			for (int x = 0; x < 16; x++)
			{
				byte value = mapData[k];
				if (value != 0)
				{
					if (value == round)
						addTile(sprite, myTile, x, y);
					else if (value == -round)
					{
						if ((x < 6) != leftHalf && x != 6)
							addTile(sprite, myTile, x, y);
						else
						{
							playerCol = x;
							playerRow = y;
							myStart = addTile(sprite, myTile, x, y);
						}
					}
					else if (value == otherRound)
						addTile(sprite, otherTile, x, y);
					else if (value == -otherRound)
					{
						if ((x < 6) != leftHalf && x != 6)
							addTile(sprite, otherTile, x, y);
						else
							otherStart = addTile(sprite, otherTile, x, y);
					}
				}
				k++;
			}
		}

		boolean enter = false;
		int timerCount = 0;
		layoutMap();

		// flash starting points
		if (otherStart == null)
			otherStart = myStart;
		if (myStart == null)
			myStart = otherStart;

		Label orders = null;
		if (myStart != otherStart)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("ORDERS FROM ");
			if (side == 1)
				sb.append("ALLIED HQ");
			else if (side == 2)
				sb.append("BERLIN");
			else
				sb.append("COMRADE STALIN");
			sb.append("... ");
			sb.append("ADVANCE ");
			if (Tank.direction == 3)
				sb.append("WEST");
			else
				sb.append("EAST");
			sb.append(" AND CLEAR ENEMY FROM FAR BANK...");
			if (round == 5)
			{
				sb.append(" DISABLE CONVOYS AND SCAVENGE SUPPLIES... ");
				if (side == 1)
					sb.append("'NEVER SURRENDER!'");
				else if (side == 2)
					sb.append("'VICTORY OR DEATH!'");
				else
					sb.append("'NOT ONE STEP BACK!'");
			}
			orders = new Label(font, sb.toString());
			orders.setPosition(width, height - 38);
			addSprite(orders);
		}
		// ignore keys for the first second if one is already held
		int timeElapsed = 0;
		if (readKey() == '\0')
			timeElapsed = 1000;
		while (!enter)
		{
			if (!isRunning())
				return false;

			updateScreen();

			if (orders != null)
			{
				// scroll the orders in from the right
				if (orders.right < 0)
					enter = true;
				orders.setPosition((orders.fixedX >> 15) - 3, height - 38);
			}

			char key = readKey();
			timeElapsed += frameTime;
			if (timeElapsed >= 0 && timeElapsed < 1000)
				key = '\0';
			switch (key)
			{
			case '\u0005':
			case '\n':
			case ' ':
			case '5':
				enter = true;
				break;

			case '\u0006':
			case '\b':
			case '0':
				showMenu = true;
				break;

			default:
				break;
			}

			timerCount += frameTime << 6;
			if ((timerCount & 0x8000) != 0)
			{
				if (otherStart != null)
					otherStart.alpha = ~timerCount & 0x7fff;
				if (myStart != null)
					myStart.alpha = timerCount & 0x7fff;
			}
			else
			{
				if (otherStart != null)
					otherStart.alpha = timerCount & 0x7fff;
				if (myStart != null)
					myStart.alpha = ~timerCount & 0x7fff;
			}

			if (showMenu)
			{
				showMenu = false;
				labels.hide();
				if (orders != null)
					orders.hide();
				do
				{
					if (runMainMenu())
					{
						picked = true;
						enter = true;
					}
				} while (round == 0 && isRunning());
				if (readShort(10) != 0)
					enter = true;
				sprite.add(labels);
				if (orders != null)
					sprite.add(orders);
			}
			nextFrame();
		}
		mapRoot = null;
		clear();
		sprite.clear();
		labels.clear();
		setBackground(0);
		if (otherStart == myStart && !picked)
		{
			// no enemy start left: the campaign is over
			finishCampaign();
			return showCampaignMap(true);
		}
		return picked;
	}

	private final Sprite addTile(Sprite parent, int id, int column, int row)
	{
		if (column <= 6 && id == 31 && (column < 6 || side == 1))
			id = 32;
		Sprite base = new Sprite();
		base.setPosition(column * 20, row * 20);
		base.setImage(scene, id);
		if (id == 30)
			base.setAlpha(16384);
		else
			base.setAlpha(24576);
		parent.add(base);
		return base;
	}

	private final void layoutMap()
	{
		int x = width - 320 >> 1;
		if (x < 0)
		{
			// map wider than the screen: center on the player's column
			x = -(playerCol * 20 - (width >> 1));
			if (x > 0)
				x = 0;
			else if (x + 320 < width)
				x = width - 320;
		}
		int y = height - 240 >> 1;
		if (y < 0)
			y = 0;
		mapRoot.setPosition(x, y);
		Sprite nextNode = mapRoot.next;
		if (nextNode != null)
			nextNode.setPosition(width, 0);
	}

	private final void updateStats()
	{
		Tank player = playerTank;
		boolean resupplying = truck.supplies > 0;
		boolean showHud = menuOpen;

		if (player.fuel > 163840 && !resupplying)
		{
			fadeLabel(fuelLabel);
		}
		else
		{
			showHud = true;
			fuelLabel.setAlpha(32768);
		}

		if (!resupplying && (player.rounds > 5 || player.rounds == roundsLabel.getValue()))
		{
			fadeLabel(roundsLabel);
		}
		else
		{
			if (player.rounds < 0)
				player.rounds = 0;
			showHud = true;
			roundsLabel.setAlpha(32768);
		}

		int armor = 50 - player.damage;
		if (armor < 0)
			armor = 0;
		else if (armor > 99)
			armor = 99;
		if (!resupplying && (armor >= 5 || armor == armorLabel.getValue()))
		{
			fadeLabel(armorLabel);
		}
		else
		{
			showHud = true;
			armorLabel.setAlpha(32768);
		}

		if (Tank.enemyCount != enemyLabel.getValue())
		{
			showHud = true;
			enemyLabel.setAlpha(32768);
		}
		else
		{
			fadeLabel(enemyLabel);
		}

		if (!hud.isShown())
		{
			if (!showHud)
				return;
			addSprite(hud);
		}

		// resupply from the truck
		if (resupplying && truck.supplyTimer > 8192)
		{
			truck.supplyTimer = 0;
			truck.supplies--;
			if (player.fuel < 1310720)
				player.fuel += 16384;
			if (!isUnlocked())
			{
				if (player.rounds <= 97)
					player.rounds += 2;
				if (player.damage > 20)
					player.damage--;
			}
		}

		// set text to value
		enemyLabel.setValue(Tank.enemyCount);
		armorLabel.setValue(armor);
		int fuel = player.fuel >> 15;
		if (fuel < 0)
			fuel = 0;
		fuelLabel.setValue(fuel);
		roundsLabel.setValue(player.rounds);

		if (!showHud && player.key != '\0')
			hud.hide();
	}

	private final boolean cameraLost()
	{
		// true when the chase camera has to be placed again
		Tank player = playerTank;
		Sprite turret = player.turret;
		int x = turret.left + turret.right >> 1;
		int y = turret.top;
		int d = hypot(posX - player.posX, posZ - player.posZ);
		if (x >= 0 && x <= width && (y <= height || player.speed > 0) && d <= 1965960)
		{
			if (player.speed >= 163830)
				return false;
			int direction = player.yaw;
			if (player.aiming)
				direction += turret.yaw;
			int diff = direction - renderer.yaw & 0x7fff;
			if (diff > 16384)
				diff -= 32768;
			if (diff >= -5460 && diff <= 5460 || isKeyDown('\u0001') || isKeyDown('4') || isKeyDown('\u0005') || isKeyDown('\u0002') || isKeyDown('6'))
				return false;
			return true;
		}
		return true;
	}

	private final void spawnEnemy()
	{
		int kind;
		if (side == 2)
		{
			if (playerCol < 6)
				kind = 1;
			else
				kind = 3;
		}
		else
		{
			kind = 2;
		}
		Tank enemy = createTank(kind, 2);
		markSprite(enemy, 2);
		enemyTank = enemy;
		enemy.target = playerTank;
		enemy.initAi();
		addSprite(enemy);
		world.add(enemy);
		enemy.activate();
	}

	private final Tank createTank(int kind, int team)
	{
		Tank result = new Tank();
		if (kind == 2)
			result.init(this, scene, "tiger", 649, 0, 0, -148889, 72688, 46079, team);
		else if (kind == 1)
			result.init(this, scene, "Sherman", 750, 0, 0, -148889, 87000, 38250, team);
		else
			result.init(this, scene, "t34", 561, 0, 0, -148889, 77418, 37587, team);
		return result;
	}

	private final void syncView()
	{
		// place the camera behind the tank
		Tank tank = playerTank;
		int direction = tank.yaw;
		int distance = 655320;
		int alt = 382270;
		if (tank.parent == null)
		{
			distance += 163830;
			direction -= 1820;
		}
		else if (tank.aiming)
		{
			direction += playerTank.turret.yaw;
			distance = 436880;
			alt = 262128;
		}
		int w = distance + (distance >> 1);
		int h = alt + (alt >> 1);

		renderer.setYaw(direction);
		int dx = mul(renderer.dirX, w);
		int dz = mul(renderer.dirZ, w);
		int tankY = tank.posY;
		int y;
		if (tankY < 0)
			y = h;
		else
			y = tankY + h;
		renderer.moveTo(tank.posX - dx, y, tank.posZ + dz);

		this.posX = renderer.posX;
		this.posY = renderer.posY;
		this.posZ = renderer.posZ;
		this.yaw = -direction;
		radarTimer = 0;
	}

	private final char pollMenu(Menu menu)
	{
		char c = menu.handleKey(readKey(), pointerX, pointerY);
		if (pointerX != 0 || pointerY != 0)
		{
			pointerX = 0;
			pointerY = 0;
			if (c > ' ')
				repaint();
		}
		return c;
	}

	private final boolean runMainMenu()
	{
		Menu menu = new Menu();
		menu.addText("New Game");
		menu.select(78);
		if (round != 0)
		{
			menu.addText("Resume");
			menu.select(82);
		}
		if (soundOff)
			menu.addText("Sound: Off");
		else
			menu.addText("Sound: On");
		menu.addText("Help");
		menu.addText("About");
		if (isUnlocked())
			menu.addText("Unlock");
		menu.addText("Exit");

		if (font != Label.getDefaultFont())
			layoutMenu(menu);
		showDialog(menu);
		while (isRunning())
		{
			if (updateScreen())
			{
				menu.hide();
				showDialog(menu);
			}
			switch (pollMenu(menu))
			{
			case '\u0006':
			case '\b':
			case '0':
			case 'R':
				if (round != 0)
				{
					menu.hide();
					menu.destroy();
					return false;
				}
				break;
			case 'A':
			{
				Sprite about = new Sprite();
				about.setDepth(-2);
				about.setBackground(-2141167488);
				Label lBottom = new Label("All rights reserved");
				about.width = lBottom.width;
				about.addLine("Tank Ace 1944 v 1.03");
				about.addLine("Copyright 2009");
				about.addLine("Acme Studio");
				about.addFooter(lBottom);
				menu.hide();
				showDialog(about);
				waitForKey(60000);
				about.hide();
				about.clear();
				showDialog(menu);
				break;
			}
			case 'E':
				exitRequested = true;
				break;
			case 'H':
				menu.hide();
				repaint();
				showHelp();
				showDialog(menu);
				break;
			case 'N':
				menu.hide();
				if (runSideMenu())
				{
					menu.destroy();
					return true;
				}
				showDialog(menu);
				break;
			case 'S':
			{
				soundOff = !soundOff;
				Label menuItem = menu.getSelectedLabel();
				if (soundOff)
					centerText(menuItem, "Sound: Off");
				else
					centerText(menuItem, "Sound: On");
				writeSave();
				break;
			}
			case 'U':
				menu.hide();
				menu.clear();
				enterKey();
				return false;
			default:
				break;
			}
			nextFrame();
		}

		menu.hide();
		menu.destroy();
		return false;
	}

	private final void closeMenu()
	{
		if (menuOpen)
		{
			menuOpen = false;
			refreshHud();
		}
	}

	private final boolean runSideMenu()
	{
		Menu menu = new Menu();
		menu.addText("Allied Ace");
		menu.addText("German Ace");
		menu.addText("Soviet Ace");
		int oldSide = side;
		if (oldSide == 1)
			menu.select(65);
		else if (oldSide == 2)
			menu.select(71);
		else
			menu.select(83);

		Label levelItem = menu.addText("Level: Medium");
		if (difficulty == 0)
			levelItem.setText("Level: Easy  ");
		else if (difficulty >= 2)
			levelItem.setText("Level: Hard  ");
		menu.addText("Back");

		if (font != Label.getDefaultFont())
			layoutMenu(menu);
		showDialog(menu);
		boolean ok = false;
		while (!ok && isRunning())
		{
			if (updateScreen())
			{
				menu.hide();
				showDialog(menu);
			}

			char c = pollMenu(menu);
			Label menuItem = menu.getSelectedLabel();
			switch (c)
			{
			case '\u0006':
			case '\b':
			case '0':
			case 'B':
				menu.hide();
				menu.clear();
				return false;
			case 'A':
				side = 1;
				ok = true;
				break;
			case 'G':
				side = 2;
				ok = true;
				break;
			case 'L':
				switch (difficulty)
				{
				case 0:
					difficulty++;
					centerText(menuItem, "Level: Medium");
					break;
				case 1:
					difficulty++;
					centerText(menuItem, "Level: Hard");
					break;
				case 2:
					difficulty = 0;
					centerText(menuItem, "Level: Easy");
					break;
				default:
					break;
				}
				break;
			case 'S':
				side = 3;
				ok = true;
				break;
			default:
				break;
			}
			nextFrame();
		}

		// if side has changed, re-init player
		if (oldSide != side)
		{
			playerTank.destroy();
			playerTank = createTank(side, 50);
		}

		startRound(5);

		menu.hide();
		menu.destroy();
		return true;
	}

	//-----------------------------------------------------------------------------------------------
	// misc

	private final void showHelp()
	{
		dragY = 0;
		Label help = new Label();
		help.setBackground(-2141167488);
		int helpWidth = 228;
		if (helpWidth > width)
			helpWidth = width - 12;
		help.setSize(helpWidth, 0);
		help.loadText(platform, "help.txt");
		helpWidth += 12;
		help.setSize(helpWidth, help.getHeight());
		showDialog(help);
		int arrowX = (help.getFixedX() >> 15) + helpWidth - 12;

		Sprite close = new Sprite();
		close.setImage(scene, 35);
		close.setPosition(arrowX, 6);
		addSprite(close);
		Sprite up = new Sprite();
		up.setImage(scene, 40);
		up.setPosition(arrowX, 64);
		Sprite down = new Sprite();
		down.setImage(scene, 34);
		down.setPosition(arrowX, height - 10);

		int offsetX = width - helpWidth << 14;
		int top = 0;
		help.setFixedPosition(offsetX, top);
		int lineHeight = Label.getDefaultFont().lineHeight();
		int page = (height / lineHeight - 1) * lineHeight << 15;
		while (isRunning() && !updateScreen())
		{
			if (top < 0)
			{
				if (!up.isShown())
					addSprite(up);
			}
			else
				up.hide();
			int bottom = (top >> 15) + help.getHeight();
			if (bottom > height)
			{
				if (!down.isShown())
					addSprite(down);
			}
			else
				down.hide();
			repaint();
			delay(64);
			char k = readKey();
			if (pointerX != 0)
			{
				if (k == '\u0005')
				{
					// taps next to the arrows scroll, taps elsewhere away from the close button are ignored
					boolean nearArrows = pointerX > arrowX - 24 && pointerX < arrowX + 32;
					if (nearArrows && up.isShown() && pointerY >= up.top && pointerY < up.bottom + 24)
						k = '\u0003';
					else if (nearArrows && down.isShown() && pointerY > down.top - 24 && pointerY < down.bottom + 24)
						k = '\u0004';
					else if (!nearArrows || pointerY <= close.top - 6 || pointerY >= close.bottom + 24)
						k = '\0';
				}
				pointerX = 0;
				if (k != '\0')
					dragY = 0;
			}
			if (k == '2' || k == '\u0003')
			{
				if (top < 0)
				{
					top += page;
					if (top > 0)
						top = 0;
				}
				help.setFixedPosition(offsetX, top);
				continue;
			}
			if (k == '8' || k == '\u0004')
			{
				if (bottom > height)
					top -= page;
				help.setFixedPosition(offsetX, top);
				continue;
			}
			if (dragY != 0)
			{
				top += dragY << 15;
				int minTop = height - help.getHeight() << 15;
				if (top > 0)
					top = 0;
				else if (top < minTop)
					top = minTop;
				help.setFixedPosition(offsetX, top);
				dragX = 0;
				dragY = 0;
				continue;
			}
			if (k == '\u0005' || k == '5' || k == ' ' || k == '\n' || k == '0' || k == '\u0006' || k == '\b')
				break;
		}
		removeSprite(help);
		close.hide();
		up.hide();
		down.hide();
	}

	private final void enterKey()
	{
		Sprite menu = new Sprite();
		menu.setBackground(-2141167488);
		menu.addLine("Buy key to unlock");
		int maxKeyLen = 5;
		StringBuffer sb = new StringBuffer("PIN: ");
		String deviceId = platform.getDeviceId();
		if (deviceId.length() == 0)
			sb.append(readShort(4));
		else
			sb.append(deviceId);
		menu.addLine(sb.toString());
		Label key = menu.addInput("Enter key: ", maxKeyLen + 1);
		showDialog(menu);

		StringBuffer entry = new StringBuffer("_");
		key.setBuffer(entry);
		int count = 0;

		if (Menu.touchScreen)
		{
			// add soft keys
			int y = menu.height + 16;
			menu.height = y + 128;
			int menuWidth = menu.width;
			int x = (menuWidth >> 1) - 4;
			new Sprite(menu, scene, 40, x, y + 8);
			new Sprite(menu, scene, 34, x, y + 128 - 24);
			y += 54;
			new Sprite(menu, scene, 39, x, y);
			new Sprite(menu, scene, 36, 16, y);
			new Sprite(menu, scene, 38, menuWidth - 16 - 8, y);
		}

		while (isRunning())
		{
			if (updateScreen())
			{
				menu.hide();
				showDialog(menu);
			}

			char k = readKey();
			if (k == '\u0005' && pointerX != 0)
			{
				k = '\0';
				for (Sprite s = menu.firstChild; s != null; s = s.next)
				{
					int imageId = s.imageId;
					if (imageId != -1 && s.hitTest(pointerX, pointerY, 16))
					{
						switch (imageId)
						{
						case 34:
							k = '\u0004';
							break;
						case 36:
							k = '\u0001';
							break;
						case 38:
							k = '\u0002';
							break;
						case 39:
							k = '\u0005';
							break;
						case 40:
							k = '\u0003';
							break;
						default:
							break;
						}
					}
				}
				pointerX = 0;
			}
			// up and down change the last digit, right adds a zero
			boolean up = k == '\u0003';
			if (!up && k != '\u0004')
			{
				if (k == '\u0002' && count < maxKeyLen)
					k = '0';
			}
			else if (count > 0)
			{
				count--;
				char letter = entry.charAt(count);
				entry.deleteCharAt(count);
				if (up)
				{
					if (letter == '9')
						k = '0';
					else
						k = (char) (letter + 1);
				}
				else if (letter == '0')
					k = '9';
				else
					k = (char) (letter - 1);
			}
			else
				k = '0';

			if (k >= '0' && k <= '9')
			{
				if (count == maxKeyLen)
				{
					entry.deleteCharAt(0);
					count--;
				}
				entry.insert(count++, k);
				key.setBuffer(entry);
			}
			else if (k != '\u0001' && k != '\b' && k != '\u007f' && k != '\b')
			{
				if (k == '\u0005' || k == '\n')
				{
					if (count > 1)
					{
						// drop the cursor
						entry.deleteCharAt(count);
						if (entry.length() == maxKeyLen)
						{
							int value = Integer.parseInt(entry.toString());
							if (value == readShort(6))
								keyAttempts++;
							else
							{
								keyAttempts = 0;
								writeShort(6, value);
							}
							writeSave();
						}
					}
					break;
				}
				if (k == '\u0006')
					break;
			}
			else if (count > 0)
			{
				// backspace by one
				count--;
				entry.deleteCharAt(count);
				key.setBuffer(entry);
			}

			repaint();
			delay(64);
		}

		menu.hide();
		menu.clear();

		if (entry.length() > 1 && isUnlocked())
		{
			Sprite message = new Sprite();
			message.setBackground(-2141167488);
			message.addLine("The key and PIN");
			message.addLine("do not agree.");
			message.addLine("Both must match");
			message.addLine("purchase info.");
			showDialog(message);
			repaint();
			while (readKey() == '\0' && isRunning())
				delay(64);
			removeSprite(message);
			message.clear();
		}
	}

	//-----------------------------------------------------------------------------------------------
	// saved state: 16-bit slots 0 side, 1 round, 2 difficulty, 3 enemies, 4 pin, 5 sound,
	// 6 key, 7 damage, 8 fuel, 9 rounds, 10 and 11 player position

	private final void loadSave()
	{
		saveBytes = new byte[24];
		if (!saveDisabled && platform.loadRecord("tankace", saveBytes))
		{
			side = readShort(0);
			Tank.enemyCount = readShort(3);
			round = readShort(1);
			soundOff = readShort(5) != 0;
			difficulty = readShort(2);
			if (difficulty < 0 || difficulty > 2)
				difficulty = 0;
		}
		if (side == 0)
		{
			side = 1;
			round = 0;
			writeShort(8, 20);
			writeShort(9, 20);
			writeShort(7, 40);
		}
		int id = readShort(4);
		if (id == 0)
		{
			id = platform.nextRandom() & 0xffff;
			writeShort(4, id);
		}
		String deviceId = platform.getDeviceId();
		if (deviceId.length() == 0)
		{
			deviceId = String.valueOf(id);
			deviceId.length();
		}
		pin = deviceId;
	}

	private final int readShort(int index)
	{
		int offset = index << 1;
		return (saveBytes[offset] & 0xff) + ((saveBytes[offset + 1] & 0xff) << 8);
	}

	private final void writeSave()
	{
		writeShort(0, side);
		writeShort(2, difficulty);
		writeShort(3, Tank.enemyCount);
		writeShort(1, round);
		writeShort(5, soundOff ? 1 : 0);
		writeShort(7, playerTank.damage);
		writeShort(8, playerTank.fuel >> 15);
		writeShort(9, playerTank.rounds);
		writeShort(10, playerTank.posX >> 15);
		writeShort(11, playerTank.posZ >> 15);
		if (!saveDisabled)
			platform.saveRecord("tankace", saveBytes);
	}

	private final void writeShort(int index, int value)
	{
		int offset = index << 1;
		saveBytes[offset] = (byte) value;
		saveBytes[offset + 1] = (byte) (value >> 8);
	}
}
