/*
 * Shows a server-supplied list of documents, lets the user download and open one, and posts an
 * acknowledgement when an item is checked. onCreate opens the preferences and starts the list
 * request. Its success callback fills the shared documents list with DocumentPojo objects and
 * hands it to a RecyclerView adapter that reports back through onItemSelected and onItemChecked.
 * Selecting an item copies its path, UUID and MIME type into fields and posts a download request.
 * The reply's "result" is Base64-decoded into a Downloads file, after a storage-permission round
 * trip if needed. A successful acknowledgement refetches the list, and every request reads its
 * credentials from preferences through one of two cipher helpers chosen by SDK level.
 */
package obronor.elementfleet.tech.obronor.document;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elementfleet.obronor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.DialogHelper;
import obronor.elementfleet.tech.obronor.utilities.FileOpener;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * The adapter calls back into this fragment through DocumentListener, so item clicks and checks
 * arrive at onItemSelected and onItemChecked below.
 */
public class DocumentFragment extends Fragment implements DocumentListener {
    private RequestHelper apiClient;
    /**
     * Replaced by the element at the clicked position on every select or check event; the initial
     * empty instance is never sent anywhere.
     */
    DocumentPojo selectedDocument = new DocumentPojo();
    private SharedPreferences prefs;
    DocumentAdapter documentAdapter;
    DocumentHeaderDecoration headerAdapter;
    /**
     * The same list instance is given to the adapter and captured by the header callback;
     * parseJsondata clears and refills it in place, so both keep seeing current contents.
     */
    private ArrayList<DocumentPojo> documents = new ArrayList<>();
    /**
     * Set by onItemSelected; sendData posts it and writeFileAndSave takes the file extension from
     * it.
     */
    private String docPathFileName = "";
    private String docSize = "";
    /**
     * Holds the download result between processSend and onRequestPermissionsResult when storage
     * permission has to be requested first.
     */
    private String eDoc = "";
    private String mimeType = "";
    /**
     * uuId feeds the acknowledgement body, while dUuId feeds the download body; they are set by
     * different listener callbacks.
     */
    private String uuId = "";
    private String dUuId = "";
    /**
     * Header names shared by the three header builders, so a change here affects every request.
     */
    private String userHeaderName = "X-USER";
    private String authHeaderName = "X-AUTH-LT";
    private String contentType = "Content-Type";
    private String applicationJson = "application/json";
    private RecyclerView recyclerView;
    private LinearLayout linearLayoutInformation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every request builder reads this preferences object, so it must be assigned before
        // getDocData on the next line builds its body and headers.
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs",
                Context.MODE_PRIVATE);
        // The reply arrives asynchronously and showDocumentList touches recyclerView and
        // linearLayoutInformation, which are only assigned by bindViews in onViewCreated.
        getDocData();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_document_main, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up only when the fragment has a view; bindViews also registers the
        // header decoration once per view creation.
        if (getView() != null) {
            bindViews(view);
        }
    }

    /**
     * Builds the list request body from stored preferences; each getString default is the key name
     * itself, so a missing entry sends that literal text. On an exception the object keeps only
     * the fields put before it, e.g. a failing psn_id decryption leaves it empty because psn_id is
     * first.
     */
    private JSONObject createJSONObjectData() {
        JSONObject documentJSONObject = new JSONObject();
        try {
            // API 27 and above use AesIvCipher, older releases AesKeyCipher; the preference key is
            // the encrypted form of the name, and the stored value is decrypted before use.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                documentJSONObject.put("psn_id", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("",
                        "psnID"), "psnID")));
            } else {
                documentJSONObject.put("psn_id", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES",
                        "psnID"), "psnID")));
            }
            documentJSONObject.put("edbOrgID", prefs.getString("orgID",
                    "orgID"));
            documentJSONObject.put("corpCode", prefs.getString("corpCode",
                    "corpCode"));
            // Both dialect fields come from the same phhDialectCd preference, so they always carry
            // the same value.
            documentJSONObject.put("dialectCodeForLookups", prefs.getString("phhDialectCd",
                    "phhDialectCd"));
            documentJSONObject.put("dialectCodeForDoc", prefs.getString("phhDialectCd",
                    "phhDialectCd"));
            documentJSONObject.put("clientNumber", prefs.getString("clientNumber",
                    "clientNumber"));
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }

        return documentJSONObject;

    }

    /**
     * Builds the content-type, device-type, user and auth headers; getHeader and pushHeader build
     * the same map. A decryption failure is logged and returns the map with whatever entries were
     * put before it.
     */
    private HashMap<String, String> createRequestHeader() {
        HashMap<String, String> map = new HashMap<>();
        map.put(contentType, applicationJson);
        map.put("X-DEVICETYPE", "ANDROID");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                map.put(userHeaderName, AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("",
                        "login"), "login")));
                map.put(authHeaderName, AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("",
                        "ltToken"), "ltToken")));
            } else {
                map.put(userHeaderName, AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES",
                        "login"), "login")));
                map.put(authHeaderName, AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES",
                        "ltToken"), "ltToken")));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return map;
    }

    // call webservice to get document list
    public void getDocData() {
        // Shown before the request and dismissed in each of the three callbacks below.
        ProgressDialogHelper.getInstance().show(getContext());
        String identifier = "";
        // A new RequestHelper replaces apiClient on every call; the download and acknowledgement
        // requests do the same.
        apiClient = new RequestHelper(identifier);
        // requestJsonArray is used because the list endpoint answers with a JSON array, which
        // parseJsondata reads.
        try {
            // 1 is the POST request method
            apiClient.requestJsonArray(1, "https://backend.example/v2.0/service/data/personalize/document", createJSONObjectData(), createRequestHeader(), new ResponseCallback() {

                @Override
                public void onSuccess(String output) {
                    ProgressDialogHelper.getInstance().dismiss();
                    // The raw body string goes straight to the parser, which also triggers the UI
                    // update.
                    parseJsondata(output);
                }

                @Override
                public void onErrorResponse(String output) {
                    // Error and bad-response replies only close the dialog, so the list keeps its
                    // previous contents.
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (Exception e) {
            Log.d("getDocDataFromServer: ", String.valueOf(e));
        }
    }

    /**
     * parse result
     */
    public void parseJsondata(String output) {
        try {
            // Clearing first makes a reload after an acknowledgement replace the list instead of
            // appending duplicates.
            documents.clear();
            JSONArray responseForDocument = new JSONArray(output);
            // Each field is read with getString, which throws when a key is absent. One incomplete
            // element stops the loop, keeps the elements parsed before it, and skips
            // showDocumentList.
            for (int i = 0; i < responseForDocument.length(); i++) {
                JSONObject docJson = responseForDocument.getJSONObject(i);
                DocumentPojo doc = new DocumentPojo();
                doc.setUuid(docJson.getString("docUuid"));
                doc.setPathFileName(docJson.getString("docPathFileNm"));
                doc.setPathFileNameRwa(docJson.getString("docPathFileNmRWA"));
                doc.setUploadDate(docJson.getString("docUploadDt"));
                doc.setSizeQuantity(docJson.getString("docSizeQnty"));
                doc.setSizeUnit(docJson.getString("docSizeUom"));
                doc.setMimeType(docJson.getString("mimeTypCd"));
                doc.setDocName(docJson.getString("docNm"));
                doc.setCount(docJson.getString("docCnt"));
                doc.setTypeCode(docJson.getString("docTypCd"));
                doc.setArchiveDate(docJson.getString("docArchiveDt"));
                doc.setOrgId(docJson.getString("orgId"));
                doc.setCorpCode(docJson.getString("corpCd"));
                doc.setCliNo(docJson.getString("cliNo"));
                doc.setBreakdown(docJson.getString("bkdn"));
                doc.setDialectCode(docJson.getString("docDialectCd"));
                doc.setAuditLogin(docJson.getString("auditInsertLogin"));
                doc.setAcknowledgeFlag(docJson.getString("aknowledgeFlag"));
                doc.setShortDesc(docJson.getString("docShortDesc"));
                doc.setLongDesc(docJson.getString("docLongDesc"));
                doc.setDriverHandbook(docJson.getString("documentDriverHandbook"));
                documents.add(doc);
            }
            // Show Document data in page
            showDocumentList();
        } catch (Exception ex) {
            Log.d("getDoc: ", String.valueOf(ex));
        }
    }

    /**
     * Show document
     */
    //========show document list====
    private void showDocumentList() {
        // A non-empty list gets a vertical layout, divider, animator and a fresh adapter; an empty
        // one only reveals the information panel.
        if (!documents.isEmpty()) {

            RecyclerView.LayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setLayoutManager(lm);

            // Passing this as the listener routes the adapter's item events to onItemSelected and
            // onItemChecked.
            documentAdapter = new DocumentAdapter(getContext(), documents, this);
            recyclerView.setAdapter(documentAdapter);
            documentAdapter.notifyDataSetChanged();

        } else {
            linearLayoutInformation.setVisibility(View.VISIBLE);
        }
    }

    private void bindViews(View view) {
        linearLayoutInformation = view.findViewById(R.id.document_linearlayout_information);
        recyclerView = view.findViewById(R.id.document_recycler_view);
        // Header height comes from the trip-log header dimension resource; the position callback
        // is built over the shared documents list.
        headerAdapter = new DocumentHeaderDecoration(getResources().getDimensionPixelSize(R.dimen.trip_logs_trip_list_header_height),
                true, getSectionCallback(documents));
        recyclerView.addItemDecoration(headerAdapter);
    }

    /**
     * isHeaderPosition is true only for the index one past the last element, e.g. with three
     * documents only position 3 counts.
     */
    private DocumentHeaderDecoration.HeaderPositionCheck getSectionCallback(final ArrayList<DocumentPojo> documents) {
        return new DocumentHeaderDecoration.HeaderPositionCheck() {
            @Override
            public boolean isHeaderPosition(int pos) {
                return pos == documents.size();
            }
        };
    }

    /**
     * Mehtod to handle success response
     */
    private void processSend(String output) {
        // Handles the download reply by taking its "result" string. With permission granted it is
        // unwrapped and written now; otherwise it is kept raw in eDoc and
        // onRequestPermissionsResult writes it after the grant.
        try {
            // A null or empty body is ignored, leaving no file written.
            if (output != null && !output.equalsIgnoreCase("")) {
                JSONObject jObj = new JSONObject(output);
                if (eDoc != null || !eDoc.equalsIgnoreCase("") || !eDoc.equalsIgnoreCase("null")) {
                    if (hasStoragePermissions()) {
                        // getString throws JSONException when "result" is absent, which the catch
                        // below logs.
                        if (jObj.getString("result") != null) {
                            eDoc = jObj.getString("result");
                            // The two replace calls strip XML string wrappers, e.g.
                            // "<string>abc</string>" becomes "abc", before Base64 decoding.
                            eDoc = eDoc.replace("<string>", "");
                            eDoc = eDoc.replace("</string>", "");
                            Log.d("--", "" + eDoc);
                            writeFileAndSave(eDoc);
                        }
                    } else {
                        eDoc = jObj.getString("result");
                        requestStoragePermissions();
                    }

                }
            }
        } catch (JSONException e) {

            Log.d("JsonEx:", e.toString());
        }
    }


    /**
     * Checks if the app has permission to read and write device storage
     */
    public boolean hasStoragePermissions() {
        // Returns true only when both write and read external-storage permissions are granted.
        int storagePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readStoragePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        return storagePermission == android.content.pm.PackageManager.PERMISSION_GRANTED && readStoragePermission == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermissions() {
        final String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Request code 7 is the value matched in onRequestPermissionsResult.
        final int REQUEST_EXTERNAL_STORAGE = 7;
        requestPermissions(PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 7 is handled; results for other codes are ignored.
        switch (requestCode) {
            case 7: {
                if (grantResults.length > 0) {
                    // Indexes follow the order of PERMISSIONS_STORAGE: element 0 is write, element
                    // 1 is read.
                    boolean writePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean readPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (writePermission && readPermission) {
                        // eDoc was saved raw in processSend, so the wrapper stripping happens here
                        // before writing.
                        eDoc = eDoc.replace("<string>", "");
                        eDoc = eDoc.replace("</string>", "");
                        Log.d("---->", "" + eDoc);
                        writeFileAndSave(eDoc);
                    }
                }
            }
        }
    }

    /**
     * Decodes the Base64 text and writes it to the Downloads directory, then opens it with the
     * selected document's MIME type.
     */
    private void writeFileAndSave(String doc) {
        File path = null;
        // From Android 10 the app-specific Downloads directory from getExternalFilesDir is used;
        // earlier releases use the shared public Downloads directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            path = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        } else {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }
        // The extension keeps its dot, e.g. "docs/guide.pdf" gives ".pdf". A name without a dot
        // makes lastIndexOf return -1 and substring throw StringIndexOutOfBoundsException, which
        // the IOException catch does not handle.
        String extension = docPathFileName.substring(docPathFileName.lastIndexOf('.'));

        // The name is "document" plus the digit 1 plus the extension, e.g. "document1.pdf", so
        // each download replaces the earlier file of that type; try-with-resources closes the
        // stream.
        try (FileOutputStream fileOutputStream = new FileOutputStream(path.getAbsolutePath() + "/" + "document" + 1 + extension)) {
            // Flag 0 is Base64.DEFAULT; malformed input throws IllegalArgumentException rather
            // than IOException.
            byte[] decoded = Base64.decode(doc, 0);
            fileOutputStream.write(decoded);
            File file = new File(path.getAbsolutePath() + "/" + "document" + 1 + extension);
            FileOpener.openFile(getContext(), file, mimeType);
        } catch (IOException e1) {
            Log.d("send: ", String.valueOf(e1));
        } finally {
            Log.d("", "");
        }

    }


    /**
     * The download body uses docPathFileName and dUuId, both set in onItemSelected just before
     * sendDataToServer runs.
     */
    private JSONObject sendData() {
        JSONObject data = new JSONObject();
        try {
            data.put("docPathFileNm", docPathFileName);
            data.put("docUUID", dUuId);
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
        return data;
    }

    /**
     * Same header set as createRequestHeader, used for the download request.
     */
    private HashMap<String, String> getHeader() {
        HashMap<String, String> map = new HashMap<>();
        map.put(contentType, applicationJson);
        map.put("X-DEVICETYPE", "ANDROID");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                map.put(userHeaderName, AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("",
                        "login"), "login")));
                map.put(authHeaderName, AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("",
                        "ltToken"), "ltToken")));
            } else {
                map.put(userHeaderName, AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES",
                        "login"), "login")));
                map.put(authHeaderName, AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES",
                        "ltToken"), "ltToken")));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return map;
    }

    /**
     * Posts the download request; only a success reply reaches processSend, and the other replies
     * just close the dialog.
     */
    private void sendDataToServer() {
        ProgressDialogHelper.getInstance().show(getContext());
        String identifier = "";
        apiClient = new RequestHelper(identifier);
        // requestJsonObject is used because the download reply is a single object carrying a
        // "result" field.
        try {
            // 1 is the POST request method
            apiClient.requestJsonObject(1, "https://backend.example/v2.0/service/data/personalize/downloadDocument", sendData(), getHeader(), new ResponseCallback() {

                @Override
                public void onSuccess(String output) {
                    ProgressDialogHelper.getInstance().dismiss();
                    processSend(output);
                }

                @Override
                public void onErrorResponse(String output) {
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (Exception e) {
            Log.d("sendAckRep: ", String.valueOf(e));
        }
    }

    /**
     * Method for item check event
     */
    @Override
    public void onItemChecked(int position, Boolean isSelected) {
        Log.d("Document clicked", "position:" + isSelected.toString());
        // The position comes from the adapter; an index outside documents throws
        // IndexOutOfBoundsException.
        selectedDocument = documents.get(position);
        // The UUID is recorded even on uncheck, but an acknowledgement is posted only when
        // isSelected is true.
        uuId = selectedDocument.getUuid();
        if(isSelected) {
            sendAckReport();
        }
    }

    /**
     * Method for Item click event
     */
    @Override
    public void onItemSelected(int position) {
        Log.d("Document clicked", "position===");
        selectedDocument = documents.get(position);
        // These fields must be set before sendDataToServer, because sendData and writeFileAndSave
        // read them later.
        docPathFileName = selectedDocument.getPathFileName();
        dUuId = selectedDocument.getUuid();
        docSize = selectedDocument.getDocName();
        mimeType = selectedDocument.getMimeType();
        sendDataToServer();
    }


    /**
     * Builds the acknowledgement body from the checked document's uuId, the decrypted psn_id, the
     * current date from NetworkUtils and a fixed app name. Decryption failures are caught, leaving
     * only doc_uuid.
     */
    private JSONObject CREATE_JSON_OBJECT_FOR_SubmitDocAck() {
        JSONObject JsonObject = new JSONObject();
        try {
            JsonObject.put("doc_uuid", uuId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                JsonObject.put("psn_id", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("",
                        "psnID"), "psnID")));
            } else {
                JsonObject.put("psn_id", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES",
                        "psnID"), "psnID")));
            }
            JsonObject.put("ackmnt_dt", NetworkUtils.getCurrentDate());
            JsonObject.put("appName", "Android app");
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }

        return JsonObject;

    }

    /**
     * Same header set again, used for the acknowledgement request.
     */
    private HashMap<String, String> pushHeader() {
        HashMap<String, String> map = new HashMap<>();
        map.put(contentType, applicationJson);
        map.put("X-DEVICETYPE", "ANDROID");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                map.put(userHeaderName, AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("",
                        "login"), "login")));
                map.put(authHeaderName, AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("",
                        "ltToken"), "ltToken")));
            } else {
                map.put(userHeaderName, AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES",
                        "login"), "login")));
                map.put(authHeaderName, AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES",
                        "ltToken"), "ltToken")));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return map;
    }

    // Call webservice send acknowledge
    private void sendAckReport() {
        // The dialog is dismissed in each callback before any response handling.
        ProgressDialogHelper.getInstance().show(getContext());
        String identifier = "";
        apiClient = new RequestHelper(identifier);
        try {
            // 1 is the POST request method
            apiClient.requestJsonObject(1, "https://backend.example/v2.0/service/data/personalize/documentAck", CREATE_JSON_OBJECT_FOR_SubmitDocAck(), pushHeader(), new ResponseCallback() {

                @Override
                public void onSuccess(String output) {
                    ProgressDialogHelper.getInstance().dismiss();
                    //Parse Response data
                    try {
                        JSONObject jObj = new JSONObject(output);
                        // The comparison ignores case, so "TRUE" also triggers a reload; any other
                        // value shows the failure dialog, and a missing Status key throws
                        // JSONException, which is caught below.
                        if (jObj.getString("Status").equalsIgnoreCase("true")) {
                            // Refetching shows the progress dialog again and rebuilds the list
                            // from the server.
                            getDocData();
                        } else {
                            DialogHelper.showSimpleDialog(getContext(), "",
                                    getResources().getString(R.string.document_ack_failed), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The dialog only closes; no retry is attempted.
                                            dialog.dismiss();

                                        }
                                    });
                        }


                    } catch (JSONException e) {
                        Log.d("JsonEx:", e.toString());
                    }

                }

                @Override
                public void onErrorResponse(String output) {
                    ProgressDialogHelper.getInstance().dismiss();

                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();

                }
            });
        } catch (Exception e) {
            Log.d("sendAckRep: ", String.valueOf(e));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cast assumes the host activity is an AppCompatActivity, and the title is set only
        // when it has a support action bar.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Document");
        }
    }
}
