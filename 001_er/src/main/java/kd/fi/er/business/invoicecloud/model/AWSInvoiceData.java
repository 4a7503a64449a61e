/*
 * Plain bean of invoice deduction fields for fastjson output. Only canBeDeduction has custom
 * handling: it is written through the nested serializer as the string "1" or "0" instead of a JSON
 * boolean. The other fields use default fastjson handling.
 */
package kd.fi.er.business.invoicecloud.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;

public class AWSInvoiceData {

    private String serialNo;
    /**
     * The annotation sends only this field through BooleanObjectSerializer. The primitive boolean
     * reaches that serializer boxed as a Boolean object.
     */
    @JSONField(serializeUsing = BooleanObjectSerializer.class)
    private boolean canBeDeduction;
    private BigDecimal entryAmount;
    private BigDecimal outputAmount;
    private String outputReason;
    private String invoiceResource;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public boolean getCanBeDeduction() {
        return canBeDeduction;
    }

    public void setCanBeDeduction(boolean canBeDeduction) {
        this.canBeDeduction = canBeDeduction;
    }

    public BigDecimal getEntryAmount() {
        return entryAmount;
    }

    public void setEntryAmount(BigDecimal entryAmount) {
        this.entryAmount = entryAmount;
    }

    public String getOutputReason() {
        return outputReason;
    }

    public void setOutputReason(String outputReason) {
        this.outputReason = outputReason;
    }

    public BigDecimal getOutputAmount() {
        return outputAmount;
    }

    public void setOutputAmount(BigDecimal outputAmount) {
        this.outputAmount = outputAmount;
    }

    public String getInvoiceResource() {
        return invoiceResource;
    }

    public void setInvoiceResource(String invoiceResource) {
        this.invoiceResource = invoiceResource;
    }

    /**
     * 将布尔值序列化为 "1" / "0"
     */
    public static class BooleanObjectSerializer implements ObjectSerializer {

        /**
         * Writes "1" for true and "0" for false. jsonSerializer.write with a String emits a quoted
         * JSON string, not a number or a boolean.
         */
        @Override
        public void write(JSONSerializer jsonSerializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
            System.out.println("a");
            // The instanceof check also filters out null, since null is never an instance of
            // Boolean. For any value that is not a Boolean, the method writes nothing at all.
            if(object instanceof Boolean){
                Boolean bool = (Boolean)object;
                jsonSerializer.write(bool ? "1" : "0");
            }
        }
    }


}
