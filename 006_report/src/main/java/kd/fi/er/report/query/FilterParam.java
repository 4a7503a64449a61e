/*
 * Holds a report's filter values (service providers, a start and end date, and a company id) and
 * renders them as one localized summary line.
 */
package kd.fi.er.report.query;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

class FilterParam {

    private List<String> server;
    private Date startDate;
    private Date endDate;
    /**
     * -1 means no company restriction; toString then shows the localized unlimited text.
     */
    private long company;


    public FilterParam(List<String> server, Date startDate, Date endDate, long company){
        this.server = server;
        this.startDate = startDate;
        this.endDate = endDate;
        this.company = company;
    }

    /**
     * Each part falls back to the same unlimited text: for an empty server list, a null start
     * date, or company -1. Otherwise the dates print as start~end, and the three labelled parts
     * are joined with no separators.
     */
    public String toString(){

        String server = this.server.isEmpty() ? ResManager.loadKDString("不限", "TripOrderRpt_1", "fi-er-report") : String.valueOf(this.server);
        String startDate = this.startDate == null ? ResManager.loadKDString("不限", "TripOrderRpt_1", "fi-er-report"): this.startDate+"~"+ this.endDate;
        String company = this.company == -1 ? ResManager.loadKDString("不限", "TripOrderRpt_1", "fi-er-report"): String.valueOf(this.company);
        return String.format("%1$s%2$s%3$s%4$s%5$s%6$s",
                ResManager.loadKDString("服务商:","TripOrderRpt_0", "fi-er-report"),server,
                ResManager.loadKDString("查询时间:","TripOrderRpt_3", "fi-er-report"),startDate,
                ResManager.loadKDString("费用承担公司:","TripOrderRpt_4", "fi-er-report"),company
        );
    }


    public List<String> getServer() {
        return server;
    }

    public void setServer(List<String> server) {
        this.server = server;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public long getCompany() {
        return company;
    }

    public void setCompany(long company) {
        this.company = company;
    }
}
