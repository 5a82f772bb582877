/*
 * Drives the running game by key presses to check saving, continuing, quitting, the SMS store and
 * the more-games link. The helpers reach menu entries the same way: press -2 once per row, then
 * confirm with -5. Tests share the harness's game and world, and the record store keeps its data
 * between runs, so tests clear record 9 or reset the purchase counters before they rely on them.
 */
package jdev;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Save and continue, the SMS store through the billing stand-in, the more-games link. */
public class SaveTest extends GameHarness {
	static {
		// Set when this class loads, before its tests run, so the more-games test knows which
		// address to expect.
		System.setProperty("platform.url", "http://localhost:8080/more-games");
	}

	/**
	 * Opens hub entry 6 and waits for state 13 before moving. In these tests row 0 saves, row 1
	 * opens the store and row 4 quits.
	 */
	static void systemMenuRow(int row) {
		MenuTest.openFromHub(6);
		waitFor(() -> state() == 13, 2000);
		for (int i = 0; i < row; i++) {
			press(-2);
		}
		press(-5);
	}

	/** keys go to the SMS screen while it has the display */
	static void smsKey(int key) {
		// Keys are sent straight to the MessageCanvas once it is current, and the pause gives it
		// time to act before the next key.
		waitFor(() -> Display.getDisplay(CatMID.midlet).getCurrent() instanceof MessageCanvas, 3000);
		((MessageCanvas) Display.getDisplay(CatMID.midlet).getCurrent()).keyPressed(key);
		pause(300);
	}

	static void titleRow(int row) {
		game.returnToMenu();
		dismiss();
		waitFor(() -> game.getMode() == 0, 3000);
		GameData.idleTimeout = 0;
		for (int i = 0; i < row; i++) {
			press(-2);
		}
		press(-5);
	}

	@Test
	public void savedGameContinuesInTheSameWorld() {
		// Walks right to column 12 and marks gold and a quest flag, then saves from the system
		// menu.
		newGame();
		hold(-4, () -> world.hero.vars[0] == 12, 3000);
		world.hero.gold = 1234;
		world.questState[0][0] = 1;
		systemMenuRow(0);
		dismiss();
		// Zeroing gold after the save means 1234 can only come back from the record that Continue
		// (title row 1) loads.
		world.hero.gold = 0;
		titleRow(1);
		waitFor(() -> game.getMode() == 1 && state() == 4, 5000);
		assertEquals(1234, world.hero.gold);
		assertEquals(1, world.questState[0][0]);
		assertEquals(8, world.currentScreen);
		assertEquals(12, world.hero.vars[0]);
		assertEquals(12, world.hero.vars[1]);
	}

	@Test
	public void continueWithoutASaveSaysSo() {
		newGame();
		// With record 9 cleared, Continue finds no save, so it shows a dialog and the game stays
		// on the title (mode 0).
		game.clearRecord(9);
		titleRow(1);
		waitFor(() -> game.dialog != null, 2000);
		dismiss();
		assertEquals(0, game.getMode());
	}

	@Test
	public void quitAsksThenSavesAndGoesToTheTitle() {
		newGame();
		game.clearRecord(9);
		world.hero.gold = 77;
		systemMenuRow(4);
		waitFor(() -> game.dialog != null, 2000);
		// Confirming the quit question saves; continuing afterwards reads 77 gold back.
		press(-5);
		waitFor(() -> game.getMode() == 0, 3000);
		titleRow(1);
		waitFor(() -> state() == 4, 5000);
		assertEquals(77, world.hero.gold);
		newGame();
		assertEquals("a new game clears the save", 0, world.hero.gold);
	}

	/** the store's first offer (food cap 200, two SMS): OK on the question, OK on the SMS screen, any key */
	static short buyFoodCap() {
		newGame();
		// Counters are reset first because the record store outlives the JVM; the cap is read
		// before buying so the tests can compare against it.
		game.purchases[0] = 0;
		game.smsSent[2] = 0;
		short cap = world.levelPointsCap;
		systemMenuRow(1);
		waitFor(() -> game.dialog != null, 2000);
		press(-5);
		smsKey(-6);
		smsKey(-5);
		waitFor(() -> Display.getDisplay(CatMID.midlet).getCurrent() == game, 5000);
		dismiss();
		return cap;
	}

	@Test
	public void unpaidSmsGrantsNothing() {
		short cap = buyFoodCap();
		// GameState.send answers 5 unless paid was set, so the purchase count, the SMS progress
		// and the cap all stay as they were.
		assertEquals(0, game.purchases[0]);
		assertEquals(0, game.smsSent[2]);
		assertEquals(cap, world.levelPointsCap);
	}

	@Test
	public void paidSmsGrantsAndCounts() {
		// Makes send answer 4.
		GameState.setPaidForTest(true);
		short cap = buyFoodCap();
		waitFor(() -> game.purchases[0] == 1, 3000);
		// Each counted SMS adds one to the cap, so a cap of 10 becomes 12.
		assertEquals("two SMS counted for the title", cap + 2, world.levelPointsCap);
		assertEquals("progress restarts after the grant", 0, game.smsSent[2]);
		game.purchases[0] = 0;
		game.commit(true); // the record store outlives this test's JVM
	}

	@Test
	public void moreGamesAsksTheDeviceForTheConfiguredAddress() {
		String[] asked = { null };
		// The emulator reports the device's request as a message; the one-slot array lets the
		// lambda hand the text back.
		org.microemu.app.ui.Message.addListener((level, title, text, e) -> {
			if (text != null && text.contains("more-games")) {
				asked[0] = text;
			}
		});
		newGame();
		titleRow(2);
		waitFor(() -> asked[0] != null, 3000);
		assertTrue(asked[0].contains("http://localhost:8080/more-games"));
	}
}
