/*
 * Stand-in of the host platform (kd.bos): a query condition on a property (dotted through
 * references and entries), chained with and/or and read from left to right. Operators:
 * = != > >= <= in, not in. Values compare as numbers, dates,
 * booleans ("1"/true) or strings; an absent field counts as 0, false or "" against such a value.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> chain = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        chain.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        chain.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property this filter and its chain read. */
    public List<String> properties() {
        List<String> names = new ArrayList<>();
        names.add(property);
        for (Object[] link : chain) {
            names.addAll(((QFilter) link[1]).properties());
        }
        return names;
    }

    /** Whether the values that the function gives for the properties meet the filter. */
    public boolean test(Function<String, Object> values) {
        boolean result = testOwn(values.apply(property));
        for (Object[] link : chain) {
            boolean next = ((QFilter) link[1]).test(values);
            result = (Boolean) link[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean testOwn(Object fieldValue) {
        Object field = fieldValue instanceof DynamicObject ? ((DynamicObject) fieldValue).getPkValue() : fieldValue;
        switch (cp) {
            case "in":
                return valueList().stream().anyMatch(v -> compare(field, v) == 0);
            case "not in":
                return valueList().stream().noneMatch(v -> compare(field, v) == 0);
            default:
                Integer c = compare(field, value);
                switch (cp) {
                    case "=":
                        return c != null && c == 0;
                    case "!=":
                        return c == null || c != 0;
                    case ">":
                        return c != null && c > 0;
                    case ">=":
                        return c != null && c >= 0;
                    case "<=":
                        return c != null && c <= 0;
                    default:
                        throw new IllegalArgumentException("unknown operator: " + cp);
                }
        }
    }

    private List<Object> valueList() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    /** Compares a field with a value; null when they can't be compared (a missing date). */
    public static Integer compare(Object field, Object value) {
        Object a = field instanceof DynamicObject ? ((DynamicObject) field).getPkValue() : field;
        Object b = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (a == null && b == null) {
            return 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DynamicObject.toBoolean(a), DynamicObject.toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = DynamicObject.toDate(a);
            Date y = DynamicObject.toDate(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                BigDecimal x = a == null ? BigDecimal.ZERO : DynamicObject.toBigDecimal(a);
                BigDecimal y = b == null ? BigDecimal.ZERO : DynamicObject.toBigDecimal(b);
                if (x != null && y != null) {
                    return x.compareTo(y);
                }
            } catch (NumberFormatException e) {
                // not a number: compared as text below
            }
        }
        return (a == null ? "" : String.valueOf(a)).compareTo(b == null ? "" : String.valueOf(b));
    }
}
