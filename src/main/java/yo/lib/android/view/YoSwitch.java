/*
 * Frame that wraps a PropertyView title with a SwitchCompat toggle. A click anywhere on the frame
 * flips the switch, and changes reach the listener given to setOnCheckedChangeListener. setText
 * sets the title, and setEnabled passes the enabled state to both children.
 */
package yo.lib.android.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import yo.lib.R2;

public class YoSwitch extends FrameLayout {
    private PropertyView propertyView;
    private SwitchCompat switchView;

    public YoSwitch(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YoSwitch(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs, defStyleAttr);
    }

    private void initView(AttributeSet attrs, int defStyleAttr) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R2.layout.yo_switch_layout, this, true);
        propertyView = findViewById(R2.id.property);
        switchView = findViewById(R2.id.toggle);
        boolean showSummary = getContext().obtainStyledAttributes(attrs, R2.styleable.PropertyView, defStyleAttr, 0).getBoolean(R2.styleable.YoSwitch_showSummary, true);
        propertyView.setSummaryVisible(showSummary);
        // A click on the frame flips the switch, and the checked-change listener sees this change
        // just as it would a direct tap.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchView.setChecked(!switchView.isChecked());
            }
        });
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        switchView.setOnCheckedChangeListener(listener);
    }

    public void setText(CharSequence title) {
        propertyView.setTitle(title);
    }

    /**
     * When the state actually changes, the checked-change listener is also called for this
     * programmatic change.
     */
    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    /**
     * The children are enabled separately because disabling a parent does not disable them; a
     * disabled frame also ignores clicks, so it no longer toggles.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        switchView.setEnabled(enabled);
        propertyView.setEnabled(enabled);
    }
}
