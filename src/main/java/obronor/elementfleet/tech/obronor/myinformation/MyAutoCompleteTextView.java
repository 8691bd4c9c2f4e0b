package obronor.elementfleet.tech.obronor.myinformation;

import android.content.Context;
import android.util.AttributeSet;

public class MyAutoCompleteTextView extends android.support.v7.widget.AppCompatAutoCompleteTextView {
    public MyAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

//This is a replacement method for the base class method.
//The typed text is kept when a suggestion is chosen.
    @Override
    protected void replaceText(CharSequence text) {
        //do nothing
    }
}
