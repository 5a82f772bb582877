/*
 * Tests talk triggers, quests, shops and stage flags by moving the hero. place() puts him on a
 * tile inside paused(), walkInto() steps him up into a trigger and waits for a dialog, and the
 * dialog's private lines are read by reflection. Shop tests open the merchant or the smith through
 * their trigger, set BaseMenu.selected directly and press OK, then check gold, stacks and bag
 * records against the prices. Quest rows in world.questState go from 1 to 2 when the goal is met
 * and to 3 once paid.
 */
package jdev;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Talking, quests, the merchant and the smith, stage flags; and the rules they rest on. */
public class QuestShopTest extends GameHarness {

	/** puts the hero on tile x,y facing dir (0 down, 1 right, 2 up, 3 left) */
	static void place(int x, int y, int dir) {
		paused(() -> {
			// Sets the pixel position from screenToIso and the tile fields vars[0..1] together, so
			// both describe the same tile.
			short[] p = world.screenToIso(x, y, new short[2]);
			world.hero.stats[0] = p[0];
			world.hero.stats[1] = p[1];
			world.hero.vars[0] = (byte) x;
			world.hero.vars[1] = (byte) y;
			world.hero.setAnimation(dir, dir, 0);
		});
	}

	/** the text in the dialog box (waits for it) */
	static String said() throws Exception {
		waitFor(() -> game.dialog != null, 3000);
		java.lang.reflect.Field f = DialogHelper.class.getDeclaredField("lines");
		f.setAccessible(true);
		return String.join(" ", (String[]) f.get(game.dialog));
	}

	/** walks up from x,y+1 into the trigger at x,y; true if its script speaks */
	static boolean walkInto(int x, int y) {
		place(x, y + 1, 2);
		pause(100); // a frame off the trigger arms it
		return hold(-1, () -> game.dialog != null, 1500);
	}

	/** walks into the talk trigger at x,y: the script's first text */
	static String walkUpTo(int x, int y) throws Exception {
		assertTrue(walkInto(x, y));
		return said();
	}

	/** one step up onto the trigger the hero stands at, then key 0 to the NPC above it */
	static void stepUpAndTalk() {
		// Holds key -1 until the hero's tile row is 6, then key 0 (48) talks to the NPC.
		hold(-1, () -> world.hero.vars[1] == 6, 1000);
		press(48);
	}

	/** talks to the merchant (phase 0) or the smith (1): the shop is open on its first page */
	static void openShop(int phase) throws Exception {
		walkUpTo(phase == 0 ? 4 : 16, 6);
		dismiss();
		waitFor(() -> state() == 8 && world.entityList.size() > 0, 3000);
		// BaseMenu.page equals the phase on the first page: 0 for the merchant, 1 for the smith.
		assertEquals(phase, BaseMenu.page);
	}

	/** the index of bag row id (equipment) in the hero's bag, -1 none */
	static int inBag(int id) {
		for (int i = 0; i < world.hero.bag.size(); i++) {
			if (((byte[]) world.hero.bag.elementAt(i))[0] == id) {
				return i;
			}
		}
		return -1;
	}

	/** puts the shop's cursor on the stack (index into itemStacks) of the current list */
	static void selectStack(int i) {
		paused(() -> {
			for (int k = 0; k < BaseMenu.items.length; k++) {
				// Rows whose column 3 is 8 or more are stacks, and column 0 holds the stack index.
				// If several match, the last one wins.
				if (BaseMenu.items[k][3] >= 8 && BaseMenu.items[k][0] == i) {
					BaseMenu.selected = (short) k;
				}
			}
		});
	}

	static int stack(int i) {
		return world.hero.itemStacks[i][2];
	}

	/** kills the next boar of the field: hp 1, in front of the hero, one strike */
	static void killBoar() {
		// questState[0][4] is the kill count of quest 0; the wait at the end ends when it has
		// risen by one.
		int kills = world.questState[0][4];
		paused(() -> {
			for (int i = 0; i < world.monsterList.size(); i++) {
				Actor a = (Actor) world.monsterList.elementAt(i);
				// Moves the first active boar to tile (11, 6) with 1 hp; return stops after that
				// one.
				if (a.name == 4 && a.active) {
					short[] p = world.screenToIso(11, 6, new short[2]);
					a.stats[0] = p[0];
					a.stats[1] = p[1];
					a.stats[3] = 1;
					return;
				}
			}
		});
		// Facing 0 (down) from (11, 5), the hero has the boar right in front, so one OK strike
		// kills it.
		place(11, 5, 0);
		press(-5);
		waitFor(() -> world.questState[0][4] == kills + 1, 3000);
	}

	@Test
	public void talkTriggerAndKeyZeroRunTheNpcScript() throws Exception {
		newGame();
		place(10, 6, 2);
		press(48);
		assertNull("key 0 is locked in a new game", game.dialog);
		assertEquals(world.labels[4][0], walkUpTo(10, 6));
		dismiss();
		assertTrue("the elder unlocks key 0", world.hero.encounterState < 30000);
		assertEquals("stopped to listen", 0, world.hero.vars[10]);
		stepUpAndTalk();
		assertEquals("Trưởng làng: " + world.labels[4][1], said());
		dismiss();
	}

	@Test
	public void killQuestCountsOnTheHudAndTheGiverPaysOnce() throws Exception {
		newGame();
		walkUpTo(10, 6);
		dismiss();
		// Quest 0 is now started. Column 3 holds the 5 kills wanted and column 4 the 0 counted so
		// far.
		assertArrayEquals(new byte[] { 1, 2, 4, 5, 0 }, world.questState[0]);
		// Holding -2 from tile (10, 20) leads into the field, screen 9.
		place(10, 20, 0);
		assertTrue(hold(-2, () -> world.currentScreen == 9, 8000));
		dismiss();
		for (int k = 1; k <= 5; k++) {
			killBoar();
			assertTrue("banner of quest 0", world.questVisible && world.activeQuest == 0);
			// The quest stays at 1 for kills 1 to 4; the fifth kill sets 2.
			assertEquals(k < 5 ? 1 : 2, world.questState[0][0]);
		}
		assertTrue(hold(-1, () -> world.currentScreen == 8, 6000));
		dismiss();
		int gold = world.hero.gold;
		int potions = stack(1);
		// At state 2 the elder pays 100 gold and one potion in stack 1, and the quest moves to 3.
		// Talking again with key 0 shows the same line and pays nothing more.
		assertEquals(world.labels[4][2], walkUpTo(10, 6));
		dismiss();
		assertEquals(3, world.questState[0][0]);
		assertEquals(gold + 100, world.hero.gold);
		assertEquals(potions + 1, stack(1));
		stepUpAndTalk();
		assertEquals("Trưởng làng: " + world.labels[4][2], said());
		dismiss();
		assertEquals("paid once", gold + 100, world.hero.gold);
	}

	@Test
	public void collectQuestCountsPickupsAndPaysWhenTheBagHasRoom() throws Exception {
		newGame();
		short[] at = world.screenToIso(6, 13, new short[2]);
		// Material n fills stack 34 + n. This one is picked up before quest 14 starts, so its
		// count stays 0.
		paused(() -> world.entities.drops.addElement(new short[] { 0, at[0], at[1], 5, 1 }));
		place(7, 13, 3);
		assertTrue(hold(-3, () -> stack(34) == 1, 2000));
		assertEquals("no count before the quest starts", 0, world.questState[14][4]);
		assertEquals(world.labels[5][0], walkUpTo(3, 13));
		dismiss();
		assertArrayEquals(new byte[] { 1, 1, 0, 5, 0 }, world.questState[14]);
		paused(() -> {
			// Two of material 1 and five of material 0 are dropped. Only the quest's material 0
			// counts, and 5 reaches the goal.
			world.entities.drops.addElement(new short[] { 1, at[0], at[1], 5, 2 });
			world.entities.drops.addElement(new short[] { 0, at[0], at[1], 5, 5 });
		});
		place(7, 13, 3);
		assertTrue(hold(-3, () -> world.entities.drops.isEmpty(), 2000));
		assertEquals("only its material counts", 5, world.questState[14][4]);
		assertEquals("done at the count", 2, world.questState[14][0]);
		int gold = world.hero.gold;
		paused(() -> {
			// 42 blank records fill the bag, so the giver refuses with messages[39] and the quest
			// stays at 2.
			for (int i = 0; i < 42; i++) {
				world.hero.bag.addElement(new byte[8]);
			}
		});
		assertEquals(world.labels[5][2], walkUpTo(3, 13));
		press(-5);
		assertEquals(world.messages[39], said());
		dismiss();
		assertEquals("bag full: not paid", 2, world.questState[14][0]);
		paused(() -> world.hero.bag.removeAllElements());
		int exp = world.hero.expBar[0];
		walkUpTo(3, 13);
		dismiss();
		assertEquals(3, world.questState[14][0]);
		// The reward is equipment 21 in the bag, 150 gold and some exp. Five of the six hides are
		// taken, and one herb lands in one of stacks 50 to 57.
		assertTrue(inBag(21) >= 0);
		assertEquals(gold + 150, world.hero.gold);
		assertTrue(world.hero.expBar[0] != exp);
		assertEquals("five hides are taken", 1, stack(34));
		int herbs = 0;
		for (int i = 16; i < 24; i++) {
			herbs += stack(34 + i);
		}
		assertEquals("a random herb (category 30)", 1, herbs);
	}

	@Test
	public void merchantSellsForGoldAndBuysBackForAQuarter() throws Exception {
		newGame();
		paused(() -> world.hero.gold = 500);
		openShop(0);
		// OK on the first page opens page 2. The next OK buys the first piece for 60 gold: 500 to
		// 440.
		press(-5);
		assertEquals(2, BaseMenu.page);
		press(-5);
		assertEquals("Đã muaKiếm GỗX1", said());
		dismiss();
		assertEquals(440, world.hero.gold);
		assertTrue(inBag(0) >= 0);
		selectStack(0);
		press(-5);
		// The quantity box starts at 1, and two -4 presses make 3. Three potions at 20 cost 60:
		// stack 10 to 13, gold 440 to 380.
		assertEquals("quantity box", 1, BaseMenu.quantityMode);
		press(-4);
		press(-4);
		press(-5);
		dismiss();
		assertEquals(13, stack(0));
		assertEquals(380, world.hero.gold);
		// Back, -2 and OK open page 3 for selling. The piece bought for 60 sells for 15: 380 to
		// 395.
		press(-7);
		press(-2);
		press(-5);
		assertEquals(3, BaseMenu.page);
		press(-5);
		assertEquals(world.messages[86] + 15, said());
		dismiss();
		assertEquals(395, world.hero.gold);
		assertEquals(-1, inBag(0));
	}

	@Test
	public void merchantRefusesWithoutGoldForSmsItemsAndFullStacksAndSellsAtAQuarter() throws Exception {
		newGame();
		paused(() -> world.hero.gold = 59);
		openShop(0);
		// 59 gold is one short of the 60 piece, so messages[85] refuses and the bag stays empty.
		press(-5);
		press(-5);
		assertEquals(world.messages[85], said());
		dismiss();
		assertEquals(-1, inBag(0));
		// Each listed row is either a stack or has no entry in column 10 of itemTable.
		for (int k = 0; k < BaseMenu.items.length; k++) {
			assertTrue("forged pieces are the smith's", BaseMenu.items[k][3] >= 8
					|| TextUtil.lookup(game.itemTable, BaseMenu.items[k][0], 10, 0, null, false) < 0);
		}
		// Stack 7 has price 1 and is not sold for gold, so neither a dialog nor the quantity box
		// comes up.
		selectStack(7);
		press(-5);
		assertNull("price 1: an SMS item, not for gold", game.dialog);
		assertEquals(0, BaseMenu.quantityMode);
		// A stack at 99 cannot grow, so the refusal starts with messages[40] and the gold stays
		// 59.
		paused(() -> world.hero.itemStacks[0][2] = 99);
		selectStack(0);
		press(-5);
		assertTrue(said().startsWith(world.messages[40]));
		dismiss();
		assertEquals(0, BaseMenu.quantityMode);
		assertEquals(59, world.hero.gold);
		press(-7);
		press(-2);
		press(-5);
		selectStack(0);
		press(-5);
		// Selling opens quantityMode 2, and one -4 makes it 2. Two potions at 20 / 4 = 5 each
		// bring 10 gold (59 to 69), and the stack goes from 99 to 97.
		assertEquals(2, BaseMenu.quantityMode);
		press(-4);
		press(-5);
		assertEquals("two potions at 20 / 4", world.messages[86] + 10, said());
		dismiss();
		assertEquals(69, world.hero.gold);
		assertEquals(97, stack(0));
	}

	@Test
	public void smithForgesFromTheBaseItemMaterialsAndGold() throws Exception {
		newGame();
		paused(() -> {
			world.hero.gold = 200;
			// This is base piece 2 plus 3 of material 0 and 2 of material 9, in stacks 34 and 43.
			world.hero.addItem(2, 0, 1, false);
			world.hero.addItem(0, 5, 3, false);
			world.hero.addItem(9, 5, 2, false);
		});
		openShop(1);
		press(-5);
		assertEquals(4, BaseMenu.page);
		assertEquals(3, BaseMenu.items[0][0]);
		press(-5);
		assertEquals(world.messages[88], said());
		dismiss();
		// The fee 330 / 2 = 165 takes gold from 200 to 35, and both material stacks empty.
		assertEquals("fee 330 / 2", 35, world.hero.gold);
		assertTrue(inBag(3) >= 0);
		assertEquals(-1, inBag(2));
		assertEquals(0, stack(34));
		assertEquals(0, stack(43));
	}

	@Test
	public void forgeNeedsGoldAndEachMaterial() throws Exception {
		newGame();
		paused(() -> {
			// 164 is one under the 165 fee, so messages[85] refuses first. At 165 the single bone
			// makes messages[87] refuse instead.
			world.hero.gold = 164;
			world.hero.addItem(2, 0, 1, false);
			world.hero.addItem(0, 5, 3, false);
			world.hero.addItem(9, 5, 1, false);
		});
		openShop(1);
		press(-5);
		press(-5);
		assertEquals(world.messages[85], said());
		dismiss();
		paused(() -> world.hero.gold = 165);
		press(-5);
		assertEquals("one bone short", world.messages[87], said());
		dismiss();
		assertEquals(165, world.hero.gold);
		assertTrue(inBag(2) >= 0);
		assertEquals(3, stack(34));
		// Each forge row's column 2 in itemTable is above 1.
		for (int k = 0; k < BaseMenu.items.length; k++) {
			assertTrue(TextUtil.lookup(game.itemTable, BaseMenu.items[k][0], 2, 0, null, false) > 1);
		}
		BaseMenu shop = (BaseMenu) world.entityList.elementAt(0);
		paused(() -> { // an empty forge list paints (it divided by zero rows)
			// An empty item list with itemCount 0 has to paint without throwing.
			BaseMenu.items = new byte[0][];
			shop.itemCount = 0;
			shop.paint(Image.createImage(240, 320).getGraphics());
		});
	}

	@Test
	public void stageFlagsKeepTheOpenedChestAndTheWelcomeOnReentry() throws Exception {
		newGame();
		int gold = world.hero.gold;
		// The trigger at (18, 19) is a chest: it gives 100 gold and 3 potions (10 to 13) and
		// leaves the hero standing on row 20.
		assertEquals(world.labels[7][0], walkUpTo(18, 19));
		dismiss();
		pause(300);
		assertEquals("stands at the chest", 0, world.hero.vars[10]);
		assertEquals(20, world.hero.vars[1]);
		assertEquals(gold + 100, world.hero.gold);
		assertEquals(13, stack(0));
		// Flags 1 and 7, read with getKindLevel(-1, n, 0, false), are 0 after the welcome and the
		// chest. They stay 0 after leaving and re-entering, so neither comes back.
		assertEquals(0, world.getKindLevel(-1, 7, 0, false));
		assertFalse("opened once", walkInto(18, 19));
		// Holding -2 from (10, 21) reaches the field. Holding -1 returns to the town, screen 8.
		place(10, 21, 0);
		assertTrue(hold(-2, () -> world.currentScreen == 9, 5000));
		dismiss();
		assertTrue(hold(-1, () -> world.currentScreen == 8, 6000));
		pause(500);
		assertNull("no welcome on re-entry", game.dialog);
		assertEquals(0, world.getKindLevel(-1, 1, 0, false));
		assertEquals(0, world.getKindLevel(-1, 7, 0, false));
		assertFalse("still opened", walkInto(18, 19));
		assertEquals(gold + 100, world.hero.gold);
	}
}
