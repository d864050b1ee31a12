/*
 * Replacement of the treasury framework (kd.tmc.fbp), written from its callers: in-process locks on bills for an operation. A request is granted when no
 * one holds the lock; a release frees it.
 */
package kd.tmc.fbp.common.helper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MutexServiceHelper {

    private static final Set<String> LOCKS = new HashSet<>();

    public static synchronized Map<String, Boolean> batchRequest(List<String> ids, String entityName, String operationKey) {
        Map<String, Boolean> granted = new LinkedHashMap<>();
        for (String id : ids) {
            granted.put(id, LOCKS.add(entityName + "/" + operationKey + "/" + id));
        }
        return granted;
    }

    public static synchronized void batchRelease(List<String> ids, String entityName, String operationKey) {
        for (String id : ids) {
            LOCKS.remove(entityName + "/" + operationKey + "/" + id);
        }
    }
}
