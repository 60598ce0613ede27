/*
 * Beacon identified by a product number, with a name, a battery level and a tag list converted
 * from the model's BeaconTag objects. It keeps its own name and tags fields and overrides the
 * getters so PPiBeacon callers see them. The beacon ID is the product number itself.
 */
package jp.evvetro.android;

import java.util.List;

import jp.evvetro.android.obfuscated.model.BeaconTag;
import jp.evvetro.android.obfuscated.visitsession.BeaconRecordBase;

@SuppressWarnings("deprecation")
public final class PPPPBeacon extends PPiBeacon {
	private static final long serialVersionUID = 1L;

    private final String productNo;
    private final List<PPiBeaconTag> tags;
    private final int remainingBattery;
    private final String name;

    /**
     * PPPPBeaconの内部情報を作成する
     *
     * @param productNo 製品番号
     * @param name Beacon名称
     * @param entityTags Beacon情報
     * @param remainingBattery 残バッテリー残量
     */
    public PPPPBeacon(String productNo, String name,
            List<BeaconTag> entityTags, int remainingBattery) {
        // A null entity list gives null tags, not an empty list.
        if (entityTags != null) {
            this.tags = BeaconRecordBase.toBeaconTags(entityTags);
        } else {
            this.tags = null;
        }
        this.remainingBattery = remainingBattery;
        this.productNo = productNo;
        this.name = name;
    }

    /**
     * Returns the battery level as a decimal string, so 80 gives "80".
     */
    public final String getBatteryStr() {
        return String.valueOf(this.remainingBattery);
    }

    /* (非 Javadoc)
     * {@inheritDoc}
     */
    @Override
    public final String getBeaconID() {
        return this.productNo;
    }

    /* (非 Javadoc)
     * {@inheritDoc}
     */
    @Override
    public final String getName() {
        return this.name;
    }

    public final String getProductNo() {
        return this.productNo;
    }

    /* (非 Javadoc)
     * {@inheritDoc}
     */
    @Override
    public final List<PPiBeaconTag> getTags() {
        return this.tags;
    }

}
