/*
 * Tracks one player's progress through a fixed table of 41 entries, each holding a level index, a
 * step cost and, for each of two generations, a label string id, a sprite offset and one of five
 * slot units. addTime uses up the current entry's remaining steps and moves currentIndex on to the
 * next entry whose cost is non-zero and whose label is non-empty. Each entry passed this way
 * counts as pending until clearPending or snapshot runs. The five slots choose which entries draw
 * takes sprites from, layered between stage sprites from slotOffsets. State is saved and loaded as
 * a binary stream through writeState and readState, and as key maps through writeToMap and
 * restoreFrom, while mergeProgress and mergeTimes combine two instances.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class KakuroState {
	/**
	 * Number of ints in flags: (41 >> 5) + 1 = 2 words, which covers bit ids 0 to 63.
	 */
	private static final int bitsetSize;
	/**
	 * Stage sprite offsets indexed as [layer][generation][stage], so stage must be 0 or 1.
	 */
	private static final int[][][] 	slotOffsets;
	/**
	 * Each row holds [0] the level index, [1] the step cost, [2] to [4] the label id, sprite
	 * offset and slot unit for generation 0, and [6] to [8] the same three for generation 1.
	 */
	private static final int[][] 	entries;
	private static final int[] labelKeys;
	/**
	 * Entry index shown for each of the five units; the constructor gives both generations entries
	 * 0 to 4.
	 */
	private int[] 		slots;
	/**
	 * currentIndex is the entry being worked towards, or -1 once the table is passed; pendingCount
	 * counts entries passed since the last clear.
	 */
	private int 	currentIndex, pendingCount;
	public 	int 	stepsRemaining, cachedSteps, maxSteps, spare;
	/**
	 * Maps an Integer tag to an Integer count; it is created in the constructor and rebuilt in
	 * readState.
	 */
	private Hashtable 	counts;
	public 	int 	stage, score, timeSpent, pendingTime;
	private boolean locked, valid;
	/**
	 * draw uses index offset for the idle frame and offset + 1 for the active frame.
	 */
	public 	Tile[] 	sprites;
	private short 	offsetX, offsetY;
	private static int 	cachedHeight;
	public 	Level 	level;
	public 	String name;
	public 	int 	generation;
	private String 	rank;
	/**
	 * Elements 5 to 24 of codeDigits form the "ta" string; savedSlots is the copy that snapshot
	 * takes.
	 */
	private int[]		codeDigits, savedSlots;
	/**
	 * One bit per id, shared by all instances.
	 */
	private static int[] 	flags;
	/**
	 * Caches label checks per entry, with each row indexed by label field; it is shared by all
	 * instances and created on first use.
	 */
	private static byte[][] labelCache;
	
	static {
		slotOffsets = new int[][][] {
				{{14, 16},   {106, 108}},
				{{10, 12},   {102, 104}},
				{{6, 8},   {98, 100}}
		};

		labelKeys = new int[] { 126, 127, 124, 125, 128 };

		entries = new int[][] {
				{1, 0,   169, 0,   0, 1,   169, 0,   0, 2},
				{1, 0,   149, 22,  1, 3,   190, 114, 1, 3},
				{1, 0,   129, 48,  2, 3,   170, 140, 2, 1},
				{1, 0,   139, 32,  3, 1,   180, 124, 3, 3},
				{1, 0,   154, 68,  4, 3,   195, 160, 4, 1},
				{1, 0,   159, 78,  0, 1,   159, 170, 0, 1},
				{1, 315, 131, 52,  2, 1,   172, 144, 2, 1},
				{1, 315, 138, 30,  3, 2,   179, 122, 3, 1},
				{1, 400, 152, 28,  1, 1,   193, 120, 1, 3},
				{1, 400, 153, 66,  4, 2,   194, 158, 4, 1},
				{1, 400, 162, 84,  0, 1,   162, 176, 0, 1},
				{1, 400, 134, 58,  2, 3,   175, 150, 2, 3},
				{1, 400, 142, 38,  3, 1,   183, 130, 3, 1},
				{2, 530, 150, 24,  1, 2,   191, 112, 1, 2},
				{2, 530, 156, 72,  4, 1,   197, 164, 4, 3},
				{2, 673, 144, 42,  3, 2,   185, 134, 3, 3},
				{2, 673, 164, 88,  0, 2,   164, 180, 0, 2},
				{2, 673, 133, 56,  2, 3,   174, 148, 2, 2},
				{2, 673, 168, 96,  0, 2,   168, 188, 0, 2},
				{2, 673, 140, 34,  3, 3,   181, 126, 3, 2},
				{3, 660, 160, 80,  0, 3,   160, 172, 0, 3},
				{3, 660, 151, 26,  1, 1,   192, 110, 1, 1},
				{3, 842, 137, 64,  2, 2,   178, 156, 2, 1},
				{3, 842, 145, 44,  3, 2,   186, 136, 3, 2},
				{3, 842, 166, 92,  0, 3,   166, 184, 0, 3},
				{3, 842, 132, 54,  2, 2,   173, 146, 2, 2},
				{3, 842, 155, 70,  4, 3,   196, 162, 4, 3},
				{4, 1320, 148, 20, 1, 2,   189, 116, 1, 2},
				{4, 1320, 161, 82, 0, 2,   161, 174, 0, 2},
				{4, 1685, 135, 60, 2, 2,   176, 152, 2, 3},
				{4, 1685, 157, 74, 4, 2,   198, 166, 4, 2},
				{4, 1685, 141, 36, 3, 1,   182, 128, 3, 1},
				{4, 1685, 147, 18, 1, 3,   188, 118, 1, 1},
				{4, 1685, 163, 86, 0, 2,   163, 178, 0, 2},
				{5, 2640, 130, 50, 2, 1,   171, 142, 2, 3},
				{5, 2640, 158, 76, 4, 1,   199, 168, 4, 2},
				{5, 3370, 143, 40, 3, 3,   184, 132, 3, 3},
				{5, 3370, 165, 90, 0, 1,   165, 182, 0, 1},
				{5, 3370, 146, 46, 3, 3,   187, 138, 3, 2},
				{5, 3370, 136, 62, 2, 1,   177, 154, 2, 2},
				{5, 3370, 167, 94, 0, 3,   167, 186, 0, 3}
		};

		bitsetSize = (entries.length >> 5) + 1;
		flags = new int[bitsetSize];
	}

	/**
	 * Slots start at -1, and each slot takes the first entry whose unit field matches it.
	 * advanceToNextEntry then moves currentIndex on from 0, so entry 0 is never current. Entries 1
	 * to 5 cost 0; if entry 6's label is ready, the result is currentIndex 6 with stepsRemaining 0
	 * + ... + 315 = 315.
	 */
	public KakuroState(String n, int g, boolean l) {
		name = n;
		generation = g;
		valid = true;
		slots = new int[5];
		locked = l;
		stage = 0;
		int field = (g == 0) ? 4 : 8;
		int index;

		for (int i = 0; i < slots.length; i++)
			slots[i] = -1;

		for (int i = 0; i < entries.length; i++) {
			index = entries[i][field];
			if (slots[index] == -1)
				slots[index] = i;
		}

		advanceToNextEntry();

		counts = new Hashtable();

		codeDigits = new int[25];

		rank = Resources.getString(354);
	}

	public KakuroState() {
		this(null, 0, true);
	}

	/**
	 * Field order must match readState. Counts go out as a size followed by tag/value pairs, with
	 * size 0 when counts is null. An IOException stops writing without telling the caller.
	 */
	public final void writeState(DataOutputStream stream) {
		try {
			stream.writeInt(generation);
			stream.writeInt(score);
			stream.writeInt(timeSpent);
			stream.writeInt(pendingTime);
			stream.writeBoolean(locked);
			stream.writeInt(currentIndex);
			stream.writeInt(stepsRemaining);
			stream.writeInt(cachedSteps);
			stream.writeUTF(name);
			stream.writeInt(stage);
			for (int i = 0; i < 5; i++)
				stream.writeInt(slots[i]);
			if (counts != null) {
				stream.writeInt(counts.size());
				Enumeration e = counts.keys();
				while (e.hasMoreElements()) {
					Integer tag = (Integer) e.nextElement();
					Integer val = (Integer) counts.get(tag);
					stream.writeInt(tag.intValue());
					stream.writeInt(val.intValue());
				}
			}
			else
				stream.writeInt(0);
		}
		catch (IOException e) {
			return;
		}
	}

	/**
	 * Reads in writeState's order and always rebuilds counts; on IOException it returns with the
	 * fields read so far already replaced.
	 */
	public final void readState(DataInputStream stream) {
		try {
			generation = stream.readInt();
			score = stream.readInt();
			timeSpent = stream.readInt();
			pendingTime = stream.readInt();
			locked = stream.readBoolean();
			currentIndex = stream.readInt();
			stepsRemaining = stream.readInt();
			cachedSteps = stream.readInt();
			name = stream.readUTF();
			stage = stream.readInt();
			for (int i = 0; i < 5; i++)
				slots[i] = stream.readInt();
			int size = stream.readInt();
			int tag;
			int val;
			counts = new Hashtable(size);
			for (int i = 0; i < size; i++) {
				tag = stream.readInt();
				val = stream.readInt();
				counts.put(new Integer(tag), new Integer(val));
			}
		}
		catch (IOException e) {
			return;
		}
	}

	/**
	 * Marks both frames of every stage sprite and of each entry sprite in both generations,
	 * skipping offsets 0 and -1, as draw does.
	 */
	public static void markDirty(Renderer renderer) {
		for (int i = 0; i < slotOffsets.length; i++) {
			for (int j = 0; j < slotOffsets[i].length; j++) {
				renderer.markSprite(slotOffsets[i][j][1]);
				renderer.markSprite(slotOffsets[i][j][1] + 1);
				renderer.markSprite(slotOffsets[i][j][0]);
				renderer.markSprite(slotOffsets[i][j][0] + 1);
			}
		}
		for (int i = 0; i < entries.length; i++) {
			if (entries[i][3] != 0 && entries[i][3] != -1) {
				renderer.markSprite(entries[i][3]);
				renderer.markSprite(entries[i][3] + 1);
			}
			if (entries[i][7] != 0 && entries[i][7] != -1) {
				renderer.markSprite(entries[i][7]);
				renderer.markSprite(entries[i][7] + 1);
			}
		}
	}

	/**
	 * Draws eight layers at (dx + offsetX, dy + offsetY) in counter order, each painted over the
	 * last: stage layer 0, slots 4 and 3, stage layer 1, slot 2, stage layer 2, then slots 1 and
	 * 0. Nothing is drawn once restoreFrom marks the state invalid, or while sprites is unset.
	 */
	public final void draw(Graphics g, int dx, int dy, boolean active) {
		if (!valid || sprites == null)
			return;
		int maxW = Resources.screenWidth();
		int maxH = Resources.screenHeight();
		dx += offsetX;
		dy += offsetY;
		int field = (generation == 0) ? 3 : 7;
		
		int offset;
		
		for (int counter = 0; counter < 8; counter++) {
			switch (counter) {
				case 0:
					offset = slotOffsets[0][generation][stage];
					break;
					
				case 2:
					// A sprite offset of -1 falls back to a fixed offset for each generation.
					if ((offset = entries[slots[3]][field]) == -1)
						offset = (generation == 0) ? 30 : 122;
					break;
					
				case 3:
					offset = slotOffsets[1][generation][stage];
					break;
	
				case 4:
					if ((offset = entries[slots[2]][field]) == -1)
						offset = (generation == 0) ? 52 : 144;
					break;
					
				case 5:
					offset = slotOffsets[2][generation][stage];
					break;
					
				case 6:
					if ((offset = entries[slots[1]][field]) == -1)
						offset = (generation == 0) ? 20 : 112;
					break;
					
				case 7:
					if ((offset = entries[slots[0]][field]) == -1)
						offset = (generation == 0) ? 78 : 172;
					break;
					
				// Counter 1 lands here and draws the slot 4 entry.
				default: 
					if ((offset = entries[slots[4]][field]) == -1)
						offset = (generation == 0) ? 72: 164;
					break;
			}
				
			// An offset of 0 or -1 means this layer has no sprite.
			if (offset == 0 || offset == -1)
				continue;
			// On the slot 1 layer, offsets 20, 24, 26 and 28 become 22 whenever slot 0 holds any
			// entry other than 0.
			if (counter == 6 && (offset == 28 || offset == 24 || 
					offset == 20 || offset == 26) && slots[0] != 0)
				offset = 22;
			if (active)
				offset++;
			Tile sprite = sprites[offset];
			if (sprite != null) {
				// The sprite is drawn only if its box, placed at the point minus its anchor,
				// overlaps the screen.
				if (dx - sprite.anchorX() < maxW && dy - sprite.anchorY() < maxH
							&& dx - sprite.anchorX() > -sprite.width() && dy - sprite.anchorY() > -sprite.height())
							sprite.draw(g, dx, dy);
			}
		}
	}

	/**
	 * Steps forward past entries with zero cost or an empty label and adds every visited entry's
	 * cost to stepsRemaining, so skipped costs are owed too. From 6, with entry 7 empty and entry
	 * 8 ready, the result is index 8 with 315 + 400 = 715 steps. Running off the end sets index -1
	 * and steps 0.
	 */
	private void advanceToNextEntry() {
		cachedSteps = 0;

		if (currentIndex == -1)
			return;

		int steps = 0;

		do {
			currentIndex++;
			if (currentIndex < entries.length)
				steps += entries[currentIndex][1];
		} while (currentIndex < entries.length && (entries[currentIndex][1] == 0 || !isLabelReady(currentIndex)));

		if (currentIndex < entries.length) {
			stepsRemaining = steps;
			return;
		}

		currentIndex = -1;
		stepsRemaining = 0;
	}

	public final void snapshot() {
		clearPending();
		if (savedSlots == null)
			savedSlots = new int[5];
		for (int i = 0; i < 5; i++)
			savedSlots[i] = slots[i];
	}

	/**
	 * snapshot must run first, since only snapshot creates savedSlots.
	 */
	public final boolean hasChanged() {
		for (int i = 0; i < 5; i++)
			if (savedSlots[i] != slots[i])
				return true;
		return false;
	}

	/**
	 * Units outside 0 to 4 are ignored; the index is stored unchecked.
	 */
	public final void setSlot(int unit, int index) {
		if (unit < 0 || unit >= 5)
			return;
		slots[unit] = index;
	}

	/**
	 * Takes the anchorY of the stage layer 2 sprite and caches it in a static, so every instance
	 * reuses the first result; a result of 0 is computed again next time.
	 */
	public final int getCachedHeight() {
		if (cachedHeight == 0) {
			int i = slotOffsets[2][generation][stage];
			cachedHeight = sprites[i].anchorY();
		}
		return cachedHeight;
	}

	public final int getSlot(int unit) {
		return slots[unit];
	}

	public final String getLabel(int index) {
		int field = (generation == 0) ? 2 : 6;
		return Resources.getString(entries[index][field]);
	}

	public static String lookupLabel(int unit) {
		return Resources.getString(labelKeys[unit]);
	}

	/**
	 * Walks back from currentIndex, or from the table end when finished, taking labels of ready
	 * entries until pendingCount is reached. The most recently passed entry comes first, and
	 * entries with empty labels are skipped without counting.
	 */
	public final String[] getPendingLabels() {
		String[] pending = new String[pendingCount];
		int needed = pendingCount;
		int scan = (currentIndex != -1) ? currentIndex : entries.length;
		int slot = 0;
		while (needed > 0) {
			if (!isLabelReady(scan - 1) && scan > 0) {
				scan--;
				continue;
			}
			pending[slot++] = getLabel(scan - 1);
			needed--;
			scan--;
		}
		return pending;
	}

	public final boolean hasPending() {
		return pendingCount > 0;
	}

	public final void clearPending() {
		pendingCount = 0;
	}

	public final int getTotalTime() {
		return timeSpent + pendingTime + score;
	}

	/**
	 * Splits delta between timeSpent and the current entry's steps. When the table is finished, or
	 * the entry's level is above the current level, all of delta goes to timeSpent. At the same
	 * level each unit pays one step; at a lower level each unit pays two.
	 */
	public final void addTime(int delta) {
		while (delta > 0) {
			if (currentIndex == -1 || stepsRemaining <= 0
					|| entries[currentIndex][0] > level.index) {
				timeSpent += delta;
				delta = 0;
				continue;
			}

			if (entries[currentIndex][0] == level.index) {
				// Completing an entry takes only the steps it needs, and the rest of delta carries
				// on to the next entry.
				if (delta >= stepsRemaining) {
					timeSpent += stepsRemaining;
					delta -= stepsRemaining;
					pendingCount++;
					advanceToNextEntry();
				}
				else {
					stepsRemaining -= delta;
					timeSpent += delta;
					delta = 0;
				}
			} else if (entries[currentIndex][0] < level.index) {
				// With 315 steps left and delta 200: 400 >= 315, so timeSpent gains 157, delta
				// falls to 43, and the entry becomes pending.
				if (delta << 1 >= stepsRemaining) {
					timeSpent += stepsRemaining >> 1;
					delta -= stepsRemaining >> 1;
					pendingCount++;
					advanceToNextEntry();
				}
				else {
					// With 315 steps left and delta 100: the steps fall to 115, and timeSpent
					// gains the full 100.
					stepsRemaining -= delta << 1;
					timeSpent += delta;
					delta = 0;
				}
			} else {
				timeSpent += delta;
				delta = 0;
			}
		}
	}

	public final boolean isUnlocked() {
		return !locked;
	}

	/**
	 * The argument means unlocked, so locked stores its inverse.
	 */
	public final void setLocked(boolean unlocked) {
		locked = !unlocked;
	}

	/**
	 * Adds the current entry's cost when its label is ready, plus each not-ready entry just before
	 * it, stopping at the first ready one. With entry 6 ready, entry 7 not ready and entry 8
	 * current and ready, the result is 400 + 315 = 715. A positive cachedSteps is returned
	 * instead.
	 */
	public final int getPrecedingSteps() {
		if (currentIndex == -1)
			return 0;
		if (cachedSteps > 0)
			return cachedSteps;
		int sum = 0;
		int lookback = 1;
		if (isLabelReady(currentIndex))
			sum += entries[currentIndex][1];
		while (!isLabelReady(currentIndex - lookback)) {
			sum += entries[currentIndex - lookback][1];
			lookback++;
		}
		return sum;
	}

	/**
	 * Slots are stored under ss, ps, st, hr and ht for units 4 down to 0, the keys restoreFrom
	 * reads back.
	 */
	public final void writeToMap(Hashtable map, boolean includeRank) {
		map.put("gen", new Integer(generation));
		map.put("cig", new Integer(currentIndex));
		map.put("sfg", new Integer(stepsRemaining));
		map.put("sc", new Integer(stage));
		if (includeRank)
			map.put("gr", rank);
		map.put("ta", buildCodeString());
		map.put("ss", new Integer(slots[4]));
		map.put("ps", new Integer(slots[3]));
		map.put("st", new Integer(slots[2]));
		map.put("hr", new Integer(slots[1]));
		map.put("ht", new Integer(slots[0]));
	}

	/**
	 * Adds one map for each tag with a positive count, holding the tag, used = 1 and the count.
	 */
	public final void collectCounts(Vector list) {
		Enumeration e = counts.keys();
		Integer tag, val;
		Hashtable m;
		while (e.hasMoreElements()) {
			tag = (Integer) e.nextElement();
			val = (Integer) counts.get(tag);
			if (val.intValue() > 0) {
				m = new Hashtable();
				m.put("tag", tag);
				m.put("used", new Integer(1));
				m.put("count", val);
				list.addElement(m);
			}
		}
	}

	/**
	 * Concatenates the decimal values from index 5 onward, so the first five digits never appear.
	 */
	private String buildCodeString() {
		String s = "";
		for (int i = 5; i < codeDigits.length; i++)
			s += codeDigits[i];
		return s;
	}

	/**
	 * Keys cig, sfg, sc and scr are unboxed directly, so they must be present. A missing gen, or
	 * any value other than 0 or 1, marks the state invalid.
	 */
	public final void restoreFrom(Hashtable source, Vector cnts, boolean full) {
		generation = (source.get("gen") != null) ? ((Integer)source.get("gen")).intValue() : -1;
		if (generation != 0 && generation != 1)
			valid = false;
		currentIndex = ((Integer) source.get("cig")).intValue();
		stepsRemaining = ((Integer) source.get("sfg")).intValue();
		stage = ((Integer) source.get("sc")).intValue();
		int restoredScore = ((Integer) source.get("scr")).intValue();
		// With the penalty on, pendingTime is cleared: dropped if the restored score rose by at
		// least that much, and otherwise moved into timeSpent.
		if (DCCafeKakuro.penaltyEnabled) {
			int diff = restoredScore - score;
			if (diff < pendingTime)
				timeSpent += pendingTime;
			pendingTime = 0;
		}
		score = restoredScore;
		// Each slot key that is present must name an entry of the same unit whose sprite offset
		// lies in 1 to 213. Otherwise the slot is left alone and the state becomes invalid.
		if (full) {
			int unitField = (generation == 1) ? 8 : 4;
			int spriteField = (generation == 1) ? 7 : 3;
			int ss, ps, st, hr, ht;
			ss = (source.get("ss") != null) ? ((Integer) source.get("ss")).intValue() : -1;
			if (ss > -1) {
				if ((entries[ss][unitField] == 4) &&
						(entries[ss][spriteField] > 0) && (entries[ss][spriteField] < 214))
					setSlot(4, ss);
				else
					valid = false;
			}
			ps = (source.get("ps") != null) ? ((Integer) source.get("ps")).intValue() : -1;
			if (ps > -1) {
				if ((entries[ps][unitField] == 3) &&
						(entries[ps][spriteField] > 0) && (entries[ps][spriteField] < 214))
					setSlot(3, ps);
				else
					valid = false;
			}
			st = (source.get("st") != null) ? ((Integer) source.get("st")).intValue() : -1;
			if (st > -1) {
				if ((entries[st][unitField] == 2) &&
						(entries[st][spriteField] > 0) && (entries[st][spriteField] < 214))
					setSlot(2, st);
				else
					valid = false;
			}
			hr = (source.get("hr") != null) ? ((Integer) source.get("hr")).intValue() : -1;
			if (hr > -1) {
				if ((entries[hr][unitField] == 1) &&
						(entries[hr][spriteField] > 0) && (entries[hr][spriteField] < 214))
					setSlot(1, hr);
				else
					valid = false;
			}
			ht = (source.get("ht") != null) ? ((Integer) source.get("ht")).intValue() : -1;
			if (ht > -1) {
				if ((entries[ht][unitField] == 0) &&
						(entries[ht][spriteField] > 0) && (entries[ht][spriteField] < 214))
					setSlot(0, ht);
				else
					valid = false;
			}
		}

		// Incoming counts overwrite local ones tag by tag.
		if (cnts != null) {
			Hashtable ch;
			Integer tag, val;
			for (int i = 0; i < cnts.size(); i++) {
				ch = (Hashtable) cnts.elementAt(i);
				if (ch == null || ch.isEmpty())
					continue;
				tag = (Integer) ch.get("tag");
				val = (Integer) ch.get("count");
				counts.put(tag, val);
			}
		}

		if (currentIndex == -1)
			return;

		// A restored entry with an empty label moves on to the next ready entry, which also
		// replaces the restored stepsRemaining.
		if (!isLabelReady(currentIndex))
			advanceToNextEntry();

		// Rebuilds the owed cost of skipped entries for getPrecedingSteps.
		cachedSteps = computeSkipSteps();
	}

	public final String getLevelName() {
		if (level != null)
			return level.name;
		return null;
	}

	/**
	 * Hides the current entry when the table is finished or when the entry's level is above the
	 * current one.
	 */
	public final int getVisibleIndex() {
		if (currentIndex == -1)
			return -1;
		if (entries[currentIndex][0] > level.index)
			return -1;
		return currentIndex;
	}

	public final int getEntryValue(int index) {
		int field = (generation == 0) ? 4 : 8;
		return entries[index][field];
	}

	/**
	 * Points slot value at the ordinal-th entry, counted from 0, whose unit field equals value.
	 * For generation 0, value 0 with ordinal 1 picks entry 5. If there are too few matches, the
	 * slot is left unchanged.
	 */
	public final void setEntryIndex(int value, int ordinal) {
		int seen = 0;
		int current;
		int field = (generation == 0) ? 4 : 8;
		for (int i = 0; i < entries.length; i++) {
			current = entries[i][field];
			if (current == value && seen == ordinal) {
				slots[value] = i;
				break;
			}
			if (current == value)
				seen++;
		}
	}

	public final int getPreviousIndex() {
		if (currentIndex == -1)
			return entries.length - 1;
		return currentIndex - 1;
	}

	/**
	 * Indexes outside the table give false. Each label is fetched at most once per field across
	 * all instances.
	 */
	private boolean isLabelReady(int i) {
		
		if (i >= 0 && i < entries.length) {
			if (labelCache == null)
				labelCache = new byte[entries.length][];
			if (labelCache[i] == null)
				labelCache[i] = new byte[entries[i].length];
			int field = (generation == 0) ? 2 : 6;
			// 0 = not checked yet, 1 = empty label, 2 = label present
			if (labelCache[i][field] == 0) { 
				labelCache[i][field] = 1;
				String label = getLabel(i);
				if (label.length() > 0)
					labelCache[i][field] = 2;
			}
			if (labelCache[i][field] == 2)
				return true;
		}
		return false;
	}

	public final void loadOffsets(byte[] data, int index) {
		if (index == -1)
			return;
		// the index table holds big-endian addresses of records; a record starting with 0 carries an x/y offset pair
		int pointer = index << 1;
		// The two bytes at 2 * index hold the address; for index 3 these are bytes 6 and 7.
		// Records whose first byte is not 0 leave the offsets as they were.
		int address = (data[pointer++] << 8 | data[pointer] & 0xFF);
		if (data[address++] == 0) {
			offsetX = (short) (data[address++] << 8 | data[address++] & 0xFF);
			offsetY = (short) (data[address++] << 8 | data[address] & 0xFF);
		}
	}

	public final void resetOffsets() {
		offsetX = 0;
		offsetY = 0;
	}

	/**
	 * An absent tag starts at 0, so the first call stores 1.
	 */
	public final void incrementCount(int tag) {
		Integer val = (Integer) counts.get(new Integer(tag));
		int n = (val != null) ? val.intValue() : 0;
		n++;
		counts.put(new Integer(tag), new Integer(n));
	}

	public final int getTotalCount() {
		if (counts == null)
			return 0;
		Enumeration e = counts.keys();
		int sum = 0;
		Integer tag, val;
		while (e.hasMoreElements()) {
			tag = (Integer) e.nextElement();
			val = (Integer) counts.get(tag);
			sum += val.intValue();
		}
		return sum;
	}

	public final int getCount(int tag) {
		if (counts == null)
			return 0;
		Integer val = (Integer) counts.get(new Integer(tag));
		if (val == null)
			return 0;
		return val.intValue();
	}

	/**
	 * Merges only progress and counts; times go through mergeTimes.
	 */
	public final void mergeFrom(KakuroState other) {
		mergeProgress(other);
	}

	/**
	 * Sets score to other's total time and clears pendingTime. pendingTime is dropped if other's
	 * score is ahead by at least pendingTime, and is otherwise added to timeSpent. With
	 * pendingTime 50 and scores 100 and 130, the gap is 30, so timeSpent gains 50.
	 */
	public final void mergeTimes(KakuroState other) {
		int total = other.getTotalTime();
		int diff = other.score - score;
		if (diff >= pendingTime)
			pendingTime = 0;
		else {
			timeSpent += pendingTime;
			pendingTime = 0;
		}
		score = total;
	}

	/**
	 * Takes other's position when both are unfinished and other is further along, or when other
	 * has finished; a finished state stays finished. For each tag in DCCafeKakuro.tagLabels the
	 * larger count wins, and a tag new to this state is added only if its count is positive.
	 */
	public final void mergeProgress(KakuroState other) {
		if (currentIndex != -1 && (other.currentIndex != -1)
				&& currentIndex < other.currentIndex) {
			currentIndex = other.currentIndex;
			stepsRemaining = other.stepsRemaining;
			cachedSteps = computeSkipSteps();
		}
		else if (currentIndex != -1 && other.currentIndex == -1) {
			currentIndex = -1;
			stepsRemaining = 0;
		}
		Enumeration tags = DCCafeKakuro.tagLabels.keys();
		Integer i, n;
		while (tags.hasMoreElements()) {
			i = (Integer) tags.nextElement();
			n = new Integer(other.getCount(i.intValue()));
			if (counts.containsKey(i)) {
				if (getCount(i.intValue()) < n.intValue())
					counts.put(i, n);
			}
			else if (n.intValue() > 0) {
				counts.put(i, n);
			}
		}
	}

	public static int getEntryCount() {
		return entries.length;
	}

	/**
	 * Checks bit id & 31 of word id >> 5, so id 35 is bit 3 of word 1; ids must stay below 32 *
	 * bitsetSize.
	 */
	public static boolean isBitSet(int id) {
		return (flags[id >> 5] & (1 << (id & 31))) != 0;
	}

	public static void setBit(int id, boolean on) {
		if (on)
			flags[id >> 5] |= (1 << (id & 31));
		else
			flags[id >> 5] &= ~(1 << (id & 31));
	}

	public static void clearBits() {
		for (int i = 0; i < flags.length; i++)
			flags[i] = 0;
	}

	/**
	 * Checks the pendingCount entries just before the current entry, or before the table end when
	 * finished, oldest first. Unlike getPendingLabels, entries with empty labels still use up a
	 * count, but they get no bit. With anchor 8 and two pending, entries 6 and 7 are checked.
	 */
	public final void markPendingBits() {
		int needed = pendingCount;
		int anchor = (currentIndex != -1) ? currentIndex : entries.length;
		while (needed > 0) {
			if (isLabelReady(anchor - needed)) {
				setBit(anchor - needed, true);
			}
			needed--;
		}
	}

	public final int getElapsed() {
		return timeSpent + pendingTime;
	}

	/**
	 * A stepsRemaining larger than the current entry's cost includes skipped entries, so costs are
	 * summed back from the current entry until they reach it. With entry 8 current and 715 owed,
	 * 400 and then 315 give 715. Otherwise the result is 0.
	 */
	private int computeSkipSteps() {
		int sum = 0;
		if (currentIndex != -1) {
			int scan = currentIndex;
			if (stepsRemaining > entries[currentIndex][1]) {
				while (stepsRemaining > sum && scan > 0) {
					sum += entries[scan][1];
					scan--;
				}
			}
		}
		return sum;
	}

}
