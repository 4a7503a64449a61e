/*
 * Recognizes invoice files for trip records and writes the outcome back onto each record, then
 * copies those results onto the matching order bills. checkingInvoiceIdentify sends the file link,
 * a file-type code and the settlement org to an InvoiceService, while checkInvoiceIdentifyByAws
 * uploads the file through APIHelper instead. Both add each serial number they get to a
 * caller-supplied set and return whether recognition succeeded. setOrderBill runs after
 * recognition and reads the serialno, identityerrormsg and link fields those methods fill in.
 */
package kd.fi.er.business.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.provider.param.req.RecognitionCheckReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;

import org.apache.commons.lang3.StringUtils;

public class TripInvoiceUtils {

    private static final Log logger = LogFactory.getLog(TripInvoiceUtils.class);

    /**
     * 识别发票看是否符合场景
     */
    public static Boolean checkingInvoiceIdentify(DynamicObject dynamicObject, InvoiceService instanceService) {
        // Passes setProp true and a fresh set that is then dropped, so the record's fields are
        // updated but the caller never sees the collected serial numbers.
        return checkingInvoiceIdentify(dynamicObject, instanceService, Boolean.TRUE, new HashSet<>());
    }
    /**
     * 获取字符串的子段
     */

    public static String getSubStr(String msg, int length) {
        // Keeps the first length characters when the text is at least that long, so a
        // 2500-character message becomes 2000. Null, empty or shorter text is returned unchanged.
        if (StringUtils.isNotEmpty(msg) && msg.length() >= length) {
            msg = msg.substring(0, length);
        }
        return msg;
    }

    /**
     * 根据文件下载地址获取文件类型
     */
    public static String getFileType(String url) {
        // A null or empty link returns an empty code, and this also keeps null away from
        // getSuffix, whose matcher cannot take it.
        if (StringUtils.isEmpty(url))
            return "";
        // Codes: pdf, and any link without a recognised suffix, give "1"; png, jpeg, jpg and gif
        // give "2"; ofd gives "4".
        String fileType = getSuffix(url);
        switch (fileType) {
            case "pdf":
                return "1";
            case "png":
                return "2";
            case "jpeg":
            case "jpg":
                return "2";
            case "gif":
                return "2";
            case "ofd":
                return "4";
            default:
                return "1";
        }
    }

    /**
     * Returns the suffix of the first word-plus-dot-plus-suffix run found anywhere in the link.
     * For example, "file_1.png" gives "png". The match is case-sensitive and not anchored, so
     * "A.PDF" falls back to "pdf", and "a.pdfx" also yields "pdf".
     */
    public static String getSuffix(String downLoadLink) {
        String tempSuffixes = "jpeg|jpg|png|pdf|gif|ofd";
        Pattern pat = Pattern.compile("[\\w]+[\\.](" + tempSuffixes + ")");//正则判断
        Matcher mc = pat.matcher(downLoadLink);//条件匹配
        if (mc.find()) {
            String name = mc.group();
            return name.substring(name.lastIndexOf(".") + 1);
        }
        return "pdf";
    }

    /**
     * Returns false, with no field changes, when the service returns null. When setProp is false,
     * only the return value and serialNos change.
     */
    public static Boolean checkingInvoiceIdentify(DynamicObject dynamicObject, InvoiceService instanceService, boolean setProp, Set<String> serialNos) {
        boolean identifyFlag = Boolean.FALSE;
        try {
            String imageDownLoadLink = dynamicObject.getString("downloadlink");
            RecognitionCheckReqParam reqParam = new RecognitionCheckReqParam();
            String fileType = getFileType(imageDownLoadLink);
            Object settleMain = dynamicObject.get("settlemain");
            // With no settlement main the request goes out with org id 0.
            Long orgId = 0L;
            if (settleMain != null) {
                orgId = ErCommonUtils.getPk(settleMain);
            }
            reqParam.setFileDownUrl(imageDownLoadLink);
            reqParam.setFileType(fileType);
            reqParam.setOrgId(orgId);
            ValidateInvocieRespParam validateInvocieRespParam = instanceService.recognitionCheckInvoice(reqParam);
            if (validateInvocieRespParam == null) {
                return identifyFlag;
            }
            // In this branch the service message is stored without the 2000-character cut that the
            // other paths apply.
            if (!validateInvocieRespParam.isPass()) {
                if (setProp) {
                    dynamicObject.set("identityerrormsg", validateInvocieRespParam.getMsg());
                }
                return identifyFlag;
            }
            //识别成功
            String serialNo = validateInvocieRespParam.getInvoiceVO().getSerialNo();
            if (StringUtils.isNotEmpty(serialNo)) {
                serialNos.add(serialNo);
                if (setProp) {
                    dynamicObject.set("serialno", serialNo);
                    //如果识别成功那么将invoiceidentityflag 设置为1
                    dynamicObject.set("invoiceidentityflag", 1);
                    // Clears any earlier error so a retried record does not keep a stale message.
                    dynamicObject.set("identityerrormsg", "");
                }
                identifyFlag = Boolean.TRUE;
            } else {
                if (setProp) {
                    String msg = validateInvocieRespParam.getMsg();
                    msg = getSubStr(msg, 2000);
                    dynamicObject.set("identityerrormsg", msg);
                }
            }
        } catch (Exception e) {
            if (setProp) {
                // An exception with no message stores null.
                dynamicObject.set("identityerrormsg", getSubStr(e.getMessage(), 2000));
            }
            logger.error("error", e);
        }
        return identifyFlag;
    }

    public static void setOrderBill(Set<DynamicObject> datas) {
        // Groups records by order number and leaves out those with an empty number. When several
        // records share a number, only the first in each group is copied.
        Map<String, List<DynamicObject>> checkingBillMap = datas.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("allorderbase.ordernum")))
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("allorderbase.ordernum")));
        // The order form id is read from whichever element the set yields first, so all records
        // are expected to share one order form. An empty set returns without loading anything.
        Optional<String> optional = datas.stream().findFirst().map(dynamicObject -> dynamicObject.getString("allorderbase.orderformid"));
        if (!optional.isPresent()) {
            return;
        }
        String orderFormId = optional.get();
        DynamicObject[] orderBills = BusinessDataServiceHelper.load(orderFormId, "ordernum,serialno,identityerrormsg,kddownloadlink,downloadlink", new QFilter[]{new QFilter("ordernum", "in", checkingBillMap.keySet())});
        for (DynamicObject orderBill : orderBills) {
            String orderNum = orderBill.getString("ordernum");
            if (checkingBillMap.containsKey(orderNum)) {
                List<DynamicObject> dynamicObjects = checkingBillMap.get(orderNum);
                DynamicObject checkingBill = dynamicObjects.get(0);
                orderBill.set("serialno", checkingBill.getString("serialno"));
                orderBill.set("identityerrormsg", checkingBill.getString("identityerrormsg"));
                orderBill.set("kddownloadlink", checkingBill.getString("kddownloadlink"));
                orderBill.set("downloadlink", checkingBill.getString("downloadlink"));
            }
        }
        // Saves every loaded bill. Each loaded bill has a key in the map because the filter used
        // those keys.
        SaveServiceHelper.save(orderBills);
    }

    public static boolean checkInvoiceIdentifyByAws(DynamicObject dynamicObject, String userKey, Set<String> serialNos) {
        boolean identifyFlag = Boolean.FALSE;
        String downloadlink = dynamicObject.getString("downloadlink");
        String serialNo = "";

        String msg = "";
        try {
            // Resets the serial number and flag first so that a failed upload does not leave an
            // earlier success on the record. Each set is wrapped because some objects lack these
            // fields, and the failure is only logged.
            dynamicObject.set("serialno", "");//流水号
            dynamicObject.set("invoiceidentityflag", 0);//发票是否识别通过
        } catch (Exception e) {
            logger.error("Line 174 当前为大票数据,不需要设置属性,不是个错误", e);
        }
        try {
            // An upload exception leaves serialNo empty and keeps its message as the error text.
            serialNo = APIHelper.uploadImage(downloadlink, userKey);
        } catch (Exception e) {
            msg = e.getMessage();
        }
        if (StringUtils.isNotEmpty(serialNo)) {
            serialNos.add(serialNo);
            try {
                dynamicObject.set("serialno", serialNo);//流水号
                dynamicObject.set("invoiceidentityflag", 1);//发票是否识别通过
            } catch (Exception e) {
                logger.error("当前为大票数据,不需要设置属性,不是个错误", e);
            }
            identifyFlag = Boolean.TRUE;
        }
        msg = getSubStr(msg, 2000);
        try {
            // Always written: empty after a success or an empty reply, the exception text (cut to
            // 2000) after a failure, or null when the exception had no message.
            dynamicObject.set("identityerrormsg", msg);//识别错误信息
        } catch (Exception e) {
            logger.error("当前为大票数据,不需要设置属性,不是个错误", e);
        }
        return identifyFlag;
    }


}
