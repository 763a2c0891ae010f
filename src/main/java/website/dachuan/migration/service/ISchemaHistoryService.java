package website.dachuan.migration.service;

import java.sql.Connection;
import java.sql.SQLException;

import website.dachuan.migration.entity.SchemaHistoryEntity;
import website.dachuan.migration.props.MigrationProps;

/**
 * <p>
 *  脚本执行历史
 * </p>
 */
public interface ISchemaHistoryService {

    /**
     * 模块最后成功执行的版本
     * @return 无则 null
     */
    SchemaHistoryEntity queryLastVersion(Connection conn, MigrationProps props, String model) throws SQLException;

    /**
     * 基线版本：模块 base 最后成功执行的版本
     * @return 无则 null
     */
    SchemaHistoryEntity queryBaseLine(Connection conn, MigrationProps props) throws SQLException;

    /**
     * 模块某个版本的执行记录
     * @return 无则 null
     */
    SchemaHistoryEntity queryByVersion(Connection conn, MigrationProps props, String model, String version) throws SQLException;

    /**
     * 新增执行记录
     */
    void insertOne(Connection conn, MigrationProps props, SchemaHistoryEntity entity) throws SQLException;

    /**
     * 按模块与版本更新执行记录
     */
    void updateOne(Connection conn, MigrationProps props, SchemaHistoryEntity entity) throws SQLException;
}
