/*
 * Shows a non-cancelable alert with a title, a message and either one neutral button or a
 * positive/negative pair. Each of the three static factories builds an instance, fills its private
 * fields through the setters, and adds it to the given FragmentManager, either with show or with a
 * transaction committed allowing state loss. onCreateDialog reads those fields, or the five texts
 * restored from the array written by onSaveInstanceState, and picks the button layout: a non-null
 * neutral title wins. The neutral and positive buttons call onPositiveResult when a callback is
 * set, and the negative button only dismisses.
 */
package ch.alredex.android.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Dialog that shows a title, a message and either one neutral button or a positive and a negative
 * button. Its fields are set only through the static factories; the texts are kept in the saved
 * state bundle, the callback is not.
 */
public class MessageAlertDialogFragment extends DialogFragment {

    private String title;
    private String message;
    /**
     * When non-null this selects the single-button layout, and the positive and negative titles
     * are then ignored.
     */
    private String neutralButtonTitle;
    private String positiveButtonTitle;
    private String negativeButtonTitle;

    /**
     * Null with the first factory, and null again in a fragment recreated from saved state, so
     * clicks then notify no one.
     */
    private MessageAlertCallback callback;

    /**
     * Single-button variant with no callback, so its button can only dismiss the dialog.
     */
    public static void showMessageFragment(String title,
                                           String message,
                                           String neutralButtonTitle,
                                           String tag,
                                           FragmentManager fragmentManager,
                                           boolean allowStateLoss) {

        MessageAlertDialogFragment alert = new MessageAlertDialogFragment();
        alert.setTitle(title);
        alert.setMessage(message);
        // Back presses and outside taps do not close the dialog, so it closes only through a
        // button.
        alert.setCancelable(false);
        alert.setNeutralButtonTitle(neutralButtonTitle);
        // With true, the add is committed even after the host's state was saved, where show would
        // throw; the dialog may then be missing after a restore.
        if (allowStateLoss) {
            alert.showAllowingStateLoss(fragmentManager, tag);
        } else {
            alert.show(fragmentManager, tag);
        }
    }

    public static void showMessageFragment(String title,
                                           String message,
                                           String neutralButtonTitle,
                                           String tag,
                                           FragmentManager fragmentManager,
                                           boolean allowStateLoss,
                                           MessageAlertCallback callback) {

        MessageAlertDialogFragment alert = new MessageAlertDialogFragment();
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setNeutralButtonTitle(neutralButtonTitle);
        alert.setCallback(callback);

        if (allowStateLoss) {
            alert.showAllowingStateLoss(fragmentManager, tag);
        } else {
            alert.show(fragmentManager, tag);
        }
    }

    /**
     * Two-button variant: the neutral title stays null, so onCreateDialog takes the
     * positive/negative branch.
     */
    public static void showMessageFragment(String title,
                                           String message,
                                           String positiveButtonTitle,
                                           String negativeButtonTitle,
                                           String tag,
                                           FragmentManager fragmentManager,
                                           boolean allowStateLoss,
                                           MessageAlertCallback callback) {

        MessageAlertDialogFragment alert = new MessageAlertDialogFragment();
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setPositiveButtonTitle(positiveButtonTitle);
        alert.setNegativeButtonTitle(negativeButtonTitle);
        alert.setCallback(callback);

        if (allowStateLoss) {
            alert.showAllowingStateLoss(fragmentManager, tag);
        } else {
            alert.show(fragmentManager, tag);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The index order here (title, message, neutral, positive, negative) must match the reads
        // in onCreateDialog; null texts are stored as null entries.
        outState.putStringArray("texts", new String[]{title, message, neutralButtonTitle, positiveButtonTitle, negativeButtonTitle});
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On first creation the bundle is null and the values set by the factory are used as they
        // are.
        if (savedInstanceState != null && savedInstanceState.getStringArray("texts") != null) {
            String[] texts = savedInstanceState.getStringArray("texts");
            title = texts[0];
            message = texts[1];
            neutralButtonTitle = texts[2];
            positiveButtonTitle = texts[3];
            negativeButtonTitle = texts[4];
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // Example: the first factory with neutral title "OK" gives one "OK" button; the third
        // factory leaves it null and gets two buttons.
        if (neutralButtonTitle != null) {
            builder.setNeutralButton(neutralButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (callback != null) {
                        // The neutral button reports through the same method as the positive one;
                        // there is no separate neutral event.
                        callback.onPositiveResult();
                    }
                    dismiss();
                }
            });
        } else {
            builder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (callback != null) {
                        callback.onPositiveResult();
                    }
                    dismiss();
                }
            });
            builder.setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The negative button never reaches the callback, so a caller only hears about
                    // confirmations.
                    dismiss();
                }
            });
        }

        return builder.create();
    }

    private void setMessage(String message) {
        this.message = message;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    private void setNeutralButtonTitle(String neutralButtonTitle) {
        this.neutralButtonTitle = neutralButtonTitle;
    }

    private void setPositiveButtonTitle(String positiveButtonTitle) {
        this.positiveButtonTitle = positiveButtonTitle;
    }

    private void setNegativeButtonTitle(String negativeButtonTitle) {
        this.negativeButtonTitle = negativeButtonTitle;
    }

    private void setCallback(MessageAlertCallback callback) {
        this.callback = callback;
    }

    /**
     * Used instead of show when state loss is allowed: adds this fragment under the tag and
     * commits with commitAllowingStateLoss.
     */
    private void showAllowingStateLoss(FragmentManager fragmentManager, String tag) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(this, tag);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Invoked by the neutral or the positive button, before the dialog is dismissed.
     */
    public interface MessageAlertCallback {
        void onPositiveResult();
    }
}
