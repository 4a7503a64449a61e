// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.service;

import java.util.Date;

/** The platform's clock. */
public interface ITimeService {
    Date getCurrentSystemTime();
}
