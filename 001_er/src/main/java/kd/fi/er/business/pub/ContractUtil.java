package kd.fi.er.business.pub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.MobileFormPosition;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IMobileListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.dao.impl.ErDaoOrmImpl;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.AttachmentUtils;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.field.writeoffmoney.ContractProjectWriteOffFields;
import kd.fi.er.common.field.writeoffmoney.WriteOffFields;
import kd.fi.er.formplugin.util.EntryCopyUtil;
import kd.fi.er.model.EntityInfo;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

public class ContractUtil {

    private static Log logger = LogFactory.getLog(ContractUtil.class);
    private static ErDaoOrmImpl dao;
    // 带出联系人电话
    public static final String CONTACT_SELECT_FIELD = "id,entry_linkman.contactperson,entry_linkman.phone";
    public static final String CONTRACT_HEAD_FIELD = "applier,costcompany,iscurrency,partbtype,partb";
    private static final String EXPENSEITEM_ID = "expenseitem.id";
    public static final String UID_PREFIX_CONTRACT = "contract";

    private static Set<String> frozenOPs = new HashSet<String>() {
        {
            add("^push");
            add("^invalid");
        }
    };

    public static final int PRECISION = 4;
    public static final long DIVISIOR = 100;

    /**
     * 计算报销明细的价税分离金额
     *
     * @param model               模型
     * @param view                界面
     * @param rowIndex            明细行
     * @param needRecalculateTaxa 重算，即是否通过含税价格、税率重新计算
     */
    public static void refreshExpTaxAmount(IDataModel model, IFormView view, int rowIndex, Boolean needRecalculateTaxa) {
        // 使用币别精度计算税额等
        int precision = 4;
        // The default precision of 4 applies only when the row has no currency.
        DynamicObject expenseCurrencyDO = (DynamicObject) model.getValue("entrycurrency", rowIndex);
        if(expenseCurrencyDO!=null){
            precision = expenseCurrencyDO.getInt("amtprecision");//读取币别精度
        }
        // 如果是重算的话，取报销金额和税率重新计算税额
        BigDecimal expAmount = (BigDecimal) model.getValue("expenseamount", rowIndex);
        BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", rowIndex);
        // The rate is stored as a percentage and is turned into a fraction at 4 decimal places.
        // Example: 13 becomes 0.1300. A null rate would throw here.
        taxRate = taxRate.divide(BigDecimal.valueOf(DIVISIOR), PRECISION, RoundingMode.HALF_EVEN);
        BigDecimal expTaxAmount;
        if(needRecalculateTaxa){
            // The division is rounded to currency precision, but the later multiply keeps the
            // combined scale. Example: at precision 2 with 6%, 106/1.06 = 100.00, times 0.0600
            // gives 6.000000.
            expTaxAmount = expAmount.divide(BigDecimal.ONE.add(taxRate), precision,
                    RoundingMode.HALF_EVEN).multiply(taxRate);// 报销金额 / （1+ 税率） * 税率
        } else{
            expTaxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
        }

        model.setValue("actaxamount", expTaxAmount, rowIndex);// 价税分录关联税额
        model.setValue("taxamount", expTaxAmount, rowIndex);// 配置到关联税额
        // 合同金额 - 价税分离所得的报销的税额
        model.setValue("orientryamount", expAmount.subtract(expTaxAmount), rowIndex);
        model.setValue("acorientryamount", expAmount.subtract(expTaxAmount), rowIndex);

    }

    /** 根据是否为框架合同，切换之后的字段展示
     * @param model
     * @param view
     * @param newValueBoolean
     */
    public static void setFrameworkcontractChange(IDataModel model, IFormView view, Boolean newValueBoolean) {
        AdvContainer advconap311 = view.getControl("advconap311");
        AdvContainer advconap3 = view.getControl("advconap3");
        // 更新字段的可见性
        if (newValueBoolean){
            // 清空分录数据
            DynamicObjectCollection expenseentryentity =  model.getEntryEntity("expenseentryentity");
            // The rows to delete are derived from seq, which is 1-based, hence the minus 1.
            int[] indexArr = new int[expenseentryentity.size()];
            for (int i=0;i< expenseentryentity.size();i++){
                indexArr[i] = expenseentryentity.get(i).getInt("seq") -1;
            }
            model.deleteEntryRows("expenseentryentity", indexArr);
            view.updateView("expenseentryentity");
            // 金额相关字段置空
            model.beginInit();
            model.setValue("contractamount", null);
            model.setValue("oriapplyamount", null);
            model.setValue("originalamount", null);
            model.setValue("orinotpayamount", null);
            model.setValue("changeamount", null);
            model.setValue("billtaxrate", null);
            model.setValue("projecttype", null);
            model.endInit();
            view.updateView("advconap311");
            view.updateView("projecttype");
            // 模型更新后重新切换可见性，避免模型更新影响到分录可见性
            view.setVisible(false, new String[]{"advconap3"});
            view.setVisible(false, new String[]{"advconap311"});
            advconap311.setCollapse(true);
            advconap3.setCollapse(true);
            ((BasedataEdit)view.getControl("projecttype")).setMustInput(false);
            view.setVisible(false, new String[]{"projecttype"});
            // projecttype is cleared a second time, outside the init block, so this clear does
            // fire change handling.
            model.setValue("projecttype", null);
            ((FieldEdit)view.getControl("payterms")).setMustInput(false);
            ((FieldEdit)view.getControl("contractcurrency")).setMustInput(false);
            ((FieldEdit)view.getControl("changerate")).setMustInput(false);
        } else {
            view.setVisible(true, new String[]{"advconap3"});
            view.setVisible(true, new String[]{"advconap311"});
            advconap311.setCollapse(false);
            advconap3.setCollapse(false);
            view.setVisible(true, new String[]{"projecttype"});
            ((BasedataEdit)view.getControl("projecttype")).setMustInput(true);
            ((FieldEdit)view.getControl("payterms")).setMustInput(true);
            ((FieldEdit)view.getControl("contractcurrency")).setMustInput(true);
            ((FieldEdit)view.getControl("changerate")).setMustInput(true);
            ((EntryGrid)view.getControl("expenseentryentity")).setMustInput("expenseentryentity", true);//字段设为必录
        }
    }

    /**
     * 计算报销明细的金额
     *
     * @param model       模型
     * @param view        界面
     * @param rowIndex    明细行
     * @param iscalculate 计算
     */
    public static void refreshExpCurrAmount(IDataModel model, IFormView view, int rowIndex, Boolean iscalculate) {
        // 合同付款币别
        DynamicObject expCurrency = (DynamicObject) model.getValue("contractcurrency");
        DynamicObject currency = (DynamicObject) model.getValue("currency");

        // 重新刷新汇率
        Map<String, Object> changeMap = AmountChangeUtil.refreshEnrtyExchangeRate(model, view, expCurrency);
        // 报价方式
        String quoteType = ObjectUtils.defaultIfNull((String) changeMap.get("quoteType"), "0");
        // 汇率
        BigDecimal exchangeRate = ObjectUtils
                .defaultIfNull((BigDecimal) model.getValue("exchangerate", rowIndex), BigDecimal.ONE);
        int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(currency));

        BigDecimal expAmount;
        boolean ispaybyrata =  (boolean) model.getValue("paybyrata");

        // Ratio-driven recalculation only happens when paybyrata is on and the caller asks for it.
        // Otherwise the existing amount is just converted to the base currency.
        if(ispaybyrata && iscalculate){
            BigDecimal prorataamount = (BigDecimal) model.getValue("prorataamount");
            // 根据单据头‘合同金额乘以付款比例’ 计算报销金额
            expAmount = prorataamount.multiply((BigDecimal) model.getValue("paypercent", rowIndex))
                    .setScale(precision, RoundingMode.HALF_UP).divide(BigDecimal.valueOf(100));
            //税额
            BigDecimal taxamount = (BigDecimal) model.getValue("taxamount", rowIndex);
            //批量赋值
            model.beginInit();
            // 报销金额
            model.setValue("expenseamount", expAmount, rowIndex);
            // 报销余额
            model.setValue("orgiexpebalanceamount", expAmount, rowIndex);
            //可借款金额
            model.setValue("canloanamount", expAmount, rowIndex);
            //未付金额
            model.setValue("oriexpnotpayamount", expAmount, rowIndex);
            //报销金额（不含税）
            model.setValue("orientryamount", expAmount.subtract(taxamount), rowIndex);
            //立项金额
            model.setValue("acexpeapproveamount", expAmount, rowIndex);
            model.endInit();//批量赋值结束
            //刷新单据体对应的字段显示
            view.updateView("expenseamount", rowIndex);
            view.updateView("orgiexpebalanceamount", rowIndex);
            view.updateView("canloanamount", rowIndex);
            view.updateView("oriexpnotpayamount", rowIndex);
            view.updateView("orientryamount", rowIndex);
            view.updateView("acexpeapproveamount", rowIndex);
        }else{
            expAmount = (BigDecimal) model.getValue("expenseamount", rowIndex);
        }
        //金额*汇率
        BigDecimal currencyAmount = AmountUtils.getCurrencyAmount(expAmount, exchangeRate, precision, quoteType);
        //本币（含税）金额
        model.setValue("currexpenseamount", currencyAmount, rowIndex);
        //本位币立项金额
        model.setValue("acexpeapprovecurramount", currencyAmount, rowIndex);
    }

    public static void refreshEntryValue(IDataModel model, Object value, String propName) {
        int entryCount = model.getEntryRowCount("expenseentryentity");
        IDataEntityProperty prop = model.getProperty(propName);
        // If the property is not on this entity, nothing is written.
        if (prop == null)
            return;
        for (int rowIndex = 0; rowIndex < entryCount; rowIndex++) {
            model.setValue(propName, value, rowIndex);
        }

    }

    /**
     * 刷新汇率相关的属性
     *
     * @param model          模型
     * @param currency       币种
     * @param changeRateProp 汇率属性
     * @param quoteTypeProp  报价方式属性
     */
    public static void refreshExchangeRate(IDataModel model, IFormView view,  DynamicObject currency, String changeRateProp,
                                           String quoteTypeProp) {
        Map<String, Object> changeMap = AmountChangeUtil.refreshEnrtyExchangeRate(model, view, currency);
        String quoteType = ObjectUtils.defaultIfNull((String) changeMap.get("quoteType"), "0");
        model.setValue(quoteTypeProp, quoteType);
        BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) changeMap.get("exchangeRate"),
                BigDecimal.ONE);
        model.setValue(changeRateProp, exchangeRate);
    }

    /**
     * 更新报销明细的不含税金额
     *
     * @param model                    模型
     * @param view                     界面
     * @param rowIndex                 明细行
     */
    public static void refreshOriEntryAmount(IDataModel model, IFormView view, int rowIndex) {
        // 根据税额、报销金额 刷新 报销金额（不含税）
        BigDecimal expAmount = (BigDecimal) model.getValue("expenseamount", rowIndex);
        BigDecimal expTaxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
        BigDecimal oriEntryAmount = expAmount.subtract(expTaxAmount);
        model.setValue("orientryamount", oriEntryAmount, rowIndex);
        model.setValue("acorientryamount", oriEntryAmount, rowIndex);
    }

    /**
     * 更新报销明细的含税单价
     *
     * @param model                    模型
     * @param view                     界面
     * @param rowIndex                 明细行
     */
    public static void refreshExpPriceWithTax(IDataModel model, IFormView view, int rowIndex) {
        // 根据报销金额、数量 刷新 含税单价
        BigDecimal expAmount = (BigDecimal) model.getValue("expenseamount", rowIndex);
        Integer num = (Integer) model.getValue("num", rowIndex);
        int precision = AmountUtils.getCurrencyPrecision(model, "currency");

        // A unit price is only computed for a positive quantity, which also avoids dividing by
        // zero.
        if(num != null && num > 0){
            BigDecimal priceWithTax = expAmount.divide(BigDecimal.valueOf(num), precision, RoundingMode.HALF_EVEN);
            model.setValue("exppricewithtax", priceWithTax, rowIndex);
        }
    }

    /**
     * 更新单据头金额
     *
     * @param model 模型
     * @param view  界面
     */
    public static void refreshHeadAmountByExpense(IDataModel model, IFormView view) {
        DynamicObjectCollection entries = model.getEntryEntity("expenseentryentity");

        // 计算报销明细金额总和
        BigDecimal headAmount;
        if (entries != null && !entries.isEmpty()) {
            headAmount = entries.stream()
                    .map(d -> d.get("expenseamount") == null ? BigDecimal.ZERO : (BigDecimal) d.get("expenseamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

        } else {
            headAmount = BigDecimal.ZERO;
        }

        model.setValue("oriapplyamount", headAmount);// 合同金额
        // The contract amount follows the sum only on application bills (biztype_applybill). Other
        // detail types keep their own contract amount.
        if (model.getValue("detailtype").equals("biztype_applybill")){
            model.setValue("contractamount", headAmount);
        }
    }

    /**
     * 更新单据头标准-费用税额
     *
     * @param model 模型
     * @param view  界面
     */
    public static void refreshBillTaxAmountByExpense(IDataModel model, IFormView view) {
        DynamicObjectCollection entries = model.getEntryEntity("expenseentryentity");

        // 计算报销明细税额总和
        if (entries != null && !entries.isEmpty()) {
            BigDecimal billTaxAmount = entries.stream()
                    .map(d -> d.get("taxamount") == null ? BigDecimal.ZERO : (BigDecimal) d.get("taxamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            model.setValue("billtaxamount", billTaxAmount);// 合同税额
        }

    }

    /** 不含税金额
     * @param model
     * @param view
     */
    public static void refreshOriginalAmount(IDataModel model, IFormView view) {
        BigDecimal originalAmount = BigDecimal.ZERO;
        DynamicObjectCollection exps = model.getEntryEntity("expenseentryentity");
        for(int i=0;i<exps.size();i++){
            // A null tax-exclusive amount on any row would make this add throw.
            BigDecimal orientryAmount = (BigDecimal) model.getValue("orientryamount", i);
            originalAmount = originalAmount.add(orientryAmount);//不含税金额
        }
        model.setValue("originalamount", originalAmount);//不含税金额

    }

    /**
     * 更新单据头税额
     *
     * @param model 模型
     * @param view  界面
     */
    public static void refreshBillTaxAmount(IDataModel model, IFormView view) {
        BigDecimal applyAmount = (BigDecimal) model.getValue("oriapplyamount");
        BigDecimal billTaxRate = (BigDecimal) model.getValue("billtaxrate");

        //税率换算
        billTaxRate = billTaxRate.divide(BigDecimal.valueOf(DIVISIOR),PRECISION,RoundingMode.HALF_EVEN);
        // 价税拆分公式：价税拆分的金额*适用税率 /（1+适用税率）
        BigDecimal taxAmount = applyAmount.divide(BigDecimal.ONE.add(billTaxRate), PRECISION, RoundingMode.HALF_EVEN).multiply(billTaxRate);
        // 税率不为0时更新合同税额
        if (billTaxRate.compareTo(BigDecimal.ZERO) != 0){
            model.setValue("billtaxamount", taxAmount);
        }
        // 不含税金额
        if(taxAmount.compareTo(BigDecimal.ZERO) == 0){
            model.setValue("originalamount", applyAmount);
        }

    }

    /**
     * Party rows are fixed by position: row 0 is party A, row 1 is party B, and from row 2 on are
     * other parties whose names are joined with ";" into partother.
     */
    public static void setHeadPart(IDataModel model, int rowIndex, Object newPart) {
        DynamicObject part = (DynamicObject) newPart;
        if (rowIndex == 0) {

            String partatypenew = (String) model.getValue("partytype", rowIndex);
            model.setValue("partatypenew", partatypenew);
            model.setValue("partanew", part);
            // parta is only set for organisation parties and is cleared otherwise, while partanew
            // always keeps the selection.
            if ("bos_org".equals(partatypenew)) {

                model.setValue("parta", part);
            } else {

                model.setValue("parta", null);
            }
        } else if (rowIndex == 1) {

            model.setValue("partbtype", model.getValue("partytype", rowIndex));
            model.setValue("partb", part);
        } else {
            DynamicObjectCollection parties = model.getEntryEntity("contractpartyentry");
            // Other parties exist only from the third row on.
            if (parties == null || parties.size() <= 2)
                return;

            if (parties.get(2) != null) {

                DynamicObject partOther = parties.get(2);
                if ((DynamicObject) partOther.get("contractparty") == null) {
                    return;
                }
                OrmLocaleValue partNameORM = (OrmLocaleValue) ((DynamicObject) partOther.get("contractparty")).get("name");
                String partName = partNameORM.getLocaleValue();
                // The name join starts at the fourth row because row 2 already seeded partName.
                // Rows with no party selected are skipped.
                for (int index = 3; index < parties.size(); index++) {
                    DynamicObject partI = parties.get(index);
                    DynamicObject contract = (DynamicObject) partI.get("contractparty");
                    if (contract != null) {
                        partName = String.format("%1$s%2$s%3$s", partName, ";",
                                ((OrmLocaleValue) contract.get("name")).getLocaleValue());
                    }
                }

                model.setValue("partother", partName);
            }
        }
    }

    public static void setHeadConnContracts(IDataModel model) {
        DynamicObjectCollection contracts = model.getEntryEntity("contractrelation");
        StringBuffer contractsFiled = new StringBuffer();
        if (contracts != null) {
            for (DynamicObject contract : contracts) {
                String billNo = contract.getString("basedatabillno");
                // Bill numbers are appended with no separator; refreshHeadContacts joins them with
                // ";".
                contractsFiled.append(billNo);
            }
        }

        model.setValue("contractsconn", contractsFiled);
    }

    public static void setDefaultParty(IFormView view) {
        IDataModel model = view.getModel();
        model.getEntryEntity("contractpartyentry");
        ContractUtil.setPartyEntry(view);
        // 设置2个默认的签约方分录：一个甲方、一个乙方
        model.setValue("partytype", "bos_org", 0);
        model.setValue("signcontract", "0", 0);
        model.setValue("partytype", "bd_supplier", 1);
        model.setValue("signcontract", "1", 1);
    }

    public static void setPartyEntry(IFormView view) {
        DynamicObjectCollection parties =  view.getModel().getEntryEntity("contractpartyentry");
        // If two or more party rows already exist, nothing is added. Otherwise rows are topped up
        // to exactly two.
        if (parties != null && parties.size() > 1)
            return;

        int currSize;
        if (parties == null)
            currSize = 0;
        else
            currSize = parties.size();
        view.getModel().batchCreateNewEntryRow("contractpartyentry", 2 - currSize);
    }

    public static void resolvePushChange(EventObject e, IFormView view) {
        IDataModel model = view.getModel();
        // 签约方数据已有获得默认值的方式，下推时不做处理
        if (model.getDataEntity().getDataEntityState().isPushChanged()) {
        }
    }

    public static void refreshHeadContacts(IFormView view, EventObject e) {

        IDataModel model = view.getModel();
        DynamicObjectCollection contracts = model.getEntryEntity("contractrelation");
        if (contracts == null || contracts.size() == 0){
            model.setValue("contractsconn", null);
            return ;
        }
        DynamicObject contractF = contracts.get(0);
        String billNos = contractF.getString("basedatabillno");
        for(int index = 1; index < contracts.size(); index++){
            DynamicObject contract = contracts.get(index);
            billNos = String.format("%1$s%2$s%3$s", billNos, ";",  contract.getString("basedatabillno"));
        }

        model.setValue("contractsconn", billNos);

    }

    public static void setTel(IDataModel model, int rowIndex) {
        DynamicObject part = (DynamicObject) model.getValue("contractparty", rowIndex);
        if (part == null) {

            clearTel(model, rowIndex);
        } else {

            // This runs inside the non-null branch, so the 0L fallback is never used.
            Long partId = part != null ? (Long) part.getPkValue() : 0l;
            String entityName = part.getDataEntityType().getName();
            // Organisations have no linkman entry, so no contact is filled for them.
            if ("bos_org".equals(entityName) || "bos_adminorg".equals(entityName))
                return;

            // Only the party's default linkman is used; if it has none, the existing contact is
            // left as is.
            QFilter defQ = new QFilter("entry_linkman.isdefault_linkman", "=", Boolean.TRUE);
            DynamicObjectCollection parts = QueryServiceHelper.query(entityName,
                    CONTACT_SELECT_FIELD, new QFilter[] { new QFilter("id", "=", partId), defQ });
            if (parts == null || parts.size() <= 0)
                return;
            DynamicObject contact = parts.get(0);
            model.setValue("contactperson", contact.get("entry_linkman.contactperson"), rowIndex);
            model.setValue("signtel", contact.get("entry_linkman.phone"), rowIndex);

        }
    }

    public static void clearTel(IDataModel model, int rowIndex) {
        model.setValue("contactperson", null, rowIndex);
        model.setValue("signtel", null, rowIndex);
    }

    /**
     * 刷新WBS关联合同报销明细的冲销金额
     *
     * @param fields WBS关联合同数据项集合对象
     */
    public static void refreshWriteOffAmount(IDataModel model, WriteOffFields fields) {

        String writeOffType = (String) model.getValue("writeofftype");
        if (writeOffType.equals("1")) {
            // 单原币冲销额
            writeOffOri(model, fields.entryKey, fields.approveAmtOriKey, fields.entryCurrencyKey,
                    fields.checkAmtOriKey, fields.checkAmtKey);

        } else {
            // 单本币冲销额
            writeOffCurr(model, fields.entryKey, fields.approveAmtKey, fields.approveAmtOriKey, fields.checkAmtOriKey,
                    fields.checkAmtKey, fields.entryQuoteTypeKey, fields.entryExchangerateKey,
                    fields.expAmountKey);

        }

    }

    /**
     * 单本币冲销额
     */
    private static void writeOffCurr(IDataModel dataModel, String writeOffEntryProp, String canAmountProp,
            String oriCanAmountProp, String writeAmountProp, String currWriteAmountProp, String quoteTypeProp,
            String changeRateProp, String expAmountKey) {
        // 费用明细 —— 报销金额(本位币)数据（立项金额）
        BigDecimal currReimburseAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", expAmountKey);
        DynamicObjectCollection woEntrys = dataModel.getEntryEntity(writeOffEntryProp);//关联单据信息
        for (int i = 0; i < woEntrys.size(); i++) {
            DynamicObject woEntry = woEntrys.get(i);
            // 本币冲销额
            if (currReimburseAmount.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal currLoanAmount = woEntry.getBigDecimal(canAmountProp);
                if (currLoanAmount.compareTo(currReimburseAmount) > 0) {
                    // 本位币可冲销金额>剩余报销金额(本位币)
                    dataModel.setValue(currWriteAmountProp, currReimburseAmount, i);
                } else {
                    dataModel.setValue(currWriteAmountProp, currLoanAmount, i);
                }
                // The remainder can go negative here; later rows then fall into the zero branch.
                currReimburseAmount = currReimburseAmount.subtract(currLoanAmount);
            } else {
                dataModel.setValue(currWriteAmountProp, BigDecimal.ZERO, i);
            }
            BigDecimal woCurrAmount = woEntry.getBigDecimal(currWriteAmountProp);
            // When the full base amount is written off, the original-currency available amount is
            // copied over rather than converted, so no rounding drift is introduced.
            if (woCurrAmount.compareTo(woEntry.getBigDecimal(canAmountProp)) == 0) {// 本币冲销额等于本币可冲销额
                dataModel.setValue(writeAmountProp, woEntry.getBigDecimal(oriCanAmountProp), i);// 原币冲销额取原币可冲销额
            } else {
                BigDecimal woExchageRate = woEntry.getBigDecimal(changeRateProp);
                // A missing or zero rate is treated as 1 to avoid dividing by zero.
                if (woExchageRate == null || woExchageRate.compareTo(BigDecimal.ZERO) == 0) {
                    woExchageRate = BigDecimal.ONE;
                }
                // The quote type is read only if the property exists on the model, and defaults to
                // "0". "0" divides base currency by the rate; any other value multiplies.
                String quoteType = dataModel.getProperty(quoteTypeProp) == null ? "0"
                        : (String) woEntry.get(quoteTypeProp);
                // 重新计算原币冲销额
                int precision = AmountUtils.getAmountFieldPrecision(woEntry, writeAmountProp);
                BigDecimal accloanamount;
                if ("0".equals(quoteType)) {
                    // 本位币/汇率
                    accloanamount = woCurrAmount.divide(woExchageRate, precision, RoundingMode.HALF_UP);
                } else {
                    // 本位币*汇率
                    accloanamount = woCurrAmount.multiply(woExchageRate).setScale(precision, RoundingMode.HALF_UP);
                }
                dataModel.setValue(writeAmountProp, accloanamount, i);

            }
        }

    }

    /**
     * 单原币冲销额
     */
    private static void writeOffOri(IDataModel dataModel, String writeOffEntryProp, String canAmountProp,
            String writeCurrency, String writeAmountProp, String currWriteAmountProp) {
        // 费用明细的币别id集合
        Set<Long> expeIds = AmountUtils.getCurrencyIdSet(dataModel, "expenseentryentity", "entrycurrency");
        // 冲销分录排重后的币别id集合
        Set<Long> woIds = AmountUtils.getCurrencyIdSet(dataModel, writeOffEntryProp, writeCurrency);
        // 冲销分录币别+费用明细币别的合集
        Set<Long> totalIds = Sets.newHashSet();
        totalIds.addAll(woIds);
        totalIds.addAll(expeIds);
        // If the union of currencies is as large as both sets together, they share no currency, so
        // every write-off becomes zero.
        int len = expeIds.size() + woIds.size();
        // 冲销分录币别与费用明细币别没有交集时，冲销额都为0
        if (totalIds.size() == len) {
            DynamicObjectCollection woColl = dataModel.getEntryEntity(writeOffEntryProp);
            for (int i = 0; i < woColl.size(); i++) {
                // 冲销额都为0
                dataModel.setValue(writeAmountProp, BigDecimal.ZERO, i);
                dataModel.setValue(currWriteAmountProp, BigDecimal.ZERO, i);
            }
        } else {
            // 费用明细
            DynamicObjectCollection expeColl = dataModel.getEntryEntity("expenseentryentity");
            DynamicObjectCollection woColl = dataModel.getEntryEntity(writeOffEntryProp);
            // 费用明细根据币别分组，同一币别下面的金额汇总
            Map<String, BigDecimal> expeCurrcyAmount = null;
            // The project entry allocates against expenseamount; other write-off entries use
            // expeapproveamount.
            if("projectentryentity".equals(writeOffEntryProp)){
                expeCurrcyAmount = AmountUtils.groupByCurrency(expeColl, "entrycurrency", "expenseamount");
            }else {
                expeCurrcyAmount = AmountUtils.groupByCurrency(expeColl, "entrycurrency", "expeapproveamount"); }
            // 按币别，写入原币冲销额
            for (Map.Entry<String, BigDecimal> entry : expeCurrcyAmount.entrySet()) {// 遍历费用明细的币别map
                // Within each currency, write-off rows take their available amount in entry order
                // until that currency's total runs out; later rows get the remainder, then zero.
                if (entry.getValue().compareTo(BigDecimal.ZERO) >= 0) {
                    for (int i = 0; i < woColl.size(); i++) { // 遍历冲销分录
                        DynamicObject woDynamicObject = woColl.get(i);
                        String currcyId = "";
                        if (woDynamicObject != null && woDynamicObject.get(writeCurrency) != null) {	// 冲销币别
                            currcyId = ((DynamicObject) woDynamicObject.get(writeCurrency)).getPkValue().toString();
                        }
                        if (entry.getKey().equals(currcyId)) {	// 相同币别才可做冲销
                            if (woDynamicObject != null && entry.getValue().compareTo(woDynamicObject.getBigDecimal(canAmountProp)) > 0) {
                                dataModel.setValue(writeAmountProp, woDynamicObject.getBigDecimal(canAmountProp), i);
                                // 剩余金额 - 原币可冲销额
                                entry.setValue(entry.getValue().subtract(woDynamicObject.getBigDecimal(canAmountProp)));
                            } else {
                                dataModel.setValue(writeAmountProp, entry.getValue(), i);
                                entry.setValue(BigDecimal.ZERO);
                            }
                        }
                        // 冲销币别不在费用明细币别中时，设置冲销额0
                        if (!expeCurrcyAmount.containsKey(currcyId)) {
                            dataModel.setValue(writeAmountProp, BigDecimal.ZERO, i);
                        }
                    }
                }
            }
        }

    }

    /**
     * 刷新关联项目报销明细的本币冲销金额
     *
     * @param model 模型
     */
    public static void refreshWriteOffCurrAmount(IDataModel model, int index, IFormView view) {

        String writeOffType = (String) model.getValue("writeofftype");
        BigDecimal expAmount = (BigDecimal) model.getValue("oriprojectwriteoffamount", index);//原币冲销额
        BigDecimal projAmount = (BigDecimal) model.getValue("oriprojectcanamount", index);//立项原币可冲销额
        // 校验原币冲销时所选币别是否正确
        if (writeOffType.equals(WriteOffTypeEnum.ORGI_WO.getValue())
                && !currencyValidate(model, index, "entrycurrency", "projectcurrency")) {
            if (expAmount.compareTo(BigDecimal.ZERO) > 0) {
                view.showTipNotification(ResManager.loadKDString("该币别不在费用明细中，不能冲销。", "ContractUtil_20",
                        "fi-er-business", new Object[0]));
                // 校验失败默认为0
                model.setValue("oriprojectwriteoffamount", BigDecimal.ZERO, index);
                return;
            }
        }
        // The write-off is capped at the available amount of the project row.
        if (expAmount.compareTo(projAmount) > 0) {
            model.setValue("oriprojectwriteoffamount", projAmount, index);
            expAmount = projAmount;
        }
        // 项目汇率
        BigDecimal exchangeRate = model.getValue("projectchangerate",index) == null ? BigDecimal.ZERO :
            (BigDecimal) model.getValue("projectchangerate",index);
        // 报价方式
        String quoteType = ObjectUtils.defaultIfNull((String) model.getValue("projectquotetype", index),"0");
        // 本位币
        DynamicObject currency = (DynamicObject) model.getValue("currency", index);
        // Without a base currency, the base-currency write-off is left unchanged.
        if(null == currency){
            return;
        }
        // 本位币精度
        int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(currency));
        BigDecimal currencyAmount = AmountUtils.getCurrencyAmount(expAmount, exchangeRate, precision, quoteType);
        // 本币冲销额
        model.setValue("projectwriteoffamount", currencyAmount, index);

    }

    /**
     * 校验冲销币别是否在费用明细中
     */
    public static boolean currencyValidate(IDataModel dataModel, int index, String entryCurrency,
            String projectCurrency) {
        Set<Long> currencyIds = AmountUtils.getCurrencyIdSet(dataModel, "expenseentryentity", entryCurrency);//费用明细的entrycurrency
        DynamicObject writeOffCurrency = (DynamicObject) dataModel.getValue(projectCurrency, index);
        // A row with no currency counts as valid.
        if ((writeOffCurrency != null) && (!currencyIds.contains(writeOffCurrency.getPkValue()))) {
            return false;
        }
        return true;
    }

    /**
     * 根据合同申请单id,冻结合同申请单
     *
     * @param billId
     * @return
     */
    public static boolean froze(Long billId, IFormView view) {
        dao = new ErDaoOrmImpl("er_contractbill");
        DynamicObject[] collection = dao.query(new QFilter("id", "=", billId));
        if (collection.length > 0) {
            DynamicObject bill = collection[0];
            String billStatus = bill.getString("billstatus");
            // Only status E or F may be frozen. The prior status is saved in beforefrozenstatu so
            // that unFroze can restore it.
            if ((!billStatus.equals("E")) && (!billStatus.equals("F"))) {
                view.showTipNotification(ResManager.loadKDString("仅审核通过或执行中的单据允许冻结。", "ContractUtil_0",
                        "fi-er-business", new Object[0]));
                return false;
            }
            // J is the frozen status that isFrozen and unFroze test for.
            bill.set("billstatus", "J");
            bill.set("beforefrozenstatu", billStatus);
            SaveServiceHelper.save(new DynamicObject[]{bill});
            view.invokeOperation("refresh");
            return true;
        }
        return false;
    }

    /**
     * 判断单据是否为冻结状态
     *
     * @param status
     * @return
     */
    public static boolean isFrozen(List<String> status) {
        for (String st : status) {
            if (st.equals("J"))
                return true;
        }
        return false;
    }

    /**
     * 解除冻结合同申请单
     *
     * @param billId
     * @return
     */
    public static boolean unFroze(Long billId, IFormView view) {
        dao = new ErDaoOrmImpl("er_contractbill");
        DynamicObject[] collection = dao.query(new QFilter("id", "=", billId));
        if (collection.length > 0) {
            DynamicObject bill = collection[0];
            String billStatus = bill.getString("billstatus");
            if (!billStatus.equals("J")) {
                view.showTipNotification(ResManager.loadKDString("仅冻结的单据允许解冻。", "ContractUtil_35",
                        "fi-er-business", new Object[0]));
                return false;
            }
            // 解冻后状态
            String beforeStatus = bill.getString("beforefrozenstatu");
            bill.set("billstatus", beforeStatus);
            SaveServiceHelper.save(new DynamicObject[]{bill});
            view.invokeOperation("refresh");
            return true;
        }
        return false;
    }


    /**
     * 判断操作执行前是否以下操作：
     * <p>
     * 1.推单
     * <p>
     * 2.作废
     *
     * @param opKey
     * @return
     */
    public static boolean isFrozenOp(String opKey) {
        // The entries are regex prefixes, so any key starting with push or invalid counts, such as
        // pushxxx.
        return frozenOPs.stream().anyMatch(s -> {
            Pattern p = Pattern.compile(s);
            Matcher m = p.matcher(opKey);
            return m.find();
        });
    }

    public static void setCurrency(IDataModel model) {
        DynamicObject headCurrency = (DynamicObject) model.getValue("currency");if (headCurrency == null) {return;}
        model.setValue("contractcurrency", headCurrency);
    }

    /** 清空所有费用信息的金额
     * @param model
     * @param view
     */
    public static void clearExpAmount(IDataModel model, IFormView view) {
        DynamicObjectCollection expcoll = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        for (int i =0; i<expcoll.size();i++){
            model.setValue("expenseamount", BigDecimal.ZERO, i);
            model.setValue("currexpenseamount", BigDecimal.ZERO, i);
            model.setValue("taxamount", BigDecimal.ZERO, i);
            model.setValue("orientryamount", BigDecimal.ZERO, i);
            view.updateView("expenseamount", i);
        }
    }

    /** 变更单单据头的关联合同
     * @param model
     */
    public static void changeBillHeadContractsconn(IDataModel model, String entry) {
        // A null entry also triggers the rebuild; only other named entries are skipped.
        if(entry != null &&  !"expenseentryentity".equals(entry))
            return;

        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
        IDataEntityProperty contractsconn = properties.get("contractsconn");
        if(contractsconn != null){
            String contractno;
            // Blank contract numbers are dropped and duplicates are kept once, joined with ",".
            contractno =  model.getEntryEntity("expenseentryentity").stream()
                    .map(it -> it.getString("entrycontractno"))
                    .filter(StringUtils::isNotBlank)
                    .distinct()
                    .collect(Collectors.joining(","));
            model.setValue("contractsconn", contractno);
        }

    }

    public static boolean checkMultiPublicReim(ListSelectedRowCollection rows, IFormView view) {
        Set<String> errFields = new HashSet<>(5);
        // 只选一张单据时无需比较
        if(rows.size()==1)
            return true;

        ListSelectedRow baseRow = rows.get(0);
        DynamicObject base = QueryServiceHelper.queryOne("er_contractbill", CONTRACT_HEAD_FIELD,
                new QFilter[] { new QFilter("id", "=", baseRow.getPrimaryKeyValue()) });
        DynamicObject item;
        for(int index = 1; index < rows.size(); index++){
            ListSelectedRow itemRow = rows.get(index);
            item = QueryServiceHelper.queryOne("er_contractbill", CONTRACT_HEAD_FIELD, new QFilter[] { new QFilter( "id", "=", itemRow.getPrimaryKeyValue()) });
            // 经办人
            if(item.getLong("applier") != base.getLong("applier"))
                errFields.add(ResManager.loadKDString("经办人", "ContractUtil_2",
                        "fi-er-business"));
            // 核算组织
            if(item.getLong("costcompany") != base.getLong("costcompany"))
                errFields.add(ResManager.loadKDString("核算组织", "ContractUtil_3",
                        "fi-er-business"));
            // 多币别
            if(item.getBoolean("iscurrency") ^ base.getBoolean("iscurrency"))
                errFields.add(ResManager.loadKDString("多币别", "ContractUtil_4",
                        "fi-er-business"));
            // 乙方类型
            if(!item.getString("partbtype").equals(base.getString("partbtype")))
                errFields.add(ResManager.loadKDString("乙方类型", "ContractUtil_5",
                        "fi-er-business"));
            // 乙方
            if(item.getLong("partb") != base.getLong("partb"))
                errFields.add(ResManager.loadKDString("乙方", "ContractUtil_6",
                        "fi-er-business"));
        }

        if (errFields.size() > 0) {
            String msg = String.join(",",errFields);
            view.showTipNotification(String.format(
                    ResManager.loadKDString("已选单据%1$s不一致，请检查。", "ContractUtil_1",
                            "fi-er-business"), msg));
            return false;
        }
        return true;
    }

    public static void controlEndDate(IDataModel model, Object newValue, DateEdit endDateControl) {
        // 设置截止日期字段的可选日期最小值
        if(newValue == null)
            return;

        Date beginDate = (Date)newValue;
        // The end date may not be earlier than the start date; an existing earlier end date is
        // pulled up to the start date.
        endDateControl.setMinDate((Date)newValue);
        // 刷新可选值之后，重置截止日期中已过期的日期数据
        Date endDate = (Date)model.getValue("enddate");
        if(endDate == null)
            return;

        if(endDate.before(beginDate))
            model.setValue("enddate", beginDate);
    }


    /**
     * 导入处理单据头
     *
     * @param dataMap
     * @return
     */
    public static String handleHeadDataForContractBill(Map<String, Object> dataMap) {

        //结束日期判断
        Date stardate = new Date();
        // Date format and order are only checked when an end date is present. The start date must
        // then parse, or a RuntimeException wraps the ParseException.
        if(dataMap.get("enddate") != null){
            String formatType = (String) dataMap.get("enddate");
            Date enddate = new Date();
            //日期格式验证
            if(checkBizdate(formatType) || checkBizdate((String)dataMap.get("startdate")) || checkBizdate((String)dataMap.get("signdate"))){
                throw new KDBizException(ResManager.loadKDString("签约日期、起始日期、截止日期中存在错误的日期格式", "ContractUtil_34", "fi-er-business"));
            }
            try {
                stardate = new SimpleDateFormat("yyyy-MM-dd").parse((String)dataMap.get("startdate"));
                enddate = new SimpleDateFormat("yyyy-MM-dd").parse(formatType);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            if(enddate.before(stardate)){
                throw new KDBizException(ResManager.loadKDString("截止日期不能早于起始日期。", "ContractUtil_7",
                        "fi-er-business"));
            }
        }
        //合同编码查重
        String code = (String) dataMap.get("contractcode");
        // Any existing bill with the same contract code blocks the import, whatever its bill type.
        // checkContractCode, by contrast, skips non-default types.
        DynamicObjectCollection exists = QueryServiceHelper.query("er_contractbill", "billno,stdbilltype", new QFilter[]{new QFilter("contractcode", "=", code)});
        if (exists.size() > 0) {
            throw new KDBizException(ResManager.loadKDString("合同号已存在，请修改后提交。", "ContractUtil_26",
                    "fi-er-business"));
        }
        // 币别
        JSONObject contractcurrency = (JSONObject) dataMap.get("contractcurrency");
        String contractcurrencyNumber = contractcurrency.getString("number");// 合同付款币别（MB）
        Map<String, Object> exchangeRateAndQuoteMap = getExchangerate(dataMap, contractcurrencyNumber);
        BigDecimal exchangerate = (BigDecimal)exchangeRateAndQuoteMap.get("exchangeRate");
        String expquotetype = ObjectUtils.defaultIfNull((String) exchangeRateAndQuoteMap.get("quoteType"), "0");

        // An explicit changerate in the import wins over the looked-up rate. It is normalised to
        // BigDecimal, and a value that cannot be parsed is rejected.
        Object changerate = dataMap.get("changerate");
        if (changerate != null) {
            try {
                changerate = new BigDecimal(String.valueOf(changerate));
                dataMap.put("changerate", changerate);
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("汇率格式不正确。", "ErBillBaseImportHandle_10", "fi-er-opplugin", new Object[0]));
            }
        } else {
            changerate = exchangerate;
        }
        // This is reached only when no rate was supplied and the rate table returned none for this
        // currency pair and date.
        if (changerate == null) {
            throw new KDBizException(ResManager.loadKDString("该币别在汇率表中没有对应的汇率，请联系管理员进行设置或手工填写汇率。", "ErPubBillInitImportBaseHandle_27", "fi-er-opplugin", new Object[0]));
        }
        // 设置汇率
        dataMap.put("changerate", changerate);
        dataMap.put("quotetype", expquotetype);
        // 设置合同付款币别是否不同于本位币
        if(!contractcurrencyNumber.equals(((JSONObject) dataMap.get("currency")).getString("number"))){
            dataMap.put("iscurrency", Boolean.TRUE);
        }else{
            dataMap.put("iscurrency", Boolean.FALSE);
        }

        JSONArray expenseEntry = (JSONArray) dataMap.get("expenseentryentity");
        // Every plan row is forced onto the header payment currency, rate and quote type, so rows
        // cannot carry their own currency on import.
        for(int i = 0; i < expenseEntry.size(); i++){
            Map<String, Object> row = (Map)expenseEntry.get(i);
            row.put("entrycurrency", contractcurrency);
            row.put("exchangerate", changerate);
            row.put("expquotetype", expquotetype);
        }

        // This returns null on success; failures are thrown as KDBizException rather than
        // returned.
        return null;
    }

    /**
     * 获取汇率
     * @param data
     * @param entrycurrencyNumber
     * @return
     */
    private static Map<String, Object> getExchangerate(Map<String, Object> data, String entrycurrencyNumber) {

        // 报销汇率
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                new QFilter[]{new QFilter("number", "=", entrycurrencyNumber),
                        new QFilter("enable", "=", "1")});

        if (dynamicObject == null) {
            String msg = String.format(
                    ResManager.loadKDString("编码为%s的币别不存在。", "ContractUtil_8",
                            "fi-er-business"), entrycurrencyNumber);
            throw new KDBizException(msg);
        }else {

            Date curr = null;
            try {
                // Parameter value 0 takes the rate as of today. Any other value uses the sign
                // date, which must then be present and in yyyy-MM-dd form.
                int exchangeRateFrom = SystemParamterUtil
                        .getExchangeRateFrom(((JSONObject) data.get("company")).getLong("id"));// 汇率带出类型 0-当前日期 其他-签约日期
                if (0 == exchangeRateFrom) {
                    curr = new Date();
                } else {
                    SimpleDateFormat siDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    curr = siDateFormat.parse(data.get("signdate").toString());
                }
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            // 整单币种走MB汇率
            return CommonServiceHelper.getExchangeRateAndQuoteTypeNoDefault(
                    ((JSONObject) data.get("company")).getLong("id"),
                    ((JSONObject) data.get("costcompany")).getLong("id"),
                    (Long) dynamicObject.getPkValue(),
                    ((JSONObject) data.get("currency")).getLong("id"),
                    curr);
        }
    }

    /**
     * 导入处理明细
     *
     * @param dataMap
     * @return
     */
    public static String handleExpEntryDataForContractBill(Map<String, Object> dataMap) {

        JSONArray expenseEntry = (JSONArray) dataMap.get("expenseentryentity");

        BigDecimal originalamount = BigDecimal.ZERO;// 不含税金额
        BigDecimal oriapplyamount = BigDecimal.ZERO;// 申请金额
        BigDecimal applyamount = BigDecimal.ZERO;// 申请金额(MB)
        BigDecimal balanceamount = BigDecimal.ZERO;// 报销余额
        BigDecimal oribalanceamount = BigDecimal.ZERO;// 报销余额
        BigDecimal usedamount = BigDecimal.ZERO;// 已报销金额
        BigDecimal oriusedamount = BigDecimal.ZERO;// 已报销金额
        BigDecimal billcanloanamount = BigDecimal.ZERO;// 可借款(本)
        BigDecimal oricanloanamount = BigDecimal.ZERO;// 可借款
        BigDecimal loanedamount = BigDecimal.ZERO;//已借款（本）
        BigDecimal oriloanedamount = BigDecimal.ZERO;//已借款
        BigDecimal notpayamount = BigDecimal.ZERO;// 未付金额（本）
        BigDecimal orinotpayamount = BigDecimal.ZERO;// 未付金额
        BigDecimal payedamount = BigDecimal.ZERO;// 已付金额（本）
        BigDecimal oripayedamount = BigDecimal.ZERO;// 已付金额
        BigDecimal billtaxamount = BigDecimal.ZERO;//合同税额
        BigDecimal tolpaypercent = BigDecimal.ZERO;//付款比例总和
        BigDecimal prorataamount = BigDecimal.ZERO;//合同金额含税
        BigDecimal proratataxamount = BigDecimal.ZERO;//合同税额
        boolean paybyrata = Boolean.FALSE;//按比例付款
        //获取合同金额
        if(dataMap.get("paybyrata") != null){
            paybyrata = (Boolean) dataMap.get("paybyrata");
        }
        // The prorata contract amount and contract tax are read only when paybyrata is true;
        // otherwise they stay zero.
        if(paybyrata && dataMap.get("prorataamount") != null){
            prorataamount = new BigDecimal((String) dataMap.get("prorataamount"));
        }
        //获取合同税额
        if(paybyrata && dataMap.get("proratataxamount") != null){
            proratataxamount = new BigDecimal((String) dataMap.get("proratataxamount"));
        }
        JSONObject contractcurrencyjson = (JSONObject) dataMap.get("contractcurrency");
        DynamicObject contractcurrency = ImportUtils
                .getCurrencyIdByNumber(contractcurrencyjson.getString("number"));
        BigDecimal diff = ErStdConfig.getAccentryDiffRange();
        JSONObject currencyjson = (JSONObject) dataMap.get("currency");
        DynamicObject currency = ImportUtils
                .getCurrencyIdByNumber(currencyjson.getString("number"));

        Object projectTypeExpItemNumbers = dataMap.get("projectTypeExpItemNumbers");

        for (int i = 0; i < expenseEntry.size(); i++) {
            Map<String, Object> row = (Map) expenseEntry.get(i);

            row.put("entrycurrency", contractcurrency);
            row.put("expquotetype", dataMap.get("quotetype"));
            row.put("exchangerate", dataMap.get("changerate"));

            // 验证费用明细的费用项目与项目类型是否有关联
            if (projectTypeExpItemNumbers != null) {
                String expenseitemnumber = ((JSONObject) row.get("expenseitem")).getString("number");
                List<String> ptExpItemNumbers = (List<String>)projectTypeExpItemNumbers;
                if(!ptExpItemNumbers.contains(expenseitemnumber)){
                   return  ResManager.loadKDString(String.format("编码为%s的费用项目与业务分类所关联的费用项目不匹配。", expenseitemnumber), "ContractUtil_9", "fi-er-business");
                }
            }
            //预计付款日期的格式验证
            if(checkBizdate((String)row.get("happendate"))){
                throw new KDBizException(ResManager.loadKDString("预计付款日期格式错误", "ContractUtil_33",
                        "fi-er-business"));
            }
            // 按比例付款
            if(paybyrata && prorataamount.compareTo(BigDecimal.ZERO) == 0){
                return ResManager.loadKDString("按比例付款必须填写:合同金额(prorataamount)。", "ContractUtil_22",
                        "fi-er-business");
            }
            if(paybyrata && row.get("paypercent") == null){
                return ResManager.loadKDString("按比例付款必须填写付款计划分录的付款比例。", "ContractUtil_24",
                        "fi-er-business");
            }
            // 不按比例付款，报销金额必录
            if(!paybyrata && row.get("expenseamount") == null){
                return ResManager.loadKDString("合同不按比例付款时，必须填写含税金额。", "ContractUtil_25",
                        "fi-er-business");
            }

            // 按比例付款时设置金额
            BigDecimal paypercent = BigDecimal.ZERO;
            BigDecimal expenseamount;
            if(paybyrata){
                // entrycurrency was just replaced on the row by the DynamicObject looked up above,
                // so this cast relies on that earlier put.
                DynamicObject entrycurrency = (DynamicObject) row.get("entrycurrency");
                paypercent = row.get("paypercent") == null ? BigDecimal.ZERO
                        : new BigDecimal((String) row.get("paypercent"));

                // The row amount is the contract amount times the percentage over 100, rounded to
                // the entry currency precision. Example: 1000 at 30% gives 300.00.
                expenseamount = prorataamount.multiply(paypercent)
                        .divide(BigDecimal.valueOf(100), entrycurrency.getInt("amtprecision"), RoundingMode.HALF_EVEN);
                row.put("expenseamount",expenseamount);
            }else{
                expenseamount = new BigDecimal((String) row.get("expenseamount"));
            }
            // 本位币精度
            int amtprecision = currency.getInt("amtprecision");
            // 汇率
            BigDecimal exchangerate = (BigDecimal) row.get("exchangerate");
            String expquotetype = (String) row.get("expquotetype");
            // 报销原币申请金额
            oriapplyamount = oriapplyamount.add(expenseamount);//获取合同金额
            tolpaypercent = tolpaypercent.add(paypercent);
            // The percentage total and the tail difference can only be checked once every row has
            // been added, so this runs on the last row only.
            if(i == expenseEntry.size() -1 && paybyrata){
                if(paybyrata && tolpaypercent.compareTo(new BigDecimal(100)) != 0){
                    return ResManager.loadKDString("付款比例合计必须等于百分之100,请先修改付款比例。", "ContractUtil_23",
                            "fi-er-business");
                }
                // When payment is by ratio, the last plan row absorbs the rounding gap between the
                // summed row amounts and prorataamount. If the gap exceeds the configured
                // accentryDiffRange in either direction, import stops with a message. Example:
                // prorataamount 100.00 split 33.33/33.33/33.33 gives a sum of 99.99 and a gap of
                // -0.01, so the last row becomes 33.34.
                BigDecimal tailDiff = oriapplyamount.subtract(prorataamount);// 如果不相等，需再对尾行单独处理（尾差）

                if (!(oriapplyamount.compareTo(prorataamount) == 0)) {
                    if (tailDiff.compareTo(diff) > 0 || (tailDiff.compareTo(diff.multiply(BigDecimal.valueOf(-1))) < 0)) {
                        String msg = String
                                .format(ResManager.loadKDString(
                                        "含税金额合计和合同金额差异为%s,超过全局参数accentryDiffRange设置的范围,若继续引入请修改参数accentryDiffRange范围。",
                                        "ContractUtil_27", "fi-er-business"), tailDiff);

                        return msg;
                    }
                    expenseamount = expenseamount.add(tailDiff.multiply(BigDecimal.valueOf(-1)));
                    oriapplyamount = oriapplyamount.add(tailDiff.multiply(BigDecimal.valueOf(-1)));
                    row.put("expenseamount",expenseamount);
                }
            }
            logger.info(
                    i + ">>>>>>>>>>>>>expenseentryentity 计算本位币>>>>>" + "exchangerate " + exchangerate + "&&  amtprecision "
                            + amtprecision + "&&  expquotetype " + expquotetype);
            // 金额*汇率
            BigDecimal currexpenseamount = AmountUtils.getCurrencyAmount(expenseamount, exchangerate, amtprecision,
                    expquotetype);

            // 本位币报销金额
            row.put("currexpenseamount", currexpenseamount);
            // 本位币立项金额
            row.put("acexpeapprovecurramount", currexpenseamount);
            // 立项金额
            row.put("acexpeapproveamount", expenseamount);

            // 已报销金额
            BigDecimal reimbursedamount = BigDecimal.ZERO;
            Object reimbursedamountobj = row.get("reimbursedamount");
            if(reimbursedamountobj != null){
                reimbursedamount = new BigDecimal((String) reimbursedamountobj);
                if(reimbursedamount.compareTo(expenseamount)> 0){
                    return ResManager.loadKDString("已报销金额不能大于含税金额。", "ContractUtil_10",
                            "fi-er-business");
                }
            }
            BigDecimal orgiexpebalanceamount = expenseamount.subtract(reimbursedamount);
            row.put("orgiexpebalanceamount", orgiexpebalanceamount);

            // 已预付金额
            BigDecimal pushedamount = BigDecimal.ZERO;
            Object pushedamountobj = row.get("pushedamount");
            if(pushedamountobj != null){
                pushedamount = new BigDecimal((String) pushedamountobj);
                if(pushedamount.compareTo(expenseamount)> 0){
                    return ResManager.loadKDString("已预付金额不能大于含税金额。", "ContractUtil_11",
                            "fi-er-business");
                }
            }
            BigDecimal canloanamount = expenseamount.subtract(pushedamount);
            // 可预付(立项)金额
            row.put("canloanamount", expenseamount.subtract(pushedamount));

            // 已付金额
            BigDecimal oriexppayedamount = BigDecimal.ZERO;
            BigDecimal exppayedamount = BigDecimal.ZERO;
            Object oriexppayedamountobj = row.get("oriexppayedamount");
            if(oriexppayedamountobj != null){
                oriexppayedamount = new BigDecimal((String) row.get("oriexppayedamount"));
                if(oriexppayedamount.compareTo(expenseamount) > 0){
                    return ResManager.loadKDString("已付金额不能大于含税金额。", "ContractUtil_28",
                            "fi-er-business");
                }
            }
            // 未付金额
            BigDecimal oriexpnotpayamount = BigDecimal.ZERO;
            Object oriexpnotpayamountobj = row.get("oriexpnotpayamount");
            if(oriexpnotpayamountobj != null){
                oriexpnotpayamount = new BigDecimal((String) oriexpnotpayamountobj);
                if(oriexpnotpayamount.compareTo(expenseamount) > 0){
                    return ResManager.loadKDString("未付金额不能大于含税金额。", "ContractUtil_12",
                            "fi-er-business");
                }
            }
            // 未付金额 = 含税金额 - 已付金额
            oriexpnotpayamount = expenseamount.subtract(oriexppayedamount);
            row.put("oriexpnotpayamount", oriexpnotpayamount);

            // 成本中心
            JSONObject entryCostCenter = (JSONObject) row.get("std_entrycostcenter");
            if (entryCostCenter != null) {
                String entryCostCenterNumber = entryCostCenter.getString("number");
                if (entryCostCenterNumber != null) {
                    DynamicObject costCenter = ImportUtils
                            .getCostCenterByNumber(entryCostCenterNumber);
                    if (costCenter == null) {
                        return ResManager.loadKDString(
                                String.format("编码为%s的成本中心不存在。", entryCostCenterNumber), "ContractUtil_13",
                                "fi-er-business");
                    }
                }
            }

            int conamtprecision = contractcurrency.getInt("amtprecision");

            // 税额
            Object taxamountobj = row.get("taxamount");
            BigDecimal taxamount = BigDecimal.ZERO;
            if (taxamountobj == null) {
                // 计算税率和税额
                Object taxrate = row.get("taxrate");// 影响单据头不含税金额，含税金额
                if (taxrate != null) {
                    // 税率
                    BigDecimal rate = new BigDecimal((String) taxrate).divide(new BigDecimal("100"));
                    // 税额 = 含税金额/(1+税率)*税率
                    taxamount = expenseamount.divide(BigDecimal.ONE.add(rate), conamtprecision, 4)
                            .multiply(rate).setScale(conamtprecision, 4);
                }
            } else {
                taxamount = new BigDecimal((String) taxamountobj);
            }
            // 单据头标准-合同税额
            billtaxamount = billtaxamount.add(taxamount);
            if(i == expenseEntry.size() -1 && paybyrata && proratataxamount.compareTo(BigDecimal.ZERO) > 0){
                if(paybyrata && tolpaypercent.compareTo(new BigDecimal(100)) != 0){
                    return ResManager.loadKDString("付款比例合计必须等于百分之100,请先修改付款比例。", "ContractUtil_23",
                            "fi-er-business");
                }
                // This is the same tail-difference rule as for amounts, applied to tax. It only
                // runs when a contract tax amount was supplied, and afterwards the header tax
                // total is pinned to proratataxamount.
                BigDecimal tailDiff = billtaxamount.subtract(proratataxamount);// 如果不相等，需再对尾行单独处理（尾差）

                if (!(billtaxamount.compareTo(proratataxamount) == 0)) {
                    if (tailDiff.compareTo(diff) > 0 || (tailDiff.compareTo(diff.multiply(BigDecimal.valueOf(-1))) < 0)) {
                        String msg = String
                                .format(ResManager.loadKDString(
                                        "税额分录合计和合同税额差异为%s,超过全局参数accentryDiffRange设置的范围,若继续引入请修改参数accentryDiffRange范围。",
                                        "ContractUtil_30", "fi-er-business"), tailDiff);

                        return msg;
                    }
                    taxamount = taxamount.add(tailDiff.multiply(BigDecimal.valueOf(-1)));
                    billtaxamount = proratataxamount;
                }
            }
            row.put("taxamount", taxamount);
            row.put("actaxamount", taxamount);
            // 不含税金额（报销金额） = 含税金额（报销金额） - 税额
            BigDecimal orientryamount = expenseamount.subtract(taxamount);
            // 报销金额（不含税）
            row.put("orientryamount", orientryamount);
            row.put("acorientryamount", orientryamount);

            exppayedamount = AmountUtils.getCurrencyAmount(oriexppayedamount, exchangerate, amtprecision, expquotetype);
            // 已付金额（本）
            row.put("exppayedamount", exppayedamount);

            BigDecimal expnotpayamount = currexpenseamount.subtract(exppayedamount);
            // 未付金额（本）
            row.put("expnotpayamount", expnotpayamount);

            // 已报销金额（本币）
            BigDecimal reimbursedcurramount = AmountUtils.getCurrencyAmount(reimbursedamount, exchangerate, amtprecision,
                    expquotetype);
            row.put("reimbursedcurramount", reimbursedcurramount);
            // 报销余额（本币）
            BigDecimal expebalanceamount = currexpenseamount.subtract(reimbursedcurramount);
            row.put("expebalanceamount", expebalanceamount);
            // 已预付金额（本币）
            BigDecimal pushedcurramount = AmountUtils.getCurrencyAmount(pushedamount, exchangerate, amtprecision,
                    expquotetype);
            row.put("pushedcurramount", pushedcurramount);
            // 可预付金额（本币）
            BigDecimal canloancurramount = currexpenseamount.subtract(pushedcurramount);
            row.put("canloancurramount", canloancurramount);
            BigDecimal num = row.get("num") == null ? BigDecimal.ZERO
                    : new BigDecimal((String) row.get("num"));
            if(BigDecimal.ZERO.compareTo(num) != 0){
                row.put("exppricewithtax", expenseamount.divide(num, amtprecision, RoundingMode.HALF_UP));
            }

            // 申请金额(本) = 申请金额(本) + 报销金额(MB)
            applyamount = applyamount.add(currexpenseamount);
            //不含税金额 = 不含税金额 + 报销金额（不含税）
            originalamount = originalamount.add(orientryamount);

            // 报销余额 = 报销余额 + 报销金额 - 已报销金额
            balanceamount = balanceamount.add(expebalanceamount);
            oribalanceamount = oribalanceamount.add(orgiexpebalanceamount);
            // 可借款(本)

            billcanloanamount = billcanloanamount.add(canloancurramount);
            oricanloanamount = oricanloanamount.add(canloanamount);
            orinotpayamount = orinotpayamount.add(oriexpnotpayamount);
            // 未付金额
            notpayamount = notpayamount.add(expnotpayamount);
            // 已报销金额
            usedamount = usedamount.add(reimbursedcurramount);
            oriusedamount = oriusedamount.add(reimbursedamount);
            // 已付金额
            payedamount = payedamount.add(exppayedamount);
            oripayedamount = oripayedamount.add(oriexppayedamount);

            // 已借款
            loanedamount = loanedamount.add(pushedcurramount);
            oriloanedamount = oriloanedamount.add(pushedamount);
        }

        dataMap.put("originalamount", originalamount);// 单据头不含税金额
        dataMap.put("contractamount", oriapplyamount);// 合同金额
        dataMap.put("oriapplyamount", oriapplyamount); // 合同原币申请金额
        dataMap.put("applyamount", applyamount); // 分录报销金额（本币）的合计
        dataMap.put("balanceamount", balanceamount); // 报销余额（本币） = 报销金额（本币）- 已报销金额（本币）
        dataMap.put("oribalanceamount", oribalanceamount); // 报销余额
        dataMap.put("usedamount", usedamount); // 已报销金额（本币）
        dataMap.put("oriusedamount", oriusedamount); // 已报销金额
        dataMap.put("billcanloanamount", billcanloanamount); // 可借款(本)
        dataMap.put("oricanloanamount", oricanloanamount); // 可借款
        dataMap.put("loanedamount", loanedamount);// 已借款（本币）
        dataMap.put("oriloanedamount", oriloanedamount);// 已借款
        dataMap.put("notpayamount", notpayamount); // 未付金额（本币）
        dataMap.put("orinotpayamount", orinotpayamount); // 未付金额
        dataMap.put("availableamount", notpayamount); // 可用金额
        dataMap.put("oriavailableamount", orinotpayamount); // 可用金额
        dataMap.put("payedamount", payedamount); // 已付金额（本币）
        dataMap.put("oripayedamount", oripayedamount); // 已付金额
        dataMap.put("invoiceamountremain", applyamount); // 可开票金额
        dataMap.put("billtaxamount", billtaxamount); // 单据头合同税额

        return null;
    }

    /**
     * 导入处理合同方
     */
    public static String handlepartyEntryDataForContractBill(Map<String, Object> dataMap) {

        JSONArray partyentry = (JSONArray) dataMap.get("contractpartyentry");
        // 签约方数量校验
        if (partyentry.size() < 2) {
            return ResManager.loadKDString("签约方分录，要有一条甲方与一条乙方。", "ContractUtil_14",
                    "fi-er-business");
        }

        int partA = 0;
        int partB = 0;
        String partName = "";
        for (int i = 0; i < partyentry.size(); i++) {
            Map<String, Object> row = (Map) partyentry.get(i);
            String signcontract = (String) row.get("signcontract");
            JSONObject contractparty = (JSONObject) row.get("contractparty");
            if ("0".equals(signcontract)) {

                dataMap.put("partanew", contractparty);
                dataMap.put("partatypenew", row.get("partytype"));
                partA++;
                // Party A's entity is filled in only when it is an organisation; partanew and
                // partatypenew keep whatever type was given.
                if ("bos_org".equals(row.get("partytype"))) {

                    dataMap.put("parta", contractparty);
                }
            } else if ("1".equals(signcontract)) {
                dataMap.put("partb", contractparty);
                dataMap.put("partbtype", row.get("partytype"));
                partB++;
            }
            if (partA > 1) {
                return ResManager.loadKDString("签约方分录，只能有一条甲方信息。", "ContractUtil_15",
                        "fi-er-business");
            }
            if (partB > 1) {
                return ResManager.loadKDString("签约方分录，只能有一条乙方信息。", "ContractUtil_16",
                        "fi-er-business");
            }
        }

        if (partA == 0 || partB == 0) {
            return ResManager.loadKDString("签约方分录，要有一条甲方与一条乙方。", "ContractUtil_14",
                    "fi-er-business");
        }

        // 组织编码集合
        Set orgset = (Set) partyentry.stream()
                .filter(v -> ((String) ((Map) v).get("partytype")).equals("bos_org")).map(row -> {
                    JSONObject jsonObject = (JSONObject) ((Map) row).get("contractparty");
                    return jsonObject.get("number");
                }).collect(Collectors.toSet());
        // 客户编码集合
        Set cusset = (Set) partyentry.stream()
                .filter(v -> ((String) ((Map) v).get("partytype")).equals("bd_customer"))
                .map(row -> {
                    JSONObject jsonObject = (JSONObject) ((Map) row).get("contractparty");
                    return jsonObject.get("number");
                }).collect(Collectors.toSet());
        // 供应商编码集合
        Set supset = (Set) partyentry.stream()
                .filter(v -> ((String) ((Map) v).get("partytype")).equals("bd_supplier"))
                .map(row -> {
                    JSONObject jsonObject = (JSONObject) ((Map) row).get("contractparty");
                    return jsonObject.get("number");
                }).collect(Collectors.toSet());
        // 行政组织编码集合
        Set adminorgset = (Set) partyentry.stream()
                .filter(v -> ((String) ((Map) v).get("partytype")).equals("bos_adminorg"))
                .map(row -> {
                    JSONObject jsonObject = (JSONObject) ((Map) row).get("contractparty");
                    return jsonObject.get("number");
                }).collect(Collectors.toSet());

        // Org and admin-org parties are limited to org patterns 1 and 2. Customers and suppliers
        // are limited by the base-data filter of the cost company.
        DynamicObjectCollection orgColl = QueryServiceHelper.query("bos_org", "id,name,number",
        new QFilter[]{new QFilter("number", "in", orgset),
                new QFilter("orgpattern.patterntype", "in", new String[]{"1", "2"})});

        DynamicObjectCollection adminorgColl = QueryServiceHelper.query("bos_adminorg", "id,name,number",
                new QFilter[] { new QFilter("number", "in", adminorgset),
                        new QFilter("orgpattern.patterntype", "in", new String[] { "1", "2" }) });

        JSONObject company = (JSONObject) dataMap.get("costcompany");
        Long companyId = company.getLong("id");
        QFilter baseDataFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_customer", companyId);
        Map<Object, DynamicObject> cusColl = BusinessDataServiceHelper.loadFromCache("bd_customer",
        "id, name,number, enable", new QFilter[] { new QFilter("number", "in", cusset).and(baseDataFilter1) });
        QFilter baseDataFilter3 = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", companyId);
        Map<Object, DynamicObject> supColl = BusinessDataServiceHelper.loadFromCache("bd_supplier",
        "id, name,number, enable", new QFilter[] { new QFilter("number", "in", supset).and(baseDataFilter3) });

        // 循环处理签约方
        for (int i = 0; i < partyentry.size(); i++) {
            Map<String, Object> row = (Map) partyentry.get(i);
            // 签约方类型
            String partytype = (String) row.get("partytype");
            DynamicObject[] accountBanks = null;
            PayerTypeEnum partyEnum = PayerTypeEnum.getValue(partytype);
            JSONObject contractparty = (JSONObject) row.get("contractparty");
            String signcontract = (String) row.get("signcontract");
            if ( "bos_org".equals(partytype)) {
                List<DynamicObject> collect = orgColl.stream().filter(v -> v.get("number").equals(contractparty.getString("number")))
                		.collect(Collectors.toList());
                if (collect.size() == 0){
                	return ResManager.loadKDString(String.format("签约方类型为公司，编码为%s的签约方不存在。", 
                			contractparty.getString("number")), "ContractUtil_17",
                            "fi-er-business");
                } else {
                	// 其他签约方名称拼接到partother
                	if ("2".equals(signcontract)) {
                		partName = String.format("%1$s%2$s%3$s", partName, ";", collect.get(0).get("name"));
                	}
                }
            } else if (PayerTypeEnum.SUPPLIER == partyEnum) {
            	
            	List<DynamicObject> collect = supColl.values().stream().filter(v -> v.get("number").equals(contractparty.getString("number")))
            	    .collect(Collectors.toList());
            	if(collect.size() == 0){
            		return ResManager.loadKDString(String.format("签约方类型为%1$s,编码为%2$s的签约方不存在。", partyEnum.getTypeName(), 
                			contractparty.getString("number")), "ContractUtil_21",
                            "fi-er-business");
            	} else {
            		if ("2".equals(signcontract)) {
                		partName = String.format("%1$s%2$s%3$s", partName, ";", collect.get(0).get("name"));
                	}
            	}
            } else if (PayerTypeEnum.CUSTOMER == partyEnum) {
            	
            	List<DynamicObject> collect = cusColl.values().stream().filter(v -> v.get("number").equals(contractparty.getString("number")))
                	    .collect(Collectors.toList());
            	if(collect.size() == 0){
            		return ResManager.loadKDString(String.format("签约方类型为%1$s,编码为%2$s的签约方不存在。", partyEnum.getTypeName(), 
                			contractparty.getString("number")), "ContractUtil_21",
                            "fi-er-business");
            	} else {
            		if ("2".equals(signcontract)) {
                		partName = String.format("%1$s%2$s%3$s", partName, ";", collect.get(0).get("name"));
                	}
            	}
            } else if ("bos_adminorg".equals(partytype)) {
                List<DynamicObject> collect = adminorgColl.stream().filter(v -> v.get("number").equals(contractparty.getString("number")))
                		.collect(Collectors.toList());
                if (collect.size() == 0){
                	return ResManager.loadKDString(String.format("签约方类型为公司，编码为%s的签约方不存在。", 
                			contractparty.getString("number")), "ContractUtil_37",
                            "fi-er-business");
                } else {
                	// 其他签约方名称拼接到partother
                	if ("2".equals(signcontract)) {
                		partName = String.format("%1$s%2$s%3$s", partName, ";", collect.get(0).get("name"));
                	}
                }
            } 
        }
        
        // Names are joined with a leading ";", so the first separator is dropped here. With no
        // extra parties, partother stays the empty string.
        if (partName != null && partName.startsWith(";")) {
            partName = partName.substring(1);
        } 
        dataMap.put("partother", partName);

        return null;

    }

    /**
     * 未填写联系人时，带出签约方的默认联系人及电话
     */
    public static void setLinkman(Map<String, Object> row, List<DynamicObject> cucollect, String partytype) {
        Object contactPerson = row.get("contactperson");
        if (contactPerson != null)
            return;

        QFilter defQ = new QFilter("entry_linkman.isdefault_linkman", "=", Boolean.TRUE);
        DynamicObjectCollection parts = QueryServiceHelper.query(partytype,
                CONTACT_SELECT_FIELD, new QFilter[] { new QFilter("id", "=", cucollect.get(0).getPkValue()), defQ });
        if (parts == null || parts.size() == 0)
            return;
        DynamicObject contact = parts.get(0);
        row.put("contactperson", contact.get("entry_linkman.contactperson"));
        row.put("signtel", contact.get("entry_linkman.phone"));
    }

    /**
     * 多选合同申请单操作时校验上下游关联单据
     *
     * @param rows
     * @param view
     * @return
     */
    public static boolean checkRelationContract(IFormView view, ListSelectedRowCollection rows, String bill) {
        boolean res = true;
        Set<String> hashSet = Sets.newHashSetWithExpectedSize(2);//框架合同
        Set<String> billnoSet = Sets.newHashSetWithExpectedSize(1);//当前合同编号
        // The "new StringBuilder()" and "LocalDate.now()" lines have no effect.
        new StringBuilder();
        for (int index = 0; index < rows.size(); index++) {
            ListSelectedRow row = rows.get(index);
            // 检验是否 关联项目云
            DynamicObject curr = QueryServiceHelper.queryOne("er_contractbill",
                    "company,frameworkcontract,enddate,billno",
                    new QFilter[] { new QFilter("id", "=", row.getPrimaryKeyValue()) });
            String contractType = SystemParamterUtil.getRelationContract((Long) curr.get("company"));
            // The frameworkcontract flag is collected as a string; two distinct values mean
            // framework and non-framework contracts were mixed.
            hashSet.add(curr.getString("frameworkcontract"));
            // Relation type "0" means the contract is linked to a project-cloud contract, and
            // pushing is refused.
            if (contractType.equals("0")) {
                view.showTipNotification(String.format(
                        ResManager.loadKDString("第%1$s行单据，集成设置关联合同为项目云合同，合同台账不允许下推对公单据。", "ContractBillList_5", "fi-er-formplugin"),
                        row.getRowKey() + 1));
                res = false;
            }
            // 多选\单选 超过截至日期不可下推
            Boolean contractdeadlinecontrol = ErStdConfig.getContractDeadlineControl();
            // The deadline check runs only when the global control flag is false. Dates are
            // reduced to yyyy-MM-dd, so the end date itself is still allowed.
            if (!contractdeadlinecontrol) {
                Date enddate = TripCommonUtil.strToDate(TripCommonUtil.DateToStr((Date) curr.get("enddate")), "yyyy-MM-dd");
                Date now = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(new Date()), "yyyy-MM-dd");
                LocalDate.now();
                if (now.after(enddate)) {
                    // Only the first expired bill is reported, because res is already false after
                    // it.
                    if (res) {
                        view.showTipNotification(String.format(
                                ResManager.loadKDString("单据编号：%1$s,已超过合同截止日期，不能下推%2$s。", "ContractBillList_5", "fi-er-formplugin"),
                                curr.get("billno"), bill));
                        res = false;
                    }
                }
            }
            // 框架合同不允许多对一生成下游单据
            Boolean frameworkcontract = curr.getBoolean("frameworkcontract");
            // A framework contract cannot be combined with other framework contracts into one
            // downstream bill.
            if (frameworkcontract) {
                billnoSet.add(curr.getString("billno"));
            }
        }
        if (hashSet.size() > 1 && res) {
            res = false;
            view.showTipNotification(String
                    .format(ResManager.loadKDString("不允许同时选择框架合同与非框架合同下推%1$s。", "ContractBillList_5", "fi-er-formplugin"), bill));
        }
        if (billnoSet.size() > 1 && res) {
            res = false;
            view.showTipNotification(String
                    .format(ResManager.loadKDString("框架合同不允许多对一生成%1$s。", "ContractBillList_22", "fi-er-formplugin"), bill));
        }
        // 下游存在状态不为H的暂估单时，不可再推
        if (res) {
            List<Object> collect = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // Any downstream estimate bill not in status H blocks the push.
            DynamicObjectCollection ids = QueryServiceHelper.query("er_costestimatebill", "id",
                    new QFilter[] { new QFilter("expenseentryentity.wbsrcbillid", "in", collect),
                            new QFilter("billstatus", "not in", "H") });
            if (ids.size() > 0) {
                res = false;
                view.showTipNotification(String
                        .format(ResManager.loadKDString("下游已存在暂估单，不允许再推%1$s。", "ContractBillList_19", "fi-er-formplugin"), bill));
            }
        }

        return res;

    }

    /**
     * 检查合同号重复性
     *
     * @param stdbilltype 单据类型
     * @param code        合同号
     * @param billNo      当前单据编号
     * @return 合同号重复时返回错误提示，否则返回空串
     */
    public static String checkContractCode(DynamicObject stdbilltype, String code, String billNo) {

        String errorMsg = "";
        // 检查合同号
        if (!StringUtils.isBlank(code)) {
            // 检查是否有相同的合同号
            DynamicObjectCollection exists = QueryServiceHelper.query("er_contractbill",
                    "billno,stdbilltype", new QFilter[] { new QFilter("contractcode", "=", code) });
            QFilter stdF = new QFilter("billformid", "=", "er_contractbill");
            stdF.and(new QFilter("isdefault", "=", "0"));
            DynamicObjectCollection stdTypes = QueryServiceHelper.query("bos_billtype",
                    "id,number,isdefault", new QFilter[] { stdF });
            Set<Long> types = stdTypes.stream().map(stdType -> {
                return (Long) stdType.get("id");
            }).collect(Collectors.toSet());
            // 非默认单据类型不校验合同号
            if (!types.contains(stdbilltype.getPkValue())) {
                Boolean valid = true;
                if (exists.size() > 1) {
                    valid = false;
                }
                if (exists.size() == 1) {
                    DynamicObject existOne = exists.get(0);
                    String eBillNo = existOne.getString("billno");
                    if (!eBillNo.equals(billNo)) {
                        valid = false;
                    }
                }

                if (!valid) {
                    errorMsg = ResManager.loadKDString("合同号已存在，请修改后提交。", "ErContractCodeValidator_0",
                            "fi-er-opplugin");
                }
            }

        }
        return errorMsg;

    }

    /**
     * 校验所选单据是否均为合同申请单
     *
     * @param rows
     * @param view
     * @return
     */
    public static boolean checkBillType(ListSelectedRowCollection rows, IFormView view) {
        boolean res = true;
        for (int index = 0; index < rows.size(); index++) {
            ListSelectedRow row = rows.get(index);
            // 检验是否 为合同申请单
            DynamicObject curr = QueryServiceHelper.queryOne("er_contractbill", "detailtype",
                    new QFilter[] { new QFilter("id", "=", row.getPrimaryKeyValue()) });
            String detailType = curr.getString("detailtype");
            if (!detailType.equals("biztype_applybill")) {
                view.showTipNotification(String.format(
                        ResManager.loadKDString("第%1$s行单据，非合同申请单据。", "ContractUtil_19",
                                "fi-er-business", new Object[0]),
                        row.getRowKey() + 1));
                res = false;
            }
        }

        return res;

    }

    /**
     * Handle project hyper link.
     *
     * @param model the model
     * @param view  the view
     * @param row   the row
     */
    public static void handleProjectHyperLink(IDataModel model, IFormView view, int row) {
        String projectNo = (String) model.getValue("projectbillno", row);
        QFilter projectNoFilter = new QFilter("billno", "=", projectNo);
        DynamicObject project = BusinessDataServiceHelper.loadSingle("er_applyprojectbill", "id", new QFilter[]{projectNoFilter});
        if (ObjectUtils.isEmpty(project)) {
            view.showTipNotification(ResManager.loadKDString("该立项单不存在，请确认。", "ContractUtil_18",
                    "fi-er-business", new Object[0]));
            return;
        }
        ShowPageUtils.openLinkedForm(project.getPkValue().toString(), "er_applyprojectbill", view);
    }

    /**
     * Handle purcontract hyper link.
     *
     * @param model the model
     * @param view  the view
     * @param row   the row
     */
    public static void handlePurContractHyperLink(IDataModel model, IFormView view, int row) {
        String contractNo = (String) model.getValue("wbsrcbillno", row);
        QFilter contractNoFilter = new QFilter("billno", "=", contractNo);
        DynamicObject purcontract = BusinessDataServiceHelper.loadSingle("conm_purcontract", "id",
                new QFilter[]{contractNoFilter});
        if (ObjectUtils.isEmpty(purcontract)) {
            view.showTipNotification(ResManager.loadKDString("该采购合同单不存在，请确认。", "ContractUtil_36",
                    "fi-er-business", new Object[0]));
            return;
        }
        ShowPageUtils.openLinkedForm(purcontract.getPkValue().toString(), "conm_purcontract", view);
    }

    /**
     *
     * <p>检测所选单据是否有下游在途单据。</p>
     * @param OnWayCondition 在途单据状态定义
     * @return 存在在途单据的实体编号列表
     */
    public static List checkHasOnWayBills(ListSelectedRowCollection selectedRows, String OnWayCondition) {

        List<String> billTypes = new ArrayList<>(4);
        Long[] billsId = selectedRows.stream().map(b -> (Long) b.getPrimaryKeyValue()).toArray(Long[]::new);

        // When the parameter is "2", prepay and public reimbursement bills are not checked. The
        // OnWayCondition argument is always overwritten inside this method.
        if (!"2".equals(ErStdConfig.getApplyprojectbillRelated())){

            // 预付单
            EntityInfo prepayInfo = new EntityInfo.Builder()
                    .entityName("er_prepaybill")
                    .entryName("expenseentryentity")
                    .sourceName("wbsrcbillid")
                    .build();
            OnWayCondition = "B,C,E,F";

            if (getProjectHasOnWayBills(billsId, prepayInfo, OnWayCondition).size() > 0) {
                billTypes.add("er_prepaybill");
            }

            // 预付单
            prepayInfo = new EntityInfo.Builder()
                    .entityName("er_prepaybill")
                    .entryName("contractentry")
                    .sourceName("contractsid")
                    .build();

            if (getProjectHasOnWayBills(billsId, prepayInfo, OnWayCondition).size() > 0) {
                billTypes.add("er_prepaybill");
            }

            // 对公报销单
            EntityInfo reimburseInfo = new EntityInfo.Builder()
                    .entityName("er_publicreimbursebill")
                    .entryName("contractentry")
                    .sourceName("contractsid")
                    .build();

            if (getProjectHasOnWayBills(billsId, reimburseInfo, OnWayCondition).size() > 0) {
                billTypes.add("er_publicreimbursebill");
            }

            // 对公报销单
            reimburseInfo = new EntityInfo.Builder()
                    .entityName("er_publicreimbursebill")
                    .entryName("expenseentryentity")
                    .sourceName("wbsrcbillid")
                    .build();

            if (getProjectHasOnWayBills(billsId, reimburseInfo, OnWayCondition).size() > 0) {
                billTypes.add("er_publicreimbursebill");
            }
        }

        // 变更单
        OnWayCondition = "A,B,C,D";
        // 申请单
        EntityInfo contractInfo = new EntityInfo.Builder()
                .entityName("er_contractbill")
                .entryName("expenseentryentity")
                .sourceName("wbsrcbillid")
                .build();

        if (getProjectHasOnWayBills(billsId, contractInfo, OnWayCondition).size() > 0) {
            billTypes.add("er_contractbill");
        }
        // 暂估单
        OnWayCondition = "A,B,C,D";
        EntityInfo costestimatebillInfo = new EntityInfo.Builder()
                .entityName("er_costestimatebill")
                .entryName("expenseentryentity")
                .sourceName("wbsrcbillid")
                .build();

        if (getProjectHasOnWayBills(billsId, costestimatebillInfo, OnWayCondition).size() > 0) {
            billTypes.add("er_costestimatebill");
        }
        return billTypes;
    }

    /**
     *
     * <p>获取指定单据的在途下游单据。</p>
     * @param billsId   单据id
     * @param info 实体、分录及关联字段信息
     * @param OnWayCondition 在途单据状态定义
     * @return 在途单据分录的关联id
     */
    public static List<Long> getProjectHasOnWayBills(Long[] billsId, EntityInfo info, String OnWayCondition) {

        String selectedProperties = String.join(",", "id", "billstatus", info.entryName + ".id", info.entryName + "." + info.sourceName);

        DynamicObject[] prepayBills = BusinessDataServiceHelper.load(info.entityName, selectedProperties,
                new QFilter[]{new QFilter(info.entryName + "." + info.sourceName, "in", billsId)});

        // The status test uses String.contains on the comma list, so it matches single-letter
        // statuses.
        return Arrays.stream(prepayBills)
                .filter(prepayBillOnWay -> OnWayCondition.contains(prepayBillOnWay.getString("billstatus")))
                .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection(info.entryName)
                        .stream().map(OnWayBillEntry -> OnWayBillEntry.getLong(info.sourceName))).collect(Collectors.toList());
    }

    /**
     *
     * <p>暂估单费用项目在途单据。</p>
     * @param billsId   单据id
     * @param info 实体、分录及关联字段信息
     * @param autuStatus 排除的单据状态
     * @return 在途单据数量
     */
    public static int getCostestimateHasOnWayBills(Object[] billsId, EntityInfo info, List<String> autuStatus) {
        String selectedProperties = String.join(",", "id", "billstatus", info.entryName + ".id", info.entryName + "." + info.sourceName);
        DynamicObject[] prepayBills = BusinessDataServiceHelper.load(info.entityName, selectedProperties,
                new QFilter[]{new QFilter(info.entryName + "." + info.sourceName, "in", billsId),
                        new QFilter("billstatus", "not in", autuStatus)
                });
        return prepayBills.length;
    }

    /**
     *
     * @param model activeEntity 费用明细
     * @param view 当前界面试图
     * @param rowIndex 行索引
     * @return true或false
     */
    public static boolean checkExpenseItem(IDataModel model, IFormView view, int rowIndex) {

        Long expItemId = ErCommonUtils.getPk(model.getValue("expenseitem", rowIndex));
        if(expItemId == null){
            return true;
        }

        // 当前分录费用项目为明细并且属于当前成本中心公司
        QFilter qFilter = new QFilter("isleaf", "=", Boolean.TRUE);qFilter.and("id", "=", expItemId);
        QFilter filter1 = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit",
                ErCommonUtils.getPk(model.getValue("entrycostcompany", rowIndex)));
        qFilter.and(filter1);

        // 获取关联的费用项目，并拼接过滤条件。
        qFilter.and(ExpenseItemServiceHelper.getRelExpItemsFilter(view.getEntityId(),  //页面标识
                ErCommonUtils.getPk(model.getValue("entrycostdept", rowIndex))));

        // 获取上游单据中的费用项目。
        List<Long> upBillExpitemIds = ExpenseItemServiceHelper.getUpBillExpItemId(model.getDataEntity(true));
        qFilter.or("id", "in", upBillExpitemIds);
        return QueryServiceHelper.exists("er_expenseitemedit", new QFilter[]{qFilter});

    }

    public static boolean checkExpenseItemByProjecttype(DynamicObject projecttype, DynamicObject expenseitem){
        if(projecttype == null || expenseitem == null)
            return true;

        List<Long> numbers = projecttype.getDynamicObjectCollection("entryentity").stream()
                .map(a -> (a.getLong("expenseitem.id"))).collect(Collectors.toList());
        if(!numbers.isEmpty()){
            return numbers.contains(expenseitem.getPkValue());
        }

        return true;
    }

    // 根据本币冲销额反算原币冲销额
    public static void changeOriWriteOffAmount(BigDecimal currAmount, int rowIndex, IDataModel model) {
        BigDecimal exchangeRate = ObjectUtils.defaultIfNull(
                (BigDecimal)model.getValue("projectchangerate", rowIndex), BigDecimal.ONE);
        String quoteType = ObjectUtils.defaultIfNull(
                (String)model.getValue("projectquotetype", rowIndex), "0");
        BigDecimal orgiAmount;
        if (org.apache.commons.lang3.StringUtils.equals("0", quoteType)) {
            // For quote type "0" a zero rate is replaced by 1 to avoid division by zero. Other
            // quote types multiply.
            exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : exchangeRate;
            orgiAmount = currAmount.divide(exchangeRate,
                    AmountUtils.getCurrencyPrecision(model, "projectcurrency"), RoundingMode.HALF_UP);
        } else {
            orgiAmount = currAmount.multiply(exchangeRate).setScale(
                    AmountUtils.getCurrencyPrecision(model, "projectcurrency"), RoundingMode.HALF_UP);
        }
        model.setValue("oriprojectwriteoffamount", orgiAmount, rowIndex);
    }

    /**
     *
     * <p>原值不为空时清空关联项目分录。</p>
     * @param oldValue 原值
     */
    public static void deleteProjectEntry(Object oldValue, IDataModel model) {
        if (oldValue != null) {
            model.deleteEntryData("projectentryentity");
        }
    }

    /** 下游在途单的校验
     * @param rows
     * @param operateKey 操作标识，对应下游单据不计入在途单据
     * @return
     */
    public static List checkDownBills(ListSelectedRowCollection rows, String operateKey) {
        String onWayStatus = "A,B,C,F";
        List downBills = checkHasOnWayBills(rows, onWayStatus);
        // The downstream type that this operation itself creates is not counted as in-transit.
        if(operateKey.equals("publicreimburse")){
            downBills.removeIf("er_publicreimbursebill"::equals);
        } else if(operateKey.equals("er_prepaybill")){
            downBills.removeIf("er_prepaybill"::equals);
        }
        return downBills;
    }

    /** 自动带出合同付款币别、币别汇率、合同报销余额、合同已发生金额
     * @param model 模型
     * @param entrybillno 当前选择的合同编号
     */
    public static List<Integer> loadErContract(IDataModel model, Set<String> entrybillno) {
        List<Integer> deleteIndex = Lists.newArrayList();

        DynamicObjectCollection dynamicObjectCollection = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        // 按照编码过滤合同
        String selectPropties = "billno,changerate,quotetype,contractcode,description,signdate,contractcurrency,oribalanceamount,oriusedamount,contractname,oriapplyamount";

        DynamicObject[] contractDynamicObjts = QueryServiceHelper.query("er_contractbill", selectPropties, new QFilter[]{new QFilter("contractcode", "in", entrybillno)}).toArray(new DynamicObject[0]);
        Set<String> entrycontractFordel = new HashSet<String>();
        for(int i = 0; i<dynamicObjectCollection.size(); i++){
            // Later rows that repeat an already filled contract number are returned for deletion.
            // The first occurrence keeps the contract data.
            if(entrycontractFordel.contains(dynamicObjectCollection.get(i).get("entrycontractno"))){
                deleteIndex.add(i);
            } else{
                for (int j =0; j< contractDynamicObjts.length; j++){
                    if((dynamicObjectCollection.get(i).get("entrycontractno").equals(contractDynamicObjts[j].get("contractcode")))){

                        entrycontractFordel.add((String) dynamicObjectCollection.get(i).get("entrycontractno"));
                        model.setValue("entrycontractname", contractDynamicObjts[j].get("contractname"), i);
                        model.setValue("totalamount", contractDynamicObjts[j].get("oriapplyamount"), i);// 合同金额
                        model.setValue("expusedamount", contractDynamicObjts[j].get("oriusedamount"), i);// 合同已发生金额
                        model.setValue("expreimbursableamount", contractDynamicObjts[j].get("oribalanceamount"), i);// 合同报销余额
                        model.setValue("entrycurrency", contractDynamicObjts[j].get("contractcurrency"), i);// 费用明细币别 = 合同付款币别
                        model.setValue("expquotetype", contractDynamicObjts[j].get("quotetype"), i);// 报价方式 = 合同报价方式
                        model.setValue("exchangerate", contractDynamicObjts[j].get("changerate"), i);// 币别汇率 = 合同汇率
                        model.setValue("expusedamount", contractDynamicObjts[j].get("oriusedamount"), i);// 已发生报销额度
                        model.setValue("signingdate", contractDynamicObjts[j].get("signdate"), i);// 签约日期


                    }
                }
            }

        }

        return deleteIndex;
    }

    /**
     * 刷新WBS关联合同报销明细的冲销金额
     *
     * @param fields WBS关联合同数据项集合对象
     * @param writeOffType
     */
    public static void refreshWriteOffAmount(IDataModel model, WriteOffFields fields, String writeOffType) {
        if (writeOffType.equals("1")) {
            // 单原币冲销额
            writeOffOri(model, fields.entryKey, fields.approveAmtOriKey, fields.entryCurrencyKey,
                    fields.checkAmtOriKey, fields.checkAmtKey);

        } else {
            // 单本币冲销额
            writeOffCurr(model, fields.entryKey, fields.approveAmtKey, fields.approveAmtOriKey, fields.checkAmtOriKey,
                    fields.checkAmtKey, fields.entryQuoteTypeKey, fields.entryExchangerateKey,
                    fields.expAmountKey);

        }
    }

    /**
     * 【功能描述】保存到静态附件服务器
     *
     * @param view
     * @param returnData 返回参数
     */
    public static void synAttachment(IFormView view, Map<String, Object> returnData) {
        BillList billList = (BillList) view.getControl("billlistap");

        // 获取选中行
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        List<Map<String, Object>> attachmentData = (List<Map<String, Object>>) returnData.get("attachmentData");
        //如果有附件才执行收集代码
        if (attachmentData != null && attachmentData.size() > 0) {
            for (Map<String, Object> map : attachmentData) {
                String url = (String) map.get("url");
                String name = (String) map.get("name");
                //原临时文件
                if (url.contains("configKey=redis.serversForCache&id=tempfile")) {
                    url = AttachmentUtils.uploadTempfile(url, name);
                    map.put("url", url);//新附件地址
                    List<Map<String, Object>> needAddData = new ArrayList<>();
                    needAddData.add(map);//一行附件添加一次
                    for (ListSelectedRow listSelectedRow : selectedRows) {
                        //添加附件
                        AttachmentServiceHelper.upload(billList.getBillFormId(), listSelectedRow.getPrimaryKeyValue(), "attachmentpanel", needAddData);
                    }
                }
                map.put("creator", UserServiceHelper.getCurrentUserId());
                map.put("modifytime", new Date().getTime());
            }


            //先添加,然后全部校验一遍,
            //不在本次回调附件中的合同附件就删除

            for (ListSelectedRow listSelectedRow : selectedRows) {
                List<Map<String, Object>> billAttachmentList = AttachmentServiceHelper.
                        getAttachments(billList.getBillFormId(), listSelectedRow.getPrimaryKeyValue(),
                                "attachmentpanel");
                if (billAttachmentList == null || billAttachmentList.size() <= 0)
                    continue;
                // 遍历所有附件。
                for (int i = 0; i < billAttachmentList.size(); i++) {
                    Map<String, Object> attachment = billAttachmentList.get(i);
                    // 遍历回调中的所有附件。
                    for (int j = 0; j < attachmentData.size(); j++) {
                        Map<String, Object> callbackAttachment = attachmentData.get(j);
                        // 单据详情中的附件存在，回调附件中不存在。
                        String uid = (String) attachment.get("uid");
                        // Bill attachments whose uid lacks the contract prefix are never touched.
                        // Contract attachments that are missing from the callback are removed, and
                        // those whose name changed are renamed.
                        if ((!uid.contains(UID_PREFIX_CONTRACT)) || //单据附件不是合同附件
                                callbackAttachment.get("uid").equals(uid)) {//包含且等于
                            // 存在合法的uid,终止附件遍历
                            break;
                        }

                        if (uid.contains(UID_PREFIX_CONTRACT) //首先需要单据中的包含合法的uid
                                && j == attachmentData.size() - 1  // 不在此单据中 是最后一条
                        ) {// 当前附件,最后一次校验
                            // 删除附件
                            AttachmentServiceHelper.remove(billList.getBillFormId(), listSelectedRow.getPrimaryKeyValue(), attachment.get("uid"));
                            logger.info("----删除附件----" + billList.getBillFormId() + "-----单据id-----" + listSelectedRow.getPrimaryKeyValue() + "-----附件id-----" + attachment.get("uid"));
                        }

                    }
                    // 此附件是合法的
                    String uid = (String) attachment.get("uid");
                    if (uid.contains(UID_PREFIX_CONTRACT)) {
                        for (int j = 0; j < attachmentData.size(); j++) {
                            Map<String, Object> callbackAttachment = attachmentData.get(j);
                            if (callbackAttachment.get("uid").equals(uid)) {
                                String name = (String) callbackAttachment.get("name");
                                String billAttachname = (String) attachment.get("name");
                                if (!billAttachname.equals(name)) {
                                    AttachmentServiceHelper.rename(uid, name);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            for (ListSelectedRow listSelectedRow : selectedRows) {
                List<Map<String, Object>> attachmentList = AttachmentServiceHelper
                        .getAttachments(billList.getBillFormId(), listSelectedRow.getPrimaryKeyValue(),
                                "attachmentpanel");
                if (attachmentList == null || attachmentList.size() <= 0)
                    continue;
                // 遍历所有附件。
                for (Map<String, Object> attachment : attachmentList) {
                    String uid = (String) attachment.get("uid");
                    if (uid.contains(UID_PREFIX_CONTRACT)) {
                        // 删除附件
                        AttachmentServiceHelper.remove(billList.getBillFormId(), listSelectedRow.getPrimaryKeyValue(),
                                uid);
                        logger.info("----删除附件----" + billList.getBillFormId() + "-----单据id-----"
                                + listSelectedRow.getPrimaryKeyValue() + "-----附件id-----" + uid);
                    }
                }
            }
        }
    }

    /**
     * 根据编辑状态，控制界面元素显示
     *
     * @param view
     */
    public static void contractPageRules(IDataModel model, IFormView view, String entryName, Boolean delete) {

        int entrySize = model.getEntryRowCount(entryName);
        switch (entryName) {
            case "contractpartyentry":
                if (entrySize == 0) {
                    view.setVisible(false, new String[] { "signflex", entryName });
                } else {
                    view.setVisible(true, new String[] { "signflex", entryName });
                    if (delete) {
                        view.setVisible(true, new String[] { "label_sign_done" });
                        view.setVisible(false, new String[] { "label_sign_delete" });
                    } else {
                        view.setVisible(true, new String[] { "label_sign_delete" });
                        view.setVisible(false, new String[] { "label_sign_done" });
                    }
                    CardEntry cardEntry = view.getControl(entryName);
                    for (int rowIndex = 0; rowIndex < entrySize; rowIndex++) {
                        // The first two party rows (party A and party B) can never show a delete
                        // icon.
                        if (rowIndex < 2) {
                            cardEntry.setChildVisible(false, rowIndex, new String[]{"image_sign_delete"});
                        } else {
                            cardEntry.setChildVisible(delete, rowIndex, new String[] { "image_sign_delete" });
                        }
                    }
                }
                break;
            case "termentry":
                if (entrySize == 0) {
                    view.setVisible(false, new String[] { "contractitemflex", entryName });
                } else {
                    view.setVisible(true, new String[] { "contractitemflex", entryName });
                    if (delete) {
                        view.setVisible(true, new String[] { "label_item_done" });
                        view.setVisible(false, new String[] { "label_item_delete" });
                    } else {
                        view.setVisible(true, new String[] { "label_item_delete" });
                        view.setVisible(false, new String[] { "label_item_done" });
                    }
                    CardEntry cardEntry = view.getControl(entryName);
                    for (int rowIndex = 0; rowIndex < entrySize; rowIndex++) {
                        cardEntry.setChildVisible(delete, rowIndex, new String[] { "image_item_delete" });
                    }
                }
                break;
            case "projectentryentity":
                if (entrySize == 0) {
                    view.setVisible(false, new String[] { "contractprojectflex", entryName });
                } else {
                    view.setVisible(true, new String[] { "contractprojectflex", entryName });
                    if (delete) {
                        view.setVisible(true, new String[] { "label_project_done" });
                        view.setVisible(false, new String[] { "label_project_delete" });
                    } else {
                        view.setVisible(true, new String[] { "label_project_delete" });
                        view.setVisible(false, new String[] { "label_project_done" });
                    }
                    CardEntry cardEntry = view.getControl(entryName);
                    for (int rowIndex = 0; rowIndex < entrySize; rowIndex++) {
                        cardEntry.setChildVisible(delete, rowIndex, new String[] { "image_project_delete" });
                    }
                }
                break;
            case "expenseentryentity":
                // Framework contracts hide the payment plan entirely.
                if((Boolean)model.getValue("frameworkcontract")){
                    view.setVisible(false, new String[] { "expflex", entryName,"btn_plan_add" });
                    break;
                }
                view.setVisible(true, new String[] { "btn_plan_add" });
                if (entrySize == 0) {
                    view.setVisible(false, new String[] { "expflex", entryName });
                } else {
                    view.setVisible(true, new String[] { "expflex", entryName });
                    if (delete) {
                        view.setVisible(true, new String[] { "label_exp_done" });
                        view.setVisible(false, new String[] { "label_exp_delete" });
                    } else {
                        view.setVisible(true, new String[] { "label_exp_delete" });
                        view.setVisible(false, new String[] { "label_exp_done" });
                    }
                    CardEntry cardEntry = view.getControl(entryName);
                    for (int rowIndex = 0; rowIndex < entrySize; rowIndex++) {
                        cardEntry.setChildVisible(delete, rowIndex, new String[] { "image_exp_delete" });
                    }
                }
                break;
        }

    }

    /**
     * 设置冲销类型
     *
     * @param model 界面模型
     */
    public static void setWriteOffType(IDataModel model) {
        // 读取参数（冲销方式）
        DynamicObject company = (DynamicObject) model.getValue("company");
        String writeType = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "er010");
        model.setValue("writeofftype", writeType);

    }

    public static void addContractPartByHand(IDataModel model, IFormView view, AbstractFormPlugin formPlugin,
                                             int rowIndex, String formid) {

        Map<String, Object> param = new HashMap<>();
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("formType", "6");
        paramMap.put("formId", formid);
        paramMap.put("writeofftype", model.getValue("writeofftype"));
        param.put("isquerybudget", (Boolean) model.getValue("isquerybudget"));
        param.put("billstatus", model.getValue("billstatus"));
        // 单据体用到，设置默认成本中心
        param.put("std_costcenter", model.getValue("std_costcenter"));
        if (rowIndex != -1) {
            //大于等于0为编辑
            param.put("index", rowIndex);
        } else {
            param.put("index", -1);
        }
        ShowPageUtils.setFormStatusToCustomParam(param, view);
        paramMap.put("customParam", param);
        paramMap.put("needCallBack", true);
        ShowPageUtils.showPage(paramMap, formPlugin);
    }

    /**
     * 保存编辑值
     *
     * @param view
     */
    public static void saveContractPartOrItemByHand(IDataModel model, IFormView view, String entryName) {
        // 分录数据集合
        DynamicObjectCollection contractPartEntry = (DynamicObjectCollection) model.getDataEntity(true).get(entryName);
        // 拿到父界面
        IFormView parentView = view.getParentView();
        //获取父数据模型
        IDataModel parentModel = parentView.getModel();
        //获取父分录数据
        DynamicObjectCollection parentContractPartEntry = (DynamicObjectCollection) parentModel.getDataEntity(true).get(entryName);
        //获取弹窗传的参数
        FormShowParameter param = view.getFormShowParameter();
        Map<String, Object> returnData = new HashMap<>();
        // An index of -1 or no index means a new row, which is appended; any other index
        // overwrites that parent row.
        if (param.getCustomParam("index") != null && (int) param.getCustomParam("index") != -1) {
            int index = (int) param.getCustomParam("index");
            //值覆盖
            EntryCopyUtil.updateColl2TargetColl(parentContractPartEntry, contractPartEntry, index);
            returnData.put("index", index);
        } else {
            // 复制
            EntryCopyUtil.copyColl2TargetColl(parentContractPartEntry, contractPartEntry);
            returnData.put("index", -1);
        }

        //返回给父界面
        view.returnDataToParent(returnData);

        //关闭弹窗视图
        view.sendFormAction(parentView);
        view.close();

    }

    /** 分录生成entryid
     * @param model
     * @param formView
     * @param entryName
     */
    public static void setAndGetSelectedRowEntryId(IDataModel model, IFormView formView, String entryName) {

        DynamicObjectCollection entryList =  model.getEntryEntity(entryName);
        long[] ids = ORM.create().genLongIds(formView.getEntityId(), entryList.size());
        for (int i = 0; i < entryList.size(); i++) {
            DynamicObject entryEntity = entryList.get(i);
            Long entryId = (Long) entryEntity.getPkValue();
            // 手工添加行的主键为0
            if (Objects.equals(entryId, 0L)) {
                entryEntity.set("id", ids[i]);
            }
        }

    }

    // 设置【合同签约方】F7的过滤条件
    public static void setContractPartF7Filter(IDataModel model, IFormView formView){

        BasedataEdit realCardF7 = (BasedataEdit)formView.getControl("contractparty");
        realCardF7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
                // 设置【合同签约方】的基础资料的过滤，根据【签约方类型】的值确定基础资料的类型
                int entryCurrentRowIndex = model.getEntryCurrentRowIndex("contractpartyentry");
                String partytype = (String) model.getValue("partytype", entryCurrentRowIndex);
                // Organisation party types are limited to org patterns 1 and 2; bos_org also gets
                // org function 10.
                if ("bos_org".equals(partytype) || "bos_adminorg".equals(partytype)) {
                    ListShowParameter cardF7Param = (ListShowParameter)evt.getFormShowParameter();
                    // 设置过滤条件，添加公司与内部管理单元
                    QFilter orgPatternFilter= new QFilter("orgpattern.patterntype", "in", new String[] { "1", "2" });
                    cardF7Param.getListFilterParameter().getQFilters().add(orgPatternFilter);
                    if ("bos_org".equals(partytype)) {
                        // 设置组织职能
                        evt.getFormShowParameter().setCustomParam("initOrgFuncId", "10");
                    }
                }
            }
        });
    }

    public static void setMobFrameworkcontractChange(IDataModel model, IFormView view, Boolean newValueBoolean) {
        // 更新字段的可见性
        if (newValueBoolean){
            // 清空分录数据
            DynamicObjectCollection expenseentryentity =  model.getEntryEntity("expenseentryentity");
            int[] indexArr = new int[expenseentryentity.size()];
            for (int i=0;i< expenseentryentity.size();i++){
                // On mobile the row indexes are taken directly, not from seq.
                indexArr[i] = i;
            }
            model.deleteEntryRows("expenseentryentity", indexArr);
            // 金额相关字段置空
            model.beginInit();
            model.setValue("contractamount", null);
            model.setValue("oriapplyamount", null);
            model.setValue("originalamount", null);
            model.setValue("orinotpayamount", null);
            model.setValue("changeamount", null);
            model.setValue("billtaxrate", null);
            model.setValue("projecttype", null);
            model.endInit();
            view.updateView("projecttype");
            // 模型更新后重新切换可见性，避免模型更新影响到分录可见性
            view.setVisible(false, new String[]{"projecttype", "expflex", "expenseentryentity", "btn_plan_add", "flexpanelap6"});
            ((BasedataEdit)view.getControl("projecttype")).setMustInput(false);
            ((FieldEdit)view.getControl("payterms")).setMustInput(false);
            ((FieldEdit)view.getControl("contractcurrency")).setMustInput(false);
            ((FieldEdit)view.getControl("changerate")).setMustInput(false);
        } else {
            // 更新字段可见性
            view.setVisible(true, new String[]{"projecttype", "btn_plan_add", "flexpanelap6"});
            // 恢复分录可见性
            int entrySize = model.getEntryRowCount("expenseentryentity");
            if(entrySize == 0){
                view.setVisible(false, new String[]{"expflex", "expenseentryentity"});
            } else{
                view.setVisible(true, new String[] { "label_exp_delete" });
                view.setVisible(false, new String[] { "label_exp_done" });
                CardEntry cardEntry = view.getControl("expenseentryentity");
                for (int rowIndex = 0; rowIndex < entrySize; rowIndex++) {
                    cardEntry.setChildVisible(false, rowIndex, new String[] { "image_exp_delete" });
                }
            }
            ((BasedataEdit)view.getControl("projecttype")).setMustInput(true);
            ((FieldEdit)view.getControl("payterms")).setMustInput(true);
            ((FieldEdit)view.getControl("contractcurrency")).setMustInput(true);
            ((FieldEdit)view.getControl("changerate")).setMustInput(true);
            ((EntryGrid)view.getControl("expenseentryentity")).setMustInput("expenseentryentity", true);//字段设为必录
        }
    }

    public static void setMobHeadPart(IDataModel model, IFormView view, ClosedCallBackEvent closedCallBackEvent) {
        int index = -1;
        DynamicObject part = null;
        // 获取上一页面返回的返回值
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData != null) {
            index = (int) returnData.get("index");
        }
        // Only rows 0 and 1 update the header. Any other index, or no returned data (-1), goes to
        // the other-parties branch of setHeadPart.
        if (index == 0) {
            part = (DynamicObject) model.getValue("contractparty", 0);
        } else if (index == 1) {
            part = (DynamicObject) model.getValue("contractparty", 1);

            // 切换乙方，校验单据体是否有值，有值检验被收款方对应
            if (model.getEntryRowCount("projectentryentity") > 0) {
                // 收款方
                DynamicObject wlunit = (DynamicObject) model.getValue("projectwunit", 0);
                // Changing party B clears the project entries when their payee differs from the
                // new party or no party is set.
                if (part == null || ( wlunit != null &&  (long) wlunit.getPkValue() != (long) part.getPkValue())) {
                    model.deleteEntryData("projectentryentity");
                }
            }
        }
        ContractUtil.setHeadPart(model, index, part);

    }

    /** 下推立项单后的回调方法
     * @param model 当前单据数据包
     * @param formView 当前界面
     * @param selectBill 选择下推需要的单据
     * @param entityNumber 关联单据实体编号
     * @param RuleId 下推规则id
     * @param actionId 当前动作id
     */
    public static void callRleAfterClosedCallBack(IDataModel model, IFormView formView,
                                                  ListSelectedRowCollection selectBill, String entityNumber,
                                                  String RuleId, String actionId) {
        if(selectBill == null || selectBill.isEmpty())
            return;

        // 任务下推数据
        DrawArgs args = BotpDrawServiceUtil.buildDrawArgs(entityNumber, model.getDataEntityType().getName(),
                formView, selectBill, RuleId);
        List<DynamicObject> resultList = Lists.newArrayListWithExpectedSize(4);
        // 执行下推操作
        ConvertOperationResult result = ConvertServiceHelper.draw(args);
        if (result.isSuccess()) {
            BotpDrawServiceUtil.dealResult(result, resultList, (BillEntityType) model.getDataEntityType());
            for (DynamicObject bill : resultList) {
                ((IBillModel) model).push(bill);
            }
            if("er_projectfromcontract_mb".equals(actionId)){
                // 刷新冲销额
                refreshWriteOffAmount(model, ContractProjectWriteOffFields.getInstance());
                String writeOffType = (String) model.getValue("writeofftype");
                int size = model.getEntryRowCount("projectentryentity");
                //原币冲销
                if("1".equals(writeOffType)){
                    for (int i = 0; i < size; i++) {
                        refreshWriteOffCurrAmount(model, i, formView);
                    }
                } else {
                    // 更新原币冲销额
                    for (int i = 0; i < size; i++) {
                        changeOriWriteOffAmount((BigDecimal)model.getValue("projectwriteoffamount", i), i, model);
                    }
                }
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                // 设置页面金额字段值
                setAmountToLabel(model, formView, "projectentryentity",
                        "projectwriteoffamount", "label_project_amount", currency);

                contractPageRules(model, formView, "projectentryentity", false);
                formView.updateView("projectentryentity");
                // 带出收款方
                if (size > 0){
                    Object unit = model.getValue("projectwunit", 0);
                    // 收款方带入乙方
                    if ( unit != null && model.getEntryRowCount("contractpartyentry") > 1) {
                        model.setValue("contractparty", unit, 1);
                    }
                }
            } else if ("er_draw_concontract_mb".equals(actionId)) {
                // 更新合同关联字段
                ContractUtil.refreshHeadContacts(formView, null);
                formView.updateView("contractsconn");
            }
        }
    }

    public static void refreshSecondWriteOffCurrAmount(IDataModel model, IDataModel parentModel, int index, IFormView view) {

        String writeOffType = (String) parentModel.getValue("writeofftype");
        BigDecimal expAmount = (BigDecimal) model.getValue("oriprojectwriteoffamount", index);//原币冲销额
        BigDecimal projAmount = (BigDecimal) model.getValue("oriprojectcanamount", index);//立项原币可冲销额
        // 校验原币冲销时所选币别是否正确
        if (writeOffType.equals(WriteOffTypeEnum.ORGI_WO.getValue())
                && !currencyValidate(model, parentModel, index, "entrycurrency", "projectcurrency")) {
            if (expAmount.compareTo(BigDecimal.ZERO) > 0) {
                view.showTipNotification(ResManager.loadKDString("该币别不在费用明细中，不能冲销。", "ContractUtil_20",
                        "fi-er-business", new Object[0]));
                // 校验失败默认为0
                model.setValue("oriprojectwriteoffamount", BigDecimal.ZERO, index);
                return;
            }
        }
        if (expAmount.compareTo(projAmount) > 0) {
            model.setValue("oriprojectwriteoffamount", projAmount, index);
            expAmount = projAmount;
        }
        // 项目汇率
        BigDecimal exchangeRate = model.getValue("projectchangerate",index) == null ? BigDecimal.ZERO :
                (BigDecimal) model.getValue("projectchangerate",index);
        // 报价方式
        String quoteType = ObjectUtils.defaultIfNull((String) model.getValue("projectquotetype", index),"0");
        // 本位币
        DynamicObject currency = (DynamicObject) parentModel.getValue("currency");
        if(null == currency){
            return;
        }
        // 本位币精度
        int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(currency));
        BigDecimal currencyAmount = AmountUtils.getCurrencyAmount(expAmount, exchangeRate, precision, quoteType);
        // 本币冲销额
        model.setValue("projectwriteoffamount", currencyAmount, index);
    }

    public static boolean currencyValidate(IDataModel dataModel, IDataModel parentModel, int index, String entryCurrency,
                                           String projectCurrency) {
        Set<Long> currencyIds = AmountUtils.getCurrencyIdSet(parentModel, "expenseentryentity", entryCurrency);//费用明细的entrycurrency
        DynamicObject writeOffCurrency = (DynamicObject) dataModel.getValue(projectCurrency, index);
        if ((writeOffCurrency != null) && (!currencyIds.contains(writeOffCurrency.getPkValue()))) {
            return false;
        }
        return true;
    }

    /** 更新单据头的金额数据
     * @param model
     * @param formView
     */
    public static void calBillSumAmount(IDataModel model, IFormView formView) {

        // 报销金额
        BigDecimal expenseamount = AmountUtils.getEntryAmount(model, "expenseentryentity", "expenseamount");
        // 报销余额
        model.setValue("oribalanceamount", expenseamount);
        // 可借款
        model.setValue("oricanloanamount", expenseamount);
        // 未付金额
        model.setValue("orinotpayamount", AmountUtils.getEntryAmount(model, "expenseentryentity", "oriexpnotpayamount"));
        // 合同金额
        model.setValue("oriapplyamount", expenseamount);
        if (model.getValue("detailtype").equals("biztype_applybill")){
            model.setValue("contractamount", expenseamount);
        }
        BigDecimal currexpenseamount = AmountUtils.getEntryAmount(model, "expenseentryentity", "currexpenseamount");
        //  申请金额(本)
        model.setValue("applyamount", currexpenseamount);
        // 报销余额（本）
        model.setValue("balanceamount", currexpenseamount);
        // 本位币可借款额
        model.setValue("billcanloanamount", currexpenseamount);
        // 本位币可引入金额
        if(model.getProperty("cancontractamount") != null){
            model.setValue("cancontractamount", currexpenseamount);
        }
        // 可开票金额
        if(model.getProperty("invoiceamountremain") != null){
            model.setValue("invoiceamountremain", currexpenseamount);
        }
        // 未付金额（本）
        model.setValue("notpayamount", AmountUtils.getEntryAmount(model, "expenseentryentity", "expnotpayamount"));
        // 可用金额
        model.setValue("availableamount",
                currexpenseamount.subtract((BigDecimal) model.getValue("nonpayamount")));
        // 可用金额
        model.setValue("oriavailableamount", expenseamount.subtract((BigDecimal) model.getValue("orinonpayamount")));

        // 合同税额
        refreshBillTaxAmountByExpense(model, formView);

        // 不含税金额（原币）
        refreshOriginalAmount(model, formView);

    }

    /** 设置单据体的金额合计，并保留自定义精度
     * @param model
     * @param formView
     * @param entryName
     * @param amtFieldName
     * @param labelName
     * @param currency
     */
    public static void setAmountToLabel(IDataModel model, IFormView formView, String entryName,//单据体
                                        String amtFieldName, String labelName, DynamicObject currency) {
        BigDecimal loanAmount = AmountUtils.getEntryAmount(model, entryName, amtFieldName);
        String currencySign = "";
        // Without a currency, the label uses 4 decimals and no currency sign.
        int amountPrecition = 4;
        if (currency != null) {
            currencySign = currency.getString("sign");
            amountPrecition = currency.getInt("amtprecision");
            loanAmount = loanAmount.setScale(amountPrecition, RoundingMode.HALF_UP);
        }
        String formatMoneyByUser = AmountUtils.formatMoneyByUser(Long.valueOf(RequestContext.get().getUserId()),
                currencySign, amountPrecition, loanAmount);
        Label expenseAmount = formView.getControl(labelName);
        if (expenseAmount != null) {
            expenseAmount.setText(formatMoneyByUser);
            formView.updateView(labelName);
        }
    }

    /**
     * [预算功能:控制费用明细的费用展示]
     *
     * @param model
     * @param formView
     * @param isShowBudget
     * @param budgeMsgValue
     * @param index
     */
    public static void setBudgetShow(IDataModel model, IFormView formView,
                                     boolean isShowBudget, String budgeMsgValue, int index) {
        if (index == -1) {
            for (int i = 0; i < model.getEntryRowCount("expenseentryentity"); i++) {
                setBudgetVisible(formView, "expenseentryentity", budgeMsgValue, isShowBudget, i);
            }
        } else {
            setBudgetVisible(formView, "expenseentryentity", budgeMsgValue, isShowBudget, index);
        }
    }

    public static void setBudgetVisible(IFormView formView, String entryName, String budgeMsgValue,
                                        boolean isQueryBudgetFlag, int index) {

        CardEntry cardEntry = formView.getControl(entryName);
        if (isQueryBudgetFlag) {// 开启预算才显示
            if ("0".equals(budgeMsgValue)) {// 预算控制依据 可用预算金额
                cardEntry.setChildVisible(true, index, new String[]{"budgetamount"});
                cardEntry.setChildVisible(false, index, new String[]{"budgetmsg"});
            } else {
                cardEntry.setChildVisible(false, index, new String[]{"budgetamount"});
                cardEntry.setChildVisible(true, index, new String[]{"budgetmsg"});
            }
        } else {
            cardEntry.setChildVisible(false, index, new String[]{"budgetamount"});
            cardEntry.setChildVisible(false, index, new String[]{"budgetmsg"});
        }
    }

    /**
     * 获取当前选中的单据
     *
     * @param view     当前界面
     * @param entityId 实体ID
     * @return DynamicObject
     */
    public static DynamicObject getSelectBillProjectOwer(IMobileListView view, String entityId) {
        // 获取当前选择行的信息
        Long pkId = (Long)view.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        return BusinessDataServiceHelper.loadSingle(pkId, entityId);
    }

    /**
     * 获取已选单据中的项目经理。
     * @param view 移动端列表视图
     * @param entityId 实体ID
     * @return 用户集合，key 为 id，Value 为 DynamicObject
     */
    public static Map<Long, DynamicObject> getUserInSelectedBillsProjectOwer(IMobileListView view, String entityId) {
        DynamicObject selectBill = getSelectBillProjectOwer(view, entityId);
        return selectBill.getDynamicObjectCollection("projectower").stream()
                .collect(Collectors.toMap(k -> k.getLong("FBASEDATAID_id"), k -> k.getDynamicObject("fbasedataid"), (k, v) -> v));
    }

    /**
     * </p>将指定的用户集合设置在已选单据的变更后的项目经理上。</p>
     * @param ids 用户id
     * @param view 当前界面
     */
    public static void setUsersToSelectedBillProjectOwer(Set<Long> ids, IMobileListView view, String entityId) {
        DynamicObject selectBill = getSelectBillProjectOwer(view, entityId);
        DynamicObjectCollection projectowers = selectBill.getDynamicObjectCollection("projectower");
        if (projectowers.size() == 0) {
            projectowers.addNew();
        }
        // The entry type is taken from a row before clearing, which is why an empty collection
        // gets a placeholder row first.
        DynamicObjectType projectOwersType = projectowers.get(0).getDataEntityType();
        projectowers.clear();
        selectBill.set("projectower", projectowers);
        // The first save clears all project owners; the second saves the new set.
        SaveServiceHelper.save(new DynamicObject[]{selectBill});
        // 填充数据
        for (Long r : ids) {
            DynamicObject tmpDynamicObject = new DynamicObject(projectOwersType);
            tmpDynamicObject.set("fbasedataid", r);
            tmpDynamicObject.set("FBASEDATAID_id", r);
            projectowers.add(tmpDynamicObject);
        }
        selectBill.set("projectower", projectowers);
        SaveServiceHelper.save(new DynamicObject[]{selectBill});
    }

    /**
     * <p>创建并显示移动端F7。</p>
     * @param formId
     * @param isMultiSelect
     * @param view
     * @param plugin
     */
    public static void createShowMobileF7ListForm(String formId, boolean isMultiSelect, IMobileListView view, IFormPlugin plugin) {
        MobileListShowParameter listShowParameter = new MobileListShowParameter();

        FormConfig formConfig = FormMetadataCache.getMobListFormConfig(formId);
        listShowParameter.setCaption(formConfig.getCaption().toString());
        listShowParameter.setLookUp(true);
        listShowParameter.setBillFormId(formId);
        ShowType showType;
        if (formConfig.getShowType() == ShowType.MainNewTabPage) {
            showType = ShowType.Floating;
        } else {
            showType = ShowType.Modal;
            listShowParameter.setPosition(MobileFormPosition.Bottom);
        }
        listShowParameter.getOpenStyle().setShowType(showType);
        listShowParameter.setMultiSelect(isMultiSelect);//可多选
        String f7ListFormId = formConfig.getF7ListFormId();
        if (StringUtils.isNotBlank(f7ListFormId)) {
            listShowParameter.setFormId(f7ListFormId);
        }
        listShowParameter.setCaption(ResManager.loadKDString("变更干系人", "ProjectOwerListPlugin_0", "fi-er-formplugin"));
        listShowParameter.setShowUsed(true);//显示常用人员
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowQuickFilter(true);
        listShowParameter.setShowFilter(true);
        listShowParameter.setMustInput(true);
        listShowParameter.setSelectedRows(getUserInSelectedBillsProjectOwer(view, "er_contractbill").keySet().toArray());
        listShowParameter.setCloseCallBack(new CloseCallBack(plugin, "projectower"));
        view.showForm(listShowParameter);
    }

    /**
     * <p>检验是否可以变更干系人。</p>
     */
    public static boolean checkChangeProjectOwer(ListSelectedRowCollection listSelectedRows, IMobileListView view) {
        // TRUE means the check failed and a tip was shown, including the stakeholder-approval
        // tip.
        boolean res = Boolean.FALSE;
        if (listSelectedRows == null || listSelectedRows.size() != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一行数据进行变更干系人操作。", "ProjectOwerListPlugin_1",
                    "fi-er-formplugin"));
            return Boolean.TRUE;
        }
        QFilter qFilter = new QFilter("id", "in", listSelectedRows.stream()
                .map(v -> (Long)v.getPrimaryKeyValue()).collect(Collectors.toList()));
        String OnWayCondition = "H,I,J";
        // 根据当前选中的id 获取所选择的合同台账。此时ids中只有一个值。
        DynamicObjectCollection selectedBills = QueryServiceHelper.query("er_contractbill", "id,detailtype,billstatus,company", new QFilter[]{qFilter});
        // 状态为H,I,J的单据
        Set billstatusSet = selectedBills.stream().filter(v -> OnWayCondition.contains(v.getString("billstatus"))).collect(Collectors.toSet());
        // 如果存在此类单据，结束校验。
        if (billstatusSet.size() > 0) {
            view.showTipNotification(ResManager.loadKDString("选择单据的单据状态不支持变更干系人，请重新选择单据。", "ContractBillList_2",
                    "fi-er-formplugin"));
            return Boolean.TRUE;
        }
        // 合同终止单或合同变更单
        Set detailtypeSet = selectedBills.stream().filter(v -> "biztype_stopbill".equals(v.get("detailtype")) ||
                "biztype_changebill".equals(v.get("detailtype"))).collect(Collectors.toSet());
        if (detailtypeSet.size() > 0) {
            view.showTipNotification(ResManager.loadKDString("合同变更单/合同终止单不支持变更干系人，请重新选择单据。", "ContractBillList_3",
                    "fi-er-formplugin"));
            return Boolean.TRUE;
        }
        // 移动端暂不支持流程审批的干系人变更。
        if ("1".equals(ErCommonUtils.getEMParameter(RequestContext.get().getOrgId(), "stakeholderschange"))) {
            view.showTipNotification(ResManager.loadKDString("移动端暂不支持需要流程审批的干系人变更。", "ContractBillList_23",
                    "fi-er-formplugin"));
            res = Boolean.TRUE;
        }
        return res;
    }
    /** 根据单据类型和变更类型，锁定二级编辑界面的字段并控制按钮可见性
     * @param dataModel 当前界面数据模型
     * @param formView 当前界面
     */
    public static void setSecondFiledLockAndVisible(String detaiType, String changeType, IDataModel dataModel, IFormView formView, String entryName) {
        if("biztype_stopbill".equals(detaiType)){
            if("projectentryentity".equals(entryName)){
                formView.setEnable(Boolean.FALSE, new String[]{"flexpanelap"});
                formView.setVisible(Boolean.FALSE, new String[]{"btn_save"});
            } else if("contractpartyentry".equals(entryName)){
                formView.setEnable(Boolean.FALSE, new String[]{"flexpanelap"});
                formView.setVisible(Boolean.FALSE, new String[]{"addcontractpart", "btn_save"});
            } else if("termentry".equals(entryName)){
                formView.setEnable(Boolean.FALSE, new String[]{"flexpanelap"});
                formView.setVisible(Boolean.FALSE, new String[]{"addcontractitem", "btn_save"});
            } else if("expenseentryentity".equals(entryName)){
                formView.setEnable(Boolean.FALSE, new String[]{"flexpanelap"});
                formView.setVisible(Boolean.FALSE, new String[]{"addcontractplan", "btn_save"});
            }
        } else if("biztype_changebill".equals(detaiType)){
            if("projectentryentity".equals(entryName)){
                formView.setEnable(Boolean.FALSE, new String[]{"flexpanelap"});
                formView.setVisible(Boolean.FALSE, new String[]{"btn_save"});
            } else if("contractpartyentry".equals(entryName)){
                formView.setEnable(Boolean.FALSE, new String[]{"flexpanelap"});
                formView.setVisible(Boolean.FALSE, new String[]{"addcontractpart", "btn_save"});
            } else if("termentry".equals(entryName)){
                if(!"D".equals(changeType)){
                    formView.setEnable(Boolean.FALSE, new String[]{"flexpanelap"});
                    formView.setVisible(Boolean.FALSE, new String[]{"addcontractitem","btn_save"});
                }
            } else if("expenseentryentity".equals(entryName)){
                if("A".equals(changeType)){
                    formView.setVisible(Boolean.FALSE, new String[]{"addcontractplan"});
                    formView.setEnable(Boolean.FALSE, 0,
                            new String[]{"paymenttypeid", "happendate", "taxrate", "orientryamount",
                                    "invoicetype", "entrycostcenter", "expenseitem", "std_project",
                                    "entryproducttype", "assetunit", "num", "exppricewithtax", "entryremark", "payterms", "entrycostdept", "entrycostcompany"});
                } else if("B".equals(changeType)){
                    formView.setVisible(Boolean.FALSE, new String[]{"addcontractplan"});
                    formView.setEnable(Boolean.FALSE, 0,
                            new String[]{"paymenttypeid", "happendate", "expenseamount", "orientryamount",
                                    "invoicetype", "entrycostcenter", "expenseitem", "std_project",
                                    "entryproducttype", "assetunit", "num", "exppricewithtax", "entryremark", "payterms", "entrycostdept", "entrycostcompany"});
                } else if("C".equals(changeType)){
                    FormShowParameter formShowParameter = formView.getFormShowParameter();
                    int index = (int) formShowParameter.getCustomParam("index");
                    if(index != -1 && "1".equals(dataModel.getValue("itemfrom", 0))){
                        formView.setEnable(Boolean.FALSE, 0,
                                new String[]{"paymenttypeid", "happendate", "expenseamount", "taxrate", "taxamount",
                                        "orientryamount", "invoicetype", "entrycostcenter", "expenseitem", "std_project",
                                        "entryproducttype", "assetunit", "num", "exppricewithtax", "entryremark", "payterms", "entrycostdept", "entrycostcompany"});
                    }
                } else if("D".equals(changeType)){
                    formView.setVisible(Boolean.FALSE, new String[]{"addcontractplan"});
                    formView.setEnable(Boolean.FALSE, 0,
                            new String[]{"expenseamount", "taxamount", "taxrate",
                                    "entrycostdept", "entrycostcenter", "entrycostcompany"});
                }
            }
        }
    }

    /** 根据单据类型和变更类型，锁定主界面的字段并控制按钮可见性
     */
    public static void setFirstFiledLockAndVisible(String detaiType, String changeType, IDataModel dataModel, IFormView formView) {
        if("biztype_stopbill".equals(detaiType)){
            formView.setEnable(Boolean.FALSE, new String[]{"alltipsflex", "costcompanyflexpanel", "contractflexpanel",
                    "flexpanelap6", "projectower", "projecttype"});
            formView.setVisible(Boolean.FALSE, new String[]{"label_sign_delete","label_sign_done","label_exp_delete","label_exp_done",
                    "flex_addcontractpart","btn_plan_add","btn_contractitem_add","btn_contractproject_add","label_item_delete",
                    "label_item_done","label_project_delete","label_project_done","changedate", "lb_change"});
        } else if("biztype_changebill".equals(detaiType)){
            formView.setEnable(Boolean.FALSE, new String[]{"costcompanyflexpanel", "contracttype",
                    "contractcode", "contractname", "signdate", "relationconpanelapl", "frameworkcontract", "projecttype"});
            formView.setVisible(Boolean.FALSE, new String[]{"flexcontractpanelap",
                    "label_sign_delete", "label_sign_delete", "flex_addcontractpart", "flexpanelap6", "lb_change"});

            if("A".equals(changeType)){
                formView.setVisible(Boolean.FALSE, new String[]{"label_exp_delete","label_exp_done","btn_plan_add",
                        "btn_contractitem_add", "label_item_delete","label_item_done"});
            } else if("B".equals(changeType)){
                formView.setVisible(Boolean.FALSE, new String[]{"label_exp_delete","label_exp_done","btn_plan_add",
                        "btn_contractitem_add", "label_item_delete","label_item_done"});
            } else if("C".equals(changeType)){
                formView.setVisible(Boolean.FALSE, new String[]{"btn_contractitem_add", "label_item_delete","label_item_done"});
            } else if("D".equals(changeType)){
                formView.setVisible(Boolean.FALSE, new String[]{"label_exp_delete", "label_exp_done", "btn_plan_add"});
            }

        }else{
            formView.setVisible(Boolean.FALSE, new String[]{"changedate"});
        }
    }

    /**按比例时总金额 等于 合同金额
     * @param e
     */
    public static void contractPaybyrataCheckAmount(BeforeDoOperationEventArgs e, IDataModel dataModel, IFormView formView) {
        Boolean ispaybyrata = (Boolean) dataModel.getValue("paybyrata");
        if(ispaybyrata){

            BigDecimal prorataamount = (BigDecimal) dataModel.getValue("prorataamount");
            BigDecimal proratataxamount = (BigDecimal) dataModel.getValue("proratataxamount");
            DynamicObjectCollection expcoll = dataModel.getEntryEntity("expenseentryentity");

            BigDecimal paypercent = expcoll.stream().map(n -> n.getBigDecimal("paypercent")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // The amount and tax tail adjustments apply only once the percentages total exactly
            // 100.
            if(ispaybyrata && paypercent.compareTo(new BigDecimal(100)) == 0){

                BigDecimal diff = ErStdConfig.getAccentryDiffRange();
                if(prorataamount.compareTo(BigDecimal.ZERO) != 0){
                    // 费用明细：含税金额
                    BigDecimal expenseamounttol = expcoll.stream().map(n -> n.getBigDecimal("expenseamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal tailDiff = prorataamount.subtract(expenseamounttol);// 如果不相等，需再对尾行单独处理（尾差）
                    if (expenseamounttol.compareTo(prorataamount) != 0) {
                        // A gap within the allowed range is added to the last plan row; a larger
                        // gap cancels the operation.
                        if (tailDiff.compareTo(diff) > 0 || (tailDiff.compareTo(diff.multiply(BigDecimal.valueOf(-1))) < 0)) {
                            e.setCancel(true);
                            formView.showTipNotification(String.format(
                                    ResManager.loadKDString("温馨提示：合同金额不等于“付款计划”分录含税金额合计，请修改。", "ContractUtil_31",
                                            "fi-er-business", new Object[0])));
                        } else {
                            BigDecimal expenseamount =(BigDecimal)dataModel.getValue("expenseamount", expcoll.size()-1);
                            dataModel.setValue("expenseamount", expenseamount.add(tailDiff), expcoll.size()-1);
                        }
                    }

                    if(proratataxamount.compareTo(BigDecimal.ZERO) != 0){
                        BigDecimal taxamounttol = expcoll.stream().map(n -> n.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        BigDecimal taxDiff = proratataxamount.subtract(taxamounttol);// 如果不相等，需再对尾行单独处理（尾差）
                        if (proratataxamount.compareTo(taxamounttol) != 0) {
                            if (taxDiff.compareTo(diff) > 0 || (taxDiff.compareTo(diff.multiply(BigDecimal.valueOf(-1))) < 0)) {
                                e.setCancel(true);
                                formView.showTipNotification(String.format(
                                        ResManager.loadKDString("温馨提示：合同税额不等于“付款计划”分录税额合计，请修改。", "ContractUtil_32",
                                                "fi-er-business", new Object[0])));
                            } else {
                                BigDecimal taxamount =(BigDecimal)dataModel.getValue("taxamount", expcoll.size()-1);
                                dataModel.setValue("taxamount", taxamount.add(taxDiff), expcoll.size()-1);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * 校验日期字符串是否不符合yyyy-MM-dd格式
     * @param dateStr
     * @return
     */
    private static boolean checkBizdate(String dateStr) {
        if (dateStr != null) {
            // The date must be exactly four, two and two digits with hyphens; calendar validity is
            // not checked.
            Matcher matcher = Pattern.compile("\\d{4}-\\d{2}-\\d{2}").matcher(dateStr);
            // True means the format is wrong; null counts as valid.
            return !matcher.matches() ? true : false;
        }
        return false;
    }
}
