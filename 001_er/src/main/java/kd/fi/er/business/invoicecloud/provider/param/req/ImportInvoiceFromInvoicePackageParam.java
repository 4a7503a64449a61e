/*
 * Request holder for importing from the invoice package on mobile: one organization ID plus the
 * list of bills a user may pick, each held as an immutable key-name pair.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.util.List;

/**
 * 移动端从发票夹导入发票的请求：发票云组织和可选择的单据（键与名称）。
 */
public class ImportInvoiceFromInvoicePackageParam {

    private Long orgInvoiceId;//发票云组织
    private List<NameAndKey> nameKeys;//可选择的单据

    public Long getOrgInvoiceId() {
        return orgInvoiceId;
    }

    public void setOrgInvoiceId(Long orgInvoiceId) {
        this.orgInvoiceId = orgInvoiceId;
    }

    public List<NameAndKey> getNameKeys() {
        return nameKeys;
    }

    public void setNameKeys(List<NameAndKey> nameKeys) {
        this.nameKeys = nameKeys;
    }

    /**
     * 可选择的单据：键和名称
     */
    public static class NameAndKey {
        private final String key;
        private final String name;

        /**
         * Arguments are key first, then name. Both are Strings, so swapping them compiles but
         * mislabels the choice. There are no setters, so a pair cannot change after construction.
         */
        public NameAndKey(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }
    }
}
