/*
 * Lists the trip suppliers; each constant carries a string value equal to its own name.
 * getSupplierKeyMap translates lowercase supplier keys into those values.
 */
package kd.fi.er.business.trip.supplier;

import java.util.HashMap;
import java.util.Map;

public enum Supplier {
    ZHONGXING("ZHONGXING"),
    XIECHENG("XIECHENG"),
    CHAILVYIHAO("CHAILVYIHAO"),
    DIDI("DIDI"),
    MEITUAN("MEITUAN"),
    GAODE("GAODE")
    ;

    private String value;

    Supplier(String value) {
        this.value = value;

    }

    public String getValue() {
        return value;
    }
    //供应商标识与供应商枚举值的对应关系
    public static Map<String, String> getSupplierKeyMap() {
        Map<String, String> supplierMap = new HashMap<>();
        supplierMap.put("bee",ZHONGXING.getValue());
        supplierMap.put("corp", XIECHENG.getValue());
        supplierMap.put("travelnoone", CHAILVYIHAO.getValue());
        supplierMap.put("didi", DIDI.getValue());
        supplierMap.put("meituan", MEITUAN.getValue());
        supplierMap.put("gaode", GAODE.getValue());
        return supplierMap;
    }
}
