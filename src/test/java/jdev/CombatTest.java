/*
 * Drives combat through the shared harness. Each test starts a new game, sets up monsters and the
 * hero inside paused(), then presses or holds keys and waits for hit points, drops, levels or
 * dialogs to change. The damage, exp and pickup rules are measured by direct calls on the paused
 * world. Critical hits are turned off with level -100, so each expected number is exact. toField
 * and beside set up live fights; spawn and swing make single measured hits.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

/** Attack, monsters, rewards, titles, target bar, game over; the damage, exp and pickup rules. */
public class CombatTest extends GameHarness {

	/** a new game, then through the town's south gate into the field (stage 9) */
	static void toField() {
		newGame();
		// Holding key -2 walks the hero until the world's screen becomes 9. The hold fails the
		// test if that takes more than 12 s.
		assertTrue(hold(-2, () -> world.currentScreen == 9, 12000));
		dismiss();
		// Waits for state 4 with hero.vars[10] at 0. ItemTest.idle waits on the same vars[10]
		// before the next move.
		waitFor(() -> state() == 4 && world.hero.vars[10] == 0, 3000);
	}

	/**
	 * The field's first monster of this actors-table row, put dx px right of the hero who faces it. The other
	 * monsters stand still; it keeps its sight when it should come for the hero.
	 */
	static Actor beside(int row, int dx, boolean fights) {
		// The one-element array lets the lambda passed to paused hand the found actor back.
		Actor[] found = { null };
		paused(() -> {
			for (int i = 0; i < world.monsterList.size(); i++) {
				Actor a = (Actor) world.monsterList.elementAt(i);
				// The found[0] == null check keeps only the first matching actor. Later matches
				// and all other monsters get sight 0.
				if (a.name == row && found[0] == null) {
					found[0] = a;
					a.stats[0] = (short) (world.hero.stats[0] + dx);
					a.stats[1] = world.hero.stats[1];
				} else {
					a.sight = 0;
				}
			}
			if (!fights) {
				// If no actor of the row exists, found[0] is null and this throws inside paused.
				// paused's finally still unpauses the world.
				found[0].sight = 0;
			}
			world.hero.setAnimation(1, 1, 0);
			world.hero.level = -100; // no critical hits
			world.dirtyFlags |= 2;
		});
		return found[0];
	}

	/** a monster of this sprite on tile (x, y), set up as a stage sets its actors, standing still */
	static Actor spawn(int sprite, int x, int y) {
		Actor a = new Actor(world);
		a.setup(x, y, game.spriteFrames[sprite], game.spriteAttributes[sprite], 0, sprite);
		a.sight = 0;
		a.level = -100;
		// stats[3] holds the hit points that swing compares. 1000 keeps the target alive through
		// all the swings of heroDamageRules.
		a.stats[3] = 1000;
		world.monsterList.addElement(a);
		world.insertSorted(a);
		return a;
	}

	/** one melee swing of a facing dir (world paused); the damage the victim v took */
	static int swing(Actor a, int dir, Actor v) {
		// Steps entities by hand at most 12 times and stops as soon as the victim's hp changes. It
		// returns 0 if no hit lands in that window.
		int hp = v.stats[3];
		a.setAnimation(dir, dir, 3);
		world.entities.spawnEffect(a.stats[0], a.stats[1], (byte) dir, (byte) -1, 1, a);
		for (int i = 0; i < 12 && v.stats[3] == hp; i++) {
			world.updateEntities();
		}
		return hp - v.stats[3];
	}

	@Test
	public void key5SwingsHitsWithPopupsAndCombos() {
		toField();
		Actor boar = beside(4, 16, false);
		PlayerHud hero = world.hero;
		paused(() -> {
			boar.stats[3] = 500;
			// Both attack values are 10, so each hit takes exactly 10: 500 goes to 490, and the
			// combo's second hit takes it to 480.
			hero.stats[10] = hero.stats[11] = 10;
		});
		press(53);
		waitFor(() -> boar.stats[3] < 500, 2000);
		assertEquals(490, boar.stats[3]);
		assertTrue("damage popup", boar.hitList.size() > 0);
		// Element 0 of the first hitList entry is the damage the popup shows.
		assertEquals(10, ((short[]) boar.hitList.elementAt(0))[0]);
		assertTrue("pressed again in the swing: next combo step", hold(53, () -> hero.vars[12] == 1, 1000));
		waitFor(() -> boar.stats[3] < 490, 2000);
		assertEquals("the combo's second hit", 480, boar.stats[3]);
	}

	@Test
	public void monstersComeHitKnockBackAndDie() {
		toField();
		PlayerHud hero = world.hero;
		Actor boar = beside(4, 48, true);
		// These values come from actors row 4: level 2 in vars[5], 40 hp in stats[5], and attack 3
		// to 6 in stats[10] and stats[11].
		assertEquals("actors row: level, hp, attack", 2, boar.vars[5]);
		assertEquals(40, boar.stats[5]);
		assertEquals(3, boar.stats[10]);
		assertEquals(6, boar.stats[11]);
		short x = hero.stats[0];
		// A new game's hero has 100 hp (see heroDeathShowsGameOverThenANewGameRuns), so any drop
		// means the boar reached him.
		waitFor(() -> hero.stats[3] < 100, 6000); // it walked to the hero and hit him
		assertEquals("turned to the hero", 3, boar.vars[9]);
		waitFor(() -> hero.vars[10] == 0, 2000);
		// The boar came from +48 on x, so being knocked back leaves the hero at a smaller x than
		// x.
		assertTrue("knocked back", hero.stats[0] < x);
		// Sets the boar to 1 hp and sight 0 at +16 px, so a single key-5 hit finishes it.
		paused(() -> {
			boar.sight = 0;
			boar.stats[3] = 1;
			hero.setAnimation(1, 1, 0);
			boar.stats[0] = (short) (hero.stats[0] + 16);
			boar.stats[1] = hero.stats[1];
		});
		press(53);
		waitFor(() -> !world.monsterList.contains(boar), 3000);
		assertTrue(boar.isDead(true));
	}

	@Test
	public void killGivesExpLevelAndDropsPickedUpByWalking() {
		toField();
		PlayerHud hero = world.hero;
		Actor big = beside(5, 16, false);
		paused(() -> {
			big.stats[3] = 1;
			// 90 exp plus this kill's reward crosses the 100 that level 2 needs. The 15 left over
			// means the kill gave 25 (90 + 25 - 100).
			hero.expBar[0] = 90;
		});
		press(53);
		waitFor(() -> !world.monsterList.contains(big), 3000);
		assertEquals("level 2 at 100 exp", 2, hero.vars[5]);
		assertEquals(15, hero.expBar[0]);
		assertEquals("100 more than the last level's", 210, hero.expBar[1]);
		assertEquals(1, hero.skillPoints);
		assertEquals("hp grows 20% of the row", 120, hero.stats[5]);
		assertEquals("gold, a material, an item", 3, world.entities.drops.size());
		// Holding key -4 walks the hero over the three drops until the drops vector is empty.
		assertTrue(hold(-4, () -> world.entities.drops.size() == 0, 3000));
		assertEquals(15, hero.gold);
		assertEquals(1, hero.itemStacks[hero.potionSlotBase + 1][2]);
		assertEquals("item 94 stacks on the 10 of a new game", 11, hero.itemStacks[0][2]);
	}

	@Test
	public void killingTheBoarKingGivesANewTitle() {
		toField();
		Actor king = beside(7, 16, false);
		paused(() -> king.stats[3] = 1);
		press(53);
		waitFor(() -> game.dialog != null, 3000);
		assertEquals(1, world.ghostKills);
		assertEquals(1, world.levelPoints);
		assertEquals(1, world.kindLevels[1][0]);
		assertEquals(1, world.maxLevels[1]);
		dismiss();
	}

	@Test
	public void hitShowsTargetBarAndComboCount() {
		toField();
		Actor boar = beside(4, 16, false);
		press(53);
		waitFor(() -> boar.stats[3] < 40, 2000);
		PlayerHud hero = world.hero;
		// While the target bar's pendingTimer runs, world.busy is true. targetInfo holds the
		// boar's max hp 40, its current hp and its level 2.
		assertTrue(world.busy);
		assertTrue(hero.pendingTimer > 0);
		assertEquals("Heo rừng", hero.effectLabel);
		assertEquals(40, hero.targetInfo[0]);
		assertEquals(boar.stats[3], hero.targetInfo[1]);
		assertEquals(2, hero.targetInfo[2]);
		assertEquals(1, hero.badgeCount);
		// When pendingTimer reaches 0, busy clears and the combo count badgeCount drops back to 0.
		waitFor(() -> hero.pendingTimer == 0, 4000);
		assertFalse(world.busy);
		assertEquals("combo over", 0, hero.badgeCount);
	}

	@Test
	public void heroDeathShowsGameOverThenANewGameRuns() {
		toField();
		GameWorld same = world;
		beside(4, 16, true);
		paused(() -> world.hero.stats[3] = 1);
		waitFor(() -> game.dialog != null, 5000);
		// After the game-over dialog, the game returns to mode 0 with no hero. Key -5 then starts
		// a new game on the same GameWorld object.
		waitFor(() -> game.getMode() == 0 && world.hero == null, 5000);
		pause(300);
		press(-5);
		waitFor(() -> game.dialog != null || state() == 4, 5000);
		dismiss();
		waitFor(() -> state() == 4, 5000);
		assertSame(same, game.world);
		assertEquals(8, world.currentScreen);
		assertEquals(100, world.hero.stats[3]);
	}

	@Test
	public void heroDamageRules() {
		newGame();
		paused(() -> {
			PlayerHud hero = world.hero;
			// The boar is one tile along x (+1) and takes direction-1 swings. Below, the king at
			// -1 takes direction 3 and the skeleton at y+1 takes direction 0.
			Actor boar = spawn(4, hero.vars[0] + 1, hero.vars[1]);
			hero.level = -100;
			hero.stats[10] = hero.stats[11] = 20;
			assertEquals(20, swing(hero, 1, boar));
			boar.stats[12] = 25;
			// A defence of 25 in stats[12] cuts 20 damage by a quarter, to 15.
			assertEquals("defence %", 15, swing(hero, 1, boar));
			boar.stats[12] = 0;
			hero.level = 100;
			// A critical hit doubles the 20 to 40.
			assertEquals("critical hit", 40, swing(hero, 1, boar));
			assertEquals(20, ((short[]) boar.hitList.lastElement())[2]);
			hero.level = -100;
			hero.spells[4][1] = 10;
			// Level 10 of passive skill 4 turns 20 into 22.
			assertEquals("passive skill 4", 22, swing(hero, 1, boar));
			hero.spells[4][1] = 0;
			Actor king = spawn(7, hero.vars[0] - 1, hero.vars[1]);
			Actor skeleton = spawn(6, hero.vars[0], hero.vars[1] + 1);
			king.stats[12] = skeleton.stats[12] = 0;
			Actor[] kinds = { boar, king, skeleton };
			int[] dirs = { 1, 3, 0 };
			for (int k = 0; k < 3; k++) {
				// kindLevels[k] is set to level 5 and switched on. It adds 10% (20 to 22) only
				// against monster kind k, and the next kind in the cycle still takes 20.
				world.kindLevels[k][0] = 5;
				world.kindLevels[k][1] = 1;
				assertEquals("title " + k + " on its kind", 22, swing(hero, dirs[k], kinds[k]));
				int o = (k + 1) % 3;
				assertEquals("not on another kind", 20, swing(hero, dirs[o], kinds[o]));
				world.kindLevels[k][1] = 0;
			}
			// Title 4 raises damage against any monster, here the skeleton.
			world.kindLevels[4][0] = 5;
			world.kindLevels[4][1] = 1;
			assertEquals("title 4 on every monster", 22, swing(hero, 0, skeleton));
		});
	}

	@Test
	public void monsterDamageRules() {
		newGame();
		paused(() -> {
			PlayerHud hero = world.hero;
			Actor boar = spawn(4, hero.vars[0] + 1, hero.vars[1]);
			boar.stats[10] = boar.stats[11] = 30;
			hero.setAnimation(1, 1, 0); // may still walk in (state 11: not hit)
			hero.stats[3] = 1000;
			hero.stats[8] = 100;
			hero.stats[9] = 10;
			hero.stats[12] = 0;
			// The numbers trace as 30 - 10/5 = 28, then 28 - 28 × (100 + 0) / 1000 = 26 in integer
			// steps. This reads stats[9] as def, stats[8] as agl and stats[12] as def%.
			assertEquals("-def/5, then -(agl+def%)‰", 26, swing(boar, 3, hero));
			hero.spells[0][1] = 10;
			assertEquals("passive skill 0", 24, swing(boar, 3, hero));
		});
	}

	@Test
	public void expCarriesOverLevelsWithBonusesUpToTheCap() {
		newGame();
		paused(() -> {
			PlayerHud hero = world.hero;
			hero.addExperience(350, true);
			assertEquals(3, hero.vars[5]);
			assertEquals("350 - 100 - 210", 40, hero.expBar[0]);
			assertEquals(330, hero.expBar[1]);
			assertEquals(2, hero.skillPoints);
			// Each level adds 20 max hp: 100, then 120, then 140 at level 3.
			assertEquals(140, hero.stats[5]);
			assertEquals("refilled", 140, hero.stats[3]);
			world.kindLevels[6][0] = 5;
			world.kindLevels[6][1] = 1;
			hero.addExperience(10, false);
			// Title kind 6 at level 5 is +10%, so 10 exp counts as 11: 40 goes to 51.
			assertEquals("title 6: +2% a level", 51, hero.expBar[0]);
			hero.vars[5] = 99;
			// At level 99 a large gain does not level up. The bar stops one short of full.
			hero.addExperience(1000, true);
			assertEquals(99, hero.vars[5]);
			assertEquals(hero.expBar[1] - 1, hero.expBar[0]);
		});
	}

	@Test
	public void dropsStayWhenTheBagIsFullAndStacksStopAt99() {
		newGame();
		PlayerHud hero = world.hero;
		paused(() -> {
			hero.setAnimation(1, 1, 0);
			hero.itemTypeCount = 3; // the three stacks of a new game fill it
			// All three drops lie 10 px from the hero. They are a material (kind 5), 50 gold (kind
			// 4), and 5 of the item whose stack 3 is set to 97, so 97 + 5 stops at 99.
			world.entities.drops.addElement(new short[] { 2, (short) (hero.stats[0] + 10), hero.stats[1], 5, 1 });
			world.entities.drops.addElement(new short[] { 50, (short) (hero.stats[0] + 10), hero.stats[1], 4, 50 });
			world.entities.drops.addElement(new short[] { 97, (short) (hero.stats[0] + 10), hero.stats[1], 6, 5 });
			hero.itemStacks[3][2] = 97;
		});
		// The condition is never true, so this just walks with key -4 for 600 ms.
		hold(-4, () -> false, 600);
		assertEquals("the material has no room", 1, world.entities.drops.size());
		assertEquals(2, ((short[]) world.entities.drops.elementAt(0))[0]);
		assertEquals(0, hero.itemStacks[hero.potionSlotBase + 2][2]);
		assertEquals("gold needs no room", 50, hero.gold);
		assertEquals("a stack stops at 99", 99, hero.itemStacks[3][2]);
	}

	@Test
	public void thrownKnifeFallsAtItsRange() {
		newGame();
		Actor hunter = null;
		for (int i = 0; i < world.monsterList.size(); i++) {
			Actor a = (Actor) world.monsterList.elementAt(i);
			// Picks the monster on tile (3, 12); if several match, the last one wins.
			if (a.frames != null && a.vars[0] == 3 && a.vars[1] == 12) {
				hunter = a;
			}
		}
		press(-3);
		press(49); // key 1: skill 16, a knife that flies 72 px; the hunter stands 96 px to the left
		boolean hit = false;
		// Samples for about 1.2 s (60 × 20 ms) whether the hunter was ever hit.
		for (int t = 0; t < 60; t++) {
			hit |= hunter.hitList.size() > 0;
			pause(20);
		}
		assertEquals("a knife spent", 2, world.hero.itemStacks[33][2]);
		assertFalse(hit);
	}
}
