/*
 * Shows the help text in configData[5] as wrapped lines in a panel and scrolls it a page at a
 * time. The constructor wraps the text once and sizes a page from layout points 2 and 3. paint
 * draws the current page, with an arrow at the top when text lies above and one at the bottom when
 * more follows. handleKey either goes back to state 14 or steps the page.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/** Help (state 16): the text of configData[5], paged with up/down. */
public final class TutorialScreen extends BaseMenu {

    private String[] lines;
    private int first;   // first line shown
    private int visible; // lines per page

    public TutorialScreen(GameWorld world) {
        super(world);
        short[] topLeft = point(2);
        short[] bottomRight = point(3);
        lines = gameData.wrapText(gameData.configData[5], TextUtil.screenWidth - 2 * topLeft[0] - 16, false, 0, true);
        // Lines per page is the panel's height less 16 px of padding, in whole lines. For example,
        // 200 px at lineHeight 12 gives (200 - 16) / 12 = 15.
        visible = (bottomRight[1] - topLeft[1] - 16) / gameData.lineHeight;
    }

    final void paint(Graphics g) {
        drawBackground(g, redrawState, 0);
        short[] topLeft = point(2);
        short[] bottomRight = point(3);
        gameData.drawPanel(g, topLeft[0], topLeft[1], TextUtil.screenWidth - 2 * topLeft[0], bottomRight[1] - topLeft[1], PANEL, 16, 16, 0, 5, 3);
        for (int i = 0; i < visible && first + i < lines.length; ++i) {
            TextUtil.drawOutlinedString(lines[first + i], topLeft[0] + 8, topLeft[1] + 8 + i * gameData.lineHeight, g, TEXT, OUTLINE, Graphics.TOP | Graphics.LEFT);
        }
        if (first > 0) {
            gameData.drawSprite(g, gameData.uiSprite, TextUtil.screenWidth / 2 - 4, topLeft[1], 4, 2, null);
        }
        if (first + visible < lines.length) {
            gameData.drawSprite(g, gameData.uiSprite, TextUtil.screenWidth / 2 - 4, bottomRight[1] - 8, 4, 3, null);
        }
        short[] keys = point(1);
        drawFrame(g, TextUtil.screenWidth - keys[0], keys[1], 2);
        world.dirtyFlags = 0;
    }

    final void handleKey(int key) {
        if (key == -7) {
            openState(14);
        } else if (visible > 0) {
            // The page count is rounded up, so 31 lines at 15 a page make 3 pages. Stepping the
            // page index and multiplying back keeps first at 0, 15 or 30. The visible > 0 guard
            // keeps this division off zero.
            int pages = (lines.length + visible - 1) / visible;
            first = TextUtil.stepSelection(first / visible, pages, key, 2) * visible;
        }
    }
}
