/*
 * Value object used as a hash key for grouping. equals and hashCode both use key and js and handle
 * nulls, so two rules with the same key text but different scripts fall into separate groups.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import java.util.Objects;

/**
 * 合并规则带自定义条件时的分组键：相等字段组成的键加上条件脚本。
 */
class EqualKeyAndJs {

    String key;
    String js;

    @Override
    public int hashCode() {
        return Objects.hash(key, js);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        EqualKeyAndJs other = (EqualKeyAndJs) obj;
        return Objects.equals(key, other.key) && Objects.equals(js, other.js);
    }
}
