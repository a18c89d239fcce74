/*
 * Derives an entity id from the tenant, backlink and plugin id with SHA-256. The three values are
 * joined with a line break, so the same three always give the same id, and the result is written
 * as lowercase hex, which is safe to use as a file name.
 */
package de.weldatro.sherlock.commons.entities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class EntityIDHasher {

    public static String hashEntityID(String tenant, String backlink, String pid) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((tenant + "\n" + backlink + "\n" + pid).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
