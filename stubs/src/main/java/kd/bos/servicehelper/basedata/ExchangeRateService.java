// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.basedata;

import java.util.Date;

public class ExchangeRateService {
    public static boolean getRateConversionConfig(Long values, Long values2, Date bizDate) {
        return false;
    }
}
