/*
 * Holds a list of queued download items and converts it to and from a JSON object whose "queue"
 * key holds an array of those items. The JSON constructor requires type, url, download_directory
 * and priority on every item, while user_agent and vertical are optional and read as an empty
 * string when absent. toString builds the same shape by hand and inserts the values exactly as
 * they are.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable list of queued downloads
 */
public final class DownloadQueue {
    /**
     * Null after the no-arg constructor until setEntries is called, and toJson iterates it, so it
     * must be set before toJson is used.
     */
    private List<QueueItem> entries;

    public DownloadQueue(){
    }

    public DownloadQueue(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // Throws JSONException if "queue" is missing or is not an array, and likewise for any
        // element that is not an object.
        JSONArray array = object.getJSONArray("queue");
        entries = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            entries.add(new QueueItem(array.getJSONObject(i)));
        }
    }

    public List<QueueItem> getEntries() {
        return entries;
    }

    public void setEntries(List<QueueItem> entries) {
        this.entries = entries;
    }

    public JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for(QueueItem entry : entries) {
            array.put(entry.toJson());
        }
        return new JSONObject().put("queue", array);
    }

    @Override
    public String toString() {
        // A null list prints as a JSON null instead of an empty array.
        if (entries == null) return "{\"queue\":null}";
        StringBuilder sb = new StringBuilder();
        sb.append("{\"queue\":[");
        for (int i = 0; i < entries.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(entries.get(i).toString());
        }
        sb.append("]}");

        return sb.toString();
    }

    public static class QueueItem {
        public int type;
        public String url;
        public String userAgent;
        public String downloadDirectory;
        public String vertical;
        public long priority;

        public QueueItem() {
        }

        public QueueItem(JSONObject json) throws JSONException {
            type = json.getInt("type");
            url = json.getString("url");
            // optString returns "" when the key is missing, so an item saved without a user agent
            // reads back as an empty string, not null.
            userAgent = json.optString("user_agent");
            downloadDirectory = json.getString("download_directory");
            vertical = json.optString("vertical");
            priority = json.getLong("priority");
        }

        /**
         * org.json's put removes the key when the value is null, so a null url, user agent,
         * directory or vertical is left out of the output. The reading constructor then rejects a
         * missing url or directory and turns a missing user agent or vertical into "".
         */
        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("type", type)
                    .put("url", url)
                    .put("user_agent", userAgent)
                    .put("download_directory", downloadDirectory)
                    .put("vertical", vertical)
                    .put("priority", priority);
        }

        @Override
        public String toString() {
            return "{" +
                    "\"type\":" + type +
                    ",\"url\":\"" + url + '\"' +
                    ",\"user_agent\":\"" + userAgent + '\"' +
                    ",\"download_directory\":\"" + downloadDirectory + '\"' +
                    ",\"vertical\":\"" + vertical + '\"' +
                    ",\"priority\":" + priority +
                    '}';
        }
    }
}
