/*
 * Parses one script file name into a module, three integer version parts and a description. It
 * orders scripts by version alone, so scripts of different modules with equal versions compare as
 * equal. The suffix, prefix and separator all come from MigrationProps.
 */
package website.dachuan.migration.bo;

import java.io.File;

import website.dachuan.migration.props.MigrationProps;

/**
 * <p>
 *  一个版本脚本，文件名为 前缀 + 版本 + 分隔符 + 描述 + 后缀，如 V1.2.3__add_user.sql
 * </p>
 */
public class SQLScriptBo implements Comparable<SQLScriptBo> {
    private final String module;

    private final String fileName;

    private final File file;

    private final int majorVersion;

    private final int minorVersion;

    private final int patchVersion;

    private final String description;

    /**
     * @param props    配置
     * @param module   模块
     * @param fileName 文件名
     * @param file     文件
     * @description 解析文件名中的版本与描述，缺失的次版本、补丁版本记为 0
     */
    public SQLScriptBo(MigrationProps props, String module, String fileName, File file) {
        this.module = module;
        this.fileName = fileName;
        this.file = file;
        // With defaults, V1.2.3__add_user.sql loses ".sql" to give V1.2.3__add_user, and the
        // separator is found at index 6.
        String name = fileName.substring(0, fileName.length() - props.getSqlMigrationSuffix().length());
        // The first occurrence wins, so any later separator stays inside the description.
        int separator = name.indexOf(props.getSqlMigrationSeparator());
        if (!name.startsWith(props.getSqlMigrationPrefix()) || separator < 0) {
            throw new IllegalArgumentException("脚本名称不符合规范：" + fileName);
        }
        // Takes the text between prefix and separator, e.g. 1.2.3 gives [1, 2, 3]. An empty or
        // non-numeric part throws NumberFormatException.
        String[] versions = name.substring(props.getSqlMigrationPrefix().length(), separator).split("\\.");
        this.majorVersion = Integer.parseInt(versions[0]);
        // V2 gives 2.0.0, so V1 and V1.0.0 hold the same version.
        this.minorVersion = versions.length > 1 ? Integer.parseInt(versions[1]) : 0;
        this.patchVersion = versions.length > 2 ? Integer.parseInt(versions[2]) : 0;
        this.description = name.substring(separator + props.getSqlMigrationSeparator().length());
    }

    /**
     * @return 脚本版本是否高于给定版本
     */
    public boolean checkNeed(int major, int minor, int patch) {
        // Strictly greater, so a script equal to the given version is not needed.
        return compareTo(major, minor, patch) > 0;
    }

    @Override
    public int compareTo(SQLScriptBo o) {
        return compareTo(o.majorVersion, o.minorVersion, o.patchVersion);
    }

    /**
     * Compares major, then minor, then patch numerically, so 1.10.0 sorts after 1.9.0.
     */
    private int compareTo(int major, int minor, int patch) {
        if (majorVersion != major) {
            return Integer.compare(majorVersion, major);
        }
        if (minorVersion != minor) {
            return Integer.compare(minorVersion, minor);
        }
        return Integer.compare(patchVersion, patch);
    }

    public String getModule() {
        return module;
    }

    public String getFileName() {
        return fileName;
    }

    public File getFile() {
        return file;
    }

    /**
     * Always three parts, even for a file name that gave only one.
     */
    public String getVersion() {
        return majorVersion + "." + minorVersion + "." + patchVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getPatchVersion() {
        return patchVersion;
    }

    public String getDescription() {
        return description;
    }
}
