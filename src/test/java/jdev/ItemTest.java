/*
 * Checks skills and items in the live game. Quick taps of number keys cast or use what the hotkeys
 * hold, and menu screens are opened directly by state number. Results are read from the hero's
 * fields, from HUD pixels, and by reflection from private fields of dialogs and screens. Set-up
 * mostly runs inside paused(), so the world is paused while fields change.
 */
package jdev;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Skill hotkeys, skill tree, potions and food, bag, equipment, craft, bag space. */
public class ItemTest extends GameHarness {

	/** a short key press, seen by the hero in one frame */
	static void tap(int key) {
		game.keyPressed(key);
		// The key is held only 10 ms so the hero sees one press. The 250 ms afterwards give the
		// game time to act before the next assert.
		pause(10);
		game.keyReleased(key);
		pause(250);
	}

	/** opens game state n with the screen handshake and returns its screen */
	static BaseMenu open(int n) {
		paused(() -> {
			// After switching the state, this clears entityList and sets inSubScreen. The new
			// screen's arrival as element 0 of entityList is what the wait below detects.
			world.packedState(0, n, true);
			world.entityList.removeAllElements();
			world.inSubScreen = true;
		});
		waitFor(() -> world.entityList.size() > 0, 3000);
		return (BaseMenu) world.entityList.elementAt(0);
	}

	static Object field(Object o, Class<?> c, String name) {
		try {
			// Reads a private field by reflection and turns any failure into a test failure.
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** the text of the dialog that comes up, then closes it */
	static String dialogText() {
		waitFor(() -> game.dialog != null, 3000);
		// DialogHelper keeps its wrapped text in the private lines array; its rows are joined with
		// spaces.
		String s = String.join(" ", (String[]) field(game.dialog, DialogHelper.class, "lines"));
		dismiss();
		return s;
	}

	static void idle() {
		waitFor(() -> world.hero.vars[10] == 0, 3000);
	}

	/** colour at the centre of hotkey c's icon on the HUD */
	static int hotkeyColour(int c) {
		Image img = Image.createImage(240, 320);
		// Hotkey c's icon sits at layout point c + 7 of hudSprites, laid out on the 240×320 image
		// that paintHud draws into.
		short[] p = game.getLayoutPoint(new short[2], game.hudSprites, 120, 160, 0, c + 7);
		int[] rgb = new int[1];
		paused(() -> world.hero.paintHud(img.getGraphics()));
		img.getRGB(rgb, 0, 1, p[0], p[1], 1, 1);
		// Masking off alpha lets the colour compare as 0xRRGGBB: 0xB0B0B0 when ready, 0x505050
		// while cooling down.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void hotkeyCastsItsSkillAndTheCooldownIsGreyed() {
		newGame();
		PlayerHud h = world.hero;
		assertEquals(0xB0B0B0, hotkeyColour(0));
		tap(49);
		// Key 1 casts skill 16 and records it in vars[44]. Its timer spells[16][4] drops to 0 and
		// refills to spells[16][2].
		assertEquals(16, h.vars[44]);
		assertEquals("a throwing knife spent", 2, h.itemStacks[33][2]);
		assertEquals(0, h.spells[16][4]);
		assertEquals("greyed while cooling down", 0x505050, hotkeyColour(0));
		waitFor(() -> h.spells[16][4] == h.spells[16][2], 3000);
		assertEquals(0xB0B0B0, hotkeyColour(0));
	}

	@Test
	public void castSpellRefusesWhileCoolingDownOrShortOfFood() {
		newGame();
		PlayerHud h = world.hero;
		paused(() -> {
			// Skills 1 and 9 are learnt. Quick slots 1 and 2 map to keys 3 (51) and 7 (55), and
			// slot 4 to *.
			h.spells[1][1] = h.spells[9][1] = 1;
			h.quickSlots[1] = 1;
			h.quickSlots[2] = 9;
			h.quickSlots[4] = 1; // potion stack 1 on * must not touch skill 1's cooldown
			h.stats[20] = 5;
		});
		tap(51);
		// Skill 1 costs 8 food. With 5 it is refused and its timer stays full; with 100 it leaves
		// 92.
		assertEquals("food 5 < 8: refused", 5, h.stats[20]);
		assertEquals(h.spells[1][2], h.spells[1][4]);
		paused(() -> h.stats[20] = 100);
		tap(51);
		assertEquals(92, h.stats[20]);
		idle();
		tap(51);
		assertEquals("cooling down: refused", 92, h.stats[20]);
		idle();
		tap(55);
		assertEquals("skill 9 spends all the food", 0, h.stats[20]);
		idle();
		paused(() -> h.itemStacks[33][2] = 0);
		tap(49);
		assertEquals("no knives: refused", h.spells[16][2], h.spells[16][4]);
		// This direct call, outside the key path, shows that castSpell returns false for passive
		// skill 0.
		h.spells[0][1] = 1;
		assertFalse("a passive skill is never cast", world.entities.castSpell(h, h.spells[0], (byte) 0));
	}

	@Test
	public void skillTreeLearnsPutsOnAHotkeyAndShowsDetails() {
		newGame();
		PlayerHud h = world.hero;
		paused(() -> {
			h.skillPoints = 1;
			h.spells[1][1] = 2; // skill 2 needs skill 1 at level 2
			h.addItem(96, 6, 1, false);
			h.quickSlots[4] = 2;
		});
		BaseMenu s = open(9);
		assertTrue(s instanceof HeroPanel);
		// Key -3 moves the cursor to skill 2, and two OKs learn it with the single point.
		press(-3);
		assertEquals(2, s.selectedItem);
		press(-5);
		press(-5);
		assertEquals(1, h.spells[2][1]);
		assertEquals(0, h.skillPoints);
		// OK, -2, OK opens the hotkey row (menuState 1). Then -4 and OK put skill 2 on slot 1
		// while slot 4's potion stays.
		press(-5);
		press(-2);
		press(-5);
		assertEquals(1, s.menuState);
		press(-4);
		press(-5);
		assertEquals(2, h.quickSlots[1]);
		assertEquals("the potion stays on *", 2, h.quickSlots[4]);
		press(-7);
		press(-5);
		press(-2);
		press(-2);
		press(-5);
		assertEquals("details", 2, s.menuState);
		press(-7);
		press(-7);
		// Two backs (-7) leave the skill screen and reach the hub, state 14.
		assertEquals(14, state());
	}

	@Test
	public void skillTreeRequirementsPointsMaxLevelAndPassiveSkills() {
		newGame();
		PlayerHud h = world.hero;
		h.skillPoints = 1;
		BaseMenu s = open(9);
		press(-5);
		press(-5);
		assertEquals("skill 12 needs skill 8 at level 1", "Chưa đạt yêu cầu", dialogText());
		assertEquals(0, h.spells[12][1]);
		press(-1);
		press(-5);
		press(-2);
		press(-5);
		assertEquals(world.messages[96], dialogText());
		press(-7);
		paused(() -> h.spells[8][1] = 10);
		press(-5);
		press(-5);
		assertEquals(world.messages[94], dialogText());
		paused(() -> {
			h.spells[8][1] = 1;
			h.skillPoints = 0;
		});
		press(-5);
		press(-5);
		// Skill 8 at level 1 meets skill 12's requirement, but with no points messages[93]
		// followed by 1 comes up and nothing is learnt.
		assertEquals(world.messages[93] + "1", dialogText());
		assertEquals(1, h.spells[8][1]);
		// Row 4 holds a passive skill, so its menu lists only 1 and 6.
		paused(() -> s.selectedItem = 4);
		press(-5);
		assertArrayEquals("passive: no hotkey row", new byte[] { 1, 6 }, s.menuItems);
		assertEquals(1, EntityManager.getSkillKind((byte) 6));
		assertEquals(0, EntityManager.getSkillKind((byte) 9));
	}

	@Test
	public void starDrinksAndPoundEats() {
		newGame();
		PlayerHud h = world.hero;
		int kills = world.beastKills;
		paused(() -> {
			h.stats[3] = 10;
			h.stats[20] = 50;
		});
		// * (42) drinks from stack 0: hp 10 to 60, potions 10 to 9. # (35) eats from stack 3: food
		// 50 to 80. Each use adds one to beastKills.
		tap(42);
		assertEquals(60, h.stats[3]);
		assertEquals(9, h.itemStacks[0][2]);
		tap(35);
		assertEquals(80, h.stats[20]);
		assertEquals(2, h.itemStacks[3][2]);
		assertEquals(kills + 2, world.beastKills);
	}

	@Test
	public void healingCapsTitleBonusAndAutoPotion() {
		newGame();
		PlayerHud h = world.hero;
		try {
			paused(() -> {
				// Food caps at 100, or at 200 once purchases[0] is set.
				h.stats[20] = 90;
				h.healFromItem(3);
				assertEquals(100, h.stats[20]);
				game.purchases[0] = 1;
				h.stats[20] = 190;
				h.healFromItem(5);
				assertEquals(200, h.stats[20]);
				h.stats[3] = (short) (h.stats[5] - 5);
				h.healFromItem(0);
				assertEquals(h.stats[5], h.stats[3]);
				// With title kind 5 on, a potion heals 50 + 10% = 55, so hp 1 becomes 56.
				world.kindLevels[5][0] = world.kindLevels[5][1] = 1;
				h.stats[3] = 1;
				h.healFromItem(0);
				assertEquals("title kind 5: +10%", 56, h.stats[3]);
				game.purchases[3] = 1;
				h.stats[3] = 1;
			});
			waitFor(() -> h.stats[3] > 1, 2000);
			assertEquals("drank by himself below half hp", 9, h.itemStacks[0][2]);
		} finally {
			// Resets the purchases even if an assert failed, so later tests in the same run start
			// without them.
			game.purchases[0] = game.purchases[3] = 0;
		}
	}

	@Test
	public void bagUsesFoodPutsItOnPoundAndEquipsAPiece() {
		newGame();
		PlayerHud h = world.hero;
		paused(() -> {
			h.addItem(4, 0, 1, false);
			h.addItem(98, 6, 2, false);
			h.stats[20] = 10;
		});
		BaseMenu s = open(12);
		assertEquals("the sword, then stacks 0, 3, 4, 33", 5, BaseMenu.items.length);
		// OK on the first row equips the sword, emptying the bag.
		press(-5);
		assertEquals(5, h.equipment[0][0]);
		assertEquals(0, h.bag.size());
		assertEquals(10, game.records[9]);
		press(-2);
		press(-2);
		// After two -2 presses and two OKs, stack 4 is used: food 10 + 60 = 70, and one is left.
		press(-5);
		press(-5);
		assertEquals("used: 60 food", 70, h.stats[20]);
		assertEquals(1, h.itemStacks[4][2]);
		// OK, -2, OK then puts stack 4 on # (quickSlots[5]).
		press(-5);
		press(-2);
		press(-5);
		assertEquals(4, h.quickSlots[5]);
		assertEquals(12, state());
	}

	@Test
	public void equipmentScreenPutsOnAndTakesOff() {
		newGame();
		PlayerHud h = world.hero;
		short attack = h.stats[10];
		paused(() -> h.addItem(4, 0, 1, false));
		BaseMenu s = open(11);
		press(-5);
		assertEquals(1, s.menuState);
		press(-5);
		assertEquals(5, h.equipment[0][0]);
		assertEquals(5, h.vars[14]);
		// The sword adds 34 to attack stats[10]. Taking it off restores the value and puts the
		// piece back in the bag.
		assertEquals(attack + 34, h.stats[10]);
		assertEquals(10, game.records[9]);
		press(-5);
		assertEquals(0, h.equipment[0][0]);
		assertEquals(attack, h.stats[10]);
		assertEquals(1, h.bag.size());
		assertEquals(9, game.records[9]);
	}

	@Test
	public void equipReplacesAndUnequipRestoresStats() {
		newGame();
		PlayerHud h = world.hero;
		BaseMenu s = open(11);
		paused(() -> {
			short[] base = h.stats.clone();
			h.addItem(86, 0, 1, false); // amulet: hp +20
			h.addItem(87, 0, 1, false); // amulet: hp +30
			// equip takes bag element 0 each time. Equipping the +30 amulet sends the +20 one back
			// to the bag's front.
			s.equip((byte[]) h.bag.elementAt(0));
			assertEquals(base[5] + 20, h.stats[5]);
			s.equip((byte[]) h.bag.elementAt(0));
			assertEquals(base[5] + 30, h.stats[5]);
			assertEquals("the first one went back to the bag", 86, ((byte[]) h.bag.elementAt(0))[0]);
			h.stats[3] = h.stats[5];
			assertTrue(s.unequip(5));
			assertEquals(base[5], h.stats[5]);
			assertEquals("hp cut to the new max", base[5], h.stats[3]);
			assertEquals(base[9], h.stats[9]);
		});
	}

	@Test
	public void craftEnchantsAndSocketsAndTheShopShowsThem() {
		newGame();
		PlayerHud h = world.hero;
		paused(() -> {
			// Item 3 has one socket. Materials 118 and 100 become stacks that the craft screen
			// lists by label.
			h.addItem(3, 0, 1, false); // one socket
			h.addItem(118, 6, 1, false);
			h.addItem(100, 6, 1, false);
		});
		BaseMenu s = open(7);
		press(-5);
		assertArrayEquals(new String[] { "Hồng ngọc I x1", "Phù lực 1 x1" }, s.labels);
		press(-2);
		press(-5);
		dismiss();
		// The bag record is read after each craft. The first craft sets rec[4] to 1 and empties
		// stack 24; the second sets rec[5] to 1 and empties stack 6.
		byte[] rec = (byte[]) h.bag.elementAt(0);
		assertEquals(1, rec[4]);
		assertEquals(0, h.itemStacks[24][2]);
		press(-5);
		press(-5);
		dismiss();
		assertEquals(1, rec[5]);
		assertEquals(0, h.itemStacks[6][2]);
		press(-5);
		assertEquals("Không có vật phẩm phù hợp", dialogText());
		// Phase 0 selects the merchant, as openShop(0) in QuestShopTest does.
		world.phase = 0;
		BaseMenu shop = open(8);
		press(-2);
		press(-5);
		pause(300);
		// ShopScreen keeps the item detail text in its private wrappedLines.
		String text = String.join(" ", (String[]) field(shop, ShopScreen.class, "wrappedLines"));
		assertTrue(text, text.contains("Sát thương +10%") && text.contains("Công +3"));
	}

	@Test
	public void aFullBagRefusesNewThings() {
		newGame();
		PlayerHud h = world.hero;
		BaseMenu s = open(11);
		paused(() -> {
			h.addItem(1, 0, 1, false);
			// Equipping the piece empties the bag before it is filled.
			s.equip((byte[]) h.bag.elementAt(0));
			for (int i = 0; i < 39; i++) {
				assertTrue(h.addItem(0, 0, 1, false));
			}
			// 39 pieces plus the 3 stacks fill all 42 places, so new pieces and new stacks are
			// refused. An existing stack still grows: item 94 takes stack 0 from 10 to 11.
			assertFalse("39 pieces and 3 stacks fill the 42 places", h.addItem(0, 0, 1, true));
			assertFalse("a new stack", h.addItem(98, 6, 1, true));
			assertTrue("an old stack grows", h.addItem(94, 6, 1, true));
			assertEquals(11, h.itemStacks[0][2]);
			// The refusal queues messages[39] in the hero's private messages Vector.
			Vector m = (Vector) field(h, PlayerHud.class, "messages");
			assertEquals(world.messages[39], m.elementAt(0));
			assertEquals(39, h.bag.size());
		});
		// OK tries to take the equipped piece off. With no room, messages[39] shows and the
		// equipped id stays 2.
		press(-5);
		assertEquals(world.messages[39], dialogText());
		assertEquals(2, h.equipment[0][0]);
	}
}
