/*
 * Holds one stored OTP key with its settings and turns it into one-time passwords. An encrypted
 * key, marked by a non-null digest, must be unlocked before use: unlockWithPassword decrypts it,
 * accepts the result only if its MD5 matches the digest, keeps the plaintext on the instance and
 * records the password in a process-wide cache keyed by id, which tryCachedPassword can reuse on a
 * freshly loaded copy. generateOtp then hashes the optional challenge, the time slice number and
 * the key bytes with MD5 and maps digest bytes onto the allowed characters.
 */
package com.prirelix.android.token;

import android.content.Context;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.spongycastle.crypto.params.KeyParameter;

public class OtpKey {
    long id;
    String label;
    byte[] encryptedKey;
    byte[] decryptedKey;
    long createTime;
    byte[] digest;
    boolean chaMode;
    int timeSlice;
    String otpChars;
    int otpLength;
    String cachedName;
    static int defaultTimeSlice = 60;
    static int defaultDigits = 6;
    static String defaultChars = "0123456789";
    /**
     * Static and shared across all instances, so a password cached after one successful unlock
     * stays in memory for the life of the process and serves any OtpKey with the same id.
     */
    static ConcurrentHashMap<Long, String> passwordCache = new ConcurrentHashMap<Long, String>();

    public OtpKey(VersionInfo info, long id, String label, byte[] encryptedKey, long createTime, byte[] digest, boolean chaMode, int timeSlice, String otpChars, int otpLength) {
        this.id = id;
        this.label = label;
        if (encryptedKey != null) {
            this.encryptedKey = encryptedKey.clone();
        } else {
            this.encryptedKey = null;
        }
        this.createTime = createTime;
        if (digest != null) {
            this.digest = digest.clone();
        } else {
            this.digest = null;
        }

        this.chaMode = chaMode;

        // Non-positive or empty stored settings fall back to the VersionInfo values; for example,
        // a row with time_slice 0 takes info.getTimeSlice().
        if (timeSlice <= 0) {
            this.timeSlice = info.getTimeSlice();
        } else {
            this.timeSlice = timeSlice;
        }

        if ((otpChars == null) || (otpChars.length() == 0)) {
            this.otpChars = info.getOtpChars();
        } else {
            this.otpChars = otpChars;
        }

        if (otpLength <= 0) {
            this.otpLength = info.getOtpLength();
        } else {
            this.otpLength = otpLength;
        }
    }

    /**
     * Returns null when MD5 is unavailable, which unlockWithPassword then treats as a digest
     * mismatch.
     */
    static byte[] md5Digest(byte[] key) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.v("OTPKey", "cannot generate OTP because MD5 algorithm is not available.", e);
            return null;
        }

        digest.update(key);

        return digest.digest();
    }

    /**
     * Wall-clock seconds corrected by the offset TimeOffset reports for this context.
     */
    public static long currentTimeSeconds(Context context) {
        int offset = TimeOffset.getOffsetSeconds(context);
        return System.currentTimeMillis() / 1000L + offset;
    }

    public long getId() {
        return id;
    }

    /**
     * Prefers the stored label; otherwise a non-empty defaultLabel is remembered in cachedName, so
     * a later call with null, as toString makes, still returns it. Example: getName("Token") on an
     * unlabelled key yields Token and toString afterwards also yields Token; with no label ever
     * given the result is <unnamed>.
     */
    public String getName(String defaultLabel) {
        String name;

        if ((label != null) && (label.length() > 0)) {
            name = label;
        } else if ((defaultLabel == null) || (defaultLabel.length() == 0)) {
            if (cachedName != null) {
                name = cachedName;
            } else {
                name = "<unnamed>";
            }
        } else {
            cachedName = defaultLabel;
            name = cachedName;
        }

        return name;
    }

    public boolean isChaMode() {
        return chaMode;
    }

    /**
     * A second fallback after the constructor's: if VersionInfo also supplied a non-positive
     * value, the static default of 60 seconds applies; the length and character getters follow the
     * same pattern with 6 and the decimal digits.
     */
    public int getTimeSlice() {
        return timeSlice > 0 ? timeSlice : defaultTimeSlice;
    }

    public String getOtpChars() {
        return (otpChars != null) && (otpChars.length() > 0) ? otpChars : defaultChars;
    }

    public int getOtpLength() {
        return otpLength > 0 ? otpLength : defaultDigits;
    }

    public String toString() {
        return getName(null);
    }

    public boolean isEncrypted() {
        return digest != null;
    }

    /**
     * Returns true without a password when the key is unencrypted or already unlocked; only with
     * arbitrary true does it try the password cached for this id. A cached password that no longer
     * matches returns false.
     */
    public boolean tryCachedPassword(Context context, boolean arbitrary) throws InvalidPasswordException {
        boolean success;
        if (!isEncrypted()) {
            success = true;
        } else if (decryptedKey != null) {
            success = true;
        } else {
            success = false;
            if (arbitrary) {
                long id = getId();
                String password = passwordCache.get(id);
                if (password != null) {
                    success = unlockWithPassword(context, password);
                    if (success) {
                        Log.w("OTPKey", "using cached password to decrypt key id=" + id + ".");
                    }
                }
            }
        }
        return success;
    }

    /**
     * An unencrypted key keeps its plain bytes in encryptedKey, so a copy of that array is
     * returned; an unlocked key returns the decrypted array itself.
     */
    public byte[] getKeyBytes() throws KeyLockedException {

        byte[] key;

        if (!isEncrypted()) {
            key = encryptedKey.clone();
        } else if (decryptedKey != null) {
            key = decryptedKey;
        } else {
            throw new KeyLockedException();
        }

        return key;
    }

    /**
     * Returns false for a wrong password (null decryption or MD5 mismatch) and throws
     * InvalidPasswordException only when no key can be derived from the password.
     */
    public boolean unlockWithPassword(Context context, String password) throws InvalidPasswordException {

        boolean success;

        // Passing false keeps this check from consulting the cache and calling back into
        // unlockWithPassword.
        if (tryCachedPassword(context, false)) {
            success = true;
        } else {
            KeyParameter aesKey = AppUpdateUtils.deriveKey(password);

            if (aesKey == null) {
                Log.e("OTPKey", "cannot generate encryption key from password.");
                throw new InvalidPasswordException();
            }

            byte[] decrypted = AppUpdateUtils.decrypt(aesKey, encryptedKey);
            success = decrypted != null;
            if (success) {
                // A non-null decryption result alone is not accepted; the MD5 of the plaintext
                // must equal the stored digest.
                success = Arrays.equals(md5Digest(decrypted), digest);
            }

            if (success) {
                decryptedKey = decrypted.clone();
                // Only verified passwords enter the cache.
                passwordCache.put(getId(), password);
            }
        }

        return success;
    }

    /**
     * timeSeconds, when given, replaces the raw system clock, which is the only way the offset
     * from currentTimeSeconds is applied; timeLefts, when non-null and non-empty, receives the
     * seconds already elapsed in the current slice.
     */
    public String generateOtp(byte[] challenge, Long timeSeconds, int[] timeLefts) throws UnneededPasswordException, MissingPasswordException,
            KeyLockedException {
        byte[] keyBytes = getKeyBytes();
        if (keyBytes == null) {
            Log.v("OTPKey", "cannot generate OTP because key is null.");
            return null;
        }

        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("OTPKey", "cannot generate OTP because MD5 algorithm is not available.", e);
            return null;
        }

        // Challenge mode and the challenge argument must agree: a missing challenge throws
        // MissingPasswordException, a surplus one UnneededPasswordException.
        if (isChaMode()) {
            if (challenge == null) {
                throw new MissingPasswordException();
            }
            digest.update(challenge);
        } else if (challenge != null) {
            throw new UnneededPasswordException();
        }

        long time = timeSeconds != null ? timeSeconds.longValue() : System.currentTimeMillis() / 1000L;
        int timeSlice = getTimeSlice();
        // Example: time 125 with a 60-second slice gives slice number 2, hashed as the decimal
        // text "2", and timeLefts[0] becomes 125 % 60 = 5.
        Long timeField = Long.valueOf(time / timeSlice);

        if (timeLefts != null && timeLefts.length >= 1) {
            timeLefts[0] = ((int) (time % timeSlice));
        }
        digest.update(timeField.toString().getBytes());

        // Hash input order is challenge, slice text, then key bytes; reordering would change every
        // password generated.
        digest.update(keyBytes);

        int length = getOtpLength();
        byte[] digestValue = digest.digest();
        String otpChars = getOtpChars();
        StringBuilder builder = new StringBuilder();
        // Each character comes from one digest byte read as 0 to 255 modulo the character count,
        // so the length cannot exceed the 16 bytes of an MD5 digest. Example: byte 0xC8 = 200 with
        // ten digits gives 200 % 10 = 0, so the character is '0'.
        for (int i = 0; i < length; i++) {
            int val = digestValue[i] & 0xFF;
            val %= otpChars.length();
            builder.append(otpChars.charAt(val));
        }
        return builder.toString();
    }
}
