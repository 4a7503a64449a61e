// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ext.fi.ai;

public class Voucher {
    private String voucherNo;
    private Long id;

    public Voucher() {
    }

    public Voucher(String voucherNo) {
        this.voucherNo = voucherNo;
    }
    public String getVoucherNo() {
        return voucherNo;
    }
    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }
    public Long getId() {
        return id;
    }
    public void setId(Long values) {
        this.id = values;
    }
}
