/*
 * Replacement of the treasury framework (kd.tmc.fbp), written from its callers: business-flow
 * links between bills (source -> target) and pushes by conversion rule. The "Dirt" look-ups give
 * the direct sources or targets of each bill, less the excluded entities, only the included ones
 * when that set is given, and, where the filter map has a filter for a target entity, only the
 * target bills that meet it.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OperationEngine;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class TmcBotpHelper {

    public static void saveRelation(String srcEntity, Long srcBillId, String targetEntity, Long targetBillId) {
        Store.get().addLink(srcEntity, srcBillId, targetEntity, targetBillId);
    }

    public static void saveRelation(DynamicObject srcBill, DynamicObject targetBill) {
        saveRelation(srcBill.getDataEntityType().getName(), srcBill.getLong("id"), targetBill.getDataEntityType().getName(), targetBill.getLong("id"));
    }

    /** Removes the links from the source bill to these bills of the target entity. */
    public static void deleteRation(String targetEntity, Long srcBillId, Long... targetBillIds) {
        List<Long> targets = Arrays.asList(targetBillIds);
        Store.get().removeLinks(l -> l.sourceId == srcBillId && l.targetEntity.equals(targetEntity) && targets.contains(l.targetId));
    }

    /** The first source bill of the entity, loaded, or null. */
    public static DynamicObject getSourceBill(String entityName, Object billId, String sourceEntity) {
        long id = ((Number) billId).longValue();
        return Store.get().links().stream().filter(l -> l.targetEntity.equals(entityName) && l.targetId == id && l.sourceEntity.equals(sourceEntity))
                .map(l -> Store.get().load(sourceEntity, l.sourceId)).filter(b -> b != null).findFirst().orElse(null);
    }

    /** The first target bill of the entity, loaded, or null. */
    public static DynamicObject getTargetBill(String entityName, Object billId, String targetEntity) {
        Long[] ids = getTargetBillIds(entityName, ((Number) billId).longValue(), targetEntity);
        return Arrays.stream(ids).map(id -> Store.get().load(targetEntity, id)).filter(b -> b != null).findFirst().orElse(null);
    }

    public static Long[] getTargetBillIds(String entityName, Long billId, String targetEntity) {
        return Store.get().links().stream().filter(l -> l.sourceEntity.equals(entityName) && l.sourceId == billId && l.targetEntity.equals(targetEntity))
                .map(l -> l.targetId).distinct().toArray(Long[]::new);
    }

    /** New, unsaved target bills from the source bill by the conversion rule. */
    public static DynamicObject[] push(DynamicObject srcBill, String targetEntity) {
        return new DynamicObject[]{OperationEngine.push(srcBill, targetEntity)};
    }

    public static Map<Long, Map<String, Set<Long>>> getDirtSourceBillIdMap(String entityName, List<Long> billIds, Set<String> excludeSourceEntitys, Set<String> includeSourceEntitys) {
        Map<Long, Map<String, Set<Long>>> result = new LinkedHashMap<>();
        for (Store.Link l : Store.get().links()) {
            if (l.targetEntity.equals(entityName) && billIds.contains(l.targetId) && wanted(l.sourceEntity, excludeSourceEntitys, includeSourceEntitys)) {
                result.computeIfAbsent(l.targetId, k -> new HashMap<>()).computeIfAbsent(l.sourceEntity, k -> new LinkedHashSet<>()).add(l.sourceId);
            }
        }
        return result;
    }

    public static Map<Long, Map<String, Set<Long>>> getDirtTargetBillIdMap(String entityName, List<Long> billIds, Set<String> excludeTargetEntitys, Set<String> includeTargetEntitys) {
        return targets(entityName, billIds, excludeTargetEntitys, includeTargetEntitys, null);
    }

    /** For each bill with downstream bills, the message naming them. */
    public static Map<Long, String> getDirtTargetBillMsgMap(String entityName, List<Long> billIds, Set<String> excludeTargetEntitys, Set<String> includeTargetEntitys, Map<String, QFilter> filterMap) {
        Map<Long, String> messages = new LinkedHashMap<>();
        getTargetBillNoMap(entityName, billIds, excludeTargetEntitys, includeTargetEntitys, filterMap).forEach((id, byEntity) ->
                messages.put(id, "存在下游单据：" + byEntity.entrySet().stream().map(e -> e.getKey() + " " + String.join("、", e.getValue()))
                        .collect(Collectors.joining("；")) + "。"));
        return messages;
    }

    public static Map<Long, Map<String, List<String>>> getTargetBillNoMap(String entityName, List<Long> billIds, Set<String> excludeTargetEntitys, Set<String> includeTargetEntitys, Map<String, QFilter> filterMap) {
        Map<Long, Map<String, List<String>>> result = new LinkedHashMap<>();
        targets(entityName, billIds, excludeTargetEntitys, includeTargetEntitys, filterMap).forEach((id, byEntity) -> byEntity.forEach((entity, ids) -> {
            for (Long targetId : ids) {
                DynamicObject target = Store.get().load(entity, targetId);
                result.computeIfAbsent(id, k -> new LinkedHashMap<>()).computeIfAbsent(entity, k -> new ArrayList<>()).add(target == null ? String.valueOf(targetId) : target.getString("billno"));
            }
        }));
        return result;
    }

    private static Map<Long, Map<String, Set<Long>>> targets(String entityName, List<Long> billIds, Set<String> exclude, Set<String> include, Map<String, QFilter> filterMap) {
        Map<Long, Map<String, Set<Long>>> result = new LinkedHashMap<>();
        for (Store.Link l : Store.get().links()) {
            if (!l.sourceEntity.equals(entityName) || !billIds.contains(l.sourceId) || !wanted(l.targetEntity, exclude, include)) {
                continue;
            }
            QFilter filter = filterMap == null ? null : filterMap.get(l.targetEntity);
            if (filter != null) {
                DynamicObject target = Store.get().load(l.targetEntity, l.targetId);
                if (target == null || !filter.test(target::get)) {
                    continue;
                }
            }
            result.computeIfAbsent(l.sourceId, k -> new LinkedHashMap<>()).computeIfAbsent(l.targetEntity, k -> new LinkedHashSet<>()).add(l.targetId);
        }
        return result;
    }

    private static boolean wanted(String entity, Set<String> exclude, Set<String> include) {
        return (exclude == null || !exclude.contains(entity)) && (include == null || include.contains(entity));
    }
}
