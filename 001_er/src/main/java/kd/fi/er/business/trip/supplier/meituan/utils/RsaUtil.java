/*
 * Turns a PKCS#8 RSA private key given as text into a key object, then signs bytes with
 * SHA256withRSA and returns the signature as Base64. Callers load the key with loadPrivateKey and
 * pass the result to sign.
 */
package kd.fi.er.business.trip.supplier.meituan.utils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * 美团单点登录签名：RSA 私钥(PKCS#8，Base64 文本，可带 PEM 头尾)对登录参数做 SHA256withRSA 签名，签名为 Base64 文本
 */
public class RsaUtil {

    private static final String KEY_ALGORITHM = "RSA";
    private static final String SIGN_ALGORITHM = "SHA256withRSA";

    private RsaUtil() {
    }

    public static RSAPrivateKey loadPrivateKey(String privateKey) throws Exception {
        // Removes any "-----BEGIN ...-----" or "-----END ...-----" markers and all whitespace,
        // including line breaks, so both bare Base64 and PEM-wrapped text decode.
        String keyText = privateKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        byte[] keyBytes = Base64.getDecoder().decode(keyText.getBytes(StandardCharsets.UTF_8));
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        // Only PKCS#8 encoding is accepted; a key in another format makes generatePrivate throw
        // InvalidKeySpecException.
        return (RSAPrivateKey) keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
    }

    public static String sign(byte[] data, RSAPrivateKey privateKey) throws Exception {
        Signature signature = Signature.getInstance(SIGN_ALGORITHM);
        signature.initSign(privateKey);
        signature.update(data);
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}
