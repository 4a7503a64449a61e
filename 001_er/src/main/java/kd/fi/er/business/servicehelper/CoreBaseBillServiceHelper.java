/*
 * Static helpers for expense and trip reimbursement bills. They build default header values for a
 * new bill, fill payment (accountentry) rows from a payee's default account or a supplier's bank
 * rows, and keep the default detail rows of a trip row in step with the vehicles chosen on it.
 * They also resolve organisations: the company of a department, the cost-bearing accounting org
 * (cached per thread and per request trace in accountOrgTL), and the paying org found by walking
 * up the org tree. Other helpers build QFilters that limit which appliers, departments and cost
 * companies can be picked. Many methods read and write an IDataModel by field keys such as
 * "tripentry", "entryentity" and "accountentry", so the detail-row methods depend on the current
 * trip row being set first; several set it themselves with setEntryCurrentRowIndex. Vehicle codes
 * and expense-item attributes are translated through the two fixed maps attributeRelate and
 * VEHICLERELATE.
 */
package kd.fi.er.business.servicehelper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.cache.TraceCache;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.EntrustReimburseUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.common.sysparam.ApplierSelectRangeEnum;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Sets;

@KSObject
public class CoreBaseBillServiceHelper {
  private static Log logger = LogFactory.getLog(CoreBaseBillServiceHelper.class);

  // 内置交通费用项目ID
  private static Long planeExpense = 100009L;
  /**
   * Fixed expense-item IDs used only by the deprecated vehicle methods: filterEnableTripItem, the
   * one-argument dataBeforeChange and chooseTripVehicle pair vehicle codes "1" to "5" with these
   * IDs, while the current methods look items up per company through getInitTripExpenseItem.
   */
  private static Long trainExpense = 100010L;
  private static Long busExpense = 100011L;
  private static Long othersExpense = 100013L;
  private static Long shipExpense = 100015L;
  /**
   * attributeRelate turns a vehicle code into an expense-item attribute and VEHICLERELATE turns it
   * back; the two are exact inverses, e.g. vehicle "2" gives attribute "4" and attribute "4" gives
   * vehicle "2". Both maps are unmodifiable, and a code missing from a map yields null from get.
   */
  public static final Map<String, String> attributeRelate;
  public static final Map<String, String> VEHICLERELATE;

  static {
    Map<String, String> temp = new HashMap<>();
    temp.put("1", "2");
    temp.put("2", "4");
    temp.put("3", "3");
    temp.put("4", "7");
    temp.put("5", "6");
    attributeRelate = Collections.unmodifiableMap(temp);

    Map<String, String> temp1 = new HashMap<>();
    temp1.put("2", "1");
    temp1.put("4", "2");
    temp1.put("3", "3");
    temp1.put("7", "4");
    temp1.put("6", "5");
    VEHICLERELATE = Collections.unmodifiableMap(temp1);

  }


  /**
   * Per-thread cache for getAccountOrgId(Long, Boolean), keyed by "orgId$$isBizUnit". It is
   * cleared and re-stamped when TraceCache reports that it does not belong to the current trace,
   * so cached results are reused only within one trace.
   */
  private static ThreadLocal<TraceCache<String, Long>> accountOrgTL =
      ThreadLocal.withInitial(() -> new TraceCache<>());

  /**
   * 获取员工的新单默认数据
   *
   * @param applierId
   * @return
   */
  public static Map<String, Object> createNewData(Long applierId) {
    // Delegates with a null preferred department.
    return createNewData(applierId, null);
  }

  /**
   * 获取员工的新单默认数据
   *
   * @param applierId
   * @param deptIdDefalut 申请人有多个部门，有可能默认不是取主岗
   * @return
   */
  public static Map<String, Object> createNewData(Long applierId, Long deptIdDefalut) {
    // Builds the map of header defaults for a new bill. The map stays empty when applierId is null
    // or getUserMap finds nothing, and an empty map can still be passed to initObjByMap, which
    // then sets nothing.
    Map<String, Object> billMap = new HashMap<>();
    if (applierId == null) {
      return billMap;
    }

    Map<String, Object> userMap = CommonServiceHelper.getUserMap(applierId, deptIdDefalut, false);
    if (userMap.isEmpty()) {
      return billMap;
    }

    // The user's department serves as both the bill org and the cost department. When it is null,
    // company and costcompany are never put, and the currency lookup below receives a null company
    // and a null cost company.
    DynamicObject dept = (DynamicObject) userMap.get("org");
    billMap.put("applier", applierId);
    billMap.put("org", dept);
    billMap.put("costdept", dept);

    Long deptId = null;
    Long companyId = null;
    if (dept != null) {
      deptId = (Long) dept.getPkValue();
      // company comes from the department through initCompanyByDept, while costcompany comes from
      // getAccountOrgId and may be null when no accounting org is found.
      companyId = initCompanyByDept(deptId);
      billMap.put("company", companyId);
      // 费用承担公司，默认是组织间接转换出来值
      billMap.put("costcompany", getAccountOrgId(deptId));
    }

    billMap.put("tel", userMap.get("tel"));
    billMap.put("applierpositionstr", userMap.get("applierpositionstr"));

    // 法币ID
    Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, billMap.get("costcompany"));
    if (currencyId != null) {
      billMap.put("currency", currencyId);
    }
    // Status "A" and the current user as creator are set whenever user data was found, whatever
    // the department lookup gave.
    billMap.put("billstatus", "A");
    billMap.put("creator", CommonServiceHelper.getCurrentUserID());

    return billMap;
  }


  /**
   * 通过deptId初始化company
   *
   * @param deptId
   * @return
   */
  public static Long initCompanyByDept(Long deptId) {
    // Asks the org service for the target org of the department, with both org type codes "01" and
    // bill type 0. A thrown exception is only logged, which leaves companyId at 0 so the fallback
    // below runs.
    Long companyId = 0L;
    try {
      String fromOrgType = "01";
      String toOrgType = "01";
      Long billTypeId = 0L;
      companyId = kd.bos.servicehelper.org.OrgServiceHelper.getToOrg(fromOrgType, toOrgType, deptId, billTypeId);
    } catch (Exception e) {
      logger.error("initCompanyByDept:" + ThrowableHelper.toString(e));
    }
    logger.info("initCompanyByDept-companyId-1:" + companyId);

    // Fallback when the first lookup gave null or 0: getCompanyfromOrg is read through
    // ActionLocalCache under a fixed key plus deptId, so repeated calls for the same department
    // within that cache's scope skip the org service. E.g. deptId 42, with getToOrg returning 0
    // and getCompanyfromOrg returning a map with id 7, yields 7.
    if (companyId == null || companyId == 0) {
      // 如果id为空,尝试从缓存中取
      Long companyId2 = ActionLocalCache.get().get("kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.ORG_COMPANY", deptId, () -> {
        logger.info("initCompanyByDept-deptId:" + deptId);
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
        Long _companyId = null;
        if (company != null) {
          _companyId = (Long) company.get("id");
        }
        logger.info("initCompanyByDept-companyId-2:" + _companyId);
        return _companyId;
      });
      // A null from the cache keeps the earlier value, so the method can return 0, or null if
      // getToOrg returned null, instead of a company.
      if (companyId2 != null) {
        companyId = companyId2;
      }
    }

    return companyId;
  }


  // 根据当前组织找到支付组织
  public static DynamicObject getFundingOrg(DynamicObject company) {
    //1.赋值的是一个自分配的业务单元, 支付单位等于当前组织
    boolean isAssetItself = OrgUnitServiceHelper.checkOrgFunction(ErCommonUtils.getPk(company), "08");
    // If the company itself has org function "08", it is returned as is. Otherwise the delegation
    // relations of view "10" are asked for orgs with that function, and only an answer with
    // exactly one org is accepted before falling back to the tree walk.
    if (isAssetItself) {
      logger.info("支付公司为自己：" + ErCommonUtils.getPk(company));
      return company;
    } else {
      //2.将当前组织在委托关系树上进行查找，是否能够直接得到一个支付单位
      //3.如果没有，则通过树的结构判断上级组织是否为支付组织
      List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "08", ErCommonUtils.getPk(company), false);
      if (allToOrg.size() == 1) {//只有一个支付组织
        DynamicObject paycompany = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
            new QFilter[]{new QFilter("id", "=", allToOrg.get(0))});
        logger.info("支付公司为委托，id" + ErCommonUtils.getPk(paycompany));
        return paycompany;
      }
      // Zero or several delegated orgs both lead to walking up the org tree from the company.
      return parentNodeIsFundingOrg(ErCommonUtils.getPk(company));
    }
  }

  // 通过组织树找到支付组织
  private static DynamicObject parentNodeIsFundingOrg(Long company) {
    // Climbs view "10" recursively, one direct superior at a time, until a superior has function
    // "08", and then loads that org from cache. It returns null when an org has no superior in
    // that view. Each level costs one superior lookup and one function check.
    DynamicObject fundingOrg = null;
    Map<Long, Long> directSuperiorOrg = OrgUnitServiceHelper.getDirectSuperiorOrg("10", Collections.singletonList(company));
    if (directSuperiorOrg.size() != 0) {
      Long parent = directSuperiorOrg.get(company);
      boolean parentIsFundingOrg = OrgUnitServiceHelper.checkOrgFunction(parent, "08");
      if (parentIsFundingOrg) {
        fundingOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
            new QFilter[]{new QFilter("id", "=", parent)});
      } else {
        fundingOrg = parentNodeIsFundingOrg(parent);
      }
    }
    logger.info("上级组织id：" + ErCommonUtils.getPk(fundingOrg));
    return fundingOrg;
  }

  /**
   * 初始化单据（通过Map）
   *
   * @param billObj
   * @param billMap
   */
  public static void initObjByMap(Object billObj, Map<String, Object> billMap) {
    // Copies every map entry onto a bill, converting each value through
    // ErCommonUtils.getObjectValue. A null bill or map, or a bill of any other type, is ignored.
    if (billObj == null || billMap == null) {
      return;
    }
    if (billObj instanceof DynamicObject) {
      DynamicObject dynamicObject = (DynamicObject) billObj;
      for (Map.Entry<String, Object> entry : billMap.entrySet()) {
        String key = entry.getKey();
        Object value = entry.getValue();
        // On a DynamicObject every key is set without checking that the property exists, unlike
        // the IDataModel branch below.
        dynamicObject.set(key, ErCommonUtils.getObjectValue(value));
      }
    } else if (billObj instanceof IDataModel) {
      IDataModel billModel = (IDataModel) billObj;
      for (Map.Entry<String, Object> entry : billMap.entrySet()) {
        String key = entry.getKey();
        Object value = entry.getValue();

        // Keys with no matching property on the model are skipped, so one map can be applied to
        // forms that lack some of the fields.
        if (billModel.getProperty(key) != null) {
          billModel.setValue(key, ErCommonUtils.getObjectValue(value));
        }
      }
    }
  }

  /**
   * 新单扩展点
   *
   * @param view
   * @param billMap
   */
  public static void extService(IFormView view, Map<String, Object> billMap) {
    // Hands the same map object to ErExpandServiceFacade.invokeInitNewDataMap, so any entries the
    // hook adds or changes are visible to the caller afterwards.
    ErExpandServiceFacade.get().invokeInitNewDataMap(view, billMap);
  }


  /**
   * 查找费用项目(有效)
   *
   * @param companyId
   * @return
   */
  public static List<DynamicObject> getTripExpenseItems(Long companyId) {
    // Only enabled items are returned. The company's base-data filter is added only for a positive
    // companyId and only when the service returns one, so a null or 0 company yields every enabled
    // item.
    QFilter queryFilter = new QFilter("enable", "=", Boolean.TRUE);
    if (companyId != null && companyId > 0) {
      QFilter filter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId);
      if (filter != null) {
        queryFilter.and(filter);
      }
    }

    return loadTripItems(new QFilter[] {queryFilter});
  }

  /**
   * Same query as getTripExpenseItems, with an extra condition that the item is marked as default.
   */
  public static List<DynamicObject> getDefaultTripExpenseItems(Long companyId) {
    QFilter queryFilter = new QFilter("enable", "=", Boolean.TRUE);
    if (companyId != null && companyId > 0) {
      QFilter filter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId);
      if (filter != null) {
        queryFilter.and(filter);
      }
    }

    // 是否默认项
    queryFilter.and(new QFilter("isdefault", "=", Boolean.TRUE));
    return loadTripItems(new QFilter[] {queryFilter});
  }

  /**
   * 加载费用项目
   *
   * @param qFilters
   * @return
   */
  public static List<DynamicObject> loadTripItems(QFilter[] qFilters) {
    // Loads the listed fields of er_tripexpenseitem ordered by number ascending and copies the
    // array into a new mutable list, so callers can sort or remove items.
    String selectPropties =
        "id,number,name,status,enable,creator,org,comment,modifier,createorg,isdefault,isvactax,attribute,longnumber,expenseitemicon,isinit,ctrltype,taxrate,isoffset";
    DynamicObject[] expenseItems =
        BusinessDataServiceHelper.load("er_tripexpenseitem", selectPropties, qFilters, "number asc");

    List<DynamicObject> resultList = new ArrayList<>(expenseItems.length);
    for (DynamicObject expenseItem : expenseItems) {
      resultList.add(expenseItem);
    }
    return resultList;

  }

  /**
   * 默认新加费用明细行
   *
   * @param model
   */
  public static void addDefaultTripExpenseEntry(IDataModel model, int tripRowIndex) {
    // Takes the detail collection of the given trip row, so tripRowIndex must be a valid index
    // into tripentry.
    DynamicObjectCollection detailedEntrys = (((DynamicObjectCollection) model.getValue("tripentry"))
        .get(tripRowIndex)).getDynamicObjectCollection("entryentity");

    // 已有的费用类型
    List<String> exsitExpItems = new ArrayList<>();
    for (DynamicObject entry : detailedEntrys) {
      exsitExpItems.add(entry.getString("expenseitem.attribute"));
    }
    // Selects enabled default items whose attribute is not yet used on this trip row, so calling
    // this again adds nothing for attributes already present.
    QFilter qA = new QFilter("enable", "=", Boolean.TRUE);
    qA.and("isdefault", "=", Boolean.TRUE);
    qA.and("attribute", "not in", exsitExpItems);

    DynamicObject compay = (DynamicObject) model.getValue("company");
    if (compay != null) {
      QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", compay.getLong("id"));
      if (baseDataFilter != null) {
        qA.and(baseDataFilter);
      }
    }

    DynamicObject[] expenseItems = BusinessDataServiceHelper.load("er_tripexpenseitem",
        "id,attribute,isoffset,taxrate,isvactax,expenseitemicon", new QFilter[] {qA}, "number asc");
    List<DynamicObject> resultList = new ArrayList<>(expenseItems.length);
    for (DynamicObject expenseItem : expenseItems) {
      resultList.add(expenseItem);
    }

    // 按费用属性排序
    List<String> sortRef = Arrays.asList(new String[] {"2", "3", "4", "5", "1", "6", "0"});
    // Orders items by the position of their attribute in sortRef. An attribute not in the list
    // gets indexOf -1 and sorts ahead of all others. E.g. attributes "1", "2" and "0" come out as
    // "2", "1", "0".
    resultList.sort((u, v) -> {
      return sortRef.indexOf(u.getString("attribute")) - sortRef.indexOf(v.getString("attribute"));
    });

    int count = resultList.size();
    if (count > 0) {
      // The trip row is made current first so that the new entryentity rows are created under that
      // trip row.
      model.setEntryCurrentRowIndex("tripentry", tripRowIndex);
      int[] rowIndexs = model.batchCreateNewEntryRow("entryentity", count);

      // 币别
      Object currencyId = ErCommonUtils.getPk(model.getValue("tripcurrency", tripRowIndex));
      // The trip row's currency wins; the bill currency is used only when the trip row has none.
      if (currencyId == null) {
        currencyId = ErCommonUtils.getPk(model.getValue("currency"));
      }
      BigDecimal exchangerate = (BigDecimal) model.getValue("tripexchangerate", tripRowIndex);
      // Quote type falls back to "0" when the form has no tripquotetype field or its value is
      // null.
      String quoteType = model.getProperty("tripquotetype") == null ? "0"
          : ObjectUtils.defaultIfNull((String) model.getValue("tripquotetype"), "0");
      Object tripDay = model.getValue("tripday", tripRowIndex);

      int i = 0;
      // rowIndexs and resultList have the same length, so the i-th new row receives the i-th
      // sorted item; whenTripItemChanged then fills allowance values from that item.
      for (int rowIndex : rowIndexs) {
        DynamicObject expenseItem = resultList.get(i);
        model.setValue("expenseitem", expenseItem.getPkValue(), rowIndex);
        model.setValue("pic", expenseItem.getString("expenseitemicon"), rowIndex);
        model.setValue("entrycurrency", currencyId, rowIndex);
        model.setValue("detailquotetype", quoteType, rowIndex);
        model.setValue("exchangerate", exchangerate, rowIndex);
        model.setValue("daycount", tripDay, rowIndex);

        // 处理补贴等值
        TripReimburseServiceHelper.whenTripItemChanged(model, expenseItem, rowIndex);
        i++;
      }
    }
  }


  /**
   * 根据申请人初始化付款表体
   *
   * @param model
   */
  @KSMethod
  public static int initDefaultAccountEntry(IDataModel model) {
    // 费用承担人默认申请人，如果没有，则默认当前登录人
    Long applierId = ErCommonUtils.getPk(model.getValue("applier"));
    Long userId = CommonServiceHelper.getCurrentUserID();
    // The applier decides which default account is used; when no applier is set, the current user
    // is used instead.
    applierId = applierId != null ? applierId : userId;
    return initDefaultAccountEntry(model, applierId);
  }

  /**
   * 根据收款人初始化付款表体
   *
   * @param model
   * @return 默认分录index
   */
  @KSMethod
  public static int initDefaultAccountEntry(IDataModel model, Long userId) {
    // Appends a new accountentry row, fills it, and returns the index of the row it created.
    int rowIndex = model.createNewEntryRow("accountentry");
    return initDefaultAccountEntry(model, rowIndex, userId);
  }

  @KSMethod
  public static int initDefaultAccountEntry(IDataModel model, int rowIndex) {
    // This overload fills an existing row with the current user's default account rather than the
    // applier's.
    Long userId = CommonServiceHelper.getCurrentUserID();
    return initDefaultAccountEntry(model, rowIndex, userId);
  }

  @KSMethod
  public static int initDefaultAccountEntry(IDataModel model, int rowIndex, Long userId) {
    // 取个人收款账户默认放进去
    DynamicObject defaultAccount = PayeeServiceHelper.getDefaultAccount(userId);
    // A null default account still lets fillAccountEntry set the pay mode, the currency flag and
    // the cost company; only the payer fields are skipped.
    fillAccountEntry(model, rowIndex, defaultAccount);

    return rowIndex;
  }


  public static void fillAccountEntry(IDataModel model, int rowIndex, DynamicObject defaultAccount) {
    String settlementtype = null;
    // When the row has no pay mode, the default one is written and its settlement type is
    // remembered. settlementtype stays null if no default pay mode exists.
    DynamicObject payMode = (DynamicObject) model.getValue("paymode", rowIndex);
    if (payMode == null) {
      payMode = PayeeServiceHelper.getDefaultPayMode();
      if (payMode != null)
        settlementtype = payMode.getString("settlementtype");
      model.setValue("paymode", ErCommonUtils.getPk(payMode), rowIndex);
    } else {
      settlementtype = payMode.getString("settlementtype");
    }

    Object payerType = model.getValue("payertype", rowIndex);
    // 启用收款方币别时，默认收款币别为主币别，收款币别换算率默认为1
    String isgetaccountcurrency = "0";
    // isgetaccountcurrency stays "0" when the bill has no company, which selects the bill-currency
    // branch below.
    if (model.getValue("company") != null) {
      isgetaccountcurrency =
          SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
    }

    // 支付方式 默认取付款人信息
    if (defaultAccount != null && PayerTypeEnum.PAYER.getType().equals(payerType)) {
      // Payer fields are filled only when an account was found and the row's payer type is
      // PayerTypeEnum.PAYER.
      DynamicObject payerCurrency = (DynamicObject) defaultAccount.get("currency");
      // With payee currency enabled, the account's own currency becomes the row's account currency
      // and the rate comes from AmountChangeUtil against the bill. An account with no currency
      // gets a null currency, rate 0 and quote type "0".
      if ("1".equals(isgetaccountcurrency)) {// 启用收款方币别时，默认收款币别为主币别，收款币别换算率默认为1
        Long tragCurrency = payerCurrency == null ? null : (Long) payerCurrency.getPkValue();
        if (tragCurrency != null) {
          Map<String, Object> exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(tragCurrency, model);
          String quoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
          // A missing rate from AmountChangeUtil is stored as 0, not 1.
          BigDecimal accchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"),
              BigDecimal.ZERO);
          model.setValue("accexchangerate", accchangeRate, rowIndex);
          model.setValue("accquotetype", quoteType, rowIndex);
          model.setValue("accountcurrency", tragCurrency, rowIndex);
        } else {
          model.setValue("accountcurrency", tragCurrency, rowIndex);
          model.setValue("accexchangerate", BigDecimal.ZERO, rowIndex);
          model.setValue("accquotetype", "0", rowIndex);
        }
      } else {
        // Otherwise the row is paid in the bill currency at rate 1, and the quote type is left as
        // it was.
        model.setValue("accountcurrency", ErCommonUtils.getPk(model.getValue("currency")), rowIndex);
        model.setValue("accexchangerate", BigDecimal.ONE, rowIndex);
      }
      model.setValue("payer", defaultAccount.get("id"), rowIndex);
      model.setValue("payername", defaultAccount.get("outpayer"), rowIndex);
      // Account number, bank and account name are copied unless the pay mode's settlement type is
      // exactly "0"; with no pay mode at all they are copied.
      if (settlementtype == null || !"0".equals(settlementtype)) {
        model.setValue("payeraccount", defaultAccount.get("payeraccount"), rowIndex);
        model.setValue("payeraccount02", defaultAccount.get("payeraccount02"), rowIndex);
        model.setValue("payeraccount01", defaultAccount.get("payeraccount01"), rowIndex);
        PublicReimbursePayerAcctUtils.setValueDIY(model, "payeraccountname", defaultAccount.get("payeraccountname"), rowIndex);

        model.setValue("payerbank", ErCommonUtils.getPk(defaultAccount.getDynamicObject("payerbank")), rowIndex);
      }
      // 外币账号自动获取个人收款账号的外币币别
      Boolean isCurrency = (Boolean) model.getValue("iscurrency");
      // When the head flag iscurrency is on, the account's own currency overrides whatever account
      // currency was set above. The flag is read before it may be switched on below, so on this
      // call it reflects the value the bill already had.
      if (isCurrency) {
        DynamicObject currency = defaultAccount.getDynamicObject("CURRENCY");
        if (currency != null)
          model.setValue("accountcurrency", currency.getPkValue(), rowIndex);
      }
    }
    // Turns the head flag on whenever payee currency is enabled for the company, even when no
    // account was found.
    if ("1".equals(isgetaccountcurrency)) {// 启用收款方币别时，默认收款币别为主币别，收款币别换算率默认为1
      model.setValue("iscurrency", Boolean.TRUE);
    }

    // 报销单的付款分录带入费用承担公司
    if (ErEntityTypeUtils.isDailyReimburseBill(model.getDataEntityType().getName()) || ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName())) {
      // Only daily and trip reimbursement bills that have an acccostcompany field copy the head
      // costcompany onto the row.
      IDataEntityProperty costCompanyProp = model.getProperty("acccostcompany");
      if (costCompanyProp != null) {
        model.setValue("acccostcompany", model.getValue("costcompany"), rowIndex);
      }
    }
  }



  /**
   * 选择供应商动态初始化付款表体
   *
   * @param model
   * @param view
   * @param selectedRow
   */
  @KSMethod
  public static void initSupplierAccountEntry(IDataModel model, IFormView view, ListSelectedRow selectedRow) {


    // Fills the current accountentry row from the supplier picked in the list. The supplier is
    // loaded from cache by the selected key, and the supplier field is written before any bank
    // data.
    Long supplierId = (Long) selectedRow.getPrimaryKeyValue();
    DynamicObject supplierObj = BusinessDataServiceHelper.loadSingleFromCache(supplierId, "bd_supplier");
    DynamicObjectCollection entry_banks = supplierObj.getDynamicObjectCollection("entry_bank");
    DynamicObject accountCurrency = (DynamicObject) model.getValue("currency");
    int rowIndex = model.getEntryCurrentRowIndex("accountentry");
    model.setValue("supplier", supplierId, rowIndex);

    if (entry_banks != null && entry_banks.size() > 0) {

      Map<Long, Boolean> map = new HashMap<Long, Boolean>();

      // Each bank row marked as default writes its account, the formatted account variants, the
      // bank and the currency. With several default rows, the last one wins because each
      // overwrites the same fields.
      for (DynamicObject entry_bank : entry_banks) {
        long entry_bankId = (Long) entry_bank.getPkValue();
        boolean isdefault_bank = entry_bank.getBoolean("isdefault_bank");
        map.put(entry_bankId, isdefault_bank);
        if (isdefault_bank) {
          DynamicObject bank = entry_bank.getDynamicObject("bank");
          String bankaccount = entry_bank.getString("bankaccount");
          DynamicObject currency = entry_bank.getDynamicObject("currency");
          // 获取各格式的账号
          Map<String, String> ret = PayeeServiceHelper.getAllTypePayerAccount(bankaccount);
          model.setValue("payeraccount", bankaccount, rowIndex);
          model.setValue("payeraccount01", ret.get("payeraccount01"), rowIndex);
          model.setValue("payeraccount02", ret.get("payeraccount02"), rowIndex);
          model.setValue("payerbank", ErCommonUtils.getPk(bank), rowIndex);
          model.setValue("accountcurrency", ErCommonUtils.getPk(currency), rowIndex);
        }
      }
      // With no default bank row, the first row is used, and its currency falls back to the bill
      // currency when empty.
      if (!map.values().contains(true)) {
        // 默认取第一条
        DynamicObject bank = entry_banks.get(0).getDynamicObject("bank");
        String bankaccount = entry_banks.get(0).getString("bankaccount");
        DynamicObject currency = entry_banks.get(0).getDynamicObject("currency");
        // 获取各格式的账号
        Map<String, String> ret = PayeeServiceHelper.getAllTypePayerAccount(bankaccount);
        model.setValue("payeraccount", bankaccount, rowIndex);
        model.setValue("payeraccount01", ret.get("payeraccount01"), rowIndex);
        model.setValue("payeraccount02", ret.get("payeraccount02"), rowIndex);
        model.setValue("payerbank", ErCommonUtils.getPk(bank), rowIndex);
        if (currency != null) {
          model.setValue("accountcurrency", currency.getPkValue(), rowIndex);
        } else {
          model.setValue("accountcurrency", ErCommonUtils.getPk(accountCurrency), rowIndex);
        }

      }

    } else {
      // A supplier without bank rows shows an error and clears the account fields, setting only
      // the account currency to the bill currency.
      view.showErrorNotification(ResManager.loadKDString("请联系管理员维护供应商收款信息",
          "CoreBaseBillServiceHelper_1", "fi-er-business", new Object[0]));
      model.setValue("payeraccount", "", rowIndex);
      model.setValue("payeraccount01", "", rowIndex);
      model.setValue("payeraccount02", "", rowIndex);
      model.setValue("payerbank", null, rowIndex);
      model.setValue("accountcurrency", ErCommonUtils.getPk(accountCurrency), rowIndex);
    }

  }

  public static void setFromStatus(AbstractFormPlugin formPlugin) {
    IFormView view = formPlugin.getView();
    BillShowParameter showParameter = (BillShowParameter) view.getFormShowParameter();
    IDataModel model = view.getModel();
    IDataEntityProperty property = model.getProperty("billstatus");
    // Runs only for forms that have a billstatus field and were opened neither as a new bill nor
    // for viewing. It turns the stored status into the matching form operation status.
    if (property != null && !BillOperationStatus.ADDNEW.equals(showParameter.getBillStatus()) && !BillOperationStatus.VIEW.equals(showParameter.getBillStatus())) {
      String billStatus = (String) model.getValue("billstatus");
      // Status A is matched ignoring case and the others exactly; a status outside the listed ones
      // leaves the form status unchanged.
      if (ErBillStatusEnum.A.toString().equalsIgnoreCase(billStatus)) {
        // 如果添加，查看，审核，提交，其他情况本来就是改变状态
        // 修改服务恢复为修改状态
        ((IBillView) view).setBillStatus(BillOperationStatus.EDIT);
        showParameter.setBillStatus(BillOperationStatus.EDIT);
        // Each branch updates both the view and the show parameter and then re-caches the
        // parameter, which keeps the two in step.
        view.cacheFormShowParameter();
      } else if (ErBillStatusEnum.B.toString().equals(billStatus)) {
        // 提交服务恢复为提交状态
        ((IBillView) view).setBillStatus(BillOperationStatus.SUBMIT);
        showParameter.setBillStatus(BillOperationStatus.SUBMIT);
        view.cacheFormShowParameter();
      } else if (ErBillStatusEnum.C.toString().equals(billStatus) || ErBillStatusEnum.E.toString().equals(billStatus)
          || ErBillStatusEnum.F.toString().equals(billStatus) || ErBillStatusEnum.G.toString().equals(billStatus)
          || ErBillStatusEnum.H.toString().equals(billStatus) || ErBillStatusEnum.I.toString().equals(billStatus)) {
        // 审批服务恢复为审核状态
        ((IBillView) view).setBillStatus(BillOperationStatus.AUDIT);
        showParameter.setBillStatus(BillOperationStatus.AUDIT);
        view.cacheFormShowParameter();
      } else if ("J".equals(billStatus)) {
        // 查询费用承担单据时,需要将状态设置成审批状态
        if (ErEntityTypeUtils.isContractBill(view.getEntityId())) {
          ((IBillView) view).setBillStatus(BillOperationStatus.AUDIT);
          showParameter.setBillStatus(BillOperationStatus.AUDIT);
          view.cacheFormShowParameter();
        }
      }
    }
  }

  /**
   * 默认表体交通工具
   *
   * @param model
   */
  public static void setValueVhc(IDataModel model) {
    DynamicObjectCollection entrys = model.getEntryEntity("tripentry");
    for (int index = 0; index < entrys.size(); ++index) {
      DynamicObject entry = entrys.get(index);
      String vhStr = entry.getString("vehicles");
      if (StringUtils.isEmpty(vhStr)) {
        return;
      }
      // The first non-blank element of the comma-separated vehicles list becomes the row's single
      // vehicle, e.g. ",2,3" gives "2".
      String[] vehicles = vhStr.split(",");
      for (int j = 0; j < vehicles.length; ++j) {
        if (vehicles[j] != null && vehicles[j].trim().length() > 0) {
          model.setValue("vehicle", vehicles[j], index);
          break;
        }
      }
    }
  }

  /**
   * 当交通工具变更时，刷新对应的差旅明细项
   *
   * @param model
   * @param vehicles
   * @param rowIndex
   */
  public static void refreshVehicleRelateEntry(IDataModel model, String vehicles, int rowIndex) {
    // Reconciles the default detail rows of one trip row with a new comma-separated vehicle list.
    // Rows for dropped vehicles are deleted, rows for new vehicles are created, and seq values are
    // rewritten so that default rows come first.
    model.setEntryCurrentRowIndex("tripentry", rowIndex);

    // 行程明细
    DynamicObjectCollection currItemEntry = model.getDataEntity(true)
        .getDynamicObjectCollection("tripentry").get(rowIndex)
            .getDynamicObjectCollection("entryentity");

    // 现有交通工具
    Set<String> newvhcList = Sets.newHashSet();
    if (vehicles != null && vehicles.split(",") != null) {
      // Blank elements are dropped and duplicates collapse in the set, so "1,,1,2" gives {1, 2}.
      newvhcList = Arrays.stream(vehicles.split(",")).filter(vhc -> vhc != null && !vhc.isEmpty())
          .collect(Collectors.toSet());
    }
    logger.info("差旅明细： {}， 交通工具： {}", currItemEntry.size(), newvhcList);

    // 变更前交通工具,Map把索引位存储起来，不然每次操作都要遍历一次
    // key(交通工具的attribute) , value（明细行的索引）
    Map<String, Integer> oldItemMap = dataBeforeChange(model, currItemEntry);
    // Old vehicles come from dataBeforeChange, which sees only default rows and keys each to its
    // row index.
    Set<String> oldvhcList = oldItemMap.keySet();
    logger.info("oldItemMap： {}, {}", oldItemMap.size(), oldItemMap.keySet());

    Set<String> allVhcSet = Sets.newHashSet(newvhcList);
    allVhcSet.addAll(oldvhcList);
    List<Integer> deleteList = Lists.newArrayList();
    List<String> addStr = Lists.newArrayList();

    // E.g. old {1, 2} and new {2, 3}: vehicle 1 is queued for deletion by its row index, vehicle 3
    // is queued for adding, and 2 is untouched.
    for (String vehicle : allVhcSet) {
      // 旧有新无则删除，新有旧无则新增
      if (!newvhcList.contains(vehicle) && oldvhcList.contains(vehicle)) {
        deleteList.add(oldItemMap.get(vehicle));
      }
      if (newvhcList.contains(vehicle) && !oldvhcList.contains(vehicle)) {
        addStr.add(vehicle);
      }

    }

    logger.info("addStr： {}", addStr);
    logger.info("deleteList： {},newvhcList :  {}", deleteList, newvhcList);
    // 剔除已经存在了关联交通工具的交通项
    filterNotInTripItem(addStr, currItemEntry);
    // After filterNotInTripItem, addStr no longer holds vehicles whose attribute already has a
    // detail row, even a non-default one.
    logger.info("addStr： {}", addStr);
    // Numbering for non-default rows starts after the default rows that remain, e.g. 3 old
    // vehicles with 1 deleted gives startIndex 3.
    int startIndex = (oldvhcList.size() - deleteList.size()) + 1;
    logger.info("startIndex： {}", startIndex);
    // Adds rows for the remaining new vehicles under this trip row.
    mulTripVehicle(model, addStr.stream().map(vhc -> vhc).collect(Collectors.joining(",")), rowIndex, startIndex);

    int count = addStr.size();
    // When no vehicle row was added, the seq pass is skipped; rows marked for removal are still
    // deleted and the row numbers refreshed.
    if (count == 0) {
      if (!deleteList.isEmpty()) {
        model.deleteEntryRows("entryentity", deleteList.stream().mapToInt(i -> i).toArray());
        refreshEntryRowSeq(model, false);
      }
      return;
    }

    // Default rows are numbered 1, 2, ... in collection order, and every other row gets startIndex
    // plus count, counting upward. E.g. startIndex 3 with 2 added vehicles gives the first
    // non-default row seq 5. refreshEntryRowSeq then rewrites the visible row numbers.
    int index = startIndex;
    int tripIndex = 1;
    for (DynamicObject item : currItemEntry) {
      // 关联交通项
      if (item.getBoolean("isdefault")) {
        item.set("seq", tripIndex++);
        continue;
      }
      item.set("seq", index++ + count);
    }

    refreshEntryRowSeq(model, false);
    // Deletion happens after the seq pass and uses the row indices recorded before the new rows
    // were created.
    if (!deleteList.isEmpty())
      model.deleteEntryRows("entryentity", deleteList.stream().mapToInt(i -> i).toArray());

    // Re-reads the detail collection only to log its final size.
    DynamicObjectCollection collection = model.getDataEntity(true)
        .getDynamicObjectCollection("tripentry").get(rowIndex)
            .getDynamicObjectCollection("entryentity");
    logger.info("entryentity： {}", collection.size());
  }
  /**
   * 过滤出未在交通领域子下的费用项目(数据导入类型或者关联领域是自己)
   *
   * @param addStr
   */
  @Deprecated
  public static void filterEnableTripItem(List<String> addStr) {
    // Maps vehicle codes to the fixed built-in item IDs, keeps only those that are enabled, and
    // rewrites addStr in place with their codes. Unknown codes are dropped, and the result follows
    // item number order, not the input order.
    if (addStr != null && !addStr.isEmpty()) {
      // 加一层关联交通项目查询
      List<Long> filterValue = Lists.newArrayListWithExpectedSize(addStr.size());
      for (String vhc : addStr) {
        switch (vhc) {
          case "1":
            filterValue.add(planeExpense);
            break;
          case "2":
            filterValue.add(trainExpense);
            break;
          case "3":
            filterValue.add(busExpense);
            break;
          case "4":
            filterValue.add(shipExpense);
            break;
          case "5":
            filterValue.add(othersExpense);
            break;
          default:
        }
      }

      // 查询启用的交通项目
      QFilter queryFilter = new QFilter("enable", "=", Boolean.TRUE);
      QFilter qf = new QFilter("id", "in", filterValue);
      queryFilter.and(qf);
      List<DynamicObject> list = loadTripItems(new QFilter[] {queryFilter});
      List<String> newAddStr = Lists.newArrayListWithExpectedSize(list.size());
      // Reverse mapping: an enabled ID that matches none of the named fields falls back to code
      // "5".
      for (DynamicObject expense : list) {
        long key = (Long) expense.getPkValue();
        String keyNumber = "5";
        if (key == planeExpense) {
          keyNumber = "1";
        } else if (key == trainExpense) {
          keyNumber = "2";
        } else if (key == busExpense) {
          keyNumber = "3";
        } else if (key == shipExpense) {
          keyNumber = "4";
        }
        newAddStr.add(keyNumber);
      }

      addStr.clear();
      addStr.addAll(newAddStr);
    }
  }

  /**
   * 过滤掉已经存在的交通项
   * 
   * @param addStr
   * @param currItemEntry
   */
  public static void filterNotInTripItem(List<String> addStr, DynamicObjectCollection currItemEntry) {
    // 当前已存在交通项
    Set<String> haveSet = currItemEntry.stream().filter(item -> item.getDynamicObject("expenseitem") != null)
        .map(item -> item.getDynamicObject("expenseitem").getString("attribute")).collect(Collectors.toSet());

    // 交通工具通过关联交通项的方式过滤
    List<String> result = addStr.stream().map(item -> attributeRelate.get(item)).filter(value -> !haveSet.contains(value))
        .map(item -> VEHICLERELATE.get(item)).collect(Collectors.toList());

    // Vehicle codes go through attributeRelate to attributes. Attributes already used by any
    // detail row are removed, and the rest are mapped back through VEHICLERELATE, so addStr is
    // rewritten in place. E.g. ["1", "2"] with an existing attribute "2" leaves ["2"].
    addStr.clear();
    addStr.addAll(result);
  }

  /**
   * @param model
   * @param itemEntry
   * @return Map交通工具类型----交通工具对应的差旅明细索引
   */
  public static Map<String, Integer> dataBeforeChange(IDataModel model, DynamicObjectCollection itemEntry) {
    // Returns an empty map when the bill has no company, which makes every chosen vehicle count as
    // new in refreshVehicleRelateEntry.
    Map<String, Integer> oldItemMap = Maps.newHashMap();

    DynamicObject company = (DynamicObject) model.getValue("company");
    if (company == null)
      return oldItemMap;

    Map<String, Long> allEnableMap = getInitTripExpenseItem(company);
    for (int index = 0; index < itemEntry.size(); index++) {
      DynamicObject item = itemEntry.get(index);

      if (item.getBoolean("isdefault")) {
        String keyNumber = "5";
        DynamicObject expense = item.getDynamicObject("expenseitem");

        if (expense != null) {
          long key = (Long) expense.getPkValue();

          // 非启用的交通费用项不纳入处理范围内
          boolean isUsed = allEnableMap.containsValue(key);
          // A default row's item is mapped to its vehicle code only if its ID is among the
          // company's items from getInitTripExpenseItem; other default rows with an item are keyed
          // under "5". When two rows share a key, the later index replaces the earlier one.
          if (isUsed) {
            String attribute = expense.getString("attribute");
            keyNumber = VEHICLERELATE.get(attribute);
          }
          oldItemMap.put(keyNumber, index);
        }
      }
    }

    return oldItemMap;
  }

  /**
   * @param itemEntry
   * @return
   */
  @Deprecated
  public static Map<String, Integer> dataBeforeChange(DynamicObjectCollection itemEntry) {
    // Older variant that matches only the built-in IDs. It reads the item of each default row
    // without a null check, and unmatched IDs are keyed under "5".
    Map<String, Integer> oldItemMap = Maps.newHashMap();
    for (int index = 0; index < itemEntry.size(); index++) {
      DynamicObject item = itemEntry.get(index);

      if (item.getBoolean("isdefault")) {
        DynamicObject expense = item.getDynamicObject("expenseitem");
        long key = (Long) expense.getPkValue();

        String keyNumber = "5";
        if (key == planeExpense) {
          keyNumber = "1";
        } else if (key == trainExpense) {
          keyNumber = "2";
        } else if (key == busExpense) {
          keyNumber = "3";
        } else if (key == shipExpense) {
          keyNumber = "4";
        }
        oldItemMap.put(keyNumber, index);
      }
    }

    return oldItemMap;
  }

  /**
   * 当选择多个交通工具时，默认生成对应的交通费用项目
   *
   * @param model
   * @param vehicles
   */
  @Deprecated
  public static void mulTripVehicle(IDataModel model, String vehicles) {
    // Older variant that creates one default detail row per vehicle under whichever trip row is
    // current. Blank codes and codes without a company item are skipped.
    String[] vhcArr = vehicles.split(",");

    DynamicObject company = (DynamicObject) model.getValue("company");
    if (company == null)
      return;
    Map<String, Long> tripExpItemRelateVehicle = getInitTripExpenseItem(company);

    for (String vehicle : vhcArr) {
      if (vehicle != null && StringUtils.isNotBlank(vehicle)) {
        Long tripExpItemId = tripExpItemRelateVehicle.get(attributeRelate.get(vehicle));
        if (tripExpItemId != null) {
          int index = model.createNewEntryRow("entryentity");
          // isdefault is written inside beginInit/endInit, as the other silent defaults in this
          // class are.
          model.beginInit();
          model.setValue("isdefault", Boolean.valueOf(true), index);
          model.endInit();

          setTripExpenseItem(model, tripExpItemId, index, false);
        }
      }
    }
  }

  /**
   * 当选择多个交通工具时，默认生成对应的交通费用项目
   *
   * @param model
   * @param vehicles
   */
  public static void mulTripVehicle(IDataModel model, String vehicles, int newTripEntryIndex) {
    // Creates one default detail row per distinct vehicle under trip row newTripEntryIndex, and
    // does nothing without a company or trip rows. Rows are created in the set's iteration order,
    // not in the order of the string.
    DynamicObject company = (DynamicObject) model.getValue("company");
    if (company == null)
      return;

    int count = model.getEntryRowCount("tripentry");
    if (count <= 0 || count < newTripEntryIndex)
      return;

    // 已存在的交通费用项目
    Map<String, Long> tripExpItemRelateVehicle = getInitTripExpenseItem(company);

    // 选择的交通工具列表
    Set<String> vehicleSet = Arrays.asList(vehicles.split(",")).stream().filter(vehicle -> StringUtils.isNotBlank(vehicle)).collect(Collectors.toSet());
    model.setEntryCurrentRowIndex("tripentry", newTripEntryIndex);

    // Vehicles whose attribute has no company item are skipped without creating a row.
    for (String vehicle : vehicleSet) {
      Long tripExpItemId = tripExpItemRelateVehicle.get(attributeRelate.get(vehicle));
      if (tripExpItemId != null) {
        int index = model.createNewEntryRow("entryentity");
        model.beginInit();
        model.setValue("isdefault", Boolean.valueOf(true), index, newTripEntryIndex);
        model.endInit();
        setTripExpenseItem(model, tripExpItemId, index, false);
      }
    }
  }


  /**
   * 当选择多个交通工具时，默认生成对应的交通费用项目
   *
   * @param model
   * @param vehicles
   */
  private static void mulTripVehicle(IDataModel model, String vehicles, int newTripEntryIndex, int newItemIndex) {
    // Batch variant used by refreshVehicleRelateEntry. It first filters the vehicles to those with
    // a company item, then creates all rows in one batchCreateNewEntryRow call and fills them.
    logger.info("vehicles： {}", vehicles);

    DynamicObject company = (DynamicObject) model.getValue("company");
    if (company == null)
      return;

    int count = model.getEntryRowCount("tripentry");
    if (count <= 0 || count < newTripEntryIndex)
      return;

    // 已存在的交通费用项目
    Map<String, Long> tripExpItemRelateVehicle = getInitTripExpenseItem(company);
    Set<String> vehicleSet = Arrays.asList(vehicles.split(",")).stream().filter(vehicle -> StringUtils.isNotBlank(vehicle)).collect(Collectors.toSet());
    // Filtering before creating rows keeps the number of new rows equal to the number of vehicles
    // that can be filled.
    vehicleSet = vehicleSet.stream().filter(vehicle -> tripExpItemRelateVehicle.get(attributeRelate.get(vehicle)) != null)
        .collect(Collectors.toSet());
    if (vehicleSet.isEmpty())
      return;

    model.setEntryCurrentRowIndex("tripentry", newTripEntryIndex);

    EntryProp entryProp = (EntryProp) model.getProperty("entryentity");
    DynamicObjectCollection newInsertObjectCol = new DynamicObjectCollection();
    for (int i = 0; i < vehicleSet.size(); i++) {
      DynamicObject newInsertObj = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
      newInsertObjectCol.add(newInsertObj);
    }

    // Only the size of newInsertObjectCol matters here; it decides how many detail rows are
    // created under the current trip row.
    int[] newIndex = model.batchCreateNewEntryRow("entryentity", newInsertObjectCol.size());

    DynamicObjectCollection collection = model.getDataEntity(true)
        .getDynamicObjectCollection("tripentry").get(newTripEntryIndex)
            .getDynamicObjectCollection("entryentity");
    logger.info("entryentity： {}", collection.size());

    int i = 0;
    // Every vehicle left in the set has an item, so i walks newIndex in step with the set's
    // iteration order.
    for (String vehicle : vehicleSet) {
      Long tripExpItemId = tripExpItemRelateVehicle.get(attributeRelate.get(vehicle));
      if (tripExpItemId != null) {
        int index = newIndex[i++];
        model.beginInit();
        model.setValue("isdefault", Boolean.valueOf(true), index, newTripEntryIndex);
        model.endInit();
        setTripExpenseItem(model, tripExpItemId, index, false);
      }
    }

    collection = model.getDataEntity(true).getDynamicObjectCollection("tripentry")
        .get(newTripEntryIndex).getDynamicObjectCollection("entryentity");
    logger.info("entryentity： {}", collection.size());

  }

  /**
   * 查询公司下初始的交通项目
   * 
   * @param company
   * @return
   */
  private static Map<String, Long> getInitTripExpenseItem(DynamicObject company) {
    // 当前公司对应的交通费用项目
    List<Long> tripExpItemIdList = TripExpenseItemServiceHelper.getTripExpenseItemByCompanyAndAttribute(ErCommonUtils.getPk(company),
        "2", "3", "4", "7");
    // attribute, isinit, createorg
    DynamicObject[] tripExpenseItems = BusinessDataServiceHelper.load("er_tripexpenseitem",
        "name, number, attribute, isinit, createorg", new QFilter("id", "in", tripExpItemIdList).toArray());
    logger.info("CoreBaseBillServiceHelper_mulTripVehicle>>> company: " + company + ", tripExpItems: "
        + tripExpItemIdList);

    // 根据区分出交通费用项目的是否初始，如果是初始，取其ID
    Map<String, Long> tripExpItemIds = new HashMap<>();
    // Builds a map from attribute to item ID for the company's items with attributes "2", "3", "4"
    // and "7". The first item of an attribute is taken, and a later one replaces it when isinit is
    // "1" or its createorg is the company. E.g. items A then B with attribute "2", where B has
    // isinit "1", give "2" -> B.
    for (DynamicObject tripExpItem : tripExpenseItems) {
      String attribuite = tripExpItem.getString("attribute");
      if (StringUtils.isBlank(attribuite)) {
        continue;
      }
      Long tripExpenseItemId = tripExpItemIds.get(attribuite);
      // 同一attribute可能存在多条数据
      if ((tripExpenseItemId == null) || (tripExpenseItemId == 0)) {
        tripExpenseItemId = ErCommonUtils.getPk(tripExpItem);
      } else {
        String isInit = tripExpItem.getString("isinit");
        // 选择初始数据
        if (StringUtils.equals("1", isInit)) {
          tripExpenseItemId = ErCommonUtils.getPk(tripExpItem);
        } else {
          DynamicObject createOrg = tripExpItem.getDynamicObject("createorg");
          // 新增属于当前公司的数据
          if (createOrg != null && company.getPkValue().equals(createOrg.getPkValue())) {
            tripExpenseItemId = ErCommonUtils.getPk(tripExpItem);
          }
        }
      }
      tripExpItemIds.put(attribuite, tripExpenseItemId);
    }
    return tripExpItemIds;
  }

  @Deprecated
  public static void chooseTripVehicle(IDataModel model, String vehicle, int itemIndex) {
    // Older single-vehicle variant: codes "1" to "4" set their built-in item, "5" also marks the
    // row as ispassentry, and any other code does nothing.
    switch (vehicle) {
      case "1":
        setTripExpenseItem(model, planeExpense, itemIndex, false);
        break;
      case "2":
        setTripExpenseItem(model, trainExpense, itemIndex, false);
        break;
      case "3":
        setTripExpenseItem(model, busExpense, itemIndex, false);
        break;
      case "4":
        setTripExpenseItem(model, shipExpense, itemIndex, false);
        break;
      case "5":
        setTripExpenseItem(model, othersExpense, itemIndex, true);
        break;
      default:
    }
  }

  public static void setTripExpenseItem(IDataModel model, Long expenseItem, int itemIndex, boolean ispassentry) {
    // ispassentry is set silently before the item is loaded by ID and applied through
    // fillEntryEntityData.
    model.beginInit();
    model.setValue("ispassentry", Boolean.valueOf(ispassentry), itemIndex);
    model.endInit();

    DynamicObject expenseItemObj = CommonServiceHelper.getObjById("er_tripexpenseitem", expenseItem);

    fillEntryEntityData(model, expenseItemObj, itemIndex);
  }

  /**
   *
   * @param model 面板对象
   * @param selectExpenseitem 代选选项
   */
  public static void fillEntryEntityData(IDataModel model, DynamicObject selectExpenseitem, int index) {

    // 费用项目
    model.setValue("expenseitem", selectExpenseitem.getPkValue(), index);
    // 图片
    model.setValue("pic", selectExpenseitem.getString("expenseitemicon"), index);

    // 补贴--日期(减免情况)
    model.beginInit();
    // The day count and currency come from the current trip row, so the caller must set the
    // current tripentry row first; the detail index refers to that row's entryentity.
    int curTripIndex = model.getEntryCurrentRowIndex("tripentry");
    model.setValue("daycount", model.getValue("tripday", curTripIndex), index);
    model.endInit();


    // 行程币别
    DynamicObject tripCurrency = (DynamicObject) model.getValue("tripcurrency", curTripIndex);
    // Falls back to the bill currency when the trip row has none.
    if (tripCurrency == null) {
      tripCurrency = (DynamicObject) model.getValue("currency");
    }

    // 默认选中 差旅明细页签，以下逻辑基于行次
    // 币别
    model.setValue("entrycurrency", ErCommonUtils.getPk(tripCurrency), index);

    // 补贴等值
    TripReimburseServiceHelper.whenTripItemChanged(model, selectExpenseitem, index);

  }

  /**
   * 更换表体
   *
   * @param model
   * @param userId
   */
  public static void changeAccountEntry(IDataModel model, Long userId) {
    // 不存在付款页签，直接返回
    IDataEntityProperty property = model.getProperty("accountentry");
    // Forms without an accountentry are left untouched. Otherwise all payment rows are removed and
    // a single new row is filled from the user's default account.
    if (property == null) {
      return;
    }
    // 删除表体数据
    model.deleteEntryData("accountentry");
    DynamicObject defaultAccount = PayeeServiceHelper.getDefaultAccount(userId);

    // 初始化报销人表体行
    int rowIndex = model.createNewEntryRow("accountentry");
    fillAccountEntry(model, rowIndex, defaultAccount);
  }


  /**
   * 获取公司下费用承担公司(业务单元)
   *
   * @param orgId
   * @return
   */
  public static Long getAccountOrgId(Long orgId) {
    // With isF7 false, no KDBizException is raised for a missing org, and the result may be null.
    return getAccountOrgId(false, orgId);
  }

  /**
   * 获取公司下费用承担公司(业务单元)，可以选择后抛出异常
   *
   * @param isF7 抛出异常的标识true:抛出异常
   * @param orgId
   * @return
   */
  public static Long getAccountOrgId(boolean isF7, Long orgId) {
    // 目前实现核算公司只能是业务单元
    Boolean isBizUnit = true;

    Long accountOrgId = getAccountOrgId(orgId, isBizUnit);

    // Only null triggers the error; the -1 marker from the configured-number lookup passes
    // through.
    if (isF7 && accountOrgId == null) {
      throw new KDBizException(ResManager.loadKDString("未找到对应的费用承担公司，请重新选择或联系管理员设置。",
          "CoreBaseBillServiceHelper_2", "fi-er-business", new Object[0]));
    }

    return accountOrgId;
  }


  public static Long getAccountOrgId(CostDeptF7ChangePram costDeptF7ChangePram) {
    // Resolves the accounting org of the chosen cost department. When none is found, the current
    // cost company is kept, unless the company forbids editing it ("enablecostcompanyedit" is "0")
    // and the change came from the F7, in which case it throws.
    Object company = costDeptF7ChangePram.getCompany();
    Long companyId = ErCommonUtils.getPk(company);
    Long costCompanyId = ErCommonUtils.getPk(costDeptF7ChangePram.getCostCompany());
    Long costDept = ErCommonUtils.getPk(costDeptF7ChangePram.getCostDept());
    Long accountOrgId = getAccountOrgId(costDept, Boolean.TRUE);
    String enableCostCompanyEdit = (String) ErCommonUtils.getEMParameter(companyId, "enablecostcompanyedit");
    if (Objects.isNull(accountOrgId) && StringUtils.equals("0", enableCostCompanyEdit) && costDeptF7ChangePram.getIsF7()) {

      throw new KDBizException(ResManager.loadKDString("未找到对应的费用承担公司，请重新选择或联系管理员设置。",
          "CoreBaseBillServiceHelper_2", "fi-er-business", new Object[0]));
    }
    return Objects.isNull(accountOrgId) ? costCompanyId : accountOrgId;
  }

  /**
   * 获取公司下费用承担公司(业务单元)
   *
   * @param orgId
   * @return
   */
  public static Long getAccountOrgId(Long orgId, Boolean isBizUnit) {
    // 如果为true 表示是实体，false表示的是维度
    RequestContext.get().getTraceId();
    // The cache key combines the org and the flag, e.g. org 42 with true gives "42$$true", so the
    // two flag values are cached apart.
    String key = orgId + "$$" + isBizUnit;
    // A cache from another trace is cleared and taken over. Within the current trace, a key
    // already present returns its value at once, including a cached null.
    TraceCache<String, Long> traceCache = accountOrgTL.get();
    // 当前线程外的数据初始化
    if (!traceCache.isCurrentTrace()) {
      traceCache.clearAndSetTraceId();
    }
    // 查询缓存
    else if (traceCache.isCurrentTrace() && traceCache.containKey(key)) {
      return traceCache.get(key);
    }

    logger.info("获取行政组织对应的核算组织, 行政组织为：" + orgId + ", 是否实体：" + isBizUnit);
    Map<String, Object> costCompanyAccountOrg = OrgUnitServiceHelper.getCompanyByAdminOrg(orgId, isBizUnit);
    logger.info("获取行政组织对应的核算组织, 核算组织为：" + SerializationUtils.toJsonString(costCompanyAccountOrg));
    Long accountOrgId = 0L;
    // The service may return the id as a DynamicObject or as a Long; any other form, or an empty
    // map, leaves 0.
    if (costCompanyAccountOrg != null && costCompanyAccountOrg.size() > 0) {
      Object accountOrg = costCompanyAccountOrg.get("id");
      if (accountOrg instanceof DynamicObject)
        accountOrgId = (Long) ((DynamicObject) accountOrg).getPkValue();
      else if (accountOrg instanceof Long)
        accountOrgId = (Long) accountOrg;
    }

    // 0 means no accounting org was found. The code falls back to the department's company and,
    // when that company allows editing the cost company, to the org number configured in
    // ErStdConfig.
    if (accountOrgId.compareTo(Long.parseLong("0")) == 0) {
      Long companyId = initCompanyByDept(orgId);
      logger.info("-----companyId值-----" + (companyId == null ? "null" : companyId));

      // 判断是否允许重新设置费用承担公司
      String enableCostCompanyEdit = (String) ErCommonUtils.getEMParameter(companyId, "enablecostcompanyedit");
      if (!StringUtils.equals("0", enableCostCompanyEdit)) {
        logger.info("-----走重新赋值费用承担公司的逻辑-----");
        // 通过编码获取组织信息
        String costCompanyNumberStr = ErStdConfig.get("Value of Costcompany");

        // A blank or "0" configured number leaves 0. A configured number with no org in view "10"
        // gives -1, which is cached and returned like a real ID.
        if (!StringUtils.isEmpty(costCompanyNumberStr) && !"0".equals(costCompanyNumberStr)) {
          QFilter treeTypeFilter = new QFilter("view.treetype", "=", "10");
          QFilter orgIdFilter = new QFilter("org.number", "=", costCompanyNumberStr);
          QFilter[] filters = new QFilter[] {treeTypeFilter, orgIdFilter};

          // 按配置的编码查询费用承担公司
          String selectFields = "org,org.number,org.name,org.orgpattern.patterntype,longnumber,isbizunit";
          DynamicObject orgInfo = QueryServiceHelper.queryOne("bos_org_structure", selectFields, filters);
          if (orgInfo != null) {
            accountOrgId = ErCommonUtils.getPk(orgInfo.get("org"));
          } else {
            accountOrgId = -1L;
          }
        }
      }


      // A value still at 0 means nothing was found, so null is cached for this key and returned.
      if (accountOrgId.compareTo(Long.parseLong("0")) == 0) {
        accountOrgTL.get().put(key, null);
        return null;
      }
    }
    // Both a found ID and -1 are cached for the rest of the trace.
    accountOrgTL.get().put(key, accountOrgId);
    return accountOrgId;
  }

  /**
   * 动态加载模板中行程区间的值
   *
   * @param dataModel
   */

  public static void showTripArea(IDataModel dataModel) {
    // 单据体集合
    DynamicObjectCollection tripEntrys = dataModel.getEntryEntity("tripentry");
    // 公司
    DynamicObject company = (DynamicObject) dataModel.getValue("company");

    if (tripEntrys != null && !tripEntrys.isEmpty()) {
      // 1.获取所有的“到”城市，根据主键去重
      List<Long> cityIdList = new ArrayList<>(10);
      // The first pass collects the distinct destination city IDs of rows that have no area yet,
      // so one query serves all rows.
      for (int i = 0; i < tripEntrys.size(); i++) {
        // 如果不需要再查询
        if (dataModel.getValue("tripentryarea", i) != null) {
          continue;
        }

        DynamicObject tripEntry = tripEntrys.get(i);
        // 到
        DynamicObject toCity = tripEntry.getDynamicObject("to");
        if (toCity == null) {
          continue;
        }
        Long cityId = (Long) toCity.getPkValue();

        if (!cityIdList.contains(cityId)) {
          cityIdList.add(cityId);
        }
      }

      // 2.遍历cityIdList，查询所有包含这个城市的行程区间
      Map<Long/* cityId */, List<DynamicObject>> cityAndTripAreaMap = new HashMap<>();
      if (cityIdList.size() > 0) {
        // The company's primary key is read here, so a bill reaching this point needs a company.
        cityAndTripAreaMap = getALlTripAreaOfTripEntry(cityIdList, (Long) company.getPkValue());
      }

      // 3.遍历tripEntrys，根据其中的“到”城市，提取初第一个行程区间作为默认值
      for (int i = 0; i < tripEntrys.size(); i++) {
        // The second pass skips the same rows and gives each remaining row the first area found
        // for its destination, or 0 when there is none.
        if (dataModel.getValue("tripentryarea", i) != null) {
          continue;
        }

        DynamicObject tripEntry = tripEntrys.get(i);
        // 到
        DynamicObject toCity = tripEntry.getDynamicObject("to");
        if (toCity == null) {
          continue;
        }

        List<DynamicObject> areaList = cityAndTripAreaMap.get((Long) toCity.getPkValue());
        // 获取第一个值tripArea
        Long areaId = 0L;
        if (areaList != null) {
          for (DynamicObject area : areaList) {
            if (area != null) {
              areaId = (Long) area.getPkValue();
              break;
            }
          }
        }

        // The area is written inside beginInit/endInit, like the other silent defaults in this
        // class.
        dataModel.beginInit();
        dataModel.setValue("tripentryarea", areaId, i);
        dataModel.endInit();
      }

    }
  }

  /**
   * 查询差旅明细的cityId在四级城市中包含的城市
   *
   * @param cityIdList cityId
   * @return
   */
  private static Map<Long, List<DynamicObject>> getALlTripAreaOfTripEntry(List<Long> cityIdList, Long companyId) {
    // Returns a map from city ID to the enabled areas that list that city, filtered by the
    // company's base-data filter when one exists. Area rows for cities not asked for are ignored,
    // and each list keeps the load order, which is unsorted.
    Map<Long, List<DynamicObject>> tripAreaMap = new HashMap<>(10);

    QFilter filter = new QFilter("entryentity.city.id", "in", cityIdList);
    filter.and(new QFilter("enable", "=", true));
    QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("er_triparea", companyId);
    if (null != baseFilter) {
      filter.and(baseFilter);
    }

    String selectProperties = "id,createorg,entryentity.city";

    DynamicObject[] tripAreas =
        BusinessDataServiceHelper.load("er_triparea", selectProperties, new QFilter[] {filter});

    for (DynamicObject tripArea : tripAreas) {
      DynamicObjectCollection areaEntryentity = tripArea.getDynamicObjectCollection("entryentity");

      for (DynamicObject entry : areaEntryentity) {
        DynamicObject city = entry.getDynamicObject("city");
        Long cityId = (Long) city.getPkValue();
        if (!cityIdList.contains(cityId))
          continue;

        // An area that lists the same city twice is added to that city's list twice.
        List<DynamicObject> traipAreaListTmp = tripAreaMap.get(cityId);
        if (traipAreaListTmp != null) {
          traipAreaListTmp.add(tripArea);
          tripAreaMap.put(cityId, traipAreaListTmp);
        } else {
          List<DynamicObject> traipAreaList = new ArrayList<>(2);
          traipAreaList.add(tripArea);
          tripAreaMap.put(cityId, traipAreaList);
        }
      }
    }

    return tripAreaMap;
  }

  /**
   * 根据公司的配置计算还款日期的数据包操作
   *
   * @param model
   * @return
   */
  public static Date computeRepaymentDate(IDataModel model) {
    // The repayment date is bizdate plus N months. N is 3 unless the bill has a company, in which
    // case the company parameter decides; a null bizdate gives null.
    Date biz_date = (Date) model.getValue("bizdate");
    int expectdeDate = 3;

    // 还款日等于业务日期加N个月，N由公司系统参数决定
    DynamicObject company = (DynamicObject) model.getValue("company");
    if (company != null) {
      long companyId = (Long) company.getPkValue();

      // N个月
      expectdeDate = SystemParamterUtil.getExpectedRepaymentDate(companyId);
    }

    return delayByMonth(biz_date, expectdeDate);
  }
  public static Date computeRepaymentDate(DynamicObject bill) {
    DynamicObject company = (DynamicObject) bill.get("company");
    // -1 marks a bill without a company, which keeps the default delay and the apply date.
    long companyId = company != null ? (Long) company.getPkValue() : -1l;
    return computeRepaymentDate((Date) bill.get("bizdate"), (Date) bill.get("head_paydate"), companyId);
  }

  public static Date computeRepaymentDate(Date applyDate, Date payDate, long companyId) {
    Date biz_date = applyDate;
    int defaultDelay = 3;
    if (companyId != -1l) {
      defaultDelay = SystemParamterUtil.getExpectedRepaymentDate(companyId);
      int dateBase = SystemParamterUtil.getRepaymentDateBase(companyId);
      // When the company's repayment base is 1, head_paydate is used if it is set, otherwise the
      // apply date.
      if (dateBase == 1) {
        biz_date = payDate != null ? payDate : biz_date;
      }
    }
    return delayByMonth(biz_date, defaultDelay);
  }
  public static Date delayByMonth(Date date, int delayMonth) {
    // Null stays null. add() carries over into the next year, e.g. a delay of 3 from the eleventh
    // month ends in the second month of the next year.
    if (date == null)
      return null;
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    // add() rolls over the year and clamps the day, e.g. 31 Jan plus 1 month gives 28 or 29
    // Feb.
    cal.add(Calendar.MONTH, delayMonth);
    return cal.getTime();
  }

  /**
   * 根据当前【报销申请范围】参数动态获取存储默认值的filter
   * 
   * @param orgId 申请人部门
   * @param billtype 单据类型
   *
   * @return
   */
  public static QFilter getApplierSelectFilterByCurOrgId(Long orgId, String billtype) {

    // Builds the applier F7 filter for a department. It finds the department's company (0 if
    // none), reads that company's select-range parameter, builds the user filter for the current
    // user, and always adds the condition that the user's org structure entry is not frozen.
    Long curUserId = CommonServiceHelper.getCurrentUserID();

    logger.info("getApplierSelectFilterByCurOrgId: " + orgId + ", " + billtype);

    // 根据公司系统参数，获取用户所属部门所属公司
    Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(orgId);

    logger.info("getApplierSelectFilterByCurOrgId: OrgUnitServiceHelper.getCompanyfromOrg()" + orgId + ", "
        + company);

    Long applierCompanyId;
    if (company != null)
      applierCompanyId = (Long) company.get("id");
    else
      applierCompanyId = 0L;

    Map<String, Object> orgInfo = new HashMap<>();
    orgInfo.put("org", orgId);
    orgInfo.put("company", applierCompanyId);
    logger.info(
        "getApplierSelectFilterByCurOrgId: SystemParamterUtil.getApplierSlectRangeType()" + applierCompanyId);
    // 参数
    ApplierSelectRangeEnum selectRange = SystemParamterUtil.getApplierSlectRangeType(applierCompanyId);

    // The current user, not the applier, is the base for consignors in the user filter.
    QFilter qFilterApplierF7 = getUserFilterBySelectRange(selectRange, curUserId, billtype, orgInfo);

    // 未冻结
    QFilter freezeFilter = new QFilter("entryentity.orgstructure.isfreeze", "=", false);

    qFilterApplierF7.and(freezeFilter);
    return qFilterApplierF7;

  }


  // 获取当前申请人所有启用委托关系部门
  public static QFilter getApplierOrgSelectFilterByCurOrgId(Long applierId, Long deptId, String billtype) {

    // Returns a filter on entryentity.dpt listing the departments an applier may be chosen from:
    // the applier's own departments, extra orgs that depend on the range parameter, and the
    // departments of consignor users for this bill type.
    DynamicObject applier = BusinessDataServiceHelper.loadSingleFromCache(applierId, "bos_user");
    Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
    Long applierCompanyId;
    if (company != null)
      applierCompanyId = (Long) company.get("id");
    else
      applierCompanyId = 0L;

    ApplierSelectRangeEnum selectRange = SystemParamterUtil.getApplierSlectRangeType(applierCompanyId);
    Set<Long> orgIds = applier.getDynamicObjectCollection("entryentity").stream().map(e -> ErCommonUtils.getPk(e.get("dpt"))).collect(Collectors.toSet());
    // COMPANY_PLUS adds the company and all its subordinate orgs of type "01"; CONSIGNER_PLUS and
    // DEPARTMENT_PLUS add deptId; other ranges add nothing.
    switch (selectRange) {
      case COMPANY_PLUS:
        orgIds.add(applierCompanyId);
        List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("01", Collections.singletonList(applierCompanyId), false);
        orgIds.addAll(allSubordinateOrgs);
        break;
      case CONSIGNER_PLUS:
      case DEPARTMENT_PLUS:
        orgIds.add(deptId);
        break;
      default:
        break;
    }
    // null, not an empty filter, is returned when the applier has no departments and the range
    // added none.
    if (orgIds.isEmpty())
      return null;
    // 委托员工的主岗部门也可进行选择
    Set<Long> entrustUserIds = EntrustReimburseUtils.addConsignor(applierId, billtype);
    // Consignor departments are added after the empty check, so they never turn an otherwise empty
    // result into a filter.
    QFilter queryFilter = new QFilter("id", "in", entrustUserIds);
    Set<Long> entrustUserDeptIds = BusinessDataServiceHelper.loadFromCache("bos_user", new QFilter[] {queryFilter}).values().stream()
        .flatMap(e -> e.getDynamicObjectCollection("entryentity").stream()).map(r -> ErCommonUtils.getPk(r.get("dpt")))
        .collect(Collectors.toSet());
    orgIds.addAll(entrustUserDeptIds);

    return new QFilter("entryentity.dpt", "in", orgIds.toArray());
  }

  @Deprecated
  public static QFilter getUserFilterBySelectRange(ApplierSelectRangeEnum selectRange, Long userId, String billtype) {

    // Older variant that derives the department and company from the user's own data, each falling
    // back to 0.
    DynamicObject dept = (DynamicObject) CommonServiceHelper.getUserMap(userId).get("org");
    Long deptId;
    if (dept != null)
      deptId = (Long) dept.getPkValue();
    else
      deptId = 0L;
    Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
    Long companyId;
    if (company != null)
      companyId = (Long) company.get("id");
    else
      companyId = 0L;

    Map<String, Object> orgInfo = new HashMap<>();
    orgInfo.put("org", deptId);
    orgInfo.put("company", companyId);

    return getUserFilterBySelectRange(selectRange, userId, billtype, orgInfo);
  }


  /**
   * 根据公司系统参数中的选择范围设置获取单据申请人开发区间
   *
   * @param selectRange 选择范围
   * @param userId 提单人ID
   * @param orgInfo 部门和公司的Map
   * @return
   */
  private static QFilter getUserFilterBySelectRange(ApplierSelectRangeEnum selectRange, Long userId, String billtype,
      Map<String, Object> orgInfo) {
    // Starts from enabled users and adds to the consignor set returned by
    // EntrustReimburseUtils.addConsignor.
    QFilter resultFilter = new QFilter("enable", "=", Boolean.TRUE);
    // 此处需要加入委托关系员工的id
    Set<Long> userIds = EntrustReimburseUtils.addConsignor(userId, billtype);
    Long userOrgID = (Long) orgInfo.getOrDefault("org", 0l);
    // The cases fall through. COMPANY_PLUS swaps the org for the company and continues into
    // DEPARTMENT_PLUS, which adds all users of that org, and both end in CONSIGNER_PLUS, which
    // limits ids to the collected set. Any other range returns only the enable filter.
    switch (selectRange) {
      case COMPANY_PLUS:
        userOrgID = (Long) orgInfo.getOrDefault("company", 0l);
      case DEPARTMENT_PLUS:
        if (userOrgID != null) {
          userIds.addAll(getAllUserIdOfOrg(userOrgID));
        }
        // 委托员工支持选择委托关系人员及其自身
      case CONSIGNER_PLUS:
        // An empty set adds no id condition, leaving every enabled user selectable.
        if (userIds.size() > 0) {
          resultFilter = resultFilter.and("id", "in", userIds);
        }
      default:
        break;
    }

    return resultFilter;
  }

  /**
   * 通过组织Id获取组织下的开发区间
   *
   * @param curCompanyId
   * @return
   */
  private static Set<Long> getAllUserIdOfOrg(Long curCompanyId) {

    // Returns the union of two getAllUsersOfOrg calls that differ only in their first argument,
    // both for the single org given.
    List<Long> orgIdList = new ArrayList<Long>();
    orgIdList.add(curCompanyId);
    // 获取组织下的员工
    Set<Long> userIDSet = kd.bos.servicehelper.user.UserServiceHelper.getAllUsersOfOrg(1, orgIdList, true, false);
     userIDSet.addAll(kd.bos.servicehelper.user.UserServiceHelper.getAllUsersOfOrg(2, orgIdList, true, false));

    return userIDSet;

  }

  /**
   * 判断是默认费用承担人选择范围系统参数,默认是费用归属组织 范围为：bos_user,费用归属组织下的人员+委托关系人员
   *
   * @param curCompanyId
   * @return
   */
  public static boolean isDefaultApplierSelectRangeType(Long curCompanyId) {
    // True only when the company's parameter is CONSIGNER_PLUS.
    return SystemParamterUtil.getApplierSlectRangeType(curCompanyId) == ApplierSelectRangeEnum.CONSIGNER_PLUS;
  }


  /**
   * 动态加载收款方 全部员工下的收款方账号和员工
   *
   * @param accountF7Param
   * @param applier
   * @param entryReimburserIdColl
   */
  public static void setPayeeF7Filter(ListShowParameter accountF7Param, DynamicObject applier,
      List<Long> entryReimburserIdColl) {
    // The applier (0 when null) and the current user are always allowed. When a reimburser list is
    // given, they are appended to it, so the caller's list is changed.
    List<Long> userIdCollection = new ArrayList<>(2);
    Long userId = CommonServiceHelper.getCurrentUserID();
    Long applierId = 0l;
    if (applier != null) {
      applierId = (Long) applier.getPkValue();
    }
    userIdCollection.add(applierId);
    userIdCollection.add(userId);
    if (entryReimburserIdColl == null) {
      entryReimburserIdColl = userIdCollection;
    } else {
      entryReimburserIdColl.addAll(userIdCollection);
    }

    // The same two-user list is passed for both the second and the third filter argument.
    accountF7Param.getListFilterParameter().getQFilters()
        .add(PayeeServiceHelper.getPayeeF7Filter(entryReimburserIdColl, userIdCollection, userIdCollection));
  }


  /**
   * 是否支持选择人员组织
   *
   * @param view
   * @return
   */
  public static List<Long> getMultiReimburserIdCollection(IFormView view) {

    // Returns null when the bill has no company or when isSelectOtherAcctByAuth is true for that
    // company.
    String entityId = view.getEntityId();
    DynamicObject dataEntity = view.getModel().getDataEntity(true);
    DynamicObject ctrlOrg = dataEntity.getDynamicObject("company");

    if (ctrlOrg == null || SystemParamterUtil.isSelectOtherAcctByAuth(ErCommonUtils.getPk(ctrlOrg.getPkValue()))) {
      return null;
    }
    //日常费用报销单-分摊明细-【报销人】字段【支持多人】
    if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
      //日常费用报销单支持多人
      DynamicObjectCollection detailColl = dataEntity.getDynamicObjectCollection("expenseentryentity");
      // Daily reimbursement: the distinct reimbursers of the expense rows.
      return new ArrayList<>(detailColl.stream().filter(detail -> detail.get("reimburser") != null).map(detail -> (Long) detail
          .getDynamicObject("reimburser").getPkValue()).collect(Collectors.toSet()));
    }

    //差旅报销单-分摊明细/行程明细-【报销人】字段【支持多人】
    if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
      //差旅单据是否单独申报
      String reimburseShowType = dataEntity.getString("billkind");
      List<Long> resultList = new ArrayList<>();
      DynamicObjectCollection tripEntryColl = dataEntity.getDynamicObjectCollection("tripentry");
      // Trip reimbursement: with billkind "1", travelers come from each detail row, otherwise from
      // each trip row. Duplicates are removed per row only, so the same ID can appear more than
      // once in the result.
      if ("1".equals(reimburseShowType)) {
        for (DynamicObject tripEntry : tripEntryColl) {
          DynamicObjectCollection detailColl = tripEntry.getDynamicObjectCollection("entryentity");
          for (DynamicObject detail : detailColl) {
            resultList.addAll(detail.getDynamicObjectCollection("trip2travelers").stream()
                .filter(traveler -> traveler.get("fbasedataid") != null).map(traveler -> traveler.getLong("fbasedataid_id"))
                .collect(Collectors.toSet()));
          }
        }
      } else {
        for (DynamicObject tripEntry : tripEntryColl) {
          //行程明细
          resultList.addAll(tripEntry.getDynamicObjectCollection("travelers").stream()
              .filter(traveler -> traveler.get("fbasedataid") != null).map(traveler -> traveler.getLong("fbasedataid_id"))
              .collect(Collectors.toSet()));
        }
      }
      return resultList;
    }
    return null;

  }


  /**
   * 是否允许变更费用承担公司信息（从来源单据带出）
   * 1.【系统参数】允许人工修改【费用承担公司】、【费用承担部门】未勾选，则不允许变更（单据显示控制）
   * 2.【系统参数】允许人工修改【费用承担公司】、【费用承担部门】勾选，若来自申请单未允借的单据，不允许变更（单据显示控制）
   * 3.【系统参数】允许人工修改【费用承担公司】、【费用承担部门】勾选，若来自申请单允借的单据，允许变更（非单据显示控制，选填选项带出）
   *
   */
  public static boolean isEnableAlterCostOrgInfoFromSrcBill(
      Long companyId, DynamicObject targetbill) {
    boolean isEnable = SystemParamterUtil.isEnableAlterCostOrgInfo(companyId);

    // Editing is allowed outright when the parameter permits it, when the company or bill is
    // missing, or when the company ID is not positive.
    if (companyId == null || companyId.compareTo(Long.valueOf(0)) <= 0 || targetbill == null || isEnable)
      return true;

    // A bill whose state reports isPushChanged is not allowed to change.
    if (targetbill.getDataEntityState().isPushChanged())
      return false;

    Map<String, HashSet<Long>> srcBills;
    // Looks up the sources of the bill as an er_tripreimbursebill and keeps only trip request
    // sources; if any of them has isloan false, editing is refused.
    if ((srcBills = BFTrackerServiceHelper.findSourceBills("er_tripreimbursebill",
        new Long[] {Long.valueOf(targetbill.getPkValue().toString())})).size() > 0) {

      Iterator<Map.Entry<String, HashSet<Long>>> srcIterator = srcBills.entrySet().iterator();
      Map.Entry<String, HashSet<Long>> srcBillEntry;
      Set<Long> headIds = new HashSet<>(srcBills.size());
      while (srcIterator.hasNext()) {
        srcBillEntry = srcIterator.next();
        if (ErEntityTypeUtils.isTripReqBill(srcBillEntry.getKey())) {
          headIds.addAll(srcBillEntry.getValue());
        }
      }

      QFilter[] filters = {new QFilter("id", "in", headIds), new QFilter("isloan", "=", false)};
      boolean exists = QueryServiceHelper.exists("er_tripreqbill", filters);
      if (exists) {
        return false;
      }
    }

    return true;
  }


  public static void callBillOpFunction(String billOpName, String billEntityName, DynamicObject[] sourceBills,
      Set<String> srcOpSet) {
    // Runs the operation only when it is listed in srcOpSet and the entity name and bills are
    // present. A failed result or a KDBizException is only logged, so the void caller gets no sign
    // of failure; other exceptions propagate.
    if (CollectionUtils.isEmpty(srcOpSet) || !srcOpSet.contains(billOpName)
        || kd.bos.dataentity.utils.StringUtils.isEmpty(billEntityName) || (ArrayUtils.isEmpty(sourceBills)))
      return;
    try {
      OperationResult result = ErOperationServiceHelper.execOperate(
          billOpName, billEntityName, sourceBills, OperateOption.create());
      if (!(result.isSuccess())) {
        logger.info("单据后台执行操作->" + billEntityName + SerializationUtils.toJsonString(sourceBills) + "失败->" + JSONObject
            .toJSONString(result.getAllErrorOrValidateInfo()));
      }
    } catch (KDBizException e1) {
      logger.info("单据后台执行操作->" + billEntityName + SerializationUtils.toJsonString(sourceBills) + "异常->" + e1.getStackTraceMessage());
    }
  }


  public static List<Long> findCostCompanysByCostDept(Long deptID) {

    // Starts from the admin-org relations of the department, then climbs superiors, taking the
    // first parent each time, until an org that is a business unit in the default view of type
    // "10" is found and appended. The climb stops when an org has no superior.
    ArrayList<Long> deptIDs = new ArrayList<>();
    deptIDs.add(deptID);
    List<Long> selectIds = OrgUnitServiceHelper.getAdminOrgRelation(deptIDs, false);

    QFilter treeTypeFilter = new QFilter("view.treetype", "=", "10");
    QFilter isDefaultViewFilter = new QFilter("view.isdefault", "=", Boolean.TRUE);
    QFilter isbizunitFilter = new QFilter("isbizunit", "=", Boolean.TRUE);
    QFilter orgFilter = null;
    QFilter[] filters = null;
    DynamicObject orgInfo = null;
    Long costCompany = null;
    String orgFunction = "01"; // 费用承担公司组织
    while (costCompany == null) {
      orgFilter = new QFilter("org", "=", deptID);
      filters = new QFilter[] {treeTypeFilter, isDefaultViewFilter, orgFilter, isbizunitFilter};
      orgInfo = QueryServiceHelper.queryOne("bos_org_structure", "org", filters);
      if (orgInfo != null) {
        costCompany = ErCommonUtils.getPk(orgInfo.get("org"));
        selectIds.add(costCompany);
        break;
      } else {
        List parents = OrgUnitServiceHelper.getSuperiorOrgs(orgFunction, deptID);
        if (parents == null || parents.isEmpty())
          break;
        deptID = (Long) parents.get(0);
      }
    }
    return selectIds;
  }


  /**
   * 查询条件要去下级组织
   * 
   * @return
   */
  public static List<Long> findAllCostCompany() {

    // Collects every org that is a business unit in the default view of type "10"; an empty query
    // gives an empty list.
    List<Long> selectIds = new ArrayList<>();
    QFilter treeTypeFilter = new QFilter("view.treetype", "=", "10");
    QFilter isDefaultViewFilter = new QFilter("view.isdefault", "=", Boolean.TRUE);
    QFilter isbizunitFilter = new QFilter("isbizunit", "=", Boolean.TRUE);

    QFilter[] filters = new QFilter[] {treeTypeFilter, isDefaultViewFilter, isbizunitFilter};
    DynamicObjectCollection collection = QueryServiceHelper.query("bos_org_structure", "org", filters);
    if (!CollectionUtils.isEmpty(collection))
      collection.forEach((orgInfo) -> {
        selectIds.add(ErCommonUtils.getPk(orgInfo.get("org")));
      });

    return selectIds;
  }


  /**
   * 刷新表体行次号
   * 
   * @param model
   * @param isAll true 代表全量刷新否则只刷新当前选中行
   */
  public static void refreshEntryRowSeq(IDataModel model, boolean isAll) {
    // Writes row numbers "1.", "2.", ... into rowseq of the detail rows of every trip row, or only
    // of the current trip row when isAll is false.
    DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
    if (tripEntry.isEmpty()) {
      return;
    }

    int currIdnex = model.getEntryCurrentRowIndex("tripentry");
    logger.info("开始循环");
    for (int i = 0; i < tripEntry.size(); i++) {
      if (!isAll && i != currIdnex)
        continue;

      DynamicObjectCollection entry = tripEntry.get(i).getDynamicObjectCollection("entryentity");
      for (int j = 0; j < entry.size(); j++) {
        model.setValue("rowseq", (j + 1) + ".", j, i);
      }
    }
    logger.info("结束循环");

  }

  /**
   * 根据主实体的承担部门、承担公司更新下面分录的费用承担部门、费用承担公司
   * 
   * @param model
   */
  public static void refreshEntryCostOrgByHeadCostOrg(IDataModel model) {

    Object company = model.getValue("company");
    // Nothing is pushed down when the company's cost-org show type is "1". Otherwise each trip or
    // expense row receives the head cost department and cost company.
    String costOrgShowType = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "expensesassumeshowtypes");
    if (StringUtils.equals("1", costOrgShowType))
      return;

    Object costDept = model.getValue("costdept");
    Object costCompany = model.getValue("costcompany");

    String entryNumber;
    String entryCostDeptNumber;
    String entryCostCompanyNumber;
    // Bills with a tripentry update their trip rows and other bills their expense rows; the field
    // names are the same in both cases.
    if (model.getProperty("tripentry") != null) {
      entryNumber = "tripentry";
      entryCostDeptNumber = "entrycostdept";
      entryCostCompanyNumber = "entrycostcompany";
    } else {
      entryNumber = "expenseentryentity";
      entryCostDeptNumber = "entrycostdept";
      entryCostCompanyNumber = "entrycostcompany";
    }

    int entryRowCount = model.getEntryRowCount(entryNumber);
    for (int i = 0; i < entryRowCount; i++) {
      model.setValue(entryCostDeptNumber, costDept, i);
      model.setValue(entryCostCompanyNumber, costCompany, i);
    }

    // 差旅报销单特定单据类型，更新行程明细费用承担公司
    if (StringUtils.equals("er_tripreimbursebill", model.getDataEntityType().getName())
        && StringUtils.equals("er_tripreimbursebill_BT_S", ((DynamicObject) model.getValue("stdbilltype")).getString("number"))) {
      // Only for an er_tripreimbursebill of bill type er_tripreimbursebill_BT_S, and only when
      // both travel fields exist, the head values also go onto every detail row of every trip row.
      DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
      // 字段不存在时不更新
      if ((model.getProperty("travelcostdept") == null) || (model.getProperty("travelcostcompany") == null))
        return;

      for (int i = 0; i < tripEntry.size(); i++) {
        DynamicObjectCollection entry = tripEntry.get(i).getDynamicObjectCollection("entryentity");
        for (int j = 0; j < entry.size(); j++) {
          model.setValue("travelcostdept", costDept, j, i);
          model.setValue("travelcostcompany", costCompany, j, i);
        }
      }
    }


  }

  /**
   * 更新冗余字段“参与人数”
   * 
   * @param model
   */
  public static void refreshTrip2TravelersCount(IDataModel model) {
    // Runs only for a bill whose state reports isPushChanged. Each detail row gets the traveler
    // count of its trip row, or 0 when that collection is null.
    if (!model.getDataEntity().getDataEntityState().isPushChanged()) {
      return;
    }
    DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
    logger.info("开始循环");
    for (int i = 0; i < tripEntry.size(); i++) {
      DynamicObjectCollection travlers = tripEntry.get(i).getDynamicObjectCollection("travelers");
      int travlerCount = travlers == null ? 0 : travlers.size();
      DynamicObjectCollection entry = tripEntry.get(i).getDynamicObjectCollection("entryentity");
      for (int j = 0; j < entry.size(); j++) {
        model.setValue("trip2travelerscount", travlerCount, j, i);
      }
    }
    logger.info("结束循环");

  }

  /**
   * 根据业务单元的使用模式下费用承担组织的字段 业务单元模式 使用
   * 
   * @param model
   */
  public static void setBillCostOrgUseMode(IDataModel model) {
    Object company = model.getValue("company");
    // Needs both a company and a costorgusemode field; the value comes from
    // ErCommonUtils.getCostOrgUseMode for that company.
    if (Objects.nonNull(company) && Objects.nonNull(model.getProperty("costorgusemode"))) {
      String useMode = ErCommonUtils.getCostOrgUseMode(ErCommonUtils.getPk(company));
      model.setValue("costorgusemode", useMode);
    }
  }
}
