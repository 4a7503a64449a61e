/*
 * Formats amounts in the current user's number format by passing the request user's id, a currency
 * sign and a precision to AmountUtils.formatMoneyByUser. setAmountLabel writes the result into a
 * form label, using the currency's sign and precision.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;

/**
 * @Description 按当前用户格式显示金额
 */
public class AmountFormatsUtil {

    // 按当前用户格式化金额
    public static String getLabelAmountAfterFormat(BigDecimal amount,int precition) {
       return getLabelAmountAfterFormat("",amount,precition);
    }
    // 按当前用户格式化金额，带币别符号
    public static String getLabelAmountAfterFormat(String currencySign,BigDecimal amount,int precition) {
        // The request user id is parsed with Long.parseLong, so a non-numeric id throws
        // NumberFormatException.
        return AmountUtils.formatMoneyByUser(Long.parseLong(RequestContext.get().getUserId()),currencySign,precition,amount);
    }

    // 按币别精度和符号设置金额标签，精度为0时按10位处理
    public static void setAmountLabel(Label labelId,DynamicObject currency,BigDecimal amount) {
        // Does nothing when the label or the currency is null; for example, amtprecision 2 with
        // sign "$" formats with two decimals and that sign.
        if (currency != null && labelId != null) {
            int amountPrecition = currency.getInt("amtprecision");
            amountPrecition = 0 == amountPrecition ? 10 : amountPrecition;
            String currencySign = currency.getString("sign");
            labelId.setText(getLabelAmountAfterFormat(currencySign,amount, amountPrecition));
            return;
        }
    }
}
