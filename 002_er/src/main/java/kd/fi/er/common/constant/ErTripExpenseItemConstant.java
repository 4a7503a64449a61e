/*
 * Maps trip expense-item attributes to string codes and groups those codes into three fixed lists:
 * vehicle, other and subsidy. A static block fills the lists once, after the enum constants are
 * created.
 */
package kd.fi.er.common.constant;

import java.util.ArrayList;
import java.util.List;

/**
 * ErTripExpenseItemConstant
 */
public class ErTripExpenseItemConstant {

    /*交通工具属性*/
    public enum Attribute {
        Empty("0"),//空
        Subsidy("1"),//补贴
        AirPlane("2"),//飞机
        Car("3"),//汽车
        Train("4"),//火车
        Accommodation("5"),//住宿费
        /**
         * Codes are not in declaration order: Ship is "7" and OTHER is "6", so ordinal() does not
         * equal the code.
         */
        Ship("7"),//船舶
        OTHER("6");//其他

        /**
         * The getters return these lists themselves, not copies, so a change made by one caller is
         * seen by every later caller.
         */
        private static List<String> vehicleList = new ArrayList<>(4);
        private static List<String> otherList = new ArrayList<>(2);
        private static List<String> SubsidyList = new ArrayList<>(2);

        static {
            vehicleList.add(AirPlane.getValue());
            vehicleList.add(Train.getValue());
            vehicleList.add(Car.getValue());
            vehicleList.add(Ship.getValue());
            otherList.add(OTHER.getValue());
            otherList.add(Empty.getValue());
            SubsidyList.add(ErTripExpenseItemConstant.Attribute.Subsidy.getValue());
            SubsidyList.add(ErTripExpenseItemConstant.Attribute.Accommodation.getValue());
        }
        //交通工具
        public static List<String> getVehicleLst() {
            return vehicleList;
        }
        //其他
        public static List<String> getOtherLst() {
            return otherList;
        }
        //补贴
        public static List<String> getSubsidyLst(){
           return SubsidyList;
        }
        private String value;

        Attribute(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    }
}
