package obronor.elementfleet.tech.obronor.login;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Class for the fingerprint authentication animation of the scanner icon that rotates 180 degree on scan
 */
public class FlipAnimation extends Animation {

    /** Duration of animation*/
    private static final long DURATION = 500;
    /** If true, the rotation direction is reversed*/
    private boolean reversed = true;
    /** Front view as a starting point*/
    private View frontView;
    /** Back view as an end point*/
    private View backView;
    /** Center axis of x*/
    private int centerX;
    /** Center axis of y*/
    private int centerY;
    /** 3D object for animation*/
    private Camera camera;

    /**
     * Constructor that takes in to front and back view. On rotation of 180 degrees, the back view becomes front view.
     * Front view becomes the back view which is currently hidden.
     *
     * @param frontView The starting point
     * @param backView The end point
     */
    public FlipAnimation(View frontView, View backView) {
        this.frontView = frontView;
        this.backView = backView;
        setDuration(DURATION);
        setFillAfter(false);
        // Ease in and out, so the flip is slowest at the start and end.
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Initialize the center points of the animation
     *
     * @param width Width of the animated object
     * @param height Height of the animated object
     * @param parentWidth The parent width of animation
     * @param parentHeight The parent height of animation
     */
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The pivot is the view's centre, for example (60, 40) for a 120×80 view.
        centerX = width/2 ;
        centerY = height/2 ;
        camera = new Camera();
    }

    /**
     * Applies a transformation on an animation frame. When animation is completed 1/2, the front view is
     * hidden and back view is shown.
     *
     * @param interpolatedTime The value of the normalized time (0.0 to 1.0) after it has been run
     *                         by the Interpolator.
     * @param t The Transformation object that will hold the matrix, alpha and transformation
     *          type of the new transformation.
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The PI factors cancel, giving degrees straight from time: 0.25 gives 45 and 0.75 gives
        // 135.
        final float centerXDimension = (float) (interpolatedTime * Math.PI * 180 / Math.PI);

        float rotationY;

        if(interpolatedTime <0.5f){
            rotationY = centerXDimension;
        }
        else {
            // Past halfway the angle moves from -90 to 0, so the back view turns from edge-on to
            // flat instead of showing mirrored.
            rotationY = centerXDimension-180;
            // Runs on every frame of the second half, not just once.
            frontView.setVisibility(View.GONE);
            backView.setVisibility(View.VISIBLE);
        }

        if (reversed) {
            rotationY = -rotationY;
        }

        final Matrix matrix = t.getMatrix();

        // save and restore keep the rotation from building up on the shared camera across frames.
        camera.save();
        camera.rotateY(rotationY);
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the pivot to the origin and back turns the view about its own centre rather than
        // its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
