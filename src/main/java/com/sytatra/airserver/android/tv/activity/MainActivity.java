package com.sytatra.airserver.android.tv.activity;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.sytatra.airserver.android.tv.service.Hotspot;
import com.sytatra.airserver.android.tv.utils.QLog;

import java.util.Locale;

/**
 * The launcher activity. It loads the core and sets Wi-Fi Direct up with its lifecycle; the core
 * draws the app's own screen.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QLog.setup(this);
        Hotspot.instance().setup(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Hotspot.instance().resume(this);
    }

    @Override
    protected void onPause() {
        Hotspot.instance().pause(this);
        super.onPause();
    }

    /**
     * The display's size in pixels and its refresh rate, for example "1920x1080 @ 60 Hz".
     */
    public static String getScreenResolutionInfo(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return String.format(Locale.ENGLISH, "%dx%d @ %.0f Hz", size.x, size.y, display.getRefreshRate());
    }

    /**
     * Callable from any thread: the toast is shown on the UI thread.
     */
    public void showToastVeryLong(String message) {
        runOnUiThread(() -> Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show());
    }
}
