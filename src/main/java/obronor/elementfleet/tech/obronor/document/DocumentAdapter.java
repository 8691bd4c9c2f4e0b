/*
 * RecyclerView adapter that shows documents, one DocumentPojo per row, and reports row taps and
 * acknowledgement-switch changes to a DocumentListener. The framework's onCreateViewHolder and
 * onBindViewHolder forward to createDocumentViewHolder and bindDocumentViewHolder. The holder
 * wires the row click to onItemSelected, and binding wires the switch to onItemChecked.
 */
package obronor.elementfleet.tech.obronor.document;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter for the RecyclerView
 **/
public class DocumentAdapter extends RecyclerView.Adapter {
    /**
     * The constructor replaces this with the caller's list and keeps that reference, so changes
     * the caller makes to the list appear on later binds.
     */
    private ArrayList<DocumentPojo> items = new ArrayList<>();

    private final LayoutInflater inflater;

    private DocumentListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because every holder is created by createDocumentViewHolder.
        bindDocumentViewHolder((DocumentViewHolder) holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDocumentViewHolder(parent, viewType);
    }

    DocumentAdapter(Context context, ArrayList<DocumentPojo> items, DocumentListener listener) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public DocumentViewHolder createDocumentViewHolder(ViewGroup parent, int viewType) {
        return new DocumentViewHolder(inflater.inflate(R.layout.fragment_document_list_item, parent, false));
    }

    public void bindDocumentViewHolder(final DocumentViewHolder holder, final int position) {


        // With an empty list, the information layout is shown instead of row content.
        if(!items.isEmpty()) {
            DocumentPojo item = items.get(position);
            // The literal text "null", in any letter case, counts as a missing description. With a
            // short description, the row shows it, the document name and a formatted date.
            // Otherwise it shows the long description or, failing that, the raw short description
            // and upload date.
            if(item.getShortDesc() != null && !item.getShortDesc().equalsIgnoreCase("null")) {
                holder.name1Text.setText(item.getShortDesc());
                holder.nameText.setText(item.getDocName());
                if(item.getUploadDate() != null) {
                    // Turns year-month-day digits into an abbreviated month name, two-digit day
                    // and year, using the default locale's month names. parse reads only from the
                    // start of the text, so a date followed by extra characters still converts.
                    DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd");
                    DateFormat targetFormat = new SimpleDateFormat("MMM dd, yyyy");
                    String dateString = item.getUploadDate();
                    Date date = null;
                    try {
                        date = originalFormat.parse(dateString);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // If parsing fails date stays null and the original text is shown as
                    // it is.
                    String formattedDate = date != null ? targetFormat.format(date) : dateString;
                    holder.dateText.setText(formattedDate);
                    holder.dateText.setVisibility(View.VISIBLE);
                } else {
                    holder.dateText.setVisibility(View.GONE);
                }

            } else {
                if(item.getLongDesc() != null && !item.getLongDesc().equalsIgnoreCase("null")) {
                    holder.name1Text.setText(item.getLongDesc());
                } else {
                    holder.nameText.setText(item.getShortDesc());
                    holder.dateText.setText(item.getUploadDate());
                }
            }

            // A flag of "1" hides the switch, sets the status text to Acknowledged and shows the
            // selected icon. "0" only unchecks the switch. Any other value leaves these views as
            // they are.
            if (item.getAcknowledgeFlag().equalsIgnoreCase("1")) {
                holder.readSwitch.setVisibility(View.GONE);
                holder.readStatusText.setText("Acknowledged");
                holder.imageView.setBackgroundResource(R.drawable.doc_selected);
            } else if (item.getAcknowledgeFlag().equalsIgnoreCase("0")) {
                holder.readSwitch.setChecked(false);
            }

            // The listener reports the position captured at this bind together with the switch's
            // new state.
            holder.readSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                   @Override
                   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                       if (listener != null) {
                           listener.onItemChecked(position, isChecked);
                       }
                   }
               }
            );
        } else {
            holder.infoLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView never reuses one row's holder at
        // another position. Changes made for one document, such as the hidden switch on an
        // acknowledged row, therefore do not carry over to other rows.
        return position;
    }

    public class DocumentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView nameText;
        final TextView name1Text;
        final TextView dateText;
        final Switch readSwitch;
        final TextView readStatusText;
        final LinearLayout infoLayout;
        final ImageView imageView;

        public DocumentViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            nameText = itemView.findViewById(R.id.document_name);
            name1Text = itemView.findViewById(R.id.document_name1);
            dateText = itemView.findViewById(R.id.document_date);
            readSwitch = itemView.findViewById(R.id.document_read_switch);
            readStatusText = itemView.findViewById(R.id.document_tv_read);
            infoLayout = itemView.findViewById(R.id.document_linearlayout_information);
            imageView = itemView.findViewById(R.id.docuemnt_imageView);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current position, which can be
            // RecyclerView.NO_POSITION while adapter updates are pending.
            if (listener != null) {
                listener.onItemSelected(getAdapterPosition());
            }
        }
    }
}
