// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.service;

import java.util.Date;

/** The platform's clock. */
public class TimeService implements ITimeService {
    public Date getCurrentSystemTime() {
        return new Date();
    }
}
