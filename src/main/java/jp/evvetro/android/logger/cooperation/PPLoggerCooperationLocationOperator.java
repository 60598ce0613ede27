/*
 * Builds one location record from a given or last known fix and delivers it to a listener.
 * startProcess picks the fix, and prepareCooperationLocation fills the entity. For network fixes
 * it calls back at once. For GPS fixes it registers a satellite-status listener plus a
 * location-update listener, and the callback comes from the first satellite-status event, carrying
 * satellite counts and SNRs. Each path that delivers the record then calls cleanUp, which nulls
 * the context, so a later startProcess on the same instance returns false. Errors caught along the
 * way are logged through PPLoggerErrorLogTask.
 */
package jp.evvetro.android.logger.cooperation;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.evvetro.android.logger.config.PPLoggerAppConfig;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;
import jp.evvetro.android.logger.util.PPLoggerLocationUtil;

public class PPLoggerCooperationLocationOperator {

    private static final String COOPERATION_DATE_FORMAT = "yyyyMMddHHmmssSSS";
    /**
     * Only SNRs strictly between 0 and 100 are kept, so 0.0 and 100.0 themselves are dropped; at
     * most 20 kept values go into the joined string.
     */
    private static final int SATELLITE_SNR_LOWER_LIMIT = 0;
    private static final int SATELLITE_SNR_UPPER_LIMIT = 100;
    private static final int SATELLITE_SNR_MAX_LIST = 20;

    /**
     * Created anew by each prepareCooperationLocation call and read later by the GPS status
     * listener; null after cleanUp.
     */
    private PPLoggerCooperationLocationEntity mCooperationLocationEntity;

    private PPLoggerCooperationListener mCooperationListener;

    private Context mContext;

    /**
     * LocationManager
     */
    private LocationManager mLocationManager;

    /**
     * The LocationManager fetched here is fetched again in prepareCooperationLocation if it has
     * been cleared.
     */
    public PPLoggerCooperationLocationOperator(Context context, PPLoggerCooperationListener listener) {
        this.mContext = context;
        this.mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.mCooperationListener = listener;
    }

    /**
     * メモリリーク対策のため、各プロパティを解放する（nullに置き換える）
     */
    private void cleanUp() {
        // After this, startProcess returns false and both listeners do nothing, so the instance
        // cannot be reused.
        this.mContext = null;
        this.mLocationManager = null;
        this.mCooperationLocationEntity = null;
        this.mCooperationListener = null;
    }

    /**
     * GPSの衛星信号リストをSNRの高い順でリスト化する
     *
     * @param list GPS衛星信号SNR値のリスト
     * @return 降順にならんだ衛星信号SNR値のリスト(String型)
     */
    private String getDescendingOrderSatelliteList(final ArrayList<Float> list) {
        // Empty input returns "", so the trailing-separator deletion below never runs on an empty
        // builder.
        if (list == null || list.size() == 0) {
            return "";
        }
        // 降順に並び替える
        Collections.sort(list, new Comparator<Float>() {
            @Override
            public int compare(Float lhs, Float rhs) {
                // Arguments are swapped so the sort is descending.
                return Float.compare(rhs, lhs);
            }
        });
        StringBuilder builder = new StringBuilder();
        int index = 0;
        for (Float snr : list) {
            if (SATELLITE_SNR_MAX_LIST <= index) {
                break;
            }
            builder.append(snr);
            builder.append("/");
            index++;
        }
        // Drops the trailing "/"; e.g. SNRs [12.5, 30.0, 25.0] become "30.0/25.0/12.5".
        builder.deleteCharAt(builder.length() - 1);

        return builder.toString();

    }

    /**
     * GPS衛星信号SNR値を取得し、当クラスのMemberにセットする
     * 降順にソートする
     */
    private final GpsStatus.Listener mGpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            // Only satellite-status events are handled; other GPS events are ignored.
            if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                if (mLocationManager == null) return;
                try {
                    // A null entity means cleanUp already ran, so no second callback is made.
                    if (mCooperationLocationEntity == null) {
                        return;
                    }
                    // Passing null makes GpsStatus allocate a new status object.
                    final GpsStatus status = mLocationManager.getGpsStatus(null);
                    final Iterable<GpsSatellite> satelliteList = status.getSatellites();
                    ArrayList<Float> list = new ArrayList<Float>();
                    int i = 0;
                    for (GpsSatellite satellite : satelliteList) {
                        if (SATELLITE_SNR_LOWER_LIMIT < satellite.getSnr()
                                && SATELLITE_SNR_UPPER_LIMIT > satellite.getSnr()) {
                            list.add(satellite.getSnr());
                        }
                        // i counts every reported satellite, including those whose SNR was
                        // filtered out, so gCnt can exceed the number of SNR values.
                        i++;
                    }
                    // 各項目セット
                    mCooperationLocationEntity.setGCnt(String.valueOf(i));
                    // 降順に並び替え、20個のみ抽出しつつjsonデータ作成
                    mCooperationLocationEntity.setGSnrs(getDescendingOrderSatelliteList(list));

                    // コールバック リスナー
                    if (mCooperationListener != null) {
                        mCooperationListener.onCreateLocationData(
                                mCooperationLocationEntity);
                    }
                } catch (final Exception e) {
                    // 例外処理コード
                    PPLoggerErrorLogTask.generateErrorLog(mContext,
                            PPLoggerExceptionFactory.generateException(e));
                } finally {
                    // Runs after success or failure, so one satellite event ends the GPS session:
                    // both listeners are removed and the instance is cleaned up.
                    try {
                        mLocationManager.removeGpsStatusListener(mGpsStatusListener);
                        mLocationManager.removeUpdates(mLocationListener);
                    } catch (final Exception e) {
                        // 例外処理コード
                        PPLoggerErrorLogTask.generateErrorLog(mContext,
                                PPLoggerExceptionFactory.generateException(e));
                    } finally {
                        cleanUp();
                    }
                }
            }
        }
    };

    /**
     * LocationListener生成
     * 位置情報を取得したらロケーションアップデート処理を解除する。
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            try {
                if (mLocationManager != null) {
                    // Stops updates after the first fix. The fix itself is not read here, because
                    // the entity already holds the fix passed to startProcess.
                    mLocationManager.removeUpdates(mLocationListener);
                }
            } catch (SecurityException e) {
                // 例外処理コード
                PPLoggerErrorLogTask.generateErrorLog(mContext,
                        PPLoggerExceptionFactory.generateException(e));
            } catch (IllegalArgumentException e) {
                PPLoggerErrorLogTask.generateErrorLog(mContext,
                        PPLoggerExceptionFactory.generateException(e));
            }
        }
    };

    /**
     * GPS & ネットワークからのデータをセットする
     */
    private boolean prepareCooperationLocation(Location location, int locationType) {
        boolean result = false;
        // 位置情報保持クラス
        mCooperationLocationEntity = new PPLoggerCooperationLocationEntity();

        // 座標
        mCooperationLocationEntity.setLon(String.valueOf(location.getLongitude()));
        mCooperationLocationEntity.setLat(String.valueOf(location.getLatitude()));

        // 速度
        mCooperationLocationEntity.setSpd(String.valueOf(location.getSpeed()));

        // 高度
        mCooperationLocationEntity.setHigh(String.valueOf(location.getAltitude()));

        // 方位
        mCooperationLocationEntity.setDirect(String.valueOf(location.getBearing()));

        // 水準方向精度
        mCooperationLocationEntity.setAccH(String.valueOf(location.getAccuracy()));

        // 位置情報タイプ
        mCooperationLocationEntity.setLocationType(locationType);

        // LocationManagerがnullの場合は再度生成する
        if (mLocationManager == null) {
            // LocationManager
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        }


        // The GPS setting, time formatting and provider steps can throw; the error is then logged
        // and false returned, with no callback and no cleanUp.
        try {
            // GPS設定（1=ON、0=OFF）
            mCooperationLocationEntity.setGSet(PPLoggerLocationUtil.isGpsEnabled(mContext) ? 1 : 0);

            // ミリ秒までの時刻
            String microTime = new SimpleDateFormat(
                    COOPERATION_DATE_FORMAT).format(location.getTime());
            // gTime is the fix time formatted as yyyyMMddHHmmssSSS in the device's default time
            // zone.
            mCooperationLocationEntity.setGTime(microTime);

            // プロバイダ判定
            if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                mCooperationLocationEntity
                        .setPrv(PPLoggerCooperationLocationEntity.PositioningMode.Gps.getMode());

                // GPSStatus生成
                if (mLocationManager.addGpsStatusListener(mGpsStatusListener)) {
                    // The callback is deferred to mGpsStatusListener; zero minimum time and
                    // distance ask for updates as often as the provider gives them.
                    mLocationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 0,
                            0, mLocationListener);
                } else {
                    // リスナ追加に失敗したら、その場でコールバックする
                    if (mCooperationListener != null) {
                        // If the status listener cannot be added, the record is sent now without
                        // gCnt and gSnrs, which serialize as "".
                        mCooperationListener.onCreateLocationData(mCooperationLocationEntity);
                    }
                    cleanUp();
                }
            } else {
                // Network & Wifi
                mCooperationLocationEntity.setPrv(
                        PPLoggerLocationUtil.judgeNetworkProvider(location.getExtras()));
                // Non-GPS fixes get their provider label from the fix extras and are delivered at
                // once, with no satellite data.
                if (mCooperationListener != null) {
                    mCooperationListener.onCreateLocationData(
                            mCooperationLocationEntity);
                }
                cleanUp();
            }
        } catch (Exception e) {
            // 例外処理コード
            PPLoggerErrorLogTask.generateErrorLog(mContext,
                    PPLoggerExceptionFactory.generateException(e));
            return result;
        }
        // true means the record was sent or a GPS callback is pending, not that the callback has
        // already run.
        result = true;
        return result;
    }

    /**
     * 前の情報で取得
     * Location取得できない場合に呼ばれる
     * (startProcessの引数のlocationがnull)
     */
    private boolean prepareLastKnownLocation(int locationType) {
        boolean result = false;
        try {
            // 前の情報を取得
            Location location = null;
            Location gpsLocation = null;
            Location networkLocation = null;

            // The GPS last fix needs fine location permission; the network fix below accepts
            // either fine or coarse.
            if (PPLoggerAppConfig.isPermissionEnable(mContext,
                    "android.permission.ACCESS_FINE_LOCATION")) {
                gpsLocation = PPLoggerLocationUtil.getLastKnownLocation(mContext, LocationManager.GPS_PROVIDER);
            }

            if (PPLoggerAppConfig.isPermissionEnable(mContext,
                    "android.permission.ACCESS_FINE_LOCATION") ||
                    PPLoggerAppConfig.isPermissionEnable(mContext,
                            "android.permission.ACCESS_COARSE_LOCATION")) {
                networkLocation = PPLoggerLocationUtil.getLastKnownLocation(mContext, LocationManager.NETWORK_PROVIDER);
            }

            // どちらの位置情報も取得できなかった場合、ここで戻り値を返す
            location = PPLoggerLocationUtil.getBestLocation(gpsLocation, networkLocation);
            // With no last known fix, nothing is delivered and false is returned; cleanUp is not
            // called, so startProcess can be tried again.
            if (location == null) {
                return result;
            }
            result = prepareCooperationLocation(location, locationType);
        } catch (Exception e) {
            PPLoggerErrorLogTask.generateErrorLog(mContext,
                    PPLoggerExceptionFactory.generateException(e));
        }
        return result;
    }

    /**
     * Start
     *
     * @return true 発火OK
     */
    public boolean startProcess(Location location, int locationType) {
        // Null once cleanUp has run, so a finished instance refuses to start again.
        if (mContext == null) return false;

        // A null location falls back to the better of the last known GPS and network fixes.
        if (location == null) {
            // 引数のlocationが null の場合
            return prepareLastKnownLocation(locationType);
        } else {
            return prepareCooperationLocation(location, locationType);
        }
    }
}
