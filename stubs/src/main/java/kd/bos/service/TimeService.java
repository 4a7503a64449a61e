// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.service;

public class TimeService {
    public Object getCurrentSystemTime() {
        return null;
    }
}
