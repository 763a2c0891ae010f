/*
 * Splits a script into code blocks, then executes them in order on the caller's connection. When a
 * tenant column is given, each block is first rewritten through SqlParseUtil.addTenant. The whole
 * reader is consumed before any block runs. The counter goes up only after a block runs or is
 * skipped, so after an exception it holds the number of blocks before the failing one.
 */
package website.dachuan.migration.service.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;

import org.apache.commons.dbutils.QueryRunner;

import website.dachuan.migration.bo.SuccessNum;
import website.dachuan.migration.service.ISqlScriptRunner;
import website.dachuan.migration.utils.SqlParseUtil;

/**
 * <p>
 *  按代码块执行脚本：以 ";" 结尾的行结束一个代码块，空行与 "--" 开头的行忽略
 * </p>
 */
public class SqlScriptRunnerImpl implements ISqlScriptRunner {

    private final QueryRunner queryRunner = new QueryRunner();

    @Override
    public void runScript(Connection conn, Reader reader, SuccessNum successNum, int startNum, String tenantCol, String tenantVal) throws IOException, SQLException, JSQLParserException {
        List<String> blocks = new ArrayList<>();
        StringBuilder block = new StringBuilder();
        BufferedReader lines = new BufferedReader(reader);
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            // Trimming drops indentation, so an indented "--" line is skipped too. A trailing "--"
            // comment after SQL is kept.
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("--")) {
                continue;
            }
            // A ";" counts only at line end and is dropped. For example, "INSERT INTO m_user (id,
            // name)" then "VALUES (1, 'a');" become one block joined by a newline.
            if (text.endsWith(";")) {
                blocks.add(block.append(text, 0, text.length() - 1).toString());
                block.setLength(0);
            } else {
                block.append(text).append('\n');
            }
        }
        // Text after the last ";" still forms a block, such as an unterminated final INSERT.
        if (block.length() > 0) {
            blocks.add(block.toString());
        }
        // 序号小于 startNum 的代码块已在上次执行成功
        for (int num = 1; num <= blocks.size(); num++) {
            if (num >= startNum) {
                String sql = blocks.get(num - 1);
                // A null or empty column turns tenant rewriting off.
                if (tenantCol != null && !tenantCol.isEmpty()) {
                    sql = SqlParseUtil.addTenant(sql, tenantCol, tenantVal);
                }
                queryRunner.execute(conn, sql);
            }
            // Placed after execute, so a block that throws is not counted.
            successNum.increment();
        }
    }
}
