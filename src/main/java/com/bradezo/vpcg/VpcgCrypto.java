/*
 * Provides symmetric helpers keyed by a shared secret string: the secret is hashed with SHA-256
 * into a 32-byte key, used either for AES-CBC through AESCBC or for HMAC-SHA256. The ciphertext
 * layout is a random 16-byte IV followed by the AESCBC output, and the string methods carry it as
 * hex. decrypt(byte[], byte[]) expects exactly the layout encrypt(byte[], byte[]) produces, so
 * both sides must use the same secret string.
 */
package com.bradezo.vpcg;

import com.bradezo.provider.crypto.AESCBC;
import org.bouncycastle.util.encoders.Hex;
import com.bradezo.vpcg.sign.DecryptException;
import com.bradezo.vpcg.sign.EncryptException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class VpcgCrypto {
    /**
     * One shared SecureRandom supplies every IV for the class.
     */
    private static SecureRandom secureRandom = new SecureRandom();

    /**
     * Encodes data as UTF-8 before encryption and hex-encodes the IV plus ciphertext, so the first
     * 32 hex characters of the output are always the IV.
     */
    public static String encrypt(String sharedSecret, String data) throws EncryptException {
        try {
            byte[] secretKey = sha256(sharedSecret);
            return Hex.toHexString(encrypt(secretKey, data.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new EncryptException(e);
        }
    }

    /**
     * Reverses encrypt(String, String): hex-decodes the input, splits off the IV, and decodes the
     * plaintext bytes as UTF-8.
     */
    public static String decrypt(String sharedSecret, String data) throws DecryptException {
        try {
            byte[] secretKey = sha256(sharedSecret);
            return new String(decrypt(secretKey, Hex.decode(data)), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new DecryptException(e);
        }
    }

    private static byte[] concat(byte[] bytes1, byte[] bytes2) {
        byte[] concatBytes = new byte[bytes1.length + bytes2.length];
        System.arraycopy(bytes1, 0, concatBytes, 0, bytes1.length);
        System.arraycopy(bytes2, 0, concatBytes, bytes1.length, bytes2.length);
        return concatBytes;
    }

    public static byte[] random(int len) {
        byte[] bytes = new byte[len];
        secureRandom.nextBytes(bytes);
        return bytes;
    }

    /**
     * A fresh IV per call means encrypting the same data twice gives different output; the IV is
     * prepended so decrypt can recover it.
     */
    public static byte[] encrypt(byte[] key, byte[] data) throws EncryptException {
        try {
            byte[] iv = random(16);
            byte[] enc = AESCBC.encrypt(key, iv, data);
            return concat(iv, enc);
        } catch (InvalidAlgorithmParameterException e) {
            throw new EncryptException(e);
        } catch (InvalidKeyException e) {
            throw new EncryptException(e);
        } catch (IllegalBlockSizeException e) {
            throw new EncryptException(e);
        } catch (BadPaddingException e) {
            throw new EncryptException(e);
        }
    }

    public static byte[] decrypt(byte[] key, byte[] data) throws DecryptException {
        try {
            // Input shorter than 16 bytes makes copyOfRange throw IllegalArgumentException, which
            // is not wrapped in DecryptException.
            byte[] iv = Arrays.copyOf(data, 16);
            byte[] enc = Arrays.copyOfRange(data, 16, data.length);
            return AESCBC.decrypt(key, iv, enc);
        } catch (InvalidAlgorithmParameterException e) {
            throw new DecryptException(e);
        } catch (InvalidKeyException e) {
            throw new DecryptException(e);
        } catch (IllegalBlockSizeException e) {
            throw new DecryptException(e);
        } catch (BadPaddingException e) {
            throw new DecryptException(e);
        }
    }

    /**
     * Returns 64 hex characters: the HMAC-SHA256 of the UTF-8 data under the SHA-256 hash of the
     * secret.
     */
    public static String sha256hmac(String sharedSecret, String data)
            throws UnsupportedEncodingException, EncryptException {

        byte[] secretKey = sha256(sharedSecret);
        return Hex.toHexString(sha256hmac(secretKey, data.getBytes("UTF-8")));
    }

    private static byte[] sha256hmac(byte[] key, byte[] data) throws EncryptException {
        try {
            Mac sha256 = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA256");
            sha256.init(secretKey);
            return sha256.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new EncryptException(e);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            throw new EncryptException(e);
        }
    }

    /**
     * Hashes the UTF-8 bytes of the string into 32 bytes; returns null when the digest or the
     * encoding is unavailable.
     */
    private static byte[] sha256(String data) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            return messageDigest.digest(data.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
