package jdev;

/** Lưu bản ghi thanh toán ngay sau mỗi tin nhắn gửi thành công. */
final class Transaction {
	private GameWorld world;

	Transaction(GameWorld world) {
		this.world = world;
	}

	/**
	 * Always returns true; the commit's own outcome is not passed on.
	 */
	final boolean execute() {
		world.gameData.commit(true);
		return true;
	}
}
