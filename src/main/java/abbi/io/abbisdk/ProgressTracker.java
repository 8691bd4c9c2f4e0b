/*
 * Draws a horizontal step tracker across the screen: a colored bar split into one cell per step, a
 * wider marker with a downward arrow over the current step, step numbers, and a dock/close panel
 * at the right end. setProgressData loads the step count, current index, step list and theme, then
 * calls update, which sizes the cells, decides whether they overflow, rebuilds the cell rectangles
 * and either places the marker directly or animates it there. onDraw paints track, cells,
 * separators, total label and marker in that order, all reading the shared rectangles, states and
 * paints. toggleDocked switches a horizontal inset and rebuilds, and reset returns the scroll and
 * animation state to -1 sentinels.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ProgressTracker extends View {

    /**
     * Minimum per-step spacing, used only by checkOverflow to test whether all steps can fit on
     * screen.
     */
    private static final int cellSpacing = ViewUtils2.dpToPx(12);
    private Paint cellPaint, accentPaint, currentStepPaint, separatorPaint, labelPaint, highlightPaint, grayPaint, markerPaint;
    private static final int stepWidth = ViewUtils2.dpToPx(34);
    private static final int barHeight = ViewUtils2.dpToPx(20);
    private static final int separatorHeight = ViewUtils2.dpToPx(10);
    private static final int arrowHeight = ViewUtils2.dpToPx(7);
    private static final int buttonSize = ViewUtils2.dpToPx(16);
    private int top;
    private float separatorTop;
    private int stepCount;
    private boolean overflow;
    private float cellWidth;
    /**
     * Parallel lists indexed by step order; cellStates stays empty when steps is null.
     */
    private ArrayList<RectF> cellRects = new ArrayList<>();
    private ArrayList<Integer> cellStates = new ArrayList<>();
    /**
     * Left edge of the current-step marker, moved by animateToCurrentStep; -1 after reset.
     */
    private float currentStepX;
    /**
     * Left edge of the first cell; it starts at insetX and shifts left while animating in overflow
     * mode.
     */
    private float cellStartX = 0;
    /**
     * How far the unclamped cell row runs past the screen's right edge; -1 makes buildCells
     * compute it again.
     */
    private float overflowOffset;
    private int currentStep, previousStep;
    private static final int labelTextSize = ViewUtils2.dpToPx(15);
    /**
     * Values above 0 select the rose/plum palette and state-based colors; 0 or less selects
     * green/mint.
     */
    private int theme;
    private boolean expanded;
    private List<Promotion> steps;
    /**
     * 0 when docked and 20dp when undocked; it is inset from both screen edges.
     */
    private int insetX = 0;
    private Boolean docked = true;
    /**
     * Bitmaps are filled by ImageLoader, and drawing skips an icon while its holder returns null.
     */
    private BitmapHolder undockedIcon = new BitmapHolder();
    private BitmapHolder dockedIcon = new BitmapHolder();



    public ProgressTracker(Context context) {
        super(context);
        initialize();
    }

    /**
     * insetX doubles as the docked flag. Undocking also turns on the rounded tab behind the first
     * cell, and update rebuilds the cells before the redraw.
     */
    public void toggleDocked(){
        if (insetX == 0) {
            insetX = ViewUtils2.dpToPx(20);
            docked = false;
        } else {
            insetX = 0;
            docked = true;
        }
        firstCellShadow = !docked;
        cellStartX = insetX;
        update();
        invalidate();
    }

    /**
     * Maps getOrder to the step count, getPriority to the current index, getElements to the step
     * list and getDepth to the theme. Any exception is logged, and fields already assigned keep
     * their new values.
     */
    public void setProgressData(final CaptureItem promotionData) {
        try {
            stepCount = promotionData.getOrder();
            currentStep = promotionData.getPriority();
            steps = promotionData.getElements();
            theme = promotionData.getDepth();
            update();
        } catch (Exception e) {
            Logger.error("Could not update progress tracker data: " + e.getLocalizedMessage());
        }
    }

    /**
     * Ascent is negative and descent positive, so subtracting half their sum centers the text
     * vertically. Example: centerY 30, ascent -14, descent 4 gives 30 - (-10)/2 = 35.
     */
    private int textBaseline(RectF rectF) {
        return (int) (rectF.centerY() - ((labelPaint != null ? labelPaint.descent() : 0) + (labelPaint != null ? labelPaint.ascent() : 0)) / 2);
    }

    /**
     * previousStep -1 makes the next update place the marker without animating, and overflowOffset
     * -1 makes buildCells recompute it. It neither rebuilds nor redraws.
     */
    public void reset() {
        cellStartX = insetX;
        currentStepX = -1;
        overflowOffset = -1;
        previousStep = -1;
        overflow = false;
    }

    /**
     * The color set here covers the bar behind the cells; drawCells then recolors cellPaint per
     * cell.
     */
    private void drawTrack(final Canvas canvas) {
        if (cellPaint == null) {
            return;
        }
        cellPaint.setColor(Color.parseColor(theme > 0 ? UiConstants.colorRose : UiConstants.colorGreen));
        applyShadow(cellPaint, 1.0f, 0.0f, 0.0f);
        canvas.drawRect(new RectF(insetX, top, getScreenWidth() - insetX, top + barHeight), cellPaint);
    }

    /**
     * A triangle hanging arrowHeight below the bar, with its apex stepWidth/2 right of lx.
     */
    private void drawArrow(final Canvas canvas, float lx, float rx) {
        final Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        float ly = top + barHeight;
        float my = ly + arrowHeight;
        float mx = lx + (stepWidth / 2);
        path.moveTo(lx, ly);
        path.lineTo(mx, my);
        path.lineTo(rx, ly);
        path.lineTo(lx, ly);
        path.close();

        if (accentPaint != null) {
            applyShadow(accentPaint, 2.0f, 0.0f, 2.0f);
            canvas.drawPath(path, accentPaint);
        }
    }

    /**
     * Width of the right-end panel; update also subtracts it from the space shared by the cells.
     */
    private static final int closeWidth = ViewUtils2.dpToPx(50);

    /**
     * Draws a curved flap under the bar. Because the first control point equals the start point,
     * the curve peaks at t = 2/3, about 4/9 of buttonSize below the bar, rather than reaching my.
     */
    private void drawDockedButton(final Canvas canvas, float lx, float rx, Paint cPaint){

        try {
            final Path p2 = new Path();
            p2.setFillType(Path.FillType.EVEN_ODD);
            float ly = top + barHeight;
            float my = ly + buttonSize;
            float mx = lx + (closeWidth / 2);
            p2.moveTo(lx, ly);
            p2.cubicTo(lx, ly, mx, my, rx,ly);
            p2.lineTo(lx, ly);
            p2.close();
            applyShadow(cPaint, 2.0f, 0.0f, 2.0f);
            canvas.drawPath(p2, cPaint);
        }catch (Exception ex){
            Logger.error("drawDockedButton failed " + ex.getMessage());
        }


    }

    /**
     * The docked and undocked variants differ in icon offset and size, and only the docked one
     * adds the flap. getStartX, getEndX and getEndY report the same panel bounds.
     */
    private void drawCloseButton(final Canvas canvas, Paint cPaint) {
        try {
            canvas.drawRect(new RectF(getScreenWidth() - insetX - closeWidth, top, getScreenWidth() - insetX, top + barHeight), cPaint);
            float x;
            float y;
            float iconSize;
            RectF smallIconRect;
            if (docked) {
                x = getScreenWidth() - insetX - closeWidth + ViewUtils2.dpToPx(18);
                // Integer division: a 40 px bar puts the icon 13 px from the top.
                y = barHeight / 3;
                iconSize = ViewUtils2.dpToPx(16);
                smallIconRect = new RectF(x, y, x + iconSize, y + iconSize);

                drawDockedButton(canvas,getScreenWidth() - insetX - closeWidth, getScreenWidth() - insetX, cPaint);
                Bitmap dockedIconBitmap = dockedIcon.getBitmap();
                if (dockedIconBitmap != null) {
                    canvas.drawBitmap(dockedIconBitmap, null, smallIconRect, cPaint);
                }
            }
            else{
                x = getScreenWidth() - insetX - closeWidth + ViewUtils2.dpToPx(22);
                y = barHeight / 5;
                iconSize = ViewUtils2.dpToPx(14);
                smallIconRect = new RectF(x, y, x + iconSize, y + iconSize);
                Bitmap undockedIconBitmap = undockedIcon.getBitmap();
                if (undockedIconBitmap != null) {
                    canvas.drawBitmap(undockedIconBitmap, null, smallIconRect, cPaint);
                }
            }

        } catch (Exception e) {
            Logger.error("Failed creating close circle. message: %s. ", e.getMessage());
        }
    }

    /**
     * Draws a pill 50 raw pixels wide, not dp, centered on x and as tall as the bar.
     */
    private void drawDockedTab(final Canvas canvas, Paint cPaint, float x) {

        if (cPaint == null){
            return;
        }
        float startX = x - 25;
        float endX =x + 25;
        RectF rect = new RectF(startX, top, endX, top + barHeight);
        canvas.drawRoundRect(rect, 90, 90, cPaint);
    }

    /**
     * Called during drawing as well as setup, so the shadow is reapplied to each paint before use
     * and the view is put on a hardware layer.
     */
    private void applyShadow(Paint paint, float radius, float x, float y) {
        paint.setShadowLayer(radius, x, y, Color.parseColor("#80000000"));
        setLayerType(LAYER_TYPE_HARDWARE, paint);
    }

    /**
     * True when this step and the one before it are both active; buildCells then leaves a 1 px
     * gap. Order 0 is always false.
     */
    private boolean hasGapBefore(int order) {
        return order > 0 && steps != null && steps.get(order - 1).isActive() && steps.get(order).isActive();
    }

    /**
     * For each step, cellPaint takes the color of the step's state, while the current step uses
     * currentStepPaint. Non-current cells get a centered dot (yellow for isStepType3, dark gray
     * for isStepType4) and a blue triangle when automation is enabled. The right-end panel is
     * drawn afterwards.
     */
    private void drawCells(final Canvas canvas) {
        try {

            int padding = ViewUtils2.dpToPx(5);
            if (highlightPaint != null) {
                highlightPaint.setColor(Color.parseColor(UiConstants.colorYellow));
            }
            if (grayPaint != null) {
                grayPaint.setColor( Color.DKGRAY);
            }

            Paint cPaint;
            for (int order = 0; order < stepCount; ++order) {
                // When there is no state for this step, cellPaint keeps the color of the previous
                // cell or of the track.
                if (order < cellStates.size()) {
                    setCellColor(cellStates.get(order));
                }
                // Needs buildCells to have produced stepCount rectangles; otherwise the exception
                // is logged and the remaining cells are skipped.
                final RectF rect = cellRects.get(order);
                cPaint = order != currentStep ? cellPaint : currentStepPaint;

                // Only the current step's paint keeps a shadow.
                if (cPaint != currentStepPaint){
                    if (cPaint != null) {
                        cPaint.clearShadowLayer();
                    }
                }


                if (firstCellShadow && order == 0){
                    drawDockedTab(canvas, cPaint, rect.left);
                }


                canvas.drawRect(rect, cPaint);


                if (order != currentStep && steps != null && steps.get(order).isStepType3()) {
                    // The dot radius is 5dp, capped at the cell width for very narrow cells.
                    float cellRadius = padding;
                    if (cellRadius >= rect.width()) {
                        cellRadius = rect.width();
                    }
                    canvas.drawCircle(rect.centerX(), rect.centerY(), cellRadius, highlightPaint);
                }

                if (order != currentStep && steps != null && steps.get(order).isStepType4()) {
                    float cellRadius = padding;
                    if (cellRadius >= rect.width()) {
                        cellRadius = rect.width();
                    }
                    canvas.drawCircle(rect.centerX(), rect.centerY(), cellRadius, grayPaint);
                }

                if (order != currentStep && steps != null && steps.get(order).isAutomationEnabled()) {


                    // A right-pointing triangle. With padding 10 and center (100, 20), the points
                    // are (95, 10), (110, 20) and (95, 30).
                    final Path p2 = new Path();
                    p2.setFillType(Path.FillType.EVEN_ODD);
                    float mxStart = rect.centerX() - padding/2;
                    p2.moveTo(mxStart, rect.centerY() - padding);

                    float mxright = rect.centerX() + padding;
                    p2.lineTo(mxright, rect.centerY());


                    float mxEnd = rect.centerX() - padding/2;
                    p2.lineTo(mxEnd, rect.centerY() + padding);

                    p2.lineTo(rect.centerX() - padding/2, rect.centerY() - padding);
                    p2.close();
                    canvas.drawPath(p2, markerPaint);
                }
            }

            if(cellPaint!=null){
                // A copy, so darkening to 90% does not change cellPaint. It starts from the color
                // left by the last setCellColor call.
                Paint cellPannel = new Paint(cellPaint);
                cellPannel.setColor(ViewUtils2.scaleColor(cellPaint.getColor(), 0.9f));

                drawDockedTab(canvas, cellPannel, getScreenWidth() - insetX);
                drawCloseButton(canvas, cellPannel);
            }
        } catch (Exception e) {
            Logger.error("Draw progress tracker cells error: " + e.getLocalizedMessage());
        }
    }

    /**
     * A short tick marks the boundary between two inactive neighbors. It is skipped at the first
     * cell and on both edges of the current cell. An out-of-range step index returns false.
     */
    private boolean shouldDrawSeparator(int order) {
        try {
            return order != 0 && order != currentStep && order != currentStep + 1 && steps != null && !steps.get(order).isActive() && !steps.get(order - 1).isActive();
        } catch (Exception e) {
            Logger.error("Draw progress tracker separator error: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * True while undocked, so drawCells adds a rounded tab behind the first cell.
     */
    private Boolean firstCellShadow = false;
    private void drawSeparators(final Canvas canvas)
    {
        try {
            for (int i = 0; i < cellRects.size(); ++i) {
                if (shouldDrawSeparator(i)) {
                    final float x = cellRects.get(i).left;
                    canvas.drawLine(x, separatorTop, x, separatorTop + separatorHeight, separatorPaint);
                }
                // The last cell also gets a full-height line on its right edge.
                if (i == cellRects.size() - 1) {
                    final float x = cellRects.get(i).right;
                    canvas.drawLine(x, top, x, top + barHeight, separatorPaint);
                }
            }
        } catch (Exception e) {
            Logger.error("Draw progress tracker separator error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Drawn last so that the marker and arrow cover the cells beneath them.
     */
    private void drawCurrentStep(final Canvas canvas) {
        setCurrentStepColor(accentPaint);
        canvas.drawRect(currentStepX, top, currentStepX + stepWidth, top + barHeight, accentPaint);
        drawArrow(canvas, currentStepX, currentStepX + stepWidth);

        // Expanded mode hides only the number inside the marker.
        if (!expanded) {
            drawCurrentStepLabel(canvas);
        }
    }



    /**
     * With theme 0 or less, or no state for the current step, the color comes from the step type:
     * yellow, dark gray or mint. Otherwise it comes from the state: 0 plum, 1 magenta, 2 or 3 pink
     * accent. Any other state leaves the color unchanged.
     */
    private void setCurrentStepColor(Paint p) {
        if (p == null) {
            return;
        }
        try {
            if (theme <= 0 || currentStep >= cellStates.size()) {
                if (steps == null || currentStep >= steps.size()) {
                    return;
                }
                if (steps.get(currentStep).isStepType3()) {
                    p.setColor(Color.parseColor(UiConstants.colorYellow));
                } else {
                    if (steps.get(currentStep).isStepType4()) {
                        p.setColor(Color.DKGRAY);
                    } else {
                        p.setColor(Color.parseColor(UiConstants.colorMint));
                    }
                }
            } else {
                switch (cellStates.get(currentStep)) {
                    case 0:
                        p.setColor(Color.parseColor(UiConstants.colorPlum));
                        break;
                    case 1:
                        p.setColor(Color.parseColor(UiConstants.colorMagenta));
                        break;
                    case 2:
                    case 3:
                        p.setColor(Color.parseColor(UiConstants.colorPinkAccent));
                        break;
                }
            }
        }catch (Exception e){
            Logger.error(e.getMessage());
        }
    }

    private int getScreenWidth() {
        try {
            return ViewUtils2.getScreenSize().x;
        } catch (Exception e) {
            Logger.error("Could not get screen width: " + e.getLocalizedMessage());
            return 0;
        }
    }

    /**
     * Overflows when steps at minimum spacing would not fit, or when the total label is wider than
     * a cell less 2 px. Example at 1dp = 2px: 50 steps need 49*24 + 68 = 1244 px, which is more
     * than 1080.
     */
    private void checkOverflow() {
        overflow = false;
        try {
            float maxX = (stepCount - 1) * cellSpacing + stepWidth;
            float labelWidth = labelPaint != null ? labelPaint.measureText(Integer.toString(stepCount)) : 0;
            if (maxX > getScreenWidth() || labelWidth > cellWidth - 2) {
                overflow = true;
            }
        } catch (Exception e) {
            Logger.error("Could not get progress tracker overlay data: " + e.getLocalizedMessage());
            overflow = false;
        }
    }

    /**
     * Lays cells out left to right from cellStartX. In overflow mode the current cell is stepWidth
     * wide. Right edges are clamped to the screen, while extent adds up the unclamped widths.
     */
    private void buildCells() {
        try {
            cellRects.clear();
            cellStates.clear();
            int screenWidth = getScreenWidth();
            float left = cellStartX;
            float extent = cellStartX;
            float width;
            float right;
            for (int order = 0; order < stepCount; ++order) {
                width = overflow && order == currentStep ? stepWidth : cellWidth;
                right = left + width;
                extent += width;
                if (right > screenWidth) {
                    right = screenWidth;
                }
                if (hasGapBefore(order)) {
                    // Only the left edge moves, so the cell is 1 px narrower and the gap shows the
                    // track behind it.
                    left += 1;
                }
                cellRects.add(new RectF(left, top, right, top + barHeight));
                if (steps != null) {
                    cellStates.add(steps.get(order).getState());
                }
                // The next cell starts at the clamped edge, so cells past the screen collapse to
                // zero width at its right edge.
                left = right;
            }
            // Computed only on the first overflowing build after reset, so later builds during
            // scrolling do not change it.
            if (overflow && overflowOffset == -1) {
                overflowOffset = extent - getScreenWidth();
            }
        } catch (Exception e) {
            Logger.error("Could not update progress tracker cells data: " + e.getLocalizedMessage());
        }
    }

    private void drawTotalLabel(final Canvas canvas) {
        final String complete = Integer.toString(stepCount);
        // In overflow mode the total sits in a separate cell pinned to the screen's right edge
        // instead of in the last laid-out cell.
        final RectF rect = overflow ? drawLastCell(canvas) : cellRects.get(cellRects.size() - 1);
        float centerX = rect.centerX();
        float baseline = textBaseline(rect);
        canvas.drawText(complete, centerX, baseline, labelPaint);
    }

    private RectF drawLastCell(final Canvas canvas) {
        final Paint paint = accentPaint;
        int width = getScreenWidth();
        // The rectangle is stepWidth wide and flush with the screen's right edge. It is returned
        // even when nothing is drawn, so the label still gets a position.
        RectF rect = new RectF(width - stepWidth, top, width, top + barHeight);
        if (paint == null) {
            return rect;
        }
        paint.setColor(Color.parseColor(theme > 0 ? UiConstants.colorPlum : UiConstants.colorMint));
        canvas.drawRect(rect, paint);
        return rect;
    }

    private void updateCurrentStepX() {
        try {
            // Pins the first step's marker at 0 when cells are narrower than the marker. Example:
            // cellWidth 30, stepWidth 68 gives 15 - 34 = -19, so the marker is pinned at 0.
            if (currentStep == 0 && cellWidth < stepWidth) {
                currentStepX = 0;
            } else {
                currentStepX = cellRects.get(currentStep).centerX() - stepWidth / 2;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Order matters: checkOverflow reads cellWidth and buildCells reads overflow. Example: 1080 px
     * screen, closeWidth 100, insetX 0 and 10 steps give 980 / 10 = 98 (integer division). A step
     * count of 0 throws, and the exception is logged before any rebuild.
     */
    private void update() {
        try {
            expanded = false;
            cellWidth = (getScreenWidth() -closeWidth - insetX*2) / stepCount;
            checkOverflow();
            buildCells();
            // The first update after reset records the current step, so the marker is placed
            // directly.
            if (previousStep == -1) {
                previousStep = currentStep;
            }
            if (previousStep == currentStep) {
                setCurrentStepColor(currentStepPaint);
                updateCurrentStepX();
            } else {
                animateToCurrentStep();
                previousStep = currentStep;
            }
        } catch (Exception e) {
            Logger.error("Could not update progress tracker view: " + e.getLocalizedMessage());
        }
    }

    /**
     * A 500 ms animator moves the marker to its target cell. In overflow mode it also shifts
     * cellStartX left by overflowOffset/(stepCount - 1) per step change and rebuilds the cells on
     * every frame. Example: offset 160 with 17 steps gives 10 px per change.
     */
    private void animateToCurrentStep() {
        try {
            // With no target object, the property names serve only as keys for getAnimatedValue.
            PropertyValuesHolder moveCurrentStepX = PropertyValuesHolder.ofFloat("currentStepStartX", currentStepX, cellRects.get(currentStep).centerX() - stepWidth / 2);
            PropertyValuesHolder moveStartX = PropertyValuesHolder.ofFloat("cellStartX", cellStartX, cellStartX - overflowOffset / (stepCount - 1));
            ValueAnimator scrollAnim = new ValueAnimator();
            scrollAnim.setValues(overflow ? new PropertyValuesHolder[] { moveCurrentStepX, moveStartX } : new PropertyValuesHolder[] { moveCurrentStepX });
            scrollAnim.setDuration(500);
            scrollAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (overflow) {
                        cellStartX = (float) animation.getAnimatedValue("cellStartX");
                        buildCells();
                    }
                    currentStepX = (float) animation.getAnimatedValue("currentStepStartX");
                    invalidate();
                }
            });
            scrollAnim.addListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setCurrentStepColor(currentStepPaint);
                    invalidate();
                }

                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // A current cell in state 0 shows the plain cell color while the marker moves;
                    // onAnimationEnd restores the current-step color.
                    if (currentStepPaint != null && cellPaint != null && currentStep < cellStates.size() && cellStates.get(currentStep) == 0) {
                        currentStepPaint.setColor(cellPaint.getColor());
                    }
                }
            });
            scrollAnim.start();
        } catch (Exception e) {
            Logger.error("Could not init progress tracker animations: " + e.getLocalizedMessage());
        }
    }

    /**
     * Paints are created before reset and before the first update reads them. The separators start
     * 5dp below the top of the bar.
     */
    private void initialize() {
        initPaints();
        ImageLoader.getInstance().loadImageCallback(ImageKeys.UNDOCKED_ICON, undockedIcon);
        ImageLoader.getInstance().loadImageCallback(ImageKeys.DOCKED_ICON, dockedIcon);
        top = 0;
        separatorTop = top + ViewUtils2.dpToPx(5);
        reset();
    }

    private void initPaints() {
        initCellPaint();
        initAccentPaint();
        initCurrentPaint();
        initSeparatorPaint();
        initTextPaints();
    }

    private void initCellPaint() {
        cellPaint = new Paint();
        cellPaint.setStyle(Paint.Style.FILL);
        cellPaint.setAntiAlias(true);
        cellPaint.setStrokeWidth(1.0f);
    }

    private void initAccentPaint() {
        accentPaint = new Paint();
        accentPaint.setStyle(Paint.Style.FILL);
        accentPaint.setAntiAlias(true);
        accentPaint.setStrokeWidth(1.0f);
        accentPaint.setColor(Color.parseColor(UiConstants.colorMint));
        // The shadow is set here and reapplied with a smaller radius in drawArrow.
        applyShadow(accentPaint, 5.0f, 0.0f, 0.0f);
    }

    private void initCurrentPaint() {
        currentStepPaint = new Paint();
        currentStepPaint.setStyle(Paint.Style.FILL);
        currentStepPaint.setAntiAlias(true);
        currentStepPaint.setStrokeWidth(1.0f);
        currentStepPaint.setColor(Color.parseColor(UiConstants.colorMint));
    }

    private void initSeparatorPaint() {
        separatorPaint = new Paint();
        separatorPaint.setColor(Color.parseColor(UiConstants.colorWhite));
        separatorPaint.setStyle(Paint.Style.STROKE);
        separatorPaint.setStrokeWidth(1.0f);
    }

    private void initTextPaints() {
        labelPaint = new Paint();
        labelPaint.setColor(Color.parseColor(UiConstants.colorWhite));
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        highlightPaint = new Paint();
        highlightPaint.setColor(Color.parseColor(UiConstants.colorMint));
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setTextSize(labelTextSize);
        highlightPaint.setTextAlign(Paint.Align.CENTER);

        grayPaint = new Paint();
        // Mint is only the starting color; drawCells recolors this paint dark gray, and
        // highlightPaint yellow, on every draw.
        grayPaint.setColor(Color.parseColor(UiConstants.colorMint));
        grayPaint.setStyle(Paint.Style.FILL);
        grayPaint.setTextSize(labelTextSize);
        grayPaint.setTextAlign(Paint.Align.CENTER);

        markerPaint = new Paint();
        markerPaint.setColor(Color.parseColor(UiConstants.colorDeepBlue));
        markerPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Shows the 1-based step number at the marker's center, so the number follows the animation,
     * with the baseline taken from the cell. Type-3 steps use highlightPaint: yellow when the
     * theme has states, mint otherwise.
     */
    private void drawCurrentStepLabel(final Canvas canvas) {
        try {
            String currentOrder = Integer.toString(currentStep + 1);
            if (cellRects != null && currentStep < cellRects.size()) {
                RectF rect = cellRects.get(currentStep);
                float centerX = currentStepX + stepWidth / 2;
                float baseline = textBaseline(rect);

                Paint p = labelPaint;
                if (steps != null && steps.get(currentStep).isStepType3() && highlightPaint != null) {

                    if (theme > 0 && currentStep < cellStates.size()) {
                        highlightPaint.setColor(Color.parseColor(UiConstants.colorYellow));
                    } else {
                        highlightPaint.setColor(Color.parseColor(UiConstants.colorMint));
                    }
                    p = highlightPaint;
                }
                canvas.drawText(currentOrder, centerX, baseline, p);
            }
        }catch (Exception ex){
            Logger.error(ex.getMessage());
        }
    }

    /**
     * update always sets expanded back to false.
     */
    public void toggleExpanded() {
        expanded = !expanded;
        invalidate();
    }

    public void collapse() {
        expanded = false;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a step count is set; later calls paint over earlier ones.
        if (stepCount > 0) {
            drawTrack(canvas);
            drawCells(canvas);
            drawSeparators(canvas);
            drawTotalLabel(canvas);
            drawCurrentStep(canvas);
        }
    }

    /**
     * With theme above 0, state 0 is rose, 1 magenta, 2 or 3 pink accent, and other states leave
     * cellPaint unchanged. With theme 0 or less every state is green.
     */
    private void setCellColor(final int state) {
        if (cellPaint == null) {
            return;
        }
        String color;
        if (theme > 0) {
            switch (state) {
                case 0:
                    color = UiConstants.colorRose;
                    break;
                case 1:
                    color = UiConstants.colorMagenta;
                    break;
                case 2:
                case 3:
                    color = UiConstants.colorPinkAccent;
                    break;
                default:
                    return;
            }
        } else {
            color = UiConstants.colorGreen;
        }
        cellPaint.setColor(Color.parseColor(color));
    }

    public int getEndX() {
       return getScreenWidth() - insetX;
    }

    /**
     * When docked, the flap below the bar adds buttonSize to the panel's height.
     */
    public int getEndY() {
        return docked ? top + barHeight+ buttonSize : top + barHeight;
    }

    public int getStartX() {
        return getScreenWidth() - insetX - closeWidth;
    }

    public int getStartY() {
        return top;
    }
}
