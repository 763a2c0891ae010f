/*
 * Mutable settings with defaults. The prefix, separator and suffix decide how SQLScriptBo splits a
 * name such as V1.2.3__add_user.sql. The table name is concatenated into every history statement.
 */
package website.dachuan.migration.props;

/**
 * <p>
 *  迁移配置
 * </p>
 */
public class MigrationProps {
    /**
     * 脚本文件名前缀
     */
    private String sqlMigrationPrefix = "V";

    /**
     * 版本与描述之间的分隔符
     */
    private String sqlMigrationSeparator = "__";

    /**
     * 脚本文件名后缀
     */
    private String sqlMigrationSuffix = ".sql";

    /**
     * 脚本执行历史表名
     */
    private String table = "schema_history";

    public String getSqlMigrationPrefix() {
        return sqlMigrationPrefix;
    }

    public void setSqlMigrationPrefix(String sqlMigrationPrefix) {
        this.sqlMigrationPrefix = sqlMigrationPrefix;
    }

    /**
     * Only its first occurrence in a file name ends the version part.
     */
    public String getSqlMigrationSeparator() {
        return sqlMigrationSeparator;
    }

    public void setSqlMigrationSeparator(String sqlMigrationSeparator) {
        this.sqlMigrationSeparator = sqlMigrationSeparator;
    }

    public String getSqlMigrationSuffix() {
        return sqlMigrationSuffix;
    }

    public void setSqlMigrationSuffix(String sqlMigrationSuffix) {
        this.sqlMigrationSuffix = sqlMigrationSuffix;
    }

    /**
     * The value is spliced into SQL text rather than bound, so it must be a table name the
     * connected database accepts.
     */
    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }
}
