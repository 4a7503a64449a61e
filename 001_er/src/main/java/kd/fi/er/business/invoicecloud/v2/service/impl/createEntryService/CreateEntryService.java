/*
 * Supplies the shared machinery for services that turn ExpenseEntryBO objects into expense-detail
 * rows. genExpenseItemEntry runs three steps per row: an optional before-extension, the subclass
 * hook createExpenseItemEntry, and an optional after-extension, each extension fetched as a
 * singleton from InvoiceServiceFactory. Which extension method is called depends on whether the
 * form or its parent is a trip, public or daily, or trip/expense record bill. The dataModel field
 * is not assigned here, so a subclass must set it before generation, since both extension calls
 * pass it on.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateExpenseItemEntryService;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateExpenseItemEntryService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 生成费用明细服务
 */
public abstract class CreateEntryService extends AbstractInvoiceService {
    
    private static final Log log = LogFactory.getLog(CreateEntryService.class);
    
    //单据对应的数据模型
    protected IDataModel dataModel;
    protected boolean isOrgOffset;
    /**
     * Stored and returned through the accessors only; nothing in this class reads it.
     */
    protected DynamicObject curSelectedItem = null;
    
    public CreateEntryService(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }
    
    /**
     * Does nothing; rows are generated only through genExpenseItemEntry.
     */
    @Override
    public void process() {
        
    }
    
    
    /**
     * 生成一条费用明细实体
     * invoiceContext 当前界面的上下文对象(参数对象)
     * expenseEntryBO 对应单据的费用明细业务对象(每次循环的)
     * rowIndex 当前费用明细实体的行号(每次循环的)
     * invoiceRowIndex 上级分录行号(差旅单据中为行程行号)，-1 表示取行程分录当前行
     */
    protected final void genExpenseItemEntry(InvoiceContext invoiceContext,
                                             ExpenseEntryBO expenseEntryBO, int rowIndex, int invoiceRowIndex) {
        // Only InvoiceCloudException is caught. Both extension wrappers turn any failure into one,
        // so an extension error is shown as an error notification, logged, and the method returns
        // normally; a failure in the before step also skips the hook and the after step. Other
        // exceptions thrown by the hook propagate to the caller.
        try {
            // 创建费用明细之前的前置分录处理
            executeBeforeCreateExpenseEntry(invoiceContext, expenseEntryBO, rowIndex, invoiceRowIndex);
            // 由子类自行实现公共费用明细赋值操作
            createExpenseItemEntry(expenseEntryBO, rowIndex, invoiceRowIndex);
            // 创建费用明细之创建分录之后业务处理
            executeAfterCreateExpenseEntry(invoiceContext, expenseEntryBO, rowIndex, invoiceRowIndex);
        } catch (InvoiceCloudException e) {
            invoiceContext.getView().showErrorNotification(e.getMessage());
            log.error(e);
        }
    }
    
    /**
     * Default does nothing, so a subclass that does not override it fills no row values while the
     * extensions still run.
     */
    protected void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO, int rowIndex, int invoiceRowIndex) {
    }
    
    public DynamicObject getCurSelectedItem() {
        return curSelectedItem;
    }
    
    public void setCurSelectedItem(DynamicObject curSelectedItem) {
        this.curSelectedItem = curSelectedItem;
    }
    
    /**
     * 创建费用明细之创建分录之前业务处理
     */
    private final void executeBeforeCreateExpenseEntry(InvoiceContext invoiceContext, ExpenseEntryBO expenseEntryBO,
                                                       int rowIndex, int invoiceRowIndex) throws InvoiceCloudException {
        // The whole body is guarded so any exception, from the factory lookup, proxy construction
        // or the extension itself, is logged and rethrown as InvoiceCloudException with the
        // original as cause.
        try {
            // 第三方的实现
            IBeforeCreateExpenseItemEntryService beforeCreateExpenseService = InvoiceServiceFactory.getSingletonService(IBeforeCreateExpenseItemEntryService.class);
            // When the factory returns null, no pre-processing is done and the hook runs on the BO
            // as given.
            if (beforeCreateExpenseService == null) {
                return;
            }
            IFormView view = invoiceContext.getView();
            
            InvoiceContextProxy contextProxy = new InvoiceContextProxy(invoiceContext);
            // The before-extension sees the model only through DataModelProxy, whereas the
            // after-extension receives this.dataModel directly.
            DataModelProxy modelProxy = new DataModelProxy(this.dataModel);
            log.info("【发票导入】调用费用明细生成前置服务前ExpenseEntryBO:" + expenseEntryBO);
            // Bill kinds are tested in the order trip, public or daily, pool; the first match
            // wins, and a form matching none makes no extension call but still logs the BO twice.
            if (isTripBill(view)) {
                // An invoiceRowIndex of -1 resolves to the trip entry's current row; the result is
                // null when no reachable model has a tripentry property.
                DynamicObject tripEntry = getTripEntryDynamicObject(invoiceRowIndex);
                beforeCreateExpenseService.beforeCreateExpenseItemEntryForTrip(contextProxy, modelProxy, tripEntry, expenseEntryBO, rowIndex, invoiceRowIndex);
            } else if (isPublicBill(view) || isDailyBill(view)) {
                beforeCreateExpenseService.beforeCreateExpenseItemEntry(contextProxy, modelProxy, expenseEntryBO, rowIndex);
            } else if (isPool(view)) {
                beforeCreateExpenseService.beforeCreateExpenseItemEntryForExpensePool(contextProxy, modelProxy, expenseEntryBO);
            }
            log.info("【发票导入】调用费用明细生成前置服务后ExpenseEntryBO:" + expenseEntryBO);
        } catch (Exception e) {
            String msg = "【发票导入】调用第三方明细生成前置服务异常:" + e;
            log.error(msg);
            throw new InvoiceCloudException(msg, e);
        }
    }
    
    /**
     * 创建费用明细之创建分录之后业务处理
     */
    private final void executeAfterCreateExpenseEntry(InvoiceContext invoiceContext, ExpenseEntryBO expenseEntryBO,
                                                      int rowIndex, int invoiceRowIndex) throws InvoiceCloudException {
        try {
            // Same null check, bill-kind dispatch and exception wrapping as the before step.
            IAfterCreateExpenseItemEntryService afterCreateExpenseEntry = InvoiceServiceFactory.getSingletonService(IAfterCreateExpenseItemEntryService.class);
            if (afterCreateExpenseEntry == null) {
                return;
            }
            IFormView view = invoiceContext.getView();
            
            InvoiceContextProxy contextProxy = new InvoiceContextProxy(invoiceContext);
            log.info("【发票导入】调用费用明细生成后置服务前ExpenseEntryBO:" + expenseEntryBO);
            if (isTripBill(view)) {
                DynamicObject tripEntry = getTripEntryDynamicObject(invoiceRowIndex);
                afterCreateExpenseEntry.afterCreateExpenseItemEntryForTrip(contextProxy, this.dataModel, tripEntry, expenseEntryBO, rowIndex, invoiceRowIndex);
            } else if (isPublicBill(view) || isDailyBill(view)) {
                afterCreateExpenseEntry.afterCreateExpenseItemEntry(contextProxy, this.dataModel, expenseEntryBO, rowIndex);
            } else if (isPool(view)) {
                afterCreateExpenseEntry.afterCreateExpenseItemEntryForExpensePool(contextProxy, this.dataModel, expenseEntryBO);
            }
            log.info("【发票导入】调用费用明细生成后置服务后ExpenseEntryBO:" + expenseEntryBO);
        } catch (Exception e) {
            String msg = "【发票导入】调用第三方明细生成后置服务异常:" + e;
            log.error(msg);
            throw new InvoiceCloudException(msg, e);
        }
    }
    
    private boolean isTripBill(IFormView view) {
        String entityId = view.getEntityId();
        // Starts empty so a form without a parent tests only its own entity id.
        String parentEntityId = "";
        IFormView parentView = view.getParentView();
        if (parentView != null) {
            parentEntityId = parentView.getEntityId();
        }
        return ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isTripReimburseBill(parentEntityId);
    }
    
    private boolean isPublicBill(IFormView view) {
        String entityId = view.getEntityId();
        String parentEntityId = "";
        IFormView parentView = view.getParentView();
        if (parentView != null) {
            parentEntityId = parentView.getEntityId();
        }
        return ErEntityTypeUtils.isPublicReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(parentEntityId);
    }
    
    private boolean isDailyBill(IFormView view) {
        String entityId = view.getEntityId();
        String parentEntityId = "";
        IFormView parentView = view.getParentView();
        if (parentView != null) {
            parentEntityId = parentView.getEntityId();
        }
        return ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isDailyReimburseBill(parentEntityId);
    }
    
    private boolean isPool(IFormView view) {
        String entityId = view.getEntityId();
        String parentEntityId = "";
        IFormView parentView = view.getParentView();
        if (parentView != null) {
            parentEntityId = parentView.getEntityId();
        }
        // Pool covers trip record and expense record bills, again matched on the form or its
        // parent.
        return ErEntityTypeUtils.isTripRecordBill(entityId) || ErEntityTypeUtils.isExpenseRecordBill(entityId)
                || ErEntityTypeUtils.isTripRecordBill(parentEntityId) || ErEntityTypeUtils.isExpenseRecordBill(parentEntityId);
    }
    
    /**
     * @Description  根据行程表单行索引获取行程数据行
     */
    private DynamicObject getTripEntryDynamicObject(int tripIndex) {
        // Uses the first of the form's, parent's and grandparent's models that has a tripentry
        // property; the parent is consulted only when the form's own model lacks it.
        IFormView view = this.invoiceContext.getView();
        IDataModel dataModel = view.getModel();
        if (dataModel.getProperty("tripentry") == null) {
            dataModel = view.getParentView().getModel();
        }
        if (dataModel.getProperty("tripentry") == null) {
            dataModel = view.getParentView().getParentView().getModel();
        }
        if (dataModel.getProperty("tripentry") == null) {
            return null;
        }
        // A non-negative index is used as given; -1 falls back to the entry's current row index.
        if (tripIndex != -1) {
            return dataModel.getEntryEntity("tripentry").get(tripIndex);
        }
        int currentRowIndex = dataModel.getEntryCurrentRowIndex("tripentry");
        return dataModel.getEntryEntity("tripentry").get(currentRowIndex);
    }
    
    /**
     * Resolves the seat-grade set for a BO and writes the matching attribute key into attrRef.
     * With an expense item whose attribute is 2, 4 or 7, the set stored under that same key is
     * returned, which can be null if the map lacks it. Otherwise the map is searched for non-empty
     * sets: exactly one gives that set and its key, while none or several give an empty set with
     * the attribute left as it was.
     */
    Set getSeatGradle(ExpenseEntryBO expenseEntryBO, DynamicObject expenseItemDO, RefObject<String> attrRef) {
        String attribute = "";
        if (expenseItemDO != null) {
            attribute = expenseItemDO.getString("attribute");
        }
        Set<String> seatGrade = new HashSet<>(16);
        Map<String, Set<String>> seatGradeBO = expenseEntryBO.getSeatGrades();
        // A null map returns an empty set and leaves attrRef untouched.
        if (seatGradeBO == null) {
            return seatGrade;
        }
        if (StringUtils.equals(attribute, "2")) {
            seatGrade = seatGradeBO.get("2");
        } else if (StringUtils.equals(attribute, "4")) {
            seatGrade = seatGradeBO.get("4");
        } else if (StringUtils.equals(attribute, "7")) {
            seatGrade = seatGradeBO.get("7");
        } else {
            List<Set> list = seatGradeBO.values().stream().filter(m -> m.size() > 0).collect(Collectors.toList());
            if (list.size() > 1) {
                log.info("存在不同类型交通工具的座位等级，座位等级字段不赋值");
            } else if (list.size() == 1) {
                seatGrade = list.get(0);
                // Repeats the non-empty filter on the entries to recover the key of the set just
                // chosen; for example, with no item and grades {2: {}, 4: {A}}, the set {A} is
                // returned and attrRef becomes 4.
                attribute = seatGradeBO.entrySet().stream().filter(m -> m.getValue().size() > 0).findFirst().get().getKey();
            }
        }
        attrRef.setValue(attribute);
        return seatGrade;
    }
}
