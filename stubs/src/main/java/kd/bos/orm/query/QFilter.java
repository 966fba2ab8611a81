/*
 * Stand-in for the host platform (kd.bos), not the platform itself: a query condition on a
 * property path. and/or change the filter in place and group from left to right, so a.or(b).and(c)
 * means (a or b) and c. kd.bos.stub.Orm turns it into SQL.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final String expression;
    private final Object[] params;
    /** {"AND" or "OR", QFilter} in the order they were added */
    private final List<Object[]> chain = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null, new Object[0]);
    }

    private QFilter(String property, String cp, Object value, String expression, Object[] params) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expression = expression;
        this.params = params;
    }

    /** A condition written as an SQL expression with ? for its parameters, such as "1 != 1". */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(null, null, null, expression, params);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        chain.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        chain.add(new Object[]{"OR", new QFilter(property, cp, value)});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public String getExpression() {
        return expression;
    }

    public Object[] getParams() {
        return params;
    }

    /** The whole chain as SQL; leaf gives the SQL of each single condition. */
    public String toSql(Function<QFilter, String> leaf) {
        String sql = leaf.apply(this);
        for (Object[] next : chain) {
            sql = "(" + sql + " " + next[0] + " " + ((QFilter) next[1]).toSql(leaf) + ")";
        }
        return sql;
    }
}
