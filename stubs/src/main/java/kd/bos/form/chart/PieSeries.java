// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.chart;

import java.math.BigDecimal;

public class PieSeries {
    private final Chart chart;
    private final String name;

    PieSeries(Chart chart, String name) {
        this.chart = chart;
        this.name = name;
    }

    public void addData(Object item, BigDecimal value) {
        if (chart != null) {
            chart.record("pie " + name + " " + item + "=" + value);
        }
    }
    public void setRadius(String text, String text2) {
    }
}
