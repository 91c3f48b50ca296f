/*
 * Calls OnBootCompleteReceiver.onReceive directly with chosen intents and reads back what the
 * shadow application recorded as started. This pins which actions launch MainActivity, and shows
 * that the stored runInBackground preference can stop it.
 */
package com.sytatra.airserver.android.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnBootCompleteReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Delivers one intent, then pops the next started activity from the shadow; null means nothing
     * started, and popping keeps each call independent of the ones before it.
     */
    private Intent startedBy(String action) {
        new OnBootCompleteReceiver().onReceive(app, new Intent(action));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootAndUpdateStartMainActivityInANewTask() {
        // Both actions take the same path: the launched intent must target MainActivity, carry the
        // original action and set FLAG_ACTIVITY_NEW_TASK.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            Intent started = startedBy(action);
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(action, started.getAction());
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void runInBackgroundOffOrAnotherActionStartsNothing() {
        // An intent with no action starts nothing.
        new OnBootCompleteReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(startedBy(Intent.ACTION_SCREEN_ON));
        // commit() writes synchronously, so the receiver sees runInBackground as false on the next
        // call; before this line the key is unset, and the first test shows boot still launches
        // then.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("runInBackground", false).commit();
        assertNull(startedBy(Intent.ACTION_BOOT_COMPLETED));
        assertNull(startedBy(Intent.ACTION_MY_PACKAGE_REPLACED));
    }
}
