/*
 * Finds the views under a screen point or covering a rectangle. The two private collectors walk a
 * view tree recursively from a root group, recording shown children whose bounds hold the point or
 * rectangle; a group with hit descendants is replaced by them, so the list ends with the deepest
 * hits in child order. The two public methods then choose the smallest-area candidate and prune
 * the entries after it that are neither clickable and focusable nor groups with a hit child, using
 * isExcludedView to drop configured ignored views. Every view is held through a weak reference, so
 * any entry may read back as null.
 */
package abbi.io.abbisdk;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ViewHitTester {

  /**
   * Returns the hit View.<br> Starting from the parent View, walk down to search for Views that
   * meet the following requirements:<br><ul> <li>{@code View} intersects with the x-y
   * coordinates.</li> <li>{@code View} is shown.</li> </ul> After obtaining all the different hit
   * objects, the smallest view containing the point is chosen; views collected after it are kept
   * only if they are clickable and focusable, or are groups with a child at the point that are
   * not ignored. The last remaining view wins.
   *
   * @return The hit View.
   */
  public static View findViewAt(WeakReference<ViewGroup> currentView, int x, int y) {
    // Entries arrive in depth-first child order, with each hit group replaced by its hit
    // descendants, so later siblings and deeper views follow earlier ones.
    ArrayList<WeakReference<View>> hitViews = collectViewsAt(currentView, x, y);
    View hitViewObj = null;

    // A single hit is returned as is, without the area and clickability checks.
    if (hitViews.size() > 1) {
      Rect hitRect = null;
      int currentChosenIndex = -1;

      // Find the best component to be my representative Candidate
      for (int i = 0; i < hitViews.size(); i++) {
        WeakReference<View> candidateRef = hitViews.get(i);
        View candidate = candidateRef.get();
        if (candidate != null) {
          Rect candidateRect = new Rect();
          // The visible rect is clipped by ancestors, unlike the full screen bounds used during
          // collection, so a collected view may fail this containment test.
          candidate.getGlobalVisibleRect(candidateRect);

          if (candidateRect.contains(x, y)) {
            // Strict less-than keeps the earliest of equal-area views; for example, areas
            // 2,000,000 then 5,000 then 5,000 choose index 1.
            if (hitRect == null || ((candidateRect.height() * candidateRect.width()) < (hitRect.height()
                * hitRect.width()))) {
              currentChosenIndex = i;
              hitRect = candidateRect;
            }
          }
        }
      }

      // Clean out the rest of the non chosen Views.
      if (currentChosenIndex != -1) {
        for (int i = currentChosenIndex + 1; i < hitViews.size(); i++) {
          if (i > hitViews.size() - 1) {
            break;
          }
          WeakReference<View> candidateRef = hitViews.get(i);
          View candidate = candidateRef.get();
          // A cleared reference also enters this branch and, not being a ViewGroup, is removed.
          if (candidate == null || !candidate.isClickable() || !candidate.isFocusable()) {
            if (!(candidate instanceof ViewGroup) || !intersectsChildrenAt((ViewGroup) candidate,
                x, y) || isExcludedView(candidate)) {
              // Decrementing i re-examines the element that shifted into this slot; for example,
              // with [screen, button, label] and the button smallest, a non-clickable leaf label
              // is dropped and the button is returned.
              hitViews.remove(i);
              i--;
            }
          }
        }
      }
    }

    if (hitViews.size() > 0) {
      // This can still be null if the last reference has been cleared.
      hitViewObj = hitViews.get(hitViews.size() - 1).get();
    }

    return hitViewObj;
  }

  public static ArrayList<WeakReference<View>> findViewsInRect(WeakReference<ViewGroup> currentView,
      Rect drawRect) {
    // Candidates here must have a visible rect that contains all of drawRect, and the whole pruned
    // list is returned rather than its last element.
    ArrayList<WeakReference<View>> hitViews = collectViewsInRect(currentView, drawRect);

    try {
      if (hitViews.size() > 1) {
        Rect hitRect = null;
        int currentChosenIndex = -1;

        // Find the best component to be my representative Candidate
        for (int i = 0; i < hitViews.size(); i++) {
          WeakReference<View> candidateRef = hitViews.get(i);
          Rect candidateRect = new Rect();

          if (candidateRef.get() != null) {
            candidateRef.get().getGlobalVisibleRect(candidateRect);

            if (candidateRect.contains(drawRect)) {
              if (hitRect == null
                  || ((candidateRect.height() * candidateRect.width()) < (hitRect.height()
                  * hitRect.width()))) {
                currentChosenIndex = i;
                hitRect = candidateRect;
              }
            }
          }
        }

        // Clean out the rest of the non chosen Views.
        if (currentChosenIndex != -1) {
          for (int i = currentChosenIndex + 1; i < hitViews.size(); i++) {
            if (i > hitViews.size() - 1) {
              break;
            }
            WeakReference<View> candidateRef = hitViews.get(i);

            // Unlike findViewAt, entries whose reference has been cleared are kept here.
            if (candidateRef.get() != null && (!candidateRef.get().isClickable()
                || !candidateRef.get().isFocusable())) {
              if (!(candidateRef.get() instanceof ViewGroup) || !intersectsChildren(
                  (ViewGroup) candidateRef.get(), drawRect) || isExcludedView(candidateRef.get())) {
                hitViews.remove(candidateRef);
                i--;
              }
            }
          }
        }
      }
    } catch (Exception ex) {
      // An exception during pruning returns the list as pruned so far.
      Logger.error(ex.getMessage());
    }

    return hitViews;
  }

  /**
   * Returns true only when the configured ignored-view list holds a description equal to this
   * view's; a missing config, an empty list or any exception gives false.
   */
  private static boolean isExcludedView(View candidate) {
    try {
      AppDefinition appDefinition = SdkCore.getInstance().getConfig();
      if (appDefinition != null) {
        ArrayList<ElementDescription> exeptions = appDefinition.getIgnoredViews();
        if (exeptions.size() == 0) {
          return false;
        }

        ElementDescription element = ViewElementDescriber.describeView(candidate, true);
        if (element != null) {
          for (ElementDescription ed : exeptions) {
            if (ed.equals(element)) {
              return true;
            }
          }
        }
      }
    } catch (Exception ex) {
      return false;
    }
    return false;
  }

  /**
   * Returns true as soon as one child's visible rect overlaps drawRect; intersect changes only the
   * local childRect.
   */
  private static boolean intersectsChildren(ViewGroup parentView, Rect drawRect) {
    boolean intersects = false;

    for (int iChild = 0; iChild < parentView.getChildCount(); iChild++) {
      View childView = parentView.getChildAt(iChild);
      Rect childRect = new Rect();
      childView.getGlobalVisibleRect(childRect);
      if (childRect.intersect(drawRect)) {
        intersects = true;
        break;
      }
    }

    return intersects;
  }

  private static boolean intersectsChildrenAt(ViewGroup parentView, int x, int y) {
    boolean intersects = false;
    Rect parentRect = new Rect();
    parentView.getGlobalVisibleRect(parentRect);

    for (int iChild = 0; iChild < parentView.getChildCount(); iChild++) {
      View childView = parentView.getChildAt(iChild);
      Rect childRect = new Rect();
      childView.getGlobalVisibleRect(childRect);
      // Clipping to the parent's visible area first means a part of the child that lies outside
      // the parent does not count as a hit.
      if (childRect.intersect(parentRect)) {
        if (childRect.contains(x, y)) {
          intersects = true;
          break;
        }
      }
    }

    return intersects;
  }

  /**
   * Returns the hits within one group; recursion gives each child group its own list, which the
   * caller merges in place of that group.
   */
  private static ArrayList<WeakReference<View>> collectViewsAt(
      WeakReference<ViewGroup> currentView, int x, int y) {
    ArrayList<WeakReference<View>> hitViews = new ArrayList<>();

    if (currentView.get() == null) {
      return hitViews;
    }

    Rect viewRect2 = new Rect(0, 0, 0, 0);

    try {
      // The weak root is re-read on each pass because it can be cleared mid-walk; the outer catch
      // silently ends the walk and keeps the hits found so far.
      for (int iChild = 0;
          currentView.get() != null && iChild < currentView.get().getChildCount(); iChild++) {
        View childView = currentView.get().getChildAt(iChild);

        // Skipping a hidden or tagged view also skips its entire subtree.
        if (!childView.isShown() || (
            childView.getTag() != null && childView.getTag().equals("WALKME_VIEW"))) {
          Logger.debug("view is invisible, or WALKME_VIEW");
          continue;
        }

        int[] locationOnScreen = ViewLocator.getScreenLocation(childView);

        // Bounds are screen location plus full size, so clipping by ancestors is ignored here.
        viewRect2.set(
            locationOnScreen[0],
            locationOnScreen[1],
            locationOnScreen[0] + childView.getWidth(),
            locationOnScreen[1] + childView.getHeight());

        if (!viewRect2.contains(x, y)) {
          continue;
        }

        try {
          // Views at alpha 0.3 or below are not recorded, but their children are still searched.
          if (childView.getAlpha() > 0.3) {
            hitViews.add(new WeakReference<>(childView));
          }

          if (childView instanceof ViewGroup) {
            ArrayList<WeakReference<View>> childHitViews =
                collectViewsAt(new WeakReference<>((ViewGroup) childView), x, y);

            // When a descendant is hit, the group's own entry is removed so that only the deeper
            // hits remain; a group with no hit descendants keeps its entry.
            if (childHitViews.size() > 0) {
              for (WeakReference<View> wr : hitViews) {
                if (wr.get() != null) {
                  if (wr.get().equals(childView)) {
                    hitViews.remove(wr);
                    break;
                  }
                }
              }
            }
            hitViews.addAll(childHitViews);
          }
        } catch (Exception ex) //wrapper for contains
        {
          Logger.debug("capture contains || intersect" + ex);
        }
      }
    } catch (Exception ex) {
      //NOP
    }

    return hitViews;
  }

  /**
   * Follows the same walk as collectViewsAt, but it tests global visible rects against a rectangle
   * instead of a point.
   */
  private static ArrayList<WeakReference<View>> collectViewsInRect(
      WeakReference<ViewGroup> currentView, Rect drawRect) {
    ArrayList<WeakReference<View>> hitViews = new ArrayList<>();

    if (currentView.get() == null) {
      return hitViews;
    }

    Rect viewRect2 = new Rect(0, 0, 0, 0);

    try {
      for (int iChild = 0;
          currentView.get() != null && iChild < currentView.get().getChildCount(); iChild++) {
        View childView = currentView.get().getChildAt(iChild);

        if (!childView.isShown() || (
            childView.getTag() != null && childView.getTag().equals("WALKME_VIEW"))) {
          Logger.debug("view is invisible, or WALKME_VIEW");
          continue;
        }

        // viewRect2 is shared across siblings; each call overwrites it.
        childView.getGlobalVisibleRect(viewRect2);

        // When they overlap, intersect clips viewRect2 to the overlap with drawRect, so the
        // contains test below holds only when the view's visible area covers all of drawRect;
        // views that overlap only partly are searched but not recorded.
        if (!viewRect2.intersect(drawRect) && !viewRect2.contains(drawRect)) {
          continue;
        }

        try {
          boolean addedSelf = childView.getAlpha() > 0.3 && viewRect2.contains(drawRect);
          if (addedSelf) {
            hitViews.add(new WeakReference<>(childView));
          }

          if (childView instanceof ViewGroup) {
            ArrayList<WeakReference<View>> childHitViews =
                collectViewsInRect(new WeakReference<>((ViewGroup) childView), drawRect);

            if (addedSelf && childHitViews.size() > 0) {
              // Drops this group's own entry, which is the last one, only when the group itself
              // was added.
              hitViews.remove(hitViews.size() - 1);
            }
            hitViews.addAll(childHitViews);
          }
        } catch (Exception ex) //wrapper for contains
        {
          Logger.error(ex.getMessage());
        }
      }
    } catch (Exception ex) {
      Logger.error(ex.getMessage());
    }

    return hitViews;
  }
}
