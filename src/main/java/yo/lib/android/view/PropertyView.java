/*
 * Vertical layout that inflates a title and a summary text view into itself and exposes setters
 * for both. The showSummary attribute, which defaults to true, decides at construction whether the
 * summary is shown, and setSummaryVisible can change that later.
 */
package yo.lib.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import yo.lib.R2;

public class PropertyView extends LinearLayout {
    private TextView summaryView;
    private TextView titleView;

    public PropertyView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PropertyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs, defStyleAttr);
    }

    private void initView(AttributeSet attrs, int defStyleAttr) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R2.layout.property_view_layout, this, true);
        titleView = findViewById(R2.id.title);
        summaryView = findViewById(R2.id.summary);
        // Attributes come from the XML first, then from the theme style named by defStyleAttr.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R2.styleable.PropertyView, defStyleAttr, 0);
        boolean showSummary = typedArray.getBoolean(R2.styleable.PropertyView_showSummary, true);
        setSummaryVisible(showSummary);
    }

    public TextView getSummary() {
        return summaryView;
    }


    public TextView getTitle() {
        return titleView;
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setSummary(CharSequence summary) {
        summaryView.setText(summary);
    }

    public void setSummaryVisible(boolean isVisible) {
        // GONE rather than INVISIBLE, so a hidden summary takes no space and the title alone sets
        // the height.
        summaryView.setVisibility(isVisible ? VISIBLE : GONE);
    }

    /**
     * Left and right padding are kept as they are.
     */
    public void setTopBottomPadding(int padding) {
        setPadding(getPaddingLeft(), padding , getPaddingRight(), padding);
    }
}
