package engine;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * The frame of a game: the screen's display tree, keys and pointer, the clock, the camera and fixed-point maths
 * (1.0 = 32768, a full turn = 32768). The game extends it; the start calls runGame().
 */
public abstract class GameEngine
{
	public Platform platform;
	public Scene scene;
	public World world;
	public int width;
	public int height;
	public int centerX;	// fixed pixels
	public int centerY;
	public int frameTime;	// ms of the last frame
	public int pointerX;	// last tap, 0 when none
	public int pointerY;
	public int dragX;
	public int dragY;
	public boolean suspended;
	public boolean soundOff;
	public boolean exitRequested;

	// camera: position in fixed units, yaw, tilt 0 level or -8192 straight down
	public int posX;
	public int posY;
	public int posZ;
	public int yaw;
	public int tilt;
	public int focalLength;	// pixels
	public int viewDistance;
	public int tileBase;

	final Sprite screen = new Sprite();
	private final BufferedImage[] pages = new BufferedImage[2];
	private int page;
	private int zoom = 4096;
	private long lastFrame;
	private int viewSin;
	private int viewCos = 32768;

	public abstract void runGame();

	//-----------------------------------------------------------------------------------------------
	// screen and clock

	/** takes in the device's state; true when the screen size changed */
	public boolean updateScreen()
	{
		platform.poll(this);
		if (platform.width == width && platform.height == height)
			return false;
		width = platform.width;
		height = platform.height;
		centerX = width << 14;
		centerY = height << 14;
		setZoom(zoom);
		return true;
	}

	public final void repaint()
	{
		BufferedImage image = pages[page];
		if (image == null || image.getWidth() != width || image.getHeight() != height)
			image = pages[page] = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
		page ^= 1;
		Graphics2D g = image.createGraphics();
		if (Sprite.renderMode == 2)
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(new Color(screen.background));
		g.fillRect(0, 0, width, height);
		for (Sprite s = screen.firstChild; s != null; s = s.next)
			if (s instanceof Entity)
				project((Entity) s);
		screen.draw(g, 0, 0, 32768, 32768);
		g.dispose();
		platform.show(image);
	}

	/** draws, waits for the next frame and sets frameTime */
	public final void nextFrame()
	{
		repaint();
		long wait = lastFrame + 50 - platform.now();
		delay(wait > 0 ? (int) wait : 0);
	}

	public final void delay(int ms)
	{
		platform.sleep(ms);
		long now = platform.now();
		frameTime = (int) (now - lastFrame);
		lastFrame = now;
	}

	public final boolean isRunning()
	{
		return !exitRequested && !platform.closed;
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}

	//-----------------------------------------------------------------------------------------------
	// input

	/** the next key, '\0' when none; a tap gives '\u0005' and sets pointerX, pointerY */
	public final char readKey()
	{
		int[] event = platform.nextEvent();
		if (event == null)
			return '\0';
		pointerX = event[1];
		pointerY = event[2];
		return (char) event[0];
	}

	public final boolean isKeyDown(char key)
	{
		return platform.isDown(key);
	}

	//-----------------------------------------------------------------------------------------------
	// display tree

	public final void addSprite(Sprite sprite)
	{
		screen.add(sprite);
	}

	public final void removeSprite(Sprite sprite)
	{
		if (sprite.parent == screen)
			sprite.hide();
	}

	public final void clear()
	{
		screen.clear();
	}

	public final void setBackground(int color)
	{
		screen.background = color;
	}

	/** centres the sprite on the screen and shows it */
	public final void showDialog(Sprite sprite)
	{
		sprite.setFixedPosition((width << 15) - sprite.width * sprite.scale >> 1, (height << 15) - sprite.height * sprite.scale >> 1);
		addSprite(sprite);
	}

	//-----------------------------------------------------------------------------------------------
	// camera

	public final void setCamera(int x, int y, int z)
	{
		posX = x;
		posY = y;
		posZ = z;
	}

	/** 4096 a chase view, 16384 a map view */
	public final void setZoom(int zoom)
	{
		this.zoom = zoom;
		focalLength = width * zoom >> 13;
	}

	/** takes the camera's direction into use */
	public final void updateClip()
	{
		viewSin = sin(-yaw);
		viewCos = cos(-yaw);
	}

	public final void refreshView()
	{
		updateClip();
		nextFrame();
	}

	/** places an entity where the camera sees it: a lower depth is nearer */
	private final void project(Entity e)
	{
		long dx = e.posX - posX;
		long dz = e.posZ - posZ;
		long depth;
		long across;
		long drop;
		int originY = centerY >> 15;
		int gun = e.yaw + e.turret.yaw;
		if (tilt != 0)
		{
			// straight down, north up
			depth = posY;
			across = dx;
			drop = dz;
		}
		else
		{
			depth = dx * viewSin - dz * viewCos >> 15;
			across = dx * viewCos + dz * viewSin >> 15;
			drop = posY - e.posY;
			if (Entity.renderer != null)
				originY -= Entity.renderer.horizon;
			gun += yaw;
		}
		if (depth < 32768 || depth > viewDistance)
		{
			e.setPosition(-10000, -10000);
			return;
		}
		int size = (int) ((long) e.size * focalLength / depth) + 2;
		int w = tilt != 0 ? size : size >> 1;
		e.width = size;
		e.height = w;
		e.setPosition((int) ((centerX >> 15) + across * focalLength / depth) - (size >> 1),
			(int) (originY + drop * focalLength / depth) - (tilt != 0 ? w >> 1 : w));
		e.setDepth(tilt != 0 ? 0 : (int) depth);
		e.turret.width = size >> 1;
		e.turret.height = w >> 1;
		e.turret.setPosition(size >> 2, tilt != 0 ? w >> 2 : -(w >> 1));
		e.gunX = mul(sin(gun), size);
		e.gunY = -mul(cos(gun), tilt != 0 ? size : size >> 2);
	}

	//-----------------------------------------------------------------------------------------------
	// devices

	public final void playSound(String sound)
	{
		playSoundFor(sound, 0);
	}

	public final void playSoundFor(String sound, int ms)
	{
		if (!soundOff)
			platform.play(sound, ms);
	}

	public final void vibrate(int ms)
	{
		platform.vibrate(ms);
	}

	public final void showError(String message)
	{
		System.err.println("missing: " + message);
	}

	//-----------------------------------------------------------------------------------------------
	// fixed-point maths

	public static int mul(int a, int b)
	{
		return (int) ((long) a * b >> 15);
	}

	public static int div(int a, int b)
	{
		return (int) (((long) a << 15) / b);
	}

	public static int sin(int angle)
	{
		return (int) Math.round(Math.sin(angle * Math.PI / 16384) * 32768);
	}

	public static int cos(int angle)
	{
		return (int) Math.round(Math.cos(angle * Math.PI / 16384) * 32768);
	}

	public static int hypot(int dx, int dz)
	{
		return (int) Math.hypot(dx, dz);
	}

	/** the angle of (dx, dz) turned from +z toward +x, as the radar reads it */
	public static int angle(int dx, int dz, int distance)
	{
		return (int) Math.round(Math.atan2(dx, dz) * 16384 / Math.PI);
	}

	public final int randomRange(int low, int high)
	{
		return low + (int) ((platform.nextRandom() & 0xffffffffL) % (high - low + 1));
	}
}
