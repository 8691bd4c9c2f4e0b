/*
 * Shows one category of resources and acts on a tapped row: documents are downloaded and opened,
 * links go to an outside viewer, and articles and FAQs open their own fragments. The arguments
 * carry the item list, the type string, the FAQ title and the resource name, and the type is
 * turned into a screen title that is reported to the host through NotificationListener. A document
 * tap stores the file name, service and category in fields, and downloadFile posts them with the
 * stored credentials. The Base64 reply waits in fileContent until saveAndOpenFile writes it,
 * either at once or after the storage permission result. The inner DetailAdapter renders the rows.
 */
package obronor.elementfleet.tech.obronor.resources2;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.FileOpener;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RecyclerItemClickListener;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class ResourceDetailFragment extends Fragment {

    /**
     * Handed to DetailAdapter, whose FAQ rows show only the first entry, so the first title added
     * here is the one displayed.
     */
    ArrayList<String> faqTitles = new ArrayList<>();
    String resourceTitle;
    String faqTitle;
    String resourceType;
    private ArrayList<ResourceItem> resources = new ArrayList<>();
    private NotificationListener listener;
    private SharedPreferences prefs;
    /**
     * Set by setLocale in onCreate to fr, es or en, and sent as languageCode in the download
     * request.
     */
    private String languageCode;
    /**
     * Filled by the download reply and read later by saveAndOpenFile, so the save can wait for the
     * permission result.
     */
    private String fileContent;
    /**
     * These three are copied from the tapped document row and read by buildRequestBody and
     * saveAndOpenFile after the tap handler has returned.
     */
    private String fileName;
    private String serviceName;
    private String categoryName;

    /**
     * setLocale runs first so string resources looked up later use the stored language; prefs must
     * be set before any download, because buildHeaders and buildRequestBody read it.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);

    }

    /**
     * Any host that is not a NotificationListener is rejected, since updateState is called here
     * and again when the view is destroyed. The type maps case-insensitively to a title, so
     * "document" gives "Documents"; a missing or unknown type leaves resourceTitle unchanged,
     * which is null on the first attach.
     */
    @Override public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof NotificationListener)) {
            throw new IllegalArgumentException(context.toString() + " must implement OnFragmentInteractionListener");
        } else {
            resources = (ArrayList<ResourceItem>) getArguments().getSerializable("resourceList");
            resourceType = getArguments().getString("resourceType");
            if (resourceType != null && resourceType.equalsIgnoreCase("Article")) {
                resourceTitle = "Article & Reports";
            } else if (resourceType != null && resourceType.equalsIgnoreCase("Document")) {
                resourceTitle = "Documents";
            } else if (resourceType != null && resourceType.equalsIgnoreCase("Link")) {
                resourceTitle = "Videos";
            } else if (resourceType != null && resourceType.equalsIgnoreCase("faqs")) {
                resourceTitle = "FAQs";
            }

            listener = (NotificationListener) context;
            listener.updateState(resourceTitle, true);

        }
    }

    /**
     * When this screen's view goes away, the host title returns to the resource name that the list
     * screen put into these arguments.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        String resourceName = getArguments().getString(getResources().getString(R.string.resource_name));
        listener.updateState(resourceName, true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_resources, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout is shared with the list screen; only the RecyclerView is used here, so the
        // ListView is hidden.
        RecyclerView recyclerView = view.findViewById(R.id.resource_recycler_view);
        ListView listView = view.findViewById(R.id.listview_resources);
        listView.setVisibility(View.GONE);
        resources = (ArrayList<ResourceItem>) getArguments().getSerializable("resourceList");
        faqTitle = getArguments().getString("faqtitle");
        faqTitles.add(faqTitle);

        if (resourceType != null && resourceType.equalsIgnoreCase("Article")) {
            resourceTitle = "Article & Reports";
        } else if (resourceType != null && resourceType.equalsIgnoreCase("Document")) {
            resourceTitle = "Documents";
        } else if (resourceType != null && resourceType.equalsIgnoreCase("Link")) {
            resourceTitle = "Videos";
        } else if (resourceType != null && resourceType.equalsIgnoreCase("faqs")) {
            resourceTitle = "FAQs";
        }
        resourceType = getArguments().getString("resourceType");
        listener.updateState(resourceTitle, true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        DetailAdapter detailAdapter = new DetailAdapter(getContext(), resources, faqTitles);
        recyclerView.setAdapter(detailAdapter);

        // The row's type decides the action, compared without regard to case, and a type matching
        // none of the four branches does nothing. The position indexes the full resources list, so
        // for FAQs, where getItemCount returns 1, only position 0 can be tapped and the whole list
        // is passed on.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                String type = resources.get(position).getType();

                if (type.equalsIgnoreCase("document")) {
                    fileName = resources.get(position).getTitle();
                    serviceName = resources.get(position).getServiceName();
                    categoryName = resources.get(position).getCategoryName();

                    // downloadFile reads the three fields set just above, so they must be assigned
                    // before this call.
                    downloadFile();
                } else if (type.equalsIgnoreCase("link")) {
                    // For link rows the description holds the address, and ACTION_VIEW hands it to
                    // whichever app handles it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(resources.get(position).getDescription())));
                } else if (type.equalsIgnoreCase("article")) {
                    ArticleFragment articleFragment = new ArticleFragment();

                    Bundle articleBundle = new Bundle();
                    articleBundle.putString("resource_Description", resources.get(position).getDescription());
                    articleBundle.putString("resourceTitle", resources.get(position).getTitle());
                    articleBundle.putString("resource_type", resources.get(position).getType());
                    articleFragment.setArguments(articleBundle);

                    // Replacing this fragment destroys its view, so onDestroyView resets the
                    // title; addToBackStack lets Back bring this list back.
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.activity_base_frame_for_fragments, articleFragment);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                } else if (type.equalsIgnoreCase("faq")) {
                    FaqFragment faqFragment = new FaqFragment();
                    Bundle faqBundle = new Bundle();
                    faqBundle.putSerializable("resourceFAQList", resources);
                    faqBundle.putString("faqtitle", faqTitle);
                    faqFragment.setArguments(faqBundle);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.activity_base_frame_for_fragments, faqFragment);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                }
            }
        }));

    }

    /**
     * Builds the JSON request headers plus the user name and the long-term token. Each preference
     * key is the encrypted form of a plain name, and the stored value is decrypted with the same
     * cipher. API 27 and above use AesIvCipher and older releases use AesKeyCipher, so a value
     * must have been stored with the matching cipher. If decryption throws, the map is returned
     * with the headers already added, for example only Content-Type and X-DEVICETYPE.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("X-DEVICETYPE", "ANDROID");
        // Credentials are stored encrypted under encrypted preference keys
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                header.put("X-USER", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                header.put("X-AUTH-LT", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));
            } else {
                header.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                header.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return header;
    }

    /**
     * Collects the tapped document's fields into the request body. The fileType is the
     * resource_pdfdata string whenever the name contains ".pdf" anywhere and the resource_xldata
     * string otherwise, so "report.pdf.xls" counts as PDF. A JSONException stops the filling, and
     * the partly built object is returned.
     */
    private JSONObject buildRequestBody() {
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("fileName", fileName);
            jsonBody.put("clientId", prefs.getString("clientNumber", "clientNumber"));

            if (fileName.contains(".pdf")) {
                jsonBody.put("fileType", getResources().getString(R.string.resource_pdfdata));
            } else {
                jsonBody.put("fileType", getResources().getString(R.string.resource_xldata));
            }

            jsonBody.put("languageCode", languageCode);
            jsonBody.put("catagoryName", categoryName);
            jsonBody.put("serviceName", serviceName);
            jsonBody.put("corpCode", prefs.getString("corpCode", "corpCode"));

        } catch (JSONException ex) {
            Log.d("JsonEx:", ex.toString());
        }

        return jsonBody;
    }

    /**
     * Shows the progress dialog and posts the request; every callback path dismisses the dialog
     * again. On success the content is saved at once when storage access is held, otherwise saving
     * waits for onRequestPermissionsResult.
     */
    private void downloadFile() {
        ProgressDialogHelper.getInstance().show(getActivity());
        RequestHelper requestHelper = new RequestHelper("");

        try {
            requestHelper
                .requestJsonObject(1, "https://api.mobileservices.example/v2.0/service/data/premium/downloadFileContent",
                    buildRequestBody(), buildHeaders(), new ResponseCallback() {
                        @Override public void onSuccess(String response) {
                            try {
                                JSONObject fileInfo = new JSONObject(response);
                                fileContent = fileInfo.getString("fileContent");

                                if (!hasStoragePermissions()) {
                                    requestStoragePermission();
                                } else {
                                    saveAndOpenFile();
                                }
                            } catch (JSONException | ActivityNotFoundException ex) {
                                Log.d("JsonEx:", ex.toString());
                            }
                            // The dismiss sits after the try, so a reply that fails to parse still
                            // closes the dialog.
                            ProgressDialogHelper.getInstance().dismiss();
                        }

                        @Override public void onErrorResponse(String message) {
                            ProgressDialogHelper.getInstance().dismiss();
                        }

                        @Override public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    });
        } catch (JSONException ex) {
            Log.d("JsonEx:", ex.toString());
        }

    }

    /**
     * From API 29 the app's own downloads folder is used; older releases write to the shared
     * Downloads folder, which is why the storage permissions are checked. The canonical-path check
     * keeps the file inside that folder: "../x.pdf" resolves outside it and is skipped with a log
     * line. Adding the separator also rejects a sibling folder such as "Download2", whose path
     * shares the same prefix. The Base64 content is decoded and written, then the file is opened
     * with a type string chosen by the same ".pdf" test as the request body.
     */
    private void saveAndOpenFile() {
        File path;
        if (Build.VERSION.SDK_INT >= 29) {
            path = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        } else {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }
        File file = new File(path.getAbsolutePath(), fileName);
        try {
            if (!file.getCanonicalPath().startsWith(path.getCanonicalPath() + File.separator)) {
                Log.d("", "File name outside download folder: " + fileName);
                return;
            }
        } catch (IOException ie) {
            Log.d("", ie.getMessage());
            return;
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            fileOutputStream.write(Base64.decode(fileContent, Base64.DEFAULT));

            if (fileName.contains(".pdf")) {
                FileOpener.openFile(getContext(), file, getResources().getString(R.string.resource_pdfdata));
            } else {
                FileOpener.openFile(getContext(), file, getResources().getString(R.string.resource_xldata));
            }
        } catch (IOException ie) {
            Log.d("", ie.getMessage());
        } finally {
            Log.d("", "");
        }
    }

    /**
     * Maps the stored dialect code to a language: "3" gives fr, "5" gives es, and anything else,
     * including a missing value, gives en. It sets the JVM default locale and updates the
     * activity's base resources, so strings looked up afterwards, such as the file type strings,
     * come in that language.
     */
    private void setLocale() {
        SharedPreferences prefs = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        String language = prefs.getString("phhDialectCd", "");

        if (language.equalsIgnoreCase("3")) {
            languageCode = "fr";
        } else if (language.equalsIgnoreCase("5")) {
            languageCode = "es";
        } else {
            languageCode = "en";
        }
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Request code 7 is what onRequestPermissionsResult matches to resume the pending save.
     */
    private void requestStoragePermission() {
        requestPermissions(
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, 7);
    }

    /**
     * Both write and read access must be granted; either one missing sends the flow through the
     * permission request.
     */
    public boolean hasStoragePermissions() {
        int writePermissionCheck =
            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermissionCheck =
            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

        return writePermissionCheck == PackageManager.PERMISSION_GRANTED && readPermissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Results come in the order requested, write first and then read. Only when both are granted
     * is the pending fileContent saved; an empty result array leads to no save.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode == 7) {
            if (results.length > 0) {
                boolean writeAccepted = results[0] == PackageManager.PERMISSION_GRANTED;
                boolean readAccepted = results[1] == PackageManager.PERMISSION_GRANTED;

                if (writeAccepted && readAccepted) {
                    saveAndOpenFile();
                }
            } else {
                Log.d("", "");
            }
        }
    }

    /**
     * Inner class, so it can read the fragment's arguments and resourceType.
     */
    public class DetailAdapter extends RecyclerView.Adapter<DetailAdapter.DetailViewHolder> {

        final Context context;
        DetailViewHolder lastHolder = null;
        List<String> titles = new ArrayList<>();
        private List<ResourceItem> resources = new ArrayList<>();
        private final LayoutInflater inflater;

        public DetailAdapter(Context context, List<ResourceItem> resources, List<String> titles) {
            this.context = context;
            this.resources = resources;
            this.titles = titles;
            inflater = LayoutInflater.from(context);
        }

        @Override public DetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.resource_list_row, parent, false);
            lastHolder = new DetailViewHolder(view);
            return lastHolder;
        }

        /**
         * FAQ rows all show the single FAQ title. Any other row shows its own title only when its
         * name equals the resource_name argument; otherwise setText is not called for it.
         */
        @Override public void onBindViewHolder(DetailViewHolder holder, int position) {
            if (position == resources.size() - 1) {
                holder.separatorView.setVisibility(View.GONE);
            } else {
                holder.separatorView.setVisibility(View.VISIBLE);
            }

            ResourceItem resource = resources.get(position);
            String name = getArguments().getString("resource_name");
            String resourceName = resource.getName();

            if (resource.getType().equalsIgnoreCase("faq")) {
                holder.titleView.setText(titles.get(0));
            } else if (name != null && name.equalsIgnoreCase(resourceName)) {
                holder.titleView.setText(resource.getTitle());
            }
        }

        /**
         * The FAQ category collapses to one row that opens the full FAQ list. resourceType must
         * already be set, which onAttach does, before the first count is asked for.
         */
        @Override public int getItemCount() {
            if (resourceType.equalsIgnoreCase("faqs")) {
                return 1;
            } else {
                return resources.size();
            }
        }

        public class DetailViewHolder extends RecyclerView.ViewHolder {

            final TextView titleView;
            final View separatorView;

            public DetailViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.resource_name);
                separatorView = itemView.findViewById(R.id.view_seperator);
            }
        }
    }
}
