/*
 * Plain bean for one history row. SchemaHistoryServiceImpl fills it from query results, matching
 * snake_case columns such as code_block_num to these properties. It writes the bean back by
 * reading the getters in a fixed order. Rows are keyed by model plus version: updateOne matches on
 * that pair, while the last-version query orders by the three numeric parts.
 */
package website.dachuan.migration.entity;

import java.util.Date;

/**
 * <p>
 *  脚本执行历史表的一行
 * </p>
 */
public class SchemaHistoryEntity {
    /**
     * 类型，如 SQL
     */
    private String type;

    /**
     * 模块
     */
    private String model;

    /**
     * 脚本路径
     */
    private String scriptPath;

    /**
     * 主版本
     */
    private int majorVersion;

    /**
     * 次版本
     */
    private int minorVersion;

    /**
     * 补丁版本
     */
    private int patchVersion;

    /**
     * 版本
     */
    private String version;

    /**
     * 描述
     */
    private String description;

    /**
     * 脚本 MD5
     */
    private String checksum;

    /**
     * 是否成功，1 成功 0 失败
     */
    private int success;

    /**
     * 已成功的代码块数
     */
    private int codeBlockNum;

    /**
     * 执行耗时，毫秒
     */
    private long executionTime;

    /**
     * 创建人
     */
    private String createdBy;

    /**
     * 更新人
     */
    private String updateBy;

    /**
     * 更新时间
     */
    private Date updateTime;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The history column is named model; it holds the same value as a script's module.
     */
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getScriptPath() {
        return scriptPath;
    }

    public void setScriptPath(String scriptPath) {
        this.scriptPath = scriptPath;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public int getPatchVersion() {
        return patchVersion;
    }

    public void setPatchVersion(int patchVersion) {
        this.patchVersion = patchVersion;
    }

    /**
     * Lookups and updates match on this string, e.g. 2.0.0 for V2, while ordering uses the numeric
     * parts.
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * Only rows holding 1 here count when the last executed version is queried.
     */
    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    /**
     * In the tests, a script whose second block fails is stored with success 0 and 1 here.
     */
    public int getCodeBlockNum() {
        return codeBlockNum;
    }

    public void setCodeBlockNum(int codeBlockNum) {
        this.codeBlockNum = codeBlockNum;
    }

    public long getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getUpdateBy() {
        return updateBy;
    }

    public void setUpdateBy(String updateBy) {
        this.updateBy = updateBy;
    }

    /**
     * Stored as java.util.Date; the history service converts it to java.sql.Timestamp when
     * binding, and null stays null.
     */
    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
