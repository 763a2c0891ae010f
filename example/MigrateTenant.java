/*
 * Command-line example that migrates one tenant's database. It opens a JDBC connection from the
 * first three arguments and lists the tenant's scripts from the folder. It checks the list before
 * anything runs, prints each script, and then applies the scripts with the tenant column and
 * tenant value.
 */
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import website.dachuan.migration.bo.SQLScriptBo;
import website.dachuan.migration.props.MigrationProps;
import website.dachuan.migration.service.impl.SchemaHistoryServiceImpl;
import website.dachuan.migration.service.impl.SqlScriptRunnerImpl;
import website.dachuan.migration.utils.SqlScriptCommon;

/**
 * 示例：为一个租户执行脚本目录下尚未执行的脚本
 * 参数：JDBC URL、用户、密码、脚本目录、租户号、租户字段，可选 init（部署初始化）
 */
public class MigrateTenant {
    public static void main(String[] args) throws Exception {
        if (args.length < 6) {
            System.err.println("usage: MigrateTenant <jdbcUrl> <user> <password> <folder> <tenantId> <tenantColumn> [init]");
            System.exit(2);
        }
        // Only an exact seventh argument init turns incremental listing off; any other extra value
        // keeps it on.
        boolean incremental = !(args.length > 6 && "init".equals(args[6]));
        SqlScriptCommon common = new SqlScriptCommon(new MigrationProps(), new SchemaHistoryServiceImpl(), new SqlScriptRunnerImpl());
        try (Connection conn = DriverManager.getConnection(args[0], args[1], args[2])) {
            List<SQLScriptBo> scripts = common.listTenantDir(conn, new File(args[3]), incremental, args[4]);
            common.listSqlScriptBoCheck(scripts);
            for (SQLScriptBo script : scripts) {
                System.out.println(script.getModule() + " " + script.getVersion() + " " + script.getFileName());
            }
            // The column name (args[5]) is passed before the tenant value (args[4]), the reverse
            // of the argument order.
            common.increaseDbVersion(conn, scripts, args[5], args[4]);
        }
    }
}
