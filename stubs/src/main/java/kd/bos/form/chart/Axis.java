// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.chart;

/** An axis of a chart: its categories are recorded with the chart. */
public class Axis {
    private final Chart chart;
    private final String name;

    Axis(Chart chart, String name) {
        this.chart = chart;
        this.name = name;
    }

    public void setPosition(Object right) {
    }

    public void setPropValue(String text, Object map) {
    }

    public void setMin(int value) {
    }

    public void setCategorys(Object[] categorys) {
        if (chart != null) {
            chart.record(name + "=" + java.util.Arrays.toString(categorys));
        }
    }
}
