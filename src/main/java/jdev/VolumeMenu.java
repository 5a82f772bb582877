/*
 * Sound level settings screen. The constructor seeds the shared soundLevel from the saved sound
 * setting and sizes a five-item scrolling list to the panel height. paint draws the visible rows,
 * with item 2 showing the current level between two arrows. handleKey moves the selection, steps
 * the level when the selection lands on item 2, confirms through checkAction, or leaves on key -7.
 * Each handled key marks the world dirty, and paint clears those flags once it has drawn.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class VolumeMenu extends BaseMenu
{

    /**
     * Static, so the chosen level outlives this menu and other code can read it; it holds 0 to 3,
     * and 3 is set when the game data is not ready.
     */
    public static short soundLevel;
    private GameData data; // the same as gameData

    public VolumeMenu(GameWorld world)
    {
        super(world);
        data = world.gameData;
        // Settings 0 to 2 are copied as they are; any other setting leaves the previous static
        // value in place.
        if(data.ready)
        {
            if(data.soundSetting == 0)
                soundLevel = 0;
            else
            if(data.soundSetting == 1)
                soundLevel = 1;
            else
            if(data.soundSetting == 2)
                soundLevel = 2;
        } else
        {
            soundLevel = 3;
        }
        // Usable height comes from layout points 2 and 3, less an 8 pixel margin. layout[2]
        // becomes the row height and layout[1] the visible row count. For example, 100 pixels
        // gives 100 / 5 = 20, raised to the 26 minimum, so 100 / 26 = 3 rows fit.
        int i = measure(redrawState, 2, redrawState, 3, true) - 8;
        itemCount = 5;
        layout[2] = (byte)(i / itemCount);
        if(layout[2] < 26)
            layout[2] = 26;
        layout[1] = (byte)(i / layout[2]);
        // Capped so a tall panel never shows more rows than the five items.
        if(layout[1] > itemCount)
            layout[1] = (byte)itemCount;
    }

    final void paint(Graphics g)
    {
        drawBackground(g, redrawState, 0);
        short[] point = data.getLayoutPoint(null, data.frameSprite, TextUtil.SCREEN_WIDTH / 2, TextUtil.SCREEN_HEIGHT / 2, redrawState, 2);
        short panelX = point[0];
        short panelTop = point[1];
        point = data.getLayoutPoint(null, data.frameSprite, TextUtil.SCREEN_WIDTH / 2, TextUtil.SCREEN_HEIGHT / 2, redrawState, 3);
        short panelBottom = point[1];
        // The panel width mirrors its left inset on the right, so the panel stays centred
        // horizontally.
        data.drawPanel(g, panelX, panelTop, TextUtil.SCREEN_WIDTH - (panelX << 1), panelBottom - panelTop, 0xffe9bd, 16, 16, 0, 5, 3);
        byte rows = layout[1];
        int i = -1;
        int j = -1;
        // The first visible item keeps the selection on the last visible row once it scrolls down;
        // with 3 rows and selected 4, k is 2 and items 2 to 4 are drawn.
        int k = selected - rows + 1;
        if(k < 0)
            k = 0;
        int l = panelTop + 8;
        byte rowHeight = layout[2];
        for(int i1 = 0; i1 < rows; i1++)
        {
            int l1 = (i1 + k) % itemCount;
            data.drawSprite(g, data.frameSprite, TextUtil.SCREEN_WIDTH / 2, l, 9, -1, null);
            // Item 2 is the sound row: levels 0 to 2 show digits 1 to 3, and level 3 or any other
            // value shows digit 0.
            if(l1 == 2)
            {
                if(soundLevel == 0)
                {
                    TextUtil.drawOutlinedString("\u00C2m l\u01B0\u1EE3ng    1", TextUtil.SCREEN_WIDTH / 2 - data.font.stringWidth("\u00C2m l\u01B0\u1EE3ng    1") / 2, l + 3, g, 0x5a362c, 0xd09568, 20);
                    // Every branch places the arrows from the width of the digit 0 label, so they
                    // do not shift when the digit changes.
                    data.drawSprite(g, data.arrowIcon, (TextUtil.SCREEN_WIDTH / 2 + data.font.stringWidth("\u00C2m l\u01B0\u1EE3ng    0") / 2) - 10, l + 13, 4, 0, null);
                    data.drawSprite(g, data.arrowIcon, TextUtil.SCREEN_WIDTH / 2 + data.font.stringWidth("\u00C2m l\u01B0\u1EE3ng    0") / 2 + 10, l + 13, 4, 1, null);
                } else
                if(soundLevel == 1)
                {
                    TextUtil.drawOutlinedString("\u00C2m l\u01B0\u1EE3ng    2", TextUtil.SCREEN_WIDTH / 2 - data.font.stringWidth("\u00C2m l\u01B0\u1EE3ng    2") / 2, l + 3, g, 0x5a362c, 0xd09568, 20);
                    data.drawSprite(g, data.arrowIcon, (TextUtil.SCREEN_WIDTH / 2 + data.font.stringWidth("\u00C2m l\u01B0\u1EE3ng    0") / 2) - 10, l + 13, 4, 0, null);
                    data.drawSprite(g, data.arrowIcon, TextUtil.SCREEN_WIDTH / 2 + data.font.stringWidth("\u00C2m l\u01B0\u1EE3ng    0") / 2 + 10, l + 13, 4, 1, null);
                } else
                if(soundLevel == 2)
                {
                    TextUtil.drawOutlinedString("\u00C2m l\u01B0\u1EE3ng    3", TextUtil.SCREEN_WIDTH / 2 - data.font.stringWidth("\u00C2m l\u01B0\u1EE3ng    3") / 2, l + 3, g, 0x5a362c, 0xd09568, 20);
                    data.drawSprite(g, data.arrowIcon, (TextUtil.SCREEN_WIDTH / 2 + data.font.stringWidth("\u00C2m l\u01B0\u1EE3ng    0") / 2) - 10, l + 13, 4, 0, null);
                    data.drawSprite(g, data.arrowIcon, TextUtil.SCREEN_WIDTH / 2 + data.font.stringWidth("\u00C2m l\u01B0\u1EE3ng    0") / 2 + 10, l + 13, 4, 1, null);
                } else
                {
                    TextUtil.drawOutlinedString("\u00C2m l\u01B0\u1EE3ng    0", TextUtil.SCREEN_WIDTH / 2 - data.font.stringWidth("\u00C2m l\u01B0\u1EE3ng    0") / 2, l + 3, g, 0x5a362c, 0xd09568, 20);
                    data.drawSprite(g, data.arrowIcon, (TextUtil.SCREEN_WIDTH / 2 + data.font.stringWidth("\u00C2m l\u01B0\u1EE3ng    0") / 2) - 10, l + 13, 4, 0, null);
                    data.drawSprite(g, data.arrowIcon, TextUtil.SCREEN_WIDTH / 2 + data.font.stringWidth("\u00C2m l\u01B0\u1EE3ng    0") / 2 + 10, l + 13, 4, 1, null);
                }
            } else
            {
                String s;
                // Other rows take their text from the matching line of configData[1] split on
                // newlines, so that entry needs a line for each index shown.
                TextUtil.drawOutlinedString(s = TextUtil.split(data.configData[1], '\n')[l1], TextUtil.SCREEN_WIDTH / 2 - data.font.stringWidth(s) / 2, l + 3, g, 0x5a362c, 0xd09568, 20);
            }
            if(l1 == selected)
            {
                // Stores the cursor position right of centre on the selected row; staying -1 means
                // the selection was not drawn, so no cursor appears.
                i = TextUtil.SCREEN_WIDTH / 2 + 30 + 10;
                j = l + 10 + 2;
            }
            l += rowHeight;
        }

        if(i != -1 && j != -1)
        {
            // The offset cycles through 1, 2 and 3, moving every two counter ticks; a count of 10
            // gives 5 % 3 + 1 = 3.
            int j1 = world.counters[0] / 2 % 3 + 1;
            data.drawSprite(g, data.cursorIcon, i + j1, j + j1, 5, 2, null);
        }
        // Scroll arrows appear at the panel top when items are hidden above, and at its bottom
        // when k + rows falls short of five.
        if(k > 0)
            data.drawSprite(g, data.arrowIcon, TextUtil.SCREEN_WIDTH / 2 - 4, panelTop, 1, 6, null);
        if(k + rows < itemCount)
            data.drawSprite(g, data.arrowIcon, TextUtil.SCREEN_WIDTH / 2 - 4, panelBottom, 1, 5, null);
        point = data.getLayoutPoint(null, data.frameSprite, TextUtil.SCREEN_WIDTH / 2, TextUtil.SCREEN_HEIGHT / 2, redrawState, 1);
        drawFrame(g, TextUtil.SCREEN_WIDTH - point[0], point[1], 3);
        // Clearing the flags after drawing lets bit 1, set by handleKey, request the next paint.
        world.dirtyFlags = 0;
    }

    final void handleKey(int i)
    {
        switch(i)
        {
        case -6:
        case -5:
        // 53 is the MIDP code for the 5 key. If checkAction accepts the selected row, the menu
        // closes and returns early, skipping the redraw marking at the end.
        case 53:
            data.requestRepaint();
            if(data.checkAction(selected, 0))
            {
                close();
                return;
            }
            data.requestRepaint();
            break;

        default:
            break;

        case 50:
        case -1:
        case -2:
        case -3:
        case -4:
        case 52:
        case 54:
        case 56:
            // The selection steps over the five rows. The new selection is then tested, so any
            // move that lands on item 2 also passes the same key to step soundLevel over its four
            // values.
            selected = (byte)TextUtil.stepSelection(selected, 5, i, 6);
            if(selected == 2)
                soundLevel = (byte)TextUtil.stepSelection(soundLevel, 4, i, 5);
            data.requestRepaint();
            break;

        case -7:
            // Leaving clears the world's entity list and trims its storage before switching to the
            // sub screen.
            world.packedState(0, 14, true);
            world.entityList.removeAllElements();
            world.entityList.trimToSize();
            world.inSubScreen = true;
            data.requestRepaint();
            break;
        }
        // Every path except the early close marks the menu for redraw.
        redrawState = 6;
        world.dirtyFlags |= 1;
    }
}
