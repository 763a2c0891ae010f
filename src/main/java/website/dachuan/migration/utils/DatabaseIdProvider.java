package website.dachuan.migration.utils;

/**
 * <p>
 *  数据库方言标识
 * </p>
 */
public class DatabaseIdProvider {

    /**
     * 支持的数据库方言，NnKnown 为未知数据库
     */
    public enum DatabaseId {
        /**
         * key() returns these names as written; the test expects "NnKnown".
         */
        MySQL, PostgreSQL, NnKnown
    }
}
