/*
 * Builds the rows of the list shown after a wizard is finished, chosen by the errorData and
 * mailSent flags and the WizardType given to the constructor. getCount decides how many rows
 * exist, and getView picks each row's layout from the same flags plus the position, so the two
 * must be changed together. The rows can be payment details from BasicData with the
 * einzahlungGrund answer from results, or a document list from DataHelper. Other rows are a sent
 * notice whose button calls back into the WizardPagerDelegate or, on error, a sorry row followed
 * by a contact row that opens a mail app.
 */
package ch.alredex.android.tablet.rechner;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import ch.alredex.android.R;
import ch.alredex.android.data.BasicData;
import ch.alredex.android.helper.DataHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WizardFeedbackAdapter extends BaseAdapter
{
    private final Context context;
    private BasicData basicData;

    /**
     * When true, the two error rows are shown, whatever mailSent and wizardType say.
     */
    private boolean errorData = false;
    private boolean mailSent = false;

    private WizardType wizardType;

    /**
     * Answers keyed by property name; only einzahlungGrund is read here, and it is cast to String,
     * so it must be stored as one.
     */
    private Map<String,Object> results = new HashMap<>();
    private WizardQuestionsAdapter.WizardPagerDelegate delegate;

    public WizardFeedbackAdapter(Context context, BasicData basicData, boolean errorData, boolean mailSent, WizardType wizardType, Map<String,Object> results, WizardQuestionsAdapter.WizardPagerDelegate delegate)
    {
        this.context = context;
        this.basicData = basicData;

        this.errorData = errorData;
        this.mailSent = mailSent;

        this.wizardType = wizardType;
        this.results = results;
        this.delegate = delegate;
    }

    @Override
    public int getCount()
    {
        // Row counts: with no error and nothing sent, Lebenspartner gets 0 rows and every other
        // type gets 1 (payment or document row). With no error and mail sent, Lebenspartner gets 1
        // (only the sent row) and other types get 2 (payment or document row, then the sent row).
        // Any error gives 2 (sorry row, then contact row).
        if ((!this.errorData && !this.mailSent && this.wizardType!=WizardType.Lebenspartner)
            || (!this.errorData && this.mailSent && this.wizardType==WizardType.Lebenspartner)) {
            return 1;
        } else if ((!this.errorData && !this.mailSent && this.wizardType==WizardType.Lebenspartner)) {
            return 0;
        }
        return 2;
    }

    @Override
    public Object getItem(int position)
    {
        // Rows come from the flags and are not backed by items, so there is nothing to return
        // here, and getItemId is constant for the same reason.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    /**
     * convertView is never reused; every call inflates a fresh row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Nothing sent and no error means a single row, so position is not checked: WizardType.Wef
        // gets the document list and other types get the payment details.
        if (!this.errorData && !this.mailSent) {
            if (this.wizardType == WizardType.Wef) {
                View docView = LayoutInflater.from(context).inflate(R.layout.wizard_unterlagen_list_entry,
                        parent, false);

                TextView documentsTextView = docView.findViewById(R.id.wizard_unterlagen);
                // Without an einzahlungGrund answer, the row shows a fixed no-documents text
                // instead of asking DataHelper for a list.
                if (this.results.containsKey("einzahlungGrund")) {
                    documentsTextView.setText(DataHelper.getWefDocuList(context,
                            (String) this.results.get("einzahlungGrund")));
                } else {
                    documentsTextView.setText(R.string.wefrechner_unterlagen_none);
                }

                return docView;
            } else {
                View bankView = LayoutInflater.from(context).inflate(R.layout.wizard_resume_bank_list_entry,
                        parent, false);
                TextView bankTextView = bankView.findViewById(R.id.wizard_bank);
                // Each label is a format resource filled from BasicData, so basicData must be
                // non-null on this path; only the contact row checks it for null.
                bankTextView.setText(String.format(Locale.getDefault(), context.getString(R.string.wizard_bank_title),
                        basicData.getBank()));
                TextView ibanTextView = bankView.findViewById(R.id.wizard_iban);
                ibanTextView.setText(String.format(Locale.getDefault(), context.getString(R.string.wizard_bank_iban),
                        basicData.getIban()));
                TextView kontoInhaberTextView = bankView.findViewById(R.id.wizard_kontoinhaber);
                kontoInhaberTextView.setText(String.format(Locale.getDefault(), context.getString(R.string.wizard_bank_kontoinhaber),
                        basicData.getStiftungName()));
                TextView vermerkTextView = bankView.findViewById(R.id.wizard_vermerk);
                // A missing reason falls back to an empty string, so the payment note format still
                // gets its three arguments: the reason, getVorname and getName.
                String grund = "";
                if (this.results.containsKey("einzahlungGrund")) {
                    grund = (String)this.results.get("einzahlungGrund");
                }
                vermerkTextView.setText(String.format(Locale.getDefault(), context.getString(R.string.wizard_bank_zahlungsvermerk),
                        grund, basicData.getVorname(), basicData.getName()));

                return bankView;
            }
        }

        // From here on mailSent or errorData is true; this block handles the sent case with the
        // two-row layout from getCount.
        if (!this.errorData) {
            // Position 0 of the two-row list: None and Einkauf get the payment row, while
            // Lebenspartner has only one row and falls through to the sent row.
            if (position == 0 && this.wizardType != WizardType.Lebenspartner && this.wizardType != WizardType.Wef) {
                View bankView = LayoutInflater.from(context).inflate(R.layout.wizard_resume_bank_list_entry,
                        parent, false);
                TextView bankTextView = bankView.findViewById(R.id.wizard_bank);
                bankTextView.setText(String.format(Locale.getDefault(), context.getString(R.string.wizard_bank_title),
                        basicData.getBank()));
                TextView ibanTextView = bankView.findViewById(R.id.wizard_iban);
                ibanTextView.setText(String.format(Locale.getDefault(), context.getString(R.string.wizard_bank_iban),
                        basicData.getIban()));
                TextView kontoInhaberTextView = bankView.findViewById(R.id.wizard_kontoinhaber);
                kontoInhaberTextView.setText(String.format(Locale.getDefault(), context.getString(R.string.wizard_bank_kontoinhaber),
                        basicData.getStiftungName()));
                TextView vermerkTextView = bankView.findViewById(R.id.wizard_vermerk);
                String grund = "";
                if (this.results.containsKey("einzahlungGrund")) {
                    grund = (String)this.results.get("einzahlungGrund");
                }
                vermerkTextView.setText(String.format(Locale.getDefault(), context.getString(R.string.wizard_bank_zahlungsvermerk),
                        grund, basicData.getVorname(), basicData.getName()));

                return bankView;
            } else if (position == 0 && this.wizardType == WizardType.Wef && this.mailSent) {
                View docView = LayoutInflater.from(context).inflate(R.layout.wizard_unterlagen_list_entry,
                        parent, false);

                TextView documentsTextView = docView.findViewById(R.id.wizard_unterlagen);
                if (this.results.containsKey("einzahlungGrund")) {
                    documentsTextView.setText(DataHelper.getWefDocuList(context,
                            (String) this.results.get("einzahlungGrund")));
                } else {
                    documentsTextView.setText(R.string.wefrechner_unterlagen_none);
                }

                return docView;
            }

            // Position 1, or the only row for Lebenspartner: a sent notice whose button calls the
            // delegate's sendAntrag again.
            View sentView = LayoutInflater.from(context).inflate(R.layout.wizard_sent_list_entry,
                    parent, false);
            final Button sentAgain = sentView.findViewById(R.id.wizard_sent_again);
            sentAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The pressed button is handed to sendAntrag; it is final so the anonymous
                    // listener can capture it.
                    delegate.sendAntrag(sentAgain);
                }
            });

            return sentView;
        }

        View sorryView;
        // Error case: position 0 is the sorry message and position 1 the contact row.
        if (position == 0) {
            sorryView = LayoutInflater.from(context).inflate(R.layout.wizard_sorry_list_entry,
                    parent, false);
        } else {
            sorryView = LayoutInflater.from(context).inflate(R.layout.contact_list_entry,
                    parent, false);
            TextView nameTextView = sorryView.findViewById(R.id.contact_name);
            TextView emailTextView = sorryView.findViewById(R.id.contact_email);
            TextView phoneTextView = sorryView.findViewById(R.id.contact_phone);
            TextView buttonTextView = sorryView.findViewById(R.id.contact_button);

            // The getBetreuer values are shown when basicData exists and has a non-empty email or
            // phone. Otherwise all three fields get the general contact strings from resources.
            if (this.basicData != null
                    && ((this.basicData.getBetreuerEmail() != null && !this.basicData.getBetreuerEmail().isEmpty())
                    || (this.basicData.getBetreuerTel() != null && !this.basicData.getBetreuerTel().isEmpty()))) {
                nameTextView.setText(this.basicData.getBetreuerName());
                emailTextView.setText(this.basicData.getBetreuerEmail());
                phoneTextView.setText(this.basicData.getBetreuerTel());

                // With only a phone number the mail button is hidden, so its click handler cannot
                // run with an empty address.
                if (this.basicData.getBetreuerEmail() == null || this.basicData.getBetreuerEmail().isEmpty()) {
                    buttonTextView.setVisibility(View.GONE);
                } else {
                    buttonTextView.setVisibility(View.VISIBLE);
                }
            } else {
                // The button's visibility is left as the layout sets it, and a click then uses the
                // general address.
                nameTextView.setText(context.getString(R.string.general_contact_name));
                emailTextView.setText(context.getString(R.string.general_contact_email));
                phoneTextView.setText(context.getString(R.string.general_contact_phone));
            }
            buttonTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {

                    // ACTION_SENDTO with a bare mailto: URI targets email apps; the recipient goes
                    // in EXTRA_EMAIL as a one-element array.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

                    // Repeats the row's test at click time, so the recipient matches the address
                    // the row displays.
                    if (basicData != null
                            && ((basicData.getBetreuerEmail()!= null && !basicData.getBetreuerEmail().isEmpty())
                            || (basicData.getBetreuerTel()!= null && !basicData.getBetreuerTel().isEmpty()))) {
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                                basicData.getBetreuerEmail()
                        });
                    } else {
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                                context.getString(R.string.general_contact_email)
                        });
                    }
                    context.startActivity(intent);

                }
            });
        }

        return sorryView;
    }
}
