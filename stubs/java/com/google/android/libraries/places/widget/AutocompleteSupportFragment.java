/*
 * Stand-in for the Places SDK's AutocompleteSupportFragment (not served in a version that fits the support
 * library): a search box; the text typed is looked up among the places this device's Geocoder knows, the matches
 * are listed under the box, and the one tapped goes to the PlaceSelectionListener (with the asked-for fields only).
 */
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.ArrayList;
import java.util.List;

public class AutocompleteSupportFragment extends Fragment {

    /** Fewer typed characters than this start no search. */
    private static final int MIN_QUERY = 2;

    private PlaceSelectionListener listener;
    private TypeFilter typeFilter;
    private List<Place.Field> placeFields;
    private CharSequence text;
    private CharSequence hint;
    private EditText searchInput;
    private ListView predictionList;
    private final List<Place> predictions = new ArrayList<>();
    private boolean settingText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        searchInput = new EditText(getActivity());
        int inputId = getResources().getIdentifier("places_autocomplete_search_input", "id", getActivity().getPackageName());
        searchInput.setId(inputId != 0 ? inputId : View.generateViewId());
        searchInput.setSingleLine(true);
        searchInput.setHint(hint != null ? hint : "Search");
        if (text != null) {
            searchInput.setText(text);
        }
        // The matches are listed inside this fragment, under the box, and picked by tapping,
        // unlike the SDK fragment, whose search box opens a separate autocomplete screen when
        // tapped.
        predictionList = new ListView(getActivity());
        predictionList.setVisibility(View.GONE);
        predictionList.setOnItemClickListener((parent, view, position, id) -> select(predictions.get(position)));
        root.addView(searchInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(predictionList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!settingText) {
                    search(s.toString().trim());
                }
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        searchInput = null;
        predictionList = null;
        super.onDestroyView();
    }

    private void search(final String query) {
        if (query.length() < MIN_QUERY) {
            showPredictions(new ArrayList<Place>());
            return;
        }
        PlaceSearch.find(getActivity(), query, new PlaceSearch.Result() {
            @Override
            public void onPlaces(List<Place> places) {
                if (searchInput != null && query.equals(searchInput.getText().toString().trim())) {
                    showPredictions(places);
                }
            }

            @Override
            public void onError(Status status) {
                if (listener != null) {
                    listener.onError(status);
                }
            }
        });
    }

    private void showPredictions(List<Place> places) {
        predictions.clear();
        predictions.addAll(places);
        if (predictionList == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        for (Place place : places) {
            lines.add(place.getAddress() != null && !place.getAddress().equals(place.getName())
                    ? place.getName() + ", " + place.getAddress() : place.getName());
        }
        predictionList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, lines));
        predictionList.setVisibility(lines.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void select(Place place) {
        showPredictions(new ArrayList<Place>());
        setText(place.getName());
        if (listener != null) {
            listener.onPlaceSelected(place.withFields(placeFields));
        }
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * The filter is only stored and never read, so a search offers every geocoder match, whereas
     * the SDK limits the predictions to the chosen type, such as addresses.
     */
    public void setTypeFilter(TypeFilter filter) {
        typeFilter = filter;
    }

    public void setPlaceFields(List<Place.Field> fields) {
        placeFields = new ArrayList<>(fields);
    }

    /** Shows the text in the search box without starting a search. */
    public void setText(CharSequence value) {
        text = value;
        if (searchInput != null) {
            settingText = true;
            searchInput.setText(value);
            settingText = false;
        }
    }

    public void setHint(CharSequence value) {
        hint = value;
        if (searchInput != null) {
            searchInput.setHint(value);
        }
    }
}
