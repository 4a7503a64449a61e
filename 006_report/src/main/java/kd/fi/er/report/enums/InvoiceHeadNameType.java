/*
 * Maps invoice header type codes to display names. Each constant pairs a code string with a name
 * fetched through ResManager.loadKDString, using a Chinese default text, a resource key and the
 * fi-er-report project. The static getName(String) looks a code up and returns its name.
 */
package kd.fi.er.report.enums;

import kd.bos.dataentity.resource.ResManager;

/*
*发票类型头字段名称
*/
public enum InvoiceHeadNameType {
	/**
	 * Codes are not consecutive: "7" and "8" have no constant, so getName("7") returns null.
	 */
	PLANEHOTEL_EXP(getPLANEHOTEL_EXP(),"0"),//机票住宿费
	PLANE_EXP(getPPLANE_EXP(),"1"),//机票费
	REFUND_EXP(getREFUND_EXP(),"2"),//退票费
	PROXYSERVICE_EXP(getPROXYSERVICE_EXP(),"3"),//代理服务费
	PLANETICET_EXP(getPLANETICET_EXP(),"4"),//机票签证费
	PLANECAR_EXP(getPLANECAR_EXP(),"5"),//机票用车费
	TRIPSERVICE_EXP(getTRIPSERVICE_EXP(),"6"),//商旅服务费
	PROXYHOTEL_EXP(getPROXYHOTEL_EXP(),"9"),//代订住宿费
	INSURANCE_EXP(getINSURANCE_EXP(),"10");//保险费
	private String name ;
	private String value ;
	/**
	 * Each of these helpers runs once, while the enum constants are initialized. The names
	 * therefore keep whatever text ResManager returned at that moment and are never reloaded.
	 */
	private static String getPLANEHOTEL_EXP() {
		return ResManager.loadKDString("机票住宿费", "InvoiceHeadNameType_0", "fi-er-report", new Object[0]);
    }

    private static String getPPLANE_EXP() {
    	return ResManager.loadKDString("机票费", "InvoiceHeadNameType_1",
                "fi-er-report", new Object[0]);
    }

    private static String getREFUND_EXP() {
    	return ResManager.loadKDString("退票费", "InvoiceHeadNameType_2",
                "fi-er-report", new Object[0]);
    }
    
    private static String getPROXYSERVICE_EXP() {
    	return ResManager.loadKDString("代理服务费", "InvoiceHeadNameType_3",
                "fi-er-report", new Object[0]);
    }
    
    private static String getPLANETICET_EXP() {
    	return ResManager.loadKDString("机票签证费", "InvoiceHeadNameType_4",
                "fi-er-report", new Object[0]);
    }
    
    private static String getPLANECAR_EXP() {
    	return ResManager.loadKDString("机票用车费", "InvoiceHeadNameType_5",
                "fi-er-report", new Object[0]);
    }
    
    private static String getTRIPSERVICE_EXP() {
    	return ResManager.loadKDString("商旅服务费", "InvoiceHeadNameType_6",
                "fi-er-report", new Object[0]);
    }
    
    /**
     * Resource keys follow declaration order rather than codes: key _7 serves code "9", and key _8
     * below serves code "10".
     */
    private static String getPROXYHOTEL_EXP() {
    	return ResManager.loadKDString("代订住宿费", "InvoiceHeadNameType_7",
                "fi-er-report", new Object[0]);
    }
    
    private static String getINSURANCE_EXP() {
    	return ResManager.loadKDString("保险费", "InvoiceHeadNameType_8",
                "fi-er-report", new Object[0]);
    }
    InvoiceHeadNameType(String name,String value){
		this.name =name;
		this.value =value;
    }

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * Scans all nine constants in declaration order and returns the first name whose code equals
	 * the argument. For example, "3" yields the PROXYSERVICE_EXP name. Since equals is called on
	 * the constant's code, a null or unknown argument matches nothing and returns null.
	 */
	public static String getName(String value){
		for (InvoiceHeadNameType headNameType : InvoiceHeadNameType.values()) {
			if(headNameType.getValue().equals(value)){
				return headNameType.name;
			}
		}	
		return null;
	}

	 
}
