package com.alvavex.svenbenny.whitelabelapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent;

import java.io.File;
import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import serviceplus.server.ServicePlusServer;

/** The app's screens as the app opens them: WhiteLabelActivity started by AppHost against a copy of the stand-in's data. */
final class ScreenHost {
    final File data;
    ServicePlusServer server;
    ActivityController<?> controller;
    WhiteLabelActivity activity;

    ScreenHost(File tmp) throws Exception {
        data = new File(tmp, "data");
        FileUtils.copyDirectory(new File("stubs/serviceplus/data"), data);
    }

    final java.util.Map<Class<?>, IBinder> binders = new java.util.HashMap<Class<?>, IBinder>();

    /** A downloaded issue in the app's my_issues folder (external storage mounted, as on a device). */
    File issueOnDisk(long id) throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "my_issues/" + id);
        FileUtils.copyDirectory(new File("stubs/serviceplus/data/mibs/" + id), dir);
        new File(dir, "verticals/v1/.downloaded").createNewFile(); // the download service's mark of a complete vertical
        RuntimeEnvironment.getApplication().getSharedPreferences("AlvaVexStoreItemViewStates", 0).edit()
                .putInt(String.valueOf(id), 4).commit(); // what the finished download recorded: state 4, downloaded
        RuntimeEnvironment.getApplication().getSharedPreferences("svenbenny_update_prefs", 0).edit()
                .putString("svenbenny_version", "7.1.3").commit(); // an installed app: no version migration resets the marks
        return dir;
    }

    WhiteLabelActivity start() throws Exception {
        server = AppHost.startServer(data);
        AppHost.reset(IssueManager.class); // a fresh IssueManager per app start
        Application app = RuntimeEnvironment.getApplication();
        for (Class<?> type : AppHost.SERVICES) { // each service's own binder, matched by its intent
            Intent intent = new Intent(app, type);
            IBinder binder = Robolectric.buildService(type.asSubclass(Service.class)).create().get().onBind(intent);
            binders.put(type, binder);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        }
        controller = AppHost.launch(null);
        activity = (WhiteLabelActivity) controller.get();
        AppHost.settle(() -> !IssueManager.getInstance().getProducts().getVisibleProducts().isEmpty());
        return activity;
    }

    void idle() throws Exception {
        AppHost.settle(() -> false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a screen the way the drawer and the other screens do: a SwitchFragmentEvent with its title. */
    <T extends Fragment> T open(int titleId, Class<T> type) throws Exception {
        String title = activity.getString(titleId);
        EventBus.getDefault().post(new SwitchFragmentEvent(title));
        shadowOf(Looper.getMainLooper()).idle();
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(title));
    }

    /** The events a screen posts, as the app's subscribers see them. */
    public static class Events {
        final java.util.List<Object> posted = new java.util.ArrayList<Object>();

        Events() {
            EventBus.getDefault().register(this);
        }

        public void onEvent(com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent e) { posted.add(e); }
        public void onEvent(com.alvavex.svenbenny.applib.events.LoadNewMIBEvent e) { posted.add(e); }
        public void onEvent(com.alvavex.svenbenny.mibkit.events.FavoriteEvent e) { posted.add(e); }
        public void onEvent(com.alvavex.svenbenny.mibkit.events.JumpEvent e) { posted.add(e); }

        <T> T last(Class<T> type) {
            for (int i = posted.size() - 1; i >= 0; i--) {
                if (type.isInstance(posted.get(i))) {
                    return type.cast(posted.get(i));
                }
            }
            return null;
        }
    }

    Events events;

    Events listen() {
        return events = new Events();
    }

    /** The action mode a screen started on the window (the contextual action bar). */
    android.view.ActionMode actionMode() throws Exception {
        Object decor = activity.getWindow().getDecorView();
        Field mode = decor.getClass().getDeclaredField("mPrimaryActionMode");
        mode.setAccessible(true);
        return (android.view.ActionMode) mode.get(decor);
    }

    void stop() {
        if (events != null) {
            EventBus.getDefault().unregister(events);
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
    }
}
