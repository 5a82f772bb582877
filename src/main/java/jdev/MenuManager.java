package jdev;

import java.util.Vector;

/**
 * Chạy kịch bản của màn và của vật thể (chương trình số nguyên trong tệp màn).
 * Lệnh: 1 t nói; 2 màn x y hướng sang màn; 3 p mở cửa hàng; 4 q t1 t2 t3 giao nhiệm vụ;
 * 5 f v n bỏ n số nếu cờ f != v; 6 f v đặt cờ; 7 id loại số cho đồ; 8 n bỏ n số; 9 s mở màn hình s;
 * 10 v khóa (30001) hoặc mở (v < 30000) phím 0; 11 s hiệu ứng sprite s ở nhân vật (hiệu ứng loại 13, 11: gợi ý).
 */
public final class MenuManager {

	private GameWorld world;
	/** đang rời trò chơi: không chạy kịch bản nào */
	private boolean stopped;

	public MenuManager(GameWorld world) {
		this.world = world;
	}

	/**
	 * 0 false: ván mới (tắt băng nhiệm vụ); 0/1 true: mỗi lần vào màn, nhắc lại nhiệm vụ diệt quái đang làm
	 * trên HUD; 3 false: rời game, ngừng chạy kịch bản; 3 true: tắt băng nhiệm vụ.
	 */
	final void toggle(int event, boolean on) {
		if (event == 3) {
			// Event 3 with off stops scripts; with on it leaves that state as it is and hides the
			// quest bar.
			stopped |= !on;
			world.questVisible &= !on;
			return;
		}
		// Any other event lets scripts run again.
		stopped = false;
		byte[] quest = world.activeQuest >= 0 ? world.questState[world.activeQuest] : null;
		// The bar shows only for an accepted (state 1) quest of kind 2.
		world.questVisible = on && quest != null && quest[0] == 1 && quest[1] == 2;
		world.questSlideX = 0;
	}

	/**
	 * Chạy chương trình prog cho sự kiện event (4 chạm, 5 nói chuyện, 12 bắt đầu màn; sự kiện khác không làm gì).
	 * flagA/flagB: cờ của kịch bản và cờ 0 của màn (kịch bản tự đọc cờ bằng lệnh 5); name: người nói hoặc null.
	 * Lệnh 2, 3, 9 trao lượt cho màn khác nên kết thúc kịch bản.
	 */
	final void openList(int[] prog, int event, byte flagA, byte flagB, String[] texts, String name) {
		// && binds tighter than ||, so this returns for any event other than 4, 5 and 12.
		if (prog == null || stopped || world.hero == null || event != 4 && event != 5 && event != 12) {
			return;
		}
		PlayerHud hero = world.hero;
		int pc = 0;
		while (pc < prog.length) {
			int op = prog[pc++];
			switch (op) {
			case 1:
				say(texts, prog[pc++], name);
				break;
			case 2:
				EntityManager.entryWalk = true;
				// The four operands are not skipped, because the script ends here.
				world.enterStage(prog[pc], prog[pc + 1], prog[pc + 2], prog[pc + 3], false);
				return;
			case 3:
				world.phase = (byte) prog[pc];
				openState(8);
				return;
			case 4:
				quest(prog[pc], prog[pc + 1], prog[pc + 2], prog[pc + 3], texts, name);
				pc += 4;
				break;
			case 5:
				if (world.getKindLevel(-1, prog[pc], 0, false) != prog[pc + 1]) {
					// The skip count is in words after this command's three operands.
					pc += prog[pc + 2];
				}
				pc += 3;
				break;
			case 6:
				world.getKindLevel(-1, prog[pc], prog[pc + 1], true);
				pc += 2;
				break;
			case 7:
				int type = prog[pc + 1];
				// Kinds 4, 5 and 6 are added in one call with the count. Any other kind is added
				// one item per call, count times.
				if (type == 4 || type == 5 || type == 6) {
					hero.addItem(prog[pc], type, prog[pc + 2], true);
				} else {
					for (int i = 0; i < prog[pc + 2]; i++) {
						hero.addItem(prog[pc], type, 1, true);
					}
				}
				pc += 3;
				break;
			case 8:
				// Skips n words plus the count word itself.
				pc += prog[pc] + 1;
				break;
			case 9:
				openState(prog[pc]);
				return;
			case 10:
				hero.encounterState = (short) prog[pc++];
				break;
			case 11:
				world.entities.spawnEffect(hero.stats[0], hero.stats[1], hero.vars[9], (byte) prog[pc++], 1, hero);
				break;
			default:
				// An unknown opcode ends the script, so its operands are never read as commands.
				return;
			}
		}
	}

	/** mở một màn hình (trạng thái 6..16) như các màn hình có sẵn */
	private void openState(int state) {
		world.packedState(0, state, true);
		world.entityList.removeAllElements();
		world.inSubScreen = true;
	}

	private void say(String[] texts, int t, String name) {
		if (texts != null && t >= 0 && t < texts.length) {
			DialogHelper.getInstance(world).show(name == null ? texts[t] : name + ": " + texts[t], null, 0);
		}
	}

	/** người giao nhiệm vụ q: chưa nhận -> offerText và nhận; đang làm -> progressText; xong -> doneText và trả thưởng */
	private void quest(int q, int offerText, int progressText, int doneText, String[] texts, String name) {
		byte[] state = world.questState[q];
		PlayerHud hero = world.hero;
		if (state[0] == 0) {
			say(texts, offerText, name);
			state[0] = 1;
			// Accepting a quest clears state[4].
			state[4] = 0;
			if (state[1] == 2) {
				// nhiệm vụ diệt quái hiện trên HUD
				world.activeQuest = (byte) q;
				world.questVisible = true;
				world.questSlideX = 0;
			}
			return;
		}
		// Quests in state 2 or 3, and every quest of kind 3, count as finished.
		boolean done = state[0] == 3 || state[0] == 2 || state[1] == 3;
		if (state[1] == 1) {
			// nhiệm vụ thu thập: phải còn đủ nguyên liệu trong túi
			done = state[0] == 3 || hero.checkRequirement(3, state[2], state[3]);
		}
		if (!done) {
			say(texts, progressText, name);
			return;
		}
		say(texts, doneText, name);
		// The reward is given once. If it fails, the state stays as it is, and the next talk tries
		// again.
		if (state[0] != 3 && reward(q, state)) {
			state[0] = 3;
		}
	}

	private boolean reward(int q, byte[] state) {
		PlayerHud hero = world.hero;
		Vector table = world.gameData.questTable;
		int row = -1;
		// Rows are stored in pairs from element 2: ints at 2+2r and strings at 3+2r. For example,
		// size 10 gives rows 0..3. The last matching row wins.
		for (int j = 0; j <= table.size() / 2 - 2; j++) {
			if (GameData.lookup(table, j, 0, 0, null, false) == q) {
				row = j;
			}
		}
		if (row >= 0) {
			int item = GameData.lookup(table, row, 6, 0, null, false);
			// The item goes first. If it is refused, nothing else is given, and false keeps the
			// quest unfinished.
			if (item >= 0 && !hero.addItem(item, GameData.lookup(table, row, 7, 0, null, false), 1, true)) {
				DialogHelper.getInstance(world).show(world.messages[39], null, 2);
				return false;
			}
			if (state[1] == 1) {
				// A negative count takes the materials back. state[4] records how many were taken.
				hero.addItem(state[2], 5, -state[3], false);
				state[4] = state[3];
			}
			int gold = GameData.lookup(table, row, 4, 0, null, false);
			if (gold > 0) {
				hero.addItem(gold, 4, 0, true);
			}
			int exp = GameData.lookup(table, row, 5, 0, null, false);
			if (exp > 0) {
				hero.addExperience(exp, false);
			}
			int category = GameData.lookup(table, row, 8, 0, null, false);
			if (category >= 0) {
				hero.targetCategory = (short) category;
				hero.useRandomItem();
			}
		}
		// True also when no table row matches, so the quest is marked done without rewards.
		return true;
	}
}
