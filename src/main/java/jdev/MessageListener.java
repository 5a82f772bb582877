package jdev;

/** Progress reports of the SMS channel (GameState) to the screen that sends. */
public interface MessageListener {
	/**
	 * Called once for each progress text during a send.
	 */
	void setMessage(String message);
}
