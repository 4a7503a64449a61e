/*
 * Write-back plugin for the stakeholder change bill that, before the source bill is read, adds six
 * fields to the keys loaded from it. Its two save hooks have empty bodies.
 */
package kd.fi.er.formplugin.stakeholderchange.writeback;

import java.util.List;

import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;

/**
 * @description 干系人变更单 参数信息 回写
 */
public class ErStakeHoldersChangeBillWriteBackPlugin extends AbstractWriteBackPlugIn {

    public final void beforeSaveSourceBill(BeforeSaveSourceBillEventArgs e) {
    }

    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // These keys are added to the list the event already holds, so they are loaded together
        // with the fields the framework requested.
        fieldKeys.add("org");
        fieldKeys.add("applierpositionstr");
        fieldKeys.add("tel");
        fieldKeys.add("costdept");
        fieldKeys.add("company");
        fieldKeys.add("costcompany");
    }

    public void writeBackOtherAttr(BeforeSaveSourceBillEventArgs e) {
    }
}
