/*
 * Mobile page listing the users the current user may act for, and returning the one tapped to the
 * opening form. On creation it settles a bill type, gets the consignor ids for the current user
 * and that type, keeps them in the page cache, and turns them into entry rows through fetchData
 * and fillUserInfo. fetchData lets an extension service supply the rows first and otherwise builds
 * one map per unfrozen user position. A row click then runs returnData, which hands the row's
 * applier, department, company and position to the parent view and closes this one.
 */
package kd.fi.er.formplugin.mobile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.EntrustReimburseUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang.StringUtils;

/**
 *代理人切换
 * 生成代理人界面
 */
public class SwitchApplierMobPlugin extends AbstractMobBillPlugIn implements RowClickEventListener {


    /**
     * APPLIERENTRY is the entry grid key; the other constants serve both as keys of the maps built
     * by fetchData and as entry field names written by fillUserInfo, so a map key and its field
     * name must stay identical.
     */
    public static final String APPLIERENTRY = "applierentry";
    public static final String APPLIER = "applier"; //申请人
    public static final String DEPT = "dept"; //部门
    public static final String COMPANY = "company";//公司
    public static final String HEAD = "showhead";//显示头像
    public static final String POSITION = "position"; //岗位
    public static final String ISINCHARGE = "isincharge"; //是否负责人
    public static final String ISPARTJOB = "ispartjob"; //是否兼职

    /**
     * Hooks row clicks on the applier entry to this plugin, which is what makes entryRowClick, and
     * so returnData, run.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid applierEntry = this.getControl(APPLIERENTRY);
        applierEntry.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // The click alone commits the choice: returnData reads the entry's current row and closes
        // the view.
        returnData();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.beforeBindData(e);

        String billtype = (String) this.getView().getFormShowParameter().getCustomParam("billtype");
        // No return follows, so the steps below still run; a parent bill view found below can
        // still supply the type.
        if (billtype == null || "".equals(billtype.trim())){
            this.getView().showTipNotification(ResManager.loadKDString("未找到单据类型","SwitchApplierMobPlugin_0","fi-er-formplugin",new Object[0]));
            this.getView().close();
        }
        // The parent is taken as an intermediate view whose own parent is the bill; when that bill
        // has an entity id, it replaces the passed-in bill type.
        IFormView userInfoView = this.getView().getParentView();
        if (userInfoView != null){
            IFormView billView = userInfoView.getParentView();
            String parentBillType = "";
            Boolean isloan = false;
            if (billView != null){
                parentBillType = billView.getEntityId();
                // Only trip request bills read isloan; for example a trip request with isloan true
                // resolves to er_loanbill, while any other parent entity id is used as it is.
                if(ErEntityTypeUtils.isTripReqBill(parentBillType)) {
                    isloan = (Boolean) billView.getModel().getValue("isloan");
                }
            }
            if (StringUtils.isNotEmpty(parentBillType)) {
                billtype = parentBillType;
                if (isloan){
                    billtype = "er_loanbill";
                }
            }
        }

        //获取代理人列表
        Long applierId = CommonServiceHelper.getCurrentUserID();
        Set<Long> consignors = EntrustReimburseUtils.addConsignor(applierId,billtype);
        //serializeToBase64序列化缓存
        this.getPageCache().put("appliers", SerializationUtils.serializeToBase64(consignors));
        List<Map<String, Object>> appliers = fetchData(consignors);
        fillUserInfo(appliers);

    }


    private List<Map<String,Object>> fetchData(Set<Long> applierIds){
        // The bill type is read again from the custom parameter, so the extension service gets the
        // passed-in value, not the one resolved from the parent view.
        String billtype = (String) this.getView().getFormShowParameter().getCustomParam("billtype");

        Object invokeExtService =  ErExpandServiceFacade.get().invokeExtService("ext.service.er.switchApplierMob",
                "switchApplierMob",
                new Object[]{applierIds,billtype}, new Class[]{Set.class, String.class});

        // A non-null result other than the string -1 is taken as the finished row list and cast
        // without checking its element type.
        if (invokeExtService != null && !"-1".equals(invokeExtService)) {
            return (List<Map<String,Object>>) invokeExtService;
        }

        List<Map<String,Object>> appliers = new ArrayList<>();
        //查组织属性及岗位
        for (Long applierId:applierIds){
            // Every position record of the user is loaded, so one user can yield several rows, one
            // per department.
            DynamicObject[] userpositions = BusinessDataServiceHelper.load("bos_userposition",
                    "user,org,position,orgstructure,isincharge,ispartjob",
                    new QFilter[]{new QFilter("user","=",applierId)});

            // Only the first kept row of each user carries the head image; for a user with three
            // positions whose first structure is frozen, the skipped row leaves showHead true, so
            // the second position gets the image and the third does not.
            boolean showHead = true;
            for (DynamicObject userposition : userpositions) {
                Map<String,Object> infos = new HashMap<>();
                //判断组织结构是否冻结
                DynamicObject bos_adminorg_structure = BusinessDataServiceHelper.loadSingleFromCache("bos_adminorg_structure",
                        new QFilter[]{new QFilter("id", "=",
                                ErCommonUtils.getPk(userposition.getDynamicObject("orgstructure")))});
                // Positions whose admin org structure is frozen are dropped before any value is
                // recorded.
                if (bos_adminorg_structure.getBoolean("isfreeze")) {
                    continue;
                }

                long org_id = userposition.getLong("org_id");
                infos.put(DEPT, org_id);
                infos.put(APPLIER, userposition.getLong("user_id"));
                infos.put(POSITION, userposition.get("position"));
                // The company is derived from the department id rather than stored on the
                // position.
                Long comId = CoreBaseBillServiceHelper.initCompanyByDept(org_id);
                infos.put(COMPANY, comId);
                infos.put(ISINCHARGE,userposition.getBoolean("isincharge"));
                infos.put(ISPARTJOB,userposition.getBoolean("ispartjob"));
                infos.put(HEAD,showHead);

                if (showHead) {
                    //显示头像
                    String applierPicUrl = ErCommonUtils.getUserImageFullPath(userposition.getLong("user_id"));
                    infos.put("user_head_img", applierPicUrl);
                }
                showHead = false;
                appliers.add(infos);
            }

        }
        return appliers;

    }

    private void fillUserInfo(List<Map<String,Object>> appliers) {
        appliers.forEach(applier->{
            // Each map becomes one new entry row, filled by the index that createNewEntryRow
            // returns.
            int rowIndex = this.getModel().createNewEntryRow(APPLIERENTRY);

            this.getModel().setValue(APPLIER, applier.get(APPLIER), rowIndex);
            this.getModel().setValue(DEPT, applier.get(DEPT), rowIndex);
            this.getModel().setValue(COMPANY, applier.get(COMPANY), rowIndex);
            this.getModel().setValue(HEAD,applier.get(HEAD),rowIndex);
            this.getModel().setValue(POSITION, applier.get(POSITION), rowIndex);
            this.getModel().setValue("user_head_img", applier.get("user_head_img"), rowIndex);
        });

    }

    /**
     * 返回数据
     */
    private void returnData() {
        Map<String, Object> returnData = new HashMap<>();
        int rowIndex = this.getModel().getEntryCurrentRowIndex(APPLIERENTRY);
        DynamicObjectCollection applierEntry = this.getModel().getEntryEntity(APPLIERENTRY);
        DynamicObject applier = applierEntry.get(rowIndex);
        // A company id of 0 means the row has no company; the exception stops the return, so the
        // view stays open and nothing reaches the parent.
        long companyId = applier.getLong("company_id");
        if (companyId == 0) {
            throw new KDBizException(ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "SwitchApplierMobPlugin_1", "fi-er-formplugin", new Object[0]));
        }
        returnData.put("applier",applier.getLong("applier_id"));
        returnData.put("dept",applier.getLong("dept_id"));
        returnData.put("company", companyId);
        returnData.put("position",applier.get("position"));

        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
