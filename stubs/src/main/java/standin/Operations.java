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
 * the bill status and store; delete removes them; other operations only run their plug-ins. After
 * these, the write-back to the linked source bills runs ({@link WriteBacks}).
 */
public final class Operations {
    private static final Map<String, List<Supplier<? extends AbstractOperationServicePlugIn>>> PLUGINS = new ConcurrentHashMap<>();

    private static final Map<String, List<Supplier<? extends AbstractValidator>>> VALIDATORS = new ConcurrentHashMap<>();

    private Operations() {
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

    public static OperationResult execute(String operationKey, String entity, DynamicObject[] entities, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        result.setBillCount(entities.length);
        MainEntityType type = Metadata.type(entity);
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("key", operationKey);
        meta.put("type", operationKey);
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
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(result, operationKey, data);
        try {
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
            data = begin.getDataEntities();
            act(operationKey, entity, data, result);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(result, operationKey, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(end);
            }
        } catch (RuntimeException ex) {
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

    private static void act(String operationKey, String entity, DynamicObject[] data, OperationResult result) {
        String status = null;
        switch (operationKey) {
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unsubmit":
            case "unaudit":
                status = operationKey.equals("unsubmit") ? "A" : "B";
                break;
            default:
                break;
        }
        List<Object> pks = new ArrayList<>();
        if (operationKey.equals("delete")) {
            for (DynamicObject d : data) {
                Store.deleteByPks(entity, new Object[] {d.getPkValue()});
                pks.add(d.getPkValue());
            }
        } else if (status != null || operationKey.equals("save")) {
            for (DynamicObject d : data) {
                if (status != null) {
                    String field = d.containsProperty("billstatus") || !Metadata.isBasedata(entity) ? "billstatus" : "status";
                    d.set(field, status);
                }
                if (operationKey.equals("save") && !d.containsProperty("billstatus") && !Metadata.isBasedata(entity)) {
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
        if (status != null || operationKey.equals("save") || operationKey.equals("delete")) {
            WriteBacks.run(entity, data);
        }
        result.setSuccessPkIds(pks);
        result.setSuccess(true);
    }
}
