/*
 * Runs each MQReplicationJob in array order, then waits for the interval in milliseconds and
 * repeats until it is interrupted. An exception from one job is logged, and the remaining jobs
 * still run in that pass.
 */
package com.hs.frmwk.replication;

import org.apache.log4j.Logger;

/**
 * The main thread in the replication manager.
 */
class MQMainThread extends Thread {

	static Logger logger = Logger.getLogger(MQMainThread.class);

	private long interval = 60000;
	private boolean canContinue = true;
	private MQReplicationJob[] repJobs = null;

	public void run() {
		// The job count is taken once, so the array is read as it stood when the thread began.
		int rtCount = (null==repJobs?0:repJobs.length);

		while(canContinue) {
			for(int i=0;i<rtCount;i++) {
				MQReplicationJob rj = repJobs[i];

				try {
					rj.doIt();
				} catch(Exception e) {
					logger.error("Error during running job!", e);
				}
			}

			synchronized(this) {
				try {
					// An interrupt during the wait, or one still pending from the pass, throws
					// here and ends the loop.
					this.wait(this.interval);
				} catch(InterruptedException e) {
					logger.error("DefaultReplicationManager.MainThread has been interrupted!");
					canContinue = false;
				}
			}
		}
	}

	public void setCanContinue(boolean canContinue) {
		this.canContinue = canContinue;
	}

	public void setReplicationJobs(MQReplicationJob[] repJobs) {
		this.repJobs = repJobs;
	}

	/**
	 * @param interval The interval to set.
	 */
	public void setInterval(long interval) {
		this.interval = interval;
	}

}
