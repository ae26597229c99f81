/*
 * Checks that DecompressQueue unpacks an archive and reports its progress on the default EventBus.
 * The test registers itself as a subscriber, enqueues a job, and then blocks on a latch that
 * onEvent counts down when an event marked done arrives. The collected events are then checked for
 * a start event, progress events and a final result.
 */
package com.alvavex.svenbenny.mibkit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvavex.svenbenny.mibkit.MibSample;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class DecompressQueueTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Copy-on-write, because events may be added from the thread that posts them while the test
     * thread reads the list.
     */
    private final List<DecompressEvent> events = new CopyOnWriteArrayList<DecompressEvent>();
    /**
     * A new latch is made before each enqueue, so each archive waits only for its own done event.
     */
    private CountDownLatch done;

    public void onEvent(DecompressEvent event) {
        events.add(event);
        if (event.isDone) {
            done.countDown();
        }
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void unpacksALocalMibWithProgressEvents() throws Exception {
        EventBus.getDefault().register(this);
        File mib = tmp.newFile("help.mib");
        FileUtils.writeByteArrayToFile(mib, MibSample.mib());
        File dest = new File(tmp.getRoot(), "help");
        DecompressQueue queue = new DecompressQueue(RuntimeEnvironment.getApplication());

        done = new CountDownLatch(1);
        assertTrue(queue.enqueue(mib.getPath(), dest.getPath(), false, true));
        assertTrue(done.await(10, TimeUnit.SECONDS));

        // The first event carries the entry count. With N entries the list holds the start event,
        // N progress events and the result, so N + 2 in all, with progress N at index N. For
        // example, 3 entries give 5 events, progress 3 at index 3 and the result at index 4.
        int entries = events.get(0).mNumOfEntries;
        assertTrue(events.get(0).isStarted);
        assertEquals(entries + 2, events.size());
        assertEquals(entries, events.get(entries).mProgress);
        assertTrue(events.get(entries + 1).result);
        assertTrue(new File(dest, "verticals/v1/vertical.xml").isFile());
        // The source archive is still there after unpacking.
        assertTrue(mib.exists());

        // An archive without issue.xml is no MIB: the result is false and nothing stays behind
        File notMib = tmp.newFile("other.mib");
        FileUtils.writeByteArrayToFile(notMib, new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        done = new CountDownLatch(1);
        events.clear();
        // The return value is not checked here; only the final event's result and the missing
        // folder are checked.
        queue.enqueue(notMib.getPath(), new File(tmp.getRoot(), "other").getPath(), false, true);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertFalse(events.get(events.size() - 1).result);
        assertFalse(new File(tmp.getRoot(), "other").exists());
    }
}
