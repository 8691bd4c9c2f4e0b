/*
 * Loads resource categories and lists them, keeping all parsing state in fields. onCreate opens
 * the preferences. onAttach requires a NotificationListener host. onViewCreated prepares the
 * RecyclerView and calls loadResources. That call posts a body and headers built from the
 * preferences. Its success callback stores the category array, fills resourceItems through
 * parseCategories and the per-type parsers, and sets the adapter. A tap reads resourceItems by
 * position, so the list and the adapter must stay in the same order. categoryName and faqName are
 * fields the parsers overwrite as they go, not values passed per call.
 */
package obronor.elementfleet.tech.obronor.resources2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elementfleet.obronor.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RecyclerItemClickListener;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * Fetches resource categories from the server and lists them. Tapping a category opens
 * ResourceListFragment with that category's items.
 */
public class ResourceListFragment2 extends Fragment {
    private RecyclerView recyclerView;
    /**
     * Replaced on each successful response and read only by parseCategories.
     */
    JSONArray resourceCategories;
    /**
     * Holds one entry per category. The adapter is built over this same list, and tap positions
     * index into it.
     */
    private ArrayList<ResourceItem> resourceItems;
    private ResourceAdapter adapter;
    String categoryName;
    /**
     * Set only in parseFaqs. It keeps its last value across later items and categories and is
     * empty until the first FAQ is parsed.
     */
    String faqName = "";
    NotificationListener listener;
    private SharedPreferences prefs;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // buildHeaders and buildRequestBody read these preferences, so loadResources works only
        // after onCreate has run. It does, because onViewCreated calls it.
        this.prefs = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_resources, container, false);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
       // A host without NotificationListener fails here with IllegalArgumentException.
       if (!(context instanceof NotificationListener)) {
          throw new IllegalArgumentException(context.toString()
                  + " must implement OnFragmentInteractionListener");
       }
        listener  = (NotificationListener) context;

        // The title shown on attach comes from a string resource, while onDetach and onDestroy
        // pass the literal "Resources".
        listener.updateState(getResources().getString(R.string.resource),false );
    }
    @Override
    public void onDetach() {
        super.onDetach();
        listener.updateState("Resources",false );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener.updateState("Resources",false );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All list setup, including the request, is skipped when the fragment has no view.
        if (getView() != null) {
            // setSoftInputMode replaces the whole mode, so only SOFT_INPUT_ADJUST_PAN stays
            // in effect.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            // The list is replaced each time the view is created. onSuccess also clears it before
            // parsing.
            this.resourceItems = new ArrayList();
            this.recyclerView = (RecyclerView) view.findViewById(R.id.resource_recycler_view);

            loadResources();
            // Opens the detail list of the tapped category.
            this.recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                public void onItemClick(View view, int position) {

                    ResourceListFragment resourceDetailFragment = new ResourceListFragment();
                    Bundle bundle = new Bundle();
                    // The position maps directly into resourceItems, the list the adapter was
                    // built from.
                    ResourceItem item = ResourceListFragment2.this.resourceItems.get(position);
                    bundle.putString("resource_name", item.getName());
                    // The children list must be Serializable or this cast throws
                    // ClassCastException.
                    bundle.putSerializable("resource_viewList", (Serializable) item.getChildren());
                    resourceDetailFragment.setArguments(bundle);
                    FragmentTransaction transaction = ResourceListFragment2.this.getActivity().getSupportFragmentManager().beginTransaction();
                    // add, not replace, keeps this list under the detail fragment, and the back
                    // stack entry lets Back return to it.
                    transaction.add(R.id.activity_base_frame_for_fragments, resourceDetailFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                }
            }));
        }
    }

    // Request headers carry the stored login and token, decrypted with the cipher matching the OS version.
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            // API 27 and up use AesIvCipher, older versions AesKeyCipher. The preference key is
            // itself the encrypted form of "login" or "ltToken", so a value can only be found with
            // the same cipher that stored it. An absent value falls back to the plain key word,
            // which is then passed to decryptString.
            if (Build.VERSION.SDK_INT >= 27) {
                headers.put("X-USER", AesIvCipher.decryptString("AES", this.prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("AES", this.prefs.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));
            } else {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", this.prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", this.prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
            }
        } catch (Exception e) {
            // On any failure the headers are still returned, holding the two fixed entries plus
            // any added before the exception.
            Log.d("DecryptionEx:", e.toString());
        }
        return headers;
    }


    private JSONObject buildRequestBody() {
        JSONObject requestObject = new JSONObject();
        try {
            // Each missing preference falls back to its own key name. locale is always "en".
            requestObject.put("corpCode", this.prefs.getString("corpCode", "corpCode"));
            requestObject.put("clientId", this.prefs.getString("clientNumber", "clientNumber"));
            requestObject.put("locale", "en");
        } catch (JSONException e) {
            // A JSONException here is only logged, and the partly filled object is still sent.
            Log.d("JsonEx:", e.toString());
        }
        return requestObject;
    }



    private void loadResources() {
        // Dismissed in onSuccess, onErrorResponse and onBadResponse.
        ProgressDialogHelper.getInstance().show(getActivity());
        RequestHelper requestHelper = new RequestHelper("");
        try {
            requestHelper.requestJsonObject(1, "https://api.driver-portal.example/v2.0/service/data/premium/getResources", buildRequestBody(), buildHeaders(), new ResponseCallback() {
                public void onSuccess(String response) {
                    try {
                        Log.d("Result", response);
                        // Clearing first means a repeated success replaces the categories instead
                        // of appending to them.
                        ResourceListFragment2.this.resourceItems.clear();
                        // The response must contain resources.resourceCategoryList. If it does
                        // not, the exception is logged and the steps below still run with an empty
                        // list.
                        ResourceListFragment2.this.resourceCategories = new JSONObject(response).getJSONObject("resources").getJSONArray("resourceCategoryList");
                        ResourceListFragment2.this.parseCategories();
                    } catch (JSONException e) {
                        Log.d("JsonEx:", e.toString());
                    }
                    ResourceListFragment2.this.recyclerView.setLayoutManager(new LinearLayoutManager(ResourceListFragment2.this.getActivity()));
                    ResourceListFragment2.this.recyclerView.setHasFixedSize(true);
                    // The adapter is attached only while the fragment has a view, but the progress
                    // dialog is dismissed either way.
                    if (ResourceListFragment2.this.getView() != null) {
                        ResourceListFragment2.this.adapter = new ResourceAdapter(ResourceListFragment2.this.getActivity(), ResourceListFragment2.this.resourceItems);
                        ResourceListFragment2.this.recyclerView.setAdapter(ResourceListFragment2.this.adapter);
                    }
                    ProgressDialogHelper.getInstance().dismiss();
                }

                public void onErrorResponse(String errorResponse) {
                    Log.d("ServiceRequest Error::", errorResponse);
                    ProgressDialogHelper.getInstance().dismiss();
                }

                public void onBadResponse() {
                    // A bad response only logs and closes the dialog, so the list keeps whatever
                    // it showed before.
                    Log.d("", "");
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
    }

    // Builds one item per category; every resource item of a category shares the same typed lists.
    private void parseCategories() {
        String str = "faq";
        // A JSONException in any category ends the method. With three categories where the third
        // has no "name", the first two are kept and the rest are dropped.
        for (int categoryCount = 0; categoryCount < this.resourceCategories.length(); categoryCount++) {
            try {
                JSONObject currentCategoryJson = this.resourceCategories.getJSONObject(categoryCount);
                this.categoryName = currentCategoryJson.getString("name").trim();
                JSONArray resourceItemsJson = currentCategoryJson.getJSONArray("resourceItemList");
                // New lists are made per category. Each ResourceItem built below refers to these
                // same instances, so later items in the loop also change what earlier items see.
                List<ResourceItem> items = new ArrayList();
                ArrayList<ResourceItem> articleList = new ArrayList();
                ArrayList<ResourceItem> documentList = new ArrayList();
                ArrayList<ResourceItem> linkList = new ArrayList();
                ArrayList<ResourceItem> faqList2 = new ArrayList();
                // Without a view the inner loop is skipped, and the category is still added with
                // an empty items list.
                if (getView() != null) {
                    int i = 0;
                    while (i < resourceItemsJson.length()) {
                        JSONObject responseJson = resourceItemsJson.getJSONObject(i);
                        // A missing "type" throws and ends the whole parse.
                        String type = responseJson.getString("type").trim();
                        // "link" is read for every type. An item lacking it gets an empty id.
                        String id = responseJson.optString("link").trim();
                        // Articles are matched against a string resource, while the other types
                        // are matched against literals, all ignoring case.
                        if (type.equalsIgnoreCase(getResources().getString(R.string.resource_article))) {
                            parseArticles(responseJson, this.categoryName, type, articleList);
                        } else if (type.equalsIgnoreCase("document")) {
                            parseDocuments(responseJson, this.categoryName, type, documentList);
                        } else if (type.equalsIgnoreCase("link")) {
                            parseLinks(responseJson, this.categoryName, type, linkList);
                        } else if (type.equalsIgnoreCase(str)) {
                            parseFaqs(type, faqList2, responseJson);
                        }
                        // One item is added per JSON entry, even for an unknown type. It takes the
                        // current faqName, which may come from an earlier entry or category.
                        // Worked example: entries [article, link] give two items that share one
                        // article list and one link list.
                        ResourceItem resourceItem2 = new ResourceItem(this.faqName, id, type, articleList, documentList, linkList, faqList2);
                        items.add(resourceItem2);
                        i++;
                    }
                }
                // The category's display name is the trimmed "name" from the JSON.
                ResourceItem resourceItem = new ResourceItem(this.categoryName, items);
                this.resourceItems.add(resourceItem);
            } catch (JSONException e) {
                Log.d("jsonException", e.getMessage());
                return;
            }
        }
    }

    /**
     * Each question and answer pair becomes one item whose name and fifth field are both the FAQ's
     * name. A JSONException stops the loop, keeps the pairs already added and leaves faqName
     * unchanged if "name" was missing.
     */
    private void parseFaqs(String faqText, List<ResourceItem> items, JSONObject jsonObject) {
        try {
            JSONObject categoryJson = jsonObject.getJSONObject("faq");
            JSONArray articleItemList = categoryJson.getJSONArray("faqitemList");
            this.faqName = categoryJson.getString("name");
            for (int i = 0; i < articleItemList.length(); i++) {
                JSONObject articleJson = articleItemList.getJSONObject(i);
                String question = articleJson.getString("question");
                String answer = articleJson.getString("answer");
                items.add(new ResourceItem(this.faqName, question, answer, faqText, this.faqName, ""));
            }
        } catch (JSONException e) {
            Log.d("", "");
        }
    }

    /**
     * Adds exactly one item per link, or none if displayName or url is missing.
     */
    private void parseLinks(JSONObject responseJson, String categoryName, String type, List<ResourceItem> resourceItems) {
        try {
            JSONObject linkObject = responseJson.getJSONObject("link");
            String name = linkObject.getString("displayName");
            String url = linkObject.getString("url");
            ResourceItem resourceItem = new ResourceItem(categoryName, name, url, type, "", "");
            resourceItems.add(resourceItem);
        } catch (JSONException e) {
            Log.d("jsonexception", e.getMessage());
        }
    }

    /**
     * The URL sits in a nested link object. If any of the four fields is missing, the document is
     * skipped.
     */
    private void parseDocuments(JSONObject responseJson, String categoryName, String type, List<ResourceItem> resourceItems) {
        try {
            JSONObject documentObject = responseJson.getJSONObject("document");
            String fileName = documentObject.getString("filename");
            String docCategoryName = documentObject.getString("catagoryName");
            String docServiceName = documentObject.getString("serviceName");
            String url = documentObject.getJSONObject("link").getString("url");
            ResourceItem resourceItem = new ResourceItem(categoryName, fileName, url, type, docServiceName, docCategoryName);
            resourceItems.add(resourceItem);
        } catch (JSONException e) {
            Log.d("jsonerror", e.getMessage());
        }
    }

    private void parseArticles(JSONObject responseJson, String categoryName, String type, List<ResourceItem> resourceItems) {
        try {
            // The object key is the same string resource used to match the type, and each entry of
            // its "section" array becomes one item.
            JSONArray articleJson = responseJson.getJSONObject(getResources().getString(R.string.resource_article)).getJSONArray("section");
            for (int i = 0; i < articleJson.length(); i++) {
                JSONObject articleObj = articleJson.getJSONObject(i);
                String articleTitle = articleObj.getString("title");
                String articleContent = articleObj.getString("content");
                ResourceItem resourceItem = new ResourceItem(categoryName, articleTitle, articleContent, type, "", "");
                resourceItems.add(resourceItem);
            }
        } catch (JSONException e) {
            Log.d("jsonerror", e.getMessage());
        }
    }
}
