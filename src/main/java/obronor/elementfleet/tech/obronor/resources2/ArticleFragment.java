/*
 * Shows one resource described by the fragment's arguments and reports its title to the host
 * through NotificationListener. onAttach captures the listener and sends the title. onCreateView
 * reads the type, the HTML description and the title, then either renders the description in the
 * WebView (article, faq) or opens it as a URI (link). onDetach and onDestroyView send the type
 * with false, and onDestroy sends the title again with true. Every later callback uses the
 * listener stored in onAttach, so attach must come first.
 */
package obronor.elementfleet.tech.obronor.resources2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elementfleet.obronor.R;

import obronor.elementfleet.tech.obronor.home.NotificationListener;

public class ArticleFragment extends Fragment {
    /**
     * Assigned only in onAttach; the detach and destroy callbacks depend on it being set there.
     */
    private   NotificationListener listener;
    /**
     * Stays null until onCreateView runs, so onDetach and onDestroyView pass null if no view was
     * ever created.
     */
    String resourceType;
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The key is the value of a string resource, not a literal. The fragment must have
        // arguments, or this throws before the listener check.
        final String title = getArguments().getString(getResources().getString(R.string.resource_title));
        // A host that does not implement NotificationListener fails at once with
        // IllegalArgumentException.
        if (!(context instanceof NotificationListener)) {
            throw new IllegalArgumentException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        listener = (NotificationListener) context;
        if(title!=null) {
            listener.updateState(title, true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener.updateState(resourceType,false );
    }

    public void onDestroyView() {
        super.onDestroyView();
        listener.updateState(resourceType,false );
    }

    // Shows articles and FAQs in the web view; links are opened in an external viewer.
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String str = "link";
        View view = inflater.inflate(R.layout.fragment_resourcedesc, container, false);
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        String description = getArguments().getString("resource_Description");
        this.resourceType = getArguments().getString("resource_type");
        WebView webView = (WebView) view.findViewById(R.id.webview);
        String title =getArguments().getString("resourceTitle");

		if(title!=null) {
			listener.updateState(title, true);
		}

        // Matching ignores case, so a type of "ARTICLE" also takes this branch.
        if (this.resourceType != null && this.resourceType.equalsIgnoreCase("article")) {
            webView.setVisibility(View.VISIBLE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            Linkify.addLinks(new SpannableString(description), 15);
            // The description is passed as the page itself, as UTF-8 HTML with no base URL, not as
            // an address to load.
            webView.loadDataWithBaseURL(null, description, "text/html", "utf-8", null);
        }
        if (this.resourceType != null && this.resourceType.equalsIgnoreCase("faq")) {
            // The host activity must be an AppCompatActivity or this cast throws. Here the title
            // can reach the listener a second time, after the call above.
            if (((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar() != null && title != null) {
                listener.updateState(title, true);
            }
            webView.setVisibility(View.VISIBLE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            if (title != null) {
                Linkify.addLinks(new SpannableString(title), 15);
            }
            webView.loadDataWithBaseURL(null, description, "text/html", "utf-8", null);
        } else if (this.resourceType != null && this.resourceType.equalsIgnoreCase(str)) {
            if (((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(  description);
            }
            // The description is used as the address. If no app can handle the VIEW intent,
            // startActivity throws ActivityNotFoundException.
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(description)));
        }
        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void onDestroy() {
        super.onDestroy();
        // The arguments are read again here because the title is kept in no field.
        String title = getArguments().getString("resourceTitle");
        if(title!=null) {
            listener.updateState(title, true);
        }
    }
}
