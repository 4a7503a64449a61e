// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.exception.KDException;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * The operation service: runs an operation on data entities with the plug-ins bound to it (as the
 * designer metadata would bind them: here by {@link #bind}), in the host's order; validator errors
 * stop it. The operation's own work: save stores the entities; submit, audit, unsubmit, unaudit set
 * the bill status (before the transaction's plug-ins, which may set another) and store; enable and
 * disable set "enable" (else "status") to 1 or 0 and store;
 * delete removes them; other operations only run their plug-ins. The work follows the operation's
 * type, which is its key unless bound otherwise ({@link #bindType}, as the designer gives each
 * operation a type). After these, the write-back to the linked source bills runs ({@link WriteBacks}).
 */
public final class Operations {
    private static final Map<String, List<Supplier<? extends AbstractOperationServicePlugIn>>> PLUGINS = new ConcurrentHashMap<>();

    private static final Map<String, List<Supplier<? extends AbstractValidator>>> VALIDATORS = new ConcurrentHashMap<>();

    private static final Map<String, String> TYPES = new ConcurrentHashMap<>();
    private static final ThreadLocal<Boolean> BY_USER = new ThreadLocal<>();

    private Operations() {
    }

    /** Gives operation `operationKey` of entity `entity` the type `type` (save, submit, push ...). */
    public static void bindType(String entity, String operationKey, String type) {
        TYPES.put(entity + "/" + operationKey, type);
    }

    /** Does the operation store the bill (save and the status operations)? */
    public static boolean stores(String entity, String operationKey) {
        String type = typeOf(entity, operationKey);
        return type.equals("save") || status(type) != null;
    }

    /** The type of an operation: as bound, else its key. */
    public static String typeOf(String entity, String operationKey) {
        return TYPES.getOrDefault(entity + "/" + operationKey, operationKey);
    }

    /** Binds an operation plug-in to operation `operationKey` of entity `entity` ("*" for any). */
    public static void bind(String entity, String operationKey, Supplier<? extends AbstractOperationServicePlugIn> plugin) {
        PLUGINS.computeIfAbsent(entity + "/" + operationKey, k -> new ArrayList<>()).add(plugin);
    }

    /** Binds a validator to operation `operationKey` of entity `entity`, as the designer metadata does. */
    public static void bindValidator(String entity, String operationKey, Supplier<? extends AbstractValidator> validator) {
        VALIDATORS.computeIfAbsent(entity + "/" + operationKey, k -> new ArrayList<>()).add(validator);
    }

    public static void clear() {
        PLUGINS.clear();
        VALIDATORS.clear();
        TYPES.clear();
    }

    private static List<AbstractOperationServicePlugIn> plugins(String entity, String operationKey) {
        List<AbstractOperationServicePlugIn> list = new ArrayList<>();
        for (String k : new String[] {entity + "/" + operationKey, entity + "/*", "*/" + operationKey}) {
            for (Supplier<? extends AbstractOperationServicePlugIn> s : PLUGINS.getOrDefault(k, List.of())) {
                list.add(s.get());
            }
        }
        return list;
    }

    /**
     * Runs the operation; one that a plug-in stops (KDException) or that stops to ask the user
     * (KDInteractionException) ends failed, with the message.
     */
    public static OperationResult execute(String operationKey, String entity, DynamicObject[] entities, OperateOption option) {
        boolean byUser = Boolean.TRUE.equals(BY_USER.get());
        BY_USER.remove();
        OperationResult result = executeCaught(operationKey, entity, entities, option);
        if (!byUser) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject d : entities) {
                pks.add(d.getPkValue());
            }
            Journal.add("ran " + operationKey + " " + entity + " " + pks + " "
                + (result.isSuccess() ? "success" : "failed" + (result.getMessage() == null ? "" : ": " + result.getMessage())));
        }
        return result;
    }

    /** The next operation is the user's (the runner's or a form's), not one the code runs: it is not journaled. */
    public static void byUser() {
        BY_USER.set(true);
    }

    private static OperationResult executeCaught(String operationKey, String entity, DynamicObject[] entities, OperateOption option) {
        try {
            return run(operationKey, entity, entities, option);
        } catch (KDInteractionException | KDException ex) {
            OperationResult result = new OperationResult();
            result.setBillCount(entities.length);
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
            if (!(ex instanceof KDInteractionException)) {
                OperateErrorInfo info = new OperateErrorInfo(operationKey, ErrorLevel.Error, null);
                info.setMessage(ex.getMessage());
                result.addErrorInfo(info);
            }
            return result;
        }
    }

    private static OperationResult run(String operationKey, String entity, DynamicObject[] entities, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        result.setBillCount(entities.length);
        MainEntityType type = Metadata.type(entity);
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("key", operationKey);
        meta.put("type", typeOf(entity, operationKey));
        List<AbstractOperationServicePlugIn> plugins = plugins(entity, operationKey);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.bind(type, meta, opt, result);
            p.initialize(new InitOperationArgs(p, operationKey, entities));
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs(result);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
        }
        AddValidatorsEventArgs add = new AddValidatorsEventArgs(result);
        VALIDATORS.getOrDefault(entity + "/" + operationKey, List.of()).forEach(v -> add.addValidator(v.get()));
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(add);
        }
        ExtendedDataEntity[] ext = new ExtendedDataEntity[entities.length];
        for (int i = 0; i < entities.length; i++) {
            ext[i] = new ExtendedDataEntity(entities[i], i, 0);
        }
        ValidateResultCollection validation = new ValidateResultCollection();
        for (AbstractValidator v : add.getValidators()) {
            v.initialize(entity, operationKey, operationKey, opt, ext);
            v.validate();
            validation.addValidateError(v.getClass().getName(), v.getValidateResult());
        }
        result.setValidateResult(validation);
        if (!validation.isSuccess()) {
            result.setSuccess(false);
            result.setMessage(validation.getMessage());
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(result, operationKey, entities);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return result;
            }
        }
        DynamicObject[] data = before.getDataEntities();
        String opType = typeOf(entity, operationKey);
        mark(opType, entity, data);
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(result, operationKey, data);
        Map<String, Map<Object, DynamicObject>> stored = Store.snapshot();
        try {
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
            data = begin.getDataEntities();
            act(opType, entity, data, result);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(result, operationKey, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(end);
            }
        } catch (RuntimeException ex) {
            // the transaction rolls back: what it stored is undone
            Store.restore(stored);
            result.setSuccessPkIds(new ArrayList<>());
            for (AbstractOperationServicePlugIn p : plugins) {
                p.rollbackOperation(new RollbackOperationArgs(result, operationKey, data));
            }
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
            OperateErrorInfo info = new OperateErrorInfo(operationKey, ErrorLevel.Error, null);
            info.setMessage(ex.getMessage());
            result.addErrorInfo(info);
            return result;
        }
        AfterOperationArgs after = new AfterOperationArgs(result, operationKey, data);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(after);
        }
        return result;
    }

    /** The status an operation of this type gives (billstatus, or enable for enable/disable), or null. */
    private static String status(String type) {
        switch (type) {
            case "submit":
                return "B";
            case "audit":
                return "C";
            case "unsubmit":
                return "A";
            case "unaudit":
                return "B";
            case "enable":
                return "1";
            case "disable":
                return "0";
            default:
                return null;
        }
    }

    /** A status operation's status, set before the transaction's plug-ins (which may set another). */
    private static void mark(String type, String entity, DynamicObject[] data) {
        String status = status(type);
        if (status == null) {
            return;
        }
        for (DynamicObject d : data) {
            if (type.endsWith("able")) {
                d.set(d.containsProperty("enable") || !d.containsProperty("status") ? "enable" : "status", status);
            } else {
                d.set(d.containsProperty("billstatus") || !Metadata.isBasedata(entity) ? "billstatus" : "status", status);
            }
        }
    }

    /** The operation's work in the transaction: store (save and status operations) or delete, then write back. */
    private static void act(String type, String entity, DynamicObject[] data, OperationResult result) {
        String status = status(type);
        List<Object> pks = new ArrayList<>();
        if (type.equals("delete")) {
            for (DynamicObject d : data) {
                Store.deleteByPks(entity, new Object[] {d.getPkValue()});
                pks.add(d.getPkValue());
            }
        } else if (status != null || type.equals("save")) {
            for (DynamicObject d : data) {
                if (type.equals("save") && !d.containsProperty("billstatus") && !Metadata.isBasedata(entity)) {
                    d.set("billstatus", "A");
                }
                Store.save(d);
                pks.add(d.getPkValue());
            }
        } else {
            for (DynamicObject d : data) {
                pks.add(d.getPkValue());
            }
        }
        if (status != null && !type.endsWith("able") || type.equals("save") || type.equals("delete")) {
            WriteBacks.run(entity, data);
        }
        result.setSuccessPkIds(pks);
        result.setSuccess(true);
    }
}
