package com.ralrerio.gcclient;

import org.w3c.dom.Document;

/** Task passing the result document returned from the session server to the activity
 * for further processing.
 */
class PairingDocumentTask extends GCClientPairingCodeActivity.PairingTask {
    /** our backreference to the activity */
    final GCClientPairingCodeActivity activity;
    /** the document to pass to the activity for processing */
    final Document doc;

    PairingDocumentTask(GCClientPairingCodeActivity activity, Document doc) {
        // PairingTask is an inner class of the activity, so its enclosing instance must be given
        // explicitly.
        activity.super();
        this.activity = activity;
        this.doc = doc;
    }

    @Override
    public void run() {
        // The spinner is hidden first so the choice or error dialog is not stacked under it.
        activity.setProgressShown(false);
        activity.handlePairingDocument(doc);
    }
}
