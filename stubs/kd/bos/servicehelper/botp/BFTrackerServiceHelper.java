/*
 * Stand-in of the host platform (kd.bos): the direct source and target bills of bills, by entity, from the store's links.
 */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Store;

/**
 * Reads the links kept in the in-memory Store, where the platform reads its stored bill link
 * records.
 */
public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findSourceBills(String entityName, Long[] billIds) {
        List<Long> ids = Arrays.asList(billIds);
        Map<String, HashSet<Long>> sources = new LinkedHashMap<>();
        for (Store.Link link : Store.get().links()) {
            if (link.targetEntity.equals(entityName) && ids.contains(link.targetId)) {
                sources.computeIfAbsent(link.sourceEntity, k -> new HashSet<>()).add(link.sourceId);
            }
        }
        return sources;
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entityName, Long[] billIds) {
        List<Long> ids = Arrays.asList(billIds);
        Map<String, HashSet<Long>> targets = new LinkedHashMap<>();
        for (Store.Link link : Store.get().links()) {
            if (link.sourceEntity.equals(entityName) && ids.contains(link.sourceId)) {
                targets.computeIfAbsent(link.targetEntity, k -> new HashSet<>()).add(link.targetId);
            }
        }
        return targets;
    }
}
