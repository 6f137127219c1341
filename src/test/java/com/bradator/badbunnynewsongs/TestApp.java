package com.bradator.badbunnynewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part for tests and the start: binds the services the app binds, runs the
 * services it starts, and launches Audio266829 through the manifest's launcher entry.
 * Background tasks run at once, their results still arrive through the main looper.
 */
final class TestApp {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    final AudioService audioService;
    ActivityController<Audio266829> controller;

    TestApp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Static state outlives a test in Robolectric's class loader: start each one as a new process.
        Audio266829_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache("audio_cache.dat", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        register(cacheService, "com.bradator.badbunnynewsongs.AudioCache.action.START");
        audioService = Robolectric.buildService(AudioService.class).create().get();
        register(audioService, "com.bradator.badbunnynewsongs.audio.action.START", "com.bradator.badbunnynewsongs.audio.action.PLAY");
    }

    /** Binding an intent with one of these actions hands the client this service's binder. */
    private void register(Service service, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, service.getClass());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service.getClass()), service.onBind(intent));
        }
    }

    /** The MAIN/LAUNCHER intent as the launcher resolves it from the manifest. */
    Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    Audio266829 launch() {
        return launch(launcherIntent());
    }

    Audio266829 launch(Intent intent) {
        controller = Robolectric.buildActivity(Audio266829.class, intent).setup();
        settle();
        return controller.get();
    }

    /** Delivers posted work and broadcasts, and runs every service started meanwhile, until none is left. */
    void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            run(next);
        }
    }

    /** The entry of a row's context menu in the given group, built as a long press builds it. */
    MenuItem contextItem(int row, int groupId) {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == groupId) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The options menu, inflated for real. */
    Menu optionsMenu() {
        Menu menu = new MenuBuilder(controller.get());
        controller.get().onCreateOptionsMenu(menu);
        controller.get().onPrepareOptionsMenu(menu);
        return menu;
    }

    @SuppressWarnings("unchecked")
    void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audioService.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cacheService.onStartCommand(intent, 0, 1);
        } else {
            try {
                Class<?> type = Class.forName(name);
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
                } else {
                    Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
