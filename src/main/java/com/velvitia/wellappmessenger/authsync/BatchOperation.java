package com.velvitia.wellappmessenger.authsync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Queues content provider operations and applies them to the contacts provider in one batch.
 * size() is the index the next operation gets, which ContactOperations uses as back reference.
 */
public final class BatchOperation {

    private final ContentResolver resolver;
    private final ArrayList<ContentProviderOperation> operations;

    public BatchOperation(Context context, ContentResolver resolver) {
        this.resolver = resolver;
        this.operations = new ArrayList<>();
    }

    public int size() {
        return operations.size();
    }

    public void add(ContentProviderOperation cpo) {
        operations.add(cpo);
    }

    /**
     * Applies the queue and empties it. A failure is thrown to the caller.
     */
    public void execute() throws RemoteException, OperationApplicationException {
        if (operations.size() == 0) {
            return;
        }
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } finally {
            operations.clear();
        }
    }
}
