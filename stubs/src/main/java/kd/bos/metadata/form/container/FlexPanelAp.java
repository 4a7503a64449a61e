// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.metadata.form.container;

import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

/** A flex panel. */
public class FlexPanelAp extends ContainerAp<Container> {
    private String radius;
    private int shrink = 1;
    private int grow = 1;

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put("radius", radius);
        m.put("shrink", shrink);
        m.put("grow", grow);
        return m;
    }
}
