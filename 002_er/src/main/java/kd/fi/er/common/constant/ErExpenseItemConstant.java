package kd.fi.er.common.constant;

/**
 * 费用项目
 */
public class ErExpenseItemConstant {

    /**
     * 报销额度控制方式（费用项目 reimburseamountctlmethod）
     */
    public enum ReimburseAmountCtlMethod {
        /** 按年控制 */
        Yearly("A"),
        /** 按月控制 */
        Monthly("B"),
        /** 按月累计控制 */
        Accumulative("C"),
        /** 按月控制(含指标) */
        MonthlyAndIndex("D"),
        /** 按季度控制 */
        Quarterly("E");

        private String value;

        ReimburseAmountCtlMethod(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * The method of the given value, null for an unknown one.
         */
        public static ReimburseAmountCtlMethod getEnumByValue(String value) {
            // The match is exact and case-sensitive; a lower-case letter, a null or an unknown
            // value gives null, which callers must handle.
            for (ReimburseAmountCtlMethod method : values()) {
                if (method.value.equals(value)) {
                    return method;
                }
            }
            return null;
        }
    }
}
