/*
 * start() parses the tab into a CronLikeTabItem and runs MainJob on a ManagedThread. That thread
 * polls the clock, waiting watchInterval between polls, and on a matching minute passes the
 * current Calendar to every consumer in list order. The tab item marks a minute as done only when
 * the trigger status is not 5, so a failed minute is retried on later polls. stop() only sets a
 * flag, which is checked once the current wait ends.
 */
package com.hs.frmwk.adapters.appinteg.watchers;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.adapters.appinteg.DefaultConsumeContext;
import com.hs.frmwk.adapters.appinteg.Watcher;
import com.hs.frmwk.server.thread.ManagedThread;
import com.hs.frmwk.util.StringUtils;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Watcher that triggers its consumers according to a cron-like tab
 * ("minute hour dayOfMonth month dayOfWeek").
 */
public class CronLikeWatcher implements Watcher {
	
	static Logger logger = Logger.getLogger(CronLikeWatcher.class);
	
	private String name = "CronLikeWatcher";
	
	private List consumers = null;
	
	private MainJob mainJob = null;
	
	/**
	 * Milliseconds the job thread waits between clock polls.
	 */
	private long watchInterval = 5000;
	
	/**
	 * Read only by start(), so changes made later have no effect until the next start.
	 */
	private String cronLikeTab = null;
	
	private CronLikeTabItem cronLikeTabItem = null;

	public void setConsumers(List consumers) {
		this.consumers = consumers;
	}

	public List getConsumers() {
		return this.consumers;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setWatchInterval(long millis) {
		// Negative values count by their magnitude and anything above 60000 is capped, because
		// matching is per minute: -3000 gives 3000 and 90000 gives 60000.
		if (Math.abs(millis) > 60000) {
			if (logger.isEnabledFor(Priority.WARN)) {
				logger.warn("The minimum of interval is 60000! The interval was set " +
					"by 60000.");
			}
			this.watchInterval = 60000;
		} else {
			this.watchInterval = Math.abs(millis);
		}
	}

	public long getWatchInterval() {
		return this.watchInterval;
	}

	public void setCronLikeTab(String time) {
		this.cronLikeTab = time;
	}

	public String getCronLikeTab() {
		return this.cronLikeTab;
	}

	public void start() throws AppIntegrationException {
		cronLikeTabItem = new CronLikeTabItem(cronLikeTab);
		mainJob = new MainJob(this);
		String jobThreadName = null;
		// Only the default name gets the tab's hash appended; the "" + prefix turns a null tab
		// into "null" before it is hashed.
		if ("CronLikeWatcher".equals(this.name)) {
			jobThreadName = this.name + ("" + cronLikeTab).hashCode();
		} else {
			jobThreadName = this.name;
		}
		ManagedThread jobThread = new ManagedThread(mainJob, jobThreadName);
		jobThread.start();
	}

	public void stop() throws AppIntegrationException {
		// mainJob exists only after start(); nothing notifies the job, so the thread stops after
		// its current wait ends.
		mainJob.stop();
	}
	
	
	class MainJob implements Runnable {

		private volatile boolean stopRequested = false;

		/**
		 * One context, holding this watcher under "watcher", is shared by every consume call this
		 * job makes.
		 */
		private ConsumeContext consumeContext = null;

		public MainJob(Watcher watcher) {
			consumeContext = new DefaultConsumeContext();
			consumeContext.set("watcher", watcher);
		}
		
		public void stop() {
			stopRequested = true;
		}
		
		public void run() {
			while (!stopRequested) {
				Calendar rightNow = Calendar.getInstance();
				if (cronLikeTabItem.isNowTheTime(rightNow)) {
					int sc = triggerConsumers(rightNow);
					// 5 marks a failed consume; the stamp is kept open so the slot is retried
					if (5 != sc) {
						cronLikeTabItem.commitStamp();
					}
				}
				synchronized(this) {
					try {
						// Nothing calls notify, so each pass waits the full interval; an interrupt
						// only ends the wait early and the loop continues.
						this.wait(watchInterval);
					} catch (InterruptedException intErr) {
	
					}
				}
			}
		}

		private int triggerConsumers(Object param) {
			// sc is overwritten for each consumer, so only the last status is returned: statuses 5
			// then 0 return 0 and the stamp is committed; an empty list also returns 0.
			int sc = 0;
			Iterator it = consumers.iterator();
			int cnt = 0;
			while (it.hasNext()) {
				Consumer consumer = (Consumer) it.next();
				try {
					sc = consumer.consume(consumeContext, param);
				} catch (Exception err) {
					sc = 5;
					if (logger.isDebugEnabled()) {
						logger.warn("Error during consuming: " + err.getMessage(), err);
					} else if (logger.isEnabledFor(Priority.WARN)) {
						logger.warn("Error during consuming: " + err.getMessage());
					}
				} finally {
					try {
						// Frees per-thread disposables after each consumer; any failure here,
						// including a failed cast, is swallowed so later consumers still run.
						ManagedThread mt = (ManagedThread) Thread.currentThread();
						mt.releaseDisposables();
					} catch (Throwable err) {

					}
				}
			}
			return sc;
		}

	}
	
	/**
	 * Each field array holds accepted values in Calendar terms, with -1 matching anything; a field
	 * matches when any of its entries equals the current value.
	 */
	class CronLikeTabItem {
		
		private final static int IGNORED_VALUE = -1;

		private int[] minutes;
		
		private int[] hours;
		
		private int[] dayOfMonths;

		private int[] monthOfYears;

		private int[] dayOfWeeks;
		
		private long preparedLastStamp = 0;

		private long lastStamp = 0;

		public CronLikeTabItem() {
			
		}

		public CronLikeTabItem(String line) {
			setLine(line);
		}

		public boolean isNowTheTime(Calendar rightNow) {
			// Minutes since the epoch identify the polled minute; a value equal to lastStamp means
			// that minute has already fired.
			long tim = rightNow.getTime().getTime() / 60000;
			if (tim == lastStamp) {
				return false;
			}
			boolean validMinute = false;
			boolean validHour = false;
			boolean validDayOfMonth = false;
			boolean validMonthOfYear = false;
			boolean validDayOfWeek = false;

			int curMinute = rightNow.get(Calendar.MINUTE);
			int curHour = rightNow.get(Calendar.HOUR_OF_DAY);
			int curDayOfMonth = rightNow.get(Calendar.DAY_OF_MONTH);
			int curMonthOfYear = rightNow.get(Calendar.MONTH);
			int curDayOfWeek = rightNow.get(Calendar.DAY_OF_WEEK);

			int i = 0;
			// setLine fills only the fields present in the tab, so a tab with fewer than five
			// fields leaves some arrays null and these loops throw.
			for (i = 0; i < minutes.length; i++) {
				if (IGNORED_VALUE == minutes[i]) {
					validMinute = true;
					break;
				}
				if (curMinute == minutes[i]) {
					validMinute = true;
					break;
				}
			}

			for (i = 0; i < hours.length; i++) {
				if (IGNORED_VALUE == hours[i]) {
					validHour = true;
					break;
				}
				if (curHour == hours[i]) {
					validHour = true;
					break;
				}
			}

			for (i = 0; i < dayOfMonths.length; i++) {
				if (IGNORED_VALUE == dayOfMonths[i]) {
					validDayOfMonth = true;
					break;
				}
				if (curDayOfMonth == dayOfMonths[i]) {
					validDayOfMonth = true;
					break;
				}
			}

			for (i = 0; i < monthOfYears.length; i++) {
				if (IGNORED_VALUE == monthOfYears[i]) {
					validMonthOfYear = true;
					break;
				}
				if (curMonthOfYear == monthOfYears[i]) {
					validMonthOfYear = true;
					break;
				}
			}

			for (i = 0; i < dayOfWeeks.length; i++) {
				if (IGNORED_VALUE == dayOfWeeks[i]) {
					validDayOfWeek = true;
					break;
				}
				if (curDayOfWeek == dayOfWeeks[i]) {
					validDayOfWeek = true;
					break;
				}
			}
			// All five fields must match, so a day-of-month restriction and a day-of-week
			// restriction must both hold.
			if (validMinute && validHour && validDayOfMonth && validMonthOfYear
				&& validDayOfWeek) {
				preparedLastStamp = tim;
				return true;
			} else {
				return false;
			}
		}

		public void commitStamp() {
			lastStamp = preparedLastStamp;
		}
		
		public int[] getMinutes() {
			return minutes;
		}

		public int[] getHours() {
			return hours;
		}

		public int[] getDayOfMonths() {
			return dayOfMonths;
		}

		public int[] getMonthOfYears() {
			return monthOfYears;
		}

		public int[] getDayOfWeeks() {
			return dayOfWeeks;
		}

		public void setLine(String line) {
			String[] lineArr = StringUtils.split(line, " ");
			int len = (null == lineArr) ? 0 : lineArr.length;
			for (int i = 0; i < len; i++) {
				int[] nums = splitNumbers(lineArr[i], ",");
				int numLen = nums.length;
				switch (i) {
				case 0 :
					minutes = new int[numLen];
					for (int j = 0; j < numLen; j++) {
						if (nums[j] >= 0) {
							// Out-of-range values wrap instead of being rejected: minute 75
							// becomes 15, and likewise hour 25 becomes 1 below.
							minutes[j] = nums[j] % 60;
						} else {
							minutes[j] = nums[j];
						}
					}
					break;
				case 1 :
					hours = new int[numLen];
					for (int j = 0; j < numLen; j++) {
						if (nums[j] >= 0) {
							hours[j] = nums[j] % 24;
						} else {
							hours[j] = nums[j];
						}
					}
					break;
				case 2 :
					dayOfMonths = new int[numLen];
					for (int j = 0; j < numLen; j++) {
						if (nums[j] >= 0) {
							// Maps 1 to 31 onto themselves and wraps 32 to 1; 0 gives (-1 % 31) +
							// 1 = 0, which never matches.
							dayOfMonths[j] = ((nums[j] - 1) % 31) + 1;
						} else {
							dayOfMonths[j] = nums[j];
						}
					}
					break;
				case 3 :
					// Calendar.MONTH is zero-based
					monthOfYears = new int[numLen];
					for (int j = 0; j < numLen; j++) {
						if (nums[j] >= 0) {
							// 12 gives 11 and 13 gives 0, while 0 gives -1, the any-value marker,
							// so it matches every month.
							monthOfYears[j] = (nums[j] - 1) % 12;
						} else {
							monthOfYears[j] = nums[j];
						}
					}
					break;
				case 4 :
					// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday)
					dayOfWeeks = new int[numLen];
					for (int j = 0; j < numLen; j++) {
						if (nums[j] >= 0) {
							// Both 0 and 7 give 1 (Sunday), and 6 gives 7 (Saturday).
							dayOfWeeks[j] = nums[j] % 7 + 1;
						} else {
							dayOfWeeks[j] = nums[j];
						}
					}
					break;
				default :
					break;
				}
			}
		}

		private int[] splitNumbers(String s, String delim) {
			int[] arr = null;
			String[] arrTemp = StringUtils.split(s, delim);
			int cnt = (null == arrTemp) ? 0 : arrTemp.length;
			if (0 == cnt) {
				// An empty field means any value.
				arr = new int[] {IGNORED_VALUE};
			} else {
				arr = new int[cnt];
				for (int i = 0; i < cnt; i++) {
					String item = arrTemp[i];
					if ("*".equals(item)) {
						arr[i] = IGNORED_VALUE;
					} else {
						try {
							// Signs are dropped, so -5 reads as 5; an unparsable item is logged
							// and stays 0, which setLine then maps as if 0 had been written.
							arr[i] = Math.abs(Integer.parseInt(arrTemp[i]));
						} catch (NumberFormatException nfe) {
							if (logger.isEnabledFor(Priority.ERROR)) {
								logger.error("Cannot parse number: \"" + arrTemp[i] + "\"", nfe);
							}
						}
					}
				}
			}
			return arr;
		}
		
	}

}
