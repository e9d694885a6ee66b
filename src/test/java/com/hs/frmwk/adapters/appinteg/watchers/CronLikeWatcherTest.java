/*
 * Checks CronLikeWatcher in two ways. First it matches cron-like table lines directly against
 * fixed calendars, including wrapped values, lists and the effect of commitStamp. Then it runs two
 * real watchers with tables that fire every minute, recording each consumer call's minute, to
 * check that only the last consumer's code decides whether the minute is retried.
 */
package com.hs.frmwk.adapters.appinteg.watchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.adapters.appinteg.WatchersTest;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class CronLikeWatcherTest {

	/** Returns a fixed code and notes the minute of each call. */
	static class MinuteConsumer implements Consumer {
		final int code;
		/**
		 * Minutes are counted since the epoch (ms / 60000), so a repeated value means more than
		 * one run in the same minute. The list is copy-on-write because the watcher thread writes
		 * and the test thread reads.
		 */
		final List<Long> minutes = new CopyOnWriteArrayList<Long>();

		MinuteConsumer(int code) {
			this.code = code;
		}

		public void initialize() {
		}

		public int consume(ConsumeContext context, Object stuffs) {
			minutes.add(((Calendar) stuffs).getTimeInMillis() / 60000);
			return code;
		}
	}

	@Test
	public void tableFieldsMatchTheCalendar() {
		CronLikeWatcher watcher = new CronLikeWatcher();
		// 2024-12-01 was a Sunday.
		CronLikeWatcher.CronLikeTabItem item = watcher.new CronLikeTabItem("5,35 14 1 12 0");
		Calendar sunday = new GregorianCalendar(2024, Calendar.DECEMBER, 1, 14, 35);
		// Checking twice without a commit still matches; after commitStamp, the same minute no
		// longer matches.
		assertTrue(item.isNowTheTime(sunday));
		assertTrue(item.isNowTheTime(sunday));
		item.commitStamp();
		assertFalse(item.isNowTheTime(sunday));
		assertFalse(item.isNowTheTime(new GregorianCalendar(2024, Calendar.DECEMBER, 1, 14, 36)));
		assertFalse(item.isNowTheTime(new GregorianCalendar(2024, Calendar.DECEMBER, 1, 15, 5)));
		// December 8 is also a Sunday, but the day-of-month field asks for 1, so the line does not
		// match.
		assertFalse(item.isNowTheTime(new GregorianCalendar(2024, Calendar.DECEMBER, 8, 14, 5)));
		assertTrue(item.isNowTheTime(new GregorianCalendar(2024, Calendar.DECEMBER, 1, 14, 5)));

		// Values wrap: minute 75 is 15, hour 25 is 1, day 32 is 1, month 13 is January, 7 is Sunday.
		item = watcher.new CronLikeTabItem("75 25 32 13 7");
		// January 1, 2023 was a Sunday, so the wrapped 7 matches.
		assertTrue(item.isNowTheTime(new GregorianCalendar(2023, Calendar.JANUARY, 1, 1, 15)));
		item = watcher.new CronLikeTabItem("* * * * 1,2");
		// December 3, 2024 is a Tuesday (2) and matches the list 1,2; December 4 is a Wednesday
		// and does not.
		assertTrue(item.isNowTheTime(new GregorianCalendar(2024, Calendar.DECEMBER, 3, 9, 0)));
		assertFalse(item.isNowTheTime(new GregorianCalendar(2024, Calendar.DECEMBER, 4, 9, 0)));
	}

	@Test
	public void lastCodeDecidesAndFiveRetriesTheMinute() throws Exception {
		// In retrying the last consumer returns 5; in committing the first returns 5 but the last
		// returns 0.
		MinuteConsumer retried = new MinuteConsumer(5);
		MinuteConsumer committed = new MinuteConsumer(0);
		CronLikeWatcher retrying = new CronLikeWatcher();
		retrying.setConsumers(Arrays.asList(new MinuteConsumer(0), retried));
		CronLikeWatcher committing = new CronLikeWatcher();
		committing.setConsumers(Arrays.asList(new MinuteConsumer(5), committed));
		for (CronLikeWatcher w : new CronLikeWatcher[] {retrying, committing}) {
			w.setCronLikeTab("* * * * *");
			w.setWatchInterval(10);
			w.start();
		}
		try {
			// Five calls of the last consumer are expected, through repeated runs since code 5
			// retries the minute.
			WatchersTest.waitFor(() -> retried.minutes.size() >= 5);
		} finally {
			retrying.stop();
			committing.stop();
		}
		// Each minute appears once, so a final 0 commits the minute despite the earlier 5.
		assertEquals(committed.minutes.size(), committed.minutes.stream().distinct().count());
		assertTrue(committed.minutes.size() >= 1);
	}
}
