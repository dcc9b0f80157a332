/*
 * Keeps one JSON record, holding a pending pairing or a device token, as a single encrypted
 * preference entry. Public methods run under a shared lock and go through read, which decrypts the
 * entry into a JSONObject, and write, which re-encrypts the whole object and commits it. Both use
 * AES-GCM with a 256-bit Android Keystore key created on first use, with the ALIAS bytes bound as
 * associated data.
 */
package cn.lornefen.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/** Stores the pending pairing and the device token, encrypted with an Android Keystore key. */
public final class DeviceCredentials {
    static final String PREFERENCES = "file_device_credentials";
    private static final String ALIAS = "lornefen.files.credentials.v1";
    /**
     * Static so all instances share it; it makes each read-modify-write sequence atomic and also
     * serializes first-time key creation, since key is only reached from inside these blocks.
     */
    private static final Object LOCK = new Object();
    private final SharedPreferences preferences;

    public DeviceCredentials(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String token() throws IOException {
        synchronized (LOCK) {
            return read().optString("token", "");
        }
    }

    public JSONObject pendingPair() throws IOException {
        synchronized (LOCK) {
            JSONObject root = read();
            JSONObject pair = root.optJSONObject("pair");
            // A missing deadline reads as 0 and counts as expired; an expired pair is left in
            // storage and simply reported as null.
            if (pair != null && pair.optLong("deadline") > System.currentTimeMillis()) {
                return pair;
            }
            return null;
        }
    }

    public void savePair(TransferClient.Pair pair) throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject root = read();
                root.put("pair", new JSONObject()
                        .put("deviceCode", pair.deviceCode)
                        .put("userCode", pair.userCode)
                        .put("verificationUrl", pair.verificationUrl)
                        .put("deadline", System.currentTimeMillis() + pair.expiresIn * 1000L));
                write(root);
            } catch (JSONException error) {
                throw new IOException("无法保存配对信息", error);
            }
        }
    }

    public void saveToken(String token, String expiresAt) throws IOException {
        // Checked before taking the lock: 32 to 512 characters drawn only from letters, digits,
        // underscore and hyphen, so a null or malformed server reply never reaches storage.
        if (token == null || token.length() < 32 || token.length() > 512 || !token.matches("[A-Za-z0-9_-]+")) {
            throw new IOException("服务器返回的登录凭据无效");
        }
        synchronized (LOCK) {
            try {
                // Writes a fresh object, so any pending pair is dropped together with the previous
                // token.
                write(new JSONObject().put("token", token).put("expiresAt", expiresAt));
            } catch (JSONException error) {
                throw new IOException("无法保存登录信息", error);
            }
        }
    }

    public void clearPair() throws IOException {
        synchronized (LOCK) {
            JSONObject root = read();
            root.remove("pair");
            write(root);
        }
    }

    public void clear() throws IOException {
        synchronized (LOCK) {
            // Removes every entry in this preferences file, including the encrypted record; the
            // keystore key stays and is reused by the next write.
            if (!preferences.edit().clear().commit()) {
                throw new IOException("无法清除本机登录信息");
            }
        }
    }

    private JSONObject read() throws IOException {
        String payload = preferences.getString("encrypted", "");
        // No stored record behaves as an empty object, so token returns an empty string and
        // pendingPair returns null.
        if (payload.isEmpty()) return new JSONObject();
        try {
            // The payload is base64 IV, a colon, then base64 ciphertext with tag; the -1 limit
            // keeps trailing empty parts, so a value like "iv:data:" counts as three parts and is
            // rejected.
            String[] parts = payload.split(":", -1);
            if (parts.length != 2) throw new GeneralSecurityException("Invalid ciphertext");
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
            byte[] text = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
            return new JSONObject(new String(text, StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | JSONException | IllegalArgumentException error) {
            throw new IOException("无法读取本机登录信息，请重置配对后重新连接", error);
        }
    }

    private void write(JSONObject root) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates a fresh one for each write; it is read back
            // after doFinal and stored beside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
            byte[] ciphertext = cipher.doFinal(root.toString().getBytes(StandardCharsets.UTF_8));
            String payload = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
            if (!preferences.edit().putString("encrypted", payload).commit()) {
                throw new IOException("无法保存本机登录信息");
            }
        } catch (GeneralSecurityException error) {
            throw new IOException("手机无法安全保存登录信息", error);
        }
    }

    private SecretKey key() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Reuses the existing key so earlier records stay decryptable; a new key under this alias
        // would make them unreadable.
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return generator.generateKey();
    }
}
