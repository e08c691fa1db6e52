// Stand-in for the host platform's QFilter: a condition that the in-memory store evaluates on each record.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Only the form "a == b" is read: it compares two properties of the record. */
    public static QFilter of(String expression) {
        // A text without == leaves one side, so the next line throws
        // ArrayIndexOutOfBoundsException; the platform's QFilter.of reads fuller expressions.
        String[] sides = expression.split("==");
        return new QFilter(sides[0].trim(), "==", sides[1].trim());
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public static boolean matches(QFilter[] filters, DynamicObject record) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(record));
    }

    public boolean test(DynamicObject record) {
        List<String> actual = values(record, property);
        boolean result;
        switch (cp) {
        case "==":
            result = actual.stream().anyMatch(values(record, (String) value)::contains);
            break;
        case "=":
            result = actual.contains(text(value));
            break;
        case "!=":
            result = !actual.contains(text(value));
            break;
        case "in":
            result = actual.stream().anyMatch(texts(value)::contains);
            break;
        case "not in":
            result = actual.stream().noneMatch(texts(value)::contains);
            break;
        // Compares such as ">", "<" or "like", which the platform's QFilter accepts, throw here.
        default:
            throw new IllegalArgumentException("QFilter: unsupported compare " + cp);
        }
        return result && ands.stream().allMatch(f -> f.test(record));
    }

    /** The values a dotted property reaches; a step over an entry reaches every row. */
    static List<String> values(DynamicObject record, String path) {
        List<Object> current = Collections.singletonList(record);
        for (String step : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                Object v = o instanceof DynamicObject ? ((DynamicObject) o).get(step) : null;
                if (v instanceof Collection) {
                    next.addAll((Collection<?>) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        return current.stream().map(QFilter::text).collect(Collectors.toList());
    }

    private static Set<String> texts(Object value) {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        return items.stream().map(QFilter::text).collect(Collectors.toSet());
    }

    /** A record compares by its pk; numbers and strings by their text. */
    public static String text(Object value) {
        if (value instanceof DynamicObject) {
            return text(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return Objects.toString(value, null);
    }
}
