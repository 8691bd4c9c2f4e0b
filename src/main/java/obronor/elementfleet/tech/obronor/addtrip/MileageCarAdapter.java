/*
 * Fills a RecyclerView with one card per MileageData entry. Each card shows the car's name, unit
 * number, registration and status, plus either a missing-mileage count or a check mark. Every bind
 * decodes the car's Base64 image, then runs three steps in order: bindCarText sets the text,
 * bindCarLayout sizes the card for the compact or detailed mode, and bindCarSelection applies the
 * selected or unselected colors and image. Because bindCarSelection runs last, its image replaces
 * the one set earlier. The mode flag and the selected position are shared state that the setters
 * only store; they take effect on the next bind.
 */
package obronor.elementfleet.tech.obronor.addtrip;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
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

import obronor.elementfleet.tech.obronor.mileagereporting.model.MileageData;
import obronor.elementfleet.tech.obronor.utilities.FleetCodeMapper;

public class MileageCarAdapter extends RecyclerView.Adapter {
    private Context context;

    private LayoutInflater inflater;
    /**
     * Replaced in the constructor by the caller's own list, held by reference, so items the caller
     * later adds or removes show up on the next bind and in getItemCount.
     */
    private ArrayList<MileageData> cars = new ArrayList<>();
    /**
     * A value of -1 matches no adapter position, so no card looks selected until
     * setSelectedPosition is called.
     */
    private int selectedPosition = -1;

    /**
     * True selects the detailed card size in bindCarLayout; false selects the compact full-width
     * size.
     */
    private boolean showDetails;
    /**
     * Loaded once and started on the separator of each card bound in detailed mode.
     */
    private Animation fadeIn;

    MileageCarAdapter(Context context, ArrayList<MileageData> carsList){
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.cars = carsList;
        fadeIn = AnimationUtils.loadAnimation(context,R.anim.fade_in);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCarItem((CarViewHolder) holder, position);
    }

    /**
     * Every view type gets the same car item layout.
     */
    public CarViewHolder createHolder(ViewGroup parent, int viewType){
        View view = inflater.inflate(R.layout.mr_car_item, parent, false);
        return new CarViewHolder(view);
    }

    /**
     * Only stores the flag; cards already on screen keep their size until they are bound again.
     */
    void setShowDetails(boolean state){
        showDetails = state;
    }

    public void bindCarItem(CarViewHolder holder, int position){
        // Marks this holder as not recyclable, so RecyclerView does not reuse it for another
        // position.
        holder.setIsRecyclable(false);

        //Width used to match parent width
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The context must be an Activity or the cast above fails; this screen width in pixels is
        // what bindCarLayout uses to size the card.
        final int width = displayMetrics.widthPixels;

        // A position past the end of the list binds nothing and leaves the holder as inflated.
        if(position < cars.size()){
            MileageData car = cars.get(position);
            // The insert count must hold an integer string; null, empty or decimal text throws
            // NumberFormatException and stops the bind.
            int missingMilage = Integer.parseInt(car.getInsertCount());
            // The vehicle image is Base64; when the bytes can't be decoded the bitmap is null and the
            // drawable has no picture.
            final Bitmap bitmap = decodeImage(car.getVehicleImage());
            final Drawable unselectedDrawable = new BitmapDrawable(context.getResources(),bitmap);

            // Text first, then size, then selection: bindCarSelection sets the image background
            // again, so it must run after bindCarText.
            bindCarText(holder,car,missingMilage,unselectedDrawable);

            bindCarLayout(holder,car,width,missingMilage);

            bindCarSelection(holder,car,position,unselectedDrawable);

        }
    }

    private void bindCarText(CarViewHolder holder, MileageData car, int missingMilage, Drawable unselectedDrawable){
        // Model year, make and model joined by spaces; an empty model year leaves a leading space
        // that the trim below drops.
        String carName = car.getModelYear() + " " + car.getMake() + " " + car.getModel();

        holder.carNameText.setText(carName.trim());
        holder.carImage.setBackground(unselectedDrawable);

        String carModel = car.getUnitNumber();
        holder.unitNumberText.setText("#" + FleetCodeMapper.getOrNotAvailable(carModel));
        // The card carries its MileageData as a tag, so code holding only the view can get the car
        // back.
        holder.cardLayout.setTag(car);

        String noMilege = car.getStatus();
        holder.statusText.setText(noMilege);

        // State and number joined by a hyphen, for example state "AB" and number "123" give
        // "AB-123".
        String registration = car.getRegistrationState() + "-" + car.getRegistrationNumber();
        holder.registrationText.setText(FleetCodeMapper.getOrNotAvailable(registration));

        // An insert count of 3 shows "3" in the count text and hides the check; 0 or a negative
        // count shows the check instead.
        if (missingMilage > 0) {
            holder.countText.setVisibility(View.VISIBLE);
            holder.checkImage.setVisibility(View.GONE);
            holder.countText.setText(car.getInsertCount());
        }
        else {
            holder.checkImage.setVisibility(View.VISIBLE);
            holder.countText.setVisibility(View.GONE);
        }

        holder.summaryLayout.setVisibility(View.GONE);
        // Overwrites the plain name set above with the FleetCodeMapper result for the same trimmed
        // name.
        holder.carNameText.setText(FleetCodeMapper.getOrNotAvailable(carName.trim()));

        // Sets a 20 px margin on every side; bindCarLayout sets these params again, and in compact
        // mode replaces them.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(20,20,20,20);
        holder.parentLayout.setLayoutParams(layoutParams);
    }

    private void bindCarLayout(CarViewHolder holder, MileageData car, int width, int missingMilage){
        // Detailed mode: the card is 200 px narrower than the screen, for example 880 px on a 1080
        // px wide display, and 270 px tall, with a larger image and 13 sp text.
        if(showDetails) {
            holder.cardLayout.getLayoutParams().width = width-200;
            holder.cardLayout.getLayoutParams().height = 270;
            holder.mainLayout.setPadding(0,0,0,0);
            holder.cardLayout.setGravity(Gravity.CENTER);
            // The image size is given in dp and converted to pixels, so it scales with density,
            // while the card sizes above are raw pixels.
            holder.carImage.getLayoutParams().width = dpToPx(90);
            holder.carImage.getLayoutParams().height = dpToPx(30);

            // Needed because the image's layout params were changed in place rather than set anew.
            holder.carImage.requestLayout();
            holder.carNameText.setTextSize(13);
            holder.registrationText.setTextSize(13);
            holder.unitNumberText.setTextSize(13);

            // The fade-in runs on every bind in detailed mode, not only when the mode changes.
            holder.separatorView.startAnimation(fadeIn);
            holder.separatorView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(20,20,20,20);
            holder.parentLayout.setLayoutParams(layoutParams);
            // Same count-or-check rule as in bindCarText, applied again here.
            if (missingMilage > 0) {
                holder.countText.setVisibility(View.VISIBLE);
                holder.checkImage.setVisibility(View.GONE);
                holder.countText.setText(car.getInsertCount());
            } else {
                holder.checkImage.setVisibility(View.VISIBLE);
                holder.countText.setVisibility(View.GONE);
            }
        } else {

            // Compact mode: a smaller 60 by 20 dp image, 12 sp text, and a card as wide as the
            // screen.
            holder.carImage.getLayoutParams().width = dpToPx(60);
            holder.carImage.getLayoutParams().height = dpToPx(20);
            holder.carImage.requestLayout();
            holder.carNameText.setTextSize(12);
            holder.registrationText.setTextSize(12);
            holder.unitNumberText.setTextSize(12);

            holder.cardLayout.getLayoutParams().width = width;
            holder.cardLayout.getLayoutParams().height = 270;
            holder.mainLayout.setPadding(0,0,0,0);
            holder.cardLayout.setGravity(Gravity.CENTER);

            // The separator is shown only in detailed mode.
            holder.separatorView.setVisibility(View.GONE);
            if (missingMilage > 0) {
                holder.countText.setVisibility(View.VISIBLE);
                holder.checkImage.setVisibility(View.GONE);
                holder.countText.setText(car.getInsertCount());
            } else {
                holder.checkImage.setVisibility(View.VISIBLE);
                holder.countText.setVisibility(View.GONE);
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // In compact mode the item has only a 20 px right margin, instead of the 20 px margin
            // on every side used in detailed mode.
            layoutParams.setMargins(0, 0, 20, 0);
            holder.parentLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * The selected card gets a grey background, white text and the car's gray image; every other
     * card gets a white background, dark grey text and the normal image passed in.
     */
    private void bindCarSelection(CarViewHolder holder, MileageData car, int position, Drawable unselectedDrawable){
        // INVISIBLE rather than GONE keeps the marker's space when it is hidden, so the card
        // layout does not shift between states.
        holder.selectionImage.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);

        if (position == selectedPosition) {
            holder.cardLayout.setBackgroundColor(context.getResources().getColor(R.color.neutral_grey,context.getTheme()));
            holder.statusText.setTextColor(context.getResources().getColor(android.R.color.white,context.getTheme()));
            holder.carNameText.setTextColor(context.getResources().getColor(android.R.color.white,context.getTheme()));
            holder.registrationText.setTextColor(context.getResources().getColor(android.R.color.white,context.getTheme()));
            holder.unitNumberText.setTextColor(context.getResources().getColor(android.R.color.white,context.getTheme()));
            // The selected look uses a second Base64 image, the gray one, which is decoded on every bind of
            // the selected card.
            String carFinalImage = car.getVehicleImageGray();
            final Bitmap finalbitmap = decodeImage(carFinalImage);
            final Drawable selectedDrawable = new BitmapDrawable(context.getResources(),finalbitmap);
            holder.carImage.setBackground(selectedDrawable);
        } else {
            holder.cardLayout.setBackgroundColor(context.getResources().getColor(R.color.text_color_white,context.getTheme()));
            holder.statusText.setTextColor(context.getResources().getColor(R.color.primary_drak_grey,context.getTheme()));
            holder.carNameText.setTextColor(context.getResources().getColor(R.color.primary_drak_grey,context.getTheme()));
            holder.registrationText.setTextColor(context.getResources().getColor(R.color.primary_drak_grey,context.getTheme()));
            holder.unitNumberText.setTextColor(context.getResources().getColor(R.color.primary_drak_grey,context.getTheme()));
            holder.carImage.setBackground(unselectedDrawable);
        }
    }

    /**
     * Only stores the position; the old and new positions show the change only after they are
     * bound again.
     */
    void setSelectedPosition(int position){
        this.selectedPosition = position;
    }

    @Override
    public int getItemCount() {
        return cars.size();
    }

    public class CarViewHolder extends RecyclerView.ViewHolder{

        ImageView carImage, checkImage,selectionImage;
        TextView carNameText,statusText,registrationText,unitNumberText,countText;
        RelativeLayout cardLayout,summaryLayout,carItemLayout, mainLayout;
        View separatorView;
        LinearLayout parentLayout;

        /**
         * Looks up every child view once when the holder is created; the bind methods then use
         * these fields directly.
         */
        public CarViewHolder(View itemView){
            super(itemView);
            cardLayout = itemView.findViewById(R.id.fragment_mileage_cardview_with_click);
            carImage = itemView.findViewById(R.id.mileage_iv_car);
            checkImage = itemView.findViewById(R.id.mileage_iv_check);
            carNameText = itemView.findViewById(R.id.mileage_tv_carname);
            registrationText = itemView.findViewById(R.id.mileage_tv_registrationnumber);
            unitNumberText = itemView.findViewById(R.id.mileage_tv_unitnumber);
            statusText = itemView.findViewById(R.id.mileage_tv_status);
            countText = itemView.findViewById(R.id.mileage_tv_count);
            summaryLayout = itemView.findViewById(R.id.rl_mileage_summary);
            carItemLayout = itemView.findViewById(R.id.rl_caritem_layout);
            mainLayout = itemView.findViewById(R.id.mainConstrainstLayout);
            parentLayout = itemView.findViewById(R.id.mr_car_item_parent);
            separatorView = itemView.findViewById(R.id.mileage_separator);
            selectionImage = itemView.findViewById(R.id.vehicle_selection_image_linearlayout);

        }
    }


    /**
     * Decodes the Base64 text with the default flags, then the whole byte array as an image; text
     * that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
     */
    private Bitmap decodeImage(String encodedImage){
        byte[] decodeString = Base64.decode(encodedImage, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodeString,0,decodeString.length);
    }

    /**
     * Converts dp to pixels with the screen density and truncates, for example 90 dp at density
     * 2.0 gives 180 px and 30 dp at density 1.5 gives 45 px.
     */
    private int dpToPx(int dp) {
        Resources resources = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,resources.getDisplayMetrics());
    }

}
