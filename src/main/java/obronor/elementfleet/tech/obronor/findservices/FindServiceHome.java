/*
 * Shows the find-service home screen: on creation the activity only inflates its layout and adds
 * no behaviour of its own.
 */
package obronor.elementfleet.tech.obronor.findservices;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elementfleet.obronor.R;

public class FindServiceHome extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_service_home);
    }
}
