/*
 * Token input field whose tokens are plain strings, each drawn as a chip inflated from the
 * text_chip layout.
 */
package profes.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pekiz.gsk.pekizprofes.R;
import com.tokenautocomplete.TokenCompleteTextView;

public class ContentTextView extends TokenCompleteTextView<String> {

    /**
     * Holds only the most recently inflated chip; each call replaces it.
     */
    private LinearLayout viewTemp;

    public ContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View getViewForObject(String object) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewTemp = (LinearLayout) l.inflate(R.layout.text_chip, (ViewGroup) getParent(), false);
        ((TextView) viewTemp.findViewById(R.id.text_chip)).setText(object);
        // Chips whose text contains "Total (" get the rounded blue background, which sets them
        // apart from ordinary chips.
        if (object.contains("Total (")){
            viewTemp.findViewById(com.soldaro.pencillib.R.id.layout).setBackground(getResources().getDrawable(R.drawable.rounded_blue));
        }
        return viewTemp;
    }

    @Override
    public void setHorizontallyScrolling(boolean whether) {
        super.setHorizontallyScrolling(whether);
    }

    /**
     * Typed text is never kept: any string s maps to an empty token value.
     */
    @Override
    protected String defaultObject(String s) {
        return "";
    }
}
