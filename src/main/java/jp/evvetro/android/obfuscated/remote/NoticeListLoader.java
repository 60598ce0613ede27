/*
 * Downloads a gzipped notice list for the current tag directory and turns it into a
 * NotificationList. init must run before loadNotices, because the path starts with tagDir. On a
 * 2000 status_code, the app-level frequency config is parsed, saved through FrequencyConfigStore
 * and added as the first item. The four notice arrays that follow are each filtered and converted
 * by parseNotices, and the helper parsers handle frequency, segment and POI condition blocks.
 * Parse failures are reported through EventTracker rather than thrown: a bad notice is dropped,
 * while a helper failure leaves its result partly filled.
 */
package jp.evvetro.android.obfuscated.remote;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.notification.NotificationData;
import jp.evvetro.android.notification.NotificationList;
import jp.evvetro.android.obfuscated.segment.NoticeSegment;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.frequency.FrequencyConfig;
import jp.evvetro.android.obfuscated.frequency.FrequencyConfigStore;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.payload.GcmPayload;
import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.ManifestFlags;
import jp.evvetro.android.obfuscated.network.S3Helper;
import jp.evvetro.android.obfuscated.json.JsonMapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NoticeListLoader extends ApiRequestBase {

    /**
     * Leading path segment of the notice file; it is null until init runs, and concatenation would
     * then give a path starting with "null/".
     */
    private String tagDir;

    public NoticeListLoader(Context context) {
        super(context);
        tagDir = null;
    }

    /**
     * Builds one NotificationData per array element that passes every filter, in array order; an
     * element that throws is reported and skipped while the rest are still read.
     */
    private ArrayList<NotificationData> parseNotices(JSONArray jsonarray, NotificationData.DisplayType displayType) {
        ArrayList<NotificationData> arraylist = new ArrayList<>();
        for (int i = 0; i < jsonarray.length(); i++) {
            NotificationData noticedata;
            noticedata = new NotificationData();
            try {
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                String publishStart = jsonobject.getString("publish_start");
                String publishEnd = jsonobject.getString("publish_end");
                long untilStart = DateHelper.millisUntil(publishStart, "yyyy-MM-dd HH:mm:ss");
                long untilEnd = DateHelper.millisUntil(publishEnd, "yyyy-MM-dd HH:mm:ss");
                // A notice is kept only when untilStart is at most 59000 and untilEnd is positive;
                // for example, untilStart 60000 skips it, while untilStart -5000 with untilEnd 1
                // keeps it.
                if (untilStart > 59000L || untilEnd <= 0L) {
                    continue;
                }
                noticedata.setDisplayType(displayType);
                String noticeId = jsonobject.optString("notice_id", null);
                // A notice without an id is skipped
                if (noticeId == null) {
                    continue;
                }
                noticedata.setNoticeId(noticeId);
                noticedata.setTitle(jsonobject.optString("title", null));
                noticedata.setMessage(jsonobject.optString("message", null));
                noticedata.setUrl(jsonobject.optString("url", null));
                noticedata.setStartDate(publishStart);
                noticedata.setEndDate(publishEnd);
                noticedata.setExtraData(jsonobject.optString("distribution_notice_data", null));
                // isNull is true both for a missing key and for a JSON null, so either one leaves
                // the handler unset.
                if (!jsonobject.isNull("notice_frequency_config")) {
                    noticedata.setHandler(parseFrequencyConfig(jsonobject.getJSONObject("notice_frequency_config")));
                }
                if (!jsonobject.isNull("conditions")) {
                    JSONObject conditions = jsonobject.getJSONObject("conditions");
                    // The whole notice is dropped when conditions holds any key that is not one of
                    // the NoticeConfigKey names, even if its known blocks are valid.
                    if (hasUnsupportedCondition(conditions)) {
                        continue;
                    }
                    // Each of the three blocks is optional, and they are read from nested keys:
                    // "segments" holds an array, "poi" an object, and "group_id" a string.
                    if (!conditions.isNull(NoticeConfigKey.noticeSegmentsConfig.getConfigName())) {
                        JSONObject segmentsConfig = conditions.getJSONObject(NoticeConfigKey.noticeSegmentsConfig.getConfigName());
                        noticedata.setActions(parseSegments(segmentsConfig.getJSONArray("segments")));
                    }
                    if (!conditions.isNull(NoticeConfigKey.noticePoiConfig.getConfigName())) {
                        JSONObject poiConfig = conditions.getJSONObject(NoticeConfigKey.noticePoiConfig.getConfigName());
                        noticedata.setStyle(parsePoiConfig(poiConfig.getJSONObject("poi")));
                    }
                    if (!conditions.isNull(NoticeConfigKey.noticeGroupIdConfig.getConfigName())) {
                        JSONObject groupIdConfig = conditions.getJSONObject(NoticeConfigKey.noticeGroupIdConfig.getConfigName());
                        noticedata.setCategory(groupIdConfig.getString("group_id"));
                    }
                }
            } catch (JSONException exception) {
                Logger.logError();
                EventTracker.reportError(appContext, ExceptionConverter.toException(exception));
                continue;
            } catch (Exception ex) {
                EventTracker.reportError(appContext, ExceptionConverter.toException(ex));
                continue;
            }
            // Reached only when no continue fired above, so a kept notice always has a notice_id
            // and a publish window that passed the check.
            arraylist.add(noticedata);
        }
        return arraylist;
    }

    /**
     * Each element must be an object; "segment_group_andor" is read as a string and every other
     * key as an array of strings. An error stops the loop and returns the segments built so far;
     * for example, a bad third element yields a list of two.
     */
    private static List<NoticeSegment> parseSegments(JSONArray jsonarray) {
        ArrayList<NoticeSegment> arraylist;
        arraylist = new ArrayList<>();
        int i = 0;
        try {
            while (i < jsonarray.length()) {
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                NoticeSegment noticesegment = new NoticeSegment();
                Iterator<String> iterator = jsonobject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key.equals("segment_group_andor")) {
                        noticesegment.setSegmentGroupAndOr(jsonobject.getString("segment_group_andor"));
                    } else {
                        JSONArray values = jsonobject.getJSONArray(key);
                        noticesegment.put(key, JsonMapper.toStringArray(values));
                    }
                }
                arraylist.add(noticesegment);
                i++;
            }
        } catch (JSONException exception) {
            exception.getMessage();
            Logger.logError();
            EventTracker.reportError(appContext, ExceptionConverter.toException(exception));
        } catch (Exception ex) {
            EventTracker.reportError(appContext, ExceptionConverter.toException(ex));
        }
        return arraylist;
    }

    /**
     * A null argument yields zero limits, "00:00" for both NG times and null notified dates. If a
     * key is missing, the fields set before it keep their values and the rest stay as the new
     * FrequencyConfig left them.
     */
    private static FrequencyConfig parseFrequencyConfig(JSONObject jsonobject) {
        FrequencyConfig frequencyconfig = new FrequencyConfig();
        if (jsonobject == null) {
            frequencyconfig.setPushLimit(0);
            frequencyconfig.setPushIntervalTime(0);
            frequencyconfig.setUserPushIntervalTime(0);
            frequencyconfig.setMaxNoticeCountDaily(0);
            frequencyconfig.setNgStartTime("00:00");
            frequencyconfig.setNgEndTime("00:00");
            frequencyconfig.setNotifiedDates(null);
        } else {
            try {
                frequencyconfig.setPushLimit(jsonobject.getInt("push_limit"));
                frequencyconfig.setPushIntervalTime(jsonobject.getInt("push_interval_time"));
                frequencyconfig.setUserPushIntervalTime(jsonobject.getInt("user_push_interval_time"));
                frequencyconfig.setMaxNoticeCountDaily(jsonobject.getInt("max_notice_count"));
                frequencyconfig.setNgStartTime(jsonobject.getString("ng_start_time"));
                frequencyconfig.setNgEndTime(jsonobject.getString("ng_end_time"));
                // has() is true for a JSON null value, so getJSONObject then throws; the error is
                // reported and the notified dates are left unset.
                if (jsonobject.has("reset_frequency_date")) {
                    JSONObject resetDates = jsonobject.getJSONObject("reset_frequency_date");
                    HashMap<String, String> hashmap = new HashMap<>();
                    Iterator<String> iterator = resetDates.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Object obj = resetDates.get(key);
                        // Only scalar entries are kept, with numbers turned into strings; for
                        // example, {"a":"x","b":[1]} becomes {a=x}.
                        if (!(obj instanceof JSONArray) && !(obj instanceof JSONObject)) {
                            hashmap.put(key, resetDates.getString(key));
                        }
                    }
                    frequencyconfig.setNotifiedDates(hashmap);
                }
            } catch (JSONException exception) {
                exception.getMessage();
                Logger.logError();
                EventTracker.reportError(appContext, ExceptionConverter.toException(exception));
            } catch (Exception ex) {
                EventTracker.reportError(appContext, ExceptionConverter.toException(ex));
            }
        }
        return frequencyconfig;
    }

    /**
     * Reads the "POI" array into keys and "geoareatag_id" into label. If either is missing, the
     * payload is still returned with whatever was set before the error.
     */
    private static GcmPayload parsePoiConfig(JSONObject jsonobject) {
        GcmPayload gcmalertpayload;
        gcmalertpayload = new GcmPayload();
        try {
            JSONArray jsonarray = jsonobject.getJSONArray("POI");
            gcmalertpayload.setKeys(JsonMapper.toStringArray(jsonarray));
            gcmalertpayload.setLabel(jsonobject.getString("geoareatag_id"));
        } catch (JSONException exception) {
            exception.getMessage();
            Logger.logError();
            EventTracker.reportError(appContext, ExceptionConverter.toException(exception));
        } catch (Exception ex) {
            EventTracker.reportError(appContext, ExceptionConverter.toException(ex));
        }
        return gcmalertpayload;
    }

    /**
     * Returns true at the first key that matches no NoticeConfigKey name, and false for an empty
     * object.
     */
    private static boolean hasUnsupportedCondition(JSONObject jsonobject) {
        for (Iterator<String> iterator = jsonobject.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            boolean supported = false;
            NoticeConfigKey configKeys[] = NoticeConfigKey.values();
            int i = configKeys.length;
            int j = 0;
            while (j < i) {
                if (key.equals(configKeys[j].getConfigName())) {
                    supported = true;
                    break;
                }
                j++;
            }
            if (!supported) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null only when the token step fails. A non-2000 or empty answer gives an empty item
     * list, and a JSON, parse or null-pointer error gives a null item list.
     */
    public final NotificationList loadNotices() {

        ArrayList<NotificationData> arraylist = new ArrayList<>();

        if (!ManifestFlags.isS3AuthDisuse(appContext)) {
            if (!hasValidToken() && !new TokenFetcher(appContext).fetchToken()) {
                return null;
            }
            // The auth headers are built for the same notice path that the URL below points at.
            addAuthHeaders("notice", tagDir + "/" + getSubDirectory() + "/notice_list.json.gz");
        }

        // With a null appKey, url keeps whatever value it already held.
        if (appKey != null) {
            url = S3Helper.buildUrl(appKey, "notice", tagDir + "/" + getSubDirectory() + "/notice_list.json.gz", uuid);
        }

        NotificationList notificationlist = new NotificationList();
        HashMap<String, String> responseMap = new HashMap<>();
        try {
            JSONObject jsonObject = null;
            String response = httpClient.request(headers, null, url);
            if (!TextUtils.isEmpty(response)) {
                jsonObject = new JSONObject(response);
                responseMap = JsonMapper.toMap(jsonObject);
            }

            int status_code = 0;
            if (!TextUtils.isEmpty(responseMap.get("status_code"))) {
                try {
                    status_code = Integer.parseInt(responseMap.get("status_code"));
                } catch (NumberFormatException nfex) {
                    EventTracker.reportError(appContext, ExceptionConverter.toException(nfex));
                }
            }
            // On success, the frequency-config item is always added first, and a missing
            // app_frequency_config gives the defaults from parseFrequencyConfig(null).
            if (2000 == status_code && jsonObject != null) {
                if (jsonObject.isNull("app_frequency_config")) {
                    FrequencyConfig frequencyconfig = parseFrequencyConfig(null);
                    FrequencyConfigStore.saveFrequencyConfig(frequencyconfig, appContext);
                    NotificationData frequencyNotice = new NotificationData();
                    frequencyNotice.setHandler(frequencyconfig);
                    arraylist.add(frequencyNotice);
                } else {
                    FrequencyConfig frequencyconfig = parseFrequencyConfig(jsonObject.getJSONObject("app_frequency_config"));
                    FrequencyConfigStore.saveFrequencyConfig(frequencyconfig, appContext);
                    NotificationData frequencyNotice = new NotificationData();
                    frequencyNotice.setHandler(frequencyconfig);
                    arraylist.add(frequencyNotice);
                }
                // JsonMapper.toMap gives string values, so each array is parsed again from its
                // text here.
                if (responseMap.get("notices") != null) {
                    JSONArray nArray = new JSONArray(responseMap.get("notices"));
                    arraylist.addAll(parseNotices(nArray, NotificationData.DisplayType.NOTIFICATION_BAR));
                }
                if (responseMap.get("condition_notices") != null) {
                    JSONArray cnArray = new JSONArray(responseMap.get("condition_notices"));
                    arraylist.addAll(parseNotices(cnArray, NotificationData.DisplayType.NOTIFICATION_BAR));
                    // Loaded is set whenever a condition array is present, even if parseNotices
                    // keeps none of its notices.
                    notificationlist.setLoaded(true);
                }
                if (responseMap.get("data_notices") != null) {
                    JSONArray dnArray = new JSONArray(responseMap.get("data_notices"));
                    // The data arrays get APPDATA_ONLY, while both notice arrays above are marked
                    // NOTIFICATION_BAR.
                    arraylist.addAll(parseNotices(dnArray, NotificationData.DisplayType.APPDATA_ONLY));
                }
                if (responseMap.get("condition_data_notices") != null) {
                    JSONArray cdnArray = new JSONArray(responseMap.get("condition_data_notices"));
                    arraylist.addAll(parseNotices(cdnArray, NotificationData.DisplayType.APPDATA_ONLY));
                    notificationlist.setLoaded(true);
                }
            }
        } catch (ParseException | JSONException | NullPointerException ex) {
            ex.getMessage();
            Logger.logError();
            EventTracker.reportError(appContext, ExceptionConverter.toException(ex));
            // Setting the list to null drops every item, including the frequency-config item
            // already added.
            arraylist = null;
        } catch (IOException ex) {
            EventTracker.reportError(appContext, ExceptionConverter.toException(ex));
        }
        notificationlist.setItems(arraylist);
        return notificationlist;
    }

    /**
     * Must run before loadNotices; it supplies the tag directory for the path and passes the tag
     * id on to the base class.
     */
    public final void init(PPTagInf pptaginf) {
        tagDir = pptaginf.getTargetTagDir();
        super.setTagId(pptaginf.getTagId());
    }

    /**
     * Lists the condition blocks a notice may carry, and serves both as the whitelist in
     * hasUnsupportedCondition and as the lookup keys in parseNotices. A new constant is accepted
     * by the whitelist, but its block is not read unless parseNotices handles it too.
     */
    private enum NoticeConfigKey {

        noticeSegmentsConfig("notice_segments_config"),
        noticePoiConfig("notice_poi_config"),
        noticeGroupIdConfig("notice_group_id_config");

        private String configName;

        NoticeConfigKey(String s) {
            configName = s;
        }

        public final String getConfigName() {
            return configName;
        }
    }
}
