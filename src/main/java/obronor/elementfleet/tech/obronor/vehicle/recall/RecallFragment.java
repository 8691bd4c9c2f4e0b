/*
 * Shows the recall list for the selected vehicle and a button that opens the dealer finder.
 * onCreateView reads the VIN and decrypted credentials from shared preferences, then
 * requestRecalls posts the person id to the recall service through Volley. responseListener picks
 * the matching vehicle's entry and fills the RecyclerView. errorListener either asks for Touch ID
 * re-authentication or shows an error dialog. After a Touch ID success, onTouchIdSuccess runs
 * requestRecalls again.
 */
package obronor.elementfleet.tech.obronor.vehicle.recall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elementfleet.obronor.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.findservices.detail.FindServicesFragment;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.DateFormatter;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.vehicle.Vehicle;

public class RecallFragment extends Fragment implements TouchIdListener {
    Button findDealersButton;
    RecyclerView recallRecyclerView;
    private SharedPreferences sharedPrefs;
    private Gson gson;
    SharedPreferences prefs;
     /**
      * Parallel lists handed to RecallAdapter: index i of titles, descriptions and codes describes
      * the same row, so they must be filled together.
      */
     ArrayList<String> titles = new ArrayList<>();
     ArrayList<String> descriptions = new ArrayList<>();
     ArrayList<String> codes = new ArrayList<>();
    private Vehicle vehicle;
    /**
     * These are set in onCreateView from decrypted preferences and are read later by getHeaders
     * and the request body; they stay null if decryption throws first.
     */
    String authToken, userLogin, personId, vin;
    private NotificationListener listener;
    private RequestQueue requestQueue;
    private static final byte[] EMPTY_BYTES = new byte[0];
    private final Response.Listener<String> responseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            parseRecalls(response);
        }

        public void parseRecalls(String response) {
            // Parses the reply as a JSON array of RecallResponse; a reply that is not an array
            // makes Gson throw inside this callback.
            RecallResponse recallResponse[] = gson.fromJson(response, RecallResponse[].class);

            // Stops at the entry for the selected vehicle; falls back to the last entry
            int size = 0;
            // Example: with three entries and the VIN matching the second, size ends at 2 and
            // index 1 is read; with no match, size is 3 and index 2 is read. An empty array leaves
            // size at 0, so index -1 throws ArrayIndexOutOfBoundsException.
            for(RecallResponse r : recallResponse){
                size++;
                if(r.getPersonVehicleDetails().getVin().equalsIgnoreCase(vin)){
                    break;
                }
            }
            List<RecallItem> recallList = recallResponse[size-1].getRecalls();
            // Clearing first keeps a repeated request, such as the retry after Touch ID, from
            // appending a second copy of the rows.
            titles.clear();
            descriptions.clear();
            codes.clear();
            // Each list starts with an empty entry, so recall items occupy positions 1 onward, and
            // a reply with no recalls still gives lists of size one.
            titles.add("");
            descriptions.add("");
            codes.add("");

            for(RecallItem recallItem : recallList) {
                titles.add(recallItem.getCommentText());
                String date = DateFormatter.getDateMonthYear(recallItem.getLogDate());
                descriptions.add(date);
                codes.add(recallItem.getRecallNumber());
            }
            // A new adapter and layout manager are built for each reply, replacing whatever the
            // RecyclerView showed before.
            RecallAdapter recallAdapter = new RecallAdapter(getContext(), titles, descriptions, codes);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
                @Override
                public boolean canScrollVertically() {
                    return true;
                }
            };
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recallRecyclerView.setLayoutManager(layoutManager);
            recallRecyclerView.setAdapter(recallAdapter);
            recallAdapter.notifyDataSetChanged();
            Log.i("ServiceCardFragment", response);
        }
    };
    private String sessionToken;
    private String title = "Vehicle";
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            ProgressDialogHelper.getInstance().dismiss();
            // sessionToken is assigned in onViewCreated, which runs on the main thread right after
            // onCreateView queues the request, and Volley delivers errors on the main thread; so
            // it is set by now unless its decryption threw.
            if(sessionToken != null) {
                // Re-authentication is requested when the error text mentions 401 or
                // AuthFailureError, or when the stored token reads Expired; other errors with a
                // token present are only logged.
                if (error.toString().contains("401") || error.toString().contains("AuthFailureError") || "Expired".equalsIgnoreCase(sessionToken)) {
                    showTouchIdPrompt();
                }
            }else{
                // With no session token, an error dialog is shown for the stored corpCode, which
                // falls back to the literal corpCode; getParentFragment() must be non-null here,
                // so this fragment has to be nested.
                NetworkUtils.showErrorDialog(sharedPrefs.getString("corpCode","corpCode"),getParentFragment().getContext());

            }

            Log.d("ServiceCardFragment", error.toString());
        }
    };

    /**
     * Android recreates fragments through this empty constructor, which leaves vehicle null; only
     * the other constructor sets it, and the dealer button reads vehicle.getMake().
     */
    public RecallFragment() {
        // Required empty public constructor
    }

    @SuppressLint("ValidFragment")
    public RecallFragment(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public static RecallFragment newInstance(Vehicle vehicle) {
        RecallFragment fragment = new RecallFragment(vehicle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_vehicle_recall, container, false);

        sharedPrefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        vin = sharedPrefs.getString("selectedVehicleVin","");
        findDealersButton = (Button) view.findViewById(R.id.btn_find_dealers);
        recallRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_recall_recallDetails_recyclerview);


        try {
            // Values are read with AesIvCipher on API 27 (O_MR1) and later and with AesKeyCipher
            // below it. The preference keys are themselves encrypted, so a lookup succeeds only
            // when the cipher yields the same key text used to store the value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                prefs = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
                authToken = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
                userLogin = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), ""));
                // A missing person id falls back to the string psnID before decryption, unlike the
                // empty defaults of the other two values.
                personId = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID"));
            } else {
                prefs = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
                authToken = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
                userLogin = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), ""));
                personId = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID"));
            }
        }catch (Exception ex) {
            Log.d("DecryptionEx:",ex.toString());
        }

        requestQueue = Volley.newRequestQueue(getContext());

        findDealersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FindServicesFragment findServicesFragment = new FindServicesFragment(true,true,true, vehicle.getMake());
                final Bundle bundle = new Bundle();
                bundle.putString("caller", title);
                bundle.putString("FindService", "Recall");
                // listener is the host activity, so this call throws NullPointerException when the
                // host does not implement NotificationListener, because onAttach only logs that
                // case.
                listener.openScreen(bundle);
                // The dealer screen goes into the parent fragment's manager in the activity's base
                // frame, tagged find and pushed on the back stack so Back returns here.
                final FragmentManager fragmentManager = getParentFragment().getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                findServicesFragment.setArguments(bundle);
                fragmentTransaction.add(R.id.activity_base_frame_for_fragments, findServicesFragment, "find");
                fragmentTransaction.addToBackStack((String) null);
                fragmentTransaction.commit();
                // Each click registers another back-stack listener; on any change it looks up the
                // find fragment through the parent's manager and resets the activity title.
                getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        Fragment frag = fragmentManager.findFragmentByTag("find");
                        if (frag != null && frag instanceof FindServicesFragment) {
                            ((FindServicesFragment) frag).setActivityTitle();
                        }
                    }
                });
            }
        });

        // gson must exist before requestRecalls runs, because the response listener uses it to
        // parse the reply.
        gson = new GsonBuilder().create();
        try {
            requestRecalls();
        } catch (JSONException e) {
            Log.d("onErrorResponse",e.toString());
        }

        return  view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sharedPrefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                sessionToken = AesIvCipher.decryptString("AES", sharedPrefs.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
            } else {
                sessionToken = AesKeyCipher.decryptString("AES", sharedPrefs.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
            }
        }catch (Exception ex) {
            Log.d("DecryptionEx:",ex.toString());
        }
    }

    private void requestRecalls() throws JSONException {
        // Example body: {"imageSize":"2","rwdImg":"true","spinPersonId":"…"}. All values are sent
        // as JSON strings, and a null personId drops spinPersonId because JSONObject.put with a
        // null value removes the key.
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("imageSize", "2");
        jsonBody.put("rwdImg", "true");
        jsonBody.put("spinPersonId", personId);
        final String requestBody = jsonBody.toString();
        final int method = Request.Method.POST;
        final String url = "https://api.vehicle-portal.example/v2.0/service/data/vehicle/retrieve/recallsForPerson";

        StringRequest request = new StringRequest(method, url, responseListener, errorListener) {
            @Override
            public byte[] getBody() {
                try {
                    return requestBody.getBytes();
                } catch (Exception e) {
                    Log.d("onErrorResponse",e.toString());
                    return EMPTY_BYTES;
                }
            }


            @Override
            public Map<String, String> getHeaders() {
                // Headers are rebuilt on every send from the current userLogin and authToken
                // fields.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("X-USER", userLogin);
                headers.put("X-AUTH-ST", authToken);
                headers.put("X-DEVICETYPE", "ANDROID");

                return headers;
            }
        };
        requestQueue.add(request);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
        } else {
            Log.d(context.toString()," must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title and listener state are updated only when the activity has a support action
        // bar; getActivity() must be an AppCompatActivity or the cast throws ClassCastException.
        if(((AppCompatActivity)getActivity()).getSupportActionBar()!=null) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
            listener.updateState(title, false);
        }
    }

    public void showTouchIdPrompt() {
        ProgressDialogHelper.getInstance().show(getContext());
        final DialogFragment touchIdLoginFragment = TouchIdLoginFragment.newInstance(this);
        touchIdLoginFragment.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
        // The progress dialog shown above is dismissed here only if the Touch ID dialog already
        // reports itself visible.
        if (touchIdLoginFragment.isVisible()) {
            // hide progress dialog
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    @Override
    public void onTouchIdSuccess() {
        try {
            // Success repeats the same POST, with headers built from the authToken and userLogin
            // read in onCreateView.
            requestRecalls();
        } catch (JSONException e) {
            Log.d("onErrorResponse",e.toString());
        }
    }

    @Override
    public void onTouchIdFailure() {
        // Failure only logs and dismisses the progress dialog, leaving the recall list as it was.
        Log.d("onTouchIdFailure","onTouchIdFailure");
        // hide progress dialog
        if(ProgressDialogHelper.getInstance() != null) ProgressDialogHelper.getInstance().dismiss();
    }
}
