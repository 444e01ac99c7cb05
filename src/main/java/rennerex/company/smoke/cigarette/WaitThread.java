/*
 * Spins until two seconds have passed since BlowingActivity._actualTime, then sends an empty
 * message to the handler to start the next listen.
 */
package rennerex.company.smoke.cigarette;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class WaitThread extends Thread {

	private Handler handler;
	
	public WaitThread(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void run() {
		// Busy-wait until two seconds have passed since the last measurement
		while (!(System.currentTimeMillis() - 2000 > BlowingActivity._actualTime)) {
		}

		Message msg = new Message();
		msg.setData(new Bundle());
		this.handler.sendMessage(msg);
		

	}

}
