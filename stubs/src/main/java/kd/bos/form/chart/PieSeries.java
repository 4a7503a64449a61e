// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.chart;

import java.math.BigDecimal;

public class PieSeries {
    public void addData(Object value, BigDecimal notdayamt) {
    }
    public void setRadius(String text, String text2) {
    }
}
