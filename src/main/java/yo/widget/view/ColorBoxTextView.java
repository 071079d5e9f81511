/*
 * Horizontal row that pairs a ColorBoxView swatch with a text label, both inflated from
 * color_text_view into this layout; setText and setBoxColor forward to the two children.
 */
package yo.widget.view;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import yo.app.R;

public class ColorBoxTextView extends LinearLayout {

    private TextView textView;
    private ColorBoxView colorBox;

    public ColorBoxTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        setOrientation(HORIZONTAL);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // With attachToRoot true the children go inside this LinearLayout; the layout must hold
         // color_box as a ColorBoxView and text_view as a TextView.
         inflater.inflate(R.layout.color_text_view, this, true);
        colorBox = (ColorBoxView) findViewById(R.id.color_box);
        textView = (TextView)findViewById(R.id.text_view);
    }

    public void setText(String text){
        textView.setText(text);
    }

    public void setBoxColor(@ColorInt int color){
        colorBox.setColor(color);
    }
}
