package kd.fi.er.formplugin.trip.dailybiz;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 行程信息选择界面(er_tripsection)：列出报销单的行程，返回所选行程的行号 toindex，
 * 供差旅报销单把费用明细转移到该行程(TripReimBillOrderEdit)
 */
public class TripSectionPlugin extends AbstractFormPlugin {

    private static final String ENTRY_NAME = "entryentity";
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_OK, BTN_CANCEL});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 行程按报销单上的顺序列出，行号即行程分录的行号
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> sections = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("tripentry");
        if (sections == null || sections.isEmpty()) {
            return;
        }
        IDataModel model = this.getModel();
        int[] rowIndexs = model.batchCreateNewEntryRow(ENTRY_NAME, sections.size());
        for (int rowIndex : rowIndexs) {
            Map<String, Object> section = sections.get(rowIndex);
            model.setValue("locationsection", section.get("locationsection"), rowIndex);
            model.setValue("datesection", section.get("datesection"), rowIndex);
            model.setValue("entrycostdept", section.get("entrycostdept"), rowIndex);
            model.setValue("entrycostcompany", section.get("entrycostcompany"), rowIndex);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            EntryGrid entryGrid = this.getControl(ENTRY_NAME);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要转移到的行程。", "TripSectionPlugin_0", "fi-er-formplugin"));
                return;
            }
            Map<String, Object> returnData = new HashMap<>(1);
            returnData.put("toindex", selectRows[0]);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else if (BTN_CANCEL.equals(key)) {
            this.getView().close();
        }
    }
}
