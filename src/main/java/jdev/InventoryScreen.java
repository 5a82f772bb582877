/*
 * Shows the hero's six equipment slots with a stats summary and lets OK either take off the piece
 * in the selected slot or pick a bag record for it from a pop-up. paint builds one row per slot
 * from the stored item id, and handleKey routes keys by menuState: while it is 1 the pop-up owns
 * the keys and the chosen record is equipped; otherwise soft key -7 opens state 14, OK acts on the
 * slot and any other key moves the cursor.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Equipment (state 11): the 6 slots and the hero's stats; OK takes a piece off or puts one from the bag on. */
public final class InventoryScreen extends BaseMenu {

    private static final String[] SLOTS = { "Vũ khí", "Áo giáp", "Mũ", "Giày", "Nhẫn", "Dây chuyền" };
    private Vector choices = new Vector(); // bag records offered in the pop-up

    public InventoryScreen(GameWorld world) {
        super(world);
    }

    final void paint(Graphics g) {
        PlayerHud hero = world.hero;
        String[] rows = new String[6];
        for (int s = 0; s < 6; ++s) {
            // Slots store item id plus one, so an empty slot (0) gives -1 and shows "Không".
            int id = hero.equipment[s][0] - 1;
            rows[s] = SLOTS[s] + ": " + (id < 0 ? "Không" : itemText(id, false, false));
        }
        short[] st = hero.stats;
        drawList(g, rows, "Cấp " + hero.vars[5] + "   HP " + st[3] + "/" + st[5]
                + "\nCông " + st[10] + "-" + st[11] + "   Thủ " + st[9]
                + "\nNhanh " + st[8] + "   Vàng " + hero.gold + "\nKinh nghiệm " + hero.expBar[0] + "/" + hero.expBar[1]);
    }

    final void handleKey(int key) {
        if (menuState == 1) {
            int row = popupKey(key);
            if (row >= 0) {
                equip((byte[]) choices.elementAt(row));
            }
        } else if (key == -7) {
            openState(14);
        } else if (isOk(key)) {
            if (world.hero.equipment[selected][0] != 0) {
                unequip(selected);
                return;
            }
            // The offer list is rebuilt on each OK, keeping only bag records whose kind byte
            // rec[3] is below 8 and whose slotOf matches the selected slot.
            choices.removeAllElements();
            for (int i = 0; i < world.hero.bag.size(); ++i) {
                byte[] rec = (byte[]) world.hero.bag.elementAt(i);
                if (rec[3] < 8 && slotOf(rec[3]) == selected) {
                    choices.addElement(rec);
                }
            }
            if (choices.size() == 0) {
                DialogHelper.getInstance(world).show("Không có trang bị phù hợp", null, 2);
                return;
            }
            // labels is built in the same order as choices, so the row popupKey returns indexes
            // choices directly.
            labels = new String[choices.size()];
            for (int i = 0; i < labels.length; ++i) {
                labels[i] = itemText(((byte[]) choices.elementAt(i))[0], false, false);
            }
            menuState = 1;
        } else {
            // Mode 6 is up/down with wrap-around: from row 0, up gives (-1 + 6) % 6 = 5.
            selected = (short) TextUtil.stepSelection(selected, 6, key, 6);
        }
    }
}
