/*
 * Uploads each pending page to Evernote as a note, one page at a time, starting from the inherited
 * flow's call to uploadCurrentPage. The first call resolves the target notebook by listing the
 * account's notebooks and matching the configured name, and creates the notebook when none
 * matches; later calls reuse the cached mNotebook. For each page, the current cursor row becomes a
 * CreateNoteTask, and its result comes back through onTaskCompleted and is sent with
 * createNoteAsync. Each step then calls onPageFinished to move on, or finishSynchronization to end
 * the run.
 */
package com.dorroza.sync_android.integration.evernote;

import android.provider.MediaStore;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteCallback;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.thrift.TException;
import com.dorroza.sync_android.R;
import com.dorroza.sync_android.integration.CloudIntegration;
import com.dorroza.sync_android.integration.CloudIntegrationManager;
import com.dorroza.sync_android.integration.IntegrationSynchronizationService;
import com.dorroza.sync_android.misc.Logger;

import java.io.File;
import java.util.List;

public class EvernoteSynchronizationService extends IntegrationSynchronizationService implements CreateNoteTask.OnTaskCompleteListener {

    private final String TAG = EvernoteSynchronizationService.class.getSimpleName();

    private EvernoteSession mEvernoteSession;
    private String mNotebookName;
    private String mTagName;

    /**
     * Target notebook, null until listNotebooks or createNotebook resolves it. After that, every
     * page goes straight to createNextPage.
     */
    private Notebook mNotebook;

    /**
     * Reads the name, file path and modified time from the cursor's current row and starts an
     * off-thread note build, whose result arrives in onTaskCompleted. Without a login the run ends
     * before the cursor is read.
     */
    private void createNextPage() {
        if (!mEvernoteSession.isLoggedIn()) {
            Logger.e(TAG, "evernote is not currently authenticated");
            finishSynchronization();
            return;
        }

        String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        long modified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED));
        CreateNoteTask noteTask = new CreateNoteTask(name, new File(path), modified, mTagName, mNotebook);
        noteTask.setOnTaskCompleteListener(this);
        noteTask.execute();
    }

    /**
     * Creates a notebook named mNotebookName on the server. On success the server's copy replaces
     * the local object, because CreateNoteTask needs its guid, and the current page is then built.
     */
    private void createNotebook() {
        mNotebook = new Notebook();
        mNotebook.setName(mNotebookName);

        if (!mEvernoteSession.isLoggedIn()) {
            Logger.e(TAG, "evernote is not currently authenticated");
            // This path stops the service directly, while the other login checks call
            // finishSynchronization.
            stopSelf();
            return;
        }

        EvernoteNoteStoreClient noteStoreClient = mEvernoteSession.getEvernoteClientFactory().getNoteStoreClient();
        noteStoreClient.createNotebookAsync(mNotebook, new EvernoteCallback<Notebook>() {
            @Override
            public void onSuccess(Notebook result) {
                mNotebook = result;
                createNextPage();
            }

            @Override
            public void onException(Exception exception) {
                Logger.e(TAG, "was not able to create notebook");
                errors.add(exception);
                finishSynchronization();
            }
        });
    }

    /**
     * Notebook name from preferences, or the default string resource when the key is unset.
     */
    private String getNotebookName() {
        String defaultNotebook = getResources().getString(R.string.evernote_default_notebook);
        String notebookPreferenceKey = getResources().getString(R.string.evernote_notebook_preference_key);
        return preferences.getString(notebookPreferenceKey, defaultNotebook);
    }

    /**
     * Tag attached to every note, or a fixed name when the preference is unset. CreateNoteTask
     * leaves the tag out only when this is null.
     */
    private String getTagName() {
        String tagNamePreferenceKey = getResources().getString(R.string.evernote_tag_preference_key);
        return preferences.getString(tagNamePreferenceKey, "Boogie Board Sync");
    }

    private void listNotebooks() {
        EvernoteNoteStoreClient noteStoreClient = mEvernoteSession.getEvernoteClientFactory().getNoteStoreClient();
        noteStoreClient.listNotebooksAsync(new EvernoteCallback<List<Notebook>>() {
            @Override
            public void onSuccess(List<Notebook> result) {
                // Exact, case-sensitive match. The first notebook with the configured name wins,
                // and any later duplicates are ignored.
                for (Notebook notebook : result) {
                    if (notebook.getName().equals(mNotebookName)) {
                        mNotebook = notebook;
                        break;
                    }
                }

                // This path runs only while mNotebook was unset, so it is still null only when no
                // name matched.
                if (mNotebook == null) {
                    createNotebook();
                } else {
                    createNextPage();
                }
            }

            @Override
            public void onException(Exception exception) {
                Logger.e(TAG, "exception thrown when trying to list notebooks", exception);
                errors.add(exception);
                finishSynchronization();
            }
        });
    }

    /**
     * Sends the built note, and success marks the page done. Every failure is first recorded in
     * errors, then sorted by kind to decide between skipping the page and ending the run.
     */
    private void uploadNote(Note note) {
        EvernoteNoteStoreClient noteStoreClient = mEvernoteSession.getEvernoteClientFactory().getNoteStoreClient();

        noteStoreClient.createNoteAsync(note, new EvernoteCallback<Note>() {
            @Override
            public void onSuccess(Note result) {
                onPageFinished(true);
            }

            @Override
            public void onException(Exception exception) {
                Logger.e(TAG, "failed to create note", exception);

                errors.add(exception);

                // Both EDAM exception types carry an error code, which is read from whichever one
                // was thrown.
                if ((exception instanceof EDAMUserException) || exception instanceof EDAMSystemException) {
                    EDAMErrorCode errorCode;
                    if (exception instanceof EDAMUserException) {
                        errorCode = ((EDAMUserException) exception).getErrorCode();
                    } else {
                        errorCode = ((EDAMSystemException) exception).getErrorCode();
                    }
                    // The listed codes count as a problem with this page only: it is marked failed
                    // and the run moves on to the next page. Any other code, such as an expired
                    // login or a reached quota, ends the run.
                    switch (errorCode) {
                        case UNKNOWN:
                        case BAD_DATA_FORMAT:
                        case PERMISSION_DENIED:
                        case INTERNAL_ERROR:
                        case DATA_REQUIRED:
                        case DATA_CONFLICT:
                        case ENML_VALIDATION:
                        case LEN_TOO_SHORT:
                        case LEN_TOO_LONG:
                        case TOO_FEW:
                        case TOO_MANY:
                        case UNSUPPORTED_OPERATION:
                            onPageFinished(false);
                            break;

                        default:
                            finishSynchronization();
                            break;
                    }
                } else if (exception instanceof EDAMNotFoundException) {
                    finishSynchronization();

                } else if (exception instanceof TException) {
                    finishSynchronization();

                } else {
                    finishSynchronization();

                }
            }
        });
    }

    /**
     * Checks, in this order, that Evernote is the selected integration, that the session is logged
     * in, and that the user enabled syncing. The sync preference defaults to false, so nothing
     * syncs until it is set.
     */
    @Override
    protected boolean shouldSynchronize() {
        if (CloudIntegrationManager.currentIntegration(this) != CloudIntegration.EVERNOTE) {
            Logger.e(TAG, "evernote synchronization service started, but not current cloud integration");
            return false;
        }

        if (!mEvernoteSession.isLoggedIn()) {
            Logger.e(TAG, "evernote is not currently authenticated");
            return false;
        }

        String preferenceKey = getResources().getString(R.string.evernote_synchronization_preference_key);
        boolean shouldSynchronize = preferences.getBoolean(preferenceKey, false);

        if (!shouldSynchronize) {
            Logger.d(TAG, "user does not want to synchronize pages to Evernote");
            return false;
        }

        return true;
    }

    /**
     * Resolves the notebook once per service instance; after that, pages are built directly.
     */
    @Override
    protected void uploadCurrentPage() {
        if (mNotebook == null) {
            listNotebooks();
        } else {
            createNextPage();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The session must exist before any other method runs, since shouldSynchronize and every
        // upload step read it. asSingleton also makes it the shared instance.
        mEvernoteSession = new EvernoteSession.Builder(this)
                .setEvernoteService(EvernoteIntegration.SERVICE)
                .setSupportAppLinkedNotebooks(false)
                .build(EvernoteIntegration.CONSUMER_KEY, EvernoteIntegration.CONSUMER_SECRET)
                .asSingleton();

        mTagName = getTagName();
        mNotebookName = getNotebookName();
    }

    /**
     * Receives the CreateNoteTask result on the main thread. Null means the PDF could not be read
     * or rendered, so the page is marked failed and the run continues with the next one.
     */
    @Override
    public void onTaskCompleted(Note note) {
        if (note == null) {
            Logger.e(TAG, "could not create the resources for page");
            Logger.d(TAG, "moving to next page");
            onPageFinished(false);
        } else {
            uploadNote(note);
        }
    }
}
