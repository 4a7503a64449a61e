// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.cache;

public class DistributeSessionlessCache {
    public void put(String redisKey, String text) {
    }
    public Object get(String redisKey) {
        return null;
    }
    public void remove(String redisKey) {
    }
    public void put(String redisKey, Object value) {
    }
}
