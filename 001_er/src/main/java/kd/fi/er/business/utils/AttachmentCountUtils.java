/*
 * Counts a bill's attachments and collects the serial numbers of its invoice-cloud attachments,
 * read from the live attachment panel or, when the bill is not open in a view, from stored
 * attachment data. The uid prefix that marks an invoice-cloud attachment is picked at each call
 * from KingdeeInvoiceCloudConfig. The prefix decides which attachments are kept in
 * getInvoiceAttachments and what is stripped to get a serial number. The ErStdConfig flag
 * "invoicecloud.syncattachmenttobill" chooses the source: attachment panel data when true,
 * otherwise the "invoiceattachinfo" entry rows. setAttachmentCount is meant to run during form
 * operations and rewrites the bill's "attachmentcount" field.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 附件数工具类
 */
public class AttachmentCountUtils {

    private static Log logger = LogFactory.getLog(AttachmentCountUtils.class);

    public final static String UID_PREFIX_XH = "rc-upload-ix-";
    public final static String UID_PREFIX_AWS = "rc-upload-ia-";
    public final static String HISTORY_PREFIX = "rc-invoice-";

    /**
     * 是否发票云附件
     *
     * @param prefixUid uid
     * @return true 是发票云附件
     */
    public static boolean isInvoiceAttach(String prefixUid) {
        // Compares against the prefix that is current at call time, so the same uid can stop
        // matching if the invoice-cloud setting is changed. A null uid throws a
        // NullPointerException.
        return prefixUid.startsWith(getAttachmentUidPrefix());
    }

    /**
     * 去除uid前缀的流水号
     *
     * @param prefixUid uid
     * @return 流水号
     */
    public static String getRealAttachNo(String prefixUid) {
        // replace removes every occurrence of the prefix, not just a leading one; a uid without
        // the prefix comes back unchanged, e.g. "rc-upload-ix-001" gives "001" when the XH prefix
        // is active.
        return prefixUid.replace(getAttachmentUidPrefix(), "");
    }

    /**
     * 根据是否启用星瀚发票云返回发票云附件的uid前缀
     *
     * @return uid前缀
     */
    public static String getAttachmentUidPrefix() {
        return KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() ? UID_PREFIX_XH : UID_PREFIX_AWS;
    }

    /**
     * Throwing here blocks instantiation even through reflection; every member is static.
     */
    private AttachmentCountUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Returns early without writing when there is no attachment panel or no "attachmentcount"
     * field, and it writes only for the save, submit and saveinvoice keys or a submit-type
     * operation; operate must be non-null because it is dereferenced before any check.
     */
    public static void setAttachmentCount(FormOperate operate, IDataModel model, IFormView view) {
        Assert.isTrue(null != model, "model can't be null");
        Assert.isTrue(null != view, "view can't be null");
        logger.info("设置附件数");
        AttachmentPanel filePanel = getAttachmentPanel(view);
        if (null == filePanel) {
            return;
        }
        // 单据不含附件数字段时不处理
        if (model.getProperty("attachmentcount") == null) {
            return;
        }
        String operateKey = operate.getOperateKey();
        String operateType = operate.getType();
        logger.info(String.format("operateKey: %s, operateType： %s", operateKey, operateType));
        Set<String> operations = Sets.newHashSet("save", "submit", "saveinvoice");
        // The key must match exactly, but the type is matched case-insensitively, so a custom
        // operation whose type is submit also refreshes the count.
        if (operations.contains(operateKey) || "submit".equalsIgnoreCase(operateType)) {
            // The stored value is read only for logging; it is always replaced below, so the count
            // is recomputed rather than incremented.
            Integer attachmentCount = (Integer) ObjectUtils
                    .defaultIfNull(model.getValue("attachmentcount"), 0);
            logger.info("原有附件数 attachmentcount ： " + attachmentCount);

            Integer invoiceCount = 0;
            if (model.getProperty("invoiceentry") != null) {
                invoiceCount = model.getEntryRowCount("invoiceentry");
            }
            logger.info("发票数： " + invoiceCount);
            List<Map<String, Object>> attachmentData = filePanel.getAttachmentData();
            logger.info("附件数： " + attachmentData.size());
            // Invoice entry rows plus every file in the panel, e.g. 3 invoice rows and 2 panel
            // files give 5; panel files that are themselves invoice attachments are counted in the
            // panel size as well.
            attachmentCount = invoiceCount + attachmentData.size();
            model.setValue("attachmentcount", attachmentCount);
            logger.info("更新后附件数 attachmentcount ： " + attachmentCount);
        }

    }


    /**
     * @param view 单据视图
     * @return 附件数量
     */
    public static long getInvoiceAttachmentCount(IFormView view) {
        // When the flag is on, only panel files whose uid has the invoice-cloud or history prefix
        // are counted; when it is off, every "invoiceattachinfo" row counts and the panel is
        // ignored.
        boolean syncAttachmentToBill = ErStdConfig.getBoolean("invoicecloud.syncattachmenttobill");
        if (syncAttachmentToBill) {
            AttachmentPanel filePanel = getAttachmentPanel(view);
            if (null == filePanel) {
                return 0;
            }
            List<Map<String, Object>> attachmentData = filePanel.getAttachmentData();
            return getInvoiceAttachments(attachmentData).count();
        } else {
            // 取发票附件分录行数
            if (view.getModel().getProperty("invoiceattachinfo") != null) {
                int count = view.getModel().getEntryRowCount("invoiceattachinfo");
                return count;
            }
            return 0;
        }
    }

    /**
     * 获取附件面板
     */
    private static AttachmentPanel getAttachmentPanel(IFormView view) {
        // The desktop panel key is tried first; the "attachmentpanelap" fallback is used only for
        // er_dailyvehiclebill on a mobile client or mobile view, so any other bill without the
        // panel yields null and callers return 0 or skip.
        AttachmentPanel filePanel = view.getControl("attachmentpanel");
        if (null == filePanel) {
            // 检查是否能获取到移动端的附件panel
            boolean isMob = "mobile".equals(RequestContext.get().getClient()) ||
                    view instanceof IMobileView;
            if ("er_dailyvehiclebill".equalsIgnoreCase(view.getModel().getDataEntity().getDataEntityType().getName()) && isMob) {
                // 日常用车单移动端使用单独的附件面板
                filePanel = view.getControl("attachmentpanelap");
            }
        }
        return filePanel;
    }

    /**
     * @param dataEntity 单据data entity
     * @return 附件数量
     */
    public static long getInvoiceAttachmentCount(DynamicObject dataEntity) {
        // Counts distinct serial numbers, so two attachments that reduce to the same number after
        // prefix stripping count once.
        return getInvoiceAttachmentSerialNos(dataEntity).size();
    }

    /**
     * 获取发票云附件流水号，以逗号分隔
     *
     * @param dataEntity 单据 dy
     * @return 流水号
     */
    public static String getInvoiceAttachmentSerialNoString(DynamicObject dataEntity) {
        Set<String> serialNos = getInvoiceAttachmentSerialNos(dataEntity);
        // Set order is unspecified, so the joined string's order can differ between calls; an
        // empty set yields an empty string.
        return serialNos.stream().collect(Collectors.joining(","));
    }

    /**
     * 获取发票云附件流水号，来自附件面板或附件分录
     *
     * @param dataEntity 单据 DataEntity 的数据
     * @return 流水号集合
     */
    public static Set<String> getInvoiceAttachmentSerialNos(DynamicObject dataEntity) {
        boolean syncAttachmentToBill = ErStdConfig.getBoolean("invoicecloud.syncattachmenttobill");
        Set<String> serialNos = new HashSet<>(0);
        if (syncAttachmentToBill) {
            // 从单据附件数据
            String formId = dataEntity.getDynamicObjectType().getName();
            // The primary key must be a Long; another key type fails this cast with a
            // ClassCastException.
            Long billId = (Long) dataEntity.getPkValue();
            List<Map<String, Object>> attachmentData = AttachmentServiceHelper.getAttachments(formId, billId, "attachmentpanel");
            // The daily vehicle bill may keep its files under the mobile panel key, so that key is
            // read only when the main panel returned nothing.
            if ("er_dailyvehiclebill".equalsIgnoreCase(formId)
                    && (attachmentData == null || attachmentData.size() == 0)) {
                attachmentData = AttachmentServiceHelper.getAttachments(formId, billId, "attachmentpanelap");
            }
            // 去掉uid前缀得到流水号
            Set<String> serialNosFromPanel = getInvoiceAttachments(attachmentData)
                    .map(e -> ((String) e.get("uid")).replace(getAttachmentUidPrefix(), ""))
                    .collect(Collectors.toSet());
            logger.info("附件面板来自发票云附件流水号：" + serialNosFromPanel);
            // 历史附件流水号，仅记录日志
            Set<String> historySerialNos = getInvoiceAttachments(attachmentData)
                    .map(e -> ((String) e.get("uid")).replace(AttachmentCountUtils.HISTORY_PREFIX, ""))
                    .collect(Collectors.toSet());
            logger.info("附件面板来自发票云附件流水号(旧)：" + historySerialNos);
            // Only the current-prefix result is returned; the history-stripped set above is logged
            // and then dropped.
            serialNos.addAll(serialNosFromPanel);
        } else if (dataEntity.getDataEntityType().getProperties().containsKey("invoiceattachinfo")) {
            // 从附件分录提取
            DynamicObjectCollection attachEntries = dataEntity.getDynamicObjectCollection("invoiceattachinfo");
            // Null "attachno" values are kept in the set, and duplicate entry rows collapse into
            // one serial number.
            Set<String> serialNosFromEntry = attachEntries.stream()
                    .map(e -> e.getString("attachno")).collect(Collectors.toSet());
            logger.info("附件分录来自发票云附件流水号：" + serialNosFromEntry);
            serialNos.addAll(serialNosFromEntry);
        }
        return serialNos;
    }

    /**
     * 获取附件面板上的附件流水号
     *
     * @param filePanel 附件面板
     * @return 流水号
     */
    public static Set<String> getInvoiceAttachmentSerialNoSet(AttachmentPanel filePanel) {
        if (null == filePanel) {
            return new HashSet<>(0);
        }
        List<Map<String, Object>> attachmentData = filePanel.getAttachmentData();
        // Unlike the other readers, this does not filter by prefix: every panel file is mapped,
        // and uids without the prefix pass through whole; a file with a null uid throws a
        // NullPointerException.
        return attachmentData.stream()
                .map(e -> ((String) e.get("uid")).replace(getAttachmentUidPrefix(), ""))
                .collect(Collectors.toSet());
    }

    /**
     * 获取单据附件面板上的发票云附件
     *
     * @param data 单据附件面板上的附件
     * @return 过滤后的附件流
     */
    private static Stream<Map<String, Object>> getInvoiceAttachments(List<Map<String, Object>> data) {
        // Null entries and entries with a null uid are dropped, because StringUtils.startsWith
        // returns false for null; a uid matches on either the current prefix or the history
        // prefix.
        return data.stream()
                .filter(e -> e != null
                        && (StringUtils.startsWith((String) e.get("uid"), getAttachmentUidPrefix()) ||
                        StringUtils.startsWith((String) e.get("uid"), HISTORY_PREFIX))
                );
    }
}
