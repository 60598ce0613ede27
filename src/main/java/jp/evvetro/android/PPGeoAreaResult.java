/*
 * Records one visit to a geo area: session ID, start and last-update times, dwell time, whether
 * the visit is still in the area or has left, and the area itself. Both constructors end by
 * pointing every tag of the area at the new result, which is how a tag's getElement finds its
 * area. That link is not parcelled, so rebuilding from a parcel sets it again. Fields are written
 * and read in the same order, with the dates, status and area going through writeValue/readValue.
 */
package jp.evvetro.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * ジオエリアの訪問情報
 */
public class PPGeoAreaResult implements Parcelable {

    /** 対象のジオエリアセッションID */
    private final String geoAreaSessionID;
    /** 訪問開始日時 */
    private final Date startTime;
    /** 最終更新日時 */
    private final Date lastUpdateTime;
    /** 滞在時間 */
    private final long dwellTime;
    /** 現在のジオエリア滞在状態 */
    private final PPGeoAreaResultStatus status;
    /** 訪問したジオエリア */
    private final PPGeoArea ppGeoArea;

    /**
     * ジオエリア滞在情報の滞在状態<br>
     */
    public enum PPGeoAreaResultStatus {
        /** ジオエリアに訪問中 */
        PP_GEO_AREA_RESULT_STATUS_AT,
        /** 離脱 */
        PP_GEO_AREA_RESULT_STATUS_LEFT
    };

    public static final Creator<PPGeoAreaResult> CREATOR = new Creator<PPGeoAreaResult>() {
        @Override
        public final PPGeoAreaResult createFromParcel(Parcel parcel) {
            return new PPGeoAreaResult(parcel);
        }

        @Override
        public final PPGeoAreaResult[] newArray(int i) {
            return new PPGeoAreaResult[i];
        }
    };

    private PPGeoAreaResult(Parcel parcel) {
        this.geoAreaSessionID = parcel.readString();
        // readValue returns whatever writeValue stored, so these casts depend on the matching
        // writeValue calls below in the same order. A null date reads back as null.
        this.startTime = (Date) parcel.readValue(Date.class.getClassLoader());
        this.lastUpdateTime = (Date) parcel.readValue(Date.class.getClassLoader());
        this.dwellTime = parcel.readLong();
        this.status = (PPGeoAreaResultStatus) parcel.readValue(PPGeoAreaResultStatus.class.getClassLoader());
        // The area is written with its concrete class, so readValue rebuilds a PPGeoAreaCircle or
        // PPGeoAreaPolygon through that class's CREATOR.
        this.ppGeoArea = (PPGeoArea) parcel.readValue(PPGeoArea.class.getClassLoader());
        // Must come after ppGeoArea is assigned, because the tags read back from the parcel have
        // no parent until this call.
        this.setTagParents();
    }

    public PPGeoAreaResult(String geoAreaSessionID, Date startTime, Date lastUpdateTime, long dwellTime, PPGeoAreaResultStatus status, PPGeoArea ppGeoArea) {
        this.geoAreaSessionID = geoAreaSessionID;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.status = status;
        this.ppGeoArea = ppGeoArea;
        this.setTagParents();
    }

    /**
     * Points each tag of the area back to this result, so that a tag knows its area.
     */
    private void setTagParents() {
        // A missing area or tag list is skipped. A tag points at only one result, so building a
        // second result over the same area object repoints its tags to the newer one.
        if (this.ppGeoArea != null && this.ppGeoArea.getTags() != null) {
            for (PPGeoAreaTag tag : this.ppGeoArea.getTags()) {
                tag.setParentGeoAreaResult(this);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * ジオエリアにいる時間を取得します
     *
     * @return ジオエリアにいる時間
     */
    public long getDwellTime() {
        return this.dwellTime;
    }

    /**
     * 訪問したジオエリアセッションIDを取得します
     *
     * @return 訪問したジオエリアセッションID
     */
    public String getGeoAreaSessionID() {
        return this.geoAreaSessionID;
    }

    /**
     * 最終更新日時を取得します
     *
     * @return 最終更新日時
     */
    public Date getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    /**
     * 訪問したジオエリア情報を取得します
     *
     * @return 訪問したジオエリア情報
     */
    public PPGeoArea getPpGeoArea() {
        return this.ppGeoArea;
    }

    /**
     * 訪問開始日時を取得します
     *
     * @return 訪問開始日時
     */
    public Date getStartTime() {
        return this.startTime;
    }

    /**
     * ジオエリア滞在状態を取得します
     *
     * @return ジオエリア滞在状態
     */
    public PPGeoAreaResultStatus getStatus() {
        return this.status;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(this.geoAreaSessionID);
        parcel.writeValue(this.startTime);
        parcel.writeValue(this.lastUpdateTime);
        parcel.writeLong(this.dwellTime);
        parcel.writeValue(this.status);
        parcel.writeValue(this.ppGeoArea);
    }
}
