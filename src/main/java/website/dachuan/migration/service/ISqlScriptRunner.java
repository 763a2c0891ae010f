package website.dachuan.migration.service;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;

import net.sf.jsqlparser.JSQLParserException;

import website.dachuan.migration.bo.SuccessNum;

/**
 * <p>
 *  SQL 脚本执行器
 * </p>
 */
public interface ISqlScriptRunner {

    /**
     * 按代码块执行脚本
     * @param conn       连接
     * @param reader     脚本
     * @param successNum 已成功的代码块数
     * @param startNum   从第几个代码块开始执行（从 1 起）
     * @param tenantCol  租户字段，为空时不添加租户信息
     * @param tenantVal  租户值
     */
    void runScript(Connection conn, Reader reader, SuccessNum successNum, int startNum, String tenantCol, String tenantVal) throws IOException, SQLException, JSQLParserException;
}
