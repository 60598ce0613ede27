/*
 * Base for registered geo areas, holding an ID, a name and a list of tags, and exposing the ID and
 * a fixed "geoarea" kind through PPElementInf. Subclasses add shape fields by calling the parcel
 * constructor first and writing their own fields after super.writeToParcel. The parcel order is
 * therefore ID, tags, name, then subclass data. Neither side checks for null or copies the tag
 * list.
 */
package jp.evvetro.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * ジオエリア登録情報の抽象クラス
 */
public abstract class PPGeoArea implements Parcelable, PPElementInf {

    /**
     * 対象のジオエリアID
     */
    private final String geoAreaID;
    /**
     * ジオエリアタグリスト
     */
    private final List<PPGeoAreaTag> tags;
    /**
     * 対象のジオエリア名
     */
    private final String geoAreaName;

    /**
     * Must read in the same order that writeToParcel writes. Tags are rebuilt with the tag
     * CREATOR, which leaves each tag's parent unset.
     */
    protected PPGeoArea(Parcel parcel) {
        this.geoAreaID = parcel.readString();
        this.tags = parcel.createTypedArrayList(PPGeoAreaTag.CREATOR);
        this.geoAreaName = parcel.readString();
    }

    /**
     * コンストラクタ
     *
     * @param geoAreaID ジオエリアID
     * @param geoAreaName ジオエリア名
     * @param tags ジオエリアのタグ
     */
    public PPGeoArea(String geoAreaID, String geoAreaName, List<PPGeoAreaTag> tags) {
        this.geoAreaID = geoAreaID;
        this.tags = tags;
        this.geoAreaName = geoAreaName;
    }

    /**
     * 対象のジオエリアIDを取得します
     *
     * @return 対象のジオエリアID
     */
    public String getGeoAreaID() {
        return this.geoAreaID;
    }

    /**
     * 対象のジオエリア名を取得します
     *
     * @return 対象のジオエリア名
     */
    public String getGeoAreaName() {
        return geoAreaName;
    }

    /*
     * (非 Javadoc)
     * @see jp.evvetro.android.PPElementInf#getId()
     */
    @Override
    public String getId() {
        return getGeoAreaID();
    }

    /*
     * (非 Javadoc)
     * @see jp.evvetro.android.PPElementInf#getKind()
     */
    @Override
    public String getKind() {
        return "geoarea";
    }

    /**
     * Geoエリアに登録されたタグの一覧を取得します
     *
     * @return 対象のタグ一覧
     */
    public List<PPGeoAreaTag> getTags() {
        return this.tags;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(this.geoAreaID);
        parcel.writeTypedList(this.tags);
        parcel.writeString(this.geoAreaName);
    }
}
