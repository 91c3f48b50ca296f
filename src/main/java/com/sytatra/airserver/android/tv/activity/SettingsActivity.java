/*
 * Shows the app's settings screen: the activity hosts one preference fragment and closes on Back,
 * Escape, the up arrow or whenever it is paused. The fragment builds its list from the root
 * preferences resource and shows or hides entries by the stored AirPlay option and by a Miracast
 * flag that the activity copies from its launch intent into a static field. It cleans typed text
 * values before they are saved. It also fills read-only summaries with the device name, app
 * version, screen resolution and local IPv4 addresses, and wires the version and quit entries to
 * actions.
 */
package com.sytatra.airserver.android.tv.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.sytatra.airserver.android.tv.R;
import com.sytatra.airserver.android.tv.utils.InfoUtils;
import com.sytatra.airserver.android.tv.utils.QLog;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "SettingsActivity";

    /**
     * Native methods: the default name becomes the friendly-name summary and its empty fallback,
     * and quitApp runs after the quit entry finishes the activity.
     */
    public static native String getDefaultDeviceName();
    public static native void quitApp();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag is read before the fragment is created, so the fragment's onCreate sees the
        // value for this launch; with no extra it is false.
        Intent intent = getIntent();
        if (intent != null) {
            isMiracastSupported = intent.getBooleanExtra("isMiracastSupported",false);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment(this))
                .commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing on pause means the screen never stays in the back stack; leaving it in any way
        // closes it.
        finish();
    }

    /**
     * Static so the nested static fragment class can read it; it keeps the value from the latest
     * launch.
     */
    private static boolean isMiracastSupported = false;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // check for ACTION_KEY_UP to prevent acting twice, once on key down and once on keyup
        if ((keyCode == KeyEvent.KEYCODE_ESCAPE ||
                keyCode == KeyEvent.KEYCODE_BACK ) && event.getAction() == KeyEvent.ACTION_UP) {
            // Escape or Back key was released, exit the activity
            finish();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up arrow closes the screen, and the call still falls through to the superclass
            // result.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * Counts clicks on the version entry; it is reset to zero each time it reaches seven.
         */
        private int versionClickCount = 0;

        public SettingsFragment(Activity parentActivity) {
            mParentActivity = parentActivity;
        }

        /**
         * Activity passed to the constructor; used to finish it, show toasts on its UI thread and
         * reach its WindowManager.
         */
        private Activity mParentActivity;

        /**
         * Puts the delimiter between items but not after the last; a null or empty list gives an
         * empty string. Example: ["a", "b"] with ", " gives "a, b".
         */
        private static String join(String delimiter, List<String> list) {
            if (list == null || list.size() <= 0) {
                return "";
            }
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                buffer.append(list.get(i));
                if (i != list.size() - 1){
                    buffer.append(delimiter);
                }
            }
            return buffer.toString();
        }

        private static String getLocalIpAddresses() {
            List<String> addresses = new ArrayList<>();
            try {
                final Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
                while (ifaces.hasMoreElements()) {
                    final NetworkInterface iface = ifaces.nextElement();
                    // Skips interfaces that are down, point-to-point or virtual, or whose names
                    // start with p2p or ap, so only regular links that are up are listed.
                    if (!iface.isUp() ||
                            iface.isPointToPoint() ||
                            iface.isVirtual() ||
                            iface.getName().startsWith("p2p") ||
                            iface.getName().startsWith("ap"))
                    {
                        continue;
                    }
                    final Enumeration<InetAddress> addrs = iface.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        final InetAddress addr = addrs.nextElement();
                        // Only IPv4 addresses that are neither loopback nor link-local are kept.
                        if (addr instanceof Inet6Address) {
                            continue;
                        }
                        if (addr.isLoopbackAddress()) {
                            continue;
                        }
                        if (addr.isLinkLocalAddress()) {
                            continue;
                        }
                        addresses.add(addr.getHostAddress());
                    }
                }
            } catch (SocketException e) {
                // On failure the addresses gathered so far are still joined and returned; if there
                // are none the summary is empty.
                QLog.e(TAG, "Error looking up local ip:", e);
            }
            return join(", ", addresses);
        }

        /**
         * Returns false when the value held "\n" and the cleaned text was stored, so a change
         * listener using it refuses the raw value; otherwise true. Line breaks are
         * removed, and the value trimmed, only when it contains "\n". A value without one is left
         * untrimmed. Example: "Living\nRoom " becomes "LivingRoom". With a null fallback the
         * summary is left untouched. Otherwise the summary shows the value, or the fallback when
         * the value is empty or null.
         */
        private boolean cleanupTextEntry(EditTextPreference editTextPref, Object newValue, String emptyFallbackValue) {
            if (newValue != null) {
                String newValueString = newValue.toString();
                if (newValueString.indexOf("\n") != -1) {
                    // strip line breaks and store the cleaned value in the text box
                    newValueString = newValueString.replaceAll("\n", "").trim();
                    // If only line breaks and spaces were entered, the stored text becomes null
                    // instead of an empty string.
                    if (newValueString.isEmpty()) {
                        editTextPref.setText(null);
                    } else {
                        editTextPref.setText(newValueString);
                    }
                }
                if (emptyFallbackValue != null) {
                    editTextPref.setSummary(newValueString.isEmpty()?emptyFallbackValue:newValueString);
                }
            } else {
                if (emptyFallbackValue != null) {
                    editTextPref.setSummary(emptyFallbackValue);
                }
            }
            return newValue == null || newValue.toString().indexOf("\n") == -1;
        }

        @Override
        public void onCreate(Bundle bundle) {
            // PreferenceFragmentCompat.onCreate calls onCreatePreferences, so the preferences
            // found below already exist and already have their listeners.
            super.onCreate(bundle);
            // update the visibility of Advanced Settings
            DropDownPreference airplayOptionsPreference = findPreference("airplayOptions");

            Preference background = findPreference("runInBackground");
            // Hidden here but still read by the boot receiver, which treats a missing value as
            // true.
            background.setVisible(false);


            Preference airplayPassword = findPreference("airPlayPassword");

            // The stored option must parse as an integer; 4 shows the password box and any other
            // value hides it. The listener set in onCreatePreferences keeps this in step after
            // changes.
            airplayPassword.setVisible(Integer.parseInt(airplayOptionsPreference.getValue()) == 4);

            Preference airplayOptions = findPreference("airplayOptions");
            airplayOptions.setVisible(true);


            Preference googleCastOptions = findPreference("googleCastOptions");
            googleCastOptions.setVisible(true);

            Preference miracastOptions = findPreference("miracastOptions");
            miracastOptions.setVisible(isMiracastSupported);

            Preference miracastGoFrequencyOptions = findPreference("goFrequency");
            // The group-owner frequency entry also needs API level 29 (Q) or later.
            miracastGoFrequencyOptions.setVisible(isMiracastSupported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);

            Preference enableHttpLogging = findPreference("enableHttpLogging");
            enableHttpLogging.setVisible(false);

        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);

            // show the password box only when password protection is selected
            DropDownPreference airplayOptionsPreference = findPreference("airplayOptions");
            EditTextPreference airplayPassword = findPreference("airPlayPassword");


            airplayOptionsPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                // The new value arrives as a String and is parsed the same way as in onCreate;
                // returning true lets it be saved.
                airplayPassword.setVisible(Integer.parseInt((String) newValue) == 4);
                return true;
            });

            // set friendly name
            EditTextPreference friendlyName = findPreference("friendlyName");
            // Used as the initial summary and as the fallback summary when the entered name is
            // empty.
            String deviceName = getDefaultDeviceName();
            friendlyName.setSummary(deviceName);

            friendlyName.setOnPreferenceChangeListener((preference, newValue) -> {
                return cleanupTextEntry((EditTextPreference) preference, newValue, deviceName);
            });

            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Applies the same cleanup to the saved name at startup, so the summary shows it, or
            // the default when it is empty; a saved name holding line breaks is rewritten cleaned.
            String oldDeviceName = sharedPreferences.getString("friendlyName", deviceName);
            cleanupTextEntry(friendlyName, oldDeviceName, deviceName);

            EditTextPreference backgroundUrl = findPreference("backgroundUrl");
            backgroundUrl.setOnPreferenceChangeListener((preference, newValue) -> {
                // With a null fallback only the line-break cleanup applies and the summary is not
                // changed.
                return cleanupTextEntry((EditTextPreference) preference, newValue, null);
            });

            // update the airplay password box
            EditTextPreference airPlayPassword = findPreference("airPlayPassword");
            airPlayPassword.setOnPreferenceChangeListener((preference, newValue) -> {
                return cleanupTextEntry((EditTextPreference) preference, newValue, null);
            });



            // set version
            Preference versionPreference = findPreference("appVersion");
            // The summary combines the app version, the first supported ABI and the Android
            // release.
            final String appVersion = InfoUtils.getAppVersion(getContext()) + " " + Build.SUPPORTED_ABIS[0] + " 8ad53d48 / Android " + Build.VERSION.RELEASE;
            versionPreference.setSummary(appVersion);

            versionPreference.setOnPreferenceClickListener((preference) -> {
                // seven clicks toggle single user mode
                versionClickCount++;
                // On the seventh click the count resets and singleUserMode flips. The toast uses
                // the value read before the flip, so an old true reports OFF and an old false
                // reports ON.
                if (versionClickCount >= 7) {
                    versionClickCount = 0;
                    final boolean singleUserModePref = sharedPreferences.getBoolean("singleUserMode", false);
                    sharedPreferences.edit().putBoolean("singleUserMode", !singleUserModePref).apply();
                    mParentActivity.runOnUiThread(() ->
                            Toast.makeText(mParentActivity.getApplicationContext(), "Single User Mode: " + (singleUserModePref?"OFF":"ON"), Toast.LENGTH_LONG).show());
                }

                return true;
            });
            Preference quitApp = findPreference("quitApp");
            quitApp.setOnPreferenceClickListener((preference) -> {
                // The activity is finished before the native quit call runs.
                mParentActivity.finish();
                quitApp();
                return true;
            });

            Preference screenResInfo = findPreference("screenResolution");
            screenResInfo.setSummary(MainActivity.getScreenResolutionInfo(mParentActivity.getWindowManager()));

            Preference addresses = findPreference("addresses");
            // Computed once when the screen is built; it is not refreshed if the network changes
            // while the screen is open.
            addresses.setSummary(getLocalIpAddresses());
        }
    }
}
