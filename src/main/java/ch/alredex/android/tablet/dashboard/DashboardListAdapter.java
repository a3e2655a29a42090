/*
 * Builds the rows of a mixed dashboard list, where each DashboardListEntry selects one of four row
 * layouts by its type: article card, foundation bank details, contact card or tool teaser. getView
 * branches on the entry type. For each of the four layouts it reuses a recycled row only when the
 * row's tag holds the matching view holder, and otherwise inflates that layout and tags it.
 * Foundation and contact rows read the shared BasicData, and the contact row also reads the config
 * map. Both are replaced through the setters, and getView reads whichever values were set last.
 */
package ch.alredex.android.tablet.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import ch.alredex.android.R;
import ch.alredex.android.data.BasicData;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class DashboardListAdapter extends ArrayAdapter<DashboardListEntry> {

    /**
     * Config key/value map set through setConfigValues. It is null until then, and in that case
     * the contact row skips the config case.
     */
    private Map<String, Object> configValues;
    /**
     * Account data read by the foundation and contact rows. A null value gives empty foundation
     * texts and the default contact.
     */
    private BasicData basicData;
    private final SimpleDateFormat simpleDateFormat;

    public DashboardListAdapter(Context context, List<DashboardListEntry> objects, BasicData basicData) {
        super(context, 0, objects);
        this.basicData = basicData;
        simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DashboardListEntry listEntry = getItem(position);

        // Anything other than an ARTICLE entry carrying a non-null article goes down this path. An
        // ARTICLE entry whose article is null matches none of the inner branches and ends in the
        // fallback below.
        if (listEntry == null || listEntry.type != DashboardListEntryType.ARTICLE || listEntry.article == null) {

            if (listEntry != null && listEntry.type == DashboardListEntryType.FOUNDATION) {

                FoundationViewHolder foundationViewHolder;

                // Rows of different types share the recycle pool, so a recycled view is reused
                // only if its tag is a FoundationViewHolder. Otherwise the foundation layout is
                // inflated fresh and tagged.
                if (convertView != null && convertView.getTag() instanceof FoundationViewHolder) {
                    foundationViewHolder = (FoundationViewHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.foundation_list_entry, parent, false);
                    foundationViewHolder = new FoundationViewHolder();
                    foundationViewHolder.nameTextView = convertView.findViewById(R.id.foundation_name);
                    foundationViewHolder.bankTextView = convertView.findViewById(R.id.wizard_bank);
                    foundationViewHolder.ibanTextView = convertView.findViewById(R.id.wizard_iban);
                    foundationViewHolder.kontoinhaberTextView = convertView.findViewById(R.id.wizard_kontoinhaber);
                    convertView.setTag(foundationViewHolder);
                }

                // Fill data
                foundationViewHolder.nameTextView.setText(basicData != null ? basicData.getStiftungName() : "");
                // Each bank line is a format string from resources filled with one value. The
                // account-holder line is filled with the foundation name.
                foundationViewHolder.bankTextView.setText(basicData != null
                        ? String.format(Locale.getDefault(), getContext().getString(R.string.wizard_bank_title), basicData.getBank())
                        : "");
                foundationViewHolder.ibanTextView.setText(basicData != null
                        ? String.format(Locale.getDefault(), getContext().getString(R.string.wizard_bank_iban), basicData.getIban())
                        : "");
                foundationViewHolder.kontoinhaberTextView.setText(basicData != null
                        ? String.format(Locale.getDefault(), getContext().getString(R.string.wizard_bank_kontoinhaber), basicData.getStiftungName())
                        : "");

            } else if (listEntry != null && listEntry.type == DashboardListEntryType.CONTACT) {

                // Assigned once in each of the three cases below so that the click listener can
                // capture it.
                final String finalEmail;
                ContactViewHolder contactViewHolder;

                if (convertView != null && convertView.getTag() instanceof ContactViewHolder) {
                    contactViewHolder = (ContactViewHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_list_entry, parent, false);
                    contactViewHolder = new ContactViewHolder();
                    contactViewHolder.nameTextView = convertView.findViewById(R.id.contact_name);
                    contactViewHolder.emailTextView = convertView.findViewById(R.id.contact_email);
                    contactViewHolder.phoneTextView = convertView.findViewById(R.id.contact_phone);
                    contactViewHolder.contactButton = convertView.findViewById(R.id.contact_button);
                    convertView.setTag(contactViewHolder);
                }

                // Fill data
                if (basicData != null && basicData.getBetreuerEmail() != null && !basicData.getBetreuerEmail().isEmpty() && basicData.getBetreuerTel() != null && !basicData.getBetreuerTel().isEmpty()) {
                    // Case 1: Betreuer available
                    contactViewHolder.nameTextView.setText(basicData.getBetreuerName());
                    // This case needs both the e-mail and the phone to be non-empty. If either is
                    // missing, the config or default contact is shown instead, even when the other
                    // one is present.
                    contactViewHolder.emailTextView.setText(basicData.getBetreuerEmail());
                    contactViewHolder.phoneTextView.setText(basicData.getBetreuerTel());
                    contactViewHolder.contactButton.setVisibility(View.VISIBLE);
                    finalEmail = basicData.getBetreuerEmail();
                } else if (configValues != null && configValues.containsKey("general.contact")) {
                    // Case 2: Config available
                    String contact = (String) configValues.get("general.contact");
                    // Stays empty when the JSON has no "mail" key or cannot be parsed. The button
                    // is hidden in both of those cases.
                    String contactEmail = "";
                    try {
                        // The config value must be a String holding a JSON object. For example,
                        // {"tel":"123"} shows phone 123 with an empty name and e-mail, and hides
                        // the button because "mail" is missing.
                        JSONObject jsonObject = new JSONObject(contact);
                        contactViewHolder.emailTextView.setText(jsonObject.has("mail") ? jsonObject.getString("mail") : "");
                        contactViewHolder.nameTextView.setText("");
                        contactViewHolder.phoneTextView.setText(jsonObject.has("tel") ? jsonObject.getString("tel") : "");
                        if (jsonObject.has("mail")) {
                            contactEmail = jsonObject.getString("mail");
                        }
                        contactViewHolder.contactButton.setVisibility(jsonObject.has("mail") ? View.VISIBLE : View.GONE);
                    } catch (JSONException e) {
                        // Unparsable JSON only hides the button. The name, e-mail and phone views
                        // are not set in this case.
                        contactViewHolder.contactButton.setVisibility(View.GONE);
                    }
                    finalEmail = contactEmail;
                } else {
                    // Case 3: fallback to default data
                    contactViewHolder.nameTextView.setText("");
                    // The default contact comes from string resources, and the button mails the
                    // same resource address that is shown.
                    contactViewHolder.emailTextView.setText(getContext().getString(R.string.general_contact_email));
                    contactViewHolder.phoneTextView.setText(getContext().getString(R.string.general_contact_phone));
                    contactViewHolder.contactButton.setVisibility(View.VISIBLE);
                    finalEmail = getContext().getString(R.string.general_contact_email);
                }

                // The listener is replaced on every bind, so a recycled button mails the address
                // of the current binding.
                contactViewHolder.contactButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // SENDTO with a bare mailto: URI targets e-mail apps. The recipient is
                        // passed in EXTRA_EMAIL as a one-element array.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{finalEmail});
                        // Without a resolving activity, startActivity would throw
                        // ActivityNotFoundException, so the tap is ignored instead.
                        if(emailIntent.resolveActivity(getContext().getPackageManager())!=null){
                            getContext().startActivity(emailIntent);
                        }
                    }
                });

            } else if (listEntry != null && (listEntry.type == DashboardListEntryType.EINKAUFS_TOOL ||
                    listEntry.type == DashboardListEntryType.WEF_TOOL ||
                    listEntry.type == DashboardListEntryType.RENTE_ODER_KAPITAL_TOOL)) {

                // The three tool types share one layout and differ only in their title and text
                // resources.
                ToolsViewHolder toolsViewHolder;
                if (convertView != null && convertView.getTag() instanceof ToolsViewHolder) {
                    toolsViewHolder = (ToolsViewHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.tools_list_entry, parent, false);
                    toolsViewHolder = new ToolsViewHolder();
                    toolsViewHolder.titleTextView = convertView.findViewById(R.id.tools_title);
                    toolsViewHolder.textView = convertView.findViewById(R.id.tools_text);
                    convertView.setTag(toolsViewHolder);
                }

                if (listEntry.type == DashboardListEntryType.EINKAUFS_TOOL) {
                    toolsViewHolder.titleTextView.setText(getContext().getString(R.string.tools_einkaufsrechner));
                    toolsViewHolder.textView.setText(getContext().getString(R.string.tools_einkaufsrechner_text));
                } else if (listEntry.type == DashboardListEntryType.WEF_TOOL) {
                    toolsViewHolder.titleTextView.setText(getContext().getString(R.string.tools_wefrechner));
                    toolsViewHolder.textView.setText(getContext().getString(R.string.tools_wefrechner_text));
                } else {
                    // Reached only for RENTE_ODER_KAPITAL_TOOL, since the enclosing condition
                    // admits just the three tool types.
                    toolsViewHolder.titleTextView.setText(getContext().getString(R.string.tools_rente_oder_kapital));
                    toolsViewHolder.textView.setText(getContext().getString(R.string.tools_rente_oder_kapital_text));
                }

            } else {
            // Any other entry, including a null one or an ARTICLE without an article, is handed to
            // ArrayAdapter's own getView.
            return super.getView(position, convertView, parent);
            }

        } else {

            //
            // Case 1: Article
            //
            ArticleViewHolder articleViewHolder;

            // Reused only if the recycled row was built as an article card; otherwise the article
            // layout is inflated.
            if (convertView != null && convertView.getTag() instanceof ArticleViewHolder) {
                articleViewHolder = (ArticleViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.dashboard_article_list_entry, parent, false);

                articleViewHolder = new ArticleViewHolder();
                articleViewHolder.dateTextView = convertView.findViewById(R.id.article_date);
                articleViewHolder.titleTextView = convertView.findViewById(R.id.article_title);
                articleViewHolder.textTextView = convertView.findViewById(R.id.article_text);
                articleViewHolder.cardView = convertView.findViewById(R.id.atricle_card_view);
                convertView.setTag(articleViewHolder);
            }

            // The subtitle goes into the date view. When it is absent, the view is cleared and set
            // GONE so a recycled row shows no old text and takes no space.
            if (listEntry.article.getSubtitle() != null) {
                articleViewHolder.dateTextView.setText(listEntry.article.getSubtitle());
                articleViewHolder.dateTextView.setVisibility(View.VISIBLE);
            } else {
                articleViewHolder.dateTextView.setText("");
                articleViewHolder.dateTextView.setVisibility(View.GONE);
            }

            // Requires a non-null title, which is upper-cased with the default locale.
            articleViewHolder.titleTextView.setText(listEntry.article.getTitle().toUpperCase());
            articleViewHolder.textTextView.setText(listEntry.article.getTeaserText());

            if (listEntry.article.isHighlighted()) {
                articleViewHolder.cardView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.articleHighlightColor));
            } else {
                // White is set explicitly so that a recycled row that was highlighted loses its
                // color.
                articleViewHolder.cardView.setBackgroundColor(Color.WHITE);
            }

            return convertView;
        }

        // Reached by the foundation, contact and tool branches, each of which leaves its bound row
        // in convertView.
        return convertView;
    }

    /**
     * Does not redraw. The new data appears when rows are next bound, for example after
     * notifyDataSetChanged.
     */
    public void setBasicData(BasicData basicData) {
        this.basicData = basicData;
    }

    /**
     * Also takes effect only on the next bind of the contact row.
     */
    public void setConfigValues(Map<String, Object> configValues) {
        this.configValues = configValues;
    }

    /**
     * Holders cache the child views found in each inflated row and, as view tags, identify which
     * layout a recycled row has.
     */
    private class ToolsViewHolder {
        TextView titleTextView;
        TextView textView;
    }

    private class ContactViewHolder {
        TextView nameTextView;
        TextView emailTextView;
        TextView phoneTextView;
        Button contactButton;
    }

    private class FoundationViewHolder {
        TextView nameTextView;
        TextView bankTextView;
        TextView ibanTextView;
        TextView kontoinhaberTextView;
    }

    private class ArticleViewHolder {
        TextView dateTextView;
        TextView titleTextView;
        TextView textTextView;
        CardView cardView;
    }
}
