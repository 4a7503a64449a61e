// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.plugin;

import java.math.BigDecimal;

import java.util.EventObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
    public void paintChart(String[] categorys, BigDecimal[] bigDecimals, BigDecimal[] bigDecimals2, Object item2, Object item22) {
    }
}
