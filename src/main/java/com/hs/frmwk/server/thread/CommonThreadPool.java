/*
 * A pool that grows and shrinks between minThreads and maxThreads workers. invokeLater puts each
 * task on taskQueue and then either picks one waiting worker from idleQueue or starts a new
 * worker. A picked worker goes through notifyQueue to the single NotifyThread, which polls every
 * millisecond and calls notify on it. A new worker is started only if threadQueue, which lists the
 * live workers, holds fewer than maxThreads. Workers poll taskQueue, and when it is empty they
 * either exit while more than minThreads are alive or register in idleQueue and wait. initialize
 * must run before invokeLater because it creates the four queues.
 */
package com.hs.frmwk.server.thread;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.util.StringUtils;

import java.util.Iterator;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.log4j.Logger;

public class CommonThreadPool extends AbstractAvalonComponent implements
		ThreadPool, Configurable, Initializable {
	static Logger logger = Logger.getLogger(CommonThreadPool.class);

	private static final int DEFAULT_MAX_THREADS = 40;
	private static final int DEFAULT_MIN_THREADS = 40;
	private static final int MAX_IDLE_TIME = 10;
	private static final int DEFAULT_CAPACITY = 10000;

	private boolean disabled = false;

	private volatile boolean stopped = false;
	private String name = "";
	private int maxThreads = DEFAULT_MAX_THREADS;
	private int minThreads = DEFAULT_MIN_THREADS;
	private boolean maxIsNotEqualToMin = true;

	private int maxIdleTime = MAX_IDLE_TIME;
	private boolean maxIdleTimeIsGreaterThanZero = true;

	private int capacity = DEFAULT_CAPACITY;

	private MTQueue taskQueue = null;
	private MTQueue threadQueue = null;
	private MTQueue idleQueue = null;
	private MTQueue notifyQueue = null;

	private NotifyThread notifyThread = null;
	private boolean notifyThreadRunning = false;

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

		// Cached for the worker loop: when max equals min, workers never exit for lack of work.
		maxIsNotEqualToMin = maxThreads != minThreads;

		maxIdleTime = configuration.getChild("maxIdleTime").getValueAsInteger();
		if (maxIdleTime < 0) {
			maxIdleTime = -1;
		}

		// A maxIdleTime of 0 or -1 clears this flag, so idle workers then wait without timeout
		// until notified.
		maxIdleTimeIsGreaterThanZero = maxIdleTime > 0;

		capacity = configuration.getChild("capacity").getValueAsInteger(
				DEFAULT_CAPACITY);

		if (logger.isDebugEnabled()) {
			logger.debug(this.getClass().getName() + ": Max#(" + maxThreads
					+ "),Min#(" + minThreads + "),MaxIdleTime(" + maxIdleTime
					+ "),Capacity(" + capacity + ")");
		}
	}

	public void initialize() {
		if (disabled) {
			return;
		}

		taskQueue = new MTQueue();
		threadQueue = new MTQueue();
		idleQueue = new MTQueue();
		notifyQueue = new MTQueue();

		for (int i = 0; i < minThreads; i++) {
			PoolThread pt = new PoolThread();
			threadQueue.addNoNotify(pt);
			pt.start();
		}

		notifyThread = new NotifyThread();
		notifyThread.start();

		notifyThreadRunning = true;

		if (logger.isInfoEnabled()) {
			logger.info("Threadpool initialized: " + this);
		}
	}

	public void stop() {
		this.stopped = true;

		// idleQueue is null when initialize has not created the queues, as for a disabled pool,
		// and the wake-up is then skipped.
		if (null != idleQueue) {
			wakeAll(idleQueue);
			wakeAll(notifyQueue);
		}
	}

	private void wakeAll(MTQueue queue) {
		PoolThread pt;
		while (null != (pt = (PoolThread) queue.removeNoWait())) {
			synchronized (pt) {
				pt.notify();
			}
		}
	}

	public void invokeLater(Runnable runnable) {
		taskQueue.addNoNotify(runnable);

		PoolThread pt = (PoolThread) idleQueue.removeNoWait();

		if (null == pt) {

			// Locking threadQueue makes the size check and the add one step, so concurrent callers
			// cannot together push the count past maxThreads. When the limit is reached, no thread
			// is started and the task waits on taskQueue for a polling worker.
			synchronized (threadQueue) {
				if (maxThreads > threadQueue.getCount()) {
					pt = new PoolThread();
					pt.start();

					threadQueue.addNoNotify(pt);
				}
			}

		} else {

			// The notifier clears notifyThreadRunning when interrupted, so a new one is started
			// here before the chosen worker is handed over.
			if (notifyThreadRunning == false) {
				notifyThread = new NotifyThread();
				notifyThread.start();

				notifyThreadRunning = true;
			}

			notifyQueue.addNoNotify(pt);
		}
	}

	public void execute(Runnable runnable) {
		this.invokeLater(runnable);
	}

	public Iterator threadIterator() {
		return null;
	}

	public int threadCount() {
		return -1;
	}

	private class NotifyThread extends Thread {

		private boolean canContinue = true;

		public NotifyThread() {

		}

		public void run() {
			while (canContinue && !stopped) {
				PoolThread pt = (PoolThread) notifyQueue.removeNoWait();

				if (null != pt) {
					synchronized (pt) {
						try {
							pt.notify();
						} catch (Exception ex) {
							logger.warn("Exception during notify...");
						}
					}
				} else {
					synchronized (this) {
						try {
							this.wait(1L);
						} catch (InterruptedException ie) {
							canContinue = false;
							notifyThreadRunning = false;
						}
					}
				}
			}

		}
	}

	private class PoolThread extends ManagedThread {

		private boolean canContinue = true;

		public PoolThread() {

		}

		public void run() {
			while (canContinue && !stopped) {
				Runnable task = (Runnable) taskQueue.removeNoWait();

				if (null != task) {

					try {
						task.run();
					} catch (Throwable ex) {
						logger
								.warn("Exception during task running!", ex);
					} finally {
						task = null;
					}

				} else {

					if (maxIsNotEqualToMin
							&& threadQueue.getCount() > minThreads) {
						canContinue = false;

						threadQueue.removeFromQueue(this);
					} else {

						synchronized (this) {
							// The worker lists itself as idle while holding its own monitor, and
							// notifiers lock the same monitor before notify. So a wake-up cannot
							// arrive between this add and the wait, which releases the monitor.
							idleQueue.addNoNotify(this);

							try {
								if (maxIdleTimeIsGreaterThanZero) {
									this.wait(maxIdleTime);
								} else if (!stopped) {
									this.wait();
								}
							} catch (InterruptedException ie) {
								canContinue = false;

								threadQueue.removeFromQueue(this);
							} finally {
								// Runs on timeout, notify or interrupt alike, so a worker that
								// resumes polling is no longer listed in idleQueue.
								idleQueue.removeFromQueue(this);
							}
						}
					}
				}
			}

		}
	}
}
