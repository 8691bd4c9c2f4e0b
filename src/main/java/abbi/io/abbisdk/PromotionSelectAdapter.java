/*
 * Backs a list of promotions with one row per item, built in code, and narrows that list in two
 * stages. First, applyFilters rebuilds a base set from the full copy taken at construction, using
 * type, publish-state and label filters. Then filter narrows that base by search text. The list
 * passed to the constructor is the one rows read from, and both stages refill it in place before
 * calling notifyDataSetChanged. Row contents depend on the integer mode: modes 2 and 4 add a
 * checkbox whose state comes from the shared checkedStates map, and modes 6 and 7 add a text
 * button.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class PromotionSelectAdapter extends BaseAdapter {
    private Context context;

    /**
     * Child views of the row currently being built or filled. getView reassigns them on every
     * call, so they only point at the right row during that call.
     */
    private TextView titleView;
    private TextView typeView;
    private ImageView imageView;

    /**
     * The list that getCount, getItem, getItemId and getView read.
     */
    private ArrayList<WMPromotionObject> promotions;
    private ArrayList<WMPromotionObject> filteredPromotions;
    private ArrayList<WMPromotionObject> selectedPromotions;
    private ArrayList<WMPromotionObject> allPromotions;
    private ArrayList<WMPromotionObject> displayedPromotions;//current promotions based on admin filter.

    private int mode;
    /**
     * Stays null in modes other than 2 and 4, because only those modes build a checkbox.
     */
    private CheckBox checkBox;
    private Button showButton;
    /**
     * Checked state per promotion id, shared with the caller. getView reads it, and filter removes
     * entries whose promotions no longer match the search.
     */
    private final HashMap<Long, Boolean> checkedStates;

    public PromotionSelectAdapter(Context context, ArrayList<WMPromotionObject> promotions, int mode, HashMap<Long, Boolean> checkedStates) {
        this.context = context;
        this.promotions = promotions;
        // filteredPromotions and selectedPromotions point at the same list object as promotions.
        // Clearing and refilling either one in filter or applyFilters therefore changes the rows
        // shown, and also changes the caller's list.
        filteredPromotions = promotions;
        selectedPromotions = promotions; // save the select list that the admin selected.
        // A separate copy, so it keeps every promotion even after the shared list is cleared;
        // applyFilters always starts from it.
        allPromotions = new ArrayList<>(filteredPromotions); //hold all Promotions, mainly to filter by admin.
        // Also a copy, used as the source by filter. It must be separate because filter clears the
        // shared list before refilling it.
        displayedPromotions = new ArrayList<>(filteredPromotions); //initialize to all promos for the beginning.
        this.mode = mode;
        this.checkedStates = checkedStates;
    }

    /**
     * Builds the row layout; recycled rows are filled from it.
     *
     * @return the view
     */
    private RelativeLayout createItemLayout() {
        // Which parts are built depends on mode: mode 4 leaves out the type line and the status
        // image, modes 2 and 4 add a checkbox, and modes 6 and 7 add a button.
        int padding = ViewUtils2.toPx(5);
        RelativeLayout main = new RelativeLayout(context);
        main.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);//keep the checkbox from taking focus
        main.setPadding(7, padding, 7, padding);

        LinearLayout itemLayout = new LinearLayout(context);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout imageContainer = new LinearLayout(context);
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int itemPadding = ViewUtils2.toPx(15);
        imageContainer.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
        imageLayoutParams.gravity = Gravity.LEFT;
        imageLayoutParams.gravity = Gravity.CENTER;

        imageContainer.setLayoutParams(imageLayoutParams);

        imageView = new ImageView(context);
        // The ids set on the children let getView find them again with findViewById when a row is
        // recycled.
        imageView.setId(R.id.abbi_walk_power_mode_image_view);

        imageContainer.addView(imageView);


        LinearLayout titleContainer = new LinearLayout(context);
        ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        titleContainer.setOrientation(LinearLayout.VERTICAL);
        titleContainer.setPadding(padding, 0, padding, 0);
        titleContainer.setLayoutParams(containerParams);

        titleView = new TextView(context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        titleView.setText("promotion title");
        // Wrapped in a catch of Throwable, so any failure here, including a linkage error, is only
        // logged and the row is still built.
        try {
            android.support.v4.view.ViewCompat.setLayoutDirection(titleView, android.support.v4.view.ViewCompat.LAYOUT_DIRECTION_LTR);
        } catch (Throwable e) {
            Logger.error(e.getMessage());
        }
        titleView.setTextColor(Color.parseColor(UiConstants.colorDarkText));
        titleView.setTextSize(20);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(titleParams);
        titleContainer.addView(titleView);

        typeView = new TextView(context);
        typeView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);

        typeView.setPadding(0, padding / 2, 0, 0);
        typeView.setText("promotion type");
        typeView.setTextColor(Color.parseColor(UiConstants.colorTranslucentDark));
        typeView.setTextSize(12);

        RelativeLayout.LayoutParams typeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        typeParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.abbi_walk_power_mode_promotion_title_row_list);
        typeView.setLayoutParams(typeParams);
        // Mode 4 rows show only the title; in other modes the type line sits under it in the
        // vertical container.
        if (mode != 4) {
            titleContainer.addView(typeView);
        }


        if (mode != 4) { //mode 4 doesn't have status circle
            itemLayout.addView(imageContainer);
        }
        itemLayout.addView(titleContainer);

        itemLayout.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // setLayoutDirection, setTextDirection and the start-relative rule exist only from API 17.
        // On older devices the item layout therefore gets no positioning rules and is not placed
        // left of the checkbox.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                main.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
            } catch (Throwable ignored) {
                Logger.error(ignored.getMessage());
            }
            main.setTextDirection(View.TEXT_DIRECTION_LTR);
            // Placing the text left of the checkbox keeps long titles from running under it. In
            // modes without a checkbox, no sibling carries this id.
            itemParams.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_check_box_view);
            itemParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        }

        itemLayout.setLayoutParams(itemParams);

        // itemParams is already attached to itemLayout, so a margin set afterwards still applies
        // when the layout is measured.
        itemParams.setMargins(0, 0, padding, 0);

        main.addView(itemLayout);

        if (mode == 2 || mode == 4) {
            checkBox = new CheckBox(context);
            checkBox.setGravity(Gravity.CENTER);
            checkBox.setId(R.id.abbi_walk_power_mode_check_box_view);
            checkBox.setPadding(padding, padding, padding * 2, padding);
            RelativeLayout.LayoutParams checkBoxParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            checkBoxParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            checkBoxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            checkBox.setLayoutParams(checkBoxParams);

            checkBox.setFocusable(false);
            checkBox.setFocusableInTouchMode(false);
            // The checkbox ignores touches. Its state is set only from checkedStates in getView,
            // so toggling it means updating that map and refreshing the adapter.
            checkBox.setClickable(false);

            // The first state set uses the negated attribute, so it matches rows that are not
            // checked. State sets are matched in order, so the unchecked color is listed first.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}
                    },
                    new int[]{
                            Color.parseColor(UiConstants.colorDivider), //unchecked
                            Color.parseColor(UiConstants.colorBlueAlt) //checked
                    }
            );

            android.support.v4.widget.CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);

            main.addView(checkBox);
        }

        if (mode == 6 || mode == 7) {
            showButton = new Button(context);
            showButton.setBackgroundColor(Color.TRANSPARENT);
            showButton.setGravity(Gravity.CENTER);
            showButton.setId(R.id.abbi_walk_power_mode_show_button_view);
            showButton.setPadding(padding, padding, padding * 2, padding);
            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            buttonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            showButton.setLayoutParams(buttonParams);

            showButton.setFocusable(false);
            showButton.setFocusableInTouchMode(false);
            showButton.setClickable(false);

            // Mode 6 labels the button "Recapture" and mode 7 labels it "Show". Like the checkbox,
            // it is not clickable itself.
            String buttonText = (mode == 6) ? "Recapture" : "Show";
            showButton.setText(buttonText);

            main.addView(showButton);
        }

        return main;
    }

    /**
     * Keeps promotions whose label list contains the label id parsed as a long. Promotions with
     * null labels are dropped, and a label id that is not a number throws NumberFormatException,
     * which the caller's catch logs.
     */
    private ArrayList<WMPromotionObject> filterByLabel(ArrayList<WMPromotionObject> promoList, String label) {
        ArrayList<WMPromotionObject> filteredList = new ArrayList<>();

        for (WMPromotionObject promotion : promoList) {
            if (promotion.getLabels() != null) {
                if (promotion.getLabels().contains(Long.parseLong(label))) {
                    filteredList.add(promotion);
                }
            }
        }
        return filteredList;
    }

    /**
     * Keeps a promotion when its class matches any selected type name, compared as exact strings.
     * "Survey" covers both NATIVE_SURVEY and SURVEY, and promotions with a null class are dropped.
     */
    private ArrayList<WMPromotionObject> filterByType(ArrayList<WMPromotionObject> promoList, ArrayList selectedFilters) {
        ArrayList<WMPromotionObject> filteredList = new ArrayList<>();

        for (WMPromotionObject promotion : promoList) {
            if (promotion.getCls() != null) {
                if ((selectedFilters.contains("Smart Walk-Thru") && promotion.getCls().equals(ModeTypes.ExperienceType.SWT))
                        || (selectedFilters.contains("Walk-Thru") && promotion.getCls().equals(ModeTypes.ExperienceType.WALKTHROUGH))
                        || (selectedFilters.contains("ShoutOut") && promotion.getCls().equals(ModeTypes.ExperienceType.PROMOTION))
                        || (selectedFilters.contains("Launcher") && promotion.getCls().equals(ModeTypes.ExperienceType.LAUNCHER))
                        || (selectedFilters.contains("Survey") && (promotion.getCls().equals(ModeTypes.ExperienceType.NATIVE_SURVEY) || promotion.getCls().equals(ModeTypes.ExperienceType.SURVEY)))) {

                    filteredList.add(promotion);
                }
            }
        }
        return filteredList;
    }

    /**
     * Creates a filled status circle in the given color.
     *
     * @param color color string as accepted by Color.parseColor
     * @return GradientDrawable object to draw in the Activity.
     */
    private GradientDrawable createColorCircle(String color) {
        // A new drawable is built on every call, and getView calls this for each row it binds
        // outside mode 4.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);

        int sizeInPixels = ViewUtils2.toPx(23);
        gradientDrawable.setSize(sizeInPixels, sizeInPixels);

        gradientDrawable.setColor(Color.parseColor(color));

        return gradientDrawable;
    }

    /**
     * Active promotions pass under "Published" and inactive ones under "Not Published". Selecting
     * both keeps everything; a list with neither keeps nothing.
     */
    private ArrayList<WMPromotionObject> filterByPublishState(ArrayList<WMPromotionObject> promoList, ArrayList selectedFilters) {
        ArrayList<WMPromotionObject> filteredList = new ArrayList<>();

        for (WMPromotionObject promotion : promoList) {
            if ((selectedFilters.contains("Published") && promotion.isActive()) ||
                    (selectedFilters.contains("Not Published") && !promotion.isActive())) {
                filteredList.add(promotion);
            }
        }
        return filteredList;
    }

    @Override
    public int getCount() {
        return promotions.size();
    }

    @Override
    public Object getItem(int position) {
        return promotions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the promotion id rather than the position, so an item keeps its id after the list
        // is refiltered.
        return promotions.get(position).getPromotionId();
    }

    /**
     * Create populate each and every row with content, and return the view.
     *
     * @param position    position in the list
     * @param convertView convert view
     * @param parent      UI parent
     * @return The populated view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // A null convertView means there is no row to recycle, so a new one is built and the
            // view fields point at its children. Otherwise the fields are looked up in the
            // recycled row, and come back null for parts this mode never built.
            if (convertView == null) {
                convertView = createItemLayout();

            } else {
                titleView = convertView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                typeView = convertView.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);
                imageView = convertView.findViewById(R.id.abbi_walk_power_mode_image_view);
                checkBox = convertView.findViewById(R.id.abbi_walk_power_mode_check_box_view);
                showButton = convertView.findViewById(R.id.abbi_walk_power_mode_show_button_view);

            }


            // position indexes the shared list, which filter and applyFilters may have refilled
            // since the last bind.
            WMPromotionObject curPromotion = promotions.get(position);

            if (curPromotion != null) {
                if (titleView != null) {
                    titleView.setText(curPromotion.getName());
                }

                if (mode != 4) {
                    // Type text is filled only in modes 1 and 2; in other modes except 4 the type
                    // line keeps its placeholder text.
                    if ((mode == 2 || mode == 1)
                            && curPromotion.getCls() != null && typeView != null) {
                        typeView.setText(curPromotion.getCls().getDisplayName());
                    }

                    if (imageView != null) {
                        // One circle color marks active promotions and another marks inactive
                        // ones.
                        if (curPromotion.isActive()) {
                            imageView.setImageDrawable(createColorCircle("#FF00EB97"));
                        } else {
                            imageView.setImageDrawable(createColorCircle("#FFFF6060"));
                        }
                    }
                }


                if (checkBox != null && (mode == 2 || mode == 4)) {
                    // A promotion with no entry in checkedStates shows as unchecked. The explicit
                    // false is needed because a recycled row may still show the previous item's
                    // check.
                    Boolean isChecked = checkedStates.get(curPromotion.getPromotionId());
                    if (isChecked != null) {

                        checkBox.setChecked(isChecked);
                    } else {
                        checkBox.setChecked(false);
                    }
                }
            }

            if (showButton != null && (mode == 6 || mode == 7)) {
                showButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any exception while binding is logged and the row is returned as far as it was
            // filled, so the list still draws.
            Logger.error("failed to getView " + e.getMessage());
        }

        return convertView;
    }


    /**
     * Filters displayedPromotions by the search text (name or promotion id) and shows the results.
     *
     * @param text search input
     */
    public void filter(String text) {
        // text must not be null. Lowercasing both sides with the default locale makes the name
        // match case-insensitive.
        text = text.toLowerCase(Locale.getDefault());
        filteredPromotions.clear();
        if (text.length() == 0) { // if no character in search bar
            filteredPromotions.addAll(displayedPromotions); // add all Promotion list again
        } else {
            for (WMPromotionObject wp : displayedPromotions) {
                // Matches when the name contains the text or the decimal id contains it. For
                // example, "12" matches a promotion named "Promo 12" and also one with id 3120.
                if ((wp.getName() != null && wp.getName().toLowerCase(Locale.getDefault()).contains(text)) || String.valueOf(wp.getPromotionId()).contains(text)) {
                    filteredPromotions.add(wp);
                }
            }
        }

        // Keys are collected first and removed afterwards, because removing from checkedStates
        // while iterating its keySet would throw ConcurrentModificationException. As a result, a
        // checked promotion that the search hides loses its check and shows unchecked if it
        // reappears.
        ArrayList<Long> keysWithoutCorrespondingPromotions = new ArrayList<>();
        //remove any selected promotions that are not in the list anymore (remove any items not in filteredPromotions).
        for (Long idSelectedPromotion : checkedStates.keySet()) {

            boolean promotionFound = false;
            for (WMPromotionObject wp : filteredPromotions) {
                if (wp.getPromotionId() == idSelectedPromotion) {
                    promotionFound = true;
                    break;
                }
            }

            if (!promotionFound) {
                keysWithoutCorrespondingPromotions.add(idSelectedPromotion);
            }

        }

        for (Long keyWithoutCorrespondingPromotions : keysWithoutCorrespondingPromotions) {
            checkedStates.remove(keyWithoutCorrespondingPromotions);
        }

        notifyDataSetChanged();
    }

    /**
     * Applies the admin's filters (type, publish state and labels): selectedPromotions is rebuilt
     * from all promotions and becomes the new base for the search filter.
     */
    public void applyFilters(ArrayList selectedFilters) {
        // selectedFilters holds plain strings: type names, publish-state names and label names.
        // The stages run type, then publish state, then labels, each narrowing the previous
        // result, and a stage with none of its names selected passes its input through. For
        // example, ["Walk-Thru", "Published"] keeps active WALKTHROUGH promotions, and since no
        // label is selected that list is used.
        try {
            ArrayList<WMPromotionObject> filteredListByType = new ArrayList<>();
            ArrayList<WMPromotionObject> filteredListByPublishStatus = new ArrayList<>();
            // A set, so a promotion matching two selected labels is added only once. Its iteration
            // order is not defined, so rows may appear in a different order than in allPromotions.
            Set<WMPromotionObject> filteredListByLabel = new HashSet<>();

            // Clears the shared list the adapter reads, before it is refilled below.
            selectedPromotions.clear(); //clear previous campaigns
            boolean userSelectLabel = false;
            if (selectedFilters.isEmpty()) { //no filter selected - all promotions are shown.
                selectedPromotions.addAll(allPromotions);
            } else {
                if (selectedFilters.contains("Smart Walk-Thru") || selectedFilters.contains("Walk-Thru") || selectedFilters.contains("ShoutOut") ||
                        selectedFilters.contains("Launcher") || selectedFilters.contains("Survey")) {
                    filteredListByType.addAll(filterByType(allPromotions, selectedFilters));
                } else {//no type filter requested
                    filteredListByType.addAll(allPromotions);
                }

                if (selectedFilters.contains("Published") || selectedFilters.contains("Published by link") || selectedFilters.contains("Not Published")) {
                    filteredListByPublishStatus.addAll(filterByPublishState(filteredListByType, selectedFilters));
                } else { //no publish filter requested
                    filteredListByPublishStatus.addAll(filteredListByType);
                }

                // Label names are looked up in the labels held by DataStore, so a selected name
                // not found there has no effect.
                ArrayList<CampaignLabel> eventLabels = DataStore.getInstance().getEvents(); //retrieve labels and filter campaigns by them
                if (!eventLabels.isEmpty()) {
                    for (int i = 0; i < eventLabels.size(); i++) {
                        if (selectedFilters.contains(eventLabels.get(i).getName())) {//the admin selected the current iterated label.
                            filteredListByLabel.addAll(filterByLabel(filteredListByPublishStatus, eventLabels.get(i).getId()));
                            userSelectLabel = true;
                        }
                    }
                    if (userSelectLabel) {//user requested filtering by label, thus we would add the label filtered set
                        selectedPromotions.addAll(filteredListByLabel);
                    } else { //user did not requested filtering by label, thus we would add type and status filtered list
                        selectedPromotions.addAll(filteredListByPublishStatus);
                    }
                } else {//no event labels -  so no need to filter by labels.
                    selectedPromotions.addAll(filteredListByPublishStatus);
                }
            }

            displayedPromotions.clear();
            // A fresh copy, so later filter calls, which clear the shared list, do not empty this
            // base.
            displayedPromotions = new ArrayList<>(selectedPromotions); //new base for any other operation.
            notifyDataSetChanged();
        } catch (Exception e) {
            // The shared list keeps whatever had been added before the exception, and the adapter
            // is not notified.
            Logger.error("failed to filter campaigns " + e.getMessage());
        }
    }
}
