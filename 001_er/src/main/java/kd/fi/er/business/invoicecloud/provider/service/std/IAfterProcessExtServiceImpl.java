/*
 * Runs after invoice import to show the outcome. It shows a tip, turns every process message of
 * every invoice result into an Info-level validation entry prefixed with the service name, and
 * counts them. It then builds an operation result marked successful whose bill count is that total
 * and whose success ids are the running numbers 1 to total. Finally it asks the view to display
 * it.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.provider.service.IAfterProcessExtService;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;

public class IAfterProcessExtServiceImpl implements IAfterProcessExtService {

    @Override
    public void afterProcess(IFormView view, InvoiceContext context) {
        //以下示例为展示导入后业务处理结果
        view.showTipNotification("调用“标准发票导入完毕二开后置处理接口”。");
        Map<String, InvoiceProcessResult> invoiceResult = context.getInvoiceResult();
        ValidateResultCollection validateResults = new ValidateResultCollection();
        List<Object> successList = new ArrayList<>();// 成功的序号
        int totalCount = 0;
        // An empty result map still produces a successful result with count 0 and no ids.
        Iterator<Map.Entry<String, InvoiceProcessResult>> iterator = invoiceResult.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, InvoiceProcessResult> next = iterator.next();

            InvoiceProcessResult ipr = next.getValue();
            for (InvoiceProcessMessage processMessage : ipr.getProcessResult()) {
                ValidateResult vr = new ValidateResult();
                OperateErrorInfo info = new OperateErrorInfo();
                info.setTitle("Tips");
                info.setMessage(ipr.getServiceName() + "，" + processMessage.getMessage());
                info.setLevel(ErrorLevel.Info);
                List<OperateErrorInfo> infos = new ArrayList<>();
                infos.add(info);
                vr.setAllErrorInfo(infos);
                // Every entry goes under the same empty key, so messages are not tied to a bill.
                validateResults.addValidateError("", vr);
                totalCount++;
                // Ids are 1-based positions across all messages: two results with 2 and 1 messages
                // give [1, 2, 3] and a bill count of 3.
                successList.add(totalCount);
            }
        }
        OperationResult operationResult = new OperationResult();
        operationResult.setValidateResult(validateResults);
        operationResult.setBillCount(totalCount);
        operationResult.setSuccessPkIds(successList);
        operationResult.setMessage("Tips");
        operationResult.setSuccess(true);
        view.showOperationResult(operationResult);
    }
}
