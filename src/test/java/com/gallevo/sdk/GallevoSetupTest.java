/*
 * Calls the public Gallevo.setup the way a host app does and checks the result its callback
 * reports. Malformed driver ids and an empty key are refused. A well-formed configuration also
 * fails, because its key cannot be verified here. In every case the SDK stays not set up, and
 * public calls made afterwards change nothing.
 */
package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GallevoSetupTest {

  /** Calls Gallevo.setup from the main thread, as a host app does, and waits for its callback. */
  private static Boolean setup(GallevoConfiguration configuration) throws InterruptedException {
    Context context = RuntimeEnvironment.getApplication();
    final List<Boolean> results = new ArrayList<>();
    Gallevo.setup(context, configuration, null, new Gallevo.SetupCallback() {
      @Override
      public void onSetup(boolean result) {
        results.add(result);
      }
    });
    // Polls for up to 600 × 50 ms = 30 s, idling the main looper each round so a callback posted
    // there can run, and stops at the first result.
    for (int i = 0; i < 600 && results.isEmpty(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Each setup call must produce exactly one callback.
    assertEquals(1, results.size());
    return results.get(0);
  }

  @Test
  public void rejectsInvalidConfigurations() throws Exception {
    StringBuilder longId = new StringBuilder();
    // Builds a 65-character id, which the test expects setup to refuse.
    for (int i = 0; i < 65; i++) {
      longId.append('a');
    }
    GallevoConfiguration[] rejected = {
        new GallevoConfiguration("key", null),
        new GallevoConfiguration("key", ""),
        new GallevoConfiguration("key", "driver/1"),
        new GallevoConfiguration("key", "driver 1"),
        new GallevoConfiguration("key", longId.toString()),
        new GallevoConfiguration("", "driver1"),
    };
    for (GallevoConfiguration configuration : rejected) {
      assertFalse(setup(configuration));
    }
    assertFalse(Gallevo.isSDKSetup());
  }

  @Test
  public void validConfigurationStaysOffWhenTheKeyIsNotVerified() throws Exception {
    assertFalse(setup(new GallevoConfiguration("some-key", "driver1")));
    assertFalse(Gallevo.isSDKSetup());
    Context context = RuntimeEnvironment.getApplication();
    // A failed setup leaves no database file behind.
    assertEquals(0, context.databaseList().length);
    // Public calls before a successful setup do nothing.
    Gallevo.startDrive("t1");
    Gallevo.startSession("s1");
    assertFalse(Gallevo.isSDKSetup());
  }
}
