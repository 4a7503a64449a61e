/*
 * Static helpers that switch a mobile card entry between normal and delete mode.
 * hiddenOrShowWriteOff applies the generic hiddenOrShow to the writeoffmoney entry with its done
 * label, delete label and per-row delete image.
 */
package kd.fi.er.formplugin.mobile;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;

/**
 * Mobile reimbursement bills: the write-off cards of the loans and applications the bill draws on.
 */
public class ErReimburseUpRequestMobPlugin extends AbstractMobBillPlugIn {

    /**
     * 冲销分录卡片：无冲销时隐藏，delete 为 true 时进入删除状态
     */
    public static void hiddenOrShowWriteOff(IDataModel model, IFormView view, boolean delete) {
        hiddenOrShow(model, view, delete, "writeoffmoney", "lab_done_writeoff", "lab_delete_writeoff", "image_delete_writeoff");
    }

    /**
     * 分录卡片的显示与删除状态：无数据时隐藏分录；删除状态显示“完成”和每行的删除图标，否则显示“删除”
     */
    public static void hiddenOrShow(IDataModel model, IFormView view, boolean delete, String entryName,
                                    String doneLabel, String deleteLabel, String deleteImage) {
        if (model.getProperty(entryName) == null) {
            return;
        }
        int rowCount = model.getEntryRowCount(entryName);
        // Delete mode needs rows: with delete true but an empty entry, the entry and both labels
        // are hidden.
        boolean deleting = delete && rowCount > 0;
        view.setVisible(rowCount > 0, entryName);
        view.setVisible(deleting, doneLabel);
        // For example, three rows with delete false show the entry and the delete label and hide
        // the done label and the three row icons; delete true swaps the labels and shows the
        // icons.
        view.setVisible(rowCount > 0 && !deleting, deleteLabel);
        Control control = view.getControl(entryName);
        // Row icons are set only when the control is a CardEntry; otherwise only the entry and
        // labels change.
        if (control instanceof CardEntry) {
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                ((CardEntry) control).setChildVisible(deleting, rowIndex, new String[]{deleteImage});
            }
        }
    }
}
