/*
 * Rewrites one SQL statement, parsed with JSQLParser, so that it carries a tenant restriction.
 * addTenant picks a path by statement type. INSERT gets the tenant column and a string literal
 * appended. UPDATE and DELETE get tenantCol = 'tenantVal' merged into their WHERE clause by
 * parseWhere. An existing tenant condition with the same string value is kept, while a different
 * value or a non-string literal throws IllegalArgumentException. Column names are compared after
 * parseColumnName strips double quotes.
 */
package website.dachuan.migration.utils;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.ItemsListVisitorAdapter;
import net.sf.jsqlparser.expression.operators.relational.MultiExpressionList;
import net.sf.jsqlparser.expression.operators.relational.NamedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.update.Update;

/**
 * @description sql解析
 */
public class SqlParseUtil {
    /**
     * @param sql
     * @param tenantCol
     * @param tenantVal
     * @return
     * @throws JSQLParserException
     * @description SQL 添加租户信息
     */
    public static String addTenant(String sql, String tenantCol, String tenantVal) throws JSQLParserException {
        // Text that JSQLParser cannot read fails here with JSQLParserException.
        Statement statement = CCJSqlParserUtil.parse(sql);
        if (statement instanceof Insert) {
            return addTenant2Insert(statement, tenantCol, tenantVal);
        } else if (statement instanceof Update) {
            return addTenant2Update(statement, tenantCol, tenantVal);
        } else if (statement instanceof Delete) {
            return addTenant2Delete(statement, tenantCol, tenantVal);
        } else {
            // Any other statement type, such as SELECT, comes back as the original text rather
            // than being re-rendered.
            return sql;
        }
    }

    /**
     * insert 语句添加租户信息
     *
     * @param statement
     * @param tenantCol
     * @param tenantVal
     * @return
     * @throws JSQLParserException
     */
    private static String addTenant2Insert(Statement statement, String tenantCol, String tenantVal) throws JSQLParserException {
        if (!(statement instanceof Insert)) {
            return statement.toString();
        }
        Insert insert = (Insert) statement;
        List<Column> columns = insert.getColumns();
        // A column list is required because the tenant value is found by its position among the
        // columns, so INSERT INTO t VALUES (...) without columns is rejected.
        if (columns == null || columns.size() == 0) {
            throw new JSQLParserException("insert 语句不规范，缺失columns！");
        }

        ItemsList values = insert.getItemsList();
        if (values != null) {
            // Only a single-row VALUES list reaches the ExpressionList branch; a subquery, a named
            // list or a multi-row list throws UnsupportedOperationException.
            values.accept(new ItemsListVisitorAdapter() {
                @Override
                public void visit(SubSelect subSelect) {
                    throw new UnsupportedOperationException("不支持！");
                }

                @Override
                public void visit(NamedExpressionList namedExpressionList) {
                    throw new UnsupportedOperationException("不支持！");
                }

                @Override
                public void visit(MultiExpressionList multiExprList) {
                    throw new UnsupportedOperationException("不支持！");
                }

                @Override
                public void visit(ExpressionList expressionList) {
                    // The counter starts at -1 and rises once for each column the filter examines,
                    // and findFirst stops at the first match. For columns (id, tenant_id, name)
                    // and tenantCol tenant_id, id gives 0, tenant_id gives 1 and the stream stops,
                    // so index is 1.
                    AtomicInteger index = new AtomicInteger(-1);
                    Optional<Column> column = columns.stream().filter(item -> {
                        index.getAndIncrement();
                        // Matching is exact and case-sensitive, so TENANT_ID does not match
                        // tenant_id.
                        return tenantCol.equals(parseColumnName(item.getColumnName()));
                    }).findFirst();

                    List<Expression> expressions = expressionList.getExpressions();

                    if (column.isPresent()) {
                        // The value is read from the same position, which relies on the VALUES
                        // list being paired one-to-one with the columns.
                        Expression tenantExpression = expressions.get(index.get());
                        if (tenantExpression instanceof StringValue) {
                            String value = ((StringValue) tenantExpression).getValue();
                            // A matching literal means the statement already names the right
                            // tenant, so nothing is added.
                            if (tenantVal.equals(value)) {
                                return;
                            } else {
                                throw new IllegalArgumentException("sql中 包含租户号与租户信息，但当租户信息与需要添加的租户信息不同！");
                            }
                        } else {
                            throw new IllegalArgumentException("租户号类型异常，租户号必须为String！");
                        }
                    } else {
                        // Column and value are both appended at the end so that their positions
                        // stay paired.
                        columns.add(new Column(tenantCol));
                        expressionList.addExpressions(new StringValue(tenantVal));
                    }
                }
            });
        }
        // toString re-renders the parse tree, so spacing and formatting may differ from the input.
        return insert.toString();
    }

    /**
     * update 语句添加租户信息
     * update wp_content set wp_user_id = 2
     * where id = 2;
     *
     * @param statement
     * @param tenantCol
     * @param tenantVal
     * @return
     */
    private static String addTenant2Update(Statement statement, String tenantCol, String tenantVal) throws JSQLParserException {
        if (!(statement instanceof Update)) {
            return statement.toString();
        }
        Update update = (Update) statement;
        // An UPDATE without a WHERE clause ends up restricted only by the tenant condition, e.g.
        // update wp_content set wp_user_id = 2 where tenant_id = 't1'.
        Expression newExpression = parseWhere(update.getWhere(), tenantCol, tenantVal);
        update.setWhere(newExpression);
        return update.toString();
    }


    /**
     * delete 语句添加租户信息
     *
     * @param statement
     * @param tenantCol
     * @param tenantVal
     * @return
     */
    private static String addTenant2Delete(Statement statement, String tenantCol, String tenantVal) throws JSQLParserException {
        if (!(statement instanceof Delete)) {
            return statement.toString();
        }
        Delete delete = (Delete) statement;
        // This is the same WHERE rewrite as for UPDATE, so a DELETE without a WHERE clause is
        // narrowed to the tenant's rows.
        Expression newExpression = parseWhere(delete.getWhere(), tenantCol, tenantVal);
        delete.setWhere(newExpression);
        return delete.toString();
    }

    /**
     * where 语句中添加租户信息
     *
     * @param currentExpression
     * @param tenantCol
     * @param tenantVal
     * @return
     */
    private static Expression parseWhere(Expression currentExpression, String tenantCol, String tenantVal) {
        // The condition is built in advance, with the value as a string literal, and is used only
        // when no matching condition is already present.
        EqualsTo equalsTo = new EqualsTo();
        equalsTo.setLeftExpression(new Column(tenantCol));
        equalsTo.setRightExpression(new StringValue(tenantVal));
        AtomicBoolean exist = new AtomicBoolean(false);
        if (currentExpression != null) {
            // The adapter walks into both sides of AND and OR, so every equality is checked, and a
            // wrong tenant value anywhere, even inside an OR, throws.
            currentExpression.accept(new ExpressionVisitorAdapter() {
                @Override
                public void visit(OrExpression expr) {
                    // OR 分支中的租户条件不能限定整条语句，只校验租户值
                    boolean before = exist.get();
                    super.visit(expr);
                    // Restoring the flag means a match found only inside an OR does not count. For
                    // id = 2 OR tenant_id = 't1' the flag stays false and the condition is still
                    // added.
                    exist.set(before);
                }

                @Override
                public void visit(EqualsTo expr) {
                    // 左侧不是字段（如 1 = 1）时不可能是租户条件
                    if (!(expr.getLeftExpression() instanceof Column)) {
                        return;
                    }
                    Column column = (Column) expr.getLeftExpression();
                    if (tenantCol.equals(parseColumnName(column.getColumnName()))) {
                        if (expr.getRightExpression() instanceof StringValue) {
                            String value = ((StringValue) expr.getRightExpression()).getValue();
                            if (!tenantVal.equals(value)) {
                                throw new IllegalArgumentException("sql中 包含租户号与租户信息，但当租户信息与需要添加的租户信息不同！");
                            }
                            exist.set(true);
                        } else {
                            throw new IllegalArgumentException("租户号类型异常，租户号必须为String！");
                        }
                    }
                }
            });
        }
        // A matching condition that is already present leaves the WHERE clause unchanged.
        if (exist.get()) {
            return currentExpression;
        }
        Expression newExpression;
        // An OR is wrapped in parentheses because AND binds tighter, so a = 1 OR b = 2 becomes (a
        // = 1 OR b = 2) AND tenant_id = 't1'. Without the parentheses, only b = 2 would be
        // restricted.
        if (currentExpression == null || currentExpression instanceof OrExpression) {
            newExpression = currentExpression == null ? equalsTo : new AndExpression(new Parenthesis(currentExpression), equalsTo);
        } else {
            // Any other expression is joined directly, e.g. id = 2 becomes id = 2 AND tenant_id =
            // 't1'.
            newExpression = new AndExpression(currentExpression, equalsTo);
        }
        return newExpression;
    }

    /**
     * 解析字段名称
     * (1) 转义字符解析
     *
     * @param columnName
     * @return
     */
    private static String parseColumnName(String columnName) {
        // Every double quote is removed, so a quoted tenant_id compares equal to the bare name;
        // backticks are kept, and null or empty names pass through.
        return columnName == null || columnName.isEmpty() ? columnName : columnName.replaceAll("\"", "");
    }
}
