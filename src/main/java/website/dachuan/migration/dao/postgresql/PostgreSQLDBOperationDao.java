/*
 * Reads PostgreSQL table names from the pg_tables catalog, limited to the session's current
 * schema, through a QueryRunner that has no DataSource and runs on the caller's connection.
 */
package website.dachuan.migration.dao.postgresql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ColumnListHandler;

public class PostgreSQLDBOperationDao {

    private final QueryRunner queryRunner = new QueryRunner();
    /**
     * 表名集合
     * @param conn open一个
     * @return java.util.List<java.lang.String>
     */
    public List<String> listTables(Connection conn) throws SQLException {
        // current_schema() is the first existing schema in the search path, so tables in other
        // schemas are not returned.
        String listTablesSql = "SELECT tablename FROM pg_tables pt where schemaname = (select  current_schema());";
        // Column 1 is tablename, and a schema with no tables gives an empty list.
        return queryRunner.query(conn, listTablesSql, new ColumnListHandler<>(1));
    }


    /**
     * 目前与 listTables 相同，返回当前 schema 的表名，tableName 未使用
     * @param  conn 连接
     * @param tableName 表名
     * @return java.util.List<java.lang.String>
     */
    public List<String> listColumn(Connection conn,String tableName) throws SQLException {
        // This runs the same catalog query as listTables, so each row is returned as a table name.
        String listTablesSql = "SELECT tablename FROM pg_tables pt where schemaname = (select  current_schema());";
        return queryRunner.query(conn, listTablesSql, new ColumnListHandler<>(1));
    }


}
