// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.chart;

import java.math.BigDecimal;
import kd.bos.form.control.Label;

public class BarSeries {
    public void setBarWidth(String text) {
    }
    public void setPropValue(String text, Object labelMap) {
    }
    public Label getLabel() {
        return null;
    }
    public void setData(BigDecimal[] yValue) {
    }
}
