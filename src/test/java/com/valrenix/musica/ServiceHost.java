package com.valrenix.musica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does the host's part for started services under Robolectric, which only records startService:
 * each recorded intent goes to a live instance of its service (one per class, as on a device),
 * and an instance that stopped itself is destroyed. The main looper runs between steps.
 */
final class ServiceHost {
  private final Application app;
  private final Map<String, ServiceController<? extends Service>> live = new HashMap<>();
  private final Map<String, Integer> lastStartIds = new HashMap<>();
  private int startId;

  /** A new host is a new process: the support library's LocalBroadcastManager starts afresh. */
  ServiceHost(Application app) {
    this.app = app;
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
  }

  /** Starts intent on its service now, as the host does for startService. */
  @SuppressWarnings("unchecked")
  <T extends Service> T start(Intent intent) {
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> controller = live.get(name);
    if (controller == null) {
      try {
        // Only the first intent for a class creates the service; later ones reuse it.
        controller = Robolectric.buildService((Class<T>) Class.forName(name), intent).create();
      } catch (ClassNotFoundException ex) {
        throw new IllegalArgumentException(name, ex);
      }
      live.put(name, controller);
    }
    // One counter for all services, so ids only grow; the latest per class is what stopSelf(id)
    // must match.
    lastStartIds.put(name, ++startId);
    controller.withIntent(intent).startCommand(0, startId);
    return (T) controller.get();
  }

  /** Delivers every intent started so far, destroys stopped services and runs the main looper. */
  void pump() {
    ShadowApplication shadowApp = shadowOf(app);
    boolean more = true;
    while (more) {
      more = false;
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent;
      while ((intent = shadowApp.getNextStartedService()) != null) {
        start(intent);
        // A delivered start may start further services, so the outer loop runs again.
        more = true;
      }
      // Iterates over a copy of the keys because destroying a service removes it from live inside
      // the loop.
      for (String name : live.keySet().toArray(new String[0])) {
        ServiceController<? extends Service> controller = live.get(name);
        ShadowService shadow = shadowOf(controller.get());
        if (shadow.isStoppedBySelf()) {
          // stopSelf(id) stops only for the latest start, as on a device; stopSelf() always does.
          int last = lastStartIds.get(name);
          // Whichever stop call recorded an id wins; 0 means only stopSelf() without an id was
          // called.
          int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
          if (id == 0 || id == last) {
            live.remove(name);
            controller.destroy();
            // Destroying can post work or start services, so another round follows.
            more = true;
          } else {
            // Clears the recorded stop so the service keeps running and only a later stop call is
            // acted on.
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
          }
        }
      }
    }
  }

  /** Pumps until condition holds; fails after ten seconds. */
  void await(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      pump();
      if (condition.call()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for the host");
      }
      // The short sleep lets other threads progress before the next check.
      Thread.sleep(5);
    }
  }
}
