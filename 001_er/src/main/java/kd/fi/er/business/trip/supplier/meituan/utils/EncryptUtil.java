/*
 * Encrypts and decrypts message text with AES. Text is UTF-8 encoded, the UTF-8 bytes of the key
 * text are used directly as the AES key, and ciphertext travels as standard Base64. aesDecrypt
 * reverses aesEncrypt when both are given the same key.
 */
package kd.fi.er.business.trip.supplier.meituan.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 美团接口报文加解密：AES/ECB/PKCS5Padding，密钥为服务商设置的密钥文本(16/24/32 位)，密文为 Base64 文本
 */
public class EncryptUtil {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private EncryptUtil() {
    }

    public static String aesEncrypt(String content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The key's UTF-8 bytes must be 16, 24 or 32 long; any other length makes init throw
        // InvalidKeyException.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
        byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }

    /**
     * 不是本方法密文的文本解密时抛出异常
     */
    public static String aesDecrypt(String content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
        // Base64 decoding runs before the cipher, so malformed Base64 fails with
        // IllegalArgumentException before any decryption is tried.
        byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(content));
        return new String(decrypted, StandardCharsets.UTF_8);
    }
}
