/*
 * Keeps the invoice attachment entry "invoiceattachinfo" in step with deletions from the
 * attachment panel. register attaches a listener only when a panel exists and syncing invoice
 * attachments to the bill is enabled. On a removal, the uid of the first removed file decides
 * whether it is an invoice attachment. The stripped attachment number then selects the entry rows
 * to delete.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.AttachmentCountUtils;

/**
 * 发票附件分录和附件面板删除事件
 */
public class InvoiceAttachmentRemoveListener implements UploadListener {
    private static final Log logger = LogFactory.getLog(InvoiceAttachmentRemoveListener.class);

    /**
     * 附件面板控件标识
     */
    private static final String ATTACHMENT_PANEL = "attachmentpanel";
    /**
     * The model whose "invoiceattachinfo" rows are deleted; it is fixed when register creates the
     * listener.
     */
    private IDataModel dataModel;

    public InvoiceAttachmentRemoveListener(IDataModel dataModel) {
        this.dataModel = dataModel;
    }

    /**
     * Without a panel, or with syncing off, no listener is added, and removals leave the entry
     * rows untouched.
     */
    public static void register(AttachmentPanel attachmentPanel, IDataModel dataModel) {
        // 是否同步发票附件到单据中
        boolean syncToBill = KingdeeInvoiceCloudConfig.syncInvoiceAttachmentToBill();
        if (attachmentPanel != null && syncToBill) {
            InvoiceAttachmentRemoveListener listener = new InvoiceAttachmentRemoveListener(dataModel);
            attachmentPanel.addUploadListener(listener);
        }
    }

    @Override
    public void remove(UploadEvent evt) {
        // Only removals from the control keyed "attachmentpanel" are handled, matched ignoring
        // case.
        if (evt.getCallbackKey().equalsIgnoreCase(ATTACHMENT_PANEL)) {
            // 此单据没有发票附件分录实体, 无需处理
            if (dataModel.getProperty("invoiceattachinfo") == null) {
                return;
            }

            // 判断删除的是否属于发票的附件，根据uid前缀
            @SuppressWarnings("unchecked")
            Map<Object, Object> urls = (Map<Object, Object>)evt.getUrls()[0];
            // Only the first entry of the removed files is examined.
            String uid = (String)urls.get("uid");
            // Files without the invoice prefix are ordinary attachments and leave the entry
            // unchanged.
            boolean isInvoiceAttach = uid.startsWith(AttachmentCountUtils.getAttachmentUidPrefix());
            if (isInvoiceAttach) {
                // 去掉uid的前缀得到 attachno
                String realAttachNo = AttachmentCountUtils.getRealAttachNo(uid);
                // 找到发票附件分录要删除的行号
                DynamicObjectCollection entries = dataModel.getEntryEntity("invoiceattachinfo");
                // Every row whose attachno matches is collected, so duplicate rows for one
                // attachment are all removed together. If none match, an empty index array is
                // passed to deleteEntryRows.
                Set<Integer> indexesToRemove = new HashSet<>(entries.size());
                for (int i = 0; i < entries.size(); i++) {
                    DynamicObject entry = entries.get(i);
                    String entryAttachNo = entry.getString("attachno");
                    if (entryAttachNo.equals(realAttachNo)) {
                        logger.info("附件面板删除附件序列号：" + uid + ", 联动删除发票附件分录行 index: " + i + ", entryAttachNo: " + entryAttachNo);
                        indexesToRemove.add(i);
                    }
                }
                // 删除发票附件分录
                dataModel.deleteEntryRows("invoiceattachinfo", indexesToRemove.stream().mapToInt(Integer::intValue).toArray());
            }
        }
    }
}
