package website.dachuan.migration.service;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * <p>
 *  数据库方言操作
 * </p>
 */
public interface IDBOperation {

    /**
     * 方言标识
     * @return DatabaseIdProvider.DatabaseId 的名称
     */
    String key();

    /**
     * 表名集合
     * @param conn 连接
     * @return java.util.List<java.lang.String>
     */
    List<String> listTables(Connection conn) throws SQLException;

    /**
     * 表的字段集合
     * @param conn 连接
     * @param tableName 表名
     * @return java.util.List<java.util.Map<java.lang.String, java.lang.String>>
     */
    List<Map<String, String>> listColumn(Connection conn, String tableName) throws SQLException;
}
