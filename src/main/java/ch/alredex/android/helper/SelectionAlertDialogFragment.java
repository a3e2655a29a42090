/*
 * Lists Plan objects by name in an alert dialog. Tapping a row passes that plan's oid and the
 * caller's key to the callback and closes the dialog, while the neutral button only closes it.
 * Unlike the other dialogs, the factory returns the fragment without showing it, so the caller
 * shows it with show or showAllowingStateLoss. None of the fields are written to a bundle.
 */
package ch.alredex.android.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.alredex.android.R;
import ch.alredex.android.data.Plan;

import java.util.ArrayList;
import java.util.List;

public class SelectionAlertDialogFragment extends DialogFragment {

    /**
     * Never null after the factory, because setOptions turns null into an empty list; the list
     * then just has no rows.
     */
    private List<Plan> options;
    /**
     * Returned unchanged with every selection, so one callback can tell which selection a result
     * belongs to.
     */
    private String key;
    private String text;
    private String title;

    private SelectionAlertCallback callback;


    public static SelectionAlertDialogFragment createSelectionFragment(List<Plan> options,
                                           String key,
                                           String title,
                                           String text,
                                           SelectionAlertCallback callback) {
        SelectionAlertDialogFragment fragment = new SelectionAlertDialogFragment();
        fragment.setOptions(options);
        fragment.setKey(key);
        fragment.setTitle(title);
        fragment.setText(text);
        fragment.setCallback(callback);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(text);

        ListView listView = new ListView(getActivity());
        listView.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return options.size();
            }

            @Override
            public Plan getItem(int i) {
                return options.get(i);
            }

            @Override
            public long getItemId(int i) {
                // Every row reports id 0; the click listener works from the position instead.
                return 0;
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                // A new row is inflated on every call and the recycled view argument is ignored.
                LayoutInflater inflater = LayoutInflater.from(SelectionAlertDialogFragment.this.getActivity());
                View inflatedView = inflater.inflate(android.R.layout.simple_list_item_1, viewGroup, false);
                TextView textView = inflatedView.findViewById(android.R.id.text1);
                textView.setText(options.get(position).getName());
                return inflatedView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The callback is called without a null check, so the factory must receive a
                // non-null one.
                callback.onSelection(options.get(position).getOid(), key);
                SelectionAlertDialogFragment.this.dismiss();
            }
        });
        builder.setView(listView);
        builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancelling closes the dialog without calling the callback.
                SelectionAlertDialogFragment.this.dismiss();
            }
        });

        return builder.create();
    }

    private void setOptions(List<Plan> options) {
        this.options = options;
        if (this.options == null) {
            this.options = new ArrayList<>();
        }
    }

    private void setKey(String key) { this.key = key; }

    private void setTitle(String title) {
        this.title = title;
    }

    private void setText(String text) { this.text = text; }

    private void setCallback(SelectionAlertCallback callback) {
        this.callback = callback;
    }

    /**
     * Adds this fragment under the tag and commits even after the host's state was saved, where
     * show would throw; the dialog may then be missing after a restore.
     */
    public void showAllowingStateLoss(FragmentManager fragmentManager, String tag) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(this, tag);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public interface SelectionAlertCallback {
        /**
         * The first argument is the oid of the tapped plan; the second is the key given to the
         * factory.
         */
        void onSelection(String selectedOption, String key);
    }

}
