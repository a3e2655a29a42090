/*
 * Supplies the four fixed rows of the tools list, each with a title, a description and an icon
 * taken from resources by position. The backing array holds four nulls and only sets the row
 * count. getView inflates tools_list_entry, caches its views in a holder on the view's tag and
 * fills them according to position; positions 1 to 3 share the calculator icon.
 */
package ch.alredex.android.tablet.toolsthemen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.alredex.android.R;

public class ToolsAdapter extends ArrayAdapter<String> {

    /**
     * Resource id 0 goes unused because getView inflates its own layout, and getItem returns null
     * for every position.
     */
    public ToolsAdapter(Context context) {
        // Four fixed entries, content is set in getView
        super(context, 0, new String[4]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ToolsViewHolder toolsViewHolder;
        // The instanceof check also covers a recycled view whose tag holds no ToolsViewHolder.
        // Such a view is replaced by a fresh inflation instead of being cast.
        if (convertView == null || !(convertView.getTag() instanceof ToolsViewHolder)) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.tools_list_entry, parent, false);
            toolsViewHolder = new ToolsViewHolder();
            toolsViewHolder.titleTextView = convertView.findViewById(R.id.tools_title);
            toolsViewHolder.textView = convertView.findViewById(R.id.tools_text);
            toolsViewHolder.imageView = convertView.findViewById(R.id.tools_image_view);
            convertView.setTag(toolsViewHolder);
        } else {
            toolsViewHolder = (ToolsViewHolder) convertView.getTag();
        }

        // Every branch sets all three views, so a recycled row never keeps an earlier row's
        // content. Positions above 2 fall through to the last branch.
        if (position == 0) {
            toolsViewHolder.titleTextView.setText(getContext().getString(R.string.tools_vorsorge));
            toolsViewHolder.textView.setText(getContext().getString(R.string.tools_vorsorge_text));
            toolsViewHolder.imageView.setImageResource(R.drawable.ic_bulb);
        } else if (position == 1) {
            toolsViewHolder.titleTextView.setText(getContext().getString(R.string.tools_einkaufsrechner));
            toolsViewHolder.textView.setText(getContext().getString(R.string.tools_einkaufsrechner_text));
            toolsViewHolder.imageView.setImageResource(R.drawable.ic_teaser_calculator);
        } else if (position == 2) {
            toolsViewHolder.titleTextView.setText(getContext().getString(R.string.tools_wefrechner));
            toolsViewHolder.textView.setText(getContext().getString(R.string.tools_wefrechner_text));
            toolsViewHolder.imageView.setImageResource(R.drawable.ic_teaser_calculator);
        } else {
            toolsViewHolder.titleTextView.setText(getContext().getString(R.string.tools_rente_oder_kapital));
            toolsViewHolder.textView.setText(getContext().getString(R.string.tools_rente_oder_kapital_text));
            toolsViewHolder.imageView.setImageResource(R.drawable.ic_teaser_calculator);
        }

        return convertView;
    }

    private class ToolsViewHolder {
        TextView titleTextView;
        TextView textView;
        ImageView imageView;
    }
}
