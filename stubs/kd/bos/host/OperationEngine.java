/*
 * Stand-in of the host platform (kd.bos): runs an operation as the platform does when a user
 * presses its button. It creates the plug-ins registered on "entity.opKey", takes the given bills
 * (or loads the given ids), runs every validator (a bill with an error drops out; with no bill
 * left the operation fails), then the service's process, the host's own step for the standard
 * keys (save, submit, audit, unaudit: a number when the bill has none, a create time when it is
 * new, the auditor and audit date on audit (cleared on unaudit), then the status; delete,
 * directdelete) or the push to the registered target, beforeCommit, afterProcess and onReturnOperation. An exception after validation goes to the
 * service's handlerException, rolls the store back to where the operation began and fails the
 * operation with its message. A given bill without an id gets one when the operation begins, as
 * the platform gives a new bill its id. Nested operations run the same way; one called as committing on
 * its own keeps its writes when an outer operation rolls back. Work handed to afterCommit runs
 * once the outermost operation has committed.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;

public final class OperationEngine {

    /** Fields a pushed bill doesn't take from its source: its identity, system fields and processing state. */
    private static final List<String> NOT_CARRIED = List.of("id", "billno", "billstatus", "creator", "createtime", "modifier",
            "modifytime", "auditor", "auditdate", "bebankstatus", "returnmsg", "isresubmit", "resubmitbillid", "isupdatingstatus",
            "writeoffstatus", "bankwriteoffstatus", "residuewriteoffamount", "nowriteoffamt", "writeoffpreintbillid", "initrealrevenue");

    /** The operations that ran, nested ones indented, with their outcome. */
    private static final List<String> LOG = new ArrayList<>();
    private static int depth;
    /** Work to run once the outermost operation has committed. */
    private static final List<Runnable> AFTER_COMMIT = new ArrayList<>();

    private OperationEngine() {
    }

    public static List<String> log() {
        return LOG;
    }

    /**
     * Runs the operation on bills (DynamicObject) or ids; commitsAlone keeps its writes when an
     * outer operation rolls back.
     */
    public static OperationResult execute(String opKey, String entityName, Object[] billsOrIds, OperateOption option, boolean commitsAlone) {
        OperationResult result = new OperationResult();
        OperateOption opOption = option == null ? OperateOption.create() : option;
        int logAt = LOG.size();
        LOG.add("  ".repeat(depth) + entityName + "." + opKey);
        depth++;
        Store store = Store.get();
        Store.Snapshot snapshot = store.snapshot();
        int mark = store.writeMark();
        DynamicObject[] bills = new DynamicObject[0];
        AbstractOperationServicePlugIn service = null;
        try {
            Registry.Entry entry = Registry.operation(entityName, opKey);
            DynamicObject[] given = billsOf(entityName, billsOrIds);
            for (DynamicObject bill : given) {
                if (bill.getLong("id") == 0L) {
                    bill.set("id", store.newId());
                }
            }
            bills = validate(entityName, opKey, given, opOption, entry, result);
            if (bills.length == 0 && billsOrIds.length > 0 && entry != null) {
                result.setMessage(result.getValidateResult().getValidateErrors().stream().map(ValidateResult::getMessage).collect(Collectors.joining("\n")));
            } else {
                if (entry != null && entry.service != null) {
                    service = (AbstractOperationServicePlugIn) Class.forName(entry.service).getDeclaredConstructor().newInstance();
                    service.initialize(opOption, result);
                    service.beginOperationTransaction(bills);
                }
                hostStep(opKey, entityName, bills, opOption, entry);
                if (service != null) {
                    service.endOperationTransaction(bills);
                }
                for (DynamicObject bill : bills) {
                    result.getSuccessPkIds().add(bill.getPkValue());
                    result.getBillNos().put(bill.getPkValue(), bill.getString("billno"));
                }
                result.setSuccess(true);
                if (service != null) {
                    service.afterExecuteOperationTransaction(bills);
                    service.onReturnOperation(result);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (service != null) {
                try {
                    service.rollbackOperation(bills);
                } catch (RuntimeException ignored) {
                    // the operation fails with the first exception
                }
            }
            store.restore(snapshot);
            result.setSuccess(false);
            result.getSuccessPkIds().clear();
            result.getBillNos().clear();
            Throwable cause = e.getCause() != null && e instanceof ReflectiveOperationException ? e.getCause() : e;
            result.setMessage(cause.getMessage() == null ? cause.toString() : cause.getMessage());
        } finally {
            depth--;
        }
        if (result.isSuccess() && commitsAlone) {
            store.commitIndependently(mark);
        }
        LOG.set(logAt, LOG.get(logAt) + " " + result.getSuccessPkIds() + (result.isSuccess() ? " success" : " failed: " + result.getMessage()));
        if (depth == 0) {
            List<Runnable> queued = new ArrayList<>(AFTER_COMMIT);
            AFTER_COMMIT.clear();
            if (result.isSuccess()) {
                queued.forEach(Runnable::run);
            }
        }
        return result;
    }

    /** Runs the work once the outermost operation has committed (at once outside an operation); dropped when it fails. */
    public static void afterCommit(Runnable work) {
        if (depth == 0) {
            work.run();
        } else {
            AFTER_COMMIT.add(work);
        }
    }

    /** Runs the operation and throws its message when it fails. */
    public static OperationResult executeOrThrow(String opKey, String entityName, Object[] billsOrIds, OperateOption option, boolean commitsAlone) {
        OperationResult result = execute(opKey, entityName, billsOrIds, option, commitsAlone);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        return result;
    }

    private static DynamicObject[] billsOf(String entityName, Object[] billsOrIds) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object item : billsOrIds) {
            DynamicObject bill = item instanceof DynamicObject ? (DynamicObject) item : Store.get().load(entityName, item);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    /** Runs every validator on the bills; gives the bills without errors. */
    private static DynamicObject[] validate(String entityName, String opKey, DynamicObject[] bills, OperateOption option,
                                            Registry.Entry entry, OperationResult result) throws ReflectiveOperationException {
        if (entry == null || entry.validators.isEmpty()) {
            return bills;
        }
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(bills[i]);
        }
        List<ValidateResult> errors = result.getValidateResult().getValidateErrors();
        List<ExtendedDataEntity> failed = new ArrayList<>();
        for (String name : entry.validators) {
            AbstractValidator validator = (AbstractValidator) Class.forName(name).getDeclaredConstructor().newInstance();
            validator.initialize(opKey, option, result.getValidateResult());
            int before = errors.size();
            validator.validate(dataEntities);
            errors.subList(before, errors.size()).forEach(error -> failed.add(error.getDataEntity()));
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (!failed.contains(dataEntity)) {
                passed.add(dataEntity.getDataEntity());
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    private static void hostStep(String opKey, String entityName, DynamicObject[] bills, OperateOption option, Registry.Entry entry) {
        Store store = Store.get();
        if (entry != null && entry.push != null) {
            for (DynamicObject bill : bills) {
                DynamicObject target = push(bill, entry.push);
                executeOrThrow("save", entry.push, new DynamicObject[]{target}, option, false);
            }
            return;
        }
        String status = Map.of("save", "", "submit", "B", "audit", "C", "unaudit", "A").get(opKey);
        for (DynamicObject bill : bills) {
            if ("delete".equals(opKey) || "directdelete".equals(opKey)) {
                store.remove(entityName, bill.getPkValue());
            } else if (status != null) {
                if (bill.getString("billno") == null || bill.getString("billno").isEmpty()) {
                    bill.set("billno", store.newNumber(entityName));
                }
                if (bill.get("createtime") == null && store.load(entityName, bill.getPkValue()) == null) {
                    bill.set("createtime", new java.util.Date());
                }
                if ("audit".equals(opKey) || "unaudit".equals(opKey)) {
                    boolean audit = "audit".equals(opKey);
                    bill.set("auditor", audit ? kd.bos.context.RequestContext.get().getCurrUserId() : null);
                    bill.set("auditdate", audit ? new java.util.Date() : null);
                }
                if (!status.isEmpty()) {
                    bill.set("billstatus", status);
                } else if (bill.getString("billstatus") == null || bill.getString("billstatus").isEmpty()) {
                    bill.set("billstatus", "A");
                }
                store.save(bill);
            }
        }
    }

    /**
     * A new, unsaved target bill from the source bill by the conversion rule: same-named fields
     * are copied (but entries and the fields of NOT_CARRIED), then the rule's pairs are set (a quoted
     * 'text' is a constant), then the rule's "@plugin" class, a BiConsumer of the source and the new
     * bill, completes it. The bill is linked to its source once it is saved.
     */
    @SuppressWarnings("unchecked")
    public static DynamicObject push(DynamicObject source, String targetEntity) {
        String sourceEntity = source.getDataEntityType().getName();
        DynamicObject target = new DynamicObject(targetEntity);
        source.getValues().forEach((name, value) -> {
            if (!(value instanceof DynamicObjectCollection) && !NOT_CARRIED.contains(name)) {
                target.set(name, value);
            }
        });
        Map<String, String> pairs = Registry.rule(sourceEntity, targetEntity);
        String plugIn = pairs.remove("@plugin");
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            String from = pair.getValue();
            target.set(pair.getKey(), "@".equals(from) ? source : from.startsWith("'") ? from.substring(1, from.length() - 1) : source.get(from));
        }
        if (plugIn != null) {
            try {
                ((BiConsumer<DynamicObject, DynamicObject>) Class.forName(plugIn).getDeclaredConstructor().newInstance()).accept(source, target);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create conversion plug-in " + plugIn, e);
            }
        }
        target.setPushSource(source);
        return target;
    }
}
