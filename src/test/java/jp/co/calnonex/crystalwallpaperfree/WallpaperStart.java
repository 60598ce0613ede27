package jp.co.calnonex.crystalwallpaperfree;

import android.preference.CheckBoxPreference;
import android.view.MotionEvent;

import java.io.File;

import jp.evvetro.android.PPSDKManager;
import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program: the wallpaper service in the Robolectric host, with the local server from
 * stubs/ standing in for the SDK's servers. Run with `mvn -B test -Dtest=WallpaperStart`; the frames
 * go to target/wallpaper/. Not part of the test suite (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperStart {

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port; baseUrl reports the one chosen.
        LocalServer server = LocalServer.start(0, new File("stubs/data"));
        // Set before the settings screen starts the SDK, and cleared in finally so later code in
        // the same JVM does not see it.
        System.setProperty("pp.server.url", server.baseUrl());
        try {
            File out = new File("target/wallpaper");
            WallpaperHost host = new WallpaperHost();
            for (int i = 1; i <= 5; i++) {
                host.run(400);
                host.save(new File(out, "1-falling-" + i + ".png"));
            }
            for (int i = 1; i <= 5; i++) {
                // The tilt is sent again before every 400 ms step.
                host.tilt(9.8f, 0f);
                host.run(400);
                host.save(new File(out, "2-tilt-" + i + ".png"));
            }
            float x = host.holder.bitmap.getWidth() / 2f;
            float y = host.holder.bitmap.getHeight() / 2f;
            // A drag from the centre: five moves of 10 px, 33 ms apart, then release at x + 50,
            // where the last move ended.
            host.touch(MotionEvent.ACTION_DOWN, x, y);
            for (int i = 1; i <= 5; i++) {
                host.run(33);
                host.touch(MotionEvent.ACTION_MOVE, x + i * 10, y);
                host.save(new File(out, "3-touch-" + i + ".png"));
            }
            host.touch(MotionEvent.ACTION_UP, x + 50, y);

            // The user opts in on the settings screen: the SDK and the logger start.
            CrystalWallpaperFreeSettings settings = Robolectric.buildActivity(CrystalWallpaperFreeSettings.class).setup().get();
            ((CheckBoxPreference) settings.findPreference(settings.getString(R.string.optin_license_key))).setChecked(true);
            // Polls at most 50 times, each with 100 ms of main-looper time and 100 ms of real time
            // for the SDK's other threads. It does not fail if the service never starts; the
            // summary line reports it.
            for (int i = 0; i < 50 && !PPSDKManager.isServiceStarted(settings); i++) {
                host.run(100);
                Thread.sleep(100);
            }
            host.save(new File(out, "4-after-optin.png"));
            System.out.println("Wallpaper: " + host.holder.frames + " frames drawn, written to " + out
                    + "; SDK service started: " + PPSDKManager.isServiceStarted(settings)
                    + "; requests to the local server: " + server.requests().size());
        } finally {
            System.clearProperty("pp.server.url");
            server.stop();
        }
    }
}
