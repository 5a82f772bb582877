/*
 * Walks the in-game hub (state 14) and the screens its rows open: titles (6), map (10), system
 * menu (13) and help (16). It also covers stages where the hub is refused and the hints on the
 * first field visit. Each test starts a new game and checks state() after the keys.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

/** The in-game menu and its screens (titles, map, system menu, help) and the effect hints. */
public class MenuTest extends GameHarness {

	/** soft key in play opens the hub; its row n opens a screen */
	static void openFromHub(int row) {
		// Each -2 moves one row down. Row 0 opens titles, row 3 the map, row 6 the system menu and
		// row 7 help.
		press(-6);
		waitFor(() -> state() == 14, 2000);
		for (int i = 0; i < row; i++) {
			press(-2);
		}
		press(-5);
	}

	@Test
	public void softKeyOpensTheHubAndBackReturnsToPlay() {
		newGame();
		openFromHub(3);
		waitFor(() -> state() == 10, 2000);
		press(-5);
		assertEquals("OK does nothing on the map opened from the hub", 10, state());
		press(-7);
		waitFor(() -> state() == 14, 2000);
		press(-7);
		waitFor(() -> state() == 4, 2000);
		assertEquals(-1, BaseMenu.activeScreen);
	}

	@Test
	public void noMenuInLockedStages() {
		newGame();
		// In the stage set by packedState(2, 6) the soft key leaves play at state 4. In
		// packedState(2, 8) the hub opens.
		paused(() -> world.packedState(2, 6, true));
		press(-6);
		assertEquals(4, state());
		paused(() -> world.packedState(2, 8, true));
		press(-6);
		waitFor(() -> state() == 14, 2000);
	}

	@Test
	public void titleBonusIsSwitchedOnAndOff() {
		newGame();
		paused(() -> {
			world.boarKills = 3;
			// Three boar kills let updateSkillLevel reach title kind 0. Each OK then flips its
			// switch kindLevels[0][1].
			world.updateSkillLevel(0, false);
		});
		openFromHub(0);
		waitFor(() -> state() == 6, 2000);
		press(-5);
		assertEquals(1, world.kindLevels[0][1]);
		press(-5);
		assertEquals(0, world.kindLevels[0][1]);
		press(-2);
		assertEquals("a kind not reached cannot be switched on", 0, world.kindLevels[1][0]);
		press(-5);
		dismiss();
		assertEquals(0, world.kindLevels[1][1]);
	}

	@Test
	public void smsTitleSwitchesItsStatBonus() {
		newGame();
		short maxHp = world.hero.stats[5];
		assertEquals("a new game starts with the SMS title at level 5", 5, world.kindLevels[7][0]);
		openFromHub(0);
		waitFor(() -> state() == 6, 2000);
		press(-1);
		press(-5);
		assertEquals(1, world.kindLevels[7][1]);
		// The SMS title adds 90 max hp while it is switched on.
		assertEquals(maxHp + 90, world.hero.stats[5]);
		press(-5);
		assertEquals(maxHp, world.hero.stats[5]);
	}

	@Test
	public void soundLevelIsAppliedAndSaved() throws Exception {
		newGame();
		game.ready = true;
		game.soundSetting = 1;
		openFromHub(6);
		waitFor(() -> state() == 13, 2000);
		// Two -2 presses reach the sound row. Each -4 and OK raises soundSetting: 1 to 2 keeps
		// ready on, and the step to 3 turns it off.
		press(-2);
		press(-2);
		press(-4);
		press(-5);
		assertEquals(2, game.soundSetting);
		assertTrue(game.ready);
		press(-4);
		press(-5);
		assertFalse("level 3 is off", game.ready);
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("backend0", false);
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		// Record 1 of the store backend0 holds the settings: byte 0 is 0 and byte 1 is the sound
		// level 2.
		assertEquals(0, saved[0]);
		assertEquals(2, saved[1]);
	}

	@Test
	public void helpIsPagedWithUpAndDown() throws Exception {
		newGame();
		openFromHub(7);
		waitFor(() -> state() == 16 && world.entityList.size() > 0, 2000);
		java.lang.reflect.Field first = TutorialScreen.class.getDeclaredField("first");
		first.setAccessible(true);
		Object screen = world.entityList.elementAt(0);
		press(-2);
		int page = first.getInt(screen);
		assertTrue(page > 0);
		press(-1);
		assertEquals(0, first.getInt(screen));
		press(-7);
		waitFor(() -> state() == 14, 2000);
	}

	@Test
	public void firstVisitOfTheFieldShowsTheEffectHints() {
		newGame();
		assertTrue(hold(-2, () -> world.currentScreen == 9, 12000));
		dismiss();
		waitFor(() -> world.hud.hintMode == 1 && world.hud.hintId == 6, 3000);
		waitFor(() -> world.hud.hintId == 4, 3000);
	}
}
