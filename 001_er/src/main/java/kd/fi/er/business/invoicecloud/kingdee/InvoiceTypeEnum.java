/*
 * Maps invoice type codes, held as strings such as "1" or "29", to localized display names. Each
 * constant pairs a code with a MultiLangEnumBridge, and each bridge is built by a private factory
 * method from a resource id and the fi-er-business project. getByValue turns a code back into its
 * constant, and getKey produces that constant's display text. Codes 6 and 22 have no constant, so
 * looking them up gives null.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import java.util.Optional;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.common.enums.MultiLangEnumBridge;

/**
 * 发票类型枚举
 */
public enum InvoiceTypeEnum {
	/**
	 * NULL is an ordinary constant for the code "0", not Java null; getByValue returns it for "0".
	 */
	NULL(createKey0(), "0"),
	key_1(createKey1(), "1"),
	key_2(createKey2(), "2"),
	key_3(createKey3(), "3"),
	key_4(createKey4(), "4"),
	key_5(createKey5(), "5"),
	key_7(createKey7(), "7"),
	key_8(createKey8(), "8"),
	key_9(createKey9(), "9"),
	key_10(createKey10(), "10"),
	key_11(createKey11(), "11"),
	key_12(createKey12(), "12"),
	key_13(createKey13(), "13"),
	key_14(createKey14(), "14"),
	key_15(createKey15(), "15"),
	key_16(createKey16(), "16"),
	key_17(createKey17(), "17"),
	key_18(createKey18(), "18"),
	key_19(createKey19(), "19"),
	key_20(createKey20(), "20"),
	key_21(createKey21(), "21"),
	key_23(createKey23(), "23"),
	key_24(createKey24(), "24"),
	key_25(createKey25(), "25"),
	key_26(createKey26(), "26"),
	key_27(createKey27(), "27"),
	key_28(createKey28(), "28"),
	key_29(createKey29(), "29");

	
	/**
	 * Uses the loadKDString overload that takes a format-argument array, and passes an empty one
	 * because the text has no placeholders.
	 */
	private static MultiLangEnumBridge createKey0() {
		return new MultiLangEnumBridge(ResManager.loadKDString("空","InvoiceTypeEnum_0", "fi-er-business",
				new Object[0]),"InvoiceTypeEnum_0", "fi-er-business");
	}
	

    /**
     * Each factory resolves the display text through ResManager, then gives the bridge that text
     * together with the same resource id and project name.
     */
    private static MultiLangEnumBridge createKey1() {
        return new MultiLangEnumBridge(ResManager.loadKDString("普通电子发票", "InvoiceTypeEnum_1", "fi-er-business"),"InvoiceTypeEnum_1", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey2() {
        return new MultiLangEnumBridge(ResManager.loadKDString("电子发票专票", "InvoiceTypeEnum_2", "fi-er-business"),"InvoiceTypeEnum_2", "fi-er-business");
    }

    
    
    private static MultiLangEnumBridge createKey3() {
        return new MultiLangEnumBridge(ResManager.loadKDString("普通纸质发票", "InvoiceTypeEnum_3", "fi-er-business"),"InvoiceTypeEnum_3", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey4() {
        return new MultiLangEnumBridge(ResManager.loadKDString("专用纸质发票", "InvoiceTypeEnum_4", "fi-er-business"),"InvoiceTypeEnum_4", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey5() {
        return new MultiLangEnumBridge(ResManager.loadKDString("普通纸质卷票", "InvoiceTypeEnum_5", "fi-er-business"),"InvoiceTypeEnum_5", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey7() {
        return new MultiLangEnumBridge(ResManager.loadKDString("通用机打", "InvoiceTypeEnum_7", "fi-er-business"),"InvoiceTypeEnum_7", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey8() {
        return new MultiLangEnumBridge(ResManager.loadKDString("的士票", "InvoiceTypeEnum_8", "fi-er-business"),"InvoiceTypeEnum_8", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey9() {
        return new MultiLangEnumBridge(ResManager.loadKDString("火车票", "InvoiceTypeEnum_9", "fi-er-business"),"InvoiceTypeEnum_9", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey10() {
        return new MultiLangEnumBridge(ResManager.loadKDString("飞机票", "InvoiceTypeEnum_10", "fi-er-business"),"InvoiceTypeEnum_10", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey11() {
        return new MultiLangEnumBridge(ResManager.loadKDString("其他", "InvoiceTypeEnum_22", "fi-er-business"),"InvoiceTypeEnum_22", "fi-er-business");
    }
    private static MultiLangEnumBridge createKey12() {
        return new MultiLangEnumBridge(ResManager.loadKDString("机动车", "InvoiceTypeEnum_12", "fi-er-business"),"InvoiceTypeEnum_12", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey13() {
        return new MultiLangEnumBridge(ResManager.loadKDString("二手车", "InvoiceTypeEnum_13", "fi-er-business"),"InvoiceTypeEnum_13", "fi-er-business");
    }
    private static MultiLangEnumBridge createKey14() {
        return new MultiLangEnumBridge(ResManager.loadKDString("定额发票", "InvoiceTypeEnum_14", "fi-er-business"),"InvoiceTypeEnum_14", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey15() {
        return new MultiLangEnumBridge(ResManager.loadKDString("通行费", "InvoiceTypeEnum_15", "fi-er-business"),"InvoiceTypeEnum_15", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey16() {
        return new MultiLangEnumBridge(ResManager.loadKDString("客运票", "InvoiceTypeEnum_16", "fi-er-business"),"InvoiceTypeEnum_16", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey17() {
        return new MultiLangEnumBridge(ResManager.loadKDString("过路过桥费", "InvoiceTypeEnum_17", "fi-er-business"),"InvoiceTypeEnum_17", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey18() {
        return new MultiLangEnumBridge(ResManager.loadKDString("车船税发票（专票）", "InvoiceTypeEnum_18", "fi-er-business"),"InvoiceTypeEnum_18", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey19() {
        return new MultiLangEnumBridge(ResManager.loadKDString("完税证明", "InvoiceTypeEnum_19", "fi-er-business"),"InvoiceTypeEnum_19", "fi-er-business");
    }
    private static MultiLangEnumBridge createKey20() {
        return new MultiLangEnumBridge(ResManager.loadKDString("轮船票", "InvoiceTypeEnum_20", "fi-er-business"),"InvoiceTypeEnum_20", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey21() {
        return new MultiLangEnumBridge(ResManager.loadKDString("海关缴款书", "InvoiceTypeEnum_21", "fi-er-business"),"InvoiceTypeEnum_21", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey23() {
        return new MultiLangEnumBridge(ResManager.loadKDString("通用机打电子发票", "InvoiceTypeEnum_23", "fi-er-business"),"InvoiceTypeEnum_23", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey24() {
        return new MultiLangEnumBridge(ResManager.loadKDString("火车退票", "InvoiceTypeEnum_24", "fi-er-business"),"InvoiceTypeEnum_24", "fi-er-business");
    }
    private static MultiLangEnumBridge createKey25() {
        return new MultiLangEnumBridge(ResManager.loadKDString("财政电子票据", "InvoiceTypeEnum_25", "fi-er-business"),"InvoiceTypeEnum_25", "fi-er-business");
    }
    private static MultiLangEnumBridge createKey26() {
        // Codes 26 to 29 give the bridge the literal text directly, with no ResManager call when
        // the constant is created; the resource id and project are still passed alongside.
        return new MultiLangEnumBridge("全电普票", "InvoiceTypeEnum_26", "fi-er-business");
    }
    private static MultiLangEnumBridge createKey27() {
        return new MultiLangEnumBridge("全电专票", "InvoiceTypeEnum_27", "fi-er-business");
    }
    private static MultiLangEnumBridge createKey28() {
        return new MultiLangEnumBridge("数电票（航空运输电子客票行程单）", "InvoiceTypeEnum_28", "fi-er-business");
    }
    private static MultiLangEnumBridge createKey29() {
        return new MultiLangEnumBridge("数电票（铁路电子客票）", "InvoiceTypeEnum_29", "fi-er-business");
    }

    /**
     * Scans the constants in declaration order and returns the first whose code equals value
     * exactly. Matching is case- and whitespace-sensitive, so " 1" finds nothing. A null or
     * unknown value, for example "6", yields null rather than an exception, so callers must check
     * the result.
     */
    public static InvoiceTypeEnum getByValue(String value) {
    	InvoiceTypeEnum[] values = values();
    	Optional<InvoiceTypeEnum> findFirst = Stream.of(values).filter(v -> v.getValue().equals(value)).findFirst();
		if (findFirst.isPresent()) {
			return findFirst.get();
		}
		return null;
	}
    
	/**
	 * Bridge holding the localized name; set once in the constructor.
	 */
	private MultiLangEnumBridge key;
	/**
	 * Invoice type code as a numeric string; this is what getByValue compares against.
	 */
	private String value;
	
	private InvoiceTypeEnum(MultiLangEnumBridge key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * Asks the bridge for the display text on every call instead of returning a stored string.
	 */
	public String getKey() {
		return key.loadKDString();
	}

	public String getValue() {
		return value;
	}
}
