/*
 * Activity that only sets its content view from a layout resource and holds no further logic of
 * its own.
 */
package obronor.elementfleet.tech.obronor.FindServiceNew;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elementfleet.obronor.R;

public class FindServiceNewActivtiy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_service_new_activtiy);
    }
}
