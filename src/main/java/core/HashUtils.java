/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the raw 16-byte digest, leaving any hex or
 * Base64 form to the caller.
 */
package core;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String hashes for signing requests.
 */
public class HashUtils {

    /** MD5 of the string's UTF-8 bytes */
    public static byte[] md5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
    }
}
