// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.chart;

import java.math.BigDecimal;
import java.util.Map;

public class LineSeries {
    public void setPropValue(String text, Map<String, Object> noshow) {
    }
    public void setData(BigDecimal[] yValue) {
    }
}
