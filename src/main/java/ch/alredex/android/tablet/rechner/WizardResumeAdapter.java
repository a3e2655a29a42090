/*
 * Renders the resume list, where each WizardResumeData row's key selects a layout. Fixed keys give
 * payment details, the document list, a sent notice, a disclaimer or a send button, and any other
 * key is shown as a title with its detail text. The payment and document rows read einzahlungGrund
 * from the results map, and the payment row also reads BasicData. Rows are inflated fresh on every
 * call, ignoring convertView.
 */
package ch.alredex.android.tablet.rechner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import ch.alredex.android.R;
import ch.alredex.android.data.BasicData;
import ch.alredex.android.helper.DataHelper;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WizardResumeAdapter extends ArrayAdapter<WizardResumeData>
{

    private Map<String,Object> results;
    private BasicData basicData;
    private WizardQuestionsAdapter.WizardPagerDelegate delegate;

    public WizardResumeAdapter(Context context, List<WizardResumeData> resultList, Map<String,Object> results, BasicData basicData, WizardQuestionsAdapter.WizardPagerDelegate delegate)
    {
        // Resource id 0 is passed because getView is overridden and inflates its own layouts, so
        // ArrayAdapter never inflates a default resource.
        super(context, 0, resultList);
        this.results = results;
        this.basicData = basicData;
        this.delegate = delegate;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        WizardResumeData data = getItem(position);

        View resumeView;

        // Keys are matched case-sensitively, so a key like "bank" falls through to the generic
        // title/detail row; getKey must not return null.
        if (data.getKey().equals("Bank")) {
            resumeView = LayoutInflater.from(getContext()).inflate(R.layout.wizard_resume_bank_list_entry,
                    parent, false);

            TextView bankTextView = resumeView.findViewById(R.id.wizard_bank);
            bankTextView.setText(String.format(Locale.getDefault(), getContext().getString(R.string.wizard_bank_title),
                    this.basicData.getBank()));
            TextView ibanTextView = resumeView.findViewById(R.id.wizard_iban);
            ibanTextView.setText(String.format(Locale.getDefault(), getContext().getString(R.string.wizard_bank_iban),
                    this.basicData.getIban()));
            TextView kontoInhaberTextView = resumeView.findViewById(R.id.wizard_kontoinhaber);
            kontoInhaberTextView.setText(String.format(Locale.getDefault(), getContext().getString(R.string.wizard_bank_kontoinhaber),
                    this.basicData.getStiftungName()));
            TextView vermerkTextView = resumeView.findViewById(R.id.wizard_vermerk);
            // Same payment note as in WizardFeedbackAdapter: the reason falls back to empty when
            // einzahlungGrund has no answer.
            String grund = "";
            if (this.results.containsKey("einzahlungGrund")) {
                grund = (String)this.results.get("einzahlungGrund");
            }
            vermerkTextView.setText(String.format(Locale.getDefault(), getContext().getString(R.string.wizard_bank_zahlungsvermerk),
                    grund, this.basicData.getVorname(), this.basicData.getName()));

        } else if (data.getKey().equals("Unterlagen")) {
            resumeView = LayoutInflater.from(getContext()).inflate(R.layout.wizard_unterlagen_list_entry,
                    parent, false);

            TextView documentsTextView = resumeView.findViewById(R.id.wizard_unterlagen);
            // With no einzahlungGrund answer, the row shows the fixed no-documents text.
            if (this.results.containsKey("einzahlungGrund")) {
                documentsTextView.setText(DataHelper.getWefDocuList(getContext(),
                        (String)this.results.get("einzahlungGrund")));
            } else {
                documentsTextView.setText(R.string.wefrechner_unterlagen_none);
            }

        } else if (data.getKey().equals("Sent")) {
            resumeView = LayoutInflater.from(getContext()).inflate(R.layout.wizard_sent_list_entry,
                     parent, false);

            final Button sentAgain = resumeView.findViewById(R.id.wizard_sent_again);

            sentAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    delegate.sendAntrag(sentAgain);
                }
            });

        } else if (data.getKey().equals("Disclaimer")) {
            resumeView = LayoutInflater.from(getContext()).inflate(R.layout.wizard_resume_disclaimer_list_entry,
                            parent,false);

            TextView disclaimerTextView = resumeView.findViewById(R.id.wizard_resume_disclaimer);
            // The disclaimer text comes from the row's detail rather than from a resource.
            disclaimerTextView.setText(data.getDetail());

        } else if (data.getKey().equals("Send")) {
            resumeView = LayoutInflater.from(getContext()).inflate(R.layout.wizard_send_list_entry,
                    parent, false);

            final Button sendButton = resumeView.findViewById(R.id.wizard_send);

            // The Send and Sent rows share sendAntrag, and each passes its own button.
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    delegate.sendAntrag(sendButton);
                }
            });

        } else {
            resumeView = LayoutInflater.from(getContext()).inflate(R.layout.wizard_resume_detail_list_entry,
                        parent,
                        false);

            TextView titleTextView = resumeView.findViewById(R.id.wizard_resume_title);
            TextView detailTextView = resumeView.findViewById(R.id.wizard_resume_detail);
            // Generic rows show the key itself as the visible title.
            titleTextView.setText(data.getKey());
            detailTextView.setText(data.getDetail());
        }



        return resumeView;
    }
}
