/*
 * Static file helpers: one hashes a file's bytes with a caller-supplied MessageDigest and
 * hex-encodes the result; the other returns the JVM temporary directory.
 */
package website.dachuan.migration.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * <p>
 *  文件工具
 * </p>
 */
public class Files {

    /**
     * @param digest 摘要算法，如 MD5
     * @param file   文件
     * @return 文件摘要的小写十六进制
     */
    public static String getFileChecksum(MessageDigest digest, File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read returns -1.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        // digest() also resets the MessageDigest, so the instance can hash another file
        // afterwards.
        for (byte b : digest.digest()) {
            // "%02x" keeps a leading zero, giving two characters per byte, so an MD5 yields 32.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * @return JVM 临时目录（java.io.tmpdir）
     */
    public static File getTemp() {
        return new File(System.getProperty("java.io.tmpdir"));
    }
}
