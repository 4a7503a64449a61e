/*
 * Holds one train ticket image record: bill number, consumption detail id, file name and image
 * address, plus the ticket's train code, seat, stations, times, carriage, price, passenger name,
 * ticket number and serial number. It extends AbstractOrderModel like PlaneOrderModel, but it has
 * no constructor, no entity annotation and no KDTripField flags. Its inherited fields therefore
 * keep whatever AbstractOrderModel gives them. Every member is a plain getter or setter that
 * stores or returns the value as given.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;

public class TrainImageModel extends AbstractOrderModel {
    /**
     * 单据编号
     */
    private String billNo;
    /**
     * 消费明细ID
     */
    private String consumpDetailId;//消费明细内码
    /**
     * 文件名
     */
    private String fileName;
    /**
     * 图片下载地址
     */
    private String imageAddress;
    /**
     * 主订单号
     */
    private String orderId;
    /**
     * 车次
     */
    private String trainCode;
    /**
     * 座位类型描述
     */
    private String seatTypeDesc;
    /**
     * 出发时间
     */
    private String fromTime;
    /**
     * 到达时间
     */
    private String arriveTime;
    /**
     * 出发车站
     */
    private String fromStation;
    /**
     * 到达车站
     */
    private String arriveStation;

    /**
     * 车箱信息
     */
    private String trainBox;
    /**
     * 车票金额
     */
    private BigDecimal ticketPrice;
    /**
     * 用户姓名
     */
    private String userName;
    /**
     * 车票号
     */
    private String trainTicketNum;
    /**
     * 交易流水号
     */
    private String serialNumber;
    /**
     * 图片后缀
     */
    private String imageSuffixes;

    public String getBillNo( ) {
        return billNo;
    }

    public void setBillNo( String billNo ) {
        this.billNo = billNo;
    }

    /**
     * The consumption detail id is kept as text, not as a number.
     */
    public String getConsumpDetailId( ) {
        return consumpDetailId;
    }

    public void setConsumpDetailId( String consumpDetailId ) {
        this.consumpDetailId = consumpDetailId;
    }

    public String getFileName( ) {
        return fileName;
    }

    public void setFileName( String fileName ) {
        this.fileName = fileName;
    }

    public String getImageAddress( ) {
        return imageAddress;
    }

    public void setImageAddress( String imageAddress ) {
        this.imageAddress = imageAddress;
    }

    /**
     * The main order number is kept as a String exactly as given.
     */
    public String getOrderId( ) {
        return orderId;
    }

    public void setOrderId( String orderId ) {
        this.orderId = orderId;
    }

    public String getTrainCode( ) {
        return trainCode;
    }

    public void setTrainCode( String trainCode ) {
        this.trainCode = trainCode;
    }

    public String getSeatTypeDesc( ) {
        return seatTypeDesc;
    }

    public void setSeatTypeDesc( String seatTypeDesc ) {
        this.seatTypeDesc = seatTypeDesc;
    }

    /**
     * fromTime and arriveTime are strings, not Dates as in PlaneOrderModel, so setting them does
     * no parsing and does not check that departure comes before arrival.
     */
    public String getFromTime( ) {
        return fromTime;
    }

    public void setFromTime( String fromTime ) {
        this.fromTime = fromTime;
    }

    public String getArriveTime( ) {
        return arriveTime;
    }

    public void setArriveTime( String arriveTime ) {
        this.arriveTime = arriveTime;
    }

    public String getFromStation( ) {
        return fromStation;
    }

    public void setFromStation( String fromStation ) {
        this.fromStation = fromStation;
    }

    public String getArriveStation( ) {
        return arriveStation;
    }

    public void setArriveStation( String arriveStation ) {
        this.arriveStation = arriveStation;
    }

    public String getTrainBox( ) {
        return trainBox;
    }

    public void setTrainBox( String trainBox ) {
        this.trainBox = trainBox;
    }

    /**
     * ticketPrice is a BigDecimal that stays null until set; nothing here treats null as zero.
     */
    public BigDecimal getTicketPrice( ) {
        return ticketPrice;
    }

    public void setTicketPrice( BigDecimal ticketPrice ) {
        this.ticketPrice = ticketPrice;
    }

    public String getUserName( ) {
        return userName;
    }

    public void setUserName( String userName ) {
        this.userName = userName;
    }

    /**
     * The ticket number and the serial number are separate strings and neither is derived from the
     * other.
     */
    public String getTrainTicketNum( ) {
        return trainTicketNum;
    }

    public void setTrainTicketNum( String trainTicketNum ) {
        this.trainTicketNum = trainTicketNum;
    }

    public String getSerialNumber( ) {
        return serialNumber;
    }

    public void setSerialNumber( String serialNumber ) {
        this.serialNumber = serialNumber;
    }

    /**
     * Same name and type as imageSuffixes in PlaneOrderModel.
     */
    public String getImageSuffixes( ) {
        return imageSuffixes;
    }

    public void setImageSuffixes( String imageSuffixes ) {
        this.imageSuffixes = imageSuffixes;
    }
}
