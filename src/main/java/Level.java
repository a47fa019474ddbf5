/**
 * Pairs a level's number with its display name in two public fields.
 */
public final class Level {
	public int index;
	public String name;

	public Level(int i, String n) {
		index = i;
		name = n;
	}
}
