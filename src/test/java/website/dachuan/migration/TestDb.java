/*
 * Opens a test connection, taking the URL from an environment variable and falling back to a local
 * default.
 */
package website.dachuan.migration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * 测试用数据库连接，JDBC URL 可由环境变量 MIGRATION_MYSQL_URL、MIGRATION_POSTGRES_URL 覆盖
 */
public class TestDb {

    public static Connection open(String db) throws SQLException {
        // Any argument other than exactly mysql selects PostgreSQL.
        boolean mysql = "mysql".equals(db);
        String url = System.getenv(mysql ? "MIGRATION_MYSQL_URL" : "MIGRATION_POSTGRES_URL");
        if (url == null) {
            url = mysql ? "jdbc:mysql://127.0.0.1:3306/test?user=root&password=" : "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";
        }
        return DriverManager.getConnection(url);
    }
}
