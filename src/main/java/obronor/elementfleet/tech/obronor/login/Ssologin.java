/*
 * Collects an email address for single sign-on and checks it against the platform email pattern. A
 * valid address is passed as EmailID to Ssowebviewactivity, an invalid one gets a short toast, and
 * Back starts LoginActivity. onCreate also reads a corp code and a dialect code from shared
 * preferences into fields.
 */
package obronor.elementfleet.tech.obronor.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elementfleet.obronor.R;

public class Ssologin extends AppCompatActivity implements View.OnClickListener {
    private EditText emailField;
    private Button nextButton, backButton;
    private String corpCode="";
    private String language = "";
    SharedPreferences prefs;
    private String defaultLanguage = "English";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ssologin);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
             corpCode = extras.getString("corpCd");
        }
        bindViews();
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        prefs = getSharedPreferences("com.element.xceleratedrivers.sharedprefs",
                Context.MODE_PRIVATE);
        // Both branches read the same key, so at every SDK level the corpCd extra read above is
        // replaced by the stored corpCode, or by an empty string when none is stored.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                corpCode = (prefs.getString("corpCode", ""));
            } else{
                corpCode = (prefs.getString("corpCode", ""));
            }
        } catch (Exception exception) {
            Log.d("DecryptionEx:", exception.toString());
        }
        loadLanguage();
    }

    private void bindViews() {
        emailField = (EditText) findViewById(R.id.activity_login_edt_sso_login);
        nextButton = (Button) findViewById(R.id.btn_next);
        backButton = (Button) findViewById(R.id.btn_back);
    }
    @Override
    public void onClick(View v) {
        // Back starts a new LoginActivity without finishing this one. Next opens the web view only
        // when the field's text is a valid email, otherwise it shows a toast.
        switch (v.getId()) {
            case R.id.btn_back:
                startActivity(new Intent(Ssologin.this,LoginActivity.class));
                break;
            case R.id.btn_next:
                if(!(isValidEmail(emailField.getText().toString()))){
                    Toast.makeText(getApplicationContext(), "Please enter valid emai", Toast.LENGTH_SHORT).show();

                }else{
                    String emailAddress = emailField.getText().toString();
                    Intent intent = new Intent(Ssologin.this, Ssowebviewactivity.class);
                    intent.putExtra("EmailID", emailAddress);
                    startActivity(intent);
                }
                break;

        }
    }

    /**
     * Uses android.util.Patterns.EMAIL_ADDRESS and requires the whole string to match, so leading
     * or trailing spaces make it fail.
     */
    private boolean isValidEmail(String target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Maps the stored phhDialectCd preference: 3 gives French and 5 gives Spanish, while 1, an
     * empty value or any other code gives the default English.
     */
    private void loadLanguage() {
        String languagePrefAPI = prefs.getString("phhDialectCd", "");
        if (languagePrefAPI.equalsIgnoreCase("3")) {
            language = "French";
        } else if (languagePrefAPI.equalsIgnoreCase("5")) {
            language = "Spanish";
        } else if (languagePrefAPI.equalsIgnoreCase("1")) {
            language = defaultLanguage;
        } else {
            language = defaultLanguage;
        }
    }
}
