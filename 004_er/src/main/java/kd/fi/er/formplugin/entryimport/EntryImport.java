/*
 * Backs an entry import dialog: the user uploads an Excel file, upload parses and checks it, and
 * btn_upload sends the parsed rows back to the parent form. upload reads the file with
 * ExcelReader, checks the template header against BillEntryId, maps column indexes to field codes,
 * reports missing required cells and blank gaps, then passes the rows to a handler chosen by bill
 * entry. Only a clean parse stores the rows as JSON under "rowDatas" in the page cache and enables
 * btn_upload. uploadData reads that cache and returns it with imptmethod before closing. download
 * opens the template download form, and btnresetfile brings back the upload panel.
 */
package kd.fi.er.formplugin.entryimport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.formplugin.entryimport.excelhandle.AbstractEntryExcelDataHandler;
import kd.fi.er.formplugin.entryimport.service.EntryImportServiceFactory;

import org.apache.commons.lang.StringUtils;

/**
 * 分录导入主界面
 */
public class EntryImport extends AbstractFormPlugin implements UploadListener {

	private static Log logger = LogFactory.getLog(EntryImport.class);
	private static final String FILEPANEL = "filepanel";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnresetfile", "download", "btn_upload");

		Image fileLabel = this.getControl("btnupload");
		fileLabel.addUploadListener(this);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// btn_upload starts disabled; only a successful parse in upload enables it.
		this.getView().setVisible(false, FILEPANEL);
	    this.getView().setEnable(false, "btn_upload");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control contol = (Control)evt.getSource();
		String key = contol.getKey();
		switch (key) {
		case "download":
			// 打开模板下载界面
			FormShowParameter currShowParameter = this.getView().getFormShowParameter();
			// The BillFormId passed to this form is forwarded to the template download form,
			// together with template type "IMPT".
			String billFormId = (String)currShowParameter.getCustomParam("BillFormId");


			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bos_downloadtemplate");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("BillFormId", billFormId);
			showParameter.setCustomParam("TemplateType","IMPT");
			getView().showForm(showParameter);
			break;
		case "btnresetfile":
			getModel().setValue("filename", "");
			getModel().setValue("filepath", "");
			this.getView().setVisible(false, FILEPANEL);
			this.getView().setVisible(true, "uploadpanel");
		    // Disabling btn_upload here means the cached rows can't be sent back until another
		    // upload parses cleanly.
		    this.getView().setEnable(false, "btn_upload");
			break;
		case "btn_upload":
			// 数据返回父界面
        	uploadData();
			break;
		}
	}

	/**
	 * 数据提交
	 */
	private void uploadData() {
		String rowDataString = this.getPageCache().get("rowDatas");
    	// A null cache entry means no upload has parsed cleanly yet.
    	if(null == rowDataString){
    		this.getView().showTipNotification(ResManager.loadKDString("文档正在上传，请稍后重试。", "EntryImport_8", "fi-er-formplugin"));
    		return ;
    	}
    	@SuppressWarnings("unchecked")
		List<Map<String, Object>> rowDatas = SerializationUtils.fromJsonString(rowDataString, List.class);
    	Object importMethod = this.getModel().getValue("imptmethod");


        Map<String,Object> returnData = new HashMap<>();
        returnData.put("imptmethod", importMethod);
        returnData.put("rowDatas", rowDatas);
        this.getView().returnDataToParent(returnData);


        this.getView().close();
	}



	@Override
	public void upload(UploadEvent evt) {
		// 判断上传的文件是否是模板, 不是模板的给提示
		UploadListener.super.upload(evt);
		Object[] urls = evt.getUrls();
		// Only the first uploaded URL is read.
		String url = (String) urls[0];
		FileService service = FileServiceFactory.getAttachmentFileService();
		InputStream inputStream = service.getInputStream(url);

		// 有数据的行编号
		List<Integer> dataIndexes = new ArrayList<>();

		// 必填字段
		List<Integer> mustInputIndexes = new ArrayList<>();
		StringBuilder errorInfo = new StringBuilder();
		// 用来存放每个字段名和数据直接的关系
		Map<Integer,String> title = new HashMap<>();
		// 最终的结果集对象
		List<Map<String,String>> returnData = new ArrayList<>();
		// 列号与字段名称
		Map<Integer,String> titleName = new HashMap<>();
		String billEntryId = (String)this.getView().getFormShowParameter().getCustomParam("BillEntryId");

		// 当前导入的单据是合同吗？ 影响模板使用的key
		String billEntryKey = billEntryId;
		// When the parent form is er_contractbill, the handler key gets a "_contract" suffix, so
		// BillEntryId "x" selects the handler for "x_contract".
		if("er_contractbill".equals(getView().getFormShowParameter().getParentFormId())){
			billEntryKey = billEntryId + "_contract";
		}
		try {

			new ExcelReader().read(inputStream, new SheetHandler() {

				// Zero-based row numbers of the title row and the first data row. They drop to 2
				// and 3 once row 2 holds a "code # id" style cell, and later rows are compared
				// against the new values.
				private  Integer titleNameIndex = 3;
				private  Integer dataStartIndex = 4;

				@Override
				public void handleRow(ParsedRow row) {

					/**
					 * 验证模板头
					 * 第1行是模板下载时需要输入的业务单据分录key
					 */
					if (row.getRowNum() == 0) {
						// The text after " # " in the last cell of row 0 must equal BillEntryId,
						// ignoring case. The thrown KDBizException is caught below and shown as a
						// template error.
						if(row.isEmpty()
								|| (!row.get(row.getData().size()-1).split(" # ")[1].equalsIgnoreCase(billEntryId))) {
							throw new KDBizException(ResManager.loadKDString("模板格式错误, 请重新下载模板。", "EntryImport_0", "fi-er-formplugin"));
						}
					} else if (row.getRowNum() == 2) {
						// 第3行是字段code
						Map<Integer, String> rowTitle = row.getData();
						Iterator<Entry<Integer, String>> rowTitleColumn = rowTitle.entrySet().iterator();
						while (rowTitleColumn.hasNext()) {
							Entry<Integer, String> rowTitleColumnData = rowTitleColumn.next();
							Integer index = rowTitleColumnData.getKey();
							String titleStr = rowTitleColumnData.getValue();
							// For a "#" cell the field code is the part after " # ". Cells
							// containing ".name" get no mapping, so only the matching id column is
							// read. A leading "*" marks the column as required.
							if (!StringUtils.isEmpty(titleStr) && titleStr.contains("#")) {
								// 包含 #的是 有基础资料.id 的情况
								titleNameIndex = 2;
								dataStartIndex = 3;
								if (titleStr.startsWith("*")) {
									// 必填字段
									mustInputIndexes.add(index);
								}


								String titleCode = titleStr.split(" # ")[1];
								if (!titleStr.contains(".name")) {
									title.put(index, titleCode);
								}
							} else {
								title.put(index, titleStr);
							}
						}
					} else if (row.getRowNum() == titleNameIndex) {
						// 字段title, 以*开头的为必填字段
						Map<Integer, String> rowTitle = row.getData();
						Iterator<Entry<Integer, String>> rowTitleColumn = rowTitle.entrySet().iterator();
						while (rowTitleColumn.hasNext()) {
							Entry<Integer, String> rowTitleColumnData = rowTitleColumn.next();
							Integer index = rowTitleColumnData.getKey();
							String titleStr = rowTitleColumnData.getValue();
							if (titleStr.startsWith("*")) {
								// 必填字段
								titleName.put(index, titleStr.substring(1));
							}else {
								titleName.put(index, titleStr);
							}
						}
					}

					// When row 2 gave no required columns, they are taken from the "*" prefixes on
					// the title row.
					if (row.getRowNum() == titleNameIndex && mustInputIndexes.isEmpty()) {
						// 字段title
						Map<Integer, String> rowTitle = row.getData();
						rowTitle.forEach((k, v) -> {
							if (v.startsWith("*")) {
								// 必填字段
								mustInputIndexes.add(k);
							}
						});
					}

					// 记录有字段的行编号
					if (row.getRowNum() >= dataStartIndex && !row.isEmpty()) {
						dataIndexes.add(row.getRowNum());

						// 验证数据必填
						for(Integer index : mustInputIndexes) {
							if(null == row.get(index) || "".equals(row.get(index))) {
								errorInfo.append(ResManager.loadKDString("第 ", "EntryImport_9", "fi-er-formplugin"));
								errorInfo.append(row.getRowNum()+1);
								errorInfo.append(ResManager.loadKDString(" 行存在必录字段[", "EntryImport_10", "fi-er-formplugin"));
								errorInfo.append(titleName.get(index));
								errorInfo.append(ResManager.loadKDString("]未填写, 请补充完整。 \n", "EntryImport_11", "fi-er-formplugin"));
								// Only the first missing required field of each row is reported.
								break;
							}
						}

						// 构造结果Map
						Map<String, String> dataRow = new HashMap<>();
						dataRow.put("excelrow", (row.getRowNum()+1)+"");
						// A row is added only when some columns are mapped, and the values are
						// keyed by field code.
						if(title.size() > 0) {
							title.forEach((k, v) -> {
								dataRow.put(v, row.get(k));
							});
							returnData.add(dataRow);
						}
					}
				}
			});

			// 验证空行
			for (int i = dataIndexes.size() - 1; i > 0; i--) {
				if (dataIndexes.get(i) - dataIndexes.get(i - 1) <= 1) {
					dataIndexes.remove(i);
				}
			}
			if (dataIndexes.size() >= 2) {
				StringBuilder sb = new StringBuilder();
				Integer i = 1, size = dataIndexes.size();
				Integer first = dataIndexes.get(0), last = dataIndexes.get(i);
				while (i < size) {
					sb.append(++first + 1).append("、");
					if (first + 1 == last) {
						if (++i < size) {
							first = last;
							last = dataIndexes.get(i);
						} else {
							break;
						}
					}
				}
				sb.setLength(sb.length() - 1);

				errorInfo.append(ResManager.loadKDString("存在为空的数据行, 请删除后再继续操作。", "EntryImport_4", "fi-er-formplugin"));
				errorInfo.append('\n');
			}
			// The handler is looked up by billEntryKey and gets errorInfo so it can add its own
			// messages. When none exists, rows pass through unconverted.
			AbstractEntryExcelDataHandler excelDataHander = EntryImportServiceFactory.getExcelDataHandlerService(billEntryKey);
			if(excelDataHander!=null)
				excelDataHander.doConvert(returnData, errorInfo);
		} catch (KDBizException e) {
			this.getView().setEnable(false, "btn_upload");
			this.getView().showMessage(ResManager.loadKDString("文档解析有误, 请检查。", "EntryImport_5", "fi-er-formplugin"), e.getMessage(), MessageTypes.Default);
			logger.info("EntryImport >>> " + ThrowableHelper.toString(e));
			return;
		} catch (Exception e) {
			this.getView().setEnable(false, "btn_upload");
			this.getView().showMessage(ResManager.loadKDString("文档解析异常, 请联系管理员。", "EntryImport_6", "fi-er-formplugin"), e.getMessage(), MessageTypes.Default);
			logger.info("EntryImport >>> " + ThrowableHelper.toString(e));
			return;
		}

		// 如果有异常, 不处理. 给异常提示
		if (errorInfo.length() > 0) {
			this.getView().showMessage(ResManager.loadKDString("文档解析存在异常数据, 请检查。", "EntryImport_7", "fi-er-formplugin"), errorInfo.toString(), MessageTypes.Default);
			return;
		}

    	// 把返回的 数据转为json缓存起来
    	String rowDatas = SerializationUtils.toJsonString(returnData);
    	// uploadData reads this entry, so it is written only after every check above has passed.
    	this.getPageCache().put("rowDatas", rowDatas);
    	logger.info("EntryImport >> 解析后的数据" + SerializationUtils.toJsonString(rowDatas));

		this.getView().setVisible(true, FILEPANEL);
		this.getView().setVisible(false, "uploadpanel");
	    // The shown file name is the part of the URL after its last '/'.
	    getModel().setValue("filename", url.substring(url.lastIndexOf('/')+1));
	    getModel().setValue("filepath", url);

		this.getView().setEnable(true, "btn_upload");
	}

}
