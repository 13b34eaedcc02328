/*
 * Drives the app's asynchronous work under Robolectric in 100 ms steps. Each step fires due
 * alarms, creates and starts any services that were started, sleeps that long in real time so
 * background threads can progress, and then advances the main looper's clock by the same amount.
 * The tests call runUntil to wait for results that need both background threads and the main
 * looper.
 */
package com.google.android.apps.finance;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for the app under Robolectric: delivers due alarms, runs the services
 * they start, and runs the main looper (which delivers broadcasts) while background threads work.
 */
public final class Device {
  private static final long STEP_MS = 100;

  private Device() {
  }

  /** Plays the device for about the given app time; real time passes alongside for the threads. */
  public static void run(long appMillis) {
    // Because the condition never holds, this runs the full time; run(300) is three steps.
    runUntil(() -> false, appMillis);
  }

  /** Plays the device until the condition holds, for at most about the given app time. */
  public static boolean runUntil(BooleanSupplier done, long appMillis) {
    Application app = RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms =
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    // The deadline is in looper uptime, which each idleFor below moves forward by 100 ms, so the
    // step count bounds the loop; 15000 allows about 150 steps.
    long end = SystemClock.uptimeMillis() + appMillis;
    // The do-while runs at least one step even with a zero budget, and the condition is checked
    // only after a step.
    do {
      for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
        if (alarm.triggerAtTime <= System.currentTimeMillis()) {
          alarms.fireAlarm(alarm);
        }
      }
      // Services started by another service are picked up by the same loop before the step sleeps.
      for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
        runService(service);
      }
      try {
        Thread.sleep(STEP_MS);
      } catch (InterruptedException e) {
        // The interrupt flag is restored and the wait is reported as not done.
        Thread.currentThread().interrupt();
        return false;
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
      if (done.getAsBoolean()) {
        return true;
      }
    } while (SystemClock.uptimeMillis() < end);
    return false;
  }

  @SuppressWarnings("unchecked")
  private static void runService(Intent intent) {
    try {
      Class<? extends Service> type =
          (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
      // Each start builds a new service instance, then calls onCreate and onStartCommand with
      // flags 0 and start id 1. The intent's component must name the class, so only explicit
      // intents can be run.
      Robolectric.buildService(type, intent).create().startCommand(0, 1);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
