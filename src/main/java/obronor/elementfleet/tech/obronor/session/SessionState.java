/*
 * Wraps a private preferences file holding the first-launch flag and handles logout. One editor is
 * created in the constructor and reused by every write. logout clears that file and starts the
 * login screen.
 */
package obronor.elementfleet.tech.obronor.session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import obronor.elementfleet.tech.obronor.login.LoginActivity;

public class SessionState {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;
    /**
     * 0 is the value of Context.MODE_PRIVATE.
     */
    int privateMode = 0;

    public SessionState(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences("terms_condition_screen_pref", this.privateMode);
        this.editor = this.prefs.edit();
    }

    public boolean isFirstTimeLaunch() {
        // Returns true until setFirstTimeLaunch(false) has been committed.
        return this.prefs.getBoolean("IsFirstTimeLaunch", true);
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        this.editor.putBoolean("IsFirstTimeLaunch", isFirstTime);
        // commit writes synchronously before returning.
        this.editor.commit();
    }

    // Clears the stored preferences and returns to the login screen on a fresh task.
    public void logout() {
        // Only this file is cleared, so isFirstTimeLaunch reports true again after logout.
        this.editor.clear();
        this.editor.commit();
        Intent intent = new Intent(this.context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK lets a context that is not an Activity start the screen. CLEAR_TOP removes
        // activities above an existing login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("logout", "true");
        this.context.startActivity(intent);
    }
}
