/*
 * Holds the manager, query snapshot, list, document reference and index given at construction, and
 * on a Firestore task's success passes them to a static MessagesManager method together with the
 * task's result.
 */
package profes.messages;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;

public final class MessagesSuccessListener implements OnSuccessListener {
    public final MessagesManager manager;
    public final QuerySnapshot snapshot;
    public final ArrayList list;
    public final DocumentReference reference;
    public final int index;

    public MessagesSuccessListener(MessagesManager manager, QuerySnapshot snapshot,
            ArrayList list, DocumentReference reference, int index) {
        this.manager = manager;
        this.snapshot = snapshot;
        this.list = list;
        this.reference = reference;
        this.index = index;
    }

    @Override
    public final void onSuccess(Object arg0) {
        // The result is cast to DocumentReference, so a task that yields any other type throws
        // ClassCastException here and the manager method never runs.
        MessagesManager._lambda$m62i50jM1EwYc6ThZrPol9tzUsY(
                this.manager,
                this.snapshot,
                this.list,
                this.reference,
                this.index,
                (DocumentReference) arg0);
    }
}
