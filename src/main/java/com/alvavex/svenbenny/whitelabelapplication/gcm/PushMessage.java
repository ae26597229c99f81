/*
 * Gson maps the JSON keys issue and message, and the issue's id and title, onto these fields; the
 * getters turn a missing issue into -1 for the id and null for the title.
 */
package com.alvavex.svenbenny.whitelabelapplication.gcm;

import com.google.gson.annotations.SerializedName;

/**
 * Push payload: an optional issue and a message text.
 */
public class PushMessage {

    private static class PushIssue {
        @SerializedName("id") public long id;
        @SerializedName("title")
          public String title;
    }

    @SerializedName("issue") private PushIssue issue;
    @SerializedName("message") private String        message;

    public long getIssueId() {
        return issue == null ? -1l : issue.id;
    }

    public String getIssueTitle() {
        return issue == null ? null : issue.title;
    }

    public String getMessage() {
        return message;
    }
}
