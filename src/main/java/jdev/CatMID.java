/*
 * MIDlet entry point: the first startApp creates the one GameData canvas, shows it and runs its
 * loop on a new thread, while pause suspends the world and destroy clears the running flag that
 * ends that loop.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CatMID extends MIDlet {
	static CatMID midlet;
	static GameData gameData;

	protected final void startApp() {
		if (midlet == null) {
			midlet = this;
			gameData = new GameData();
			Display.getDisplay(this).setCurrent(gameData);
			new Thread(gameData).start();
		}
	}

	protected final void pauseApp() {
		gameData.world.suspended = true;
	}

	protected final void destroyApp(boolean unconditional) {
		gameData.running = false;
	}
}
