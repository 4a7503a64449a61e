// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.cardentry;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean meettingToTrip, int rowIndex, String text, String text2, String text3) {
    }
    public void setChildVisible(boolean flag, int i, String text, String text2, String text3, String text4) {
    }
    public void selectCard(int curTripIndex) {
    }
    public void deleteControls(String[] values) {
    }
    public IDataModel getModel() {
        return null;
    }
    public String getEntryKey() {
        return null;
    }
    public int[] getSelectRows() {
        return null;
    }
    public void setChildVisible(boolean delete, int rowIndex, Object fieldName) {
    }
    public void addHyperClickListener(HyperLinkClickListener hyperLinkClickListener) {
    }
    public void addRowClickListener(RowClickEventListener rowClickEventListener) {
    }
}
