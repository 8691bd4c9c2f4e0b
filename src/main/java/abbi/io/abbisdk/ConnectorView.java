/*
 * A fixed 136 by 96 dp grid tile for connector or blank cells: it keeps the TaggedAlignment it was
 * bound to and passes any tap to the step listener with a null step.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class ConnectorView extends RelativeLayout implements View.OnClickListener {

    private CampaignStepView.OnStepClickListener listener;

    private TaggedAlignment currentObject;

    public ConnectorView(Context context, CampaignStepView.OnStepClickListener listener) {
        super(context);
        this.listener = listener;

        setLayoutParams(new LayoutParams(ViewUtils2.dpToPx(136), ViewUtils2.dpToPx(96)));
        setOnClickListener(this);
        // Alpha 0 hides the tile, but Android still delivers clicks to a transparent view, so taps
        // on it still reach onClick.
        setAlpha(0);
    }

    public TaggedAlignment getCurrentObject() {
        return currentObject;
    }

    @Override
    public void onClick(View v) {
        if(listener != null) {
            listener.onStepClick(null);
        }
    }

    public void setCurrentObject(TaggedAlignment currentObject) {
        this.currentObject = currentObject;
    }
}
