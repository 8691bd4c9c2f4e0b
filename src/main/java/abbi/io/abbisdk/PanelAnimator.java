/*
 * Builds show and hide ObjectAnimators for a panel view from animation settings: type -1 gives
 * none, 0 a fade and 1 a slide. Swipeable callouts slide 100 px combined with a fade, while other
 * views slide a full screen width or height without fading. Directions are ints: 0 left, 1 top, 2
 * right, 3 bottom and 4 auto. Auto is resolved from the callout's arrow side or, for other views,
 * from the view's size and position. The returned animator is not started.
 */
package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.view.View;

public class PanelAnimator {

    // directions: 0 left, 1 top, 2 right, 3 bottom, 4 auto
    private static int mapDirection(View view, int direction) {
        // For auto, the result is the side opposite the arrow. For example, an arrow on LEFT gives
        // 2, so the callout slides in from the right toward its arrow and leaves that way. A null
        // arrow side leaves 4, which slideIn and slideOut handle with their right-hand default.
        // The cast relies on createAnimator calling this only for Callout.Swipeable views.
        if (direction == 4) {
            Callout.ArrowSide side = ((Callout.Swipeable) view).getArrowSide();
            if (side != null) {
                switch (side) {
                    case LEFT:
                        return 2;
                    case RIGHT:
                        return 0;
                    case TOP:
                        return 3;
                    case BOTTOM:
                        return 1;
                    default:
                        return 0;
                }
            }
        }
        return direction;
    }

    public static ObjectAnimator createAnimator(View view, Animation2 animationSettings, boolean show) {
        if(view == null) {
            return null;
        }
        // A null settings object is replaced by a new Animation2, whose own type and direction
        // then decide the result.
        if(animationSettings == null) {
            animationSettings = new Animation2();
        }
        switch (animationSettings.getType()) {
            case -1://none
                return null;
            case 0://fade
                return show ? fadeIn(view) : fadeOut(view);
            case 1://slide
                if(view instanceof Callout.Swipeable) {
                    return show ? slideInWithFade(view, mapDirection(view, animationSettings.getDirection())) : slideOutWithFade(view, mapDirection(view, animationSettings.getDirection()));
                } else {
                    return show ? slideInNoFade(view, resolveAutoDirection(view, animationSettings.getDirection())) : slideOutNoFade(view, resolveAutoDirection(view, animationSettings.getDirection()));
                }
            default:
                return null;
        }
    }


    private static ObjectAnimator slideInWithFade(View view, int direction) {
        return slideIn(view, direction, 250, 100.0f, true);
    }

    private static ObjectAnimator slideOutWithFade(View view, int direction) {
        return slideOut(view, direction, 200, 100.0f, true);
    }

    private static ObjectAnimator fadeIn(View view) {
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f, 1.0f);
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view, alpha);
        // Swipeable callouts fade in over 700 ms and other views over 200 ms; fadeOut below uses
        // 100 ms for both.
        anim.setDuration(view instanceof Callout.Swipeable? 700 : 200);
        anim.setInterpolator(new android.support.v4.view.animation.LinearOutSlowInInterpolator());
        return anim;
    }

    private static ObjectAnimator fadeOut(View view) {
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.0f);
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view, alpha);
        anim.setDuration(100);
        anim.setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator());
        return anim;
    }



    private static ObjectAnimator slideIn(View view, int direction, long duration, float maxTranslation, boolean fade) {
        PropertyValuesHolder translate;
        // The direction names the side the view starts from: the view begins offset by
        // maxTranslation on that side and moves to 0. For example, direction 1 with 100 starts 100
        // px above. Unknown values, including an unresolved 4, use the right side.
        switch (direction) {
            case 0:
                translate =PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -maxTranslation, 0.0f);
                break;
            case 1:
                translate =PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -maxTranslation, 0.0f);
                break;
            case 2:
                translate =PropertyValuesHolder.ofFloat(View.TRANSLATION_X, maxTranslation, 0.0f);
                break;
            case 3:
                translate =PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, maxTranslation, 0.0f);
                break;
            default:
                translate =PropertyValuesHolder.ofFloat(View.TRANSLATION_X, maxTranslation, 0.0f);
                break;

        }
        ObjectAnimator anim;
        if(fade) {
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f, 1.0f);
            anim = ObjectAnimator.ofPropertyValuesHolder(view, translate, alpha);
        } else {
            anim = ObjectAnimator.ofPropertyValuesHolder(view, translate);
        }
        anim.setDuration(duration);
        anim.setInterpolator(new android.support.v4.view.animation.LinearOutSlowInInterpolator());
        return anim;
    }

    private static ObjectAnimator slideOut(View view, int direction, long duration, float maxTranslation, boolean fade) {
        PropertyValuesHolder translate;
        // Mirrors slideIn: the view leaves toward the side named by direction, so a hide exits by
        // the same side the matching show came from. Here the curve accelerates out instead of
        // decelerating.
        switch (direction) {
            case 0:
                translate =PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0.0f, -maxTranslation);
                break;
            case 1:
                translate =PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0.0f, -maxTranslation);
                break;
            case 2:
                translate =PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0.0f, maxTranslation);
                break;
            case 3:
                translate =PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0.0f, maxTranslation);
                break;
            default:
                translate =PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0.0f, maxTranslation);
                break;

        }
        ObjectAnimator anim;
        if(fade) {
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.0f);
            anim = ObjectAnimator.ofPropertyValuesHolder(view, translate, alpha);
        } else {
            anim = ObjectAnimator.ofPropertyValuesHolder(view, translate);
        }
        anim.setDuration(duration);
        anim.setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator());
        return anim;
    }



    private static ObjectAnimator slideInNoFade(View view, int direction) {
        Point point = ViewUtils2.getScreenSize();
        // Left and right slides travel the screen width and top and bottom slides the screen
        // height, so the distance is a whole screen along the slide axis.
        float translationDistance = isHorizontalDirection(direction) ? point.x : point.y;
        return slideIn(view, direction, 300, translationDistance, false);
    }

    private static ObjectAnimator slideOutNoFade(View view, int direction) {
        Point point = ViewUtils2.getScreenSize();
        float translationDistance = isHorizontalDirection(direction) ? point.x : point.y;
        return slideOut(view, direction, 250, translationDistance, false);
    }

    private static boolean isHorizontalDirection(int direction) {
        return direction == 0 || direction == 2;
    }

    private static int resolveAutoDirection(View view, int direction) {
        if (direction != 4) {
            return direction;
        }
        Point point = ViewUtils2.getScreenSize();
        // A view not yet measured, with width or height 0, always resolves to left.
        boolean hasWidth = view.getWidth() > 0 && view.getHeight() > 0;
        // Compares the spare room on each axis. For example, a 1000x300 view on a 1080x1920 screen
        // leaves 80 px horizontally against 1620 vertically, so it counts as wide and slides
        // vertically.
        boolean widerThanHigher = hasWidth && (point.x - view.getWidth() < point.y - view.getHeight());

        if (widerThanHigher) {
            // getY, which is relative to the parent, is compared with half the screen height:
            // below 960 on a 1920-high screen gives bottom, otherwise top.
            return view.getY() > (point.y / 2) ? 3 : 1;
        } else {
            return 0;
        }
    }

    public static boolean isVerticalSlide(Animation2 animationSettings) {
        // Only explicit top or bottom slides count; an auto direction returns false even when it
        // would resolve to a vertical slide.
        if (animationSettings.getType() != 1) {
            return false;
        }
        return animationSettings.getDirection() == 1
                || animationSettings.getDirection() == 3;
    }

}
