/*
 * Loads the messages of one mailbox view (inbox, outbox, archived, drafts, audit or search) for a
 * MessagesFragment and reports them to a MessageReceiver as a count and a success flag. loadBoxes
 * picks a loader by box: drafts come from LocalDatabase, the rest go through MessagesManager
 * callbacks, and each successful callback makes messages and displayMessages the same new list.
 * The class is also a Volley listener. onResponse turns a JSON "messages" array into Message
 * objects, names each one through ContactsAgent, merges them by ref, sorts them and reports;
 * onErrorResponse logs the error kind and reports failure. The inbox listeners and list kept in
 * the Manager singleton are shared with other code, so loadBoxes and loadSearch must leave the
 * right registration in place.
 */
package profes.messages.helpers;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import manager.Manager;
import pencil.logger.Logger;

import profes.database.LocalDatabase;
import profes.messages.MessagesManager;
import profes.messages.mail.MessagesFragment;
import profes.model.LoggedUser;
import profes.model.Message;
import profes.model.ParentContact;
import profes.tools.KSONObject;
import profes.util.DefaultCallback;

public class MessagesAgent implements Response.Listener<String>, Response.ErrorListener
{
    private static final String TAG = "MessagesAgent";
    /**
     * Box ids. The value passed to the constructor fixes which loader loadBoxes runs and how
     * onResponse picks the shown party, the seen flag and the refs key.
     */
    public static final int INBOX = 0, OUTBOX = 1, ARCHIVED = 2, DRAFT = 3, SEARCH = 4, AUDIT = 5;
    public static final int STATUS_AUDIT = 0, STATUS_READY = 1, STATUS_ARCHIVED = 2;

    MessagesManager messagesManager = new MessagesManager();
    FirebaseFirestore dbFb = FirebaseFirestore.getInstance();

    private ArrayList<Message> messages = new ArrayList<Message>();
    /**
     * After any successful load this is the same list object as messages, so changes to one show
     * in the other until setMessages or a later load splits them.
     */
    private ArrayList<Message> displayMessages = new ArrayList<Message>();    // Messages array to be displayed in RecyclerView
    private LocalDatabase db;
    private LoggedUser me;
    private boolean isLoading;
    private ContactsAgent contacts;
    private MessageReceiver listener;
    private MessagesFragment context;
    private int box;
    /**
     * Id of the mailbox owner being viewed; isMyMailbox compares it with the logged user's id, so
     * it may differ from that user.
     */
    private int director;
    public Logger logger;

    /**
     * The fragment must already be attached, because context.getContext() builds the local
     * database that the logged user is read from.
     */
    public MessagesAgent(int box, MessagesFragment context, MessageReceiver listener,  int director)
    {
        db = new LocalDatabase(context.getContext());
        me = db.getMe();
        logger = new Logger(context.getContext(), me, 5);
        this.listener = listener;
        this.context = context;
        this.box = box;
        this.director = director;
    }

    public ArrayList<Message> getMessages()
    {
        return displayMessages;
    }
    public void setMessages(ArrayList<Message> _displayMessages)
    {
        displayMessages = _displayMessages;
    }


    public boolean isLoading()
    {
        return isLoading;
    }

    public boolean isMyMailbox()
    {
        // Decides in onResponse whether the shown party depends on message direction (own mailbox)
        // or is always the sender.
        return director == me.id;
    }

    /**
     * For INBOX, isSeen loads the unread messages only, otherwise all. SEARCH loads the inbox and keeps the messages holding the search text.
     */
    public void loadBoxes(Boolean isSeen)
    {
        switch (box)
        {
            case INBOX:
                // One listener at a time: the All list must not replace the Unread one, nor the reverse.
                if (isSeen)
                {
                    // Showing unread only: the all-messages listener is removed first, so it
                    // cannot later overwrite the unread list.
                    if (Manager.getInstance().dbInBox != null) Manager.getInstance().dbInBox.remove();
                    loadInboxUnseen();
                }
                else
                {
                    if (Manager.getInstance().dbInBoxUnseen != null) Manager.getInstance().dbInBoxUnseen.remove();
                    loadInbox();
                }
                break;
            case OUTBOX:
                loadOutbox();
                break;
            case ARCHIVED:
                loadInboxArchived();
                break;
            case DRAFT:
                getDraftMessages();
                break;
            case AUDIT:
                getAuditMessages();
                break;
            case SEARCH:
                // The search text is lowercased here, and each message is lowercased in
                // loadSearch, so matching ignores case.
                loadSearch(context.getArguments().getString("searchtext", "").toLowerCase());
                break;
        }
    }

    /**
     * Example: subject "Exam", text "Grades posted", name "Teacher" give "exam grades posted
     * teacher"; the search "posted" keeps the message, while "exam posted" drops it, since the
     * whole text must appear as one run.
     */
    private void loadSearch(String text)
    {
        // loadInbox keeps one inbox listener and list in Manager, those of the mailbox under this search:
        // they are set aside while the search reads the inbox once, then put back, so the mailbox keeps its inbox.
        Manager manager = Manager.getInstance();
        ListenerRegistration mailboxListener = manager.dbInBox;
        ArrayList<Message> mailboxMessages = manager.messagesInbox;
        manager.dbInBox = null;
        manager.messagesInbox = null;
        // One-slot array so the callback can reach the registration, which is only known after
        // loadInbox returns.
        ListenerRegistration[] search = new ListenerRegistration[1];
        DefaultCallback callbackHandler = (hasSucceded, result) ->
        {
            // Removing the listener on the first delivery turns the search into a one-time read of
            // the inbox.
            search[0].remove();
            // The mailbox's list is put back only if the shared list is still this search's
            // result, so a list a later load stored there is not overwritten.
            if (manager.messagesInbox == result) manager.messagesInbox = mailboxMessages;
            if (hasSucceded && result != null)
            {
                ArrayList<Message> messages = new ArrayList<>();
                for (Message m : (ArrayList<Message>) result)
                    if ((m.subject + " " + m.messageText + " " + m.nameToDisplay).toLowerCase().contains(text))
                        messages.add(m);
                this.messages = this.displayMessages = messages;
                listener.gotMessages(messages.size(), true);
            }
        };

        messagesManager.loadInbox(callbackHandler, director);
        // The registration loadInbox left in the Manager belongs to the search; it is kept here
        // and the mailbox's own registration is restored.
        search[0] = manager.dbInBox;
        manager.dbInBox = mailboxListener;
    }

    public void getDraftMessages()
    {
        // Drafts are read from the local database, so the result is reported in the same call and
        // isLoading is cleared right away.
        messages.clear();
        messages.addAll(db.getDrafts());
        this.messages = this.displayMessages = messages;
        listener.gotMessages(messages.size(), true);
        isLoading = false;
    }

    private void getAuditMessages()
    {

        DefaultCallback callbackHandler = (hasSucceded, result) ->
        {
            if (hasSucceded && result != null)
            {
                ArrayList<Message> messages = (ArrayList<Message>) result;
                this.messages = this.displayMessages = messages;
                listener.gotMessages(messages.size(), true);
            }
        };

        messagesManager.getAllMyAudit(callbackHandler);
    }



    private void loadOutbox()
    {
        DefaultCallback callbackHandler = (hasSucceded, result) ->
        {
            if (hasSucceded && result != null)
            {
                ArrayList<Message> messages = (ArrayList<Message>) result;
                this.messages = this.displayMessages = messages;
                listener.gotMessages(messages.size(), true);
            }
        };

        messagesManager.loadOutbox(callbackHandler, director);
    }

    private void loadInboxArchived()
    {
        DefaultCallback callbackHandler = (hasSucceded, result) ->
        {
            if (hasSucceded && result != null)
            {
                ArrayList<Message> messages = (ArrayList<Message>) result;
                this.messages = this.displayMessages = messages;
                listener.gotMessages(messages.size(), true);
            }
        };

        messagesManager.loadInboxArchived(callbackHandler, director);
    }

    private void loadInboxUnseen()
    {
        DefaultCallback callbackHandler = (hasSucceded, result) ->
        {
            if (hasSucceded && result != null)
            {
                ArrayList<Message> messages = (ArrayList<Message>) result;
                this.messages = this.displayMessages = messages;
                listener.gotMessages(messages.size(), true);
            }
        };

        messagesManager.loadInboxUnseen(callbackHandler, director);
    }

    private void loadInbox()
    {
        // Every MessagesManager loader uses the same callback shape: a failure or a null result
        // leaves the current lists as they are and reports nothing.
        DefaultCallback callbackHandler = (hasSucceded, result) ->
        {
            if (hasSucceded && result != null)
            {
                ArrayList<Message> messages = (ArrayList<Message>) result;
                this.messages = this.displayMessages = messages;
                listener.gotMessages(messages.size(), true);
            }
        };

        messagesManager.loadInbox(callbackHandler, director);
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        error.printStackTrace();
        // NoConnectionError is a subclass of NetworkError in Volley, so it is tested before
        // NetworkError and logged with the timeout label.
        if (error instanceof TimeoutError || error instanceof NoConnectionError)
        {
            Log.i(TAG,"Timeouterror");
        }
        else if (error instanceof AuthFailureError)
        {
            Log.i(TAG,"AuthFailureError");
        }
        else if (error instanceof ServerError)
        {
            Log.i(TAG,"ServerError");
        }
        else if (error instanceof NetworkError)
        {
            Log.i(TAG,"NetworkError");
        }
        else if (error instanceof ParseError)
        {
            Log.i(TAG,"ParseError");
        }
        else {
            Log.i(TAG,"Other Volley error");
        }

        Log.i(TAG,"volley error message: " + error.getMessage());
        // Failure is still reported with the current size, so the receiver can stop waiting and
        // keep the list it already shows.
        listener.gotMessages(messages.size(),false);
        isLoading = false;
    }

    @Override
    public void onResponse(String response)
    {
        Log.i(TAG,"onResponse()");
        // The contacts singleton may be null; then no lookup is made and each message gets the
        // fallback name.
        contacts = ContactsAgent.INSTANCE;
        try
        {
            Log.i(TAG,response);
            JSONObject obj = new JSONObject(response);
            JSONArray msgs = new JSONArray(obj.getString ("messages"));
            // The list is not cleared first, so a second response merges into the messages already
            // held, by ref, through appendMessage.
            if (msgs.length() != 0)
                for (int i=0; i < msgs.length(); ++i)
                {
                    // Each item has its own try, so a malformed item is logged and skipped while
                    // the rest are still parsed.
                    try
                    {
                        KSONObject item = new KSONObject(msgs.getJSONObject(i).toString());
                        Message m = new Message(item.getLong ("id"), item.getString ("subject"), item.getString ("summary"));

                        final ParentContact[] contact = new ParentContact[1];
                        contact[0] =  null;

                        // If any of these fields is missing or not a number, the remaining ones
                        // are not read and keep the Message defaults, but the message is still
                        // kept.
                        try
                        {
                            m.sender = item.getInt ("sender");
                            m.receiver = item.getInt ("receiver");
                            m.setAttachments_counter(item.getInt ("attachments_counter"));
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }

                        // Drafts and audits show the receiver; otherwise the other party of the conversation
                        long target;
                        // Example, own mailbox with director 7: sender 7, receiver 12 gives 12,
                        // and sender 12, receiver 7 also gives 12, so the other party is shown. In
                        // another user's mailbox the sender is always shown.
                        if (box != DRAFT && box != AUDIT)
                        {
                            if (isMyMailbox())
                            {
                                if (m.sender == director)
                                target = m.receiver;
                                else
                                target = m.sender;
                            }
                            else
                                target = m.sender;
                        }
                        else
                            target = m.receiver;
                        int senderId = (int) target;

                        if(contacts != null)
                        {
                            contact[0] = contacts.getContact(senderId);
                            // For an unknown contact a preload is started. The callback reads the
                            // contact again and refreshes the fragment, so the name appears on the
                            // reload, not on this message, whose name is set below.
                            if (contact[0] == null)
                            {
                                contacts.userid = senderId;
                                contacts.preloadContact((hasSucceded, result) ->
                                {
                                    contact[0] = contacts.getContact(senderId);
                                    context.onRefresh();
                                });
                            }
                        }

                        // An absent or null "replies" leaves isConversation as it was. Any read
                        // error is swallowed, so the flag set before the error is kept.
                        try {
                            if(!item.isNull("replies"))
                            {
                                if(box == AUDIT)
                                {
                                    if(item.getJSONArray("replies").length() != 0)
                                    {
                                        m.isConversation = true;
                                    }
                                    else
                                    {
                                        m.isConversation = false;
                                    }
                                }
                                if(item.getLong ("replies") == 0)
                                {
                                    m.isConversation = false;
                                }
                                else
                                {
                                    m.isConversation = true;
                                }
                            }
                        }catch (Exception ex){
                        }

                        // A voice value that already names the hosted store is kept as it is; any
                        // other non-empty value is prefixed with a base URL.
                        if(!item.isNull("voice") && !item.getString ("voice").equals(""))
                        {
                            if(item.getString ("voice").contains("s3.amazonaws.com"))
                            m.voicePath = item.getString ("voice");
                            else
                            m.voicePath = "https://storage.example/"+item.getString ("voice");
                        }

                        if(contact[0] != null)
                        {
                            m.image_url = contact[0].getPhoto(db);
                            m.nameToDisplay = contact[0].getName();
                        }
                        else
                        {
                            // Fallback name used whenever no contact was found at this point.
                            m.nameToDisplay = "Desconocido";
                        }

                        // Only inbox and search read "seen" from the server, and a read error
                        // counts as seen. Outbox items are seen but marked unread by the
                        // recipient, audit items are unseen, and any other box counts as seen.
                        switch(box)
                        {
                            case INBOX:
                            case SEARCH:
                                try{
                                    if(!item.isNull("seen"))
                                    {
                                        m.seen = item.getInt ("seen");
                                    }
                                }catch (Exception ex){
                                    m.seen = 1;
                                }
                                break;
                            case OUTBOX:
                                m.seen = 1;
                                m.readByRecipient = 0;
                                break;
                            case AUDIT:
                                m.seen = 0;
                                break;
                            default:
                                m.seen = 1;
                        }
                        m.setDate(item.getString ("created_at"));
                        m.ref = item.getString ("ref");
                        // Audit items count their parties under "users", others under "refs". The
                        // clamp below turns 0 or a negative value into 1.
                        m.refs = item.getInt ((box == AUDIT)?"users":"refs") ;

                        if(m.refs < 1)
                            m.refs = 1;

                        // A message with no "audit" key is given 1.
                        if(item.has("audit"))
                            m.audit = item.getInt ("audit");
                        else
                            m.audit = 1;


                        try
                        {
                            if (!item.isNull("arranger"))
                                m.arranger = item.getString("arranger");
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                        // A message whose ref is already held updates that entry in place instead
                        // of being added twice.
                        appendMessage(m);

                    }catch (Exception e) {
                        logger.log(e, "MessagesAgent.");
                        e.printStackTrace();
                    }
                }

            Log.i(TAG,"messages count: " + messages.size());
            // The order comes from Message's own compareTo, which Collections.sort requires.
            Collections.sort(messages);
            listener.gotMessages(messages.size(),true);
        }
        catch (Exception e)
        {
            logger.log(e, "MessagesAgent.onResponse()");
            e.printStackTrace();
            // A response without a readable "messages" array reports failure with the count
            // already held; isLoading is cleared on both paths.
            listener.gotMessages(messages.size(),false);
        }
        isLoading = false;
    }

    /**
     * Linear scan that stops at the first entry with the same ref. A message whose ref, or every
     * held entry's ref, is null never matches and is always appended.
     */
    private void appendMessage(Message m)
    {
        boolean found = false;
        for (Message k : messages)
        {
            if (k.ref != null && m.ref != null)
            {
                if (k.ref.equals(m.ref))
                {
                    found = true;
                    k.update(m);
                    break;
                }
            }
        }
        if (!found)
        messages.add(m);
    }


    /**
     * Removes only the first entry with the given ref, and only from messages; displayMessages
     * changes only when both fields hold the same list.
     */
    public void removeMessageByRef(String ref)
    {
        for(int i = 0;i < messages.size();i++)
        {
            Message m = messages.get(i);
            if(m.ref != null)
            {
                if(m.ref.equals(ref))
                {
                    messages.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * A position outside displayMessages is ignored without a callback. After removal, messages is
     * made the same list as displayMessages.
     */
    public void archiveMessage(final int position, final DefaultCallback callbackHandler)
    {
        if(position  < 0 || position >= displayMessages.size())
            return;

        final Message message = displayMessages.get(position);

        displayMessages.remove(position);
        messages = displayMessages;

        // For drafts the local copy is deleted too and the callback is told it succeeded, with a
        // null result.
        if(box == DRAFT)
        {
            db.removeDraft(message);
            callbackHandler.onFinishProcess(true,null);
        }
    }

    /**
     * Matches by object identity rather than by ref. It returns 0 when the message is not found,
     * which looks the same as a match at the first position.
     */
    private int findRealPosition(Message message) {
        int pos = 0;
        for (int i = 0; i < messages.size(); i++) {
            if (message == messages.get(i)) {
                pos = i;
                break;
            }
        }
        return pos;
    }
}
