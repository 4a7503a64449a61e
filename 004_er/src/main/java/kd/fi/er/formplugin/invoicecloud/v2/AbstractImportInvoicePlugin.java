/*
 * Base form plugin for expense bills that brings invoices in from an invoice cloud popup and fills
 * the bill from them. On PC the popup's close callback is routed through closedCallBack; on mobile
 * the result arrives through customEvent. Either way the invoice serial numbers are queried for
 * full invoice data, which executeProcess sends through config building, the subclass's
 * processInvoiceVO, the registered IInvoiceService chain, update hooks and an optional extension
 * service. Invoice attachments are kept in step between the cloud, the bill's attachment panel
 * (which may sit on a parent view) and the invoiceattachinfo entry. Page-cache flags hold the
 * invoice entry's delete mode and expanded state between requests, and the private enum picks one
 * of two callback handlers from the invoice cloud config.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.kingdee.XhInvoiceServiceHelper;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.service.IAfterProcessExtService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.transf.bo.SelectedInvoiceInfoBO;
import kd.fi.er.business.invoicecloud.util.InvoicePackageUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.IWebJsonParseService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceCloudDeserializeServicePC;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.AttachmentUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.attachment.AttachmentData;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.AttachData;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

import org.apache.commons.lang3.StringUtils;

/**
 * 抽象的导入发票插件，用于导入发票-->转换，填充-->插入等
 *
 * 子类需要实现 getCloseCallBackKey(): 获取拉起弹框的key, 只有这个和返回的key一致的才会调用发票接口
 * 可覆盖 getAnotherCloseCallBackKey(): 另一个拉起弹框的key
 */
public abstract class AbstractImportInvoicePlugin extends AbstractBillPlugIn implements IInvoiceCloudWebParse, HyperLinkClickListener {

     private static final Log log = LogFactory.getLog(AbstractImportInvoicePlugin.class);
     /**
      * Page-cache key for the key of the control that opened the invoice popup; checkCacheClickKey
      * compares the cached value against a callback key.
      */
     protected static final String CLICK_KEY = "clickKey"; // 如果同一个插件有多个地方需要弹出选择发票页面，则使用这个key判断

     protected static final String IMPORT_INVOICE_IN_MOB="IMPORT_INVOICE_IN_MOB";//手机端导入发票特殊处理

     public static final String LAB_DELETE_INVOICE = "lab_delete_invoice";
     public static final String LAB_DONE_INVOICE = "lab_done_invoice";
     public static final String DELINVOICEHEADENTRY = "delinvoiceheadentry";
     /**
      * Used both as the message-box callback id that confirmCallBack reacts to and as the
      * page-cache key under which a ConfirmTransferBO is read, so the two must stay the same
      * string.
      */
     private static final String DELETE_ENTRY_CALLBACK = "beforedeleteentry";
     /**
      * Page-cache key that holds the delete mode as the text "true" or "false"; isDeleting reads
      * it and a missing value counts as false.
      */
     private static final String IS_DELETING_INVOICE = "is_deleting_invoice";
     //带出明细
     public static final String FLEX_AROW111 = "flex_arow111";
     //展开明细
     public static final String VECTORAP111 = "vectorap111";
     /**
      * Page-cache key whose presence, not its value, means the invoice entry is expanded:
      * setVector stores "false" yet the entry is shown because the key exists, and removing the
      * key collapses it.
      */
     public static final String SHOW_INVOICE_ENTRY = "show_invoice_entry";
     //是否为新版本插件
     protected boolean isNewPlugin = false;
     /**
      * Extension proxy for AfterSelectInvoice; callReplace is used to pass it the raw invoice JSON
      * before processing and to call finish on the view after an import.
      */
     protected PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy = PluginProxy.create(null, AfterSelectInvoice.class, "FI_ER_INVOICE_AFTERSELECTINVOICE", null);
     //所有处理发票信息的服务集合
     private List<IInvoiceService> processServices = new ArrayList<>();
     // region init plugin
     @Override
     public void registerListener(EventObject e) {
          // The attachment panel may be on this view or on a parent or grandparent view, so the
          // remove listener is registered against the panel and the model that getAttachmentPanel
          // found together.
          super.registerListener(e);
          Map<String, Object> panelMap = this.getAttachmentPanel();
          InvoiceAttachmentRemoveListener.register((AttachmentPanel) panelMap.get("panel"), (IDataModel) panelMap.get("model"));
          // Registers the labels, icons and fields that click() and subclasses react to; keys not
          // handled in click() here reach its default branch and do nothing in this class.
          this.addClickListeners(new String[]{"lab_delete_invoice", LAB_DONE_INVOICE, DELINVOICEHEADENTRY, FLEX_AROW111, VECTORAP111,"lbl_invoicecount","invoiceno","vectorapinvoice"});
          // Hyperlink clicks (used by hyperLinkClick for the invoiceno field on mobile) are only
          // wired when the invoice entry is a card entry; a CardEntry is assignable to EntryGrid,
          // so the same control is fetched again under that type.
          if(this.getControl("invoiceentry") instanceof CardEntry){
               EntryGrid entryGrid = getView().getControl("invoiceentry");
               if (null != entryGrid) {
                    entryGrid.addHyperClickListener(this);
               }

          }
     }

     @Override
     public void afterCreateNewData(EventObject e) {
          super.afterCreateNewData(e);
          // When the page cache holds no PACKAGE_IMPORT value, the package sign is set through
          // InvoicePackageUtil; afterBindData later checks that sign to decide whether to run the
          // package import.
          String sign = this.getPageCache().get("PACKAGE_IMPORT");
          if (StringUtils.isEmpty(sign)) {
               InvoicePackageUtil.setPackageSign(this);
          }
     }

     @Override
     public void afterBindData(EventObject e) {
          // Restores the delete icons from the cached delete mode first, because a rebind would
          // otherwise show the default icons regardless of the mode the user was in.
          super.afterBindData(e);
          //根据删除状态控制发票删除图标的显示
          invoiceDeletePageRule(this.isDeleting());
          // 发票打包专用数据处理
          FormShowParameter showParameter = this.getView().getFormShowParameter();
          // Package import path: the caller passes the chosen invoices as a JSON
          // SelectedInvoiceInfoBO in the custom parameter selectedInvoiceInfoBo; the form data is
          // initialised before executeProcess so the invoices land on a prepared bill.
          if (InvoicePackageUtil.checkPackageSign(this)) {
               try {
                    String selectInvoiceStr = (String) showParameter.getCustomParam("selectedInvoiceInfoBo");
                    if (StringUtils.isNotBlank(selectInvoiceStr)) {
                         SelectedInvoiceInfoBO selectedInvoiceInfoBO = JSON.parseObject(selectInvoiceStr, SelectedInvoiceInfoBO.class);
                         List<InvoiceVO> invoiceVOs = selectedInvoiceInfoBO.getInvoiceVOs(); // 发票信息
                         if (invoiceVOs != null && !invoiceVOs.isEmpty()) {
                              InvoicePackageUtil.initPackageFormData(this); // 初始化数据
                              this.executeProcess(invoiceVOs);
                         }
                         List<InvoiceAttachmentVo> attachmentVOs = selectedInvoiceInfoBO.getAttachmentVOs(); // 附件信息
                         List<AttachData> attachData = selectedInvoiceInfoBO.getAttachData(); // 新版本发票云附件信息，直接保存到单据上面
                         // Attachments in the older InvoiceAttachmentVo form take precedence; the
                         // attachData list is saved through saveAttachment only when that older
                         // list is empty.
                         if (!CollectionUtils.isEmpty(attachmentVOs)) {
                              List<Map<String, Object>> newAttachment = new ArrayList<>(attachmentVOs.size());
                              for (InvoiceAttachmentVo attachment : attachmentVOs) {
                                   // 把发票云的附件信息转为单据专有的数据
                                   Map<String, Object> invoiceAttachmentMap = AttachmentUtils.buildInvoiceAttachmentMap(attachment);
                                   if(invoiceAttachmentMap!=null && !invoiceAttachmentMap.isEmpty()) {
                                        newAttachment.add(invoiceAttachmentMap);
                                   }
                              }
                              Map<String,Object> attachmentPanel = this.getAttachmentPanel();
                              AttachmentPanel filePanel = (AttachmentPanel) attachmentPanel.get("panel");
                              // The converted maps are uploaded to whichever panel
                              // getAttachmentPanel found, and the panel is refreshed on this view
                              // and, when a parent exists, on the parent, with sendFormAction
                              // pushing the parent's changes to the client.
                              filePanel.upload(newAttachment);
                              String attachmentPanelId = this.getAttachmentPanelId();
                              this.getView().updateView(attachmentPanelId);
                              IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                              if(parentView!=null){
                                   parentView.updateView(attachmentPanelId);
                                   this.getView().sendFormAction(parentView);
                              }
                         } else if (!CollectionUtils.isEmpty(attachData)) {//新版本发票云附件信息
                              this.saveAttachment(this.getView(), attachData);
                         }
                    }
               } catch (Exception ept) {
                    log.error("【一键报销】异常：", ept);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("【一键报销】异常：%s",
                            "AbstractImportInvoicePlugin_11", "fi-er-formplugin", new Object[0]), ept));
               } finally {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"lb_change"});
                    InvoicePackageUtil.clearPackageSign(this);
               }
          }
          // Runs on every bind, whether or not the package path ran.
          syncAttachment();
     }

     /**
      * Removes invoiceattachinfo rows whose attachno no longer appears among the panel's invoice
      * attachment serial numbers; it does nothing unless the std config flag
      * invoicecloud.syncattachmenttobill is on and the bill has that entry.
      */
     private void syncAttachment(){
          boolean sync = ErStdConfig.getBoolean("invoicecloud.syncattachmenttobill");
          if(sync){
               DynamicObject dataEntity = this.getModel().getDataEntity();
               boolean hasEntry = dataEntity.getDataEntityType().getProperties().containsKey("invoiceattachinfo");
               if(!hasEntry){
                    return;
               }
               Set<String> serialNos = AttachmentCountUtils.getInvoiceAttachmentSerialNos(dataEntity);
               log.info(String.format("SerialNos from panel: %s", serialNos));
               DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("invoiceattachinfo");
               // Only a count mismatch triggers the scan; for example with panel serials {A, B}
               // and entry rows A, B, C, the sizes 2 and 3 differ, row C at index 2 is collected
               // and deleted, while equal counts skip the scan entirely.
               boolean diff = serialNos.size() != entries.size();
               if(diff){// 不相等时，找到附件面板上没有的分录行，直接删除
                    // Indexes are collected first and deleted in one call so that deleting a row
                    // does not shift the indexes still being checked.
                    Set<Integer> indexesToRemove = new HashSet<>(entries.size());
                    for (int i=0;i < entries.size();i++){
                         DynamicObject entry = entries.get(i);
                         String attachNo = entry.getString("attachno");
                         if(!serialNos.contains(attachNo)){
                              log.info(String.format("Will delete attach entry attachNo: %s, index: %d", attachNo, i));
                              indexesToRemove.add(i);
                         }
                    }
                    this.getModel().deleteEntryRows("invoiceattachinfo", indexesToRemove.stream().mapToInt(Integer::intValue).toArray());
               }
          }
     }

     @Override
     public void afterDeleteRow(AfterDeleteRowEventArgs e) {
          super.afterDeleteRow(e);
          log.info(String.format("afterDeleteRow 分录标识: %s, indexes: %s", e.getEntryProp().getName(), Arrays.toString(e.getRowIndexs())));
          // Bills without an invoice entry have nothing for this method to maintain.
          if (this.getModel().getProperty("invoiceentry") == null) {
               return;
          }
          // 发票、费用分录，自动匹配明细，删除分录行，更新额度
          String name = e.getEntryProp().getName();
          // Only deleting invoice rows can change whether the delete labels should be shown, so
          // the page rule is rerun just for that entry.
          if(StringUtils.equals(name, "invoiceentry")){
               this.invoiceDeletePageRule(this.isDeleting());
          }
          // When the bill has no automapinvoice field, automatic mapping counts as on.
          boolean autoMapInvoice = true;
          if (this.getModel().getProperty("automapinvoice") != null){
               autoMapInvoice = (boolean)this.getModel().getValue("automapinvoice");
          }
          // Deleting an invoice row or an expense row changes which invoices are offset against
          // which expenses, so the page is recalculated through InvoiceOffsetUtils while automatic
          // mapping is on.
          if(Arrays.asList("invoiceentry", "expenseentryentity").contains(name) && autoMapInvoice){
               InvoiceOffsetUtils.refreshPage(this.getModel());
          }
     }

     /**
      * Applies the delete mode to the page: swaps the delete and done labels, caches the resulting
      * mode, hides both labels on an empty entry and, for card entries, sets each row's delete
      * icon and the expand icon and entry visibility from SHOW_INVOICE_ENTRY.
      */
     public void invoiceDeletePageRule(boolean delete){
          log.info("控制发票信息分录的删除图标显示与否:{}",delete);
          // Bills without an invoice entry are left as they are, and in that case the cached
          // delete mode is not touched either.
          boolean flag = this.getModel().getDataEntity(true).getDataEntityType().getProperties().containsKey("invoiceentry");
          if(!flag){
               return;
          }
          // In delete mode the done label is shown and the delete label hidden; outside delete
          // mode it is the other way round.
          if(delete){
               this.getView().setVisible(Boolean.TRUE, new String[]{LAB_DONE_INVOICE});
               this.getView().setVisible(Boolean.FALSE, new String[]{LAB_DELETE_INVOICE});
          } else {
               this.getView().setVisible(Boolean.FALSE, new String[]{LAB_DONE_INVOICE});
               this.getView().setVisible(Boolean.TRUE, new String[]{LAB_DELETE_INVOICE});
          }
          // 日常报销单、对公报销单，如果有预提分录，隐藏删除按钮
          if((ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId()) || ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())) && (this.getModel().getEntryRowCount("withholdingentry") > 0)){
               this.getView().setVisible(Boolean.FALSE, new String[]{LAB_DONE_INVOICE});
               this.getView().setVisible(Boolean.FALSE, new String[]{LAB_DELETE_INVOICE});
               delete = Boolean.FALSE;
          }
          this.changeDeleteInvoiceStatus(delete);
          int invoiceEntrySize = this.getModel().getEntryRowCount("invoiceentry");
          log.info("控制发票信息分录的删除图标 invoiceEntrySize {}", invoiceEntrySize);

          // An empty entry hides both labels, but the cached mode from above stays as it was.
          if (0 == invoiceEntrySize) {
               this.getView().setVisible(Boolean.FALSE, new String[]{LAB_DELETE_INVOICE});
               this.getView().setVisible(Boolean.FALSE, new String[]{LAB_DONE_INVOICE});
          }

          if(this.getControl("invoiceentry") instanceof CardEntry){
               CardEntry invoiceCard = this.getControl("invoiceentry");
               log.info("控制发票信息分录的删除图标 invoiceCard {}", invoiceCard);
               if(null != invoiceCard){
                    // Each row's delete icon follows the final mode, so in delete mode every
                    // existing card row shows its icon.
                    for(int rowIndex= 0;rowIndex<invoiceEntrySize;rowIndex++){
                         invoiceCard.setChildVisible(delete, rowIndex, new String[]{DELINVOICEHEADENTRY});
                    }
                    Vector vector = this.getView().getControl(VECTORAP111);
                    log.info("控制发票信息分录的删除图标 SHOW_INVOICE_ENTRY {}", this.getPageCache().get(SHOW_INVOICE_ENTRY));

                    // The expand icon and the entry visibility both follow whether
                    // SHOW_INVOICE_ENTRY is present, matching the toggle in setVector.
                    if(null != this.getPageCache().get(SHOW_INVOICE_ENTRY)){

                        vector.setFontClass("kdfont kdfont-zhankai4");
                    }
                    else{
                        vector.setFontClass("kdfont kdfont-shouqi7");
                    }
                     log.info("控制发票信息分录的删除图标 null != this.getPageCache().get(SHOW_INVOICE_ENTRY) {}", null != this.getPageCache().get(SHOW_INVOICE_ENTRY));

                     this.getView().setVisible(null != this.getPageCache().get(SHOW_INVOICE_ENTRY), "invoiceentry");
                }
          }
     }

     /**
      * Stores the mode as text so isDeleting can read it back with Boolean.parseBoolean.
      */
     private void changeDeleteInvoiceStatus(boolean status){
          IPageCache pageCache = this.getPageCache();
          pageCache  .put(IS_DELETING_INVOICE, String.valueOf(status));
     }

     @Override
     public void confirmCallBack(MessageBoxClosedEvent event) {
          String callBackId = event.getCallBackId();
          // Reacts only to a Yes answer on the delete-entry message box; the rows to delete come
          // from the ConfirmTransferBO expected in the page cache under the same key, and a
          // missing object or missing index list ends the method.
          if(StringUtils.equals(callBackId, DELETE_ENTRY_CALLBACK) && event.getResult() == MessageBoxResult.Yes){
               ConfirmTransferBO transfer = ErCacheUtils.getValueFromPageCache(this.getPageCache(), DELETE_ENTRY_CALLBACK, ConfirmTransferBO.class);
               if(transfer == null || transfer.getDeleteIds() == null){
                    return;
               }
               transfer.setOK(true);
               // The cached object is removed before rows are deleted, so a second Yes on the same
               // box finds nothing and returns without deleting again.
               ErCacheUtils.removeInPage(this.getPageCache(), DELETE_ENTRY_CALLBACK);
               this.getModel().deleteEntryRows(transfer.getEntryName(), transfer.getDeleteIds().stream().mapToInt(Integer::intValue).toArray());
          }
     }
     /**
      * A missing cache entry parses as false, so a new page starts outside delete mode.
      */
     public boolean isDeleting(){
          IPageCache pageCache = this.getPageCache();
          String status = pageCache.get(IS_DELETING_INVOICE);
          return Boolean.parseBoolean(status);
     }
     @Override
     public void click(EventObject evt) {
          super.click(evt);
          Object source = evt.getSource();
          if (source instanceof Control) {
               Control ctl = (Control)source;
               String key = ctl.getKey();
               Vector vector = this.getView().getControl(VECTORAP111);
              // Dispatches on the clicked control's key; keys without a case here reach the
              // default branch and do nothing in this class.
              switch (key) {
                   case "lab_delete_invoice": {
                        // Entering delete mode also forces the entry open: the page rule runs
                        // first with the old expand state, then the icon, the SHOW_INVOICE_ENTRY
                        // key and the entry visibility are set so the rows whose icons were just
                        // shown are visible.
                        this.invoiceDeletePageRule(true);
                        vector.setFontClass("kdfont kdfont-zhankai4");
                        this.getPageCache().put(SHOW_INVOICE_ENTRY, "false");
                        this.getView().setVisible(Boolean.TRUE, "invoiceentry");

                        break;

                   }
                   case "lab_done_invoice": {
                        // Leaving delete mode keeps the current expand state.
                        this.invoiceDeletePageRule(false);
                        break;
                   }
                   case "lbl_invoicecount":{
                       // Shows the cloud invoice list for every serial number on the bill, using
                       // the invoice cloud config of the cost company.
                       List<String>serialNos = InvoiceServiceHelper.getAllSerialNos(this.getModel());
                       ShowInvoiceCloudPageUtil.showAllInvoiceList(this, KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(this.getCostCompanyDO())), serialNos);
                       break;

                   }

                   // Shows the cloud invoice list only for the selected invoice rows, reading each
                   // row's serialno; with no selection nothing is shown, and the case then falls
                   // into default, which only breaks.
                   case  "vectorapinvoice":{

                       EntryGrid entryGrid = (EntryGrid) this.getView().getControl("invoiceentry");

                       int[]rowIndexs = entryGrid.getSelectRows();

                       List<String>serialNos = new ArrayList<>();
                       if(rowIndexs!=null&&rowIndexs.length>0){
                           for (int rowIndex:rowIndexs) {
                               String serialNo = (String) this.getModel().getValue("serialno",rowIndex);
                               serialNos.add(serialNo);
                           }

                           ShowInvoiceCloudPageUtil.showAllInvoiceList(this, KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(this.getCostCompanyDO())), serialNos);

                       }

                   }

                   default: {
                       break;
                   }
               }
          }
     }


     /**
      * Toggles the invoice entry's expanded state: with no SHOW_INVOICE_ENTRY key it stores the
      * key (expanded) and sets the first icon, otherwise it removes the key (collapsed) and sets
      * the other icon; visibility is then set on the given view from the key's presence.
      */
     public void setVector(IFormView view) {
          Vector vector = this.getView().getControl(VECTORAP111);
          if (null == this.getPageCache().get(SHOW_INVOICE_ENTRY)) {
               vector.setFontClass("kdfont kdfont-zhankai4");
               this.getPageCache().put(SHOW_INVOICE_ENTRY, "false");
          } else {
               vector.setFontClass("kdfont kdfont-shouqi7");
               this.getPageCache().remove(SHOW_INVOICE_ENTRY);
          }
          view.setVisible(null != this.getPageCache().get(SHOW_INVOICE_ENTRY), "invoiceentry");
     }

     @Override
     public void hyperLinkClick(HyperLinkClickEvent hlcEvent) {
          // Only mobile reacts here; a click on the invoiceno field opens the cloud invoice list
          // filtered to that single row's serial number.
          if(!isPc()){
               String fieldName = hlcEvent.getFieldName();
               int rowIndex = hlcEvent.getRowIndex();
               if(StringUtils.equals(fieldName, "invoiceno")){
                    String serialNo = (String) this.getModel().getValue("serialno",rowIndex);
                    Set<String> serialNos = Sets.newHashSet(serialNo);
                    ShowInvoiceCloudPageUtil.showAllInvoiceList(this, KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(this.getCostCompanyDO())), serialNos);
               }
          }
     }
     // end region

     // region abstract methods

     /**
      * 子类需要实现这个key，用于和closedCallBack 的actionId比较（当actionId和这个相等时，才会调用发票接口解析发票)
      * @return 子类设置的key，用于唯一标志页面
      */
     protected abstract String getCloseCallBackKey();

     /**
      * 额外可以调用发票接口的callbackKey
      * @return 子类设置的key，用于唯一标志页面，且同getCloseCallBackKey返回值一起使用
      */
     protected String getAnotherCloseCallBackKey(){
          // With this default of an empty string, checkCacheClickKey always returns false, so only
          // getCloseCallBackKey is used unless a subclass overrides this.
          return "";
     }

     /**
      * 校验缓存key和点击事件key
      * @param clickKey 点击触发事件key
      * @return true 是用户点击key缓存的类型，可调用发票接口
      */
     protected boolean checkCacheClickKey(String clickKey){
          // All three must match: the cached key is non-blank and equals clickKey, and clickKey
          // equals getAnotherCloseCallBackKey; with the default empty alternate key the last test
          // needs an empty clickKey, which the non-blank cached key can never equal, so the result
          // is false for any input.
          String cacheClickKey = this.getPageCache().get(CLICK_KEY);
          // 缓存的key、传进来的key和另一个弹框key都相等时才会调用发票接口
          if(StringUtils.isNoneBlank(cacheClickKey) && StringUtils.equals(cacheClickKey, clickKey) && StringUtils.equals(this.getAnotherCloseCallBackKey(), clickKey)){
               return true;
          }
          return false;
     }

      //默认使用PC端的发票云数据解析服务
      @Override
      public IWebJsonParseService getWebParaParse(){
          // Subclasses for other clients can override this to return a different JSON parse
          // service.
          return new InvoiceCloudDeserializeServicePC();
      }

     /**
      * 显示所有发票列表
      * @param serialNos 需要筛选过滤的发票流水号
      */
     public abstract void showInvoiceList(List<String> serialNos);

     /**
      * 是否为PC端
      * @return true-pc
      */
     public abstract boolean isPc();

     /**
      * 展示删除发票附件界面
      */
     protected void showDeleteAttachPage(){
          // The request identifies the bill by the bill number cached in the cloud, plus the tax
          // registration number and the cost company id; both branches use the callback key
          // delete_attach_callback_key, which handleDeleteAttachment looks for on PC and
          // customEvent looks for in the page cache on mobile.
          ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
          importRequestParam.setBillId(APIHelper.getBillNoCachedInCloud(getView().getModel().getDataEntity()));
          importRequestParam.setTaxRegNum(getTaxRegNum());
          DynamicObject costCompanyDO = this.getCostCompanyDO();
          importRequestParam.setInvoiceCompanyId((Long) costCompanyDO.getPkValue());
          if (isPc()) {
               ShowInvoiceCloudPageUtil.showDeleteAttachPageInPC(this,this.getModel(), new CloseCallBack(this, "delete_attach_callback_key"), importRequestParam);
          } else {   // mob
               ShowInvoiceCloudPageUtil.showDeleteAttachPageInMob(this, this.getModel(), new CloseCallBack(this, "delete_attach_callback_key"), importRequestParam);
          }
     }
     /**
      *打开选择发票页面
      */
     protected void showSelectedInvoicePage(IFormView view){
          // Opens the select page without a serial number filter.
          showSelectedInvoicePage(null, view);
     }
     /**
      *打开选择发票页面
      */
     protected void showSelectedInvoicePage(String serialNo,IFormView view){
          // Passes "0" as the operation mode when none is given.
          showSelectedInvoicePage(serialNo, "0", view);
     }

     /**
      * Checks in order that a cost company is filled, that it has an invoice cloud config and that
      * the config has a firm name; each failed check shows a tip and stops before the popup opens.
      */
     protected void showSelectedInvoicePage(String serialNo, String optMode, IFormView view) {
          log.info(String.format("showSelectedInvoicePage method input parameter serialNo is : %s", serialNo));
          DynamicObject costCompany = this.getCostCompanyDO();
          if (costCompany == null) {
               this.getView().showTipNotification(ResManager.loadKDString("请先填写费用承担公司", "AbstractImportInvoicePlugin_0", "fi-er-formplugin", new Object[0]));
               return;
          }

          InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig((Long) costCompany.getPkValue());
          if (config == null) {
               this.getView().showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。", "AbstractImportInvoicePlugin_8", "fi-er-formplugin", new Object[0]));
               return;
          }

          String firmName = config.getFirmname();
          if (StringUtils.isBlank(firmName)) {
               this.getView().showTipNotification(ResManager.loadKDString("当前费用承担公司的企业工商登记名称未填写，请联系管理员设置后再使用发票导入功能.", "AbstractImportInvoicePlugin_1", "fi-er-formplugin", new Object[0]));
               return;
          }

          ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
          importRequestParam.setBillId(APIHelper.getBillNoCachedInCloud(view.getModel().getDataEntity()));//单据pk

          importRequestParam.setTaxRegNum(getTaxRegNum());

          importRequestParam.setInvoiceCompanyId((Long) this.getCostCompanyDO().getPkValue());//费用承担公司

          importRequestParam.setEntityName(view.getEntityId());

          importRequestParam.setSerialNo(serialNo);
          // A blank mode keeps whatever default the request parameter already has.
          if (StringUtils.isNotBlank(optMode)) {
               importRequestParam.setOptMode(optMode);
          }
          // The alternate callback key is used only when checkCacheClickKey accepts it, otherwise
          // the main key; closedCallBack accepts either, so the popup's result is routed to import
          // handling.
          String callBackKey = this.getAnotherCloseCallBackKey();
          if (!this.checkCacheClickKey(callBackKey)) {
               callBackKey = this.getCloseCallBackKey();
          }
          // The PC import page is used whichever client this plugin runs on.
          ShowInvoiceCloudPageUtil.showImportInvoicePageInPC(this, view.getModel(), new CloseCallBack(this, callBackKey), importRequestParam);
     }

     /**
      * 组装处理发票相关配置
      *
      * @param invoiceContext 发票上下文
      */
     protected void buildInvoiceConfig(InvoiceContext invoiceContext) {

          // Fills the shared InvoiceConfig from the subclass hooks (isOrgOffset,
          // isNonOffsetImportTaxAmout, isUseExpenseDate) and from std config values; it must run
          // before processInvoiceVO, which reads these settings from the context.
          InvoiceConfig invoiceConfig = invoiceContext.getInvoiceConfig();
          invoiceConfig.setOrgOffset(isOrgOffset());
          invoiceConfig.setImportNonDeductionTaxAmout(isNonOffsetImportTaxAmout());
          invoiceConfig.setInvoicesCredits(ErStdConfig.getInvoicesCredits());
          invoiceConfig.setExpenseDateValue(ErStdConfig.getExpenseDateValue());
          invoiceConfig.setUseExpenseDate(isUseExpenseDate());
     }

     /**
      * 此方法用于处理发票逻辑，解析-->转换-->填充-->插入分录
      * @param invoiceContext 发票上下文
      */
     public abstract void processInvoiceVO(InvoiceContext invoiceContext);

     /**
      * 此方法用于处理发票逻辑，解析-->转换-->填充-->插入分录
      * @param invoiceVOs 发票集合
      * @deprecated 使用 invoiceContext 的方式
      */
     @Deprecated
     public void processInvoiceVO(List<InvoiceVO> invoiceVOs){
          // The wrapped context carries only the config and the invoice list: no view and no
          // current serial numbers are set, and the registered services and after-process hooks of
          // executeProcess are not run.
          InvoiceContext invoiceContext = new InvoiceContext();
          // 构建发票配置
          buildInvoiceConfig(invoiceContext);
          invoiceContext.setInvoiceVOs(invoiceVOs);
          processInvoiceVO(invoiceContext);
     }
     //endregion

     /**
      * 添加处理发票的服务
      * @param service 服务类
      */
     protected final void addProcessServices(IInvoiceService service) {
          // Final so subclasses cannot change the registration; the order of calls is the order
          // process() runs the services.
          this.processServices.add(service);
     }
     /**
      * 开始执行处理发票服务
      */
     private final void process() {
          try {
               // Logs the chain of service class names joined by " -->> ", for example two
               // services A and B log as "A -->> B".
               String serviceSeqStr = processServices.stream()
                       .map(service -> service.getClass().getSimpleName())
                       .collect(Collectors.joining(" -->> "));
               log.info("【发票流程】" + this.getClass().getSimpleName() + "发票流程执行顺序:" + serviceSeqStr);
               if (!CollectionUtils.isEmpty(processServices)) {
                    // Services run one after another; an exception in any service skips the
                    // services after it and is shown as an error notification instead of being
                    // rethrown, so executeProcess still goes on to its update hooks and extension
                    // service.
                    processServices.forEach((processService) -> {
                         if (processService.getClass() != null) {
                              String serviceName = processService.getClass().getSimpleName();
                              if (processService != null) {
                                   log.info("【导入发票】开始执行： " + serviceName + " ......");
                                   processService.process();
                                   log.info("【导入发票】 " + serviceName + " 执行结束。");
                              }
                         }
                    });
               }
          } catch (Exception e) {
               log.error("【发票导入】异常：", e);
               this.getView().showErrorNotification("【发票导入】异常：" + e);
          }
     }

    /**
     * 统一处理发票逻辑入口
     *
     * @param queryInvoiceDetail 查询发票返回信息
     */
     public final void executeProcess(List<InvoiceVO> queryInvoiceDetail) {
          // 初始化上下文环境
          InvoiceContext invoiceContext = new InvoiceContext();
          //设置发票相关配置信息
          this.buildInvoiceConfig(invoiceContext);
          //设置查询发票返回信息
          invoiceContext.setInvoiceVOs(queryInvoiceDetail);
          //设置当前单据上已有的发票流水号
          invoiceContext.setCurrentPageInvoiceSerialNos(this.getCurrentPageInvoiceSerialNos());

          // The context is built in a fixed order before the subclass sees it: config first, then
          // the queried invoices, then the serial numbers already on the bill so duplicates can be
          // recognised, then the view; after processInvoiceVO the registered services run, then
          // the data and view hooks, and last the extension service, which sees the finished
          // context.
          invoiceContext.setView(this.getView());
          //处理发票业务1, 解析 -->转换 -->填充
          this.processInvoiceVO(invoiceContext);
          //处理发票业务2, 插入分录等
          this.process();
          //单据字段赋值
          this.loadAfterProcessUpdateData(invoiceContext);
          //单据界面刷新
          this.loadAfterProcessUpdateView();
          //二开执行后续操作
          this.loadAfterProcessExtServiceI(invoiceContext);
     }
     /**
      * 获取单据上的发票云中的发票
      * @return 发票分录上的发票流水号集合
      */
     protected Set<String> getCurrentPageInvoiceSerialNos() {
          // Reads the serial numbers from the view returned by getExtView, which a subclass can
          // point at a different view; duplicates collapse in the set, and a bill without an
          // invoice entry gives an empty set.
          if(this.getExtView().getModel().getProperty("invoiceentry") != null){
               // 获取当前分录行的发票serialNo set
               return this.getExtView().getModel().getEntryEntity("invoiceentry").stream()
                       .map(invoiceEntryDO -> invoiceEntryDO.getString("serialno"))
                       .collect(Collectors.toSet());
          }
          return Collections.emptySet();
     }

     /**
      * 单据的税号
      * @return 税号
      */
     public abstract String getTaxRegNum();

     /**
      * 发票云弹框关闭时执行回调函数，用于解析并显示发票信息
      * @param closedCallBackEvent 回调信息回复信息
      */
     @Override
     public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
          // Mobile results come through customEvent instead, so this callback handles PC only.
          if (!isPc()) {
               return;
          }
          Object returnData = closedCallBackEvent.getReturnData();
          // The return data is treated as a string map; the enum handlers read it in the shape
          // they expect.
          Map<String, String> returnMap = (Map<String, String>) returnData;
          log.info("【发票云】发票云PC前端返回过来的数据为:" + returnMap);

          // 处理删除返回参数
          this.handleDeleteAttachment(closedCallBackEvent);
          if (returnMap == null) {
               return;
          }

          String actionId = closedCallBackEvent.getActionId();
          InvoiceFormPluginService invoiceFormPluginService = InvoiceFormPluginService.getInstance();
          // Either callback key accepted by showSelectedInvoicePage leads to import handling, and
          // editinvoice leads to edit handling; other action ids fall through to the extension
          // call only.
          if (StringUtils.equals(actionId, this.getCloseCallBackKey()) || this.checkCacheClickKey(actionId)) {
               invoiceFormPluginService.afterImportInvoiceCloseCallback(this, closedCallBackEvent);
          } else if (StringUtils.equals(actionId, "editinvoice")) {
               invoiceFormPluginService.afterEditInvoiceCloseCallback(this, closedCallBackEvent);
          }

          // 二开中执行后续操作
          log.info("发票导入处理完成后，二开执行后续操作");
          // Every PC close callback with non-null data, whatever its action id, ends with the
          // extension's finish call on the view from getExtView.
          IFormView view = this.getExtView();
          this.afterSelectInvoicePluginProxy.callReplace(proxyTarget -> {
               AfterSelectInvoice afterSelect = proxyTarget;
               afterSelect.finish(view);
               return null;
          });
          log.info("end 发票导入处理完成后，二开执行后续操作");
     }

     /**
      * Refreshes attachments only for the action id that showDeleteAttachPage sets; the enum
      * handler chosen by config does the work.
      */
     protected void handleDeleteAttachment(ClosedCallBackEvent closedCallBackEvent) {
          String actionId = closedCallBackEvent.getActionId();
          log.info("删除附件返回 actionId: " + actionId + ", data:" + closedCallBackEvent.getReturnData());
          InvoiceFormPluginService invoiceFormPluginService = InvoiceFormPluginService.getInstance();
          if (StringUtils.equals(actionId, "delete_attach_callback_key")) {
               invoiceFormPluginService.afterDeleteAttachmentCloseCallback(this, closedCallBackEvent);
          }


     }
     /**
      * 获取可能需要操作的view，默认为当前view
      * @return 需要操作的view
      */
     protected IFormView getExtView() {
          // Used for the serial numbers on the bill, the cloud bill number in queries and the
          // extension's finish call, so a subclass that fills a different view overrides this.
          return this.getView();
     }
     /**
      * Empty hook; both edit callbacks call it with the old serial number and the first invoice
      * queried for the new serial number.
      */
     protected void editInvoice(String oldSerialNo, InvoiceVO invoiceVO){

     }

     /**
      * 导入发票信息
      *
      * @param m PC弹框返回的信息
      */
     private void importInvoice(Map<String, String> m , AbstractImportInvoicePlugin plugin) {
          // A state of "0" means success and msg carries the selection; any other state shows msg
          // as an error.
          if (m == null) {
               return;
          }
          if ("0".equals(m.get("state"))) { // 处理返回过来的查验码列表
               // In development with the PC simulator switched on, msg is the invoice JSON itself:
               // it is parsed locally, handed to the extension's cache method and processed
               // without querying the cloud.
               if (ErStdConfig.isDev() && ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
                    String apiReturnJson = m.get("msg");
                    try {
                         List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                         log.info("二开缓存发票云返回的发票json");
                         plugin.getAfterSelectInvoicePluginProxy().callReplace(proxyTarget -> {
                              AfterSelectInvoice afterSelect = proxyTarget;
                              afterSelect.cacheJsonFromInvoiceCloud(apiReturnJson);
                              return null;
                         });
                         log.info("end 二开缓存发票云返回的发票json");
                         plugin.executeProcess(invoiceVOs);

                    } catch (InvoiceCloudException e) {
                         log.error(e);
                         this.getView().showErrorNotification(e.getMessage());
                    } catch (Exception e) {
                         throw new KDException(ThrowableHelper.toString(e));
                    }
                    return;
               }
               // 发票信息解析成功则保存数据
               String msg = m.get("msg");
               // msg holds comma-separated serial numbers; splitting into a set drops repeats, so
               // "a,b,a" becomes {a, b}.
               String serialNosStr = m.get("msg");
               serialNosStr = StringUtils.defaultIfBlank(serialNosStr, "");
               String[] serialNoArr = serialNosStr.split(",");
               Set<String> serialNos = Arrays.stream(serialNoArr).collect(Collectors.toSet());
               try {
                    if (serialNos == null || serialNos.isEmpty()) {
                         this.getView().showErrorNotification(ResManager.loadKDString("未选中发票", "AbstractImportInvoicePlugin_5", "fi-er-formplugin", new Object[0]));
                         log.info("未选中发票");
                    } else {
                         // 查询发票云数据
                         QueryInvoiceDetailBO queryInvoiceDetailBO = this.buildQueryInvoiceDetailBO(serialNosStr);
                         InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO,  (String) getModel().getValue("billno"), "采集发票序列号", m.toString());
                         List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO, this.afterSelectInvoicePluginProxy);
                         InvoiceLogUtils.insertBatchLog(InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO,  (String) getModel().getValue("billno"), InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO.getDesc(), invoiceVOs);
                         if (!CollectionUtils.isEmpty(invoiceVOs)) {
                              plugin.executeProcess(invoiceVOs);
                         }
                    }
               } catch (InvoiceCloudException e) {
                    this.getView().showErrorNotification(e.getMessage());
                    log.error(e);
               } catch (Exception e) {
                    // Exceptions other than InvoiceCloudException propagate as a KDException
                    // carrying the formatted stack trace.
                    throw new KDException(ThrowableHelper.toString(e));
               }

               log.info("接收到pc端选择导入的发票数据:" + StringUtils.defaultIfBlank(msg, ""));
          } else {
               this.getView().showErrorNotification(m.get("msg"));
          }
     }

     protected QueryInvoiceDetailBO buildQueryInvoiceDetailBO(String serialNosStr) {
          // The query carries the cost company, the serial number string as given, the bill number
          // cached in the cloud for the ext view's bill, and the current view.
          DynamicObject costCompanyDO = this.getCostCompanyDO();
          QueryInvoiceDetailBO queryInvoiceDetailBO = QueryInvoiceDetailBO.buildQueryInvoiceDetailBO(costCompanyDO, serialNosStr);
          // 设置发票云中缓存的单据编号
          queryInvoiceDetailBO.setBxdKey(APIHelper.getBillNoCachedInCloud(this.getExtView().getModel().getDataEntity()));
          queryInvoiceDetailBO.setView(this.getView());
          return queryInvoiceDetailBO;
     }

     /**
      * 外部发票云(发票助手)弹框关闭时执行回调函数，用于解析并显示发票信息
      *
      * @param e   关闭弹框返回的信息
      */
     @Override
     public void customEvent(CustomEventArgs e) {
          // PC results come through closedCallBack, so this handler is for mobile only.
          if(isPc()) {
               return;
          }
          String eventName = e.getEventName();
          log.info("【发票云】外部 发票助手返回事件名称: " + eventName);

          // This page-cache key is "clickkey" in lower case, set by setMobClicKey, and is a
          // different string from the CLICK_KEY constant.
          String key = this.getPageCache().get("clickkey");
          // After the delete-attachment page closes, the key is removed and the attachment list
          // from the cloud fully replaces the bill's; with the key gone, isCurrentClickKey is
          // false for the same event, so no import follows.
          if("delete_attach_callback_key".equalsIgnoreCase(key)){
               this.getPageCache().remove("clickkey");
               log.info("【发票云】删除附件返回：" + e.getEventArgs());
               List<AttachVo> attachVos = InvoiceService.getInstanceService().queryAttachments(this);
               this.updateAttachments(this.getView(), true, attachVos);
          }
          // Import handling needs both the subclass's event name, compared without case, and a
          // cached click key equal to getMobClicKey; with the default empty getMobClicKey a blank
          // cached key returns false and any other key fails the equality, so a subclass must
          // override it.
          if (this.getCustomeEventName().equalsIgnoreCase(eventName) && isCurrentClickKey()) {
               String msg = e.getEventArgs();
               log.info("【发票云】外部 发票助手已关闭，返回: " + msg);
               // In development the cloud is queried with the fixed serial string "test" and the
               // result processed, skipping the returned message.
               if(ErStdConfig.isDev()){
                    try {//测试mob发票数据
                         QueryInvoiceDetailBO buildQueryInvoiceDetailBO = buildQueryInvoiceDetailBO("test");
                         List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(buildQueryInvoiceDetailBO, this.afterSelectInvoicePluginProxy);
                         this.executeProcess(invoiceVOs);
                    }catch (Exception e1){
                         log.error(e1);
                         this.getView().showErrorNotification(String.format(ResManager.loadKDString("【发票云】外部 导入发票异常：%1$s", "AbstractImportInvoicePlugin_9", "fi-er-formplugin", new Object[0]), e1.getMessage()));
                    }
                    return;
               }
               try{
                    // Attachments are read from the same message before the invoices so they are
                    // on the bill when processing starts.
                    getInvoiceAttachments(msg);
                    JSONObject jsonObject = JSON.parseObject(msg);
                    String serialNosStr = "";
                    // Two payload shapes are accepted: one with a version field carries serialNo
                    // at the top level; the other carries data.extraData, a JSON string whose data
                    // field is an object holding serialNos, while an array there means nothing was
                    // selected.
                    if (jsonObject.containsKey("version")) {//发票关联的查验码列表
                         serialNosStr = jsonObject.getString("serialNo");
                    } else {
                         JSONObject data = jsonObject.getJSONObject("data");
                         String extraDataStr = null;
                         if(data != null) {
                              extraDataStr = data.getString("extraData");
                         }
                         if (StringUtils.isBlank(extraDataStr)) {
                              log.info("【发票云】外部 未返回发票数据:" + msg);
                              return;
                         }

                         Object invoiceDataObj = JSON.parseObject(extraDataStr).get("data");
                         if (invoiceDataObj instanceof JSONArray) {
                              log.info("【发票云】外部 未选中发票:" + msg);
                              return;
                         }
                         JSONObject invoiceDataJO = (JSONObject)invoiceDataObj;
                         serialNosStr = invoiceDataJO.getString("serialNos");
                    }
                    if (StringUtils.isBlank(serialNosStr)) {
                         log.info("【发票云】外部 未选中发票:" + msg);
                         return;
                    }
                    // Bills without a billno field log against an empty bill number.
                    String billNo = getModel().getProperty("billno")!=null?(String) getModel().getValue("billno"):"";
                    InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO,  billNo, "采集发票序列号", msg);
                    QueryInvoiceDetailBO queryInvoiceDetailBO = this.buildQueryInvoiceDetailBO(serialNosStr);
                    List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO, this.afterSelectInvoicePluginProxy);
                    InvoiceLogUtils.insertBatchLog(InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO, billNo, InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO.getDesc(), invoiceVOs);
                    this.executeProcess(invoiceVOs);
                    // Reapplies the delete mode so the new invoice rows get the right icons.
                    this.invoiceDeletePageRule(isDeleting());
                    // 二开中执行后续操作
                    log.info("发票导入处理完成后，二开执行后续操作");
                    this.afterSelectInvoicePluginProxy.callReplace(proxyTarget -> {
                         AfterSelectInvoice afterSelect = proxyTarget;
                         afterSelect.finish(this.getView());
                         return null;
                    });
                    log.info("end 发票导入处理完成后，二开执行后续操作");
               }catch (Exception e2){
                    log.error(e2);
                    this.getView().showErrorNotification(e2.getMessage());
               }
          }
     }

     /**
      * Name of the mobile custom event that customEvent treats as the invoice helper's result.
      */
     public abstract String getCustomeEventName();




     /**
      * 获取当前单据的费用承担公司
      *
      * @return 费用承担公司
      */
     protected DynamicObject getCostCompanyDO() {
          // May be null when the cost company is not filled; callers such as
          // showSelectedInvoicePage check for that.
          return (DynamicObject) this.getModel().getValue("costcompany");
     }
     /**
      * 获取发票附件信息
      */
     protected void getInvoiceAttachments(){
          // PC reads attachments from the temporary cache and does not use the message, so an
          // empty one is passed.
          this.getInvoiceAttachments("");
     }
     /**
      * 获取发票附件信息
      */
     protected void getInvoiceAttachments(String msg) {
          // Pulls the invoice attachments for this import and copies them to the attachment panel
          // (when syncing to the bill is on) and then to the attachment entry through
          // updateAttachments; any exception is logged and shown as a tip instead of being
          // rethrown.
          log.info("发票集成,同步附件-->开始 : " + msg);
          try{
               IFormView view = this.getView();
               // The panel may sit on a parent or grandparent view, so the model returned with it
               // is used for the data entity.
               IFormView parentView = view.getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
               Map<String, Object> attachmentAndModel = this.getAttachmentPanel();
               IDataModel model = (IDataModel) attachmentAndModel.get("model");
               AttachmentPanel filePanel = (AttachmentPanel) attachmentAndModel.get("panel");
               if (filePanel == null) {
                    return;
               }
               DynamicObject dataEntity = model.getDataEntity();
               if (dataEntity == null) {
                    return;
               }

               // When this view has no cost company, the model that holds the panel is tried.
               DynamicObject costCompany = this.getCostCompanyDO();
               if(costCompany == null){

                    costCompany = (DynamicObject) model.getValue("costcompany");

               }

               if (costCompany == null) {
                    return;
               }
               List<InvoiceAttachmentVo> invoiceAttachments = null;
               //PC端直接从缓存中取，mob端通过msg解析
               if (isPc()) {
                    invoiceAttachments = APIHelper.getTempInvoiceAttachments(dataEntity, ErCommonUtils.getPk(costCompany));
               } else {
                    JSONObject jsonObject = JSON.parseObject(msg);
                    if(ErStdConfig.isInvokeMiniProgramInImportInvoice()) {
                         if(jsonObject.containsKey("data")){
                              jsonObject = jsonObject.getJSONObject("data");
                              if (jsonObject.containsKey("extraData")) {//获取发票关联的附件列表
                                   JSONObject option = jsonObject.getJSONObject("extraData");
                                   if(option != null && option.containsKey("certificateList")) {
                                        invoiceAttachments = JSON.parseArray(option.getString("certificateList"), InvoiceAttachmentVo.class);
                                   }
                              }
                         }

                    }else{
                         if (jsonObject.containsKey("version") && jsonObject.containsKey("option")) {//获取发票关联的附件列表
                              JSONObject option = jsonObject.getJSONObject("option");
                              if(option != null && option.containsKey("certificateList")) {
                                   invoiceAttachments = JSON.parseArray(option.getString("certificateList"), InvoiceAttachmentVo.class);
                              }
                         }
                    }
               }

               if (invoiceAttachments == null || invoiceAttachments.isEmpty()) {
                    log.info("发票集成,同步附件-->结束,没有附件数据");
                    return;
               }
               // Null entries are dropped; if nothing is left the method ends without touching the
               // panel or the entry.
               invoiceAttachments = invoiceAttachments.stream().filter(Objects::nonNull).collect(Collectors.toList());
               if(CollectionUtils.isEmpty(invoiceAttachments)){
                    log.info("发票集成,同步附件-->结束,没有附件数据");
                    return;
               }
               // Marks the bill, when it has an invokeinvoicecloud field, as needing a call to the
               // invoice cloud.
               setNeedInvokeInvoiceCloud();
               // 给所有invoiceAttachment 加前缀标志，更新时根据这个key，保存到附件列表中
               invoiceAttachments.forEach(e -> e.setSerialNo("rc-upload-ia-" + e.getSerialNo()));
               // uid做map
               Map<String, InvoiceAttachmentVo> invoiceAttachmentsMap = invoiceAttachments.stream()
                       .collect(Collectors.toMap(InvoiceAttachmentVo::getSerialNo, e -> e));
               // [1]. 同步最新的附件到单据、 先删除已经被删除的附件，再添加附件
               if (KingdeeInvoiceCloudConfig.syncInvoiceAttachmentToBill()) {
                    // 获取当前单据上原有附件
                    if(isPc()) {
                         List<Map<String, Object>> billAttachmentData = filePanel.getAttachmentData();
                         log.info("发票集成,同步附件-->单据上原有的附件," + SerializationUtils.toJsonString(billAttachmentData));
                         // uid 做map，用发票云附件列表替换
                         Map<String, Map<String, Object>> billAttachmentMap =
                                 billAttachmentData.stream()
                                         .filter(e -> e != null && StringUtils.startsWith((String) e.get("uid"), "rc-upload-ia-"))
                                         .collect(Collectors.toMap((e) -> (String) e.get("uid"), e -> e));
                         // 单据上已有的发票附件uid，从本次发票云附件中去掉后，剩余的为需要新追加到附件面板上的
                         Set<String> uids = new HashSet<>(billAttachmentMap.keySet());
                         Set<String> invoiceAttachmentSerialNos = new HashSet<>(invoiceAttachmentsMap.keySet());
                         // 删除本次发票云附件列表列表中的，剩余的为单据需删除的数据
                         invoiceAttachmentSerialNos.forEach(e -> billAttachmentMap.remove(e));
                         log.info("发票集成,同步附件-->单据上需删除掉的附件," + SerializationUtils.toJsonString(billAttachmentMap));
                         billAttachmentMap.values().forEach(e -> filePanel.remove(e));

                         uids.forEach(e -> invoiceAttachmentsMap.remove(e));
                    }
                    // 把差集取出，保存到单据列表中
                    log.info("发票集成,同步附件-->本次追加的附件:" + SerializationUtils.toJsonString(invoiceAttachmentsMap));
                    Iterator<Map.Entry<String, InvoiceAttachmentVo>> iterator = invoiceAttachmentsMap.entrySet().iterator();
                    List<Map<String, Object>> newAttachments = new ArrayList<>(invoiceAttachmentsMap.size());
                    while (iterator.hasNext()) {
                         Map.Entry<String, InvoiceAttachmentVo> invoiceAttachment = iterator.next();
                         InvoiceAttachmentVo attachment = invoiceAttachment.getValue();
                         // 把发票云的附件信息转为单据专有的数据
                         Map<String, Object> invoiceAttachmentMap = AttachmentUtils.buildInvoiceAttachmentMap(attachment);
                         if (invoiceAttachmentMap != null && !invoiceAttachmentMap.isEmpty()){
                              newAttachments.add(invoiceAttachmentMap);
                         }
                    }
                    // The remaining attachments are converted to the panel's map form and
                    // uploaded; maps that come back null or empty are skipped.
                    filePanel.upload(newAttachments);
                    String attachmentPanelId = this.getAttachmentPanelId();
                    view.updateView(attachmentPanelId);
                    // When the panel is on a parent view, that view is refreshed and
                    // sendFormAction pushes its changes to the client.
                    if(parentView!=null){
                         parentView.updateView(attachmentPanelId);
                         view.sendFormAction(parentView);
                    }
               } else {
                    log.info("发票集成,AbstractImportInvoicePlugin_getInvoiceAttachments: 未开启同步附件参数");
               }
               // [2].更新到附件清单和"附件"字段
               // 需要移除rc-upload-ia-前缀
               this.updateAttachments(view, isPc(), invoiceAttachments.stream().map(e -> {e.setSerialNo(e.getSerialNo().replace("rc-upload-ia-", "")); return e.toAttachVO();}).collect(Collectors.toList()));
          }catch (Exception e){
               this.getView().showTipNotification(e.getMessage());
               log.error("发票集成,AbstractImportInvoicePlugin_getInvoiceAttachments: 从发票云拉取附件失败: ", e);
          }
          log.info("发票集成,同步附件-->结束");
     }

     private void setNeedInvokeInvoiceCloud() {
          // Bills without this field are left unchanged.
          if (this.getModel().getProperty("invokeinvoicecloud") != null){
               this.getModel().setValue("invokeinvoicecloud",Boolean.TRUE);
          }
     }
     /**
      * 是否使用明细日期扣税
      * @return 是否使用明细日期扣税
      */
     protected abstract boolean isUseExpenseDate();
     protected boolean handleXhInvoice(AbstractImportInvoicePlugin plugin,
                                 SimpleXhInvoiceVO simpleXhInvoiceVO, IDataModel model) {
          // Runs executeProcess on the invoices carried by the return object and reports whether
          // there were any; an empty list only logs and returns false.
          List<InvoiceVO> queryInvoiceDetail = simpleXhInvoiceVO.getInvoiceData();
          if (!queryInvoiceDetail.isEmpty()) {
               plugin.executeProcess(queryInvoiceDetail);
               return true;
          }
          log.info("星瀚发票云返回发票数据为空");
          return false;
     }

     /**
      * 获取发票附件面板ID，子类可覆盖
      *
      * @return 发票附件面板ID
      */
     protected String getAttachmentPanelId() {
          // Subclasses whose panel has another key override this; getAttachmentPanel and
          // updateAttachments search ancestor views for the same key.
          return "attachmentpanel";
     }

     /**
      * 拉取的发票附件列表同步到单据附件清单分录，同时追加到"附件"面板
      * @param view 当前页面view
      * @param replaceAll 全量替换
      * @param attachVos 附件列表
      */
     private void updateAttachments(IFormView view, boolean replaceAll, List<AttachVo> attachVos) {
          // Writes the given attachments into the invoiceattachinfo entry and, when syncing to the
          // bill is on, into the attachment panel; with replaceAll it first removes entry rows and
          // panel invoice attachments that are not in the given list.
          log.info("发票集成,同步附件-->开始" + SerializationUtils.toJsonString(attachVos));
          boolean syncToBill = KingdeeInvoiceCloudConfig.syncInvoiceAttachmentToBill();

          String attachPanelId = this.getAttachmentPanelId();
          IFormView viewWithPanel = view;
          AttachmentPanel filePanel = viewWithPanel.getControl(attachPanelId);
          int level = 1;
          // Climbs from the given view through up to three ancestors until a view has the panel;
          // level ends as 1 for the given view, 2 for its parent and so on, and a missing parent
          // stops the climb.
          while(filePanel == null && level<=3) {
               viewWithPanel = viewWithPanel.getViewNoPlugin(viewWithPanel.getFormShowParameter().getParentPageId());
               if(viewWithPanel == null) {
                    break;
               }
               filePanel = viewWithPanel.getControl(attachPanelId);
               level ++;
          }
          log.info(String.format("发票集成,同步附件-->当前为 %d 级明细界面导入发票", level));
          // Without a panel anywhere nothing is updated, not even the attachment entry.
          if(filePanel == null) {
               return;
          }
          IDataModel model = viewWithPanel.getModel();

          // 如果有附件分录属性，更新附件清单
          String attachEntryId = "invoiceattachinfo";
          boolean hasAttachEntry = model.getProperty(attachEntryId) != null;
          // Attachments with a blank attach number are left out of every step below.
          List<AttachVo> attachments = attachVos.stream().filter(e -> StringUtils.isNotBlank(e.getAttachNo())).collect(Collectors.toList());
          Set<String> importAttachNos = attachments.stream().map(e -> e.getAttachNo()).collect(Collectors.toSet());

          if (replaceAll) {
               if (hasAttachEntry) {
                    DynamicObjectCollection attachEntries = model.getEntryEntity(attachEntryId);
                    // Maps each attach number to its row index; when the same number appears on
                    // two rows the later index wins, so only that row can be deleted.
                    Map<String, Integer> attachNoIndexes = new HashMap<>(attachEntries.size());
                    for (int i = 0; i < attachEntries.size(); i++) {
                         DynamicObject entry = attachEntries.get(i);
                         attachNoIndexes.put(entry.getString("attachno"), i);
                    }
                    Set<String> attachNosToRemove = new HashSet<>(attachNoIndexes.keySet());
                    // For example with rows A, B, C and imported numbers {B, C, D}, only A is left
                    // to delete.
                    attachNosToRemove.removeAll(importAttachNos);
                    log.info("同步附件，对比后要删除的附件序列号 :" + attachNosToRemove);
                    Set<Integer> indexesToRemove = new HashSet<>(attachNosToRemove.size());
                    for (String attachNo : attachNosToRemove) {
                         Integer index = attachNoIndexes.get(attachNo);
                         if(index != null){
                              indexesToRemove.add(index);
                         }
                    }
                    log.info("同步附件，对比后要删除的附件分录行号 :" + indexesToRemove);
                    model.deleteEntryRows(attachEntryId, indexesToRemove.stream().mapToInt(Integer::intValue).toArray());
               }
               // Panel attachments that are not invoice attachments are skipped; invoice ones
               // whose real attach number is not imported are removed.
               if (syncToBill) {
                    List<Map<String, Object>> billAttachmentData = filePanel.getAttachmentData();
                    for (Map<String, Object> billAttach : billAttachmentData) {
                         String uid = (String) billAttach.get("uid");
                         if(!AttachmentCountUtils.isInvoiceAttach(uid)){
                              continue;
                         }
                         String attachNo = AttachmentCountUtils.getRealAttachNo(uid);
                         if (!importAttachNos.contains(attachNo)) {
                              filePanel.remove(billAttach);
                         }
                    }
               }
          }
          if(hasAttachEntry){
               // 加入到单据分录中
               DynamicObjectCollection attachEntries = model.getEntryEntity(attachEntryId);
               // Adds rows only for attach numbers not already in the entry, so calling again with
               // the same list adds nothing; the indexes returned by batchCreateNewEntryRow are
               // filled in list order.
               Set<String> attachNoLeft = attachEntries.stream().map(e -> e.getString("attachno")).collect(Collectors.toSet());
               List<AttachVo> attachmentsToAdd = attachments.stream().filter(e -> !attachNoLeft.contains(e.getAttachNo())).collect(Collectors.toList());
               if(!CollectionUtils.isEmpty(attachmentsToAdd)) {
                    int[] addedIndexes = model.batchCreateNewEntryRow(attachEntryId, attachmentsToAdd.size());
                    for (int i = 0; i < attachmentsToAdd.size(); i++) {
                         AttachVo attachData = attachmentsToAdd.get(i);
                         int  index = addedIndexes[i];
                         model.setValue("attachno", attachData.getAttachNo(), index);
                         model.setValue("attachname", attachData.getAttachName(), index);
                         model.setValue("originalname", attachData.getOriginalName(), index);
                         model.setValue("attachremark", attachData.getRemark(), index);
                         model.setValue("gathertime", attachData.getGatherTime(), index);
                         model.setValue("attachtype", attachData.getAttachType(), index);
                         model.setValue("attachurl", attachData.getAttachUrl(), index);
                    }
               }
          }
          // With syncing off the entry has been updated but the panel is left as it is.
          if(!syncToBill){
               log.info("发票集成,AbstractImportInvoicePlugin_updateAttachments: 未开启同步附件到单据参数");
               return;
          }

          // 更新单据上的附件字段
          Set<String> attachNoLeft = AttachmentCountUtils.getInvoiceAttachmentSerialNoSet(filePanel);
          List<AttachVo> attachmentsToAdd = attachments.stream().filter(e -> !attachNoLeft.contains(e.getAttachNo())).collect(Collectors.toList());
          log.info("发票集成,同步附件-->本次追加的附件:" + SerializationUtils.toJsonString(attachmentsToAdd));
          List<Map<String, Object>> newAttachmentDatas = Lists.newArrayListWithExpectedSize(attachmentsToAdd.size());
          long currentTimeMillis = System.currentTimeMillis();
          for (AttachVo attachDataFromInvoiceCloud : attachmentsToAdd) {
               AttachmentData attachmentDataForUpload = new AttachmentData();
               attachmentDataForUpload.setBillPkId(String.valueOf(model.getDataEntity().getPkValue()));
               String attachmentName = attachDataFromInvoiceCloud.getAttachName();
               // The file extension comes from the text after the last dot of the attach URL, for
               // example ".../a.pdf" gives "pdf"; without a dot the real path from the file
               // service is tried the same way, and then the attach type is mapped to an
               // extension.
               String type = "";
               String attachUrl = attachDataFromInvoiceCloud.getAttachUrl();
               if (StringUtils.isNotBlank(attachUrl)) {
                    int lastIndexOfDot = attachUrl.lastIndexOf('.');
                    if (lastIndexOfDot >= 0) {
                         type = attachUrl.substring(lastIndexOfDot + 1);
                    } else {
                         String decodeUrl = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(attachUrl);
                         lastIndexOfDot = decodeUrl.lastIndexOf('.');
                         // 尝试从解码后的URL中来获取后缀名
                         if (lastIndexOfDot >= 0) {
                              type = decodeUrl.substring(lastIndexOfDot + 1);
                         } else {
                              //最后尝试从type来获取
                              // jpg,png,gif,pdf,ofd,
                              type = AttachmentUtils.AttType.getExtByType(attachDataFromInvoiceCloud.getAttachType());
                         }
                    }
               } else {
                    // jpg,png,gif,pdf,ofd,
                    type = AttachmentUtils.AttType.getExtByType(attachDataFromInvoiceCloud.getAttachType());
               }
               attachmentDataForUpload.setType(type);
               // The name gets the extension appended unless it already ends with it, so "invoice"
               // with "pdf" becomes "invoice.pdf".
               if (!attachmentName.endsWith("." + type)) {
                    attachmentName = attachmentName + "." + type;
               }
               attachmentDataForUpload.setName(attachmentName);
               FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
               // The file is read whole from the attachment file service and stored in the
               // temporary file cache, whose full URL and byte size are what the panel upload
               // needs.
               try (InputStream inputStream = attachmentFileService.getInputStream(attachDataFromInvoiceCloud.getAttachUrl())) {
                    byte[] bytes = ByteStreams.toByteArray(inputStream);
                    // 保存到临时文件缓存并生成文件路径
                    String filePath = CacheFactory.getCommonCacheFactory().getTempFileCache()
                            .saveAsFullUrl(attachmentName, new ByteArrayInputStream(bytes), 30000);
                    attachmentDataForUpload.setUrl(filePath);
                    attachmentDataForUpload.setSize(bytes.length);
               } catch (IOException e) {
                    log.error("发票集成,", e);
                    view.showErrorNotification(ResManager.loadKDString("从发票云拉取附件失败!", "AbstractImportInvoicePlugin_7", "fi-er-formplugin", new Object[0]));
                    // A read failure shows an error and ends the method, so no attachment from
                    // this call is uploaded, including ones already prepared.
                    return;
               }
               attachmentDataForUpload.setClient("web");
               // The uid is the invoice attachment prefix plus the attach number, which is how the
               // panel later recognises invoice attachments and recovers their number.
               attachmentDataForUpload.setUid(AttachmentCountUtils.getAttachmentUidPrefix() + attachDataFromInvoiceCloud.getAttachNo());
               attachmentDataForUpload.setEntityNum(model.getDataEntityType().getName());
               attachmentDataForUpload.setStatus("success");
               attachmentDataForUpload.setLastModified(currentTimeMillis);
               attachmentDataForUpload.setCreatedate(currentTimeMillis);
               // All new attachments share one timestamp and are converted to maps with fastjson
               // for upload.
               newAttachmentDatas.add((Map<String, Object>) JSON.toJSON(attachmentDataForUpload));
          }
          filePanel.upload(newAttachmentDatas);
          viewWithPanel.updateView(attachPanelId);
          // When the panel is on an ancestor view, that view's changes are pushed to the client.
          if(level !=1){
               view.sendFormAction(viewWithPanel);
          }
          log.info("发票集成,同步附件-->结束");
     }
     /**
      * 保存星瀚发票云的附件信息
      *
      * @param view 当前页面view
      * @param attachDatas 发票附件信息
      */
     protected void saveAttachment(IFormView view, List<AttachData> attachDatas) {
          // Only adds attachments and never removes existing ones; an empty or null list just
          // logs.
          if (attachDatas != null && attachDatas.size() > 0) {
               setNeedInvokeInvoiceCloud();
               List<AttachVo> attachVos = attachDatas.stream().map(e -> e.toAttachVO()).collect(Collectors.toList());
               updateAttachments(view, false, attachVos);
          } else {
               log.info("发票集成,同步附件-->结束,没有附件数据");
          }
     }
     /**
      * 构建查询星瀚的参数
      *
      * @param plugin 当前插件
      * @param serialNos 发票流水号
      * @return 查询发票明细参数
      */
     protected QueryInvoiceDetailParam buildQueryXhInvoiceDetailParam(AbstractFormPlugin plugin, List<String> serialNos, IDataModel model) {
          // Builds the query from the plugin and the cost company; the model parameter is not used
          // by this default.
          return InvoiceUtils.buildQueryInvoiceDetailParam(plugin, this.getCostCompanyDO(), serialNos);
     }
     /**
      * 根据相关信息，返回对应的公司
      * @param dataEntity 单据实体
      * @return 公司
      */
     protected abstract DynamicObject getCompany(DynamicObject dataEntity);

     /**
      * Reads the data entity through the model and delegates to the subclass's getCompany.
      */
     protected DynamicObject getCompany() {
          DynamicObject dataEntity = this.getModel().getDataEntity(true);
          return this.getCompany(dataEntity);
     }

     protected long getInvoiceCurrency(){
          // Returns the invoice entry currency configured for the company from getCompany; when
          // there is no company or no id it returns 1.
          DynamicObject company =  this.getCompany(this.getModel().getDataEntity(true));
          if(company != null) {
               Long companyId = ErCommonUtils.getPk(company);
               log.info("申请人公司ID为null，companyId：" + companyId);
               if (companyId != null) {
                    return SystemParamterUtil.getInvoiceEntryCurrency(companyId);
               }
          }else {
               log.info("申请人公司为空");
          }
          return 1L;
     }

     /**
      * 根据相关信息，返回是否一般纳税人
      * @return 是否可抵扣
      */
     protected boolean isOrgOffset() {
          // Asks InvoiceOffsetUtils whether tax is deductible for the pair of company and cost
          // company; buildInvoiceConfig stores the answer as the org offset setting.
          return InvoiceOffsetUtils.deductibleOfTaxPayer(ErCommonUtils.getPk(this.getCompany()), ErCommonUtils.getPk(this.getCostCompanyDO()));
     }

     /**
      * 从参数‘电子发票入账未勾选抵扣时，导入发票时税额处理’控制
      * @return 是否选择免抵税额入账
      */
     protected boolean isNonOffsetImportTaxAmout() {
          // Read per cost company from the invoice cloud config; buildInvoiceConfig stores it in
          // the invoice config.
          return KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(ErCommonUtils.getPk(this.getCostCompanyDO()));
     }

     private boolean isCurrentClickKey() {
          // True only when a non-blank click key is cached and equals getMobClicKey.
          String key = this.getPageCache().get("clickkey");
          if(StringUtils.isBlank(key)){
               return false;
          }
          if(StringUtils.equals(this.getMobClicKey(), key)){
               return true;
          }
          return false;
     }

     protected String getMobClicKey() {
          // Mobile subclasses override this with the key they store through setMobClicKey before
          // opening the helper.
          return "";
     }

     protected void setMobClicKey(String key) {
          // Stored under "clickkey", the key customEvent reads and, for the delete-attachment
          // case, removes.
          this.getPageCache().put("clickkey", key);
     }
     /**
      *用于移动端人工测试
      */
     protected void mobTest(Object returnData){
          // Manual mobile test: loads the er_invoicedata_pre record of the first selected row,
          // parses its invoicejson_tag field into invoices and processes them, showing any error
          // as a notification.
          if(returnData instanceof ListSelectedRowCollection){
               ListSelectedRowCollection lsrc = (ListSelectedRowCollection)returnData;
               if(lsrc == null || lsrc.isEmpty()){
                    return;
               }
               DynamicObject invoicedata = BusinessDataServiceHelper.loadSingle(lsrc.get(0).getPrimaryKeyValue(), "er_invoicedata_pre");
               String invoiceJson = invoicedata.getString("invoicejson_tag");
               try{
                    List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(invoiceJson);
                    this.executeProcess(invoiceVOs);
               }catch (Exception e1){
                    log.error(e1);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("【发票云】外部 导入发票异常：%1$s", "AbstractImportInvoicePlugin_9", "fi-er-formplugin", new Object[0]), e1.getMessage()));
               }
          }
     }


     /**
      * 获取附件面板和所在的数据模型
      * @return 包含 model 和 panel 的Map
      */
     private Map<String,Object> getAttachmentPanel() {
          // Looks for the attachment panel on this view, then on the parent and then on the
          // grandparent, and returns it under "panel" together with the model of the view where it
          // was found under "model"; the panel is null when none of these views has it.
          Map<String,Object> result = new HashMap<>();
          IFormView view = this.getView();
          IFormView parentView = view.getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
          IDataModel model = this.getModel();
          String attachmentPanelId = this.getAttachmentPanelId();
          AttachmentPanel filePanel = view.getControl(attachmentPanelId);
          if (filePanel == null && parentView != null){
               log.info("发票集成,同步附件-->当前为明细界面导入发票");
               model = parentView.getModel();
               filePanel = parentView.getControl(attachmentPanelId);
               IFormView grandParentView = parentView.getViewNoPlugin(parentView.getFormShowParameter().getParentPageId());
               if (filePanel == null && grandParentView != null){
                    log.info("发票集成,同步附件-->当前为三级明细界面导入发票");
                    model = grandParentView.getModel();
                    filePanel = grandParentView.getControl(attachmentPanelId);
               }
          }
          result.put("model", model);
          result.put("panel",filePanel);
          return result;
     }


     /**
      * 返回发票云选完发票返回值处理的处理proxy
      */
     public PluginProxy<AfterSelectInvoice> getAfterSelectInvoicePluginProxy() {
          return afterSelectInvoicePluginProxy;
     }

     /**
      *二开完成发票导入后续处理
      */
     private void loadAfterProcessExtServiceI(InvoiceContext context){
          // Runs the extension service for finished imports when one is registered; without one
          // this step is skipped.
          IAfterProcessExtService afterService = InvoiceServiceFactory.getSingletonService(IAfterProcessExtService.class);
          if(afterService != null) {
               afterService.afterProcess(this.getView(), context);
          }
     }
     /**
      *刷新单据字段
      */
     protected void loadAfterProcessUpdateData(InvoiceContext context) {
          // Subclass hook, run after the service chain, to set bill fields from the context.
          return;
     }
     /**
      *刷新单据界面
      */
     protected void loadAfterProcessUpdateView() {
          // Subclass hook, run after the data hook, to refresh the page.
          return;
     }
     public boolean isNewPlugin() {
          return isNewPlugin;
     }
     /**
      * State of a pending delete confirmation read from the page cache: the entry to delete from,
      * the row indexes to delete and a confirmation flag.
      */
     private static class ConfirmTransferBO{
          private String entryName;

          private boolean isOK;

          private List<Integer> deleteIds;

          public boolean isOK() {
               return isOK;
          }

          public void setOK(boolean OK) {
               isOK = OK;
          }

          public List<Integer> getDeleteIds() {
               return deleteIds;
          }

          public void setDeleteIds(List<Integer> deleteIds) {
               this.deleteIds = deleteIds;
          }

          public String getEntryName() {
               return entryName;
          }

          public void setEntryName(String entryName) {
               this.entryName = entryName;
          }
     }

     /**
      * Two strategies for PC close callbacks and the delete-attachment refresh; getInstance picks
      * one on each call from the invoice cloud config, so switching the config takes effect on the
      * next callback.
      */
     private enum InvoiceFormPluginService {

          Xh {
               @Override
               void afterImportInvoiceCloseCallback(AbstractImportInvoicePlugin plugin, ClosedCallBackEvent closedCallBackEvent) {

                    // Only a JSONObject return is handled; any other type leaves the bill
                    // unchanged.
                    Object returnData = closedCallBackEvent.getReturnData();
                    // 返回JSONObject时解析发票数据
                    if (returnData instanceof JSONObject) {
                         JSONObject importInvoiceReturnData = (JSONObject) returnData;
                         String jsonString = importInvoiceReturnData.toJSONString();
                         // Converts the return data to a SimpleXhInvoiceVO by writing it out and
                         // parsing it again.
                         SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(jsonString, SimpleXhInvoiceVO.class);
                         // handleInvoice returns false only for an empty list, which the first
                         // test excludes, so this never returns early: non-empty invoices are
                         // processed and attachments are saved in every case.
                         if ((!simpleXhInvoiceVO.getInvoiceData().isEmpty() && !handleInvoice(plugin, simpleXhInvoiceVO, jsonString))) {
                              return;
                         }
                         plugin.saveAttachment(plugin.getView(), simpleXhInvoiceVO.getAttachData());

                    }
               }

               // Hands the raw JSON to the extension's cache method before processing the
               // invoices; returns false without doing anything for an empty list.
               private boolean handleInvoice(AbstractImportInvoicePlugin plugin, SimpleXhInvoiceVO simpleXhInvoiceVO, String jsonString) {
                    List<InvoiceVO> queryInvoiceDetail = simpleXhInvoiceVO.getInvoiceData();
                    if (!queryInvoiceDetail.isEmpty()) {
                         log.info("二开缓存发票云返回的发票json");
                         plugin.getAfterSelectInvoicePluginProxy().callReplace(proxyTarget -> {
                              AfterSelectInvoice afterSelect = proxyTarget;
                              afterSelect.cacheJsonFromInvoiceCloud(jsonString);
                              return null;
                         });
                         log.info("end 二开缓存发票云返回的发票json");
                         plugin.executeProcess(queryInvoiceDetail);
                         return true;
                    }
                    return false;
               }

               @Override
               void afterEditInvoiceCloseCallback(AbstractImportInvoicePlugin plugin, ClosedCallBackEvent closedCallBackEvent) {

                    IFormView view = plugin.getView();
                    Object returnData = closedCallBackEvent.getReturnData();
                    JSONObject returnJson = (JSONObject) returnData;
                    log.info("修改发票后，发票云返回的数据-：{}", returnJson.toJSONString());
                    // The new serial number sits under data.data.serialNo of the returned JSON.
                    String serialNo = returnJson.getJSONObject("data").getJSONObject("data").getString("serialNo");
                    IPageCache cache = view.getPageCache();
                    String oldSerialNo = cache.get("oldSerialNo");
                    // The old serial number is removed from the page cache before any check, so
                    // each edit can use it only once.
                    cache.remove("oldSerialNo");
                    if (StringUtils.isBlank(serialNo)) {
                         view.showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常, 请联系管理员", "AbstractImportInvoicePlugin_2", "fi-er-formplugin", new Object[0]));
                         return;
                    }
                    if (StringUtils.isBlank(oldSerialNo)) {
                         view.showErrorNotification(ResManager.loadKDString("修改的发票流水号为空, 请联系管理员", "AbstractImportInvoicePlugin_3", "fi-er-formplugin", new Object[0]));
                         return;
                    }
                    log.info("serialNo:" + serialNo + "; oldSerialNo:" + oldSerialNo);

                    // The edit goes ahead only when a row with the old serial number is still on
                    // the bill.
                    DynamicObjectCollection invoiceEntryDOs = view.getModel().getEntryEntity("invoiceentry");
                    Optional<DynamicObject> invoiceEntryOp = invoiceEntryDOs.stream().filter(invoice -> {
                         return StringUtils.equals(invoice.getString("serialno"), oldSerialNo);
                    }).findFirst();
                    if (!invoiceEntryOp.isPresent()) {
                         view.showErrorNotification(ResManager.loadKDString("根据修改前的流水号未查询到对应的发票分录", "AbstractImportInvoicePlugin_4", "fi-er-formplugin", new Object[0]));
                         return;
                    }
                    try {
                         // The new invoice is queried by its serial number and passed to
                         // editInvoice; a null query parameter skips the edit, and an empty result
                         // or any query error is shown as a data structure error.
                         QueryInvoiceDetailParam param = InvoiceUtils.buildQueryInvoiceDetailParam(plugin, plugin.getCostCompanyDO(), Collections.singletonList(serialNo));
                         if (param != null) {
                              List<InvoiceVO> invoiceVOs = XhInvoiceServiceHelper.queryInvoiceDetail(param, null);
                              plugin.editInvoice(oldSerialNo, invoiceVOs.get(0));
                         }
                    } catch (Exception e) {
                         log.error(e);
                         view.showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常, 请联系管理员", "AbstractImportInvoicePlugin_2", "fi-er-formplugin", new Object[0]));
                    }
               }

               @Override
               void afterDeleteAttachmentCloseCallback(AbstractImportInvoicePlugin plugin, ClosedCallBackEvent closedCallBackEvent) {

                    // The attachment list from the cloud fully replaces the bill's invoice
                    // attachments.
                    List<AttachVo> attachVos = InvoiceService.getInstanceService().queryAttachments(plugin);
                    plugin.updateAttachments(plugin.getView(), true, attachVos);
               }
          },
          Outside {
               @Override
               void afterImportInvoiceCloseCallback(AbstractImportInvoicePlugin plugin, ClosedCallBackEvent closedCallBackEvent) {

                    // Imports the invoices from the returned map and, when the map is not null,
                    // pulls the attachments from the temporary cache.
                    Object returnData = closedCallBackEvent.getReturnData();
                    Map<String, String> returnMap = (Map<String, String>) returnData;
                    plugin.importInvoice(returnMap, plugin);
                    if(returnMap!=null){
                         plugin.getInvoiceAttachments();
                    }
               }

               @Override
               void afterEditInvoiceCloseCallback(AbstractImportInvoicePlugin plugin, ClosedCallBackEvent closedCallBackEvent) {

                    IFormView view = plugin.getView();
                    Object returnData = closedCallBackEvent.getReturnData();
                    Map<String, String> returnMap = (Map<String, String>) returnData;
                    // Both serial numbers come from the returned map rather than the page cache.
                    String serialNo = returnMap.get("serialNo");
                    String oldSerialNo = returnMap.get("oldSerialNo");
                    if (StringUtils.isBlank(serialNo)) {
                         view.showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常, 请联系管理员", "AbstractImportInvoicePlugin_2", "fi-er-formplugin", new Object[0]));
                         return;
                    }
                    if (StringUtils.isBlank(oldSerialNo)) {
                         view.showErrorNotification(ResManager.loadKDString("修改的发票流水号为空, 请联系管理员", "AbstractImportInvoicePlugin_3", "fi-er-formplugin", new Object[0]));
                         return;
                    }
                    log.info("serialNo:" + serialNo + "; oldSerialNo:" + oldSerialNo);

                    DynamicObjectCollection invoiceEntryDOs = view.getModel().getEntryEntity("invoiceentry");
                    Optional<DynamicObject> invoiceEntryOp = invoiceEntryDOs.stream().filter(invoice -> {
                         return StringUtils.equals(invoice.getString("serialno"), oldSerialNo);
                    }).findFirst();
                    if (!invoiceEntryOp.isPresent()) {
                         view.showErrorNotification(ResManager.loadKDString("根据修改前的流水号未查询到对应的发票分录", "AbstractImportInvoicePlugin_4", "fi-er-formplugin", new Object[0]));
                         return;
                    }
                    // The new invoice is queried by serial number and passed to editInvoice
                    // together with the old number; an empty result or any error is shown as a
                    // data structure error.
                    try {
                         QueryInvoiceDetailBO queryInvoiceDetailBO = plugin.buildQueryInvoiceDetailBO(serialNo);
                         List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO, plugin.getAfterSelectInvoicePluginProxy());
                         plugin.editInvoice(oldSerialNo, invoiceVOs.get(0));
                    } catch (Exception e) {
                         log.error(e);
                         view.showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常, 请联系管理员", "AbstractImportInvoicePlugin_2", "fi-er-formplugin", new Object[0]));
                    }
                    // Attachments are refreshed after the query whether it succeeded or failed,
                    // but not after the early returns above.
                    plugin.getInvoiceAttachments();
               }

               @Override
               void afterDeleteAttachmentCloseCallback(AbstractImportInvoicePlugin plugin, ClosedCallBackEvent closedCallBackEvent) {

                    // Same full replacement as the other strategy.
                    List<AttachVo> attachVos = InvoiceService.getInstanceService().queryAttachments(plugin);
                    plugin.updateAttachments(plugin.getView(), true, attachVos);
               }
          };

          abstract void afterImportInvoiceCloseCallback(AbstractImportInvoicePlugin plugin, ClosedCallBackEvent closedCallBackEvent);
          abstract void afterEditInvoiceCloseCallback(AbstractImportInvoicePlugin plugin, ClosedCallBackEvent closedCallBackEvent);
          abstract void afterDeleteAttachmentCloseCallback(AbstractImportInvoicePlugin plugin, ClosedCallBackEvent closedCallBackEvent);

          /**
           * When the platform's own invoice cloud is enabled the Xh handlers are used, otherwise
           * the Outside handlers.
           */
          private static InvoiceFormPluginService getInstance() {
               return KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() ? Xh : Outside;
          }
     }

}
