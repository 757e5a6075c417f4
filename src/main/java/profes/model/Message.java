/*
 * Holds one message with its id, content, status numbers, sender and receiver ids and Firestore
 * references, plus display data derived from them. setDate turns the raw date string into a Date
 * and into short date and time labels. processContacts looks up both parties through a
 * ContactsAgent and fills their names, photo arrays and titles. Equality and hashing use only id,
 * while compareTo sorts by date, newest first. update copies incoming fields over an existing
 * instance without changing its id, its date fields, or the names, image arrays and titles set by
 * processContacts.
 */
package profes.model;

import com.google.firebase.firestore.DocumentReference;
import com.google.gson.annotations.JsonExclude;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import profes.messages.helpers.ContactsAgent;
import profes.tools.Utility;

public class Message implements Comparable<Message> {
    public long id;
    public String subject, messageText;
    public int seen;
    public int readByRecipient;
    public int approved;
    public int edited;
    public int source;
    public int colours;
    public long sender;
    public long receiver;
    public String image_url;
    /**
     * Raw date text as given to setDate. date, shortDate and timeString are derived from it and
     * change only through setDate.
     */
    private String dateString;
    private Date date;
    private String shortDate, timeString;
    public String nameToDisplay;
    public String ref;
    public int refs;
    public String arranger;
    public int cantidad_message;
    public String roles_object;
    public int audit;
    public String voicePath;
    public String voiceTime;
    public long uid;
    public int idSender;
    @JsonExclude
    public DocumentReference idFB;
    @JsonExclude
    public DocumentReference idFBMainMessage;
    @JsonExclude
    public ArrayList<DocumentReference> idFBs;
    public ArrayList<String> recipients;
    public String senderName;
    public String senderImage;
    public String[] senderImages;
    public String senderTitle;
    public String receiverName;
    public String receiverImage;
    public String[] receiverImages;
    public String receiverTitle;
    public ParentContact senderUser;
    public ParentContact receiverUser;
    public int status;
    public boolean isResponse;
    public boolean isToOnePerson;
    /**
     * The recipient and attachment lists start empty rather than null, so callers can add to them
     * at once.
     */
    public ArrayList<String> recipientsToSend = new ArrayList<>();
    public List<String> recipientsSendIt = new ArrayList<>();
    public ArrayList<String> recipientsToshow = new ArrayList<>();
    public ArrayList<MessageAttach> attaches = new ArrayList<>();
    /**
     * This count is stored apart from attaches, and nothing in this class ties it to that list's
     * size.
     */
    private int attachments_counter = 0;
    public boolean isConversation;
    public boolean isCollapsed;

    public int getAttachments_counter() {
        return attachments_counter;
    }

    public void setAttachments_counter(int attachments_counter) {
        this.attachments_counter = attachments_counter;
    }

    public ArrayList<MessageAttach> getAttaches() {
        return attaches;
    }

    public void setAttaches(ArrayList<MessageAttach> attaches) {
        this.attaches = attaches;
    }

    public Message() {

    }

    public Message(long id, String subject, String messageText) {
        this.id = id;
        this.subject = subject;
        this.messageText = messageText;
    }

    /**
     * Copies the fields below from m onto this instance. id, the date fields, the attaches and
     * recipient-send lists, and the contact-derived names, image arrays and titles keep their
     * current values. recipients and idFBs are assigned by reference, so both messages then share
     * the same list objects.
     */
    public void update(Message m) {
        subject = m.subject;
        messageText = m.messageText;
        seen = m.seen;
        readByRecipient = m.readByRecipient;
        approved = m.approved;
        edited = m.edited;
        source = m.source;
        colours = m.colours;
        sender = m.sender;
        idSender = m.idSender;
        receiver = m.receiver;
        image_url = m.image_url;
        nameToDisplay = m.nameToDisplay;
        ref = m.ref;
        cantidad_message = m.cantidad_message;
        roles_object = m.roles_object;
        arranger = m.arranger;
        audit = m.audit;
        voicePath = m.voicePath;
        refs = m.refs;
        voiceTime = m.voiceTime;
        recipients = m.recipients;
        idFB = m.idFB;
        idFBs = m.idFBs;
        receiverImage = m.receiverImage;
        senderImage = m.senderImage;
        status = m.status;
    }

    /**
     * Parses the string once and caches three views of it. shortDate becomes the literal "Today"
     * when the date falls on the current day. Otherwise its first character is upper-cased, so a
     * formatted value that starts with a lower-case letter gains a capital.
     */
    public void setDate(String dateString) {
        this.dateString = dateString;
        this.date = Utility.getDateFromString(dateString, Utility.COMPLETE_DATE_FORMAT);
        shortDate = Utility.getStringFromDate(this.date, Utility.SIMPLE_DATE_FORMAT);
        timeString = Utility.getStringFromDate(this.date, Utility.SIMPLE_TIME_FORMAT);
        if (Utility.isToday(date)) {
            shortDate = "Today";
        } else {
            StringBuilder builder = new StringBuilder(shortDate);
            builder.setCharAt(0, Character.toUpperCase(shortDate.charAt(0)));
            shortDate = builder.toString();
        }
    }

    public Date getDate() {
        return date;
    }

    public String getDateString() {
        return dateString;
    }

    public String getShortDate() {
        return shortDate;
    }

    public String getTimeString() {
        return timeString;
    }

    /**
     * Sender and receiver ids are narrowed to int for the contact lookup. For each party found,
     * obtainKids reloads its kids from the agent's database and replaces whatever list it held. If
     * the party has kids, the images are the kids' photos and the title names them. If it has
     * none, the single image is the contact's own photo and the title is its relation. A party
     * that is not found leaves its fields unchanged.
     */
    public void processContacts(ContactsAgent contacts) {
        senderUser = contacts.getContact((int) sender);
        receiverUser = contacts.getContact((int) receiver);
        if (senderUser != null) {
            senderName = senderUser.getName();
            senderUser.obtainKids(contacts.getDatabase());
            if (senderUser.kids.size() > 0) {
                senderImages = new String[senderUser.kids.size()];
                for (int i = 0; i < senderImages.length; i++) {
                    senderImages[i] = senderUser.kids.get(i).photo;
                }
                senderTitle = obtainTitleFromParent(senderUser.relation, senderUser.kids);
            } else {
                senderImages = new String[]{senderUser.photo};
                senderTitle = senderUser.relation;
            }
        }
        if (receiverUser != null) {
            receiverName = receiverUser.getName();
            receiverUser.obtainKids(contacts.getDatabase());
            if (receiverUser.kids.size() > 0) {
                receiverImages = new String[receiverUser.kids.size()];
                for (int i = 0; i < receiverImages.length; i++) {
                    receiverImages[i] = receiverUser.kids.get(i).photo;
                }
                receiverTitle = obtainTitleFromParent(receiverUser.relation, receiverUser.kids);
            } else {
                receiverImages = new String[]{receiverUser.photo};
                receiverTitle = receiverUser.relation;
            }
        }
    }

    /**
     * Joins the kid names after the relation with commas and a final " y". With relation R and
     * kids A, B, C: i=0 adds " A"; i=1 adds "," and " B"; i=2 adds " y" and " C"; the result is "R
     * de A, B y C". One kid gives "R de A". processContacts calls this only with at least one kid.
     */
    private String obtainTitleFromParent(String relation, ArrayList<Kid> kids) {
        String title = relation + " de";
        for (int i = 0; i < kids.size(); i++) {
            if (i == kids.size() - 1) {
                if (i > 0) {
                    title += " y";
                }
            } else {
                if (i > 0) {
                    title += ",";
                }
            }
            title += " " + kids.get(i).getName();
        }
        return title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Message message = (Message) o;
        return id == message.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR-ing its high and low halves, which stays
        // consistent with equals, since both use only id. For id 5 the hash is 5.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Ordena FECHAS de mas reciente a mas antiguo
     */
    @Override
    public int compareTo(Message message) {
        // Negating the Date comparison puts later dates first. If either date is missing, or the
        // argument is null, the result is 1, so this message is placed after the other.
        if (date != null && message != null && message.date != null) {
            return -date.compareTo(message.getDate());
        }
        return 1;
    }

    @Override
    public String toString() {
        return "Message{" +
                "id=" + id +
                ", subject='" + subject + '\'' +
                ", messageText='" + messageText + '\'' +
                ", seen=" + seen +
                ", approved=" + approved +
                ", edited=" + edited +
                ", source=" + source +
                ", colours=" + colours +
                ", sender=" + sender +
                ", receiver=" + receiver +
                ", image_url='" + image_url + '\'' +
                ", dateString='" + dateString + '\'' +
                ", nameToDisplay='" + nameToDisplay + '\'' +
                ", ref='" + ref + '\'' +
                ", refs='" + refs + '\'' +
                ", arranger='" + arranger + '\'' +
                ", cantidad_message=" + cantidad_message +
                ", roles_object='" + roles_object + '\'' +
                ", voicePath='" + voicePath + '\'' +
                ", idFB='" + idFB + '\'' +
                ", idFBs='" + idFBs + '\'' +
                '}';
    }
}
