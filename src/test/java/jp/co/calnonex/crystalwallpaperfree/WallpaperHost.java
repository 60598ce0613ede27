package jp.co.calnonex.crystalwallpaperfree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.android.internal.view.BaseSurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * The Android host's part for the wallpaper under Robolectric, which has no window system: it
 * creates the wallpaper service, takes its engine from onCreateEngine, gives the engine's surface
 * holder a bitmap canvas, and drives the engine as the system would (surface, visibility, frame
 * time, accelerometer, touches, home-screen offsets).
 */
final class WallpaperHost {

    /** A surface holder whose canvas draws into a bitmap; it counts the frames posted. */
    static final class BitmapHolder extends BaseSurfaceHolder {
        final Bitmap bitmap;
        /**
         * Counts every posted frame. Tests compare it before and after run to see whether the
         * engine still draws.
         */
        int frames;

        BitmapHolder(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override
        public Canvas lockCanvas() {
            // Every lock draws onto the same bitmap, so anything a frame does not redraw is left
            // over from earlier frames.
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frames++;
        }

        @Override
        public void onUpdateSurface() {
        }

        @Override
        public void onRelayoutContainer() {
        }

        @Override
        public boolean onAllowLockCanvas() {
            return true;
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }

    final CrystalWallpaperFree service;
    final CrystalWallpaperFree.CrystalWallpaperFreeEngine engine;
    final BitmapHolder holder;
    final SensorManager sensorManager;
    private final Sensor accelerometer;

    /** Creates the service and its engine, and shows it on a display-sized surface. */
    WallpaperHost() throws ReflectiveOperationException {
        service = Robolectric.buildService(CrystalWallpaperFree.class).create().get();
        sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        // The sensors are added before the engine is created and shown, so that a lookup of these
        // types by the engine finds them.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        engine = (CrystalWallpaperFree.CrystalWallpaperFreeEngine) service.onCreateEngine();
        DisplayMetrics display = service.getResources().getDisplayMetrics();
        holder = new BitmapHolder(display.widthPixels, display.heightPixels);
        // Without a window nothing sets this field. Setting it before onCreate makes the engine's
        // getSurfaceHolder() give the bitmap holder.
        Field surfaceHolder = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
        surfaceHolder.setAccessible(true);
        surfaceHolder.set(engine, holder);
        // This is the system's order: create, surface created, surface size, then visible.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, display.widthPixels, display.heightPixels);
        engine.onVisibilityChanged(true);
    }

    /**
     * Lets the given time pass on the main thread, where the engine draws its frames. Robolectric
     * fails a second ordered broadcast that an SDK thread sends right behind a first one to the
     * same receiver ("Broadcast already finished"), a fault of its own, which the real host has
     * not: the time goes on past it.
     */
    void run(long millis) {
        // The loop goes on with the time that is left when idleMainLooper stops early on the
        // tolerated exception. A millis of zero or less runs nothing.
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            try {
                ShadowLooper.idleMainLooper(end - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
            } catch (IllegalStateException e) {
                // Only this message is tolerated; any other IllegalStateException still fails the
                // run.
                if (!"Broadcast already finished".equals(e.getMessage())) {
                    throw e;
                }
            }
        }
    }

    /** Delivers an accelerometer reading (m/s², device axes) to the registered listeners. */
    void tilt(float x, float y) {
        // z is standard gravity, as for a device lying face up. Only x and y vary.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, 9.8f})
                        .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** Delivers a touch event at screen pixels x, y. */
    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time is the event time for every action, not the time of the ACTION_DOWN.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        engine.onTouchEvent(event);
        // The event is recycled at once, so the engine must not keep it past onTouchEvent.
        event.recycle();
    }

    /** Writes the last frame as a PNG file. */
    void save(File file) throws IOException {
        // Creates target/wallpaper on the first save.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            holder.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Reads a field of the engine or of one of its objects. */
    static Object field(Object target, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class, so an inherited field throws
        // NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
