/*
 * Draws and drives the hero's skill-tree screen from rows of the game's text table and the hero's
 * spell levels. paint lays out 17 skill nodes at numbered layout points, joins each to its
 * parents, and shows levels, the skill-point total and a scrolling short description. Depending on
 * menuState it then overlays the quick-slot picker (1), the long description (2) or the action
 * menu (3). handleKey changes the fields paint reads: selection, state, ticker and text scroll,
 * hero levels, points and quick slots. Each handled key ends by setting redrawState to 2 and bit 0
 * of world.dirtyFlags, which paint clears once it has drawn.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class HeroPanel extends BaseMenu
{
    /**
     * Pixels the description ticker has moved left. paint advances it only in state 0, and any
     * tree navigation resets it to 0 so a new description starts at the right edge.
     */
    private short scrollOffset = 0;
    /**
     * Index of the first wrapped line shown in the long-description overlay (state 2). The info
     * action resets it to 0 when it opens that overlay.
     */
    private int textScroll;

    /**
     * The cursor starts on skill 12, whose layout point is index 18. That is the same point paint
     * uses as the tree's origin.
     */
    public HeroPanel(GameWorld world) {
        super(world);
        this.gameData = world.gameData;
        this.selectedItem = 12;
    }

    final void paint(final Graphics graphics) {
        this.drawBackground(graphics, BaseMenu.redrawState, 0);
        // Layout points 2 and 3 are the tree panel's corners. The panel width is derived from the
        // left edge alone (screenWidth - 2*left), which keeps it centred horizontally.
        final short[] topLeft = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.redrawState, 2);
        final short left = topLeft[0];
        final short top = topLeft[1];
        final short[] bottomRight = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.redrawState, 3);
        final short right = bottomRight[0];
        final short bottom = bottomRight[1];
        this.gameData.drawPanel(graphics, left, top, TextUtil.screenWidth - (left << 1), bottom - top, 16771517, 16, 16, 0, 5, 3);
        // Insets the clip inside the panel border so that lines and icons pushed outside by the
        // offset are cut off.
        graphics.setClip(left + 4, top + 4, right - left - 7, bottom - top - 8);
        String[] split = { "" };
        final short[] cursorPoint = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.redrawState, this.selectedItem + 6);
        int cursorX = cursorPoint[0] - 39;
        int cursorY = cursorPoint[1] - 58;
        final short[] originPoint = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.redrawState, 18);
        // Shifts the whole tree so that layout point 18 lands at screen centre minus (39,58). For
        // example, with point 18 at (150,200) on a 240x320 screen, offsetX = 150-120+39 = 69 and
        // offsetY = 200-160+58 = 98, so a node at (150,200) is drawn at (81,102).
        final short offsetX = (short)(originPoint[0] - TextUtil.screenWidth / 2 + 39);
        final short offsetY = (short)(originPoint[1] - TextUtil.screenHeight / 2 + 58);
        // connection lines between the skills of the tree
        for (int i = 0; i < 17; ++i) {
            final short[] node = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.redrawState, i + 6);
            final short nodeX = node[0];
            final short nodeY = node[1];
            // Column 5 holds "first/second" parent indices. An empty cell marks a root with no
            // lines. The second parent is drawn only when it is non-zero, so skill 0 can serve
            // only as a first parent. split is reused as lookup's output array, so each lookup
            // overwrites split[0] of whatever array split currently refers to.
            TextUtil.lookup(this.gameData.textTable, i, 5, 0, split, false);
            if (!split[0].equals("")) {
                graphics.setColor(0);
                split = TextUtil.split(split[0], '/');
                final short[] parent = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.redrawState, Integer.parseInt(split[0]) + 6);
                graphics.drawLine(nodeX - offsetX, nodeY - offsetY, parent[0] - offsetX, parent[1] - offsetY);
                if (Integer.parseInt(split[1]) != 0) {
                    final short[] secondParent = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.redrawState, Integer.parseInt(split[1]) + 6);
                    graphics.drawLine(nodeX - offsetX, nodeY - offsetY, secondParent[0] - offsetX, secondParent[1] - offsetY);
                }
            }
        }
        // skill icons with their current level
        for (int j = 0; j < 17; ++j) {
            final short[] node = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.redrawState, j + 6);
            final short nodeX = node[0];
            final short nodeY = node[1];
            // The same inner rectangle as the clip set above, passed so drawSprite crops icons and
            // digits to the panel.
            final short[] clip = { (short)(left + 4), (short)(top + 4), (short)(right - 3), (short)(bottom - 4) };
            // Frame 17 of sheet row 8 is the empty slot background. Skill icon j is then drawn
            // over it; the quick-slot overlay uses the same pair.
            this.gameData.drawSprite(graphics, this.gameData.iconSheet, nodeX - offsetX, nodeY - offsetY, 8, 17, clip);
            this.gameData.drawSprite(graphics, this.gameData.iconSheet, nodeX - offsetX, nodeY - offsetY, 8, j, clip);
            // Column 1 of a spell row is its current level, the value the upgrade action
            // increments.
            final String level = new StringBuffer().append(this.world.hero.spells[j][1]).toString();
            this.world.gameData.drawNumber(graphics, nodeX - offsetX - 8, nodeY - offsetY - 8, level, false, clip, 6, 5);
        }
        // Anchor 20 is TOP|LEFT in MIDP Graphics. The digits follow the label's measured width and
        // sit 5 px lower than the label.
        TextUtil.drawOutlinedString("Điểm: ", TextUtil.screenWidth / 2 + 15, bottom - this.gameData.font.getHeight() - 2, graphics, 5912108, 13669736, 20);
        this.world.gameData.drawNumber(graphics, TextUtil.screenWidth / 2 + 15 + this.gameData.font.stringWidth("Điểm: "), bottom - this.gameData.font.getHeight() - 2 + 5, new StringBuffer().append(this.world.hero.skillPoints).toString(), false, null, 6, 5);
        final short[] descTopLeft = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.redrawState, 23);
        final short descLeft = descTopLeft[0];
        final short descTop = descTopLeft[1];
        final short[] descBottomRight = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.redrawState, 24);
        this.gameData.drawPanel(graphics, descLeft, descTop, descBottomRight[0] - descLeft, descBottomRight[1] - descTop, 16579056, 16, 16, 0, 5, 2);
        graphics.setClip(descLeft + 2, descTop, descBottomRight[0] - descLeft - 4, descBottomRight[1] - descTop);
        // The short description (column 11) is prefixed by the skill name (column 0) and a
        // full-width colon.
        final String label = this.getItemName(this.selectedItem) + "：";
        TextUtil.lookup(this.gameData.textTable, this.selectedItem, 11, 0, split, false);
        final String description = label + split[0];
        final short textWidth = (short)this.gameData.font.stringWidth(description);
        // The text starts at the box's right edge and moves left by scrollOffset. It wraps once
        // its right end passes the box's left edge, i.e. when scrollOffset > textWidth + box
        // width. For example, with text 180 px and box 100 px, the reset happens at 282, after 141
        // steps of 2.
        TextUtil.drawOutlinedString(description, descBottomRight[0] - this.scrollOffset, descTop + 2, graphics, 5912108, 13669736, 20);
        if (cursorX != -1 && cursorY != -1) {
            // Outside state 0 the bounce stays at 1, so the tree cursor holds still behind an
            // overlay. In state 0, counters[0]/2 % 3 + 1 cycles 1..3 px every 6 counter ticks.
            int bounce = 1;
            if (this.menuState == 0) {
                bounce = this.world.counters[0] / 2 % 3 + 1;
            }
            this.gameData.drawSprite(graphics, this.gameData.iconSheet, cursorX + bounce, cursorY + bounce, 5, 2, null);
        }
        // scrolling description ticker
        if (this.menuState == 0) {
            this.scrollOffset += 2;
            if (this.scrollOffset > textWidth + descBottomRight[0] - descLeft) {
                this.scrollOffset = 0;
            }
        }
        // The clip returns to the full screen so the overlays are not cut to the description box.
        graphics.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        if (this.menuState == 1) {
            // State 1 shows four quick slots 28 px apart. A slot holding -1 shows only its
            // background. Slot labels are messages 55 to 58, centred under each slot.
            this.gameData.drawPanel(graphics, TextUtil.screenWidth / 2 - 56 - 5, TextUtil.screenHeight / 2 - 36, 122, 72, 16771517, 16, 16, 0, 5, 3);
            for (int slot = 0; slot < 4; ++slot) {
                final short slotX = (short)(TextUtil.screenWidth / 2 - 56 + 14 + slot * 28);
                final short slotY = (short)(TextUtil.screenHeight / 2 - 36 + 8 + 10);
                this.gameData.drawSprite(graphics, this.gameData.iconSheet, slotX, slotY, 8, 17, null);
                if (this.world.hero.quickSlots[slot] != -1) {
                    this.world.gameData.drawSprite(graphics, this.world.gameData.iconSheet, slotX, slotY, 8, this.world.hero.quickSlots[slot], null);
                }
                TextUtil.drawOutlinedString(this.world.messages[slot + 55], slotX - this.gameData.font.stringWidth(this.world.messages[slot + 55]) / 2, slotY + 15, graphics, 5912108, 13669736, 20);
                if (slot == this.selectedSlot) {
                    final int bounce = this.world.counters[0] / 2 % 3 + 1;
                    this.gameData.drawSprite(graphics, this.gameData.iconSheet, slotX + bounce, slotY + bounce, 5, 2, null);
                }
            }
            this.drawFrame(graphics, TextUtil.screenWidth / 2 - 56, TextUtil.screenHeight / 2 + 36, 3);
        }
        if (this.menuState == 2) {
            // State 2 shows the long description (column 7) wrapped to 102 px. Arrows appear when
            // lines are hidden above (textScroll > 0) or below (textScroll + visible lines <
            // total).
            this.gameData.drawPanel(graphics, TextUtil.screenWidth / 2 - 56 - 5, TextUtil.screenHeight / 2 - 60, 122, 120, 16771517, 16, 16, 0, 5, 3);
            TextUtil.lookup(this.gameData.textTable, this.selectedItem, 7, 0, split, false);
            final String[] lines = this.gameData.wrapText(this.getItemName(this.selectedItem) + "：\n" + split[0], 102, false, 0, true);
            DialogHelper.getInstance(this.world).drawTextBox(graphics, TextUtil.screenWidth / 2 - 56 + 5, TextUtil.screenHeight / 2 - 60 + 4, 122, 116, lines, this.textScroll, null, 5912108, 13669736, false);
            final int visibleLines = 112 / this.gameData.lineHeight;
            if (this.textScroll > 0) {
                this.gameData.drawSprite(graphics, this.gameData.arrowSheet, TextUtil.screenWidth / 2 - 10, TextUtil.screenHeight / 2 + 60 - 15, 4, 2, null);
            }
            if (this.textScroll + visibleLines < lines.length) {
                this.gameData.drawSprite(graphics, this.gameData.arrowSheet, TextUtil.screenWidth / 2 + 2, TextUtil.screenHeight / 2 + 60 - 15, 4, 3, null);
            }
            this.drawFrame(graphics, TextUtil.screenWidth / 2 - 56, TextUtil.screenHeight / 2 + 60, 2);
        }
        if (this.menuState == 3) {
            // One 24 px row per action plus one spare row, so three actions give a 96 px panel.
            // Labels come from itemNames indexed by the action code, centred (anchor 17 =
            // TOP|HCENTER).
            final short menuHeight = (short)(24 * (this.menuItems.length + 1));
            this.gameData.drawPanel(graphics, TextUtil.screenWidth / 2 - 36 - 5, TextUtil.screenHeight / 2 - menuHeight / 2, 82, menuHeight, 16771517, 16, 16, 0, 5, 3);
            this.drawFrame(graphics, TextUtil.screenWidth / 2 - 36, TextUtil.screenHeight / 2 + menuHeight / 2, 3);
            for (int row = 0; row < this.menuItems.length; ++row) {
                TextUtil.drawOutlinedString(this.itemNames[this.menuItems[row]], TextUtil.screenWidth / 2, TextUtil.screenHeight / 2 - menuHeight / 2 + 5 + row * 24, graphics, 5912108, 13669736, 17);
                if (row == this.selectedRow) {
                    final int bounce = this.world.counters[0] / 2 % 3 + 1;
                    this.gameData.drawSprite(graphics, this.gameData.iconSheet, TextUtil.screenWidth / 2 + 6 + bounce, TextUtil.screenHeight / 2 - menuHeight / 2 + 5 + row * 24 + bounce + 10, 5, 2, null);
                }
            }
        }
        // The corner frame uses layout point 1, mirrored horizontally through screenWidth - x.
        final short[] framePoint = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.redrawState, 1);
        this.drawFrame(graphics, TextUtil.screenWidth - framePoint[0], framePoint[1], 3);
        // Clearing the dirty flags marks the frame as drawn. Every key handler sets bit 0 again to
        // ask for the next paint.
        this.world.dirtyFlags = 0;
    }

    /**
     * Keys 48 to 56 are the MIDP keypad codes for digits 0 to 8. The negative codes are device
     * soft and arrow keys grouped here with their keypad equivalents.
     */
    final void handleKey(final int key) {
        switch (key) {
            // -7 backs out one level. From the tree itself it leaves the screen: it resets cursor
            // and ticker, calls packedState(0, 14, true), empties and trims entityList and sets
            // inSubScreen.
            case -7: {
                switch (this.menuState) {
                    case 0: {
                        this.scrollOffset = 0;
                        this.selectedItem = 0;
                        this.world.packedState(0, 14, true);
                        this.world.entityList.removeAllElements();
                        this.world.entityList.trimToSize();
                        this.world.inSubScreen = true;
                        break;
                    }
                    case 1: {
                        this.selectedSlot = 0;
                        this.menuState = 0;
                        break;
                    }
                    case 2: {
                        this.menuState = 0;
                        break;
                    }
                    case 3: {
                        this.selectedRow = 0;
                        this.refreshMenu();
                        this.menuState = 0;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Confirm keys, -6, -5 and keypad 5 (53).
            case -6:
            case -5:
            case 53: {
                if (this.menuState == 0) {
                    // build the action menu for the selected skill
                    final short skill = this.selectedItem;
                    byte count = 0;
                    this.unlocked[1] = 1;
                    if (EntityManager.getSkillKind((byte)skill) != 1) {
                        this.unlocked[3] = 1;
                    }
                    this.unlocked[6] = 1;
                    for (int i = 0; i < this.unlocked.length; ++i) {
                        if (this.unlocked[i] == 1) {
                            ++count;
                        }
                    }
                    this.menuItems = new byte[count];
                    byte index = 0;
                    for (int i = 0; i < this.unlocked.length; ++i) {
                        if (this.unlocked[i] == 1) {
                            this.menuItems[index] = (byte)i;
                            ++index;
                        }
                    }
                    this.menuState = 3;
                }
                else if (this.menuState == 1) {
                    // Refreshes the skill leaving the slot (possibly -1), stores the selection,
                    // then refreshes it. Any other slot already holding the same skill is
                    // refreshed and emptied, so a skill occupies at most one slot.
                    this.world.entities.refreshSkill((int)this.world.hero.quickSlots[this.selectedSlot]);
                    this.world.hero.quickSlots[this.selectedSlot] = (byte)this.selectedItem;
                    this.world.entities.refreshSkill((int)this.world.hero.quickSlots[this.selectedSlot]);
                    for (int slot = 0; slot < 4; ++slot) {
                        if (slot != this.selectedSlot && this.selectedItem == this.world.hero.quickSlots[slot]) {
                            this.world.entities.refreshSkill((int)this.world.hero.quickSlots[slot]);
                            this.world.hero.quickSlots[slot] = -1;
                        }
                    }
                }
                else if (this.menuState == 3) {
                    switch (this.menuItems[this.selectedRow]) {
                        case 1: {
                            // Column 10 is "skill/level%skill/level": each part names a skill
                            // index and the minimum level it needs, and -1 skips that part. For
                            // example, "3/2%-1/0" passes only when spells[3][1] >= 2.
                            int requirementsMet = 1;
                            final String[] cell = { "" };
                            TextUtil.lookup(this.gameData.textTable, this.selectedItem, 10, 0, cell, false);
                            final byte maxLevel = (byte)TextUtil.lookup(this.world.gameData.textTable, this.selectedItem, 9, 0, null, false);
                            final String[] requirements = TextUtil.split(cell[0], '%');
                            final String[] firstRequirement = TextUtil.split(requirements[0], '/');
                            final String[] secondRequirement = TextUtil.split(requirements[1], '/');
                            if (Integer.parseInt(firstRequirement[0]) != -1 && this.world.hero.spells[Integer.parseInt(firstRequirement[0])][1] < Integer.parseInt(firstRequirement[1])) {
                                requirementsMet = 0;
                            }
                            if (Integer.parseInt(secondRequirement[0]) != -1 && this.world.hero.spells[Integer.parseInt(secondRequirement[0])][1] < Integer.parseInt(secondRequirement[1])) {
                                requirementsMet = 0;
                            }
                            if (requirementsMet != 0) {
                                // The upgrade also needs the level below the maximum in column 9
                                // and at least one skill point. Failures show message 94, message
                                // 93 with "1" appended, or the literal text for unmet
                                // requirements.
                                if (this.world.hero.spells[this.selectedItem][1] < maxLevel) {
                                    if (this.world.hero.skillPoints > 0) {
                                        // If the skill sits in a quick slot, refreshSkill runs on
                                        // that first matching slot both before and after the level
                                        // rises.
                                        for (int slot = 0; slot < 4; ++slot) {
                                            if (this.selectedItem == this.world.hero.quickSlots[slot]) {
                                                this.world.entities.refreshSkill((int)this.world.hero.quickSlots[slot]);
                                                break;
                                            }
                                        }
                                        this.world.hero.spells[this.selectedItem][1]++;
                                        for (int slot = 0; slot < 4; ++slot) {
                                            if (this.selectedItem == this.world.hero.quickSlots[slot]) {
                                                this.world.entities.refreshSkill((int)this.world.hero.quickSlots[slot]);
                                                break;
                                            }
                                        }
                                        this.world.hero.skillPoints--;
                                        // Columns 1 and 8 are copied into spell fields 3 and 5
                                        // after every successful upgrade.
                                        this.world.hero.spells[this.selectedItem][3] = (byte)TextUtil.lookup(this.world.gameData.textTable, this.selectedItem, 1, 0, null, false);
                                        this.world.hero.spells[this.selectedItem][5] = (byte)TextUtil.lookup(this.world.gameData.textTable, this.selectedItem, 8, 0, null, false);
                                    }
                                    else {
                                        DialogHelper.getInstance(this.world).show(new StringBuffer(String.valueOf(this.world.messages[93])).append("1").toString(), null, 2);
                                    }
                                }
                                else {
                                    DialogHelper.getInstance(this.world).show(this.world.messages[94], null, 2);
                                }
                            }
                            else {
                                DialogHelper.getInstance(this.world).show("Chưa đạt yêu cầu", null, 2);
                            }
                            // Whatever the outcome, the upgrade action returns to the tree.
                            this.menuState = 0;
                            this.refreshMenu();
                            break;
                        }
                        case 3: {
                            // Only a skill with level above 0 can be assigned. Otherwise message
                            // 96 is shown and the action menu stays open. selectedSlot keeps its
                            // last value and is reset to 0 only when backing out of state 1.
                            if (this.world.hero.spells[this.selectedItem][1] > 0) {
                                this.selectedRow = 0;
                                this.menuState = 1;
                            }
                            else {
                                DialogHelper.getInstance(this.world).show(this.world.messages[96], null, 2);
                            }
                            this.refreshMenu();
                            break;
                        }
                        case 6: {
                            // The info overlay always opens scrolled to the top.
                            this.textScroll = 0;
                            this.selectedRow = 0;
                            this.menuState = 2;
                            this.refreshMenu();
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Every confirm path ends here: repaint request, full redraw state and dirty bit
                // 0.
                this.gameData.requestRepaint();
                BaseMenu.redrawState = 2;
                this.world.dirtyFlags |= 0x1;
                return;
            }
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56: {
                if (this.menuState == 0) {
                    this.scrollOffset = 0;
                    final String[] cell = { "" };
                    TextUtil.lookup(this.gameData.textTable, this.selectedItem, 6, 0, cell, false);
                    if (!cell[0].equals("")) {
                        // neighbouring skills in the tree, one per direction
                        final String[] neighbours = TextUtil.split(cell[0], '/');
                        // Column 6 lists four neighbours. Index 0 is chosen for -2 or keypad 8, 1
                        // for -4 or keypad 6, 2 for -1 or keypad 2, and 3 for the rest (-3 or
                        // keypad 4). An empty cell leaves the cursor in place.
                        if (key != -2 && key != 56) {
                            if (key != -4 && key != 54) {
                                if (key != -1 && key != 50) {
                                    this.selectedItem = (short)Integer.parseInt(neighbours[3]);
                                }
                                else {
                                    this.selectedItem = (short)Integer.parseInt(neighbours[2]);
                                }
                            }
                            else {
                                this.selectedItem = (short)Integer.parseInt(neighbours[1]);
                            }
                        }
                        else {
                            this.selectedItem = (short)Integer.parseInt(neighbours[0]);
                        }
                    }
                }
                else if (this.menuState == 1) {
                    this.selectedSlot = (byte)TextUtil.stepSelection(this.selectedSlot, 4, key, 1);
                }
                else if (this.menuState == 2) {
                    final String[] cell = { "" };
                    TextUtil.lookup(this.gameData.textTable, this.selectedItem, 7, 0, cell, false);
                    // The text is rewrapped with the same arguments paint uses so the line count
                    // matches what is drawn.
                    final String[] lines = this.gameData.wrapText(this.getItemName(this.selectedItem) + "：\n" + cell[0], 102, false, 0, true);
                    final int visibleLines = 116 / this.gameData.lineHeight;
                    if (lines.length > visibleLines) {
                        // Scrolling applies only when lines exceed the visible rows. The range
                        // given is lines - visible + 1, e.g. 10 lines with 6 visible gives 5.
                        this.textScroll = TextUtil.stepSelection(this.textScroll, lines.length - visibleLines + 1, key, 2);
                    }
                }
                else if (this.menuState == 3) {
                    this.selectedRow = (byte)TextUtil.stepSelection(this.selectedRow, this.menuItems.length, key, 2);
                }
                this.gameData.requestRepaint();
                BaseMenu.redrawState = 2;
                this.world.dirtyFlags |= 0x1;
                return;
            }
            // Keypad 0 changes nothing and falls through to the common repaint below.
            case 48: {
                // only refreshes the view
                break;
            }
            default: {
                // Unhandled keys mark the screen dirty without calling requestRepaint.
                BaseMenu.redrawState = 2;
                this.world.dirtyFlags |= 0x1;
                return;
            }
        }
        this.gameData.requestRepaint();
        BaseMenu.redrawState = 2;
        this.world.dirtyFlags |= 0x1;
    }

    /**
     * Returns column 0 of the given row. The array starts as "", which is returned if lookup
     * leaves it unchanged.
     */
    private String getItemName(final int index) {
        final String[] array = { "" };
        TextUtil.lookup(this.gameData.textTable, index, 0, 0, array, false);
        return array[0];
    }
}
