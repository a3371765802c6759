/*
 * Derives AES keys from a password or from a Base64 string and uses them to encrypt and decrypt
 * text with AES in CBC mode. encrypt returns one string made of the Base64 IV, a colon and the
 * Base64 ciphertext, and decrypt expects exactly that form. Values must therefore pass through the
 * two methods as a pair, with the same key.
 */
package cz.jalsanex.damePradlo.models;

import java.io.UnsupportedEncodingException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class MySecretKey {

    public MySecretKey() {
    }

    /**
     * Runs PBKDF2 with HMAC-SHA512 and wraps the raw bytes as an AES key; keylength is in bits, so
     * 256 yields a 32-byte key, and AES accepts only 128, 192 or 256.
     */
    public SecretKeySpec generateSecretKey(char[] password,byte[] salt, int iterations, int keylength) throws NoSuchAlgorithmException, InvalidKeySpecException {
        PBEKeySpec keySpec = new PBEKeySpec(password, salt, iterations, keylength);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
        SecretKey pbeKey = keyFactory.generateSecret(keySpec);
        return new SecretKeySpec(pbeKey.getEncoded(), "AES");
    }
    /**
     * The decoded byte count becomes the key size: 16, 24 or 32 bytes work for AES, and any other
     * length makes cipher initialization fail.
     */
    public SecretKeySpec getSecretKeySpec (String encodedKey){
        byte[]keyBytes = base64Decoder(encodedKey);
        return new SecretKeySpec(keyBytes,0,keyBytes.length,"AES");
    }


    private String base64Encoder(byte[] data) {
        String stringToStoreSecretKey = Base64.getEncoder().encodeToString(data);
        return stringToStoreSecretKey;
    }

    private byte[] base64Decoder (String encodedString){
        return Base64.getDecoder().decode(encodedString);
    }

    public String encrypt(String data, SecretKeySpec keySpec) throws GeneralSecurityException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        // No IV is passed to init, so the cipher generates a fresh random one on each call, read
        // back here from its parameters.
        AlgorithmParameters params = cipher.getParameters();
        byte[] iv = params.getParameterSpec(IvParameterSpec.class).getIV();
        String stringIV = base64Encoder(iv);
        String utf8 = "UTF-8";
        byte[] ciphertext = cipher.doFinal(data.getBytes(utf8));
        String stringCiphertext = base64Encoder(ciphertext);
        return stringIV + ":" + stringCiphertext;
    }


    public String decrypt(String dataiv, SecretKeySpec keyspec) throws GeneralSecurityException, UnsupportedEncodingException, NoSuchAlgorithmException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The Base64 alphabet contains no colon, so the colon is the separator; input without one
        // throws when split[1] is read.
        String[] split = dataiv.split(":");
        byte[] iv = base64Decoder(split[0]);
        cipher.init(Cipher.DECRYPT_MODE, keyspec, new IvParameterSpec(iv));
        byte[] decryptedData = cipher.doFinal(base64Decoder(split[1]));
        String data = new String(decryptedData, "UTF-8");
        return data;
    }


}
