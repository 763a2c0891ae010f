/*
 * Lists the table names of the database that the given connection is using, by running MySQL's
 * SHOW TABLES through a Commons DbUtils QueryRunner.
 */
package website.dachuan.migration.dao.mysql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ColumnListHandler;

public class MySQLDBOperationDao {

    /**
     * The runner has no DataSource, so each query runs on the caller's connection, and the caller
     * keeps ownership of that connection.
     */
    private final QueryRunner queryRunner = new QueryRunner();
    /**
     * 表名集合
     * @param conn open一个
     * @return java.util.List<java.lang.String>
     */
    public List<String> listTables(Connection conn) throws SQLException {
        String listTablesSql = "show tables;";
        // ColumnListHandler(1) takes the first column of each row, so an empty database gives an
        // empty list.
        return queryRunner.query(conn, listTablesSql, new ColumnListHandler<>(1));
    }




}
