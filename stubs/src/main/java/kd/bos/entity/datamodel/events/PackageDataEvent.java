// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent {
    public void setFormatValue(Object isEnableServer) {
    }
    public boolean getFormatValue() {
        return false;
    }
    public Object getSource() {
        return null;
    }
    public void setRowData(DynamicObject rowData) {
    }
    public DynamicObject getRowData() {
        return null;
    }
}
