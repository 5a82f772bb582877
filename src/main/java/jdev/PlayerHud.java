/*
 * Tracks the player's level, gold, potions, shop items and equipment, turns key presses into
 * movement, item use and spell casts, and draws the heads-up display from that same state.
 * Experience enters through addExperience, and loot enters through addItem, which updates
 * itemStacks, bag, owned and gold and queues floating text with addMessage. updateTick runs once
 * per frame. It expires spell cooldowns, scrolls and drops queued messages, regenerates hp and mp
 * on every tenth world tick, and dispatches the key code it is given. paintHud then reads stats,
 * expBar, quickSlots, itemStacks and messages to draw bars, slot icons and text. The messages
 * Vector holds alternating text and int[]{y, colour} entries, so every add, scan and removal works
 * on pairs.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Works on arrays inherited from Actor: stats (3 and 5 are hp and max hp, 4 and 6 are mp and max
 * mp, 20 is the food value that food items refill and spell casts spend), vars (5 is level, 9 is
 * facing, 10 is animation state), spells and bonuses.
 */
public final class PlayerHud extends Actor {
    private GameData gameData;
    /**
     * Offset added to a potion id to find its row in itemStacks, so potion 3 lives in row 37.
     */
    protected byte potionSlotBase = 34;
    /**
     * Offset subtracted from a shop item id to find its row in itemStacks, so item 96 lives in row
     * 2; healFromItem adds it back to reach the itemTable row.
     */
    protected byte shopSlotBase = 94;
    /**
     * Slots 0 to 3 hold spell ids fired by keys 1, 3, 7 and 9; slots 4 and 5 hold itemStacks rows
     * used by the star and pound keys; -1 marks an empty slot.
     */
    protected byte[] quickSlots;
    /**
     * Column 0 of rows 0 to 3 holds the System.currentTimeMillis() value when the spell in that
     * skill slot was last cast; updateTick measures cooldowns from it.
     */
    private long[][] lastUseTimes = new long[5][2];
    /**
     * Equipment records of eight bytes: id, type, count 1, value looked up from itemTable, then
     * four zeros; removal matches on id and type.
     */
    protected Vector bag = new Vector();
    /**
     * paintHud draws the timed effect bar as targetInfo[1] / targetInfo[0] of 48 pixels, so [0]
     * must be nonzero whenever pendingTimer is positive.
     */
    protected short[] targetInfo = new short[5];
    protected byte[][] equipment = new byte[6][8];
    protected byte[][] itemStacks = new byte[82][4]; // per item: id, flag, count, value
    protected byte[][] itemTable;
    protected byte tierLevel;
    protected byte[][] tempTable;
    protected byte pendingFlag;
    protected int[] expBar = {0, 100}; // [0]=current exp, [1]=exp needed for next level
    protected short itemTypeCount;
    protected short skillPoints;
    /**
     * Alternates a String and an int[2] holding the message's current y position and a colour
     * value; the pair layout must be kept by every caller.
     */
    private Vector messages = new Vector();
    /**
     * Capped at 999999 by addItem so it fits six digits.
     */
    protected int gold = 0;
    protected byte rangeLevel;
    protected short lastKey = 0;
    protected byte selectedIndex;
    protected short stepCounter;
    protected boolean paused;
    protected String effectLabel;
    /**
     * Counted down once per updateTick; reaching zero clears world.busy, and while positive
     * paintHud shows the effect bar labelled with effectLabel.
     */
    protected byte pendingTimer;
    protected byte lastChoice = -1;
    /**
     * The key 0 action runs only below 30000 unless BuildingRules.cheatEnabled is set, and 30001
     * greys out the key 0 icon in paintHud.
     */
    protected short encounterState = 10;
    protected short shopRequired;

    protected boolean dirty;
    protected boolean invincible;
    protected byte mode;
    protected boolean turnPending;
    protected short dropCount;
    protected boolean shopOpen;

    protected byte mapType;
    protected short badgeCount;

    protected boolean busy;
    protected byte roundCounter;
    protected boolean resumeAfterTurn;
    protected boolean hidden;
    protected short dropTimer;
    /**
     * Rows are matched on column 0 by unlockSkill, which sets column 3 to 1.
     */
    protected byte[][] recipeTable = new byte[][]{{1, 5, 28, 2}, {12, 18, 13, 0}};
    protected short targetCategory;
    /**
     * Indexed by item id, so ids of 104 or more are added to the bag without being recorded here.
     */
    protected byte[] owned = new byte[104]; // items the player has owned

    /**
     * Copies gameData from the world, fixes itemTypeCount at 42, then runs the inherited
     * initialize(true).
     */
    public PlayerHud(GameWorld world) {        
        super(world);
        // default table, not used
        byte[][] defaultTable = {{30, 20, 3, 3, 3}, {6, 4, 3, 6, 1}, {2, 8, 2, 2, 6}};
        gameData = world.gameData;
        itemTypeCount = 42;
        initialize(true);
    }

    /**
     * With whoKnows false the gain is scaled by purchase, bonus and kind-level factors. For p =
     * 50, purchases[1] = 1, bonuses[5] = 10 and kindLevels[6] = {3, 1}: 50 * 2 + 50 * 10 / 100 +
     * (100 * 3) / 100 = 100 + 5 + 3 = 108. With whoKnows true, p is added unchanged.
     */
    final void addExperience(int p, boolean whoKnows) {
        if (!whoKnows) { 
            expBar[0] +=          p * (gameData.purchases[1] + 1)
                    + (p * bonuses[5] / 100) + ((world.kindLevels[6][1]==1) ? (((p * 2) * world.kindLevels[6][0]) / 100) : 0 );
        } else {
            expBar[0] += p;
        }
        // Each pass spends one threshold and raises the next one by 100 + level * 10. For example,
        // at level 1 with expBar {250, 100}, one pass leaves 150 against a new threshold of 210,
        // which ends the loop after a single level-up, one skill point and one message.
        while (expBar[0] >= expBar[1]) {
            if (vars[5] < 99) {
                expBar[0] -= expBar[1];
                expBar[1] += 100 + (vars[5] * 10);
                setLevel(vars[5] + 1, 1, true);
                vars[47] = 17;
                world.hero.skillPoints++;
                addMessage(new StringBuffer().append(world.messages[99])
                        .append(vars[5]).append(world.messages[100]).toString());
            } else {
                // level cap reached
                expBar[0] = expBar[1] - 1;
                continue;
            }
        }
    }

    /**
     * Binds skill slot 0 to spell 16, whose cost depends on the stack in row potionSlotBase - 1,
     * and leaves skill slots 1 to 3 empty. Item slot 4 starts on row 0 and item slot 5 on row 3,
     * and because healFromItem treats rows below 3 as hp items, this gives one hp item and one
     * food item.
     */
    final void resetState() {
        quickSlots = new byte[6];
        targetInfo = new short[5];
        vars[13] = 1;
        setLevel(1, 0, false);
        lastKey = 0;
        quickSlots[0] = 16;
        quickSlots[1] = -1;
        quickSlots[2] = -1;
        quickSlots[3] = -1;
        quickSlots[4] = 0;
        quickSlots[5] = 3;
        selectedIndex = 0;

    }

    /**
     * Marks the first row whose column 0 equals value and selects it; when no row matches,
     * recipeTable and selectedIndex stay unchanged.
     */
    final void unlockSkill(int value) {
        for (int c = 0; c < recipeTable.length; c++) {
            if (value == recipeTable[c][0]) {
                recipeTable[c][3] = 1; // status
                selectedIndex = (byte) c;
                break;
            }
        }
        return;
    }

    final void triggerGameOver() {
        busy = false;
        world.pendingExit = true;
        // dialogOpen is raised only for the duration of the blocking show call and lowered as soon
        // as it returns.
        gameData.dialogOpen = true;
        DialogHelper.getInstance(this.world).show("Game Over", null, 2);
        gameData.dialogOpen = false;
        // clean up state
        gameData.leaveGame(world);
        if (world.hud != null) {
            world.hud = null;
        }
        DialogHelper.getInstance(world).close();
        // addItem, healFromItem and checkRequirement dereference world.hero, so none of them may
        // be called on this world after this point.
        world.hero = null;
        gameData.returnToMenu();
        System.gc();
        // Both screen indexes are set to -1, the menu and title resources are swapped in, and
        // state 0 is entered, leaving the game at the title menu with the idle timeout reset to
        // 100.
        BaseMenu.activeScreen = -1;
        this.world.currentScreen = -1;

        gameData.setResource(4, gameData.menuResource, false);
        gameData.setResource(1, gameData.titleResource, true);

        GameData.idleTimeout = 100;
        gameData.setState(0, -1);
        return;
    }

    /**
     * Dispatches on itemType: 4 is gold, where itemId is the amount; 5 is a potion; 6 is a shop
     * item; any other value is equipment. A negative value removes items. It returns false only
     * when world.entities.addItem refuses. A potion or shop stack that would pass 99 is clamped to
     * 99 and the call still returns true.
     */
    final boolean addItem(int itemId, int itemType, int value, boolean useVisual) {
        // One-element out parameter that GameData.lookup fills with the item's name for the
        // messages.
        String names[] = {""};
        if (itemType == 4) {
            // gold - item id is amount
            if (world.hero.spells[6][1] > 0) { // increase gold value found
                // For 100 gold and spells[6][1] = 5: 100 + (100 * 5 * 2) / 100 = 110.
                itemId += ((itemId * world.hero.spells[6][1]) * 2) / 100;
            }
            if (world.kindLevels[3][1] == 1) { // gold value increase
                // Applied after the spell bonus, so with kindLevels[3] = {2, 1} the 110 becomes
                // 110 + 220 / 10 = 132.
                itemId += (itemId * world.kindLevels[3][0]) / 10;
            }
            gold += itemId;
            if (gold > 999999) { // cap gold at 6 digits
                gold = 999999;
            }
            if (useVisual) {
                addMessage(new StringBuffer().append(world.messages[41]).append(itemId).toString());
            }
            world.updateSkillLevel(3, true); // gold gain
        } else if (itemType == 5) { // potion
            // Row id + potionSlotBase; the over-99 branch sets the count to 99 without notifying
            // world.entities.
            if (itemStacks[itemId + world.hero.potionSlotBase][2] + value > 99) { 
                itemStacks[itemId + world.hero.potionSlotBase][2] = 99;
                if (useVisual) {
                    addMessage(world.messages[40]);
                }
            } else {
                // Column 2 of skillTable supplies the value passed to world.entities; on refusal
                // nothing in itemStacks changes.
                if (!world.entities.addItem(itemId + world.hero.potionSlotBase, GameData.lookup(gameData.skillTable, itemId, 2, 0, null, false), value, false)) {
                    if (useVisual) {
                        addMessage(world.messages[39]);
                    }
                    return false;
                }
                itemStacks[itemId + world.hero.potionSlotBase][0] = (byte) (itemId + world.hero.potionSlotBase);
                itemStacks[itemId + world.hero.potionSlotBase][1] = 0;
                // A negative value lowers the count, so the same path serves both pickup and use.
                itemStacks[itemId + world.hero.potionSlotBase][2] += value; // amount found
                itemStacks[itemId + world.hero.potionSlotBase][3] = (byte) GameData.lookup(gameData.skillTable, itemId, 2, 0, null, false);
                GameData.lookup(world.gameData.skillTable, itemId, 0, 0, names, false);
                // Appending a negative number already prints its minus sign, so "name-1" needs no
                // separator.
                if (value < 0) { // used
                    if (useVisual) {
                        addMessage(new StringBuffer().append(names[0]).append(value).toString());
                    }
                } else {
                    // Only gains advance a quest, so using a potion never counts toward one.
                    advanceQuest(itemId, value);
                    if (useVisual) {
                        addMessage(new StringBuffer().append(names[0]).append("+").append(value).toString());
                    }
                }
            }
        } else if (itemType == 6) { // shop item
            // Row id - shopSlotBase; like potions, counts are held to 99.
            if (itemStacks[itemId - world.hero.shopSlotBase][2] + value > 99) { 
                itemStacks[itemId - world.hero.shopSlotBase][2] = 99;
                if (useVisual) {
                    addMessage(world.messages[40]);
                }
            } else {
                // Uses column 1 of itemTable here, whereas potions use column 2 of skillTable.
                if (!world.entities.addItem(itemId - world.hero.shopSlotBase, GameData.lookup(gameData.itemTable, itemId, 1, 0, null, false), value, false)) {
                    if (useVisual) {
                        addMessage(world.messages[39]);
                    }
                    return false;
                }
                itemStacks[itemId - world.hero.shopSlotBase][0] = (byte) (itemId - world.hero.shopSlotBase);
                itemStacks[itemId - world.hero.shopSlotBase][1] = 0;
                itemStacks[itemId - world.hero.shopSlotBase][2] += value; // amount 
                itemStacks[itemId - world.hero.shopSlotBase][3] = (byte) GameData.lookup(gameData.itemTable, itemId, 1, 0, null, false);
                GameData.lookup(world.gameData.itemTable, itemId, 0, 0, names, false);
                if (value < 0) { // used
                    if (useVisual) {
                        addMessage(new StringBuffer().append(names[0]).append(value).toString());
                    }
                } else {
                    if (useVisual) {
                        addMessage(new StringBuffer().append(names[0]).append("+").append(value).toString());
                    }
                }
            }
        } else {
            // normal equipment
            if (!world.entities.addItem(itemId, 1, 1, false)) {
                if (useVisual) {
                    addMessage(world.messages[39]);
                }
                return false;
            }
            GameData.lookup(world.gameData.itemTable, itemId, 0, 0, names, false);
            // Removes only the first bag record with the same id and type, and leaves the owned
            // flag set.
            if (value < 0) { // removing equipped status
                for (int c = 0; c < bag.size(); c++) {
                    byte currentEffect[] = (byte[]) bag.elementAt(c);
                    if ( (itemId == currentEffect[0]) && (itemType == currentEffect[1]) ){
                        bag.removeElementAt(c);
                        break;
                    }
                } 
                if (useVisual) {
                    addMessage(new StringBuffer().append(names[0]).append(value).toString());
                }
                return true;
            }
            byte[] itemData = new byte[8];
            itemData[0] = (byte) itemId;
            itemData[1] = (byte) itemType;
            itemData[2] = (byte) 1;
            itemData[3] = (byte) GameData.lookup(gameData.itemTable, itemId, 1, 0, null, false);
            itemData[4] = 0;
            itemData[5] = 0;
            itemData[6] = 0;
            itemData[7] = 0;
            // The owned flag is set before the record is appended, and ids outside the array
            // simply skip it.
            if (itemId < owned.length) {
                owned[itemId] = 1;  // mark as had
            }
            bag.addElement(itemData);
            if (useVisual) {
                addMessage(new StringBuffer().append(names[0]).append("+").append(value).toString());
            }
        }
        return true;
    }

    /**
     * While the most recently queued text equals messages[39], the refusal text, further messages
     * are dropped so repeated refusals do not stack. A new message starts at screenHeight - 30
     * plus one line height per queued message; with two queued, a 320-pixel screen and a 12-pixel
     * line it starts at 290 + 24 = 314.
     */
    private void addMessage(String text) {
        if ((messages.size() > 1) && (world.messages[39].equals(messages.elementAt(messages.size() - 2).toString()))) {
            return;
        }
        int position[] = new int[2];
        position[0] = (GameData.screenHeight - 30)
                + ((messages.size() / 2) * gameData.lineHeight);
        position[1] = 0x00FFFFFF;
        messages.addElement(text);
        messages.addElement(position);
    }

    /**
     * itemIdx is an itemStacks row, and its heal value comes from column 3 of itemTable at row +
     * shopSlotBase. Rows 0 to 2 restore hp up to stats[5]; other rows restore food. For a heal
     * value of 5 and kindLevels[5] = {2, 1}: bonus 50 + (500 * 3) / 100 = 65.
     */
    final void healFromItem(int itemIdx) {
        byte healValue = (byte) GameData.lookup(world.gameData.itemTable, itemIdx + world.hero.shopSlotBase, 3, 0, null, false);
        if (itemIdx < 3) { // restores hp
            int bonus = healValue * 10;
            if (world.kindLevels[5][1] == 1) {
                bonus += ((bonus * 10) * ((world.kindLevels[5][0] * 2) - 1)) / 100; // heal value increase
            }
            stats[3] += bonus;
            if (stats[3] > stats[5]) {
                stats[3] = stats[5];
            }
        } else { // restores food
            int bonus = healValue * 10;
            if (world.kindLevels[5][1] == 1) {
                bonus += ((bonus * 10) * ((world.kindLevels[5][0] * 2) - 1)) / 100; // heal value increase
            }
            stats[20] += bonus;
            // Food is capped at 100 by default and at 200 once purchases[0] is nonzero; paintHud
            // scales the food bar by the same cap.
            if (world.gameData.purchases[0] == 0) {
                if (stats[20] >= 100) {
                    stats[20] = 100;
                }
            } else { // upgraded cap of 200
                if (stats[20] >= 200) {
                    stats[20] = 200;
                }
            }
        }
        // Each item use is counted in world.beastKills and reported to skill counter 5.
        world.beastKills += 1;
        world.updateSkillLevel(5, true);
        return;
    }

    /**
     * Category 0 tests gold in hundreds, so amount 3 needs 300 gold. Category 1 tests a skill
     * level, category 2 a counter, and any other category tests the potion at row type +
     * potionSlotBase. The method returns false when the test fails.
     */
    final boolean checkRequirement(int category, int type, int amount) {
        boolean result = false;
        if (category == 0) { // gold
            if (world.hero.gold >= (amount * 100)) {
                return true;
            }
        } else if (category == 1) { // skill (type is id)
            if (world.getSkillLevel(type, true, true) >= amount) { 
                return true;
            }
        } else if (category == 2) { // counter (type is id, amount is count target)
            if (world.getSkillLevel(type, false, false) >= amount) { 
                return true;
            }
        } else { // item
            if (world.getSkillLevel(type + world.hero.potionSlotBase, false, false) >= amount) {
                return true;
            }
        }
        return result;
    }

    /**
     * counter is the key code pressed this tick, or 0 when no key was pressed; updateParticles
     * allows the idle animation refresh on key-free ticks.
     */
    final void updateTick(int counter, boolean updateParticles) {
        int messageTop = 0;
        if (pendingTimer > 0) {
            pendingTimer--;
            if (pendingTimer <= 0) {
                world.busy = false;
            }
        }
        // finish cooldowns whose time has passed
        for (int c = 0; c < 4; c++) {
            // Column 2 of a spell is its cooldown in seconds and column 4 is reset to it once that
            // many seconds have passed since the cast. With a cooldown of 3, the slot is ready
            // again 3000 ms later; until then paintHud greys it out.
            if (quickSlots[c] >= 0) {
                if (spells[quickSlots[c]][4] < spells[quickSlots[c]][2]) {
                    if (System.currentTimeMillis() - lastUseTimes[c][0] >= (spells[quickSlots[c]][2] * 1000)) {
                        spells[quickSlots[c]][4] = spells[quickSlots[c]][2];
                    }
                }
            }
        }
        // scroll and fade floating messages
        messageTop = (GameData.screenHeight - 30) - 50;
        // The scroll top is screenHeight - 80. Each pair rises 2 pixels per tick, and below
        // screenHeight - 60 its colour value is recomputed as 140 + 255 * (y - top) / 30; on a
        // 320-pixel screen, y = 255 gives 140 + 127 = 267.
        for (int c = 0; c < (messages.size() / 2); c++) {
            world.dirtyFlags |= 1;
            int position[];

            if ((position = (int[]) messages.elementAt((c << 1) + 1))[0] > messageTop) {
                position[0] -= 2;
                if (position[0] < (GameData.screenHeight - 60)) {
                    position[1] = 140 + ((255 * (position[0] - messageTop)) / 30);
                }
            } else {
                // The two removals at the same index drop the text and then its position, which
                // has shifted into that slot. The decrement re-examines the pair that moved down
                // so none is skipped.
                messages.removeElementAt(c << 1);
                messages.removeElementAt(c << 1);
                c--;
            }
        }

        // Every tenth world tick hp and mp regain a percentage of their maximums, then are
        // clamped; for stats[5] = 200 and bonuses[11] = 5, hp rises by 10.
        if ((world.counters[0] % 10) == 0) {
            stats[3] += (stats[5] * bonuses[11]) / 100; // regen hp
            stats[4] += (stats[6] * bonuses[7]) / 100; // regen mp
            if (stats[3] > stats[5]) {
                stats[3] = stats[5];
            }
            if (stats[4] > stats[6]) {
                stats[4] = stats[6];
            }
        }
        // With no key pressed, the current animation is refreshed, and state 11 sets closing and
        // ends the tick early.
        if (counter == 0) {
            world.dirtyFlags |= 1;
            if ((updateParticles) && (vars[10] != 0)) {
                setAnimation(vars[9], vars[11], 0);
            }
            if (vars[10] == 11) {
                closing = true;
                return;
            }
        } else {
            // Animation states 8 and 5 ignore every key.
            if ((vars[10] != 8) && (vars[10] != 5)) {
                int dir = -1; // no move
                // Each action accepts a keypad digit or one of the negative codes -1 to -5;
                // directions are taken only in idle states and are applied after the switch.
                switch (counter) {
                    case Canvas.KEY_NUM5:
                    case -5:
                        if (!busy) {
                            if (isMenuAvailable()) {
                                switch (vars[10]) {
                                    case 0:
                                    case 1:
                                        vars[12] = 0;
                                        vars[42] = 0;
                                        setAnimation(vars[9], vars[11], 3);
                                        break;
                                    case 3:
                                        // vars[12] cycles through 0, 1 and 2, advancing once per
                                        // pending turn and only when the current frame is within
                                        // the last four of the set.
                                        if (vars[6] > (frames[vars[7]].length - 4)) { // only scroll after 4 rows
                                            if (turnPending) {
                                                vars[12] += 1;
                                                turnPending = false;
                                            }
                                            if (vars[12] > 2) { 
                                                vars[12] = 0;
                                            }
                                        }
                                        break;
                                }
                                world.dirtyFlags |= 1;
                            }
                            gameData.requestRepaint();
                        }
                        break;
                    case Canvas.KEY_NUM6:
                    case -4:
                        if (isIdleState(vars[10])) {
                            dir = 1;
                        }
                        break;
                    case Canvas.KEY_NUM4:
                    case -3:
                        if (isIdleState(vars[10])) {
                            dir = 3;
                        }
                        break;
                    case Canvas.KEY_NUM8:
                    case -2:
                        if (isIdleState(vars[10])) {
                            dir = 0;
                        }
                        break;
                    case Canvas.KEY_NUM2:
                    case -1:
                        if (isIdleState(vars[10])) {
                            dir = 2;
                        }
                        break;
                    case Canvas.KEY_POUND:
                        // Pound uses item slot 5, except on screens 0 and 4. Healing happens
                        // first, then world.entities is told of one unit used (type 9), then the
                        // stack shrinks, and an emptied stack clears the slot.
                        if ((world.currentScreen != 0)
                                && (world.currentScreen != 4)) {
                            if (quickSlots[5] != -1) {
                                healFromItem(quickSlots[5]);
                                world.entities.addItem(quickSlots[5], 9, -1, false);
                                itemStacks[quickSlots[5]][2] -= 1;
                                if (itemStacks[quickSlots[5]][2] <= 0) {
                                    quickSlots[5] = -1;
                                }
                            }
                            world.dirtyFlags |= 1;
                            gameData.requestRepaint();
                        }
                        break;
                    case Canvas.KEY_STAR:
                        if ((world.currentScreen != 0)
                                && ((world.currentScreen != 4))) {
                            // Star does the same for item slot 4, reporting the use as type 8.
                            if (quickSlots[4] != -1) {
                                healFromItem(quickSlots[4]);
                                world.entities.addItem(quickSlots[4], 8, -1, false);
                                itemStacks[quickSlots[4]][2] -= 1;
                                if (itemStacks[quickSlots[4]][2] <= 0) {
                                    quickSlots[4] = -1;
                                }
                            }
                            world.dirtyFlags |= 1;
                            gameData.requestRepaint();
                        }
                        break;
                    case Canvas.KEY_NUM0:
                        if ((world.currentScreen != 0)
                                && isIdleState(vars[10])) {
                            // Runs the action for the faced direction only while encounterState is
                            // below 30000 or cheatEnabled is set.
                            if (BuildingRules.cheatEnabled || (encounterState < 30000)) {
                                world.entities.performAction(vars[9]);
                            }
                            world.dirtyFlags |= 1;
                            gameData.requestRepaint();
                        }
                        break;
                    case Canvas.KEY_NUM1:
                        if ((world.currentScreen != 0)
                                && ((world.currentScreen != 4))
                                && !busy) {
                            // The && chain short-circuits, so castSpell is attempted only with a
                            // bound slot and enough stats[20]. Spell 9 then drains stats[20] to
                            // zero, and spell 16 consumes one unit from row potionSlotBase - 1.
                            // Because getItemCost returns 10000 for spell 16 with an empty stack,
                            // it cannot be cast while stats[20] stays below that.
                            if (quickSlots[0] >= 0 && (stats[20] >= getItemCost(quickSlots[0], true))
                                    && world.entities.castSpell(this, spells[quickSlots[0]], vars[9])) {
                                vars[44] = quickSlots[0];
                                stats[20] -= getItemCost(quickSlots[0], true);
                                if (quickSlots[0] == 9) {
                                    stats[20] = 0;
                                }
                                if (quickSlots[0] == 16) {
                                    world.entities.addItem(potionSlotBase - 1, 12, -1, false);
                                    itemStacks[potionSlotBase - 1][2] -= 1;
                                }
                                lastUseTimes[0][0] = System.currentTimeMillis();
                                spells[quickSlots[0]][4] = 0; // put on cooldown
                            }
                            world.dirtyFlags |= 1;
                            gameData.requestRepaint();
                        }
                        break;
                    case Canvas.KEY_NUM3:
                        if ((world.currentScreen != 0)
                                && ((world.currentScreen != 4))
                                && !busy) {
                            // Same as key 1 for skill slot 1, stamping its own lastUseTimes row.
                            if ((quickSlots[1] >= 0) && (stats[20] >= getItemCost(quickSlots[1], true))
                                    && world.entities.castSpell(this, spells[quickSlots[1]], vars[9])) {
                                vars[44] = quickSlots[1];
                                stats[20] -= getItemCost(quickSlots[1], true);
                                if (quickSlots[1] == 9) {
                                    stats[20] = 0;
                                }
                                if (quickSlots[1] == 16) {
                                    world.entities.addItem(potionSlotBase - 1, 12, -1, false);
                                    itemStacks[potionSlotBase - 1][2] -= 1;
                                }
                                lastUseTimes[1][0] = System.currentTimeMillis();
                                spells[quickSlots[1]][4] = 0; // put on cooldown
                            }
                            world.dirtyFlags |= 1;
                            gameData.requestRepaint();
                        }
                        break;
                    case Canvas.KEY_NUM7:
                        if ((world.currentScreen != 0)
                                && ((world.currentScreen != 4))
                                && !busy) {
                            // Same as key 1 for skill slot 2.
                            if ((quickSlots[2] >= 0) && (stats[20] >= getItemCost(quickSlots[2], true))
                                    && world.entities.castSpell(this, spells[quickSlots[2]], vars[9])) {
                                vars[44] = quickSlots[2];
                                stats[20] -= getItemCost(quickSlots[2], true);
                                if (quickSlots[2] == 9) {
                                    stats[20] = 0;
                                }
                                if (quickSlots[2] == 16) {
                                    world.entities.addItem(potionSlotBase - 1, 12, -1, false);
                                    itemStacks[potionSlotBase - 1][2] -= 1;
                                }
                                lastUseTimes[2][0] = System.currentTimeMillis();
                                spells[quickSlots[2]][4] = 0; // put on cooldown
                            }
                            world.dirtyFlags |= 1;
                            gameData.requestRepaint();
                        }
                        break;
                    case Canvas.KEY_NUM9:
                        if ((world.currentScreen != 0)
                                && ((world.currentScreen != 4))
                                && !busy) {
                            // Same as key 1 for skill slot 3.
                            if ((quickSlots[3] >= 0) && (stats[20] >= getItemCost(quickSlots[3], true))
                                    && world.entities.castSpell(this, spells[quickSlots[3]], vars[9])) {
                                vars[44] = quickSlots[3];
                                stats[20] -= getItemCost(quickSlots[3], true);
                                if (quickSlots[3] == 9) {
                                    stats[20] = 0;
                                }
                                if (quickSlots[3] == 16) {
                                    world.entities.addItem(potionSlotBase - 1, 12, -1, false);
                                    itemStacks[potionSlotBase - 1][2] -= 1;
                                }
                                lastUseTimes[3][0] = System.currentTimeMillis();
                                spells[quickSlots[3]][4] = 0; // put on cooldown
                            }
                            world.dirtyFlags |= 1;
                            gameData.requestRepaint();
                        }
                        break;
                    default:
                        break;
                } // end switch

                // dir stays -1 unless a direction key arrived in an idle state.
                if (dir >= 0) {
                    if (gameData.getMode() != 0) {
                        closing = false;
                    }
                    // In state 11 a direction either restores closing when resumeAfterTurn is set,
                    // or copies vars[32] into vars[22], the direction updatePosition moves in; it
                    // then plays the turn and returns without starting a walk.
                    if (vars[10] == 11) {
                        if (resumeAfterTurn) { 
                            closing = true;
                            resumeAfterTurn = false;
                        } else { 
                            vars[22] = vars[32]; 
                        }
                        setAnimation(dir, dir, vars[10]);
                        world.dirtyFlags |= 1;
                        return;
                    }
                    // The first press toward a new direction only turns; a press in the already
                    // faced direction starts the walk state 1 from frame 1.
                    if (vars[9] != dir) { // turn first
                        setAnimation(dir, dir, vars[10]);
                    } else {
                        if (vars[10] != 1) { // not already walking
                            setAnimation(dir, dir, 1);
                            vars[6] = 1; // start at walk frame 1
                            world.dirtyFlags |= 1;
                        }                        
                    }
                }
            }
        }
    }

    /**
     * States 0, 1, 11 and 41 accept direction keys and the key 0 action.
     */
    private static boolean isIdleState(byte state) {
        if ((state == 0) 
                || (state == 1) 
                || (state == 11) 
                || (state == 41)) {
            return true;
        }
        return false;
    }

    /**
     * The step direction is vars[22], or 0 while closing. The hero moves only when findTargetAt
     * finds nothing at the new point; it then stores the tile coordinates in vars[0] and vars[1]
     * and sets bit 2 of dirtyFlags. A blocked step leaves position and tile unchanged.
     */
    final void updatePosition() {
        short[] isoPosition;
        byte dir = vars[22];
        if (closing) {
            dir = 0;
        }
        short newX = (isoPosition = world.isoToScreen(stats[0], stats[1], dir, vars[9]) )[0];
        short newY = isoPosition[1];
        Actor target;
        if ((target = world.findTargetAt(newX, newY, this, true, null, 3)) == null) {
            stats[0] = newX;
            stats[1] = newY;
            short newIsoPos[] = world.screenToIsoPoint(stats[0], stats[1], null, true);
            vars[0] = (byte) newIsoPos[0];
            vars[1] = (byte) newIsoPos[1];
            world.dirtyFlags |= 2;
        }
    }

    final void paintHud(Graphics g) {
        int color1;
        short screenPos[];
        // Nothing is drawn before frames are loaded or while hidden.
        if (frames == null) {
            return;
        }
        if (hidden) {
            return;
        }
        g.setColor(4670015);
        screenPos = gameData.getLayoutPoint(null, gameData.hudSprites, GameData.screenWidth / 2, GameData.screenHeight / 2, 0, 4); // HP bar
        // The hp bar is 48 pixels at full health, so 30 of 60 hp draws 24 pixels; stats[5] must be
        // nonzero.
        color1 = (stats[3] * 48) / stats[5];
        short hp[] = {screenPos[0], screenPos[1], (short) (color1 + screenPos[0]), (short) (screenPos[1] + 7)};
        gameData.drawSprite(g, gameData.hudSprites, screenPos[0], screenPos[1], 1, 0, hp);
        screenPos = gameData.getLayoutPoint(null, gameData.hudSprites, GameData.screenWidth / 2, GameData.screenHeight / 2, 0, 5); // FOOD bar
        color1 = 0;
        // The food bar spans 58 pixels against the current cap, so 100 food under the 200 cap
        // draws 29 pixels.
        if (world.gameData.purchases[0] == 0) {
            color1 = (stats[20] * 58) / 100;
        } else {
            color1 = (stats[20] * 58) / 200;
        }
        short food[] = {screenPos[0], screenPos[1], (short) (color1 + screenPos[0]), (short) (screenPos[1] + 6)};
        gameData.drawSprite(g, gameData.hudSprites, screenPos[0], screenPos[1], 1, 1, food);
        screenPos = gameData.getLayoutPoint(null, gameData.hudSprites, GameData.screenWidth / 2, GameData.screenHeight / 2, 0, 6); // EXP bar
        // The exp bar spans 54 pixels, and expBar[1] is never zero because it starts at 100 and
        // only grows.
        color1 = (expBar[0] * 54) / expBar[1];
        short exp[] = {screenPos[0], screenPos[1], (short) (color1 + screenPos[0]), (short) (screenPos[1] + 6)};        
        gameData.drawSprite(g, gameData.hudSprites, screenPos[0], screenPos[1], 1, 2, exp);
        gameData.drawSprite(g, gameData.hudSprites, GameData.screenWidth / 2, GameData.screenHeight / 2, 0, -1, null);        
        g.setColor(1827328);
        // Each of the three side bars is 20 pixels at a value of 400, so 200 draws 10 pixels.
        if (this.barValue1 > 0) {
            int size = (this.barValue1 * 20) / 400;
            gameData.drawSprite(g, gameData.hudSprites, 2, 55, 8, 18, null);
            g.fillRect(22, 62, size, 3);
        }
        if (this.barValue2 > 0) {
            int size = (this.barValue2 * 20) / 400;
            gameData.drawSprite(g, gameData.hudSprites, 2, 71, 8, 19, null);
            g.fillRect(22, 78, size, 3);
        }
        if (this.barValue3 > 0) {
            int size = (this.barValue3 * 20) / 400;
            gameData.drawSprite(g, gameData.hudSprites, 2, 87, 8, 20, null);
            g.fillRect(22, 94, size, 3);
        }
        int height = gameData.font.getHeight();
        int logo = (GameData.screenWidth - 48) - 30;
        if (pendingTimer > 0) { // timed effect bar
            // The effect bar fills targetInfo[1] / targetInfo[0] of 48 pixels beside effectLabel.
            int size = (targetInfo[1] * 48) / targetInfo[0];
            world.gameData.drawSprite(g, world.gameData.hudSprites, logo, 5, 14, 0, null);
            g.setColor(0x00FFFFFF);
            g.setFont(gameData.font);
            g.drawString(effectLabel, logo + 40, 8, 17);
            short timer[] = {(short) (logo + 20), (short) (height + 5 + 7), (short) ((logo + 20 + size)), (short) (height + 5 + 12)};
            world.gameData.drawSprite(g, world.gameData.hudSprites, logo + 15, height + 5 + 7, 1, 0, timer);
        }
        if (badgeCount > 0) {
            world.gameData.drawNumber(g, GameData.screenWidth - 53, height + 60 + 5, "@", false, null, 7, 13);
            // The count is shifted left 13 pixels per digit so it ends where the "@" begins;
            // counts of 100 or more all use the three-digit offset.
            if (badgeCount < 10) {
                world.gameData.drawNumber(g, (GameData.screenWidth - 53) - 13, height + 60 + 5, new StringBuffer().append(badgeCount).toString(), false, null, 7, 13);
            } else if ( badgeCount < 100) {
                world.gameData.drawNumber(g, (GameData.screenWidth - 53) - 26, height + 60 + 5, new StringBuffer().append(badgeCount).toString(), false, null, 7, 13);
            } else {
                world.gameData.drawNumber(g, (GameData.screenWidth - 53) - 39, height + 60 + 5, new StringBuffer().append(badgeCount).toString(), false, null, 7, 13);
            }
        }
        // Item slots 4 and 5 use layout points 11 and 12 and icon 7 for hp rows (below 3) or 8 for
        // food rows. Counts above 9 start 5 pixels further left to fit two digits. The frame
        // sprites 14 and 15 are drawn even when the slot is empty.
        for (int c = 0; c < 2; c++) { // item quick slots
            if (quickSlots[c + 4] >= 0) {
                screenPos = gameData.getLayoutPoint(null, gameData.hudSprites, GameData.screenWidth / 2, GameData.screenHeight / 2, 0, c + 11);
                gameData.drawSprite(g, gameData.hudSprites, screenPos[0] - 6, screenPos[1] - 8, 9, quickSlots[c + 4] < 3 ? 7 : 8, null);
                if (itemStacks[quickSlots[c + 4]][2] > 9) {
                    world.gameData.drawNumber(g, screenPos[0] - 1, screenPos[1] - 2, new StringBuffer().append(itemStacks[quickSlots[c + 4]][2]).toString(), false, null, 6, 5);
                } else {
                    world.gameData.drawNumber(g, screenPos[0] + 4, screenPos[1] - 2, new StringBuffer().append(itemStacks[quickSlots[c + 4]][2]).toString(), false, null, 6, 5);
                }
            }
            screenPos = gameData.getLayoutPoint(null, gameData.hudSprites, GameData.screenWidth / 2, GameData.screenHeight / 2, 0, c + 11);
            gameData.drawSprite(g, gameData.hudSprites, screenPos[0] - 8, screenPos[1] - 9, 6, c + 14, null);
        }
        // Skill slots use layout points 7 to 10 and get a grey overlay (sprite 21) when stats[20]
        // is short or the spell is cooling down. Their frames are sprites 1, 3, 7 and 9, the same
        // numbers as the keys that fire them.
        for (int c = 0; c < 4; c++) { // skill quick slots
            screenPos = gameData.getLayoutPoint(null, gameData.hudSprites, GameData.screenWidth / 2, GameData.screenHeight / 2, 0, c + 7);
            if (quickSlots[c] >= 0) {
                world.gameData.drawSprite(g, world.gameData.hudSprites, screenPos[0], screenPos[1], 8, quickSlots[c], null);
                if (stats[20] < getItemCost(quickSlots[c], false) || spells[quickSlots[c]][4] < spells[quickSlots[c]][2]) { // not affordable or cooling down, grey out
                    world.gameData.drawSprite(g, world.gameData.hudSprites, screenPos[0], screenPos[1], 8, 21, null);
                }
            }
            gameData.drawSprite(g, gameData.hudSprites, screenPos[0] - 7, screenPos[1] - 9, 6, c < 2 ? (c * 2) + 1 : (2*(c + 1)) + 1, null);
        }
        // The key 0 slot uses layout point 13 and frame sprite 0, and is greyed while
        // encounterState is 30001.
        screenPos = gameData.getLayoutPoint(null, gameData.hudSprites, GameData.screenWidth / 2, GameData.screenHeight / 2, 0, 13);
        if (encounterState == 30001) {
            world.gameData.drawSprite(g, world.gameData.hudSprites, screenPos[0], screenPos[1], 8, 21, null);
        }
        gameData.drawSprite(g, gameData.hudSprites, screenPos[0] - 7, screenPos[1] - 9, 6, 0, null);
        // A message is drawn only once it has risen to screenHeight - 30, so messages queued below
        // that line stay hidden until updateTick scrolls them up.
        for (int c = 0; c < (messages.size() / 2); c++) {
            int[] msgPos;
            if ((msgPos =
                    (int[]) messages.elementAt((c << 1) + 1))[0] <= (GameData.screenHeight - 30)) {
                g.setColor(23295);
                g.setColor(0x00000000);
                GameData.drawOutlinedString(messages.elementAt(c << 1).toString(), GameData.screenWidth / 2, msgPos[0], g, 0, 0x00FFFFFF, 1 | 16);
            }
        }
        // Resets the clip to the full screen for whatever draws next.
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
    }

    /**
     * The menu is locked while world.packedState(2, 0, false) is any of the five listed values.
     */
    final boolean isMenuAvailable() {
        int t;
        if (((t = world.packedState(2, 0, false)) == 6
                || t == 7
                || t == 14
                || t == 21
                || t == 35)) { // menu lockout
            return false;
        }
        return true;
    }

    /**
     * Scans skillTable rows from 0 to size / 2 - 2 for items whose column 4 has the same tens
     * digit as targetCategory. A units digit of 0 in targetCategory accepts any subcategory, so 20
     * accepts 21 and 25 while 23 accepts only 23. One match is chosen through world.randomInt and
     * added as a single potion with a message. No match adds nothing.
     */
    final void useRandomItem() {
        Vector itemList = new Vector();
        for (int c = 0; c <= ((gameData.skillTable.size() / 2) - 2); c++) {
            int cat;
            if ((cat = GameData.lookup(gameData.skillTable, c, 4, 0, null, false)) / 10 == targetCategory / 10) {
                if ((targetCategory % 10) == 0) { // any sub category
                    itemList.addElement(new StringBuffer().append(c).toString());
                } else if ((cat % 10) == (targetCategory % 10)) {
                    itemList.addElement(new StringBuffer().append(c).toString()); // add item idx
                }
            }
        }
        if (itemList.size() > 0) {
            int rng = world.randomInt(itemList.size());
            addItem((byte) Integer.parseInt(itemList.elementAt((byte) rng).toString()), 5, 1, true);
        }
    }

    /**
     * Checks quest rows 11 to 15 and updates only the first active one (state 1) whose target in
     * column 2 equals entityId, adding the amount to column 4. Reaching the goal in column 3 marks
     * it state 2 and, if no screen is pending, queues screen 9.
     */
    private void advanceQuest(int entityId, int type) {
        for (int c = 0; c < 5; c++) {
            if ((world.questState[c + 11][0] == 1) && (entityId == world.questState[c+11][2])) { // if active and matching
                world.questState[c + 11][4] += type;
                if (world.questState[c + 11][4] >= world.questState[c + 11][3]) {
                    world.questState[c + 11][0] = 2;
                    if (world.nextScreenId == 0) {
                        world.nextScreenId = 9;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Reads column 3 of textTable, narrowed to a byte. Spell 16 instead costs 0 while row
     * potionSlotBase - 1 holds any stock, and 10000 otherwise.
     */
    private short getItemCost(int scrollType, boolean input) {
        short cost = 0;
        cost = (byte) GameData.lookup(world.gameData.textTable, scrollType, 3, 0, null, false);
        if (scrollType == 16) {
            if (world.hero.itemStacks[potionSlotBase - 1][2] > 0) { 
                return 0;
            } else {
                return 10000;
            }
        }
        return cost;
    }

}
