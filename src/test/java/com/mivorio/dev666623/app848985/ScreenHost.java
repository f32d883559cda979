package com.mivorio.dev666623.app848985;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does the host's part for the screen tests: the radio server stand-in on the stations' port, the
 * bound services, the started services run as Android would, and the launcher that opens a screen.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ShoutcastServer server = new ShoutcastServer(8000);
    final AudioService audio;
    final AudioCacheService cache;
    private final Map<String, Service> started = new HashMap<String, Service>();
    private ActivityController<?> opened;

    ScreenHost() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        this.audio = this.bind(AudioService.class, new Intent(this.app, AudioService.class));
        this.cache = this.bind(AudioCacheService.class, new Intent(this.app, AudioCacheService.class));
        this.server.start();
    }

    /** Creates the service and answers the screens' bindService calls for it. */
    private <S extends Service> S bind(Class<S> type, Intent intent) {
        S service = Robolectric.buildService(type, intent).create().get();
        this.started.put(type.getName(), service);
        ComponentName name = new ComponentName(this.app, type);
        if (type == AudioService.class) {
            // Screens bind the player with their own actions; it is the default answer.
            shadowOf(this.app).setComponentNameAndServiceForBindService(name, service.onBind(intent));
        } else {
            shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
        return service;
    }

    void stop() {
        if (this.opened != null) {
            // Stopped, the screen no longer takes the broadcasts of the tests that follow.
            this.opened.pause().stop();
        }
        this.server.stop();
        for (Service service : this.started.values()) {
            service.onDestroy();
        }
    }

    /** Runs each started service: the bound ones take the intent, the others are created once. */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = this.started.get(name);
            if ((service == this.audio || service == this.cache)
                    && (intent.getAction() == null || intent.getAction().endsWith(".action.START"))) {
                // Robolectric lists the screens' bindService calls too; binding starts nothing.
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
                this.started.put(name, service);
            }
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** Lets the app run (services, main looper, background work) until the condition holds. */
    void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            this.runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Lets the app run until it has started nothing for a while. */
    void settle() throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 700) {
            if (shadowOf(this.app).peekNextStartedService() != null) {
                quietSince = System.currentTimeMillis();
            }
            this.runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts the launcher, taps the row titled with the screen's title and starts what it asks for. */
    <A extends Activity> ActivityController<A> open(Class<A> screen, String title) {
        if (this.opened != null) {
            // The user leaves the open screen for the launcher.
            this.opened.pause().stop();
        }
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().visible().get();
        RecyclerView list = (RecyclerView) launcher.findViewById(R.id.recycler);
        int row = java.util.Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_titles)).indexOf(title);
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        if (holder != null && title.contentEquals(((TextView) holder.itemView).getText())) {
            holder.itemView.performClick();
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("the launcher did not open " + title);
        }
        ActivityController<A> opened = Robolectric.buildActivity(screen, intent).setup().visible();
        this.opened = opened;
        return opened;
    }
}
