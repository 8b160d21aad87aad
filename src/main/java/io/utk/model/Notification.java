/*
 * Stores received notifications as one JSON array string in preferences under the key
 * "notifications" and keeps at most 25 of them. save drops entries from the front, then appends
 * the new one. getAll parses the array back into objects in stored order, oldest first. Bundle
 * contents pass through toJsonObject on the way in and parseBundle on the way out, so every bundle
 * value comes back as a string.
 */
package io.utk.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import io.utk.util.API;
import io.utk.util.LogUtils;
import io.utk.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification {

    /**
     * Key-value data carried with the notification; after a save and getAll round trip it holds
     * only string values.
     */
    private Bundle bundle;
    private int status;
    private int type;
    private int meId;
    private String meName;
    private String iconUrl;
    private String title;
    private String message;
    private long date;

    public Notification(Bundle bundle, int status, int type, int meId, String meName, String iconUrl, String title, String message, long date) {
        this.bundle = bundle;
        this.status = status;
        this.type = type;
        this.meId = meId;
        this.meName = meName;
        this.iconUrl = iconUrl;
        this.title = title;
        this.message = message;
        this.date = date;
    }

    /**
     * A missing or empty saved string gives an empty list. An entry lacking one of the nine
     * fields, or holding a value that cannot be read as the requested type, throws JSONException,
     * and no list is returned at all.
     */
    public static ArrayList<Notification> getAll(Context context) throws JSONException {
        ArrayList<Notification> notifications = new ArrayList<>();
        String notificationsRaw = PreferenceUtils.getSavedString(context, "notifications");

        if (!TextUtils.isEmpty(notificationsRaw)) {
            JSONArray jsonArray = new JSONArray(notificationsRaw);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                notifications.add(new Notification(
                        Notification.parseBundle(jsonObject.getJSONObject("bundle")),
                        jsonObject.getInt("status"),
                        jsonObject.getInt("type"),
                        jsonObject.getInt("meId"),
                        jsonObject.getString("meName"),
                        jsonObject.getString("iconUrl"),
                        jsonObject.getString("title"),
                        jsonObject.getString("message"),
                        jsonObject.getLong("date")
                ));
            }
        }
        return notifications;
    }

    private static JSONArray remove(final int idx, final JSONArray from) {
        // asList leaves out entries that are not JSON objects, so idx counts positions in that
        // filtered list, and those entries are also missing from the rebuilt array.
        final List<JSONObject> objs = asList(from);
        objs.remove(idx);

         final JSONArray ja = new JSONArray();
        for (final JSONObject obj : objs) {
            ja.put(obj);
        }

        return ja;
    }

    private static List<JSONObject> asList(final JSONArray ja) {
        final int len = ja.length();
        final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
        for (int i = 0; i < len; i++) {
        // optJSONObject returns null for a value that is not an object, and such values are
        // skipped here.
        final JSONObject obj = ja.optJSONObject(i);
        if (obj != null) {
            result.add(obj);
        }
    }
        return result;
    }

    private static Bundle parseBundle(JSONObject jsonObject) throws JSONException {
        // The bundle is sized to the key count. Each value is read with getString, so numbers and
        // booleans come back in string form, e.g. 5 becomes "5".
        Bundle bundle = new Bundle(jsonObject.length());
        Iterator<String> iterator = jsonObject.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = jsonObject.getString(key);
            bundle.putString(key, value);
        }

        return bundle;
    }

    private static JSONObject toJsonObject(Bundle bundle) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // A null bundle is written as an empty object, which getAll later turns into an empty
        // Bundle rather than null.
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                jsonObject.put(key, bundle.get(key));
            }
        }
        return jsonObject;
    }

    /**
     * The lock is held on this instance, so only saves made through the same object run one after
     * another.
     */
    public synchronized void save(Context context) throws JSONException {
        final int MAX_COUNT = 25;
        String currentRaw = PreferenceUtils.getSavedString(context, "notifications");
        JSONArray current;

        if (TextUtils.isEmpty(currentRaw)) {
            current = new JSONArray();
        } else {
            current = new JSONArray(currentRaw);
        }
        LogUtils.log(Notification.class, current.length() + " notifications found.");

        // The oldest entries come first: drop them until the new one fits within MAX_COUNT.
        while (current.length() >= MAX_COUNT) {
            LogUtils.log(Notification.class, "Removing the oldest notification.");
            current = remove(0, current);
        }

        // getIconUrl is used rather than the field, so an empty icon URL is stored as the fallback
        // avatar URL, not as empty.
        JSONObject notification = new JSONObject()
                .put("bundle", toJsonObject(getBundle()))
                .put("status", getStatus())
                .put("type", getType())
                .put("meId", getMeId())
                .put("meName", getMeName())
                .put("iconUrl", getIconUrl())
                .put("title", getTitle())
                .put("message", getMessage())
                .put("date", getDate());

        current.put(notification);
        // The whole array is rewritten as a single string on every save.
        PreferenceUtils.save(context, "notifications", current.toString());
    }

    public Bundle getBundle() {
        return bundle;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public int getMeId() {
        return meId;
    }

    public String getMeName() {
        return meName;
    }

    public String getIconUrl() {
        // A null or empty iconUrl yields API.URL_USER_AVATAR formatted with the number 1.
        return TextUtils.isEmpty(iconUrl) ? String.format(API.URL_USER_AVATAR, 1) : iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public long getDate() {
        return date;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Notification that = (Notification) o;

        // All nine fields take part, the same fields hashCode mixes, so equal objects hash alike.
        if (date != that.date) return false;
        if (meId != that.meId) return false;
        if (status != that.status) return false;
        if (type != that.type) return false;
        if (bundle != null ? !bundle.equals(that.bundle) : that.bundle != null) return false;
        if (iconUrl != null ? !iconUrl.equals(that.iconUrl) : that.iconUrl != null) return false;
        if (meName != null ? !meName.equals(that.meName) : that.meName != null) return false;
        if (message != null ? !message.equals(that.message) : that.message != null) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = bundle != null ? bundle.hashCode() : 0;
        result = 31 * result + status;
        result = 31 * result + type;
        result = 31 * result + meId;
        result = 31 * result + (meName != null ? meName.hashCode() : 0);
        result = 31 * result + (iconUrl != null ? iconUrl.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (int) (date ^ (date >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Notification{" +
                "bundle=" + bundle +
                ", status=" + status +
                ", type=" + type +
                ", meId=" + meId +
                ", meName='" + meName + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", date=" + date +
                '}';
    }
}
