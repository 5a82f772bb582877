/*
 * Base canvas for the game: run loops calling tick with the elapsed milliseconds and then
 * repaints, and paint only copies the off-screen buffer, so all drawing goes to bufferGraphics.
 * Key events are translated through keyMap and kept in fields for the game to read. Sprites are
 * lists of coloured rectangles looked up through frameParts, and the static helpers split, wrap
 * and format text, read tables and step menu cursors.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Màn hình chính: vòng lặp, phím, chữ, bảng và vẽ sprite.
 */
public class TextUtil extends Canvas implements Runnable {

	// the layouts are made for 240x320; SCREEN_WIDTH/SCREEN_HEIGHT are VolumeMenu's names for the same size
	static short screenWidth = 240;
	static short screenHeight = 320;
	static short SCREEN_WIDTH = screenWidth;
	static short SCREEN_HEIGHT = screenHeight;

	protected Font font = Font.getDefaultFont();
	protected int lineHeight = font.getHeight();

	// icon/HUD sheet and panel/arrow sheet, one array each under several names; the menu layout sheet
	protected short[] hudSprites, iconSheet, iconSprite, cursorIcon, markerImage;
	protected short[] uiSprite, arrowIcon, arrowImage, arrowSheet;
	protected short[] frameSprite;

	// per frame id: parts {x, y, w, h, colour} * n; frame codes; boxes
	protected int[][] frameParts = new int[1][];
	protected int[] frameCodes = new int[1];
	protected int[] boxes = new int[1];

	/**
	 * Pairs of {device code, logical code}: -21 becomes -6 and -22 becomes -7; logicalKey reads
	 * only the even indexes.
	 */
	protected int[] keyMap = { -21, -6, -22, -7 }; // other phones' soft keys
	protected int heldKey;
	protected int pendingKey;
	protected boolean fresh;
	protected boolean released;

	// SMS sent per purchase kind; the SMS screen has the display
	protected byte[] smsSent = new byte[12];
	protected boolean inMenu;

	protected boolean running = true;
	protected Image buffer;
	protected Graphics bufferGraphics;
	private short[] point = new short[2];

	protected TextUtil() {
		setFullScreenMode(true);
		buffer = Image.createImage(screenWidth, screenHeight);
		bufferGraphics = buffer.getGraphics();
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			tick((int) (now - last));
			last = now;
			// serviceRepaints waits for the pending paint, so the time measured below covers both
			// tick and paint.
			requestRepaint();
			serviceRepaints();
			try {
				// Aims at 60 ms per frame but sleeps at least 10 ms: a frame that took 45 ms
				// sleeps 15, one that took 55 ms sleeps 10.
				Thread.sleep(Math.max(10, 60 - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
			}
		}
	}

	/** one step of the game; GameData fills it */
	void tick(int deltaTime) {
	}

	protected void paint(Graphics g) {
		// Anchor 20 is TOP | LEFT.
		g.drawImage(buffer, 0, 0, 20);
	}

	final int logicalKey(int key) {
		for (int i = 0; i < keyMap.length; i += 2) {
			if (key == keyMap[i]) {
				return keyMap[i + 1];
			}
		}
		return key;
	}

	protected void keyPressed(int key) {
		// Both fields get the translated code; fresh marks a new press and released is cleared
		// until the key goes up.
		heldKey = pendingKey = logicalKey(key);
		fresh = true;
		released = false;
	}

	protected void keyReleased(int key) {
		released = true;
	}

	final void requestRepaint() {
		try {
			repaint();
		} catch (RuntimeException e) {
			// the host's paint queue can race with its own thread; the next frame paints again
		}
	}

	final void drawSprite(Graphics g, short[] anim, int x, int y, int frame, int part, short[] clip) {
		int[] parts;
		// anim maps a frame number to a frame id; an out-of-range frame or id, or an id with no
		// parts, draws nothing.
		if (anim == null || frame < 0 || frame >= anim.length || anim[frame] >= frameParts.length || (parts = frameParts[anim[frame]]) == null) {
			return;
		}
		if (clip != null) {
			g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		// Parts are five ints each {x, y, w, h, colour}; part below 0 draws them all, otherwise
		// the loop starts at part * 5 and stops after that one, e.g. part 2 uses parts[10..14].
		for (int i = part < 0 ? 0 : part * 5; i + 4 < parts.length && (part < 0 || i == part * 5); i += 5) {
			g.setColor(parts[i + 4]);
			g.fillRect(x + parts[i], y + parts[i + 1], parts[i + 2], parts[i + 3]);
		}
		// The clip is reset so later drawing is not cut to the sprite's box.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	final short[] getLayoutPoint(short[] out, short[] anim, int x, int y, int frame, int part) {
		if (out == null) {
			out = point;
		}
		// Callers must pass a frame and part that exist; the result is that part's corner moved by
		// x, y, written into out or the shared point array.
		int[] parts = frameParts[anim[frame]];
		out[0] = (short) (x + parts[part * 5]);
		out[1] = (short) (y + parts[part * 5 + 1]);
		return out;
	}

	final int getFrameCode(short frameId) {
		// Ids past the end give -1.
		return frameId < frameCodes.length ? frameCodes[frameId] : -1;
	}

	final int getFrameData(int index) {
		return index < boxes.length ? boxes[index] : 0;
	}

	final void drawPanel(Graphics g, int x, int y, int w, int h, int fill, int arcW, int arcH, int border, int inset, int thickness) {
		g.setColor(fill);
		g.fillRoundRect(x, y, w, h, arcW, arcH);
		g.setColor(border);
		for (int i = 0; i < thickness; i++) {
			// Each ring is one pixel further in, so thickness 3 draws three nested outlines.
			g.drawRoundRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i, arcW, arcH);
		}
	}

	final void drawNumber(Graphics g, int x, int y, String s, boolean b, short[] clip, int frame, int advance) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Digits draw parts 0-9; any other character draws part 10, each character advance
			// pixels right of the last.
			drawSprite(g, hudSprites, x + i * advance, y, frame, c >= '0' && c <= '9' ? c - '0' : 10, clip);
		}
	}

	static void drawOutlinedString(String s, int x, int y, Graphics g, int colText, int colOutline, int anchor) {
		// The outline is the text drawn four times at one-pixel offsets, then the text on top in
		// its own colour.
		g.setColor(colOutline);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(colText);
		g.drawString(s, x, y, anchor);
	}

	static void drawOutlinedString(String s, int x, int y, Graphics g, int colText, int colOutline) {
		drawOutlinedString(s, x, y, g, colText, colOutline, 20);
	}

	static String[] split(String s, char sep) {
		Vector parts = new Vector();
		int start = 0;
		// Empty pieces are kept: "a,,b" gives "a", "", "b"; a string without the separator gives
		// one piece.
		for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start)) {
			parts.addElement(s.substring(start, i));
			start = i + 1;
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** dòng thứ line của một đoạn văn */
	static String lookup(String text, int line) {
		return split(text, '\n')[line];
	}

	/** thay %0, %1... bằng args */
	static String format(String template, String[] args) {
		for (int i = 0; i < args.length; i++) {
			// Only the first "%i" for each argument is replaced: format("%0 x %1", {"A", "B"})
			// gives "A x B".
			int at = template.indexOf("%" + i);
			if (at >= 0) {
				template = template.substring(0, at) + args[i] + template.substring(at + 2);
			}
		}
		return template;
	}

	/** ô của bảng: số, và chữ vào out[0] khi out khác null */
	static int lookup(Vector table, int row, int col, int sub, String[] out, boolean flag) {
		if (out != null) {
			// Row r keeps its numbers in element 2 + 2r and its strings in element 3 + 2r, so row
			// 0 reads elements 2 and 3.
			out[0] = ((String[]) table.elementAt(3 + 2 * row))[col];
		}
		return ((int[]) table.elementAt(2 + 2 * row))[col];
	}

	final String[] wrapText(String s, int maxWidth, boolean a, int b, boolean c) {
		Vector lines = new Vector();
		int start = 0;
		int space = -1;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '\n') {
				lines.addElement(s.substring(start, i));
				start = i + 1;
				space = -1;
			} else if (font.substringWidth(s, start, i - start + 1) > maxWidth && i > start) {
				int end = space > start ? space : i;
				lines.addElement(s.substring(start, end));
				start = space > start ? space + 1 : i;
				space = -1;
			} else if (ch == ' ') {
				space = i;
			}
		}
		// The rest is always added, so an empty string gives one empty line.
		lines.addElement(s.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** mode 1: trái/phải, 2: lên/xuống; thêm 4: vòng lại */
	static int stepSelection(int cur, int count, int key, int mode) {
		int step = 0;
		if ((mode & 3) == 1) {
			// Left/right take the arrow codes -3/-4 or the keypad '4'/'6'; up/down take -1/-2 or
			// '2'/'8'; any other key gives step 0.
			step = key == -3 || key == 52 ? -1 : key == -4 || key == 54 ? 1 : 0;
		} else {
			step = key == -1 || key == 50 ? -1 : key == -2 || key == 56 ? 1 : 0;
		}
		if (count <= 0) {
			return 0;
		}
		cur += step;
		if ((mode & 4) != 0) {
			// With wrap, count 8 and cur 7 stepping down gives 0; without it the result is clamped
			// to 7.
			return (cur + count) % count;
		}
		return cur < 0 ? 0 : cur >= count ? count - 1 : cur;
	}

	static boolean intersects(short[] a, short[] b) {
		// Boxes are {left, top, right, bottom} with right and bottom exclusive, so boxes that only
		// touch do not intersect.
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}
}
