/*
 * Checks the crystal wallpaper end to end through WallpaperHost: each test drives the engine with
 * time, tilts, touches, home-screen offsets or settings, then reads engine fields by reflection
 * and pixels of the drawn bitmap. Crystal centres are kept in wallpaper units and become bitmap
 * pixels when multiplied by imageScale, which is why positions and drag distances are scaled in
 * one direction or the other. Settings are changed either straight in the engine's preferences or
 * through the settings activity, and the engine is expected to react to both. Each test gets a
 * fresh host, built after the SDK support state is reset.
 */
package jp.co.calnonex.crystalwallpaperfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.logger.PPLogger;
import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

    /**
     * The colour expected of the background when no background setting has been chosen; pixels are
     * compared to it with similar, never exactly.
     */
    private static final int BASE_01 = Color.rgb(20, 30, 70);
    private WallpaperHost host;

    @Before
    public void start() throws Exception {
        // The reset comes before the host so that the service the host creates meets the reset SDK
        // state.
        SdkTestSupport.reset();
        host = new WallpaperHost();
    }

    private float[] center(int i) throws ReflectiveOperationException {
        // The centre is in wallpaper units; multiply by scale() to get bitmap pixels.
        CrystalWallpaperFree.Vector2D c = (CrystalWallpaperFree.Vector2D) WallpaperHost.field(host.engine.vibeIconCircle[i], "mCenter");
        return new float[] {c.mX, c.mY};
    }

    private int iconNum() throws ReflectiveOperationException {
        // In these tests iconNum is one more than the stored count setting: a stored 4 gives 5
        // crystals, a stored 0 gives 1, and a seek bar progress of 7 gives 8.
        return (Integer) WallpaperHost.field(host.engine, "iconNum");
    }

    private float scale() throws ReflectiveOperationException {
        return (Float) WallpaperHost.field(host.engine, "imageScale");
    }

    private float meanX() throws ReflectiveOperationException {
        // Average x of all crystal centres in units, used to show that a tilt no longer moves the
        // crystals.
        float sum = 0;
        for (int i = 0; i < iconNum(); i++) {
            sum += center(i)[0];
        }
        return sum / iconNum();
    }

    private boolean atRest() throws ReflectiveOperationException {
        // Once the accelerometer setting is off, this flag tells that the crystals have come to
        // rest.
        return (Boolean) WallpaperHost.field(host.engine, "animationStop");
    }

    /** Whether two colours are the same but for the background's 16-bit decoding. */
    private static boolean similar(int expected, int actual) {
        // A difference of up to 7 per channel passes and 8 fails; an expected red of 20 drawn as
        // 16, for example, still counts as the same colour.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8;
    }

    /** Every pixel of row y that no crystal (with its twinkle) can reach shows the background. */
    private void assertBackgroundRow(int background, int y) throws ReflectiveOperationException {
        // A crystal with its twinkle is taken to reach 40 units from its centre, converted here to
        // pixels.
        float reach = 40 * scale();
        for (int x = 0; x < host.holder.bitmap.getWidth(); x++) {
            boolean free = true;
            for (int i = 0; i < iconNum(); i++) {
                float[] c = center(i);
                // Each centre is scaled to pixels before the distance is taken; the pixel is free
                // only if it lies beyond reach of every crystal.
                free &= Math.hypot(x - c[0] * scale(), y - c[1] * scale()) > reach;
            }
            // Pixels within reach of a crystal are not checked; every other pixel must match the
            // background.
            assertTrue(!free || similar(background, host.holder.bitmap.getPixel(x, y)));
        }
    }

    /**
     * Over the background, which covers 9:16 and 9:20 screens, the chosen number of crystals are
     * drawn and keep falling frame by frame.
     */
    @Test
    public void drawsBackgroundAndFallingCrystals() throws Exception {
        // 640 and 800 dp high on a 360 dp width give the 9:16 and 9:20 screens; a new host is
        // built for each so that its service and engine see the new qualifiers.
        for (int height : new int[] {640, 800}) {
            RuntimeEnvironment.setQualifiers("w360dp-h" + height + "dp");
            host = new WallpaperHost();
            // A stored count of 4 means 5 crystals.
            host.engine.prefs.edit().putInt(host.service.getString(R.string.preference_key2), 4).commit();
            assertEquals(5, iconNum());
            float startY = center(0)[1];
            host.run(500);
            assertTrue(host.holder.frames > 10);
            // Crystal 0's y must have grown within half a second, as the crystals fall towards
            // larger y.
            assertTrue(center(0)[1] > startY);
            host.run(3000);
            float s = scale();
            for (int i = 0; i < 5; i++) {
                float[] c = center(i);
                // After three more seconds the pixel under each crystal's centre must differ from
                // the background, so the crystals are really drawn.
                assertFalse(similar(BASE_01, host.holder.bitmap.getPixel((int) (c[0] * s), (int) (c[1] * s))));
            }
            // The test expects the bitmap to be as many pixels high as the dp height set above.
            assertEquals(height, host.holder.bitmap.getHeight());
            // Top, middle and bottom rows are checked, so the background must cover the whole
            // height of both screen shapes.
            assertBackgroundRow(BASE_01, 0);
            assertBackgroundRow(BASE_01, height / 2);
            assertBackgroundRow(BASE_01, height - 1);
            int frames = host.holder.frames;
            host.run(1000);
            // More than 20 new frames in a second show that drawing goes on after the crystals
            // have landed.
            assertTrue(host.holder.frames > frames + 20);
        }
    }

    /** Whether every crystal's centre lies within the given range of x. */
    private boolean allBetween(float left, float right) throws ReflectiveOperationException {
        boolean between = true;
        for (int i = 0; i < iconNum(); i++) {
            between &= center(i)[0] >= left && center(i)[0] <= right;
        }
        return between;
    }

    /**
     * A tilt moves the crystals its way, each time into a pile at that wall (five crystals, 40
     * units wide each, on a 480-unit floor); with the accelerometer setting off they coast to rest.
     */
    @Test
    public void tiltMovesCrystalsUnlessAccelerometerIsOff() throws Exception {
        host.engine.prefs.edit().putInt(host.service.getString(R.string.preference_key2), 4).commit();
        // Lets the five crystals land before any tilt.
        host.run(3000);
        for (float tilt : new float[] {-9.8f, 9.8f}) {
            // Each tilt is sent 20 times, 100 ms apart, so the reading holds for two seconds; the
            // three seconds after let the pile settle.
            for (int i = 0; i < 20; i++) {
                host.tilt(tilt, 0f);
                host.run(100);
            }
            host.run(3000);
            // A negative x reading piles the crystals at the right wall: five crystals 40 wide
            // fill 280 to 480, so centres run 300 to 460, checked with slack as 290 to 461; a
            // positive one piles them left, centres 20 to 180, checked as 19 to 190.
            assertTrue(tilt < 0 ? allBetween(290, 461) : allBetween(19, 190));
        }

        // Turns the accelerometer setting off; ten seconds let the crystals coast to rest.
        host.engine.prefs.edit().putBoolean(host.service.getString(R.string.preference_key4), false).commit();
        host.run(10000);
        assertTrue(atRest());
        int frames = host.holder.frames;
        host.run(1000);
        // At rest no frame is drawn for a whole second, and the engine no longer listens to the
        // sensor.
        assertEquals(frames, host.holder.frames);
        assertFalse(shadowOf(host.sensorManager).hasListener(host.engine));
        float resting = meanX();
        host.tilt(-9.8f, 0f);
        host.run(1000);
        // A tilt after that leaves the mean x where it was, within 0.001 units.
        assertEquals(resting, meanX(), 0.001f);
    }

    private int activeSparkles() throws ReflectiveOperationException {
        int active = 0;
        // Reads the particle array of the engine's particle system by reflection and counts the
        // particles flagged active.
        for (Object particle : (Object[]) WallpaperHost.field(WallpaperHost.field(host.engine, "mParticleSystem"), "mParticles")) {
            if ((Boolean) WallpaperHost.field(particle, "mIsActive")) {
                active++;
            }
        }
        return active;
    }

    /**
     * A touch adds sparkles only while they are on; a drag over a crystal (the only one, so that
     * no other is taken along) moves it with the finger and flings it on.
     */
    @Test
    public void touchSparklesAndDragFlings() throws Exception {
        // A count of 0 leaves a single crystal, so the drag can take no other along; 15 seconds
        // let it come to rest.
        host.engine.prefs.edit().putInt(host.service.getString(R.string.preference_key2), 0).commit();
        host.run(15000);
        float s = scale();
        float[] c = center(0);
        // The finger is put on the crystal's centre, converted to pixels.
        float x = c[0] * s;
        float y = c[1] * s;
        host.touch(MotionEvent.ACTION_DOWN, x, y);
        // With sparkles on, one touch makes exactly one active sparkle.
        assertEquals(1, activeSparkles());
        host.run(33);
        for (int step = 1; step <= 8; step++) {
            // Each step moves the finger 15 units further up, in pixels; one frame later the
            // crystal must be 15 units per step above its start, so step 8 puts it 120 units
            // higher.
            host.touch(MotionEvent.ACTION_MOVE, x, y - step * 15 * s);
            host.run(33);
            assertEquals(c[1] - step * 15, center(0)[1], 0.01f);
        }
        host.touch(MotionEvent.ACTION_UP, x, y - 120 * s);
        host.run(33);
        // Releasing flings the crystal on: one frame later it is more than 125 units above its
        // start, past the 120 the finger reached.
        assertTrue(center(0)[1] < c[1] - 125);

        host.run(15000);
        // Turns sparkles off; once things settle, a touch at the same place makes none.
        host.engine.prefs.edit().putBoolean(host.service.getString(R.string.preference_key3), false).commit();
        host.run(15000);
        host.touch(MotionEvent.ACTION_DOWN, x, y);
        assertEquals(0, activeSparkles());
    }

    /** A destroyed engine no longer follows the settings; a live one still does. */
    @Test
    public void destroyedEngineIgnoresSettings() throws Exception {
        // A second, live host is made before the first engine is destroyed; both see the same
        // stored settings, so a single change shows the difference.
        WallpaperHost live = new WallpaperHost();
        host.engine.onDestroy();
        int frames = host.holder.frames;
        host.engine.prefs.edit().putInt(host.service.getString(R.string.preference_key2), 4).commit();
        host.run(500);
        // The destroyed engine draws no frame after the change and holds no sensor listener.
        assertEquals(frames, host.holder.frames);
        assertFalse(shadowOf(host.sensorManager).hasListener(host.engine));
        // The live engine took the stored 4 as 5 crystals.
        assertEquals(5, (int) (Integer) WallpaperHost.field(live.engine, "iconNum"));
    }

    /** Each setting changed on the settings screen changes what the engine does. */
    @Test
    public void settingsScreenChangesTheEngine() throws Exception {
        CrystalWallpaperFreeSettings settings = Robolectric.buildActivity(CrystalWallpaperFreeSettings.class).setup().get();
        ((ListPreference) settings.findPreference(settings.getString(R.string.preference_key1))).setValue("13");
        // Background choice 13 is expected to paint row 2 dark grey after one short run.
        host.run(100);
        assertBackgroundRow(Color.rgb(30, 30, 30), 2);

        ((ListPreference) settings.findPreference(settings.getString(R.string.preference_key9))).setValue("2");
        // For sparkle choice 2, the sparkle image must have this near-white colour at its centre.
        Bitmap sparkle = host.engine.particleImage;
        assertEquals(Color.rgb(235, 245, 255), sparkle.getPixel(sparkle.getWidth() / 2, sparkle.getHeight() / 2));

        ((ListPreference) settings.findPreference(settings.getString(R.string.preference_key10))).setValue("4");
        // Gravity choice 4 must set gravityReducer to exactly 1.5.
        assertEquals(1.5f, (Float) WallpaperHost.field(host.engine, "gravityReducer"), 0f);

        ((CheckBoxPreference) settings.findPreference(settings.getString(R.string.preference_key11))).setChecked(true);
        // Checking the box turns noWallFlag on.
        assertTrue((Boolean) WallpaperHost.field(host.engine, "noWallFlag"));

        ((ListPreference) settings.findPreference(settings.getString(R.string.preference_key12))).setValue("1");
        int frames = host.holder.frames;
        host.run(330);
        // Frame choice 1 must draw at least 18 frames in 330 ms, about 55 a second.
        assertTrue(host.holder.frames - frames >= 18);

        SeekBarPreference count = (SeekBarPreference) settings.findPreference(settings.getString(R.string.preference_key2));
        PreferenceScreen screen = settings.getPreferenceScreen();
        // Finds the count preference's row in the screen's adapter and clicks it, as a user would,
        // so that its dialog opens.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == count) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        // The seek bar is searched for among the dialog's views.
        SeekBar bar = findSeekBar(count.getDialog().getWindow().getDecorView());
        bar.setProgress(7);
        // Progress 7 maps to 8 crystals, and the preference keeps the progress of 7.
        assertEquals(8, iconNum());
        assertEquals(7, count.getProgress());

        LocalServer server = SdkTestSupport.startServer(settings);
        try {
            CheckBoxPreference optin = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.optin_license_key));
            optin.setChecked(true);
            // Each wait runs up to 50 rounds of 100 ms host time and 100 ms real sleep, so the
            // SDK's own threads get wall-clock time too; it ends early once the service state
            // changes.
            for (int i = 0; i < 50 && !PPSDKManager.isServiceStarted(settings); i++) {
                host.run(100);
                Thread.sleep(100);
            }
            assertTrue(PPSDKManager.isServiceStarted(settings));
            // Opting in starts both the SDK service and the logger; opting out below must stop
            // both.
            assertTrue(PPLogger.getLogger(settings).getStartFlag());
            optin.setChecked(false);
            for (int i = 0; i < 50 && PPSDKManager.isServiceStarted(settings); i++) {
                host.run(100);
                Thread.sleep(100);
            }
            assertFalse(PPSDKManager.isServiceStarted(settings));
            assertFalse(PPLogger.getLogger(settings).getStartFlag());
            SdkTestSupport.settle();
        } finally {
            // The server is stopped even when an assertion fails.
            SdkTestSupport.stopServer(server);
        }
    }

    /**
     * Depth-first search of a view tree for the first SeekBar; gives null when there is none.
     */
    private static SeekBar findSeekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeekBar found = findSeekBar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Home-screen offsets pan a custom background picture that is wider than the screen. */
    @Test
    public void offsetsPanCustomBackground() throws Exception {
        // A picture twice as wide as it is high, red on its left half and blue on its right, so
        // that each end of the offset range shows a different colour.
        Bitmap picture = Bitmap.createBitmap(host.holder.bitmap.getHeight() * 2, host.holder.bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        for (int x = picture.getWidth() / 2; x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                picture.setPixel(x, y, Color.BLUE);
            }
        }
        File file = new File(host.service.getFilesDir(), "background.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picture is saved among the app's files and its path stored as the bg_uri setting.
        host.engine.prefs.edit().putString("bg_uri", file.getPath()).commit();
        // The long run gives the engine time to take up the new picture.
        host.run(15000);
        // An x offset of 0 shows the picture's left edge, so the pixel near the corner is red; an
        // offset of 1 below shows the right edge, blue.
        host.engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
        host.run(50);
        assertEquals(Color.RED, host.holder.bitmap.getPixel(2, 2));
        host.engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
        host.run(50);
        assertEquals(Color.BLUE, host.holder.bitmap.getPixel(2, 2));
    }
}
