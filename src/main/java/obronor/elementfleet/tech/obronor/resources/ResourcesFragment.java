/*
 * Shows a list of web links fetched from a remote service and opens a tapped link in a browser.
 * onCreate opens the preferences file that supplies credentials and account fields, and
 * onCreateView finds the views and titles the action bar. onViewCreated starts loadLinks and
 * attaches the click listener. loadLinks POSTs the body from buildRequestBody with headers from
 * buildHeaders, and its success callback refills the shared links list and installs a new
 * LinkAdapter over it. The click listener indexes into that same list, so row positions and list
 * entries stay aligned.
 */
package obronor.elementfleet.tech.obronor.resources;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RecyclerItemClickListener;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class ResourcesFragment extends Fragment
{
    SharedPreferences prefs;
    RecyclerView recyclerView;
    LinkAdapter adapter;
    ArrayList<LinkItem> links = new ArrayList<>();
    TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String fileMode = "com.element.xceleratedrivers.sharedprefs";
        // Opens this named file in private mode; for any key missing from it, each getString below
        // returns its default.
        prefs = getContext().getSharedPreferences(fileMode, getContext().MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_resources, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.resource_recycler_view);
        emptyView = (TextView) view.findViewById(R.id.txtnodata);
        // The title is set only when the host has a support action bar; the cast throws
        // ClassCastException if the host is not an AppCompatActivity.
        if(((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar() != null)
        {
            ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Links");
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (getView() != null)
        {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            // The list is filled later, in the success callback, which also installs the adapter.
            loadLinks();

            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener()
            {
                @Override
                public void onItemClick(View view, int position)
                {
                    // position comes from the adapter, which displays this same links list, so it
                    // selects the tapped item.
                    String url = links.get(position).getUrl();

                    if(!url.contains("https") && !url.contains("http"))
                    {
                        url = "https://" + url;
                    }

                    // ACTION_VIEW with this URI lets the system choose the viewer; startActivity
                    // throws ActivityNotFoundException if nothing can handle it.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            }));
        }
    }

    private HashMap<String, String> buildHeaders()
    {
        // The fixed headers are added before the try block, so they are sent even if decryption
        // below fails.
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");

        try
        {
            // Chooses the cipher helper by API level (27 and up versus older). The preference key
            // is the encrypted form of the plain name, so the key is encrypted first and the
            // stored value is then decrypted. A missing key yields the plain name, which is passed
            // to decryptString as the value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            {
                headers.put("X-USER", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "ltToken"), "ltToken")));
            }
            else
            {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
            }
        }
        catch (Exception ex)
        {
            // The failure is only logged, so the request may go out without X-USER, without
            // X-AUTH-LT, or without both.
            Log.d("DecryptionEx:", ex.toString());
        }


        return headers;
    }

    private JSONObject buildRequestBody()
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            // Missing preferences fall back to the key names themselves: with no stored corpCode,
            // the request sends "corpCode". clientId is read from the clientNumber preference.
            jsonObject.put("corpCode", prefs.getString("corpCode", "corpCode"));
            jsonObject.put("clientId", prefs.getString("clientNumber", "clientNumber"));
            jsonObject.put("locale", "en");
        }
        catch (JSONException ex)
        {
            // On failure the body is returned with whatever fields were put before the error.
            Log.d("JsonEx:", ex.toString());
        }

        return jsonObject;
    }

    /**
     * The fragment's list is cleared before new links are appended, so a second load while the
     * fragment lives does not repeat rows.
     */
    private void loadLinks()
    {
        // Shown before the request is made; each of the three callbacks dismisses it.
        ProgressDialogHelper.getInstance().show(getContext());
        RequestHelper mNetworkHelper = new RequestHelper("");

        try
        {
            // method 1 = POST
            mNetworkHelper.requestJsonObject(1, "https://api.fleet-driver.example/v2.0/service/data/premium/getPremiumHomeData", buildRequestBody(), buildHeaders(), new ResponseCallback()
            {
                @Override
                public void onSuccess(String response)
                {
                    try
                    {
                        Log.d("Result", response);
                        JSONObject jsonObject = new JSONObject(response);
                        // links is cleared only after customLinks.link has been found, so a
                        // response without that array keeps the previous links.
                        JSONArray linksArray = jsonObject.getJSONObject("customLinks").getJSONArray("link");
                        links.clear();

                        for(int i = 0; i <linksArray.length(); i++)
                        {
                            JSONObject link = linksArray.getJSONObject(i);
                            // getString throws if either key is absent, which stops the loop and
                            // keeps only the entries added before that one. trim turns "
                            // example.org " into "example.org".
                            String name = link.getString("displayName").trim();
                            String url = link.getString("mobileUrl").trim();
                            LinkItem item = new LinkItem(name, url);
                            links.add(item);
                        }
                    }
                    catch (JSONException ex)
                    {
                        Log.d("JsonEx:", ex.toString());
                    }

                    // When the fragment has detached, getContext is null, so the list is not
                    // rebuilt, but the dialog is still dismissed.
                    if (getContext() == null)
                    {
                        ProgressDialogHelper.getInstance().dismiss();
                        return;
                    }
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    recyclerView.setHasFixedSize(true);
                    // The adapter shares the links reference that the click listener reads, so
                    // positions match the list entries.
                    adapter = new LinkAdapter(getContext(), links);

                    recyclerView.setAdapter(adapter);
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onErrorResponse(String errorCode)
                {
                    // The error code is only logged, and the list keeps its previous contents.
                    Log.d("ServiceRequest Error::", errorCode);
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onBadResponse()
                {
                    // The progress dialog is dismissed on this path too.
                    Log.d("badresponse", "badresponse");
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        }
        catch (JSONException ex)
        {
            // requestJsonObject declares JSONException; here it is only logged, and no callback
            // runs to dismiss the dialog.
            Log.d("JsonEx:", ex.toString());
        }
    }
}
