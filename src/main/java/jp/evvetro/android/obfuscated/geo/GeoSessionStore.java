/*
 * Persists geo area sessions as one JSON object per line in two text files under the session
 * directory. Plain sessions go in pp_geo_session.txt, and polygon sessions, which also carry their
 * GeoArea, go in pp_geo_polygon_session.txt. Save methods append a line whose start and
 * last-update times are the same formatted timestamp. Update methods rebuild the whole line with
 * the current time as last-update and have FileUtils replace it by session ID. Load methods look
 * up a line by its area ID field and parse it back; parse failures are converted by
 * ExceptionConverter, reported through EventTracker and become null.
 */
package jp.evvetro.android.obfuscated.geo;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.model.BaseRecord;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaLocation;
import jp.evvetro.android.obfuscated.model.GeoAreaTag;
import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.FileUtils;
import jp.evvetro.android.obfuscated.util.JsonUtils;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.log.EventTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ジオエリアセッションのファイル保存クラス。
 */
public final class GeoSessionStore {

    /**
     * The key names written here are the ones parseGeoSession reads and the load and delete
     * lookups search for. Renaming any of them leaves the lines already on disk unreadable or
     * unmatched.
     */
    private static String buildSessionJson(String areaId, String sessionId, String startTime, String lastUpdateTime) {
        Map<String, String> map = new HashMap<>();
        map.put("geo_area_id", areaId);
        map.put("geo_area_session_id", sessionId);
        map.put("geo_area_start_time", startTime);
        map.put("geo_area_last_update_time", lastUpdateTime);
        return JsonUtils.toJson(map);
    }

    /**
     * Uses the same keys as buildSessionJson plus geo_polygon_area_list. Its value is the text
     * from encodePolygonArea, which is null when that encoding failed.
     */
    private static String buildPolygonSessionJson(String areaId, String sessionId, String startTime, String lastUpdateTime, String polygonAreaList) {
        Map<String, String> map = new HashMap<>();
        map.put("geo_area_id", areaId);
        map.put("geo_area_session_id", sessionId);
        map.put("geo_area_start_time", startTime);
        map.put("geo_area_last_update_time", lastUpdateTime);
        map.put("geo_polygon_area_list", polygonAreaList);
        return JsonUtils.toJson(map);
    }

    /**
     * Writes the area, its tags and its locations with camelCase keys that decodePolygonArea reads
     * back one for one. area.tags and area.locations must be non-null because the for-each loops
     * dereference them, and a JSONException from put yields null.
     */
    private static String encodePolygonArea(GeoArea area) {
        String json = null;
        if (area != null) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("geoAreaID", area.areaId);
                obj.put("geoAreaName", area.name);
                obj.put("southWestLat", area.southWestLat);
                obj.put("southWestLon", area.southWestLon);
                obj.put("northEastLat", area.northEastLat);
                obj.put("northEastLon", area.northEastLon);
                obj.put("shapeType", area.shapeType);
                obj.put("areaType", area.areaType);
                // writeBaseFields catches its own JSONException, so a failure there leaves the
                // remaining base keys out but does not stop the rest of the area from being
                // encoded.
                writeBaseFields(obj, area);

                JSONArray _jsonTags = new JSONArray();
                for (GeoAreaTag tag : area.tags) {
                    JSONObject _jsontag = new JSONObject();
                    _jsontag.put("geoAreaID", tag.areaId);
                    _jsontag.put("geoAreaTagID", tag.tagId);
                    _jsontag.put("geoAreaTagName", tag.tagName);
                    writeBaseFields(_jsontag, tag);
                    _jsonTags.put(_jsontag);
                }
                obj.put("geoAreaTags", _jsonTags);

                JSONArray _jsonLocations = new JSONArray();
                for (GeoAreaLocation location : area.locations) {
                    JSONObject _jsonlocation = new JSONObject();
                    _jsonlocation.put("geoAreaID", location.areaId);
                    _jsonlocation.put("num", location.locationNum);
                    _jsonlocation.put("geoAreaLatitude", location.latitude);
                    _jsonlocation.put("geoAreaLongitude", location.longitude);
                    _jsonlocation.put("geoAreaRadius", location.radius);
                    writeBaseFields(_jsonlocation, location);
                    _jsonLocations.put(_jsonlocation);
                }
                obj.put("geoAreaLocations", _jsonLocations);

                json = obj.toString();
            } catch (JSONException e) {
                // catchした場合はnullを返却する。
                e.printStackTrace();
                json = null;
            }
        }
        return json;
    }

    public static List<GeoPolygonSession> loadPolygonSessions(Context context) {
        // Every line of the polygon file is parsed. The result is null, not an empty list, when
        // readLines gives null, so callers must handle both cases.
        List<String> listJson = FileUtils.readLines(context, "pp_geo_polygon_session.txt", FileUtils.getFilePath(context, "/files/ppsdk2/session/"));
        List<GeoPolygonSession> sessions = null;
        if (listJson != null) {
            sessions = new ArrayList<>();

            for (String json : listJson) {
                GeoPolygonSession session = parsePolygonSession(context, json);
                // parsePolygonSession returns null for a null or malformed line, which is skipped.
                if (session != null) {
                    sessions.add(session);
                }
            }
        }
        return sessions;
    }

    /**
     * On a JSONException the GeoArea is still returned: fields read before the failing key keep
     * their values and later ones keep their defaults. A non-object entry in either array throws
     * ClassCastException, which escapes this catch and makes parsePolygonSession return null.
     */
    private static GeoArea decodePolygonArea(String json) {
        GeoArea area = null;
        if (json != null) {
            area = new GeoArea();
            try {
                JSONObject obj = new JSONObject(json);
                area.areaId = obj.getInt("geoAreaID");
                area.name = obj.getString("geoAreaName");
                area.southWestLat = obj.getDouble("southWestLat");
                area.southWestLon = obj.getDouble("southWestLon");
                area.northEastLat = obj.getDouble("northEastLat");
                area.northEastLon = obj.getDouble("northEastLon");
                area.shapeType = obj.getInt("shapeType");
                area.areaType = obj.getInt("areaType");
                // readBaseFields swallows its own errors, so a missing base key does not stop the
                // tags and locations from being read.
                readBaseFields(area, obj);

                JSONArray _jsonTags = obj.getJSONArray("geoAreaTags");
                List<GeoAreaTag> tags = new ArrayList<>();
                for (int i = 0; i < _jsonTags.length(); i++) {
                    JSONObject _geoAreaTag = (JSONObject) _jsonTags.get(i);
                    GeoAreaTag tag = new GeoAreaTag();
                    tag.areaId = _geoAreaTag.getInt("geoAreaID");
                    tag.tagId = _geoAreaTag.getString("geoAreaTagID");
                    tag.tagName = _geoAreaTag.getString("geoAreaTagName");
                    readBaseFields(tag, _geoAreaTag);
                    tags.add(tag);
                }
                area.tags = tags;

                JSONArray _jsonLocations = obj.getJSONArray("geoAreaLocations");
                List<GeoAreaLocation> locations = new ArrayList<>();
                for (int i = 0; i < _jsonLocations.length(); i++) {
                    JSONObject _geoAreaLocation = (JSONObject) _jsonLocations.get(i);
                    GeoAreaLocation location = new GeoAreaLocation();
                    location.areaId = _geoAreaLocation.getInt("geoAreaID");
                    location.locationNum = _geoAreaLocation.getInt("num");
                    location.latitude = _geoAreaLocation.getDouble("geoAreaLatitude");
                    location.longitude = _geoAreaLocation.getDouble("geoAreaLongitude");
                    location.radius = _geoAreaLocation.getInt("geoAreaRadius");
                    readBaseFields(location, _geoAreaLocation);
                    locations.add(location);
                }
                area.locations = locations;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return area;
    }

    public static GeoSession loadGeoSession(Context context, String areaId) {
        // The needle includes the quotes on both sides of the value, so area "12" matches
        // geo_area_id":"12" but not "123". It also expects no whitespace between the key, the
        // colon and the value.
        String json = FileUtils.readMatchingLine(context, "pp_geo_session.txt", FileUtils.getFilePath(context, "/files/ppsdk2/session/"), "geo_area_id\":\"" + areaId + "\"");
        return parseGeoSession(context, json);
    }

    public static void saveGeoSession(Context context, String areaId, String sessionId, Date startDate) {
        // Without an area ID or session ID nothing is written and no error is raised.
        if (areaId == null || sessionId == null) {
            return;
        }

        // Start and last-update are written as the same text, so a fresh line shows no elapsed
        // time until an update rewrites it.
        String startDateStr = DateHelper.formatDate(startDate, "yyyy/MM/dd HH:mm:ss.SSS");
        String json = buildSessionJson(areaId, sessionId, startDateStr, startDateStr);
        FileUtils.appendLine(context, "pp_geo_session.txt", FileUtils.getFilePath(context, "/files/ppsdk2/session/"), json, true);
    }

    public static void savePolygonSession(Context context, String areaId, String sessionId, Date startDate, GeoArea polygonArea) {
        // A null polygon area also skips the write, so each appended polygon line has area text
        // unless the encoding itself fails.
        if (areaId == null || sessionId == null || polygonArea == null) {
            return;
        }

        String startDateStr = DateHelper.formatDate(startDate, "yyyy/MM/dd HH:mm:ss.SSS");
        String json = buildPolygonSessionJson(areaId, sessionId, startDateStr, startDateStr, encodePolygonArea(polygonArea));
        FileUtils.appendLine(context, "pp_geo_polygon_session.txt", FileUtils.getFilePath(context, "/files/ppsdk2/session/"), json, true);
    }

    public static void updatePolygonSession(Context context, GeoPolygonSession session) {
        if (context == null || session == null) {
            return;
        }

        // Only the last-update time is new. The start time, IDs and area are copied from the
        // session, so a session built by hand needs the same IDs and start time as the stored
        // line.
        String lastUpdated = DateHelper.formatDate(new Date(), "yyyy/MM/dd HH:mm:ss.SSS");
        String json = buildPolygonSessionJson(session.getAreaId(), session.getSessionId(), session.getStartTime(), lastUpdated, encodePolygonArea(session.getPolygonArea()));
        // The replace key is the bare session ID, not the quoted field that the delete methods
        // use.
        FileUtils.replaceLine(context, "pp_geo_polygon_session.txt", FileUtils.getFilePath(context, "/files/ppsdk2/session/"), session.getSessionId(), json);
    }

    public static void updateGeoSession(Context context, GeoSession session) {
        if (context == null || session == null) {
            return;
        }

        String lastUpdated = DateHelper.formatDate(new Date(), "yyyy/MM/dd HH:mm:ss.SSS");
        // This is the same rebuild as updatePolygonSession but without the area, written over the
        // line that FileUtils finds for the bare session ID.
        String json = buildSessionJson(session.getAreaId(), session.getSessionId(), session.getStartTime(), lastUpdated);
        FileUtils.replaceLine(context, "pp_geo_session.txt", FileUtils.getFilePath(context, "/files/ppsdk2/session/"), session.getSessionId(), json);
    }

    private static void readBaseFields(BaseRecord item, JSONObject obj) {
        try {
            // Reading stops at the first missing or mistyped key. Fields set before it keep their
            // new values, later ones stay as they were, and the error is only printed.
            item.id = obj.getInt("id");
            item.created = obj.getString("created");
            item.modified = obj.getString("modified");
            item.ngFlag = obj.getInt("ngFlag");
            item.updateClass = obj.getString("updateClass");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void writeBaseFields(JSONObject obj, BaseRecord item) {
        try {
            // A null created, modified or updateClass makes JSONObject.put remove that key instead
            // of writing null, so reading it later fails inside readBaseFields.
            obj.put("id", item.id);
            obj.put("created", item.created);
            obj.put("modified", item.modified);
            obj.put("ngFlag", item.ngFlag);
            obj.put("updateClass", item.updateClass);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static GeoPolygonSession loadPolygonSession(Context context, String areaId) {
        // Uses the same area ID needle as loadGeoSession, but against the polygon file.
        String json = FileUtils.readMatchingLine(context, "pp_geo_polygon_session.txt", FileUtils.getFilePath(context, "/files/ppsdk2/session/"), "geo_area_id\":\"" + areaId + "\"");
        return parsePolygonSession(context, json);
    }

    public static void clearSessions(Context context) {
        // Deletes both session files outright, which drops plain and polygon sessions together.
        String path = FileUtils.getFilePath(context, "/files/ppsdk2/session/");
        FileUtils.deleteFile(context, "pp_geo_session.txt", path);
        FileUtils.deleteFile(context, "pp_geo_polygon_session.txt", path);
    }

    public static void deleteGeoSession(Context context, String sessionId) {
        // Removal is keyed on the whole session ID field, as the callers pass the session's ID.
        FileUtils.removeLinesContaining(context, "pp_geo_session.txt", FileUtils.getFilePath(context, "/files/ppsdk2/session/"), "geo_area_session_id\":\"" + sessionId + "\"");
    }

    public static void deletePolygonSession(Context context, String sessionId) {
        // The closing quote in the needle keeps session ID "a1" from removing the line of session
        // "a12".
        FileUtils.removeLinesContaining(context, "pp_geo_polygon_session.txt", FileUtils.getFilePath(context, "/files/ppsdk2/session/"), "geo_area_session_id\":\"" + sessionId + "\"");
    }

    /**
     * Returns null when json is null or malformed.
     */
    private static GeoSession parseGeoSession(Context context, String json) {
        GeoSession session = null;
        if (json != null) {
            session = new GeoSession();
            try {
                JSONObject obj = new JSONObject(json);
                session.setAreaId(obj.getString("geo_area_id"));
                session.setSessionId(obj.getString("geo_area_session_id"));
                session.setLastUpdateTime(obj.getString("geo_area_last_update_time"));
                session.setStartTime(obj.getString("geo_area_start_time"));
            } catch (Exception e) {
                Logger.d();
                // A JSONException from a missing key is not in ExceptionConverter's list, so it is
                // reported with the general exception code.
                EventTracker.reportError(context, ExceptionConverter.toException(e));
                session = null;
            }
        }
        return session;
    }

    private static GeoPolygonSession parsePolygonSession(Context context, String json) {
        GeoPolygonSession session = null;
        if (json != null) {
            session = new GeoPolygonSession();
            try {
                JSONObject obj = new JSONObject(json);
                session.setAreaId(obj.getString("geo_area_id"));
                session.setSessionId(obj.getString("geo_area_session_id"));
                session.setLastUpdateTime(obj.getString("geo_area_last_update_time"));
                session.setStartTime(obj.getString("geo_area_start_time"));
                // Lines without the area field still load, with a null polygon area.
                if (obj.has("geo_polygon_area_list")) {
                    session.setPolygonArea(decodePolygonArea(obj.getString("geo_polygon_area_list")));
                }
            } catch (Exception e) {
                Logger.d();
                // Any exception, including a ClassCastException from decodePolygonArea, is
                // reported with its converted code, and the line is treated as unreadable.
                EventTracker.reportError(context, ExceptionConverter.toException(e));
                session = null;
            }
        }
        return session;
    }
}
