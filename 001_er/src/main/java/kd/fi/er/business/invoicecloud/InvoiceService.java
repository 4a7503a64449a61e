/*
 * Connects expense bills to one of two invoice cloud backends: the enum constant XhInvoiceService
 * or the constant OutsideInviceService, and getInstanceService picks which one callers get. Each
 * constant fills in the same abstract operations. These open pages on PC and mobile to import,
 * list, edit and delete invoices or attachments, push invoice status changes for a bill, remove
 * bill–invoice links, validate invoices and save or delete vouchers. Page methods put custom
 * parameters into a FormShowParameter, a FormModel or an iframe message and show it through the
 * form plugin's view. Service methods turn the shared UpdateInvoiceStatusParam into the request
 * shape each backend expects and hand it to XhInvoiceServiceHelper, APIHelper or a factory-located
 * service. The two simulator "Test" methods run before the real import pages and return true when
 * they have already shown a substitute form.
 */
package kd.fi.er.business.invoicecloud;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.kingdee.XhInvoiceServiceHelper;
import kd.fi.er.business.invoicecloud.model.AWSInvoiceData;
import kd.fi.er.business.invoicecloud.model.InvoiceData;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.model.XHInvoiceData;
import kd.fi.er.business.invoicecloud.model.XHUpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ImportInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowAllInvoiceIframParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.RecognitionCheckReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ShowInvoiceUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.UpdateInvoiceStatusReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.WeChatMiniProgramShowInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForMob;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.request.bean.ValidateInvoiceRespParam;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceDetailRetrunVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.AttachData;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;
import kd.fi.er.common.utils.Er;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Each constant overrides the abstract methods in its own body. queryInvoicesBySerialNos and
 * queryAttachments have concrete defaults that return empty lists, and both constants here
 * override them.
 */
public enum InvoiceService {
	/**
	 * This backend opens "rim_" forms directly by form id and passes the bill and company context
	 * as custom parameters. Its remote calls go through XhInvoiceServiceHelper.
	 */
	XhInvoiceService() {
		@Override
		public void showDeleteAttachPageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
			DynamicObject dataEntity = model.getDataEntity();
			String billId = dataEntity.getPkValue().toString();
			String entityId = dataEntity.getDataEntityType().getName();
			// The bill id is the string form of the primary key. When it is empty, the user gets
			// an error notification and no form is opened.
			if (StringUtils.isEmpty(billId)) {
				formPlugin.getView().showErrorNotification(ResManager.loadKDString("单据Id不存在，请确认。",
					"ExpenseEntryHyperlinkEdit_1", "fi-er-formplugin"));
				return;
			}
			// The PC delete-attachment form is opened modal in VIEW status. It receives the bill's
			// primary key and entity name as the custom parameters billId and entityId.
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("rim_fpzs_attach_delete");
			// Copies the current view's parent form id, so the new form gets the same parent as
			// the calling form.
			parameter.setParentFormId(formPlugin.getView().getFormShowParameter().getParentFormId());
			parameter.setStatus(OperationStatus.VIEW);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam("billId", billId);
			parameter.setCustomParam("entityId", entityId);
			// Registers the caller's callback, so the calling plugin gets control back when this
			// form closes.
			parameter.setCloseCallBack(callBack);
			formPlugin.getView().showForm(parameter);
		}

		@Override
		public void showDeleteAttachPageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
			DynamicObject dataEntity = model.getDataEntity();
			String billId = dataEntity.getPkValue().toString();
			String entityId = dataEntity.getDataEntityType().getName();
			if (StringUtils.isEmpty(billId)) {
				formPlugin.getView().showErrorNotification(ResManager.loadKDString("单据Id不存在，请确认。",
					"ExpenseEntryHyperlinkEdit_1", "fi-er-formplugin"));
				return;
			}
			// The status is read from the model by the field name billstatus, and the comparison
			// below ignores case.
			String billStatus = (String) model.getValue("billstatus");
			// 暂存或被驳回的单据可删除附件，其余状态只能查看
			String formId;
			// Example: status "B" or a null status matches neither "A" nor "D", so the read-only
			// view form is used. Status "d" matches "D" and gets the delete form.
			if (!StringUtils.equalsIgnoreCase(billStatus, "A") && !StringUtils.equalsIgnoreCase(billStatus, "D")) {
				formId = "rim_h5_attach_view";
			} else {
				formId = "rim_h5_attach_delete";
			}
			// On mobile both forms open floating and carry a fixed localized caption, unlike the
			// modal PC form, which has none.
			ShowType showType = ShowType.Floating;
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId(formId);
			parameter.setParentFormId(formPlugin.getView().getFormShowParameter().getParentFormId());
			parameter.setStatus(OperationStatus.VIEW);
			parameter.getOpenStyle().setShowType(showType);
			parameter.setCustomParam("billId", billId);
			parameter.setCustomParam("entityId", entityId);
			parameter.setCloseCallBack(callBack);
			parameter.setCaption(ResManager.loadKDString("查看发票云附件", "InvoiceService_3", "fi-er-business"));
			formPlugin.getView().showForm(parameter);
		}

		@Override
		public void showImportInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
			// The PC import reuses showImportInvoice with the PC form id and a modal window. Any
			// form id other than the mobile one makes it run the PC simulator check.
			showImportInvoice(formPlugin, model, callBack, importRequestParam, "rim_fpzs_main",
                ShowType.Modal);
		}

        // Shared body of PC and mobile import. The form id decides which simulator check runs
        // first. After that it builds the bill and company parameters, requires an invoice cloud
        // config for the invoice company, and opens the form with the given show type. A missing
        // config ends the method after a tip notification and discards the parameters built so
        // far.
        private void showImportInvoice(AbstractFormPlugin formPlugin, IDataModel model,
            CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam, String formId, ShowType showType) {
            if (formId.equals("rim_mobile_index")) {
                // When the intranet simulator page has been shown, the real import form must not
                // open as well, so the method returns here.
                if (this.showImportInvoicePageInMobTest(formPlugin, model, callBack, importRequestParam)) {
                    return;
                }
            } else {

			    if (this.showImportInvoicePageInPCTest(formPlugin, model, callBack, importRequestParam)) {
			        return;
                }
            }
            logger.info("【发票云】星瀚发票云导入发票，importRequestParam: {}", JSON.toJSONString(importRequestParam));
            Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(16);
            // The entity name comes from the request parameter. When it is blank, the entity id of
            // the current view is used instead.
            String entityId = importRequestParam.getEntityName();
            if (StringUtils.isBlank(entityId)) {
                entityId = formPlugin.getView().getEntityId();
            }
            String billType = "";
            // The extension service may return a bill type code for this model. Null or "-1" means
            // it gave none, and billType stays empty.
            Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.getBillTypeCode", "extendHandle", new Object[]{model}, new Class[]{IDataModel.class});
            if (invokeExtService != null && !"-1".equals(invokeExtService)) {
                billType = (String) invokeExtService;
            }
            // Example: the extension returns null, so billType stays "" and becomes the entity id.
            // If it returns "-1", the assignment above is skipped, so billType also stays "" and
            // falls back the same way.
            if ("".equals(billType) || "-1".equals(billType)) {
                //扩展服务未返回单据类型编码时使用实体编码
                billType = entityId;
            }
            customParam.put("billType", billType);//当前单据对应编码
            customParam.put("billNo", model.getValue("billno"));
            // This calls toString on the primary key, so the bill needs a primary key value before
            // import opens.
            customParam.put("billId", model.getDataEntity().getPkValue().toString());
            customParam.put("entityId", entityId);
            customParam.put("viewPage", entityId);
            // orgId and the config lookup below both use the invoice company id carried in the
            // request parameter.
            customParam.put("orgId", importRequestParam.getInvoiceCompanyId());
            customParam.put("resource", "4");
            Long invoiceCompanyId = importRequestParam.getInvoiceCompanyId();
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceCompanyId);
            if (config == null) {
                formPlugin.getView().showTipNotification(ResManager
                        .loadKDString("当前费用承担公司未启用发票云, 请先启用!", "InvoiceService_0", "fi-er-business"));
                return;
            }
            // The tax number and company name settings can each hold several values joined by "=".
            // Values are paired by position into companyInfo entries.
            String taxRegnum = config.getTaxRegnum();
            String companyName = config.getFirmname();
            List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
            List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());
            // The smaller of the two counts is used, so surplus values on the longer side are
            // dropped. Example: "T1=T2=T3" with "A=B" gives two entries, {T1,A} and {T2,B}, and T3
            // is ignored. String.split also removes trailing empty pieces, so "T1=T2=" counts as
            // two.
            int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();
            List<Map<String, String>> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
            for (int i = 0; i < companyInfoCount; i++) {
                Map<String, String> companyInfo = Maps.newHashMapWithExpectedSize(2);
                companyInfo.put("taxNo", taxNoList.get(i));
                companyInfo.put("name", companyNameList.get(i));
                companyInfos.add(companyInfo);
            }
            customParam.put("companyInfo", companyInfos);
            FormShowParameter param = new FormShowParameter();
            logger.info("【发票云】星瀚发票云导入发票，customParam: {}", JSON.toJSONString(customParam));
            // The whole custom parameter map replaces any custom parameters already on the new
            // FormShowParameter. The show type and form id come from the caller.
            param.setCustomParams(customParam);
            param.getOpenStyle().setShowType(showType);
            param.setFormId(formId);
            param.setCloseCallBack(callBack);
            formPlugin.getView().showForm(param);
        }

        @Override
        public void showInvoiceListInPC(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
			// The PC invoice list opens "rim_view_invoice" in a new window. Parameter building is
			// shared with the mobile list through showInvoiceList.
			showInvoiceList(formPlugin, model, serialNos, config, otherParam, "rim_view_invoice",
                ShowType.NewWindow);
        }

        // Passes the model for the bill-type extension lookup and its data entity for the primary
        // key and entity name. The result is shown on the plugin's view.
        private void showInvoiceList(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam,
            String formId, ShowType showType) {
            IFormView view = formPlugin.getView();
            FormShowParameter param = buildXhShowInvoiceParamter(model, model.getDataEntity(), serialNos,
                config, otherParam, formId, showType);
            view.showForm(param);
        }

        @Override
        public UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, UpdateInvoiceStatusParam param) throws Exception {
            // The status string is compared with the string form of InvoiceStatusEnum.save's
            // value. On a match, a response with errcode "0000" is built locally and no remote
            // call is made.
            String status = param.getStatus();
            // 单据的状态是暂存的话, 直接返
            if(StringUtils.equals(status, String.valueOf(InvoiceStatusEnum.save.getValue()))){
                UpdateInvoiceStatusRespParam result = new UpdateInvoiceStatusRespParam();
                result.setErrcode("0000");
                return result;
            }
            // Worked out once for the bill before the loop and reused for every invoice row.
            boolean isTripReimburseBill = ErEntityTypeUtils.isTripReimburseBill(param.getEntityId());
            XHUpdateInvoiceStatusParam xhUpdateInvoiceStatusParam = new XHUpdateInvoiceStatusParam();
            xhUpdateInvoiceStatusParam.setAppId(param.getAppId());
            xhUpdateInvoiceStatusParam.setBillId(param.getBillId());
            xhUpdateInvoiceStatusParam.setBillNo(param.getBillNo());
            xhUpdateInvoiceStatusParam.setBillType(param.getBillType());
            xhUpdateInvoiceStatusParam.setBillUser(param.getBillUser());
            xhUpdateInvoiceStatusParam.setCompanyInfo(param.getCompanyInfo());
            xhUpdateInvoiceStatusParam.setCoverData(param.getCoverData());
            xhUpdateInvoiceStatusParam.setEntityId(param.getEntityId());
            // Each InvoiceData row becomes one XHInvoiceData, with nulls replaced by defaults.
            // Example: isOffset TRUE and offsetAmount null give deductionFlag "1" and
            // deductionTaxAmount 0. isOffset null gives deductionFlag "0".
            List<XHInvoiceData> xhInvoiceDatas = Lists.newArrayListWithExpectedSize(param.getInvoiceData().size());
            for (InvoiceData invoiceData : param.getInvoiceData()) {
                XHInvoiceData xhInvoiceData = new XHInvoiceData();
                xhInvoiceData.setSerialNo(ObjectUtils.defaultIfNull(invoiceData.getSerialNo(), ""));
                xhInvoiceData.setDeductionFlag(ObjectUtils.defaultIfNull(invoiceData.getIsOffset(), Boolean.FALSE)?"1":"0");
                xhInvoiceData.setOutputAmount(ObjectUtils.defaultIfNull(invoiceData.getOutAount(), BigDecimal.ZERO));
                xhInvoiceData.setDeductionTaxAmount(ObjectUtils.defaultIfNull(invoiceData.getOffsetAmount(), BigDecimal.ZERO));
                xhInvoiceData.setRemark(ObjectUtils.defaultIfNull(invoiceData.getInOutReson(), ""));
                // The source marker "1" is set only when the bill is a trip reimbursement and the
                // row's invoiceFrom equals TripBusiness. All other rows leave the invoice resource
                // unset.
                if (isTripReimburseBill && InvoiceFrom.TripBusiness.getValue().equals(invoiceData.getInvoiceFrom())) {
                    // 来自出差业务的发票, 标记发票来源
                    xhInvoiceData.setInvoiceResource("1");
                }
                xhInvoiceDatas.add(xhInvoiceData);
            }
            xhUpdateInvoiceStatusParam.setInvoiceData(xhInvoiceDatas);
            xhUpdateInvoiceStatusParam.setOrgId(param.getOrgId());
            xhUpdateInvoiceStatusParam.setResource(param.getResource());
            xhUpdateInvoiceStatusParam.setStatus(param.getStatus());
            xhUpdateInvoiceStatusParam.setVerifyFlag(param.getVerifyFlag());
            xhUpdateInvoiceStatusParam.setViewPage(param.getViewPage());
            String attachmentFids = param.getAttachmentFids();
            // attachmentFids is a comma-separated list, and blank pieces are dropped. Example:
            // "a1,,a2, " becomes ["a1","a2"], which gives two AttachData entries.
            List<String> attachmentNos = Arrays.stream(attachmentFids.split(",")).filter(e -> StringUtils.isNotBlank(e)).collect(Collectors.toList());
            List<AttachData> attachDataList = Lists.newArrayListWithExpectedSize(attachmentNos.size());
            for (String attachNo : attachmentNos) {
                AttachData attachData = new AttachData();
                attachData.setAttachNo(attachNo);
                attachDataList.add(attachData);
            }
            xhUpdateInvoiceStatusParam.setAttachData(attachDataList);
            // Every request that gets past the save-status return asks the backend to update
            // attachment relations, with the attachment list built above.
            xhUpdateInvoiceStatusParam.setUpdateAttachRelation("1");
            // The helper's response is returned to the caller as it comes back.
            return XhInvoiceServiceHelper.updateInvoiceStatus(xhUpdateInvoiceStatusParam);
        }

        @Override
        public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DynamicObject dataEntity,
                Long invoiceOrgId, Map<String, Object> option) throws InvoiceCloudException {
            // invoiceOrgId and option are not read here. The relation is identified by entity name
            // and the primary key cast to Long, so a bill whose key is not a Long fails with a
            // ClassCastException.
            return XhInvoiceServiceHelper.deleteInvoice(dataEntity.getDataEntityType().getName(), (Long)dataEntity.getPkValue(), null);
        }

        @Override
        @Deprecated
        public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DeleteInvoiceReqParam request,
                DynamicObject dataEntity, Long invoiceOrgId, Map<String, Object> option)
                throws InvoiceCloudException {
            // For this backend the deprecated four-argument overload ignores the request and
            // forwards to the three-argument one. OutsideInviceService chains the other way round,
            // so neither pair calls itself in a loop.
            return this.deleteRelationBetweenInvoiceAndBill(dataEntity, invoiceOrgId, option);
        }

        @Override
        public ValidateInvocieRespParam validateInvoice(ValidateInvocieReqParam request, Map<String, Object> option) throws InvoiceCloudException {
            // Validation, and the voucher save and delete below, pass straight through to
            // XhInvoiceServiceHelper with the caller's request and option.
            return XhInvoiceServiceHelper.validateInvoice(request, option);
        }

        @Override
        public SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestParam request,
                Map<String, Object> option) {
            return XhInvoiceServiceHelper.saveVoucherToInvoiceCloud(request, option);
        }

        @Override
        public DeleteVoucherResp deleteVoucherInInvoiceCloud(DeleteVoucherRequestParam request,
                Map<String, Object> option) {
            return XhInvoiceServiceHelper.deleteVoucherInInvoiceCloud(request, option);
        }

        @Override
        public void showEditInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, String serialNo,
                CloseCallBack callBack, Map<String, Object> option) {
            FormShowParameter param = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>(8);
            // Before the edit form opens, the serial number being edited is put in the calling
            // view's page cache under oldSerialNo. The model and option arguments are not read.
            formPlugin.getView().getPageCache().put("oldSerialNo", serialNo);
            customParams.put("serialNo", serialNo);
            customParams.put("resource", "4");
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("rim_inv_collect_edit");
            logger.info("【发票云】打开编辑发票的界面，参数为：{}", JSON.toJSONString(customParams));
            param.setCloseCallBack(callBack);
            formPlugin.getView().showForm(param);
        }

        @Override
        public void showImportInvoicePageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
		    // Passing "rim_mobile_index" makes showImportInvoice run the mobile simulator check
		    // instead of the PC one. The form opens floating.
		    this.showImportInvoice(formPlugin, model, callBack, importRequestParam,
                "rim_mobile_index", ShowType.Floating);
        }

        @Override
        public void showInvoiceListInMob(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
			// Mobile lists use the same parameter builder as PC and differ only in form id and the
			// floating show type.
			showInvoiceList(formPlugin, model, serialNos, config, otherParam,
                "rim_invoice_list_mobile", ShowType.Floating);
        }

        @Override
        public List<InvoiceVO> queryInvoicesBySerialNos(AbstractFormPlugin formPlugin,
                Collection<String> serialNos, DynamicObject costCompany) {
            // Starts as an immutable empty list. That list is returned when no query parameter
            // could be built or the remote call fails, so callers must not add to the result.
            List<InvoiceVO> invoiceVOs = Collections.emptyList();
            // The builder may return null. In that case no remote query runs and the empty list is
            // returned.
            QueryInvoiceDetailParam param = InvoiceUtils.buildQueryInvoiceDetailParam(formPlugin, costCompany, serialNos);
            try {
                if (param != null) {
                    invoiceVOs = XhInvoiceServiceHelper.queryInvoiceDetail(param, null);
                }
            } catch (Exception e) {
                logger.error(e);
                formPlugin.getView().showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常, 请联系管理员",
                    "AbstractImportInvoicePlugin_2", "fi-er-formplugin"));
            }
            return invoiceVOs;
        }

        @Override
        public List<AttachVo> queryAttachments(AbstractFormPlugin formPlugin) {
            QueryInvoiceDetailParam param = new QueryInvoiceDetailParam();
            DynamicObject dataEntity = formPlugin.getView().getModel().getDataEntity();
            String entityName = dataEntity.getDataEntityType().getName();
            param.setEntityId(entityName);
            // String concatenation turns a null primary key into the text "null" instead of
            // throwing.
            param.setBillId(dataEntity.getPkValue() + "");
            List<AttachVo> attachVos = new ArrayList<>(1);
            try {
                InvoiceDetailRetrunVO returnVo = XhInvoiceServiceHelper.queryInvoiceAndFile(param, null);
                // With no attachment list in the response, the empty ArrayList is returned.
                // Otherwise each entry is converted with toAttachVo_1.
                if (returnVo.getAttachment() != null) {
                    attachVos = returnVo.getAttachment().stream().map(e -> e.toAttachVo_1()).collect(Collectors.toList());
                }
            } catch (Exception e) {
                logger.error(e);
                formPlugin.getView()
                    .showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常, 请联系管理员",
                        "AbstractImportInvoicePlugin_2", "fi-er-formplugin"));
            }
            return attachVos;
        }

        @Override
        public ValidateInvocieRespParam recognitionCheckInvoice(RecognitionCheckReqParam reqParam) {
		    return XhInvoiceServiceHelper.recognitionCheckInvoice(reqParam);
        }
	}
	, OutsideInviceService() {
		@Override
		public List<AttachVo> queryAttachments(AbstractFormPlugin formPlugin) {
			// Attachments are queried by the data entity of the plugin's current view, not by a
			// model argument.
			return APIHelper.queryInvoiceAttach(formPlugin.getView().getModel().getDataEntity());
		}

		@Override
		public void showDeleteAttachPageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
			Map<String, Object> customParam = new HashMap<>();
			// actionType tells the shared host form which page to show. The full import request is
			// passed as one JSON string.
			customParam.put("actionType", "deleteattach");
			customParam.put("importInvoiceIframeUrlReqParam", JSON.toJSONString(importRequestParam));
			FormModel formModel = new FormModel("er_invoicecloudpage_pc", "", "14", true, customParam);
			// Width and height come from the configured import page size, and the title bar is
			// hidden.
			ErStdConfig.PageSize importInvoicePageSize = ErStdConfig.getImportInvoicePageSize();
			formModel.setWidth(importInvoicePageSize.getWidth());
			formModel.setHeight(importInvoicePageSize.getHeight());
			formModel.setShowTitle(false);
			// When the caller gives no callback, one is created on the plugin with the host form
			// id as its action id, so closing the form still reaches the plugin.
			callBack = ObjectUtils.defaultIfNull(callBack, new CloseCallBack(formPlugin, formModel.getFormId()));
			logger.info("【发票云】其他外部发票云服务 自定义传递参数:" + customParam);
			ShowPageUtils.showPage(formModel, formPlugin, callBack);
		}

		@Override
		public void showDeleteAttachPageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
			String billStatus = (String) model.getValue("billstatus");
			// Without a config for the invoice company, the method logs and returns without any
			// message to the user.
			InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(importRequestParam.getInvoiceCompanyId());
			if (config == null) {
				logger.info(importRequestParam.getInvoiceCompanyId() + "组织未启用发票云。");
				return;
			}
			// Bills with status "A" or "D" open the deletable iframe page. Any other status falls
			// through to the read-only combined invoice and attachment list, with no serial
			// numbers.
			if (StringUtils.equalsIgnoreCase(billStatus, "A") || StringUtils.equalsIgnoreCase(billStatus, "D")) {
				H5ImportInvoiceIframReqParam request = new H5ImportInvoiceIframReqParam();
				// Here the raw bill id is sent, while the mobile import below prefixes it with the
				// entity name.
				String bxdKey = importRequestParam.getBillId();
				request.setBillId(bxdKey);
				request.setTaxRegNum(config.getTaxRegnum());
				request.setCompanyId(config.getInvoiceOrgId());
				InvoiceServiceForMob invoiceServiceForMob;
				IframeParam iframParam;
				logger.info("【发票云】外部 移动端打开发票云界面,importRequestParam:  " + JSON.toJSONString(importRequestParam));
				logger.info("【发票云】外部 移动端打开发票云界面,构造参数request:  " + request);
				iframParam = new IframeParam();
				try {
					// The mobile iframe service is looked up at call time. When no implementation
					// is registered, the method logs and stops.
					invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceServiceForMob.class);
					if (invoiceServiceForMob == null) {
						logger.info("【发票云】外部 移动端打开发票云界面，未找到构造iframeParam的服务。");
						return;
					}
					iframParam = invoiceServiceForMob.getShowDeleteAttachIframeParam(request, formPlugin.getView());
				} catch (Exception e1) {
					logger.error("【发票云】" + e1);
					formPlugin.getView().showErrorNotification(e1.getMessage());
					return;
				}

				// The calling form must contain an html control named "htmlap". The iframe URL and
				// JSON content are posted to it as an "openInvoiceCloudPage" message through the
				// client view proxy.
				IFormView view = formPlugin.getControl("htmlap").getView();
				IClientViewProxy proxy = view.getService(IClientViewProxy.class);
				IFrameMessage msg = new IFrameMessage("openInvoiceCloudPage", iframParam.getUrl(), Er.objToJson(iframParam.getContent()));
				proxy.invokeControlMethod("htmlap", "postMessage", new Object[]{msg});
				return;
			}
			// This reads the model from the plugin's view, not the model argument.
			showAllInvoiceAndAttachmentListInMobH5(formPlugin, config, Collections.emptySet(), formPlugin.getView().getModel());
		}

		@Override
		public void showImportInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
			// If the intranet simulator page was shown, the real host page is skipped.
			if (this.showImportInvoicePageInPCTest(formPlugin, model, callBack, importRequestParam)) return;
			Map<String, Object> customParam = new HashMap<>();
			// Same host form and sizing as the delete-attachment page. Only actionType
			// "selectInvoice" differs.
			customParam.put("actionType", "selectInvoice");
			customParam.put("importInvoiceIframeUrlReqParam", JSON.toJSONString(importRequestParam));
			FormModel formModel = new FormModel("er_invoicecloudpage_pc", "", "14", true, customParam);
			ErStdConfig.PageSize importInvoicePageSize = ErStdConfig.getImportInvoicePageSize();
			formModel.setWidth(importInvoicePageSize.getWidth());
			formModel.setHeight(importInvoicePageSize.getHeight());
			formModel.setShowTitle(false);
			callBack = ObjectUtils.defaultIfNull(callBack, new CloseCallBack(formPlugin, formModel.getFormId()));
			logger.info("【发票云】其他外部发票云服务 自定义传递参数:" + customParam);
			ShowPageUtils.showPage(formModel, formPlugin, callBack);
		}

		@Override
		public void showInvoiceListInPC(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {

			FormShowParameter formShowParameter = null;
			// The builder turns failures to write the serial-number cache into KDBizException.
			// Those are shown and stop the method. Other runtime exceptions propagate to the
			// caller.
			try {
				formShowParameter = buildOutShowInvoiceParamter(model.getDataEntity(), serialNos, config, otherParam);
			} catch (KDBizException e) {
				logger.error("【发票云】" + e.getMessage(), e);
				formPlugin.getView().showErrorNotification(e.getMessage());
				return;
			}
			formPlugin.getView().showForm(formShowParameter);
		}

		@Override
		public UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, UpdateInvoiceStatusParam param) throws Exception {

			// Two bill identifiers are sent. The cached bill key from APIHelper goes in billId,
			// and the bill's own id from param goes in reimbursingId.
			String billnoForCache = APIHelper.getBillNoCachedInCloud(dataEntity);
			// orgId is a string parsed with Long.valueOf, so a non-numeric value throws
			// NumberFormatException before any request is built.
			InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(Long.valueOf(param.getOrgId()));
			List<String> serialNos = param.getInvoiceData().stream().map(inv -> inv.getSerialNo()).collect(Collectors.toList());
			boolean isTripReimburseBill = ErEntityTypeUtils.isTripReimburseBill(param.getEntityId());
			UpdateInvoiceStatusReqParam request = new UpdateInvoiceStatusReqParam();
			request.setBillId(billnoForCache);
			request.setBillNumber(param.getBillNo());
			// Unlike the other backend, no early return for the save status happens here. The
			// status string is parsed to an int and mapped through InvoiceStatusEnum.of.
			request.setInvoiceStatus(InvoiceStatusEnum.of(Integer.parseInt(param.getStatus())));
			request.setSerialNos(serialNos);
			request.setTaxRegNum(config.getTaxRegnum());
			request.setTicketParam(config.genTicketParam());
			request.setReimbursingId(param.getBillId());
			request.setOrgId(Long.valueOf(param.getOrgId()));
			// The bill's creator must be set. Its id, localized name, email and phone are copied
			// into the request.
			DynamicObject creator = dataEntity.getDynamicObject("creator");
			request.setCreatorId(creator.getPkValue().toString());
			request.setCreatorName(creator.getLocaleString("name").toString());
			request.setCreatorEmail(creator.getString("email"));
			request.setCreatorPhone(creator.getString("phone"));
			request.setAppId(param.getAppId());
			List<AWSInvoiceData> invoiceDatas = Lists.newArrayListWithExpectedSize(param.getInvoiceData().size());
			// Field mapping differs from the other backend. isOffset stays a Boolean, and
			// offsetAmount goes to entryAmount. Null values default to false, zero or "".
			for (InvoiceData invoiceBo : param.getInvoiceData()) {
				AWSInvoiceData invoiceData = new AWSInvoiceData();
				invoiceData.setSerialNo(ObjectUtils.defaultIfNull(invoiceBo.getSerialNo(), ""));
				invoiceData.setCanBeDeduction(ObjectUtils.defaultIfNull(invoiceBo.getIsOffset(), Boolean.FALSE));
				invoiceData.setEntryAmount(ObjectUtils.defaultIfNull(invoiceBo.getOffsetAmount(), BigDecimal.ZERO));
				invoiceData.setOutputReason(ObjectUtils.defaultIfNull(invoiceBo.getInOutReson(), ""));
				invoiceData.setOutputAmount(ObjectUtils.defaultIfNull(invoiceBo.getOutAount(), BigDecimal.ZERO));
				if (isTripReimburseBill && InvoiceFrom.TripBusiness.getValue().equals(invoiceBo.getInvoiceFrom())) {
					// 来自出差业务的发票, 标记发票来源
					invoiceData.setInvoiceResource("1");
				}
				invoiceDatas.add(invoiceData);
			}

			request.setInvoiceData(invoiceDatas);
			// The cover image fields are sent only when cover data is present. Otherwise they are
			// left unset.
			UpdateInvoiceStatusParam.CoverData coverData = param.getCoverData();
			if (coverData != null) {
				request.setCoverBase64(coverData.getBase64());
				request.setCoverNumber(coverData.getCoveNo());
				request.setCoverFileType(coverData.getCoveType());
			}
			request.setBillOperationInfo(param.getBillOperation());
			// Attachment ids are sent as the raw comma-separated string, without the splitting the
			// other backend does.
			request.setAttachmentFids(param.getAttachmentFids());
			return APIHelper.updateInvoiceStatus(request);
		}

		@Override
		@Deprecated
		public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DynamicObject dataEntity, Long invoiceOrgId, Map<String, Object> option) throws InvoiceCloudException {
			// The deprecated overload supplies an empty DeleteInvoiceReqParam and delegates to the
			// full overload.
			return this.deleteRelationBetweenInvoiceAndBill(new DeleteInvoiceReqParam(), dataEntity, invoiceOrgId, option);
		}

		@Override
		public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DeleteInvoiceReqParam request, DynamicObject dataEntity, Long invoiceOrgId, Map<String, Object> option) throws InvoiceCloudException {

			String billno_forCache = APIHelper.getBillNoCachedInCloud(dataEntity);
			String billno = dataEntity.getString("billno");
			logger.info(String.format("【发票云】删除单据关联发票，billno_forCache:%s, billno:%s", billno_forCache, billno));
			// The link is removed by the invoice org's primary key and the cached bill key. The
			// plain bill number is only logged.
			return APIHelper.del(request, ErCommonUtils.getPk(invoiceOrgId), billno_forCache);
		}

		@Override
		public ValidateInvocieRespParam validateInvoice(ValidateInvocieReqParam request, Map<String, Object> option) throws InvoiceCloudException {
			// With the development flag set, no service is called. A fixed sample response is
			// parsed instead. pass is true only when its errcode equals "0000", and only the
			// serial number is copied into the returned InvoiceVO.
			if (ErStdConfig.isDev()) {
				String validateResultDemo = "{\"errcode\":\"1000\" ,\"description\": \"操作成功\",\"data\":{\"serialNo\":\"发票流水号\",\"invoiceCode\":\"发票代码\",\"invoiceNo\":\"发票号码\",\"invoiceDate\":\"发票日期\",\"invoiceAmount\":\"不含税金额\",\"checkCode\":\"校验码\",\"totalTaxAmount\":\"税额\",\"totalAmount\":\"价税合计\",\"buyerName\":\"购方名称\",\"buyerTaxNo\":\"购方税号\",\"salerName\":\"销方名称\",\"salerTaxNo\":\"销方名称\"}}";
				ValidateInvoiceRespParam validateResult = JSON.parseObject(validateResultDemo, ValidateInvoiceRespParam.class);
				ValidateInvocieRespParam result = new ValidateInvocieRespParam();
				result.setPass(validateResult.getErrcode().equals("0000"));
				result.setMsg(validateResult.getDescription());
				InvoiceVO invoiceVO = new InvoiceVO();
				invoiceVO.setSerialNo(validateResult.getData().getSerialNo());
				result.setInvoiceVO(invoiceVO);
				return result;
			}
			// When no CommonInvoiceService is registered, an empty response object is returned
			// instead of an error. The voucher methods below follow the same rule.
			CommonInvoiceService commonInvoiceService = InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class);
			if (commonInvoiceService != null) {
				return commonInvoiceService.validateInvocieBySerialNo(request);
			}
			return new ValidateInvocieRespParam();
		}

		@Override
		public SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestParam request,
				Map<String, Object> option) {
			CommonInvoiceService commonInvoiceService = InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class);
			if (commonInvoiceService != null) {
				return commonInvoiceService.saveVoucher(request);
			}
			return new SaveVoucherResp();
		}

		@Override
		public DeleteVoucherResp deleteVoucherInInvoiceCloud(
				DeleteVoucherRequestParam request, Map<String, Object> option) {
			CommonInvoiceService commonInvoiceService = InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class);
			if (commonInvoiceService != null) {
				return commonInvoiceService.deleteVoucher(request);
			}
			return new DeleteVoucherResp();
		}

		@Override
		public void showEditInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model,
				String serialNo, CloseCallBack callBack, Map<String, Object> option) {
			logger.info("【发票云】即将调用发票云api修改发票信息: " + serialNo);
			Map<String, Object> customParam = new HashMap<>();
			customParam.put("actionType", "editInvoice");
			customParam.put("onPC", true);

			// getInvoiceOrgId shows its own error notification before returning null for a bill
			// without a company.
			Long invoiceOrgId = getInvoiceOrgId(formPlugin, model);
			InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
			if (config == null) {
				logger.info("【发票云】该公司无发票云配置, 无法编辑发票..");
				return;
			}
			// The edit iframe request carries the serial number, company tax number, ticket
			// parameter from the config and org id. It travels to the host form as JSON.
			String taxRegNum = config.getTaxRegnum();
			logger.info("【发票云】【调用前端】选择编辑发票, 企业税号为:" + taxRegNum);

			EditInvoiceIframeReqParam editRequestParam = new EditInvoiceIframeReqParam();
			editRequestParam.setSerialNo(serialNo);
			editRequestParam.setTaxRegNum(taxRegNum);
			editRequestParam.setTicketParam(config.genTicketParam());
			editRequestParam.setOrgId(invoiceOrgId);

			customParam.put("invoiceOrgId", invoiceOrgId);
			customParam.put("serialNo", serialNo);
			customParam.put("editInvoiceIframeReqParam", JSON.toJSONString(editRequestParam));
			FormModel formModel = new FormModel("er_invoicecloudpage_pc", "", "14", true, customParam);

			// The edit page uses a fixed 800 by 530 size instead of the configured import page
			// size.
			formModel.setWidth(800);
			formModel.setHeight(530);
			formModel.setShowTitle(false);

			// The caller's callback is passed on unchanged. No default callback is created here,
			// unlike the other PC host pages.
			ShowPageUtils.showPage(formModel, formPlugin, callBack);
		}

		// When the model has an invoiceorgname property, its value is itself used as a field name
		// to read the company. For example, a value of "costcompany" reads the costcompany field.
		// Otherwise costcompany is read directly. A null company shows an error and returns null.
		private Long getInvoiceOrgId(AbstractFormPlugin formPlugin, IDataModel model) {
			DynamicObject costCompanyDO = null;
			IDataEntityProperty invoiceOrgProp = model.getProperty("invoiceorgname");
			if (invoiceOrgProp != null) {
				costCompanyDO = (DynamicObject) model.getValue((String) model.getValue("invoiceorgname"));
			} else {
				costCompanyDO = (DynamicObject) model.getValue("costcompany");
			}
			if (costCompanyDO == null) {
				logger.info("【发票云】当前单据上的costcompany为空");
				formPlugin.getView().showErrorNotification(
						ResManager.loadKDString("费用承担公司为空, 请先填写费用承担公司",
								"InvoiceService_1", "fi-er-business"));
				return null;
			}

			return ErCommonUtils.getPk(costCompanyDO);
		}

		@Override
		public void showImportInvoicePageInMob(AbstractFormPlugin formPlugin, IDataModel model,
				CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
			// Here the config check runs before the simulator check, so without a config even the
			// simulator page is not shown.
			InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(importRequestParam.getInvoiceCompanyId());
			if (config == null) {
				logger.info(importRequestParam.getInvoiceCompanyId() + "组织未启用发票云。");
				return;
			}
			if (this.showImportInvoicePageInMobTest(formPlugin, model, callBack, importRequestParam)) return;

			H5ImportInvoiceIframReqParam request = new H5ImportInvoiceIframReqParam();
			// The bill key joins entity name and bill id with an underscore. For example, entity
			// "E" and bill "42" give "E_42".
			String bxdKey = importRequestParam.getEntityName() + "_" + importRequestParam.getBillId();
			request.setBillId(bxdKey);

			request.setTaxRegNum(config.getTaxRegnum());
			request.setCompanyId(config.getInvoiceOrgId());
			logger.info("【发票云】外部 移动端打开发票云界面,importRequestParam:  " + JSON.toJSONString(importRequestParam));
			logger.info("【发票云】外部 移动端打开发票云界面,构造参数request:  " + request);
			IframeParam iframParam;
			try {
				InvoiceServiceForMob invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceServiceForMob.class);
				if (invoiceServiceForMob == null) {
					logger.info("【发票云】外部 移动端打开发票云界面，未找到构造iframeParam的服务。");
					return;
				}
				// The mobile service builds the iframe URL and content from the request and the
				// current view. The result is posted to the "htmlap" control below.
				iframParam = invoiceServiceForMob.getImportInvoiceIframParam(request, formPlugin.getView());
			} catch (Exception e1) {
				logger.error("【发票云】" + e1);
				formPlugin.getView().showErrorNotification(e1.getMessage());
				return;
			}

			IFormView view = formPlugin.getControl("htmlap").getView();
			IClientViewProxy proxy = view.getService(IClientViewProxy.class);
			IFrameMessage msg = new IFrameMessage("openInvoiceCloudPage", iframParam.getUrl(),
					Er.objToJson(iframParam.getContent()));
			proxy.invokeControlMethod("htmlap", "postMessage", new Object[] { msg });
		}

		@Override
		public void showInvoiceListInMob(AbstractFormPlugin formPlugin, IDataModel model,
				Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
			// A null serial collection is treated as empty. A missing config ends the method after
			// a log entry, with no message to the user.
			if (serialNos == null) {
				serialNos = Sets.newHashSet();
			}
			if (config == null) {
				logger.info("【发票云】组织未配置发票云");
				return;
			}
			// Blank serial numbers are removed, and duplicates collapse because the result is a
			// Set.
			Set<String> serialNosWithoutEmpty = serialNos.stream().filter(s -> StringUtils.isNotBlank(s))
					.collect(Collectors.toSet());

			// A configuration switch chooses the H5 pages. When it is off, the mini-program iframe
			// page is used.
			if (ErStdConfig.isShowInvoiceInH5()) {
				String entityName = formPlugin.getView().getModel().getDataEntityType().getName();
				// 如果是全额发票，而且单据已经保存，则进入发票附件列表页面，否则进入发票列表页面
				boolean showAllInvoice = false;
				// showAllInvoice compares the count of distinct non-blank serial numbers in
				// invoiceentry with the count of the passed set. Example: rows S1, S2, S2 and a
				// blank give {S1,S2}, with size 2. A passed set {S1} has size 1, so the result is
				// false.
				if (model.getDataEntityType().getProperty("invoiceentry") != null) {
					DynamicObjectCollection invoiceentry = model.getDataEntity(true).getDynamicObjectCollection("invoiceentry");
					Set<String> allSerial = invoiceentry.stream().map(v -> v.getString("serialno")).filter(v -> StringUtils.isNotBlank(v)).collect(Collectors.toSet());
					showAllInvoice = allSerial.size() == serialNosWithoutEmpty.size();
				}

				boolean isSaveDatabase;
				// Checks whether the bill already exists in the database. Any exception from the
				// query counts as not saved.
				try {
				    isSaveDatabase =  QueryServiceHelper.exists(entityName, model.getDataEntity().getPkValue());
				} catch (Exception e) {
					isSaveDatabase = false;
				}
				// Entities without invoiceentry count as attachment-only. They always get the
				// combined invoice and attachment page, whatever showAllInvoice is.
				boolean onlyAttach = model.getDataEntityType().getProperty("invoiceentry") == null;
				// Trip record and expense record bills never get the combined page through the
				// first branch. They get it only when attachment-only.
				if ((showAllInvoice
						&& !ErEntityTypeUtils.isTripRecordBill(entityName) && !ErEntityTypeUtils.isExpenseRecordBill(entityName) && isSaveDatabase) || onlyAttach) {
					showAllInvoiceAndAttachmentListInMobH5(formPlugin, config, serialNosWithoutEmpty, model);
				} else {
					showAllInvoiceListInMobH5(formPlugin, config, serialNosWithoutEmpty);
				}
			} else {
				showAllInvoiceListInMiniProgram(formPlugin, config, serialNosWithoutEmpty);
			}
		}

		// Builds the request from the cached bill key, the bill number, the tax number, the serial
		// numbers and the org. The bill number is "empty" when the entity has no billno property.
		// The resulting URL opens in the "er_invoicecloudpage_m" mobile form, not through the
		// "htmlap" iframe message.
		private void showAllInvoiceAndAttachmentListInMobH5(AbstractFormPlugin formPlugin,
				InvoiceCloudCfgBO config, Set<String> serialNos, IDataModel model) {
			H5ShowAllInvoiceIframParam request = new H5ShowAllInvoiceIframParam();

			DynamicObject dataEntity = model.getDataEntity(true);
			request.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
			String billNo = "empty";
			if (dataEntity.getDataEntityType().getProperties().get("billno") != null) {
				billNo = dataEntity.getString("billno");
			}
			request.setBillNumber(billNo);
			request.setTaxRegNum(config.getTaxRegnum());
			request.setSerialNos(Lists.newArrayList(serialNos));
			request.setOrgId(config.getInvoiceOrgId());

			InvoiceServiceForMob invoiceServiceForMob;
			IframeParam iframParam;
			try {
				invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceServiceForMob.class);
				if (invoiceServiceForMob == null) {
					logger.info("【发票云】外部 移动端打开发票云发票列表界面，未找到构造iframParam的服务。");
					return;
				}
				iframParam = invoiceServiceForMob.getH5ShowAllInvoiceIframParam(request, formPlugin.getView());
			} catch (Exception e) {
				logger.error("【发票云】" + e);
				formPlugin.getView().showErrorNotification(e.getMessage());
				return;
			}

			Map<String, Object> params = new HashMap<>();
			params.put("formId", "er_invoicecloudpage_m");

			Map<String, Object> customMap = new HashMap<>();
			customMap.put("url", iframParam.getUrl());
			params.put("customParam", customMap);
			ShowPageUtils.showMobileForm(params, formPlugin);
		}

		private void showAllInvoiceAndAttachmentListInMobH5(AbstractFormPlugin formPlugin,
				InvoiceCloudCfgBO config, Set<String> serialNos) {
			showAllInvoiceAndAttachmentListInMobH5(formPlugin, config, serialNos, formPlugin.getView().getModel());
		}

		// Same request shape and mobile host form as the combined page, but the list-only request
		// type and URL builder are used. The data entity comes from the plugin's view model.
		private void showAllInvoiceListInMobH5(AbstractFormPlugin formPlugin,
				InvoiceCloudCfgBO config, Set<String> serialNos) {
			DynamicObject dataEntity = formPlugin.getView().getModel().getDataEntity();
			H5ShowInvoiceIframReqParam request = new H5ShowInvoiceIframReqParam();
			request.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
			String billNo = "empty";
			if (dataEntity.getDataEntityType().getProperties().get("billno") != null) {
				billNo = dataEntity.getString("billno");
			}
			request.setBillNumber(billNo);
			request.setTaxRegNum(config.getTaxRegnum());
			request.setSerialNos(Lists.newArrayList(serialNos));
			request.setOrgId(config.getInvoiceOrgId());

			InvoiceServiceForMob invoiceServiceForMob;
			IframeParam iframParam;
			try {
				invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceServiceForMob.class);
				if (invoiceServiceForMob == null) {
					logger.info("【发票云】外部 移动端打开发票云界面，未找到构造iframeParam的服务。");
					return;
				}
				iframParam = invoiceServiceForMob.getH5ShowInvoiceIframParam(request, formPlugin.getView());
			} catch (Exception e) {
				formPlugin.getView().showErrorNotification(e.getMessage());
				logger.error("【发票云】" + e);
				return;
			}

			Map<String, Object> params = new HashMap<>();
			params.put("formId", "er_invoicecloudpage_m");

			Map<String, Object> customMap = new HashMap<>();
			customMap.put("url", iframParam.getUrl());
			params.put("customParam", customMap);
			ShowPageUtils.showMobileForm(params, formPlugin);
		}

		// The mini-program path sends "no" as the bill number when the entity has no billno
		// property. Its URL is posted to the "htmlap" control as an iframe message.
		private void showAllInvoiceListInMiniProgram(AbstractFormPlugin formPlugin,
				InvoiceCloudCfgBO config, Set<String> serialNos) {
			WeChatMiniProgramShowInvoiceIframeReqParam request = new WeChatMiniProgramShowInvoiceIframeReqParam();
			request.setSerialNos(Lists.newArrayList(serialNos));
			request.setTaxRegNum(config.getTaxRegnum());
			request.setOrgId(config.getInvoiceOrgId());
			DynamicObject dataEntity = formPlugin.getView().getModel().getDataEntity();
			request.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
			request.setBillNumber(
					(dataEntity.getDataEntityType().getProperties().get("billno") != null ? dataEntity.getString("billno")
							: "no"));

			InvoiceServiceForMob invoiceServiceForMob;
			IframeParam iframParam;
			try {
				invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceServiceForMob.class);
				if (invoiceServiceForMob == null) {
					logger.info("【发票云】外部 移动端打开发票云界面，未找到构造iframeParam的服务。");
					return;
				}
				iframParam = invoiceServiceForMob.getWeChatMiniProgramShowInvoiceIframeParam(request,
						formPlugin.getView());
			} catch (Exception e) {
				logger.error("【发票云】" + e);
				formPlugin.getView().showErrorNotification(e.getMessage());
				return;
			}

			IFormView view = formPlugin.getControl("htmlap").getView();
			IClientViewProxy proxy = view.getService(IClientViewProxy.class);
			IFrameMessage msg = new IFrameMessage("openInvoiceCloudPage", iframParam.getUrl(),
					Er.objToJson(iframParam.getContent()));
			proxy.invokeControlMethod("htmlap", "postMessage", new Object[] { msg });
		}

		@Override
		public List<InvoiceVO> queryInvoicesBySerialNos(AbstractFormPlugin formPlugin,
				Collection<String> serialNos, DynamicObject costCompany) {
			List<InvoiceVO> invoiceVOs = Collections.emptyList();
			// Serial numbers are joined with commas. For example, ["S1","S2"] gives "S1,S2", and
			// an empty collection gives "".
			String serialNoString = String.join(",", serialNos);
			QueryInvoiceDetailBO queryInvoiceDetailBO = QueryInvoiceDetailBO.buildQueryInvoiceDetailBO(
					costCompany, serialNoString);
			try {
				invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
			} catch (InvoiceCloudException e) {
				formPlugin.getView().showErrorNotification(e.getMessage());
				logger.error(e);
			} catch (Exception e) {
				logger.error(e);
				throw new KDBizException(ThrowableHelper.toString(e));
			}
			return invoiceVOs;
		}

		@Override
		public ValidateInvocieRespParam recognitionCheckInvoice(RecognitionCheckReqParam reqParam) {
			return null;
		}
	}
	;

    /**
     * Enum static fields are initialised after the constants, so constant method bodies can use
     * this logger, but constant constructors cannot.
     */
    private static Log logger = LogFactory.getLog(InvoiceService.class);

    public abstract void showImportInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam);

	/**
	 * Shows the PC data simulator only when both the "intranet" switch and the PC simulator switch
	 * are on. Returning true tells the caller that a form is already open and the real import page
	 * must be skipped.
	 */
	public boolean showImportInvoicePageInPCTest(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
    	if (ErStdConfig.getBoolean("intranet")) {
			Boolean flag = ErStdConfig.getShowImportInvoiceDataSimulatorPC();
			if (flag) {
				Map<String, Object> customParam = new HashMap<>();
				FormModel formModel = new FormModel("er_invoicecloudtest_pc", "", "14", true,
						customParam);
				formModel.setShowTitle(false);
				// With no callback from the caller, the simulator form reports back to the plugin
				// under its own form id.
				callBack = ObjectUtils.defaultIfNull(callBack,
						new CloseCallBack(formPlugin, formModel.getFormId()));
				ShowPageUtils.showPage(formModel, formPlugin, callBack);
				return true;
			}
		}
    	return false;
	}

	public abstract void showInvoiceListInPC(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam);

	/**
	 * Implementations differ on the save status. XhInvoiceService answers locally with errcode
	 * "0000", while OutsideInviceService sends every status to its backend.
	 */
	public abstract UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, UpdateInvoiceStatusParam param) throws Exception;

	public abstract ValidateInvocieRespParam validateInvoice(ValidateInvocieReqParam request, Map<String, Object> option) throws InvoiceCloudException;

	public abstract SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestParam request, Map<String, Object> option);

	public abstract DeleteVoucherResp deleteVoucherInInvoiceCloud(DeleteVoucherRequestParam request, Map<String, Object> option);

	/**
	 * 删除单据和发票的关系
	 */
	@Deprecated
	public abstract DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DynamicObject dataEntity, Long invoiceOrgId, Map<String, Object> option) throws InvoiceCloudException;

	/**
	 * 删除单据和发票的关系
	 */
	public abstract DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DeleteInvoiceReqParam request, DynamicObject dataEntity, Long invoiceOrgId, Map<String, Object> option) throws InvoiceCloudException;

	/**
	 * 修改发票信息
	 */
	public abstract void showEditInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, String serialNo, CloseCallBack callBack, Map<String, Object> option);

    /**
     * 移动端的页面
     */
    public abstract void showImportInvoicePageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam);

	/**
	 * The mobile simulator opens a floating lookup list over the "er_invoicedata_pre" bill when
	 * both switches are on. It ignores the caller's callback and registers one with the fixed
	 * action id IMPORT_INVOICE_IN_MOB.
	 */
	public boolean showImportInvoicePageInMobTest(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
		if (ErStdConfig.getBoolean("intranet")) {
			boolean flag = ErStdConfig.getShowImportInvoiceDataSimulatorMOB();
			if (flag) {
				MobileListShowParameter parameter = new MobileListShowParameter();
				parameter.setBillFormId("er_invoicedata_pre");
				parameter.setFormId("bos_moblisttabf7");
				Map<String, Object> paramMap = new HashMap<>();
				paramMap.put("formType", "6");
				paramMap.put("needCallBack", true);
				paramMap.put("formName", ResManager.loadKDString("费用明细", "InvoiceService_2", "fi-er-business"));
				parameter.setCustomParams(paramMap);
				parameter.getOpenStyle().setShowType(ShowType.Floating);
				parameter.setLookUp(true);
				parameter.setCloseCallBack(new CloseCallBack(formPlugin, "IMPORT_INVOICE_IN_MOB"));
				parameter.setAppId("18XD+/5EDN8X");
				parameter.setHasRight(true);
				formPlugin.getView().showForm(parameter);
				return true;
			}
		}
		return false;
	}

	/**
     * 移动端的页面
     */
	public abstract void showInvoiceListInMob(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam);

	/**
	 * 查询发票明细数据
	 */
    public List<InvoiceVO> queryInvoicesBySerialNos(AbstractFormPlugin formPlugin, Collection<String> serialNos, DynamicObject costCompany) {
		// Default for constants without their own query. It returns an immutable empty list.
		return Collections.emptyList();
	}

    public List<AttachVo> queryAttachments(AbstractFormPlugin formPlugin) {
    	return Collections.emptyList();
	}

	/**
	 * PC端的打开删除附件页面
     */
	public abstract void showDeleteAttachPageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam);

	/**
	 * 移动端的打开删除附件页面
     */
	public abstract void showDeleteAttachPageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam);

	/**
	 * The configuration is read on every call, so a change to the switch affects the next lookup
	 * without reloading the enum.
	 */
	public static InvoiceService getInstanceService() {
		return KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() ? XhInvoiceService : OutsideInviceService;
	}

	public abstract ValidateInvocieRespParam recognitionCheckInvoice(RecognitionCheckReqParam reqParam) throws Exception;

	/**
	 * Holder for one company's tax number and name, with the same two values that
	 * showImportInvoice and buildXhShowInvoiceParamter put into companyInfo maps.
	 */
	static class CompanyInfo {
		private String taxNo;
		private String name;

		public String getTaxNo() {
			return taxNo;
		}

		public void setTaxNo(String taxNo) {
			this.taxNo = taxNo;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public CompanyInfo(String taxNo, String name) {
			this.taxNo = taxNo;
			this.name = name;
		}

		public CompanyInfo() {

		}
	}


	/**
	 * First stores the serial numbers in the invoice cloud cache under the cached bill key. Any
	 * failure there is logged and rethrown as KDBizException. It then builds the parameters for
	 * the shared PC host form, opened in a new window without a title.
	 */
	public FormShowParameter buildOutShowInvoiceParamter(DynamicObject dyn, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
		String billNoCachedInCloud = APIHelper.getBillNoCachedInCloud(dyn);
		try {
			APIHelper.putSerialNosToInvoiceCloudCache(config, billNoCachedInCloud, serialNos);
		} catch (Exception e) {
			logger.error("【发票云】" + e);
			throw new KDBizException(e.getMessage());
		}
		logger.info("【发票云】调用前端查看发票列表界面>>> serialNosKey:" + billNoCachedInCloud + ", serialNos:" + serialNos);
		Map<String, Object> customParam = new HashMap<>();
		customParam.put("actionType", "viewInvoiceList");
		customParam.put("invoiceOrgId", config.getInvoiceOrgId());
		customParam.put("onPC", true);
		customParam.put("billNumber", billNoCachedInCloud);
		// Serial numbers go both into a JSON array string here and into the embedded
		// ShowInvoiceUrlReqParam below.
		customParam.put("serialNo", JSON.toJSONString(Lists.newArrayList(serialNos)));

		ShowInvoiceUrlReqParam showInvoiceParam = new ShowInvoiceUrlReqParam();
		showInvoiceParam.setBillId(billNoCachedInCloud);
		showInvoiceParam.setBillNumber(dyn.getString("billno"));
		showInvoiceParam.setOrgId(config.getInvoiceOrgId());
		showInvoiceParam.setSerialNos(serialNos.stream().collect(Collectors.toList()));
		showInvoiceParam.setTaxRegNum(config.getTaxRegnum());
		// When otherParam is given, optMode and relevanceExpenseId are cast from it and may be
		// null if absent. Without otherParam, optMode is "0".
		if (otherParam != null) {
			showInvoiceParam.setOptMode((String) otherParam.get("optMode"));
			showInvoiceParam.setRelevanceExpenseId((String) otherParam.get("relevanceExpenseId"));
		} else {
			showInvoiceParam.setOptMode("0");
		}

		customParam.put("showInvoiceUrlReqParam", JSON.toJSONString(showInvoiceParam));

		FormShowParameter formShowParameter = new FormShowParameter();

		formShowParameter.setFormId("er_invoicecloudpage_pc");
		formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
		formShowParameter.setCaption("");
		formShowParameter.setShowTitle(false);
		formShowParameter.getCustomParams().putAll(customParam);
		return formShowParameter;
	}

	/**
	 * Builds the parameters for the direct backend's invoice list. The bill type comes from the
	 * extension service only when a model is given, billId is added only when the entity has a
	 * primary key, and serial numbers are copied into a list only when there are any. companyInfo
	 * holds one entry with the unsplit firm name and tax number, unlike the "="-split list in
	 * showImportInvoice.
	 */
	public FormShowParameter buildXhShowInvoiceParamter(IDataModel model, DynamicObject dyn, Collection<String> serialNos,
                                                        InvoiceCloudCfgBO config, Map<String, Object> otherParam, String formId, ShowType showType) {
		FormShowParameter param = new FormShowParameter();
		Map<String, Object> customParams = new HashMap<>(16);
        String entityId = dyn.getDataEntityType().getName();
        String billType = "";
		if (model != null) {
			Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.getBillTypeCode", "extendHandle", new Object[]{model}, new Class[]{IDataModel.class});
			// Same fallback rule as in showImportInvoice. Null, "-1" or an empty code leaves the
			// entity name as the bill type.
			if (invokeExtService != null && !"-1".equals(invokeExtService)) {
				billType = (String) invokeExtService;
			}
		}
		if ("".equals(billType) || "-1".equals(billType)) {
			//扩展服务未返回单据类型编码时使用实体编码
			billType = entityId;
		}
		customParams.put("billType", billType);
		Object pkId = dyn.getPkValue();
		if (pkId != null) {
            customParams.put("billId", pkId.toString());
        }
		customParams.put("entityId", entityId);
        customParams.put("orgId", config.getInvoiceOrgId());
        // An empty collection leaves serialNos out of the parameters entirely instead of passing
        // an empty list.
        if (!serialNos.isEmpty()) {
        	List<String> serialNoList = new ArrayList(serialNos.size());
			serialNoList.addAll(serialNos);
            customParams.put("serialNos", serialNoList);
        }
		List<Map<String, String>> companyInfos = new ArrayList<>();
		Map<String, String> companyInfo = new HashMap<>();
		companyInfo.put("name", config.getFirmname());
		companyInfo.put("taxNo", config.getTaxRegnum());
		companyInfos.add(companyInfo);
		customParams.put("companyInfo", companyInfos);
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
        logger.info("【发票云】查看发票，参数customParams为：{}", customParams);
		return param;
	}
}
