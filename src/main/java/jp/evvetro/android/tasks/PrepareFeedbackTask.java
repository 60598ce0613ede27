/*
 * Batch task that uploads stored log pages and removes or marks them according to the server's
 * reply. It runs once a day after a one-minute first delay. sendFeedback either sends all pages or
 * only the pages of one key. Error pages are held back until a send interval has passed. After a
 * successful send it stores the current time per event name in LogData, and the held-back check
 * reads these times again.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.evvetro.android.obfuscated.model.Notification2;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.database.RecordStore;
import jp.evvetro.android.obfuscated.settings.LogData;
import jp.evvetro.android.obfuscated.settings.PassportSettings;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.log.LogSender;
import jp.evvetro.android.obfuscated.log.RequestDispatcher;
import jp.evvetro.android.obfuscated.util.DateHelper;

public class PrepareFeedbackTask extends BatchTask implements Serializable {
	/**
	 * After a successful send of all pages, each of these names gets the current time stored in
	 * LogData.
	 */
	private final String[] eventNames = { "visit", "arrive", "depart", "servicestart", "CLICK", "IMP", "at", "left", "location", "visit_wifi", "arrive_wifi", "depart_wifi", "servicestart_wifi", "servicestart_geo", "ppm2_error" };

	private static final long serialVersionUID = -695909099608651295L;

	public PrepareFeedbackTask() {
	}	

	/**
	 * Only applies when all pages are sent or the key is "ppm2_error". Other keys pass through
	 * unchanged.
	 */
	private List<Notification2> filterPendingErrors(Context context, List<Notification2> pageList, String pageKey) {
		boolean flag = false;
		if (pageKey == null || pageKey.equals("ppm2_error")) {
			flag = true;
		}

		// Error entries are held back until the error send interval has passed
		if (flag) {
			long errorSendInterval = PassportSettings.getSendError(context);
			long errorThreshold = 0L;
			boolean intervalElapsed = false;
			// An interval of 0 sends errors every time, and so does a stored time of 0, meaning
			// none was ever stored. A negative elapsed time also sends them. For example, an
			// interval of 300 s is 300,000 ms, so after 120,000 ms the "ppm2_error" entries are
			// dropped.
			if (errorSendInterval == errorThreshold) {
				intervalElapsed = true;
			} else {
				long nowMillis = DateHelper.toMillis(new Date());
				long lastErrorMillis = LogData.getLongValue(context, "ppm2_error");
				if (errorThreshold == lastErrorMillis) {
					intervalElapsed = true;
				} else {
					long elapsed = nowMillis - lastErrorMillis;
					long intervalMillis = errorSendInterval * 1000L;
					if (elapsed >= intervalMillis) {
						intervalElapsed = true;
					} else if (elapsed < 0L) {
						intervalElapsed = true;
					}
				}
			}
			if (!intervalElapsed) {
				pageList = removeEntriesWithTag(pageList, "ppm2_error");
			}
		}

		return pageList;
	}

	/**
	 * Null entries are dropped along with those carrying the tag.
	 */
	private static List<Notification2> removeEntriesWithTag(List<Notification2> pageList, String tagId) {
		List<Notification2> filteredList = new ArrayList<>();
		for (Notification2 page : pageList) {
			if (page != null) {
				String pageTagId = page.tagId;
				if (pageTagId == null || !pageTagId.equals(tagId)) {
					filteredList.add(page);
				}
			}
		}
		return filteredList;
	}

	/**
	 * Returns true only when the send returned a result whose status is not "false". A thrown
	 * exception is reported and returns false without touching stored pages. A "false" status
	 * passes the returned keys to incrementPageFaultCount; otherwise they go to deletePage.
	 */
	private static boolean handleSendResult(Context context, List<Notification2> pageList) {
		Pair<List<Long>, String> sendResult = null;
		try {
			sendResult = LogSender.sendEntries(pageList);
		} catch (Exception e) {
			EventTracker.reportError(context, ExceptionConverter.toException(e));
		}
		if (sendResult == null) {
			return false;
		}

		String statusCode = sendResult.second;
		if ("false".equalsIgnoreCase(statusCode)) {
			for (Long pageKey : sendResult.first) {
				RecordStore.incrementPageFaultCount(context, pageKey);
			}
			return false;
		}

		if (sendResult.first.size() > 0) {
			for (Long pageKey : sendResult.first) {
				RecordStore.deletePage(context, pageKey);
			}
		}
		return true;
	}

	@Override
	public final String getName() {
		return "prepare.send.feedback.task";
	}

	@Override
	public final int execute(Context context) {
		Date now = new Date();
		BatchScheduler.saveBatchTime(context, "batch.feedback", now.getTime());
		try {
			RequestDispatcher.getInstance(context).requestStatus(null);
		} catch (Exception exception) {}
		return 1;
	}

	/**
	 * Returns true when there is nothing to send. It returns false only when the send throws,
	 * gives no result or reports "false".
	 */
	public final boolean sendFeedback(Context context, String pageKey) {
		boolean flag = true;

		if (pageKey == null) {
			List<Notification2> pageList = RecordStore.getAllPages(context);
			if (pageList != null && pageList.size() > 0) {
				pageList = filterPendingErrors(context, pageList, null);
				if (!handleSendResult(context, pageList)) {
					flag = false;
				} else {
					String[] eventList = eventNames;
					for (int i = 0, eventCount = eventList.length; i < eventCount; i++) {
						String eventName = eventList[i];
						LogData.storeLong(context, eventName, DateHelper.toMillis(new Date()));
					}
				}
			}
			return flag;
		}

		List<Notification2> pageList = RecordStore.getPagesByKey(context, pageKey);
		if (pageList != null && pageList.size() > 0) {
			pageList = filterPendingErrors(context, pageList, pageKey);
			if (!handleSendResult(context, pageList)) {
				flag = false;
			} else {
				LogData.storeLong(context, pageKey, DateHelper.toMillis(new Date()));
			}
		}
		return flag;
	}

	@Override
	public final long getIntervalMillis() {
		// Runs every 86,400,000 ms, which is one day.
		return 86400000L;
	}

	@Override
	public final long getFirstRunDelayMillis() {
		// The first run starts 60,000 ms, one minute, after scheduling.
		return 60000L;
	}
}
