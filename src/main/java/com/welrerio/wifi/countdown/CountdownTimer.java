/*
 * Runs a countdown of 18000 ms unless start is given another length, and reports its progress to a
 * listener through a Handler bound to the looper of the thread that created the object. A Timer
 * task fires every 200 ms, computes the elapsed percentage and posts it as a message. The handler
 * turns that percentage into a 0 to 1 fraction for onProgress. Once time runs out, the task
 * cancels its timer and posts a finish message.
 */
package com.welrerio.wifi.countdown;

import android.os.Handler;
import android.os.Message;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CountdownTimer {

	Timer timer;
	int durationMs = 18000;
	ProgressListener listener;
	
	public interface ProgressListener
	{
		public void onProgress(CountdownTimer timer, double progress); 
		
		public void onFinished(CountdownTimer timer);
	}
	
	public void start()
	{
		start(18000);
	}
	
	public void start(int durationMs)
	{
		this.durationMs = durationMs;
		if (this.timer != null) {
			this.timer.cancel();
		}
		// Captured by the task so it cancels its own timer even after a later start has replaced
		// the field.
		final Timer ownTimer = new Timer();
		this.timer = ownTimer;
		
		TimerTask task = new TimerTask() {
			long startTime = System.currentTimeMillis();
			public void run() {
				
			
				long p = System.currentTimeMillis() - startTime;
				if (p <= CountdownTimer.this.durationMs) {
					
					// Example: 9000 ms into 18000 gives 50, which the handler turns into 0.5.
					Integer q = Integer.valueOf((int)(100f*p/CountdownTimer.this.durationMs));
					CountdownTimer.this.notifyProgress(q);
				}
				else {
					try {
						ownTimer.cancel();
					} catch (Exception ee) {
					}
					CountdownTimer.this.notifyFinished();
				}
			}
		};
		
		timer.schedule(task, new Date(), 200);
	}
	
	public void setListener(ProgressListener listener)
	{
		this.listener = listener;
	}
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				double x = (msg.arg1 / 100f);
				if(CountdownTimer.this.listener != null)
				{
					 CountdownTimer.this.listener.onProgress(CountdownTimer.this, x);
				}
				break;
			}
			case 2:
			{
				if(CountdownTimer.this.listener != null)
				{
					 CountdownTimer.this.listener.onFinished(CountdownTimer.this);
				}
				break;
			}
			}
		}
	};
	
	public void notifyFinished()
	{
		Message message = handler.obtainMessage(2);
		handler.sendMessage(message);
	}
	
	public void notifyProgress(int x)
	{
		Message message = handler.obtainMessage(0);
		message.arg1 = x;
		handler.sendMessage(message);
	}
}
