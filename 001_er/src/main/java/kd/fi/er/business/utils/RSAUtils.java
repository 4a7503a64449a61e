package kd.fi.er.business.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;

import javax.crypto.Cipher;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.meituan.utils.RsaUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * RSA 解密: the travel supplier sends the addresses of invoice and itinerary images RSA-encrypted
 * (Base64 text, PKCS#1 padding, one block per key length). They are decrypted with the private key
 * (PKCS#8, Base64 or PEM) kept in the standard configuration under {@link #PRIVATE_KEY}.
 */
public class RSAUtils {

    private static final Log logger = LogFactory.getLog(RSAUtils.class);

    /**
     * 商旅图片地址解密私钥
     */
    public static final String PRIVATE_KEY = "fi.er.trip.rsa.privatekey";

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private RSAUtils() {
    }

    /**
     * @param encrypted the Base64 cipher text
     * @return the plain text; the text as given when no key is configured or it cannot be
     * decrypted (the failure is logged)
     */
    public static String decrypt(String encrypted) {
        String privateKey = ErStdConfig.get(PRIVATE_KEY);
        // Blank text or no configured key returns the input unchanged, so callers may get the
        // cipher text back.
        if (StringUtils.isBlank(encrypted) || StringUtils.isBlank(privateKey)) {
            return encrypted;
        }
        try {
            RSAPrivateKey key = RsaUtil.loadPrivateKey(privateKey);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Whitespace is removed first, because Base64 text may arrive wrapped in lines.
            byte[] data = Base64.getDecoder().decode(encrypted.replaceAll("\\s", ""));
            // The block size is the key length in bytes, rounded up. A 2048-bit key gives 256, and
            // 512 bytes of data are two blocks. A short last block fails, and the input is
            // returned.
            int blockSize = (key.getModulus().bitLength() + 7) / 8;
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
            for (int offset = 0; offset < data.length; offset += blockSize) {
                out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
            }
            // Decoding happens only after all blocks are joined, so a UTF-8 character split across
            // blocks stays whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("RSAUtils.decrypt failed", e);
            return encrypted;
        }
    }
}
