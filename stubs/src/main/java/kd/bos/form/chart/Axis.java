// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.chart;

public class Axis {
    public void setPosition(Object right) {
    }
    public void setPropValue(String text, Object map) {
    }
    public void setMin(int value) {
    }
    public void setCategorys(Object[] categorys) {
    }
}
