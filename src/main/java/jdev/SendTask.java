/*
 * Thread body for MessageCanvas.sendInBackground: it sends the canvas payload to its target, sets
 * sent when send returns 4, updates the status text, and clears busy even on exception.
 */
package jdev;

final class SendTask implements Runnable {
	private MessageCanvas canvas;

	SendTask(MessageCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		try {
			this.canvas.setMessage("==申请发送==");
			final int send = this.canvas.transceiver.send(this.canvas.target, this.canvas.payload);
			this.canvas.sent = (send == 4);
			this.canvas.setMessage("Gửi đi" + (this.canvas.sent ? "Thành công, xin mời lưu game" : "Thất bại"));
			this.canvas.busy = false;
		} catch (Exception ex) {
			ex.printStackTrace();
			this.canvas.busy = false;
		}
	}
}
