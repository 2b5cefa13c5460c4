package engine;

/** The entities of a round, updated each frame. */
public class World
{
	public Entity first;

	/** a new round: the other entities of the old one go */
	public final void reset(Entity player)
	{
		for (Entity e = first; e != null; e = e.nextEntity)
			if (e != player)
				e.destroy();
		first = null;
	}

	public final void add(Entity entity)
	{
		entity.nextEntity = null;
		if (first == null)
			first = entity;
		else
		{
			Entity last = first;
			while (last.nextEntity != null)
				last = last.nextEntity;
			last.nextEntity = entity;
		}
	}

	public final void update(int ms)
	{
		for (Entity e = first; e != null; e = e.nextEntity)
			e.update(ms);
	}
}
