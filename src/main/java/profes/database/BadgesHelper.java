package profes.database;

import android.content.Context;
import android.util.Log;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;

import manager.Manager;

import profes.model.LoggedUser;

/**
 * Keeps the user's badge document (Firestore Badges/{id}.messagesUnseen, which the directors'
 * staff counter adds up) equal to the number of messages still unseen in the user's inbox.
 */
public class BadgesHelper {

    private static final String TAG = "BadgesHelper";

    private final LoggedUser me;

    public BadgesHelper(Context context) {
        this.me = new LocalDatabase(context).getMe();
    }

    public void refresh() {
        if (me.id == 0)
            return;
        try {
            final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            Manager manager = Manager.getInstance();
            // Same query as the inbox unseen counter of MessagesManager.
            firestore.collection(manager.inboxDB).document(manager.vDB).collection(manager.vDB2)
                    .whereEqualTo("idReceiver", me.id)
                    .whereEqualTo("status", 1)
                    .whereEqualTo("seen", false)
                    .get()
                    .addOnSuccessListener(snapshot -> {
                        HashMap<String, Object> badge = new HashMap<>();
                        badge.put("messagesUnseen", snapshot.size());
                        firestore.collection("Badges").document(String.valueOf(me.id))
                                .set(badge, SetOptions.merge())
                                .addOnFailureListener(e -> Log.w(TAG, "Badge not saved", e));
                    })
                    .addOnFailureListener(e -> Log.w(TAG, "Unseen messages not counted", e));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
