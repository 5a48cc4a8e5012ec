/*
 * Keys arrive as Base64 text: the server side as an X.509 certificate whose public key is
 * extracted, and the app side as a PKCS#8 private key. Every call parses them afresh, so nothing
 * is kept between calls. Encryption and decryption share one block loop that differs only in mode
 * and chunk size.
 */
package com.garlator.dyrz.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA between the SDK and the check server: requests are encrypted with the server certificate and
 * signed (SHA256withRSA) with the app key; answers are decrypted with the app key and verified with
 * the certificate. Data longer than one RSA block goes through block by block (PKCS#1 v1.5).
 */
public class SSLUtils {

    public static byte[] publicKeyEnc(String certStr, byte[] data) throws Exception {
        PublicKey key = publicKey(certStr);
        // Each plaintext chunk is the modulus byte length minus 11 bytes of PKCS#1 v1.5 padding.
        // For a 2048-bit key that is 256 - 11 = 245, so a 600-byte request becomes 3 chunks (245,
        // 245, 110) and 3 × 256 = 768 bytes of ciphertext.
        return blocks(Cipher.ENCRYPT_MODE, key, ((RSAKey) key).getModulus().bitLength() / 8 - 11, data);
    }

    public static byte[] privateKeyDec(byte[] data, String appKey) throws Exception {
        PrivateKey key = privateKey(appKey);
        // Ciphertext is read in whole modulus-sized blocks, 256 bytes for 2048 bits. If the input
        // length is not a multiple of that, the short final block makes doFinal throw.
        return blocks(Cipher.DECRYPT_MODE, key, ((RSAKey) key).getModulus().bitLength() / 8, data);
    }

    public static byte[] sign(byte[] data, String appKey) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey(appKey));
        signature.update(data);
        return signature.sign();
    }

    public static boolean verifySign(String certStr, byte[] sign, byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey(certStr));
        signature.update(data);
        return signature.verify(sign);
    }

    private static PublicKey publicKey(String certStr) throws Exception {
        return CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(certStr, Base64.DEFAULT))).getPublicKey();
    }

    private static PrivateKey privateKey(String appKey) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(appKey, Base64.DEFAULT)));
    }

    private static byte[] blocks(int mode, java.security.Key key, int blockSize, byte[] data) throws Exception {
        // A new Cipher is made on every call, so separate calls share no cipher state.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Empty input skips the loop and yields an empty array; Math.min shortens only the last
        // chunk.
        for (int off = 0; off < data.length; off += blockSize) {
            out.write(cipher.doFinal(data, off, Math.min(blockSize, data.length - off)));
        }
        return out.toByteArray();
    }
}
