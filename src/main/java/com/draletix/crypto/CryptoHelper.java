package com.draletix.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC encryption with an HMAC-SHA256 over IV and cipher text (encrypt-then-MAC). The keys are
 * handed in by the caller; nothing here derives or stores them.
 */
public class CryptoHelper {

    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final int IV_LENGTH = 16;

    /**
     * The AES key for confidentiality and the HMAC key for integrity.
     */
    public static class SecretKeys {
        private final SecretKeySpec confidentialityKey;
        private final SecretKeySpec integrityKey;

        public SecretKeys(SecretKeySpec confidentialityKey, SecretKeySpec integrityKey) {
            this.confidentialityKey = confidentialityKey;
            this.integrityKey = integrityKey;
        }
    }

    /**
     * IV, MAC and cipher text. The text form is their Base64 forms joined by ':'
     * ("iv:mac:cipherText"), which the String constructor reads back.
     */
    public static class EncryptedInput {
        private final byte[] iv;
        private final byte[] mac;
        private final byte[] cipherText;

        private EncryptedInput(byte[] iv, byte[] mac, byte[] cipherText) {
            this.iv = iv;
            this.mac = mac;
            this.cipherText = cipherText;
        }

        /**
         * @throws IllegalArgumentException when the text does not have three Base64 parts
         */
        public EncryptedInput(String text) {
            String[] parts = text.trim().split(":");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Expected iv:mac:cipherText");
            }
            this.iv = Base64.decode(parts[0], Base64.NO_WRAP);
            this.mac = Base64.decode(parts[1], Base64.NO_WRAP);
            this.cipherText = Base64.decode(parts[2], Base64.NO_WRAP);
        }

        @Override
        public String toString() {
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(mac, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipherText, Base64.NO_WRAP);
        }
    }

    /**
     * Encrypts the UTF-8 bytes of the text with a fresh random IV.
     */
    public static EncryptedInput encrypt(String plainText, SecretKeys keys) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keys.confidentialityKey, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return new EncryptedInput(iv, computeMac(iv, cipherText, keys), cipherText);
    }

    /**
     * Checks the MAC before decrypting.
     *
     * @throws GeneralSecurityException when the MAC does not match or decryption fails
     */
    public static String decrypt(EncryptedInput input, SecretKeys keys) throws GeneralSecurityException {
        if (!MessageDigest.isEqual(computeMac(input.iv, input.cipherText, keys), input.mac)) {
            throw new GeneralSecurityException("MAC check failed");
        }
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keys.confidentialityKey, new IvParameterSpec(input.iv));
        return new String(cipher.doFinal(input.cipherText), StandardCharsets.UTF_8);
    }

    private static byte[] computeMac(byte[] iv, byte[] cipherText, SecretKeys keys) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(keys.integrityKey);
        mac.update(iv);
        return mac.doFinal(cipherText);
    }
}
