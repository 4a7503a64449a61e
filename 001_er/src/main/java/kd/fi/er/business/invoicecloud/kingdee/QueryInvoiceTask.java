/*
 * Queries invoice details from the invoice cloud for one slice of serial numbers as a fork/join
 * task. compute() first installs the captured request context on the worker thread. For a
 * non-empty index range it either joins that range's serial numbers into one comma-separated
 * query, or splits the range into two forked subtasks and concatenates their results. The single
 * query copies the report key, company, tax number and cost company from the base request. Each
 * leaf contributes at most one BatchQueryInvoiceRespBO, holding either the returned invoices or a
 * wrapped exception, so callers inspect each entry rather than catching errors.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RecursiveTask;

import kd.bos.context.RequestContext;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.model.BatchQueryInvoiceRespBO;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.provider.service.std.CommonInvoiceServiceImpl;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

import org.apache.commons.lang3.StringUtils;

public class QueryInvoiceTask extends RecursiveTask<List<BatchQueryInvoiceRespBO>> {
    private static final long serialVersionUID = 6335644086573603575L;
    private static final Log log = LogFactory.getLog(QueryInvoiceTask.class);

    /**
     * Half-open index range into serialNos: startSerialNoIndex is included and endSerialNoIndex is
     * excluded, matching the bounds StringUtils.join uses below.
     */
    private int startSerialNoIndex;
    private int endSerialNoIndex;
    private String[] serialNos;
    private QueryInvoiceDetailBO baseQueryInvoiceDetailBO;
    private RequestContext requestContext;

	private PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy = null;
	/**
	 * Range size at or above which compute splits; at Integer.MAX_VALUE, every range whose size is
	 * below it is sent as one batch.
	 */
	private int threshold = Integer.MAX_VALUE;

    @Deprecated
    private QueryInvoiceTask(QueryInvoiceDetailBO queryInvoiceDetailBO, String[] serialNos, int startSerialNoIndex, int endSerialNoIndex
    		, RequestContext requestContext) {
    	this(queryInvoiceDetailBO, serialNos, startSerialNoIndex, endSerialNoIndex, requestContext, null);
    	
    }
    
    public QueryInvoiceTask(QueryInvoiceDetailBO queryInvoiceDetailBO, String[] serialNos, int startSerialNoIndex, int endSerialNoIndex
    		, RequestContext requestContext, final PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy) {
        this.startSerialNoIndex = startSerialNoIndex;
        this.endSerialNoIndex = endSerialNoIndex;
        this.serialNos = serialNos;
        this.baseQueryInvoiceDetailBO = queryInvoiceDetailBO;
        this.requestContext = requestContext;
        this.afterSelectInvoicePluginProxy = afterSelectInvoicePluginProxy;
    }

    @Override
    protected List<BatchQueryInvoiceRespBO> compute() {
    	// Forked tasks run on pool worker threads, so the caller's context is set here; the error
    	// path later reads its trace id through RequestContext.get().
    	RequestContext.set(this.requestContext);
        List<BatchQueryInvoiceRespBO> result = Collections.synchronizedList(Lists.newArrayList());
        // An empty or inverted range yields an empty list without any remote call.
        if (this.startSerialNoIndex >= this.endSerialNoIndex) {
            return result;
        }

        if (this.endSerialNoIndex - this.startSerialNoIndex < this.threshold) {
            QueryInvoiceDetailBO queryInvoiceVO = new QueryInvoiceDetailBO();
            // Joins elements from start up to end-1; for example, serialNos {a,b,c} with range 0
            // to 3 gives "a,b,c".
            queryInvoiceVO.setSerialNo(StringUtils.join(this.serialNos, ",", this.startSerialNoIndex, this.endSerialNoIndex));
            queryInvoiceVO.setBxdKey(this.baseQueryInvoiceDetailBO.getBxdKey());
            queryInvoiceVO.setCompanyName(this.baseQueryInvoiceDetailBO.getCompanyName());
            queryInvoiceVO.setTaxNo(this.baseQueryInvoiceDetailBO.getTaxNo());
            queryInvoiceVO.setCostCompany(this.baseQueryInvoiceDetailBO.getCostCompany());

            log.info("【发票云】校验发票时的数据：" + queryInvoiceVO);

            BatchQueryInvoiceRespBO batchQueryInvoiceRespBO = new BatchQueryInvoiceRespBO();
            try {
				final CommonInvoiceServiceImpl commonInvoiceService = InvoiceServiceFactory.getSingletonService(CommonInvoiceServiceImpl.class);
				// When no service instance is returned, nothing is added and this leaf yields an
				// empty list.
				if (commonInvoiceService != null) {
					List<InvoiceVO> invoiceDetail = commonInvoiceService.queryInvoiceVos(queryInvoiceVO, this.afterSelectInvoicePluginProxy);
					batchQueryInvoiceRespBO.setInvoiceVOs(invoiceDetail);
					result.add(batchQueryInvoiceRespBO);
				}
            } catch (Exception e) {
            	// Failures are not rethrown: the exception is wrapped with the trace id and
            	// returned as a result entry, so one failing batch does not abort the joined list.
            	log.error(e);
                batchQueryInvoiceRespBO.setException(new InvoiceCloudException("【发票云】异常" + RequestContext.get().getTraceId(), e));
                result.add(batchQueryInvoiceRespBO);
            }

        } else {
            int mid = (this.endSerialNoIndex + this.startSerialNoIndex) / 2;

            QueryInvoiceTask left = new QueryInvoiceTask(this.baseQueryInvoiceDetailBO, this.serialNos, this.startSerialNoIndex, mid, this.requestContext);
            left.fork();

            QueryInvoiceTask right = new QueryInvoiceTask(this.baseQueryInvoiceDetailBO, this.serialNos, mid + 1, this.endSerialNoIndex, this.requestContext);
            right.fork();

            // Left is joined before right, so left-side entries come before right-side ones in the
            // combined result.
            result.addAll((Collection) left.join());
            result.addAll((Collection) right.join());
        }
        return result;
    }


}
