/*
 * Stand-in of the host platform (kd.bos): the one in-memory store behind every bill, query, link
 * and number. Bills are kept by entity name and id; a reference inside a stored bill is kept as a
 * DynamicObject holding only the referenced id, and read back as the stored referenced bill.
 * Loading hands out copies, so only a save changes the store. An operation takes a snapshot when
 * it begins and restores it when it fails; writes of an operation that committed on its own
 * (a nested operation called with the flag true) are applied again after such a restore.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Store {

    /** A business-flow link from a source bill to a target bill. */
    public static final class Link {
        public final String sourceEntity;
        public final long sourceId;
        public final String targetEntity;
        public final long targetId;

        public Link(String sourceEntity, long sourceId, String targetEntity, long targetId) {
            this.sourceEntity = sourceEntity;
            this.sourceId = sourceId;
            this.targetEntity = targetEntity;
            this.targetId = targetId;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Link)) {
                return false;
            }
            Link l = (Link) o;
            return sourceId == l.sourceId && targetId == l.targetId && sourceEntity.equals(l.sourceEntity) && targetEntity.equals(l.targetEntity);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sourceEntity, sourceId, targetEntity, targetId);
        }
    }

    /** The store's state at one moment. */
    public static final class Snapshot {
        private final Map<String, LinkedHashMap<Long, DynamicObject>> bills;
        private final List<Link> links;
        private final int committedCount;

        private Snapshot(Map<String, LinkedHashMap<Long, DynamicObject>> bills, List<Link> links, int committedCount) {
            this.bills = bills;
            this.links = links;
            this.committedCount = committedCount;
        }
    }

    private static Store instance = new Store();

    private Map<String, LinkedHashMap<Long, DynamicObject>> bills = new TreeMap<>();
    private List<Link> links = new ArrayList<>();
    private final Map<String, Integer> numbers = new HashMap<>();
    private long nextId = 1000L;
    /** Writes (entity, id) in order; an operation reads the part written while it ran. */
    private final List<String[]> writeLog = new ArrayList<>();
    /** Bills as an independently committed operation left them (null: deleted). */
    private final List<Object[]> committed = new ArrayList<>();

    private Store() {
    }

    public static Store get() {
        return instance;
    }

    /** Starts again with an empty store. */
    public static void reset() {
        instance = new Store();
    }

    /** A reference is a bill holding only its id. */
    public static boolean isReference(DynamicObject obj) {
        return obj.getValues().size() == 1 && obj.getValues().containsKey("id");
    }

    public synchronized long newId() {
        return nextId++;
    }

    /** Makes new ids start above the given one. */
    public synchronized void reserveIds(long usedId) {
        nextId = Math.max(nextId, usedId + 1);
    }

    public synchronized String newNumber(String entityName) {
        int n = numbers.merge(entityName, 1, Integer::sum);
        return entityName.substring(entityName.indexOf('_') + 1).toUpperCase() + "-" + String.format("%04d", n);
    }

    /** The stored referenced bill, as a copy; the reference itself when nothing is stored under it. */
    public synchronized DynamicObject resolve(DynamicObject reference) {
        DynamicObject loaded = load(reference.getDataEntityType().getName(), reference.getPkValue());
        return loaded == null ? reference : loaded;
    }

    public synchronized DynamicObject load(String entityName, Object id) {
        Map<Long, DynamicObject> table = bills.get(entityName);
        DynamicObject stored = table == null || id == null ? null : table.get(toId(id));
        return stored == null ? null : copy(stored);
    }

    /** Copies of every bill of the entity, in id order of saving. */
    public synchronized List<DynamicObject> loadAll(String entityName) {
        List<DynamicObject> result = new ArrayList<>();
        Map<Long, DynamicObject> table = bills.get(entityName);
        if (table != null) {
            for (DynamicObject bill : table.values()) {
                result.add(copy(bill));
            }
        }
        return result;
    }

    public synchronized List<String> entityNames() {
        return new ArrayList<>(bills.keySet());
    }

    /**
     * Stores the bill: a new bill and new entry rows get the next free id (set on the given object
     * too), and a pushed bill is linked to its source.
     */
    public synchronized void save(DynamicObject bill) {
        String entityName = bill.getDataEntityType().getName();
        if (bill.getLong("id") == 0L) {
            bill.set("id", newId());
        }
        for (Object value : bill.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", newId());
                    }
                    row.set("seq", seq++);
                }
            }
        }
        long id = bill.getLong("id");
        bills.computeIfAbsent(entityName, k -> new LinkedHashMap<>()).put(id, copy(bill));
        writeLog.add(new String[]{entityName, String.valueOf(id)});
        DynamicObject source = bill.getPushSource();
        if (source != null) {
            addLink(source.getDataEntityType().getName(), source.getLong("id"), entityName, id);
            bill.setPushSource(null);
        }
    }

    /** Removes the bill and its links. */
    public synchronized boolean remove(String entityName, Object id) {
        long key = toId(id);
        Map<Long, DynamicObject> table = bills.get(entityName);
        boolean removed = table != null && table.remove(key) != null;
        links.removeIf(l -> l.sourceId == key && l.sourceEntity.equals(entityName) || l.targetId == key && l.targetEntity.equals(entityName));
        writeLog.add(new String[]{entityName, String.valueOf(key)});
        return removed;
    }

    public synchronized void addLink(String sourceEntity, long sourceId, String targetEntity, long targetId) {
        Link link = new Link(sourceEntity, sourceId, targetEntity, targetId);
        if (!links.contains(link)) {
            links.add(link);
            writeLog.add(new String[]{"", ""});
        }
    }

    public synchronized void removeLinks(java.util.function.Predicate<Link> which) {
        links.removeIf(which);
        writeLog.add(new String[]{"", ""});
    }

    public synchronized List<Link> links() {
        return new ArrayList<>(links);
    }

    public synchronized int writeMark() {
        return writeLog.size();
    }

    /** Keeps what was written since the mark, so that no roll-back of an outer operation undoes it. */
    public synchronized void commitIndependently(int mark) {
        for (String[] key : new ArrayList<>(writeLog.subList(mark, writeLog.size()))) {
            if (key[0].isEmpty()) {
                committed.add(new Object[]{null, null, new ArrayList<>(links)});
            } else {
                Map<Long, DynamicObject> table = bills.get(key[0]);
                DynamicObject stored = table == null ? null : table.get(Long.valueOf(key[1]));
                committed.add(new Object[]{key, stored == null ? null : copy(stored), null});
            }
        }
    }

    public synchronized Snapshot snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new TreeMap<>();
        bills.forEach((entity, table) -> {
            LinkedHashMap<Long, DynamicObject> t = new LinkedHashMap<>();
            table.forEach((id, bill) -> t.put(id, copy(bill)));
            copy.put(entity, t);
        });
        return new Snapshot(copy, new ArrayList<>(links), committed.size());
    }

    @SuppressWarnings("unchecked")
    public synchronized void restore(Snapshot snapshot) {
        bills = snapshot.bills;
        links = new ArrayList<>(snapshot.links);
        for (Object[] write : committed.subList(snapshot.committedCount, committed.size())) {
            if (write[0] == null) {
                links = new ArrayList<>((List<Link>) write[2]);
                continue;
            }
            String[] key = (String[]) write[0];
            LinkedHashMap<Long, DynamicObject> table = bills.computeIfAbsent(key[0], k -> new LinkedHashMap<>());
            if (write[1] == null) {
                table.remove(Long.valueOf(key[1]));
            } else {
                table.put(Long.valueOf(key[1]), copy((DynamicObject) write[1]));
            }
        }
    }

    /** A deep copy in which every reference becomes an id-only reference, to be read lazily. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType().getName());
        source.getValues().forEach((name, value) -> copy.set(name, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getEntryName());
            for (DynamicObject row : rows) {
                copy.add(copy(row));
            }
            return copy;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            DynamicObject copy = new DynamicObject(ref.getDataEntityType().getName());
            copy.set("id", ref.getPkValue());
            return copy;
        }
        if (value instanceof java.util.Date) {
            return new java.util.Date(((java.util.Date) value).getTime());
        }
        return value;
    }

    private static long toId(Object id) {
        return id instanceof Number ? ((Number) id).longValue() : Long.parseLong(String.valueOf(id).trim());
    }
}
