/*
 * A pool that keeps pending jobs in a FIFO Vector and its workers in availableThreads as
 * ThreadElement entries, all guarded by the pool's own monitor. invokeLater is synchronized, and
 * each PoolThread is given the pool as its lock object. invokeLater queues the job and either
 * wakes the first idle worker or, below maxThreads, starts a new one. Workers take jobs from the
 * front, run them outside the lock, and wait on their own monitor when none remain.
 */
package com.hs.frmwk.server.thread;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.util.StringUtils;

import java.util.Iterator;
import java.util.Vector;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.log4j.Logger;

public class DefaultThreadPool extends AbstractAvalonComponent implements
		ThreadPool, Configurable, Initializable {
	static Logger logger = Logger.getLogger(DefaultThreadPool.class);

	private static final int DEFAULT_MAX_THREADS = 40;
	private static final int DEFAULT_MIN_THREADS = 40;
	private static final int MAX_IDLE_TIME = 10;
	private static final int DEFAULT_CAPACITY = 10000;

	private boolean disabled = false;
	private int maxThreads = DEFAULT_MAX_THREADS;
	private int minThreads = DEFAULT_MIN_THREADS;
	private int maxIdleTime = MAX_IDLE_TIME;
	private int capacity = DEFAULT_CAPACITY;
	private Vector pendingJobs = new Vector();
	private Vector availableThreads = new Vector();
	private String name = "noname";

	public void configure(Configuration configuration)
			throws ConfigurationException {
		name = configuration.getAttribute("name");

		disabled = "true".equals(StringUtils.replaceByProperties(configuration
				.getAttribute("disabled", "")));

		maxThreads = configuration.getChild("maxThreads").getValueAsInteger();
		if (maxThreads < 1) {
			maxThreads = DEFAULT_MAX_THREADS;
		}

		minThreads = configuration.getChild("minThreads").getValueAsInteger();
		if (minThreads < 0) {
			minThreads = DEFAULT_MIN_THREADS;
		}

		if (minThreads > maxThreads) {
			minThreads = maxThreads;
		}

		maxIdleTime = configuration.getChild("maxIdleTime").getValueAsInteger();
		if (maxIdleTime < 0) {
			maxIdleTime = -1;
		}

		capacity = configuration.getChild("capacity").getValueAsInteger(
				DEFAULT_CAPACITY);

		if (logger.isDebugEnabled()) {
			logger.debug(this.getClass().getName() + ": Max#(" + maxThreads
					+ "),Min#(" + minThreads + "),MaxIdleTime(" + maxIdleTime
					+ "),Capacity(" + capacity + ")");
		}
	}

	public void initialize() {
		if ((disabled == false) && (logger.isInfoEnabled())) {
			logger.info("Threadpool initialized: " + this);
		}
	}

	/**
	 * Stores the value as given, without the checks configure applies; -1 here means invokeLater
	 * places no limit on new threads.
	 */
	public void setMaxThreads(int threads) {
		maxThreads = threads;
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	/**
	 * -1 turns off the idle exit in PoolThread.run, so workers stay once started.
	 */
	public void setMinThreads(int threads) {
		minThreads = threads;
	}

	public int getMinThreads() {
		return minThreads;
	}

	/**
	 * -1 makes idle workers wait until notified; 0 has the same effect, since Object.wait(0) has
	 * no timeout.
	 */
	public void setMaxIdleTime(int millis) {
		maxIdleTime = millis;
	}

	public int getMaxIdleTime() {
		return maxIdleTime;
	}

	/**
	 * isIdle is written only under the pool monitor; its thread also reads it under its own monitor.
	 */
	private class ThreadElement {
		private boolean isIdle;
		private Thread curThread;

		public ThreadElement(Thread aThread) {
			curThread = aThread;
			isIdle = true;
		}
	}

	private class PoolThread extends ManagedThread {
		private Object lockObj = null;

		public PoolThread(Object obj) {
			lockObj = obj;
		}

		public void run() {
			Runnable job = null;
			ThreadElement tElement = null;
			while (true) {
				synchronized (lockObj) {
					if (pendingJobs.size() == 0) { // if no job then wait.
						int index = findMe();

						if (index == -1) {
							return; // we are not required anymore, so we die.
						}

						tElement = (ThreadElement) availableThreads
								.get(index);
						// Marking itself idle under the pool lock lets invokeLater select it;
						// invokeLater sets the flag back to false before notifying.
						tElement.isIdle = true;
					} else {
						job = (Runnable) pendingJobs.firstElement();
						pendingJobs.removeElementAt(0);
					}
				}
				// the job runs outside the pool lock
				if (null != job) {
					try {
						job.run();
					} catch (RuntimeException re) {
						logger.error("A job failed in thread pool (" + name + ")", re);
					}
					job = null;
					continue;
				}
				// we have to wait
				try {
					synchronized (this) {
						if (!tElement.isIdle) {
							// already chosen by invokeLater; its notify may have come before this wait
						} else if (maxIdleTime == -1) {
							this.wait();
						} else {
							this.wait(maxIdleTime);
						}
					}
				} catch (InterruptedException ie) {
					// Removal happens under the pool lock, like every other change to
					// availableThreads.
					synchronized (lockObj) {
						removeMe();
					}
					return;
				} // end of try-catch

				// if no jobs are pending and more than minThreads threads
				// are available then die.
				synchronized (lockObj) {
					// With the default min and max of 40, this needs more than 40 entries, which
					// invokeLater does not create while maxThreads stays 40, so workers stay. With
					// min 2 and five entries, a worker that finds no pending job removes itself.
					if (pendingJobs.size() == 0 && minThreads != -1
							&& availableThreads.size() > minThreads) {
						removeMe();
						return;
					}
				}

			} // end of while
		}
	}

	/**
	 * Executes the specified runnable object asynchronously.
	 * 
	 * @param runnable
	 *            The runnable object to execute
	 */
	public void execute(Runnable runnable) {
		invokeLater(runnable);
	}

	/**
	 * Invoke a runnable object asynchronously.
	 * 
	 * @param job
	 *            The Runnable object to invoke asynchronously
	 */
	public synchronized void invokeLater(Runnable job) {
		if (logger.isDebugEnabled()) {
			logger.debug("A job has been added to thread pool (" + name + ")");
		}

		pendingJobs.add(job);
		int index;

		// When every worker is busy and maxThreads is reached, the job simply stays in pendingJobs
		// until a worker loops back for it.
		if ((index = findFirstIdleThread()) == -1) {
			// create a new thread
			if ((maxThreads == -1) || (availableThreads.size() < maxThreads)) {
				// The new thread starts before its entry is added, but its run loop blocks on this
				// pool's monitor, which this synchronized method holds, so findMe sees the entry.
				// Marking it busy keeps the next invokeLater from choosing it for a wake-up.
				ThreadElement ele = new ThreadElement(new PoolThread(this));
				ele.isIdle = false;
				ele.curThread.start();
				availableThreads.add(ele);
				return;
			}
		} else {
			((ThreadElement) availableThreads.get(index)).isIdle = false;
			synchronized (((ThreadElement) availableThreads.get(index)).curThread) {
				((ThreadElement) availableThreads.get(index)).curThread.notify();
			}
		}
	}

	public Iterator threadIterator() {
		return null;
	}

	public int threadCount() {
		return -1;
	}

	private int findNumIdleThreads() {
		int idleThreads = 0;
		int size = availableThreads.size();
		for (int i = 0; i < size; i++) {
			if (((ThreadElement) availableThreads.get(i)).isIdle) {
				idleThreads++;
			}
		}
		return idleThreads;
	}

	/**
	 * Returns the lowest index whose entry is marked idle, or -1; invokeLater calls it under the
	 * pool lock.
	 */
	private int findFirstIdleThread() {
		int size = availableThreads.size();
		for (int i = 0; i < size; i++) {
			if (((ThreadElement) availableThreads.get(i)).isIdle) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Matches entries by thread identity against the calling thread and gives -1 when this worker
	 * has no entry.
	 */
	private int findMe() {
		int size = availableThreads.size();
		for (int i = 0; i < size; i++) {
			if (((ThreadElement) availableThreads.get(i)).curThread == Thread
					.currentThread()) {
				return i;
			}
		}
		return -1;
	}

	private void removeMe() {
		int size = availableThreads.size();
		for (int i = 0; i < size; i++) {
			if (((ThreadElement) availableThreads.get(i)).curThread == Thread
					.currentThread()) {
				availableThreads.remove(i);
				return;
			}
		}
	}
}
