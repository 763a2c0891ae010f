/*
 * Integration tests that run the dialect DAOs against live MySQL and PostgreSQL opened through
 * TestDb. A further test checks that the unknown-dialect operation refuses both listing calls.
 */
package website.dachuan.migration.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import org.apache.commons.dbutils.QueryRunner;
import org.junit.jupiter.api.Test;

import website.dachuan.migration.TestDb;
import website.dachuan.migration.dao.mysql.MySQLDBOperationDao;
import website.dachuan.migration.dao.postgresql.PostgreSQLDBOperationDao;
import website.dachuan.migration.service.unknown.UnKnownDBOperation;

class DBOperationTest {

    private final QueryRunner run = new QueryRunner();

    @Test
    void mysqlListsTables() throws Exception {
        try (Connection conn = TestDb.open("mysql")) {
            // IF NOT EXISTS lets the test rerun against a database that already has the probe
            // table.
            run.execute(conn, "CREATE TABLE IF NOT EXISTS dao_probe (id INT)");
            assertTrue(new MySQLDBOperationDao().listTables(conn).contains("dao_probe"));
        }
    }

    @Test
    void postgresListsTables() throws Exception {
        try (Connection conn = TestDb.open("postgres")) {
            run.execute(conn, "CREATE TABLE IF NOT EXISTS dao_probe (id INT)");
            PostgreSQLDBOperationDao dao = new PostgreSQLDBOperationDao();
            assertTrue(dao.listTables(conn).contains("dao_probe"));
            assertTrue(dao.listColumn(conn, "dao_probe").contains("dao_probe"));
        }
    }

    @Test
    void unknownDatabaseIsRefused() {
        UnKnownDBOperation operation = new UnKnownDBOperation();
        // The key must equal the enum constant's name exactly as DatabaseIdProvider spells it.
        assertEquals("NnKnown", operation.key());
        // A null connection is passed, so the refusal must come before the connection is used;
        // otherwise a different exception would surface.
        assertThrows(IllegalArgumentException.class, () -> operation.listTables(null));
        assertThrows(IllegalArgumentException.class, () -> operation.listColumn(null, "t"));
    }
}
