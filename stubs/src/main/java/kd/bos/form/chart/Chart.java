// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.chart;

import java.util.Map;

import kd.bos.form.control.Control;

public class Chart extends Control {
    public void addProperty(String text, Map<String, Object> gridProperties) {
    }
    public void setLegendPropValue(String text, int value) {
    }
    public PieSeries createPieSeries(String text) {
        return null;
    }
    public void setTitlePropValue(String text, String text2) {
    }
    public void setShowTitle(boolean flag) {
    }
    public void refresh() {
    }
    public LineSeries createLineSeries(String text) {
        return null;
    }
    public BarSeries createBarSeries(String usedSeriesName) {
        return null;
    }
    public Axis createYAxis(String text, Object value) {
        return null;
    }
    public Axis createXAxis(String text, Object category) {
        return null;
    }
    public void addTooltip(String text, Object axisPointer) {
    }
    public void setShowTooltip(boolean flag) {
    }
    public void setShowLegend(boolean flag) {
    }
}
