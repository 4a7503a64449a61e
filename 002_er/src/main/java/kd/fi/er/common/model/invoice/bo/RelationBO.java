/*
 * Holds the matching state of one candidate item against a set of factors and ranks two candidates
 * against each other. After construction with an item id and a priority list, callers fill
 * factorMap and invoiceOtherMapFactorList with the factors in play. They then report each
 * comparison through one of the two setMapResult methods. Finally they either ask realMapResult
 * whether every factor matched, or call compareTo to order two candidates factor by factor in
 * priority order. rightCount and the two result maps are the shared state those calls update, and
 * init clears them so the object can be scored again.
 */
package kd.fi.er.common.model.invoice.bo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelationBO {
    private Long itemId = 0L;
    private Map<String, Object> factorMap = new HashMap<String, Object>();
    private List<InvoiceOtherMapFactor> invoiceOtherMapFactorList = new ArrayList<>();
    private long createOrgId;
    private Date modifyTime;
    //关联票据类型
    private String relbilltype;

    /**
     * Counts true results reported through either setMapResult, one per call rather than one per
     * distinct key; getAccordWith and getRightCount both return it.
     */
    private int rightCount;
    private Map<String, InvoiceTextFactorMappingReslut> otherFactorMapResult = new HashMap<String,
            InvoiceTextFactorMappingReslut>();

    /**
     * Only ever receives true values from setMapResult, so a key that failed is simply absent, and
     * compare reads an absent key as false.
     */
    private Map<String, Boolean> factorMapResult = new HashMap<String, Boolean>();

    /**
     * Stored as the reference passed in, not copied; compareTo walks this object's list only,
     * never the other object's.
     */
    private List<String> priorityList = new ArrayList<>();

    public RelationBO(Long itemId, List<String> priorityList) {
        // Runs before the fields are assigned; init is final, so a subclass cannot change what the
        // constructor runs.
        init();
        this.itemId = itemId;
        this.priorityList = priorityList;
    }


    public Long getItemId() {
        return itemId;
    }

    public Object getFactorInfo(String key) {
        return factorMap.get(key);
    }

    public void putFactorInfo(String key, Object value) {
        this.factorMap.put(key, value);
    }


    public int getAccordWith() {
        return rightCount;
    }

    public Map<String, InvoiceTextFactorMappingReslut> getOtherFactorMapResult() {
        return otherFactorMapResult;
    }

    public void setOtherFactorMapResult(Map<String, InvoiceTextFactorMappingReslut> otherFactorMapResult) {
        this.otherFactorMapResult = otherFactorMapResult;
    }

    public Map<String, Boolean> getFactorMapResult() {
        return factorMapResult;
    }

    public void setFactorMapResult(Map<String, Boolean> factorMapResult) {
        this.factorMapResult = factorMapResult;
    }

    public Map<String, Object> getFactorMap() {
        return factorMap;
    }

    public void setFactorMap(Map<String, Object> factorMap) {
        this.factorMap = factorMap;
    }

    public int getRightCount() {
        return rightCount;
    }

    public void setRightCount(int rightCount) {
        this.rightCount = rightCount;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    /**
     * A false call changes nothing; a true call stores the key and adds one to rightCount.
     */
    public void setMapResult(boolean result, String key) {
        if (result) {
            rightCount++;
            this.factorMapResult.put(key, true);
        }
    }

    /**
     * Keeps one result per factorKey and mapType, creating the holder for a factorKey on first
     * use.
     */
    public void setMapResult(boolean result, String factorKey, String mapType) {
        InvoiceTextFactorMappingReslut mapResult = this.otherFactorMapResult.get(factorKey);
        if (null == mapResult) {
            mapResult = new InvoiceTextFactorMappingReslut();
            otherFactorMapResult.put(factorKey, mapResult);
        }
        // A stored false is replaced by a later true, but a stored true is never replaced by
        // false, so the kept value is the OR of all calls: false then true keeps true, and true
        // then false keeps true.
        Boolean typeResult = mapResult.getMapResult().get(mapType);
        // 如果没有存过，则动态设置key的输结果；如果存过，且结果为false，则更新一次;
        if (null == typeResult) {
            mapResult.getMapResult().put(mapType, result);
        } else if (result) {
            mapResult.getMapResult().put(mapType, result);
        }
        if (result) {
            rightCount++;
        }
    }

    /**
     * Returns 1 when other is null; otherwise it walks this.priorityList and stops at the first
     * key where at least one side matched. It returns 1 when only this matched, -1 when only other
     * matched and 0 when both matched. It returns -2 when neither matched at any key. Example:
     * with priorities [A, B] and both sides matched on A, the result is 0 even if only this
     * matched B.
     */
    public int compareTo(RelationBO other) {

        if (other == null) {
            return 1;
        }

        for (String key : this.priorityList) {
            // When this object holds an other-type result for the key, other must hold one too,
            // since other's entry is read without a null check.
            InvoiceTextFactorMappingReslut thisFactor = this.otherFactorMapResult.get(key);
            if (null != thisFactor) {
                //匹配引单
                Boolean thisResult = thisFactor.getMapResult().get("0");
                Boolean otherResult = other.getOtherFactorMapResult().get(key).getMapResult().get("0");
                int compareResult = this.compare(thisResult, otherResult);
                // -2 on mapping type "0" means neither side matched it, so mapping type "1"
                // decides instead.
                if (compareResult == -2) {
                    //匹配报销单
                    thisResult = thisFactor.getMapResult().get("1");
                    otherResult = other.getOtherFactorMapResult().get(key).getMapResult().get("1");
                    compareResult = this.compare(thisResult, otherResult);
                }
                if (compareResult != -2) {
                    return compareResult;
                }
            } else {
                Boolean thisResult = this.factorMapResult.get(key);
                Boolean otherResult = other.getFactorMapResult().get(key);
                int compareResult = this.compare(thisResult, otherResult);
                if (compareResult != -2) {
                    return compareResult;
                }
            }
        }
        return -2;
    }

    /**
     * A null result on either side counts as false before the four cases are checked.
     */
    private int compare(Boolean thisResult, Boolean otherResult) {
        if (null == thisResult) {
            thisResult = false;
        }
        if (null == otherResult) {
            otherResult = false;
        }

        if (thisResult && otherResult) {
            return 0;
        }

        if (!thisResult && !otherResult) {
            return -2;
        }

        if (thisResult) {
            return 1;
        }

        if (otherResult) {
            return -1;
        }
        return -2;

    }


    public boolean realMapResult() {
        // 任何字段都没有打开、或则 打开的所有的字段都相同，则进行精确匹配
        int result = this.factorMap.size() + this.invoiceOtherMapFactorList.size();
        // Exact match needs one true result per factor. For example, two factorMap entries and one
        // other factor require rightCount 3. With no factors and no true results, 0 equals 0 and
        // the method returns true.
        if (result == this.rightCount) {
            return true;
        }
        return false;
    }

    /**
     * Clears only the result state; factorMap, invoiceOtherMapFactorList, itemId and priorityList
     * are kept, so the same factors can be matched again from zero.
     */
    public final void init() {
        this.rightCount = 0;
        this.factorMapResult = new HashMap<String, Boolean>();
        this.otherFactorMapResult = new HashMap<String, InvoiceTextFactorMappingReslut>();

    }

    /**
     * modifyTime, createOrgId and relbilltype are only stored and returned; no matching method
     * here reads them.
     */
    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public String getRelbilltype() {
        return relbilltype;
    }

    public void setRelbilltype(String relbilltype) {
        this.relbilltype = relbilltype;
    }

    /**
     * Describes one other-type factor: its mapping type, the invoice-side factor and the set of
     * factors it maps to. realMapResult counts each entry in the list as one factor that must
     * match.
     */
    public static class InvoiceOtherMapFactor {
        private String mappingType;
        private String invoiceFactor;
        private Set<String> mapFactor = new HashSet<>();

        public String getMappingType() {
            return mappingType;
        }

        public void setMappingType(String mappingType) {
            this.mappingType = mappingType;
        }

        public String getInvoiceFactor() {
            return invoiceFactor;
        }

        public void setInvoiceFactor(String invoiceFactor) {
            this.invoiceFactor = invoiceFactor;
        }

        public Set<String> getMapFactor() {
            return mapFactor;
        }

        public void setMapFactor(Set<String> mapFactor) {
            this.mapFactor = mapFactor;
        }

        @Override
        public String toString() {
            return "InvoiceOtherMapFactor{" +
                    "mappingType='" + mappingType + '\'' +
                    ", invoiceFactor='" + invoiceFactor + '\'' +
                    ", mapFactor=" + mapFactor +
                    '}';
        }
    }

    /**
     * 用于记录其他类型的因子的匹配结果
     * key是唯一标识，value:0表示借款，1表示报销
     */
    private static class InvoiceTextFactorMappingReslut {
        /**
         * Returned live by the getter, which is how setMapResult writes and compareTo reads the
         * per-type results.
         */
        private Map<String, Boolean> mapResult = new HashMap<>();

        public Map<String, Boolean> getMapResult() {
            return mapResult;
        }
    }

    public List<InvoiceOtherMapFactor> getInvoiceOtherMapFactorList() {
        return invoiceOtherMapFactorList;
    }

    public void setInvoiceOtherMapFactorList(List<InvoiceOtherMapFactor> invoiceOtherMapFactorList) {
        this.invoiceOtherMapFactorList = invoiceOtherMapFactorList;
    }

    public List<String> getPriorityList() {
        return priorityList;
    }

    public void setPriorityList(List<String> priorityList) {
        this.priorityList = priorityList;
    }


}
