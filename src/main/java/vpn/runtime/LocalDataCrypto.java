/*
 * Provides authenticated encryption for local files with one AES-GCM key, created inside the
 * Android Keystore on first use and looked up by a fixed alias afterwards. encrypt and decrypt
 * each fetch that key, bind a caller-given context string as additional authenticated data, and
 * share a layout of magic header, IV and ciphertext. writeEncrypted combines them: it replaces the
 * destination atomically, then reads the file back and decrypts it to confirm the stored copy
 * matches the input.
 */
package vpn.runtime;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.collections.ArraysKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** Encrypts app-private local data with an AES-GCM key kept in the Android Keystore. */
abstract public class LocalDataCrypto {
    /**
     * Four-byte prefix written by encrypt and required by decrypt, so input in any other format is
     * rejected.
     */
    public static final byte[] MAGIC_HEADER = new byte[]{
        (byte) 'C', (byte) 'X', (byte) 'A', (byte) '1'
    };

    public static void writeEncrypted(File destination, byte[] plaintext)
        throws InvocationTargetException, NoSuchProviderException, CertificateException,
            BadPaddingException, IOException, InvalidAlgorithmParameterException, IllegalAccessException,
            NoSuchPaddingException, KeyStoreException, InvalidKeyException, NoSuchAlgorithmException,
            IllegalBlockSizeException, UnrecoverableKeyException {
        AtomicFile file = new AtomicFile(destination);
        FileOutputStream stream = file.startWrite();
        try {
            // Encryption runs inside the try, so a key or cipher failure also reaches failWrite
            // and leaves the previous destination in place.
            stream.write(encrypt(plaintext, "vpn-runtime"));
            file.finishWrite(stream);
        } catch (Exception e) {
            file.failWrite(stream);
            throw e;
        }

        // finishWrite has already committed the new file here, so a failed check throws without
        // restoring the earlier contents.
        byte[] readback = decrypt(FilesKt.readBytes(destination),
            "vpn-runtime");
        try {
            if (!Arrays.equals(readback, plaintext)) {
                throw new IllegalArgumentException("Encrypted local data verification failed");
            }
        } finally {
            // The decrypted copy is zeroed whether or not the comparison passes.
            Arrays.fill(readback, 0, readback.length, (byte) 0);
        }
    }

    /** Output layout: header, 12-byte IV, ciphertext with GCM tag. */
    public static byte[] encrypt(byte[] plaintext, String context)
        throws NoSuchProviderException, CertificateException,
            BadPaddingException, IOException, InvalidAlgorithmParameterException,
            NoSuchPaddingException, KeyStoreException, InvalidKeyException, NoSuchAlgorithmException,
            IllegalBlockSizeException, UnrecoverableKeyException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed because the key requires randomized encryption; the cipher picks a fresh
        // IV on each call, read back below.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        // Decrypting with a different context string fails the GCM tag check.
        cipher.updateAAD(context.getBytes(Charsets.UTF_8));
        byte[] ciphertext = cipher.doFinal(plaintext);
        byte[] iv = cipher.getIV();
        // Example: a 10-byte plaintext gives 26 bytes of ciphertext including the 16-byte tag, so
        // the result is 4 + 12 + 26 = 42 bytes.
        byte[] output = Arrays.copyOf(MAGIC_HEADER, MAGIC_HEADER.length + iv.length);
        System.arraycopy(iv, 0, output, MAGIC_HEADER.length, iv.length);
        byte[] result = Arrays.copyOf(output, output.length + ciphertext.length);
        System.arraycopy(ciphertext, 0, result, output.length, ciphertext.length);
        return result;
    }

    public static byte[] decrypt(byte[] encrypted, String context)
        throws IOException, CertificateException, BadPaddingException,
            NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException,
            InvalidAlgorithmParameterException, KeyStoreException, InvalidKeyException, NoSuchAlgorithmException,
            UnrecoverableKeyException {
        // 32 is the smallest valid input: 4 header bytes, 12 IV bytes and a 16-byte tag over an
        // empty plaintext.
        if (encrypted.length < 32 || !Arrays.equals(ArraysKt.copyOfRange(encrypted, 0,
            MAGIC_HEADER.length), MAGIC_HEADER)) {
            throw new IllegalArgumentException("Encrypted local data has an invalid format");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128,
            ArraysKt.copyOfRange(encrypted, MAGIC_HEADER.length, 12 + MAGIC_HEADER.length)));
        cipher.updateAAD(context.getBytes(Charsets.UTF_8));
        // doFinal checks the tag over context and ciphertext and throws if either was altered,
        // returning no partial plaintext.
        return cipher.doFinal(ArraysKt.copyOfRange(encrypted, MAGIC_HEADER.length + 12,
            encrypted.length));
    }

    public static javax.crypto.SecretKey getOrCreateKey() throws
            NoSuchProviderException, NoSuchAlgorithmException, KeyStoreException, CertificateException,
            IOException, InvalidAlgorithmParameterException, UnrecoverableKeyException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The keystore must be loaded before lookups; getKey returns null when the alias is
        // absent, and a non-secret entry is treated the same way.
        keyStore.load(null);
        Key storedKey = keyStore.getKey("evvanex_local_storage_v1", null);
        javax.crypto.SecretKey existingKey = storedKey instanceof
            javax.crypto.SecretKey secretKey ? secretKey : null;
        if (existingKey != null) return existingKey;

        KeyGenerator keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is limited to GCM without padding and to randomized encryption, which is why
        // encrypt lets the cipher choose the IV.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
            "evvanex_local_storage_v1", KeyProperties.PURPOSE_ENCRYPT |
                KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build();
        keyGenerator.init(spec);
        return keyGenerator.generateKey();
    }
}
