// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.cache;

/** The caches of the process. */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final DistributeSessionlessCache sessionless = new DistributeSessionlessCache();
    private final TempFileCache tempFiles = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** A new host process (the runner): the caches start empty. */
    public static void clear() {
        COMMON.sessionless.clear();
        COMMON.tempFiles.clear();
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return sessionless;
    }

    public TempFileCache getTempFileCache() {
        return tempFiles;
    }
}
