/*
 * Stand-in for the Places SDK's AutocompleteActivity: a screen holding the stand-in autocomplete; it finishes with
 * RESULT_OK and the picked place, or RESULT_ERROR and the status, or RESULT_CANCELED when left.
 */
package com.google.android.libraries.places.widget;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.ArrayList;
import java.util.List;

public class AutocompleteActivity extends FragmentActivity implements PlaceSelectionListener {

    public static final int RESULT_ERROR = 2;

    /**
     * The mode extra is never read, so an OVERLAY request opens the same full-screen search box as
     * FULLSCREEN, whereas the SDK shows the two modes differently.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setId(View.generateViewId());
        setContentView(root);
        AutocompleteSupportFragment fragment = new AutocompleteSupportFragment();
        List<Place.Field> fields = new ArrayList<>();
        ArrayList<String> names = getIntent().getStringArrayListExtra(Autocomplete.EXTRA_FIELDS);
        if (names != null) {
            for (String name : names) {
                fields.add(Place.Field.valueOf(name));
            }
            fragment.setPlaceFields(fields);
        }
        fragment.setOnPlaceSelectedListener(this);
        getSupportFragmentManager().beginTransaction().add(root.getId(), fragment).commitNow();
    }

    @Override
    public void onPlaceSelected(Place place) {
        setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_PLACE, place));
        finish();
    }

    @Override
    public void onError(Status status) {
        setResult(RESULT_ERROR, new Intent().putExtra(Autocomplete.EXTRA_STATUS_CODE, status.getStatusCode())
                .putExtra(Autocomplete.EXTRA_STATUS_MESSAGE, status.getStatusMessage()));
        finish();
    }
}
