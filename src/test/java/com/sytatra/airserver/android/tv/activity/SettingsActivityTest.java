/*
 * Opens SettingsActivity under Robolectric, with or without the isMiracastSupported extra, and
 * checks its preference screen. The tests cover which entries are visible, what their summaries
 * show, how typed text is cleaned, the seven-click toggle on the version entry and every way the
 * activity finishes. Two helpers act like the user: choose passes a value through a preference's
 * change listener, and type drives the real edit dialog. Stored values sit in the default
 * SharedPreferences, which a test seeds before opening when it needs one.
 */
package com.sytatra.airserver.android.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.sytatra.airserver.android.tv.R;
import com.sytatra.airserver.android.tv.utils.QLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The store the activity reads; anything committed here before open() is what the screen
     * starts with.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ActivityController<SettingsActivity> controller;
    private PreferenceFragmentCompat fragment;

    @Before
    public void loadCore() {
        // QLog is set up before any activity opens, as MainActivity does in onCreate, so the
        // activity's core logging works in every test.
        QLog.setup(RuntimeEnvironment.getApplication());
    }

    private void open(Intent intent) {
        // setup() runs create through resume, so the fragment in R.id.settings is attached and its
        // preferences are bound when this returns.
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        fragment = (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private void openWithMiracast(boolean supported) {
        open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("isMiracastSupported", supported));
    }

    /**
     * Generic so each call site gets the type it assigns to without a cast; an unknown key gives
     * null.
     */
    private <T extends Preference> T pref(String key) {
        return fragment.findPreference(key);
    }

    /** What the preference's own UI does with a value the user picks. */
    private static void choose(Preference preference, String value) {
        // A listener that returns false vetoes the value; only a DropDownPreference stores it
        // here, so for an EditTextPreference the listener alone must update the summary.
        if (preference.callChangeListener(value)) {
            if (preference instanceof DropDownPreference) ((DropDownPreference) preference).setValue(value);
        }
    }

    private static String hostName() throws Exception {
        // The expected default name is the host's kernel hostname, trimmed of its trailing
        // newline.
        return new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname"))).trim();
    }

    @Test
    public void opensAndShowsWhatItsCodeSays() throws Exception {
        openWithMiracast(true);
        // The action bar title must be the activity's title string.
        assertEquals(controller.get().getString(R.string.title_activity_settings), controller.get().getSupportActionBar().getTitle());

        EditTextPreference password = pref("airPlayPassword");
        assertFalse(password.isVisible());
        // Option "4" reveals the password field and "1" hides it again, so visibility follows the
        // value chosen each time, not only the first change.
        choose(pref("airplayOptions"), "4");
        assertTrue(password.isVisible());
        choose(pref("airplayOptions"), "1");
        assertFalse(password.isVisible());

        EditTextPreference name = pref("friendlyName");
        // With no stored name the summary falls back to the hostname; choosing a name updates the
        // summary at once.
        assertEquals(hostName(), name.getSummary());
        choose(name, "Kitchen");
        assertEquals("Kitchen", name.getSummary());

        // The version summary is the version name, the first supported ABI, the fixed token in the
        // expected string, then the Android release.
        assertEquals("1.0.0 " + Build.SUPPORTED_ABIS[0] + " 8ad53d48 / Android " + Build.VERSION.RELEASE, pref("appVersion").getSummary());
        assertEquals(MainActivity.getScreenResolutionInfo(controller.get().getWindowManager()), pref("screenResolution").getSummary());
        assertTrue(pref("screenResolution").getSummary().toString().matches("\\d+x\\d+ @ \\d+ Hz"));
        String addresses = pref("addresses").getSummary().toString();
        // Addresses are dotted IPv4 quads joined by ", " with loopback left out; an empty summary
        // also matches.
        assertTrue(addresses, addresses.matches("(\\d+\\.\\d+\\.\\d+\\.\\d+(, )?)*") && !addresses.contains("127.0.0.1"));

        // With Miracast supported, the Miracast options and goFrequency show, while
        // runInBackground and enableHttpLogging stay hidden.
        assertFalse(pref("runInBackground").isVisible());
        assertFalse(pref("enableHttpLogging").isVisible());
        assertTrue(pref("airplayOptions").isVisible());
        assertTrue(pref("googleCastOptions").isVisible());
        assertTrue(pref("miracastOptions").isVisible());
        assertTrue(pref("goFrequency").isVisible());
    }

    @Test
    public void withoutTheExtraMiracastIsHiddenAndAStoredPasswordOptionShowsThePassword() {
        // Stored before opening, so the password's first visibility comes from the saved option
        // rather than from a change.
        prefs.edit().putString("airplayOptions", "4").commit();
        open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        assertFalse(pref("miracastOptions").isVisible());
        assertFalse(pref("goFrequency").isVisible());
        assertTrue(pref("airPlayPassword").isVisible());
    }

    /** What the user does in the preference's edit dialog: open it, type, press OK. */
    private void type(EditTextPreference preference, String text) {
        // performClick posts the dialog fragment; idling the main looper lets it show before it is
        // looked up by its tag.
        preference.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialogFragment = (DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        // Pressing OK saves through the preference's normal path, change listener included; the
        // second idle flushes the work that posts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void entriesAreCleanedOfLineBreaks() throws Exception {
        // On open, the stored name loses both its line break and its trailing space, in the
        // summary and in the text.
        prefs.edit().putString("friendlyName", "Living\nRoom ").commit();
        openWithMiracast(false);
        EditTextPreference name = pref("friendlyName");
        assertEquals("LivingRoom", name.getSummary());
        assertEquals("LivingRoom", name.getText());

        type(name, "Game\nRoom");
        assertEquals("GameRoom", name.getSummary());
        assertEquals("GameRoom", prefs.getString("friendlyName", null));
        // Input that is only a line break and a space removes the key, so the summary falls back
        // to the hostname.
        type(name, "\n ");
        assertEquals(hostName(), name.getSummary());
        assertNull(prefs.getString("friendlyName", null));
        // A typed trailing space with no line break is kept as typed.
        type(name, "Den ");
        assertEquals("Den ", name.getSummary());
        assertEquals("Den ", prefs.getString("friendlyName", null));
        // Empty text also falls back to the hostname.
        type(name, "");
        assertEquals(hostName(), name.getSummary());

        EditTextPreference url = pref("backgroundUrl");
        // The URL loses its trailing newline when saved, and its preference shows no summary.
        type(url, "http://cdn.example.org/wall.png\n");
        assertEquals("http://cdn.example.org/wall.png", prefs.getString("backgroundUrl", null));
        assertNull(url.getSummary());

        // A line break inside the password is dropped, joining the two halves into "4242".
        type(pref("airPlayPassword"), "42\n42");
        assertEquals("4242", prefs.getString("airPlayPassword", null));
    }

    @Test
    public void sevenVersionClicksToggleSingleUserMode() {
        openWithMiracast(false);
        Preference version = pref("appVersion");
        // Six clicks leave the key absent; the seventh writes true and shows a toast, and seven
        // more turn it off again, so each run of seven clicks toggles the mode.
        for (int i = 0; i < 6; i++) version.getOnPreferenceClickListener().onPreferenceClick(version);
        assertFalse(prefs.contains("singleUserMode"));
        version.getOnPreferenceClickListener().onPreferenceClick(version);
        assertTrue(prefs.getBoolean("singleUserMode", false));
        assertEquals("Single User Mode: ON", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 7; i++) version.getOnPreferenceClickListener().onPreferenceClick(version);
        assertFalse(prefs.getBoolean("singleUserMode", true));
        assertEquals("Single User Mode: OFF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quitBackEscapeHomeAndPauseFinish() {
        openWithMiracast(false);
        Preference quit = pref("quitApp");
        // The quit entry finishes the activity and logs a core line that starts with the quit
        // call.
        quit.getOnPreferenceClickListener().onPreferenceClick(quit);
        assertTrue(controller.get().isFinishing());
        assertTrue(ShadowLog.getLogsForTag("core").stream().anyMatch(log -> log.msg.startsWith("SettingsActivity.quitApp()")));

        openWithMiracast(false);
        // Back finishes only on key up; the down event alone leaves the activity running.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(controller.get().isFinishing());
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(controller.get().isFinishing());

        openWithMiracast(false);
        // Escape finishes on key up, as Back does.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
        assertTrue(controller.get().isFinishing());

        openWithMiracast(false);
        // The action bar's home item finishes the activity too.
        controller.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(controller.get().isFinishing());

        openWithMiracast(false);
        // Pausing alone finishes the activity.
        controller.pause();
        assertTrue(controller.get().isFinishing());
    }
}
