/*
 * Computes a file's SHA-256 by streaming the file through MessageDigest in 8192-byte chunks. The
 * 32-byte digest is turned into 64 lower-case hex characters.
 */
package com.renvelia.sdk_android.tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes files.
 */
public class HashGenerator
{
    /**
     * SHA-256 of a file's bytes.
     *
     * @param path file's path.
     * @return the lower-case hex digest, or null when the file can't be read.
     */
    public static String generateSHA256F(String path)
    {
        try (InputStream in = new FileInputStream(path))
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            // read returns -1 only at end of file. Only the first read bytes are hashed, because
            // the last chunk is usually shorter than the buffer.
            for (int read; (read = in.read(buffer)) != -1; )
            {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest())
            {
                // The width and zero flag keep a leading zero, so 0x0a gives "0a". A negative byte
                // is formatted as unsigned, so (byte) -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e)
        {
            // Callers get null instead of an exception, both for an unreadable path and for a
            // missing algorithm.
            e.printStackTrace();
            return null;
        }
    }
}
