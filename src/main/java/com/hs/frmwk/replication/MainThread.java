package com.hs.frmwk.replication;

import org.apache.log4j.Logger;

/**
 * The main thread in the replication manager.
 */
class MainThread extends Thread {

	static Logger logger = Logger.getLogger(MainThread.class);

	private long interval = 50000;
	private boolean canContinue = true;
	private ReplicationJob[] repJobs = null;

	/**
	 * Runs every replication job, then waits for the interval, until interrupted.
	 */
	public void run() {
		// The job count is taken once, when the thread starts.
		int rtCount = (null==repJobs?0:repJobs.length);

		while(canContinue) {

			for(int i=0;i<rtCount;i++) {
				ReplicationJob rj = repJobs[i];

				try {
					// A failing job is logged and the rest still run in this round.
					rj.doIt();
				} catch(Exception e) {
					logger.error("Error during running job!", e);
				}
			}

			synchronized(this) {
				try {
					// With 0 the wait lasts until notified. A negative value throws
					// IllegalArgumentException and ends the thread.
					this.wait(this.interval);
				} catch(InterruptedException e) {
					logger.error("DefaultReplicationManager.MainThread has been interrupted!");
					canContinue = false;
				}
			}
		}
	}

	/**
	 * A cleared flag is seen only after the current jobs and wait finish.
	 */
	public void setCanContinue(boolean canContinue) {
		this.canContinue = canContinue;
	}

	public void setReplicationJobs(ReplicationJob[] repJobs) {
		this.repJobs = repJobs;
	}

	/**
	 * @param interval The interval to set.
	 */
	public void setInterval(long interval) {
		this.interval = interval;
	}

}
