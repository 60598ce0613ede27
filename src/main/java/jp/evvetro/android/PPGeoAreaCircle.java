/*
 * Circular geo area made of the base fields plus a centre Location and an integer radius,
 * parcelled after the base fields in the same order they are read back.
 */
package jp.evvetro.android;

import android.location.Location;
import android.os.Parcel;

import java.util.List;

/**
 * 円形ジオエリアの登録情報
 */
public class PPGeoAreaCircle extends PPGeoArea {

    /**
     * Location
     */
    private final Location geoAreaLocation;

    /**
     * 円の半径
     */
    private final int radius;

    /**
     * Used when this area is read back by type, including through Parcel.readValue in
     * PPGeoAreaResult.
     */
    public static final Creator<PPGeoAreaCircle> CREATOR = new Creator<PPGeoAreaCircle>() {
        @Override
        public final PPGeoAreaCircle createFromParcel(Parcel parcel) {
            return new PPGeoAreaCircle(parcel);
        }

        @Override
        public final PPGeoAreaCircle[] newArray(int i) {
            return new PPGeoAreaCircle[i];
        }
    };

    private PPGeoAreaCircle(Parcel parcel) {
        super(parcel);
        // The Location goes through writeValue/readValue, which also carries a null centre, and
        // must follow the base fields read by super.
        this.geoAreaLocation = (Location) parcel.readValue(Location.class.getClassLoader());
        this.radius = parcel.readInt();
    }

    public PPGeoAreaCircle(String geoAreaID, String geoAreaName, List<PPGeoAreaTag> tags, Location geoAreaLocation, int radius) {
        super(geoAreaID, geoAreaName, tags);
        this.geoAreaLocation = geoAreaLocation;
        this.radius = radius;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Location取得
     *
     * @return location
     */
    public Location getGeoAreaLocation() {
        return this.geoAreaLocation;
    }

    /**
     * 円の半径を取得します
     *
     * @return 半径
     */
    public int getRadius() {
        return this.radius;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        super.writeToParcel(parcel, flag);
        parcel.writeValue(this.geoAreaLocation);
        parcel.writeInt(this.radius);
    }

}
