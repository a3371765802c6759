/*
 * Decrypts a string using a MySecretKey built from a fixed key text, logging any exception and
 * returning null instead.
 */
package cz.jalsanex.damePradlo;

import cz.jalsanex.damePradlo.models.MySecretKey;

public class PasswordDecryptor {
    public static String decryptPassword(String str){
        try {
            MySecretKey key = new MySecretKey();
            return key.decrypt(str, key.getSecretKeySpec("SECRET_KEY_PLACEHOLDER"));
        }catch (Exception e){
            ExceptionHandler.logException(e);
            return null;
        }
    }

}
