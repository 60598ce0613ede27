/*
 * Runs an Android live wallpaper in which up to 50 crystal or flower pictures spin, fall with the
 * device's tilt, collide with each other and bounce off or wrap around the screen edges, over a
 * built-in or user-chosen background, with fading sparkle particles left where the screen is
 * touched. The service hands each wallpaper instance its own engine, which reads its settings from
 * shared preferences, resizes the background when the surface changes, and runs a frame loop by
 * posting drawFrame to a Handler every 16 or 33 ms. Each frame steps the physics in vibeIconMove
 * using smoothed accelerometer values from onSensorChanged, then draws background, icons, twinkles
 * and ParticleSystem sparkles. The loop stops posting itself once nothing moves and restarts on
 * touch, sensor, page-offset or preference events. Circle and Vector2D carry the collision
 * geometry in a virtual space 480 units across the screen's short side.
 */
package jp.co.calnonex.crystalwallpaperfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Random;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.logger.PPLogger;


public class CrystalWallpaperFree extends WallpaperService {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Each call builds a new engine, so every engine instance has its own bitmaps, simulation
	 * state and sensor registrations.
	 */
	@Override
	public Engine onCreateEngine() {
		return new CrystalWallpaperFreeEngine(getResources());
	}

	/**
	 * File name passed to getSharedPreferences in the engine constructor; the individual keys come
	 * from string resources in onSharedPreferenceChanged.
	 */
	public static final String SHARED_PREFS_NAME = "jp.co.calnonex.crystalwallpaperfree";

	/**
	 * True only for API levels 11 to 13.
	 */
	public static boolean isHoneycomb() {
	    // Can use static final constants like HONEYCOMB, declared in later versions
	    // of the OS since they are inlined at compile time. This is guaranteed behavior.
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
	     && Build.VERSION.SDK_INT < 14;
	}

	/**
	 * True for an extra-large screen layout on API 11 to 13; the engine stores the result in
	 * androidTab, which swaps the accelerometer axes and the pitch/roll tests used for
	 * orientationOpposite.
	 */
	public static boolean isHonycombTablet(Context context) {
	    return isHoneycomb() && ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}

	/**
	 * Registered with SensorManager, SharedPreferences and PPSDKManager as the listener; every
	 * path that changes visible state ends in drawFrame, which reschedules itself through handler
	 * while anything still moves.
	 */
	public class CrystalWallpaperFreeEngine extends Engine implements
			SensorEventListener,
			SharedPreferences.OnSharedPreferenceChangeListener,
	        PPSDKManagerListener
			{

        // Requested Tuning
        private long INTERVAL_TIME = 33L;	//33.3ms
		/**
		 * Number of icons simulated and drawn, kept within 1..ICON_NUM_MAX; iconNumD holds the
		 * stored setting plus one and is copied here only when it differs.
		 */
		private int iconNum = 20; // default=20
		private int iconNumD = 20; // default=20
		/**
		 * Size of every per-icon array; the constructor creates Vector2D and Circle objects for
		 * all slots, and vibeIconInit relies on those vibeIconPower objects existing when it
		 * resets them.
		 */
		private static final int ICON_NUM_MAX = 50;
		private int bgIndex = 0;
		private int particleImageIndex = 0;
		/**
		 * Number of pictures in crystalPic; picture ids 0..11 double as bit positions in
		 * crystalColorSelect.
		 */
		private static final int ICON_PIC_NUM = 12;
		private static final int FRAME_PER_SEC = 30;				//30fps
		private static final int FRAME_PER_SEC_SMOOTH = 60;			//60fps
		/**
		 * Collision radius in virtual units, so two icons touch when their centres are 40 units
		 * apart.
		 */
		public static final float ICON_RADIUS = 20;
		/**
		 * Bit mask of allowed pictures: bit n allows crystalPic[n]; 0xF allows pictures 0 to 3,
		 * and 0 makes all icons share one random picture.
		 */
		private int crystalColorSelect = 0xF;
		/**
		 * Decodes every bitmap once and seeds all 50 icon slots, then caches the default display
		 * and loads the settings, whose handler also registers sensors and draws the first frame.
		 */
		public CrystalWallpaperFreeEngine(Resources r) {
			super();
			particleImage = BitmapFactory.decodeResource(r, R.drawable.star);
			twinkleImage = BitmapFactory.decodeResource(r, R.drawable.star);
			crystalPic[0] = BitmapFactory.decodeResource(r, R.drawable.crystal01);
			crystalPic[1] = BitmapFactory.decodeResource(r, R.drawable.crystal02);
			crystalPic[2] = BitmapFactory.decodeResource(r, R.drawable.crystal03);
			crystalPic[3] = BitmapFactory.decodeResource(r, R.drawable.crystal04);
			crystalPic[4] = BitmapFactory.decodeResource(r, R.drawable.crystal05);
			crystalPic[5] = BitmapFactory.decodeResource(r, R.drawable.crystal06);
			crystalPic[6] = BitmapFactory.decodeResource(r, R.drawable.crystal07);
			crystalPic[7] = BitmapFactory.decodeResource(r, R.drawable.crystal15);

			crystalPic[8] = BitmapFactory.decodeResource(r, R.drawable.flower_b_01);	//flower01
			crystalPic[9] = BitmapFactory.decodeResource(r, R.drawable.flower_p_01);
			crystalPic[10] = BitmapFactory.decodeResource(r, R.drawable.flower_r_01);	//flower03
			crystalPic[11] = BitmapFactory.decodeResource(r, R.drawable.flower_w_01);	//flower04
			// For each slot up to 200 random draws are tried until one hits a set bit in
			// crystalColorSelect; setting k to 200 ends the loop, and if no draw matches the last
			// one is kept.
			int j = 0;
			for (int i = 0; i < ICON_NUM_MAX; i++) {
				if(crystalColorSelect != 0){
					for (int k = 0; k < 200; k++) {
						j = rand.nextInt(ICON_PIC_NUM);
						vibeIconPicId[i] = j;
						if(getFlag(crystalColorSelect,j)){
							k = 200;
						}
					}
				}
				vibeIconPower[i] = new Vector2D();
				// Positions use the field defaults (480 by 854, scale 1) since no surface size is
				// known yet; onSurfaceChanged rescatters them through vibeIconInit.
				vibeIconCircle[i] = new Circle(rand.nextFloat() * (width / imageScale - ICON_RADIUS*2), rand.nextFloat() * (height / imageScale - ICON_RADIUS*2), ICON_RADIUS);
				vibeIconDegrees[i] = rand.nextFloat() * 360;
				vibeIconDegPower[i] = rand.nextFloat() * 20 - 10f;
			}

			if(crystalColorSelect == 0){
				j = rand.nextInt(ICON_PIC_NUM);
				for (int i = 0; i < ICON_NUM_MAX; i++) {
					vibeIconPicId[i] = j;
				}
			}

			// touchCircle stands for the finger in vibeIconMove and has the same radius as an
			// icon.
			touchCircle = new Circle();
			touchCircle.mRadius = ICON_RADIUS;

			wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			disp = wm.getDefaultDisplay();
			getDisplaySize();

			if(isHonycombTablet(getApplicationContext())){
        		androidTab = true;
			}else{
				androidTab = false;
			}

			// Registering before the explicit call means later edits to this file reach the
			// engine; the call with a null key loads every setting at once.
			prefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
			prefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(prefs, null);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Sensors are looked up here, but listeners are registered only while accelerometer
			// use is on, in onVisibilityChanged or onSharedPreferenceChanged.
			setSensorManager();

			setTouchEventsEnabled(true);
		}
		/**
		 * Called again from onSharedPreferenceChanged because turning the accelerometer off clears
		 * sm.
		 */
		public void setSensorManager(){
			sm = (SensorManager) CrystalWallpaperFree.this
					.getSystemService(SENSOR_SERVICE);
			accelerometerSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			orientationSensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		}

		@Override
		public void onDestroy() {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			// The try absorbs the NullPointerException raised when sm was cleared after the
			// accelerometer setting was turned off.
			try {
				sm.unregisterListener(this);
			} catch (Exception e) {

			}
			sm = null;
			smRegistered = false;
			// Removing the pending drawThread keeps the Handler from calling drawFrame on a
			// destroyed engine.
			handler.removeCallbacks(drawThread);
			super.onDestroy();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			// Becoming visible rescatters the icons, re-registers sensors if needed and restarts
			// the loop; becoming hidden cancels the next frame and releases the sensors, so
			// nothing runs off screen.
			if (this.visible) {

				vibeIconInit(iconNum);
				// smRegistered records only the accelerometer registration; the orientation
				// listener is registered alongside it.
				if (!smRegistered & useAccelerometer) {
					smRegistered = sm.registerListener(this,
							accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
					sm.registerListener(this,
							orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
				}
				drawFrame();
			} else {
				handler.removeCallbacks(drawThread);
				if (smRegistered) {
					sm.unregisterListener(this);
					smRegistered = false;
				}
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);

		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int _width, int _height) {
			super.onSurfaceChanged(holder, format, _width, _height);
			// Phones then take the full display size instead of the surface size; only tablets
			// detected by isHonycombTablet keep the surface dimensions.
			width = _width;
			height = _height;

			getDisplaySize();

			if(androidTab == false){
				width = displayWidth;
				height = displayHeight;
			}
			// Besides portrait, this picks which smoothed angle (pitch or roll, swapped for
			// tablets) sets orientationOpposite, which flips accelerometer signs in
			// onSensorChanged; with useOrientation off it is always false.
			if (width < height) {
				orientationVertical = true;
				if(androidTab == true){
					if (orientationRoll > 0&&useOrientation) {
						orientationOpposite = true;
					} else {
						orientationOpposite = false;
					}
				}else{
					if (orientationPitch > 0&&useOrientation) {
						orientationOpposite = true;
					} else {
						orientationOpposite = false;
					}
				}
				// Pixels per virtual unit from the short side: a 720 by 1280 portrait screen gives
				// 1.5, so the icon area is 480 by about 853 units.
				imageScale = width / 480f;
			} else {
				orientationVertical = false;
				if(androidTab == true){
					if (orientationPitch > 0&&useOrientation) {
						orientationOpposite = true;
					} else {
						orientationOpposite = false;
					}
				}else{
					if (orientationRoll < 0&&useOrientation) {
						orientationOpposite = true;
					} else {
						orientationOpposite = false;
					}
				}
				imageScale = height / 480f;
			}

			// A user picture is loaded only in onSharedPreferenceChanged; here a built-in picture
			// is loaded when none exists yet, so bgPic is expected to be non-null below.
			if (!useUri&&bgPic == null) {
				loadBgPic(bgIndex, getResources());
			}
			bgPicWidth = bgPic.getWidth();
			bgPicHeight = bgPic.getHeight();
			// Centres the background: a 1000-pixel-high picture on a 1280-pixel screen gets
			// bgYOffset (1280 - 1000) / 2 = 140. A user picture keeps the bgXOffset set from the
			// page offset.
			if (!orientationVertical) {
				if(useUri){
					bgYOffset = (height - bgPicHeight) / 2;
				}else{
					bgXOffset = 0;
					bgYOffset = (height - bgPicHeight) / 2;
				}
			}else{
				if(useUri){
					bgYOffset = (height - bgPicHeight) / 2;
				}else{
					bgXOffset = (width - bgPicWidth) / 2;
					bgYOffset = 0;
				}
			}
			// Icons are rescattered and a new particle pool is built with the new scale and a
			// 10-frame life; the preference pass then rebuilds the background for the new size and
			// draws.
			vibeIconInit(iconNum);
			mParticleSystem = new ParticleSystem(10, imageScale);
			onSharedPreferenceChanged(prefs, null);
			drawFrame();
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			mXOffset = xOffset;

			bgPicWidth = bgPic.getWidth();
			// A user picture wider than the screen scrolls with the pages: 1440 pixels wide on a
			// 720-pixel screen at offset 0.5 gives bgXOffset -(720 * 0.5) = -360. Built-in
			// pictures stay fixed.
			if(useUri){
				if(bgPicWidth <= width){
					bgXOffset = 0;
				}else{
					bgXOffset = (bgPicWidth - width)*mXOffset*-1;
				}
			}
			// Clearing offsetChangeStop makes the redrawn frame count as activity, so one more
			// frame is scheduled after it.
			if(animationStop == true){
				offsetChangeStop = false;
				drawFrame();
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Marking invisible keeps drawFrame from posting another frame.
			visible = false;
			handler.removeCallbacks(drawThread);
		}

		/**
		 * Steps the simulation once, renders it and decides whether the loop goes on; synchronized
		 * because several callbacks and the posted runnable all call it.
		 */
		private synchronized void drawFrame() {
			SurfaceHolder holder = getSurfaceHolder();

			// For Sampling
			if(showFps==true){
				nowTime = System.currentTimeMillis();
				// Rate from the gap since the previous frame: a 33 ms gap shows 30.
				framePerSec = (int)(1000L /(nowTime-lastTime));
				lastTime = nowTime;
			}

			// A fresh press moves touchCircle to the finger and resets lastTouchX/Y, so the first
			// drag step measures motion from the press point, in virtual units.
			if (touchAction == MotionEvent.ACTION_DOWN) {
				touchCircle.mCenter.mX = touchX / imageScale;
				touchCircle.mCenter.mY = touchY / imageScale;
				lastTouchX = touchX / imageScale;
				lastTouchY = touchY / imageScale;
			}
			vibeIconMove();

			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					if (bgPic != null) {
						c.drawBitmap(bgPic, bgXOffset, bgYOffset, null);
					} else {
						c.drawColor(Color.BLACK);
					}
					float a = 0.0f;
					for (int i = 0; i < iconNum; i++) {
						// Shading by 30-degree sector: (int)|deg/30| % 6 gives 0..5, then 3 maps
						// to 1 and 4 or 5 to 0, so brightness steps 0,1,2,1,0,0 around the circle.
						// At 75 degrees a is 2 and the LightingColorFilter adds 2 * 0x333333 to
						// each pixel.
						a = (int) Math.abs(vibeIconDegrees[i] / 30f) % 6;
						if(a==3.0f){
							a=1.0f;
						}
						if(a>3.0f){
							a=0.0f;
						}

						// Scale to pixels, move the picture's top-left half a picture from the
						// icon centre, then rotate about the picture centre; save/restore keeps
						// each icon's transform from leaking into the next.
						c.save();
						picWidth = crystalPic[vibeIconPicId[i]].getWidth();
						picHeight = crystalPic[vibeIconPicId[i]].getHeight();
						c.scale(imageScale, imageScale);
						c.translate(vibeIconCircle[i].mCenter.mX
								- picWidth / 2.0f, vibeIconCircle[i].mCenter.mY
								- picHeight / 2.0f);
						c.rotate(vibeIconDegrees[i], picWidth / 2.0f, picHeight / 2.0f);
						LightingColorFilter lcf = new LightingColorFilter(0xFFFFFFFF, (int) (a* 0x333333));
						Paint p = new Paint();
						p.setColorFilter(lcf);
						c.drawBitmap(crystalPic[vibeIconPicId[i]], 0, 0, p);
						c.restore();

						// A twinkle flashes as an icon passes upright: alpha falls linearly from
						// 255 at 0 degrees to 0 at 15, so 7.5 degrees gives 255 - 127 = 128.
						if( Math.abs( vibeIconDegrees[i]) <= 15){
							paint = new Paint();
							paint.setAlpha(255-(int)(Math.abs(vibeIconDegrees[i])*255f/15f));

							c.save();
							c.scale(imageScale, imageScale);
							c.drawBitmap(twinkleImage, vibeIconCircle[i].mCenter.mX - picWidth*2/3, vibeIconCircle[i].mCenter.mY - picHeight*2/3, paint);
							c.restore();
						}

					}


					// update counts particles active before this step, so one on its last frame
					// still clears sparkleStop.
					particleActive = mParticleSystem.update();
					if(particleActive > 0){
						mParticleSystem.draw(c, particleImage);
						sparkleStop = false;
					}


					// The loop stops only when no icon moves and no touch, offset or particle
					// activity occurred; the three event flags are then reset to true, so each
					// event keeps the loop alive for one frame unless it repeats.
					if(offsetChangeStop & touchEventStop & iconAllStop & sparkleStop){
						animationStop = true;
						framePerSec = 0;
					}else{
						animationStop = false;
					}
					offsetChangeStop = true;
					touchEventStop = true;
					sparkleStop = true;

					// for test
					if(showFps == true){
						paint = new Paint();
						paint.setAntiAlias(true);
						paint.setTextSize(16.0f);
						paint.setColor(0xFFFFFF00);

						c.drawText("FPS="+framePerSec, 8, 80, paint);
						c.drawText("animationStop:"+Boolean.toString(animationStop),8,120,paint);
						c.drawText("width="+width,8,140,paint);
						c.drawText("height="+height,8,160,paint);
						c.drawText("orientationVertical:"+Boolean.toString(orientationVertical),8,180,paint);
						c.drawText("bgXOffset="+bgXOffset,8,200,paint);
						c.drawText("bgYOffset="+bgYOffset,8,220,paint);
						c.drawText("gravityAccelX="+gravityAccelX,8,240,paint);
						c.drawText("gravityAccelY="+gravityAccelY,8,260,paint);
						c.drawText("orientationPitch="+orientationPitch,8,280,paint);
						c.drawText("orientationRoll="+orientationRoll,8,300,paint);
						c.drawText("orientationOpposite:"+Boolean.toString(orientationOpposite),8,320,paint);
					}

				}
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
			// Cancelling first leaves at most one pending frame even when an event calls drawFrame
			// while one is queued.
			handler.removeCallbacks(drawThread);
			if (visible & !animationStop) {
				handler.postDelayed(drawThread, INTERVAL_TIME);
			}
		}

		private final Runnable drawThread = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		public void onSensorChanged(SensorEvent event) {
			if (event.sensor == accelerometerSensor && useAccelerometer) {
				accelerometerValues = event.values;

				// Each axis is a running blend, half old value and half new reading, with axes and
				// signs chosen by device type, orientation and orientationOpposite, then
				// multiplied by gravityReducer. Because the multiplier applies on every event, a
				// steady reading a settles at 0.5*a*r/(1 - 0.5*r): a for r = 1, 3a for r = 1.5,
				// a/3 for r = 0.5.
				if(androidTab == true){
					if(orientationVertical == true){
						if(orientationOpposite){
							gravityAccelX = ((gravityAccelX*0.5f + accelerometerValues[1]*0.5f))*gravityReducer;
							gravityAccelY = ((gravityAccelY*0.5f + accelerometerValues[0]*0.5f))*gravityReducer;
						}else{
							gravityAccelX = ((gravityAccelX*0.5f - accelerometerValues[1]*0.5f))*gravityReducer;
							gravityAccelY = ((gravityAccelY*0.5f - accelerometerValues[0]*0.5f))*gravityReducer;
						}
					}else{
						if(orientationOpposite){
							gravityAccelX = ((gravityAccelX*0.5f - accelerometerValues[1]*0.5f))*gravityReducer;
							gravityAccelY = ((gravityAccelY*0.5f + accelerometerValues[0]*0.5f))*gravityReducer;
						}else{
							gravityAccelX = ((gravityAccelX*0.5f + accelerometerValues[1]*0.5f))*gravityReducer;
							gravityAccelY = ((gravityAccelY*0.5f - accelerometerValues[0]*0.5f))*gravityReducer;
						}
					}
				}else{
					if(orientationVertical == true){
						if(orientationOpposite){
							gravityAccelX = ((gravityAccelX*0.5f + accelerometerValues[0]*0.5f))*gravityReducer;
							gravityAccelY = ((gravityAccelY*0.5f - accelerometerValues[1]*0.5f))*gravityReducer;
						}else{
							gravityAccelX = ((gravityAccelX*0.5f - accelerometerValues[0]*0.5f))*gravityReducer;
							gravityAccelY = ((gravityAccelY*0.5f + accelerometerValues[1]*0.5f))*gravityReducer;
						}
					}else{
						if(orientationOpposite){
							gravityAccelX = ((gravityAccelX*0.5f - accelerometerValues[0]*0.5f))*gravityReducer;
							gravityAccelY = ((gravityAccelY*0.5f - accelerometerValues[1]*0.5f))*gravityReducer;
						}else{
							gravityAccelX = ((gravityAccelX*0.5f + accelerometerValues[0]*0.5f))*gravityReducer;
							gravityAccelY = ((gravityAccelY*0.5f + accelerometerValues[1]*0.5f))*gravityReducer;
						}
					}
				}


				// A stopped loop restarts when either raw axis reads at least 0.5 m/s².
				if(animationStop == true){	//event handler resume SurfaceView Loop
					if(((Math.abs(accelerometerValues[0])*2.0f) >= 1.0f) | (Math.abs(accelerometerValues[1])*2.0f) >= 1.0f){
						animationStop = false;
						drawFrame();
					}
				}
			}
			if(event.sensor == orientationSensor){
				orientationValues = event.values;
				// Pitch and roll weight the new reading 0.8; onSurfaceChanged reads them when
				// choosing orientationOpposite.
				orientationPitch = (orientationPitch*0.2f +  orientationValues[1]*0.8f);
				orientationRoll = (orientationRoll*0.2f + orientationValues[2]*0.8f);
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onTouchEvent(MotionEvent event) {

			// Raw pixel coordinates are kept for drawFrame and vibeIconMove to convert; a press or
			// drag adds a particle of size 0.5 to 1.5 when sparkles are on.
			touchX = event.getX();
			touchY = event.getY();
			touchAction = event.getAction();
			if(sparkleEnable){
				if(touchAction==MotionEvent.ACTION_DOWN | touchAction==MotionEvent.ACTION_MOVE){
					mParticleSystem.add(touchX, touchY, rand.nextFloat()+0.5f);
				}
			}

			// Clearing touchEventStop makes the restarted frame count as activity.
			if(animationStop == true){	//event handler resume SurfaceView Loop
				touchEventStop = false;
				drawFrame();
			}
		}

        @Override
        public void onSuccessServiceStart() {
            Log.d("PPSDK","PPSDK Start success");
        }

        @Override
        public void onFailureServiceStart(int errCode) {
            Log.d("PPSDK","PPSDK Start failure : " + errCode);
        }

        /**
         * Starts the PPSDKManager service again when a storage or location permission request code
         * comes back, with the same app id as onSharedPreferenceChanged.
         */
        public void onRequestPermisshinsResult(
                int requestCode, String permissions[], int[] grantResults){
            if (requestCode == PPSDKManager.PERMISSION_STORAGE_REQUEST_CODE ||
                    requestCode == PPSDKManager.PERMISSION_LOCATION_REQUEST_CODE) {
        		PPSDKManager.serviceStartWithAppId(getApplicationContext(), "YOUR_PPSDK_APP_ID", this);
            }
        }

		/**
		 * Reloads every setting whatever the key, then rebuilds the background, updates sensor
		 * registration, rescatters icons and forces a new frame.
		 */
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			boolean ppOptin = sharedPreferences.getBoolean(
					getResources().getString(R.string.optin_license_key),
					false);
			if (ppOptin) {
				PPSDKManager.serviceStartWithAppId(getApplicationContext(), "YOUR_PPSDK_APP_ID", this);
		        PPLogger.getLogger(getApplicationContext()).start();
			} else {
				PPLogger.getLogger(getApplicationContext()).stop();
		        PPSDKManager.serviceStop(getApplicationContext());
			}
			Log.d("PPSDK","isServiceStarted : " + PPSDKManager.isServiceStarted(getApplicationContext()));

			bgIndex = Integer.parseInt(sharedPreferences.getString(
					getResources().getString(R.string.preference_key1), "0"));
			// The stored value is one less than the icon count: a stored 19 gives 20 icons.
			iconNumD = sharedPreferences.getInt(getResources().getString(
					R.string.preference_key2), 20)+1;
			sparkleEnable = sharedPreferences.getBoolean(getResources()
					.getString(R.string.preference_key3), true);
			particleImageIndex = Integer.parseInt(sharedPreferences.getString(
					getResources().getString(R.string.preference_key9), "0"));
			useAccelerometer = sharedPreferences.getBoolean(getResources()
					.getString(R.string.preference_key4), true);
			int gravityReducerIndex = Integer.parseInt(sharedPreferences.getString(
					getResources().getString(R.string.preference_key10), "2"));
			useOrientation = sharedPreferences.getBoolean(getResources()
					.getString(R.string.preference_key8), true);
			crystalColorSelect = sharedPreferences.getInt(getResources().getString(R.string.preference_key5), 0xF);

			bgUri = sharedPreferences.getString("bg_uri", "");
			useUri = sharedPreferences.getBoolean(getResources().getString(R.string.preference_key6), true);
			noWallFlag = sharedPreferences.getBoolean(getResources().getString(R.string.preference_key11), false);
			// Setting 1 selects a 16 ms interval, about 60 frames per second; every other value
			// selects 33 ms, about 30.
			int frameRateSwitch = Integer.parseInt(sharedPreferences.getString(getResources().getString(R.string.preference_key12), "0"));

			switch(frameRateSwitch){
			case 1:
				INTERVAL_TIME = 16L;
				break;
			default:
				INTERVAL_TIME = 33L;
				break;
			}


			// Clamped to 1..50 only when the value changed; otherwise iconNum already holds a
			// clamped value.
			if(iconNumD != iconNum){
				handler.removeCallbacks(drawThread);
				iconNum = iconNumD;
				if(iconNum < 1 ){
					iconNum = 1;
				}
				if(iconNum > ICON_NUM_MAX ){
					iconNum = ICON_NUM_MAX;
				}
			}

			// gravityReducer scales tilt strength; index 2 and any unknown index give 1.0.
			switch(gravityReducerIndex){
			case 0:
				gravityReducer =0.5f;
				break;
			case 1:
				gravityReducer =0.8f;
				break;
			case 2:
				gravityReducer =1.0f;
				break;
			case 3:
				gravityReducer =1.2f;
				break;
			case 4:
				gravityReducer =1.5f;
				break;
			default:
				gravityReducer =1.0f;
				break;
			}

				loadParticleImage(particleImageIndex, getResources());

			// Decoding first with inJustDecodeBounds reads only the picture's size, so it can be
			// subsampled before the full decode allocates memory.
			if (useUri & bgUri != "") {
				getDisplaySize();

				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(bgUri, opt);

				int sampleSize = 1;
				// Pictures over 1,048,576 pixels are subsampled: 4000 by 3000 is 11.44 times the
				// limit, its square root 3.38, plus one truncates to sampleSize 4, about 1000 by
				// 750 pixels.
				if (opt.outWidth * opt.outHeight > 1024 * 1024) {
					double sample = ((double) (opt.outWidth * opt.outHeight)
							/ (double) (1024 * 1024));
					sampleSize = (int) (Math.sqrt(sample) + 1);
				}

				opt.inJustDecodeBounds = false;
				opt.inSampleSize = sampleSize;

				float bgScale;
				bgPic = BitmapFactory.decodeFile(bgUri, opt);
				// An undecodable file falls back to the built-in picture for bgIndex.
				if (bgPic == null) {
					loadBgPic(bgIndex, getResources());
				} else {	//load OK local file
					picWidth = bgPic.getWidth();
					picHeight = bgPic.getHeight();

					// Portrait first matches picture height to screen height and, if the scaled
					// width would be less than the screen height, scales by width instead;
					// landscape does the same against the screen width.
					if (orientationVertical == true) {
						bgScale = (float) height / (float) picHeight;
						if ((picWidth * bgScale) < height) {
							bgScale = (float) height / (float) picWidth;
						}


					} else {
						bgScale = (float) width / (float) picHeight;
						if((picWidth*bgScale) < width){
							bgScale = (float) width / (float) picWidth;
						}
					}

					Matrix m = new Matrix();
					m.postScale(bgScale, bgScale);

					bgPic = Bitmap.createBitmap(bgPic, 0, 0, picWidth, picHeight,
							m, true);
					// The scaled picture is centred vertically and shifted by the current page
					// offset, as in onOffsetsChanged.
					bgYOffset = (height - (picHeight*bgScale)) / 2f;
					bgXOffset = ((picWidth*bgScale) - width)*mXOffset*-1f;

				}

			} else {	//not useUri || bgUri == ""
				loadBgPic(bgIndex, getResources());
			}

			// With the accelerometer off, gravity drops to zero so icons coast to rest under drag,
			// and the listener is released; sm is re-fetched by setSensorManager when it is turned
			// back on.
			if(!useAccelerometer){
				gravityAccelX = 0f;
				gravityAccelY = 0f;

				if(smRegistered){
					sm.unregisterListener(this);
					smRegistered = false;
					sm = null;
				}
			}else{
				if(!smRegistered){
					setSensorManager();
					smRegistered = sm.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
					sm.registerListener(this,
					orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
				}
			}

			// Clearing all stop flags forces at least one frame with the new settings even if the
			// loop had stopped.
			vibeIconInit(iconNum);

			offsetChangeStop = false;
			touchEventStop = false;
			sparkleStop = false;
			animationStop = false;
			drawFrame();
		}

		/**
		 * Tests bit pos of value: with 0xF, pos 2 gives mask 4 and true, pos 5 gives mask 32 and
		 * false.
		 */
		public boolean getFlag(int value, int pos){
			int mask = 1<<pos;
			return (value & mask) != 0;
		}

		/**
		 * orientationVertical comes from the width and height fields, not from the display values
		 * just read.
		 */
		public void getDisplaySize(){
			displayWidth = disp.getWidth();
			displayHeight = disp.getHeight();
			if (width < height) {
				orientationVertical = true;
			} else {
				orientationVertical = false;
			}
		}

		/**
		 * Index 1 to 3 choose butterfly, snow and twinkle; 0 and any other value give the star.
		 */
		public void loadParticleImage(int index,Resources r){
			switch(index){
			case 1:
				particleImage = BitmapFactory.decodeResource(r, R.drawable.butterfly);
				break;
			case 2:
				particleImage = BitmapFactory.decodeResource(r, R.drawable.snow);
				break;
			case 3:
				particleImage = BitmapFactory.decodeResource(r, R.drawable.twinkle);
				break;
			default:
				particleImage = BitmapFactory.decodeResource(r, R.drawable.star);
				break;
			}
		}

		/**
		 * Decodes a built-in picture as RGB_565 (two bytes per pixel, no alpha), scales its width
		 * to the screen width in portrait or the screen height in landscape, sets offsets, then
		 * rotates it to the orientation. Unlisted indices give base_01.
		 */
		public void loadBgPic(int index,Resources r) {
			float bgScale;

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.RGB_565;

			switch (index) {
				case 2:
					bgPic = BitmapFactory.decodeResource(r, R.drawable.base_03, opt);
					break;
				case 3:
					bgPic = BitmapFactory.decodeResource(r, R.drawable.base_04, opt);
					break;
				case 11:
					bgPic = BitmapFactory.decodeResource(r, R.drawable.bg_02, opt);
					break;
				case 13:
					bgPic = BitmapFactory.decodeResource(r, R.drawable.bg_04, opt);
					break;
				case 14:
					bgPic = BitmapFactory.decodeResource(r, R.drawable.bg_05, opt);
					break;
				case 15:
					bgPic = BitmapFactory.decodeResource(r, R.drawable.bg_06, opt);
					break;
				case 20:
					bgPic = BitmapFactory.decodeResource(r, R.drawable.xmas_00, opt);
					break;
				case 21:
					bgPic = BitmapFactory.decodeResource(r, R.drawable.xmas_01, opt);
					break;
				case 22:
					bgPic = BitmapFactory.decodeResource(r, R.drawable.sissi, opt);
					break;
				default:
					bgPic = BitmapFactory.decodeResource(r, R.drawable.base_01, opt);
					break;
			}


			bgPicWidth = bgPic.getWidth();
			bgPicHeight = bgPic.getHeight();

			// Example: a 480 by 800 picture on a 720 by 1280 portrait screen scales by 1.5 to 720
			// by 1200, and bgYOffset becomes (1280 - 1200) / 2 = 40.
			if (orientationVertical == true) {
				//Portrait
				bgScale = (float) width / (float) bgPicWidth;
			} else {
				//Landscape
				bgScale = (float) height / (float) bgPicWidth;
			}

			Matrix m = new Matrix();
			m.postScale(bgScale, bgScale);
			bgPic = Bitmap.createBitmap(bgPic, 0, 0, bgPicWidth, bgPicHeight, m, true);

			bgPicWidth = bgPic.getWidth();
			bgPicHeight = bgPic.getHeight();
			bgXOffset = 0;
			bgYOffset = 0;

			// In landscape the scaled height becomes the on-screen width once rotateBgPic turns a
			// tall picture on its side, hence bgPicHeight in the x offset.
			if (orientationVertical == true) {
				//Portrait
				bgYOffset = (height - bgPicHeight) / 2;
			} else {
				//Landscape
				bgXOffset = (width - bgPicHeight) / 2;
			}

			rotateBgPic();
		}

		/**
		 * A picture taller than wide is turned -90 degrees in landscape, and a wide or square one
		 * +90 degrees in portrait, so its long side runs along the screen's long side.
		 */
		public void rotateBgPic(){
			//rotate landscape picture :)
			bgPicWidth = bgPic.getWidth();
			bgPicHeight = bgPic.getHeight();
			if (bgPicWidth < bgPicHeight) {
				if (orientationVertical == false) {
					Matrix m = new Matrix();
					m.postRotate(-90f);
					bgPic = Bitmap.createBitmap(bgPic, 0, 0, bgPicWidth, bgPicHeight, m, true);
				}
			} else {
				//Landscape
				if (orientationVertical == true) {
					Matrix m = new Matrix();
					m.postRotate(90f);
					bgPic = Bitmap.createBitmap(bgPic, 0, 0, bgPicWidth, bgPicHeight, m,
							true);
				}
			}
		}

		/**
		 * Resets the first icon slots: zero velocity, a picture allowed by crystalColorSelect,
		 * random position, angle 0..360 and spin -10..10. Positions stay one diameter short of the
		 * far edges, so at 720 pixels wide and scale 1.5, x lies in 0..440 units.
		 */
		public void vibeIconInit(int icon) {
			int j = 0;
			for (int i = 0; i < icon ; i++) {
				if(crystalColorSelect != 0){
					for (int k = 0; k < 200; k++) {
						j = rand.nextInt(ICON_PIC_NUM);
						vibeIconPicId[i] = j;
						if(getFlag(crystalColorSelect,j)){
							k = 200;
						}
					}
				}
				vibeIconPower[i].mX = 0.0f;
				vibeIconPower[i].mY = 0.0f;
				vibeIconCircle[i] = new Circle(rand.nextFloat() * (width / imageScale - ICON_RADIUS*2), rand.nextFloat() * (height / imageScale - ICON_RADIUS*2), ICON_RADIUS);
				vibeIconDegrees[i] = rand.nextFloat() * 360;		//0~360
				vibeIconDegPower[i] = rand.nextFloat() * 20 - 10f;		//-10 ~ 10
			}

			if(crystalColorSelect == 0){
				j = rand.nextInt(ICON_PIC_NUM);
				for (int i = 0; i < ICON_NUM_MAX; i++) {
					vibeIconPicId[i] = j;
				}
			}
		}

		/**
		 * Steps every icon one frame: drag or coast, gravity with drag, pairwise separation and
		 * bounce, walls or wrap-around, then spin decay; iconAllStop stays true only if nothing
		 * still moves or spins.
		 */
		public void vibeIconMove() {
		iconAllStop = true;
			for (int i = 0; i < iconNum; i++) {
				if (touchAction == MotionEvent.ACTION_MOVE) {
					touchCircle.mCenter.mX = touchX / imageScale;
					touchCircle.mCenter.mY = touchY / imageScale;
					// A dragged-over icon jumps to the finger and takes the finger's motion since
					// lastTouchX/Y as velocity; lastTouch updates at once, so a second icon caught
					// in the same frame gets near zero velocity.
					if (vibeIconCircle[i].isCollided(touchCircle)) {
						vibeIconCircle[i].mCenter.mX = touchCircle.mCenter.mX;
						vibeIconCircle[i].mCenter.mY = touchCircle.mCenter.mY;
						vibeIconPower[i].mX = (touchX / imageScale) - lastTouchX;
						vibeIconPower[i].mY = (touchY / imageScale) - lastTouchY;
						lastTouchX = touchX / imageScale;
						lastTouchY = touchY / imageScale;
					} else {
						vibeIconCircle[i].mCenter.mX += vibeIconPower[i].mX;
						vibeIconCircle[i].mCenter.mY += vibeIconPower[i].mY;
					}
				} else {
					vibeIconCircle[i].mCenter.mX += vibeIconPower[i].mX;
					vibeIconCircle[i].mCenter.mY += vibeIconPower[i].mY;
				}

				// Velocity gains 0.2 of gravity and loses 0.1 of itself per frame, levelling off
				// at twice the gravity value, 19.6 units per frame for 9.8; landscape swaps the
				// gravity axes.
				if(orientationVertical){
					vibeIconPower[i].mX += gravityAccelX * 0.2f - vibeIconPower[i].mX * 0.1f;
					vibeIconPower[i].mY += gravityAccelY * 0.2f - vibeIconPower[i].mY * 0.1f;
				}else{
					vibeIconPower[i].mX += gravityAccelY * 0.2f - vibeIconPower[i].mX * 0.1f;
					vibeIconPower[i].mY += gravityAccelX * 0.2f - vibeIconPower[i].mY * 0.1f;
				}
				for (int j = 0; j < iconNum; j++) {
					if(j != i){
						// Overlapping icons are each pushed half the overlap apart along the line
						// of centres: centres 30 apart overlap by 10, so each moves 5. Coincident
						// centres give a zero vector and no push.
						if (vibeIconCircle[i].isCollided(vibeIconCircle[j])) {
							vIconToObstacle = vibeIconCircle[j].mCenter.sub(vibeIconCircle[i].mCenter);
							len = (float)(Math.sqrt(vIconToObstacle.getSquareLength()));
							distance = (ICON_RADIUS*2f) - len;
							if(len > 0){
								len = 1.0f / len;
							}
							distance /= 2;

							fixIconDistance = vIconToObstacle.multiply(1.0f).multiply(len).multiply(distance);
							vibeIconCircle[i].mCenter = vibeIconCircle[i].mCenter.sub(fixIconDistance);
							vibeIconCircle[j].mCenter = vibeIconCircle[j].mCenter.add(fixIconDistance);

							//Calculation Crush with Object ＸY Position
							float dotProduct = vibeIconPower[i].dotProduct(vIconToObstacle);
							if (dotProduct > 0) {
								Vector2D vPowerVertical = vIconToObstacle.multiply(dotProduct).divide(vIconToObstacle.getSquareLength());
								vibeIconPower[i] = vibeIconPower[i].sub(vPowerVertical.multiply(2.0f-objectDamper));
							}

							// Spin becomes half the difference from the other icon's spin, plus
							// 0.2 times the sum of the velocity components.
							vibeIconDegPower[i] = ( (vibeIconDegPower[i] - vibeIconDegPower[j])) / 2f;
							vibeIconDegPower[i] += (vibeIconPower[i].mX+vibeIconPower[i].mY)*0.2f;
						}
					}

				}
				// Without walls, an icon that has fully left one edge reappears just outside the
				// opposite edge.
				if(noWallFlag){
					if(vibeIconCircle[i].mCenter.mX + ICON_RADIUS < 0f){
						vibeIconCircle[i].mCenter.mX = (width / imageScale) + ICON_RADIUS;
					}
					if(vibeIconCircle[i].mCenter.mX - ICON_RADIUS > width / imageScale ){
						vibeIconCircle[i].mCenter.mX = -ICON_RADIUS;
					}
					if(vibeIconCircle[i].mCenter.mY + ICON_RADIUS < 0f){
						vibeIconCircle[i].mCenter.mY = (height / imageScale) + ICON_RADIUS;
					}
					if(vibeIconCircle[i].mCenter.mY - ICON_RADIUS > height / imageScale ){
						vibeIconCircle[i].mCenter.mY = -ICON_RADIUS;
					}
				}else{	//Wall
					// Each wall reverses the velocity component heading into it at 0.2 of its
					// size, puts the icon one radius inside and adds spin; the far walls use a
					// 1-unit tolerance.
					if (vibeIconCircle[i].mCenter.mY <= ICON_RADIUS && vibeIconPower[i].mY < 0.0f) {
						vibeIconPower[i].mY = -1.0f * (vibeIconPower[i].mY)*wallDamper;
						vibeIconCircle[i].mCenter.mY = ICON_RADIUS;
						vibeIconDegPower[i] += (vibeIconPower[i].mY)*0.5f;
					}
					if ((height / imageScale) - ICON_RADIUS - vibeIconCircle[i].mCenter.mY <= 1f && vibeIconPower[i].mY > 0.0f) {
						vibeIconPower[i].mY = -1.0f * (vibeIconPower[i].mY)*wallDamper;
						vibeIconCircle[i].mCenter.mY = (height / imageScale) - ICON_RADIUS;
						vibeIconDegPower[i] += (vibeIconPower[i].mY)*0.5f;
					}
					if (vibeIconCircle[i].mCenter.mX <= ICON_RADIUS && vibeIconPower[i].mX < 0.0f) {
						vibeIconPower[i].mX = -1.0f * (vibeIconPower[i].mX)*wallDamper;
						vibeIconCircle[i].mCenter.mX = ICON_RADIUS;
						vibeIconDegPower[i] += (vibeIconPower[i].mX)*0.5f;
					}
					if ((width / imageScale) - ICON_RADIUS - vibeIconCircle[i].mCenter.mX <= 1f && vibeIconPower[i].mX > 0.0f) {
						vibeIconPower[i].mX = -1.0f * (vibeIconPower[i].mX)*wallDamper;
						vibeIconCircle[i].mCenter.mX = (width / imageScale) - ICON_RADIUS;
						vibeIconDegPower[i] += (vibeIconPower[i].mX)*0.5f;
					}
				}
				// Tiny velocities and spins are zeroed so icons come fully to rest and the frame
				// loop can stop.
				if(Math.abs(vibeIconPower[i].mX) < 0.1f){
					vibeIconPower[i].mX = 0.0f;
				}
				if(Math.abs(vibeIconPower[i].mY) < 0.1f){
					vibeIconPower[i].mY = 0.0f;
				}

				// Angles stay within -360..360; spin moves 0.2 toward zero per frame, so a spin of
				// 10 stops after about 49 frames.
				vibeIconDegrees[i] += vibeIconDegPower[i];
				if (vibeIconDegrees[i] >= 360) {
					vibeIconDegrees[i] = vibeIconDegrees[i] - 360;
				}
				if (vibeIconDegrees[i] <= -360) {
					vibeIconDegrees[i] = vibeIconDegrees[i] + 360;
				}
				if (vibeIconDegPower[i] > 0) {
					vibeIconDegPower[i] = vibeIconDegPower[i] - vibeIconDegGain;
				} else {
					vibeIconDegPower[i] = vibeIconDegPower[i] + vibeIconDegGain;
				}
				if ( Math.abs(vibeIconDegPower[i]) <= 0.2f) {
					vibeIconDegPower[i] = 0.0f;
				}

				if(vibeIconPower[i].mX != 0.0f){
					iconAllStop = false;
				}
				if(vibeIconPower[i].mY != 0.0f){
					iconAllStop = false;
				}
				if(vibeIconDegPower[i] != 0.0f){
					iconAllStop = false;
				}
			}
		}

		private Paint paint;
		private Bitmap bgPic;
		public Bitmap particleImage;
		private Bitmap twinkleImage;
		private Bitmap[] crystalPic = new Bitmap[ICON_PIC_NUM];
		public Circle touchCircle;
		private Random rand = new Random();

		private WindowManager wm;
		private Display disp;
		SharedPreferences prefs;
		private boolean visible;
		/**
		 * Handler bound to the thread that builds the engine; drawThread is posted to it for each
		 * next frame.
		 */
		private final Handler handler = new Handler();
		private ParticleSystem mParticleSystem;

		// Display parameters
		public int width = 480;
		public int height =854;
		private int displayWidth = 480;
		private int displayHeight = 854;
		/**
		 * Pixels per virtual unit, set in onSurfaceChanged as the short screen side divided by
		 * 480.
		 */
		private float imageScale = 1.0f;
		private int picWidth;
		private int picHeight;
		private float bgXOffset;
		private float bgYOffset;
		private int bgPicWidth;
		private int bgPicHeight;

		/**
		 * Latest page offset from onOffsetsChanged, reused when a user picture is reloaded.
		 */
		private float mXOffset = 0f;
		private int touchAction;
		private float touchX;
		private float touchY;
		private float lastTouchX;
		private float lastTouchY;

		/**
		 * Per-icon state indexed together: picture id, collision circle in virtual units, velocity
		 * per frame, angle in degrees and spin in degrees per frame.
		 */
		private int[] vibeIconPicId = new int[ICON_NUM_MAX];
		public Circle[] vibeIconCircle = new Circle[ICON_NUM_MAX];
		public Vector2D[] vibeIconPower = new Vector2D[ICON_NUM_MAX];

		private float[] vibeIconDegrees = new float[ICON_NUM_MAX];
		private float[] vibeIconDegPower = new float[ICON_NUM_MAX];
		private float vibeIconDegGain = 0.2f;

		private float len;
		private float distance;
		private Vector2D vIconToObstacle;
		private Vector2D fixIconDistance;

		// Accelerometer
		private SensorManager sm;
		private Sensor accelerometerSensor;
		private float gravityAccelX = 0f;
		/**
		 * Gravity starts pointing down the screen so icons fall before the first accelerometer
		 * reading arrives.
		 */
		private float gravityAccelY = 9.8f;
		private float gravityReducer = 1.0f;
		/**
		 * Fraction of speed kept after a wall bounce.
		 */
		private float wallDamper = 0.2f;
		private float objectDamper = 0.9f;

		// Preferences
		private String bgUri = "";
		private boolean useUri = false;
		private boolean noWallFlag = false;

		private boolean orientationVertical = true;
		private boolean orientationOpposite = false;
		private boolean useAccelerometer = true;
		private boolean useOrientation = false;

		private float[] accelerometerValues = new float[3];
		private float[] orientationValues = new float[3];


		/**
		 * True while the accelerometer listener is registered; the orientation listener is
		 * registered and released with it.
		 */
		private boolean smRegistered = false;
		// For Sampling
		private long nowTime;
		private long lastTime;
		private int framePerSec = 0;
		private int particleActive;
		private Sensor orientationSensor;
		private float orientationPitch;
		private float orientationRoll;
		/**
		 * drawFrame halts the loop only when these four are all true; iconAllStop comes from
		 * vibeIconMove, and the others are cleared by events and set again after every frame.
		 */
		private boolean iconAllStop = false;
		private boolean touchEventStop = false;
		private boolean offsetChangeStop = false;
		private boolean sparkleStop = false;
		private boolean animationStop = false;
		private boolean sparkleEnable;

		/**
		 * When true, drawFrame measures frame rate and overlays debug values.
		 */
		private boolean showFps = false;
		private boolean androidTab = false;

	}

	public class Circle {

		private Vector2D mCenter;
		private float mRadius;
		private float squareDistance;

		public Circle() {
			mCenter = new Vector2D();		//x=0 y=0
			mRadius = 1;
		}
		public Circle(float x, float y, float radius) {
			mCenter = new Vector2D(x,y);		//x y
			mRadius = radius;
		}

		/**
		 * Compares squared distance to the squared radius sum; exactly touching circles, such as
		 * two radius-20 circles 40 apart, count as collided.
		 */
		public boolean isCollided(Circle target) {
			squareDistance = mCenter.sub(target.mCenter).getSquareLength();
			return (squareDistance <= Math.pow((this.mRadius + target.mRadius), 2));
		}

	}

	/**
	 * Each operation returns a new vector and leaves the receiver unchanged, except division by
	 * zero, which returns the receiver.
	 */
	public class Vector2D {

		public float mX;
		public float mY;

		public Vector2D() {
			mX = 0;
			mY = 0;
		}

		public Vector2D(float x, float y) {
			mX = x;
			mY = y;
		}

		public Vector2D add(Vector2D v) {
			return new Vector2D(mX + v.mX, mY + v.mY);
		}

		public Vector2D sub(Vector2D v) {
			return new Vector2D(mX - v.mX, mY - v.mY);
		}

		public Vector2D multiply(float v) {
			return new Vector2D(mX * v, mY * v);
		}

		public Vector2D divide(float v) {
			// Returning this for a zero divisor keeps projections onto a zero-length vector in
			// vibeIconMove free of infinities.
			return (v == 0) ? this : new Vector2D(mX * (1 / v), mY * (1 / v));
		}

		public float getSquareLength() {
			return mX * mX + mY * mY;
		}

		public Vector2D unitVector() {
			float length = (float) Math.sqrt(getSquareLength());
			return divide(length);
		}

		public float dotProduct(Vector2D v) {
			return mX * v.mX + mY * v.mY;
		}

	}

	/**
	 * Fixed pool of 20 particles reused in place, all sharing one life span and scale.
	 */
	public class ParticleSystem {

		public static final int PARTICLE_COUNT = 20;
		private Particle[] mParticles = new Particle[PARTICLE_COUNT];
		private Random rand = new Random();

		public ParticleSystem(int particleLifeSpan, float imgScale) {

			Particle[] particles = mParticles;
			for (int i = 0; i < PARTICLE_COUNT; i++) {
				particles[i] = new Particle();
				particles[i].mLifeSpan = particleLifeSpan;
				particles[i].imgScale = imgScale;
			}

		}

		/**
		 * When all 20 are active the new particle is dropped. The random offset of up to 30 pixels
		 * each way scatters it around the touch and sets its drift direction.
		 */
		public void add(float x, float y, float size) {
			Particle[] particles = mParticles;
			for (int i = 0; i < PARTICLE_COUNT; i++) {
				if (!particles[i].mIsActive) {
					particles[i].mIsActive = true;
					particles[i].mOffsetX = rand.nextFloat() * 60 - 30;
					particles[i].mOffsetY = rand.nextFloat() * 60 - 30;

					particles[i].mX = particles[i].mOffsetX + x;
					particles[i].mY = particles[i].mOffsetY + y;
					particles[i].mSize = size;
					particles[i].mFrameNumber = 0;
					break;
				}

			}
		}

		public void draw(Canvas c, Bitmap bmp) {
			Particle[] particles = mParticles;
			for (int i = 0; i < PARTICLE_COUNT; i++) {
				if (particles[i].mIsActive) {
					particles[i].draw(c, bmp);

				}
			}
		}

		/**
		 * Steps each active particle and returns how many were active beforehand.
		 */
		public int update() {
			int particleCount = 0;
			Particle[] particles = mParticles;
			for (int i = 0; i < PARTICLE_COUNT; i++) {
				if (particles[i].mIsActive) {
					particles[i].update();
					particleCount++;
				}
			}
			return particleCount;
		}

	}

	public class Particle {

		private float mX = 0.0f;
		private float mY = 0.0f;
		private float mOffsetX;
		private float mOffsetY;
		private float mSize = 1.0f;
		private boolean mIsActive = false;
		private int mFrameNumber = 0;
		private int mLifeSpan = 30; // フレーム
		private Bitmap bmpBuffer;
		private Matrix matrix;
		private Paint paint;
		private float lifePercentage;
		private float x;
		private float y;
		private float imgScale = 1f;	//for scale

		/**
		 * Builds a size-scaled copy of the bitmap on each draw, fades alpha with age and drifts 5
		 * scaled pixels per frame toward each offset's sign. With a 10-frame life, frame 5 draws
		 * at alpha 127.
		 */
		public void draw(Canvas c, Bitmap bmp) {

			matrix = new Matrix();
			matrix.postScale(mSize,mSize);
			bmpBuffer = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

			lifePercentage = (float)mFrameNumber / mLifeSpan;

			int alpha = (int)((1-lifePercentage)*255f);
			paint = new Paint();
			paint.setAlpha(alpha);

			x = 0;
			y = 0;

			if(mOffsetX > 0){
				x = mFrameNumber * 5*imgScale;
			}
			if(mOffsetX < 0){
				x = mFrameNumber * -5*imgScale;
			}
			if(mOffsetY > 0){
				y = mFrameNumber * 5*imgScale;
			}
			if(mOffsetY < 0){
				y = mFrameNumber * -5*imgScale;
			}

			// Coordinates are divided by imgScale before the canvas scale multiplies them back, so
			// the particle stays at its pixel position while the bitmap grows by imgScale.
			c.save();
			c.scale(imgScale,imgScale);	// for scale
			c.drawBitmap(bmpBuffer, (mX - bmpBuffer.getWidth()/2+x)/imgScale, (mY - bmpBuffer.getHeight()/2+y)/imgScale, paint);
			c.restore();
		}

		/**
		 * drawFrame updates before drawing, so a 10-frame particle is drawn on frames 1 to 9.
		 */
		public void update() {

			mFrameNumber++;
			if (mFrameNumber >= mLifeSpan) {
				mIsActive = false;
			}
		}

	}

}
