package engine;

import java.util.HashSet;

/** Stand-in for the 3D model store, which is not rebuilt here: it keeps the names of what was loaded and prepared. */
public class Assets
{
	static String loaded;
	static final HashSet<String> prepared = new HashSet<>();

	public static void reset()
	{
		loaded = null;
		prepared.clear();
	}

	public static void load(Platform platform, String name, Scene scene)
	{
		loaded = name;
	}

	public static void prepare(Scene scene, String model)
	{
		prepared.add(model);
	}
}
