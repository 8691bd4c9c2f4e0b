/*
 * Shows a list of FAQ entries, passed in the arguments, as expandable question headers with their
 * answers. The action bar title also comes from the arguments. FaqAdapter maps each ResourceItem
 * to a group showing its title and a child showing its description converted from HTML.
 * onCreateView fills the list and adds an expand listener, which collapses the group opened
 * before, using a position kept inside the listener.
 */
package obronor.elementfleet.tech.obronor.resources2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.List;

public class FaqFragment extends Fragment {
    /**
     * The adapter and the other fields below are all assigned in onCreateView.
     */
    FaqAdapter adapter;
    ArrayList<ResourceItem> faqItems;
    ExpandableListView listView;
    String title;


    // Each group is one question; its single child shows the HTML answer.
    public class FaqAdapter extends BaseExpandableListAdapter {
        Context context;
        private List<ResourceItem> items;

        /**
         * The adapter keeps the passed list, not a copy, and reads from it for every count and
         * view.
         */
        public FaqAdapter(Context context, List<ResourceItem> items) {
            this.context = context;
            this.items = items;
        }

        public Object getChild(int groupPosition, int childPosition) {
            // childPosition is ignored and the group's own item is returned, so header and answer
            // read the same ResourceItem.
            return this.items.get(groupPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, which is why hasStableIds reports false.
            return (long) childPosition;
        }

        public View getChildView(int groupPosition, int i, boolean isLastChild, View view, ViewGroup viewGroup) {
            ResourceItem child = (ResourceItem) getChild(groupPosition, i);
            // A recycled row is reused and only its text is replaced. A new row is inflated
            // without a parent.
            if (view == null) {
                view = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item, null);
            }
            ((TextView) view.findViewById(R.id.lblListItem)).setText(Html.fromHtml(child.getDescription()));
            return view;
        }

        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        public Object getGroup(int groupPosition) {
            return this.items.get(groupPosition);
        }

        public int getGroupCount() {
            return this.items.size();
        }

        public long getGroupId(int groupPosition) {
            return (long) groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            // The header shows getTitle, while the child row below it shows getDescription of the
            // same item.
            ResourceItem headerTitle = (ResourceItem) getGroup(groupPosition);
            if (view == null) {
                view = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_group, null);
            }
            ((TextView) view.findViewById(R.id.lblListHeader)).setText(headerTitle.getTitle());
            return view;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isChildSelectable(int i, int i1) {
            return true;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faqlist, container, false);
        this.listView = view.findViewById(R.id.lvExp);
        this.faqItems = new ArrayList();
        // The cast is unchecked. If the list is absent, faqItems is null and the adapter throws
        // once the list asks for its group count.
        this.faqItems = (ArrayList) getArguments().getSerializable("resourceFAQList");
        this.title = getArguments().getString("faqtitle");
        // The host activity must be an AppCompatActivity for this cast to succeed.
        if (((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(  this.title);
        }
        this.adapter = new FaqAdapter(getActivity(), this.faqItems);
        this.listView.setAdapter(this.adapter);
        // Keep only one group expanded at a time.
        final int[] lastExpandedGroupPosition = new int[]{-1};
        this.listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            public void onGroupExpand(int groupPosition) {
                // Worked example: expanding group 2 first finds -1 and collapses nothing.
                // Expanding group 5 then collapses 2. Re-expanding 5 after closing it by hand
                // collapses nothing, because the stored position is still 5.
                if (lastExpandedGroupPosition[0] >= 0 && lastExpandedGroupPosition[0] != groupPosition) {
                    FaqFragment.this.listView.collapseGroup(lastExpandedGroupPosition[0]);
                }
                // The position lives in a one-element array because the anonymous listener can
                // only capture effectively final locals.
                lastExpandedGroupPosition[0] = groupPosition;
            }
        });
        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
