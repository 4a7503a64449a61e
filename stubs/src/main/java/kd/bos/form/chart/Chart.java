// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.chart;

import java.util.Map;

import kd.bos.form.control.Control;

/** A chart: the series and axes plug-ins create on it. */
public class Chart extends Control {
    private final java.util.List<Object> series = new java.util.ArrayList<>();

    public void addProperty(String text, Map<String, Object> gridProperties) {
    }
    public void setLegendPropValue(String text, int value) {
    }
    /** What a plug-in gives the chart, in the view's record. */
    void record(String what) {
        shown(what);
    }

    public PieSeries createPieSeries(String text) {
        PieSeries s = new PieSeries(this, text);
        series.add(s);
        return s;
    }
    public void setTitlePropValue(String text, String text2) {
    }
    public void setShowTitle(boolean flag) {
    }
    public void refresh() {
    }
    public LineSeries createLineSeries(String text) {
        LineSeries s = new LineSeries(this, text);
        series.add(s);
        return s;
    }
    public BarSeries createBarSeries(String usedSeriesName) {
        BarSeries s = new BarSeries(new kd.bos.form.control.Label());
        s.chart = this;
        s.name = usedSeriesName;
        series.add(s);
        return s;
    }
    public Axis createYAxis(String text, Object value) {
        return new Axis(this, "y");
    }
    public Axis createXAxis(String text, Object category) {
        return new Axis(this, "x");
    }
    public void addTooltip(String text, Object axisPointer) {
    }
    public void setShowTooltip(boolean flag) {
    }
    public void setShowLegend(boolean flag) {
    }
}
