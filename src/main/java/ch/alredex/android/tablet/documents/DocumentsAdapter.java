/*
 * Feeds an ExpandableListView with two fixed groups: group 0 lists ELO and generated documents,
 * and group 1 lists general documents. Both are read from the current Documents object on every
 * call. An empty group still reports one child so that a placeholder row with a no-documents text
 * can be shown, and getChildView checks the list size before calling getChild. The externally set
 * selected document is highlighted by reference equality, and each row shows its read state with
 * an unread drawable. A group is expanded whenever its header is drawn.
 */
package ch.alredex.android.tablet.documents;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.alredex.android.R;
import ch.alredex.android.data.Document;
import ch.alredex.android.data.Documents;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DocumentsAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private Documents documents;
    private Document selectedDocument;
    private final SimpleDateFormat simpleDateFormat;

    public DocumentsAdapter(Context c, Documents documents) {
        this.context = c;
        this.documents = documents;
        this.simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    }

    @Override
    public int getGroupCount() {
        // Fixed at two; the group index alone decides which document list a child comes from.
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Never below one, so an empty list reports a single placeholder child. For example, zero
        // general documents gives a count of 1.
        if (groupPosition == 0) {
            return Math.max(1, documents.getEloAndGeneratedDocuments().size());
        } else {
            return Math.max(1, documents.getGeneralDocuments().size());
        }
    }

    @Override
    public String getGroup(int groupPosition) {
        if (groupPosition == 0) {
            return context.getString(R.string.document_elo);
        } else {
            return context.getString(R.string.document_general);
        }

    }

    @Override
    public Document getChild(int groupPosition, int childPosition) {
        // Valid only for real rows. On an empty list the placeholder position 0 is out of range,
        // which is why getChildView tests the size first.
        if (groupPosition == 0) {
            return documents.getEloAndGeneratedDocuments().get(childPosition);
        } else {
            return documents.getGeneralDocuments().get(childPosition);
        }

    }

    @Override
    public long getGroupId(int groupPosition) {
        // All ids are 0 and hasStableIds is false, so the list cannot track rows by id across data
        // changes.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        // A recycled header is reused only if it is tagged with a HeaderViewHolder.
        if (convertView != null && convertView.getTag() instanceof HeaderViewHolder) {
            holder = (HeaderViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.document_header_entry, parent, false);
            holder = new HeaderViewHolder();

            holder.textView = convertView.findViewById(R.id.document_header_text);

            convertView.setTag(holder);
        }

        // Each header rendering also expands its group, so a collapsed group opens again the next
        // time it is rendered. The parent must be an ExpandableListView for the cast.
        holder.textView.setText(getGroup(groupPosition));
        ((ExpandableListView)parent).expandGroup(groupPosition);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (groupPosition == 1) {
            // An empty general list yields the single placeholder row that getChildrenCount
            // reports.
            if (documents.getGeneralDocuments().size() == 0) {
                // No documents available
                NoDataViewHolder noDataHolder;
                if (convertView != null && convertView.getTag() instanceof NoDataViewHolder) {
                    noDataHolder = (NoDataViewHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.document_no_data_list_entry, parent, false);
                    noDataHolder = new NoDataViewHolder();
                    noDataHolder.textView = convertView.findViewById(R.id.document_no_docs_title);
                    convertView.setTag(noDataHolder);
                }

                noDataHolder.textView.setText(context.getString(R.string.document_no_general_docs));
            } else {
                // Documents available
                ViewHolder holder;
                if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.document_list_entry, parent, false);
                    holder = new ViewHolder();

                    holder.linearLayout = convertView.findViewById(R.id.document_list_layout);
                    holder.textView = convertView.findViewById(R.id.document_title);
                    convertView.setTag(holder);
                }

                Document document = getChild(groupPosition, childPosition);
                holder.textView.setText(document.getName());

                // fill data based on the selected document
                if (document == selectedDocument) {
                    // Selection is matched by identity, so the selected object must be the same
                    // instance held in documents. After setDocuments with new objects, no row
                    // matches until a new selection is set.
                    holder.linearLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryAlpha));
                } else {
                    holder.linearLayout.setBackgroundColor(Color.WHITE);
                }

                // The extension is the text after the last dot, compared case-insensitively:
                // "reports/plan.PDF" gives "PDF", which matches pdf. A path without a dot gives
                // -1, so the whole path becomes the extension.
                int dotPos = document.getFilePath().lastIndexOf(".");
                String extension = document.getFilePath().substring(dotPos+1,document.getFilePath().length());

                // PDFs get a PDF icon on the left and everything else gets a link icon. Unread
                // documents also get the unread marker on the right.
                if (document.isReadFlag() && extension.toLowerCase().equals("pdf")) {
                    holder.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_doc_pdf, 0, 0, 0);
                } else if (!document.isReadFlag() && extension.toLowerCase().equals("pdf")) {
                    holder.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_doc_pdf, 0, R.drawable.ic_unread, 0);
                } else if (document.isReadFlag()) {
                    holder.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_link, 0, 0, 0);
                } else {
                    holder.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_link, 0, R.drawable.ic_unread, 0);
                }

            }

        } else {
            // Group 0 uses its own row layout, with a separate icon view and a creation-date
            // subtitle.
            if (documents.getEloAndGeneratedDocuments().size() == 0) {
                // No documents available
                NoDataViewHolder noDataHolder;
                if (convertView != null && convertView.getTag() instanceof NoDataViewHolder) {
                    noDataHolder = (NoDataViewHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.document_no_data_list_entry, parent, false);
                    noDataHolder = new NoDataViewHolder();
                    noDataHolder.textView = convertView.findViewById(R.id.document_no_docs_title);
                    convertView.setTag(noDataHolder);
                }

                noDataHolder.textView.setText(context.getString(R.string.document_no_elo_docs));
            } else {
                // documents available
                SubtitleViewHolder holder;
                if (convertView != null && convertView.getTag() instanceof SubtitleViewHolder) {
                    holder = (SubtitleViewHolder) convertView.getTag();
                } else {

                    convertView = LayoutInflater.from(context).inflate(R.layout.document_subtitle_list_entry, parent, false);
                    holder = new SubtitleViewHolder();

                    holder.iconView = convertView.findViewById(R.id.icon_view);
                    holder.linearLayout = convertView.findViewById(R.id.document_list_layout);
                    holder.textView = convertView.findViewById(R.id.document_title);
                    holder.subtitleTextView = convertView.findViewById(R.id.document_subtitle);
                    convertView.setTag(holder);
                }

                Document document = getChild(groupPosition, childPosition);
                holder.textView.setText(document.getName());
                // The creation date is shown as day.month.year in the default locale. Without a
                // date, the subtitle is cleared and set GONE so a recycled row shows no old date.
                if (document.getCreationDate() != null) {
                    holder.subtitleTextView.setText(simpleDateFormat.format(document.getCreationDate()));
                    holder.subtitleTextView.setVisibility(View.VISIBLE);
                } else {
                    holder.subtitleTextView.setText("");
                    holder.subtitleTextView.setVisibility(View.GONE);
                }

                // fill data based on the selected document
                if (document == selectedDocument) {
                    holder.linearLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryAlpha));
                } else {
                    holder.linearLayout.setBackgroundColor(Color.WHITE);
                }

                // The left drawable is cleared in both cases because iconView shows the document
                // type; only the unread marker is set, on the right.
                if (document.isReadFlag()) {
                    holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_unread, 0);
                }

                // Documents without a URL get the PDF icon, and those with a URL get the generic
                // icon.
                if (document.getUrl() == null || document.getUrl().isEmpty()) {
                    holder.iconView.setImageResource(R.drawable.ic_doc_pdf);
                } else {
                    holder.iconView.setImageResource(R.drawable.ic_doc_gen);
                }

            }

        }

        return convertView;
    }

    /**
     * Does not refresh the list. Rows change when the adapter is next asked for views, for example
     * after notifyDataSetChanged.
     */
    public void setDocuments(Documents documents) {
        this.documents = documents;
    }

    /**
     * As with setDocuments, the new highlight appears only on the next rebind.
     */
    public void setSelectedDocument(Document selectedDocument) {
        this.selectedDocument = selectedDocument;
    }

    public Document getSelectedDocument() {
        return selectedDocument;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Holders cache child views and, as view tags, tell which of the four row layouts a recycled
     * view was built with.
     */
    private class SubtitleViewHolder {
        private TextView textView;
        private TextView subtitleTextView;
        private LinearLayout linearLayout;
        private ImageView iconView;
    }

    private class HeaderViewHolder {
        private TextView textView;
    }

    private class NoDataViewHolder {
        private TextView textView;
    }

    private class ViewHolder {
        private TextView textView;

        private LinearLayout linearLayout;
    }

}
