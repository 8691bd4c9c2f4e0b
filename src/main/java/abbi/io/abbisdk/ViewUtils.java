/*
 * Static helpers with no state of their own: they convert between percent, dp and pixels against
 * the screen or a parent size, build input rows and image views, and chain accessibility focus
 * among a view tree's children. Others capture the current activity as a marked JPEG and handle
 * strings (Base64, URL names, number checks, marker parsing, SHA-512). takeScreenshot is the one
 * multi-step path: it draws the root view, lets drawDialogOverlay paint a separate content view
 * over a dimmed background, outlines the given area, then has bitmapToJpeg compress the result.
 * Many methods catch every exception, log it through Logger and return null, false or the input
 * instead of throwing.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * General view, bitmap and string helpers used by the SDK.
 */
public class ViewUtils {

    /**
     * Pairs the row container built by createInputRow with its EditText, so callers can add the
     * row to a layout and still read the typed text.
     */
    public static class InputRow {
        private LinearLayout layout;
        private EditText editText;

        public InputRow(LinearLayout layout, EditText editText) {
            this.layout = layout;
            this.editText = editText;
        }

        public LinearLayout getLayout() {
            return layout;
        }

        public EditText getEditText() {
            return editText;
        }
    }

    /**
     * Scales a percentage of the screen width ("x") or height ("y") to pixels; for example, 50
     * with "x" on a 1080-wide screen gives 540. Any other type returns the value truncated as is.
     */
    public static int percentToPixels(float value, String type) {
        if (type.equals("x")) value = value * ViewUtils2.getScreenSize().x/100;
        if (type.equals("y")) value = value * ViewUtils2.getScreenSize().y/100;
        return (int) value;
    }

    /**
     * Turns a "px" or "%" dimension string into pixels. null gives 0, and a string with neither
     * suffix leaves px at -1, so -1 comes back.
     */
    public static int parseDimension(String type, String value, int parentSize) {

        if (value == null) {
            return 0;
        }

        double px = -1;

        // Numbers marked "px" go through dpToPx for the listed position, size and font types, so
        // "10px" for "width" returns dpToPx(10); for other types the bare number is returned.
        if (value.endsWith("px")) {
            value = value.replace("px", "");
            px = Double.parseDouble(value);
            if (type.equals("x") || type.equals("y") || type.equals("width") || type.equals("height") || type.equals("top") || type.equals("bottom") || type.equals("left") || type.equals("right") || type.equals("fontSize")) {
                Application application = ABBI.getApp();
                if (application != null) {
                    application.getApplicationContext();
                } else {
                    SdkCore.getInstance().getCurrentActivity();
                }
                px = ViewUtils2.dpToPx(px);
            }
        }
        // A "%" value is a share of parentSize for x, y, width and height, so "25%" of 400 gives
        // 100; for any other type the bare percent number is returned, truncated.
        if (value.endsWith("%")) {
            value = value.replace("%", "");
            double percent = Double.parseDouble(value);
            if (type.equals("x") || type.equals("width")) percent = percent * ((double) parentSize) / 100;
            if (type.equals("y") || type.equals("height")) percent = percent * ((double) parentSize) / 100;
            return (int) percent;
        }

        return (int) px;
    }

    /**
     * Builds a full-width vertical row holding one single-line EditText with side and top margins,
     * dark text, the hint color reused for a 1px rounded border, and focus requested.
     */
    public static InputRow createInputRow(Context context, String placeHolder, String previousText) {
        LinearLayout linearLayout = new LinearLayout(context);

        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final EditText inputText = new EditText(context);
        inputText.setMaxLines(1);
        inputText.setSingleLine();
        LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputLp.setMargins(UiConstants.paddingLarge, UiConstants.paddingMedium, UiConstants.paddingLarge, 0);
        inputText.setLayoutParams(inputLp);
        inputText.setHint(placeHolder);

        // Prefilled text gets the cursor at its end, so typing continues it rather than inserting
        // before it.
        if (!TextUtils.isEmpty(previousText)) {
            inputText.setText(previousText);
            inputText.setSelection(previousText.length());
        }

        inputText.setTextColor(Color.parseColor(UiConstants.colorTextDark));
        int accent = Color.parseColor(UiConstants.colorHint);
        inputText.setHintTextColor(accent);
        inputText.setPadding(UiConstants.paddingSmall, UiConstants.paddingSmall,
                UiConstants.paddingSmall, UiConstants.paddingSmall);
        inputText.setBackgroundColor(Color.WHITE);

        inputText.requestFocus();
        GradientDrawable gdDefault = new GradientDrawable();
        gdDefault.setShape(GradientDrawable.RECTANGLE);
        gdDefault.setStroke(1, accent);
        gdDefault.setCornerRadius(2);
        ViewUtils2.setViewBackground(inputText, gdDefault);
        linearLayout.addView(inputText);

        return new InputRow(linearLayout, inputText);
    }

    // Returns the first non-paused activity known to ActivityThread, looked up via reflection
    public static Activity getCurrentActivity(){
        Activity activity = null;
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            // When several records are unpaused, the one returned is whichever the map yields
            // first; any reflection failure is logged and null comes back.
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    activity = (Activity) activityField.get(activityRecord);
                    Logger.debug("===getActivity  , activity found :" + activity.toString());
                    break;
                }
            }
        }catch (Exception exp){
            Logger.debug("===ERR Failed getActivity  , msg : "+exp.getLocalizedMessage());
        }
        return activity;
    }

    /**
     * inSampleSize 2 halves both dimensions, so an 800×600 image decodes as 400×300 with a quarter
     * of the pixels; a null array gives null.
     */
    public static Bitmap decodeBitmap(byte[] array) {
        if (array != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            return BitmapFactory.decodeByteArray(array, 0, array.length, options);
        }
        return null;
    }

    /**
     * Reads the default display's size into a fresh Point and returns a further copy of it.
     */
    public static Point getScreenSize(WindowManager paramWindowManager) {
        Point point = new Point();
        paramWindowManager.getDefaultDisplay().getSize(point);
        return new Point(point.x, point.y);
    }

    /**
     * If any direct child is an AccessibilityFocusView, the last such child becomes the root to
     * order; otherwise the view itself does. The result is what setAccessibilityOrder returns,
     * which is null when nothing focusable was found. A view that is not a ViewGroup comes back
     * untouched.
     */
    public static View findAccessibilityFocusView(View view, long ctaId) {
        View retView = view;
        try {
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                    View child = ((ViewGroup) view).getChildAt(i);
                    if (child instanceof AccessibilityFocusView) retView = child;
                }
                view = setAccessibilityOrder((ViewGroup) retView, (int) ctaId);
                retView = view;
            }
        } catch (Exception e) {
            Logger.error("failed to get Accessibility View To Focus " + e.getMessage());
        }
        return retView;
    }

    /**
     * Resolves the path of elementDescription inside view. It returns null without a description
     * or path, and view itself when the first path entry matches its id. When that entry is
     * identified, its own lookup is used; otherwise the method walks down by child index.
     */
    public static View findTargetView(View view, ElementDescription elementDescription) {
        if (elementDescription != null && elementDescription.getPath() != null) {

            MappedView currentMostGenericView = elementDescription.getPath().get(0);
            if (currentMostGenericView.matchesId(view.getId())) {
                Logger.debug("Item has no sons.");
                return view;
            }

                if (currentMostGenericView.isIdentified())
                    return currentMostGenericView.findViewInView(view);

                // Steps from the entry just before getIndexOfListInPath() down to entry 1, taking
                // each entry's child index under the current view, which is cast to ViewGroup at
                // every step.
                for (int i3 = elementDescription.getIndexOfListInPath() - 1; i3 > 0; --i3) {
                    MappedView item = elementDescription.getPath().get(i3);
                    view = ((ViewGroup) view).getChildAt(item.getIndexOfChild());
                }
            return view;
        }
        return null;
    }

    /**
     * Gives the first focusable child the id paramInt. Each later one gets the previous id plus 1
     * and is set to be traversed before the previous view. It returns the view at the end of that
     * chain.
     */
    private static View setAccessibilityOrder(ViewGroup paramViewGroup, int paramInt) {
        View res = null;
        try {
            res = null;
            int count = paramViewGroup.getChildCount();

            for (int i = 0; i < count; ++i) {
                View child = paramViewGroup.getChildAt(i);

                // A StyledImageView whose ctaId is -1 is left out of the chain entirely, while any
                // other view takes part.
                if (!(child instanceof StyledImageView) || ((StyledImageView) child).getCtaId() != -1) {
                    if (child.isFocusable()) {
                        // With paramInt 5, three focusable children get ids 5, 6 and 7, with 6
                        // traversed before 5 and 7 before 6.
                        if (res == null) {
                            res = child;
                            child.setId(paramInt);
                        } else if (Build.VERSION.SDK_INT >= 22) {
                            child.setId(res.getId() + 1);
                            child.setAccessibilityTraversalBefore(res.getId());
                            res = child;
                        }
                    } else if (child instanceof ViewGroup) {
                        int i2 = res != null ? res.getId() : paramInt;
                        res = setAccessibilityOrderReverse((ViewGroup) child, i2, res);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("failed to setAccessibilityOrder " + e.getMessage());
        }
        return res;
    }

    // Same ordering as setAccessibilityOrder, but walks the children from last to first
    private static View setAccessibilityOrderReverse(ViewGroup paramViewGroup, int paramInt, View view1) {
        try {

            int count = paramViewGroup.getChildCount();
            for (int i = count - 1; i >= 0; --i) {
                View localView = paramViewGroup.getChildAt(i);
                if (localView.isFocusable()) {
                    if (view1 == null) {
                        view1 = localView;
                        localView.setId(paramInt);
                    } else if (Build.VERSION.SDK_INT >= 22) {
                        localView.setId(view1.getId() + 1);
                        localView.setAccessibilityTraversalBefore(view1.getId());
                        view1 = localView;
                    }
                } else if (localView instanceof ViewGroup) {
                    int i2 = paramInt;
                    if (view1 != null) {
                        i2 = view1.getId();
                    }
                    view1 = setAccessibilityOrderReverse((ViewGroup) localView, i2, view1);
                }
            }
        } catch (Exception e) {
            Logger.error("failed to set Accessibility Order " + e.getMessage());
        }

        return view1;
    }

    /**
     * Loads paramString through ImageLoader into a new ImageButton and pads all four sides by
     * paramInt pixels.
     */
    public static ImageButton createImageButton(int paramInt, String paramString, Context paramContext) {
        ImageButton imageButton = new ImageButton(paramContext);
        ImageLoader.getInstance().loadImageInto(paramString, imageButton);
        imageButton.setPadding(paramInt, paramInt, paramInt, paramInt);
        return imageButton;
    }

    /**
     * Works like createImageButton but builds an ImageView, applying layout params only when they
     * are given.
     */
    public static ImageView createImageView(int paramInt, String paramString, ViewGroup.LayoutParams paramLayoutParams, Context paramContext) {
        ImageView imageView = new ImageView(paramContext);
        ImageLoader.getInstance().loadImageInto(paramString, imageView);
        if (paramLayoutParams != null)
            imageView.setLayoutParams(paramLayoutParams);
        imageView.setPadding(paramInt, paramInt, paramInt, paramInt);
        return imageView;
    }

    /**
     * Joins the last size items, so [a, b, c, d] with size 2 and "/" gives "c/d". A size beyond
     * the list joins it all, and any exception, such as a null list, yields "".
     */
    public static String joinLastItems(List<?> paramList, int size, String separator){
        String retVal="";
        try{
            List<?> finalList = paramList.subList(Math.max(paramList.size() - size, 0), paramList.size());
            retVal=TextUtils.join(separator, finalList);
        }catch (Exception exp){}
        return retVal;
    }

    /**
     * Decode Base64 String into JSONOBject
     *
     * @param template Base64 encoded json template
     * @return JSONObject
     */
    public static JSONObject decodeBase64Json(String template) {
        // Any failure, including a null template, bad Base64 or text that is not a JSON object,
        // returns null.
        JSONObject jsonObject = null;
        try {
            byte[] decodedString = Base64.decode(template.getBytes(), Base64.DEFAULT);
            String decodedStr = new String(decodedString, "UTF-8");
            jsonObject = new JSONObject(decodedStr);

        } catch (Exception e) {
        }
        return jsonObject;
    }

    /**
     * Draw view and overlay on top to the screen child
     */
    private static void drawDialogOverlay(Canvas paramCanvas, Bitmap paramBitmap, View view) {
        // Draws view into a mutable copy of paramBitmap and dims everything already on paramCanvas
        // with DARKEN against light gray. It then draws the copy at the view's screen location, so
        // the dialog shows undimmed over the dimmed screen. Failures are only logged.
        try {
            Bitmap.Config config = paramBitmap.getConfig();
            Bitmap bitmap = paramBitmap.copy(config != null ? config : Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.DARKEN);
            view.draw(canvas);
            paramCanvas.drawColor(0xffcccccc, PorterDuff.Mode.DARKEN);
            int[] arrayOfInt = ViewLocator.getScreenLocation(view);
            paramCanvas.drawBitmap(bitmap, arrayOfInt[0], arrayOfInt[1], null);
        } catch (Exception e) {
            Logger.error("failed to add dialog to screen " + e.getMessage());
        }
    }

    /**
     * A framework action bar counts only without a custom view, and an AppCompatActivity counts
     * when its support action bar exists. Any other activity is asked through a public
     * getSupportActionBar method found by reflection. A null activity or any failure gives false.
     */
    public static boolean hasActionBar(Activity paramActivity) {
        if (paramActivity == null)
            return false;

        try {
            if(paramActivity.getActionBar() != null){
                return paramActivity.getActionBar().getCustomView() == null;
            }else if(paramActivity instanceof android.support.v7.app.AppCompatActivity){
                return ((android.support.v7.app.AppCompatActivity)paramActivity).getSupportActionBar() != null;
            }else{
                try {
                    Class<?> clazz = paramActivity.getClass();
                    if (clazz != null) {
                        Method mthd = clazz.getMethod("getSupportActionBar");
                        if (mthd != null)
                            return mthd.invoke(paramActivity) != null;
                    }
                } catch (Throwable ignored) {
                }
            }

        } catch (Exception e) {
            Logger.error("==ERR isActionBarActivity " + e.getLocalizedMessage());
        }
        return false;
    }

    public static boolean hasPermission(Context paramContext, String paramString) {
        boolean result = false;
        try {
            PackageManager packageManager = paramContext.getPackageManager();
            String packageName = paramContext.getPackageName();
            // A result of 0 is PackageManager.PERMISSION_GRANTED; a denial or any failure leaves
            // false.
            int i = packageManager.checkPermission(paramString, packageName);
            if (i == 0)
                result = true;
        } catch (Exception e) {
            Logger.error("Failed to check permissions [" + paramString + "] , " + e.getMessage());
        }
        return result;

    }

    /**
     * Quality 100 keeps the most JPEG detail at the largest byte size.
     */
    private static byte[] bitmapToJpeg(Bitmap paramBitmap) {
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        paramBitmap.compress(Bitmap.CompressFormat.JPEG, 100, localByteArrayOutputStream);
        return localByteArrayOutputStream.toByteArray();
    }

    /**
     * Returns JPEG bytes of the current activity with area outlined in red. It returns null when
     * no config is loaded, screenshot mode is "off", there is no activity or decor view yet, or
     * drawing fails.
     */
    public static byte[] takeScreenshot(RectF area) {
        byte[] result = null;
        try {
            AppDefinition appDefinition = SdkCore.getInstance().getConfig();
            if (appDefinition != null && !appDefinition.getScreenshotMode().equals("off")) {
                Activity activity = SdkCore.getInstance().getCurrentActivity();
                if (activity != null) {
                    result = null;
                    View decorView = activity.getWindow().peekDecorView();
                    if (decorView != null) {
                        View rootView = ((ViewGroup) decorView.getRootView()).getChildAt(0);
                        View contentView = ((ViewGroup) ViewUtils2.getRootDecorView(activity)).getChildAt(0);
                        // bitmap1 stays blank and only supplies size and config for the mutable
                        // copy that is painted; the white fill gives transparent parts of the root
                        // view a white background.
                        Bitmap bitmap1 = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
                        Bitmap bitmap2 = null;

                        // A content view other than the root's first child is drawn as a dialog overlay
                        boolean hasPopup = contentView != rootView;

                        if (hasPopup) {
                            bitmap2 = Bitmap.createBitmap(contentView.getWidth(), contentView.getHeight(), Bitmap.Config.ARGB_8888);
                        }

                        Bitmap.Config config = bitmap1.getConfig();
                        Bitmap bitmap = bitmap1.copy(config != null ? config : Bitmap.Config.ARGB_8888, true);
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawColor(Color.WHITE);
                        rootView.draw(canvas);

                        // bitmap2 is still blank here; drawDialogOverlay copies it and paints
                        // contentView into the copy.
                        if (bitmap2 != null)
                            drawDialogOverlay(canvas, bitmap2, contentView);

                        // Flag 1 is Paint.ANTI_ALIAS_FLAG; the 10px stroke goes around area in the
                        // captured bitmap's coordinates.
                        Paint paint = new Paint(1);
                        paint.setColor(Color.RED);
                        paint.setStrokeWidth(10.0F);
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawRect(area, paint);
                        result = bitmapToJpeg(bitmap);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("failed to take a screenshot " + e.getMessage());
        }
        return result;
    }

    /**
     * Inverse of percentToPixels: 540 with "x" on a 1080-wide screen gives 50. Other types, and
     * any failure, return the value unchanged.
     */
    public static float pixelsToPercent(float value, String type) {
        try{
            if (type.equals("x")) value = 100 * value / ViewUtils2.getScreenSize().x;
            if (type.equals("y")) value = 100 * value / ViewUtils2.getScreenSize().y;

        }catch (Exception ex){
            Logger.error("Failed to convert px to % " + ex.getMessage());
        }
        return value;
    }

    /**
     * Encodes "userId;sessionId" as UTF-8 Base64 without line breaks, so it stays on one line;
     * null on failure.
     */
    public static String encodeDeviceInfo() {
        String b64 = null;
        try {
            String str = SdkSettings2.getUserId() + ";" + SdkSettings2.getSessionId();
            byte[] data = str.getBytes("UTF-8");
            b64 = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return b64;
    }

    /**
     * Returns a Base64-safe string representation of the source string.
     *
     * @param source String to encode
     * @return Base64-encoded string, or null on error
     */
    public static String base64Encode(String source) {
        try {
            byte[] data = source.getBytes("UTF-8");
            // DEFAULT wraps long output into lines and ends with a newline, unlike the NO_WRAP
            // form in encodeDeviceInfo, so callers comparing or embedding the result must allow
            // for that.
            return Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception e) {
            Logger.error("base64encode Exception: " + e);
            return null;
        }
    }

    /**
     * Accepts decimals with an optional leading minus, one dot before any exponent, an exponent
     * with an optional sign, an optional d, f or l suffix (l only without an exponent), and 0x
     * hexadecimal. For example, "1e-5", "12L", "-0x1F" and "2.5f" pass, while "", "-", "1.", "1e"
     * and "1e5L" fail.
     */
    public static boolean isNumeric(String str){
        if("".equals(str))return false;
        char[]ch=str.toCharArray();
        int len=ch.length;
        int i=0;
        if(ch[i]=='-')i++;
        if(len>i+1&&ch[i]=='0'&&ch[i+1]=='x'){//检测十六进制
            i+=2;
            // A bare "0x" or "-0x" has no digits after the prefix and fails.
            if(i==len)return false;
            for(;i<ch.length;i++){
                if(!(ch[i]>='0'&&ch[i]<='9')&&!(ch[i]>='a'&&ch[i]<='f')
                        &&!(ch[i]>='A'&&ch[i]<='F')){
                    return false;
                }
            }
            return true;
        }
        boolean havedot=false;
        boolean havee=false;
        boolean AfterE=false;
        boolean numAfterE=false;
        // The loop checks every character except the last, which the block after it judges
        // separately so that a digit or type suffix can end the number.
        for(;i<len-1||i<(len-1+1)&&AfterE&&!numAfterE;) {
            if(ch[i]>='0'&&ch[i]<='9'){
                i++;
                AfterE=false;
                numAfterE=true;
                continue;
            }if(ch[i]=='.'){
                if(havedot||havee){
                    return false;
                }
                havedot=true;i++;
                continue;
            }
            if(ch[i]=='e'||ch[i]=='E'){
                if(havee)return false;
                // An exponent needs a digit before it, so "e5" fails here.
                if(!numAfterE)return false;
                i++;
                havee=true;
                AfterE=true;
                continue;
            }if(ch[i]=='+'||ch[i]=='-'){
                if(!AfterE){
                    return false;
                }
                AfterE=false;
                numAfterE=false;i++;
                continue;
            }
            return false;
        }
        // For the last character, a digit completes the number and a trailing e fails. A d or f
        // needs a digit before it, and an l also rejects an exponent.
        if(i<ch.length){
            if(ch[i]>='0'&&ch[i]<='9'){
                return true;
            }if(ch[i]=='e'||ch[i]=='E'){
                return false;
            }if(!AfterE&&(ch[i]=='d'||ch[i]=='D'||ch[i]=='f'||ch[i]=='F')){
                return numAfterE;
            }if(ch[i]=='l'||ch[i]=='L'){
                return numAfterE&&!havee;
            }return false;
        }
        return !AfterE&&numAfterE;
    }

    /**
     * Drops the query part and URL-encodes the rest as UTF-8, so "app/home?id=3" becomes
     * "app%2Fhome". null stays null, and an encoding failure returns url unchanged.
     */
    public static String urlToScreenName(String url) {
        String result = null;
        if (url == null) {
            return null;
        }
        try {
            int index = url.indexOf("?");

            if (index != -1) {
                result = url.substring(0, index);
            }
            else {
                result = url;
            }

            result = URLEncoder.encode(result, "utf-8");
        } catch (Exception e) {
            Logger.error("getScreenNameFromURL: error parsing webview url" + e.getMessage());
            result = url;
        }
        return result;
    }

    /**
     * Collects the text inside the parentheses after each marker. Results are grouped by marker in
     * the array's order, not by position, so "ELEMENT_IS_INTERACTED(b) or
     * ELEMENT_WAS_INTERACTED(a)" gives [a, b]. null or empty input gives an empty list.
     */
    public static List<String> parseInteractedElements(String dynamicSegment){
        List<String> dynamicElementIdList = new ArrayList<String>();
        String[] prlotIds =new String[]{"ELEMENT_WAS_INTERACTED","ELEMENT_WAS_NOT_INTERACTED","ELEMENT_IS_INTERACTED"};
        // Non-greedy, so each match stops at the first closing parenthesis after its marker.
        String plotIDRegx = "\\((.*?)\\)";

        for(String prlotId :prlotIds){


            if(!TextUtils.isEmpty(dynamicSegment) && dynamicSegment.contains(prlotId)){

                Pattern pattern = Pattern.compile(prlotId+plotIDRegx);

                Matcher matcher = pattern.matcher(dynamicSegment);

                while (matcher.find()) {

                    dynamicElementIdList.add(matcher.group(1));

                }
            }
        }




        return dynamicElementIdList;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 128 lowercase hex
     * digits, or null on failure, such as a null input.
     */
    public static String sha512Hex(String _input){
        String resp = null;
        try{
            byte[] input = _input.getBytes();

            MessageDigest instance = MessageDigest.getInstance("SHA-512");
            byte[] digest = instance.digest(input);

            StringBuilder sb = new StringBuilder();

            for(int i=0;i<digest.length;i++) {
                // Adding 0x100 and then dropping the first digit pads each byte to two digits, so
                // 0x0a becomes "10a" and then "0a".
                sb.append(Integer.toString((digest[i] &0xff) + 0x100, 16).substring(1));
            }

            resp = sb.toString();

        }catch(Exception ex){
            Logger.error("failed to generate sha512 " + ex.getMessage());
        }
        return resp;
    }
}
