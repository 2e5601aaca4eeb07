package core;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Хеши строк для подписи запросов.
 */
public class HashUtils {

    /** MD5 байтов UTF-8 строки */
    public static byte[] md5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
    }
}
