package com.selberia.radioSmoothJazz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part under Robolectric, which records startService and startForegroundService
 * but runs no service: each recorded intent goes to its service, created on first use, as Android
 * would hand it on; IntentService work runs to its end, after which the service is destroyed; the
 * main looper delivers the local broadcasts. AsyncTasks run at once on the calling thread.
 */
final class AndroidHost {

    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    AndroidHost() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // LocalBroadcastManager keeps one instance for the process: each test starts with its own
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Binds a service as Android would, creating it on first use, and gives what its
     * ServiceBinder hands the client.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Class<T> serviceClass) {
        return ((ServiceBinder<T>) service(serviceClass).onBind(new Intent(application, serviceClass))).getService();
    }

    /**
     * The running instance of a service, created on first use.
     */
    <T extends Service> T service(Class<T> serviceClass) {
        return serviceClass.cast(controller(serviceClass.getName(), new Intent(application, serviceClass)).get());
    }

    void destroy(Class<? extends Service> serviceClass) {
        running.remove(serviceClass.getName()).destroy();
    }

    /**
     * Hands every recorded start to its service and runs all that follows, until nothing is left.
     */
    void deliver() {
        boolean busy = true;
        while (busy) {
            busy = false;
            Intent intent;
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                controller(intent.getComponent().getClassName(), intent).withIntent(intent).startCommand(0, ++startId);
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            for (String name : new ArrayList<>(running.keySet())) {
                if (running.get(name).get() instanceof IntentService) {
                    running.remove(name).destroy();
                }
            }
        }
    }

    /**
     * Every local broadcast with one of these actions, in the order they are sent.
     */
    List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    private ServiceController<? extends Service> controller(String name, Intent intent) {
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name, controller);
        }
        return controller;
    }
}
