/*
 * Holds the game's data and runs the title screen. The constructor reads config.txt into numbered
 * sections, loads five text tables and the sprite definitions, builds the GameWorld and reads the
 * settings record. tick runs either the title menu or one world update followed by a render into
 * the back buffer. Stages load from stage files into the world's tile grid, and a saved game is
 * written to record store 9 and settings to record store 0. saveGame and loadGame must use the
 * same field order.
 */
package jdev;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Tài nguyên của trò chơi: văn bản, bảng, sprite, màn chơi, bản ghi và màn hình tiêu đề.
 */
public final class GameData extends TextUtil {

	protected GameWorld world;
	/**
	 * One string per "#n" section of config.txt, with its lines joined by newlines; n must be
	 * 0..30.
	 */
	protected String[] configData = new String[31];
	/**
	 * Each is laid out by loadTable: header, row count, then an int[] and a String[] per row.
	 */
	protected Vector itemTable, skillTable, textTable, questTable, messages;
	protected short[][][] spriteFrames;
	protected int[] spriteAttributes;
	protected Vector hitAnims = new Vector(), critHitAnims = new Vector();
	/**
	 * One counter per shop offer, indexed by the third value of each buyOffer entry and kept in
	 * the settings record.
	 */
	protected byte[] purchases = new byte[4];
	protected byte[] tipFlags = new byte[4];
	/**
	 * Sixteen ints set through loadSprite and saved and restored with the game.
	 */
	protected int[] records = new int[16];
	protected boolean ready = true;
	protected int soundSetting = 1;
	protected boolean dialogOpen;
	/**
	 * While above zero, the title screen drops keys and counts down by each frame's delta.
	 */
	protected static int idleTimeout;
	protected String menuResource = "Trò chơi mới\nTiếp tục\nThêm trò chơi\nThoát";
	protected String titleResource = "BACK END";
	private String[] resources = new String[5];
	private int state;
	private int titleRow;
	DialogHelper dialog;

	GameData() {
		String[] lines = readLines("/config.txt");
		int section = 0;
		for (int i = 0; i < lines.length; i++) {
			// Lines before the first header go to section 0, and a section given twice keeps
			// adding to the same entry.
			if (lines[i].startsWith("#")) {
				section = Integer.parseInt(lines[i].substring(1).trim());
			} else {
				configData[section] = configData[section] == null ? lines[i] : configData[section] + "\n" + lines[i];
			}
		}
		itemTable = loadTable("/items.txt");
		skillTable = loadTable("/materials.txt");
		textTable = loadTable("/skills.txt");
		questTable = loadTable("/quests.txt");
		messages = loadTable("/actors.txt");
		loadSprites();
		// The world is built before loadSettings because the settings record also restores
		// world.levelPointsCap.
		world = new GameWorld(this, 37);
		loadSettings();
		setResource(4, menuResource, false);
		setResource(1, titleResource, true);
		setState(0, -1);
	}

	/**
	 * Returns the resource's lines as UTF-8 with trailing CR removed and blank lines dropped, or
	 * null when the resource is missing or cannot be read.
	 */
	static String[] readLines(String name) {
		try {
			InputStream in = GameData.class.getResourceAsStream(name);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) > 0;) {
				out.write(chunk, 0, n);
			}
			in.close();
			String[] lines = split(new String(out.toByteArray(), "UTF-8"), '\n');
			Vector kept = new Vector();
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i].endsWith("\r") ? lines[i].substring(0, lines[i].length() - 1) : lines[i];
				if (line.trim().length() > 0) {
					kept.addElement(line);
				}
			}
			lines = new String[kept.size()];
			kept.copyInto(lines);
			return lines;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Text that is not a number, including the empty padding cells, reads as 0.
	 */
	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int[] toInts(String[] cells, int from) {
		int[] values = new int[cells.length - from];
		for (int i = 0; i < values.length; i++) {
			values[i] = toInt(cells[i + from]);
		}
		return values;
	}

	/** bảng: tiêu đề, số dòng, rồi mỗi dòng một int[] và một String[] */
	private static Vector loadTable(String name) {
		String[] lines = readLines(name);
		String[] header = split(lines[0], '|');
		Vector table = new Vector();
		table.addElement(header);
		table.addElement(new Integer(lines.length - 1));
		for (int i = 1; i < lines.length; i++) {
			String[] cells = new String[header.length];
			String[] read = split(lines[i], '|');
			for (int j = 0; j < cells.length; j++) {
				cells[j] = j < read.length ? read[j].trim() : "";
			}
			table.addElement(toInts(cells, 0));
			table.addElement(cells);
		}
		return table;
	}

	/**
	 * Two passes over the lines. The first sizes the frame, box and sprite arrays to the highest
	 * id seen in F, B and S lines plus one. The second fills them, so ids may appear in any order.
	 */
	private void loadSprites() {
		String[] lines = readLines("/sprites.txt");
		int frames = 0, boxCount = 0, sprites = 0;
		for (int i = 0; i < lines.length; i++) {
			String[] f = split(lines[i].trim(), ' ');
			int id = f.length > 1 ? toInt(f[1]) : 0;
			if (f[0].equals("F")) {
				frames = Math.max(frames, id + 1);
			} else if (f[0].equals("B")) {
				boxCount = Math.max(boxCount, id + 1);
			} else if (f[0].equals("S")) {
				sprites = Math.max(sprites, id + 1);
			}
		}
		frameParts = new int[frames][];
		frameCodes = new int[frames];
		boxes = new int[boxCount];
		spriteFrames = new short[sprites][][];
		spriteAttributes = new int[sprites];
		int frame = 0;
		for (int i = 0; i < lines.length; i++) {
			String[] f = split(lines[i].trim(), ' ');
			if (f[0].equals("F")) {
				// Later P lines belong to the most recent F line, so an F line must come before
				// its parts.
				frame = toInt(f[1]);
				frameCodes[frame] = toInt(f[2]);
				frameParts[frame] = new int[0];
			} else if (f[0].equals("P")) {
				// Each P line adds five ints to its frame, the fifth read as hex; a frame with two
				// P lines holds 10 ints.
				int[] part = toInts(f, 1);
				part[4] = Integer.parseInt(f[5], 16);
				int[] parts = new int[frameParts[frame].length + 5];
				System.arraycopy(frameParts[frame], 0, parts, 0, parts.length - 5);
				System.arraycopy(part, 0, parts, parts.length - 5, 5);
				frameParts[frame] = parts;
			} else if (f[0].equals("B")) {
				int[] b = toInts(f, 2);
				// Each of the four box values is offset by 128 and packed one per byte, so values
				// -128..127 become 0..255; for example {-2, 3, 10, 10} becomes bytes 126, 131,
				// 138, 138.
				boxes[toInt(f[1])] = (b[0] + 128) << 24 | (b[1] + 128) << 16 | (b[2] + 128) << 8 | (b[3] + 128);
			} else if (f[0].equals("S")) {
				int id = toInt(f[1]);
				spriteAttributes[id] = toInt(f[2]);
				spriteFrames[id] = new short[f.length - 3][];
				for (int a = 0; a < f.length - 3; a++) {
					// Each remaining field is one comma-separated animation, so a line with five
					// fields after the S, id and attribute fields gives the sprite five
					// animations.
					spriteFrames[id][a] = toShorts(toInts(split(f[a + 3], ','), 0));
				}
			} else if (f[0].equals("H")) {
				short[] sheet = toShorts(toInts(f, 2));
				if (f[1].equals("hud")) {
					// The hud, ui and layout sheets are shared arrays assigned to several fields
					// at once.
					hudSprites = iconSheet = iconSprite = cursorIcon = markerImage = sheet;
				} else if (f[1].equals("ui")) {
					uiSprite = arrowIcon = arrowImage = arrowSheet = sheet;
				} else if (f[1].equals("layout")) {
					frameSprite = sheet;
				} else {
					// Any other name goes to the crit list; each sheet is stored as a pair, null
					// and then the sheet.
					Vector anims = f[1].equals("hit") ? hitAnims : critHitAnims;
					anims.addElement(null);
					anims.addElement(sheet);
				}
			}
		}
	}

	private static short[] toShorts(int[] values) {
		short[] result = new short[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (short) values[i];
		}
		return result;
	}

	/** đọc màn chơi stageId vào world; false nếu không có dữ liệu */
	final boolean loadStage(int stageId, GameWorld w, boolean b) {
		String[] lines = readLines("/stage" + stageId + ".txt");
		if (lines == null) {
			return false;
		}
		Vector rows = new Vector();
		Vector objects = new Vector();
		int[] legend = new int[256];
		int scripts = 2;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("S ") || lines[i].startsWith("L ")) {
				scripts = Math.max(scripts, toInt(split(lines[i], ' ')[1]) + 1);
			}
		}
		w.tileValues = new int[scripts][0];
		w.labels = new String[scripts][0];
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			String[] f = split(line.trim(), ' ');
			if (f[0].equals("H")) {
				int[] v = toInts(f, 1);
				w.heroStats = new byte[v.length];
				for (int j = 0; j < v.length; j++) {
					w.heroStats[j] = (byte) v[j];
				}
			} else if (f[0].equals("M")) {
				w.bitMasks = toInts(f, 1);
			} else if (f[0].equals("T")) {
				w.tileFlags = toShorts(toInts(f, 1));
			} else if (f[0].equals("G0") || f[0].equals("G1")) {
				w.spriteIds[f[0].charAt(1) - '0'] = toShorts(toInts(f, 1));
			} else if (f[0].equals("C")) {
				// The legend packs two values with shifts taken from heroStats[1] and
				// heroStats[2], so the H line must come before any C line.
				legend[f[1].charAt(0)] = toInt(f[2]) << w.heroStats[1] | toInt(f[3]) << w.heroStats[2];
			} else if (f[0].equals("R")) {
				rows.addElement(line.substring(2));
			} else if (f[0].equals("O")) {
				objects.addElement(toInts(f, 1));
			} else if (f[0].equals("S")) {
				w.tileValues[toInt(f[1])] = toInts(f, 2);
			} else if (f[0].equals("L")) {
				int n = toInt(f[1]);
				String[] texts = new String[w.labels[n].length + 1];
				System.arraycopy(w.labels[n], 0, texts, 0, texts.length - 1);
				// The label text is everything after the second space, so spaces inside the text
				// are kept.
				texts[texts.length - 1] = line.substring(line.indexOf(' ', 2) + 1);
				w.labels[n] = texts;
			}
		}
		w.tileData = new int[rows.size()][];
		for (int y = 0; y < rows.size(); y++) {
			String row = (String) rows.elementAt(y);
			w.tileData[y] = new int[row.length()];
			for (int x = 0; x < row.length(); x++) {
				// A character with no C line maps to 0.
				w.tileData[y][x] = legend[row.charAt(x)];
			}
		}
		for (int i = 0; i < objects.size(); i++) {
			int[] o = (int[]) objects.elementAt(i);
			// Objects give x in o[0] and y in o[1] and are OR-ed in after the map is built, using
			// shifts heroStats[3] and heroStats[4].
			w.tileData[o[1]][o[0]] |= o[2] << w.heroStats[3] | o[3] << w.heroStats[4];
		}
		// Elements 10 and 11 hold the map size in tiles, and 8 and 9 hold it scaled by
		// heroStats[10] and [11]; 20 columns of 16 each give 320.
		w.viewBounds[10] = (short) w.tileData[0].length;
		w.viewBounds[11] = (short) w.tileData.length;
		w.viewBounds[8] = (short) (w.viewBounds[10] * w.heroStats[10]);
		w.viewBounds[9] = (short) (w.viewBounds[11] * w.heroStats[11]);
		return true;
	}

	/** một bước: tiêu đề, hoặc cập nhật thế giới rồi vẽ vào bộ đệm */
	final void tick(int deltaTime) {
		if (state == 0) {
			titleTick(deltaTime);
			return;
		}
		// In world state 4, key -6 opens the in-game menu (state 14) when the hero allows it, and
		// clears the entity list first.
		if (world.packedState(0, 0, false) == 4) {
			int key = pendingKey;
			pendingKey = 0;
			if (key == -6 && world.hero.isMenuAvailable()) {
				world.packedState(0, 14, true);
				world.entityList.removeAllElements();
				world.inSubScreen = true;
			}
		}
		world.updateFrame(deltaTime);
		// Checked again because the update can send the game back to the title screen, which then
		// draws the buffer itself.
		if (state != 0) {
			world.render(bufferGraphics);
		}
	}

	protected final void paint(Graphics g) {
		super.paint(g);
		if (dialog != null) {
			dialog.paint(g);
		}
	}

	/** bị che (cuộc gọi...): tạm dừng; màn hình SMS che có chủ ý (inMenu) thì không */
	protected final void hideNotify() {
		if (!inMenu) {
			world.suspended = true;
		}
	}

	protected final void showNotify() {
		inMenu = false;
	}

	/**
	 * While a box is up, each key goes to the box instead of the game; a held key counts only
	 * after it has been released.
	 */
	protected final void keyPressed(int key) {
		if (dialog != null) {
			key = logicalKey(key);
			if (key != heldKey || released) {
				dialog.key = key; // a held key repeating does not close the box
			}
			heldKey = key;
			released = false;
			return;
		}
		super.keyPressed(key);
	}

	final void setResource(int slot, String resource, boolean show) {
		resources[slot] = resource;
	}

	/** state 0: màn hình tiêu đề, dòng row được chọn */
	final void setState(int newState, int row) {
		state = newState;
		titleRow = row < 0 ? 0 : row;
		pendingKey = heldKey = 0;
	}

	final int getMode() {
		return state;
	}

	/** idleTimeout: ms sau khi về tiêu đề mà phím chưa được nhận */
	private void titleTick(int deltaTime) {
		Graphics g = bufferGraphics;
		String[] rows = split(resources[4], '\n');
		g.setColor(0x2a1a10);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawOutlinedString(resources[1], screenWidth / 2, 60, g, BaseMenu.OUTLINE, BaseMenu.TEXT, 17);
		for (int i = 0; i < rows.length; i++) {
			drawPanel(g, screenWidth / 2 - 60, 130 + i * 34, 120, 26, i == titleRow ? BaseMenu.PANEL : BaseMenu.OUTLINE, 16, 16, 0, 5, 2);
			drawOutlinedString(rows[i], screenWidth / 2, 135 + i * 34, g, BaseMenu.TEXT, BaseMenu.OUTLINE, 17);
		}
		if (idleTimeout > 0) {
			idleTimeout -= deltaTime;
			pendingKey = 0;
			return;
		}
		int key = pendingKey;
		pendingKey = heldKey = 0;
		if (key == -1 || key == 50 || key == -2 || key == 56) {
			titleRow = stepSelection(titleRow, rows.length, key, 6);
		} else if (key == -5 || key == -6 || key == 53) {
			switch (titleRow) {
			case 0:
				world.startNewGame();
				// A new game always starts at stage 8, tile 9, 12, facing 0.
				enterGame(8, 9, 12, 0);
				break;
			case 1:
				if (!loadGame()) {
					DialogHelper.getInstance(world).show("Chưa có trò chơi đã lưu", null, 0);
				}
				break;
			case 2:
				new Thread(new PlatformLinkTask(this)).start();
				break;
			default:
				running = false;
				CatMID.midlet.notifyDestroyed();
			}
		}
	}

	/** vào trò chơi từ màn hình tiêu đề: đứng yên tại chỗ, không đi vào như qua cửa màn */
	private void enterGame(int stage, int x, int y, int dir) {
		// State 1 makes tick run the world instead of the title.
		state = 1;
		EntityManager.entryWalk = false;
		world.enterStage(stage, x, y, dir, false);
	}

	final String getText(int index, int line) {
		return line < 0 ? configData[index] : lookup(configData[index], line);
	}

	/** các dòng của menu hệ thống: lưu, cửa hàng SMS, âm lượng, tiếp tục, thoát; true = đóng menu */
	final boolean checkAction(int item, int arg) {
		switch (item) {
		case 0:
			saveGame();
			DialogHelper.getInstance(world).show("Đã lưu", null, 2);
			return false;
		case 1:
			buyOffer();
			return false;
		case 2:
			// Sound level 3 turns sound off but keeps the last level, so switching back on
			// restores it; the new setting is saved at once.
			ready = VolumeMenu.soundLevel != 3;
			soundSetting = ready ? VolumeMenu.soundLevel : soundSetting;
			commit(true);
			return false;
		case 3:
			return true;
		default:
			world.saveGame();
			return false;
		}
	}

	/** cửa hàng SMS: hỏi lần lượt từng gói chưa mua; OK thì gửi tin nhắn, trả được thì trao gói */
	private void buyOffer() {
		// {dòng configData[30], chỉ số smsSent của dòng đó, chỉ số purchases}
		int[][] offers = { { 0, 2, 0 }, { 2, 0, 1 }, { 7, 7, 2 }, { 8, 1, 3 } };
		for (int i = 0; i < offers.length; i++) {
			int[] offer = offers[i];
			String text = lookup(configData[30], offer[0]);
			// The question is the text of that configData[30] line up to its first comma, so the
			// line must contain one.
			if ((purchases[offer[2]] == 0 || offer[2] == 2) && DialogHelper.getInstance(world).confirm(text.substring(0, text.indexOf(',')) + "?", 0)) {
				if (world.showPurchaseDialog(offer[0], 2, offer[1])) {
					purchases[offer[2]]++;
					smsSent[offer[1]] = 0;
					// Only offer 2 grants three level-ups. Each adds the experience still missing
					// to the next level, expBar[1] - expBar[0], for example 350 when the bar reads
					// 150 of 500.
					for (int k = offer[2] == 2 ? 3 : 0; k > 0; k--) {
						world.hero.addExperience(world.hero.expBar[1] - world.hero.expBar[0], true);
					}
					new Transaction(world).execute();
				}
				return;
			}
		}
	}

	final void prepareDialog(int a, int b) {
		pendingKey = heldKey = 0;
	}

	final void resume() {
		world.dirtyFlags |= 3;
	}

	/** rời trò chơi: lưu khi nhân vật còn sống (không lưu sau Game Over) */
	final void leaveGame(GameWorld w) {
		// stats[3] is checked so that a hero at 0 or below does not overwrite the save.
		if (w.hero.stats[3] > 0) {
			saveGame();
		}
		w.dirtyFlags = 0;
	}

	final void returnToMenu() {
		setState(0, 0);
	}

	final void loadSprite(int slot, int resource) {
		records[slot] = resource;
	}

	final void clearRecord(int id) {
		try {
			RecordStore.deleteRecordStore("backend" + id);
		} catch (Exception e) {
		}
	}

	private static void write(int id, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("backend" + id, true);
			// The store keeps a single record: the first write adds it as record 1, and later
			// writes replace record 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns a stream over record 1, or null when the store is missing or cannot be read.
	 */
	private static DataInputStream read(int id) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("backend" + id, false);
			byte[] data = store.getRecord(1);
			return new DataInputStream(new java.io.ByteArrayInputStream(data));
		} catch (Exception e) {
			return null;
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/** bản ghi cài đặt và thanh toán: âm thanh, gói đã mua, tin nhắn đã gửi */
	final void commit(boolean b) {
		// Field order must match loadSettings. If reading fails partway, the fields already read
		// keep their new values and the rest keep their defaults.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeBoolean(ready);
			out.writeByte(soundSetting);
			out.write(purchases);
			out.write(smsSent);
			out.writeShort(world.levelPointsCap);
		} catch (Exception e) {
		}
		write(0, bytes.toByteArray());
	}

	private void loadSettings() {
		DataInputStream in = read(0);
		try {
			ready = in.readBoolean();
			soundSetting = in.readByte();
			in.readFully(purchases);
			in.readFully(smsSent);
			world.levelPointsCap = in.readShort();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the row count, then for each row its length (-1 for null) and its bytes; readBytes
	 * reads the same format back and leaves -1 rows null.
	 */
	private static void writeBytes(DataOutputStream out, byte[][] rows) throws java.io.IOException {
		out.writeShort(rows.length);
		for (int i = 0; i < rows.length; i++) {
			out.writeShort(rows[i] == null ? -1 : rows[i].length);
			if (rows[i] != null) {
				out.write(rows[i]);
			}
		}
	}

	private static byte[][] readBytes(DataInputStream in) throws java.io.IOException {
		byte[][] rows = new byte[in.readShort()][];
		for (int i = 0; i < rows.length; i++) {
			int n = in.readShort();
			if (n >= 0) {
				in.readFully(rows[i] = new byte[n]);
			}
		}
		return rows;
	}

	/** lưu trò chơi vào bản ghi 9 */
	final void saveGame() {
		// Field order here must match loadGame read for read; any change to one needs the same
		// change to the other.
		GameWorld w = world;
		PlayerHud h = w.hero;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(w.currentScreen);
			byte[][] bag = new byte[h.bag.size()][];
			h.bag.copyInto(bag);
			writeBytes(out, bag);
			writeBytes(out, h.itemStacks);
			writeBytes(out, h.equipment);
			writeBytes(out, h.spells);
			writeBytes(out, w.questState);
			writeBytes(out, w.flagGrid);
			writeBytes(out, w.kindLevels);
			// Holds the rows loadGame calls misc: 0 hero vars, 1 quick slots, 2 max levels, 3
			// owned, 4 tip flags.
			writeBytes(out, new byte[][] { h.vars, h.quickSlots, w.maxLevels, h.owned, tipFlags });
			for (int i = 0; i < h.stats.length; i++) {
				out.writeShort(h.stats[i]);
			}
			for (int i = 0; i < records.length; i++) {
				out.writeInt(records[i]);
			}
			out.writeInt(h.gold);
			out.writeInt(h.expBar[0]);
			out.writeInt(h.expBar[1]);
			short[] counts = { h.skillPoints, h.encounterState, w.levelPoints, w.boarKills, w.ghostKills, w.bossKills, w.levelPointsCap, w.beastKills };
			for (int i = 0; i < counts.length; i++) {
				out.writeShort(counts[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		write(9, bytes.toByteArray());
		// Also writes the settings record so both records are saved together.
		commit(true);
	}

	/** tiếp tục trò chơi đã lưu trong cùng GameWorld; false nếu chưa lưu */
	final boolean loadGame() {
		DataInputStream in = read(9);
		if (in == null) {
			return false;
		}
		GameWorld w = world;
		try {
			int stage = in.readByte();
			// Resets the world and builds a fresh hero first, then replaces its fields with the
			// saved ones.
			w.startNewGame();
			PlayerHud h = w.hero;
			byte[][] bag = readBytes(in);
			h.bag.removeAllElements();
			for (int i = 0; i < bag.length; i++) {
				h.bag.addElement(bag[i]);
			}
			h.itemStacks = readBytes(in);
			h.equipment = readBytes(in);
			h.spells = readBytes(in);
			w.questState = readBytes(in);
			w.flagGrid = readBytes(in);
			w.kindLevels = readBytes(in);
			byte[][] misc = readBytes(in);
			short[] stats = new short[h.stats.length];
			for (int i = 0; i < stats.length; i++) {
				stats[i] = in.readShort();
			}
			for (int i = 0; i < records.length; i++) {
				records[i] = in.readInt();
			}
			h.gold = in.readInt();
			h.expBar[0] = in.readInt();
			h.expBar[1] = in.readInt();
			h.skillPoints = in.readShort();
			h.encounterState = in.readShort();
			w.levelPoints = in.readShort();
			w.boarKills = in.readShort();
			w.ghostKills = in.readShort();
			w.bossKills = in.readShort();
			w.levelPointsCap = in.readShort();
			w.beastKills = in.readShort();
			h.quickSlots = misc[1];
			w.maxLevels = misc[2];
			h.owned = misc[3];
			tipFlags = misc[4];
			// Enters the saved stage at the position in vars 0 and 1, facing vars 9.
			enterGame(stage, misc[0][0], misc[0][1], misc[0][9]);
			// Copied after enterGame, so any values entry puts in vars 2..5 and 12 onward, and in
			// stats from index 2, are replaced by the saved ones. Vars 6..11 and stats 0..1 keep
			// what entry set.
			System.arraycopy(misc[0], 2, h.vars, 2, 4);
			System.arraycopy(misc[0], 12, h.vars, 12, misc[0].length - 12);
			System.arraycopy(stats, 2, h.stats, 2, stats.length - 2);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
