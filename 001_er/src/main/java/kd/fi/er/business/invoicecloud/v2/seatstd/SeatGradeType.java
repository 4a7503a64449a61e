/*
 * Key and name contract that the air, ship and train grade enums implement.
 */
package kd.fi.er.business.invoicecloud.v2.seatstd;

/**
 * 车船机座位等级：编码（即座位等级标准 er_seatgradestd 的编码）和名称。
 */
public interface SeatGradeType {

    String getKey();

    String getName();
}
