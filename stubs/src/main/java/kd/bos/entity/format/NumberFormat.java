// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.Format;

/** How numbers are shown: fraction digits; getFormat gives a format for a user's settings. */
public class NumberFormat {
    private int minimumFractionDigits = 2;

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setMinimumFractionDigits(int digits) {
        this.minimumFractionDigits = digits;
    }

    /** A grouped decimal format with the fraction digits of the settings' number format. */
    public Format getFormat(FormatObject settings) {
        int digits = settings.getNumberFormat().getMinimumFractionDigits();
        DecimalFormat f = new DecimalFormat(digits > 0 ? "#,##0." + "0".repeat(digits) : "#,##0");
        return f;
    }
}
