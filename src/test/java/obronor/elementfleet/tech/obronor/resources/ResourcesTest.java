/*
 * Covers the links list and the resources library for a PREMIUM driver signed in through
 * AccountSession. Every screen opens from the More menu, as it does in the app. Rows are tapped
 * with real touch events through tapRow. rows waits until a list is bound before it is read.
 * nextIntent picks up the intent the home activity started for a browser or document viewer. The
 * w411dp-h1600dp qualifier gives a tall screen so each test's rows can be laid out together.
 */
package obronor.elementfleet.tech.obronor.resources;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.elementfleet.obronor.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.myinformation.AccountSession;
import obronor.elementfleet.tech.obronor.resources2.ArticleFragment;
import obronor.elementfleet.tech.obronor.resources2.FaqFragment;
import obronor.elementfleet.tech.obronor.resources2.ResourceDetailFragment;
import obronor.elementfleet.tech.obronor.resources2.ResourceListFragment;
import obronor.elementfleet.tech.obronor.resources2.ResourceListFragment2;
import stubserver.Store;

import static obronor.elementfleet.tech.obronor.myinformation.AccountSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Links and the resources library (categories, their documents, articles and FAQs). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class ResourcesTest {

    /**
     * Polls the shadow of the home activity. getNextStartedActivity takes an intent off the
     * shadow's record of started activities, so a second call returns the following one.
     */
    private static Intent nextIntent(AccountSession s) throws Exception {
        final Intent[] out = new Intent[1];
        TestApp.waitUntil(() -> (out[0] = shadowOf(s.home).getNextStartedActivity()) != null);
        return out[0];
    }

    /**
     * Waits until the recycler has an adapter and at least one child view. Reading rows any
     * earlier would find an empty list.
     */
    private static RecyclerView rows(android.support.v4.app.Fragment f) throws Exception {
        RecyclerView list = f.getView().findViewById(R.id.resource_recycler_view);
        TestApp.waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    @Test
    public void linkOpensInTheBrowser() throws Exception {
        AccountSession s = AccountSession.signIn("PREMIUM");
        // Both the display name and the URL include the driver's psnId, so this link's row can be
        // told apart from any other link rows shown for corp FA.
        Store.insert("customLinks", new JSONObject().put("corpCode", "FA").put("displayName", "Fleet news " + s.psnId())
                .put("mobileUrl", "news.fleet.example/" + s.psnId()));
        s.openMore(R.string.more_fragment_links_titile);
        RecyclerView list = rows(s.fragment(ResourcesFragment.class));
        int row = -1;
        // Scans only the children currently laid out. If several rows match, the last one is kept.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.resource_name).equals("Fleet news " + s.psnId())) {
                row = i;
            }
        }
        // tapRow expects an adapter position, so the child index found above is converted first.
        s.tapRow(list, list.getChildAdapterPosition(list.getChildAt(row)));
        Intent browser = nextIntent(s);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.fleet.example/" + s.psnId(), browser.getDataString());
    }

    @Test
    public void libraryOpensADocumentAnArticleAndTheFaqs() throws Exception {
        AccountSession s = AccountSession.signIn("PREMIUM");
        String file = "guide" + s.psnId() + ".pdf";
        // Deleting every category first leaves Safety as the only category, so it must appear at
        // row 0.
        Store.remove("resourceCategories", r -> true);
        // The item order sets the positions tapped later: article is 0, document is 1 and faq is 2
        // on the kinds list.
        Store.insert("resourceCategories", new JSONObject().put("corpCode", "FA").put("name", "Safety").put("resourceItemList", new JSONArray()
                .put(new JSONObject().put("type", "article").put("link", "a1").put("article", new JSONObject()
                        .put("section", new JSONArray().put(new JSONObject().put("title", "Winter driving").put("content", "<p>Slow down</p>")))))
                .put(new JSONObject().put("type", "document").put("link", "d1").put("document", new JSONObject().put("filename", file)
                        .put("catagoryName", "Safety").put("serviceName", "resources").put("link", new JSONObject().put("url", "files/" + file))))
                .put(new JSONObject().put("type", "faq").put("link", "f1").put("faq", new JSONObject().put("name", "Fuel FAQ")
                        .put("faqitemList", new JSONArray().put(new JSONObject().put("question", "Which fuel?").put("answer", "Regular")))))));
        // The file row is keyed by the same name as the document's filename. Its content is the
        // Base64 of a short text that starts with a PDF header.
        Store.insert("files", new JSONObject().put("fileName", file)
                .put("fileContent", Base64.encodeToString("%PDF-1.4 guide".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        // Storage permissions are granted before the document is tapped.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        s.openMore(R.string.more_fragment_resources_titile);
        RecyclerView categories = rows(s.fragment(ResourceListFragment2.class));
        assertEquals("Safety", text(categories.getChildAt(0), R.id.resource_name));
        s.tapRow(categories, 0);

        RecyclerView kinds = rows(s.fragment(ResourceListFragment.class));
        // One entry per item in resourceItemList, so 3 here.
        assertEquals(3, kinds.getAdapter().getItemCount());
        s.tapRow(kinds, 1);
        RecyclerView documents = rows(s.fragment(ResourceDetailFragment.class));
        assertEquals(file, text(documents.getChildAt(0), R.id.resource_name));
        s.tapRow(documents, 0);
        Intent viewer = nextIntent(s);
        // Tapping the document gives an intent with type application/pdf.
        assertEquals("application/pdf", viewer.getType());

        // Back returns from the documents list to the kinds list. Position 0 there is the article.
        s.home.onBackPressed();
        s.idle();
        s.tapRow(rows(s.fragment(ResourceListFragment.class)), 0);
        s.tapRow(rows(s.fragment(ResourceDetailFragment.class)), 0);
        WebView article = s.fragment(ArticleFragment.class).getView().findViewById(R.id.webview);
        // The article's section content reaches the WebView through loadDataWithBaseURL.
        assertTrue(shadowOf(article).getLastLoadDataWithBaseURL().data.contains("Slow down"));

        // Two backs leave the article and then its detail list, back to the kinds list, where
        // position 2 is the FAQ.
        s.home.onBackPressed();
        s.home.onBackPressed();
        s.idle();
        s.tapRow(rows(s.fragment(ResourceListFragment.class)), 2);
        s.tapRow(rows(s.fragment(ResourceDetailFragment.class)), 0);
        ExpandableListView faqs = s.fragment(FaqFragment.class).getView().findViewById(R.id.lvExp);
        // The FAQ has one question, so the expandable list has one group.
        assertEquals(1, faqs.getExpandableListAdapter().getGroupCount());
    }
}
