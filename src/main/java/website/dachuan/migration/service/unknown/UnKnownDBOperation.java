/*
 * Fallback IDBOperation for databases with no dedicated dialect: it registers under the NnKnown id
 * and rejects each query by throwing.
 */
package website.dachuan.migration.service.unknown;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import website.dachuan.migration.service.IDBOperation;
import website.dachuan.migration.utils.DatabaseIdProvider;

/**
 * <p>
 *  不支持默认的方言
 * </p>
 */
public class UnKnownDBOperation implements IDBOperation {
    @Override
    public String key() {
        // The enum constant's name is the key this operation is found by.
        return DatabaseIdProvider.DatabaseId.NnKnown.name();
    }

    @Override
    public List<String> listTables(Connection conn) throws SQLException {
        // The exception is unchecked rather than SQLException, so a caller that catches only
        // SQLException will not handle it.
        throw new IllegalArgumentException("未发现当前数据库sql处理工具！");
    }

    @Override
    public List<Map<String, String>> listColumn(Connection conn, String tableName) throws SQLException {
        throw new IllegalArgumentException("未发现当前数据库sql处理工具！");
    }
}
