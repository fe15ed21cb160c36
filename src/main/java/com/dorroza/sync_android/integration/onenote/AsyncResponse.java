/*
 * Callback that receives an ApiResponse when an asynchronous operation finishes.
 */
package com.dorroza.sync_android.integration.onenote;

public interface AsyncResponse {
    void processFinish(ApiResponse output);
}
