/*
 * Drives the favorites service through its Messenger the way a bound client would. Each request
 * carries a Bundle of ids and a replyTo Messenger, and replies land in a shared list that
 * awaitReply clears before every request. The one test adds a vertical bookmark and reads it back,
 * both through the service's own lookup and through its issue-bookmarks cursor. It then checks
 * that the issue is reported as bookmarked, removes the bookmark, and checks that both views are
 * empty again.
 */
package com.alvavex.svenbenny.applib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.alvavex.svenbenny.applib.services.FavoritesService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesServiceTest {

    /**
     * Only the client handler on the main looper fills this list, so a read after idling the
     * looper sees every reply delivered so far.
     */
    private final List<Message> replies = new ArrayList<Message>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a Message once handleMessage returns, so the test keeps a copy
            // rather than msg itself.
            Message copy = new Message();
            copy.copyFrom(msg);
            replies.add(copy);
        }
    });

    @Test
    public void addsListsChecksAndRemovesAVerticalBookmarkOverTheMessenger() throws Exception {
        FavoritesService service = Robolectric.buildService(FavoritesService.class).create().get();
        Messenger messenger = new Messenger(service.onBind(new Intent()));
        // Code 1 goes first with an empty Bundle, and no reply is awaited for it.
        send(messenger, 1, new Bundle());

        Bundle add = ids();
        add.putInt("favoriteType", 2);
        add.putString("favoriteName", "Cover story");
        add.putInt("verticalNumber", 3);
        add.putBoolean("isLocal", true);
        assertEquals("vert-3", awaitReply(messenger, 3, add).getData().getString("verticalID"));
        assertTrue(service.isVerticalBookmarked("issue-1", "vert-3"));

        Cursor cursor = service.createIssueBookmarksLoader("issue-1").loadInBackground();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Cover story", cursor.getString(cursor.getColumnIndex("bookmark_name")));
        cursor.close();

        // With the bookmark present, code 5 answers with the issue id; after removal, the same
        // request answers without that key.
        assertEquals("issue-1", awaitReply(messenger, 5, ids()).getData().getString("issueID"));

        awaitReply(messenger, 4, ids());
        assertFalse(service.isVerticalBookmarked("issue-1", "vert-3"));
        assertFalse(awaitReply(messenger, 5, ids()).getData().containsKey("issueID"));
    }

    private static Bundle ids() {
        Bundle bundle = new Bundle();
        bundle.putString("issueID", "issue-1");
        bundle.putString("verticalID", "vert-3");
        return bundle;
    }

    private void send(Messenger messenger, int what, Bundle data) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        msg.replyTo = client;
        messenger.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Message awaitReply(Messenger messenger, int what, Bundle data) throws Exception {
        replies.clear();
        send(messenger, what, data);
        // Polls up to 500 times at 10 ms, about five seconds, then leaves a missing or extra reply
        // to the assertions below.
        for (int i = 0; i < 500 && replies.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, replies.size());
        // The service is expected to answer with the same what code it was sent.
        assertEquals(what, replies.get(0).what);
        return replies.get(0);
    }
}
