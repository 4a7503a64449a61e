package kd.fi.er.business.trip.iscadmin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin that runs the SQL typed in "sqlarea" against the chosen route and opens one result
 * tab per statement. The page ids of those tabs are kept in the page cache as a ";"-joined string
 * so the next run can close them.
 */
public class TripOtherFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(TripOtherFormPlugin.class);

    /**
     * Collects the run log shown in "infomationtextarea". execute() replaces it with a new builder
     * at the start of each run.
     */
    private StringBuilder informationBuilder = new StringBuilder();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_execute","btn_querytable","btn_querylk"});
    }

    @Override
    public void initialize() {

        // The form only works as a child view. Without a parent it closes at once.
        if(getView().getParentView() == null){
            getView().showErrorNotification("param is error!");
            getView().close();
            return;
        }
        // Only allowed when opened from the expected parent form
        String entityId = getView().getParentView().getEntityId();
        String pw = CommonServiceHelper.getMD5(entityId);
        // Compares a digest of the parent entity id with a fixed digest, so the id itself does not
        // appear in the code.
        if(!"4589cfa9dabc5a646dc1e14bb20c9eab".equals(pw)){
            getView().showErrorNotification("param is error!");
            getView().close();
            return;
        }
        // The page-cache flag makes the logging warning appear once per page, not on every
        // initialize.
        if (StringUtils.isBlank(getPageCache().get("isFirst"))) {
            getPageCache().put("isFirst","true");
            getView().showMessage(ResManager.loadKDString("对接数据库服务, 当前用户每次操作都会进行日志记录, 请谨慎操作!","TripOtherFormPlugin_0",
                    "fi-er-business",new Object[0]));
        }
    }

    /**
     * Asks the service at the "mc.server.url" system property for this account's database
     * instances. Returns an empty array when the property is blank, the response is blank,
     * errorcode is not 100, or the post throws IOException.
     */
    private JSONArray getDbInstanceList(){
        Map<String, String> header = new HashMap<>(1);
        header.put("Content-type", "application/json;charset=UTF-8");
        Map<String,Object> params = new HashMap<>(1);
        params.put("dataCenterId", RequestContext.get().getAccountId());
        String host = System.getProperty("mc.server.url");
        JSONArray data = new JSONArray();
        if(StringUtils.isNotBlank(host)){
            try {
                String param = JSONUtils.toString(params);
                String sHttpResponse = HttpClientUtils.postjson(host +"/kapi/app/mc/GetDbInstanceListService", header, param);
                if(StringUtils.isNotBlank(sHttpResponse)){
                    JSONObject resp = JSONObject.parseObject(sHttpResponse);
                    if(resp.getInteger("errorcode") == 100){
                        data = resp.getJSONArray("data");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ComboEdit dbCombo = (ComboEdit) getView().getControl("dbroute");
        ArrayList<ComboItem> dbInstenceItem = new ArrayList<>(10);
        JSONArray dbInstanceList = getDbInstanceList();
        String defDBValue = "fi";
        // With an empty list the combo keeps its designed items and no default is set. "fi" is set
        // even if no returned instance has that number.
        if(!dbInstanceList.isEmpty()){
            Iterator instanceIterator = dbInstanceList.iterator();
            while (instanceIterator.hasNext()) {
                Object instance = instanceIterator.next();
                JSONObject image = (JSONObject) instance;
                String backimage = image.getString("number");
                String bizAppNum = image.getString("name");
                ComboItem item = new ComboItem(new LocaleString(bizAppNum), backimage);
                dbInstenceItem.add(item);
            }
            dbCombo.setComboItems(dbInstenceItem);
            this.getModel().setValue("dbroute", defDBValue);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if(Objects.equals("btn_querylk", key)){
            showDbInfo();
        }
        if(Objects.equals("btn_querytable", key)){
            showBillTables();
        }
        if(Objects.equals("btn_execute", key)){
            execute();
        }
    }

    private void showDbInfo() {
        IDataModel model = this.getModel();
        final String dbRouteText = (String)model.getValue("dbroute");
        // A blank "dbroute" falls back to the basedata route, the same default that execute()
        // uses.
        DBRoute route = DBRoute.basedata;
        if(StringUtils.isNotBlank(dbRouteText)){
            route = DBRoute.of(dbRouteText);
        }
        RequestContext requestContext = RequestContext.get();
        String accountId = requestContext.getAccountId();
        String tenantId = requestContext.getTenantId();
        Account correctAccount = AccountUtils.getCorrectAccount(accountId, tenantId);
        DBInstance dbInstance = correctAccount.getDBInstanceByRouteKey(route.getRouteKey());
        String routeKey = "routeKey>>>>>>>" + dbInstance.getRouteKey() + "\r\n";
        String serviceName = "serviceName >>>>" + dbInstance.getDBInsatnce() + "\r\n";
        // Host, user and password are shown only with the tool password, as for non-query sql.
        boolean isPwdFalse = verifyPwd(dbRouteText);
        // Route key, service name and port are always shown. Only ip, user and password depend on
        // the password check.
        String ip = "ip >>>>>>>>>>>" + (isPwdFalse ? "******" : dbInstance.getDbip()) + "\r\n";
        String port = "port>>>>>>>>>>" + dbInstance.getDbport() + "\r\n";
        String user = "user>>>>>>>>>>" + (isPwdFalse ? "******" : dbInstance.getDbuser()) + "\r\n";
        String pw = "pw >>>>>>>>>>>" + (isPwdFalse ? "******" : dbInstance.getDbpassword()) + "\r\n";
        String msg = routeKey + serviceName + ip + port + user + pw;
        this.getModel().setValue("msg",msg + "\r\n");
    }

    private void showBillTables(){
        DynamicObject billType = (DynamicObject)getModel().getValue("billtype");
        if(billType == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择单据类型!","TripOtherFormPlugin_1",
                    "fi-er-business",new Object[0]));
            return;
        }
        String entityNumber = billType.getString("number");
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        StringBuilder sb = new StringBuilder();
        // Writes one line per entity of the bill, as "display name - table alias".
        dataEntityType.getAllEntities().forEach((String number, EntityType entity) ->{
            String entryName = entity.getDisplayName().getLocaleValue();
            String tableName = entity.getAlias();
            sb.append(entryName).append(" - ").append(tableName).append("\r\n");
        });
        getModel().setValue("msg",sb.toString() + "\r\n");
    }

    private void execute() {
        resetExcute();
        IDataModel model = this.getModel();
        String app = (String)model.getValue("dbroute");
        DBRoute rout = DBRoute.basedata;
        if (StringUtils.isNotBlank(app)) {
            rout = DBRoute.of(app);
        }
        CodeEdit sqlEditor = (CodeEdit)this.getControl("sqlarea");
        String sqlText = sqlEditor.getText();
        if (StringUtils.isBlank(sqlText)) {
            getView().showTipNotification(ResManager.loadKDString("sql为空!","TripOtherFormPlugin_2",
                    "fi-er-business",new Object[0]));
            return;
        }
        resetResultArea();
        boolean isPwdFalse = verifyPwd(app);
        // A semicolon inside a string literal also splits here. i stays the position in the split,
        // so with "select 1; ;select 2" the tabs are numbered 1 and 3.
        String[] ts = sqlText.split(";");
        for (int i = 0; i < ts.length; i++) {
            String t = ts[i].trim();
            if(StringUtils.isBlank(t)){
                continue;
            }
            // Only segments that begin with a comment marker are skipped. A comment after the
            // statement text stays part of the statement.
            if(t.trim().startsWith("--")){
                continue;
            }
            if(t.trim().startsWith("//")){
                continue;
            }
            String lt = t.trim();
            // Locale.ENGLISH keeps keyword matching independent of the server locale. Each keyword
            // needs a trailing space, so "select\n..." falls through to the unrecognised branch.
            String llt = lt.toLowerCase(Locale.ENGLISH);
            if(llt.startsWith("select ")){
                executeQuery(i,rout,lt);
            }else if(llt.startsWith("insert ") || llt.startsWith("delete ") ||
                    llt.startsWith("update ") || llt.startsWith("alter ")) {
                if (isPwdFalse) {
                    informationBuilder.append(String.format("%1$s%2$s%3$s", ResManager.loadKDString("执行非查询sql密码为空或不正确\\: ",
                            "TripOtherFormPlugin_3", "fi-er-business", new Object[0]), lt, "。")).append("\r\n").append("\n");
                    showMsg(i,String.format("%1$s%2$s%3$s", ResManager.loadKDString("执行非查询sql密码为空或不正确\\: ",
                            "TripOtherFormPlugin_3","fi-er-business",new Object[0]), lt, "。"));
                }else {
                    // " where " must have a space on both sides. A where clause preceded by a line
                    // break does not count.
                    if((llt.startsWith("delete ") || llt.startsWith("update ")) && !llt.contains(" where ")){
                        informationBuilder.append(String.format("%1$s%2$s%3$s", ResManager.loadKDString("必须包含where\\: ", "TripOtherFormPlugin_4",
                                "fi-er-business", new Object[0]), lt, "。")).append("\r\n").append("\n");
                        showMsg(i,String.format("%1$s%2$s%3$s", ResManager.loadKDString("必须包含where\\: ","TripOtherFormPlugin_4",
                                "fi-er-business",new Object[0]), lt, "。"));
                    }else {
                        // Non-query statements are logged with the user name before they run, as
                        // the initialize message announces.
                        logger.info(String.format("DB工具,执行:%s,操作用户名:%s",lt,RequestContext.get().getUserName()));
                        execute(i, rout, lt);
                    }
                }
            }else {
                informationBuilder.append(String.format("%1$s%2$s%3$s", ResManager.loadKDString("不能识别\\: ", "TripOtherFormPlugin_5",
                        "fi-er-business", new Object[0]), lt, "。")).append("\r\n").append("\n");
                showMsg(i,String.format("%1$s%2$s%3$s", ResManager.loadKDString("不能识别\\: ","TripOtherFormPlugin_5",
                        "fi-er-business",new Object[0]), lt, "。"));
            }
        }
        this.getModel().setValue("infomationtextarea",this.informationBuilder.toString());
        Tab tab = (Tab)this.getView().getControl("resulttab");
        // showPageId is stored only for the tab of the first segment (index 1).
        tab.activeTab(getPageCache().get("showPageId"));
    }

    // Returns true when the password is missing or not accepted
    private boolean verifyPwd(String app){
        // String.valueOf turns a null field into "null", which is not blank, so it goes on to the
        // digest check.
        String p = String.valueOf(getModel().getValue("pwd"));
        if(StringUtils.isBlank(p)){
            return true;
        }
        String envP = CommonServiceHelper.getMD5(p);
        String s;
        s = "28a32947cbd1a354db34252c227feeb3,fa0322d26563c1d5d3f054e78aa8e14b";
        // Hex digests contain no comma, so a 32-character digest matches only a whole list entry.
        if(!s.contains(envP)){
            return true;
        }
        return false;
    }

    /**
     * Each statement runs on its own. A failure is recorded and shown, and the loop goes on with
     * the next statement.
     */
    private void execute(int index,DBRoute rout,String txt) {
        try {
            DB.execute(rout, txt);
            this.informationBuilder.append(String.format("%1$s%2$s%3$s",ResManager.loadKDString("执行成功\\: ", "TripOtherFormPlugin_6",
                    "fi-er-business",new Object[0]), txt, "。")).append("\r\n").append("\n");
            showMsg(index,String.format("%1$s%2$s%3$s",ResManager.loadKDString("执行成功\\: ", "TripOtherFormPlugin_6",
                    "fi-er-business",new Object[0]), txt, "。"));
        } catch (Exception e) {
            this.informationBuilder.append(ResManager.loadKDString("执行失败\\: ", "TripOtherFormPlugin_7",
                    "fi-er-business",new Object[0])).append(txt).append("。").append("\r\n").append("\n");
            showError(index,e);
        }
    }

    /**
     * Closes the previous run's result tabs on the server and asks the client to close their
     * windows, then drops the cached ids.
     */
    private void resetExcute(){
        informationBuilder = new StringBuilder();
        final List<String> pageIds = getAllCachedPageIds();
        if(!pageIds.isEmpty()){
            for (final String pageId : pageIds) {
                final IFormView formView = SessionManager.getCurrent().getView(pageId);
                if (formView != null) {
                    int i = 0;
                    formView.close();
                    Map<String, Object> arg = new HashMap<>();
                    arg.put("pageId", pageId);
                    final IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
                    proxy.addAction("closeWindow", arg);
                }
            }
        }
        resetCachedPageIDs();
    }

    private void executeQuery(int index,DBRoute dbRoute, String sql) {
        try {
            // The statement is checked first, so a failing query opens an error tab instead of a
            // result grid.
            this.checkSqlValidity(dbRoute, sql);
            this.createNewResultPage(index,dbRoute, sql);
        } catch (Exception e) {
            this.showError(index,e);
            return;
        } finally {
            // Runs in both outcomes. The exception is not rethrown, so later statements still
            // execute.
            this.informationBuilder.append('\n');
        }
    }

    private void resetResultArea() {
        this.resetAllTabs();
    }

    private DBInstance getDbInstance(DBRoute route){
        RequestContext requestContext = RequestContext.get();
        String accountId = requestContext.getAccountId();
        String tenantId = requestContext.getTenantId();
        Account correctAccount = AccountUtils.getCorrectAccount(accountId, tenantId);
        return correctAccount.getDBInstanceByRouteKey(route.getRouteKey());
    }

    private void checkSqlValidity(DBRoute dbRoute, String sql) {
        DBInstance dbInstance = getDbInstance(dbRoute);
        this.informationBuilder.append(sql).append("\n");
        // Any "*", including one in a multiplication or a comment, adds the prefix. The
        // reassignment is local, so the result page receives the statement without the prefix.
        if (sql.indexOf("*") > -1) {
            sql = "/*dialect*/" + sql;
        }
        long result;
        long startTimes = System.currentTimeMillis();
        // flag is true only while the query is in flight. The finally block records elapsed time
        // only on failure, and the lines after it only on success, so time is logged once either
        // way. For example, 1250 ms is written as "1.25s".
        boolean flag = false;
        try {
            flag = true;
            // Reads at most the first row. The grid page receives the sql separately through its
            // custom params.
            DB.query(dbRoute, sql, rs -> rs.next());
            this.informationBuilder.append(ResManager.loadKDString("执行成功.", "TripOtherFormPlugin_8",
                    "fi-er-business",new Object[0])).append("\n");
            flag = false;
        } catch (Exception e) {
            informationBuilder.append(ResManager.loadKDString("执行失败.", "TripOtherFormPlugin_9",
                    "fi-er-business",new Object[0])).append("\n");
            throw new KDBizException(filterSensitiveInfo(e, dbInstance));
        } finally {
            if (flag) {
                result = System.currentTimeMillis() - startTimes;
                this.informationBuilder.append((double) result / 1000.0D).append("s").append("\n");
            }
        }
        result = System.currentTimeMillis() - startTimes;
        this.informationBuilder.append((double) result / 1000.0D).append("s").append("\n");
    }

    private String filterSensitiveInfo(Exception e, DBInstance dbInstance) {
        String message = e.getMessage();
        String user = dbInstance.getDbuser();
        // The greedy ".*" removes everything from the first "[" to the last "]" when it matches.
        // find() runs once, but replace drops every copy of the matched text.
        Pattern dbCompile = Pattern.compile(String.format("\\[.*%s@(\\d{1,3}\\.){3}\\d{1,3}.*\\]", user));
        Matcher dbMatcher = dbCompile.matcher(message);
        if (dbMatcher.find()) {
            message = StringUtils.replace(message, dbMatcher.group(), "");
        }

        Pattern compile = Pattern.compile(String.format("'%s'@'(\\d{1,3}\\.){3}\\d{1,3}'", user));
        Matcher matcher = compile.matcher(message);
        if (matcher.find()) {
            message = StringUtils.replace(message, matcher.group(), "");
        }

        String instance = dbInstance.getDBInsatnce();
        if (message.contains(instance)) {
            // Only "instance." is removed. The instance name without a trailing dot stays.
            message = StringUtils.replace(message, instance + ".", "");
        }

        return String.format(ResManager.loadKDString("执行查询失败，失败原因为: %1$s", "TripOtherFormPlugin_14","fi-er-business",
                new Object[0]), message);
    }

    private void createNewResultPage(int index,DBRoute dbRoute, String sql) {

        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("bd_ksql_result_grid");
        Map<String,Object> params = new HashMap<>(4);
        // Captions are one-based, so segment 0 gets "(1)".
        index = index + 1;
        params.put("index", index);
        params.put("dbRoute", dbRoute.getRouteKey());
        params.put("sql", sql);
        lsp.setCustomParams(params);
        lsp.getOpenStyle().setTargetKey("resulttab");
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        lsp.setCaption(String.format(ResManager.loadKDString("查询结果(%1$s%2$s","TripOtherFormPlugin_15"
                ,"fi-er-business",new Object[0]), index, ")"));
        lsp.setParentFormId(this.getView().getFormShowParameter().getFormId());
        if(index == 1){
            getPageCache().put("showPageId",lsp.getPageId());
        }
        this.getView().showForm(lsp);
        addPageIdIntoCache(lsp.getPageId());
    }

    private void resetCachedPageIDs(){
        getPageCache().remove("pageIds");
    }

    private List<String> getAllCachedPageIds(){
        List<String> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        Object pageIdsObject = getPageCache().get("pageIds");
        if(pageIdsObject != null){
            sb.append((String)pageIdsObject);
            // The stored form is ";id1;id2". The leading empty piece and any blank pieces are
            // dropped.
            String[] pageIds = sb.toString().split(";");
            for (int i = 0; i < pageIds.length; i++) {
                if(StringUtils.isNotBlank(pageIds[i].trim())){
                    list.add(pageIds[i].trim());
                }
            }
        }

        return list;
    }

    private void addPageIdIntoCache(String pageId){
        StringBuilder sb = new StringBuilder();
        Object pageIds = getPageCache().get("pageIds");
        if(pageIds != null){
            sb.append((String)pageIds);
        }
        // The separator goes before each id, which is why the stored string starts with ";".
        sb.append(';');
        sb.append(pageId);
        getPageCache().put("pageIds", sb.toString());
    }

    private void resetAllTabs() {
        final Container resultContainer = (Container)this.getView().getControl("resulttab");
        if (resultContainer.getItems() != null && !resultContainer.getItems().isEmpty()) {
            final TabPage tabPage = (TabPage) resultContainer.getItems().get(0);
            tabPage.getItems();
        }
    }

    /**
     * Shows the full stack trace of the exception in a message tab.
     */
    private void showError(int index,Throwable ex) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        ex.printStackTrace(printWriter);
        FormShowParameter lsp = new FormShowParameter();
        index = index + 1;
        lsp.setFormId("bd_ksql_result_area");
        lsp.setCustomParam("resultMessge", stringWriter.toString());
        lsp.getOpenStyle().setTargetKey("resulttab");
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        lsp.setParentFormId(this.getView().getFormShowParameter().getFormId());
        lsp.setCaption(String.format(ResManager.loadKDString("错误结果(%1$s%2$s","TripOtherFormPlugin_16"
                ,"fi-er-business",new Object[0]),index,")" ));
        this.getView().showForm(lsp);
        // index was already incremented here, so this matches the first segment.
        if(index == 1){
            getPageCache().put("showPageId",lsp.getPageId());
        }
        addPageIdIntoCache(lsp.getPageId());
        try {
            stringWriter.close();
        } catch (IOException ioException) {
            ioException.getMessage();
        }
        try {
            printWriter.close();
        } catch (Exception ignored) {
            ignored.getMessage();
        }
    }

    private void showMsg(int index,String msg){

        FormShowParameter lsp = new FormShowParameter();
        index = index + 1;
        lsp.setFormId("bd_ksql_result_area");
        lsp.setCustomParam("resultMessge", msg);
        lsp.getOpenStyle().setTargetKey("resulttab");
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        lsp.setParentFormId(this.getView().getFormShowParameter().getFormId());
        lsp.setCaption(String.format(ResManager.loadKDString("执行结果(%1$s%2$s",
                "TripOtherFormPlugin_17","fi-er-business",new Object[0]),index,")"));
        this.getView().showForm(lsp);
        if(index == 1){
            getPageCache().put("showPageId",lsp.getPageId());
        }
        addPageIdIntoCache(lsp.getPageId());
    }
}
