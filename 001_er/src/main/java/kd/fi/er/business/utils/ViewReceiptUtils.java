/*
 * Collects the bank check flags of the cashier bills (receipts, payments and agent payments) that
 * BOTP tracking links downstream of one source bill. It passes those flags to the getElec business
 * service through DispatchServiceHelper. Each reply string is parsed as JSON and handled by its
 * openType: opening a receipt preview, passing a form parameter on, or recording a message.
 * Messages gathered from all replies are shown together once every reply is handled. A tip saying
 * there is no receipt is shown when there are no tracked targets or no non-empty flags.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ViewReceiptUtils {

    private static Log logger = LogFactory.getLog(ViewReceiptUtils.class);

    /**
     * Target form ids whose tracked bills are queried for flags; tracked targets of any other form
     * are skipped.
     */
    private static String[] billtypes;

    static {
        billtypes = new String[]{"cas_recbill","cas_paybill","cas_agentpaybill"};
    }

    public ViewReceiptUtils() {
    }

    /**
     * The id is the source bill's primary key and formId its form; the view is used both for tips
     * and for opening receipts.
     */
    public static void viewReceipt(IFormView view, Long id, String formId) {
        logger.info("进入viewReceipt");
        Set<String> casBankCheckFlags = new HashSet();
        // Map a layout form id back to its base bill form id
        if(formId.indexOf("_layout") != -1){
            // Every "bill" is removed and one is appended at the end, so "a_bill_x_layout" becomes
            // "a__xbill", while "er_tripreimbursebill_layout" becomes "er_tripreimbursebill".
            formId = formId.replace("_layout","").replace("bill","")+"bill";
        }
        // The result maps each target form id to the ids of its bills tracked from this source
        // bill; a null or empty map falls through to the tip.
        Map<String, HashSet<Long>> findTargetBills = BFTrackerServiceHelper.findTargetBills(formId.replace("_layout", ""),
                new Long[]{id});
        if (null != findTargetBills && !findTargetBills.isEmpty()) {
            Iterator iterator = findTargetBills.entrySet().iterator();

            // The outer loop body runs only once: after the inner loop drains the entries, every
            // path below returns.
            while(true) {
                while(iterator.hasNext()) {
                    Map.Entry<String, HashSet<Long>> entry = (Map.Entry)iterator.next();
                    if (Arrays.stream(billtypes).filter((s) -> {
                        return s.equals(entry.getKey());
                    }).findAny().isPresent()) {
                        HashSet<Long> ids = (HashSet)findTargetBills.get(entry.getKey());
                        QFilter qFilter1 = new QFilter("id", "in", ids);
                        // Only the flag field is read, and each target form is queried with one
                        // "in" filter.
                        DynamicObjectCollection billList = QueryServiceHelper.query(entry.getKey(), "bankcheckflag_tag", new QFilter[]{qFilter1});
                        if (null != billList && billList.size() > 0) {
                            Iterator billIterator = billList.iterator();

                            while(billIterator.hasNext()) {
                                DynamicObject dynamicObject = (DynamicObject)billIterator.next();
                                // Empty flags are skipped, and the set drops duplicates shared by
                                // several bills.
                                if (!StringUtils.isEmpty(dynamicObject.getString("bankcheckflag_tag"))) {
                                    casBankCheckFlags.add(dynamicObject.getString("bankcheckflag_tag"));
                                }
                            }
                        }
                    }
                }

                // Joining and splitting turns the set into an array: {"A","B"} gives "A,B" and
                // then ["A","B"]; an empty set gives "", so the array stays null and the tip is
                // shown.
                String bankCheckFlag = StringUtils.join(casBankCheckFlags, ",");
                String[] bankCheckFlagArray = null;
                if (StringUtils.isNotEmpty(bankCheckFlag)) {
                    bankCheckFlagArray = bankCheckFlag.split(",");
                }

                if (bankCheckFlagArray != null && bankCheckFlagArray.length != 0) {
                    logger.info("开始调用getElec微服务接口，传入的对账标识码为：" + Arrays.toString(bankCheckFlagArray));
                    List<String> list = new ArrayList();

                    // On KDBizException the failure is only logged and the list stays empty, so
                    // the method returns without telling the user anything.
                    try {
                        list = (List) DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt", "getElec",
                                new Object[]{view.getPageId(), bankCheckFlagArray});
                    } catch (KDBizException e) {
                        logger.info(ResManager.loadKDString("出纳服务不可用,获取电子回单失败，请稍后再试。", "ViewReceiptUtils_2", "fi-er-business", new Object[0]));
                    }

                    if (null != list && list.size() != 0) {
                        List<String> errResult = new ArrayList(list.size());
                        iterator = list.iterator();

                        while(iterator.hasNext()) {
                            String viewreceipt = (String)iterator.next();
                            JSONObject resultRpc = JSON.parseObject(viewreceipt);
                            dealReceiptResult(resultRpc, errResult, view);
                        }

                        // When every reply opened a receipt, nothing was collected and no message
                        // is shown.
                        if (errResult.size() == 0) {
                            return;
                        }

                        showErrorResult(errResult, view);
                    }

                    return;
                }

                view.showTipNotification(ResManager.loadKDString("没有对应的电子回单。", "ViewReceiptUtils_1", "fi-er-business", new Object[0]));
                return;
            }
        } else {
            view.showTipNotification(ResManager.loadKDString("没有对应的电子回单。", "ViewReceiptUtils_1", "fi-er-business", new Object[0]));
        }
    }

    private static void openFormWithFormParam(FormShowParameter param) {
    }

    /**
     * openType 0 opens the reply's url, 1 hands the deserialized spStr form parameter to
     * openFormWithFormParam, 2 collects msg for showErrorResult, and any other value shows a
     * service-unavailable tip; a null reply is ignored.
     */
    private static void dealReceiptResult(JSONObject resultRpc, List<String> result, IFormView view) {
        if (resultRpc != null) {
            int openType = resultRpc.getInteger("openType");
            switch(openType) {
                case 0:
                    openForm(resultRpc.getString("url"), view);
                    break;
                case 1:
                    openFormWithFormParam(resultRpc.getObject("spStr", FormShowParameter.class));
                    break;
                case 2:
                    result.add(resultRpc.getString("msg"));
                    break;
                default:
                    view.showTipNotification(ResManager.loadKDString("出纳服务不可用,获取电子回单失败，请稍后再试。", "ViewReceiptUtils_3", "fi-er-business", new Object[0]));
            }
        }

    }

    private static void openForm(String url, IFormView view) {
        IFormView mainview = view.getMainView();
        // Without a main view the URL is opened directly; otherwise the print preview form
        // receives the URL as its "src" parameter.
        if (mainview == null) {
            view.openUrl(url);
        } else {
            view.showForm(buildParameter(url));
        }

    }

    private static FormShowParameter buildParameter(String pdfUrl) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bos_printpreview");
        // The preview opens as a new tab of the main page.
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.setCustomParam("src", pdfUrl);
        para.setCaption(ResManager.loadKDString("联查回单", "ViewReceiptUtils_5", "fi-er-business", new Object[0]));
        return para;
    }

    /**
     * A single message shows as a tip; two or more show as one message whose title carries the
     * count and whose body lists them, one per line, so three messages give a count of 3 and three
     * lines; an empty list shows nothing.
     */
    private static void showErrorResult(List<String> result, IFormView view) {
        if (result.size() == 1) {
            view.showTipNotification(result.get(0));
        } else if (result.size() > 1) {
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("该凭证的上游单据联查不到的回单数据共有:", "ViewReceiptUtils_6", "fi-er-business", new Object[0]));
            sb.append(result.size());
            sb.append(ResManager.loadKDString("条", "ViewReceiptUtils_7", "fi-er-business", new Object[0]));
            StringBuilder errorSb = new StringBuilder();
            Iterator msgIterator = result.iterator();

            while(msgIterator.hasNext()) {
                String msg = (String)msgIterator.next();
                errorSb.append(msg);
                errorSb.append('\n');
            }

            view.showMessage(sb.toString(), errorSb.toString(), MessageTypes.Default);
        }

    }
}
