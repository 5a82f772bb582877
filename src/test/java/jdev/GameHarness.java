package jdev;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.Before;

/** Starts the game once in MicroEmulator's headless device and drives it with keys. */
abstract class GameHarness {
	static GameData game;
	static GameWorld world;

	@Before
	public void boot() {
		// The game starts once and is shared by every later test in the run; each test begins from
		// wherever the last one left it.
		if (game == null) {
			// A daemon thread, so the emulator does not keep the JVM alive once the tests end.
			Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "jdev.CatMID" }));
			host.setDaemon(true);
			host.start();
			// Up to 30 s for the MIDlet to put up its first screen.
			waitFor(() -> CatMID.midlet != null && Display.getDisplay(CatMID.midlet).getCurrent() != null, 30000);
			game = (GameData) Display.getDisplay(CatMID.midlet).getCurrent();
			world = game.world;
		}
		GameState.setPaidForTest(false);
		java.util.Arrays.fill(game.purchases, (byte) 0); // the record store may keep them from earlier runs
		java.util.Arrays.fill(game.smsSent, (byte) 0);
		// So no test starts with the world frozen.
		world.paused = false;
	}

	static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// A missed wait fails the test rather than hanging it.
				throw new AssertionError("timed out");
			}
			pause(20);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	static void press(int key) {
		game.keyPressed(key);
		// 150 ms held and 150 ms released so the game loop sees both edges.
		pause(150);
		game.keyReleased(key);
		pause(150);
	}

	/** holds a key until the condition holds (or the time runs out), then releases it */
	static boolean hold(int key, BooleanSupplier until, long millis) {
		game.keyPressed(key);
		long end = System.currentTimeMillis() + millis;
		while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
			pause(20);
		}
		game.keyReleased(key);
		pause(150);
		return until.getAsBoolean();
	}

	static int state() {
		return world.packedState(0, 0, false);
	}

	/** closes the dialogs that are up */
	static void dismiss() {
		pause(200);
		while (game.dialog != null) {
			press(-5);
		}
	}

	/** from wherever the game is: the title, then "new game", then play in the town */
	static void newGame() {
		game.returnToMenu();
		pause(200);
		dismiss();
		waitFor(() -> game.getMode() == 0, 5000);
		GameData.idleTimeout = 0;
		press(-5);
		waitFor(() -> game.dialog != null || state() == 4, 5000);
		dismiss();
		waitFor(() -> state() == 4, 5000);
	}

	/** runs code on the game thread's terms: the world paused while the test changes it */
	static void paused(Runnable change) {
		world.paused = true;
		// Gives the game thread time to see the flag before the change runs.
		pause(100);
		try {
			change.run();
		} finally {
			world.paused = false;
		}
	}
}
