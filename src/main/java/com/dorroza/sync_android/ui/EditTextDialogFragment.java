/*
 * Shows a dialog with one text field and passes the typed text to a listener; the positive button
 * is enabled only while the field holds at least one character. Callers put the ARG_ keys in a
 * Bundle, set it as the arguments, register a listener with setOnEditTextDialogFragmentListener
 * and then show the fragment, and onCreateDialog reads those arguments. The listener lives only in
 * a field, so a dialog the system recreates has no listener and its positive click does nothing.
 */
package com.dorroza.sync_android.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.dorroza.sync_android.R;

public class EditTextDialogFragment extends DialogFragment
{
    /**
     * Callback for the positive button. The dialog fragment is passed along so one listener can
     * tell several dialogs apart, for example by their tag.
     */
    public interface EditTextDialogFragmentListener
    {
        void onEditTextDialogPositiveClick(DialogFragment dialog, String text);
    }

    public static final String ARG_TITLE_ID    = "TITLE_ID";
    public static final String ARG_MESSAGE_ID  = "MESSAGE_ID";
    public static final String ARG_HINT_ID     = "HINT_ID";
    public static final String ARG_HINT_STRING = "HINT_STRING";
    public static final String ARG_POSITIVE_BUTTON_ID = "POSITIVE_BUTTON_ID";


    /**
     * Values read from the arguments: mHintId is -1 when no hint id was given, and mMessageId is 0
     * when no message was given.
     */
    private int mTitleId;
    private int mMessageId;
    private int mHintId;
    private int mPositiveButtonId;
    private String mHintString;

    private EditTextDialogFragmentListener mListener;

    public static EditTextDialogFragment newInstance()
    {
        return new EditTextDialogFragment();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (getArguments() != null)
        {
            mTitleId = getArguments().getInt(ARG_TITLE_ID);
            mMessageId = getArguments().getInt(ARG_MESSAGE_ID);
            // The -1 default marks a missing hint id, so the hint string can be used instead.
            mHintId = getArguments().getInt(ARG_HINT_ID, -1);
            mPositiveButtonId = getArguments().getInt(ARG_POSITIVE_BUTTON_ID);
            mHintString = getArguments().getString(ARG_HINT_STRING);

        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_edit_text, null);
        // Final so the positive-button listener can read its text at click time.
        final EditText editText = (EditText) view.findViewById(R.id.edit_text);

        // Add action buttons
        builder.setView(view).setTitle(mTitleId).setPositiveButton(mPositiveButtonId, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                if (mListener != null)
                {
                    mListener.onEditTextDialogPositiveClick(EditTextDialogFragment.this, editText.getText().toString());
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });

        // Zero means no message argument was given, and then the dialog shows only the title and
        // the field.
        if (mMessageId != 0)
        {
            builder.setMessage(mMessageId);
        }

        final AlertDialog dialog = builder.create();
        // The field starts empty, so the positive button is disabled as soon as the dialog
        // appears. The button can only be fetched once the dialog is shown, which is why this is
        // done in a show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });

        // A hint resource id wins over a hint string; with neither, the field has no hint.
        if (mHintId != -1)
        {
            editText.setHint(mHintId);
        }
        else if (mHintString != null)
        {
            editText.setHint(mHintString);
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit rechecks the length. Typing "a" enables the button and deleting it
                // disables it again, so an empty field can never be confirmed.
                if( s.length() > 0 ) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                else dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Asks for the soft keyboard to open with the dialog; getDialog() returns the dialog built
        // in onCreateDialog.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void setOnEditTextDialogFragmentListener(EditTextDialogFragmentListener listener)
    {
        mListener = listener;
    }
}
