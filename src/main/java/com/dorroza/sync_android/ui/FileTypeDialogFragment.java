/*
 * Lets the user pick an output file type from a list and reports the choice to a listener as a
 * FileType. Which list is shown depends on the MULTIPLE_PAGES argument and the platform version,
 * and the clicked row index is mapped to IMAGE, PDF or VIDEO. Callers must set arguments before
 * showing, because onCreateDialog reads them directly, and they register the listener with
 * setOnFileTypeDialogFragmentListener.
 */
package com.dorroza.sync_android.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.dorroza.sync_android.R;

public class FileTypeDialogFragment extends DialogFragment
{
    public static final String ARG_MULTIPLE_PAGES = "MULTIPLE_PAGES";

    public enum FileType
    {
        IMAGE,
        PDF,
        VIDEO
    }

    public interface FileTypeDialogFragmentListener
    {
        void onFileTypeDialogFileTypeSelected(DialogFragment dialogFragment, FileType selectedFileType);
    }

    private FileTypeDialogFragmentListener mListener;

    public static FileTypeDialogFragment newInstance()
    {
        return new FileTypeDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        int itemsId;

        boolean multiplePages = getArguments().getBoolean(ARG_MULTIPLE_PAGES);

        // Multiple pages, or any platform older than JELLY_BEAN_MR2, selects the multiple-pages
        // list. Only a single page on JELLY_BEAN_MR2 or later gets the other list.
        if (multiplePages || (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2))
        {
            itemsId = R.array.file_type_dialog_items_multiple;
        }
        else
        {
            itemsId = R.array.file_type_dialog_items;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.file_type_dialog_title).setItems(itemsId, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                FileType fileType;

                // The 'which' argument contains the index position
                // of the selected item
                switch (which)
                {
                    case 0:
                        fileType = FileType.IMAGE;
                        break;

                    case 2:
                        fileType = FileType.VIDEO;
                        break;
                    case 1:
                    default:
                        fileType = FileType.PDF;
                        break;
                }

                // A dialog rebuilt by the system has no listener. Then the click only closes it.
                if (mListener != null) {
                    mListener.onFileTypeDialogFileTypeSelected(FileTypeDialogFragment.this, fileType);
                }
            }
        });

        // With a null listener, Cancel only closes the dialog.
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    public void setOnFileTypeDialogFragmentListener(FileTypeDialogFragmentListener listener)
    {
        mListener = listener;
    }
}
