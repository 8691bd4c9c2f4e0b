package obronor.elementfleet.tech.obronor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;

import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.login.LoginActivity;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.SessionManager;

/**
 * The launcher. Loads the preference cipher key (made once per install), stores the device id where
 * the logins read it, then opens BaseActivity for a live stored session or LoginActivity otherwise.
 */
public class SplashScreenActivity extends AppCompatActivity {

    /** Key of AesIvCipher (API 27 and up); set before any encrypted preference is touched. */
    public static byte[] encryptionKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before hasLiveToken, which reads encrypted preferences that need this key on
        // API 27 and up.
        loadEncryptionKey(this);

        SharedPreferences deviceIdPrefs = getSharedPreferences("DeviceIdSharedPre", Context.MODE_PRIVATE);
        // Rewritten on every start, so the logins always find a current id.
        deviceIdPrefs.edit().putString("deviceId", NetworkUtils.getUniqueDeviceId(this)).apply();

        Intent next;
        // A session flag alone is not enough. The stored token must also decrypt to something that
        // is neither empty nor "Expired".
        if (new SessionManager(this).isLoggedIn() && hasLiveToken()) {
            next = new Intent(this, BaseActivity.class);
        } else {
            next = new Intent(this, LoginActivity.class);
            // Empty when no language was ever chosen.
            next.putExtra("language", getSharedPreferences("Login_Language_Selected", Context.MODE_PRIVATE)
                    .getString("phhDialectCd", ""));
            next.putExtra("logout", "false");
        }
        // A link the app was opened with goes on with it: this screen finishes before it starts, so the
        // guidance SDK, which reads links from the activities it sees start, would never see it here.
        next.setData(getIntent().getData());
        startActivity(next);
        finish();
    }

    /** Reads the install's AES key from private storage, making it on the first start. */
    public static void loadEncryptionKey(Context context) {
        // Held in a static field, so it is read from storage once per process.
        if (encryptionKey != null) {
            return;
        }
        SharedPreferences keyPrefs = context.getSharedPreferences("AppKeyStore", Context.MODE_PRIVATE);
        String stored = keyPrefs.getString("prefsKey", null);
        if (stored == null) {
            // 16 random bytes, a 128-bit AES key.
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            stored = Base64.encodeToString(key, Base64.NO_WRAP);
            // commit writes synchronously, so the key is on disk before anything is encrypted with
            // it. Losing it would make the stored encrypted values unreadable.
            keyPrefs.edit().putString("prefsKey", stored).commit();
        }
        encryptionKey = Base64.decode(stored, Base64.NO_WRAP);
    }

    private boolean hasLiveToken() {
        SharedPreferences prefs = getSharedPreferences("com.element.xceleratedrivers.sharedprefs", MODE_PRIVATE);
        try {
            String token;
            // The preference name is encrypted with the same cipher as the value, so the lookup
            // uses the cipher text of "stToken". API 27 matches the O_MR1 split used elsewhere.
            if (Build.VERSION.SDK_INT >= 27) {
                token = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
            } else {
                token = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
            }
            return !token.isEmpty() && !token.equalsIgnoreCase("Expired");
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
            return false;
        }
    }
}
