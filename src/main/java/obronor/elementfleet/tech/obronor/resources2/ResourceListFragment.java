/*
 * Lists the resource categories present in one container item and opens ResourceDetailFragment for
 * the tapped one. populateList runs from onCreateView: it reads the item list from the arguments
 * and adds a category name for each non-empty list of items.get(0), in the order articles, videos,
 * documents, FAQs. A tap fills detailArgs with that category's list and a type string, which the
 * detail screen turns back into a title, and then adds the detail fragment on top. The host title
 * is kept in step through NotificationListener on attach, resume and detach.
 */
package obronor.elementfleet.tech.obronor.resources2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.utilities.RecyclerItemClickListener;

public class ResourceListFragment extends Fragment {

    RecyclerView recyclerView;
    /**
     * One detail fragment and one bundle serve every tap, so keys put in by an earlier tap, such
     * as faqtitle, remain in the bundle.
     */
    ResourceDetailFragment detailFragment = new ResourceDetailFragment();
    Bundle detailArgs = new Bundle();
    private String resourceName;
    private List<String> categories = new ArrayList<>();
    private List<ResourceItem> items = new ArrayList<>();
    private NotificationListener listener;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resources, container, false);

        recyclerView = view.findViewById(R.id.resource_recycler_view);

        ListView listView = view.findViewById(R.id.listview_resources);
        listView.setVisibility(View.GONE);

        recyclerView.setVisibility(View.VISIBLE);

        // The name is read from the arguments under the key held in the resource_name string
        // resource; the same key is used in every method here.
        resourceName = getArguments().getString(getResources().getString(R.string.resource_name));

        setUp();

        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void setUp() {
        populateList();
        setupItemClick();
    }

    private void setupItemClick() {
        // Position indexes categories only; every category's data is read from items.get(0),
        // the same item the category flags come from.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                // With articles and documents empty and videos and FAQs present, categories is
                // [Videos, FAQs], so position 1 sends the FAQ list with type "faqs". When no
                // branch matches, openDetailFragment still runs with whatever detailArgs already
                // holds.
                if (categories.get(position).equalsIgnoreCase("Article & Reports") && !(items.get(0).getArticles() == null)) {
                    detailArgs.putSerializable(getResources().getString(R.string.resource_list), (Serializable) items.get(0).getArticles());
                    detailArgs.putString(getResources().getString(R.string.resource_type), "Article");
                } else if (categories.get(position).equalsIgnoreCase("Documents") && !(items.get(0).getDocuments() == null)) {
                    detailArgs.putSerializable(getResources().getString(R.string.resource_list), (Serializable) items.get(0).getDocuments());
                    detailArgs.putString(getResources().getString(R.string.resource_type), "Document");
                } else if (categories.get(position).equalsIgnoreCase("Videos") && !(items.get(0).getDocuments() == null)) {
                    detailArgs.putSerializable(getResources().getString(R.string.resource_list), (Serializable) items.get(0).getVideos());
                    detailArgs.putString(getResources().getString(R.string.resource_type), "Link");
                } else if (categories.get(position).equalsIgnoreCase("FAQs") && !(items.get(0).getDocuments() == null)) {
                    detailArgs.putSerializable(getResources().getString(R.string.resource_list), (Serializable) items.get(0).getFaqs());
                    // The FAQ title travels with the list so the detail screen's single FAQ row
                    // has its label.
                    detailArgs.putString("faqtitle", items.get(0).getFaqTitle());
                    detailArgs.putString(getResources().getString(R.string.resource_type), "faqs");
                } else {
                    Log.d("", "");
                }
                openDetailFragment();
            }
        }));
    }

    /**
     * add, rather than replace, keeps this list underneath the detail screen, and the back stack
     * entry lets Back remove the detail fragment again.
     */
    private void openDetailFragment() {
        resourceName = getArguments().getString(getResources().getString(R.string.resource_name));
        detailArgs.putString(getResources().getString(R.string.resource_name), resourceName);
        detailFragment.setArguments(detailArgs);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.activity_base_frame_for_fragments, detailFragment);
        transaction.addToBackStack("resourceList_type");
        transaction.commit();
    }

    /**
     * A null list leaves categories empty and the screen blank. A list that is present must have
     * at least one item, and its four lists must be non-null, or the isEmpty checks throw.
     */
    private void populateList() {
        resourceName = getArguments().getString(getResources().getString(R.string.resource_name));
        items = (ArrayList<ResourceItem>) getArguments().getSerializable("resource_viewList");
        categories = new ArrayList<>();

        if (items != null) {
            if (!items.get(0).getArticles().isEmpty()) {
                categories.add("Article & Reports");
            }
            if (!items.get(0).getVideos().isEmpty()) {
                categories.add("Videos");
            }
            if (!items.get(0).getDocuments().isEmpty()) {
                categories.add("Documents");
            }
            if (!items.get(0).getFaqs().isEmpty()) {
                categories.add("FAQs");
            }
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);

        ResourceListAdapter adapter = new ResourceListAdapter(getContext(), categories, items);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Sends the title again whenever this screen resumes.
     */
    @Override public void onResume() {
        super.onResume();
        listener.updateState(resourceName, true);
    }

    /**
     * Reads the name before onCreateView so the host title can be set as soon as the fragment
     * attaches.
     */
    @Override public void onAttach(Context context) {
        super.onAttach(context);
        resourceName = getArguments().getString(getResources().getString(R.string.resource_name));
        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
            listener.updateState(resourceName, true);
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        // On leaving, the host title goes back to "Resources", with the flag set to false.
        listener.updateState("Resources", false);
    }

    public class ResourceListAdapter extends RecyclerView.Adapter<ResourceListAdapter.RowViewHolder> {

        final Context context;
        RowViewHolder lastHolder = null;
        List<ResourceItem> items = new ArrayList<>();
        private List<String> titles = new ArrayList<>();
        private final LayoutInflater inflater;

        public ResourceListAdapter(Context context, List<String> titles, List<ResourceItem> items) {
            this.context = context;
            this.titles = titles;
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.resource_list_row, parent, false);
            lastHolder = new RowViewHolder(view);
            return lastHolder;
        }

        /**
         * The separator is hidden on the last row, as in the other adapters; the tag stores the
         * category name along with the text.
         */
        @Override public void onBindViewHolder(RowViewHolder holder, int position) {
            if (position == titles.size() - 1) {
                holder.separatorView.setVisibility(View.GONE);
            } else {
                holder.separatorView.setVisibility(View.VISIBLE);
            }
            holder.titleView.setText(titles.get(position));
            holder.titleView.setTag(titles.get(position));
        }

        @Override public int getItemCount() {
            return titles.size();
        }

        public class RowViewHolder extends RecyclerView.ViewHolder {

            final TextView titleView;
            final View separatorView;

            public RowViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.resource_name);
                separatorView = itemView.findViewById(R.id.view_seperator);
            }
        }
    }
}
