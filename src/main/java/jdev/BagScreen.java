/*
 * Shows the hero's bag records and non-empty stacks as one list, with stacks (category 8 and up)
 * showing their count and the selected entry's description. OK on equipment equips it. OK on one
 * of the first six stacks opens a pop-up to use it or put it on a quick key, and the right soft
 * key opens the hub.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/** Bag (state 12): equipment records and stacks; use a potion or food, put it on * or #, equip a piece. */
public final class BagScreen extends BaseMenu {

    public BagScreen(GameWorld world) {
        super(world);
        loadItems(2);
    }

    final void paint(Graphics g) {
        String[] rows = new String[items.length];
        for (int i = 0; i < rows.length; ++i) {
            boolean stack = items[i][3] >= 8;
            rows[i] = itemText(items[i][0], stack, false) + (stack ? " x" + items[i][2] : "");
        }
        String info = null;
        if (selected < items.length) {
            info = itemText(items[selected][0], items[selected][3] >= 8, true);
        }
        drawList(g, rows, info);
    }

    final void handleKey(int key) {
        if (menuState == 1) {
            int row = popupKey(key);
            int stack = items[selected][0];
            // Row 0 uses one item of the stack; row 1 puts stacks 0..2 on quick slot 4 and the
            // rest on slot 5.
            if (row == 0) {
                world.hero.healFromItem(stack);
                changeItemCount(stack, items[selected][3], -1, 0);
            } else if (row == 1) {
                world.hero.quickSlots[stack < 3 ? 4 : 5] = (byte) stack;
            }
            if (row >= 0) {
                reload();
            }
        } else if (key == -7) {
            openState(14);
        } else if (isOk(key) && selected < items.length) {
            byte[] rec = items[selected];
            if (rec[3] < 8) {
                equip(rec);
                reload();
            } else if (rec[0] < 6) {
                labels = new String[] { "Dùng", rec[0] < 3 ? "Phím *" : "Phím #" };
                menuState = 1;
            }
        } else {
            // With 5 items, selected 4, using the last potion leaves 4 and reload moves the cursor
            // to 3.
            selected = (short) TextUtil.stepSelection(selected, items.length, key, 6);
        }
    }

    private void reload() {
        loadItems(2);
        if (selected >= items.length) {
            selected = (short) (items.length > 0 ? items.length - 1 : 0);
        }
    }
}
