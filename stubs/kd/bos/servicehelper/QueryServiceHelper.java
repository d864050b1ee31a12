/*
 * Stand-in of the host platform (kd.bos): queries over the store. A query gives flat rows keyed by
 * the selected name or its alias ("a, b.c, entry.x as x"). A bare reference gives its id,
 * "ref.field" reads through the reference, and a field inside an entry gives one row per entry row.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Unlike the platform's QueryServiceHelper, which runs its queries against the database, this stub
 * answers each call by loading every bill of the entity from the in-memory Store and testing each
 * QFilter in Java, so matching and sorting follow QFilter.compare rather than the database.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                fields.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        List<String> names = new ArrayList<>();
        fields.forEach(f -> names.add(f[0]));
        List<String[]> orders = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String order : orderBy.split(",")) {
                String[] parts = order.trim().split("\\s+");
                orders.add(parts);
                names.add(parts[0]);
            }
        }
        List<Function<String, Object>> rows = rows(entityName, names, filters);
        Comparator<Function<String, Object>> comparator = (x, y) -> 0;
        for (String[] order : orders) {
            boolean desc = order.length > 1 && "desc".equalsIgnoreCase(order[1]);
            Comparator<Function<String, Object>> next = (x, y) -> {
                Integer c = QFilter.compare(x.apply(order[0]), y.apply(order[0]));
                return c == null ? 0 : desc ? -c : c;
            };
            comparator = comparator.thenComparing(next);
        }
        rows.sort(comparator);
        DynamicObjectCollection result = new DynamicObjectCollection(entityName);
        for (Function<String, Object> row : rows) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject flat = new DynamicObject(entityName);
            for (String[] field : fields) {
                Object value = row.apply(field[0]);
                flat.set(field[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            result.add(flat);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : query(entityName, "id", filters, orderBy, top)) {
            if (!ids.contains(row.get("id"))) {
                ids.add(row.get("id"));
            }
        }
        return ids;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !loadBills(entityName, filters).isEmpty();
    }

    /** Copies of the bills that have a row meeting the filters. */
    public static List<DynamicObject> loadBills(String entityName, QFilter[] filters) {
        List<String> names = new ArrayList<>();
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject bill : Store.get().loadAll(entityName)) {
            if (!rows(bill, names, filters).isEmpty()) {
                bills.add(bill);
            }
        }
        return bills;
    }

    private static List<Function<String, Object>> rows(String entityName, List<String> names, QFilter[] filters) {
        List<Function<String, Object>> rows = new ArrayList<>();
        for (DynamicObject bill : Store.get().loadAll(entityName)) {
            rows.addAll(rows(bill, names, filters));
        }
        return rows;
    }

    /**
     * The rows of one bill that meet the filters: one per row of the first entry that a selected
     * or filtered property names, or the bill alone.
     */
    private static List<Function<String, Object>> rows(DynamicObject bill, List<String> names, QFilter[] filters) {
        List<String> all = new ArrayList<>(names);
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    all.addAll(filter.properties());
                }
            }
        }
        String entry = null;
        for (String name : all) {
            String head = name.contains(".") ? name.substring(0, name.indexOf('.')) : null;
            if (head != null && bill.get(head) instanceof DynamicObjectCollection) {
                entry = head;
                break;
            }
        }
        List<Function<String, Object>> candidates = new ArrayList<>();
        if (entry == null) {
            candidates.add(bill::get);
        } else {
            String prefix = entry + ".";
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                candidates.add(name -> name.startsWith(prefix) ? row.get(name.substring(prefix.length())) : bill.get(name));
            }
            if (candidates.isEmpty()) {
                candidates.add(name -> name.startsWith(prefix) ? null : bill.get(name));
            }
        }
        List<Function<String, Object>> rows = new ArrayList<>();
        for (Function<String, Object> candidate : candidates) {
            boolean meets = true;
            if (filters != null) {
                for (QFilter filter : filters) {
                    meets &= filter == null || filter.test(candidate);
                }
            }
            if (meets) {
                rows.add(candidate);
            }
        }
        return rows;
    }
}
