package com.callevio.masmo3akichkabdil7amid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the part of Android's that Robolectric leaves out: it mounts external storage, creates and
 * starts AudioCacheService, hands each intent to it, then creates and starts every service that was
 * asked for with the intent as Android delivers it, and idles the main looper until they have
 * answered.
 */
final class AndroidHost {
    final AudioCacheService service;
    /**
     * Every service this host has started, kept so settle can tell when all of them have stopped
     * themselves.
     */
    private final List<Service> helpers = new ArrayList<Service>();

    AndroidHost() throws Exception {
        // downloadFailsWhileStorageIsUnmounted shows downloads are refused while storage is
        // unmounted, so it is mounted before anything runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // an AsyncTask runs on a thread of its own, and the main thread waits for that thread
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task);
            thread.start();
            try {
                // Joining means a task such as FileDeleteTask has finished its background work
                // before execute() returns.
                thread.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // Only created here. START goes through run like any other action, so the services it asks
        // for are run too.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        run("START");
    }

    /**
     * Extras come as pairs of a name after com.callevio.masmo3akichkabdil7amid.extra. and a String,
     * Integer or Boolean value.
     */
    void send(String action, Object... extras) {
        Intent intent = new Intent("com.callevio.masmo3akichkabdil7amid.AudioCache.action." + action);
        for (int i = 0; i < extras.length; i += 2) {
            String name = "com.callevio.masmo3akichkabdil7amid.extra." + extras[i];
            // Any value that is not a Boolean or an Integer is cast to String, so another type
            // throws ClassCastException. An odd number of extras throws
            // ArrayIndexOutOfBoundsException.
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(name, (boolean) (Boolean) extras[i + 1]);
            } else if (extras[i + 1] instanceof Integer) {
                intent.putExtra(name, (int) (Integer) extras[i + 1]);
            } else {
                intent.putExtra(name, (String) extras[i + 1]);
            }
        }
        service.onStartCommand(intent, 0, 1);
    }

    void run(String action, Object... extras) throws Exception {
        send(action, extras);
        settle();
    }

    /**
     * Runs the services that were asked for until all of them have stopped themselves and no new one
     * is asked for, ten seconds at most.
     */
    void settle() throws Exception {
        // If services are still running after ten seconds, settle returns without failing.
        long end = System.currentTimeMillis() + 10000;
        boolean quiet;

        do {
            // quiet is taken before idling, so broadcasts delivered by the idle can still start
            // services, which set quiet back to false below.
            quiet = helpers.stream().allMatch(helper -> shadowOf(helper).isStoppedBySelf());
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                helpers.add(start(intent));
                quiet = false;
            }
            // Gives the IntentService worker threads time to finish before the next check.
            if (!quiet) Thread.sleep(10);
        } while (!quiet && (System.currentTimeMillis() < end));
    }

    private static Service start(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; an intent without one throws NullPointerException
        // here.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // A round trip through a Parcel, so the service gets rebuilt copies of the extras, as
        // across processes. An AudioCacheMap extra is remade by its CREATOR.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without the service's class loader, the app's Parcelable extras could not be
        // unparcelled.
        delivered.setExtrasClassLoader(type.getClassLoader());
        return Robolectric.buildService(type, delivered).create().startCommand(0, 1).get();
    }

    List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    /**
     * The last broadcast of com.callevio.masmo3akichkabdil7amid.AudioCache.broadcast.NAME, or null.
     */
    Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts()) {
            // Later matches replace earlier ones, so the last one wins.
            if (intent.getAction().equals("com.callevio.masmo3akichkabdil7amid.AudioCache.broadcast." + name)) found = intent;
        }
        return found;
    }
}
