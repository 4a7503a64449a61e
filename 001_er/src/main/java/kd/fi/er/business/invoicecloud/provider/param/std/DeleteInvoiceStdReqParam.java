/*
 * Single-field request holder for unlinking a bill from its invoices, with no logic of its own.
 */
package kd.fi.er.business.invoicecloud.provider.param.std;

/**
 * 删除单据与发票关联的标准请求参数，以 JSON 发送。
 */
public class DeleteInvoiceStdReqParam {

    private String billNumber;//发票云中的单据键

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }}
