/*
 * Runs the shop screen: a short text menu (page 0 with three entries, page 1 with two) leads to
 * grid lists for buying (page 2), selling (page 3) and a requirement-based exchange (page 4), each
 * filled by loadItems into the inherited items rows. handleKey changes the shared state
 * (BaseMenu.page, selected, quantityMode, quantity and the static scrollOffset) and charges or
 * credits hero gold. paint reads that same state every frame to draw the menu, the paged grid, the
 * scrolling description and, in quantity modes 1 and 2, an amount dialog for buying or selling.
 * After most input handleKey sets the world's dirty bit and redrawState, and paint clears
 * world.dirtyFlags once it has drawn. Bought goods go through addItem, which puts single records
 * into the bag and adds stackable ones to itemStacks, capped at 99.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * 商店
 */
public final class ShopScreen extends BaseMenu {

    // vertical scroll of the description text, advanced every frame
    private static short scrollOffset = 0;
    /**
     * Description text of the selected entry after wrapping; paint rebuilds it each frame on pages
     * 2 to 4, and its length sets when scrollOffset wraps back to 0.
     */
    private String[] wrappedLines = new String[]{""};
    /**
     * Largest amount the quantity dialog may step through: 99 minus the current stack when buying,
     * and the stack itself when selling.
     */
    private byte maxQuantity;

    /**
     * Takes the shared GameData from the world and opens on the page given by world.phase, so
     * phase 0 shows the three-entry menu and phase 1 the two-entry one.
     */
    public ShopScreen(GameWorld gameWorld) {
        super(gameWorld);
        this.gameData = gameWorld.gameData;
        // Grid geometry read by paint and by handleKey's arrow handling: layout[0] is the column
        // count (7), layout[1] the rows shown per page (2) and layout[2] the cell pitch in pixels
        // (20).
        this.layout[2] = 20;
        this.layout[1] = 2;
        this.layout[0] = 7;
        // Starting count only; confirming a menu entry replaces it with the loaded list length or
        // the hero's type count.
        this.itemCount = this.world.hero.itemTypeCount;
        BaseMenu.page = this.world.phase;
    }

    /**
     * Draws whichever page BaseMenu.page names, sets cursorX/cursorY while laying out the selected
     * row or cell, and draws the cursor once layout is done; it finishes by clearing
     * world.dirtyFlags.
     */
    final void paint(Graphics g) {
        int cursorX = -1, cursorY = -1;
        final byte cellSize = this.layout[2];
        final byte columns = this.layout[0];
        switch (BaseMenu.page) {
            // Pages 0 and 1 are plain text menus on a centred panel, one row every 27 pixels.
            case 0, 1 -> {
                var rows = 3;
                var messageOffset = 0;
                // Page 1 shows two rows, and its offset of 3 makes the labels come from
                // messages[6] and messages[7] instead of messages[3] to messages[5].
                if (BaseMenu.page == 1) {
                    rows = 2;
                    messageOffset = 3;
                }
                // The panel is about 106 pixels wide and centred; its height is the rows times 27
                // plus 12, and 20 more pixels are added when it is drawn to leave room for the
                // bottom frame.
                final var panelX = (short) ((TextUtil.screenWidth - 106) / 2);
                // Worked example: on a 320-pixel screen with 3 rows, (320 - 81 - 12) / 2 = 113,
                // and the panel height becomes 320 - 226 + 20 = 114.
                final var panelY = (short) ((TextUtil.screenHeight - rows * 27 - 12) / 2);
                this.gameData.drawPanel(g, panelX, panelY, TextUtil.screenWidth - (panelX << 1), TextUtil.screenHeight - (panelY << 1) + 20, 16771517, 16, 16, 0, 5, 3);
                for (int j = 0; j < rows; ++j) {
                    this.gameData.drawSprite(g, this.gameData.frameSprite, TextUtil.screenWidth / 2, panelY + 8 + j * 27, 7, -1, null);
                    TextUtil.drawOutlinedString(this.world.messages[j + 3 + messageOffset], TextUtil.screenWidth / 2 - this.gameData.font.stringWidth(this.world.messages[j + 3 + messageOffset]) / 2, panelY + 8 + j * 27 + 3, g, 5912108, 13669736, 20);
                    // Only the selected row records the cursor point, just to the right of the
                    // centre line.
                    if (j == selected) {
                        cursorX = TextUtil.screenWidth / 2 + 8;
                        cursorY = panelY + 8 + j * 27 + 10;
                    }
                }
                drawFrame(g, panelX + 5, TextUtil.screenHeight - panelY + 20, 3);
            }
            // Pages 2 to 4 share one layout: a paged icon grid, the item name and gold line under
            // it, and a description box below that.
            case 2, 3, 4 -> {
                drawBackground(g, BaseMenu.redrawState, 0);
                // Corners of the list and description panels come from points stored in the frame
                // sprite for the current redrawState; indices 2 and 3 give the list's top-left and
                // bottom-right.
                final short[] listTopLeft = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.redrawState, 2);
                final short listX = listTopLeft[0];
                final short listY = listTopLeft[1];
                final short[] listBottomRight = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.redrawState, 3);
                this.gameData.drawPanel(g, listX, listY, TextUtil.screenWidth - (listX << 1), listBottomRight[1] - listY, 16771517, 16, 16, 0, 5, 3);
                // Ceiling of itemCount / columns without floating point: with 15 items and 7
                // columns, 15 / 7 = 2 and (1 + 6) / 7 = 1, giving 3 rows.
                final int totalRows = this.itemCount / columns + (this.itemCount % columns + (columns - 1)) / columns;
                // Margins centre the columns and rows of 16-pixel icons inside the list panel; the
                // vertical one is moved up 10 pixels to leave room for the name line.
                final int marginX = (listBottomRight[0] - listX - cellSize * (columns - 1) - 16) / 2;
                final int marginY = (listBottomRight[1] - listY - cellSize * (this.layout[1] - 1) - 16) / 2 - 10;
                // At least one row is kept so the page size used below never becomes zero, even
                // when the list is empty; more rows than layout[1] are split into pages.
                int visibleRows = Math.max(totalRows, 1);
                if (totalRows > this.layout[1]) {
                    visibleRows = this.layout[1];
                }
                // Rounds selected down to the first index of its page: with a page of 2 × 7 = 14
                // cells, selected 15 gives firstIndex 14.
                final int firstIndex = selected / (visibleRows * columns) * (visibleRows * columns);
                int cellY = listY + marginY;
                int index = 0;
                for (int row = 0; row < visibleRows; ++row) {
                    for (int j = 0; j < columns; ++j) {
                        index = row * columns + j + firstIndex;
                        final int cellX = listX + j * cellSize + marginX;
                        // Stops the row when the list runs out; the check after the inner loop
                        // then stops the outer loop too, so a partial last row ends the grid.
                        if (index >= this.itemCount) {
                            break;
                        }
                        this.gameData.drawSprite(g, this.gameData.uiSprite, cellX + 8, cellY + 8, 4, 4, null);
                        // The cell frame is drawn for every index below itemCount, but an icon
                        // only where items has a row; items[index][3] picks the icon frame,
                        // counted from 1.
                        if (items != null && index < items.length) {
                            this.gameData.drawSprite(g, this.gameData.iconSprite, cellX + 1, cellY + 1, 9, items[index][3] - 1, null);
                            if (BaseMenu.page == 3) {
                                // On the sell page the stack count is drawn 5 pixels further left
                                // when it has two digits, so one-digit and two-digit counts end at
                                // the same edge.
                                if (items[index][2] > 9) {
                                    this.world.gameData.drawNumber(g, cellX + 6, cellY + 7, new StringBuffer().append(items[index][2]).toString(), false, null, 6, 5);
                                } else {
                                    this.world.gameData.drawNumber(g, cellX + 11, cellY + 7, new StringBuffer().append(items[index][2]).toString(), false, null, 6, 5);
                                }
                            }
                        }
                        if (index == selected) {
                            cursorX = cellX + 8;
                            cursorY = cellY + 8;
                        }
                    }
                    if (index >= this.itemCount) {
                        break;
                    }
                    cellY += cellSize;
                }
                // The up arrow shows when selected is past the first page.
                if (selected >= visibleRows * columns) {
                    this.gameData.drawSprite(g, this.gameData.uiSprite, listBottomRight[0] - 11, listY + 13, 4, 2, null);
                }
                // The down arrow shows while selected is before the start of the last page: with
                // 15 items and 14 per page the last page starts at 14, so any selection from 0 to
                // 13 shows it.
                if (selected < (this.itemCount - 1) / (visibleRows * columns) * (visibleRows * columns)) {
                    this.gameData.drawSprite(g, this.gameData.uiSprite, listBottomRight[0] - 11, listY + 34, 4, 3, null);
                }
                if (BaseMenu.page == 2 || BaseMenu.page == 3 || BaseMenu.page == 4) {
                    if (items != null && selected < items.length) {
                        final var str = this.getItemName(selected, 0);
                        int quality = 0;
                        // Types below 13 take a quality grade from column 15 of the item table;
                        // types below 8 are looked up by their id, and the others by items[...][0]
                        // plus shopSlotBase. Skill entries (type 13 and up) keep grade 0.
                        if (items[selected][3] < 13) {
                            quality = TextUtil.lookup(this.gameData.itemTable, items[selected][3] < 8 ? (int) items[selected][0] : (items[selected][0] + this.world.hero.shopSlotBase), 15, 0, null, false);
                        }
                        // Grade picks the colour of the name line; grades 0 and 1 share grey, and
                        // any grade outside 0 to 6 keeps whatever colour was set before.
                        switch (quality) {
                            case 0, 1 -> g.setColor(7829367);
                            case 2 -> g.setColor(444697);
                            case 3 -> g.setColor(1312457);
                            case 4 -> g.setColor(12648664);
                            case 5 -> g.setColor(16339479);
                            case 6 -> g.setColor(16711680);
                            default -> {
                            }
                        }
                        g.drawString(str, TextUtil.screenWidth / 2 - (listBottomRight[0] - listX) / 2 + 5, listBottomRight[1] - 25, 20);
                    }
                    // Gold icon and the hero's current gold, shown on all three list pages.
                    this.gameData.drawSprite(g, this.gameData.iconSprite, TextUtil.screenWidth / 2 + 22, listBottomRight[1] - 22, 9, 20, null);
                    this.world.gameData.drawNumber(g, TextUtil.screenWidth / 2 + 20 + 17, listBottomRight[1] - 22 + 2, new StringBuffer(String.valueOf(this.world.hero.gold)).toString(), false, null, 6, 6);
                }
                // Indices 4 and 5 of the frame sprite's layout points give the description box's
                // corners.
                final short[] descTopLeft = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.redrawState, 4);
                final short descX = descTopLeft[0];
                final short descY = descTopLeft[1];
                final short[] descBottomRight = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.redrawState, 5);
                this.gameData.drawPanel(g, descX, descY, TextUtil.screenWidth - (descX << 1), descBottomRight[1] - descY, 16771517, 16, 16, 0, 5, 3);
                if (BaseMenu.page == 2 || BaseMenu.page == 3) {
                    if (items != null && selected < items.length) {
                        g.setColor(0);
                        // The sell page shows a quarter of the list price, with integer division:
                        // a price of 30 is shown as 7.
                        int price = this.getPrice(items[selected], 0);
                        if (BaseMenu.page == 3) {
                            price /= 4;
                        }
                        String priceText;
                        // A unit price of exactly 1 gets a different suffix on the price line, and
                        // on the buy page that same value makes confirm do nothing.
                        if (price != 1) {
                            priceText = new StringBuffer("Giá: ").append(price).append("\n").toString();
                        } else {
                            priceText = new StringBuffer("Giá: ").append(price).append("元\n").toString();
                        }
                        var extraText = "";
                        // Types 1 and 2 add an enchant line: a positive items[...][4] is looked up
                        // in column 13 of the item table at that value plus shopSlotBase plus 23,
                        // and zero or less shows the fixed "none" text.
                        if (items[selected][3] == 1 || items[selected][3] == 2) {
                            final String[] enchant = {""};
                            if (items[selected][4] > 0) {
                                TextUtil.lookup(this.gameData.itemTable, items[selected][4] + this.world.hero.shopSlotBase + 24 - 1, 13, 0, enchant, false);
                            } else {
                                enchant[0] = "Không";
                            }
                            extraText = new StringBuffer(String.valueOf(extraText)).append("\n附魔：").append(enchant[0]).toString();
                        }
                        byte socketCount;
                        // Types below 8 with sockets add one line per socket, read from
                        // items[...][5] onward and looked up at value plus shopSlotBase plus 5.
                        if (items[selected][3] < 8 && (socketCount = getSocketCount(items[selected][0])) > 0) {
                            for (var k = 0; k < socketCount; ++k) {
                                final String[] socket = {""};
                                if (items[selected][k + 5] > 0) {
                                    TextUtil.lookup(this.gameData.itemTable, items[selected][k + 5] + this.world.hero.shopSlotBase + 6 - 1, 13, 0, socket, false);
                                } else {
                                    socket[0] = "Không";
                                }
                                extraText = new StringBuffer(String.valueOf(extraText)).append("\n孔").append(k + 1).append("：").append(socket[0]).toString();
                            }
                        }
                        // Price line, description and the extra lines are joined and wrapped to
                        // the box width minus 10 pixels of padding.
                        this.wrappedLines = this.gameData.wrapText(new StringBuffer(String.valueOf(priceText)).append(this.getItemDescription(selected)).append(extraText).toString(), descBottomRight[0] - descX - 10, false, 0, true);
                        g.setClip(TextUtil.screenWidth / 2 - (descBottomRight[0] - descX) / 2 + 5, descY + 5, descBottomRight[0] - descX - 10, descBottomRight[1] - descY - 10);
                        final int lineCount = descBottomRight[1] - descY - this.gameData.lineHeight / this.gameData.lineHeight;
                        // Text starts at the bottom of the box and moves up: for the first line,
                        // descBottomRight[1] - descY - lineHeight - 10 + descY + lineHeight + 5
                        // comes to descBottomRight[1] - 5, the bottom edge of the clip.
                        // scrollOffset then lifts every line.
                        int lineY = descY + this.gameData.lineHeight + 5;
                        for (var k = 0; k < lineCount; ++k) {
                            if (k >= this.wrappedLines.length) {
                                break;
                            }
                            TextUtil.drawOutlinedString(this.wrappedLines[k], TextUtil.screenWidth / 2 - (descBottomRight[0] - descX) / 2 + 5 + 1, descBottomRight[1] - descY - this.gameData.lineHeight - 10 + lineY - scrollOffset, g, 5912108, 13669736, 20);
                            lineY += this.gameData.lineHeight;
                        }
                    }
                    // scrollOffset moves 2 pixels each frame while no quantity dialog is open, and
                    // returns to 0 once all lines have scrolled past the box. Example: 3 lines of
                    // 12 pixels in a 60-pixel box reset after the offset passes 36 + 50 = 86,
                    // about 44 frames.
                    if (quantityMode == 0 && (scrollOffset += 2) > this.wrappedLines.length * this.gameData.lineHeight + descBottomRight[1] - descY - 10) {
                        scrollOffset = 0;
                    }
                    if (cursorX != -1 && cursorY != -1) {
                        // Cursor frame alternates between 11 and 12, changing every 4 ticks of
                        // counters[0].
                        final int blink = this.world.counters[0] / 4 % 2;
                        this.gameData.drawSprite(g, this.gameData.uiSprite, cursorX, cursorY, blink + 11, -1, null);
                    }
                }
                // Page 4 lists three requirements, each as "owned/needed", then the cost at half
                // the list price, then the same kind of scrolling description as the other pages.
                if (BaseMenu.page == 4) {
                    if (items != null && selected < items.length) {
                        g.setColor(0);
                        final int price = this.getPrice(items[selected], 0) / 2;
                        final var priceText = new StringBuffer("Giá: ").append(price).toString();
                        // Each requirement row holds an id in [0] and the amount needed in [1];
                        // row 0 is named and drawn with its icon from the item table, and rows 1
                        // and 2 from the skill table.
                        final byte[][] requirements = this.getSkillBonus(items[selected][0], items[selected][1]);
                        final var firstName = this.getItemName(requirements[0][0], 1);
                        int lineY = descY + this.gameData.lineHeight + 5;
                        // Clip rectangle passed to the sprite and number calls below, as left,
                        // top, right, bottom, matching the box's padded text area.
                        final short[] clip = {(short) (TextUtil.screenWidth / 2 - (descBottomRight[0] - descX) / 2 + 5), (short) (descY + 5), (short) (TextUtil.screenWidth / 2 + (descBottomRight[0] - descX) / 2 - 5), (short) (descBottomRight[1] - 5)};
                        g.setClip(TextUtil.screenWidth / 2 - (descBottomRight[0] - descX) / 2 + 5, descY + 5, descBottomRight[0] - descX - 10, descBottomRight[1] - descY - 10);
                        TextUtil.drawOutlinedString(firstName, TextUtil.screenWidth / 2 - (descBottomRight[0] - descX) / 2 + 5 + 1, descBottomRight[1] - descY - this.gameData.lineHeight - 10 + lineY - scrollOffset, g, 5912108, 13669736, 20);
                        this.gameData.drawSprite(g, this.gameData.uiSprite, descX + this.gameData.font.stringWidth(firstName) + 18, descBottomRight[1] - descY - this.gameData.lineHeight - 10 + lineY - scrollOffset + 8, 4, 4, clip);
                        int iconFrame = TextUtil.lookup(this.gameData.itemTable, requirements[0][0], 1, 0, null, false);
                        this.gameData.drawSprite(g, this.gameData.iconSprite, descX + this.gameData.font.stringWidth(firstName) + 18 - 7, descBottomRight[1] - descY - this.gameData.lineHeight - 10 + lineY - scrollOffset + 8 - 7, 9, iconFrame - 1, clip);
                        // Owned amount comes from getSkillLevel on the first requirement id; the
                        // second and third ids are shifted by potionSlotBase first, the same way
                        // the confirm check in handleKey does.
                        final var firstCount = new StringBuffer(String.valueOf(this.world.getSkillLevel(requirements[0][0], true, true))).append("/").append(requirements[0][1]).toString();
                        this.world.gameData.drawNumber(g, descX + this.gameData.font.stringWidth(firstName) + 18 - 7 + 20, descBottomRight[1] - descY - this.gameData.lineHeight - 10 + lineY - scrollOffset + 8 - 5, firstCount, false, clip, 6, 5);
                        lineY += this.gameData.lineHeight;
                        final var secondName = this.getItemName(requirements[1][0], 2);
                        g.setClip(TextUtil.screenWidth / 2 - (descBottomRight[0] - descX) / 2 + 5, descY + 5, descBottomRight[0] - descX - 10, descBottomRight[1] - descY - 10);
                        TextUtil.drawOutlinedString(secondName, TextUtil.screenWidth / 2 - (descBottomRight[0] - descX) / 2 + 5 + 1, descBottomRight[1] - descY - this.gameData.lineHeight - 10 + lineY - scrollOffset, g, 5912108, 13669736, 20);
                        this.gameData.drawSprite(g, this.gameData.uiSprite, descX + this.gameData.font.stringWidth(secondName) + 18, descBottomRight[1] - descY - this.gameData.lineHeight - 10 + lineY - scrollOffset + 8, 4, 4, clip);
                        iconFrame = TextUtil.lookup(this.gameData.skillTable, requirements[1][0], 2, 0, null, false);
                        this.gameData.drawSprite(g, this.gameData.iconSprite, descX + this.gameData.font.stringWidth(secondName) + 18 - 7, descBottomRight[1] - descY - this.gameData.lineHeight - 10 + lineY - scrollOffset + 8 - 7, 9, iconFrame - 1, clip);
                        final var secondCount = new StringBuffer(String.valueOf(this.world.getSkillLevel(requirements[1][0] + this.world.hero.potionSlotBase, false, true))).append("/").append(requirements[1][1]).toString();
                        this.world.gameData.drawNumber(g, descX + this.gameData.font.stringWidth(secondName) + 18 - 7 + 20, descBottomRight[1] - descY - this.gameData.lineHeight - 10 + lineY - scrollOffset + 8 - 5, secondCount, false, clip, 6, 5);
                        lineY += this.gameData.lineHeight;
                        final var thirdName = this.getItemName(requirements[2][0], 2);
                        g.setClip(TextUtil.screenWidth / 2 - (descBottomRight[0] - descX) / 2 + 5, descY + 5, descBottomRight[0] - descX - 10, descBottomRight[1] - descY - 10);
                        TextUtil.drawOutlinedString(thirdName, TextUtil.screenWidth / 2 - (descBottomRight[0] - descX) / 2 + 5 + 1, descBottomRight[1] - descY - this.gameData.lineHeight - 10 + lineY - scrollOffset, g, 5912108, 13669736, 20);
                        this.gameData.drawSprite(g, this.gameData.uiSprite, descX + this.gameData.font.stringWidth(thirdName) + 18, descBottomRight[1] - descY - this.gameData.lineHeight - 10 + lineY - scrollOffset + 8, 4, 4, clip);
                        iconFrame = TextUtil.lookup(this.gameData.skillTable, requirements[2][0], 2, 0, null, false);
                        this.gameData.drawSprite(g, this.gameData.iconSprite, descX + this.gameData.font.stringWidth(thirdName) + 18 - 7, descBottomRight[1] - descY - this.gameData.lineHeight - 10 + lineY - scrollOffset + 8 - 7, 9, iconFrame - 1, clip);
                        final var thirdCount = new StringBuffer(String.valueOf(this.world.getSkillLevel(requirements[2][0] + this.world.hero.potionSlotBase, false, true))).append("/").append(requirements[2][1]).toString();
                        this.world.gameData.drawNumber(g, descX + this.gameData.font.stringWidth(thirdName) + 18 - 7 + 20, descBottomRight[1] - descY - this.gameData.lineHeight - 10 + lineY - scrollOffset + 8 - 5, thirdCount, false, clip, 6, 5);
                        lineY += this.gameData.lineHeight;
                        g.setClip(TextUtil.screenWidth / 2 - (descBottomRight[0] - descX) / 2 + 5, descY + 5, descBottomRight[0] - descX - 10, descBottomRight[1] - descY - 10);
                        // Cost line uses half the list price, matching what purchase takes: a
                        // price of 100 costs 50.
                        TextUtil.drawOutlinedString(priceText, TextUtil.screenWidth / 2 - (descBottomRight[0] - descX) / 2 + 5 + 1, descBottomRight[1] - descY - this.gameData.lineHeight - 10 + lineY - scrollOffset, g, 5912108, 13669736, 20);
                        lineY += this.gameData.lineHeight;
                        var extraText = "";
                        if (items[selected][3] == 1 || items[selected][3] == 2) {
                            final String[] enchant = {""};
                            if (items[selected][4] > 0) {
                                TextUtil.lookup(this.gameData.itemTable, items[selected][4] + this.world.hero.shopSlotBase + 24 - 1, 13, 0, enchant, false);
                            } else {
                                enchant[0] = "Không";
                            }
                            extraText = new StringBuffer(String.valueOf(extraText)).append("\n附魔：").append(enchant[0]).toString();
                        }
                        byte socketCount;
                        if (items[selected][3] < 8 && (socketCount = getSocketCount(items[selected][0])) > 0) {
                            for (var l = 0; l < socketCount; ++l) {
                                final String[] socket = {""};
                                if (items[selected][l + 5] > 0) {
                                    TextUtil.lookup(this.gameData.itemTable, items[selected][l + 5] + this.world.hero.shopSlotBase + 6 - 1, 13, 0, socket, false);
                                } else {
                                    socket[0] = "Không";
                                }
                                extraText = new StringBuffer(String.valueOf(extraText)).append("\n孔").append(l + 1).append("：").append(socket[0]).toString();
                            }
                        }
                        // Unlike pages 2 and 3 the price is not part of the wrapped text, since it
                        // was drawn above as its own line.
                        this.wrappedLines = this.gameData.wrapText(new StringBuffer(String.valueOf(this.getItemDescription(selected))).append(extraText).toString(), descBottomRight[0] - descX - 10, false, 0, true);
                        final int lineCount = descBottomRight[1] - descY - this.gameData.lineHeight / this.gameData.lineHeight;
                        g.setClip(TextUtil.screenWidth / 2 - (descBottomRight[0] - descX) / 2 + 5, descY + 5, descBottomRight[0] - descX - 10, descBottomRight[1] - descY - 10);
                        for (var l = 0; l < lineCount; ++l) {
                            if (l >= this.wrappedLines.length) {
                                break;
                            }
                            TextUtil.drawOutlinedString(this.wrappedLines[l], TextUtil.screenWidth / 2 - (descBottomRight[0] - descX) / 2 + 5 + 1, descBottomRight[1] - descY - this.gameData.lineHeight - 10 + lineY - scrollOffset, g, 5912108, 13669736, 20);
                            lineY += this.gameData.lineHeight;
                        }
                    }
                    // The reset point adds 4 lines for the three requirement rows and the cost
                    // line that scroll with the wrapped text.
                    if (quantityMode == 0 && (scrollOffset += 2) > (this.wrappedLines.length + 4) * this.gameData.lineHeight + descBottomRight[1] - descY - 10) {
                        scrollOffset = 0;
                    }
                    if (cursorX != -1 && cursorY != -1) {
                        final int blink = this.world.counters[0] / 4 % 2;
                        this.gameData.drawSprite(g, this.gameData.uiSprite, cursorX, cursorY, blink + 11, -1, null);
                    }
                }
                // Buy amount dialog: quantity counts from 0, so the number shown and charged is
                // quantity + 1, and the total is the unit price times that.
                if (quantityMode == 1) {
                    this.gameData.drawPanel(g, TextUtil.screenWidth / 2 - 56 - 5, TextUtil.screenHeight / 2 - 60, 122, 120, 16771517, 16, 16, 0, 5, 3);
                    final var boxX = TextUtil.screenWidth / 2 - 56 + 25;
                    final var boxY = TextUtil.screenHeight / 2 - 60 + 28;
                    this.gameData.drawSprite(g, this.gameData.uiSprite, boxX, boxY, 4, 4, null);
                    this.gameData.drawSprite(g, this.gameData.iconSprite, boxX - 7, boxY - 7, 9, items[selected][3] - 1, null);
                    this.gameData.drawSprite(g, this.gameData.iconSprite, boxX + 15, boxY - 5, 6, 13, null);
                    // Both side arrows move 1 to 3 pixels outward with counters[0], moving every 2
                    // ticks.
                    final int arrowShift = this.world.counters[0] / 2 % 3 + 1;
                    this.gameData.drawSprite(g, this.gameData.uiSprite, boxX + 41 - arrowShift, boxY, 4, 0, null);
                    this.gameData.drawSprite(g, this.gameData.uiSprite, boxX + 51 + arrowShift, boxY, 4, 1, null);
                    // Two-digit amounts start 3 pixels further left so they stay centred between
                    // the arrows.
                    if (quantity + 1 > 9) {
                        this.world.gameData.drawNumber(g, boxX + 41, boxY - 5, new StringBuffer().append(quantity + 1).toString(), false, null, 6, 5);
                    } else {
                        this.world.gameData.drawNumber(g, boxX + 44, boxY - 5, new StringBuffer().append(quantity + 1).toString(), false, null, 6, 5);
                    }
                    TextUtil.drawOutlinedString("Giá: ", boxX - 7, boxY + 15, g, 5912108, 13669736, 20);
                    final short unitPrice = this.getPrice(items[selected], 0);
                    this.world.gameData.drawNumber(g, boxX + this.gameData.font.stringWidth("Giá: ") - 7, boxY + 20, new StringBuffer().append(unitPrice * (quantity + 1)).toString(), false, null, 6, 6);
                    TextUtil.drawOutlinedString("Vàng: ", boxX - 7, boxY + 40, g, 5912108, 13669736, 20);
                    this.world.gameData.drawNumber(g, boxX + this.gameData.font.stringWidth("Vàng: ") - 7, boxY + 45, new StringBuffer(String.valueOf(this.world.hero.gold)).toString(), false, null, 6, 6);
                    drawFrame(g, TextUtil.screenWidth / 2 - 56, TextUtil.screenHeight / 2 + 60, 3);
                }
                // Sell amount dialog: same layout as buying, but the total shown is a quarter of
                // the unit price times the amount.
                if (quantityMode == 2) {
                    this.gameData.drawPanel(g, TextUtil.screenWidth / 2 - 56 - 5, TextUtil.screenHeight / 2 - 60, 122, 120, 16771517, 16, 16, 0, 5, 3);
                    final var boxX = TextUtil.screenWidth / 2 - 56 + 25;
                    final var boxY = TextUtil.screenHeight / 2 - 60 + 28;
                    this.gameData.drawSprite(g, this.gameData.uiSprite, boxX, boxY, 4, 4, null);
                    this.gameData.drawSprite(g, this.gameData.iconSprite, boxX - 7, boxY - 7, 9, items[selected][3] - 1, null);
                    this.gameData.drawSprite(g, this.gameData.iconSprite, boxX + 15, boxY - 5, 6, 13, null);
                    final int arrowShift = this.world.counters[0] / 2 % 3 + 1;
                    this.gameData.drawSprite(g, this.gameData.uiSprite, boxX + 41 - arrowShift, boxY, 4, 0, null);
                    this.gameData.drawSprite(g, this.gameData.uiSprite, boxX + 51 + arrowShift, boxY, 4, 1, null);
                    if (quantity + 1 > 9) {
                        this.world.gameData.drawNumber(g, boxX + 41, boxY - 5, new StringBuffer().append(quantity + 1).toString(), false, null, 6, 5);
                    } else {
                        this.world.gameData.drawNumber(g, boxX + 44, boxY - 5, new StringBuffer().append(quantity + 1).toString(), false, null, 6, 5);
                    }
                    TextUtil.drawOutlinedString("Giá: ", boxX - 7, boxY + 15, g, 5912108, 13669736, 20);
                    final short unitPrice = this.getPrice(items[selected], 0);
                    // Quarters before multiplying, as the sale itself does: unit price 30 and
                    // amount 3 gives 7 × 3 = 21.
                    this.world.gameData.drawNumber(g, boxX + this.gameData.font.stringWidth("Giá: ") - 7, boxY + 20, new StringBuffer().append(unitPrice / 4 * (quantity + 1)).toString(), false, null, 6, 6);
                    TextUtil.drawOutlinedString("Vàng: ", boxX - 7, boxY + 40, g, 5912108, 13669736, 20);
                    this.world.gameData.drawNumber(g, boxX + this.gameData.font.stringWidth("Vàng: ") - 7, boxY + 45, new StringBuffer(String.valueOf(this.world.hero.gold)).toString(), false, null, 6, 6);
                    drawFrame(g, TextUtil.screenWidth / 2 - 56, TextUtil.screenHeight / 2 + 60, 3);
                }
            }
            default -> {
            }
        }
        // Text menu pages use a pointer sprite moving 1 to 3 pixels diagonally with counters[0].
        if (cursorX != -1 && cursorY != -1 && BaseMenu.page < 2) {
            final int bounce = this.world.counters[0] / 2 % 3 + 1;
            this.gameData.drawSprite(g, this.gameData.iconSprite, cursorX + bounce, cursorY + bounce, 5, 2, null);
        }
        // Index 1 of the frame sprite's layout points places the soft-key frame on the list pages,
        // with x measured from the right edge.
        if (BaseMenu.page >= 2) {
            final short[] softKeyPoint = this.gameData.getLayoutPoint(null, this.gameData.frameSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, BaseMenu.redrawState, 1);
            drawFrame(g, TextUtil.screenWidth - softKeyPoint[0], softKeyPoint[1], 3);
        }
        // Clears every dirty bit once the frame is drawn, including bit 0 that handleKey sets.
        this.world.dirtyFlags = 0;
    }

    /**
     * Handles one key press: -7 goes back, -6, -5 and 53 (the 5 key) confirm, and the other
     * negative codes with 50, 52, 54 and 56 (keys 2, 4, 6, 8) move the selection or the amount.
     * Most paths end by setting redrawState to 10 and world dirty bit 0; the paths that return
     * early set their own state instead.
     */
    final void handleKey(final int keyCode) {
        switch (keyCode) {
            case -7: {
                // An open quantity dialog is closed first, and the page stays as it was.
                if (quantityMode == 1) {
                    quantityMode = 0;
                    quantity = 0;
                    this.gameData.requestRepaint();
                    break;
                }
                if (quantityMode == 2) {
                    quantityMode = 0;
                    quantity = 0;
                    this.gameData.requestRepaint();
                    break;
                }
                // Back from either text menu closes the shop; back from a list returns to its
                // menu, with page 4 going to page 1 and pages 2 and 3 going to page 0.
                switch (BaseMenu.page) {
                    case 0, 1 -> {
                        this.close();
                        return;
                    }
                    // redrawState -1 and dirty bit 0 force the menu to be laid out again, and the
                    // early return keeps the common ending from setting redrawState to 10.
                    case 2, 3 -> {
                        scrollOffset = 0;
                        BaseMenu.page = 0;
                        selected = 0;
                        BaseMenu.redrawState = (byte) -1;
                        this.world.dirtyFlags |= 0x1;
                        this.gameData.requestRepaint();
                        return;
                    }
                    case 4 -> {
                        scrollOffset = 0;
                        BaseMenu.page = 1;
                        selected = 0;
                        BaseMenu.redrawState = (byte) -1;
                        this.world.dirtyFlags |= 0x1;
                        this.gameData.requestRepaint();
                        return;
                    }
                    default -> {
                    }
                }
                this.gameData.requestRepaint();
                break;
            }
            case -6:
            case -5:
            case 53: {
                switch (BaseMenu.page) {
                    // Page 0 entries open the buy list, the sell list, or close the shop.
                    case 0: {
                        switch (selected) {
                            case 0: {
                                BaseMenu.page = 2;
                                selected = 0;
                                // loadItems must run before itemCount is read, since the buy grid
                                // is sized by the length of the loaded items.
                                this.loadItems(1);
                                this.itemCount = (short) items.length;
                                break;
                            }
                            case 1: {
                                BaseMenu.page = 3;
                                selected = 0;
                                this.loadItems(2);
                                // The sell grid is sized by the hero's item type count, not by the
                                // loaded list length.
                                this.itemCount = this.world.hero.itemTypeCount;
                                break;
                            }
                            case 2: {
                                this.close();
                                return;
                            }
                        }
                        break;
                    }
                    case 1: {
                        switch (selected) {
                            case 0: {
                                BaseMenu.page = 4;
                                selected = 0;
                                this.loadItems(3);
                                this.itemCount = (short) items.length;
                                break;
                            }
                            case 1: {
                                this.close();
                                return;
                            }
                        }
                        break;
                    }
                    // Buying: mode 0 handles the selected entry, and mode 1 confirms the amount
                    // chosen in the dialog.
                    case 2: {
                        if (quantityMode == 0) {
                            final short price = this.getPrice(items[selected], 0);
                            // A unit price of 1 makes the entry unbuyable, and the press only
                            // repaints.
                            if (price == 1) {
                                break;
                            }
                            // Types above 7 stack, so they open the amount dialog. With 95 already
                            // owned, maxQuantity is 4; with 99 owned it is 0 and a message is
                            // shown instead.
                            if (items[selected][3] > 7) {
                                this.maxQuantity = (byte) (99 - this.getStock(items[selected][0]));
                                if (this.maxQuantity == 0) {
                                    DialogHelper.getInstance(this.world).show(new StringBuffer(String.valueOf(this.world.messages[40])).append(",不能购买").toString(), null, 2);
                                    break;
                                }
                                quantityMode = 1;
                                break;
                            } else {
                                if (this.world.hero.gold < price && this.gameData.tipFlags[1] == 0) {
                                    this.gameData.tipFlags[1] = 1;
                                    this.gameData.getClass();
                                }
                                // Gold is taken only after addItem succeeds, so a full bag costs
                                // nothing; the owned flag for the id is set when it lies within
                                // hero.owned.
                                if (this.world.hero.gold >= price) {
                                    if (!this.addItem(items[selected], 1)) {
                                        break;
                                    }
                                    this.world.hero.gold -= price;
                                    if (items[selected][3] < 8 && items[selected][0] < this.world.hero.owned.length) {
                                        this.world.hero.owned[items[selected][0]] = 1;
                                    }
                                    DialogHelper.getInstance(this.world).show(new StringBuffer("Đã mua").append(this.getItemName(selected, 0)).append("X1").toString(), null, 2);
                                    break;
                                } else {
                                    DialogHelper.getInstance(this.world).show(this.world.messages[85], null, 2);
                                    break;
                                }
                            }
                        } else if (quantityMode == 1) {
                            // Total is the unit price times quantity + 1: price 30 with quantity 2
                            // costs 90.
                            final short price = this.getPrice(items[selected], 0);
                            if (this.world.hero.gold < price * (quantity + 1) && this.gameData.tipFlags[1] == 0) {
                                this.gameData.tipFlags[1] = 1;
                                this.gameData.getClass();
                            }
                            if (this.world.hero.gold >= price * (quantity + 1)) {
                                // If addItem fails the dialog stays open with its amount; addItem
                                // itself resets the dialog when there is no room for the stack.
                                if (this.addItem(items[selected], quantity + 1)) {
                                    this.world.hero.gold -= price * (quantity + 1);
                                    DialogHelper.getInstance(this.world).show(new StringBuffer("Đã mua").append(this.getItemName(selected, 0)).append("X").append(quantity + 1).toString(), null, 2);
                                    quantityMode = 0;
                                    quantity = 0;
                                    break;
                                }
                                break;
                            } else {
                                DialogHelper.getInstance(this.world).show(this.world.messages[85], null, 2);
                                quantityMode = 0;
                                quantity = 0;
                                break;
                            }
                        }
                        break;
                    }
                    // Selling: types up to 7 sell one at a time right away, and stackable types
                    // open the sell dialog with maxQuantity set to the owned stack.
                    case 3: {
                        if (quantityMode == 0) {
                            if (items != null && selected < items.length) {
                                if (items[selected][3] <= 7) {
                                    final short price = this.getPrice(items[selected], 0);
                                    this.world.hero.gold += price / 4;
                                    // Gold is capped at 999999 after each sale.
                                    if (this.world.hero.gold > 999999) {
                                        this.world.hero.gold = 999999;
                                    }
                                    this.world.updateSkillLevel(3, true);
                                    // Removes the sold amount through changeItemCount, then
                                    // loadItems(2) rebuilds the list so selected points into fresh
                                    // rows.
                                    this.changeItemCount(items[selected][0], items[selected][3], -1, items[selected][1]);
                                    DialogHelper.getInstance(this.world).show(new StringBuffer(String.valueOf(this.world.messages[86])).append(price / 4).toString(), null, 2);
                                    this.loadItems(2);
                                    scrollOffset = 0;
                                    break;
                                }
                                this.maxQuantity = this.getStock(items[selected][0]);
                                quantityMode = 2;
                            }
                            break;
                        } else {
                            // Only mode 2 confirms a sale here; any other dialog state ignores the
                            // press.
                            if (quantityMode != 2) {
                                break;
                            }
                            final short price = this.getPrice(items[selected], 0);
                            // Credit is a quarter of the unit price, rounded down, times the
                            // amount: price 30 and amount 4 gives 7 × 4 = 28.
                            this.world.hero.gold += price / 4 * (quantity + 1);
                            if (this.world.hero.gold > 999999) {
                                this.world.hero.gold = 999999;
                            }
                            this.world.updateSkillLevel(3, true);
                            this.changeItemCount(items[selected][0], items[selected][3], -(quantity + 1), items[selected][1]);
                            DialogHelper.getInstance(this.world).show(new StringBuffer(String.valueOf(this.world.messages[86])).append(price / 4 * (quantity + 1)).toString(), null, 2);
                            this.loadItems(2);
                            scrollOffset = 0;
                            quantityMode = 0;
                            quantity = 0;
                            break;
                        }
                    }
                    // Page 4 confirm needs half the list price in gold and, for each of the three
                    // requirements, an owned level of at least its needed amount; the second and
                    // third ids are shifted by potionSlotBase, as in paint.
                    case 4: {
                        if (items != null && selected < items.length) {
                            final short price = this.getPrice(items[selected], 0);
                            final byte[][] skillBonus = this.getSkillBonus(items[selected][0], items[selected][1]);
                            if (this.world.hero.gold >= price / 2 && this.world.getSkillLevel(skillBonus[0][0], true, true) >= skillBonus[0][1] && this.world.getSkillLevel(skillBonus[1][0] + this.world.hero.potionSlotBase, false, true) >= skillBonus[1][1] && this.world.getSkillLevel(skillBonus[2][0] + this.world.hero.potionSlotBase, false, true) >= skillBonus[2][1]) {
                                this.purchase(skillBonus, price);
                            } else {
                                // Lack of gold is reported before missing requirements, so with
                                // both short only the gold message appears.
                                if (this.world.hero.gold < price / 2) {
                                    DialogHelper.getInstance(this.world).show(this.world.messages[85], null, 2);
                                } else {
                                    DialogHelper.getInstance(this.world).show(this.world.messages[87], null, 2);
                                }
                                this.gameData.getClass();
                            }
                            break;
                        } else {
                            break;
                        }
                    }
                }
                this.gameData.requestRepaint();
                break;
            }
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56: {
                switch (BaseMenu.page) {
                    case 0:
                        // Text menus step selected among their 3 or 2 entries.
                        selected = (byte) TextUtil.stepSelection(selected, 3, keyCode, 2);
                        break;

                    case 1:
                        selected = (byte) TextUtil.stepSelection(selected, 2, keyCode, 2);
                        break;

                    case 2:
                    case 3:
                    case 4:
                        // On list pages, arrows move the grid cursor when no dialog is open, and
                        // the dialog's amount otherwise.
                        if (quantityMode == 0) {
                            scrollOffset = 0;
                            // Same row count as paint, the ceiling of itemCount over the column
                            // count, so grid movement and the drawn pages agree.
                            final int rowCount = this.itemCount / this.layout[0] + (this.itemCount % this.layout[0] + (this.layout[0] - 1)) / this.layout[0];
                            selected = (short) BaseMenu.moveGridSelection(selected, rowCount, this.layout[0], this.itemCount - 1, keyCode);
                        } else if (quantityMode == 1) {
                            // Amount stays within the bound given by maxQuantity; the value is
                            // zero-based, so the amount shown is quantity + 1.
                            quantity = (byte) TextUtil.stepSelection(quantity, this.maxQuantity, keyCode, 1);
                        } else if (quantityMode == 2) {
                            quantity = (byte) TextUtil.stepSelection(quantity, this.maxQuantity, keyCode, 1);
                        }
                        break;
                }
                this.gameData.requestRepaint();
                break;
            }
        }
        // Runs after any handled key apart from the early returns above, so the next paint redraws
        // in state 10.
        BaseMenu.redrawState = 10;
        this.world.dirtyFlags |= 0x1;
    }

    /**
     * Gives the stack count at itemStacks[itemId][2], truncated to a byte; an id outside the array
     * gives 0.
     */
    private byte getStock(final int itemId) {
        var count = 0;
        for (var i = 0; i < this.world.hero.itemStacks.length; ++i) {
            if (i == itemId) {
                count = this.world.hero.itemStacks[i][2];
            }
        }
        return (byte) count;
    }

    /**
     * Source 1 names an id from the item table and source 2 from the skill table; any other source
     * names the list row at index by its type, giving an empty string off the list pages or past
     * the end of items.
     */
    private String getItemName(final int index, final int source) {
        final String[] array = {""};
        switch (source) {
            case 1 -> TextUtil.lookup(this.gameData.itemTable, index, 0, 0, array, false);
            case 2 -> TextUtil.lookup(this.gameData.skillTable, index, 0, 0, array, false);
            default -> {
                if ((BaseMenu.page == 2 || BaseMenu.page == 3 || BaseMenu.page == 4) && items != null && index < items.length) {
                    // Types 13 and up are skills, looked up at items[...][1] minus potionSlotBase;
                    // types 8 to 12 use items[...][1] plus shopSlotBase, and lower types use the
                    // id in items[...][0].
                    if (items[index][3] >= 13) {
                        TextUtil.lookup(this.gameData.skillTable, items[index][1] - this.world.hero.potionSlotBase, 0, 0, array, false);
                    } else if (items[index][3] >= 8) {
                        TextUtil.lookup(this.gameData.itemTable, items[index][1] + this.world.hero.shopSlotBase, 0, 0, array, false);
                    } else {
                        TextUtil.lookup(this.gameData.itemTable, items[index][0], 0, 0, array, false);
                    }
                }
            }
        }
        return array[0];
    }

    /**
     * Same row selection as getItemName, but it reads the description column: 5 in the skill table
     * and 13 in the item table.
     */
    private String getItemDescription(final int index) {
        final String[] array = {""};
        if ((BaseMenu.page == 2 || BaseMenu.page == 3 || BaseMenu.page == 4) && items != null && index < items.length) {
            if (items[index][3] >= 13) {
                TextUtil.lookup(this.gameData.skillTable, items[index][1] - this.world.hero.potionSlotBase, 5, 0, array, false);
            } else if (items[index][3] >= 8) {
                TextUtil.lookup(this.gameData.itemTable, items[index][1] + this.world.hero.shopSlotBase, 13, 0, array, false);
            } else {
                TextUtil.lookup(this.gameData.itemTable, items[index][0], 13, 0, array, false);
            }
        }
        return array[0];
    }

    /**
     * Adds count of the given shop row to the hero and returns whether that worked; callers charge
     * gold only on true.
     */
    private boolean addItem(final byte[] item, final int count) {
        // Types up to 7 go into the bag as one 8-byte record of count 1, whatever count is: id,
        // the [1] value, type, enchant and three sockets are copied from the shop row.
        if (item[3] <= 7) {
            if (this.world.entities.addItem(item[0], 1, 1, false)) {
                final byte[] element = new byte[8];
                element[0] = item[0];
                element[1] = item[1];
                element[2] = 1;
                element[3] = item[3];
                element[4] = item[4];
                element[5] = item[5];
                element[6] = item[6];
                element[7] = item[7];
                this.world.hero.bag.addElement(element);
                return true;
            }
            DialogHelper.getInstance(this.world).show(this.world.messages[39], null, 2);
        } else if (this.world.entities.addItem(item[0], 10, 1, false)) {
            this.world.hero.itemStacks[item[0]][0] = item[0];
            this.world.hero.itemStacks[item[0]][1] = item[1];
            this.world.hero.itemStacks[item[0]][2] += item[2] * count;
            this.world.hero.itemStacks[item[0]][3] = item[3];
            // Above 99 the stack is clamped to 99, the full-stack message is shown and false is
            // returned, so the caller takes no gold.
            if (this.world.hero.itemStacks[item[0]][2] > 99) {
                this.world.hero.itemStacks[item[0]][2] = 99;
                DialogHelper.getInstance(this.world).show(this.world.messages[40], null, 2);
                return false;
            }
            return true;
        } else {
            // Failing to make room closes any amount dialog so the screen goes back to the list.
            DialogHelper.getInstance(this.world).show(this.world.messages[39], null, 2);
            quantityMode = 0;
            quantity = 0;
        }
        return false;
    }

    /**
     * Finishes a page 4 exchange: takes half the price, swaps an equipped requirement item in
     * place or trades one from the bag, uses up the two stacked requirements, then reloads the
     * list.
     */
    private void purchase(final byte[][] requirements, final short price) {
        // Gold cannot go below 0, although handleKey already checked it covers the cost.
        this.world.hero.gold -= price / 2;
        if (this.world.hero.gold < 0) {
            this.world.hero.gold = 0;
        }
        var replaced = false;
        var slot = 0;
        while (slot < 6) {
            // Equipment slots store id + 1 in [0]; a slot matches when it holds the first
            // requirement and its [1] equals the selected row's [1].
            if (requirements[0][0] == this.world.hero.equipment[slot][0] - 1 && this.world.hero.equipment[slot][1] == items[selected][1]) {
                // The old item's effect is removed with -1 before the slot is overwritten, and the
                // new one is applied with +1 afterwards.
                this.applyEquipment(this.world.hero.equipment[slot][0] - 1, this.world.hero.equipment[slot][3], -1);
                // Slot types below 3 reload sprite 9 with a frame from id / 4 + 9, and type 3
                // reloads sprite 14 from (id - 20) / 12 + 14, so equipped graphics follow the new
                // item.
                if (this.world.hero.equipment[slot][3] < 3) {
                    this.gameData.loadSprite(9, items[selected][0] / 4 + 9);
                } else if (this.world.hero.equipment[slot][3] == 3) {
                    this.gameData.loadSprite(14, (items[selected][0] - 20) / 12 + 14);
                }
                // New item takes the slot with count 1 and zeroed enchant and sockets.
                this.world.hero.equipment[slot][0] = (byte) (items[selected][0] + 1);
                this.world.hero.equipment[slot][1] = items[selected][1];
                this.world.hero.equipment[slot][2] = 1;
                this.world.hero.equipment[slot][3] = items[selected][3];
                this.world.hero.equipment[slot][4] = 0;
                this.world.hero.equipment[slot][5] = 0;
                this.world.hero.equipment[slot][6] = 0;
                this.world.hero.equipment[slot][7] = 0;
                // hero.vars from index 14 mirror the six slots' stored ids.
                this.world.hero.vars[slot + 14] = this.world.hero.equipment[slot][0];
                this.applyEquipment(this.world.hero.equipment[slot][0] - 1, this.world.hero.equipment[slot][3], 1);
                replaced = true;
                break;
            } else {
                ++slot;
            }
        }
        // Second and third requirements are stacked items (type 10), reduced by their needed
        // amounts.
        this.changeItemCount(requirements[1][0] + this.world.hero.potionSlotBase, 10, -requirements[1][1], 0);
        this.changeItemCount(requirements[2][0] + this.world.hero.potionSlotBase, 10, -requirements[2][1], 0);
        // If nothing equipped matched, one of the first requirement is taken from the bag and the
        // new item is added there instead.
        if (!replaced) {
            this.changeItemCount(requirements[0][0], 0, -1, requirements[0][3]);
            this.addItem(items[selected], 1);
        }
        if (items[selected][3] < 8 && items[selected][0] < this.world.hero.owned.length) {
            this.world.hero.owned[items[selected][0]] = 1;
        }
        quantityMode = 0;
        // The list is reloaded and itemCount reset so the grid matches the changed inventory.
        this.loadItems(3);
        this.itemCount = (short) items.length;
        DialogHelper.getInstance(this.world).show(this.world.messages[88], null, 2);
    }
}
