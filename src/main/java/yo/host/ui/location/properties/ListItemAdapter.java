/*
 * Adapts a list of Option objects to list rows, inflating the given layout for a row only when no
 * recycled view is passed in. Each row's title shows the option's value, its summary renders the
 * option's iconUrl as HTML, and the row is tagged with its Option.
 */
package yo.host.ui.location.properties;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import rs.lib.ui.Option;

import yo.app.R;

public class ListItemAdapter extends ArrayAdapter<Option> {
    private int layoutResId;
    private LayoutInflater inflater;

    public ListItemAdapter(Context context, int textViewResourceId, List<Option> objects) {
        super(context, textViewResourceId, objects);
        this.layoutResId = textViewResourceId;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);
        }

        Option option = getItem(position);

        ((TextView)convertView.findViewById(R.id.title)).setText(option.value);

        // A null iconUrl becomes an empty string, so the summary of a recycled row is cleared
        // instead of keeping the earlier row's text.
        String summary = (option.iconUrl != null) ? option.iconUrl : "";
        ((TextView)convertView.findViewById(R.id.summary)).setText(Html.fromHtml(summary));

        convertView.setTag(option);
        return convertView;
    }
}
