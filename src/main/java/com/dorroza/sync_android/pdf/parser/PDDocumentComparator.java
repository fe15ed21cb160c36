package com.dorroza.sync_android.pdf.parser;

import com.dorroza.sync.android.SyncPath;
import com.dorroza.sync_android.misc.Logger;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import java.io.IOException;
import java.util.List;

public class PDDocumentComparator {
    private static final String TAG = "PDDocumentComparator";

    /**
     * Returns true only when oldDocument has fewer paths than newDocument and all of its paths but
     * the last equal the paths at the same positions in newDocument. Example: 3 old paths and 5
     * new compare indices 0 and 1.
     */
    public static boolean documentIsPreviousVersion(PDDocument oldDocument, PDDocument newDocument) {
        try {
            // Only the first page of each document is parsed
            PDPage oldPage = oldDocument.getPage(0);
            PDPage newPage = newDocument.getPage(0);

            PDDocumentPathParser newParser = new PDDocumentPathParser(newPage);
            newParser.parsePage();

            List<SyncPath> newPaths = newParser.getPaths();

            PDDocumentPathParser oldParser = new PDDocumentPathParser(oldPage);
            oldParser.parsePage();

            List<SyncPath> oldPaths = oldParser.getPaths();

            // The first document must have fewer paths and its paths must match the start of the second document.
            if(oldPaths.size() < newPaths.size()) {
                // With zero or one old path the loop never runs and the result is false.
                for(int i = 0; i < oldPaths.size() - 1; i++) {
                    SyncPath path = oldPaths.get(i);
                    SyncPath newPath = newPaths.get(i);

                    // Check if paths are equivalent and if so, check if we have reached the end of the document.
                    if(newPath.equals(path)) {
                        if(oldPaths.size() == i+2) {
                            return true;
                        }
                    } else { // They didn't match
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            // A parse failure is logged and treated as no match.
            Logger.e(TAG, "Failed to compare documents: " + e.getMessage());
        }

        return false;
    }
}
