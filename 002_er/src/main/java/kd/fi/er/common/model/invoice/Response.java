/*
 * Wraps a JSON reply as an error code, a description and a typed payload; isSuccess compares the
 * code with a fixed success code, ignoring case. parseInvoiceData reads a raw reply as a list of
 * InvoiceAttachmentVo and maps each entry through toAttachVO. Any exception on the way, including
 * a success reply whose data is null, is rethrown as InvoiceCloudException carrying the raw JSON.
 */
package kd.fi.er.common.model.invoice;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * 调运营反回复结构
 *
 *
 */
public class Response<T> implements Serializable {

	private String errcode;
	private String description;
	private T data;

	public Response() {
		super();
	}

	public boolean isSuccess() {
		return ERR_CODE_SUCCESS.equalsIgnoreCase(errcode);
	}

	public String getErrcode() {
		return errcode;
	}

	public void setErrcode(String errcode) {
		this.errcode = errcode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	
	
    private static final String ERR_CODE_SUCCESS = "0000";
	
	
	
	public static List<AttachVo> parseInvoiceData(String apiReturnJson) throws InvoiceCloudException{
		// Stays an immutable empty list when the code is not success.
		List<AttachVo> attachVos = Collections.emptyList();
        try {
        	// The anonymous TypeReference keeps the nested generic type, so list elements become
        	// InvoiceAttachmentVo rather than plain JSON objects.
        	Response<List<InvoiceAttachmentVo>> response = JSONObject.parseObject(apiReturnJson,
        			new TypeReference<Response<List<InvoiceAttachmentVo>>>() {  
    		});
            if (response.isSuccess()) {
                 attachVos = response.getData().stream().map(e -> e.toAttachVO()).collect(Collectors.toList());
            }
        } catch(Exception e) {
            // 解析异常
            throw new InvoiceCloudException(new StringBuilder(ResManager.loadKDString(
					"发票云返回的发票详情解析异常,请联系管理员.", "InvoiceJsonParseUtils_0", "fi-er-business", new Object[0]))
					.append(",apiReturnJson:").append(apiReturnJson).toString(), e);
        }
        return attachVos;
	}
}
