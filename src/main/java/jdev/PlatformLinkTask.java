/*
 * Thread body that asks the MIDlet platform to open PlatformConfig.requestUrl, ignoring any
 * exception.
 */
package jdev;

import javax.microedition.midlet.MIDlet;

final class PlatformLinkTask implements Runnable {

	PlatformLinkTask(TextUtil midlet) {
	}

	public final void run() {
		try {
			((MIDlet) CatMID.midlet).platformRequest(unnamed.PlatformConfig.requestUrl);
		} catch (Exception ex) {
		}
	}
	
}
