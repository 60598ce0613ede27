package jp.evvetro.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ジオエリアに設定されているタグ情報
 */
public class PPGeoAreaTag implements Parcelable, PPTagInf {

    /** ジオエリアタグID */
    private final String geoAreaTagID;
    /** ジオエリアタグ名 */
    private final String geoAreaTagName;

    /**
     * Not set by the public constructor. PPGeoAreaResult sets it for the tags of its area.
     */
    private PPGeoAreaResult parentGeoAreaResult;

    public static final Creator<PPGeoAreaTag> CREATOR = new Creator<PPGeoAreaTag>() {
        @Override
        public final PPGeoAreaTag createFromParcel(Parcel parcel) {
            return new PPGeoAreaTag(parcel);
        }

        @Override
        public final PPGeoAreaTag[] newArray(int i) {
            return new PPGeoAreaTag[i];
        }
    };

    private PPGeoAreaTag(Parcel parcel) {
        // Read through createTypedArrayList over the list PPGeoArea writes with writeTypedList.
        // The parent is not parcelled: PPGeoAreaResult sets it again when it is rebuilt.
        this.geoAreaTagID = parcel.readString();
        this.geoAreaTagName = parcel.readString();
    }


    public PPGeoAreaTag(String geoAreaTagID, String geoAreaTagName) {
        this.geoAreaTagID = geoAreaTagID;
        this.geoAreaTagName = geoAreaTagName;
        this.parentGeoAreaResult = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public PPElementInf getElement() {
        // Null when no parent result is set; otherwise the geo area of that visit.
        return parentGeoAreaResult != null ? parentGeoAreaResult.getPpGeoArea() : null;
    }

    /**
     * ジオエリアタグIDを取得します
     *
     * @return ジオエリアタグID
     */
    public String getGeoAreaTagID() {
        return this.geoAreaTagID;
    }

    /**
     * ジオエリアタグ名を取得します
     *
     * @return ジオエリアタグ名
     */
    public String getGeoAreaTagName() {
        return this.geoAreaTagName;
    }

    @Override
    public String getTagId() {
        return getGeoAreaTagID();
    }

    @Override
    public String getTargetTagDir() {
        return "geoarea_tag_id";
    }

    /**
     * 内部実装用
     * @param result 親のジオエリア訪問情報
     */
    public void setParentGeoAreaResult(PPGeoAreaResult result) {
        this.parentGeoAreaResult = result;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(this.geoAreaTagID);
        parcel.writeString(this.geoAreaTagName);
    }
}
