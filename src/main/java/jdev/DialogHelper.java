/*
 * Blocking message and yes/no box for one GameWorld. open takes over the calling thread. It stores
 * the wrapped text, sets itself as GameData.dialog and then polls every 50 ms: it asks for a
 * repaint and reads the key field that GameData.keyPressed fills while the box is up.
 * GameData.paint calls paint over the frame while dialog is set. When the loop ends, the box
 * detaches, drops buffered keys, stands a walking hero still, marks the world for a full redraw
 * and returns the answer.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Hộp thoại: show/confirm giữ luồng trò chơi cho đến khi đóng; vòng vẽ của GameData vẽ hộp và đưa phím vào.
 */
final class DialogHelper {
	private static DialogHelper instance;
	private GameWorld world;
	private String[] lines;
	private boolean asking;
	private int first;
	/**
	 * Written by the key handler on the UI thread and read and cleared by the polling loop, one
	 * key per poll.
	 */
	int key;

	private DialogHelper(GameWorld world) {
		this.world = world;
	}

	static DialogHelper getInstance(GameWorld world) {
		// The one instance is rebuilt whenever a different world asks for it, so a box never draws
		// with a stale world.
		if (instance == null || instance.world != world) {
			instance = new DialogHelper(world);
		}
		return instance;
	}

	final void show(String text, byte[] attributes, int mode) {
		open(text, mode, false);
	}

	final boolean confirm(String text, int mode) {
		return open(text, mode, true);
	}

	/** mode 2 tự đóng sau khoảng 2 giây */
	private boolean open(String text, int mode, boolean ask) {
		GameData data = world.gameData;
		lines = data.wrapText(text, TextUtil.screenWidth - 30, false, 0, true);
		asking = ask;
		first = 0;
		key = 0;
		data.dialog = this;
		boolean answer = false;
		// The loop also ends when the game stops running; in that case confirm returns false.
		for (int ticks = 0; data.running; ticks++) {
			data.requestRepaint();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			int k = key;
			key = 0;
			// These are the same up/down codes the title menu steps with; they scroll the text by
			// one line and leave the box open.
			if (k == -1 || k == 50 || k == -2 || k == 56) {
				first = TextUtil.stepSelection(first, lines.length - 2, k, 2);
			} else if (k != 0) {
				// Only -6, -5 and 53 count as yes. A plain message closes on any key, while a
				// question ignores every key except yes and -7.
				answer = k == -6 || k == -5 || k == 53;
				if (!ask || answer || k == -7) {
					break;
				}
			} else if (mode == 2 && !ask && ticks > 40) {
				break;
			}
		}
		data.dialog = null;
		// Clearing the buffered keys keeps the key that closed the box from also acting in the
		// game.
		data.pendingKey = data.heldKey = 0;
		if (world.hero != null && world.hero.vars[10] == 1) {
			// the walk key was dropped with the box: the hero stands
			world.hero.setAnimation(world.hero.vars[9], world.hero.vars[11], 0);
		}
		world.dirtyFlags |= 3;
		return answer;
	}

	final void close() {
		instance = null;
	}

	final void paint(Graphics g) {
		GameData data = world.gameData;
		// Room for three text lines plus padding, and one more line when the OK/Back buttons are
		// drawn.
		int h = 3 * data.lineHeight + 16 + (asking ? data.lineHeight : 0);
		int y = TextUtil.screenHeight - h - 4;
		data.drawPanel(g, 4, y, TextUtil.screenWidth - 8, h, BaseMenu.PANEL, 16, 16, 0, 5, 3);
		drawTextBox(g, 14, y + 8, TextUtil.screenWidth - 28, 3 * data.lineHeight, lines, first, null, BaseMenu.TEXT, BaseMenu.OUTLINE, false);
		if (asking) {
			BaseMenu.drawButtons(g, "OK", "Trở lại", 14, y + h - 6, 0);
		}
	}

	final void drawTextBox(Graphics g, int x, int y, int w, int h, String[] text, int firstLine, Object unused, int colText, int colOutline, boolean background) {
		GameData data = world.gameData;
		g.setFont(data.font);
		g.setClip(x, y, w, h);
		// Draws from firstLine only while a whole line still fits in h, so h = 3 * lineHeight
		// shows exactly three lines.
		for (int i = firstLine; i < text.length && (i - firstLine + 1) * data.lineHeight <= h; i++) {
			TextUtil.drawOutlinedString(text[i], x, y + (i - firstLine) * data.lineHeight, g, colText, colOutline, 20);
		}
		// Resets the clip to the full screen so later drawing is not cut to the box.
		g.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
	}
}
