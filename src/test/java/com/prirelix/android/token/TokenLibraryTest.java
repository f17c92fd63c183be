/*
 * Tests the token library directly: password locking and its cache on OtpKey, the challenge rules
 * and time slices of code generation, key selection and change events in KeyStore, and
 * ResourceTextSetter. Keys are built by hand with a 30-second slice and six decimal digits.
 * Encrypted data is made the way the library decrypts it, so no server takes part.
 */
package com.prirelix.android.token;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.pritatix.android.cat.DbErrorHandler;
import com.pritatix.android.cat.OtpConfig;
import com.pritatix.android.cat.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.paddings.PKCS7Padding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;

@RunWith(RobolectricTestRunner.class)
public class TokenLibraryTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each key is named k plus its id, e.g. k501; the last three arguments give the 30-second
     * slice, the digit alphabet and a length of six.
     */
    static OtpKey key(long id, byte[] data, byte[] digest, boolean chaMode) {
        return new OtpKey(OtpConfig.getInstance(), id, "k" + id, data, 0, digest, chaMode, 30, "0123456789", 6);
    }

    /** The key encrypted as the library expects it: AES/PKCS7 under the MD5 of the password. */
    static byte[] encrypt(String password, byte[] plain) throws Exception {
        // MD5 gives 16 bytes, so this is AES-128, with the same key derivation and padding as
        // AppUpdateUtils.deriveKey and decrypt, but with the cipher set to encrypt.
        byte[] aesKey = OtpKey.md5Digest(password.getBytes(StandardCharsets.UTF_8));
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new AESEngine(), new PKCS7Padding());
        cipher.init(true, new KeyParameter(aesKey));
        byte[] out = new byte[cipher.getOutputSize(plain.length)];
        int length = cipher.processBytes(plain, 0, plain.length, out, 0);
        length += cipher.doFinal(out, length);
        return Arrays.copyOf(out, length);
    }

    @Test
    public void encryptedKeyUnlocksWithItsPasswordOnlyAndCachesIt() throws Exception {
        byte[] plain = "0123456789abcdef-key".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = encrypt("right horse", plain);
        OtpKey locked = key(501, encrypted, OtpKey.md5Digest(plain), false);

        assertTrue(locked.isEncrypted());
        // Nothing has been unlocked yet, so there is no cached password to try.
        assertFalse(locked.tryCachedPassword(context, true));
        try {
            locked.getKeyBytes();
            fail("a locked key gave its bytes");
        } catch (KeyLockedException expected) {
        }
        // A wrong password leaves the key locked; the right one unlocks it and is cached.
        assertFalse(locked.unlockWithPassword(context, "wrong horse"));
        assertTrue(locked.unlockWithPassword(context, "right horse"));
        assertArrayEquals(plain, locked.getKeyBytes());

        // A fresh OtpKey with the same id and data starts locked. With false the cached password
        // isn't applied; with true it unlocks the key.
        OtpKey again = key(501, encrypted, OtpKey.md5Digest(plain), false);
        assertFalse(again.tryCachedPassword(context, false));
        assertTrue(again.tryCachedPassword(context, true));
        assertArrayEquals(plain, again.getKeyBytes());
    }

    @Test
    public void challengeIsNeededInChallengeModeAndRefusedOutsideIt() throws Exception {
        byte[] data = { 1, 2, 3, 4 };
        byte[] challenge = "4711".getBytes(StandardCharsets.UTF_8);
        try {
            // In challenge mode a null challenge throws, and outside it any challenge throws, so
            // callers must match the key's mode.
            key(1, data, null, true).generateOtp(null, 1000L, null);
            fail("challenge mode ran without a challenge");
        } catch (MissingPasswordException expected) {
        }
        try {
            key(2, data, null, false).generateOtp(challenge, 1000L, null);
            fail("a challenge was taken outside challenge mode");
        } catch (UnneededPasswordException expected) {
        }
        assertTrue(key(1, data, null, true).generateOtp(challenge, 1000L, null).matches("\\d{6}"));

        // With 30-second slices, second 1000 falls in slice 33, which covers 990 to 1019. The
        // array gets 1000 % 30 = 10. Second 990 yields the same code, and 1020, the first second
        // of slice 34, yields a different one.
        int[] timeLefts = new int[1];
        String code = key(2, data, null, false).generateOtp(null, 1000L, timeLefts);
        assertEquals(1000 % 30, timeLefts[0]);
        assertEquals(code, key(2, data, null, false).generateOtp(null, 990L, null));
        assertFalse(code.equals(key(2, data, null, false).generateOtp(null, 1020L, null)));
    }

    @Test
    public void keyStoreSelectsFallsBackToLatestAndTellsItsListeners() {
        // The listener is registered statically on KeyStore, before any store exists, and records
        // each event as operation:id.
        final List<String> heard = new ArrayList<>();
        KeyChangeListener listener = (op, keyId) -> heard.add(op + ":" + keyId);
        KeyStore.addListener(listener);
        KeyStore store = new KeyStore(context, new DbErrorHandler(context));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        OtpConfig config = OtpConfig.getInstance();

        long first = store.insertKey(config, "first", new byte[] { 1 });
        // Id 999 matches no key, so the latest key, here the only one, is returned.
        KeyStore.setSelectedKeyId(prefs, 999);
        assertEquals(first, store.getSelectedOrLatestKey(prefs, config).getId());

        long second = store.insertKey(config, "second", new byte[] { 2 });
        // An existing selection wins over the newer key.
        KeyStore.setSelectedKeyId(prefs, first);
        assertEquals(first, store.getSelectedOrLatestKey(prefs, config).getId());
        assertEquals("second", store.getKeyById(second, config).getName(null));
        assertEquals(2, store.getAllKeys(config).size());
        // Inserts arrive as operation 1 and selections as 3, in call order; the unknown id 999 is
        // reported too.
        assertEquals(Arrays.asList("1:" + first, "3:999", "1:" + second, "3:" + first), heard);
    }

    @Test
    public void resourceTextSetterShowsTheResourceText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView view = new TextView(activity);
        new ResourceTextSetter(activity).setTextFromResource(view, R.string.update_later);
        // In the default resources this string's text is Later.
        assertEquals("Later", view.getText().toString());
    }
}
