/*
 * In-game menu that lists one row per sub-screen. OK opens the state paired with the selected row,
 * other keys move the selection, and -7 closes the menu.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/** The in-game menu (state 14): one row per screen; Back returns to play. */
public final class FriendScreen extends BaseMenu {

    /**
     * Parallel to ROWS: row i opens state STATES[i], for example row 1 "Chế tác" opens state 7,
     * the craft screen.
     */
    private static final byte[] STATES = { 6, 7, 9, 10, 11, 12, 13, 16 };
    private static final String[] ROWS = { "Danh hiệu", "Chế tác", "Kỹ năng", "Bản đồ", "Trang bị", "Túi đồ", "Hệ thống", "Trợ giúp" };

    public FriendScreen(GameWorld world) {
        super(world);
    }

    final void paint(Graphics g) {
        drawList(g, ROWS, null);
    }

    final void handleKey(int key) {
        if (key == -7) {
            close();
        } else if (isOk(key)) {
            int state = STATES[selected];
            if (state == 10) {
                if (world.currentScreen == 36) {
                    return; // no map of this stage
                }
                // Before the map opens, lastSlot is reset to -1.
                world.lastSlot = -1;
            }
            openState(state);
        } else {
            selected = (short) TextUtil.stepSelection(selected, ROWS.length, key, 6);
        }
    }
}
