/*
 * Builds the rows of a filter list from pairs of (kind, text). A pair whose first value is "Title"
 * gives a grey header. A "Button" pair gives a right-aligned text button that reports clicks to
 * the registered item listener. Any other value gives a row with an icon, a title and a checkbox,
 * ticked when the title cut before its bracket is in selectedNames. getView builds every row fresh
 * and then fills the icon through the iconView field that createCheckRow has just set, so those
 * two calls must stay in that order.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FilterListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Pair<String,String>> items;
    /**
     * Points at the icon view of the check row built last; getView fills it straight after
     * createCheckRow, before another row can replace it.
     */
    private ImageView iconView;
    /**
     * Button of the row built last by createButtonRow; updateButtonColor only reaches this one.
     */
    private Button button;
    /**
     * Holders passed to ImageLoader as callbacks in the constructor; getView reads their bitmaps
     * each time a check row is built, so a row shows whatever its holder has at that moment.
     */
    private BitmapHolder walkThruIcon, swtIcon, shoutOutIcon, launcherIcon, surveyIcon;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Held by reference from the caller, so the caller's later changes show up in newly built
     * check rows and in the button colour, the latter only after updateButtonColor.
     */
    private ArrayList<String> selectedNames;

    public FilterListAdapter(Context context, ArrayList<Pair<String,String>> items, ArrayList<String> selectedNames) {
        this.context = context;
        this.items = items;
        this.selectedNames = selectedNames;
        walkThruIcon = new BitmapHolder();
        swtIcon = new BitmapHolder();
        shoutOutIcon = new BitmapHolder();
        launcherIcon = new BitmapHolder();
        surveyIcon = new BitmapHolder();
        // Five loads start here, one per icon kind, each delivering into its own holder.
        ImageLoader.getInstance().loadImageCallback(ImageKeys.WALK_THRU_ICON, walkThruIcon);
        ImageLoader.getInstance().loadImageCallback(ImageKeys.SWT_ICON, swtIcon);
        ImageLoader.getInstance().loadImageCallback(ImageKeys.SHOUT_OUT_ICON, shoutOutIcon);
        ImageLoader.getInstance().loadImageCallback(ImageKeys.LAUNCHER_ICON, launcherIcon);
        ImageLoader.getInstance().loadImageCallback(ImageKeys.SURVEY_ICON, surveyIcon);
    }

    private RelativeLayout createTitleRow(String text){
        // Same 15 dp padding on all four sides of the header text.
        int six = ViewUtils2.dpToPx(15);
        //container view
        RelativeLayout containerLayout = new RelativeLayout(context);

        //Title view
        TextView titleView = new TextView(context);
        titleView.setText(text);
        titleView.setTextColor(Color.GRAY);
        titleView.setTextSize(16.0F);
        titleView.setBackgroundColor(Color.WHITE);
        titleView.setPadding(six,six,six,six);
        // Width fills the row and height wraps the text.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        titleView.setLayoutParams(params);
        containerLayout.addView(titleView);

        return containerLayout;
    }

    private RelativeLayout createButtonRow(String text){
        int five = ViewUtils2.dpToPx(15);
        //container view
        RelativeLayout containerLayout = new RelativeLayout(context);

        LinearLayout buttonLayout = new LinearLayout(context);
        ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        buttonLayout.setLayoutParams(params2);
        buttonLayout.setBackgroundColor(Color.WHITE);
        // Right gravity on the vertical layout pushes the wrap-content button to the right edge.
        buttonLayout.setGravity(Gravity.RIGHT);

        button = new Button(context);
        button.setText(text);
        button.setTextSize(14.0F);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(five,five,five,five);
        button.setGravity(Gravity.RIGHT);
        // Grey text shows that nothing is selected; otherwise the button keeps its default text
        // colour until updateButtonColor sets black.
        if(selectedNames.isEmpty()){
            button.setTextColor(Color.GRAY);

        }

        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        button.setLayoutParams(params3);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(itemClickListener!=null){
                    // The listener receives a null parent and view with position 0 and id 0, so it
                    // must not rely on those arguments to identify the clicked row.
                    itemClickListener.onItemClick(null, null, 0,0);
                }
                Logger.debug("");
            }
        });
        buttonLayout.addView(button);
        containerLayout.addView(buttonLayout);

        return containerLayout;

    }

    private RelativeLayout createCheckRow(String text){
        int four = ViewUtils2.dpToPx(5);
        //overall row layout
        RelativeLayout overallLayout = new RelativeLayout(context);
        // Blocking focus to children keeps the row itself as the click target in the list; the
        // title and checkbox are also made non-focusable and non-clickable below.
        overallLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Horizontal padding of 7 is in raw pixels, while vertical padding is 5 dp.
        overallLayout.setPadding(7,four,7,four);

        //linear layout for icon and title
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        //layout for icon
        LinearLayout iconLayout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        int fifteen = ViewUtils2.dpToPx(15);
        iconLayout.setPadding(fifteen, fifteen, fifteen, fifteen);
        params.gravity = (Gravity.LEFT);
        params.gravity = (Gravity.CENTER);
        iconLayout.setLayoutParams(params);
        iconView = new ImageView(context);
        // Of the three ids set in this row, only the checkbox id is referred to again here, by the
        // LEFT_OF rule below.
        iconView.setId(R.id.abbi_walk_power_mode_image_view);
        iconLayout.addView(iconView);

        //Linear layout for title
        LinearLayout titleTypeLayout = new LinearLayout(context);
        ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleTypeLayout.setOrientation(LinearLayout.VERTICAL);
        titleTypeLayout.setPadding(four, 0 , four , 0);
        titleTypeLayout.setLayoutParams(params1);
        //title view
        TextView titleView = new TextView(context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        titleView.setText(text);
        // Elevation goes through the support library; any failure, including a missing class, is
        // only logged and the row is still built.
        try {
            android.support.v4.view.ViewCompat.setElevation(titleView, 0);
        } catch (Throwable t){
            Logger.error(t.getMessage());
        }
        titleView.setTextColor(Color.parseColor(UiConstants.colorDarkText));
        titleView.setTextSize(20.0F);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(params2);
        titleTypeLayout.addView(titleView);

        //add icon layout and title layout to linear layout
        linearLayout.addView(iconLayout);
        linearLayout.addView(titleTypeLayout);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // On API 17 and up, the row is forced left-to-right and the icon-and-title block is kept
        // left of the checkbox and at the parent's start. Below that, no rules are added and the
        // block takes the RelativeLayout default position at the top left.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                overallLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } catch (Throwable t){
                Logger.error(t.getMessage());
            }
            overallLayout.setTextDirection(View.TEXT_DIRECTION_LTR);
            params3.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_check_box_view);
            params3.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        }
        linearLayout.setLayoutParams(params3);
        // The margin still applies because the view holds this same params object and reads it at
        // layout time.
        params3.setMargins(0, 0, four, 0);
        overallLayout.addView(linearLayout);

        //checkbox for right side
        CheckBox checkBox = new CheckBox(context);
        checkBox.setGravity(Gravity.CENTER);
        checkBox.setId(R.id.abbi_walk_power_mode_check_box_view);
        checkBox.setPadding(four, four , four*2, four);
        // Anchors the checkbox to the right edge, centred vertically.
        RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params5.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
        params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        checkBox.setLayoutParams(params5);
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);
        // The checkbox cannot be clicked, so taps go to the list row; the checkbox only displays
        // the state taken from selectedNames.
        checkBox.setClickable(false);

        //checks to see if row is checked
        String noBracketsText = text.substring(0,text.indexOf("(")-1);
        if(selectedNames.contains(noBracketsText)){
            checkBox.setChecked(true);
        }

        // The minus sign marks the state as absent, so the first colour applies when unchecked and
        // the second when checked.
        int[][] states = new int[][] {
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}
        };

        int[] colors = new int[] {
                Color.parseColor(UiConstants.colorDivider),
                Color.parseColor(UiConstants.colorBlueAlt)
        };

        ColorStateList checkBoxTintList = new ColorStateList(states, colors);
        android.support.v4.widget.CompoundButtonCompat.setButtonTintList(checkBox, checkBoxTintList);


        overallLayout.addView(checkBox);
        overallLayout.setBackgroundColor(Color.WHITE);
        return overallLayout;
    }

    /**
     * Draws a 23 dp circle filled with the given colour string; Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse.
     */
    private GradientDrawable createCircleIcon(String colorStatus) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        int size = ViewUtils2.dpToPx(23);
        shape.setSize(size, size);
        shape.setColor(Color.parseColor(colorStatus));
        return shape;
    }

    /**
     * Same as the circle but square; getView uses it for any check-row kind it does not name, so
     * that kind must be a colour string.
     */
    private GradientDrawable createSquareIcon(String colorStatus) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        int size = ViewUtils2.dpToPx(23);
        shape.setSize(size, size);
        shape.setColor(Color.parseColor(colorStatus));
        return shape;
    }

    /**
     * Call this after changing selectedNames; it does nothing until a button row has been built.
     */
    public void updateButtonColor(){
        if(button!=null){
            if(!selectedNames.isEmpty()) {
                button.setTextColor(Color.BLACK);
            } else {
                button.setTextColor(Color.GRAY);
            }
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) { this.itemClickListener = listener; }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            Pair<String,String> item = items.get(position);
            // Title and Button rows return at once and never use convertView.
            switch (item.first) {
                case "Title":
                    return createTitleRow(item.second);
                case "Button":
                    return createButtonRow(item.second);
                default:
                    // Assigned before the icon is set, so if icon creation throws, the catch keeps
                    // this row and returns it without an icon.
                    view = createCheckRow(item.second);
                    if (iconView != null) {
                        switch (item.first) {
                            case "WalkThru":
                                iconView.setImageDrawable(new BitmapDrawable(context.getResources(), walkThruIcon.getBitmap()));
                                break;
                            case "SWT":
                                iconView.setImageDrawable(new BitmapDrawable(context.getResources(), swtIcon.getBitmap()));
                                break;
                            case "ShoutOut":
                                iconView.setImageDrawable(new BitmapDrawable(context.getResources(), shoutOutIcon.getBitmap()));
                                break;
                            case "Launcher":
                                iconView.setImageDrawable(new BitmapDrawable(context.getResources(), launcherIcon.getBitmap()));
                                break;
                            case "Survey":
                                iconView.setImageDrawable(new BitmapDrawable(context.getResources(), surveyIcon.getBitmap()));
                                break;
                            // These are the same two strings ScreenItemAdapter passes to
                            // createColorCircle, and here they get a circle instead of a square.
                            case "#FF00EB97":
                            case "#FFFF6060":
                                iconView.setImageDrawable(createCircleIcon(item.first));
                                break;
                            default:
                                // Any other kind is parsed as a colour; a kind that is neither an
                                // icon name nor a colour makes parseColor throw, and the row is
                                // returned without an icon.
                                iconView.setImageDrawable(createSquareIcon(item.first));
                        }
                    }
            }
        } catch (Exception e) {
            Logger.error("Failed to create filter "+e.getMessage());
            // If building failed before any row existed and no recycled view was given, an empty
            // View is returned so the list never receives null.
            if (view == null) {
                view = new View(context);
            }
        }

        return view;
    }
}
