/*
 * Produces the lowercase hex MD5 digest of a string's UTF-8 bytes, logging before and after
 * without showing the input or the result. hex turns each digest byte into two characters from
 * base, so the result is 32 characters.
 */
package kd.fi.er.common.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MD5 {
    private static final Log logger = LogFactory.getLog(MD5.class);

    public static String md5crypt(String input) {
        logger.info("【发票云】token生成 input");
        StringBuilder sb = new StringBuilder(32);
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The check runs after getInstance, so a null input fails with a plain
            // RuntimeException rather than a KDException.
            if (input == null) {
                throw new RuntimeException("md5 input string couldn't null");
            }
            md5.update(input.getBytes("utf-8"));
            byte[] digest = md5.digest();

            for (byte d : digest) {
                sb.append(MD5.hex(d));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new KDException(e, new ErrorCode("md5 error","not exist md5 instance"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        logger.info("【发票云】token生成 token");
        return sb.toString();
    }

    private final static char[] base = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static char[] hex(byte b) {
        int i1 = b & 0xF;
        // Shifting a negative byte extends its sign, and the mask keeps only the high four bits;
        // (byte)0xAB gives i2 = 10 and i1 = 11, so "ab".
        int i2 = b >> 4 & 0xF;
        return new char[]{base[i2], base[i1]};
    }
}
