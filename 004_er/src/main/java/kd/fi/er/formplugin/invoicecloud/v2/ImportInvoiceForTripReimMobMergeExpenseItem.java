/*
 * A mobile trip reimbursement form that imports invoices from the invoice cloud and maps them onto
 * trip expense item rows, which sit in an "entryentity" collection nested under each "tripentry"
 * row. Clicking invoice_add checks the organisation's invoice cloud config and makes sure the bill
 * has an id. It then opens the import page with the callback key "IMPORT_INVOICE_IN_MOB".
 * closedCallBack parses the returned JSON and hands the invoices to handleXhInvoice together with
 * the parent view's model, then saves attachments. Edits to taxamount and iteminoutamount
 * recompute the related amounts.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripEntryEntityServiceImplForMob;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingTripItemForMobImpl;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForTripReimMobMergeExpenseItem extends AbstractImportInvoiceForReimMobPlugin {

  /**
   * Key of the merge-by-item button. Its click first checks every field in requiredProps and, if
   * all are filled, sets editentry to "4".
   */
  private static String MERGEBYITEM = "importinvoicemergebyitem";

  private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimMobMergeExpenseItem.class);

  /**
   * Header fields that must be non-null before merging by item. They are checked in this order,
   * and the first empty one stops the check.
   */
  private static final String[] requiredProps = {"from", "to", "startdate", "enddate","vehicles","tripexpenseitem"};

  @Override
  protected String getItemEntryEntityKey() {
    return  "entryentity";
  }

  @Override
  protected Collection<DynamicObject> getAllItemEntryDOs() {
    // Builds the full set of trip item rows used for invoice matching: rows from the parent bill
    // plus rows in this form. The "status" custom param must be present, because the int cast
    // unboxes it.
    IDataModel iDataModel = getModel();
    IDataModel pModel = getView().getParentView().getModel();
    FormShowParameter showParameter = getView().getFormShowParameter();
    Map<String, Object> mapCustomParam = showParameter.getCustomParams();
    List<DynamicObject> curTripItemEntryDOs = (List)iDataModel.getDataEntity(true).getDynamicObjectCollection("tripentry").
            stream().flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
    List<DynamicObject> tripItemEntryDOsFromParent = Lists.newArrayList();
    int status = (int) mapCustomParam.get("status");
    // Status 0 (new) takes every parent item row. Status 1 (edit) drops the parent trip row at
    // "index", because that trip is being edited here and its current rows come from this form
    // instead. Example: with 3 parent trips and index 1, the result is the rows of trips 0 and 2
    // plus this form's rows. Any other status keeps only this form's rows.
    if(status == 0){
      //新增时
      tripItemEntryDOsFromParent = (List)pModel.getDataEntity(true).getDynamicObjectCollection("tripentry").
              stream().flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
    }else if(status == 1){
      //修改时
      int pTripIndex =Integer.parseInt(mapCustomParam.get("index").toString());
      List<DynamicObject> pTripEntryDOs = (List)pModel.getDataEntity(true).getDynamicObjectCollection("tripentry").
             stream().collect(Collectors.toList());
      // The remove works on a new list built by the stream collect, so the parent's tripentry
      // collection is not touched.
      pTripEntryDOs.remove(pTripIndex);
      tripItemEntryDOsFromParent = pTripEntryDOs.stream().flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
    }
    // The parent rows come first in the result, followed by this form's rows.
    tripItemEntryDOsFromParent.addAll(curTripItemEntryDOs);
    return tripItemEntryDOsFromParent;
  }

  @Override
  public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
    return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
  }

  @Override
  public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
    // The creation service is bound to this form's model and is given the currently selected trip
    // item row to fill.
    CreateTripItemEntryServiceImpl createExpenseItemEntryServiceImpl  = new CreateTripEntryEntityServiceImplForMob(invoiceContext, getModel());
    createExpenseItemEntryServiceImpl.setCurSelectedItem(getSelectedItem());
    return createExpenseItemEntryServiceImpl;
  }

  @Override
  public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
    return new MappingTripItemForMobImpl(invoiceContext, getSelectedItem());
  }

  @Override
  protected DynamicObject getSelectedItem() {
    // Returns the focused item row: the current "entryentity" row inside the current "tripentry"
    // row. Example: trip row 0 and item row 2 give item 2 of trip 0.
    DynamicObject dataEntity = getModel().getDataEntity(true);
    DynamicObject curSelectedItem = null;
    int tripRowIndex = getModel().getEntryCurrentRowIndex("tripentry");
    int tripItemRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
    curSelectedItem = dataEntity.getDynamicObjectCollection("tripentry").get(tripRowIndex).getDynamicObjectCollection("entryentity").get(tripItemRowIndex);
    Long entryId = ORM.create().genLongId(getView().getEntityId());
    // An unsaved row has pk 0. It gets an id generated from the form's entity id, written both to
    // the object and to the model row, so that invoice mapping has a non-zero row id to refer to.
    if((Long) curSelectedItem.getPkValue() == 0){
      curSelectedItem.set("id",entryId);
      getModel().setValue("id",entryId,tripItemRowIndex);
    }
    return curSelectedItem;
  }

  @Override
  public void adjuestItemEntryAfterInvoiceDel(Map<Long, AdjusetItemEntryBO> adjuestItemEntryBOs) {
  }

  @Override
  public void deleteItemWhenEntryIdIn(Set<Long> needDelItemEntryId) {
  }

  @Override
  protected String getCloseCallBackKey() {
    return null;
  }

  @Override
  public void showInvoiceList(List<String> serialNos) {
  }

  @Override
  public boolean isPc() {
    return false;
  }

  @Override
  public String getCustomeEventName() {
    return "alreadyBackFromInvoiceCloud";
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    addClickListeners(MERGEBYITEM, "invoice_add");
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Object source = evt.getSource();
    if(source instanceof Control){
      Control ctl = (Control)source;
      String key = ctl.getKey();
      if(StringUtils.equals(key, "invoice_add")){
        importInvoice();
        setMobClicKey(key);
      }else if (StringUtils.equals(key, MERGEBYITEM)) {
        if(!requiredProps(getModel(),requiredProps)){
          return;
        }
        getModel().setValue("editentry", "4");
      }
    }
  }

  /**
   * Returns false at the first property whose value is null and shows a tip naming it. The display
   * name is read by reflection through getDisplayName; if that fails, the error is logged and the
   * tip is shown with a null name.
   */
  private boolean requiredProps(IDataModel iDataModel, String[] props) {
    for (String propName : props) {
      IDataEntityProperty property = iDataModel.getProperty(propName);
      Object propValue = iDataModel.getValue(propName);
      if (propValue == null) {
        String displayNameStr = null;
        try {
          LocaleString displayName = (LocaleString) property.getClass().getMethod("getDisplayName").invoke(property);
          displayNameStr = displayName.getLocaleValue();
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
          log.error(e);
        }
        getView().showTipNotification(String.format(ResManager.loadKDString("请填写“%s”。", "ImportInvoiceForTripReimMobMergeExpenseItem_0", "fi-er-formplugin", new Object[0]), displayNameStr));
        return false;
      }
    }
    return true;
  }

  /**
   * The invoice company is costcompany when it is set, otherwise the request context's org. Import
   * stops with a tip if that org has no invoice cloud config or if the config's firm name is
   * blank.
   */
  private void importInvoice() {
    IFormView view = getView();
    IDataModel billHeadModel = getModel();
    long orgid = 0;
    Object org = billHeadModel.getValue("costcompany");
    if (org == null) {
      RequestContext requestContext = RequestContext.get();
      orgid = requestContext.getOrgId();
    } else {
      orgid = ((DynamicObject) org).getLong("id");
    }
    InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgid);
    if (config == null) {
      getView().showTipNotification(ResManager.loadKDString("请先维护组织的发票云配置", "ImportInvoiceForTripReimMobMergeExpenseItem_1", "fi-er-formplugin", new Object[0]));
      return;
    }
    String firmName = config.getFirmname();
    if (StringUtils.isBlank(firmName)) {
      getView().showTipNotification(ResManager.loadKDString("当前费用承担公司的企业工商登记名称未填写，请联系管理员设置后再使用发票导入功能.", "ImportInvoiceForTripReimMobMergeExpenseItem_2", "fi-er-formplugin", new Object[0]));
      return;
    }
    log.info("打开小程序，选择发票");
    DynamicObject dataEntity = billHeadModel.getDataEntity();
    Long billId = (Long) dataEntity.getPkValue();
    // A bill with no id yet gets a generated one, so the import request carries a real bill id
    // that the returned invoices can be tied to.
    if (billId == null || Objects.equals(billId, 0L)) {
      billId = Long.valueOf(ORM.create().genLongId(billHeadModel.getDataEntityType()));
      billHeadModel.setValue("id", billId);
    }

    ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
    importRequestParam.setBillId(String.valueOf(billId));
    importRequestParam.setInvoiceCompanyId(orgid);
    importRequestParam.setTaxRegNum(config.getTaxRegnum());
    // When a grandparent view exists, the entity name is taken from it rather than from this
    // mobile form. Otherwise the view stays this form.
    if (view.getParentView() != null && view.getParentView().getParentView() != null) {
      view = view.getParentView().getParentView();
    }
    importRequestParam.setEntityName(view.getEntityId());

    // The result comes back through closedCallBack under the action id "IMPORT_INVOICE_IN_MOB".
    InvoiceService.getInstanceService().showImportInvoicePageInMob(this, billHeadModel, new CloseCallBack(this, "IMPORT_INVOICE_IN_MOB"), importRequestParam);
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent event) {
    String actionId = event.getActionId();
    if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
      Object returnData = event.getReturnData();

      // 处理智能发票云发票数据
      if (returnData instanceof JSONObject) {
        JSONObject importInvoiceReturnData = (JSONObject) returnData;
        log.info("星瀚发票云导入发票，returnData: {}", importInvoiceReturnData);

        // The JSON is converted to a string and parsed again to bind it to SimpleXhInvoiceVO.
        SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);

        // Invoices are handled only when invoiceData is non-empty, and they are written into the
        // parent view's model. If handling fails, the deletion page rule is applied and the method
        // returns before attachments are saved.
        if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
          boolean success = handleXhInvoice(this, simpleXhInvoiceVO, getView().getParentView().getModel());
          if (!success) {
            invoiceDeletePageRule(isDeleting());
            return;
          }
        }
        saveAttachment(getView(),simpleXhInvoiceVO.getAttachData());
      } else if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()){
        mobTest(returnData);
      }
      // 发票删除页面规则
      invoiceDeletePageRule(isDeleting());
    }
    handleDeleteAttachment(event);
  }

  @Override
  protected String getMobClicKey() {
    return "invoice_add";
  }

  @Override
  public void beforeClick(BeforeClickEvent evt) {
    // Only invoice_add is checked before the click. checkInvoiceImport receives the event together
    // with the key.
    Control cot = (Control)evt.getSource();
    String key = cot.getKey();
    if(StringUtils.equals(key, "invoice_add")){
      checkInvoiceImport(evt,key);
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    // Only the first ChangeData is read, giving the item row index and its parent trip row index.
    // A taxamount change recomputes the row's in/out amounts. An iteminoutamount change passes the
    // new value on to update the invoice out amount.
    super.propertyChanged(e);
    String name = e.getProperty().getName();
    ChangeData[] valueSet = e.getChangeSet();
    switch (name) {
      case "taxamount":
        AmountChangeUtil.updateInOutAmount(getModel(),
                valueSet[0].getRowIndex(), valueSet[0].getParentRowIndex(), ChangeField.TAX_AMOUNT);
        break;
      case "iteminoutamount":
        OffsetUtils.updateInvoiceOutAmount(valueSet[0].getRowIndex(), valueSet[0].getParentRowIndex()
                ,(BigDecimal) valueSet[0].getNewValue(),getView());
        break;
      default:
        break;
    }
  }
}
