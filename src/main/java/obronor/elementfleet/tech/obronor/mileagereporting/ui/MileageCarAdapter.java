/*
 * Lists vehicles as card rows and appends one extra summary row after the last vehicle.
 * onBindViewHolder reads the display width from the Activity. For vehicle positions it calls
 * bindItem to fill texts and sizes, then bindSelectedItem to apply the selected or normal colours.
 * For the final position it calls bindSummary. The setters change shared state (compact mode,
 * header, margins, inset, selected position) that the next bind reads; only setShowHeader(true)
 * and setExpanded request a rebind themselves.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.List;

import obronor.elementfleet.tech.obronor.mileagereporting.MileageCallback;
import obronor.elementfleet.tech.obronor.mileagereporting.model.MileageData;
import obronor.elementfleet.tech.obronor.utilities.FleetCodeMapper;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;

/**
 * MileageCarAdapter entry
 * A recyclerView adapter that holds mileage car items and binds to appropriate view controls .
 */

public class MileageCarAdapter extends RecyclerView.Adapter<MileageCarAdapter.CarViewHolder> {

    // view holder for the mileage car
    public class CarViewHolder extends RecyclerView.ViewHolder {
        final ImageView carImage;
        final RelativeLayout cardLayout;
        final TextView nameText;
        final TextView registrationText;
        final TextView unitText;
        final ImageView selectionImage;
        final ImageView checkImage;
        final TextView countText;
        final TextView statusText;
        final TextView summaryText;
        final RelativeLayout summaryLayout;
        final RelativeLayout itemLayout;
        final RelativeLayout constraintLayout;
        final TextView carStatusText;
        final LinearLayout itemParent;
        final View separator;
        CardView cardView;

        CarViewHolder(View itemView) {
            super(itemView);
            cardLayout = (RelativeLayout) itemView.findViewById(R.id.fragment_mileage_cardview_with_click);
            carImage = (ImageView) itemView.findViewById(R.id.mileage_iv_car);
            selectionImage = (ImageView) itemView.findViewById(R.id.vehicle_selection_image_linearlayout);
            checkImage = (ImageView) itemView.findViewById(R.id.mileage_iv_check);
            nameText = (TextView) itemView.findViewById(R.id.mileage_tv_carname);
            registrationText = (TextView) itemView.findViewById(R.id.mileage_tv_registrationnumber);
            summaryText = (TextView) itemView.findViewById(R.id.tv_mileage_summary);
            unitText = (TextView) itemView.findViewById(R.id.mileage_tv_unitnumber);
            statusText = (TextView) itemView.findViewById(R.id.mileage_tv_status);
            countText = (TextView) itemView.findViewById(R.id.mileage_tv_count);
            summaryLayout = (RelativeLayout) itemView.findViewById(R.id.rl_mileage_summary);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.rl_caritem_layout);
            constraintLayout = (RelativeLayout) itemView.findViewById(R.id.mainConstrainstLayout);
            itemParent = (LinearLayout) itemView.findViewById(R.id.mr_car_item_parent);
            separator = itemView.findViewById(R.id.mileage_separator);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            carStatusText = (TextView) itemView.findViewById(R.id.mileage_tv_car_status);
        }
    }

    private ArrayList<MileageData> items = new ArrayList<>();
    MileageCallback callback;
    boolean showHeader = false;
    private Context context;
    private LayoutInflater inflater;
    private boolean compact = false;
    /**
     * Row height in pixels. Summary rows with a header use it minus 50, and full-width vehicle
     * cards use it minus 40.
     */
    private int itemHeight = 270;
    /**
     * -1 means no row is selected.
     */
    private int selectedPosition = -1;
    private boolean expanded  = false;
    private int marginLeft = 22;
    private int marginRight = 32;
    private int marginTop = 32;
    private int marginBottom = 32;
    private int separatorTop = -3;
    /**
     * Pixels subtracted from the display width for compact cards.
     */
    private int cardInset = 200;
    /**
     * Display width in pixels, refreshed on every bind.
     */
    int screenWidth = 0;
    private Animation fadeInAnimation;

    public MileageCarAdapter(Context context, List<MileageData> initialData, MileageCallback callback) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The list must be an ArrayList or this cast throws. The caller's list object is kept and
        // shared with the caller.
        items = (ArrayList<MileageData>) initialData;
        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        this.callback = callback;
    }

    /**
     * Only switching the header on triggers a rebind. Switching it off takes effect at the next
     * bind requested elsewhere.
     */
    public void setShowHeader(boolean show) {
        showHeader = show;
        if (showHeader) {
            notifyDataSetChanged();
        }
    }

    // creates the viewholder
    @Override
    public CarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.mr_car_item, parent, false);
        return new CarViewHolder(itemView);
    }

    /**
     * Triggers no rebind, so the caller must notify the adapter for the new mode to appear.
     */
    public void setCompact(boolean mode) {
        compact = mode;
    }

    // binds data fields to the view holds
    @Override
    public void onBindViewHolder(final CarViewHolder holder, int position) {

        if (!items.isEmpty()) {

            // Marks the holder so RecyclerView keeps it out of its reuse pool.
            holder.setIsRecyclable(false);

            // get the screen width
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // The context must be an Activity or this cast throws. bindItem reads the width from
            // the screenWidth field, while bindSummary receives it as an argument.
            Activity mActivity = (Activity) context;
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;

            // A position equal to items.size() is the summary row added by getItemCount. For
            // example, with 3 vehicles, positions 0 to 2 are vehicles and 3 is the summary.
            if (position < items.size()) {
                MileageData cd = items.get(position);

                // insertCount must be a decimal integer string or parseInt throws
                // NumberFormatException.
                int count = Integer.parseInt(cd.getInsertCount());

                // The order matters: bindSelectedItem runs last and overrides the colours, car
                // image and selection image visibility that bindItem set.
                bindItem(holder, cd, count);
                bindSelectedItem(holder, cd, position);
            } else {
                bindSummary(holder, position, screenWidth);
            }
        }
    }

    private void bindSelectedItem(CarViewHolder holder, MileageData cd, int position) {

        // With the default -1 no vehicle matches, so every row gets the normal styling.
        if (position == selectedPosition) {

            holder.cardLayout.setBackgroundColor(context.getResources().getColor(R.color.neutral_grey, context.getTheme()));
            holder.statusText.setTextColor(context.getResources().getColor(android.R.color.white, context.getTheme()));
            holder.nameText.setTextColor(context.getResources().getColor(android.R.color.white, context.getTheme()));
            holder.carStatusText.setTextColor(context.getResources().getColor(android.R.color.white, context.getTheme()));
            holder.selectionImage.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A 60 px left margin and a separatorTop top margin (default -3) position the
            // selection image. bindItem applies the same values in compact mode.
            lp.setMargins(60, separatorTop, 0, 0);
            holder.selectionImage.setLayoutParams(lp);
            holder.registrationText.setTextColor(context.getResources().getColor(android.R.color.white, context.getTheme()));
            holder.unitText.setTextColor(context.getResources().getColor(android.R.color.white, context.getTheme()));
            Bitmap largeIcon = NetworkUtils.decodeBase64Image(cd.getVehicleImageGray());
            Drawable d = new BitmapDrawable(context.getResources(), largeIcon);
            holder.carImage.setBackground(d);

        } else {
            // Unselected rows show the colour image, while the selected row shows the gray
            // version.
            Bitmap largeIcon = NetworkUtils.decodeBase64Image(cd.getVehicleImage());
            Drawable d = new BitmapDrawable(context.getResources(), largeIcon);
            holder.carImage.setBackground(d);
            holder.cardLayout.setBackgroundColor(context.getResources().getColor(R.color.text_color_white, context.getTheme()));
            holder.statusText.setTextColor(context.getResources().getColor(R.color.primary_drak_grey, context.getTheme()));
            holder.nameText.setTextColor(context.getResources().getColor(R.color.primary_drak_grey, context.getTheme()));
            holder.carStatusText.setTextColor(context.getResources().getColor(R.color.primary_drak_grey, context.getTheme()));
            holder.selectionImage.setVisibility(View.GONE);
            holder.registrationText.setTextColor(context.getResources().getColor(R.color.primary_drak_grey, context.getTheme()));
            holder.unitText.setTextColor(context.getResources().getColor(R.color.primary_drak_grey, context.getTheme()));
            holder.carImage.setBackground(d);


        }
    }

    /**
     * The summary row reuses the vehicle row layout: the summary area is shown and the vehicle
     * details are hidden. When selected, it gets a grey background and white text.
     */
    private void bindSummary(final CarViewHolder holder, int position, int width) {

        if (selectedPosition == position) {

            holder.summaryLayout.setVisibility(View.VISIBLE);
            holder.itemLayout.setVisibility(View.GONE);
            holder.selectionImage.setVisibility(View.GONE);
            holder.summaryLayout.setBackgroundColor(context.getResources().getColor(R.color.neutral_grey, context.getTheme()));
            holder.summaryText.setTextColor(context.getResources().getColor(R.color.text_color_white, context.getTheme()));
            // Vehicle rows carry their MileageData as the card tag and the summary row carries
            // this string, so code reading the tag can tell the two apart.
            holder.cardLayout.setTag("Mileage Summary");
        } else {

            holder.summaryLayout.setVisibility(View.VISIBLE);
            holder.itemLayout.setVisibility(View.GONE);
            holder.selectionImage.setVisibility(View.GONE);
            holder.summaryLayout.setBackgroundColor(context.getResources().getColor(R.color.text_color_white, context.getTheme()));
            holder.cardLayout.setTag("Mileage Summary");

        }
        // Whenever any row is selected, the summary's outer card gets the white colour, whichever
        // row the selection is on.
        if (selectedPosition > -1) {
            holder.cardLayout.setBackgroundColor(context.getResources().getColor(R.color.text_color_white, context.getTheme()));
        }

        RelativeLayout.LayoutParams params;
        if (compact) {
            if (showHeader) {
                // The compact width is the display width minus cardInset. For example, 1080 px
                // with an inset of 200 gives 880 px. The height is 270 - 50 = 220 px with a
                // header, or 270 px without.
                params = new RelativeLayout.LayoutParams(width - cardInset, itemHeight - 50);
            } else if (!expanded) {
                    params = new RelativeLayout.LayoutParams(width - cardInset, itemHeight);
            } else {
                    params = new RelativeLayout.LayoutParams(width - cardInset, itemHeight);
            }
            params.setMargins(marginLeft, marginTop, marginRight, marginBottom);

            holder.cardView.setUseCompatPadding(false);

        } else {
            // A non-compact summary fills the display width at itemHeight, with no margins.
            params = new RelativeLayout.LayoutParams(width, itemHeight);
            params.setMargins(0, 0, 0, 0);

            holder.cardView.setUseCompatPadding(false);

        }

        holder.itemParent.setLayoutParams(params);
    }

    private void bindItem(CarViewHolder holder, MileageData cd, int count) {

        // Name of car
        String carName = cd.getModelYear() + " " + cd.getMake() + " " + cd.getModel();
        // Model year, make and model are joined with spaces and trimmed before going to the
        // mapper.
        holder.nameText.setText(FleetCodeMapper.getOrNotAvailable(carName.trim()));

        // Car image
        Bitmap largeIcon = NetworkUtils.decodeBase64Image(cd.getVehicleImage());
        Drawable d = new BitmapDrawable(context.getResources(), largeIcon);
        holder.carImage.setBackground(d);

        // Unit number
        String unitNumber = cd.getUnitNumber();
        if (unitNumber != null) {
            // The unit number gets a "# " prefix, and a null unit number clears the text.
            holder.unitText.setText("# " + FleetCodeMapper.getOrEmpty(unitNumber));
        } else {
            holder.unitText.setText("");
        }
        holder.cardLayout.setTag(cd);
        holder.cardLayout.setGravity(Gravity.CENTER);

        // Status
        holder.statusText.setText(cd.getStatus());

        // Registration number
        String regNumber = "-";
        // For example, state "TX" with number "ABC123" gives "TX-ABC123", number only gives
        // "ABC123", and state only gives "TX-".
        if (cd.getRegistrationState() != null && !cd.getRegistrationState().isEmpty()) {
            regNumber = cd.getRegistrationState() + "-";
        }
        if (cd.getRegistrationNumber() != null && !cd.getRegistrationNumber().isEmpty()) {
            regNumber = (regNumber.equals("-") ? "" : regNumber) + cd.getRegistrationNumber();
        }
        // Only the bare "-" placeholder, meaning neither part was present, leaves the field empty.
        if (!regNumber.equalsIgnoreCase(null) && !regNumber.equalsIgnoreCase("-")) {
            holder.registrationText.setText(FleetCodeMapper.getOrEmpty(regNumber));
        } else {
            holder.registrationText.setText("");
        }

        // A positive count shows the count badge and hides the check image, while zero or a
        // negative count shows the check image.
        if (count > 0) {
            holder.countText.setVisibility(View.VISIBLE);
            holder.checkImage.setVisibility(View.GONE);
            holder.countText.setText(cd.getInsertCount());
        } else {
            holder.checkImage.setVisibility(View.VISIBLE);
            holder.countText.setVisibility(View.GONE);
        }

        // Hides the summary area that bindSummary shows, because vehicle and summary rows share
        // one layout.
        holder.summaryLayout.setVisibility(View.GONE);

        // Compact cards wrap their content with the stored margins, and the card is display width
        // minus cardInset wide and itemHeight tall.
        if (compact) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(marginLeft, marginTop, marginRight, marginBottom);

            holder.itemParent.setLayoutParams(params);

            holder.cardLayout.getLayoutParams().width = screenWidth - cardInset;
            holder.cardLayout.getLayoutParams().height = itemHeight;

            holder.cardView.setUseCompatPadding(false);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(60, separatorTop, 0, 0);
            holder.selectionImage.setLayoutParams(lp);


        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            holder.itemParent.setLayoutParams(params);
            // Full mode uses the whole display width and itemHeight - 40, which is 230 px by
            // default. The selection image is hidden here, but bindSelectedItem shows it again for
            // the selected row.
            holder.cardLayout.getLayoutParams().width = screenWidth;
            holder.cardLayout.getLayoutParams().height = (itemHeight - 40);
            holder.selectionImage.setVisibility(View.GONE);
                holder.cardView.setUseCompatPadding(false);
        }

        // A null assignment or the literal text "null" shows the assigned string, and any other
        // value shows the unassigned string.
        if (cd.getAssignmentInfo() == null || cd.getAssignmentInfo().equalsIgnoreCase("null")) {
            holder.carStatusText.setText(context.getString(R.string.assigned));
        } else {
            holder.carStatusText.setText(context.getString(R.string.unassigned));
        }
    }

    /**
     * Stores left as marginLeft, the second argument as marginTop and the fourth as marginBottom.
     * marginRight keeps its current value, and the screenWidth argument is not stored.
     */
    public void setMargins(int left, int right, int screenWidth, int marTop) {
            marginLeft = left;
            marginTop = right;
            marginBottom = marTop;
    }

    public void setSeparatorTop(int newSepTop) {
        separatorTop = newSepTop;
    }

    /**
     * An inset of zero or less becomes 0, which makes compact cards the full display width.
     */
    public void setCardInset(int inset) {
        if (inset > 0) {
            cardInset = inset;
        } else {
            cardInset = 0;
        }
    }

    /**
     * Does not notify the adapter, so the new selection appears only after the caller requests a
     * rebind.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    // one extra row at the end for the mileage summary
    @Override
    public int getItemCount() {
        // An empty list gives 0 rows, so the summary row appears only when there is at least one
        // vehicle.
        if (!items.isEmpty()) {
            return items.size() + 1;
        } else {
            return items.size();
        }
    }

    /**
     * Only vehicle positions are valid: the summary position equals items.size(), so ArrayList.get
     * throws IndexOutOfBoundsException for it.
     */
    public MileageData getItem(int position) {
        return items.get(position);
    }

    /**
     * expanded is read only in bindSummary, and this setter rebinds every row.
     */
    public void setExpanded(boolean val) {
        expanded = val;
        notifyDataSetChanged();
    }
}
