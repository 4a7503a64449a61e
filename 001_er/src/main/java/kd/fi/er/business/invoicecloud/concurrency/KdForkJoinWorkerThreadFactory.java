/*
 * Creates worker threads for a ForkJoinPool. Each thread is named after its pool index and has
 * this class's loader as its context class loader.
 */
package kd.fi.er.business.invoicecloud.concurrency;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

/**
 * 分批查询发票详情的线程工厂：线程带上业务名称，并使用本插件的类加载器，使线程中能加载插件的类。
 * 请求上下文由任务自己设置（见 QueryInvoiceTask）。
 */
public class KdForkJoinWorkerThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory {

    @Override
    public ForkJoinWorkerThread newThread(ForkJoinPool pool) {
        // The ForkJoinWorkerThread constructor is protected, so an empty anonymous subclass is
        // needed to call it.
        ForkJoinWorkerThread thread = new ForkJoinWorkerThread(pool) {
        };
        thread.setName("er-invoicecloud-query-" + thread.getPoolIndex());
        // Without this, a worker would inherit whatever context class loader the pool supplies
        // rather than this class's loader.
        thread.setContextClassLoader(KdForkJoinWorkerThreadFactory.class.getClassLoader());
        return thread;
    }
}
