/*
 * Feeds a ViewPager with one card per Vehicle and highlights the card at selectedPosition.
 * instantiateItem inflates and fills each card. The selected card gets white text on grey, the
 * arrow, and the colour image. Every other card gets grey text on white, no arrow, and the grey
 * image. setSelectedPosition only stores the index. Because getItemPosition always returns
 * POSITION_NONE, a later notifyDataSetChanged makes the pager destroy and rebuild every card, and
 * that rebuild applies the new highlight. Vehicle images arrive as Base64 strings and are decoded
 * again each time a card is built.
 */
package obronor.elementfleet.tech.obronor.vehicle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.List;

import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.utilities.FleetCodeMapper;

public class VehicleCardPagerAdapter extends PagerAdapter {

    /**
     * These view fields are overwritten by each instantiateItem call, so they always point at the
     * most recently built card, not at any particular position.
     */
    ViewGroup cardView;
    NotificationListener callback;
    VehicleFragment listener;
    RelativeLayout cardContainer;
    TextView statusText, numberText, licensePlateText, countText, modelText;
    ImageView carImage;
    ImageView checkIcon;
    View separatorView;
    LinearLayout vehicleLayout;
    List<Vehicle> vehicles;
    private Context context;

    /**
     * Index into vehicles of the highlighted card; the first card is highlighted until
     * setSelectedPosition changes it.
     */
    private int selectedPosition = 0;
    /**
     * The 270 is replaced in the constructor. For example, on a display with density 2.75, 88 dp
     * becomes 242 pixels.
     */
    private int cardHeight = 270;

    public VehicleCardPagerAdapter(List<Vehicle> vehicles, Context context, VehicleFragment vf, NotificationListener callback) {
        this.vehicles = vehicles;
        this.context = context;
        this.listener = vf;
        this.callback = callback;
        cardHeight = dpToPx(88);
    }

    @Override
    public int getCount() {
        return vehicles.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the card view itself as the page key, so an identity check is
        // enough here.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Text colour and background colour are swapped between the selected card and the others,
        // so the selected card reads as inverted.
        int color = position == selectedPosition ? context.getResources().getColor(R.color.text_color_white) : context.getResources().getColor(R.color.neutral_grey);
        int layoutColor = position == selectedPosition ? context.getResources().getColor(R.color.neutral_grey) : context.getResources().getColor(R.color.text_color_white);
        cardView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.cardview_vehicle, container, false);
        cardContainer = cardView.findViewById(R.id.cardview_vehicle_cardview);
        cardContainer.setTag(position);
        RelativeLayout layout_caritem = cardView.findViewById(R.id.rl_caritem_layout);
        ImageView arrowIcon = cardView.findViewById(R.id.vehicle_sel_arrow);
        if (position == selectedPosition) arrowIcon.setVisibility(View.VISIBLE);
        else arrowIcon.setVisibility(View.GONE);
        layout_caritem.setBackgroundColor(layoutColor);
        countText = cardView.findViewById(R.id.cardview_vehicle_tv_count);
        statusText = cardView.findViewById(R.id.vehicle_status);
        carImage = cardView.findViewById(R.id.vehicle_car);
        checkIcon = cardView.findViewById(R.id.vehicle_check);
        separatorView = cardView.findViewById(R.id.separator_view);
        vehicleLayout = cardView.findViewById(R.id.layout_vehicle);

        // Fixes the row to cardHeight pixels, overriding whatever height the layout file gives it.
        layout_caritem.getLayoutParams().height = cardHeight;
        layout_caritem.setGravity(Gravity.CENTER);

        // decodeImage returns null for a null or undecodable string, and the resulting drawable
        // then draws nothing instead of failing.
        String carImageStr = position == selectedPosition ? vehicles.get(position).getVehicleImage() : vehicles.get(position).getVehicleImageGray();
        Bitmap carBitmap = decodeImage(carImageStr);
        Drawable drawable = new BitmapDrawable(context.getResources(), carBitmap);
        carImage.setBackground(drawable);

        // Both counts are strings. For example, "2" recalls and "1" PM give a badge of 3, and a
        // total of 0 hides the badge. If either count is null or not a number, the exception is
        // only logged and the badge keeps the layout's default state.
        try {
            int totalCount = Integer.parseInt(vehicles.get(position).getRecallCount()) + Integer.parseInt(vehicles.get(position).getPmCount());
            if (totalCount > 0) {
                countText.setVisibility(View.VISIBLE);
                countText.setText(String.valueOf(totalCount));
            } else {
                countText.setVisibility(View.GONE);
            }
        } catch (NumberFormatException ne) {
            Log.d("NumFormatEx", ne.toString());
        }
        statusText.setText(FleetCodeMapper.getOrEmpty(vehicles.get(position).getStatus()));
        statusText.setTextColor(color);

        numberText = cardView.findViewById(R.id.cardview_vehicle_textview_number);
        numberText.setTextColor(color);
        numberText.setText(FleetCodeMapper.getOrEmpty("# " + vehicles.get(position).getUnitNo().trim()));

        modelText = cardView.findViewById(R.id.cardview_vehicle_textview_model);
        modelText.setText(FleetCodeMapper.getOrEmpty(vehicles.get(position).getYear().trim() + " " +
                vehicles.get(position).getMake().trim() + " " + vehicles.get(position).getModel().trim()));
        modelText.setTextColor(color);

        licensePlateText = cardView.findViewById(R.id.cardview_vehicle_textview_licensePlate);
        licensePlateText.setTextColor(color);
        // Joins the prefix and the plate with a dash, and adds the dash only after a non-empty
        // prefix. For example, "AB" and "123" give "AB-123", and a prefix alone gives "AB-".
        String licenseText = "";
        if (vehicles.get(position).getLicensePlatePrefix() != null && !vehicles.get(position).getLicensePlatePrefix().equalsIgnoreCase("")) {
            licenseText += vehicles.get(position).getLicensePlatePrefix() + "-";
        }
        if (vehicles.get(position).getLicensePlate() != null && !vehicles.get(position).getLicensePlate().equalsIgnoreCase("")) {
            licenseText += vehicles.get(position).getLicensePlate();
        }
        licensePlateText.setText(FleetCodeMapper.getOrEmpty(licenseText));

        // A PagerAdapter must add the page to the container itself before returning it.
        container.addView(cardView);

        return cardView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Stores the index without redrawing anything; cards already built keep their old colours
     * until they are instantiated again.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public Vehicle getVehicle(int position) {
        return vehicles.get(position);
    }

    /**
     * Returns null for null input or invalid Base64, since Base64.decode throws
     * IllegalArgumentException for those. BitmapFactory also yields null when the bytes are not a
     * supported image.
     */
    private Bitmap decodeImage(String imgString) {
        if (imgString == null) return null;
        byte[] data;
        try {
            data = Base64.decode(imgString, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        return bitmap;
    }

    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Reports every page as changed, so notifyDataSetChanged rebuilds all cards rather than
     * reusing views that still carry the old highlight.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
