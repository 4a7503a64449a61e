// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.chart;

import java.math.BigDecimal;
import java.util.Map;

public class LineSeries {
    public void setPropValue(String text, Map<String, Object> noshow) {
    }
    private final Chart chart;
    private final String name;

    LineSeries(Chart chart, String name) {
        this.chart = chart;
        this.name = name;
    }

    public void setData(BigDecimal[] yValue) {
        if (chart != null) {
            chart.record("line " + name + "=" + java.util.Arrays.toString(yValue));
        }
    }
}
