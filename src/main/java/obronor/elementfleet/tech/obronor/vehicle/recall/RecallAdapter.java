/*
 * Lists recalls in a RecyclerView from three parallel string lists that share one index. Position
 * 0 is a header row: it shows the extra instruction block, hides the number, description and date
 * blocks, and never displays the list entries at index 0. From position 1 on, the three blocks are
 * made visible and filled from the lists at that index. The item count follows descriptions, so
 * the other two lists must be at least as long. Each row's disclaimer text opens a dialog.
 */
package obronor.elementfleet.tech.obronor.vehicle.recall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.List;

public class RecallAdapter extends RecyclerView.Adapter<RecallAdapter.RecallViewHolder> {

    private Context context;
    private List<String> descriptions;
    private List<String> issueDates;
    private List<String> recallNumbers;

    public class RecallViewHolder extends RecyclerView.ViewHolder {

        private TextView descriptionText;
        private TextView issueDateText;
        private TextView recallNumberText;
        private TextView disclaimerText;
        private RelativeLayout extraInstructionLayout;
        private RelativeLayout recallNumberLayout;
        private RelativeLayout descriptionLayout;
        private RelativeLayout issueDateLayout;

        /**
         * Views are looked up once per holder, and the disclaimer listener is attached here, so it
         * does not depend on the position being bound.
         */
        RecallViewHolder(View view) {
            super(view);
            descriptionText = (TextView) view.findViewById(R.id.recall_decription);
            issueDateText = (TextView) view.findViewById(R.id.recall_issueDate);
            recallNumberText = (TextView) view.findViewById(R.id.recallNumber_text);
            disclaimerText = (TextView) view.findViewById(R.id.disclaimer_text_extra);
            extraInstructionLayout = (RelativeLayout) view.findViewById(R.id.rl_instruction_recall_extra);
            recallNumberLayout = (RelativeLayout) view.findViewById(R.id.rl_recallNumber);
            descriptionLayout = (RelativeLayout) view.findViewById(R.id.rl_description);
            issueDateLayout = (RelativeLayout) view.findViewById(R.id.rl_issueDate);

            disclaimerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDisclaimer();
                }
            });
        }
    }

    public RecallAdapter(Context context, List<String> descriptions, List<String> issueDates, List<String> recallNumbers) {
        this.context = context;
        this.descriptions = descriptions;
        this.issueDates = issueDates;
        this.recallNumbers = recallNumbers;
    }

    @Override
    public RecallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recall_recyclerview_list, parent, false);
        return new RecallViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecallViewHolder holder, final int position) {
        // Because each position has its own view type, a holder bound as the header is only ever
        // reused for position 0, so the else branch never has to hide the instruction block again.
        if (position == 0) {
            holder.extraInstructionLayout.setVisibility(View.VISIBLE);
            setVisibilities(holder.recallNumberLayout, holder.descriptionLayout, holder.issueDateLayout, false);
        } else {
            // The three blocks are made visible again only when at least one of them is GONE.
            boolean areAllVisible = areVisible(holder.recallNumberLayout, holder.descriptionLayout, holder.issueDateLayout);
            if (!areAllVisible) setVisibilities(holder.recallNumberLayout, holder.descriptionLayout, holder.issueDateLayout, true);

            holder.descriptionText.setText(descriptions.get(position));
            holder.issueDateText.setText(issueDates.get(position));
            holder.recallNumberText.setText(recallNumbers.get(position));
        }
    }

    /**
     * The unboxing cast throws if the fourth argument is not a Boolean. The instanceof check skips
     * the flag and any other non-View argument. A false flag uses GONE, so the hidden blocks take
     * no space in the row.
     */
    private void setVisibilities(Object... objects) {
        // The fourth argument is the visibility flag; the views come before it.
        boolean isVisible = (boolean) objects[3];
        for (Object object : objects) {
            if (object instanceof View) {
                if (isVisible) ((View) object).setVisibility(View.VISIBLE);
                else ((View) object).setVisibility(View.GONE);
            }
        }
    }

    /**
     * At least three views are required, and any extra views are ignored. Only GONE counts as
     * hidden, so an INVISIBLE view passes as visible.
     */
    private boolean areVisible(View...views) {
        return views[0].getVisibility() != View.GONE &&
               views[1].getVisibility() != View.GONE &&
               views[2].getVisibility() != View.GONE;
    }

    /**
     * Returning the position gives each row its own view type, so RecyclerView only recycles a
     * holder back into the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return descriptions.size();
    }

    @Override
    public long getItemId(int position) {
        // Delegates to the base adapter, which supplies no stable ids.
        return super.getItemId(position);
    }

    public void showDisclaimer() {
        // The one-element array lets the button listener reach the dialog. The listener must be
        // created before the dialog exists, and a captured local has to stay final, so the dialog
        // is stored in the array afterwards.
        final AlertDialog[] dialogs = new AlertDialog[1];
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        builder.setTitle("Disclaimer");
        builder.setMessage(context.getResources().getString(R.string.recall_disclaimer));
        builder.setCancelable(true);
        builder.setPositiveButton("CLOSE",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialogs[0].dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        dialogs[0] = alert;
        // The dialog is shown before getButton is called, because an AlertDialog creates its
        // buttons only when it is shown. Calling getButton earlier returns null.
        dialogs[0].show();

        AlertDialog alertD = dialogs[0];
        Button alertBtn = alertD.getButton(AlertDialog.BUTTON_POSITIVE);
        alertBtn.setTextColor(context.getResources().getColor(R.color.text_color_blue));
    }
}
