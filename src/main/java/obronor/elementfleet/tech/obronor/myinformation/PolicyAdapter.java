/*
 * Supplies a RecyclerView with one row per PolicyModel from the constructor's list, styled by
 * acknowledgement. Acknowledged policies get a formatted date, a black name and a visible download
 * icon; the others get a hidden date, a blue name and no icon. Row views carry their policy as a
 * tag, so click handlers act on whatever was last bound. Tapping a name opens MyInfoPolicyFragment
 * on the back stack, and tapping the icon hands the policy to the PolicyActionListener. The
 * holder's Touch ID callbacks either download the tagged policy or show the prompt again.
 */
package obronor.elementfleet.tech.obronor.myinformation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;

/************************************************************************************************                                                                                                *
 *      * Class:         PolicyAdapter                                                                                                *
 *      *                                                                                                *
 *      * Description:   An adapter class to create a list of policies:                                                                                                *
 *      * This class is defined to act as an data source for the RecyclerView that lists all the                                                                                                *
 *      * policies.                                                                                                *
 *      *************************************************************************************************/
public class PolicyAdapter extends RecyclerView.Adapter {

    /**
     * Written by every row's download click and by Touch ID success, so it holds the most recently
     * chosen downloadable policy across all rows; the name click uses a local of the same name and
     * leaves it untouched.
     */
    PolicyModel selectedPolicy;
    private final LayoutInflater inflater;
    private final Context context;
    private ArrayList<PolicyModel> policies = new ArrayList<>();
    private PolicyActionListener listener;

    /**
     * The context must be a FragmentActivity, because the name click and the Touch ID prompt cast
     * it; it also supplies resources and theme for the text colours.
     */
    PolicyAdapter(Context context, ArrayList<PolicyModel> policiesList, PolicyActionListener actionListener) {
        this.context = context;
        this.policies = policiesList;
        this.inflater = LayoutInflater.from(context);
        this.listener = actionListener;
    }

    /**
     * Inflated with attachToRoot false so the RecyclerView attaches the row itself; every row uses
     * the same layout whatever viewType is.
     */
    public PolicyViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = inflater.inflate(R.layout.policy_listitem, parent, false);
        final PolicyViewHolder holder = new PolicyViewHolder(itemView);
        return holder;
    }

    /**
     * This method binds the policy name to the row; for acknowledged policies it also
     * binds the acknowledgement date and shows the download icon.
     *
     * @param viewHolder
     * @param position
     */
    public void bindPolicy(PolicyViewHolder viewHolder, int position) {
        PolicyModel policy = policies.get(position);
        // getAckStatus() must not be null, as equalsIgnoreCase is called on it; any value other
        // than "true" in some letter case takes the unacknowledged branch.
        if (policy.getAckStatus().equalsIgnoreCase("true")) {
            try {
                String dateString = policy.getAckDate();
                // The stored date must begin in yyyy-MM-dd form and is reshown in the default
                // locale as month abbreviation, two-digit day, comma and year, so month 3, day 7
                // becomes "Mar 07, " plus the year in an English locale.
                Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(dateString);
                Calendar calendar = Calendar.getInstance();

                calendar.setTime(date);
                String month = new SimpleDateFormat("MMM", Locale.getDefault()).format(calendar.getTime());
                String year = new SimpleDateFormat("yyyy", Locale.getDefault()).format(calendar.getTime());
                String dayNum = new SimpleDateFormat("dd", Locale.getDefault()).format(calendar.getTime());
                String dateText = month+" "+dayNum + ", " + year;
                viewHolder.dateView.setText(dateText);
            } catch (ParseException e) {
                Log.d("Parse Exception", e.toString());
            }
            viewHolder.nameView.setText(policy.getPolicyName());
            viewHolder.nameView.setTextColor(context.getResources().getColor
                    (R.color.text_color_black, context.getTheme()));
            viewHolder.downloadView.setVisibility(View.VISIBLE);
            // Only acknowledged rows tag the download icon, so its click handler and
            // onTouchIdSuccess see a policy only for these rows.
            viewHolder.downloadView.setTag(policy);
            viewHolder.nameView.setTag(policy);
        } else {
            // INVISIBLE keeps the date's space in the layout, while GONE removes the icon's space
            // entirely.
            viewHolder.dateView.setVisibility(View.INVISIBLE);
            viewHolder.nameView.setText(policy.getPolicyName());
            viewHolder.nameView.setTextColor(context.getResources().getColor
                    (R.color.text_color_blue, context.getTheme()));
            viewHolder.downloadView.setVisibility(View.GONE);
            viewHolder.nameView.setTag(policy);
        }
    }

    @Override
    public int getItemCount() {
        return policies.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so a holder is only rebound to
        // the same position and each position gets its own inflated view.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPolicy((PolicyViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * This class extends the RecyclerView class ViewHolder and
     * holds the date, name and download views of a policy row
     */
    class PolicyViewHolder extends RecyclerView.ViewHolder implements TouchIdListener {
        private final TextView dateView;
        private final TextView nameView;
        private final ImageView downloadView;

        PolicyViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.tv_policydate);
            nameView = (TextView) itemView.findViewById(R.id.tv_policyname);
            downloadView = (ImageView) itemView.findViewById(R.id.iv_policydownload);

            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is read at click time, and this local shadows the adapter field; the
                    // policy travels serialized under "policyData", so PolicyModel must be
                    // Serializable.
                    PolicyModel selectedPolicy = (PolicyModel) nameView.getTag();
                    Bundle extras = new Bundle();
                    extras.putSerializable("policyData", selectedPolicy);
                    FragmentTransaction transaction = ((FragmentActivity)context).getSupportFragmentManager().beginTransaction();
                    MyInfoPolicyFragment dialog = new MyInfoPolicyFragment();
                    dialog.setActionListener(listener);
                    dialog.setArguments(extras);
                    // The details fragment is added over the activity's base container instead of
                    // replacing it, and the back stack entry lets Back remove it.
                    transaction.add(R.id.activity_base_frame_for_fragments, dialog);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                }
            });

            downloadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores into the adapter's shared field, then forwards only when the icon
                    // actually carried a policy.
                    selectedPolicy = (PolicyModel) downloadView.getTag();

                    if (selectedPolicy!=null) {
                        listener.onPolicyDownload(selectedPolicy);
                    }                }
            });

        }

        // This method is called when touch id needs to be shown.
        public void showTouchIdPrompt() {
            //show progress dialog
            ProgressDialogHelper.getInstance().show(context);
            //Instantiate dialog fragment built by creating object
            DialogFragment touchIdPromptDialog = TouchIdLoginFragment.newInstance(this);
            // Displays the Touch ID dialog.
            touchIdPromptDialog.show(((FragmentActivity)context).getSupportFragmentManager(), "TouchID Fragment");
            // The progress dialog is dismissed here only if the Touch ID dialog already reports
            // itself visible right after show(); otherwise it is left showing.
            if (touchIdPromptDialog.isVisible()) {
                //dismiss the progress dialog
                ProgressDialogHelper.getInstance().dismiss();
            }

        }

        // This method is called touch id validation succeeded
        @Override
        public void onTouchIdSuccess() {
            // Reads this holder's own icon tag, so a success downloads this row's policy, provided
            // the row is acknowledged.
            selectedPolicy = (PolicyModel) downloadView.getTag();
            if (selectedPolicy!=null) {
                listener.onPolicyDownload(selectedPolicy);
            }
        }

        // This method is called when an error occurred while touch id validation or the fingerprint does
        // not match with the registered fingerprints.
        @Override
        public void onTouchIdFailure() {
            // Failure shows the prompt again first and only then dismisses the progress dialog
            // that showTouchIdPrompt opened, so that dialog does not outlive the new prompt.
            showTouchIdPrompt();

            if (ProgressDialogHelper.getInstance()!=null)
            {
                ProgressDialogHelper.getInstance().dismiss();
            }
        }
    }
}
