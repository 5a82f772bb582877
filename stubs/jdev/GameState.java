/*
 * Stand-in for the carrier SMS billing channel (the phone's payment service, not available here).
 * It always answers unpaid: send() fails (status 5) and nothing is granted. Only a test's own call of
 * setPaidForTest(true) makes it answer sent (4).
 */
package jdev;

public final class GameState {
	private static GameState channel;
	private static int status;
	private static boolean paid;
	private MessageListener listener;

	static void setPaidForTest(boolean value) {
		paid = value;
	}

	public static GameState open(MessageListener listener, int mode) {
		channel = new GameState();
		channel.listener = listener;
		status = 0;
		return channel;
	}

	public static int status() {
		return status;
	}

	public int send(String address, String body) {
		status = 2;
		listener.setMessage("...");
		status = paid ? 4 : 5;
		return status;
	}

	public static void close() {
		channel = null;
		status = 0;
	}
}
