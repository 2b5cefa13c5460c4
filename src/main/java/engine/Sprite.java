/*
 * Keeps a tree of sprites as singly linked child lists and draws it. draw works out each sprite's
 * screen bounds from its fixed position (15 fraction bits, so 32768 is one pixel, or full scale
 * and alpha), its scale and its alpha, all combined with its parent's; it paints the sprite, then
 * its children sorted by depth. add and hide keep each sprite in at most one parent's list. The
 * row methods grow a dialog sprite's height and width as labels stack below each other.
 */
package engine;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.util.Arrays;

/**
 * A node of the display tree: a position in fixed pixels, a size in pixels, a depth (a lower depth is drawn in
 * front), alpha and scale, an image or a fill. A dialog adds its rows with addLine, addStat, addInput, addFooter.
 */
public class Sprite
{
	public static int renderMode;
	public Sprite parent;
	public Sprite firstChild;
	public Sprite next;
	public int fixedX;
	public int fixedY;
	public int width;
	public int height;
	// on-screen bounds in pixels as last laid out
	public int left;
	public int top;
	public int right;
	public int bottom;
	/**
	 * 32768 is fully opaque; draw caps any alpha above that.
	 */
	public int alpha = 32768;
	public int color;
	public int tag;
	public int imageId = -1;
	public int yaw;
	public int pitch;
	int depth;
	int background;
	int scale = 32768;
	Scene scene;

	public Sprite()
	{
	}

	/**
	 * The parent must be non-null; the new sprite becomes its last child.
	 */
	public Sprite(Sprite parent, Scene scene, int imageId, int x, int y)
	{
		setImage(scene, imageId);
		setPosition(x, y);
		parent.add(this);
	}

	//-----------------------------------------------------------------------------------------------
	// tree

	public final void add(Sprite child)
	{
		// Unlinks the child from any old parent first, so it never sits in two lists.
		child.hide();
		child.parent = this;
		if (firstChild == null)
			firstChild = child;
		else
		{
			Sprite last = firstChild;
			while (last.next != null)
				last = last.next;
			last.next = child;
		}
	}

	/** detaches the sprite from its parent */
	public final void hide()
	{
		if (parent != null)
		{
			// The list has no back links, so a later child is found by scanning for its
			// predecessor.
			if (parent.firstChild == this)
				parent.firstChild = next;
			else
				for (Sprite s = parent.firstChild; s != null; s = s.next)
					if (s.next == this)
					{
						s.next = next;
						break;
					}
			parent = null;
		}
		// Cleared even with no parent, so a re-added sprite does not carry old siblings along.
		next = null;
	}

	public final boolean isShown()
	{
		return parent != null;
	}

	public final void clear()
	{
		// Each hide moves firstChild on to the next sibling, so the loop ends once every child is
		// detached.
		while (firstChild != null)
			firstChild.hide();
	}

	public void destroy()
	{
		hide();
		clear();
	}

	//-----------------------------------------------------------------------------------------------
	// place and look

	public final void setPosition(int x, int y)
	{
		// Whole pixels to fixed: x 10 gives 327680.
		fixedX = x << 15;
		fixedY = y << 15;
	}

	public final void setFixedPosition(int x, int y)
	{
		fixedX = x;
		fixedY = y;
	}

	public final int getFixedX()
	{
		return fixedX;
	}

	public final int getFixedY()
	{
		return fixedY;
	}

	public final void setScale(int scale)
	{
		this.scale = scale;
	}

	public final int getScale()
	{
		return scale;
	}

	/** shows the image and takes its size */
	public final void setImage(Scene scene, int id)
	{
		this.scene = scene;
		imageId = id;
		Image image = scene.image(id);
		// An id missing from the scene keeps the old size.
		if (image != null)
		{
			width = image.getWidth(null);
			height = image.getHeight(null);
		}
	}

	public final void setDepth(int depth)
	{
		this.depth = depth;
	}

	public final void setBackground(int color)
	{
		background = color;
	}

	public final void setAlpha(int alpha)
	{
		this.alpha = alpha;
	}

	public final int getHeight()
	{
		return height;
	}

	/** a menu item's key */
	public final int getKey()
	{
		return tag;
	}

	public final boolean contains(int x, int y)
	{
		return hitTest(x, y, 0);
	}

	public final boolean hitTest(int x, int y, int margin)
	{
		// Right and bottom edges are exclusive; a positive margin enlarges the hit area on every
		// side.
		return x >= left - margin && x < right + margin && y >= top - margin && y < bottom + margin;
	}

	//-----------------------------------------------------------------------------------------------
	// dialog rows

	public final void addLine(String text)
	{
		addRow(new Label(text), 6);
	}

	public final void addFooter(Label label)
	{
		// Centred: width 100 and a 40-pixel label give x 30.
		addRow(label, width - label.width >> 1);
	}

	/** a caption and its value; returns the value's label */
	public final Label addStat(String caption, int digits)
	{
		Label name = addRow(new Label(caption.trim()), 4);
		Label value = new Label("0");
		// Values line up in one column four line heights from the left, whatever the caption's
		// length.
		int tab = 4 * Label.defaultFont.lineHeight();
		value.setPosition(tab, name.fixedY >> 15);
		add(value);
		// Leaves room for digits characters, each as wide as the "0" label.
		widen(tab + digits * value.width + 4);
		return value;
	}

	/** a prompt and the label that shows the typed buffer */
	public final Label addInput(String prompt, int length)
	{
		Label name = addRow(new Label(prompt), 6);
		Label input = new Label();
		input.setPosition(6 + name.width, name.fixedY >> 15);
		add(input);
		widen(12 + name.width + length * Label.defaultFont.width("0"));
		return input;
	}

	private final Label addRow(Label label, int x)
	{
		// Each row goes 2 pixels below the last: height 0 and a 10-pixel label put it at y 2 and
		// make height 12.
		label.setPosition(x, height + 2);
		add(label);
		height += label.height + 2;
		widen(label.width + 12);
		return label;
	}

	private final void widen(int w)
	{
		if (width < w)
			width = w;
	}

	//-----------------------------------------------------------------------------------------------
	// drawing

	/** lays out the sprite at (x, y) in fixed pixels, draws it, then its children by depth */
	void draw(Graphics2D g, int x, int y, int scale, int alpha)
	{
		// The offset is in the parent's space, so it is scaled before this sprite's own scale is
		// combined in.
		x += GameEngine.mul(fixedX, scale);
		y += GameEngine.mul(fixedY, scale);
		scale = GameEngine.mul(scale, this.scale);
		alpha = GameEngine.mul(alpha, this.alpha);
		left = x >> 15;
		top = y >> 15;
		// The long product keeps width times scale from overflowing int before the shift.
		right = left + (int) ((long) width * scale >> 15);
		bottom = top + (int) ((long) height * scale >> 15);
		// Saved so that a clip set while painting this sprite or its children does not reach later
		// siblings.
		Shape clip = g.getClip();
		if (alpha > 0)
		{
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(alpha, 32768) / 32768f));
			paint(g);
		}
		int count = 0;
		for (Sprite s = firstChild; s != null; s = s.next)
			count++;
		Sprite[] children = new Sprite[count];
		count = 0;
		for (Sprite s = firstChild; s != null; s = s.next)
			children[count++] = s;
		// Higher depth draws first, so lower depth ends up in front; the sort is stable, so equal
		// depths keep list order.
		Arrays.sort(children, (a, b) -> Integer.compare(b.depth, a.depth));
		for (Sprite child : children)
			child.draw(g, x, y, scale, shade(child, alpha));
		g.setClip(clip);
	}

	int shade(Sprite child, int alpha)
	{
		// Hook for subclasses to change a child's alpha; here it passes through unchanged.
		return alpha;
	}

	void paint(Graphics2D g)
	{
		// Background, then colour, then the image stretched to the scaled bounds, each drawn over
		// the last.
		fill(g, background);
		fill(g, color);
		Image image = scene == null ? null : scene.image(imageId);
		if (image != null)
			g.drawImage(image, left, top, right - left, bottom - top, null);
	}

	final void fill(Graphics2D g, int argb)
	{
		// 0 means no fill, so a fully transparent colour cannot be requested.
		if (argb == 0)
			return;
		g.setColor(new Color(argb, true));
		g.fillRect(left, top, right - left, bottom - top);
	}
}
