/*
 * Full-screen singleton canvas that shows a scrollable send prompt and sends a message through a
 * GameState transceiver. sendMessage shows the canvas and then blocks while run() works on a
 * second thread, reading keys that keyPressed stores in the static lastKey. On confirm, run()
 * sends through SendTask up to the remaining count, saving after each success, and then waits for
 * any key. paint picks its layout from GameState.status().
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class MessageCanvas extends Canvas implements Runnable, MessageListener {
	private TextUtil midlet;
	private static MessageCanvas instance;
	private GameWorld g;
	private String message;
	private boolean running;
	private String[] lines;
	private int linesPerPage;
	private int scrollOffset;
	private int retryCount;
	private int nextState;
	private Transaction saveData;
	public String target;
	public String payload;
	GameState transceiver;
	private static int lastKey;
	private static int currentKey;
	public boolean busy;
	public boolean sent;

	private MessageCanvas(TextUtil midlet, GameWorld g) {
		this.message = " ";
		this.target = null;
		this.payload = null;
		this.transceiver = null;
		this.running = false;
		this.lines = null;
		this.linesPerPage = 0;
		this.scrollOffset = 0;
		this.busy = false;
		this.sent = false;
		this.g = g;
		this.midlet = midlet;
		this.setFullScreenMode(true);
	}

	public static MessageCanvas getInstance(TextUtil midlet, GameWorld g) {
		if (instance == null) {
			instance = new MessageCanvas(midlet, g);
		}
		return instance;
	}

	/**
	 * A currentState of -1 sends n times without tracking. Otherwise only the part not yet counted
	 * in smsSent is sent: n = 3 with smsSent[currentState] = 1 gives 2 sends. nextState keeps
	 * currentState + 1 so run() can bump that same counter.
	 */
	public final boolean sendMessage(int i, String target, String payload, String string, int n, int currentState) {
		this.target = target;
		this.payload = payload;
		if (currentState == -1) {
			this.retryCount = n;
			this.nextState = -1;
		} else {
			this.retryCount = n - this.midlet.smsSent[currentState];
			this.nextState = currentState + 1;
		}
		this.lines = this.midlet.wrapText(string, TextUtil.screenWidth - 60, false, 0, true);
		// Page size in wrapped lines, capped at the line count so the scroll limit in run() is
		// never negative.
		this.linesPerPage = (this.getHeight() - 30) / (this.midlet.lineHeight + 3);
		if (this.linesPerPage > this.lines.length) {
			this.linesPerPage = this.lines.length;
		}
		this.midlet.inMenu = true;
		this.transceiver = GameState.open(this, 0);
		Display.getDisplay(CatMID.midlet).setCurrent(this);
		// Without a transceiver no key loop runs; the call pauses 300 ms and returns false.
		if (this.transceiver != null) {
			this.running = true;
			new Thread(this).start();
			// Blocks this thread, repainting every 100 ms, until run() clears running.
			while (this.running) {
				try {
					this.repaint();
					Thread.sleep(100L);
				} catch (InterruptedException ex) {
				}
			}
		} else {
			this.sent = false;
			try {
				Thread.sleep(300L);
			} catch (InterruptedException ex) {
			}
		}
		// The chained assignment zeroes the scroll, the page size and both key fields, so the next
		// prompt starts at the top with no leftover key.
		this.scrollOffset = (this.linesPerPage = (currentKey = (lastKey = 0)));
		GameState.close();
		this.lines = null;
		this.repaint();
		Display.getDisplay(CatMID.midlet).setCurrent(this.midlet);
		this.g.updateSkillLevel(7, true);
		return this.sent;
	}

	/**
	 * Runs SendTask on its own thread and polls every 100 ms until that task clears busy; sent
	 * then holds its result.
	 */
	private boolean sendInBackground() {
		this.busy = true;
		this.sent = false;
		new Thread(new SendTask(this)).start();
		while (this.busy) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException ex) {
			}
		}
		this.busy = false;
		return this.sent;
	}

	/**
	 * keyMap holds raw/mapped pairs, and the first matching raw code is replaced. The result goes
	 * to the static lastKey, which run() polls on its own thread.
	 */
	public final void keyPressed(int key) {
		if (this.midlet.keyMap != null) {
			for (int i = 0; i < this.midlet.keyMap.length; i += 2) {
				if (key == this.midlet.keyMap[i]) {
					key = this.midlet.keyMap[i + 1];
					break;
				}
			}
		}
		if (lastKey != key) {
			lastKey = key;
		}
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	protected final void paint(Graphics g) {
		try {
			int n = this.getWidth();
			int n2 = this.getHeight();
			g.setColor(16777215);
			g.fillRect(0, 0, n, n2);
			int area = n2 - 30;
			if (this.lines == null) {
				return;
			}
			final short n3 = (short) Math.min(this.lines.length * this.midlet.lineHeight, area);
			// Status 0 draws the prompt page with scroll arrows and two buttons; 1 to 3 draw the
			// status message alone; 4 and 5 add a press-any-key line.
			switch (GameState.status()) {
				case 0: {
					this.midlet.drawPanel(g, 0, area / 2 - n3 / 2, n, n3 + 10 + 20, 16771517, 16, 16, 0, 0, 0);
					int length;
					if ((length = this.lines.length) > this.linesPerPage) {
						length = this.linesPerPage;
					}
					int n4 = 0;
					for (int i = 0; i < length; ++i) {
						int n5;
						if ((n5 = i + this.scrollOffset) >= this.lines.length) {
							break;
						}
						g.setColor(0);
						g.drawString(this.lines[n5], 11, area / 2 - n3 / 2 + 6 + n4 + 5, 20);
						n4 += this.midlet.lineHeight;
					}
					int buttonY = area / 2 - n3 / 2 + n3 + 6 + 20 + 3;
					if (this.lines.length > this.linesPerPage + this.scrollOffset) {
						this.midlet.drawSprite(g, this.midlet.arrowImage, TextUtil.screenWidth / 2 + 4, TextUtil.screenHeight - 19, 4, 3, null);
					}
					if (this.scrollOffset > 0) {
						this.midlet.drawSprite(g, this.midlet.arrowImage, TextUtil.screenWidth / 2 - 5, TextUtil.screenHeight - 19, 4, 2, null);
					}
					BaseMenu.drawButtons(g, "OK", "Trở lại", 11, buttonY, 0);
					break;
				}
				case 1:
				case 2:
				case 3: {
					this.midlet.drawPanel(g, 0, n2 / 2 - this.midlet.lineHeight, n, this.midlet.lineHeight + 6, 16771517, 16, 16, 0, 0, 0);
					g.setColor(0);
					g.drawString(this.message, n / 2 - this.midlet.font.stringWidth(this.message) / 2, n2 / 2 - this.midlet.lineHeight + 5, 20);
					break;
				}
				case 4:
				case 5: {
					this.midlet.drawPanel(g, 0, n2 / 2 - (this.midlet.lineHeight << 1), n, (this.midlet.lineHeight << 1) + 6, 16771517, 16, 16, 0, 0, 0);
					g.setColor(0);
					g.drawString(this.message, n / 2 - this.midlet.font.stringWidth(this.message) / 2, n2 / 2 - (this.midlet.lineHeight << 1) + 5, 20);
					final String s = "Ấn phím bất kì!";
					g.drawString(s, n / 2 - this.midlet.font.stringWidth(s) / 2, n2 / 2 - (this.midlet.lineHeight << 1) + 5 + this.midlet.lineHeight, 20);
					break;
				}
			}
			g.setClip(0, 0, n, n2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void run() {
		boolean b = true;
		int n;
		while (b) {
			// Up keys (-1, keypad 2) and down keys (-2, keypad 8) scroll one line, clamped to the
			// range 0 through lines.length - linesPerPage. For example, 10 lines with 4 per page
			// stop at 6.
			if ((currentKey = lastKey) == -1 || currentKey == -2 || currentKey == 50 || currentKey == 56) {
				if (currentKey == -1 || currentKey == 50) {
					--this.scrollOffset;
				} else if (currentKey == -2 || currentKey == 56) {
					++this.scrollOffset;
				}
				if (this.scrollOffset <= 0) {
					this.scrollOffset = 0;
				} else if (this.scrollOffset >= this.lines.length - this.linesPerPage) {
					this.scrollOffset = this.lines.length - this.linesPerPage;
				}
			}
			// Confirm sends up to retryCount times and stops at the first failure. Each success
			// bumps the tracked smsSent entry and saves, then raises levelPointsCap and saves
			// again. b = false ends this loop.
			if (currentKey == -6 || currentKey == 53 || currentKey == -5) {
				b = false;
				for (n = 0; n < this.retryCount; ++n) {
					this.sent = this.sendInBackground();
					if (!this.sent) {
						break;
					}
					if (this.nextState != -1) {
						++this.midlet.smsSent[this.nextState - 1];
						this.saveData = new Transaction(this.g);
						this.saveData.execute();
						this.saveData = null;
					}
					++this.g.levelPointsCap;
					this.saveData = new Transaction(this.g);
					this.saveData.execute();
					this.saveData = null;
				}
			} else if (currentKey == -7) {
				// Cancel: sent stays false, and sendMessage's wait loop ends.
				this.running = (this.sent = false);
				return;
			}
			// Drops keys pressed while sending, so they don't count as the any-key press awaited
			// below.
			currentKey = (lastKey = 0);
			this.repaint();
			rest();
		}
		// Waits for any key after a send, or ends early if running is cleared.
		while ((currentKey = lastKey) == 0) {
			if (!this.running) {
				currentKey = (lastKey = 0);
				break;
			}
			this.repaint();
			rest();
		}
		this.running = false;
		currentKey = (lastKey = 0);
	}

	/** waits between repaints: the key loops asked for one without pause, which hung the host's paint queue */
	private static void rest() {
		// An interrupt only ends the pause early.
		try {
			Thread.sleep(50L);
		} catch (InterruptedException ex) {
		}
	}

}
