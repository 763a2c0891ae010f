/*
 * Pins the exact SQL text SqlParseUtil.addTenant returns. INSERT gains the tenant column and a
 * quoted value, UPDATE and DELETE gain an AND condition, and other statements come back verbatim.
 * The tests also pin which statements are rejected and with which exception.
 */
package website.dachuan.migration.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.sf.jsqlparser.JSQLParserException;

import org.junit.jupiter.api.Test;

class SqlParseUtilTest {

    @Test
    void addsTenantToInsertUpdateAndDelete() throws Exception {
        assertEquals("INSERT INTO u (id, tenant_id) VALUES (1, 't1')", SqlParseUtil.addTenant("insert into u (id) values (1)", "tenant_id", "t1"));
        // The OR is parenthesized first; since AND binds tighter, leaving it bare would filter
        // only id = 2.
        assertEquals("UPDATE u SET a = 1 WHERE (id = 1 OR id = 2) AND tenant_id = 't1'", SqlParseUtil.addTenant("update u set a = 1 where id = 1 or id = 2", "tenant_id", "t1"));
        // A single comparison is not wrapped.
        assertEquals("UPDATE u SET a = 1 WHERE id = 1 AND tenant_id = 't1'", SqlParseUtil.addTenant("update u set a = 1 where id = 1", "tenant_id", "t1"));
        // A tenant condition inside an OR does not count as present, so the filter is still
        // appended.
        assertEquals("DELETE FROM u WHERE (id = 1 OR tenant_id = 't1') AND tenant_id = 't1'", SqlParseUtil.addTenant("delete from u where id = 1 or tenant_id = 't1'", "tenant_id", "t1"));
        // Without a WHERE, the tenant condition becomes the whole clause.
        assertEquals("DELETE FROM u WHERE tenant_id = 't1'", SqlParseUtil.addTenant("delete from u", "tenant_id", "t1"));
        // Other statement kinds are not re-rendered, so the lowercase input comes back unchanged.
        assertEquals("select * from u", SqlParseUtil.addTenant("select * from u", "tenant_id", "t1"));
    }

    @Test
    void keepsTheSameTenant() throws Exception {
        // A quoted tenant column already carrying the same value is left as is, with no second
        // column added.
        assertEquals("INSERT INTO u (id, \"tenant_id\") VALUES (1, 't1')", SqlParseUtil.addTenant("insert into u (id, \"tenant_id\") values (1, 't1')", "tenant_id", "t1"));
        // A top-level AND condition already on the same tenant is kept without appending another.
        assertEquals("DELETE FROM u WHERE 1 = 1 AND tenant_id = 't1'", SqlParseUtil.addTenant("delete from u where 1 = 1 and tenant_id = 't1'", "tenant_id", "t1"));
    }

    @Test
    void refusesAnotherTenantAndInsertWithoutColumns() {
        assertThrows(IllegalArgumentException.class, () -> SqlParseUtil.addTenant("insert into u (id, tenant_id) values (1, 't2')", "tenant_id", "t1"));
        assertThrows(IllegalArgumentException.class, () -> SqlParseUtil.addTenant("update u set a = 1 where tenant_id = 't2'", "tenant_id", "t1"));
        // A numeric 2 also differs from 't1' and is refused.
        assertThrows(IllegalArgumentException.class, () -> SqlParseUtil.addTenant("delete from u where tenant_id = 2", "tenant_id", "t1"));
        // Multi-row VALUES lists are rejected with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> SqlParseUtil.addTenant("insert into u (id) values (1), (2)", "tenant_id", "t1"));
        // An INSERT without a column list fails at parsing.
        assertThrows(JSQLParserException.class, () -> SqlParseUtil.addTenant("insert into u values (1)", "tenant_id", "t1"));
    }
}
