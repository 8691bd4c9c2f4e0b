package abbi.io.abbisdk;

import android.view.View;

/**
 * Base of the view mappers that walk an activity's view tree. The RecyclerView and the design
 * library's NavigationView are looked up by name, so the support libraries stay optional; a
 * missing class is replaced by a class no view can be, and the lookup runs once.
 */
public abstract class BaseViewMapper {
    private Class recyclerViewClass;
    private Class navigationViewClass;

    protected Class getRecyclerViewClass() {
        if (recyclerViewClass == null) {
            recyclerViewClass = findClass("android.support.v7.widget.RecyclerView");
        }
        return recyclerViewClass;
    }

    protected Class getNavigationViewClass() {
        if (navigationViewClass == null) {
            navigationViewClass = findClass("android.support.design.widget.NavigationView");
        }
        return navigationViewClass;
    }

    /**
     * Only Exceptions are caught. An Error thrown while loading the class still propagates.
     */
    private static Class findClass(String name) {
        try {
            return Class.forName(name);
        } catch (Exception e) {
            Logger.error("Couldn't find " + name + ". error: " + e.getMessage());
            // The fallback is not null, so the null check in the getters caches a failed lookup as
            // well.
            return NoSuchView.class;
        }
    }

    private static final class NoSuchView extends View {
        private NoSuchView() {
            // The class is only a type for instanceof tests. Nothing shown ever constructs it.
            super(null);
        }
    }
}
