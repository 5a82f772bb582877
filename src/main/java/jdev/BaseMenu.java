package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen (game states 6..14 and 16): shared cursor and state fields, drawing helpers
 * and the item helpers of the shop, bag, equipment and craft screens.
 */
public abstract class BaseMenu {

    static final int TEXT = 0x5A362C;
    static final int OUTLINE = 0xD09568;
    static final int PANEL = 0xFFE9BD;
    // layout frame of each screen by activeScreen (titles, craft, shop, skills, map, equipment, bag, system, hub, -, help)
    private static final byte[] LAYOUTS = { 6, 6, 10, 2, 4, 6, 6, 6, 6, 6, 6 };

    static byte redrawState;
    static byte page;
    static byte activeScreen = -1;
    static short selected;
    static byte[][] items;
    static int quantityMode;
    static byte quantity;
    static byte slot;

    GameWorld world;
    GameData gameData;
    byte[] layout = new byte[3];
    short itemCount;
    int menuState;
    short selectedItem;
    byte selectedSlot;
    byte selectedRow;
    byte[] unlocked = new byte[7];
    byte[] menuItems = new byte[0];
    String[] itemNames = { "", "Học/Nâng cấp", "", "Phím tắt", "", "", "Chi tiết" };
    String[] labels = new String[0]; // rows of the pop-up list of the new screens

    BaseMenu(GameWorld world) {
        this.world = world;
        this.gameData = world.gameData;
        // The layout follows activeScreen as set before construction; an out-of-range value keeps
        // the previous frame.
        if (activeScreen >= 0 && activeScreen < LAYOUTS.length) {
            redrawState = LAYOUTS[activeScreen];
        }
        selected = 0;
        quantityMode = 0;
        quantity = 0;
        items = null;
    }

    abstract void paint(Graphics g);

    abstract void handleKey(int key);

    /** one frame: hand the pending key to the screen and keep it repainting */
    final void update(int dt) {
        int k = gameData.pendingKey;
        if (k != 0) {
            // pendingKey and heldKey are both cleared, so heroInput does not also act on a menu
            // key.
            gameData.pendingKey = gameData.heldKey = 0; // the key is the menu's, not the hero's
            handleKey(k);
        }
        world.dirtyFlags |= 1;
    }

    // ---- drawing

    final void drawBackground(Graphics g, int layoutFrame, int mode) {
        g.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        g.setColor(0x2B1B12);
        g.fillRect(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        if (layoutFrame >= 0) {
            gameData.drawSprite(g, gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, layoutFrame, -1, null);
        }
    }

    /** soft keys under a panel: mode 3 OK and Back, 2 Back only */
    final void drawFrame(Graphics g, int x, int y, int mode) {
        drawButtons(g, (mode & 1) != 0 ? "OK" : null, (mode & 2) != 0 ? "Trở lại" : null, x, y, 0);
    }

    static void drawButtons(Graphics g, String left, String right, int x, int y, int style) {
        g.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        if (left != null) {
            TextUtil.drawOutlinedString(left, x, y - 2, g, TEXT, OUTLINE, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            TextUtil.drawOutlinedString(right, TextUtil.screenWidth - x, y - 2, g, TEXT, OUTLINE, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /** distance (y if vertical, else x) from point ptA of layout frame frameA to point ptB of frameB */
    final int measure(int frameA, int ptA, int frameB, int ptB, boolean vertical) {
        short[] p = gameData.getLayoutPoint(null, gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, frameA, ptA);
        int a = vertical ? p[1] : p[0];
        p = gameData.getLayoutPoint(null, gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, frameB, ptB);
        return (vertical ? p[1] : p[0]) - a;
    }

    /** a point of the current layout frame, in a new array */
    final short[] point(int part) {
        return gameData.getLayoutPoint(new short[2], gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, redrawState, part);
    }

    /** full-screen list in the layout panel (points 2, 3), an optional text box under it, soft keys (point 1), the open pop-up */
    final void drawList(Graphics g, String[] rows, String info) {
        drawBackground(g, redrawState, 0);
        short[] topLeft = point(2);
        short[] bottomRight = point(3);
        int left = topLeft[0];
        int top = topLeft[1];
        int width = TextUtil.screenWidth - (left << 1);
        // The info box holds 4 wrapped lines plus 10 px of padding.
        int infoHeight = info == null ? 0 : 4 * gameData.lineHeight + 10;
        int bottom = bottomRight[1] - infoHeight;
        gameData.drawPanel(g, left, top, width, bottom - top, PANEL, 16, 16, 0, 5, 3);
        // Rows are 26 px below an 8 px margin, e.g. a 200 px panel shows 7 rows.
        int visible = (bottom - top - 8) / 26;
        // The list scrolls so that the selected row is the last visible one once it passes the
        // window.
        int first = selected - visible + 1;
        if (first < 0) {
            first = 0;
        }
        int y = top + 8;
        for (int i = first; i < rows.length && i < first + visible; ++i, y += 26) {
            gameData.drawSprite(g, gameData.frameSprite, TextUtil.screenWidth / 2, y, 9, -1, null);
            TextUtil.drawOutlinedString(rows[i], TextUtil.screenWidth / 2, y + 3, g, TEXT, OUTLINE, Graphics.TOP | Graphics.HCENTER);
            if (i == selected) {
                // The cursor bobs 1..3 px, changing every 2 ticks; it holds at 1 while the pop-up
                // is open.
                int bounce = menuState == 0 ? world.counters[0] / 2 % 3 + 1 : 1;
                gameData.drawSprite(g, gameData.hudSprites, left + 8 + bounce, y + 12 + bounce, 5, 2, null);
            }
        }
        if (first > 0) {
            gameData.drawSprite(g, gameData.uiSprite, TextUtil.screenWidth / 2 - 4, top, 4, 2, null);
        }
        if (first + visible < rows.length) {
            gameData.drawSprite(g, gameData.uiSprite, TextUtil.screenWidth / 2 - 4, bottom - 8, 4, 3, null);
        }
        if (info != null) {
            gameData.drawPanel(g, left, bottom, width, infoHeight, 16579056, 16, 16, 0, 5, 2);
            String[] lines = gameData.wrapText(info, width - 12, false, 0, true);
            for (int i = 0; i < lines.length && i < 4; ++i) {
                TextUtil.drawOutlinedString(lines[i], left + 6, bottom + 5 + i * gameData.lineHeight, g, TEXT, OUTLINE, Graphics.TOP | Graphics.LEFT);
            }
        }
        short[] keys = point(1);
        drawFrame(g, TextUtil.screenWidth - keys[0], keys[1], 3);
        if (menuState == 1) {
            drawPopup(g);
        }
        // A full repaint clears every dirty flag.
        world.dirtyFlags = 0;
    }

    /** pop-up list of labels over the screen, cursor selectedRow */
    final void drawPopup(Graphics g) {
        // At most 8 rows show; the panel is one row taller to leave room for the soft keys.
        int n = labels.length < 8 ? labels.length : 8;
        int first = selectedRow - n + 1;
        if (first < 0) {
            first = 0;
        }
        int height = 24 * (n + 1);
        int x = 20;
        int y = (TextUtil.screenHeight - height) / 2;
        gameData.drawPanel(g, x, y, TextUtil.screenWidth - 2 * x, height, PANEL, 16, 16, 0, 5, 3);
        for (int i = 0; i < n; ++i) {
            TextUtil.drawOutlinedString(labels[first + i], TextUtil.screenWidth / 2, y + 5 + i * 24, g, TEXT, OUTLINE, Graphics.TOP | Graphics.HCENTER);
            if (first + i == selectedRow) {
                int bounce = world.counters[0] / 2 % 3 + 1;
                gameData.drawSprite(g, gameData.hudSprites, x + 8 + bounce, y + 15 + i * 24 + bounce, 5, 2, null);
            }
        }
        drawFrame(g, x + 5, y + height, 3);
    }

    /** keys of the pop-up (menuState 1): the chosen row on OK, -1 otherwise (Back closes it) */
    final int popupKey(int key) {
        int row = -1;
        if (isOk(key)) {
            row = selectedRow;
        } else if (key != -7) {
            selectedRow = (byte) TextUtil.stepSelection(selectedRow, labels.length, key, 2);
            return -1;
        }
        menuState = 0;
        selectedRow = 0;
        return row;
    }

    static boolean isOk(int key) {
        // -6 is the left soft key, -5 is fire and 53 is the 5 key.
        return key == -6 || key == -5 || key == 53;
    }

    /** opens game state 'state' (the hub is 14) with the screen handshake */
    final void openState(int state) {
        world.packedState(0, state, true);
        world.entityList.removeAllElements();
        world.entityList.trimToSize();
        world.inSubScreen = true;
        gameData.requestRepaint();
    }

    /** leaves the screen and goes back to play */
    final void close() {
        world.packedState(0, 4, true);
        world.entityList.removeAllElements();
        activeScreen = -1;
        world.dirtyFlags |= 3;
    }

    /** clears the action flags of HeroPanel's pop-up */
    final void refreshMenu() {
        for (int i = 0; i < unlocked.length; ++i) {
            unlocked[i] = 0;
        }
    }

    static int moveGridSelection(int sel, int rows, int cols, int maxIndex, int key) {
        int next = sel;
        switch (key) {
            case -3: case 52: next = sel - 1; break;
            case -4: case 54: next = sel + 1; break;
            case -1: case 50: next = sel - cols; break;
            case -2: case 56: next = sel + cols; break;
            default: break;
        }
        if (next < 0) {
            return sel;
        }
        // Moving past the last item goes to maxIndex unless the cursor is on the last row; e.g. 4
        // columns, 3 rows, max 9: moving down from 7 lands on 9.
        if (next > maxIndex) {
            return sel / cols < rows - 1 ? maxIndex : sel;
        }
        return next;
    }

    // ---- items
    // an item record is byte[8]: {0 item row (equipment) or stack index, 1 variant (equipment) or stack index,
    // 2 count, 3 category (stack: itemStacks[i][3]), 4 enchant, 5..7 sockets}; hero.equipment rows hold row + 1 in [0]

    final String cell(Vector table, int row, int col) {
        String[] out = { "" };
        TextUtil.lookup(table, row, col, 0, out, false);
        return out[0];
    }

    /** name (col 0) or description of equipment row 'id' (stack false) or of stack 'id' (stack true) */
    final String itemText(int id, boolean stack, boolean description) {
        // Stacks from potionSlotBase on read the skill table; other stacks read item rows offset
        // by shopSlotBase.
        if (stack && id >= world.hero.potionSlotBase) {
            return cell(gameData.skillTable, id - world.hero.potionSlotBase, description ? 5 : 0);
        }
        return cell(gameData.itemTable, stack ? id + world.hero.shopSlotBase : id, description ? 13 : 0);
    }

    /** 1 merchant goods, 2 the hero's things (bag records, then the non-empty stacks), 3 forgeable equipment */
    final void loadItems(int mode) {
        Vector list = new Vector();
        PlayerHud hero = world.hero;
        if (mode == 2) {
            for (int i = 0; i < hero.bag.size(); ++i) {
                list.addElement(hero.bag.elementAt(i));
            }
            for (int i = 0; i < hero.itemStacks.length; ++i) {
                if (hero.itemStacks[i][2] > 0) {
                    list.addElement(new byte[] { (byte) i, (byte) i, hero.itemStacks[i][2], hero.itemStacks[i][3], 0, 0, 0, 0 });
                }
            }
        } else {
            int rows = gameData.itemTable.size() / 2 - 1;
            for (int r = 0; r < rows; ++r) {
                boolean equipment = r < hero.shopSlotBase;
                // forged pieces have a price (forge fee price / 2, sale price / 4) but only the smith makes them
                boolean forged = equipment && TextUtil.lookup(gameData.itemTable, r, 10, 0, null, false) >= 0;
                // Mode 1 lists unforged rows with a price above 0, and mode 3 lists forged
                // equipment.
                if (mode == 1 ? !forged && TextUtil.lookup(gameData.itemTable, r, 2, 0, null, false) > 0 : forged) {
                    byte id = (byte) (equipment ? r : r - hero.shopSlotBase);
                    list.addElement(new byte[] { id, (byte) (equipment ? 0 : id), 1, (byte) TextUtil.lookup(gameData.itemTable, r, 1, 0, null, false), 0, 0, 0, 0 });
                }
            }
        }
        items = new byte[list.size()][];
        list.copyInto(items);
    }

    final short getPrice(byte[] item, int mode) {
        // Categories 13 and up are priced from column 1 of the skill table.
        if (item[3] >= 13) {
            return (short) TextUtil.lookup(gameData.skillTable, item[0] - world.hero.potionSlotBase, 1, 0, null, false);
        }
        return (short) TextUtil.lookup(gameData.itemTable, item[3] >= 8 ? item[0] + world.hero.shopSlotBase : item[0], 2, 0, null, false);
    }

    static byte getSocketCount(int itemId) {
        return (byte) TextUtil.lookup(CatMID.gameData.itemTable, itemId, 9, 0, null, false);
    }

    /** forge recipe of equipment itemId: {base item, count, 0, variant}, {material 1, count}, {material 2, count} */
    final byte[][] getSkillBonus(int itemId, int variant) {
        Vector t = gameData.itemTable;
        return new byte[][] {
            { (byte) TextUtil.lookup(t, itemId, 10, 0, null, false), 1, 0, (byte) variant },
            { (byte) TextUtil.lookup(t, itemId, 11, 0, null, false), (byte) TextUtil.lookup(t, itemId, 12, 0, null, false) },
            { (byte) TextUtil.lookup(t, itemId, 14, 0, null, false), (byte) TextUtil.lookup(t, itemId, 16, 0, null, false) } };
    }

    /** equipment (type < 8): removes -delta bag pieces of id/variant; stackables: changes stack id by delta */
    final void changeItemCount(int id, int type, int delta, int variant) {
        PlayerHud hero = world.hero;
        if (type < 8) {
            // The bag is walked from the end, so removals do not skip records, and the loop stops
            // once delta reaches 0.
            for (int i = hero.bag.size() - 1; i >= 0 && delta < 0; --i) {
                byte[] rec = (byte[]) hero.bag.elementAt(i);
                if (rec[0] == id && rec[1] == variant) {
                    hero.bag.removeElementAt(i);
                    world.entities.addItem(id, 1, -1, false);
                    ++delta;
                }
            }
            return;
        }
        // If addItem refuses an increase, the stack is left as it is; decreases always go ahead.
        if (!world.entities.addItem(id, type, delta, false) && delta > 0) {
            return;
        }
        int count = hero.itemStacks[id][2] + delta;
        // Stacks are capped at 99 to fit the byte count.
        if (count > 99) {
            count = 99;
        }
        if (count <= 0) {
            count = 0;
            // An emptied stack is taken off the * and # quick slots (-1 means none).
            if (hero.quickSlots[4] == id) {
                hero.quickSlots[4] = -1;
            }
            if (hero.quickSlots[5] == id) {
                hero.quickSlots[5] = -1;
            }
        }
        hero.itemStacks[id][2] = (byte) count;
    }

    /** adds (sign 1) or removes (-1) the attack, defence, hp and AGL of equipment itemId */
    final void applyEquipment(int itemId, int type, int sign) {
        short[] stats = world.hero.stats;
        Vector t = gameData.itemTable;
        int attack = TextUtil.lookup(t, itemId, 4, 0, null, false) * sign;
        stats[10] += attack;
        stats[11] += attack;
        stats[9] += TextUtil.lookup(t, itemId, 5, 0, null, false) * sign;
        stats[5] += TextUtil.lookup(t, itemId, 7, 0, null, false) * sign;
        stats[8] += TextUtil.lookup(t, itemId, 8, 0, null, false) * sign;
        // Losing an hp bonus lowers max hp, so hp is clamped to the new maximum.
        if (stats[3] > stats[5]) {
            stats[3] = stats[5];
        }
    }

    /** equipment slot (0..5) of a category 1..7 */
    static int slotOf(int category) {
        // Categories 1 and 2 share slot 0, and 3..7 take slots 1..5.
        return category < 3 ? 0 : category - 2;
    }

    /** puts bag record rec on the hero; the piece it replaces goes back to the bag */
    final void equip(byte[] rec) {
        PlayerHud hero = world.hero;
        int s = slotOf(rec[3]);
        // The record leaves the bag before the old piece is taken off; if that fails, it is put
        // back and nothing changes.
        hero.bag.removeElement(rec);
        world.entities.addItem(rec[0], 1, -1, false);
        if (hero.equipment[s][0] != 0 && !unequip(s)) {
            world.entities.addItem(rec[0], 1, 1, false);
            hero.bag.addElement(rec);
            return;
        }
        byte[] e = hero.equipment[s];
        System.arraycopy(rec, 0, e, 0, 8);
        // Slots hold row + 1, so 0 marks an empty slot (tested above).
        e[0] = (byte) (rec[0] + 1);
        e[2] = 1;
        hero.vars[s + 14] = e[0];
        applyEquipment(rec[0], rec[3], 1);
        if (rec[3] < 3) {
            // The weapon look is row / 4 + 9, e.g. row 8 gives 11; the armour look is (row - 20) /
            // 12 + 14, e.g. row 32 gives 15.
            gameData.loadSprite(9, rec[0] / 4 + 9);
        } else if (rec[3] == 3) {
            gameData.loadSprite(14, (rec[0] - 20) / 12 + 14);
        }
    }

    /** takes the piece of slot s off into the bag; false (and the bag-full message) if there is no room */
    final boolean unequip(int s) {
        PlayerHud hero = world.hero;
        byte[] e = hero.equipment[s];
        // The bag count is raised first; on refusal the bag-full message shows and the slot is
        // kept.
        if (!world.entities.addItem(e[0] - 1, 1, 1, false)) {
            DialogHelper.getInstance(world).show(world.messages[39], null, 2);
            return false;
        }
        applyEquipment(e[0] - 1, e[3], -1);
        byte[] rec = new byte[8];
        System.arraycopy(e, 0, rec, 0, 8);
        rec[0] = (byte) (e[0] - 1);
        hero.bag.addElement(rec);
        if (e[3] < 3) {
            gameData.loadSprite(9, 9);
        } else if (e[3] == 3) {
            gameData.loadSprite(14, 14);
        }
        // Zeroing the slot marks it empty for equip's test.
        for (int i = 0; i < 8; ++i) {
            e[i] = 0;
        }
        hero.vars[s + 14] = 0;
        return true;
    }
}
