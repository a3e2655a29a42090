/*
 * Renders Article items as list rows from the article_list_entry layout, reusing row views through
 * a holder kept in each view's tag. getView fills three text views per row: the subtitle view
 * (held as dateTextView), the upper-cased title and the teaser text. Rows are recycled, so every
 * branch sets or clears each view's text, visibility and drawable, and no state from an earlier
 * article remains.
 */
package ch.alredex.android.tablet.toolsthemen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.alredex.android.R;
import ch.alredex.android.data.Article;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ThemenAdapter extends ArrayAdapter<Article> {

    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    public ThemenAdapter(Context context, List<Article> articles) {
        // Resource id 0 is passed because getView inflates its own layout instead of using
        // ArrayAdapter's default text view.
        super(context, 0, articles);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Article article = getItem(position);
        ArticleViewHolder articleViewHolder;

        // A row is inflated only when there is no view to recycle. The three lookups are cached in
        // the tag so that recycled rows skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.article_list_entry, parent, false);
            articleViewHolder = new ArticleViewHolder();
            articleViewHolder.dateTextView = convertView.findViewById(R.id.article_date);
            articleViewHolder.titleTextView = convertView.findViewById(R.id.article_title);
            articleViewHolder.textTextView = convertView.findViewById(R.id.article_text);
            convertView.setTag(articleViewHolder);
        } else {
            articleViewHolder = ((ArticleViewHolder) convertView.getTag());
        }

        if (article != null && article.getSubtitle() != null) {
            articleViewHolder.dateTextView.setText(article.getSubtitle());
            articleViewHolder.dateTextView.setVisibility(View.VISIBLE);
        } else {
            articleViewHolder.dateTextView.setText("");
            // INVISIBLE rather than GONE keeps the view's space in the row.
            articleViewHolder.dateTextView.setVisibility(View.INVISIBLE);
        }

        if (article != null) {
            articleViewHolder.titleTextView.setText(article.getTitle().toUpperCase());
            articleViewHolder.textTextView.setText(article.getTeaserText());
            // A video article makes the subtitle view visible even when it has no subtitle, so the
            // video icon at its right still shows beside empty text.
            if (article.isVideoFlag()) {
                articleViewHolder.dateTextView.setVisibility(View.VISIBLE);
                articleViewHolder.dateTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, getContext().getDrawable(R.drawable.ic_video), null);
            } else {
                // A recycled row may still carry the icon from an earlier video article, so it is
                // cleared here.
                articleViewHolder.dateTextView.setCompoundDrawables(null, null, null, null);
            }
        } else {
            articleViewHolder.titleTextView.setText("");
            articleViewHolder.textTextView.setText("");
            articleViewHolder.dateTextView.setCompoundDrawables(null, null, null, null);
        }
        return convertView;
    }

    private class ArticleViewHolder {
        TextView dateTextView;
        TextView titleTextView;
        TextView textTextView;
    }
}
