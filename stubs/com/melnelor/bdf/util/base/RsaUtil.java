/*
 * Stand-in for the maker's utility library (com.melnelor.bdf), which no registry serves: only the
 * members Cook calls. A key is the base64 text of its DER form (private: PKCS#8, public: X.509).
 */
package com.melnelor.bdf.util.base;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

public class RsaUtil {
    private static final String ALGORITHM = "RSA";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    // PKCS#1 v1.5 填充占用的字节数
    private static final int PADDING_BYTES = 11;

    public static byte[] decodeBASE64(String base64) {
        return Base64.decodeBase64(base64);
    }

    public static byte[] encryptByPrivateKey(String privateKey, String data) throws Exception {
        return doFinalByBlock(Cipher.ENCRYPT_MODE, toPrivateKey(privateKey), data.getBytes(StandardCharsets.UTF_8));
    }

    public static String decryptToStringByPublicKey(String publicKey, byte[] data) throws Exception {
        Key key = KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(decodeBASE64(publicKey)));
        return new String(doFinalByBlock(Cipher.DECRYPT_MODE, key, data), StandardCharsets.UTF_8);
    }

    public static String decryptToStringByPrivateKey(String privateKey, byte[] data) throws Exception {
        return new String(doFinalByBlock(Cipher.DECRYPT_MODE, toPrivateKey(privateKey), data), StandardCharsets.UTF_8);
    }

    private static Key toPrivateKey(String privateKey) throws Exception {
        return KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(decodeBASE64(privateKey)));
    }

    /**
     * 按块加解密：加密时每块为模长字节数减去填充字节数，解密时每块为模长字节数
     */
    private static byte[] doFinalByBlock(int mode, Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key);
        int modulusBytes = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
        int blockSize = mode == Cipher.ENCRYPT_MODE ? modulusBytes - PADDING_BYTES : modulusBytes;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toByteArray();
    }
}
