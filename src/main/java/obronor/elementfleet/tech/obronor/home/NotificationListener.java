package obronor.elementfleet.tech.obronor.home;

import android.os.Bundle;

import com.google.android.libraries.places.api.model.Place;

import org.json.JSONObject;

/**
 * Callbacks from home screen parts back to their host; the adapter uses only openSection, passing
 * the type of the notification to dismiss.
 */
public interface NotificationListener {
    void setLoading(boolean b);
    void showMessage(String message);
    void updateState(String state, boolean b);
    void onJsonReceived(JSONObject jsonObject);
    void onItemSelected(MoreFragment f, int position);
    void openScreen(Bundle bundle);
    void selectTab(int tabPosition);
    void onJsonUpdated(JSONObject jsonObject);
    void openSection(String pageName);
    Bundle getArguments();
    void setSelectedPage(int position);
    void onPlaceSelected(Place place);
    void hideTab(int position);
}
