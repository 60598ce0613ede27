/*
 * Polygon geo area made of the base fields plus an ordered list of vertex Locations, appended to
 * the parcel after the base fields.
 */
package jp.evvetro.android;

import android.location.Location;
import android.os.Parcel;

import java.util.List;

/**
 * 多角形ジオエリアの登録情報
 */
public class PPGeoAreaPolygon extends PPGeoArea{

        /**
         * 頂点のリスト
         */
        private final List<Location> apexLocationList;

        /**
         * Reads a polygon back through the private parcel constructor, both for typed reads and
         * for readValue in PPGeoAreaResult.
         */
        public static final Creator<PPGeoAreaPolygon> CREATOR = new Creator<PPGeoAreaPolygon>() {
                @Override
                public final PPGeoAreaPolygon createFromParcel(Parcel parcel) {
                        return new PPGeoAreaPolygon(parcel);
                }

                @Override
                public final PPGeoAreaPolygon[] newArray(int i) {
                        return new PPGeoAreaPolygon[i];
                }
        };

        private PPGeoAreaPolygon(Parcel parcel) {
                super(parcel);
                // Paired with writeTypedList below: the vertex order is kept, and a null list is
                // written as a marker and read back as null.
                this.apexLocationList = parcel.createTypedArrayList(Location.CREATOR);
        }

        public PPGeoAreaPolygon(String geoAreaID, String geoAreaName, List<PPGeoAreaTag> tags, List<Location> apexLocationList) {
                super(geoAreaID, geoAreaName, tags);
                this.apexLocationList = apexLocationList;
        }

        @Override
        public int describeContents() {
                return 0;
        }

        /**
         * 頂点のリストを取得します
         *
         * @return　頂点のリスト
         */
        public List<Location> getApexLocationList() { return this.apexLocationList; }

        @Override
        public void writeToParcel(Parcel parcel, int flag) {
                super.writeToParcel(parcel, flag);
                parcel.writeTypedList(this.apexLocationList);
        }

}
