package com.ralrovan.nuogameentry;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption of short strings with a key derived (PBKDF2) from NuoKeyStore's secret.
 * The text form is Base64 of salt | IV | ciphertext with tag; each call uses a fresh salt and IV,
 * so equal values encrypt differently. NuoKeyStore.Validate must have run first.
 */
public class NuoEncrypt
{
    /**
     * Thrown by Decrypt when there is nothing to decrypt, i.e. no value was stored.
     */
    public static class StopException extends Exception
    {
        public StopException(String message)
        {
            super(message);
        }
    }

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    // SHA1, not SHA256: PBKDF2WithHmacSHA256 exists only from API level 26, the app runs from 24.
    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA1";
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;
    private static final int SALT_BYTES = 16;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    private static SecretKeySpec deriveKey(byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        PBEKeySpec spec = new PBEKeySpec(NuoKeyStore.getSecret(), salt, ITERATIONS, KEY_BITS);
        byte[] key = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();
        spec.clearPassword();
        return new SecretKeySpec(key, "AES");
    }

    public static String Encrypt(String value) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_BYTES];
        byte[] iv = new byte[IV_BYTES];
        random.nextBytes(salt);
        random.nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(salt), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));

        byte[] out = new byte[SALT_BYTES + IV_BYTES + encrypted.length];
        System.arraycopy(salt, 0, out, 0, SALT_BYTES);
        System.arraycopy(iv, 0, out, SALT_BYTES, IV_BYTES);
        System.arraycopy(encrypted, 0, out, SALT_BYTES + IV_BYTES, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Text that was altered or encrypted under another install's secret fails the GCM tag check
     * (AEADBadTagException, a BadPaddingException). Text too short to hold salt and IV, or not
     * Base64, throws IllegalArgumentException.
     */
    public static String Decrypt(String encryptedText) throws StopException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        if (encryptedText.isEmpty())
        {
            throw new StopException("Nothing to decrypt.");
        }

        byte[] in = Base64.decode(encryptedText, Base64.NO_WRAP);
        if (in.length < SALT_BYTES + IV_BYTES)
        {
            throw new IllegalArgumentException("Encrypted text is too short.");
        }
        byte[] salt = Arrays.copyOfRange(in, 0, SALT_BYTES);
        byte[] iv = Arrays.copyOfRange(in, SALT_BYTES, SALT_BYTES + IV_BYTES);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(salt), new GCMParameterSpec(TAG_BITS, iv));
        byte[] decrypted = cipher.doFinal(in, SALT_BYTES + IV_BYTES, in.length - SALT_BYTES - IV_BYTES);
        return new String(decrypted, StandardCharsets.UTF_8);
    }
}
