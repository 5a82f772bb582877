/*
 * Crafting screen that lists the hero's equipment records, worn pieces first and then bag pieces,
 * and shows the enchant and gem sockets of the selected one. OK builds a pop-up of the item stacks
 * that fit that piece and stores their indices in stacks, parallel to the labels. Picking a pop-up
 * row writes the choice into the record's byte 4 (enchant) or into a socket byte 5..7 (gem), uses
 * up one of that stack and shows a short notice. Worn and bag records are the same arrays the hero
 * holds, so each change lands on the hero's equipment at once.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Craft (state 7): choose a piece of equipment (worn or in the bag), then an enchant (stacks 24..32, weapons
 * only) or a gem (stacks 6..23, into the first free socket) that the hero has.
 */
public final class CraftScreen extends BaseMenu {

    /**
     * Holds references rather than copies, so writing rec[4] or rec[5..7] changes the hero's own
     * record; it is built once in the constructor and is not refreshed while the screen is open.
     */
    private Vector pieces = new Vector(); // equipment records: worn rows (id + 1) first, then bag records
    /**
     * Parallel to the inherited labels: pop-up row r shows labels[r] and applies stack stacks[r].
     */
    private byte[] stacks = new byte[0];  // stack of each pop-up row

    public CraftScreen(GameWorld world) {
        super(world);
        PlayerHud hero = world.hero;
        for (int s = 0; s < 6; ++s) {
            if (hero.equipment[s][0] != 0) {
                pieces.addElement(hero.equipment[s]);
            }
        }
        for (int i = 0; i < hero.bag.size(); ++i) {
            pieces.addElement(hero.bag.elementAt(i));
        }
    }

    /** item row of a record */
    private int idOf(byte[] rec) {
        // Worn rows are found by identity against the six equipment arrays; their byte 0 holds id
        // + 1, so worn byte 5 gives row 4, while a bag record's byte 0 is the row itself.
        for (int s = 0; s < 6; ++s) {
            if (rec == world.hero.equipment[s]) {
                return rec[0] - 1;
            }
        }
        return rec[0];
    }

    /** first free socket of rec (5..7), or -1 */
    private int freeSocket(byte[] rec) {
        int n = getSocketCount(idOf(rec));
        // The socket count comes from the item row but is capped at 3 because only bytes 5, 6 and
        // 7 exist; with a count of 2 and bytes {5: 3, 6: 0}, the result is 6.
        for (int k = 0; k < n && k < 3; ++k) {
            if (rec[5 + k] == 0) {
                return 5 + k;
            }
        }
        return -1;
    }

    final void paint(Graphics g) {
        String[] rows = new String[pieces.size()];
        for (int i = 0; i < rows.length; ++i) {
            rows[i] = itemText(idOf((byte[]) pieces.elementAt(i)), false, false);
        }
        String info = null;
        if (selected < rows.length) {
            byte[] rec = (byte[]) pieces.elementAt(selected);
            // An enchant byte e maps back to stack e + 23, so enchant 1 shows stack 24; a gem byte
            // g maps to stack g + 5, so gem 1 shows stack 6.
            info = "Phù phép: " + (rec[4] > 0 ? itemText(rec[4] + 23, true, false) : "Không");
            for (int k = 0; k < getSocketCount(idOf(rec)) && k < 3; ++k) {
                info += "\nKhảm " + (k + 1) + ": " + (rec[5 + k] > 0 ? itemText(rec[5 + k] + 5, true, false) : "Không");
            }
        }
        drawList(g, rows, info);
    }

    final void handleKey(int key) {
        if (menuState == 1) {
            int row = popupKey(key);
            if (row >= 0) {
                byte[] rec = (byte[]) pieces.elementAt(selected);
                int stack = stacks[row];
                // Enchant stacks 24..32 store stack - 23, for example 26 stores 3. Gem stacks
                // 6..23 store stack - 5 in the first free socket, for example 6 stores 1. The
                // pop-up only offers gems while a free socket exists.
                if (stack >= 24) {
                    rec[4] = (byte) (stack - 23);
                } else {
                    rec[freeSocket(rec)] = (byte) (stack - 5);
                }
                // Takes one item from the chosen stack after the record has changed, then shows a
                // notice that closes by itself.
                changeItemCount(stack, world.hero.itemStacks[stack][3], -1, 0);
                DialogHelper.getInstance(world).show("Thành công", null, 2);
            }
        } else if (key == -7) {
            openState(14);
        } else if (isOk(key) && selected < pieces.size()) {
            byte[] rec = (byte[]) pieces.elementAt(selected);
            // Byte 3 below 3 marks a weapon, the only kind that may take an enchant.
            boolean weapon = rec[3] < 3;
            boolean socket = freeSocket(rec) >= 0;
            // 27 slots hold every candidate stack from 6 to 32 before the pop-up arrays are sized
            // to the real count.
            byte[] found = new byte[27];
            int n = 0;
            for (int s = 6; s < 33; ++s) {
                // A stack is offered only if the hero has some: enchant stacks need a weapon, and
                // gem stacks need a free socket on this piece.
                if (world.hero.itemStacks[s][2] > 0 && (s >= 24 ? weapon : socket)) {
                    found[n++] = (byte) s;
                }
            }
            // With nothing that fits, a notice shows and the pop-up stays closed.
            if (n == 0) {
                DialogHelper.getInstance(world).show("Không có vật phẩm phù hợp", null, 2);
                return;
            }
            stacks = new byte[n];
            labels = new String[n];
            for (int i = 0; i < n; ++i) {
                stacks[i] = found[i];
                labels[i] = itemText(stacks[i], true, false) + " x" + world.hero.itemStacks[stacks[i]][2];
            }
            menuState = 1;
        } else {
            // Any other key moves the selection over the pieces, using step 6.
            selected = (short) TextUtil.stepSelection(selected, pieces.size(), key, 6);
        }
    }
}
