/*
 * Holds the keys of the invoice entries and their fields as public static final String constants,
 * with no methods or state. Each value is a compile-time constant, so Java copies the literal into
 * every class that uses it, and a changed value only reaches callers after they are recompiled.
 * Keys are compared as exact strings, and case matters: every value here is lower case except
 * "uploadSeq". Two names can share one value. The same Chinese comment can also sit over different
 * keys: 商品名称 covers "invoicegoodsname" and "goodsname", and 燃油附加费 covers "airconstfee" and
 * "invoicefuelsurcharge". So choose a constant by its value, not by its comment.
 */
package kd.fi.er.common.constant.formproperties.mainbill;

/**
 * 发票信息分录
 */
public class InvoiceEntry {

    /**
     * Key of the invoice entry itself. The class is flat, so nothing here ties a field key such as
     * INVOICE_INVOICENO to this entry; the caller pairs them. PublicReimburseBill.INVOICEENTRY
     * holds the same "invoiceentry", so both constants name one entry.
     */
    public final static String INVOICEENTRY = "invoiceentry";
    /**
     * Key of the invoice item entry. Only the INVOICE_ITEM_ prefix groups its keys: tax rate, tax
     * amount, goods name, model, unit, unit price, goods code and the offset flag. Two keys in
     * that group, "itementryid" and "invoiceheadentryid", are documented as references to an
     * expense and to an invoice.
     */
    public final static String INVOICEITEMENTRY = "invoiceitementry";
    /**
     * Key of the invoiceandexpense entry. The two INVOICE_EXPENSE_ keys, "expenseentryid" and
     * "invoiceentryid", carry the same 引用费用 and 引用发票 comments as the INVOICE_ITEM_ pair but hold
     * different values. So the prefix, not the comment, decides which reference key applies.
     */
    public final static String INVOICEANDEXPENSE = "invoiceandexpense";
    /**
     * 发票类型
     */
    public final static String INVOICE_INVOICETYPE = "invoicetype";
    /**
     * 发票号码
     */
    public final static String INVOICE_INVOICENO = "invoiceno";
    /**
     * 发票代码
     */
    public final static String INVOICE_INVOICECODE = "invoicecode";
    /**
     * 	原币发票总金额，不含税金额
     */
    public final static String INVOICE_TOTALAMOUNT = "totalamount";
    /**
     * 	发票上的税率
     */
    public final static String INVOICE_TAXRATE_INVOICE = "taxrate_invoice";
    /**
     * Holds "alltaxrate", the same value as INVOICE_ALLTAXRATE further down, whose comment calls
     * it the summed tax of all invoice detail lines. Both names resolve to one key and read the
     * same field. Editing one value without the other would split them onto two different keys.
     */
    public final static String INVOICE_ALL_TAX_RATE = "alltaxrate";

    /**
     * 	发票上的税额
     */
    public final static String INVOICE_TAXAMOUNT_INVOICE = "taxamount_invoice";
    /**
     * 	保存原始发票在台账中的索引值
     */
    public final static String INVOICE_SERIALNO = "serialno";
    /**
     * 	发票备注
     */
    public final static String INVOICE_REMARK_INVOICE = "remark_invoice";
    /**
     * 	销售方名称
     */
    public final static String INVOICE_MAKEOUTCOMPNAME = "makeoutcompname";
    /**
     * 	发票份数
     */
    public final static String INVOICE_COUNT = "count";
    /**
     * 是否发票云发票
     */
    public final static String INVOICE_FROMINVOICECLOUD = "frominvoicecloud";
    /**
     * 购买方组织
     */
    public final static String INVOICE_BUYERORG = "buyerorg";
    /**
     * 报销单冲销的发票号码
     */
    public final static String INVOICE_OFFSET_INVOICE = "offset_invoice";

    /**
     * 调增调减金额
     */
    public final static String INVOICE_OFFSETAMOUNT = "offsetamount";

    /**
     * 本次报销金额
     */
    public final static String INVOICE_INOUTAMOUNT = "inoutamount";

    /**
     * 过境金额不一致说明
     */
    public final static String INVOICE_REASONFORTRANSFEROUT = "reasonfortransferout";

    /**
     * 发票购买方名称
     */
    public final static String INVOICE_BUYERORGNAME = "buyerorgname";
    /**
     * 发票提示信息
     */
    public final static String INVOICE_VALIDATEMESSAGE = "validatemessage";
    /**
     * 开票日期
     */
    public final static String INVOICE_INVOICEDATE = "invoicedate";
    /**
     * 发票是否匹配明细费用
     */
    public final static String INVOICE_ISMAPEXPENSE = "ismapexpense";
    /**
     * 商业折扣金额
     */
    public final static String INVOICE_EXCLUDEAMOUNT = "excludeamount";

    /***
     * 发票累团号
     */
    public final static String INVOICE_SEQUENCENUM = "sequencenum";

    /**
     * 火车票电子改签信息
     */
    public final static String INVOICE_SEQUENCENUMINFO = "sequencenuminfo";

    /**
     * 火车票电子改签详情
     */
    public final static String INVOICE_TICKETCHANGES="ticketchanges";

    /**
     * 购买方税号
     */
    public final static String INVOICE_BUYERTAXNO = "buyertaxno";

    /**
     * 销售方方税号
     */
    public final static String INVOICE_SALERTAXNO = "salertaxno_h";

    /**
     * 发票是否已更改
     */
    public final static String INVOICE_INVOICEISCHANGE = "invoiceischange";

    /**
     * 所有发票明细合计不含税金额
     */
    public final static String INVOICE_INVOICENOTAXAMOUNT = "invoicenotaxamount";

    /**
     * 交通电子发票 行程单号
     */
    public final static String INVOICE_TRANSPORTNOTE="transportnote";

    /**
     * 交通电子发票 席别
     */
    public final static String INVOICE_SEATGRADE="seatgrade";

    /**
     * 到达省市
     */
    public final static String INVOICE_IDESTPROVINCE="idestprovince";

    /**
     *出发省市
     */
    public final static String INVOICE_ISTARTPROVINCE="istartprovince";

    /**
     * 目的城市
     */
    public final static String INVOICE_IDESTCITY="idestcity";

    /**
     * 国外发票专用币别
     */
    public final static String INVOICE_IE_VALIDATEST="ie_validatest";

    /**
     * 到达城市
     */
    public final static String INVOICE_INVOICETOCITY="invoicetocity";

    /**
     * 出发城市
     */
    public final static String INVOICE_INVOICEFROMCITY="invoicefromcity";

    /**
     * 出发地
     */
    public final static String INVOICE_INVOICEFROM="invoicefrom";

    /**
     * 所有发票明细合计税额
     */
    public final static String INVOICE_ALLTAXRATE="alltaxrate";

    /**
     * 航空电子客票行程单机建费
     */
    public final static String INVOICE_INVOICEAIRPORTCONSTFEE="invoiceairportconstfee";

    /**
     * 定额发票出发城市
     */
    public final static String INVOICE_ISTARTCITY="istartcity";

    /**
     * 乘机人
     */
    public final static String INVOICE_PASSENGERNAME="passengername";

    /**
     * 航班号/车次
     */
    public final static String INVOICE_FLIGHTTRAINNUMS="flighttrainnums";

    /**
     * 冲销发票来源单据表单标识
     */
    public final static String INVOICE_INVOICESRCBILLTYPE="invoicesrcbilltype";

    /**
     * 冲销发票来源单据分录ID
     */
    public final static String INVOICE_INVOICESRCENTRYID="invoicesrcentryid";

    /**
     * 冲销发票来源单据ID
     */
    public final static String INVOICE_INVOICESRCBILLID="invoicesrcbillid";

    /**
     * 是否补录发票
     */
    public final static String INVOICE_ISSUPPLEMENT="issupplement";

    /**
     * 补录发票生成时间
     */
    public final static String INVOICE_BILLCREATETIME="billcreatetime";

    /**
     * 待抵名称
     */
    public final static String INVOICE_PASSVERIFYBUYERNAME="passverifybuyername";

    /**
     * 待抵税号
     */
    public final static String INVOICE_PASSVERIFYBUYERTAXNO="passverifybuyertaxno";

    /**
     * 是否个人电子票
     */
    public final static String INVOICE_PERSONALINVOICE ="personalinvoice";

    /**
     * 发票币别
     */
    public final static String INVOICE_INVOICECURRENCY="invoicecurrency";

    /**
     * 商品名称
     */
    public final static String INVOICE_INVOICEGOODSNAME="invoicegoodsname";

    /**
     * 含税税率
     */
    public final static String INVOICE_INVOICEALLTAXCODE="invoicealltaxcode";
    /**
     * 购买方身份证号
     */
    public final static String INVOICE_CUSTOMERIDNUMBER = "customeridnumber";
    /**
     * 燃油附加费
     */
    public final static String INVOICE_AIRCONSTFEE = "airconstfee";
    /**
     * 保险费
     */
    public final static String INVOICE_INSURANCEPREMIUM = "insurancepremium";
    /**
     * 其它税额合计
     */
    public final static String INVOICE_OTHERTOTALTAXAMOUNT = "othertotaltaxamount";

    /**
     * 是否红字发票
     */
    public final static String INVOICE_IS_RED = "isred";

    /**
     * 发票所属区域
     */
    public final static String REGION = "region";

    /**
     * 发票是否查重
     */
    public final static String INVOICE_IS_XBRL = "isxbrl";

    /**
     * 引用费用
     */
    public final static String INVOICE_EXPENSE_EXPENSEENTRYID = "expenseentryid";

    /**
     * 引用发票
     */
    public final static String INVOICE_EXPENSE_INVOICEENTRYID = "invoiceentryid";

    /**
     * 引用费用
     */
    public final static String INVOICE_ITEM_EXPENSEENTRYID = "itementryid";

    /**
     * 引用发票
     */
    public final static String INVOICE_ITEM_INVOICEENTRYID = "invoiceheadentryid";
    /**
     * 值税率
     */
    public final static String INVOICE_ITEM_INVOICEITEMTAXRATE = "invoiceitemtaxrate";
    /**
     * 税额
     */
    public final static String INVOICE_ITEM_INVOICEITEMTAXAMOUT = "invoiceitemtaxamout";
    /**
     * 商品名称
     */
    public final static String INVOICE_ITEM_GOODSNAME = "goodsname";
    /**
     * 商品模型
     */
    public final static String INVOICE_ITEM_MODEL = "specmodel";
    /**
     * 单位
     */
    public final static String INVOICE_ITEM_UNIT = "unit";
    /**
     * 单价
     */
    public final static String INVOICE_ITEM_UNITPRICE = "unitprice";
    /**
     * 商品编号
     */
    public final static String INVOICE_ITEM_GOODSCODE = "goodscode";

    /**
     * 发票明细是否已冲销报销单
     */
    public final static String INVOICE_ITEM_INVOICEITEMOFFSET = "invoiceitemoffset";

    /**
     * 发票显示顺序
     */
    public final static String INVOICE_UPLOADSEQ = "uploadSeq";

    /**
     * 发票与报销单冲抵金额
     */
    public final static String INVOICE_CLOUD_OFFSET = "invoicecloudoffset";

    /**
     * 出发日期
     */
    public final static String INVOICE_START_DATE = "invoicestartdate";

    /**
     * 到达日期
     */
    public final static String INVOICE_END_DATE = "invoiceenddate";

    /**
     *出发时间
     */
    public final static String INVOICE_CITY = "invoicecity";

    /**
     * 到达时间
     */
    public final static String INVOICE_AIRTIME = "invoiceairtime";

    /**
     * 航空电子行程单购买方地址电话
     */
    public final static String INVOICE_BUYER_ADDRESS_PHONE = "invoicebuyeraddressphone";

    /**
     * 燃油附加费
     */
    public final static String INVOICE_FUELSURCHARGE = "invoicefuelsurcharge";

    /**
     * 行程单背书栏
     */
    public final static String INVOICE_ENDORSEMENT = "endorsement";

}
