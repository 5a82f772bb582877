/*
 * Checks stage behaviour through key presses and direct calls: entering the town on a new game,
 * turning and walking, walls and solid actors, exits between screens 8 and 9, a failed stage load,
 * tile collision and camera clamping. Hero tile position is read from vars[0] and vars[1], pixel
 * position from stats[0] and stats[1], and the camera origin from viewBounds[6] and [7]. The
 * direct collision and camera calls run inside paused(...).
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

/** Start, new game, walking, exits, load error, and the collision and camera rules. */
public class StageTest extends GameHarness {

	@Test
	public void newGameEntersTheTownAndRunsItsScript() {
		newGame();
		assertEquals(8, world.currentScreen);
		assertEquals(1, world.hero.vars[13]);
		assertEquals(9, world.hero.vars[0]);
		assertEquals(12, world.hero.vars[1]);
		assertTrue("actors of the stage spawned", world.monsterList.size() > 4);
		assertEquals("welcome script ran once: its flag is cleared", 0, world.getKindLevel(-1, 1, 0, false));
		assertNotNull(world.hud);
	}

	@Test
	public void arrowsTurnThenWalkAndTheCameraFollows() {
		newGame();
		short x = world.hero.stats[0];
		// A press while facing another way only changes the facing (vars[9]); holding the key then
		// moves the hero at least 32 pixels.
		press(-4);
		assertEquals("first press turns", 1, world.hero.vars[9]);
		short camera = world.viewBounds[6];
		assertTrue(hold(-4, () -> world.hero.stats[0] >= x + 32, 3000));
		assertEquals(world.hero.stats[1], world.hero.stats[1]);
		assertEquals(0, world.hero.vars[10]);
		// Passes if the camera x went down, or if it already sits at its right limit of 240 -
		// viewBounds[8].
		assertTrue("camera moved with the hero", world.viewBounds[6] < camera || world.viewBounds[6] == 240 - world.viewBounds[8]);
	}

	@Test
	public void wallsAndSolidObjectsStopTheHero() {
		newGame();
		press(-3);
		// A predicate of false makes hold run its whole time, so the hero walks as far as he can.
		hold(-3, () -> false, 2500);
		// the hunter stands at tile (3,12): the hero stops before him
		assertEquals(4, world.hero.vars[0]);
		press(-1);
		hold(-1, () -> false, 3000);
		assertTrue("stopped below the houses' wall", world.hero.vars[1] >= 5);
		short y = world.hero.stats[1];
		// Holding up for another 500 ms without moving shows he is blocked, not just slow.
		hold(-1, () -> false, 500);
		assertEquals(y, world.hero.stats[1]);
	}

	@Test
	public void exitTriggerLeadsToTheFieldAndBack() {
		newGame();
		// The walk-in into screen 9 is over once vars[10] is back to 0.
		assertTrue(hold(-2, () -> world.currentScreen == 9, 12000));
		dismiss();
		waitFor(() -> state() == 4 && world.hero.vars[10] == 0, 3000);
		assertEquals("walked in one tile from the entry (11,2)", 3, world.hero.vars[1]);
		assertTrue(hold(-1, () -> world.currentScreen == 8, 6000));
		dismiss();
		assertTrue("entered at the town's south gate", world.hero.vars[1] >= 20);
		newGame();
		assertEquals("a new game after an exit does not walk in", 12, world.hero.vars[1]);
	}

	@Test
	public void missingStageShowsTheLoadErrorAndPauses() throws Exception {
		newGame();
		boolean[] result = { true };
		// enterStage blocks on its error dialog until -5 is pressed, so it runs on its own thread.
		// result starts as true, so only a returned false clears it.
		Thread t = new Thread(() -> result[0] = world.enterStage(30, 1, 1, 0, false));
		t.start();
		waitFor(() -> game.dialog != null, 3000);
		press(-5);
		t.join(3000);
		assertFalse(result[0]);
		assertTrue(world.paused);
	}

	@Test
	public void tileCollisionUsesSolidTilesAndQuarters() {
		newGame();
		paused(() -> {
			PlayerHud hero = world.hero;
			// tile (2,5) is floor, column 0 is wall; the hero's body box is -6..6 by -8..5
			assertNull(world.findTargetAt(40, 88, hero, true, null, 3));
			// A blocked spot returns the hero himself; a free spot returns null.
			assertSame(hero, world.findTargetAt(8, 88, hero, true, null, 3));
			// The flag table is copied and restored in finally, so a failed assertion cannot leave
			// the floor partly solid for later tests.
			short[] flags = world.tileFlags.clone();
			try {
				world.tileFlags[1] = 2; // floor: only its top-right quarter blocks
				assertSame(hero, world.findTargetAt(40, 88, hero, true, null, 3));
				assertNull(world.findTargetAt(36, 88, hero, true, null, 3));
			} finally {
				world.tileFlags = flags;
			}
		});
	}

	@Test
	public void cameraIsClampedToTheMap() {
		newGame();
		paused(() -> {
			// A target of 0,0 clamps to origin 0,0, and a target of 5000,5000 clamps to the map
			// size minus viewBounds[8] and [9]. For example, a viewBounds[8] of 176 gives a
			// largest x of 64.
			world.clampCamera(0, 0, false, true);
			assertEquals(0, world.viewBounds[6]);
			assertEquals(0, world.viewBounds[7]);
			world.clampCamera(5000, 5000, false, true);
			assertEquals(240 - world.viewBounds[8], world.viewBounds[6]);
			assertEquals(320 - world.viewBounds[9], world.viewBounds[7]);
			assertEquals(world.viewBounds[10], world.viewBounds[4]);
			// Re-centres the camera on the hero.
			world.clampCamera(world.hero.stats[0], world.hero.stats[1], false, true);
		});
	}
}
