/*
 * Shows activity_forget_username_new as the content view and adds no behavior beyond what
 * AppCompatActivity provides.
 */
package obronor.elementfleet.tech.obronor.login;

import android.os.Bundle;

import com.elementfleet.obronor.R;

public class ForgetUsernameNew extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_username_new);
    }
}
