// Part of the host stand-in (not the platform itself): the operation pipeline that runs the plug-ins.
package host;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.threads.ThreadPools;

/**
 * Runs one operation key on bills of an entity: the registered plug-ins' events, the validators (the
 * host's own status check first), the key's own action in one transaction, and the rollback on an
 * exception.
 */
public final class Pipeline {
    private Pipeline() {
    }

    public static StepResult run(String entity, String key, List<DynamicObject> bills) {
        StepResult result = new StepResult(entity, key);
        Host.step(result);
        Map<String, LinkedHashMap<Long, DynamicObject>> before = Store.get().snapshot();
        try {
            execute(entity, key, bills, result);
        } finally {
            ThreadPools.awaitIdle();
            for (BillResult b : result.bills) {
                b.id = DynamicObject.toLong(b.bill.getPkValue());
                b.passed = b.passed && result.cancel == null && result.exception == null;
            }
            result.changes.addAll(Store.get().changesSince(before));
            Host.step(null);
        }
        return result;
    }

    private static void execute(String entity, String key, List<DynamicObject> bills, StepResult result) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : type.getPlugins()) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name)
                        .getDeclaredConstructor().newInstance();
                plugin.setBillEntityType(type);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name + " of " + entity + ": " + e, e);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));

        // validators: the host's own first, then each plug-in's
        List<AbstractValidator> validators = new ArrayList<>();
        AbstractValidator own = statusValidator(key);
        own.setOperateKey(key);
        validators.add(own);
        AddValidatorsEventArgs add = new AddValidatorsEventArgs(validators);
        plugins.forEach(p -> p.onAddValidators(add));

        Map<DynamicObject, BillResult> byBill = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            BillResult r = new BillResult(bill);
            r.passed = true;
            byBill.put(bill, r);
            result.bills.add(r);
        }
        for (AbstractValidator v : validators) {
            List<ExtendedDataEntity> open = new ArrayList<>();
            for (BillResult r : result.bills) {
                if (r.passed) {
                    open.add(new ExtendedDataEntity(r.bill));
                }
            }
            if (open.isEmpty()) {
                break;
            }
            v.setOperateKey(key);
            v.setDataEntities(open.toArray(new ExtendedDataEntity[0]));
            try {
                v.validate();
            } catch (RuntimeException e) {
                result.exception = message(e);
                return;
            }
            v.getResults().forEach((ext, list) -> {
                BillResult r = byBill.get(ext.getDataEntity());
                for (String[] m : list) {
                    if ("error".equals(m[0])) {
                        r.errors.add(m[1]);
                        r.passed = false;
                    } else if ("warning".equals(m[0])) {
                        r.warnings.add(m[1]);
                    } else {
                        r.messages.add(m[1]);
                    }
                }
            });
        }
        List<DynamicObject> valid = new ArrayList<>();
        result.bills.stream().filter(r -> r.passed).forEach(r -> valid.add(r.bill));
        if (valid.isEmpty()) {
            return;
        }
        DynamicObject[] dataEntities = valid.toArray(new DynamicObject[0]);

        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(key, dataEntities);
        try {
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(beforeArgs);
            }
        } catch (RuntimeException e) {
            result.exception = message(e);
            return;
        }
        if (beforeArgs.isCancel()) {
            result.cancel = beforeArgs.getCancelMessage() == null ? "" : beforeArgs.getCancelMessage();
            return;
        }

        Store.Tx tx = Store.get().begin();
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, dataEntities);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
            if (begin.isCancelOperation()) {
                Store.get().rollback(tx);
                result.cancel = "";
                return;
            }
            action(entity, key, dataEntities);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(key, dataEntities);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(end);
            }
        } catch (RuntimeException e) {
            Store.get().rollback(tx);
            result.exception = message(e);
            return;
        } finally {
            Store.get().end(tx);
        }
        try {
            AfterOperationArgs after = new AfterOperationArgs(key, dataEntities);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(after);
            }
        } catch (RuntimeException e) {
            result.exception = message(e);
        }
    }

    private static String message(RuntimeException e) {
        if (!(e instanceof kd.bos.exception.KDBizException)) {
            e.printStackTrace();
        }
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    /** The key's own action on the bills that passed. */
    private static void action(String entity, String key, DynamicObject[] bills) {
        switch (key) {
            case "save":
                break;
            case "submit":
                setAll(bills, "billstatus", "B");
                break;
            case "unsubmit":
            case "unaudit":
                setAll(bills, "billstatus", "A");
                break;
            case "audit":
                setAll(bills, "billstatus", "C");
                setAll(bills, "auditor", RequestContext.get().getCurrUserId());
                setAll(bills, "auditdate", new Date());
                break;
            case "delete":
                List<Long> ids = new ArrayList<>();
                for (DynamicObject b : bills) {
                    ids.add(DynamicObject.toLong(b.getPkValue()));
                }
                Store.get().delete(entity, ids);
                return;
            default:
                return;
        }
        Store.get().save(bills);
    }

    private static void setAll(DynamicObject[] bills, String field, Object value) {
        for (DynamicObject b : bills) {
            b.set(field, value);
        }
    }

    /** The host's own check of the bill status that an operation key needs. */
    private static AbstractValidator statusValidator(String key) {
        return new AbstractValidator() {
            @Override
            public void validate() {
                String need;
                String text;
                switch (key) {
                    case "submit":
                        need = "A";
                        text = "单据状态不是暂存，不能提交。";
                        break;
                    case "unsubmit":
                        need = "B";
                        text = "单据状态不是已提交，不能撤销提交。";
                        break;
                    case "audit":
                        need = "B";
                        text = "单据状态不是已提交，不能审核。";
                        break;
                    case "unaudit":
                        need = "C";
                        text = "单据状态不是已审核，不能反审核。";
                        break;
                    case "delete":
                        need = "AB";
                        text = "只有暂存或已提交的单据才能删除。";
                        break;
                    default:
                        return;
                }
                for (ExtendedDataEntity e : getDataEntities()) {
                    String status = e.getDataEntity().getString("billstatus");
                    if (status == null || status.isEmpty()) {
                        status = "A";
                    }
                    if (!need.contains(status)) {
                        addErrorMessage(e, text);
                    }
                }
            }
        };
    }
}
