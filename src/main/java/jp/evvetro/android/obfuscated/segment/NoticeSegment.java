package jp.evvetro.android.obfuscated.segment;

import java.util.HashMap;

/**
 * One segment condition of a notice: segment key to the values it accepts, joined by "and" or
 * "or".
 */
public class NoticeSegment extends HashMap<String, String[]> {
    private String segmentGroupAndOr;

    public void setSegmentGroupAndOr(String segmentGroupAndOr) {
        this.segmentGroupAndOr = segmentGroupAndOr;
    }

    /** True for "and" in any case; anything else is "or". */
    public boolean isAnd() {
        return "and".equalsIgnoreCase(segmentGroupAndOr);
    }
}
