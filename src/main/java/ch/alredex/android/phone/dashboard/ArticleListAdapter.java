/*
 * Binds a list of articles to list rows that show each title, with a highlight background for
 * highlighted articles and white for the rest. Rows are recycled through a view holder kept in
 * each row's tag, so findViewById runs only when a row is inflated.
 */
package ch.alredex.android.phone.dashboard;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.alredex.android.R;
import ch.alredex.android.data.Article;

import java.util.List;

public class ArticleListAdapter extends ArrayAdapter<Article> {

    private class ArticleViewHolder {
        TextView titleTextView;
        Layout layout;
    }

    public ArticleListAdapter(Context context, List<Article> articles) {
        // Passes resource id 0 because getView inflates its own row layout and never relies on
        // ArrayAdapter's default view creation.
        super(context, 0, articles);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Article article = getItem(position);
        // For a null item, convertView is returned exactly as passed in, without any binding.
        if (article != null) {
            ArticleViewHolder viewHolder;
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null || !(convertView.getTag() instanceof ArticleViewHolder)) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.dashboard_article_list_entry_phone, parent, false);
                viewHolder = new ArticleViewHolder();
                viewHolder.titleTextView = convertView.findViewById(R.id.article_title);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ArticleViewHolder) convertView.getTag();
            }

            viewHolder.titleTextView.setText(article.getTitle());

            // The background is set in both branches because a recycled row would otherwise keep
            // the colour of the article it showed before.
            if (article.isHighlighted()) {
                convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.articleHighlightColor));
            } else {
                convertView.setBackgroundColor(Color.WHITE);
            }
        }
        return convertView;
    }
}
