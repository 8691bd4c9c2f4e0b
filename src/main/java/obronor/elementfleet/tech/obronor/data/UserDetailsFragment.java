/*
 * Shows a contact email and phone number taken from the fragment's arguments and opens the dialer
 * for that number when the call icon is tapped. onCreate reads the "email" and "phone" arguments,
 * onCreateView inflates the layout and finds the views, and onViewCreated fills them and wires up
 * the click. The host activity is kept only if it implements NotificationListener. It is asked to
 * show the contact-us message on resume and when the view is destroyed, and the reference is
 * cleared on detach.
 */
package obronor.elementfleet.tech.obronor.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import obronor.elementfleet.tech.obronor.home.NotificationListener;

public class UserDetailsFragment extends Fragment {

    private NotificationListener host;
    private String email, phone;
    private TextView contactTextView , phoneTextView;
    private ImageView callIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments, both email and phone keep their default value of null.
        if (bundle != null) {
            email = bundle.getString("email");
            phone = bundle.getString("phone");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_baseuserdetails, container, false);
        contactTextView = view.findViewById(R.id.base_contxtview_details);
        phoneTextView = view.findViewById(R.id.contactno_textview);
        callIcon = view.findViewById(R.id.call_icon);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contactTextView.setText(email);
        phoneTextView.setText(phone);

        callIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the number filled in and does not place
                // the call itself.
                Intent callIntent =  new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:"+phone));
                startActivity(callIntent);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if ((context) instanceof NotificationListener)
            host = (NotificationListener) context;
    }

    @Override
    public void onResume() {
        super.onResume();

        host.showMessage(getString(R.string.contact_us));
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropping the reference stops the fragment from holding on to its activity after it
        // detaches.
        host = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        host.showMessage(getString(R.string.contact_us));
    }
}
