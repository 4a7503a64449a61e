// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.chart;

import java.math.BigDecimal;
import kd.bos.form.control.Label;

public class BarSeries {
    private Label label;
    private String barWidth;
    private final java.util.Map<String, Object> propValues = new java.util.LinkedHashMap<>();
    private BigDecimal[] data;
    Chart chart;
    String name;

    public BarSeries(Label label) {
        this.label = label;
    }
    public void setBarWidth(String text) {
        this.barWidth = text;
    }
    public void setPropValue(String name, Object value) {
        propValues.put(name, value);
    }
    public Label getLabel() {
        return label;
    }
    public void setData(BigDecimal[] yValue) {
        this.data = yValue;
        if (chart != null) {
            chart.record("bar " + name + "=" + java.util.Arrays.toString(yValue));
        }
    }
}
