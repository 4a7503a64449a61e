package kd.fi.er.business.daily.reimburse;

import kd.bos.dataentity.resource.ResManager;

/**
 * Loan write-off modes (parameter er010): "1" writes off by original currency, "2" by local
 * currency.
 */
public enum WriteOffTypeEnum {
    ORGI_WO("1"),
    CURR_WO("2");

    private String value;

    WriteOffTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        // Any value other than ORGI_WO reads as local-currency write-off, so a new constant would
        // need its own branch here.
        if (this == ORGI_WO) {
            return ResManager.loadKDString("原币核销", "WriteOffTypeEnum_0", "fi-er-business", new Object[0]);
        }
        return ResManager.loadKDString("本位币核销", "WriteOffTypeEnum_1", "fi-er-business", new Object[0]);
    }
}
