/*
 * Decides which server-supplied notices to show for a tag event and then shows them. It applies
 * frequency limits at three levels: the local settings, the shared settings carried by the first
 * list entry, and each notice's own settings. It also applies user-data filters before delivering.
 * Preferences in "pp_notification_data" hold the day's notice count, the last notice time, a
 * database error count and per-notice counts and dates. Every check reads these values and
 * recordNotice writes them after each delivery. Rejections are broadcast as PPErrorCause values,
 * and app-data-only notices are posted as DispatchTask jobs and finally handed to TagManager.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.PPElementInf;
import jp.evvetro.android.PPErrorCause;
import jp.evvetro.android.PPErrorCause.ErrorCause;
import jp.evvetro.android.PPErrorCause.ErrorKind;
import jp.evvetro.android.PPSettingsManager;
import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.notification.NotificationData;
import jp.evvetro.android.notification.NotificationList;
import jp.evvetro.android.obfuscated.event.ErrorCauseBroadcaster;
import jp.evvetro.android.obfuscated.repository.LabelStore;
import jp.evvetro.android.obfuscated.factory.NotificationFactory;
import jp.evvetro.android.obfuscated.model.SendLog;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.frequency.FrequencyChecker;
import jp.evvetro.android.obfuscated.frequency.FrequencyConfig;
import jp.evvetro.android.obfuscated.frequency.FrequencyConfigStore;
import jp.evvetro.android.obfuscated.remote.NoticeListLoader;
import jp.evvetro.android.obfuscated.remote.UserInfoTask;
import jp.evvetro.android.obfuscated.payload.GcmPayload;
import jp.evvetro.android.obfuscated.segment.NoticeSegment;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.obfuscated.control.TagManager;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.PhoneNumbers;

public final class NotificationDispatcher {
	/**
	 * A null context gives 0, which reads as no notices shown today.
	 */
	private static int getNoticedCountDaily(Context context) {
		if (context == null) {
			return 0;
		}
		return PrefsHelper.getInt(context, "pp_notification_data", "noticed_count_daily", 0);
	}

	/**
	 * The day count and the error count are stored exactly as passed, so callers pass the new
	 * totals. The per-notice count and date are only stored when noticeId passes isPhoneNumber.
	 * The per-notice count lives in the same preferences file under the notice id itself. The time
	 * is formatted in UTC with milliseconds.
	 */
	private static void recordNotice(Context context, int noticedCountDaily, int databaseErrorCount, String noticeId) {
		String noticedDate = DateHelper.formatNowUtc("yyyy/MM/dd HH:mm:ss.SSS");
		if (PhoneNumbers.isPhoneNumber(noticeId)) {
			String noticeIdStr = String.valueOf(noticeId);
			if (noticeIdStr != null) {
				int noticeCount = jp.evvetro.android.obfuscated.settings.NotificationData.getNoticedCount(context, noticeIdStr);
				int updatedCount = noticeCount + 1;
				PrefsHelper.putInt(context, "pp_notification_data", noticeIdStr, updatedCount);
			}
			jp.evvetro.android.obfuscated.settings.NotificationData.setLastNoticedDate(context, noticeIdStr, noticedDate);
		}
		jp.evvetro.android.obfuscated.settings.NotificationData.setNoticedCountDaily(context, noticedCountDaily);
		jp.evvetro.android.obfuscated.settings.NotificationData.setDatabaseErrorCount(context, databaseErrorCount);
		if (context != null && noticedDate != null) {
			PrefsHelper.putString(context, "pp_notification_data", "last_noticed_date", noticedDate);
		}
	}

	/**
	 * A null, empty or unparsable date gives false. Parse errors are reported, not thrown. The
	 * stored value carries milliseconds, but the pattern without them still parses it, because
	 * parse ignores trailing text. Both dates are cut down to yyyy/MM/dd and compared, so
	 * "23:59:59" on the same calendar day counts as today.
	 */
	private static boolean isLastNoticeToday(Context context, String noticeDateStr) {
		boolean isToday = false;
		if (noticeDateStr != null) {
			try {
				if (!TextUtils.isEmpty(noticeDateStr)) {
					String offsetFormat = new SimpleDateFormat("Z", Locale.US).format(new Date());
					TimeZone timeZone = TimeZone.getTimeZone(offsetFormat);

					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
					dateFormat.setTimeZone(timeZone);
					Date noticeDate = dateFormat.parse(noticeDateStr);

					Calendar noticeCal = Calendar.getInstance(timeZone);
					noticeCal.setTime(noticeDate);

					SimpleDateFormat normalizedDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
					Date noticeDayOnly = normalizedDateFormat.parse(normalizedDateFormat.format(noticeCal.getTime()));
					Date todayOnly = normalizedDateFormat.parse(normalizedDateFormat.format(new Date()));

					if (todayOnly.getTime() == noticeDayOnly.getTime()) {
						isToday = true;
					}
				}
			} catch (Exception ex) {
				EventTracker.reportError(context, ExceptionConverter.toException(ex));
			}
		}
		return isToday;
	}

	/**
	 * All three filters must pass, and a filter is only applied when the notice carries it.
	 * Actions are compared with the stored user data, while style and category are compared with
	 * userInfo. A null userInfo therefore fails any notice that has a style or a category.
	 */
	private boolean matchesFilters(Context context, NotificationData notification, HashMap<String, String[]> userInfo) {
		boolean matchesAction = false;
		if (notification.getActions() != null) {
			List<NoticeSegment> actions = notification.getActions();

			HashMap<String, String> userData = PPSettingsManager.getUserDataHash(context);
			outer:
			for (NoticeSegment action : actions) {
				// For an OR action, one equal value on any key matches at once. For an AND action,
				// a key counts only when every listed value equals the user's value, and the
				// action matches when every key counts. An AND action with no keys matches.
				int matchedKeys = 0;
				for (Map.Entry<String, String[]> entry : action.entrySet()) {
					String[] targetValues = entry.getValue();
					String userValue = userData.get(entry.getKey());
					if (userValue != null) {
						int matchedValues = 0;
						for (String targetValue : targetValues) {
							if (userValue.equals(targetValue)) {
								matchedValues++;
								if (!action.isAnd()) {
									matchesAction = true;
									break outer;
								}
							}
						}
						if (action.isAnd() && matchedValues == targetValues.length) {
							matchedKeys++;
						}
					}
				}
				if (action.isAnd() && matchedKeys == action.keySet().size()) {
					matchesAction = true;
					break;
				}
			}
			if (!matchesAction) {
				return false;
			}
		}

		if (notification.getStyle() != null) {
			GcmPayload style = notification.getStyle();
			boolean matchesStyle = false;
			loop2:
			if (userInfo != null) {
				// Style is only checked when the user has a "home", "work" or "other" entry. Each
				// style key is lower-cased with the default locale and its user values are
				// compared with the style label.
				if (userInfo.get("home") != null || userInfo.get("work") != null || userInfo.get("other") != null) {
					for (String styleKey : style.getKeys()) {
						if (userInfo.get(styleKey.toLowerCase(Locale.getDefault())) == null) continue;
						String[] styleValues = userInfo.get(styleKey.toLowerCase(Locale.getDefault()));
						for (String styleValue : styleValues) {
							if (styleValue.equals(style.getLabel())) {
								matchesStyle = true;
								break loop2;
							}
						}
					}
				}
			}
			if (!matchesStyle) {
				return false;
			}
		}

		if (notification.getCategory() != null) {
			String category = notification.getCategory();
			boolean matchesCategory = false;
			if (userInfo != null && userInfo.get("member_group_id") != null) {
				String[] groupIds = userInfo.get("member_group_id");
				for (String groupId : groupIds) {
					if (groupId.equals(category)) {
						matchesCategory = true;
						break;
					}
				}
			}
			if (!matchesCategory) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The NG window is ignored when either bound is empty or both are "00:00". Only a current time
	 * inside the window gives false. An exception keeps the default true, so an error never blocks
	 * a notice.
	 */
	private static boolean isOutsideBlackoutTime(Context context, FrequencyConfig config) {
		boolean outsideBlackout = true;
		try {
			String ngStartTime = config.getNgStartTime();
			String ngEndTime = config.getNgEndTime();
			boolean isValid = (!TextUtils.isEmpty(ngStartTime))
					&& (!TextUtils.isEmpty(ngEndTime))
					&& (!(ngStartTime.equals("00:00") && ngEndTime.equals("00:00")));
			if (isValid && DateHelper.isWithinTimeRange(ngStartTime, ngEndTime)) {
				outsideBlackout = false;
			}
		} catch (Exception ex) {
			EventTracker.reportError(context, ExceptionConverter.toException(ex));
		}
		return outsideBlackout;
	}

	/**
	 * A cap of 0 or less means no cap. For example, a cap of 5 with 5 already shown blocks the
	 * notice. An interval of 30 minutes is 1,800,000 ms, and a difference at or below that blocks
	 * too. The interval check is skipped when no last date exists. Exceptions are reported and
	 * allow the notice.
	 */
	private static boolean passesDailyLimit(Context context, FrequencyConfig config, int noticedCountDaily, String lastNoticedDate) {
		boolean allowed = true;
		try {
			int maxDaily = config.getMaxNoticeCountDaily();
			if (maxDaily > 0 && maxDaily <= noticedCountDaily) {
				allowed = false;
				return allowed;
			}
			int intervalMinutes = config.getUserPushIntervalTime();
			if (intervalMinutes > 0 && lastNoticedDate != null) {
				long diffMs = DateHelper.utcDifferenceMillis(lastNoticedDate);
				long requiredMs = (long) intervalMinutes * 60000L;
				if (diffMs <= requiredMs) {
					allowed = false;
				}
			}
		} catch (Exception ex) {
			EventTracker.reportError(context, ExceptionConverter.toException(ex));
		}
		return allowed;
	}

	/**
	 * A pushLimit of 0 or less means no cap. Otherwise record.faultCount, or 1 without a record
	 * (lastNoticedDate shows one showing), must stay below it, and more than pushIntervalTime
	 * minutes must have passed since lastNoticedDate.
	 */
	private static boolean passesPerNotificationLimit(Context context, FrequencyConfig config, SendLog record, String lastNoticedDate) {
		boolean allowed = true;
		try {
			int pushLimit = config.getPushLimit();
			// For example, a limit of 3 with a faultCount of 3 blocks the notice, while a
			// faultCount of 2 goes on to the interval check.
			if (pushLimit <= 0 || pushLimit > (record != null ? record.faultCount : 1)) {
				int pushIntervalMinutes = config.getPushIntervalTime();
				if (pushIntervalMinutes > 0) {
					long diffMs = DateHelper.utcDifferenceMillis(lastNoticedDate);
					long pushIntervalMs = (long) pushIntervalMinutes * 60000L;
					if (diffMs <= pushIntervalMs) {
						allowed = false;
						return allowed;
					}
				}
			} else {
				allowed = false;
			}
		} catch (Exception ex) {
			EventTracker.reportError(context, ExceptionConverter.toException(ex));
		}
		return allowed;
	}

	/**
	 * Gives null both for a null context and for a value that was never stored.
	 */
	private static String getLastNoticedDate(Context context) {
		String value = null;
		if (context == null) {
			return value;
		}
		value = PrefsHelper.getString(context, "pp_notification_data", "last_noticed_date");
		if (value == null) {
			value = null;
		}
		return value;
	}

	/**
	 * Returns early for a null context or tag. A missing notice list, a non-matching notice id or
	 * a missing user info aborts with an exception.
	 */
	public final void dispatch(Context context, PPTagInf tagInf, boolean silentNotification) {
		if (context == null || tagInf == null) {
			return;
		}
		// On the first dispatch of a new day the stored day count and database error count go back
		// to 0. The first check then starts from 0.
		String lastNoticedDate = getLastNoticedDate(context);
		boolean isSameDay = isLastNoticeToday(context, lastNoticedDate);
		int noticedCountDaily = 0;
		if (isSameDay) {
			noticedCountDaily = getNoticedCountDaily(context);
		} else {
			jp.evvetro.android.obfuscated.settings.NotificationData.setNoticedCountDaily(context, 0);
			jp.evvetro.android.obfuscated.settings.NotificationData.setDatabaseErrorCount(context, 0);
		}

		// The settings count as fresh when DateHelper.diffMillis(now, updateDate) is below
		// 3,600,000 ms. A null config or update day skips the local checks.
		FrequencyConfig frequencyConfig = FrequencyConfigStore.loadFrequencyConfig(context);
		boolean isConfigValid = false;
		if (frequencyConfig != null) {
			Date updateDate = frequencyConfig.getConfigUpdateDay();
			if (updateDate != null) {
				Date now = new Date();
				long diffMillis = DateHelper.diffMillis(now, updateDate);
				long maxDiffMillis = TimeUnit.SECONDS.toMillis(3600L);
				if (maxDiffMillis > diffMillis) {
					isConfigValid = true;
				}
			}
		}

		// The local limits only apply while the stored settings are less than an hour old
		if (isConfigValid) {
			// The day limit is checked before the NG window, so a capped day reports
			// FREQUENCY_LOCAL_PER_DAY even inside the window.
			if (!passesDailyLimit(context, frequencyConfig, noticedCountDaily, lastNoticedDate)) {
				ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(ErrorKind.NOTIFICATION, ErrorCause.FREQUENCY_LOCAL_PER_DAY));
				return;
			}
			if (!isOutsideBlackoutTime(context, frequencyConfig)) {
				ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(ErrorKind.NOTIFICATION, ErrorCause.FREQUENCY_LOCAL_NG_TIME));
				return;
			}
		}

		NoticeListLoader noticesTask = new NoticeListLoader(context);
		noticesTask.init(tagInf);
		NotificationList noticeList = noticesTask.loadNotices();
		if (noticeList == null) {
			throw new UnsupportedOperationException();
		}
		// The list needs at least two entries: the settings entry at index 0 and one notice.
		// Otherwise NOTIFICATION_INFO is broadcast and nothing is sent.
		int minIndex = 1;
		List<NotificationData> notices = noticeList.getItems();
		if (notices == null || minIndex >= notices.size()) {
			ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(ErrorKind.NOTIFICATION, ErrorCause.NOTIFICATION_INFO));
			return;
		}
		// Every notice id is validated before any notice is shown, so one bad id stops the whole
		// batch.
		for (int index = 1; index < notices.size(); index++) {
			NotificationData item = notices.get(index);
			String noticeId = item.getNoticeId();
			if (!PhoneNumbers.isPhoneNumber(noticeId)) {
				throw new IllegalArgumentException();
			}
		}

		// The first entry carries the frequency settings shared by all notices
		int firstIndex = 0;
		NotificationData noticeData = notices.get(firstIndex);
		FrequencyConfig frequencyHandler = noticeData.getHandler();
		// Removing index 0 from the list returned by getItems leaves only real notices for the
		// loop below.
		notices.remove(firstIndex);

		HashMap<String, String[]> userInfo;
		// User info is only fetched when the list reports it was loaded. Otherwise userInfo stays
		// null, and matchesFilters rejects notices with a style or category.
		if (!noticeList.isLoaded()) {
			userInfo = null;
		} else {
			UserInfoTask userInfoTask = new UserInfoTask(context);
			userInfo = userInfoTask.fetchUserInfo();
			if (userInfo == null) {
				throw new IllegalArgumentException();
			}
		}

		List<NotificationData> appDataNotices = new ArrayList<>();
		for (NotificationData data : notices) {
			// The count and date are read again on each pass. A notice recorded earlier in this
			// loop therefore counts against later ones under the shared limit.
			int dailyCount = getNoticedCountDaily(context);
			String lastDate = getLastNoticedDate(context);
			if (passesDailyLimit(context, frequencyHandler, dailyCount, lastDate) && isOutsideBlackoutTime(context, frequencyHandler)) {
				data.setSilent(silentNotification);
				String noticeId = data.getNoticeId();
				String noticeLastDate = jp.evvetro.android.obfuscated.settings.NotificationData.getLastNoticedDate(context, noticeId);
				boolean isRecentNotice = isLastNoticeToday(context, noticeLastDate);
				// A notice last shown on an earlier day has its own count reset before its limits
				// are checked.
				if (!isRecentNotice) {
					jp.evvetro.android.obfuscated.settings.NotificationData.resetNoticedCount(context, noticeId);
				}
				if (matchesFilters(context, data, userInfo)) {
					String targetKind = null;
					String eventTagId = null;
					String currentElementId = null;
					// Without an element, the kind, tag id and element id all stay null in the
					// delivered events.
					PPElementInf elementInf = tagInf.getElement();
					if (elementInf != null) {
						targetKind = elementInf.getKind();
						eventTagId = tagInf.getTagId();
						currentElementId = elementInf.getId();
					}

					int databaseErrorCount = 0;
					if (context != null) {
						databaseErrorCount = PrefsHelper.getInt(context, "pp_notification_data", "database_error_count", 0);
					}
					// Bypass mode starts once 10 failed writes have piled up today. For example, a
					// count of 9 plus one failure below makes 10, and the next notice takes this
					// branch.
					int maxAppErrorCount = 10;
					boolean useFrequencyError = (databaseErrorCount > 0 && maxAppErrorCount <= databaseErrorCount);

					// After repeated database errors the send log is bypassed
					if (useFrequencyError) {
						boolean frequencyMatches = matchesFilters(context, data, userInfo);
						if (frequencyMatches) {
							FrequencyConfig perNoticeHandler = data.getHandler();
							int noticedCount = jp.evvetro.android.obfuscated.settings.NotificationData.getNoticedCount(context, data.getNoticeId());
							// An empty per-notice config skips these checks. Otherwise the
							// notice's own count is used as the day count.
							if (!FrequencyChecker.isEmptyConfig(perNoticeHandler)
									&& (!passesDailyLimit(context, perNoticeHandler, noticedCount, noticeLastDate)
									|| !isOutsideBlackoutTime(context, perNoticeHandler))) {
								ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(ErrorKind.NOTIFICATION, ErrorCause.FREQUENCY));
								continue;
							}
							jp.evvetro.android.notification.NotificationDispatcher.deliverNotification(context, data, targetKind, eventTagId, currentElementId);
							// The error count is stored unchanged, so bypass mode lasts until the
							// next day's first dispatch resets it to 0.
							recordNotice(context, dailyCount + 1, databaseErrorCount, data.getNoticeId());
						}
						continue;
					}

					NotificationData notice = data;
					FrequencyConfig handler = notice.getHandler();

					// A notice counts as seen before when the send log has a record for it or a
					// last shown date is stored.
					LabelStore noticeReader = NotificationFactory.openNotificationReader(context);
					SendLog sendRecord = null;
					if (noticeReader != null) {
						sendRecord = noticeReader.getLabel(context, noticeId);
					}
					boolean hasExistingRecord = sendRecord != null || !TextUtils.isEmpty(noticeLastDate);

					if (hasExistingRecord) {
						// The shared settings are checked first, then the notice's own settings
						// after resetDailyNoticeCount. Either failure broadcasts
						// FREQUENCY_PER_NOTIFICATION, or FREQUENCY_PER_DAY for the day cap.
						boolean passesSharedLimit = passesPerNotificationLimit(context, frequencyHandler, sendRecord, noticeLastDate);
						if (!passesSharedLimit) {
							ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(ErrorKind.NOTIFICATION, ErrorCause.FREQUENCY_PER_NOTIFICATION));
							continue;
						}
						if (handler != null) {
							sendRecord = FrequencyChecker.resetDailyNoticeCount(context, sendRecord, handler);
							// With no stored date, the per-notification check is skipped. The day
							// check still runs, but without its interval part.
							String storedLastDate = jp.evvetro.android.obfuscated.settings.NotificationData.getLastNoticedDate(context, noticeId);
							if (storedLastDate != null && !passesPerNotificationLimit(context, handler, sendRecord, storedLastDate)) {
								ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(ErrorKind.NOTIFICATION, ErrorCause.FREQUENCY_PER_NOTIFICATION));
								continue;
							}
							int noticedCount = jp.evvetro.android.obfuscated.settings.NotificationData.getNoticedCount(context, noticeId);
							if (!passesDailyLimit(context, handler, noticedCount, storedLastDate)) {
								ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(ErrorKind.NOTIFICATION, ErrorCause.FREQUENCY_PER_DAY));
								continue;
							}
						}
					}

					// The notice's own NG window applies even to notices never shown before.
					if (handler != null) {
						boolean inTimeRange = isOutsideBlackoutTime(context, handler);
						if (!inTimeRange) {
							ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(ErrorKind.NOTIFICATION, ErrorCause.FREQUENCY_NG_TIME));
							continue;
						}
					}

					// Notification-bar notices are shown at once. App-data-only notices are
					// collected and a DispatchTask is posted to report the impression. Any other
					// display type is skipped with nothing recorded.
					if (NotificationData.DisplayType.NOTIFICATION_BAR.equals(notice.getDisplayType())) {
						jp.evvetro.android.notification.NotificationDispatcher.deliverNotification(context, notice, targetKind, eventTagId, currentElementId);
					} else if (NotificationData.DisplayType.APPDATA_ONLY.equals(notice.getDisplayType())) {
						if (appDataNotices != null) {
							appDataNotices.add(notice);
						}

						if (context != null && notice != null) {
							DispatchTask job = new DispatchTask(NotificationDispatcher.this, context, notice, targetKind, eventTagId, currentElementId);
							ThreadDispatcher dispatcher = ThreadDispatcher.getInstance();
							dispatcher.postNotification(job);
						}
					} else {
						continue;
					}

					// A first showing inserts a send record with faultCount 1, the tag id and
					// today's yyyy-MM-dd date. A repeat showing raises faultCount, stamps detail
					// with the UTC time and passes the record to deleteLabels. A missing writer
					// counts as a failed write.
					String tag = tagInf.getTagId();
					boolean updateSuccess = false;
					boolean useExistingRecord = sendRecord != null;
					if (!useExistingRecord) {
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
						String dateStr = dateFormat.format(new Date());
						SendLog insertRecord = new SendLog();
						insertRecord.log = noticeId;
						insertRecord.faultCount = 1;
						insertRecord.logType = tag;
						insertRecord.timestamp = dateStr;
						List<SendLog> insertList = new ArrayList<>();
						insertList.add(insertRecord);
						LabelStore noticeWriter = NotificationFactory.openNotificationWriter(context);
						if (noticeWriter != null) {
							updateSuccess = noticeWriter.saveLabels(context, insertList);
						} else {
							updateSuccess = false;
						}
					} else {
						List<SendLog> updateList = new ArrayList<>();
						sendRecord.faultCount++;
						sendRecord.detail = DateHelper.formatNowUtc("yyyy/MM/dd HH:mm:ss.SSS");
						updateList.add(sendRecord);
						LabelStore noticeWriter = NotificationFactory.openNotificationWriter(context);
						if (noticeWriter != null) {
							updateSuccess = noticeWriter.deleteLabels(context, updateList);
						} else {
							updateSuccess = false;
						}
					}
					// Each failed write adds one to the database error count stored by
					// recordNotice, which drives bypass mode above.
					int errorCountIncrement = 0;
					if (!updateSuccess) {
						errorCountIncrement = 1;
					}
					databaseErrorCount += errorCountIncrement;
					recordNotice(context, dailyCount + 1, databaseErrorCount, noticeId);
				}
			} else {
				ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(ErrorKind.NOTIFICATION, ErrorCause.FREQUENCY));
			}
		}

		// The collected app-data notices are handed over after the loop, even when the list is
		// empty.
		TagManager.getInstance();
		TagManager.notifyNotificationList(appDataNotices);
	}
}
