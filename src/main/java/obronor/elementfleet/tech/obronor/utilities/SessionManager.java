/*
 * Stores the logged-in flag and the home launch type in the "Login_Pref" shared preferences.
 * Logout wipes that file and opens LoginActivity.
 */
package obronor.elementfleet.tech.obronor.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import obronor.elementfleet.tech.obronor.login.LoginActivity;

public class SessionManager {
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * 0 is the value of Context.MODE_PRIVATE, so only this app can read the file.
     */
    int loginPrefsMode=0;

    public SessionManager(Context context)
    {
        this.context=context;
        prefs=this.context.getSharedPreferences("Login_Pref",loginPrefsMode);
        // One editor is reused for every write; commit() saves synchronously before returning.
        prefsEditor=prefs.edit();
    }

    public void setLoggedIn()
    {
        prefsEditor.putBoolean("Is_LoggedIn",true);
        prefsEditor.commit();
    }

    public void setHomeLaunch(String lauchType)
    {
        prefsEditor.putString("HOME_LAUNCH",lauchType);
        prefsEditor.commit();
    }

    /**
     * clears session associated with current user and navigate to login screen
     * prefsEditor.clear() -> deletes all data from the login prefs
     * once cleared, starts the LoginActivity
     */
    public void logout()
    {
        // clear() removes every key in Login_Pref, including HOME_LAUNCH, not just the login flag.
        prefsEditor.clear();
        prefsEditor.commit();

        Intent intent=new Intent(context,LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK lets startActivity work when context is not an Activity. CLEAR_TOP removes any
        // activities above an existing LoginActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("logout","true");
        context.startActivity(intent);
    }

    public boolean isLoggedIn()
    {
        // Returns false until setLoggedIn runs, and false again after logout.
        return prefs.getBoolean("Is_LoggedIn",false);
    }
}
