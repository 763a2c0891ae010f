/*
 * Mutable counter, starting at zero, that the script runner raises once per code block it passes.
 */
package website.dachuan.migration.bo;

/**
 * <p>
 *  脚本中已成功的代码块数
 * </p>
 */
public class SuccessNum {
    private int value;

    /**
     * 成功的代码块数加一
     */
    public void increment() {
        value++;
    }

    public int value() {
        return value;
    }
}
