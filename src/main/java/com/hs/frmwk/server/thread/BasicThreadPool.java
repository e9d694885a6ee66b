/*
 * A fixed-size worker pool: initialize starts maxThreads threads, each running this object's run
 * loop, and all of them take Runnables from one shared MTQueue that invokeLater and execute fill.
 * Shutdown goes through the same queue. stop sets the volatile stopped flag and enqueues the no-op
 * WAKE task. Each worker that leaves its loop enqueues WAKE again, so another worker gets an entry
 * and rechecks the flag. configure must run before initialize for its limits to take effect, and a
 * disabled pool starts no threads, so nothing runs its queued tasks.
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

public class BasicThreadPool extends AbstractAvalonComponent implements ThreadPool,
		Runnable, Configurable, Initializable {
	static Logger logger = Logger.getLogger(BasicThreadPool.class);
	private static final int DEFAULT_MAX_THREADS = 40;
	private static final int DEFAULT_MIN_THREADS = 40;
	private static final int MAX_IDLE_TIME = 10;
	private static final int DEFAULT_CAPACITY = 10000;

	private MTQueue queue = new MTQueue();
	private volatile boolean stopped = false;
	/**
	 * Empty task used only as a signal: taking it lets a worker get back to the loop test and see
	 * stopped.
	 */
	private static final Runnable WAKE = new Runnable() {
		public void run() {
		}
	};
	private String name = "";
	private int maxThreads = DEFAULT_MAX_THREADS;
	private int minThreads = DEFAULT_MIN_THREADS;
	private int maxIdleTime = MAX_IDLE_TIME;
	private int capacity = DEFAULT_CAPACITY;
	private boolean disabled = false;

	public void configure(Configuration configuration)
			throws ConfigurationException {
		name = configuration.getAttribute("name");

		// Only the exact text "true", after StringUtils.replaceByProperties, disables the pool; an
		// absent attribute gives the empty string and so leaves it enabled.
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

		// Keeps minThreads within maxThreads; for example, maxThreads 10 with minThreads -1 first
		// becomes 40 above, then is cut to 10 here.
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
		if (disabled == false) {
			if (logger.isInfoEnabled()) {
				logger.info("Thread Pool initialized: " + this);
			}

			for (int i = 0; i < maxThreads; i++) {
				startThread();
			}
		}
	}

	public Thread startThread() {
		Thread t = new Thread(this);
		t.start();

		return t;
	}

	public Thread startThread(int priority) {
		Thread t = new Thread(this);
		t.setPriority(priority);

		t.start();

		return t;
	}

	public void stop() {
		this.stopped = true;
		queue.add(WAKE);
	}

	public int getRunnableCount() {
		return queue.size();
	}

	public void invokeLater(Runnable runnable) {
		queue.add(runnable);
	}

	public void execute(Runnable runnable) {
		this.invokeLater(runnable);
	}

	public void run() {
		while (!this.stopped) {
			Runnable task = (Runnable) queue.remove();

			if (null != task) {
				try {
					task.run();
				} catch (Throwable t) {
					this.handleException(t);
				}
			}
		}
		// Passing WAKE on after leaving the loop gives the next worker an entry to take, after
		// which it also sees stopped.
		queue.add(WAKE);
	}

	public Iterator threadIterator() {
		return null;
	}

	public int threadCount() {
		return -1;
	}

	protected void handleException(final Throwable exception) {
		logger.error("Caught: " + exception, exception);
	}
}
