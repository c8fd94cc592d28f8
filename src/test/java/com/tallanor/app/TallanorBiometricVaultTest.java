/*
 * Drives the biometric vault module's JS methods through TallanorHost and checks each answer
 * against what the module leaves behind: the AndroidKeyStore entry under KEY_ALIAS and the wrapped
 * key stored in Base64 in the tallanor_biometric_vault preferences. Methods that prompt are called
 * through withPrompt, and methods that answer at once are called through answer. Some tests write
 * their own blob into the preferences to reach the module's checks on stored data.
 */
package com.tallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;
import com.tallanor.standin.ShadowSystemBiometricPrompt;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

public class TallanorBiometricVaultTest extends TallanorLaunchedApp {
    private static final String KEY_ALIAS = "com.tallanor.app.biometric-vault-key-v1";
    private static final String WRAPPED_KEY = "wrapped_device_key_v1";

    private SharedPreferences vault() {
        return activity.getSharedPreferences("tallanor_biometric_vault", Context.MODE_PRIVATE);
    }

    private KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    /**
     * Asks for the key, the user answers the prompt (null: a recognised finger), the system UI
     * returns; the one answer.
     */
    private JSONObject withPrompt(String method, Integer sensorError) throws Exception {
        // The 50 ms let the prompt show, since answer returns false when none is up; the 300 ms
        // let the answer reach the callback.
        List<JSONObject> answers = call(method, "{\"reason\":\"Unlock\"}");
        host.idleFor(50);
        assertTrue(ShadowSystemBiometricPrompt.answer(sensorError));
        host.idleFor(300);
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    private void storeBlob(byte[] blob) {
        // commit writes at once, so the next call reads this blob.
        vault().edit().putString(WRAPPED_KEY, Base64.getEncoder().encodeToString(blob)).commit();
    }

    @Test
    public void capabilityFollowsThePhonesBiometrics() throws Exception {
        host.biometric("ready");
        JSONObject ready = answer("getBiometricCapability", "{}");
        assertEquals("ready", ready.getString("status"));
        assertTrue(ready.getBooleanValue("available"));
        host.biometric("not_enrolled");
        JSONObject notEnrolled = answer("getBiometricCapability", "{}");
        assertEquals("not_enrolled", notEnrolled.getString("status"));
        assertFalse(notEnrolled.getBooleanValue("available"));
        host.biometric("none");
        assertEquals("unavailable", answer("getBiometricCapability", "{}").getString("status"));
    }

    @Test
    public void createdKeyComesBackUntilDeleted() throws Exception {
        JSONObject created = withPrompt("createKey", null);
        assertEquals("ok", created.getString("status"));
        assertEquals(32, Base64.getDecoder().decode(created.getString("keyBase64")).length);

        JSONObject loaded = withPrompt("getKey", null);
        assertEquals("ok", loaded.getString("status"));
        assertEquals(created.getString("keyBase64"), loaded.getString("keyBase64"));

        assertEquals("ok", answer("deleteKey", "{}").getString("status"));
        // After deleteKey, getKey answers not_found at once, without a prompt.
        assertEquals("not_found", answer("getKey", "{}").getString("status"));
    }

    @Test
    public void cancelledOrUnansweredPromptLeavesNoKey() throws Exception {
        // Sensor error 10 answers cancelled and stores no key.
        assertEquals("cancelled", withPrompt("createKey", 10).getString("status"));
        assertEquals("not_found", answer("getKey", "{}").getString("status"));

        List<JSONObject> unanswered = call("createKey", "{}");
        // Left unanswered, the prompt gives up within 41 s with auth_failed, and neither a
        // keystore entry nor a blob is left.
        host.idleFor(41_000);
        assertEquals("auth_failed", unanswered.get(0).getString("status"));
        assertEquals(0, keyStore().size());
        assertNull(vault().getString(WRAPPED_KEY, null));
    }

    @Test
    public void keyThatNoEnrolledBiometricCanProtectIsRefusedAndTheOldOneIsGone() throws Exception {
        withPrompt("createKey", null);
        host.biometric("not_enrolled");
        // With a key already stored, createKey while no biometric is enrolled answers at once and
        // also removes the stored key.
        JSONObject refused = answer("createKey", "{}");
        assertEquals("unavailable", refused.getString("status"));
        assertEquals("当前生物识别无法保护设备密钥", refused.getString("message"));
        // The refusal comes before any prompt is shown.
        assertFalse(ShadowSystemBiometricPrompt.answer(null));
        assertEquals(0, keyStore().size());
        assertNull(vault().getString(WRAPPED_KEY, null));
    }

    @Test
    public void unreadableBlobOrMissingKeystoreKeyIsNotFound() throws Exception {
        withPrompt("createKey", null);
        // A 28-byte version-1 blob and a 29-byte version-2 blob both answer not_found; 29 bytes is
        // 1 version byte, a 12-byte IV and a 16-byte GCM tag, as in the blob built below.
        byte[] tooShort = new byte[28];
        tooShort[0] = 1;
        storeBlob(tooShort);
        assertEquals("not_found", answer("getKey", "{}").getString("status"));
        byte[] otherVersion = new byte[29];
        otherVersion[0] = 2;
        storeBlob(otherVersion);
        assertEquals("not_found", answer("getKey", "{}").getString("status"));
        // Neither blob reached a prompt, and the unreadable blob stays stored.
        assertFalse(ShadowSystemBiometricPrompt.answer(null));
        assertNotNull(vault().getString(WRAPPED_KEY, null));

        byte[] readable = new byte[29];
        readable[0] = 1;
        storeBlob(readable);
        // A readable blob whose keystore key is gone answers not_found and is removed.
        keyStore().deleteEntry(KEY_ALIAS);
        assertEquals("not_found", answer("getKey", "{}").getString("status"));
        assertNull(vault().getString(WRAPPED_KEY, null));
    }

    @Test
    public void decryptedKeyThatIsNot32BytesIsInvalidated() throws Exception {
        withPrompt("createKey", null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, (Key) keyStore().getKey(KEY_ALIAS, null));
        // Encrypting 16 zero bytes under the real key gives a blob of 1 + 12 + 32 bytes (16 of
        // data, 16 of tag), so it decrypts, but to 16 bytes rather than 32.
        byte[] ciphertext = cipher.doFinal(new byte[16]);
        storeBlob(ByteBuffer.allocate(1 + 12 + ciphertext.length).put((byte) 1).put(cipher.getIV()).put(ciphertext).array());

        // The wrong length answers invalidated and deletes the keystore key, so getKey finds
        // nothing afterwards.
        assertEquals("invalidated", withPrompt("getKey", null).getString("status"));
        assertFalse(keyStore().containsAlias(KEY_ALIAS));
        assertEquals("not_found", answer("getKey", "{}").getString("status"));
    }

    @Test
    public void successIsWithheldUnlessTheWindowLostFocusAndGotItBack() throws Exception {
        // The window gets focus again without having lost it, so even a recognised finger ends in
        // unavailable within 4.1 s, and no key is stored.
        List<JSONObject> focusNeverLeft = call("createKey", "{}");
        host.controller.windowFocusChanged(true);
        ShadowSystemBiometricPrompt.answer(null);
        host.idleFor(4_100);
        assertEquals("unavailable", focusNeverLeft.get(0).getString("status"));
        assertEquals(0, keyStore().size());

        // Focus is lost after the prompt and never comes back, with the same result.
        List<JSONObject> focusNeverBack = call("createKey", "{}");
        host.idleFor(50);
        ShadowSystemBiometricPrompt.answer(null);
        host.controller.windowFocusChanged(false);
        host.idleFor(4_100);
        assertEquals("unavailable", focusNeverBack.get(0).getString("status"));
        assertEquals(0, keyStore().size());
    }
}
