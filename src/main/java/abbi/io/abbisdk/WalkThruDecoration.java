/*
 * Draws a walk-through flow's orange connector lines behind the items of a RecyclerView, plus an
 * optional revision header and a translucent overlay. onDraw walks the visible children. Connector
 * views are drawn by their tag and alignment through the stem, stub, bracket and drawConnector
 * helpers. Step views get an alignment curve, a top stem or, when their position has y equal to 1,
 * the hint header. The header texts are StaticLayouts built once in the constructor, only when a
 * revision id is given, and getItemOffsets pads items by the same arrowSize that sizes the lines.
 */
package abbi.io.abbisdk;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

public class WalkThruDecoration extends RecyclerView.ItemDecoration {
    /**
     * Base unit of the drawing: the length of top stems and left stubs, the bottom item offset,
     * and the size of the curve ovals, most of which use half of it.
     */
    private int arrowSize = ViewUtils2.dpToPx(16);
    /**
     * onDraw places the header block 72dp above the step's top, and drawHint puts the hint 48dp
     * below that point, so the hint sits 24dp above the step.
     */
    private int topOffset = ViewUtils2.dpToPx(72); // subtract from _TOP_
    /**
     * Distance from a connector view's top to its horizontal line; the horizontal case,
     * drawLeftStub and drawBracket all use it so their lines meet at one height.
     */
    private int stemLength;
    private Paint linePaint = new Paint();
    private Paint overlayPaint;
    /**
     * True only when the constructor got a non-null revision id; onDraw calls drawHint only while
     * this is set.
     */
    private boolean hasRevision;
    /**
     * These four layouts stay null when no revision id is given, unless setHint fills hintLayout,
     * and each draw helper skips a null layout.
     */
    private StaticLayout hintLayout;
    private StaticLayout labelLayout;
    private StaticLayout revisionLayout;
    private StaticLayout yesLayout;

    public WalkThruDecoration(String revisionId){
        linePaint.setColor(Color.parseColor("#ff9634"));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(ViewUtils2.dpToPx(1));

        overlayPaint = new Paint();
        overlayPaint.setColor(Color.parseColor("#fafafa"));
        overlayPaint.setAlpha(127);
        overlayPaint.setStyle(Paint.Style.FILL);

        stemLength = ViewUtils2.dpToPx(28);
        // Assigns hasRevision as a side effect and returns early on a null id, leaving every text
        // layout null at this point.
        if(!(hasRevision = !(revisionId == null))) return;
        buildLayouts(revisionId);
    }

    /**
     * Centers the hint on the RecyclerView width, clamping x to 0 when the hint is wider, and
     * starts the label and revision row at that same x. For example, a 1080px parent and a 600px
     * hint give x = 240, so the label starts at 240 and the revision id at 240 plus the label
     * width plus 20dp.
     */
    private void drawHint(Canvas c, int recyclerViewWidth,  int top){
        int width = 0;
        int x = 0;
        if(hintLayout != null){
            width = (int)hintLayout.getPaint().measureText(hintLayout.getText().toString());
            x = (recyclerViewWidth - width) / 2;
            if(x < 0) x = 0;
            int y = top + ViewUtils2.dpToPx(48);
            c.save();
            c.translate(x, y);
            hintLayout.draw(c);
            c.restore();
        }
        if(labelLayout != null){
            // the revision id is placed right after the label
            width = (int)labelLayout.getPaint().measureText(labelLayout.getText().toString());
            int y = top + ViewUtils2.dpToPx(10);
            c.save();
            c.translate(x, y);
            labelLayout.draw(c);
            c.restore();
        }

        if(revisionLayout != null){
            // width still holds the hint width here when labelLayout is null, because it is only
            // overwritten inside the label block.
            x += width + ViewUtils2.dpToPx(20);
            int y = top + ViewUtils2.dpToPx(8);

            c.save();
            c.translate(x, y);
            revisionLayout.draw(c);
            c.restore();
        }
    }

    /**
     * Starts arrowSize left of the view at stemLength height and runs right to half an arrowSize
     * before the center line. It turns down through a quarter arc, drops to 16dp above the view's
     * bottom, and draws the YES label at that end point.
     */
    private void drawBracket(View view, Canvas c){
        Path bracket = new Path();
        bracket.moveTo(view.getX() - arrowSize, view.getY() + stemLength);
        bracket.lineTo(view.getX() + (view.getWidth() >> 1) - (arrowSize >> 1), view.getY() + stemLength);
        // The arc sweeps clockwise from the oval's top (-90°) to its right side, which lies on the
        // center line, and arcTo joins the current point to the arc start with a straight segment.
        bracket.arcTo(new RectF(view.getX() + (view.getWidth() >> 1) - (arrowSize >> 1), view.getY() + stemLength,
                view.getX() + (view.getWidth() >> 1), view.getY() + stemLength + (arrowSize >> 1)), -90f, 90f);
        bracket.lineTo(view.getX() + (view.getWidth() >> 1), view.getY() + view.getHeight() - ViewUtils2.dpToPx(16));

        c.drawPath(bracket, linePaint);
        c.save();
        // The YES text starts 8dp left of the center line at the bracket's lower end and is
        // skipped when no revision id built yesLayout.
        c.translate(view.getX() + (view.getWidth() >> 1) - ViewUtils2.dpToPx(8), view.getY() + view.getHeight() - ViewUtils2.dpToPx(16));
        if(yesLayout != null)
            yesLayout.draw(c);
        c.restore();
    }

    /**
     * Unknown alignment strings draw nothing; callers check for null first because a switch on a
     * null String throws.
     */
    private void drawConnector(View view, String alignment, Canvas c){
        switch (alignment){
        // Falls through: right_horizontal becomes right, the equals check below leaves it
        // unchanged, and both compound cases draw their curve and then the horizontal line by
        // recursion.
        case "right_horizontal":
            alignment = "right";
        case "left_horizontal":
            if(alignment.equals("left_horizontal")) alignment = "left";
            drawConnector(view, alignment, c);
            drawConnector(view, "horizontal", c);
            break;
        case "horizontal":
            // Runs half an arrowSize below the view, from arrowSize left of it to its right edge,
            // at the height where the right and left curves end or start.
            c.drawLine(view.getX() - arrowSize,
                    view.getY() + view.getHeight() + (arrowSize >> 1),
                    view.getX() + view.getWidth(),
                    view.getY() + view.getHeight() + (arrowSize >> 1), linePaint);
            break;
        case "right":
            // The oval is arrowSize/2 square below the center line, so with arrowSize 16px the 0°
            // to 90° sweep goes from (center, bottom+4) to (center-4, bottom+8). The path then
            // continues left to arrowSize past the view's left edge.
            RectF rightOval = new RectF(view.getX() + (view.getWidth() >> 1) - (arrowSize >> 1), view.getY() + view.getHeight(),
                    view.getX() + (view.getWidth() >> 1), view.getY() + view.getHeight() + (arrowSize >> 1));
            Path rightPath = new Path();
            rightPath.moveTo(view.getX() + (view.getWidth() >> 1), view.getY() + view.getHeight());
            rightPath.arcTo(rightOval, 0f, 90f);
            rightPath.lineTo(view.getX() - arrowSize, view.getY() + view.getHeight() + (arrowSize >> 1));
            c.drawPath(rightPath, linePaint);
            break;
        case "left":
            // The oval is arrowSize/2 wide and arrowSize tall with its top on the horizontal line.
            // The -90° sweep from its top to its left side bends the line from the right edge down
            // onto the center line, ending arrowSize below the view.
            RectF leftOval = new RectF(view.getX() + (view.getWidth() >> 1),
                    view.getY() + view.getHeight() + (arrowSize >> 1),
                    view.getX() + (view.getWidth() >> 1) + (arrowSize >> 1),
                    view.getY() + view.getHeight() + (arrowSize >> 1) + (arrowSize));
            Path leftPath = new Path();
            leftPath.moveTo(view.getX() + view.getWidth(), view.getY() + view.getHeight() + (arrowSize >> 1));
            leftPath.lineTo(view.getX() + (view.getWidth() >> 1) + (arrowSize >> 1), view.getY() + view.getHeight() + (arrowSize >> 1));
            leftPath.arcTo(leftOval, -90f, -90f);
            c.drawPath(leftPath, linePaint);
            break;
        }
    }

    private void drawTopStem(View view, Canvas c){
        // draw stem line at the top
        Point top = new Point((int)(view.getX() + (view.getWidth() / 2)), (int)view.getY());
        // Rises arrowSize above the view's top center, the same length getItemOffsets adds below
        // each item.
        c.drawLine(top.x, top.y, top.x, top.y - arrowSize, linePaint);
    }

    /**
     * Each layout's width is its own measured text width, and the hint uses the same 14dp green
     * settings as setHint.
     */
    private void buildLayouts(String revisionId){
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(ViewUtils2.dpToPx(14));
        textPaint.setColor(Color.parseColor("#01b768"));
        String tip = "Tap a step to edit the Walk-Thru";
        int textWidth = (int)textPaint.measureText(tip);
        hintLayout = new StaticLayout(tip, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        // Each layout gets a new TextPaint so sizes and colors stay separate, since drawHint
        // measures text through each layout's own paint.
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(ViewUtils2.dpToPx(11));
        textPaint.setColor(Color.parseColor("#466482"));
        String label = "REVISION ID:";
        textWidth = (int)textPaint.measureText(label);
        labelLayout = new StaticLayout(label, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        TextPaint textPaint2 = new TextPaint();
        textPaint2.setAntiAlias(true);
        textPaint2.setTextSize(ViewUtils2.dpToPx(15));
        textPaint2.setColor(Color.parseColor("#202225"));
        textWidth = (int)textPaint2.measureText(revisionId);
        revisionLayout = new StaticLayout(revisionId, textPaint2, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        TextPaint textPaint3 = new TextPaint();
        textPaint3.setAntiAlias(true);
        textPaint3.setTextSize(ViewUtils2.dpToPx(10));
        textPaint3.setColor(Color.parseColor("#ff9634"));
        String yesString = "YES";
        textWidth = (int)textPaint3.measureText(yesString);
        yesLayout = new StaticLayout(yesString, textPaint3, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
    }

    private void drawLeftStub(View view, Canvas c) {
        // draw stub line at the left
        Point left = new Point((int)(view.getX()), (int)(view.getY() + stemLength));
        // Extends arrowSize left of the view's left edge at stemLength height, where the
        // horizontal and bracket lines run.
        c.drawLine(left.x, left.y, left.x - arrowSize, left.y, linePaint);
    }

    /**
     * Replaces the hint layout with the 14dp green style; the new text only appears when the
     * constructor got a revision id.
     */
    public void setHint(String hint)
    {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(ViewUtils2.dpToPx(14));
        textPaint.setColor(Color.parseColor("#01b768"));
        int textWidth = (int)textPaint.measureText(hint);
        hintLayout = new StaticLayout(hint, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With arrowSize at 16dp, each item gets 16dp below and 8dp on each side, so side-by-side
        // neighbors are a full arrowSize apart.
        outRect.bottom = arrowSize;
        outRect.left = outRect.right = arrowSize / 2;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        int count = parent.getChildCount();
        // Set when any visible step is live; the overlay is drawn once after the loop rather than
        // per child.
        boolean shadow = false;

        for(int i = 0; i < count; i++){
            View v = parent.getChildAt(i);
            CampaignStepView campaignStepView;
            if(v instanceof ConnectorView){
                TaggedAlignment connector = ((ConnectorView)v).getCurrentObject();
                // Connector views without a bound object are skipped entirely, including their
                // alignment curve.
                if(connector == null) continue;
                // Tags not listed draw nothing here but still get their alignment curve below.
                switch (connector.getTag()){
                case "blank":
                    break;
                case "vertical":
                    c.drawLine(
                            v.getX() + (v.getWidth() >> 1),
                            v.getY(),
                            v.getX() + (v.getWidth() >> 1),
                            v.getY() + v.getHeight(),
                            linePaint);
                    drawTopStem(v, c);
                    break;
                case "horizontal":
                    c.drawLine(
                            v.getX(),
                            v.getY() + stemLength,
                            v.getX() + v.getWidth(),
                            v.getY() + stemLength,
                            linePaint);

                    drawLeftStub(v, c);
                    break;
                case "horizontal_vertical":
                    drawBracket(v, c);
                    drawLeftStub(v, c);
                    break;
                }
                if(connector.getAlignment() != null)
                    drawConnector(v, connector.getAlignment(), c);
            }

            else if(v instanceof CampaignStepView){
                campaignStepView = (CampaignStepView)v;
                CampaignStep step = campaignStepView.getCurrentObject();
                if(step == null) continue;
                if(step.getAlignment() != null)
                    drawConnector(v, step.getAlignment(), c);

                // A null position counts as (0,0), so such a step gets a top stem and never the
                // header.
                Point chatAlignment = (step.getPosition() == null) ? new Point(0, 0) : step.getPosition();

                // draw hint if needed
                if(chatAlignment.y == 1 && hasRevision){
                    // Only steps whose position has y equal to 1 show the header, and those same
                    // steps skip the top stem below.
                    drawHint(c, parent.getWidth(), (int)campaignStepView.getY() - topOffset);
                }

                // OR-accumulates, so one live step among the visible children is enough to turn
                // the overlay on.
                shadow |= step.isLive();

                // draw stem if needed
                if(chatAlignment.y != 1){
                    drawTopStem(v, c);
                }
            }
        }

        if(shadow){
            // Covers the full canvas with the light fill at alpha 127 of 255, so content beneath
            // stays half visible.
            Rect rectangle = new Rect(0, 0, c.getWidth(), c.getHeight());
            c.drawRect(rectangle, overlayPaint);
        }
    }
}
