/*
 * Static helpers that let the SDK read and change the host app's view hierarchy: unit and color
 * conversions, coordinate and size queries, text and name extraction for views, and reflective
 * access to framework fields such as listeners, window callbacks and cursor drawables. Window
 * discovery starts in getAllRootViews, which reads the window manager's private list of root
 * views. getFrontRootView, getTopDecorView, getFrontPopupView and isOverlayShowing build on that
 * list to decide which window is in front, and addViewToDecor uses that decision to attach SDK
 * views. Many helpers depend on the activity SdkCore reports as current and return an empty point,
 * null or false when there is none. The class keeps no state of its own, and most failures are
 * caught and logged rather than thrown.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ViewUtils2 {

    /**
     * Multiplies by the system display density and truncates toward zero: at density 2.75, 10dp
     * gives 27.5, returned as 27. It uses Resources.getSystem(), so it follows the default
     * display, not any per-context configuration.
     */
    public static int dpToPx(double dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The inverse of dpToPx, also truncating: 25px at density 2.0 gives 12.5, returned as 12. A
     * round trip through both methods can therefore lose a pixel.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }


    /**
     * Only the alpha channel is scaled and rounded, and RGB stay as they are. Example: alpha 0x80
     * (128) with amount 0.5 gives 64.
     */
    public static int scaleColorAlpha(int color, float amount) {
        return Color.argb(Math.round(Color.alpha(color) * amount), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Renders the drawable at its intrinsic size into a new ARGB_8888 bitmap. Any exception thrown
     * while creating or drawing is logged and null is returned, so callers must handle a null
     * bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must be set before draw, or the drawable paints into whatever bounds it had
            // before, which may be empty.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return bitmap;
    }

    /**
     * Returns the default display size as Display.getSize reports it, which can be smaller than
     * the physical size from getRealScreenSize. With no current activity, or when the lookup
     * throws, it returns (0,0), so callers that divide by it need a guard.
     */
    public static Point getScreenSize() {
        Point point = new Point();
        try {
            Context context = SdkCore.getInstance().getCurrentActivity();
            if(context !=null) {
                ((WindowManager) (context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getSize(point);
            }
        } catch (Exception e) {
            Logger.error("Can't get screen size: " + e.getLocalizedMessage());
        }
        return point;
    }

    /**
     * Converts a window coordinate into one relative to the front-most window's content area, and
     * returns (0,0) when there is no activity or no root view.
     */
    public static Point toViewPoint(int x, int y) {
        Point screenPoint = new Point();
        try {
            Activity activity = SdkCore.getInstance().getCurrentActivity();
            if(activity == null) return screenPoint;
            boolean hasActionBar = ViewUtils.hasActionBar(activity);
            View rootView = getFrontRootView(),
                    decorView = activity.getWindow().peekDecorView();

            // The front root from getAllRootViews is preferred, and the activity's own decor is
            // the fallback when that list gives nothing.
            rootView = rootView != null ? rootView : decorView;
            if (rootView == null) return screenPoint;

            // With an action bar the whole root view is the origin. Otherwise android.R.id.content
            // is used, and the root again when that id is not found.
            View content = hasActionBar ? rootView:rootView.findViewById(android.R.id.content);
            screenPoint = toRelativePoint(content != null ? content : rootView, x, y);

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return screenPoint;
    }

    /**
     * Returns the usable content size of a decor view; a null decor counts as unmeasured.
     */
    public static Point getContentSize(View decorView) {

        int width = decorView != null ? decorView.getWidth() : 0;
        int height = decorView != null ? decorView.getHeight() : 0;

        // On Lollipop and later, once the decor view has a size, the heights of the status bar and
        // navigation bar background views are subtracted. Example: a 1080x1920 decor with a 63px
        // status bar and a 126px navigation bar gives 1080x1731.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && width != 0 && height != 0) {
            View navigationBarBg = decorView != null ? decorView.findViewById(android.R.id.navigationBarBackground) : null;
            View statusBarBg     = decorView != null ? decorView.findViewById(android.R.id.statusBarBackground) : null;

            int navBarHeight   = navigationBarBg != null ? navigationBarBg.getHeight() : 0,
                    statusBarHeight = statusBarBg != null ? statusBarBg.getHeight() : 0;

            int navAndStatusHeight = statusBarHeight + navBarHeight;
            int updatedHeight = height - navAndStatusHeight;
            // If the subtraction would leave zero or less, the full height is kept instead.
            if (updatedHeight > 0) {
                height -= navAndStatusHeight;
            }

            return new Point(width, height);
        } else {
            // Pre lollipop or view not measured yet
            return getScreenSize();
        }
    }

    /**
     * Subtracts the origin view's position in its window: (300, 500) with the origin at (0, 63)
     * gives (300, 437). A null origin throws inside the try, the error is logged, and (0,0) is
     * returned.
     */
    public static Point toRelativePoint(View origin, int x, int y) {
        Point relativePoint = new Point();
        try {
            int loc[] = new int[2];
            origin.getLocationInWindow(loc);
            relativePoint.x = x - loc[0];
            relativePoint.y = y - loc[1];
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return relativePoint;
    }

    /**
     * Reflection avoids a compile-time dependency on a RecyclerView class. It calls the public
     * findViewHolderForAdapterPosition on whatever class rootView has, then reads the holder's
     * itemView field. It returns null when the position has no holder, for example when scrolled
     * off screen, or when the method or field is missing; the missing case is logged.
     */
    public static View findRecyclerItemView(int adapterPosition, ViewGroup rootView) {
        View out = null;
        try {
            Method findViewHolderForAdapterPosition = rootView.getClass().getMethod("findViewHolderForAdapterPosition", int.class);
            findViewHolderForAdapterPosition.setAccessible(true);

            Object viewHolder = findViewHolderForAdapterPosition.invoke(rootView, adapterPosition);
            if (viewHolder != null) {
                // getField finds only public fields, inherited ones included, so itemView is found
                // on holder subclasses too.
                Field itemViewField = viewHolder.getClass().getField("itemView");
                if (itemViewField != null) {
                    out = (View) itemViewField.get(viewHolder);
                }
            }
        } catch (Exception e) {
          Logger.error("Error while trying to access ReyclerView via Reflaction. error: %s" , e.getMessage());
        }

        return out;
    }

    /**
     * Only children that are currently attached can be reached, since adapter views recycle their
     * rows.
     */
    public static View getAdapterChildView(int position, AdapterView adapterView) {
        View childView = null;
        int firstChildPosition = adapterView.getFirstVisiblePosition();
        int lastChildPosition = firstChildPosition + adapterView.getChildCount() - 1;
        // Example: first visible position 10 with 5 children covers positions 10 to 14. Position
        // 12 maps to child index 2, and position 15 gives null.
        if (position < firstChildPosition || position > lastChildPosition) {
            childView = null;
        } else {
            int childIndex = position - firstChildPosition;
            childView = adapterView.getChildAt(childIndex);
        }
        return childView;

    }

    // Returns the front-most decor view, falling back to the activity's decor view
    public static View getTopDecorView(Activity activity, boolean getPopupFirst) {

        // Walks the windows from the end of the list, which this class treats as the front-most.
        // The activity's decor view is the fallback, so activity must not be null.
        List<View> rootViews = getAllRootViews();


        for (int i = rootViews.size() - 1; i >= 0; i--) {
            View parent = rootViews.get(i);
            // Classes are matched by substring of Class.toString(), so any class whose name
            // contains these words matches. With getPopupFirst, a popup window wins as soon as it
            // is reached.
            if(getPopupFirst && parent.getClass().toString().contains("PopupDecorView")) {
                return parent;
            }
            // A window that is the root of a dialog fragment's view in the current activity is
            // returned whether or not popups are preferred.
            if (isInDialogFragment(parent)) {
                return parent;
            }
            // For a plain DecorView, the decision rests on the context of its first child, the
            // window's content.
            if(parent.getClass().toString().contains("DecorView") &&
                    !parent.getClass().toString().contains("PopupDecorView")) {
                ViewGroup rootViewGroup = (ViewGroup) parent;
                View activityLayout = rootViewGroup.getChildAt(0);
                if(activityLayout != null && activityLayout.getContext() != null) {
                    if (activityLayout.getContext() instanceof Activity) {
                        // An Activity window qualifies only while it has window focus and is not
                        // finishing; otherwise the search moves to the window behind it.
                        if(((Activity)activityLayout.getContext()).hasWindowFocus() && !((Activity)activityLayout.getContext()).isFinishing()) {
                            return parent;
                        }
                    }
                    else if (activityLayout.getContext() instanceof Activity) {
                        continue;
                    }
                    else {
                        // Windows carrying this tag are passed over, and the search continues with
                        // the next window behind.
                        if(parent.getTag() != null && parent.getTag().equals("WALKME_VIEW")) {
                            continue;
                        }
                        // A decor whose content has a non-Activity context, such as a dialog's
                        // themed wrapper, is returned as the top window.
                        return parent;
                    }
                }
            }
        }

        // peekDecorView does not create the decor, so this is null before the activity's window
        // has been set up.
        return activity.getWindow().peekDecorView();
    }

    /**
     * The search starts at v's parent, not at v itself. It returns the nearest ancestor that is an
     * instance of any of the given classes, or null once the top of the hierarchy is passed. With
     * no classes given nothing matches. A matching ViewParent that is not a View makes the cast
     * throw, and null is returned.
     */
    public static View findAncestorOfTypes(View v, Class... searchClasses) {
        try {
            ViewParent currentParent = v.getParent();
            boolean found = false;

            while (currentParent != null && !found) {
                for (Class searchClass : searchClasses) {
                    if (searchClass.isInstance(currentParent)) {
                        found = true;
                    }
                }
                // The parent moves up only while nothing has matched, so currentParent still holds
                // the match when the loop ends.
                if(!found) currentParent = currentParent.getParent();
            }
            return (View) currentParent;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Depth-first pre-order search: the view itself is tested first, then each child subtree in
     * index order, so the first match in layout order is returned. A null view or class gives
     * null.
     */
    public static View findViewOfType(Class searchClass, View view) {
        if (view == null) {
            return null;
        }
        try {
            if (searchClass.isInstance(view)) {
                return view;
            } else if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    View out = findViewOfType(searchClass, child);
                    if (out != null)
                        return out;
                }
            }
        } catch (Exception é) {
            Logger.error(é.getMessage());
        }

        return null;
    }

    // searches only the direct children of the container for the text
    public static View findChildWithText(String text, ViewGroup container) {
        // Matching goes through containsText and needs exact equality of the whole string. Each
        // child is searched through all its descendants, so the returned child can be a container
        // that holds the text deeper down.
        if (text == null || container == null) {
            return null;
        }

        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (containsText(child, text)) {
                return child;
            }
        }

        return null;
    }

    /**
     * Null for a null activity or window, and also while the decor view has not been created.
     */
    public static ViewGroup getDecorView(Activity activity) {
        if (activity != null && activity.getWindow() != null) {
            return (ViewGroup) activity.getWindow().peekDecorView();
        }
        return null;
    }

    /**
     * Depth-first search comparing exact class names, so a toolbar subclass with its own name is
     * not found. The first match in child order wins, and the break stops the loop as soon as a
     * subtree yields one.
     */
    private static ViewGroup findToolbar(ViewGroup viewGroup) {
        final String TOOLBAR_CLASS_NAME = "android.support.v7.widget.Toolbar";
        final String TOOLBAR_CLASS_NAME_2 = "android.widget.Toolbar";

        ViewGroup out = null;
        int childCount = viewGroup.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            if (child.getClass().getName().equals(TOOLBAR_CLASS_NAME) || child.getClass().getName().equals(TOOLBAR_CLASS_NAME_2)) {
                out = (ViewGroup) child;
            } else if (child instanceof ViewGroup) {
                out = findToolbar((ViewGroup) child);
            }

            if (out != null) {
                break;
            }
        }

        return out;
    }

    /**
     * Builds a RelativeLayout sized to match its parent, with a background that strokes the
     * outline of rect in the overlay's own coordinates. Returns null for a null rect, and uses
     * SdkCore's current activity as the layout's context.
     */
    public static RelativeLayout createBorderOverlay(final RectF rect,final int color,final int strokeWidth) {
        if (rect == null) return null;
        final Activity activity = SdkCore.getInstance().getCurrentActivity();
        RelativeLayout borderOverlay = new RelativeLayout(activity);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        borderOverlay.setLayoutParams(params);


        // The anonymous drawable holds a reference to rect rather than a copy, so any later change
        // to that RectF shows at the next draw.
        Drawable d = new Drawable() {

            // The paint is set up once in the instance initializer, using color and strokeWidth
            // captured from the enclosing call.
            Paint paint = new Paint();

            {
                paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setColor(color);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
            }

            @Override
            public void draw(Canvas canvas) {
                canvas.drawRect(rect, paint);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.UNKNOWN;
            }

            @Override
            public void setAlpha(int i) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }
        };

        // setViewBackground ignores nulls, so a null drawable here would leave the overlay without
        // a border.
        setViewBackground(borderOverlay, d);

        return borderOverlay;
    }

    /**
     * Reads the listener through three private framework fields in turn: TextView.mEditor, then
     * Editor.mInputContentType, then InputContentType.onEditorActionListener. It returns null when
     * the content-type object is null or its listener is unset. Each kind of reflection failure is
     * logged with its own message.
     */
    public static TextView.OnEditorActionListener getEditorActionListener(EditText v) {
        TextView.OnEditorActionListener    out = null;

        try {
            Field f = Class.forName("android.widget.TextView").getDeclaredField("mEditor");
            Object mEditor = null;
            if (f != null) {
                f.setAccessible(true);
                mEditor = f.get(v);
            }

            f = Class.forName("android.widget.Editor").getDeclaredField("mInputContentType");
            Object  inputContentType = null;
            if (f != null) {
                f.setAccessible(true);
                inputContentType = f.get(mEditor);
            }

            // The nested class is addressed by its binary name with the $ separator, which
            // Class.forName requires.
            f = Class.forName("android.widget.Editor$InputContentType").getDeclaredField("onEditorActionListener");
            if (f != null && inputContentType!=null) {
                f.setAccessible(true);
                out = (TextView.OnEditorActionListener) f.get(inputContentType);
            }
        }
        catch (NoSuchFieldException é) {
            Logger.error("getOnEditorActionListener() No Such Field. " + é.getMessage());
        }
        catch (IllegalAccessException é) {
            Logger.error("getOnEditorActionListener() Illegal Access. " + é.getMessage());
        }
        catch (ClassNotFoundException é) {
            Logger.error("getOnEditorActionListener() Class Not Found. " + é.getMessage());
        }
        catch (Error error) {
            Logger.error("getOnEditorActionListener error " + error.getMessage());
        }

        return out;
    }

    /**
     * Empty or null input gives null. Otherwise Color.parseColor accepts forms such as "#RRGGBB",
     * "#AARRGGBB" and named colors, and an unparsable string is logged and gives null. Example:
     * "#FF0000" at scale 0.5 keeps pure red and sets alpha to round(127.5) = 128.
     */
    public static Integer parseScaledColor(String value, float scale) {
        if(TextUtils.isEmpty(value)) return null;
        try {
            int color = Color.parseColor(value);
            return scaleColorAlpha(color, scale);
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return null;
        }
    }

    /**
     * Prefers the selected adapter item when it is a non-empty String.
     */
    private static String getSpinnerText(Spinner spinner) {
        try {
            Object spinnerItem = spinner.getSelectedItem();
            if (spinnerItem instanceof String && !TextUtils.isEmpty((String) spinnerItem)) {
                return (String) spinnerItem;
            }

            // Items of other types, such as custom objects, fall back to the text of the displayed
            // selected view, which may itself fall back to the view's name through
            // getViewDisplayText.
            final View selectedView = spinner.getSelectedView();
            return selectedView != null ? ViewUtils2.getViewDisplayText(selectedView) : "";

        } catch (Exception e) {
            Logger.error(e.toString());
        }

        return "";
    }

    private static String getTextViewText(TextView textView) {
        try {
            String value = textView.getText().toString();
            // The content description is used only when the text is empty, so a TextView showing
            // no text can still give a label.
            if (value.isEmpty() && textView.getContentDescription() != null) {
                value = textView.getContentDescription().toString();
            }
            return value;
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        return "";
    }

    /**
     * getCanonicalName is null for anonymous and local classes; for those the binary name, such as
     * Outer$1, is returned instead.
     */
    public static String getClassName(Class aClass) {
        String className = aClass.getCanonicalName() != null ? aClass.getCanonicalName() : aClass.getName();
        return className;
    }

    /**
     * The text is chosen by type in this order: an EditText gives its hint, not its typed content;
     * other TextViews give their text or content description; a Spinner gives its selection; a
     * ViewGroup gives the first non-empty text found depth-first among its children. Any other
     * view, or a cleared reference, gives "".
     */
    public static String getViewText(WeakReference<View> mView) {
        if (mView.get() == null) {
            return "";
        }

        String text = "";

        try {
            if ((mView.get() instanceof EditText)) {
                text = getHintText((EditText) mView.get());
            } else if (mView.get() instanceof TextView) {
                text = getTextViewText((TextView) mView.get());
            } else if (mView.get() instanceof Spinner) {
                text = getSpinnerText((Spinner) mView.get());
            } else if (mView.get() instanceof ViewGroup) {
                // The loop re-reads mView.get() on each pass, so a reference cleared mid-search
                // ends the loop.
                for (int i = 0; mView.get() != null && i < ((ViewGroup) mView.get()).getChildCount(); i++) {
                    View childView = ((ViewGroup) mView.get()).getChildAt(i);
                    String childText = getViewText(new WeakReference<View>(childView));
                    if (!TextUtils.isEmpty(childText)) {
                        text = childText;
                        break;
                    }
                }
            }
            // Capped at 128 characters: a 200-character label keeps its first 128.
            if (text.length() > 128) {
                text = text.substring(0, 128);
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        return text;
    }

    /**
     * Reads the private mViews field of the window manager object. A List is returned as it is, a
     * View[] is wrapped with Arrays.asList (fixed size and backed by the array), any other value
     * gives an empty list, and a reflection failure gives null.
     */
    private static List<View> getWindowViews(Class mViewManagerClass, Object mViewManager) {
        try {
            // use viewManager's mViews member to get views list or array
            Field mViewsField = mViewManagerClass.getDeclaredField("mViews");
            mViewsField.setAccessible(true);
            Object mViews = mViewsField.get(mViewManager);
            if (mViews instanceof List)
                return ((List<View>) mViewsField.get(mViewManager));
            else if (mViews instanceof View[]) {
                return Arrays.asList(((View[]) mViewsField.get(mViewManager)));
            }
            else {
                return new ArrayList<>();
            }

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Attaches view to a window root chosen by overlay state; a null view is ignored.
     */
    public static void addViewToDecor(Activity activity, View view, boolean onBaseDecor) {
        if (view == null) {
            return;
        }
        try {
            // When onBaseDecor is false and an overlay is showing, the target is the activity's
            // own decor; otherwise it is the top decor from getRootDecorView.
            ViewGroup parentView = (ViewGroup) (!onBaseDecor && ViewUtils2.isOverlayShowing() ? activity.getWindow().peekDecorView() : getRootDecorView(activity));
            // A view already under the target parent is left as it is. Otherwise it is removed
            // from its old parent first, because Android refuses to add a child that already has a
            // parent.
            if (view.getParent() != parentView) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                if (parentView != null) {
                    parentView.addView(view);
                }
            }
        } catch (Exception e) {
            Logger.error("failed to add view to decor: %s" , e.getMessage());
        }
    }

    /**
     * Does nothing when either argument is null; View.setBackground needs API 16 or later.
     */
    public static void setViewBackground(View v, Drawable d) {
        if(v == null || d == null) return;
        v.setBackground(d);
    }

    /**
     * Replaces the callback of the Window held in the view's mWindow field. getDeclaredField does
     * not search superclasses, so the field must be declared on the view's exact class; for any
     * other class the lookup throws and the failure is logged.
     */
    public static void setWindowCallback(View view, Window.Callback callback) {
        try {
            Field mWindowField = view.getClass().getDeclaredField("mWindow");
            mWindowField.setAccessible(true);
            Window window = (Window) mWindowField.get(view);
            if (window != null) {
                window.setCallback(callback);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * On API 19 and later evaluateJavascript runs the script in the page and the result is
     * discarded. Earlier versions load a javascript: URL instead, which gives no result either.
     */
    public static void evaluateScript(WebView webView, String script) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    /**
     * Reads the cursor drawable resource id from TextView, tints that drawable with SRC_IN so the
     * cursor keeps its shape and takes the new color, then writes a two-element array into the
     * editor's mCursorDrawable. Any reflection failure is swallowed, and the cursor stays as it
     * was.
     */
    public static void setCursorColor(EditText editText, int color) {
        try {
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            int drawableResId = field.getInt(editText);

            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(editText);

            Drawable[] drawables = new Drawable[2];
            Drawable drawable = ContextCompat.getDrawable(editText.getContext(), drawableResId);
            if (drawable != null) {
                drawable.setColorFilter(color,PorterDuff.Mode.SRC_IN);
            }

            // The same tinted drawable instance fills both slots of the array the editor field
            // expects.
            drawables[0] = drawable;
            drawables[1] = drawable;
            field = editor.getClass().getDeclaredField("mCursorDrawable");
            field.setAccessible(true);
            field.set(editor, drawables);
        } catch (Exception ignored) {

        }
    }

    /**
     * A null context counts as not landscape.
     */
    public static boolean isLandscape(Context context) {
        if (context == null) return false;
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Compares the whole visible text for exact, case-sensitive equality. An EditText is compared
     * by its hint, and other TextViews by text or content description. A ViewGroup matches when
     * any descendant matches, and other views never match. A null text never matches, since
     * equals(null) is false.
     */
    public static boolean containsText(View v, String text) {
        if (v == null) return false;

        String viewText = "";
        if (v instanceof EditText) {
            viewText = getHintText((EditText) v);
        } else if (v instanceof TextView) {
            viewText = getTextViewText((TextView) v);
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (containsText(vg.getChildAt(i), text)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }

        return viewText.equals(text);
    }

    /**
     * Matching is by name, so the target class need not be on the compile classpath.
     */
    static private boolean isInstanceOfClassName(Object object, String className) {
        try {
            // True when className ends with the object's canonical class name, or when the class
            // named by className with "abbi.io." removed can be loaded and the object is an
            // instance of it. An exact androidx RecyclerView passes the first test; a subclass
            // passes the second only if that class can be loaded. Any exception gives false.
            if ((object.getClass() != null && className.endsWith(object.getClass().getCanonicalName())) || Class.forName(className.replace("abbi.io.","")).isInstance(object)) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Checks strict ancestry: the climb starts at child's parent, so a view is not its own
     * descendant. Climbing stops at the first parent that is not a View, which is the window root.
     * False when either reference is cleared.
     */
    public static boolean isDescendantOf(WeakReference<View> parent, WeakReference<View> child) {
        try {
            if (parent.get() == null || child.get() == null) return false;

            WeakReference<View> viewRef = new WeakReference<>(child.get());
            while (viewRef.get() != null && viewRef.get().getParent() instanceof View) {
                viewRef = new WeakReference<>(((View) viewRef.get().getParent()));
                if (viewRef.get() != null && viewRef.get().equals(parent.get()))
                    return true;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return false;
    }

    /**
     * Returns four padding values chosen by rotation in degrees. Example: rotation 135 with
     * paddings 10 and 20 gives {10, 0, 0, 20}.
     */
    public static int[] getRotationPadding(int rotation, int widthPadding, int heightPadding) {

        switch (rotation) {
            case 0:
                return new int[]{0, 0, widthPadding, 0};
            case 90:
                return new int[]{0, 0, 0, heightPadding};
            case 180:
                return new int[]{widthPadding, 0, 0, 0};
            case 270:
                return new int[]{0, heightPadding, 0, 0};
            case 45:
                return new int[]{0, 0, widthPadding, heightPadding};
            case 135:
                return new int[]{widthPadding, 0, 0, heightPadding};
            case 225:
                return new int[]{widthPadding, heightPadding, 0, 0};
            case 315:
                return new int[]{0, heightPadding, widthPadding, 0};
        }

        // Any rotation not listed, including negatives and values such as 30 or 360, gets the same
        // array as 270.
        return new int[]{0, heightPadding, 0, 0};
    }

    /**
     * Maps an anchor name to a point in a width x height box. Unknown names fall into default,
     * which shares the center case. Example: "top-right" on 200x100 gives {200, 0}, and "center"
     * on 201x101 gives {100, 50} through integer division. A null anchor throws
     * NullPointerException from the String switch.
     */
    public static int[] getAnchorPoint(String anchor, int width, int height) {
        switch (anchor) {
            default:
            case "center":
                return new int[]{width / 2, height / 2};

            case "top-left":
                return new int[]{0, 0};

            case "top-right":
                return new int[]{width, 0};

            case "bottom-left":
                return new int[]{0, height};

            case "bottom-right":
                return new int[]{width, height};

        }
    }

    /**
     * The same truncating division by density as pxToDp, but taking a double.
     */
    public static int toDp(double pixels) {
        return (int) (pixels / Resources.getSystem().getDisplayMetrics().density);
    }
    /**
     * The same as dpToPx for an int: 3dp at density 1.5 gives 4.5, truncated to 4.
     */
    public static int toPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Each RGB channel is multiplied, rounded and capped at 255, and alpha is kept. Example: red
     * 200 with factor 1.5 gives 300, capped at 255; factor 0.5 darkens 200 to 100.
     */
    public static int scaleColor(int color, float factor) {
        int alpha = Color.alpha(color);
        int r = Math.min(Math.round(Color.red(color) * factor), 255);
        int g = Math.min(Math.round(Color.green(color) * factor), 255);
        int b = Math.min(Math.round(Color.blue(color) * factor), 255);

        return Color.argb(alpha, r, g, b);
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when the
     * identifier is not found. It does not check whether a status bar is actually visible.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Like getScreenSize, but above API 16 it reports the display's real size, including areas
     * such as the navigation bar. Older versions fall back to getSize.
     */
    public static Point getRealScreenSize() {
        Point point = new Point();
        try {
            Context context = SdkCore.getInstance().getCurrentActivity();
            if (context != null) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    ((WindowManager) (context.getSystemService(Context.WINDOW_SERVICE)))
                            .getDefaultDisplay().getRealSize(point);
                } else {
                    ((WindowManager) (context.getSystemService(Context.WINDOW_SERVICE)))
                            .getDefaultDisplay().getSize(point);
                }

            }
        } catch (Exception e) {
            Logger.error("Can't get screen size: " + e.getLocalizedMessage());
        }
        return point;
    }

    /**
     * Depth-first search, starting with the view itself, for the first view whose class string
     * contains "DialogLayout". Null when none is found or the reference has been cleared; failures
     * are logged.
     */
    public static View findDialogLayout(WeakReference<View> mView) {
        View result = null;
        try {
            if (mView.get() != null && mView.get().getClass().toString().contains("DialogLayout")) {
                return mView.get();
            }
            if (mView.get() instanceof ViewGroup) {
                for (int i = 0; mView.get() != null  && i < ((ViewGroup) mView.get()).getChildCount(); i++) {
                    View childView = ((ViewGroup) mView.get()).getChildAt(i);
                    result = findDialogLayout(new WeakReference<View>(childView));
                    if (result != null) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return result;
    }

    /**
     * First tries the platform view with id android:id/action_bar and accepts it only if it is a
     * ViewGroup. Otherwise it searches the window root for a toolbar by class name. Null for a
     * null activity or when neither is found.
     */
    public static ViewGroup getActionBarView(Activity activity) {
        if (activity == null) return null;
        ViewGroup view = null;
        int id = activity.getResources().getIdentifier("action_bar", "id", "android");

        // getIdentifier returns 0 when no such resource exists, so findViewById is skipped in that
        // case.
        if (!(id == 0)) {
            View actionBarView = activity.findViewById(id);
            if(actionBarView instanceof ViewGroup) {
                view = (ViewGroup)actionBarView;
            }
        }

        if(view == null) {
            View rootView = activity.findViewById(android.R.id.content).getRootView();
            view = findToolbar((ViewGroup) rootView);
        }
        return view;
    }

    /**
     * A null hint makes toString throw, and that is turned into an empty string.
     */
    private static String getHintText(EditText editText) {
        try {
            return editText.getHint().toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The parent is assumed to be a ViewGroup; a failing cast or removal is logged, not thrown.
     */
    public static void removeFromParent(View view) {
        try {
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        } catch (Exception e) {
            Logger.error("failed to remove view from decor: %s" , e.getMessage());
        }
    }

    /**
     * Uses the top of the decor view's visible display frame as the offset. Without a decor view
     * the rect stays empty and 0 results.
     */
    public static int getStatusBarOffset(Activity activity) {
        if (activity == null) return 0;

        try {
            Rect rect = new Rect();
            View rootView = activity.getWindow().peekDecorView();
            if (rootView != null) {
                rootView.getWindowVisibleDisplayFrame(rect);
            }
            int statusBarOffset = rect.top;
            // A negative top falls back to the status_bar_height resource. A value still negative,
            // or any exception, gives 0.
            if (statusBarOffset < 0 && activity.getApplicationContext() != null) {
                statusBarOffset = ViewUtils2.getStatusBarHeight(activity.getApplicationContext());
            }
            if (statusBarOffset >= 0) {
                return statusBarOffset;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Integer division truncates, so 1999 ms past a second boundary still counts as the earlier
     * second.
     */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Returns the size from Display.getSize, or null when the service is missing or anything
     * throws.
     */
    public static Point getDisplaySize(Context context) {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                return size;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Views with ids above 1000 are named by their resource entry name. Views with no id
     * (View.NO_ID is -1) or ids of 1000 or less get their class's simple name.
     */
    public static String getViewName(View v)
    {
        if (v.getId() > 1000)
        {
            try {
                return v.getResources().getResourceEntryName(v.getId());
            }catch (Exception e){
                Logger.error("exception. message: %s",e.getMessage());
                // When the resource lookup fails, the numeric id is returned as text, for example
                // "2131230820".
                return ""+ v.getId();
            }
        }

        return v.getClass().getSimpleName();
    }

    /**
     * Reads View.mListenerInfo, then its mOnTouchListener field. Returns null when the view has no
     * listener info, no touch listener is set, or reflection fails with one of the caught
     * exceptions, which are logged.
     */
    public static View.OnTouchListener getOnTouchListener2(View v) {
        try {
            Field f = Class.forName("android.view.View").getDeclaredField("mListenerInfo");
            Object listenerInfo = null;
            if (f != null) {
                f.setAccessible(true);
                listenerInfo = f.get(v);
            }

            f = Class.forName("android.view.View$ListenerInfo").getDeclaredField("mOnTouchListener");
            View.OnTouchListener l = null;
            if (f != null &&  listenerInfo != null) {
                f.setAccessible(true);
                l = (View.OnTouchListener) f.get(listenerInfo);
            }

            return l;
        }
        catch (NoSuchFieldException é) {
            Logger.error("getOnTouchListener() No Such Field. " + é.getMessage());
        }
        catch (IllegalAccessException é) {
            Logger.error("getOnTouchListener() Illegal Access. " + é.getMessage());
        }
        catch (ClassNotFoundException é) {
            Logger.error("getOnTouchListener() Class Not Found. " + é.getMessage());
        }

        return null;
    }


    /**
     * The top decor without giving popup windows priority.
     */
    public static View getRootDecorView(Activity activity) {
        View rootView = ViewUtils2.getTopDecorView(activity, false);
        return rootView;
    }

    /**
     * True whenever getFrontPopupView returns a view, which covers popups, dialog fragments,
     * dialog layouts and non-Activity windows.
     */
    public static boolean hasFrontmostView() {
        View f = getFrontPopupView();
        return f != null;
    }

    /**
     * The same two-step read as getOnTouchListener2, but the mOnFocusChangeListener field is
     * looked up on the runtime class of the listener info object. Any failure is logged and gives
     * null.
     */
    public static View.OnFocusChangeListener getOnFocusChangeListener(View v) {
        try {
            Field listenerInfoField = Class.forName("android.view.View").getDeclaredField("mListenerInfo");
            listenerInfoField.setAccessible(true);
            Object mListenerInfo = listenerInfoField.get(v);

            if (mListenerInfo != null) {
                Field mOnFocusChangeListenerField = mListenerInfo.getClass().getDeclaredField("mOnFocusChangeListener");
                mOnFocusChangeListenerField.setAccessible(true);
                return (View.OnFocusChangeListener) mOnFocusChangeListenerField.get(mListenerInfo);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return null;
    }

    /**
     * Narrower than hasFrontmostView: dialogs do not count here, only a popup decor window in
     * front.
     */
    public static boolean isPopupFront() {
        View f = getFrontPopupView();
        return f != null && f.getClass().toString().contains("PopupDecorView");
    }

    /**
     * Unwraps ContextWrapper layers until an Activity appears. A view inflated with a
     * ContextThemeWrapper around an Activity still resolves to that Activity, while an application
     * context gives null.
     */
    public static Activity getActivityOf(View v) {
        Context context = v.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    // check if our overlay is showing and has focus
    public static boolean isOverlayShowing() {

        // An overlay counts as showing when a front popup or dialog exists, or, failing that, when
        // the front-most root window covers less than 70% of the screen area according to
        // isSmallView.
        boolean isOverlayShowing = hasFrontmostView();
        if(!isOverlayShowing) {
            View topView = getFrontRootView();
            if (topView != null) {
                isOverlayShowing = ViewUtils2.isSmallView(topView);
            }
        }

        return isOverlayShowing;
    }

    public static String getViewDisplayText(View v) {
        // Falls back to the view's resource or class name when no text is found.
        String displayText = ViewUtils2.getViewText(new WeakReference<View>(v));
        if((TextUtils.isEmpty(displayText)))
            displayText = ViewUtils2.getViewName(v);

        if (displayText == null){
            displayText = "";
        }
        return displayText;
    }

    // returns true if top layer has offsetY or X
    public static boolean hasOffsetFrontView() {
        // Uses the top decor with popups first. Returns true when ViewLocator gives it a screen
        // position other than the origin, for example a popup placed at (0, 240).
        Activity activity = SdkCore.getInstance().getCurrentActivity();

        if (activity != null) {
            View parent = ViewUtils2.getTopDecorView(activity,true);
            if(parent == null) return false;
            int[] screenLocation = ViewLocator.getScreenLocation(parent);
            return screenLocation[0] != 0 || screenLocation[1] != 0;
        }

        return false;
    }

    /**
     * The position is taken within the window. When a coordinate comes back as 0 but the view's
     * getX or getY is positive, that value replaces it. Example: window location (0, 150) with
     * getX() 40 and size 100x50 gives Rect(40, 150, 140, 200).
     */
    public static Rect getViewRect(View view) {
        int loc[] = new int[2];
        view.getLocationInWindow(loc);
        int left = loc[0], top = loc[1];
        if (left == 0 && view.getX() > 0) {
            left = (int) view.getX();
        }
        if (top == 0 && view.getY() > 0) {
            top = (int) view.getY();
        }
        int right = left + view.getWidth(), bottom = top + view.getHeight();
        return new Rect(left,top,right,bottom);
    }

    // Find front popup view to partition our views depending on it
    // In case multiple popups are present, the latest should be used.
    public static View getFrontPopupView() {
        // Starts from the top decor with popups first. Returns null when there is no current
        // activity or no front view.
        Activity activity = SdkCore.getInstance().getCurrentActivity();
        if (activity != null) {
            View frontView = ViewUtils2.getTopDecorView(activity,true);
            if(frontView == null) return null;
            // Popups, dialog fragment roots and windows that contain a DialogLayout are returned
            // directly.
            if (frontView.getClass().toString().contains("PopupDecorView")
                    || isInDialogFragment(frontView)
                    || ViewUtils2.findDialogLayout(new WeakReference<View>(frontView)) != null) {
                return  frontView;
            }

            ViewGroup rootViewGroup = (ViewGroup) frontView;
            View activityLayout = rootViewGroup.getChildAt(0);
            Context context = null;
            if (activityLayout != null) {
                context = activityLayout.getContext();
            }

            // Otherwise the window's first child decides. An Activity context, a ContextWrapper
            // wrapping an Activity directly, or no child at all mean the front window belongs to
            // the activity, so null is returned. Any other context keeps the window.
            if (context instanceof Activity) {
                return  null;
            } else if (context instanceof ContextWrapper && ((ContextWrapper)activityLayout.getContext()).getBaseContext() instanceof Activity) {
                frontView = null;
            } else if (context == null) {
                frontView = null;
            }
            return frontView;
        }
        return null;
    }

    /**
     * The screen-coordinate version of getViewRect, with the same zero-coordinate replacement from
     * getX and getY, returned as floats.
     */
    public static RectF getViewRectOnScreen(View view) {
        int loc[] = new int[2];
        view.getLocationOnScreen(loc);
        float left = loc[0], top = loc[1];
        if (left == 0 && view.getX() > 0) {
            left = (int) view.getX();
        }
        if (top == 0 && view.getY() > 0) {
            top = (int) view.getY();
        }
        float right = left + view.getWidth(), bottom = top + view.getHeight();
        return new RectF(left,top,right,bottom);
    }

    /**
     * Returns the last entry of getAllRootViews, which this class treats as the front-most window.
     * Null when the list is empty or the call throws.
     */
    public static View getFrontRootView() {
        View frontView = null;
        try {
            List<View> rootViews = getAllRootViews();
            if (!rootViews.isEmpty()) {
                frontView = rootViews.get(rootViews.size() - 1);
            }
        } catch (Exception e) {
            Logger.error("failed to getFrontRootView " + e.getMessage());
        }

        return frontView;
    }

    // accessing all the current window's root views
    @SuppressLint("PrivateApi")
    public static List<View> getAllRootViews(){
        // 1) use reflaction to get the windows' array
        List<View> mViews = null;
        // Below API 17 the window list is reached through WindowManagerImpl.getDefault(); from API
        // 17 it comes from the WindowManagerGlobal singleton. In both cases getWindowViews reads
        // it reflectively.
        try {
            Class mViewManagerClass;
            Object mViewManager;

            int currentapiVersion = Build.VERSION.SDK_INT;
            if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR1){
                mViewManagerClass = Class.forName("android.view.WindowManagerImpl");
                Method getDefault = mViewManagerClass.getMethod("getDefault");
                mViewManager = getDefault.invoke(null);
            }
            else{
                mViewManagerClass = Class.forName("android.view.WindowManagerGlobal");
                Method getInstance = mViewManagerClass.getMethod("getInstance");
                mViewManager = getInstance.invoke(null);
            }
            mViews =  getWindowViews(mViewManagerClass,mViewManager);
        }catch (Exception e){
            Logger.error(e.toString());
        }
        List<View> rootViews = new ArrayList<>();
        if (mViews != null) {
            // The mWindow check below runs only on API levels above 23.
            boolean isMarshmallowOrHigher = (Build.VERSION.SDK_INT > 23);
            for (View v : mViews) {
                try {
                    // Windows whose first child belongs to a finishing Activity are dropped first.
                    if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) {
                        View child = ((ViewGroup) v).getChildAt(0);
                        if (child.getContext() instanceof Activity &&
                                ((Activity) child.getContext()).isFinishing()) {
                            // Ignore views of finishing activities
                            continue;
                        }
                    }
                    // Ignore non visible views.
                    if(v.getWidth() <= 10 || v.getHeight() <= 10) {
                        continue;
                    }
                    if(isMarshmallowOrHigher) {
                        // A root whose class does not declare mWindow throws here and moves to the
                        // catch. A root that has the field but a null window is dropped.
                        Field windowField = v.getClass().getDeclaredField("mWindow");
                        windowField.setAccessible(true);
                        Window w = (Window)windowField.get(v);
                        if(w == null) {
                            continue;
                        }
                    }
                    rootViews.add(v);
                } catch (Exception e) {
                    // views without mWindow are still kept when they host a popup background
                    try {
                        // In the catch, such roots are kept only if their first child's class name
                        // contains PopupBackgroundView.
                        if(v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 &&
                                ((ViewGroup) v).getChildAt(0).getClass().toString().contains("PopupBackgroundView") ) {
                            rootViews.add(v);
                        }
                    }catch (Exception ex){
                        Logger.error("Failed to get root " + ex.getMessage());
                    }
                }
            }
        }

        try {
            // if no root view was found, add the decor view
            Activity activity = SdkCore.getInstance().getCurrentActivity();
            // When filtering leaves nothing, the current activity's decor is added so callers
            // still get a root, provided the activity exists and is not finishing.
            if (rootViews.isEmpty() && activity != null && !activity.isFinishing()) {
                View decorPeekView = activity.getWindow().peekDecorView();
                if (decorPeekView != null) {
                    rootViews.add(decorPeekView);
                }
            }
        } catch (Exception e) {
            Logger.error("failed to add decorView " + e.getMessage());
        }

        return rootViews;
    }

    /**
     * Compares the view's area with 70% of the area from getScreenSize. On a 1080x1920 screen the
     * threshold is 1451520 px, so a 1080x1200 window (1296000 px) counts as small. When the screen
     * size is (0,0), no view counts as small.
     */
    public static boolean isSmallView(View v) {
        boolean isSmallView = false;
        if (v != null) {
            Point screenPoint = ViewUtils2.getScreenSize();
            int screenSize = screenPoint.x * screenPoint.y;
            if (v.getWidth() * v.getHeight() < screenSize * 0.7f) {
                isSmallView = true;
            }
        }
        return isSmallView;
    }

    /**
     * Reads the Window from the mWindow field declared on the view's own class. A class without
     * that field gives null with no log entry; other failures are logged.
     */
    public static Window.Callback getWindowCallback(View view) {
        Window window = null;
        try {
            Field mWindowField = view.getClass().getDeclaredField("mWindow");
            mWindowField.setAccessible(true);
            window = (Window)mWindowField.get(view);
            if (window != null) {
                return window.getCallback();
            }

        }catch(Exception e ) {
            if (!(e instanceof NoSuchFieldException)) {
                Logger.error(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Maps densityDpi to a resource qualifier. Values not listed, such as DENSITY_LOW, keep the
     * default "xhdpi", as does a missing application context. Example: 480 dpi (DENSITY_XXHIGH)
     * and 420 dpi both give "xxhdpi", and 280 dpi gives "xhdpi".
     */
    public static String getDensityQualifier() {
        String densityQualifier = "xhdpi";
        try {
            Application application = ABBI.getApp();
            Context context = null;
            if (application != null) {
                context = application.getApplicationContext();
            }
            if (context != null) {
                densityQualifier = "xhdpi";
                int density = context.getResources().getDisplayMetrics().densityDpi;

                switch (density) {
                    case DisplayMetrics.DENSITY_MEDIUM:
                        densityQualifier = "mdpi";
                        break;
                    case DisplayMetrics.DENSITY_TV:
                    case DisplayMetrics.DENSITY_HIGH:
                        densityQualifier = "hdpi";
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                    case DisplayMetrics.DENSITY_280:
                        densityQualifier = "xhdpi";
                        break;
                    case DisplayMetrics.DENSITY_360:
                    case DisplayMetrics.DENSITY_400:
                    case DisplayMetrics.DENSITY_420:
                    case DisplayMetrics.DENSITY_XXHIGH:
                        densityQualifier = "xxhdpi";
                        break;

                    case DisplayMetrics.DENSITY_560:
                    case DisplayMetrics.DENSITY_XXXHIGH:
                        densityQualifier = "xxxhdpi";
                        break;
                }
            }
        } catch(Exception e) {
            Logger.error(e.toString());
        }
        return densityQualifier;
    }

    /**
     * Orders strings by their int value, so "9" sorts before "10", unlike plain string order. A
     * non-numeric or out-of-range string makes Integer.parseInt throw NumberFormatException out of
     * compare. The raw Comparator casts its arguments, so a non-String argument throws
     * ClassCastException.
     */
    public static Comparator<String> getNumericComparator() {

        Comparator<String> numericComparator = new Comparator() {

            private int compareValues(String str1, String str2) {

                int value1 = Integer.parseInt(str1);
                int value2 = Integer.parseInt(str2);
                if (value1 == value2) {
                    return 0;
                } else if (value1 > value2) {
                    return 1;
                } else {
                    return -1;
                }

            }

            @Override
            public int compare(Object str1, Object str2) {
                return compareValues((String)str1, (String)str2);
            }
        };

        return numericComparator;

    }

    /**
     * Checks by name against the androidx RecyclerView class through isInstanceOfClassName.
     */
    public static boolean isRecyclerView(View v) {
        boolean isRecyclerView =  isInstanceOfClassName(v, "androidx.recyclerview.widget.RecyclerView");
        return isRecyclerView;
    }

    /**
     * Climbs parents until the parent's class name contains DecorView or the current view's class
     * name contains DialogLayout. It returns the highest view inside the window's content, or the
     * dialog layout. A parent that is not a View makes the cast fail, and the climb stops at the
     * current view.
     */
    public static View getTopmostAncestor(View view)
    {
        View topView = view;
        while(topView.getParent() != null &&
                topView.getParent().getClass().toString().contains("DecorView") == false &&
                topView.getClass().toString().contains("DialogLayout") == false) {
            try {
                topView = (View) topView.getParent();
            } catch (Exception e) {
                break;
            }
        }
        return topView;
    }
    /**
     * Takes the front-most root window. Null when there is no current activity or no root views.
     */
    public static ViewGroup getRootContentGroup() {
        ViewGroup contentView = null;
        try {
            List<View> rootViews = getAllRootViews();
            if (!rootViews.isEmpty())
            {
                View topView = rootViews.get(rootViews.size() - 1);
                Activity activity = SdkCore.getInstance().getCurrentActivity();
                if(activity != null) {
                    // Without an action bar the result narrows to android.R.id.content. With one,
                    // or when that lookup finds nothing, the root window itself is used.
                    if (ViewUtils.hasActionBar(activity) == false) {
                        contentView = (ViewGroup) topView.findViewById(android.R.id.content);
                    }

                    if(contentView == null) {
                        contentView = (ViewGroup)topView;
                    }
                }
            }

        }
        catch (Exception error) {
            Logger.error(error.getMessage());
        }
        return contentView;
    }

    /**
     * Tells whether view is the root of a dialog fragment's view in the current activity, checking
     * three sources in turn: support-library fragments, platform fragments found through the back
     * stack, and on API 26 and later the platform fragment list. False on any failure; errors in
     * the back-stack pass are silenced and the others are logged.
     */
    static private boolean isInDialogFragment(View view) {
        // Checks support library and platform dialog fragments
        try {
            Activity activity = SdkCore.getInstance().getCurrentActivity();
            if(activity == null) return false;
            if (activity instanceof android.support.v4.app.FragmentActivity) {

                List<android.support.v4.app.Fragment> fragments = ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments();
                if (fragments != null && !fragments.isEmpty()) {
                    for (android.support.v4.app.Fragment item : fragments) {
                        if (item instanceof android.support.v4.app.DialogFragment && item.getView() != null) {
                            // Equality is against the fragment view's root view, so view must be
                            // the window root, not some child inside the dialog.
                            if (view.equals(item.getView().getRootView())) {
                                return true;
                            }
                        }
                    }
                }
            }

            FragmentManager fragmentManager = activity.getFragmentManager();

            if(fragmentManager == null) return false;

            try {
                for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
                    Fragment f = fragmentManager.findFragmentById(fragmentManager.getBackStackEntryAt(i).getId());
                    if (f instanceof DialogFragment && f.getView() != null) {
                        if (view.equals(f.getView().getRootView())) {
                            return true;
                        }
                    }
                }
            } catch (Exception e){
            }

            // The platform getFragments method exists only from API 26, hence this check.
            if(Build.VERSION.SDK_INT >= 26) {
                List<Fragment> fragments = fragmentManager.getFragments();
                if (fragments == null || fragments.isEmpty()) return false;
                for (Fragment fragment : fragments) {
                    if (fragment instanceof DialogFragment && fragment.getView() != null) {
                        if (view.equals(fragment.getView().getRootView())) {
                            return true;
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return false;
    }

    // ---- Members the display and power-mode parts call ----

    /**
     * The view's size, or the given default when there is no view or it is not laid out yet.
     */
    public static Point getViewSizeOrDefault(View view, int defaultWidth, int defaultHeight) {
        // A zero or negative size counts as not laid out yet.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return new Point(defaultWidth, defaultHeight);
        }
        return new Point(view.getWidth(), view.getHeight());
    }

    /**
     * A tablet has a smallest screen width of at least 600dp.
     */
    public static boolean isTablet(Context context) {
        if (context == null) {
            return false;
        }
        // Example: a phone with a smallest width of 411dp gives false, and a 600dp device gives
        // true.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The current activity's orientation (Configuration.ORIENTATION_PORTRAIT or _LANDSCAPE).
     */
    public static int getCurrentScreenMode() {
        // With no current activity, portrait is returned.
        Activity activity = SdkCore.getInstance().getCurrentActivity();
        if (activity == null) {
            return Configuration.ORIENTATION_PORTRAIT;
        }
        return activity.getResources().getConfiguration().orientation;
    }

    /**
     * The height of the activity's action bar, 0 without one.
     */
    public static int getActionBarHeight(Activity activity) {
        // The height is whatever the action bar view currently measures, so it is also 0 before
        // layout.
        ViewGroup actionBar = activity != null ? getActionBarView(activity) : null;
        return actionBar != null ? actionBar.getHeight() : 0;
    }

    public static View getParentView(View view) {
        // Null for a null view, a detached view, or a parent that is not a View, such as the
        // window root.
        if (view != null && view.getParent() instanceof View) {
            return (View) view.getParent();
        }
        return null;
    }

    /**
     * Lists and grids built on an adapter.
     */
    public static boolean isListView(View view) {
        // ListView, GridView and Spinner all extend AdapterView, so they all count here.
        return view instanceof AdapterView;
    }

    /**
     * Start and end points (x0, y0, x1, y1) of a linear gradient at the given angle in degrees
     * (0 runs left to right, 90 top to bottom) across a width x height box, through its centre.
     */
    public static int[] computePoints(int angle, int width, int height) {
        // Example on a 200x100 box: angle 0 gives {0, 50, 200, 50}, and angle 90 gives {100, 0,
        // 100, 100} once cosine rounds away. The end points lie on the ellipse inscribed in the
        // box, so at 45 degrees they fall inside the corners: {29, 15, 171, 85}.
        double radians = Math.toRadians(angle);
        double dx = Math.cos(radians) * width / 2.0;
        double dy = Math.sin(radians) * height / 2.0;
        int cx = width / 2;
        int cy = height / 2;
        return new int[]{(int) Math.round(cx - dx), (int) Math.round(cy - dy),
                (int) Math.round(cx + dx), (int) Math.round(cy + dy)};
    }

    /**
     * The view an overlay for this target is placed in: the root of the target's window.
     */
    public static View findOverlayTarget(View view) {
        // Delegates to getWindowRootView, so a null view gives null.
        return getWindowRootView(view);
    }

    public static View getWindowRootView(View view) {
        // getRootView returns the top of the attached hierarchy, or the view itself when it has no
        // parent.
        return view != null ? view.getRootView() : null;
    }
}
