/*
 * Runs report data handlers on a shared thread pool and passes their results through the page
 * cache of a given view as JSON under a data key. getData polls that cache until the key appears,
 * so producer and reader must agree on both the key and the view. A reader whose data never
 * arrives gets null after about 40 s.
 */
package kd.fi.er.formplugin.report.mb.util;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.er.business.reportmb.context.AbstractReportContext;
import kd.fi.er.business.reportmb.datahandler.IMBReportDataHandler;

public class ReportDataProcessCenter {
	
	private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("er_ReportDataProcessCenter", 4, 8);

	public static <T> void doHandleProcess(final IFormView mainPageView, final AbstractReportContext reportCxt, final String dataKey, final IMBReportDataHandler<T> handler) {
		// The caller's RequestContext is handed to the pool along with the task.
		THREAD_POOL.execute(() -> {
					T handleData = handler.doHandler(reportCxt);
					putIntoPageCache(dataKey, mainPageView.getPageCache(), handleData);
				}, RequestContext.get());
	}

	public static <T> Future<Object> doHandleProcessInFuture(final IFormView mainPageView, final AbstractReportContext reportCxt, final String dataKey,
			final IMBReportDataHandler<T> handler) {
		// The handler's raw result is returned through the Future and is also cached as JSON for
		// getData readers.
		return THREAD_POOL.submit(new Callable<Object>() {
					public Object call() throws Exception {
						T handleData = handler.doHandler(reportCxt);
						ReportDataProcessCenter.putIntoPageCache(dataKey, mainPageView.getPageCache(), handleData);
						return handleData;
					}
				},
				RequestContext.get());
	}

	/**
	 * Being a static synchronized method, it serializes cache writes from concurrent tasks on this
	 * class's lock.
	 */
	private static synchronized <T> void putIntoPageCache(String dataKey, IPageCache pageCache, T handleData) {
		pageCache.put(dataKey, SerializationUtils.toJsonString(handleData));
	}

	public static String getData(String dataKey, IFormView mainPageView) {
		// 2000 tries at 20 ms apart gives a wait of about 40 s at most.
		int tryAgain = 2000;
		String data = null;
		for (int i = 0; i < tryAgain; i++) {
			data = mainPageView.getPageCache().get(dataKey);
			if (data != null)
				break; 
			try {
				Thread.sleep(20L);

			} catch (InterruptedException e) {
				// The interrupt flag is restored and polling goes on. With the flag set, later
				// sleeps throw at once, so the remaining tries run without delay.
				Thread.currentThread().interrupt();
			}
		} 
		return data;
	}
}
