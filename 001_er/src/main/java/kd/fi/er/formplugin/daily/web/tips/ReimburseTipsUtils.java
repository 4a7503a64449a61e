/*
 * Picks and shows expense-reimbursement tips on PC and mobile bill forms. pageCacheTips works out
 * the company and a bill key from the form id, with mobile and loan adjustments. It then asks
 * gainReimburseTips, which reads enabled tip rules through excute, narrows them by creating org
 * and then by control strategy, and returns the matching entry of the most recently modified rule.
 * The tip text is returned, and its default-show flag is stored in the page cache, where
 * pageCacheDefaultShow later reads it under the same key. refreshPcTips and refreshMobTips fill
 * the labels and, for bills in status A or D, open a modal popup that bos_devp_firstlogin records,
 * read by isFirstLogin and written by updateFirstLoginFlag, limit to once per user and page key.
 */
package kd.fi.er.formplugin.daily.web.tips;

import java.text.SimpleDateFormat;
import java.time.Month;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.common.enums.BillSettingControlFieldEnum;
import kd.fi.er.model.FormModel;

/**
 * Holds only static helpers and no instance state; the string constants are control keys on the
 * bill form or ids of popup pages.
 */
public class ReimburseTipsUtils {

    // 报销提示基础资料标识
    public static final String TIPS_ER_REIMBURSETIPS = "er_reimbursetips";
    /**
     * Control keys for the tip area; showDetailsControl shows text_tips with the close label while
     * hiding the simple label and show label, or the reverse.
     */
    public static final String TIPS_SHOW_CLOSE_FLEX = "tips_show_close_flex";
    public static final String TIPS_LBL_SHOW = "lbl_showreimburtips";
    public static final String TIPS_LBL_CLOSE = "lbl_closereimburtips";
    public static final String TIPS_LBL_REIMBURSETIPS_SIMPLE = "lbl_reimbursetips_simple";
    public static final String TIPS_LBL_REIMBURSETIPS_DETAILS = "lbl_reimbursetips_details";
    public static final String TIPS_TEXT_TIPS = "text_tips";
    public final static String TIPS_REIMBUESETIPSFLEX = "reimbuesetipsflex";
    // PC端首次登陆弹窗
    public static final String ER_REIMBURSETIPS = "er_reimtipsfirstshowpage";
    // PC端 标识
    public final static String TIPS_LBL_TIPS = "lbl_tips";
    // PC端 alltipsflex
    public final static String TIPS_ALLTIPSFLEX = "alltipsflex";
    private final static Log log = LogFactory.getLog(ReimburseTipsUtils.class);

    // PC端---筛选合适提示并设置值
    public static void refreshPcTips(boolean isSpecialType, String detailTips, IDataModel model, IFormView view) {
        // Null or blank tips hide the whole reimbuesetipsflex container instead of filling the
        // labels.
        if (StringUtils.isNotBlank(detailTips)) {
            // 首次登陆
            String billstatus = (String) model.getValue("billstatus");
            // The first-login popup is only tried in bill status A or D, but the label text is set
            // in every status.
            if (StringUtils.equals(billstatus, "A")
                || StringUtils.equals(billstatus, "D")) {
                showFirstLoginPagePc(view, detailTips);
            }
            // 设置值并显示合适的控制器
            setTipsPc(detailTips, view, model);
        } else {
            // 全部隐藏
            showTipsAllControl(Boolean.FALSE, view);
        }
    }

    // 手机端----提示类型，首次登陆，提示框
    public static void refreshMobTips(boolean isSpecialType, String detailTips, IDataModel model, IFormView view) {
        // On mobile an empty tip hides alltipsflex, not the PC container reimbuesetipsflex.
        if (StringUtils.isNotBlank(detailTips)) {
            // 首次登陆
            String billstatus = (String) model.getValue("billstatus");
            if (StringUtils.equals(billstatus, "A")
                || StringUtils.equals(billstatus, "D")) {
                String headName = ResManager.loadKDString("温馨提示", "ReimburseTipsUtils_0", "fi-er-formplugin",
                    new Object[0]);
                showFirstLoginPageMob(view, detailTips, headName);
            }
            // 设置值并显示合适的控制器
            setTipsMob(detailTips, view);
        } else {
            // 全部隐藏
            view.setVisible(Boolean.FALSE, new String[] {TIPS_ALLTIPSFLEX});
        }
    }

    // PC端- 从缓存中获取最优的报销提示
    // 查询条件参数：企业，报销类型
    public static DynamicObject gainReimburseTips(Long companyId, String entityId) {
        // A bill with no company gets no tip at all.
        if (companyId == null) {
            return null;
        }
        // 全部启用的提示报销规则
        DynamicObject[] tipsEntry = excute(companyId, entityId);
        if (tipsEntry == null || tipsEntry.length < 1) {// 没有查出企业对应的报销提示
            return null;
        }
        // At this point tipsEntry holds every enabled rule that the cache query returned for this
        // bill key.
        log.info("当前单据可用报销提醒有" + tipsEntry.length + "条");
        // 按创建组织筛选出来的
        List<DynamicObject> tipsEntryList =
            Arrays.stream(tipsEntry).filter(tips -> tips.getDynamicObject("createorg") != null
                && Objects.equals(tips.getDynamicObject("createorg").getPkValue(), companyId))
                .collect(Collectors.toList());
        // 依次按控制策略筛选
        if (tipsEntryList.isEmpty() || (tipsEntryList.size() > 1)) {
            tipsEntryList = Arrays.stream(tipsEntry)
                .filter(tips -> StringUtils.equals(tips.getString("ctrlstrategy"), "7"))
                .collect(Collectors.toList());
        }
        if (tipsEntryList.isEmpty()) {
            tipsEntryList = Arrays.stream(tipsEntry).filter(tips -> StringUtils.equals(tips.getString("ctrlstrategy"), "1") 
                                    || StringUtils.equals(tips.getString("ctrlstrategy"), "2")).collect(Collectors.toList());
        }
        if (tipsEntryList.isEmpty()) {
            tipsEntryList = Arrays.stream(tipsEntry)
                .filter(tips -> StringUtils.equals(tips.getString("ctrlstrategy"), "6"))
                .collect(Collectors.toList());
        }
        if (tipsEntryList.isEmpty()) {
            tipsEntryList = Arrays.stream(tipsEntry)
                .filter(tips -> StringUtils.equals(tips.getString("ctrlstrategy"), "5"))
                .collect(Collectors.toList());
        }
        // Rules whose strategy is in none of these groups give no tip.
        if (tipsEntryList.isEmpty()) {
            return null;
        }
        // Keeps the rule with the latest modifytime; because before is strict, equal times keep
        // the earlier position in the list.
        Date modifyDate = tipsEntryList.get(0).getDate("modifytime");
        int index = 0;
        for (int i = 1; i < tipsEntryList.size(); i++) {
            DynamicObject tips = tipsEntryList.get(i);
            if (modifyDate.before(tips.getDate("modifytime"))) {
                index = i;
                modifyDate = tips.getDate("modifytime");
            }
        }
        // 根据报销类型，获取最新的报销提示(这是某一条提示规则中的数据)
        DynamicObjectCollection tipsinfo = tipsEntryList.get(index).getDynamicObjectCollection("tipsinfoentry");
        // Within the chosen rule, the first tip entry whose billtype equals the full key (for
        // example "<entity>_<type>") is returned.
        List<DynamicObject> tipsList = (List)tipsinfo.stream().filter(tips -> StringUtils.equals(entityId, tips.getString("billtype")))
                .collect(Collectors.toList());
        return tipsList.get(0);
    }
    
    /**
     * Returns the text before the first line feed (char 10). Example: "Keep receipts\nDetails
     * follow" gives "Keep receipts"; text with no line feed is returned unchanged.
     */
    public final static String gainReimburseSimpleTips(String detailTips) {
        String simple = "";
        if (StringUtils.contains(detailTips, 10)) {
            simple = StringUtils.substring(detailTips, 0, StringUtils.indexOf(detailTips, 10));
            return simple;
        }
        return detailTips;
    }

    @Deprecated
    public static final String changeEntity2Enum(String entityId) {
        // Returns an empty string for any entityId.
        return "";
    }

    // 全部的提示规则
    public static DynamicObject[] excute(Long companyId, String entityId) {
        // Only enabled rules whose tip entries carry this billtype are read, through the base-data
        // cache scoped to companyId; the array follows the order of the map's values.
        QFilter queryFilter = new QFilter("enable", "=", Boolean.TRUE);
        // The select list must hold every field that gainReimburseTips and pageCacheTips read
        // later: createorg, ctrlstrategy, modifytime and the tipsinfoentry fields.
        String selectPropties =
            "id,createorg,number,name,ctrlstrategy,tipsinfoentry.billtype,tipsinfoentry.tipscontent,tipsinfoentry.isdefaultshow,tipsinfoentry.multtipscontent,modifytime";
        queryFilter.and("tipsinfoentry.billtype", "in", entityId);
        Map<Object, DynamicObject> obj =
            BaseDataServiceHelper.queryBaseDataFromCache("er_reimbursetips", companyId, queryFilter, selectPropties);
        return obj.values().toArray(new DynamicObject[obj.size()]);
    }

    // PC端---设置值并显示合适的控制器
    public static void setTipsPc(String tips, IFormView view, IDataModel model) {
        // The simple label gets only the first line, while the full text goes into text_tips when
        // the model has that field.
        String simpleTips = gainReimburseSimpleTips(tips);
        setLabelText(simpleTips, TIPS_LBL_REIMBURSETIPS_SIMPLE, view);
        if (model.getProperty("text_tips") != null) {
            // Saving and restoring the data-changed flag stops this set from marking the bill as
            // edited by the user.
            boolean dataChanged = model.getDataChanged();
            model.setValue("text_tips", tips);
            model.setDataChanged(dataChanged);
        } else {
            // When the form has no text_tips field, only the simple label is left visible, so the
            // show and close toggles are hidden.
            view.setVisible(Boolean.FALSE, new String[] {TIPS_TEXT_TIPS, TIPS_LBL_CLOSE, TIPS_LBL_SHOW});
            view.setVisible(Boolean.TRUE, new String[] {TIPS_LBL_REIMBURSETIPS_SIMPLE});
        }
    }

    // 手机端----显示 超链接（简单提示 tips）
    public static void setTipsMob(String tips, IFormView view) {
        // Unlike PC, mobile puts the full text, not the first line, into the simple label.
        setLabelText(tips, "lbl_reimbursetips_simple", view);
    }

    public static String pageCacheTips(AbstractFormPlugin formPlugin) {
        return pageCacheTips(formPlugin, false);
    }

    public static String pageCacheTips(AbstractFormPlugin formPlugin, boolean isMob) {
        DynamicObject company = (DynamicObject)formPlugin.getView().getModel().getValue("company");
        Long companyId = null;
        if (company != null) {
            companyId = (Long)company.getPkValue();
        }
        // 参数数据实体标识
        String normalEntityId = formPlugin.getView().getFormShowParameter().getFormId();
        // On mobile, any form other than the trip grid mobile form uses the view's entity id
        // instead of the form id.
        if (isMob && !"er_tripreim_grid_mb".equals(normalEntityId)) {// 手机的悬浮
            // PC使用，手机兼容
            normalEntityId = formPlugin.getView().getEntityId();
        }
        // The trip grid mobile form is mapped to the PC trip grid id so that both share tip rules.
        if ("er_tripreim_grid_mb".equals(normalEntityId)) {
            normalEntityId = "er_tripreimbill_grid";
        }
        // 是否借款单 。 。 。
        String entityId = checkLoan(normalEntityId, formPlugin.getView());
        String tips = null;
        // A specialbill custom parameter wins; without it the reimbursetype custom parameter is
        // used as the key suffix.
        String specialbill = (String)formPlugin.getView().getFormShowParameter().getCustomParam("specialbill");
        if (specialbill == null) {
            String reimbursetype =
                (String)formPlugin.getView().getFormShowParameter().getCustomParam("reimbursetype");
            specialbill = reimbursetype;
        }
        DynamicObject tipsinfoentry = null;
        // With a suffix from the parameters, only the suffixed key is tried, with no fallback to
        // the bare entity id.
        if (specialbill != null) {
            tipsinfoentry = gainReimburseTips(companyId, entityId + "_" + specialbill);
        } else {
            IDataModel dataModel = formPlugin.getView().getModel();
            boolean bill = false;
            // Otherwise the reimburse-type field of the bill decides the suffix. A null type
            // becomes "", so the key ends with "_". The bare entity id is tried when that lookup
            // finds nothing or the field does not exist.
            if (dataModel.getProperty(BillSettingControlFieldEnum.REIMBURSE_TYPE.getValue()) != null) {
                String reimbursetype =
                    (String)dataModel.getValue(BillSettingControlFieldEnum.REIMBURSE_TYPE.getValue());
                reimbursetype = reimbursetype == null ? "" : reimbursetype;
                tipsinfoentry = gainReimburseTips(companyId, entityId + "_" + reimbursetype);
                bill = tipsinfoentry == null;
            } else {
                bill = true;
            }
            if (bill) {
                tipsinfoentry = gainReimburseTips(companyId, entityId);
            }
        }
        // 多语提示
        if (tipsinfoentry != null) {
            // Reads multtipscontent in the current language; tipscontent is selected but not used
            // here.
            tips = tipsinfoentry.getLocaleString("multtipscontent").toString();
            Boolean isDefaultShow = tipsinfoentry.getBoolean("isdefaultshow");
            log.info("当前单据报销提醒缓存，tips : " + tips + "，isdefaultshow : " + isDefaultShow);
            // The cache key is companyId, then entityId, then "isdefaultshow", with no separator;
            // pageCacheDefaultShow must build the same string.
            formPlugin.getPageCache().put(companyId + entityId + "isdefaultshow", isDefaultShow.toString());
        }
        return tips;
    }

    public static Boolean pageCacheDefaultShow(AbstractFormPlugin formPlugin) {
        return pageCacheDefaultShow(formPlugin, false);
    }

    /**
     * Rebuilds the key from pageCacheTips without any type suffix, so it only finds a value after
     * pageCacheTips has run on the same page with the same isMob. A missing entry parses to false.
     */
    public static Boolean pageCacheDefaultShow(AbstractFormPlugin formPlugin, boolean isMob) {
        IPageCache pageCache = formPlugin.getPageCache();
        DynamicObject company = (DynamicObject)formPlugin.getView().getModel().getValue("company");
        Long companyId = null;
        if (company != null) {
            companyId = (Long)company.getPkValue();
        }
        // 参数数据实体标识
        String normalEntityId = formPlugin.getView().getFormShowParameter().getFormId();
        if (isMob && !"er_tripreim_grid_mb".equals(normalEntityId)) {// 手机的悬浮
            normalEntityId = formPlugin.getView().getEntityId();
        }
        if ("er_tripreim_grid_mb".equals(normalEntityId)) {
            normalEntityId = "er_tripreimbill_grid";
        }
        String entityId = checkLoan(normalEntityId, formPlugin.getView());
        return 
            Boolean.parseBoolean(pageCache.get(companyId + entityId + "isdefaultshow"));
    }

    public static void showTipsAllControl(Boolean isShow, IFormView view) {
        view.setVisible(isShow, new String[] {TIPS_REIMBUESETIPSFLEX});
    }

    // 显示隐藏----显示详细提示时隐藏简单提示，反之亦然
    public static void showDetailsControl(Boolean isShow, IFormView view) {
        // Detailed and simple views exclude each other: one pair is shown exactly when the other
        // pair is hidden.
        view.setVisible(isShow, new String[] {TIPS_TEXT_TIPS, TIPS_LBL_CLOSE});
        view.setVisible(!isShow, new String[] {TIPS_LBL_REIMBURSETIPS_SIMPLE, TIPS_LBL_SHOW});
    }

    public static void setLabelText(String controlContent, String controlName, IFormView view) {
        // 报销提示复用
        Label label = (Label)view.getControl(controlName);
        // 可能未创建该控件
        if (label != null) {
            // A form without this label is only logged, so the same code serves forms that lack
            // some tip controls.
            label.setText(controlContent);
        } else {
            log.info("报销提醒赋值：----controlName : " + controlName + ", controlName : " + controlName);
        }
    }

    /**
     * pc端 首次登陆，显示htmlform框
     */
    public static void showFirstLoginPagePc(IFormView view, String tips) {
        // 参数 数据实体标识
        String normalEntityId = view.getFormShowParameter().getFormId();
        // The PC page key is the form id with "_loan" added for loan trip requests; it goes to the
        // popup as formid along with the tips.
        String formId = checkLoan(normalEntityId, view);
        RequestContext requestContext = RequestContext.get();
        // The user id comes from the request context as a string and is parsed into a Long.
        Long userId = Long.valueOf(requestContext.getUserId());
        if (isFirstLogin(userId, formId)) {// 首次登陆
            // 页面
            FormModel formModel = new FormModel(ER_REIMBURSETIPS,
                ResManager.loadKDString("温馨提示", "ReimburseTipsUtils_0", "fi-er-formplugin", new Object[0]), "1", true);
            // 页面展现方式
            formModel.setShowType(ShowType.Modal);
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("formid", formId);
            customParam.put("tips", tips);
            formModel.setCustomParam(customParam);
            FormShowParameter formShowParameter = formModel.getFormShowParameter();
            // 展示页面 【htmlform页面  er_reimtipsfirstshowpage】
            view.showForm(formShowParameter);
            // The flag is written right after the popup is requested, so later opens of this page
            // by the same user skip it.
            updateFirstLoginFlag(userId, formId);
        }
    }

    public static Date getLastTimeLoginDate() {
        // Delegates to getLasTimeLoginDate, which returns the current time whatever the user id
        // is.
        return getLasTimeLoginDate(CommonServiceHelper.getCurrentUserID());
    }

    public static Date getLasTimeLoginDate(Long userId) {
        return new Date();
    }

    /**
     * 手机端首次登陆，显示提醒弹窗
     */
    public static void showFirstLoginPageMob(IFormView view, String tips, String headName) {
        // 1.判断是否为第一次登陆（如果当前用户当前页面没有第一次打开记录中没有记录）
        String formId = "";
        // The mobile key starts from the entity id, gets "_loan" when checkLoan applies, and then
        // "_mob". The trip grid mobile form replaces the whole key with its own form id.
        formId = view.getEntityId();
        formId = checkLoan(formId, view);
        // 区别手机参数进入
        formId += "_mob";
        // 差旅报销单 手机端参数进入
        String normalEntityId = view.getFormShowParameter().getFormId();
        if ("er_tripreim_grid_mb".equals(normalEntityId)) {// 手机的点击
            formId = normalEntityId;
        }
        RequestContext requestContext = RequestContext.get();
        Long userId = Long.valueOf(requestContext.getUserId());
        // isFirstLogin and updateFirstLoginFlag remove "_mob" before querying, so the suffix does
        // not keep mobile records apart from a PC key with the same base.
        if (isFirstLogin(userId, formId)) {// 首次登陆
            // 2.如果是则同时显示提醒框
            showDetailsMob(view, tips, headName);
            updateFirstLoginFlag(userId, formId);
        }
    }

    private static String checkLoan(String entityId, IFormView view) {
        // Only trip request bills can get the "_loan" suffix, and only when their isloan field is
        // true.
        if (ErEntityTypeUtils.isTripReqBill(entityId)) {// 可能是借款单
            boolean isloan = view.getModel().getDataEntity().getBoolean("isloan");
            if (isloan) {
                entityId = entityId + "_loan";
            }
        }
        return entityId;
    }

    public static void showSpecialOrTips(AbstractFormPlugin formPlugin) {
        IFormView view = formPlugin.getView();
        IDataModel model = view.getModel();
        // (1)获取当前报销单要用到的模板
        ReimburseTipsUtils.isSpecialType(view, model);
        // (2)查询模板数据
        String tips = "";
        String headName = "";
        // Opens the mobile popup with no first-login check; tips is null when no rule matches.
        tips = pageCacheTips(formPlugin, true);
        headName = ResManager.loadKDString("温馨提示", "ReimburseTipsUtils_0", "fi-er-formplugin", new Object[0]);
        showDetailsMob(view, tips, headName);
    }

    public static void showDetailsMob(IFormView view, String tips, String headName) {
        // The formid parameter is built like the first-login key, but without the trip grid mobile
        // override.
        String formId = view.getEntityId();
        formId = checkLoan(formId, view);
        formId += "_mob";
        // 页面
        FormModel formModel = new FormModel("er_reimbursetips_mb", headName, "1", true);
        // 页面展现方式
        formModel.setShowType(ShowType.Modal);
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("formid", formId);
        customParam.put("tips", tips);
        customParam.put("headname", headName);
        formModel.setCustomParam(customParam);
        FormShowParameter formShowParameter = formModel.getFormShowParameter();
        // 展示页面 【er_reimbursetips_mb】
        view.showForm(formShowParameter);
    }

    public static Boolean isFirstLogin(Long userId, String formId) {
        QFilter userFilter = new QFilter("userid", "=", userId);
        // Every "_mob" in the id is removed, so the PC and mobile forms of one bill share a
        // record.
        if (formId.indexOf("_mob") > -1) {
            formId = formId.replace("_mob", "");
        }
        QFilter formIdFilter = new QFilter("pageid", "=", formId);// 页面ID
        QFilter[] filters = {userFilter, formIdFilter};
        DynamicObject useInfo =
            QueryServiceHelper.queryOne("bos_devp_firstlogin", "isfirstlogin", filters);
        // No record, or a record whose isfirstlogin is false, counts as a first visit.
        return (useInfo == null || !useInfo.getBoolean("isfirstlogin")) ? true : false;
    }

    // 更新首次登陆标识
    public static void updateFirstLoginFlag(long userId, String formId) {
        QFilter userFilter = new QFilter("userid", "=", userId);
        if (formId.indexOf("_mob") > -1) {
            formId = formId.replace("_mob", "");
        }
        QFilter formIdFilter = new QFilter("pageid", "=", formId);
        QFilter[] filters = {userFilter, formIdFilter};
        // loadSingle gives a record that can be saved. When none exists a new one is created with
        // a short UUID, and userid and pageid are set only in that case.
        DynamicObject useInfo =
            BusinessDataServiceHelper.loadSingle("bos_devp_firstlogin", "isfirstlogin", filters);
        if (useInfo == null) {
            useInfo = BusinessDataServiceHelper.newDynamicObject("bos_devp_firstlogin");
            String id = Uuid8.generateShortUuid();
            useInfo.set("id", id);
            useInfo.set("userid", userId);
            useInfo.set("pageid", formId);
        }
        // Setting the flag makes isFirstLogin return false for this user and page from then on.
        useInfo.set("isfirstlogin", "1");
        SaveServiceHelper.save(new DynamicObject[] {useInfo});
    }

    public static boolean isSpecialType(IFormView view, IDataModel model) {
        boolean isSpecialType = false;
        // Forms without a specialbill field are never special. Otherwise the custom parameter is
        // checked first and the field value is the fallback; any non-blank value counts.
        if (model.getProperty("specialbill") != null) {
            FormShowParameter parameter = view.getFormShowParameter();
            String specialType = (String)parameter.getCustomParams().get("specialbill");
            specialType = specialType == null ? (String)model.getValue("specialbill") : specialType;
            if (StringUtils.isNotBlank(specialType)) {
                isSpecialType = true;
            }
        }
        return isSpecialType;
    }

    @Deprecated
    public static String initLableOfUsefulLife(IDataModel model, IFormView view) {
        DynamicObject company = (DynamicObject)model.getValue("company");
        // Without a company the tip container is hidden and no text is returned.
        if (company == null) {
            showTipsAllControl(Boolean.FALSE, view);
            return null;
        }
        Long companyId = (Long)company.getPkValue();
        boolean allowOverYear = ReimburseControlUtils.isAllowPreviousYear(companyId);
        Month deadlineMonth = ReimburseControlUtils.deadlineMonthOfAllowPreviousYes(companyId);
        int usefulLife = ReimburseControlUtils.reimUsefulLife(companyId);
        // The leap-year test on the current year sets the length of the deadline month. Example: a
        // February deadline gives "2.29" in a leap year and "2.28" otherwise.
        int years = Integer.parseInt((new SimpleDateFormat("yyyy")).format(new Date()));
        boolean isMaxLength = (years % 4 == 0 && years % 100 != 0) || years % 400 == 0;
        String monthAndDay = deadlineMonth.getValue() + "." + deadlineMonth.length(isMaxLength);
        DynamicObjectCollection erItemColl = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        DynamicObject erExpItemInfo = null;
        if (erItemColl != null && erItemColl.size() > 0) {
            DynamicObject erItem = erItemColl.get(0);
            if (erItem != null) {
                erExpItemInfo = erItem.getDynamicObject("expenseitem");
            }
        }
        String tipA = String.format(ResManager.loadKDString("上年额度需在本年%s前报销完毕！",
            "ReimburseTipsUtils_1", "fi-er-formplugin", new Object[0]), monthAndDay);
        String tipB = String.format(ResManager.loadKDString("本年每月额度需在%s个月内报销完毕！",
            "ReimburseTipsUtils_2", "fi-er-formplugin", new Object[0]), Integer.valueOf(usefulLife));
        Boolean showTipA = Boolean.valueOf(true);
        Boolean showTipB = Boolean.valueOf(true);
        // Tip A, the prior-year deadline, is hidden when prior-year use is not allowed, when the
        // deadline month is December, or when the deadline month is already past.
        if (!allowOverYear) {
            showTipA = Boolean.valueOf(false);
        } else {
            Month currentMonth = ReimburseControlUtils.currentLocalDate().getMonth();
            if (deadlineMonth.compareTo(Month.DECEMBER) == 0 || deadlineMonth.compareTo(currentMonth) < 0) {
                showTipA = Boolean.valueOf(false);
            }
        }
        // Tip B needs the first expense entry's item to use control method D or B, and is also
        // dropped when the useful life is 11 months or more.
        if (erExpItemInfo != null) {
            String ctlMethod = erExpItemInfo.getString("reimburseamountctlmethod");
            if (!"D".equals(ctlMethod) && !"B".equals(ctlMethod)) {
                showTipB = Boolean.valueOf(false);
            }
        } else {
            showTipB = Boolean.valueOf(false);
        }
        if (usefulLife >= 11) {
            showTipB = Boolean.valueOf(false);
        }
        // The two tips are joined with no separator between them.
        String showTip = "";
        if (showTipA.booleanValue()) {
            showTip = showTip + tipA;
        }
        if (showTipB.booleanValue()) {
            showTip = showTip + tipB;
        }
        log.info("专项报销单----showTip : " + showTip + ", showA : " + showTipA + ", showB : " + showTipB);
        // When neither tip applies, the container is hidden and null is returned instead of an
        // empty string.
        if (!showTipB.booleanValue() && !showTipA.booleanValue()) {
            showTipsAllControl(Boolean.FALSE, view);
            return null;
        }
        return showTip;
    }
}
