package jp.evvetro.android;

import android.text.TextUtils;

import java.util.List;

@SuppressWarnings("deprecation")
public final class PPAppleiBeacon extends PPiBeacon {
	private static final long serialVersionUID = 1L;

    private final String uuid;
    private final int major, minor;

    /**
     * @param uuid service uuid
     * @param major major
     * @param minor minor
     * @param name beacon名称
     * @param tags tags情報
     */
    public PPAppleiBeacon(String uuid,
            int major, int minor,
            String name,
            List<PPiBeaconTag> tags) {
        // name and tags are inherited fields, assigned directly here.
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.name = name;
        this.tags = tags;
    }
    
    /* (非 Javadoc)
     * {@inheritDoc}
     */
    @Override
    public final String getBeaconID() {
        // Joins uuid, major and minor with underscores: "abc" with 1 and 2 gives "abc_1_2". A null
        // or empty uuid yields an empty ID.
        return TextUtils.isEmpty(uuid) ? "" : uuid + "_" + major + "_" + minor;
    }
    
    /**
     * Major取得
     * @return major
     */
    public final int getMajor(){
        return this.major;
    }
    
    /**
     * Minor取得  
     * @return minor
     */
    public final int getMinor(){
        return this.minor;
    }
    
    /** uuid取得
     * @return uuid文字列
     */
    public final String getUUID() {
        return this.uuid;
    }
}
