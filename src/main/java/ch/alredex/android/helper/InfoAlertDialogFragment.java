/*
 * Shows a one-button info dialog whose message is the string resource named "info_" plus a number
 * read from a view's tag.
 */
package ch.alredex.android.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ch.alredex.android.R;

/**
 * Simple AlertDialogFragment to show a Message.
 */
public class InfoAlertDialogFragment extends DialogFragment
{
    private int tag;

    /**
     * The view's tag must be a String holding an integer, else the cast or parseInt throws; e.g.
     * tag "12" loads info_12 and also serves as the fragment tag.
     */
    public static void showInfoFragment(View resourceView, FragmentManager fragmentManager ) {
        InfoAlertDialogFragment dialog = new InfoAlertDialogFragment();
        final String tag = (String)resourceView.getTag();
        dialog.setTag(Integer.parseInt(tag));
        dialog.show(fragmentManager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle b)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.info);
        // The arguments keep the tag when the fragment is recreated.
        tag = getArguments().getInt("tag");
        builder.setMessage(ResourceUtil.getStringResourceByName(getActivity(),"info_" + tag));
        builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which)
            {
                 dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Called before show, so the bundle is in place when onCreateDialog reads it; the field copy
     * is overwritten there from the bundle.
     */
    private void setTag(int tag) {
        this.tag = tag;
        Bundle arguments = new Bundle();
        arguments.putInt("tag", tag);
        setArguments(arguments);
    }

}
