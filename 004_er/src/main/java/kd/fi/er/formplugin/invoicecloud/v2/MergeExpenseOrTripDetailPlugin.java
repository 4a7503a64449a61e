/*
 * Splits one expense or trip detail row into several, or merges selected rows into one, from the
 * bill's toolbar, and keeps the invoice links and amounts of the affected rows consistent. A split
 * runs in three steps. splitExpense opens a modal count dialog. closedCallBack stores the returned
 * count in the page cache under "splitcount" and asks for confirmation. confirmCallBack reads that
 * count back, appends rows, writes a share of each money field into every row and gives each new
 * row a generated id. A merge sums the amount columns into the first selected row, rewires invoice
 * links in resetInvoiceRelation, then deletes the other selected rows. Whether the bill is a trip
 * reimbursement bill decides which entry key and toolbar are used, and propertyChanged copies an
 * edited invoice number to every row that shares its split marker.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 合并或拆分消费或者行程报销明细行
 */
public class MergeExpenseOrTripDetailPlugin extends AbstractFormPlugin {

    /**
     * Written to only when a split is confirmed with no row selected in the grid.
     */
    private static final Log log = LogFactory.getLog(MergeExpenseOrTripDetailPlugin.class);

    //需要设置的字段
    private Set<String> selectItemMoney = Sets.newHashSet("expenseamount", "corresponded",
                                                          "expeapproveamount", "expeapprovecurramount",
                                                          "orientryamount", "taxamount",
                                                          "iteminoutamount", "airportconstructionfee",
                                                          "deductibletax", "price",
                                                          "curprice", "proxyamt",
                                                          "curproxyamt", "curproxyamt", "approvetax",
                                                          "currexpenseamount", "wbamount", "wbcuramount", // 费用拆分属性值
                                                          "pricewithtax", "accurprice", "acprice",
                                                          "acexpeapprovecurramount", "acexpeapproveamount",
                                                          "acorientryamount", "actaxamount",
                                                          "changecurprice", "changeprice", "entrychangeamount",
                                                          "entryorichangeamount", "changeorientryamount",
                                                          "changetaxamount", "expwithholdingamount",
                                                          "exporiwithholdingamount", "pushedcurramount",
                                                          "pushedamount", "canloancurramount", "canloanamount",
                                                          "reimbursedcurramount", "reimbursedamount",
                                                          "expebalanceamount", "orgiexpebalanceamount", "curprice", "price",
                                                          "approvetax", "expeapprovecurramount", "expeapproveamount", "taxamount",
                                                          "currexpenseamount", "expenseamount", "budgetamount", "entrychangeableamount",
                                                          "entryapplyprojectamount", "notaxamount", "entryamount", "orientryappamount", "entryappamount",
                                                          "otherfeeamount"  // 申请单其他费用金额
                                                          );
    //不置空的字段
    private Set<String> excludeKey = Sets.newHashSet("expnonpayamount", "isover");

    /**
     * 计算明细行汇总列的值
     *
     * @param rowIndexs 选择的明细行
     * @param sumKey    合计列key
     * @return java.math.BigDecimal
     */
    private BigDecimal sumByRowIndexsInExpenseEntry(List<Integer> rowIndexs, String sumKey, String entityKey) {

        // Row indices passed in are positions in this entry collection, the same positions the
        // grid selection reports.
        DynamicObjectCollection expenseEntry = getModel().getEntryEntity(entityKey);

        // Each selected row contributes its value for the column, and the values are added up; an
        // empty index list yields ZERO through orElse. For example, rows holding 100.00 and 50.50
        // give 150.50.
        BigDecimal sumAmount = rowIndexs.stream().map(rowIndex -> {
            DynamicObject expenseEntryEntity = expenseEntry.get(rowIndex);
            return expenseEntryEntity.getBigDecimal(sumKey);
        }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

        return sumAmount;
    }

    //获取选中的明细行数据
    private List<DynamicObject> getSelectedRows(String entryKey, List<Integer> rowIndexs, Boolean trip) {

        // Non-trip bills read the rows straight off the bill's data entity, while trip bills go
        // through the model's entry accessor; either way the result is indexed by row position.
        DynamicObjectCollection expenseEntry =
            null;
        if (!trip) {
            expenseEntry = getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
        } else {
            // For trip bills the rows are read from the sub-entry of the current tripentry row.
            expenseEntry = getModel().getEntryEntity(entryKey);
        }

        // The lambda below can only capture an effectively final variable, and expenseEntry is
        // assigned in two branches, so it is copied here first.
        DynamicObjectCollection finalExpenseEntry = expenseEntry;
        return rowIndexs.stream().map(rowIndex -> {
            return finalExpenseEntry.get(rowIndex);
        }).collect(Collectors.toList());
    }

    @Override
    public void registerListener(EventObject e) {
        // Only one toolbar is registered, chosen by bill type, so the merge and split items of
        // that toolbar reach itemClick.
        super.registerListener(e);

        if(isTripReimburseBill()){
            //行程单拆分合并工具栏
            this.addItemClickListeners("trip2advtoolbar");
        }else{
            //日常、报销单拆分合并工具栏
            this.addItemClickListeners("advcontoolbarap3");
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Keeps rows produced by one split on the same invoice number: when that number changes on
        // one row, the new value is written to every row that shares its split marker.
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read, so the new value is that of the first
        // changed row.
        Object propNewValue = valueSet[0].getNewValue();
        if ("invoiceno_entry".equals(propName) && propName != null) {
            //如果修改的是发票号码，那么将修改后的发票号码设置成其他具有相同拆分标识的数据行中
            //1、如果单据没有自动关联发票或拆分标识字段，那么直接退出
            String entity = this.getEntity();
            // Both the header field automapinvoice and the entry field splitline must exist on the
            // bill, otherwise split groups cannot be identified.
            if (!this.checkAutoInvoice()) {
                return;
            } else {
                //2、根据修改后的发票号码，获取费用明细行
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entity);
                // Takes the first row in entry order whose invoice number now equals the new
                // value; that row's split marker decides which group is updated.
                DynamicObject dynamicObject = entryEntity.stream()
                    .filter(item -> propNewValue.equals(item.getString("invoiceno_entry"))).findFirst().get();
                if (dynamicObject == null) {
                    return;
                }
                //3、判断该行是否存在拆分
                String splitline = dynamicObject.getString("splitline");
                // Rows that were never split, or that were split without an inherited invoice,
                // carry an empty marker and are left alone.
                if (splitline == null || splitline.equals("")) {
                    return;//如果没有，就退出
                }
                //4、计算出有哪几行是具有相同拆分标识的数据
                List<DynamicObject> totalsplitline = entryEntity.stream()
                    .filter(ite -> splitline.equals(ite.get("splitline")))
                    .collect(Collectors.toList());
                // A marker shared by a single row means there are no sibling rows to update.
                if (totalsplitline.size() <= 1) {
                    return;//表示不存在拆分记录，退出
                }
                //5、遍历值
                this.getModel().beginInit();
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject dynamic = entryEntity.get(i);
                    if (splitline.equals(dynamic.get("splitline"))) {
                        // Every row in the group is written, including the row the user edited,
                        // which already holds this value.
                        super.getModel().setValue("invoiceno_entry", propNewValue, i);
                    }
                }
                this.getModel().endInit();
                this.getView().updateView(entity);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // merge 合并，split 拆分
        String itemKey = evt.getItemKey();
        // Item keys come from whichever toolbar registerListener attached; any other key is
        // ignored.
        switch (itemKey) {
            case "merge":
                mergeExpense();
                break;
            case "split":
                this.splitExpense();
                break;
            default:
                break;
        }
    }

    /**
     * 拆分费用明细行
     */
    public void splitExpense() {

        // 弹出输入行数窗口
        String entityId = this.getView().getEntityId();

        // The count dialog is modal. Its close callback carries the bill's entity id as action id,
        // which closedCallBack checks before acting.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("er_splitcount");
        showParameter.setShowTitle(true);

        // 创建关闭回调对象以便获取返回值
        showParameter.setCloseCallBack(new CloseCallBack(this, entityId));

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private String getEntity() {

        // Returns the same key as getEntryKey: entryentity for trip bills, expenseentryentity
        // otherwise.
        String entryKey = "expenseentryentity";
        if (isTripReimburseBill()) {
            entryKey = "entryentity";
        }
        return entryKey;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Acts only on the confirmation raised by closedCallBack under callback id "submit", and
        // only when the user answered Yes.
        if (!StringUtils.equals("submit", messageBoxClosedEvent.getCallBackId())) {
            return;
        }
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            return;
        }

        // The count comes from the page cache, where closedCallBack stores it only when it is
        // nonzero.
        Integer count = Integer.valueOf(getPageCache().get("splitcount"));

        // 待拆分的费用明细行
        String entryKey = getEntity();
        EntryGrid expenseEntryGrid = this.getControl(entryKey);
        int[] selectedExpenseEntryRowsArr = expenseEntryGrid.getSelectRows();
        // Only the first selected row is split; further selected rows are ignored.
        if (selectedExpenseEntryRowsArr.length == 0) {
            log.error("异常--未选择行");
            return;
        }
        DynamicObjectCollection expenseEntryDOs = getModel().getEntryEntity(entryKey);

        // The selected row object is taken before rows are appended, so it keeps the original,
        // unsplit values that the clone below is made from.
        int selectRowIndex = selectedExpenseEntryRowsArr[0];
        DynamicObject selectDynamicObject = expenseEntryDOs.get(selectRowIndex);

        this.getModel().beginInit();
        // Appends count - 1 rows for the selected row in init mode and returns their indices;
        // updateCache afterwards brings the model cache up to date with the new rows.
        int[] newExpenseEntityRows = getModel().appendEntryRow(entryKey, selectRowIndex, count - 1);
        this.getModel().endInit();
        getModel().updateCache();

        // The list holds the original index first and the new indices after it, so it has count
        // entries. For a count of 3 it holds the original row followed by the two appended rows.
        List<Integer> collect = Arrays.stream(newExpenseEntityRows).boxed().collect(Collectors.toList());
        // 将原来的行添加到第一行，拆分后的行数左移
        collect.add(0, selectRowIndex);

        // Precision used for split amounts. It is the row currency's amtprecision when the entry
        // has an entrycurrency field that is set, otherwise the header currency's, and 4 when
        // neither is present.
        int amtPrecision = 4;
        DynamicObject currency = null;

        if (expenseEntryDOs.getDynamicObjectType().getProperties().get("entrycurrency") != null) {
            currency = selectDynamicObject.getDynamicObject("entrycurrency");
        }

        if (currency == null) {
            currency = this.getModel().getDataEntity().getDynamicObject("currency");
        }

        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision");
        }

        // Stays empty unless automatic invoice mapping is on and the row has an invoice number. In
        // that case the split rows get the original row's pk as their split marker and are flagged
        // as inheriting the invoice from it.
        String parentPkValue = "";

        boolean invoiceFromParent = false;

        // Left null when the bill has no automapinvoice field; that also skips the non-auto
        // invoice linking further down.
        Boolean autoMap = null;

        if (this.getModel().getProperty("automapinvoice") != null) {
            autoMap = (Boolean) this.getModel().getValue("automapinvoice");
        }

        if (autoMap != null && autoMap && StringUtils.isNotEmpty(selectDynamicObject.getString("invoiceno_entry"))) {
            parentPkValue = String.valueOf(selectDynamicObject.getPkValue());
            invoiceFromParent = true;
        }

        //将要拆分的行最为模板数据。避免在批量拆分时，出现第三行数据是第二行数据的拆分，原本这个拷贝的数据不需要拆分，但是计算了该行的数据值，所以，第三行拆分的数据是之前计算的拆分金额除拆分总数
        DynamicObject clone = (DynamicObject) OrmUtils.clone(selectDynamicObject, selectDynamicObject.getDataEntityType(),
                                                             false, true);
        // The property list excludes id, seq, splitline and invoicefromparent, which are written
        // separately, and is ordered so prioritised fields come first.
        List<PropModel> properties =
            this.getProperties(selectDynamicObject.getDataEntityType().getProperties());


        // The original row becomes share 1 of count. It keeps its own pk, gets an empty split
        // marker and invoicefromparent false, and its money fields become money / count. For
        // example, 100.00 split 3 ways at precision 2 becomes 33.33.
        setDynamicValue(clone, collect.get(0), count, 1,
                        amtPrecision, "", (Long) selectDynamicObject.getPkValue(), properties, false);

        // One new id is generated for each appended row, count - 1 in total.
        long[] longIds = ORM.create()
            .genLongIds(this.getModel().getEntryEntity(this.getEntryKey()).getDynamicObjectType(), count - 1);

        // Runs whenever the bill has the automapinvoice field; the called method itself continues
        // only for invoice-cloud rows while automatic mapping is off.
        if (autoMap != null) {
            buildSplitNonAutoInvoiceRelation(selectDynamicObject, longIds);
        }

        // 作为新增行复制来源的第一行
        DynamicObject copyRow = getModel().getEntryRowEntity(getEntryKey(), collect.get(0));

        getModel().beginInit();
        // Covers list positions 1 to count - 2, that is every new row but the last, and position k
        // gets id longIds[k - 1]. For a count of 3 only position 1 is filled here, with
        // longIds[0].
        for (int currentIndex = 1; currentIndex < collect.size() - 1; currentIndex++) {
            this.copyDynamicObject(copyRow, properties, collect.get(currentIndex), longIds[currentIndex - 1],
                                   parentPkValue, invoiceFromParent
            );
        }
        getModel().endInit();

        // The invoice relation cache is cleared once the new ids and links exist. The last row
        // then takes its amounts from the untouched clone as share count, with id longIds[count -
        // 2]. For 100.00 in 3 that is 100.00 - 33.33 - 33.33 = 33.34, so the shares add back to
        // the original.
        InvoiceUtils.clearCacheRelation();

        //最后一行取剩余金额
        this.setDynamicValue(clone, collect.get(count - 1), count, count,
                             amtPrecision, parentPkValue, longIds[count - 2], properties, invoiceFromParent
        );

        // The appended and rewritten rows were set partly in init mode, so the grid is refreshed
        // to show them.
        this.getView().updateView(entryKey);

    }

    private void refreshFeeStand(int rowIndex) {
        final String openfeestand = "openfeestand";
        // The over-standard check runs only when the bill has an openfeestand field and it is
        // true; it recalculates that flag for the given row.
        if (this.getModel().getDataEntityType().getProperty(openfeestand) != null) {
            if (Boolean.TRUE.equals(getModel().getValue(openfeestand))) {
                FeeStandardHelper.calcIsOverStd(rowIndex, this.getModel());
            }
        }

    }

    //检测单据是否有自动关联发票及拆分标识字段
    private boolean checkAutoInvoice() {
        // The header field is looked up on the data entity type and the split marker through the
        // model, and both must be present for true.
        DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDataEntityType().getProperties();
        IDataEntityProperty automapinvoiceProperty = properties.get("automapinvoice");
        if (automapinvoiceProperty == null) {
            return false;
        }

        IDataEntityProperty iDataEntityProperty = this.getModel().getProperty("splitline");
        if (iDataEntityProperty == null) {
            return false;
        }

        return true;
    }

    /**
     * 关闭回调事件
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Ignores any close callback whose action id differs from the bill's entity id set by
        // splitExpense, so only the split-count dialog is handled here.
        if (closedCallBackEvent.getActionId() == null || !(closedCallBackEvent.getActionId()
            .equals(this.getView().getEntityId()))) {
            return;
        }

        Object returnData = closedCallBackEvent.getReturnData();
        Integer count = 0;
        // Anything other than a Map with an Integer under "splitcount" leaves the count at 0,
        // which is treated as cancel.
        if (returnData instanceof Map) {
            Map returnMap = (Map) returnData;
            Object splitcount = returnMap.get("splitcount");
            if (splitcount instanceof Integer) {
                count = (Integer) splitcount;
            }
        }
        if (count == 0) {
            return;
        }

        // The page cache carries the count across the confirmation box, stored as a string and
        // parsed back in confirmCallBack.
        getPageCache().put("splitcount", String.valueOf(count));

        // The callback id "submit" is what confirmCallBack matches before it performs the split.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
        this.getView().showConfirm(
            ResManager.loadKDString("您确定要拆分明细行吗？", "MergeExpenseOrTripDetailPlugin_16", "fi-er-formplugin",
                                    new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
            confirmCallBacks);
    }

    /**
     * Writes the values of the source row into the entry row at the given index. Money fields
     * receive share index of count, link collections are deep-copied and other fields are copied
     * as they are. The pk, split marker and inheritance flag come from the arguments.
     */
    public void setDynamicValue(DynamicObject source, int row, int count, int index, int amtPrecision,
                                String parentPkValue, Long pkValue,
                                List<PropModel> propList, boolean invoiceFromParent) {
        // The id is set directly on the row object instead of through setValue.
        this.getModel().getEntryEntity(this.getEntryKey()).get(row)
            .set("id", pkValue);

        // The split marker and flag are written only when the row type has these fields, so bills
        // without them are unaffected.
        if (source.containsProperty("splitline")) {
            this.getModel().setValue("splitline", parentPkValue, row);
        }

        if (source.containsProperty("invoicefromparent")) {
            this.getModel().setValue("invoicefromparent", invoiceFromParent, row);
        }
        for (PropModel prop : propList) {

            // Fields in excludeKey keep whatever value the target row already holds.
            if (excludeKey.contains(prop.getName())) {
                // 不赋值
            } else if (source.getDataEntityType().getPrimaryKey().getName()
                           .equals(prop.getName()) || "seq".equalsIgnoreCase(prop.getName()) || prop
                                                                                                    .getName() == null) {
                // 不处理
            } else if (selectItemMoney.contains(prop.getName()) && source.get(prop.getName()) instanceof BigDecimal) {
                //money 字段赋值
                Map<String, Object> bigDecimal =
                    computeMoney((BigDecimal) source.get(prop.getName()), count, index, amtPrecision);
                // computeMoney returns null for a null amount, and then the target row's field is
                // left untouched.
                if (bigDecimal != null) {
                    getModel().setValue(prop.getName(), bigDecimal.get("money"), row);
                }
            } else if (prop.getName().contains("_lk")) {
                // Fields whose names contain "_lk" hold collections; each element is cloned, so
                // the target row does not share element objects with the source. Empty collections
                // are not written.
                DynamicObjectCollection collection = (DynamicObjectCollection) source.get(prop.getName());
                if (collection.size() > 0) {
                    DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
                    collection.forEach(it -> {
                        IDataEntityType dataEntityType = (IDataEntityType) it.getDataEntityType();
                        DynamicObject clone =
                            (DynamicObject) OrmUtils.clone(it, dataEntityType, true, true);
                        dynamicObjects.add(clone);
                    });
                    this.getModel().setValue(prop.getName(), dynamicObjects, row);
                }
            } else {
                //其他值赋值
                getModel().setValue(prop.getName(), source.get(prop.getName()), row);
            }
        }
    }

    /**
     *
     * <p>目的：拆分金额
     *
     * @param money        拆分行的金额
     * @param count        拆分行数
     * @param index        当前拆分的序号
     * @param amtprecision 拆分精度
     * @return java.util.Map<java.lang.String, java.lang.Object>
     **/
    public Map<String, Object> computeMoney(BigDecimal money, int count, int index, int amtprecision) {
        // A null amount yields null, which callers treat as nothing to write.
        if (money == null) {
            return null;
        }
        Map<String, Object> item = new HashMap<>();
        // Every share but the last is money / count, rounded half up to the given precision. The
        // last share (index equal to count) is money minus count - 1 such shares, so all shares
        // add up exactly. For example, 10.00 split 3 ways at precision 2 gives 3.33, 3.33 and
        // 3.34.
        BigDecimal divide = money.divide(new BigDecimal(count), amtprecision, BigDecimal.ROUND_HALF_UP);
        if (count != index) {
            item.put("money", divide);
        } else {
            BigDecimal subtract = money;
            for (int i = 0; i < count - 1; i++) {
                subtract = subtract.subtract(divide);
            }
            item.put("money", subtract);
        }
        return item;
    }

    /**
     * 合并费用明细行
     */
    public void mergeExpense() {
        // 获得需要处理的费用明细行操作基本表实体对象
        Boolean trip = isTripReimburseBill();

        // Trip bills sum orientryamount as the amount and notaxamount as the tax-excluded amount;
        // other bills use expenseamount and orientryamount.
        String entity = this.getEntryKey();
        String amount = trip ? "orientryamount" : "expenseamount";
        //不含税金额
        String sdorientryamount = trip ? "notaxamount" : "orientryamount";
        // 主实体和子实体

        DynamicObjectCollection expenseEntryDOs = getModel().getEntryEntity(entity);
        // The invoice header and invoice item entries are passed to resetInvoiceRelation, and the
        // headers are used again below to reset their linkage flag.
        DynamicObjectCollection invoiceHeadEntryDOs = getModel().getEntryEntity("invoiceentry");
        DynamicObjectCollection invoiceItemEntryDOs = getModel().getEntryEntity("invoiceitementry");

        // 待合并的费用明细行
        EntryGrid expenseEntryGrid = this.getControl(entity);

        // The first element of the selection array is the row that survives the merge. Ids of the
        // selected rows are collected with 0 dropped, since rows with id 0 have no pk yet, and
        // those ids resolve the linked invoice headers.
        int[] selectedExpenseEntryRowsArr = expenseEntryGrid.getSelectRows();
        List<Integer> selectedExpenseEntryRows = Arrays.stream(selectedExpenseEntryRowsArr).boxed()
            .collect(Collectors.toList());
        // 合并的费用明细行的id
        Set<Long> willMergeExpenseEntryIds = selectedExpenseEntryRows.stream()
            .map(index -> (Long) expenseEntryDOs.get(index).getPkValue()).filter(pkId -> !pkId.equals(0L))
            .collect(Collectors.toSet());
        // 合并的费用明细对应的发票信息
        Set<Long> invoiceHeadEntryIds = InvoiceUtils.getInvoiceIdsOfItems(getModel(), willMergeExpenseEntryIds);

        //重置发票拆分数据
        resetInvoiceRelation(selectedExpenseEntryRowsArr,
                             expenseEntryDOs, invoiceItemEntryDOs, invoiceHeadEntryDOs, willMergeExpenseEntryIds,
                             invoiceHeadEntryIds);

        // 获取合并后费用金额总和
        BigDecimal reimburseAmount = sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, amount, entity);
        // 机建费
        BigDecimal airportConstruionFee = sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, "airportconstructionfee",
                                                                       entity
        );
        // 税率 所有行税率相等 则取该值
        BigDecimal taxRate = BigDecimal.ZERO;
        // 需要合并的费用明细行数据对象
        List<DynamicObject> selectedExpenseEntryDOs = getSelectedRows(entity, selectedExpenseEntryRows, trip);
        // 获取有几个值
        long taxRateCount = selectedExpenseEntryDOs.stream().map(entry -> entry.getBigDecimal("taxrate")).distinct()
            .count();
        // The tax rate is kept only when every selected row has the same rate; mixed rates such as
        // 6 and 9 leave it at zero.
        if (taxRateCount == 1) {
            taxRate = selectedExpenseEntryDOs.get(0).getBigDecimal("taxrate");
        }

        // 增值税税额
        BigDecimal taxAmount = sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, "taxamount", entity);
        // 不含税金额
        BigDecimal excludedTaxAmount = sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, sdorientryamount, entity);

        // 选中的第一行
        Integer firstRowIndex = selectedExpenseEntryRows.get(0);

        // 日常报销单其他费用金额=各行其他费用金额 之和
        if (expenseEntryDOs.getDynamicObjectType().getProperties()
            .containsKey("otherfeeamount")) {
            // The other-fee total is written only when the entry type has that field.
            BigDecimal otherfeeamount = sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows,
                                                                     "otherfeeamount", entity
            );
            getModel().setValue("otherfeeamount", otherfeeamount, firstRowIndex);
        }
        // All sums are taken while the selected rows still exist, then written into the first
        // selected row, because the other rows are deleted at the end.
        getModel().setValue(amount, reimburseAmount, firstRowIndex);
        // 机场建设费
        getModel().setValue("airportconstructionfee", airportConstruionFee, firstRowIndex);
        // 税率
        getModel().setValue("taxrate", taxRate, firstRowIndex);
        // 增值税金额
        getModel().setValue("taxamount", taxAmount, firstRowIndex);
        // 不含税金额
        getModel().setValue(sdorientryamount, excludedTaxAmount, firstRowIndex);

        // 代报账金额
        String proxyTax = "proxyamt";
        // The proxy amount is summed only when the model has that property.
        if (this.getModel().getProperty(proxyTax) != null) {
            BigDecimal proxyTaxAmt = sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, proxyTax, entity);
            getModel().setValue(proxyTax, proxyTaxAmt, firstRowIndex);
        }

        // 支出类型，如果合并的发票信息中的支出类型不一致，那么清空，否则赋值
        Set<Object> invoiceTypeItemSet = selectedExpenseEntryRows.stream()
            .map(rowNum -> expenseEntryDOs.get(rowNum).getString("invoicetypeitem"))
            .collect(Collectors.toSet());
        // When the selected rows differ in invoicetypeitem it is cleared to 0; when they agree,
        // the first row's own value stays.
        if (invoiceTypeItemSet.size() > 1) {
            getModel().setValue("invoicetypeitem", 0, firstRowIndex);
        }

        // 合并之后，将被合并费用对应发票之前勾选过的联动标识重置为未选中
        for (int i = 0; i < invoiceHeadEntryDOs.size(); i++) {
            // Invoice headers linked to the merged rows get islinkagedetail reset to false. After
            // this loop the other selected rows are deleted by index, and the fee-standard check
            // runs again on the kept row.
            Long invoiceObjID = (Long) invoiceHeadEntryDOs.get(i).getPkValue();
            if (invoiceHeadEntryIds.contains(invoiceObjID)) {
                getModel().setValue("islinkagedetail", false, i);
            }
        }

        // 删除合并过的行
        List<Integer> needDelExpenseIndex = selectedExpenseEntryRows.subList(1, selectedExpenseEntryRows.size());
        // 只是单纯的删除合并的行，不处理发票头和发票项的数据
        getModel().deleteEntryRows(entity, needDelExpenseIndex.stream().mapToInt(i -> i).toArray());

        //计算收否超标
        refreshFeeStand(firstRowIndex);
    }

    private String getEntryKey() {
        // Returns the same key as getEntity.
        if (isTripReimburseBill()) {
            return "entryentity";
        }
        return "expenseentryentity";
    }

    private boolean isTripReimburseBill() {
        // Whether the bill is a trip bill depends only on the view's entity id, so each call
        // rechecks it.
        return ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId());
    }

    private boolean isPublicBill() {

        // True for cost estimate and withholding bills; buildPropList uses it for its third group
        // of prioritised fields.
        return (ErEntityTypeUtils.isCostEstimateBill(this.getView().getEntityId()) || ErEntityTypeUtils
                                                                                         .isWithholdingBill(this.getView().getEntityId()));
    }

    private boolean isReimburseBill() {
        // True for daily and public reimbursement bills.
        return (ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId()) || ErEntityTypeUtils
                                                                                            .isPublicReimburseBill(this.getView().getEntityId()));
    }

    private List<PropModel> getProperties(DataEntityPropertyCollection properties) {

        List<PropModel> propModelList = this.buildPropList(properties);
        // These four fields are removed because setDynamicValue and copyDynamicObject write them
        // explicitly for each row.
        propModelList.removeIf(prop -> prop.getName().equals("id")
            || prop.getName().equals("seq")
            || prop.getName().equals("splitline")
            || prop.getName().equals("invoicefromparent"));
        return propModelList;
    }

    private void copyDynamicObject(DynamicObject copyObject, List<PropModel> properties, int currentIndex, long pkValue,
                                   String parentPkValue, boolean invoiceFromParent) {

        // Copies every listed property as it is from the row given, so amounts are not divided
        // again here. The split marker and inheritance flag are then set from the arguments.
        this.getModel().getEntryEntity(this.getEntryKey()).get(currentIndex).set("id", pkValue);

        for (PropModel prop : properties) {
            getModel().setValue(prop.getName(), copyObject.get(prop.getName()), currentIndex);
        }

        if (copyObject.containsProperty("splitline")) {
            this.getModel().setValue("splitline", parentPkValue, currentIndex);
        }

        if (copyObject.containsProperty("invoicefromparent")) {
            this.getModel().setValue("invoicefromparent", invoiceFromParent, currentIndex);
        }
    }

    // 属性分类-优先级
    private List<PropModel> buildPropList(DataEntityPropertyCollection propertyCollection) {

        // Builds the list of fields used when splitting rows. Known fields for the bill type get
        // level 10, every other property is added afterwards with the default level 5, and the
        // list is sorted by level in descending order. List.sort is stable, so prioritised fields
        // are written before the rest and each group keeps its insertion order.
        List<PropModel> propList = new ArrayList<>(propertyCollection.size());

        // 行程报销单
        if (isTripReimburseBill()) {
            propList.add(new PropModel("travelcostdept", propertyCollection.get("travelcostdept"), 10));
            propList.add(new PropModel("travelcostcenter", propertyCollection.get("travelcostcenter"), 10));
            propList.add(new PropModel("travelcostcompany", propertyCollection.get("travelcostcompany"), 10));
            propList.add(new PropModel("entrycurrency", propertyCollection.get("entrycurrency"), 10));
            propList.add(new PropModel("detailquotetype", propertyCollection.get("detailquotetype"), 10));
            propList.add(new PropModel("exchangerate", propertyCollection.get("exchangerate"), 10));
            propList.add(new PropModel("travelexpenseitem", propertyCollection.get("travelexpenseitem"), 10));
            propList.add(new PropModel("expenseitem", propertyCollection.get("expenseitem"), 10));
            propList.add(new PropModel("trip2startdate", propertyCollection.get("trip2startdate"), 10));
            propList.add(new PropModel("trip2enddate", propertyCollection.get("trip2enddate"), 10));
            propList.add(new PropModel("trip2from", propertyCollection.get("trip2from"), 10));
            propList.add(new PropModel("trip2to", propertyCollection.get("trip2to"), 10));
            propList.add(new PropModel("trip2mulwayto", propertyCollection.get("trip2mulwayto"), 10));
            propList.add(new PropModel("orientryamount", propertyCollection.get("orientryamount"), 10));
            propList.add(new PropModel("entryamount", propertyCollection.get("entryamount"), 10));
            propList.add(new PropModel("orientryappamount", propertyCollection.get("orientryappamount"), 10));
            propList.add(new PropModel("entryappamount", propertyCollection.get("entryappamount"), 10));
            // 税率
            propList.add(new PropModel("taxrate", propertyCollection.get("taxrate"), 10));
            propList.add(new PropModel("taxamount", propertyCollection.get("taxamount"), 10));
            propList.add(new PropModel("notaxamount", propertyCollection.get("notaxamount"), 10));
            propList.add(new PropModel("approvetax", propertyCollection.get("approvetax"), 10));
            propList.add(new PropModel("price", propertyCollection.get("price"), 10));
            propList.add(new PropModel("curprice", propertyCollection.get("curprice"), 10));
            propList.add(new PropModel("offset", propertyCollection.get("offset"), 10));
            propList.add(new PropModel("deductibletax", propertyCollection.get("deductibletax"), 10));
            propList.add(new PropModel("iteminoutamount", propertyCollection.get("iteminoutamount"), 10));
        } else if (isReimburseBill()) {
            //日常/对公报销单
            propList.add(new PropModel("entrycostdept", propertyCollection.get("entrycostdept"), 10));
            propList.add(new PropModel("std_entrycostcenter", propertyCollection.get("std_entrycostcenter"), 10));
            propList.add(new PropModel("entrycostcompany", propertyCollection.get("entrycostcompany"), 10));
            propList.add(new PropModel("entrycurrency", propertyCollection.get("entrycurrency"), 10));
            propList.add(new PropModel("expquotetype", propertyCollection.get("expquotetype"), 10));
            propList.add(new PropModel("exchangerate", propertyCollection.get("exchangerate"), 10));
            propList.add(new PropModel("expenseitem", propertyCollection.get("expenseitem"), 10));

            propList.add(new PropModel("expenseamount", propertyCollection.get("expenseamount"), 10));
            propList.add(new PropModel("currexpenseamount", propertyCollection.get("currexpenseamount"), 10));
            propList.add(new PropModel("expeapproveamount", propertyCollection.get("expeapproveamount"), 10));
            propList.add(new PropModel("expeapprovecurramount", propertyCollection.get("expeapprovecurramount"), 10));
            propList.add(new PropModel("proxyamt", propertyCollection.get("proxyamt"), 10));
            propList.add(new PropModel("curproxyamt", propertyCollection.get("curproxyamt"), 10));

            propList.add(new PropModel("taxrate", propertyCollection.get("taxrate"), 10));
            propList.add(new PropModel("taxamount", propertyCollection.get("taxamount"), 10));
            propList.add(new PropModel("orientryamount", propertyCollection.get("orientryamount"), 10));

            propList.add(new PropModel("approvetax", propertyCollection.get("approvetax"), 10));
            propList.add(new PropModel("price", propertyCollection.get("price"), 10));
            propList.add(new PropModel("curprice", propertyCollection.get("curprice"), 10));
            propList.add(new PropModel("offset", propertyCollection.get("offset"), 10));
            propList.add(new PropModel("deductibletax", propertyCollection.get("deductibletax"), 10));
            propList.add(new PropModel("iteminoutamount", propertyCollection.get("iteminoutamount"), 10));
        } else if (isPublicBill()) {
            //暂估单、预提单。相比于报销单，相同的字段依然使用报销单的类型
            propList.add(new PropModel("entrycostdept", propertyCollection.get("entrycostdept"), 10));
            propList.add(new PropModel("std_entrycostcenter", propertyCollection.get("std_entrycostcenter"), 10));
            propList.add(new PropModel("entrycostcompany", propertyCollection.get("entrycostcompany"), 10));
            propList.add(new PropModel("entrycurrency", propertyCollection.get("entrycurrency"), 10));
            propList.add(new PropModel("expquotetype", propertyCollection.get("expquotetype"), 10));
            propList.add(new PropModel("exchangerate", propertyCollection.get("exchangerate"), 10));
            propList.add(new PropModel("entrywltype", propertyCollection.get("entrywltype"), 10));
            propList.add(new PropModel("entrywlunit", propertyCollection.get("entrywlunit"), 10));
            propList.add(new PropModel("expenseitem", propertyCollection.get("expenseitem"), 10));

        }

        // Adds any property not already listed, so every field of the row type is copied exactly
        // once.
        propertyCollection.stream().forEach(prop -> {
            if (!propList.stream().anyMatch(propModel -> prop.getName().equals(propModel.getName()))) {
                propList.add(new PropModel(prop.getName(), prop));
            }
        });

        // The comparator is reversed, so level 10 comes before level 5.
        propList.sort(Comparator.comparingInt(PropModel::getLevel).reversed());

        return propList;
    }

    private void buildSplitNonAutoInvoiceRelation(DynamicObject selectDynamicObject, long[] longIds) {

        //判断发票是否来自于发票夹
        if (StringUtils.equals(selectDynamicObject.getString("itemfrom"), InvoiceFrom.InvoiceCloud.getValue())) {
            //判断是否开启自动关联：必须是关闭了自动关联才会继续进行
            Boolean autoMapInvoice = (Boolean) this.getModel().getValue("automapinvoice");
            if (!autoMapInvoice) {
                //获取需要拆分的发票ID
                Set<Long> itemId = new HashSet<>();
                itemId.add((Long) selectDynamicObject.getPkValue());
                Set<Long> invoiceIdsOfItems = InvoiceUtils.getInvoiceIdsOfItems(this.getModel(), itemId);

                //创建发票关联
                for (long expenseEntryId : longIds) {
                    InvoiceUtils.createNonAutoInvoice(this.getModel(), expenseEntryId, invoiceIdsOfItems);
                }
            }
        }
    }

    /**
     * Pairs a property name with its metadata and a priority level; the level defaults to 5, and
     * 10 is used for fields written first. The metadata can be null when the row type lacks a
     * named field.
     */
    private static class PropModel {

        private String name;
        private int level = 5;
        private IDataEntityProperty property;

        public PropModel(String name, IDataEntityProperty property) {
            this.name = name;
            this.property = property;
        }

        public PropModel(String name, IDataEntityProperty property, int level) {
            this.name = name;
            this.property = property;
            this.level = level;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public IDataEntityProperty getProperty() {
            return property;
        }

        public void setProperty(IDataEntityProperty property) {
            this.property = property;
        }
    }

    /**
     * Holds an id together with the pk of an expense row and the pk of an invoice row.
     */
    private static class InvoiceAndExpense {
        private Long id;
        // 费用明细 PK
        private Long expenseEntryId;
        // 发票 PK
        private Long invoiceEntryId;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getExpenseEntryId() {
            return expenseEntryId;
        }

        public void setExpenseEntryId(Long expenseEntryId) {
            this.expenseEntryId = expenseEntryId;
        }

        public Long getInvoiceEntryId() {
            return invoiceEntryId;
        }

        public void setInvoiceEntryId(Long invoiceEntryId) {
            this.invoiceEntryId = invoiceEntryId;
        }
    }

    //根据被合并的费用信息，生成该费用对应的发票信息，以及对应关系数据
    private void resetInvoiceRelation(int[] selectedRowsArr, DynamicObjectCollection expenseEntryDOs,
                                      DynamicObjectCollection invoiceItemEntryDOs,
                                      DynamicObjectCollection invoiceHeadEntryDOs, Set<Long> mergeExpenseEntryIds, Set<Long> invoiceHeadEntryIds) {
        //第一行费用数据
        int firstRowIndex = selectedRowsArr[0];

        //获取选中的费用行
        List<DynamicObject> selectRows = new ArrayList<>(selectedRowsArr.length);

        // Rows are collected in selection order, so index 0 is the row kept after the merge.
        for (int index : selectedRowsArr) {
            selectRows.add(expenseEntryDOs.get(index));
        }

        // With automatic mapping, invoice item entries are repointed and the invoice texts are
        // rebuilt. Without it, the explicit expense-to-invoice links of all selected rows are
        // replaced by a single set of links from the kept row.
        Boolean autoMapInvoice = (Boolean) this.getModel().getValue("automapinvoice");

        //如果是自动关联的，那么不需要重置发票关联关系，只需要重置数据即可
        if (autoMapInvoice) {
            //过滤出不是从父行继承发票的费用信息
            List<Long> parentId = selectRows.stream()
                .filter(dynamicObject -> !dynamicObject.getBoolean("invoicefromparent"))
                .map(obj -> (Long) obj.getPkValue()).collect(Collectors.toList());

            // The target is the first selected row that did not inherit its invoice from a parent
            // row. When every selected row inherited, the item entries are not repointed.
            if (!parentId.isEmpty()) {
                //确定新的费用的POID
                Long newExpenseItemId = parentId.get(0);

                // Every invoice item pointing at any merged row now points at the target row. For
                // example, items on rows A, B and C, with only A inherited, all point at B
                // afterwards.
                for (int i = 0; i < invoiceItemEntryDOs.size(); i++) {
                    Long expenseItemId = invoiceItemEntryDOs.get(i).getLong("itementryid");
                    if (mergeExpenseEntryIds.contains(expenseItemId)) {
                        getModel().setValue("itementryid", newExpenseItemId, i);
                    }
                }
            }

            //根据被合并的费用信息对应的发票PID，筛选出发票行数据
            List<DynamicObject> willMergeInvoiceHeadEntryDOs = invoiceHeadEntryDOs.stream()
                .filter(invoiceHeadEntryDO -> invoiceHeadEntryIds.contains(invoiceHeadEntryDO.getPkValue()))
                .collect(Collectors.toList());

            //根据被合并的费用对应的发票行获取发票链接和发票号码
            String unionInvoiceNo = willMergeInvoiceHeadEntryDOs.stream()
                .map(invoiceHead -> invoiceHead.getString("invoiceno")).collect(Collectors.joining(","));

            // Numbers and codes of the linked headers are joined with commas in header entry
            // order, for example "001,002", and passed through the helpers' length limits.
            String unionInvoiceCode = willMergeInvoiceHeadEntryDOs.stream()
                .map(invoiceHead -> invoiceHead.getString("invoicecode")).collect(Collectors.joining(","));

            getModel().setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(unionInvoiceNo), firstRowIndex);
            getModel().setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(unionInvoiceCode), firstRowIndex);
        }
        //非自动关联，需要重置发票关联关系
        else {
            //获取当前页面的发票关联关系：key：费用，value：的所有发票信息
            Map<Long, Set<Long>> nonAutoMapInvoiceRelation = InvoiceUtils.nonAutoMapInvoiceMappingInfo(this.getModel());

            //合并后保留的明细行PID
            Long pkValue =
                (Long) this.getModel().getEntryRowEntity(this.getEntryKey(), firstRowIndex).getPkValue();

            //所有被合并行的发票信息
            Set<Long> invoiceHeadIdSet = selectRows.stream()
                .map(selectRow -> nonAutoMapInvoiceRelation.get(selectRow.getPkValue()))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

            //所有被合并行的PID
            Set<Long> selectRowIdSet =
                selectRows.stream().map(selectRow -> (Long) selectRow.getPkValue()).collect(Collectors.toSet());

            //删除所有被合并的费用发票信息
            InvoiceUtils.deleteNonAutoInvoice(this.getModel(), selectRowIdSet);

            //创建合并后的关联关系
            InvoiceUtils.createNonAutoInvoice(this.getModel(), pkValue, invoiceHeadIdSet);

            // In the non-auto case the kept row's pk is read at firstRowIndex. The invoice set is
            // the union of all selected rows' links, and codes and numbers are joined from the
            // headers in that set.
            String invoicecode = invoiceHeadEntryDOs.stream()
                .filter(entry -> invoiceHeadIdSet.contains(entry.getPkValue()))
                .map(entry -> entry.getString("invoicecode"))
                .collect(Collectors.joining(","));

            String invoiceno = invoiceHeadEntryDOs.stream()
                .filter(entry -> invoiceHeadIdSet.contains(entry.getPkValue()))
                .map(entry -> entry.getString("invoiceno"))
                .collect(Collectors.joining(","));

            // The kept row shows the limited invoice number and code text of the merged rows'
            // invoices.
            getModel().setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(invoiceno), firstRowIndex);
            getModel().setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(invoicecode), firstRowIndex);
        }

        //重置发票联查缓存
        InvoiceUtils.clearCacheRelation();
    }

}
