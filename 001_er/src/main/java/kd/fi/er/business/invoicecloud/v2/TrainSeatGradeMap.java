/*
 * Delegates to the fuzzy matcher in TripVhcStdChangeUtils and returns the matched grade's name.
 * Blank input, null included, is returned unchanged without calling the matcher.
 */
package kd.fi.er.business.invoicecloud.v2;

import kd.fi.er.business.invoicecloud.v2.seatstd.TrainSeatGradeType;
import kd.fi.er.business.invoicecloud.v2.seatstd.TripVhcStdChangeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 火车票座位等级归一：发票上的座位文字（如"新空调硬座"）按标准座位等级名称模糊匹配，匹配不到时保留原文字。
 */
public class TrainSeatGradeMap {

    public static String getTargetSeatGrade(String seatGrade) {
        if (StringUtils.isBlank(seatGrade)) {
            return seatGrade;
        }
        TrainSeatGradeType target = TripVhcStdChangeUtils.getFuzzyMatchingTrainSeatGrade(seatGrade);
        return target == null ? seatGrade : target.getName();
    }
}
