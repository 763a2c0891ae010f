/*
 * Finds SQL migration files on disk, gives each one a module name, and keeps those that
 * SQLScriptBo.checkNeed accepts against the version last recorded for their model. listTenantDir
 * and listSqlScriptBo build the script list, and listSqlScriptBoCheck rejects duplicate module and
 * version pairs. increaseDbVersion runs the list in order through the injected ISqlScriptRunner
 * and records each run via ISchemaHistoryService. Each history row stores an MD5 checksum and the
 * number of code blocks that succeeded. A failed script whose content has changed therefore
 * resumes after its last good block, while a successful or unchanged script is skipped.
 */
package website.dachuan.migration.utils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.jsqlparser.JSQLParserException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import website.dachuan.migration.bo.SQLScriptBo;
import website.dachuan.migration.bo.SuccessNum;
import website.dachuan.migration.entity.SchemaHistoryEntity;
import website.dachuan.migration.props.MigrationProps;
import website.dachuan.migration.service.ISchemaHistoryService;
import website.dachuan.migration.service.ISqlScriptRunner;

public class SqlScriptCommon {
    private final static Logger log = LoggerFactory.getLogger(SqlScriptCommon.class);

    private final ISchemaHistoryService schemaHistoryService;

    private final MigrationProps props;

    private final ISqlScriptRunner scriptRunner;

    public SqlScriptCommon(MigrationProps props, ISchemaHistoryService schemaHistoryService, ISqlScriptRunner scriptRunner) {
        this.schemaHistoryService = schemaHistoryService;
        this.props = props;
        this.scriptRunner = scriptRunner;
    }

    /**
     * @param conn
     * @param folder
     * @param incremental 是否是生成增量
     * @param tenantId
     * @return
     * @throws IOException
     * @throws SQLException
     * @description 扫描租户文件夹
     */
    public List<SQLScriptBo> listTenantDir(Connection conn, File folder, boolean incremental, String tenantId) throws IOException, SQLException {
        List<SQLScriptBo> sqlScripts = new ArrayList<>();
        // A folder that is not a directory yields an empty list.
        if (folder.isDirectory()) {
            // 查询通用tenant 下的脚本
            File common = new File(folder.getAbsolutePath() + File.separator + "common");
            // Scripts from common come first and the tenant's own scripts after them, each part
            // sorted separately. With tenantId t1 the models are common_t1 and t1 for incremental
            // runs, or deploy_init_common_t1 and deploy_init_t1 otherwise.
            if (common.exists()) {
                sqlScripts.addAll(listSqlScriptBo(conn, (incremental ? "common_" : "deploy_init_common_") + tenantId, common, tenantId, true));
            }

            // 查询相应tenant 下的脚本
            File tenant = new File(folder.getAbsolutePath() + File.separator + tenantId);
            if (tenant.exists()) {
                sqlScripts.addAll(listSqlScriptBo(conn, (incremental ? "" : "deploy_init_") + tenantId, tenant, tenantId, true));
            }
        }
        return sqlScripts;
    }

    /**
     * 扫描目录下的 SQL 脚本
     * 只根据模块版本查询是需要的Sql脚本
     *
     * @param conn
     * @param model
     * @param dir
     * @param tenantId
     * @param recursion 是否递归
     * @return
     */
    public List<SQLScriptBo> listSqlScriptBo(Connection conn, String model, File dir, String tenantId, boolean recursion) throws IOException, SQLException {
        // The version last recorded for the model is the cut-off. Without it the baseline record
        // is used, and without that the version counts as 0.0.0 below.
        SchemaHistoryEntity entity = schemaHistoryService.queryLastVersion(conn, props, model);
        /* 查询最大版本，如果最大版本都没有，则使用基线版本 */
        if (entity == null) {
            entity = schemaHistoryService.queryBaseLine(conn, props);
        }
        List<File> sqlFiles = null;
        if (recursion) {
            // Files.walk is fully qualified because the simple name Files here means another
            // class, the one that supplies getFileChecksum and getTemp. The walk covers every
            // subdirectory, and try-with-resources closes the stream that holds the directory
            // handles.
            try (Stream<Path> paths = java.nio.file.Files.walk(Paths.get(dir.getAbsolutePath()))) {
                sqlFiles = paths
                        .map(Path::toFile)
                        .filter(f -> f.isFile() && f.getPath().endsWith(props.getSqlMigrationSuffix()))
                        .collect(Collectors.toList());
            }
        } else {
            // listFiles gives null when dir cannot be listed, and that null becomes an empty list.
            File[] files = dir.listFiles(f -> f.isFile() && f.getPath().endsWith(props.getSqlMigrationSuffix()));
            sqlFiles = Arrays.asList(files == null ? new File[0] : files);
        }
        if (sqlFiles.size() == 0) {
            return new ArrayList<>(0);
        }

        int major = entity != null ? entity.getMajorVersion() : 0;
        int minor = entity != null ? entity.getMinorVersion() : 0;
        int patch = entity != null ? entity.getPatchVersion() : 0;

        // Scripts are kept only if checkNeed accepts the recorded major, minor and patch numbers,
        // and are then ordered by SQLScriptBo.compareTo.
        List<SQLScriptBo> sqlScripts = sqlFiles.stream().map(f -> {
            // Splitting on both forward and back slashes works with either separator. The
            // second-to-last part is the name of the parent directory.
            String[] pathParts = f.getAbsolutePath().split("/|\\\\");

            // 脚本的module 判断逻辑如下:
            // 1. 基线、common、租户或与 model 同名的目录，沿用parent module
            // 2. 其他子文件夹，以 model 起的目录路径拼接 module， common 需要带上tenantId
            if ("base".equals(model)
                    || (("common_" + tenantId).equals(model) || ("deploy_init_common_" + tenantId).equals(model)) && "common".equals(pathParts[pathParts.length - 2])
                    || ("deploy_init_" + tenantId).equals(model) && tenantId != null && tenantId.equals(pathParts[pathParts.length - 2])
                    || tenantId != null && tenantId.equals(pathParts[pathParts.length - 2])
                    || model.equals(pathParts[pathParts.length - 2])) {
                // 不存在文件夹，沿用parent module
                return new SQLScriptBo(props, model, f.getName(), f);
            } else {
                int index;
                // ("common_" + tenantId).equals(model) 开头判断
                if (tenantId != null && ("common_" + tenantId).equals(model)) {
                    index = Arrays.asList(pathParts).indexOf("common");
                    pathParts[index] = "common_" + tenantId;
                } else if (tenantId != null && ("deploy_init_common_" + tenantId).equals(model)) {
                    index = Arrays.asList(pathParts).indexOf("common");
                    pathParts[index] = "deploy_init_common_" + tenantId;
                } else if (tenantId != null && ("deploy_init_" + tenantId).equals(model)) {
                    index = Arrays.asList(pathParts).indexOf(tenantId);
                    pathParts[index] = "deploy_init_" + tenantId;
                } else {
                    index = Arrays.asList(pathParts).indexOf(model);
                }
                // A model name that is absent from the path leaves index at -1, and this is
                // rejected before copyOfRange can run.
                if (index < 0) {
                    throw new IllegalArgumentException("脚本数据异常！");
                }

                // This takes the segments from the first matching one up to the parent directory.
                // For model orders and .../orders/pay/V1.sql, the parts orders and pay give the
                // module orders_pay.
                String[] parts = Arrays.copyOfRange(pathParts, index, pathParts.length - 1);
                return new SQLScriptBo(props, String.join("_", parts), f.getName(), f);
            }
        }).filter(bo -> bo.checkNeed(major, minor, patch)).sorted(SQLScriptBo::compareTo).collect(Collectors.toList());
        return sqlScripts;
    }

    /**
     * @param sqlScripts
     * @description 校验SQL脚本版本是否重复， common 脚本和 tenants 脚本作为一个脚本进行处理
     */
    public void listSqlScriptBoCheck(List<SQLScriptBo> sqlScripts) {
        if (sqlScripts != null && sqlScripts.size() > 0) {
            // Scripts are grouped by module:version. Two files with version 1.0.2 in module orders
            // give the key orders:1.0.2 with count 2, and the first such group found fails the
            // whole list.
            Map<String, Long> versionGroup = sqlScripts.stream().collect(Collectors.groupingBy(b -> b.getModule() + ":" + b.getVersion(), Collectors.counting()));
            Optional<Map.Entry<String, Long>> error = versionGroup.entrySet().stream().filter(entry -> entry.getValue() > 1).findFirst();
            if (error.isPresent()) {
                String dup = error.get().getKey();
                // Common keys are shown as common plus the version part, so common_t1:1.0.2 is
                // reported as common:1.0.2.
                if (error.get().getKey().startsWith("common_")) {
                    dup = "common" + dup.substring(dup.lastIndexOf(":"));
                }
                throw new IllegalArgumentException("数据脚本不符合规范：【 " + dup + " 】下存在" + error.get().getValue() + "个版本相同的sql文件！");
            }
        }
    }

    /**
     * 记录执行Sql
     *
     * @param sqlScripts
     * @throws SQLException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public void increaseDbVersion(Connection conn, List<SQLScriptBo> sqlScripts, String tenantCol, String tenantVal) throws SQLException, IOException, NoSuchAlgorithmException, JSQLParserException {
        // Scripts run one at a time in list order. An exception stops the loop, so the scripts
        // after it are not run in this call.
        for (SQLScriptBo sqlScriptBo : sqlScripts) {
            increaseDbVersion(conn, sqlScriptBo, tenantCol, tenantVal);
        }
    }

    /**
     * 记录执行Sql
     *
     * @param sqlScriptBo
     * @throws IOException
     * @throws SQLException
     * @throws NoSuchAlgorithmException
     * @description 跳过 1.已经成功的文件 2.已经失败但是checksum一致的文件
     */
    private void increaseDbVersion(Connection conn, SQLScriptBo sqlScriptBo, String tenantCol, String tenantVal) throws IOException, SQLException, NoSuchAlgorithmException, JSQLParserException {
        // 检查，是否执行过
        String checksum = Files.getFileChecksum(MessageDigest.getInstance("MD5"), sqlScriptBo.getFile());
        // The file's MD5 is compared with the stored checksum. A record marked successful is
        // skipped, and so is a failed one whose checksum is unchanged, so only an edited failed
        // script is run again.
        SchemaHistoryEntity entity = schemaHistoryService.queryByVersion(conn, props, sqlScriptBo.getModule(), sqlScriptBo.getVersion());
        boolean insertFlag = true;
        if (entity == null) {
            entity = new SchemaHistoryEntity();
            entity.setCreatedBy("auto");
        } else if (entity.getSuccess() == 1
                || entity.getChecksum().equals(checksum)) {
            return;
        } else {
            // A failed record with a changed checksum is updated in place instead of a new row
            // being inserted.
            insertFlag = false;
            entity.setUpdateBy("auto");
            entity.setUpdateTime(new Date());
        }
        entity.setType("SQL");
        entity.setModel(sqlScriptBo.getModule());
        // The stored path is made relative by removing the Files.getTemp() directory prefix; a
        // path outside that directory is stored in full.
        entity.setScriptPath(sqlScriptBo.getFile().getPath().replace(Files.getTemp().getAbsolutePath() + File.separator, ""));
        entity.setMajorVersion(sqlScriptBo.getMajorVersion());
        entity.setMinorVersion(sqlScriptBo.getMinorVersion());
        entity.setPatchVersion(sqlScriptBo.getPatchVersion());
        entity.setVersion(sqlScriptBo.getVersion());
        entity.setDescription(sqlScriptBo.getDescription());
        entity.setChecksum(checksum);
        log.debug("数据库[{}] 执行增量脚本:{}", conn.getMetaData().getURL(), sqlScriptBo.getFileName());
        LocalDateTime startTime = LocalDateTime.now();
        SuccessNum successNum = new SuccessNum();
        try {
            // 重新执行时，从上次成功的代码块之后开始
            int startNum = 1;
            // A re-run resumes after the blocks recorded as successful. A failed run that stored 3
            // starts at block 4, and a new script starts at 1.
            if (!insertFlag) {
                startNum = entity.getCodeBlockNum() + 1;
            }
            try (FileReader reader = new FileReader(sqlScriptBo.getFile())) {
                scriptRunner.runScript(conn, reader, successNum, startNum, tenantCol, tenantVal);
            }
            LocalDateTime stopTime = LocalDateTime.now();
            long mills = Duration.between(startTime, stopTime).toMillis();
            log.debug("数据库[{}] 执行增量脚本:{} , 状态: 成功 , 执行耗时 : {} ms.", conn.getMetaData().getURL(), sqlScriptBo.getFileName(), mills);
            // On success the record keeps the block count the runner reported through successNum,
            // together with the elapsed milliseconds.
            entity.setSuccess(1);
            entity.setCodeBlockNum(successNum.value());
            entity.setExecutionTime(mills);
        } catch (Exception e) {
            LocalDateTime stopTime = LocalDateTime.now();
            long mills = Duration.between(startTime, stopTime).toMillis();
            entity.setSuccess(0);
            entity.setCodeBlockNum(successNum.value());
            entity.setExecutionTime(mills);
            log.debug("数据库[{}] 执行增量脚本:{} , 状态: 失败 , 执行耗时 : {} ms.", conn.getMetaData().getURL(), sqlScriptBo.getFileName(), mills);
            log.error("", e);
            throw e;
        } finally {
            // The history row is written for both outcomes, inserted or updated according to
            // insertFlag. An exception thrown here replaces the one rethrown from the catch block.
            if (insertFlag) {
                schemaHistoryService.insertOne(conn, props, entity);
            } else {
                schemaHistoryService.updateOne(conn, props, entity);
            }
        }

    }
}
