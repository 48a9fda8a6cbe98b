/*
 * Keeps two independent sets of strings and gives each a version string: an MD5 digest of the
 * set's members, sorted case-insensitively and concatenated, then Base64-encoded. Each version is
 * computed lazily on first read and cached until a new member joins that set, so repeated reads of
 * an unchanged set cost nothing. Adding a string that is already present returns false and keeps
 * the cached version. All set and version methods are synchronized on the instance, so an add and
 * a version read on the same object never interleave.
 */
package com.elvavo.account.version;

import android.util.Base64;

import com.elvavo.ElvavoLog;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StringSetVersion {
    public int level;
    private String label;
    private long timestamp;

    /**
     * HashSet storage, so duplicates are dropped and iteration order is unspecified;
     * computeVersion sorts before hashing so the version does not depend on that order.
     */
    private final Set<String> primaryStrings = new HashSet<>();
    private final Set<String> secondaryStrings = new HashSet<>();

    /**
     * Null means the version for the matching set has not been computed since its last change.
     */
    private String primaryVersion = null;
    private String secondaryVersion = null;

    public StringSetVersion(long timestamp, String label, int level) {
        this.label = label;
        this.level = level;
        this.timestamp = timestamp;
    }

    public String getLabel() {
        return label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Only a real insertion clears the cached version. Re-adding an existing string leaves the
     * cache as it is and returns false.
     */
    public synchronized boolean addPrimaryString(String msisdn) {
        boolean changed = primaryStrings.add(msisdn);

        if (changed) {
            primaryVersion = null;
        }

        return changed;
    }

    /**
     * Returns a read-only view of the live set rather than a copy, so strings added later show up
     * in it.
     */
    public synchronized Set<String> getPrimaryStrings() {
        return Collections.unmodifiableSet(primaryStrings);
    }

    public synchronized boolean addSecondaryString(String msisdn) {
        boolean changed = secondaryStrings.add(msisdn);

        if (changed) {
            secondaryVersion = null;
        }

        return changed;
    }

    public synchronized Set<String> getSecondaryStrings() {
        return Collections.unmodifiableSet(secondaryStrings);
    }

    public synchronized String getPrimaryVersion() {
        if (primaryVersion != null) {
            return primaryVersion;
        }

        // Recomputes from the current members and caches the result until the next successful
        // addPrimaryString.
        primaryVersion = computeVersion(getPrimaryStrings());

        return primaryVersion;
    }

    public synchronized String getSecondaryVersion() {
        if (secondaryVersion != null) {
            return secondaryVersion;
        }

        secondaryVersion = computeVersion(getSecondaryStrings());

        return secondaryVersion;
    }

    private static String computeVersion(final Set<String> strings) {
        // Sort strings case-insensitively
        final List<String> stringList = new ArrayList<>(strings);
        // Example: the members {"b", "A"} become "A", "b", giving the input "Ab", whatever order
        // the HashSet held them in.
        Collections.sort(stringList, String.CASE_INSENSITIVE_ORDER);

        final StringBuilder builder = new StringBuilder();

        for (final String msisdn : stringList) {
            builder.append(msisdn);
        }

        // Calculate MD5 hash
        String version = builder.toString();

        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");

            byte[] bytes;
            try {
                // The digest is taken over UTF-8 bytes. If that charset is unavailable, the
                // platform default encoding is used instead.
                bytes = version.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                ElvavoLog.errorWithThrowable("Device is not supported UTF-8 ?!", e);
                bytes = version.getBytes();
            }
            digest.update(bytes);
            final byte[] digestBytes = digest.digest();

            // Android's Base64.DEFAULT adds a trailing newline, so the 16-byte MD5 gives 24
            // characters plus "\n".
            version = Base64.encodeToString(digestBytes, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            // If MD5 cannot be created, the version falls back to the raw sorted concatenation
            // rather than a digest.
            ElvavoLog.errorWithThrowable("Error on creating string set version", e);
            ElvavoLog.warn("Use the concat String as version... : " + version);
        }

        return version;
    }

}
