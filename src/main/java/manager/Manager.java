/*
 * A single shared object that holds the app's mutable state in public fields, all read and written
 * directly by callers. It keeps the signed-in user's identity, separate message lists for inbox,
 * outbox, archived, unseen and audit views, and Firestore listener handles. It also holds the
 * in-progress compose state (subject, body, voice, image, attachments, recipients). getInstance()
 * creates the object on first use and returns that same object afterwards. The clear methods reset
 * the compose state, the draft message and the recipient list independently, so a caller picks
 * which state to drop.
 */
package manager;

import android.content.Context;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.HashMap;

import profes.messages.compose.ComposeAgent;
import profes.model.ContactsModel;
import profes.model.Info;
import profes.model.LoggedUser;
import profes.model.Message;
import profes.model.MessageAttach;
import profes.model.ParentContactNew;
import profes.util.MediaRecorder;

public class Manager {

    public String vDB = "v1";
    public String vDB2 = "dataBeta";

    public String nameLocation;

    public String inboxDB = "Inbox";

    public String messagesDB = "Messages";

    public String myTokenID = "";
    public String myPlayerID= "";
    public ArrayList<String> myTokensID = new ArrayList<>();

    public String myVersionCode = "";

    public LoggedUser loggedUser;

    public ContactsModel contactsModel;

    public ArrayList<DocumentReference> myArrDocRefMsg = new ArrayList<>();
    public DocumentReference myDocRefToOpen;

    public DocumentReference myDocRefMsgInbox;

    public int LIMIT_MESSAGES = 30;
    public int LIMIT_MESSAGES_INIT_VALUE = 30;

    public String myID = "";
    public String myTokenAuth = "";
    public String myName = "";
    public String myLastname = "";
    public String myFullname = "";
    public String myLocation = "";
    public String myFingerprint = "";
    public String myGroup = "";
    public String myPhoto = "";
    public String myPhotoOnline = "";
    public int myRole = 0;
    public Boolean hasAudit = false;

    public boolean ignoreReOpenModal = true;

    /**
     * Starts at 0, which equals the INBOX value declared at the end of the class.
     */
    public int whereIm = 0;

    public boolean createOnceInbox = true;
    public boolean createOnceInboxArchived = true;
    public boolean createOnceOutbox = true;

    public ArrayList<Message> messagesOutbox = new ArrayList<>();
    public ArrayList<Message> messagesInbox = new ArrayList<>();
    public ArrayList<Message> messagesArchived = new ArrayList<>();
    public ArrayList<Message> messagesInboxUnseen = new ArrayList<>();
    public Message myMessageMain = null;

    public Boolean justOnce = true;

    public ListenerRegistration dbOutBox;
    public ListenerRegistration dbInBox;
    public ListenerRegistration dbUnreadInbox;
    public ListenerRegistration dbCountUnseen;
    public ListenerRegistration dbInBoxArchived;

    public ListenerRegistration dbInBoxUnseen;
    public ListenerRegistration dbInBoxAudit;

    public Boolean areAllSelected = true;
    public Boolean isSavedContact = true;
    public String savedSubject;
    public ComposeAgent savedContact;
    public String savedBody;
    public MediaRecorder savedVoice;
    public String savedImg;
    public String type = "";

    public Message draftMessage;

    public Boolean isAllSelected = true;
    public ArrayList<String> idsToSendMail = new ArrayList<>();
    public ArrayList<MessageAttach> attaches = new ArrayList<>();

    public String audioToSendURL = "";

    public Info groupSelected = new Info();

    public ArrayList<String> excludeContacts = new ArrayList<>();
    public ArrayList<ParentContactNew> parentContactNews = new ArrayList<>();
    public ArrayList<MessageAttach> savedDoc = new ArrayList<>();
    public ArrayList<Info> recipientsToShow = new ArrayList<>();

    public ArrayList<Message> messagesAudit = new ArrayList<>();

    // Save all unread values
    public HashMap<String, String> allUnread = new HashMap<>();
    /**
     * Stays null until the first getInstance() call and is never reset afterwards.
     */
    private static Manager INSTANCE;
    /**
     * The first call builds the object and every later call returns that same one. Since the
     * constructor is private, this is the only way to get an instance.
     */
    public static Manager getInstance(){
        if(INSTANCE == null){
            INSTANCE = new Manager();
        }
        return INSTANCE;
    }

    public Context mainContext;

    private Manager(){}

    /**
     * Resets the compose state only. Text fields become empty strings rather than null, while
     * contact and voice become null. The attaches and idsToSendMail lists are emptied in place, so
     * any other holder of those same list objects also sees them emptied. draftMessage,
     * recipientsToShow, isAllSelected and savedDoc are left as they are.
     */
    public void clear(){

        isSavedContact = true;
        savedSubject = "";
        savedContact = null;
        savedBody = "";
        savedVoice = null;
        savedImg = "";
        attaches.clear();

        type = "";

        idsToSendMail.clear();
        areAllSelected = true;
    }

    public void clearDraftMessage(){
        draftMessage = null;
    }

    public void clearRecipientsToShow(){
        // Swaps in a new list instead of calling clear(), so code still holding the old list keeps
        // its contents while this field starts empty.
        recipientsToShow = new ArrayList<>();
    }

    /**
     * These are instance fields, not static constants, so they are reached through getInstance().
     * Their values run from 0 (INBOX) to 5 (AUDIT), and no two are equal.
     */
    public int INBOX = 0;
    public int OUTBOX = 1;
    public int ARCHIVED = 2;
    public int DRAFT = 3;
    public int SEARCH = 4;
    public int AUDIT = 5;
}
