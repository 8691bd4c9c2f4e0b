package obronor.elementfleet.tech.obronor.addtrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elementfleet.obronor.R;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.Arrays;
import java.util.List;

/**
 * This subclass replaces the built-in search box with its own EditText, and a tap on it opens the
 * full-screen Places autocomplete.
 */
public class AddressAutocompleteFragment extends AutocompleteSupportFragment {

    private View rootView;
    private EditText textField;
    private String hintText = "";
    private String initialText = "";
    TextInputLayout hintLayout;
    PlaceSelectionListener placeSelectionListener;

    public static AddressAutocompleteFragment newInstance(String hint, String text) {
        AddressAutocompleteFragment fragment = new AddressAutocompleteFragment();
        Bundle args = new Bundle();
        // onCreate reads these keys back, so both places must use the same strings.
        args.putString("edit text hint", hint);
        args.putString("edit text text", text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Either value is null when a null was passed to newInstance.
            hintText = getArguments().getString("edit text hint");
            initialText = getArguments().getString("edit text text");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_add_trip_place_autocomplete, container, false);


        // Initialize the SDK
        if (!Places.isInitialized()) {
            Places.initialize(getActivity().getApplicationContext(), getResources().getString(R.string.google_api_key_prod_places));
        }

        textField = view.findViewById(R.id.editWorkLocation);
        textField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchAutocomplete();
            }
        });

        hintLayout = view.findViewById(R.id.add_trip_start_end_location_text_input_layout);

        hintLayout.setHint(hintText);
        // The view is recreated after onDestroyView, so it shows the argument text again, not what
        // the user picked.
        textField.setText(initialText);

        // Sets the filter on the base class; launchAutocomplete builds its intent without it.
        setTypeFilter(TypeFilter.ADDRESS);

        return view;
    }

    /**
     * Called when the View previously created by {@link #onCreateView} has
     * been detached from the fragment.  The next time the fragment needs
     * to be displayed, a new View will be created.  This is called
     * after {@link #onStop()} and before {@link #onDestroy()}.  It is called
     * <em>regardless</em> of whether {@link #onCreateView} returned a
     * non-null View.  Internally it is called after the view's state has
     * been saved but before it has been removed from its parent.
     */
    @Override
    public void onDestroyView() {
        // Dropping the view references stops the destroyed views being kept alive; getText and
        // setInputText throw NullPointerException until the view is created again.
        rootView = null;
        textField = null;
        super.onDestroyView();
    }

    public String getText() {
        return String.valueOf(textField.getText());
    }

    /**
     * Left empty on purpose, so the base class can't write into this view, and the result
     * handler's setText call changes nothing.
     */
    @Override
    public void setText(CharSequence input) {
    }

    public void setInputText(CharSequence input){
        textField.setText(input);
    }

    @Override
    public void setHint(CharSequence hint) {
        textField.setHint(hint);
        if (rootView != null) {
            rootView.setContentDescription(hint);
        }
    }

    @Override
    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        placeSelectionListener = listener;
    }

    /**
     * Only ID, NAME and LAT_LNG are asked for, so other Place getters return null.
     */
    private void launchAutocomplete() {
        try {

            // Set the fields to specify which types of place data to
            // return after the user has made a selection.
            List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);

            // Start the autocomplete intent.
            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).build(getActivity());
            // Request code 1 must match the check in onActivityResult.
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                // The listener is told first; a cancelled search (neither OK nor error) calls
                // neither onPlaceSelected nor onError.
                if (placeSelectionListener != null) placeSelectionListener.onPlaceSelected(place);
                setText(place.getName().toString());
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
                if (placeSelectionListener != null) placeSelectionListener.onError(status);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
