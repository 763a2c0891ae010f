/*
 * Integration tests, each run on MySQL and PostgreSQL, that drive SqlScriptCommon end to end over
 * a temporary script folder with tenant column tenant_id and tenant t1. open drops the test tables
 * and recreates the history table from a classpath schema file, so each run starts empty. migrate
 * follows the same list, check and apply order as the example program. Rows are compared as
 * colon-joined strings.
 */
package website.dachuan.migration.utils;

import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import website.dachuan.migration.TestDb;
import website.dachuan.migration.bo.SQLScriptBo;
import website.dachuan.migration.props.MigrationProps;
import website.dachuan.migration.service.impl.SchemaHistoryServiceImpl;
import website.dachuan.migration.service.impl.SqlScriptRunnerImpl;

class SqlScriptCommonTest {

    @TempDir
    Path dir;

    private final QueryRunner run = new QueryRunner();

    private final SqlScriptCommon common = new SqlScriptCommon(new MigrationProps(), new SchemaHistoryServiceImpl(), new SqlScriptRunnerImpl());

    @ParameterizedTest
    @ValueSource(strings = {"mysql", "postgres"})
    void migratesEachScriptOnceWithTheTenant(String db) throws Exception {
        // Layout: a shared common folder with a sub folder, plus the tenant's own t1 folder.
        write("common/V1__user.sql", "CREATE TABLE m_user (id INT, name VARCHAR(20), tenant_id VARCHAR(20));\n");
        write("common/V2__user_data.sql", "-- data\nINSERT INTO m_user (id, name)\nVALUES (1, 'a');\n\nUPDATE m_user SET name = 'b' WHERE id = 1 OR id = 3;\n");
        write("common/sub/V3__role.sql", "CREATE TABLE m_role (id INT, tenant_id VARCHAR(20));\nINSERT INTO m_role (id) VALUES (1)");
        write("t1/V1__own.sql", "INSERT INTO m_user (id, name) VALUES (2, 'c');\n");
        try (Connection conn = open(db)) {
            List<SQLScriptBo> scripts = migrate(conn);
            // Expected module names: common scripts become common_t1, a subfolder appends its name
            // as common_t1_sub, and t1 stays t1. Common scripts come first.
            assertEquals(Arrays.asList("common_t1:1.0.0", "common_t1:2.0.0", "common_t1_sub:3.0.0", "t1:1.0.0"), modules(scripts));
            // A second run must change nothing; the row checks below would show a duplicate id 1
            // otherwise.
            migrate(conn);
            // Row 1 gets tenant_id t1 from the INSERT rewrite and name b from the UPDATE. Row 2
            // comes from the tenant's own script.
            assertEquals(Arrays.asList("1:b:t1", "2:c:t1"), rows(conn, "SELECT id, name, tenant_id FROM m_user ORDER BY id"));
            // V3's final INSERT has no trailing semicolon yet still runs.
            assertEquals(Arrays.asList("1:t1"), rows(conn, "SELECT id, tenant_id FROM m_role"));
            List<String> history = new ArrayList<>();
            for (SQLScriptBo script : scripts) {
                // One expected history row per script, with success 1 and the file's MD5. The list
                // order happens to match ORDER BY model, version here.
                history.add(script.getModule() + ":" + script.getVersion() + ":1:" + md5(script.getFile()));
            }
            assertEquals(history, rows(conn, "SELECT model, version, success, checksum FROM schema_history ORDER BY model, version"));
            // 部署初始化：租户子文件夹；目录长度为 0 的文件系统
            write("t1/sub/V4__x.sql", "SELECT 1;\n");
            // Only length() is overridden; every other File method still uses the real folder.
            File folder = new File(dir.toString()) {
                @Override
                public long length() {
                    return 0;
                }
            };
            // With incremental off, scripts already in history are listed again. Modules gain a
            // deploy_init_ prefix, and the new t1/sub folder appears as t1_sub.
            assertEquals(Arrays.asList("deploy_init_common_t1:1.0.0", "deploy_init_common_t1:2.0.0", "deploy_init_common_t1_sub:3.0.0",
                    "deploy_init_t1:1.0.0", "deploy_init_t1_sub:4.0.0"), modules(common.listTenantDir(conn, folder, false, "t1")));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"mysql", "postgres"})
    void refusesTwoScriptsOfOneVersion(String db) throws Exception {
        // V1 and V1.0.0 both parse to 1.0.0 in module t1. Listing accepts them, and only the check
        // throws.
        write("t1/V1__a.sql", "SELECT 1;\n");
        write("t1/V1.0.0__b.sql", "SELECT 2;\n");
        try (Connection conn = open(db)) {
            List<SQLScriptBo> scripts = common.listTenantDir(conn, dir.toFile(), true, "t1");
            assertThrows(IllegalArgumentException.class, () -> common.listSqlScriptBoCheck(scripts));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"mysql", "postgres"})
    void resumesAChangedFailedScriptAfterItsLastGoodBlock(String db) throws Exception {
        write("t1/V1__user.sql", "CREATE TABLE m_user (id INT, name VARCHAR(20), tenant_id VARCHAR(20));\n");
        write("t1/V2__data.sql", "INSERT INTO m_user (id, name) VALUES (1, 'a');\nINSERT INTO m_missing (id) VALUES (2);\n");
        try (Connection conn = open(db)) {
            // The second block targets a table that does not exist, so applying throws
            // SQLException.
            assertThrows(SQLException.class, () -> migrate(conn));
            String sql = "SELECT model, version, success, code_block_num FROM schema_history WHERE version = '2.0.0'";
            // The failed script is recorded with success 0 and one completed block.
            assertEquals(Arrays.asList("t1:2.0.0:0:1"), rows(conn, sql));
            // 未修改的失败脚本不再执行
            migrate(conn);
            // Rewriting the file changes its checksum.
            write("t1/V2__data.sql", "INSERT INTO m_user (id, name) VALUES (1, 'a');\nINSERT INTO m_user (id, name) VALUES (2, 'b');\n");
            migrate(conn);
            // Id 1 appears once, so the rerun started after the first block instead of repeating
            // it.
            assertEquals(Arrays.asList("1:a", "2:b"), rows(conn, "SELECT id, name FROM m_user ORDER BY id"));
            // The same history row is updated in place to success 1 with two blocks.
            assertEquals(Arrays.asList("t1:2.0.0:1:2"), rows(conn, sql));
        }
    }

    private Connection open(String db) throws Exception {
        Connection conn = TestDb.open(db);
        // A comma list in DROP TABLE IF EXISTS is accepted by both MySQL and PostgreSQL.
        run.execute(conn, "DROP TABLE IF EXISTS schema_history, m_user, m_role");
        // The schema file is read from the test classpath and decoded as UTF-8.
        byte[] schema = java.nio.file.Files.readAllBytes(Paths.get(getClass().getResource("/schema_history.sql").toURI()));
        run.execute(conn, new String(schema, StandardCharsets.UTF_8));
        return conn;
    }

    private List<SQLScriptBo> migrate(Connection conn) throws Exception {
        List<SQLScriptBo> scripts = common.listTenantDir(conn, dir.toFile(), true, "t1");
        common.listSqlScriptBoCheck(scripts);
        common.increaseDbVersion(conn, scripts, "tenant_id", "t1");
        return scripts;
    }

    private static List<String> modules(List<SQLScriptBo> scripts) {
        return scripts.stream().map(s -> s.getModule() + ":" + s.getVersion()).collect(toList());
    }

    /**
     * Parent folders are created so nested names like common/sub/V3__role.sql work. An existing
     * file is overwritten.
     */
    private void write(String name, String sql) throws Exception {
        Path file = dir.resolve(name);
        java.nio.file.Files.createDirectories(file.getParent());
        java.nio.file.Files.write(file, sql.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * String.valueOf turns SQL NULL into null and numbers such as success into their digits.
     */
    private List<String> rows(Connection conn, String sql) throws SQLException {
        return run.query(conn, sql, new ArrayListHandler()).stream()
                .map(row -> Arrays.stream(row).map(String::valueOf).collect(joining(":"))).collect(toList());
    }

    private static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(java.nio.file.Files.readAllBytes(file.toPath()));
        // A signum of 1 keeps the value positive, and %032x pads leading zeros so the hex is
        // always 32 characters.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
