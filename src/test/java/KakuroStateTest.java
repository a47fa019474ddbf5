/*
 * Exercises KakuroState through the running game: each test builds a player the way startApp does,
 * then checks saving and reading back, layered drawing and clipping, dressing slots, time and step
 * bookkeeping across entries and levels, server map exchange, per-tag counts, merging and the
 * static entry bits. A recording sprite table logs sprite ids and the last draw point instead of
 * painting, so drawing can be compared as a string. The static log, lastX and lastY are shared by
 * every test. startGame must run first because the clipping checks measure against the canvas
 * size.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class KakuroStateTest {
	/**
	 * Ids logged by recorder tiles, each followed by a space; drawn clears it before every draw.
	 */
	static StringBuffer log = new StringBuffer();
	static int lastX, lastY;
	/**
	 * A 1 by 1 target is enough because recorder tiles paint nothing.
	 */
	static Graphics g;

	@BeforeClass
	public static void startGame() {
		// Creates DCCafeKakuro.canvas, which Resources.screenWidth and screenHeight read.
		DCCafeKakuroTest.game();
		g = Image.createImage(1, 1).getGraphics();
	}

	/** A player as the game makes one, on level 1 with the renderer's sprites. */
	static KakuroState player(int generation) {
		// With true as the third argument the state starts with isUnlocked false (see
		// setLockedTakesUnlocked).
		KakuroState s = new KakuroState("Ann", generation, true);
		s.level = new Level(1, "First");
		Renderer r = new Renderer();
		// markDirty creates the renderer tiles that draw may ask for;
		// markDirtyReadiesEverySpriteDrawCanUse checks that coverage.
		KakuroState.markDirty(r);
		s.sprites = r.sprites;
		return s;
	}

	/** Sprites of 8 by 8, anchored at (4, 8), that log their id and where they are drawn. */
	static Tile[] recorder() {
		// Same length as Renderer's table, so any id the state draws has a tile.
		Tile[] t = new Tile[214];
		for (int i = 0; i < t.length; i++) {
			final int id = i;
			// An 8 by 8 image anchored at (4, 8) covers x-4 to x+3 and y-8 to y-1, the bounds the
			// off-screen checks are measured against.
			t[i] = new Tile(Image.createImage(8, 8), 4, 8) {
				public void draw(Graphics g, int x, int y) {
					log.append(id).append(' ');
					lastX = x;
					lastY = y;
				}
			};
		}
		return t;
	}

	static String drawn(KakuroState s, int dx, int dy, boolean active) {
		// Clearing first leaves only this call's ids, in draw order.
		log.setLength(0);
		s.draw(g, dx, dy, active);
		return log.toString();
	}

	static Hashtable serverMap(KakuroState s) {
		Hashtable map = new Hashtable();
		s.writeToMap(map, true);
		// restoreFrom takes the score from "scr": restoreFromTakesTheServersStateAndSlots puts 40
		// there and reads back 40.
		map.put("scr", new Integer(s.score));
		return map;
	}

	static Hashtable count(int tag, int n) {
		// One per-tag record in the shape restoreFrom's count list takes: Integer "tag" and
		// Integer "count".
		Hashtable m = new Hashtable();
		m.put("tag", new Integer(tag));
		m.put("count", new Integer(n));
		return m;
	}

	@Test
	public void newStateStartsEachSlotAtItsUnitsFirstEntry() {
		for (int gen = 0; gen < 2; gen++) {
			KakuroState s = player(gen);
			for (int unit = 0; unit < 5; unit++)
				assertEquals(unit, s.getSlot(unit));
			assertEquals(6, s.getVisibleIndex());
			assertEquals(315, s.stepsRemaining);
		}
		assertEquals("Newcomer", serverMap(player(0)).get("gr"));
	}

	@Test
	public void readStateGivesBackWhatWriteStateSaved() {
		KakuroState s = player(1);
		s.score = 7;
		s.pendingTime = 20;
		s.stage = 1;
		s.cachedSteps = 9;
		s.setLocked(true);
		s.addTime(50);
		s.setSlot(0, 5);
		s.incrementCount(2);
		s.incrementCount(2);
		s.incrementCount(3);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		s.writeState(new DataOutputStream(bytes));
		KakuroState t = new KakuroState();
		t.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(1, t.generation);
		assertEquals(7, t.score);
		assertEquals(50, t.timeSpent);
		assertEquals(20, t.pendingTime);
		assertTrue(t.isUnlocked());
		assertEquals(5, t.getPreviousIndex());
		assertEquals(265, t.stepsRemaining);
		assertEquals(9, t.cachedSteps);
		assertEquals("Ann", t.name);
		assertEquals(1, t.stage);
		assertEquals(5, t.getSlot(0));
		assertEquals(4, t.getSlot(4));
		assertEquals(2, t.getCount(2));
		assertEquals(3, t.getTotalCount());
		// A stream cut inside timeSpent keeps generation and score.
		t = new KakuroState();
		t.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray(), 0, 9)));
		assertEquals(1, t.generation);
		assertEquals(7, t.score);
		assertEquals(0, t.timeSpent);
	}

	@Test
	public void markDirtyReadiesEverySpriteDrawCanUse() {
		KakuroState s = player(0);
		// The markDirty-filled table is kept for the lookups; the recorder takes its place so
		// draws are logged.
		Tile[] ready = s.sprites;
		s.sprites = recorder();
		int n = KakuroState.getEntryCount();
		// 41 entries give 2 by 2 by 41 by 41, 6724 dress-ups, each drawn inactive and active, and
		// every id logged must have a tile in player(0)'s table.
		for (int gen = 0; gen < 2; gen++)
			for (int stage = 0; stage < 2; stage++)
				for (int i = 0; i < n; i++)
					for (int hat = 0; hat < n; hat++) {
						s.generation = gen;
						s.stage = stage;
						for (int unit = 1; unit < 5; unit++)
							s.setSlot(unit, i);
						s.setSlot(0, hat);
						// Each log ends in a space, so splitting the joined logs yields exactly
						// the ids.
						String[] ids = (drawn(s, 50, 50, false) + drawn(s, 50, 50, true)).split(" ");
						for (int k = 0; k < ids.length; k++)
							assertNotNull("sprite " + ids[k], ready[Integer.parseInt(ids[k])]);
					}
	}

	@Test
	public void drawPaintsTheEightLayersInOrder() {
		KakuroState s = player(0);
		s.sprites = recorder();
		// Seven layers when undressed; an active draw uses the next id up for each layer.
		assertEquals("14 68 32 10 48 6 22 ", drawn(s, 50, 50, false));
		assertEquals("15 69 33 11 49 7 23 ", drawn(s, 50, 50, true));
		s.setSlot(1, 8);
		// Slot 1 at entry 8 changes only the last layer, 22 to 28.
		assertEquals("14 68 32 10 48 6 28 ", drawn(s, 50, 50, false));
		// Under a hat the hair is drawn as 22.
		s.setSlot(0, 5);
		assertEquals("14 68 32 10 48 6 22 78 ", drawn(s, 50, 50, false));
		assertEquals("15 69 33 11 49 7 23 79 ", drawn(s, 50, 50, true));
		KakuroState t = player(1);
		t.sprites = s.sprites;
		t.stage = 1;
		// Generation 1 at stage 1 draws the same default dress from different ids.
		assertEquals("108 160 124 104 140 100 114 ", drawn(t, 50, 50, false));
	}

	@Test
	public void drawMovesByTheLoadedOffsetsAndSkipsWhatIsOffScreen() {
		KakuroState s = player(0);
		s.sprites = recorder();
		// Index 1 points at byte 4, a record of offsets 20 and -2.
		s.loadOffsets(new byte[] {0, 0, 0, 4, 0, 0, 20, -1, -2}, 1);
		// Drawn at (10, 50) with offsets 20 and -2, the tile is handed (30, 48).
		drawn(s, 10, 50, false);
		assertEquals(30, lastX);
		assertEquals(48, lastY);
		s.resetOffsets();
		drawn(s, 10, 50, false);
		assertEquals(10, lastX);
		assertEquals(50, lastY);
		int w = Resources.screenWidth(), h = Resources.screenHeight();
		// At x = w+4 the tile's left edge is at w and nothing shows, while w+3 leaves one column;
		// likewise x = -4 puts the right edge at 0, y = h+8 puts the top at h and y = 0 puts the
		// bottom at 0.
		assertEquals("", drawn(s, w + 4, 50, false));
		assertFalse("".equals(drawn(s, w + 3, 50, false)));
		assertEquals("", drawn(s, -4, 50, false));
		assertFalse("".equals(drawn(s, -3, 50, false)));
		assertEquals("", drawn(s, 50, h + 8, false));
		assertFalse("".equals(drawn(s, 50, h + 7, false)));
		assertEquals("", drawn(s, 50, 0, false));
		assertFalse("".equals(drawn(s, 50, 1, false)));
		Hashtable map = serverMap(s);
		// A generation of 2 taken in by restoreFrom leaves the state drawing nothing.
		map.put("gen", new Integer(2));
		s.restoreFrom(map, null, false);
		assertEquals("", drawn(s, 50, 50, false));
	}

	@Test
	public void cachedHeightIsTheFirstCallersBodyAnchor() {
		KakuroState s = player(0);
		s.sprites = new Tile[214];
		s.sprites[6] = new Tile(Image.createImage(1, 9), 0, 9);
		// A fresh generation 1 player, whose renderer tiles are anchored at 40, still reads 9, so
		// the height is kept across instances.
		assertEquals(9, s.getCachedHeight());
		assertEquals(9, player(1).getCachedHeight());
	}

	@Test
	public void dressSetsSlotsAndTellsAChange() {
		KakuroState s = player(0);
		s.snapshot();
		// Units 5 and -1 are out of range and are ignored, so nothing counts as changed since the
		// snapshot.
		s.setSlot(5, 9);
		s.setSlot(-1, 9);
		assertFalse(s.hasChanged());
		// For unit 0, index 1 stores entry 5 in the slot; index 99 is rejected and the slot keeps
		// 5.
		s.setEntryIndex(0, 1);
		assertEquals(5, s.getSlot(0));
		assertEquals(0, s.getEntryValue(5));
		s.setEntryIndex(0, 99);
		assertEquals(5, s.getSlot(0));
		assertTrue(s.hasChanged());
		// snapshot makes the current slots the new baseline for hasChanged.
		s.snapshot();
		assertFalse(s.hasChanged());
	}

	@Test
	public void labelsComeFromTheStringTable() {
		assertEquals("Hat", KakuroState.lookupLabel(0));
		assertEquals("Shoes", KakuroState.lookupLabel(4));
		assertEquals("", Resources.getString(200));
		// The label of entry 6 depends on generation: string 131 for generation 0, 172 for
		// generation 1.
		assertEquals(Resources.getString(131), player(0).getLabel(6));
		assertEquals(Resources.getString(172), player(1).getLabel(6));
		KakuroState s = player(0);
		assertFalse(s.hasPending());
		// 630 finishes entries 6 and 7 at 315 each on level 1, so both labels become pending,
		// newest first.
		s.addTime(630);
		assertTrue(s.hasPending());
		assertArrayEquals(new String[] {s.getLabel(7), s.getLabel(6)}, s.getPendingLabels());
		s.clearPending();
		assertFalse(s.hasPending());
	}

	@Test
	public void addTimeOnTheEntrysOwnLevel() {
		KakuroState s = player(0);
		s.addTime(100);
		assertEquals(215, s.stepsRemaining);
		assertFalse(s.hasPending());
		// 365 in all: 315 finish entry 6 and the other 50 leave 265 of entry 7's 315.
		s.addTime(265);
		assertEquals(7, s.getVisibleIndex());
		assertEquals(6, s.getPreviousIndex());
		assertEquals(265, s.stepsRemaining);
		assertEquals(315, s.getPrecedingSteps());
		s.pendingTime = 5;
		s.score = 1;
		// Elapsed is timeSpent 365 plus pendingTime 5; the total adds score 1.
		assertEquals(370, s.getElapsed());
		assertEquals(371, s.getTotalTime());
	}

	@Test
	public void addTimeOnAHigherLevelCountsDouble() {
		KakuroState s = player(0);
		s.level = new Level(2, "Second");
		// 157 finish the 315 steps of entry 6, and the 43 left count 86 on entry 7.
		s.addTime(200);
		assertEquals(7, s.getVisibleIndex());
		assertEquals(229, s.stepsRemaining);
		// timeSpent keeps the 200 given, not the doubled 243 spent on steps.
		assertEquals(200, s.timeSpent);
		assertEquals("Second", s.getLevelName());
	}

	@Test
	public void addTimeBelowTheEntrysLevelUnlocksNothing() {
		KakuroState s = player(0);
		// Entries 6 to 12 take 2630 on level 1; entry 13 needs level 2.
		s.addTime(2640);
		assertEquals(-1, s.getVisibleIndex());
		assertEquals(12, s.getPreviousIndex());
		assertEquals(530, s.stepsRemaining);
		assertEquals(530, s.getPrecedingSteps());
		// timeSpent records all 2640 even though only 2630 moved the entries; the seven finished
		// entries, 6 to 12, are all pending.
		assertEquals(2640, s.timeSpent);
		assertEquals(7, s.getPendingLabels().length);
		s.level = new Level(5, "Fifth");
		// On level 5 this runs past entry 40, the last of the 41: nothing stays visible and no
		// steps precede.
		s.addTime(100000);
		assertEquals(-1, s.getVisibleIndex());
		assertEquals(40, s.getPreviousIndex());
		assertEquals(0, s.getPrecedingSteps());
		assertEquals(102640, s.timeSpent);
		// A state made with no arguments has no level, so it has no level name.
		assertNull(new KakuroState().getLevelName());
	}

	@Test
	public void setLockedTakesUnlocked() {
		assertFalse(new KakuroState("Bo", 0, true).isUnlocked());
		KakuroState s = new KakuroState("Cy", 0, false);
		assertTrue(s.isUnlocked());
		// setLocked(x) makes isUnlocked return x, whereas the constructor's third argument gives
		// the opposite.
		s.setLocked(false);
		assertFalse(s.isUnlocked());
	}

	@Test
	public void writeToMapGivesTheServerTheState() {
		KakuroState s = player(1);
		s.stage = 1;
		s.setSlot(4, 9);
		Hashtable map = new Hashtable();
		s.writeToMap(map, false);
		// With false, the "gr" entry is left out.
		assertNull(map.get("gr"));
		assertEquals(new Integer(1), map.get("gen"));
		assertEquals(new Integer(6), map.get("cig"));
		assertEquals(new Integer(315), map.get("sfg"));
		assertEquals(new Integer(1), map.get("sc"));
		assertEquals("00000000000000000000", map.get("ta"));
		// Slot 4's entry goes out as "ss"; restoreFrom reads ht, hr, st, ps and ss back into slots
		// 0 to 4.
		assertEquals(new Integer(9), map.get("ss"));
		assertEquals(new Integer(3), map.get("ps"));
		assertEquals(new Integer(2), map.get("st"));
		assertEquals(new Integer(1), map.get("hr"));
		assertEquals(new Integer(0), map.get("ht"));
	}

	@Test
	public void collectCountsListsThePositiveCounts() {
		KakuroState s = player(0);
		Vector cnts = new Vector();
		// The server list gives tag 1 a count of 0; only tags with a positive count are collected.
		cnts.addElement(count(1, 0));
		s.restoreFrom(serverMap(s), cnts, false);
		s.incrementCount(2);
		Vector list = new Vector();
		s.collectCounts(list);
		assertEquals(1, list.size());
		Hashtable m = (Hashtable) list.elementAt(0);
		assertEquals(new Integer(2), m.get("tag"));
		assertEquals(new Integer(1), m.get("used"));
		assertEquals(new Integer(1), m.get("count"));
	}

	@Test
	public void restoreFromTakesTheServersStateAndSlots() {
		KakuroState s = player(0);
		s.sprites = recorder();
		Hashtable map = serverMap(player(1));
		map.put("cig", new Integer(13));
		map.put("sfg", new Integer(600));
		map.put("sc", new Integer(1));
		map.put("scr", new Integer(40));
		map.put("ht", new Integer(5));
		map.put("hr", new Integer(8));
		map.put("st", new Integer(6));
		map.put("ps", new Integer(7));
		map.put("ss", new Integer(9));
		Vector cnts = new Vector();
		cnts.addElement(count(2, 4));
		// An empty count record is passed over.
		cnts.addElement(new Hashtable());
		s.restoreFrom(map, cnts, false);
		// Without the last flag the slots are not taken from the map, so slot 0 keeps entry 0.
		assertEquals(0, s.getSlot(0));
		assertEquals(1, s.generation);
		assertEquals(1, s.stage);
		assertEquals(40, s.score);
		assertEquals(4, s.getCount(2));
		// Entries 13 and 12 cover the 600 steps.
		assertEquals(930, s.getPrecedingSteps());
		s.restoreFrom(map, null, true);
		assertEquals(5, s.getSlot(0));
		assertEquals(8, s.getSlot(1));
		assertEquals(6, s.getSlot(2));
		assertEquals(7, s.getSlot(3));
		assertEquals(9, s.getSlot(4));
		assertFalse("".equals(drawn(s, 50, 50, false)));
		// Entry 5 is a hat, not shoes: the state turns invalid and keeps its shoes.
		map.put("ss", new Integer(5));
		s.restoreFrom(map, null, true);
		assertEquals(9, s.getSlot(4));
		// Entry 5 in slot 4 makes the state draw nothing.
		assertEquals("", drawn(s, 50, 50, false));
	}

	@Test
	public void restoreFromWithThePenaltyClearsPendingTime() {
		KakuroState s = player(0);
		s.timeSpent = 100;
		s.pendingTime = 50;
		Hashtable map = serverMap(s);
		map.put("scr", new Integer(10));
		DCCafeKakuro.penaltyEnabled = true;
		try {
			s.restoreFrom(map, null, false);
			// With the penalty, the first call moves the 50 pending into timeSpent, 100 to 150;
			// the second finds nothing pending.
			s.restoreFrom(map, null, false);
			assertEquals(150, s.timeSpent);
			assertEquals(0, s.pendingTime);
			assertEquals(150, s.getElapsed());
			// A score rise that covers the pending time drops it.
			s.pendingTime = 50;
			map.put("scr", new Integer(60));
			// The score rises from 10 to 60, a rise of 50 that covers the 50 pending, so
			// pendingTime is cleared without adding to timeSpent.
			s.restoreFrom(map, null, false);
			assertEquals(150, s.timeSpent);
			assertEquals(0, s.pendingTime);
		}
		finally {
			// penaltyEnabled is static, so it is reset even if an assertion fails, keeping other
			// tests off the penalty path.
			DCCafeKakuro.penaltyEnabled = false;
		}
		s.pendingTime = 50;
		// Without the penalty pendingTime stays and only the score is taken.
		s.restoreFrom(map, null, false);
		assertEquals(150, s.timeSpent);
		assertEquals(50, s.pendingTime);
		assertEquals(60, s.score);
	}

	@Test
	public void countsAddUpPerTag() {
		KakuroState s = player(0);
		s.incrementCount(3);
		s.incrementCount(3);
		s.incrementCount(4);
		assertEquals(2, s.getCount(3));
		// A tag never counted reads 0.
		assertEquals(0, s.getCount(9));
		assertEquals(3, s.getTotalCount());
	}

	@Test
	public void mergeKeepsTheFurtherIndexAndTheLargerKnownCounts() {
		KakuroState a = player(0), b = player(0);
		// 400 on entry 6 takes b to entry 7, 85 into it, leaving 230 of its 315.
		b.addTime(400);
		a.incrementCount(1);
		a.incrementCount(1);
		b.incrementCount(1);
		b.incrementCount(2);
		b.incrementCount(99);
		// a keeps its larger count of 2 for tag 1, gains b's tag 2 and gets 0 for tag 99.
		a.mergeFrom(b);
		assertEquals(7, a.getVisibleIndex());
		assertEquals(230, a.stepsRemaining);
		assertEquals(2, a.getCount(1));
		assertEquals(1, a.getCount(2));
		assertEquals(0, a.getCount(99));
		b.mergeFrom(a);
		assertEquals(2, b.getCount(1));
		// Merging a state that is behind does not move the index back.
		a.mergeFrom(player(0));
		assertEquals(7, a.getVisibleIndex());
		KakuroState done = player(0);
		done.level = new Level(5, "Fifth");
		done.addTime(100000);
		a.mergeFrom(done);
		assertEquals(40, a.getPreviousIndex());
		assertEquals(0, a.stepsRemaining);
		a.mergeFrom(b);
		// Once a holds the last entry, 40, with no steps left, merging an earlier state keeps it
		// there.
		assertEquals(40, a.getPreviousIndex());
	}

	@Test
	public void mergeTimesTakesTheOtherTotalAndClearsPendingTime() {
		KakuroState a = player(0), b = player(0);
		a.timeSpent = 100;
		a.pendingTime = 50;
		b.score = 10;
		b.timeSpent = 5;
		b.pendingTime = 1;
		a.mergeTimes(b);
		// a's 50 pending joins its 100 spent, and a.score becomes b's total, 10 + 5 + 1 = 16.
		assertEquals(150, a.timeSpent);
		assertEquals(0, a.pendingTime);
		assertEquals(16, a.score);
		a.pendingTime = 5;
		b.score = 30;
		a.mergeTimes(b);
		// b's total is now 36; a's 5 pending is dropped rather than added, so timeSpent stays 150.
		assertEquals(150, a.timeSpent);
		assertEquals(0, a.pendingTime);
		assertEquals(36, a.score);
	}

	@Test
	public void flagsMarkEntriesInSharedBits() {
		assertEquals(41, KakuroState.getEntryCount());
		// The bits are static, so they are cleared before and after use to keep tests apart.
		KakuroState.clearBits();
		KakuroState.setBit(37, true);
		assertTrue(KakuroState.isBitSet(37));
		assertFalse(KakuroState.isBitSet(5));
		KakuroState.setBit(37, false);
		assertFalse(KakuroState.isBitSet(37));
		KakuroState s = player(0);
		s.addTime(630);
		// 630 makes entries 6 and 7 pending, and markPendingBits sets their bits but not entry
		// 8's.
		s.markPendingBits();
		assertTrue(KakuroState.isBitSet(6));
		assertTrue(KakuroState.isBitSet(7));
		assertFalse(KakuroState.isBitSet(8));
		KakuroState.clearBits();
		assertFalse(KakuroState.isBitSet(6));
	}
}
