// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ext.fi.ai;

import java.util.Map;

public abstract class AbstractDapWriteBackImpl {
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
    }
}
