/*
 * Lists eight kinds, marking with "* " each whose switch byte kindLevels[k][1] is 1, and shows the
 * selected kind's bonus, its next step while its level is below 5, and its reward. OK refuses a
 * kind still at level 0, otherwise flips the switch; for kind 7 the bonus of its level is also
 * applied with +1 when switched on or -1 when off.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/** Titles (state 6): the 8 achievement kinds; OK switches the bonus of a kind on or off. */
public final class KillQuestScreen extends BaseMenu {

    public KillQuestScreen(GameWorld world) {
        super(world);
    }

    final void paint(Graphics g) {
        String[] rows = new String[8];
        for (int k = 0; k < 8; ++k) {
            rows[k] = (world.kindLevels[k][1] == 1 ? "* " : "") + world.getSkillName(k);
        }
        int k = selected;
        String info = "Hiệu quả: " + world.getSkillBonus(k);
        if (world.kindLevels[k][0] < 5) {
            info += "\nKế tiếp: " + world.getSkillDesc(k) + " (" + world.getSkillBonusDesc(k) + ")";
        }
        drawList(g, rows, info + "\n" + world.getSkillReward(k));
    }

    final void handleKey(int key) {
        if (key == -7) {
            openState(14);
        } else if (isOk(key)) {
            byte[] kind = world.kindLevels[selected];
            if (kind[0] == 0) {
                DialogHelper.getInstance(world).show("Chưa thể sử dụng", null, 2);
                return;
            }
            // 1 - x flips 0 to 1 and 1 to 0.
            kind[1] = (byte) (1 - kind[1]);
            if (selected == 7) {
                world.applySkillBonus(kind[0], kind[1] == 1 ? 1 : -1);
            }
        } else {
            // Up/down with wrap-around over the eight rows.
            selected = (short) TextUtil.stepSelection(selected, 8, key, 6);
        }
    }
}
