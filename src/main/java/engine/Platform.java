package engine;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Random;

/**
 * The phone the game runs on. A desktop window stands in for it: keys, pointer and screen size come from the
 * window, records are files. Sound and vibration are a plain stand-in that prints what would play.
 * Without a window the clock moves only when the game waits, and the caller gives the keys.
 */
public class Platform
{
	int width;
	int height;
	boolean closed;
	boolean suspended;
	/** the folder that holds the records */
	public File records = new File("records");
	private final ArrayDeque<int[]> events = new ArrayDeque<>();
	private final HashMap<Integer, Character> held = new HashMap<>();
	final Random random = new Random();
	private final long start = System.currentTimeMillis();
	private long time;
	private int dragX;
	private int dragY;
	private int lastX;
	private int lastY;
	private Frame frame;
	private Canvas canvas;
	private BufferedImage shown;

	public Platform(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	//-----------------------------------------------------------------------------------------------
	// the desktop window

	public final void open()
	{
		frame = new Frame("Tank");
		canvas = new Canvas()
		{
			public void paint(Graphics g)
			{
				g.drawImage(shown, 0, 0, null);
			}

			public void update(Graphics g)
			{
				paint(g);
			}
		};
		canvas.setPreferredSize(new Dimension(width, height));
		canvas.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				char key = toKey(e);
				if (key != '\0')
					press(e.getKeyCode(), key, 0, 0);
			}

			public void keyReleased(KeyEvent e)
			{
				release(e.getKeyCode());
			}
		});
		MouseAdapter mouse = new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				lastX = e.getX();
				lastY = e.getY();
				press(-1, '\u0005', lastX, lastY);
			}

			public void mouseReleased(MouseEvent e)
			{
				release(-1);
			}

			public void mouseDragged(MouseEvent e)
			{
				drag(e.getX() - lastX, e.getY() - lastY);
				lastX = e.getX();
				lastY = e.getY();
			}
		};
		canvas.addMouseListener(mouse);
		canvas.addMouseMotionListener(mouse);
		canvas.addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				resize(canvas.getWidth(), canvas.getHeight());
			}
		});
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				closed = true;
			}

			public void windowIconified(WindowEvent e)
			{
				suspended = true;
			}

			public void windowDeiconified(WindowEvent e)
			{
				suspended = false;
			}
		});
		frame.add(canvas);
		frame.pack();
		frame.setVisible(true);
		canvas.requestFocus();
	}

	private static char toKey(KeyEvent e)
	{
		switch (e.getKeyCode())
		{
		case KeyEvent.VK_LEFT:
			return '\u0001';
		case KeyEvent.VK_RIGHT:
			return '\u0002';
		case KeyEvent.VK_UP:
			return '\u0003';
		case KeyEvent.VK_DOWN:
			return '\u0004';
		case KeyEvent.VK_ENTER:
			return '\u0005';
		case KeyEvent.VK_ESCAPE:
			return '\u0006';
		case KeyEvent.VK_BACK_SPACE:
			return '\b';
		case KeyEvent.VK_DELETE:
			return '\u007f';
		default:
			// letters pick menu items by their first letter
			char c = Character.toUpperCase(e.getKeyChar());
			return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c == '*' || c == ' ' ? c : '\0';
		}
	}

	final void show(BufferedImage image)
	{
		shown = image;
		if (canvas != null)
			canvas.repaint();
	}

	public final void exit()
	{
		closed = true;
		if (frame != null)
			frame.dispose();
	}

	//-----------------------------------------------------------------------------------------------
	// input: a key or the pointer (code -1) goes down once, is held until released

	public final synchronized void press(int code, char key, int x, int y)
	{
		if (held.put(code, key) == null)
			events.add(new int[] {key, x, y});
	}

	public final synchronized void release(int code)
	{
		held.remove(code);
	}

	public final synchronized void drag(int dx, int dy)
	{
		dragX += dx;
		dragY += dy;
	}

	public final synchronized void resize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	final synchronized int[] nextEvent()
	{
		return events.poll();
	}

	final synchronized boolean isDown(char key)
	{
		return held.containsValue(key);
	}

	final synchronized void poll(GameEngine engine)
	{
		engine.dragX += dragX;
		engine.dragY += dragY;
		dragX = 0;
		dragY = 0;
		engine.suspended = suspended;
	}

	//-----------------------------------------------------------------------------------------------
	// clock, records, resources and devices

	public long now()
	{
		return frame == null ? time : System.currentTimeMillis() - start;
	}

	public void sleep(int ms)
	{
		if (frame == null)
			time += ms;
		else
			try
			{
				Thread.sleep(ms);
			}
			catch (InterruptedException e)
			{
				closed = true;
			}
	}

	public final boolean loadRecord(String name, byte[] data)
	{
		try (InputStream in = new FileInputStream(new File(records, name)))
		{
			return in.read(data) > 0;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public final void saveRecord(String name, byte[] data)
	{
		records.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(records, name)))
		{
			out.write(data);
		}
		catch (IOException e)
		{
			System.err.println(e);
		}
	}

	public final String getDeviceId()
	{
		return "";
	}

	public final int nextRandom()
	{
		return random.nextInt();
	}

	public final InputStream open(String name)
	{
		return Platform.class.getResourceAsStream("/" + name);
	}

	/** sound stand-in: prints what would play */
	public void play(String sound, int ms)
	{
		System.out.println("sound " + sound + (ms > 0 ? " " + ms + " ms" : ""));
	}

	/** vibration stand-in */
	public void vibrate(int ms)
	{
		System.out.println("vibrate " + ms + " ms");
	}
}
