/*
 * Holds the report query and derives from its filter, once at construction, whether rows are shown
 * as a company hierarchy; the group-by strings are only stored for other code to set and read.
 */
package kd.fi.er.report.treerpt;

import kd.bos.entity.report.ReportQueryParam;

import org.apache.commons.lang3.StringUtils;

public class TreeQueryParam {

    private Boolean levelShow;

    private String groupByFields;

    private String groupBySelectFields;

    private ReportQueryParam queryParam;


    public TreeQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
        //层次显示条件：显示方式为1且统计维度包含费用承担公司
        String statisticaldimension=queryParam.getFilter().getString("pstatisticaldimension");
        // True only when showtype is "1" and pstatisticaldimension contains "costcompany" as a
        // substring; a blank dimension gives false.
        this.levelShow = "1".equals(queryParam.getFilter().getString("showtype"))  && StringUtils.isNotBlank(statisticaldimension)
                && statisticaldimension.contains(TreeRpt.COSTCOMPANY);
    }

    public String getGroupByFields() {
        return groupByFields;
    }

    public void setGroupByFields(String groupByFields) {
        this.groupByFields = groupByFields;
    }

    public String getGroupBySelectFields() {
        return groupBySelectFields;
    }

    public void setGroupBySelectFields(String groupBySelectFields) {
        this.groupBySelectFields = groupBySelectFields;
    }

    /**
     * Returns the value fixed in the constructor; setQueryParam does not recompute it.
     */
    public Boolean isLevelShow() {
        return levelShow;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
