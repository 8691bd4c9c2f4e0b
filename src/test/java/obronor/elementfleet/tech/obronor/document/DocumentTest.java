/*
 * Checks the documents screen through AccountSession. A seeded driverDocuments row appears in the
 * list, and tapping it saves the decoded file to the app's external Downloads directory as
 * document1.pdf. The same tap starts an ACTION_VIEW intent for application/pdf. Checking the read
 * switch stores an acknowledgement that later list loads show. Storage permission is either
 * granted before the tap or granted in answer to the request the tap makes.
 */
package obronor.elementfleet.tech.obronor.document;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.Switch;

import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.myinformation.AccountSession;
import stubserver.Store;

import static obronor.elementfleet.tech.obronor.myinformation.AccountSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Documents: the driver's list, opening one in a viewer, and marking one read. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class DocumentTest {

    /**
     * fileContent holds the UTF-8 bytes of content in Base64 without line breaks; the tests
     * compare the saved file against that same content.
     */
    private static JSONObject seedDocument(String psnId, String uuid, String content) throws Exception {
        return Store.insert("driverDocuments", new JSONObject().put("psnId", psnId).put("docUuid", uuid)
                .put("docPathFileNm", "docs/" + uuid + ".pdf").put("docPathFileNmRWA", "").put("docUploadDt", "2024-03-05")
                .put("docSizeQnty", "12").put("docSizeUom", "KB").put("mimeTypCd", "application/pdf").put("docNm", "Handbook " + uuid)
                .put("docCnt", "1").put("docTypCd", "HB").put("docArchiveDt", "").put("orgId", "77").put("corpCd", "FA")
                .put("cliNo", "4410").put("bkdn", "1").put("docDialectCd", "1").put("auditInsertLogin", "admin")
                .put("docShortDesc", "Driver handbook").put("docLongDesc", "The driver handbook")
                .put("documentDriverHandbook", "Y").put("fileContent",
                        Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
    }

    /**
     * Opens the documents entry from More and waits until the list has an adapter and at least one
     * child, so getChildAt(0) is a bound row.
     */
    private static RecyclerView openDocuments(AccountSession s) throws Exception {
        s.openMore(R.string.more_fragment_document_titile);
        RecyclerView list = s.fragment(DocumentFragment.class).getView().findViewById(R.id.document_recycler_view);
        TestApp.waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    @Test
    public void documentOpensInAViewerAndStaysReadOnceMarked() throws Exception {
        AccountSession s = AccountSession.signIn("DRIVER");
        String uuid = "D" + s.psnId();
        seedDocument(s.psnId(), uuid, "%PDF-1.4 handbook");
        // Both storage permissions are granted before the tap, so it saves and opens the file
        // without a permission request.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        RecyclerView list = openDocuments(s);
        assertEquals("Driver handbook", text(list.getChildAt(0), R.id.document_name1));

        list.getChildAt(0).performClick();
        // A one-element array lets the lambda keep the intent it polled, since
        // getNextStartedActivity removes the intent it returns.
        final Intent[] viewer = new Intent[1];
        TestApp.waitUntil(() -> (viewer[0] = shadowOf(s.home).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals("application/pdf", viewer[0].getType());
        File saved = new File(s.home.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "document1.pdf");
        assertEquals("%PDF-1.4 handbook", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        ((Switch) list.getChildAt(0).findViewById(R.id.document_read_switch)).setChecked(true);
        // Checking the switch is expected to reach the server as a documentAcks row for this uuid;
        // the reopened list must then show Acknowledged and hide the switch.
        TestApp.waitUntil(() -> Store.find("documentAcks", r -> r.optString("docUuid").equals(uuid)) != null);
        RecyclerView again = openDocuments(s);
        TestApp.waitUntil(() -> "Acknowledged".equals(text(again.getChildAt(0), R.id.document_tv_read)));
        assertEquals(View.GONE, again.getChildAt(0).findViewById(R.id.document_read_switch).getVisibility());
        assertNotNull(Store.find("documentAcks", r -> r.optString("psnId").equals(s.psnId())));
    }

    @Test
    public void aDocumentWhoseUploadDateIsNotYearMonthDayIsListedWithThatDate() throws Exception {
        AccountSession s = AccountSession.signIn("DRIVER");
        // The upload date is replaced after insertion with a month/day/year value, and the list is
        // expected to show it exactly as given.
        seedDocument(s.psnId(), "D" + s.psnId(), "%PDF-1.4 handbook").put("docUploadDt", "03/05/2024");
        RecyclerView list = openDocuments(s);
        assertEquals("Driver handbook", text(list.getChildAt(0), R.id.document_name1));
        assertEquals("03/05/2024", text(list.getChildAt(0), R.id.document_date));
    }

    @Test
    public void documentIsSavedOnceStorageAccessIsGranted() throws Exception {
        AccountSession s = AccountSession.signIn("DRIVER");
        seedDocument(s.psnId(), "G" + s.psnId(), "%PDF-1.4 granted");
        RecyclerView list = openDocuments(s);
        list.getChildAt(0).performClick();
        // Without granted storage access the tap requests permissions. Robolectric only records
        // that request, so the test grants what was asked and calls onRequestPermissionsResult
        // itself with two granted results.
        TestApp.waitUntil(() -> shadowOf(s.home).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(s.home).getLastRequestedPermission();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        s.home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The file is read with no further wait, so the save is expected to finish inside the
        // permission callback.
        File saved = new File(s.home.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "document1.pdf");
        assertEquals("%PDF-1.4 granted", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }
}
