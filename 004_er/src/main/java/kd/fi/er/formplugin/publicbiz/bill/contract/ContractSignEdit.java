/*
 * Drives a form where the user records a contract's signing and uploads its signing attachments.
 * On creation it loads the contract named by the contractId parameter, fills party signers and
 * every matching field into this form, and shows the contract's earlier signing attachments in the
 * panel. On save it checks the dates, tags newly uploaded files with the contract prefix so the
 * next opening shows them again, and returns the attachment list to the parent before closing.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 签约附件上传代码
 * desciption:用户上传合同签约附件
 */
public class ContractSignEdit extends AbstractFormPlugin implements UploadListener, AttachmentOperaClickListener{
	
	private static final String BTN_OK = "okbtn";
    private static final String KEY_ATTACHMENTPANEL = "attachmentpanel";
    // 合同上传附件
    public static final String UID_PREFIX_CONTRACT = "contract";
    
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addClickListeners(new String[] { BTN_OK });
        // The attachment panel must exist on this form, since its upload and operation listeners
        // are registered without a null check.
        AttachmentPanel attachmentPanel = (AttachmentPanel)this.getView().getControl(KEY_ATTACHMENTPANEL);
        attachmentPanel.addUploadListener(this);
        attachmentPanel.addOperaClickListener(this);
    }
    
    @Override
    public void afterCreateNewData(EventObject e){
    	super.afterCreateNewData(e);
    	IDataModel model=this.getModel();
    	FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    	//从父页面传进来的的合同Id
	    Object contractId = formShowParameter.getCustomParam("contractId");
	    // The parent must pass contractId as a value whose string form parses as a long, otherwise
	    // parseLong throws.
	    QFilter filter = new QFilter("id", "=", Long.parseLong(String.valueOf(contractId)));
	    //获得实体
	    DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
	    // The load field list holds the party entry's person and signing role, billno and every
	    // property name of this form, so every field this form shares with the contract is read.
	    List<String> prolist = new ArrayList<>(properties.size());
	    //添加了一下属性，
	    prolist.add("contractpartyentry.partperson");
	    prolist.add("contractpartyentry.signcontract");
	    prolist.add("billno");
	    prolist.addAll(properties.stream().map(v -> v.getName()).collect(Collectors.toList()));
	    DynamicObject contractDy = BusinessDataServiceHelper.loadSingle("er_contractbill", String.join(",", prolist),new QFilter[]{filter});
	    
	    DynamicObjectCollection contractpartyentry = contractDy.getDynamicObjectCollection("contractpartyentry");
    	// With exactly two party rows the third-party signer field is hidden.
    	if(contractpartyentry.size()==2){
    		this.getView().setVisible(Boolean.FALSE,new String[] { "partotherperson" });
    	}
    	for(int i=0;i<contractpartyentry.size();i++){
	    	DynamicObject contractpartyentryObj = contractpartyentry.get(i);
	    	String signcontract = (String)contractpartyentryObj.get("signcontract");
	    	// Each party row's signing role picks which signer field receives its person: "0", "1"
	    	// or "2"; other values are skipped.
	    	if("0".equals(signcontract)){
	    		model.setValue("partaperson", contractpartyentryObj.get("partperson"));
	    	}else if("1".equals(signcontract)){
	    		model.setValue("partbperson", contractpartyentryObj.get("partperson"));
	    	}else if("2".equals(signcontract)){
	    		model.setValue("partotherperson", contractpartyentryObj.get("partperson"));
	    	}
	    	
	    }
    	
    	model.setValue("contractid", Long.parseLong(String.valueOf(contractId)));
    	model.setValue("contractbillno", contractDy.get("billno"));
    	// Properties whose names appear in this string are not copied, so this form keeps its own
    	// id and audit fields.
    	String unsetname="id,modifier,createtime,modifytime,creator";
    	for (IDataEntityProperty property : properties) {
    		// Fields this form has but the loaded contract lacks are skipped.
    		if(!contractDy.containsProperty(property.getName())){
    			continue;
    		}
    		if(unsetname.contains(property.getName())){
    			continue;
    		}
			model.setValue(String.valueOf(property.getName()), contractDy.get(String.valueOf(property.getName())));
		}
    	
    	
    //将当前合同原有的附件放到自己的附件面板
	    List<Map<String, Object>>  attachmentList = AttachmentServiceHelper.getAttachments("er_contractbill", contractId, "attachmentpanel");
	    // The contract's attachments are read from its attachmentpanel and only those whose uid
	    // contains the contract prefix are kept.
	    if(attachmentList!=null && attachmentList.size()>0){
	    	List<Map<String, Object>> needShowAttachData = new ArrayList<>();
	    	for (Map<String, Object> map : attachmentList) {
	    		String uid = (String)map.get("uid");
	    		//合同上传的附件
	    		if(uid.contains(UID_PREFIX_CONTRACT)) {
	    			needShowAttachData.add(map);
	    		}
			}
	    	AttachmentPanel attachmentpanel = (AttachmentPanel)this.getView().getControl(KEY_ATTACHMENTPANEL);
	    	// The filtered list is uploaded to the panel before the empty check, so an empty list
	    	// is also passed to upload.
	    	attachmentpanel.upload(needShowAttachData);
	    	if (needShowAttachData == null || needShowAttachData.isEmpty()) {
                return;
            }
	    	for(Map<String, Object> attachmentMap : needShowAttachData){
	    		// Each shown attachment gets the same visible value before the list is set as the
	    		// panel's data and the panel is refreshed.
	    		attachmentMap.put("visible", "1011");
	    	}
	    	
	    	ClientViewProxy cvp = (ClientViewProxy)this.getView().getService(IClientViewProxy.class);
	    	cvp.setFieldProperty(KEY_ATTACHMENTPANEL, "data", needShowAttachData);
	    	this.getView().updateView(KEY_ATTACHMENTPANEL);
	    }
   
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args)
    {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        IDataModel model = getModel();
        IFormView view = getView();
        if(source instanceof Save){
        	// The checks below run only for the Save operation; other operations pass through
        	// unchanged.
        	Date signdate =(Date)model.getValue("signdate");
        	Date enddate=(Date)model.getValue("enddate");
        	// An end date earlier than the sign date cancels the save with a tip; if either date
        	// is empty the check is skipped.
        	if(signdate != null && enddate != null && enddate.before(signdate)){
        		view.showTipNotification(ResManager.loadKDString("签约日期不能晚于截止日期。", "ContractSignEdit_0", "fi-er-formplugin", new Object[0]));
        		args.setCancel(true);
        		return;
        	}
        	
        	AttachmentPanel att = (AttachmentPanel)this.getView().getControl(KEY_ATTACHMENTPANEL);
        	List<Map<String, Object>> attachmentData = att.getAttachmentData();
        	if(attachmentData!=null && attachmentData.size() > 0) {
        		for(Map<String, Object> attachment : attachmentData) {
        			String uid = (String) attachment.get("uid");
        			String url = (String) attachment.get("url");
        			// Only files whose url points at the temporary file cache, that is files
        			// uploaded in this session, get the contract prefix, so files that already
        			// carry it are not prefixed twice.
        			if(url.contains("configKey=redis.serversForCache&id=tempfile")) {
        				uid = UID_PREFIX_CONTRACT + "-" + uid;
        				
        				//修改成特殊的附件UID
        				attachment.put("uid", uid);
        			}
        		}
        	}
        	// The parent receives the attachment list under attachmentData and ok set to "true",
        	// then this form closes.
        	Map<String, Object> returnData = new HashMap<>();
        	returnData.put("attachmentData", attachmentData);
        	returnData.put("ok", "true");
        	
        	view.returnDataToParent(returnData);
        	view.close();
        }
    	
    }
    
}
