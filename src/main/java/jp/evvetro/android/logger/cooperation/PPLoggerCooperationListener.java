package jp.evvetro.android.logger.cooperation;

/**
 * Receives the location record that PPLoggerCooperationLocationOperator builds.
 */
public interface PPLoggerCooperationListener {

    /**
     * Called with the finished location record. PPLogger stores it as a location row.
     */
    void onCreateLocationData(PPLoggerCooperationLocationEntity entity);
}
