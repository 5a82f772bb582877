/*
 * Scrollable map screen. The constructor centers the view on the current screen's node. paint
 * draws node boxes with labels, connector strips, a marker at the current node and at each active
 * quest's node, then arrows for the directions still open to scrolling. handleKey moves the shared
 * oX/oY offset 15 pixels per step, within the same bounds paint uses for its arrows, or closes on
 * soft keys when opened from a slot.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class MapScreen extends BaseMenu {
	
	/**
	 * Node centers in map pixels, indexed by screen number. questCenter values also index it, and
	 * row i's label is entry i of configData[7].
	 */
	private short[][] spawnPoints = {
		{ 150, 50 }, { 150, 130 }, { 150, 250 }, { 250, 250 }, { 350, 250 }, { 450, 250 }, { 340, 80 }, { 320, 100 }, { 340, 180 }, { 260, 260 }, { 180, 260 }, { 260, 100 }, { 180, 100 }, { 180, 20 }, { 260, 340 }, { 260, 420 }, { 100, 420 }, { 420, 100 }, { 500, 100 }, { 580, 100 }, { 100, 500 }, { 260, 580 }, { 260, 660 }, { 340, 660 }, { 420, 660 }, { 180, 580 }, { 180, 660 }, { 180, 500 }, { 100, 260 }, { 20, 260 }, { 70, 370 }, { 420, 260 }, { 500, 260 }, { 580, 260 }, { 70, 970 }, { 150, 950 }
	};
	
	/**
	 * Connector strips, with four x,y points per row. paint joins points 1-3 and 2-4 in the panel
	 * color, and points 1-2 and 3-4 in black, so row 225,415,135,415,... becomes a 90 by 10 strip
	 * with black long sides.
	 */
	private short[][] linkLines = {
		{ 315, 145, 295, 125, 305, 145, 295, 135 }, 
		{ 385, 225, 375, 215, 395, 225, 375, 205 }, 
		{ 305, 215, 295, 225, 305, 205, 285, 225 }, 
		{ 375, 145, 385, 135, 365, 145, 385, 125 }, 
		{ 175, 55, 175, 65, 185, 55, 185, 65 }, 
		{ 335, 115, 335, 145, 345, 115, 345, 145 }, 
		{ 225, 95, 215, 95, 225, 105, 215, 105 }, 
		{ 465, 95, 455, 95, 465, 105, 455, 105 }, 
		{ 545, 95, 535, 95, 545, 105, 535, 105 }, 
		{ 545, 255, 535, 255, 545, 265, 535, 265 }, 
		{ 465, 255, 455, 255, 465, 265, 455, 265 }, 
		{ 225, 255, 215, 255, 225, 265, 215, 265 }, 
		{ 145, 255, 135, 255, 145, 265, 135, 265 }, 
		{ 65, 255, 55, 255, 65, 265, 55, 265 }, 
		{ 225, 415, 135, 415, 225, 425, 135, 425 }, 
		{ 225, 575, 215, 575, 225, 585, 215, 585 }, 
		{ 305, 655, 295, 655, 305, 665, 295, 665 }, 
		{ 385, 655, 375, 655, 385, 665, 375, 665 }, 
		{ 175, 535, 175, 545, 185, 535, 185, 545 }, 
		{ 175, 615, 175, 625, 185, 615, 185, 625 }, 
		{ 255, 615, 255, 625, 265, 615, 265, 625 }, 
		{ 95, 455, 95, 465, 105, 455, 105, 465 }, 
		{ 255, 375, 255, 385, 265, 375, 265, 385 }, 
		{ 255, 295, 255, 305, 265, 295, 265, 305 }, 
		{ 255, 455, 255, 545, 265, 455, 265, 545 }
	};
	
	/**
	 * Node index for each quest, read alongside world.questState; -1 means no marker. For example,
	 * quest 0 marks node 8.
	 */
	private short[] questCenter = {
		8, -1, -1, 13, 29, -1, 15, 24, 25, 26, 25, 27, 19, 33, -1, 14, -1, -1, 20, 15, -1, -1
	};
	private short oX;
	private short oY;

	public MapScreen(GameWorld game) {
		super(game);
		
		this.gameData = game.gameData;
		// Centers the current node: a width of 240 and node x 260 give oX = 120 - 260 = -140,
		// which draws the node at x 120.
		this.oX = (short) (TextUtil.screenWidth / 2 - this.spawnPoints[this.world.currentScreen][0]);
		this.oY = (short) (TextUtil.screenHeight / 2 - this.spawnPoints[this.world.currentScreen][1]);
		slot = this.world.lastSlot;
	}

	final void paint(Graphics g) {
		drawBackground(g, redrawState, 0);

		// Layout points 2 and 3 are the window's top-left and bottom-right corners; the panel
		// width mirrors the left margin on the right.
		short[] vcoord = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, redrawState, 2);
		short xv1 = vcoord[0];
		short yv1 = vcoord[1];
		vcoord = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, redrawState, 3);
		this.gameData.drawPanel(g, xv1, yv1, TextUtil.screenWidth - (xv1 << 1), vcoord[1] - yv1, 16771517, 16, 16, 0, 5, 3);
		
		vcoord = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, redrawState, 2);
		xv1 = vcoord[0];
		yv1 = vcoord[1];
		vcoord = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, redrawState, 3);
		short xv2 = vcoord[0];
		short yv2 = vcoord[1];
		// The clip is inset 4 pixels at the top and left; clipArea repeats it as left, top, right,
		// bottom for the drawSprite calls.
		g.setClip(xv1 + 4, yv1 + 4, xv2 - xv1 - 7, yv2 - yv1 - 8);
		short[] clipArea = {(short) (xv1 + 4), (short) (yv1 + 4), (short) (xv2 - xv1 - 7 + (xv1 + 4)), (short) (yv2 - yv1 - 8 + (yv1 + 4))};

		for (int i = 0; i < this.spawnPoints.length; ++i) {
			// Listed nodes get no box or label; the others get a 70 by 70 box with their name
			// centered in it.
			if (i != 0 
					&& i != 1 
					&& i != 2 
					&& i != 3 
					&& i != 4 
					&& i != 5 
					&& i != 7 
					&& i != 30 
					&& i != 34 
					&& i != 35
					&& i != 36) {
				int px = this.spawnPoints[i][0] + this.oX;
				int py = this.spawnPoints[i][1] + this.oY;

				g.setColor(0);
				g.drawRect(px - 35, py - 35, 70, 70);
				String label = TextUtil.lookup(this.gameData.configData[7], i);
				TextUtil.drawOutlinedString(label, this.spawnPoints[i][0] + this.oX - this.gameData.font.stringWidth(label) / 2, this.spawnPoints[i][1] + this.oY - this.gameData.font.getHeight() / 2, g, 0, 16771517);
			}
		}
		// Drawn after the boxes, so a fill-colored side lying on a box border covers it, e.g. row
		// 4's y 65 side over the top edge of node 12's box.
		for (int i = 0; i < this.linkLines.length; ++i) {
			g.setColor(16771517);
			g.drawLine(this.linkLines[i][0] + this.oX, this.linkLines[i][1] + this.oY, this.linkLines[i][4] + this.oX, this.linkLines[i][5] + this.oY);
			g.drawLine(this.linkLines[i][2] + this.oX, this.linkLines[i][3] + this.oY, this.linkLines[i][6] + this.oX, this.linkLines[i][7] + this.oY);
			g.setColor(0);
			g.drawLine(this.linkLines[i][0] + this.oX, this.linkLines[i][1] + this.oY, this.linkLines[i][2] + this.oX, this.linkLines[i][3] + this.oY);
			g.drawLine(this.linkLines[i][4] + this.oX, this.linkLines[i][5] + this.oY, this.linkLines[i][6] + this.oX, this.linkLines[i][7] + this.oY);
		}
		this.drawMarker(g, this.spawnPoints[this.world.currentScreen][0] + this.oX, this.spawnPoints[this.world.currentScreen][1] + this.oY, clipArea);
		// drawMarker skips screen 7; its marker sits above node 6 instead.
		if (this.world.currentScreen == 7) {
			this.gameData.drawSprite(g, this.gameData.markerImage, this.spawnPoints[6][0] + this.oX + 1, this.spawnPoints[6][1] + this.oY - 20, 15, 0, clipArea);
		}
		for (int i = 0; i < this.world.questState.length; ++i) {
			if ((this.world.questState[i][0] == 1 || this.world.questState[i][0] == 2) && this.questCenter[i] != -1) {
				int px = this.spawnPoints[this.questCenter[i]][0] + this.oX;
				int py = this.spawnPoints[this.questCenter[i]][1] + this.oY;
				this.gameData.drawSprite(g, this.gameData.markerImage, px, py + 19, 15, 1, clipArea);
			}
		}
		// The arrow offset cycles from 1 to 3: counters[0] = 7 gives 7 / 2 = 3, then 3 % 3 = 0, so
		// flash is 1.
		int flash = this.world.counters[0] / 2 % 3 + 1;
		// Arrows follow handleKey's bounds: down while map y 640 is below center, up while map y
		// 50 is above it, and right and left likewise for x 550 and 50.
		if (this.oY + 640 > TextUtil.screenHeight / 2) {
			this.gameData.drawSprite(g, this.gameData.arrowImage, TextUtil.screenWidth / 2 - 4, yv2 + flash, 4, 3, null);
		}
		if (this.oY + 50 < TextUtil.screenHeight / 2) {
			this.gameData.drawSprite(g, this.gameData.arrowImage, TextUtil.screenWidth / 2 - 4, yv1 - 7 - flash, 4, 2, null);
		}
		if (this.oX + 550 > TextUtil.screenWidth / 2) {
			this.gameData.drawSprite(g, this.gameData.arrowImage, xv2 + flash, (yv2 + yv1) / 2, 4, 1, null);
		}
		if (this.oX + 50 < TextUtil.screenWidth / 2) {
			this.gameData.drawSprite(g, this.gameData.arrowImage, xv1 - flash, (yv2 + yv1) / 2, 4, 0, null);
		}
		if (slot != -1) {
			vcoord = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, redrawState, 1);
			drawFrame(g, TextUtil.screenWidth - vcoord[0], vcoord[1], 3);
		} else {
			vcoord = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, redrawState, 1);
			drawFrame(g, TextUtil.screenWidth - vcoord[0], vcoord[1], 2);
		}
		this.world.dirtyFlags = 0;
	}

	private void drawMarker(Graphics g, int x, int y, short[] clip) {
		// Same exclusion list as paint, so the marker lands only on nodes that get a box.
		if (this.world.currentScreen != 0 
				&& this.world.currentScreen != 1 
				&& this.world.currentScreen != 2 
				&& this.world.currentScreen != 3 
				&& this.world.currentScreen != 4 
				&& this.world.currentScreen != 5 
				&& this.world.currentScreen != 7 
				&& this.world.currentScreen != 30 
				&& this.world.currentScreen != 34 
				&& this.world.currentScreen != 35 
				&& this.world.currentScreen != 36) {
			this.gameData.drawSprite(g, this.gameData.markerImage, x + 1, y - 20, 15, 0, clip);
		}
	}

	@Override
	final void handleKey(int key) {
		// Keys -1 to -4 and keypad 2, 8, 4, 6 step 15 pixels. Down lowers oY while oY + 640
		// exceeds half the height, e.g. while oY > -480 on a 320-pixel-high screen.
		switch (key) {
			case -2:
			case 56: {
				if (this.oY + 640 > TextUtil.screenHeight / 2) {
					this.oY -= 15;
				}
				break;
			}
			case -1:
			case 50: {
				if (this.oY + 50 < TextUtil.screenHeight / 2) {
					this.oY += 15;
				}
				break;
			}
			case -4:
			case 54: {
				if (this.oX + 550 > TextUtil.screenWidth / 2) {
					this.oX -= 15;
				}
				break;
			}
			case -3:
			case 52: {
				if (this.oX + 50 < TextUtil.screenWidth / 2) {
					this.oX += 15;
				}
				break;
			}
			// From a slot, this soft key clears lastSlot and closes, returning before the redraw
			// flags are set. Otherwise it writes packed state, empties entityList and sets
			// inSubScreen.
			case -7: {
				if (slot != -1) {
					this.world.lastSlot = -1;
					close();
					return;
				}
				this.world.packedState(0, 14, true);
				this.world.entityList.removeAllElements();
				this.world.entityList.trimToSize();
				this.world.inSubScreen = true;
				this.gameData.requestRepaint();
				break;
			}
			case -6:
			case 53:
			case -5: {
				if (slot != -1) {
					this.world.lastSlot = -1;
					close();
					return;
				}
				this.gameData.requestRepaint();
				break;
			}
		}
		// Any key that does not close the screen forces redrawState 4 and sets dirty bit 1, which
		// paint clears.
		redrawState = 4;
		this.world.dirtyFlags |= 1;
	}
	
}
