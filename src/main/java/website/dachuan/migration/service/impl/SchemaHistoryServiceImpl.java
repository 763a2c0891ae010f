/*
 * Reads and writes history rows with Commons DbUtils on a connection the caller supplies and keeps
 * open. Queries map the first matching row into a SchemaHistoryEntity through one shared handler
 * and return null when no row matches. Inserts and updates bind the same fifteen-value array from
 * params, whose last two values, model and version, form the update's WHERE key. The table name
 * comes from the MigrationProps passed with each call.
 */
package website.dachuan.migration.service.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.GenerousBeanProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanHandler;

import website.dachuan.migration.entity.SchemaHistoryEntity;
import website.dachuan.migration.props.MigrationProps;
import website.dachuan.migration.service.ISchemaHistoryService;

/**
 * <p>
 *  脚本执行历史，表名取自 MigrationProps.getTable()
 * </p>
 */
public class SchemaHistoryServiceImpl implements ISchemaHistoryService {

    /**
     * Built without a DataSource, so every call must pass the connection.
     */
    private final QueryRunner queryRunner = new QueryRunner();

    /**
     * GenerousBeanProcessor ignores underscores when matching columns to properties, e.g.
     * major_version to majorVersion.
     */
    private final BeanHandler<SchemaHistoryEntity> handler = new BeanHandler<>(SchemaHistoryEntity.class, new BasicRowProcessor(new GenerousBeanProcessor()));

    @Override
    public SchemaHistoryEntity queryLastVersion(Connection conn, MigrationProps props, String model) throws SQLException {
        // Failed rows are excluded. Ordering by the numeric columns puts 1.10.0 above 1.9.0, which
        // ordering by the version string would not. LIMIT 1 works on both MySQL and PostgreSQL.
        String sql = "SELECT * FROM " + props.getTable() + " WHERE model = ? AND success = 1"
                + " ORDER BY major_version DESC, minor_version DESC, patch_version DESC LIMIT 1";
        return queryRunner.query(conn, sql, handler, model);
    }

    @Override
    public SchemaHistoryEntity queryBaseLine(Connection conn, MigrationProps props) throws SQLException {
        // The baseline is the last successful row of the model named base.
        return queryLastVersion(conn, props, "base");
    }

    @Override
    public SchemaHistoryEntity queryByVersion(Connection conn, MigrationProps props, String model, String version) throws SQLException {
        // There is no success filter, so a failed row for this version is returned too.
        String sql = "SELECT * FROM " + props.getTable() + " WHERE model = ? AND version = ?";
        return queryRunner.query(conn, sql, handler, model, version);
    }

    @Override
    public void insertOne(Connection conn, MigrationProps props, SchemaHistoryEntity entity) throws SQLException {
        String sql = "INSERT INTO " + props.getTable() + " (major_version, minor_version, patch_version, type, script_path,"
                + " description, checksum, success, code_block_num, execution_time, created_by, update_by, update_time, model, version)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Column order above must stay aligned with the array from params.
        queryRunner.update(conn, sql, params(entity));
    }

    @Override
    public void updateOne(Connection conn, MigrationProps props, SchemaHistoryEntity entity) throws SQLException {
        String sql = "UPDATE " + props.getTable() + " SET major_version = ?, minor_version = ?, patch_version = ?, type = ?, script_path = ?,"
                + " description = ?, checksum = ?, success = ?, code_block_num = ?, execution_time = ?, created_by = ?, update_by = ?, update_time = ?"
                + " WHERE model = ? AND version = ?";
        // The last two array values fill the WHERE clause. If no row matches, nothing changes and
        // no error is raised.
        queryRunner.update(conn, sql, params(entity));
    }

    /**
     * 参数顺序与 insertOne、updateOne 的 SQL 相同
     */
    private Object[] params(SchemaHistoryEntity entity) {
        // java.util.Date is converted to java.sql.Timestamp so the driver gets a JDBC time type
        // that keeps the time of day.
        Timestamp updateTime = entity.getUpdateTime() == null ? null : new Timestamp(entity.getUpdateTime().getTime());
        return new Object[]{entity.getMajorVersion(), entity.getMinorVersion(), entity.getPatchVersion(), entity.getType(), entity.getScriptPath(),
                entity.getDescription(), entity.getChecksum(), entity.getSuccess(), entity.getCodeBlockNum(), entity.getExecutionTime(),
                entity.getCreatedBy(), entity.getUpdateBy(), updateTime, entity.getModel(), entity.getVersion()};
    }
}
