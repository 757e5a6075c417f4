/*
 * Runs the screen for writing a message: subject, body, attachments and an optional voice
 * recording, sent to chosen recipients or groups. Most of the form's state lives in the shared
 * Manager instance (recipients, ids to send to, saved text, recorder, draft, type), so the screen
 * can finish, let a picker screen run, and be rebuilt from that state later. onCreate binds views,
 * copies saved attachments, restores draft data through prepareDataOfInstance, then runs one build
 * method chosen by the intent type. Edits autosave a draft to LocalDatabase, back and home save
 * and clear the shared state, and send validates the form before handing it to MessagesManager.
 */
package profes.messages.compose

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.jaiselrahman.filepicker.activity.FilePickerActivity
import com.jaiselrahman.filepicker.config.Configurations
import com.pekiz.gsk.pekizprofes.R
import com.victor.loading.rotate.RotateLoading

import java.io.File

import manager.Manager

import profes.database.LocalDatabase
import profes.files.FilesManager
import profes.messages.MessagesManager
import profes.messages.helpers.IReaderAgentFB
import profes.messages.helpers.MessageReceiver
import profes.messages.mail.AttachAdapter
import profes.model.Attachments
import profes.model.FilePath
import profes.model.Info
import profes.model.Message
import profes.model.MessageAttach
import profes.model.ParentContact
import profes.tools.FileChooser
import profes.tools.Styling
import profes.tools.Utility
import profes.util.CallBackMultiple
import profes.util.CallbackSelectMessage
import profes.util.ContentTextView
import profes.util.DefaultCallback
import profes.util.MediaRecorder
import profes.util.PlayerAdapter
import profes.util.RecordAudioDialog

/**
 * The class is the TextWatcher for the subject and body fields and the click listener for the
 * attachment bar and audio controls. It is passed as the receiver to both MessagesManager send
 * calls and to RecordAudioDialog, which reports back through onFinishProcess.
 */
class ComposeActivity : Compose(), TextWatcher, CallBackMultiple, MessageReceiver, View.OnClickListener {
    private val messagesManager = MessagesManager()
    /**
     * Nothing in this class sets this to false, so callComposeGroups only takes its groups branch.
     */
    private var isToGroups: Boolean = true
    internal var bundle: Bundle? = null
    /**
     * Reply and draft fields are filled from intent extras by buildDraftFB and buildReplyFB;
     * sendMessage later adds idToReply as the only recipient of a reply that has no ids.
     */
    private var idToReply: String? = ""
    private var nameToReply: String? = ""
    private var subjectReply: String? = ""
    private var bodyText: String? = ""
    private var readerAgent: IReaderAgentFB? = null
    private lateinit var adapter: AttachAdapter
    private var isEdit: Boolean = false
    private var isForward: Boolean = false
    /**
     * The same list is handed to AttachAdapter in onCreate, so items added here appear once the
     * adapter is notified; it is also stored in Manager for the next instance.
     */
    private var attaches: ArrayList<MessageAttach>? = ArrayList()
    private lateinit var from: EditText
    private lateinit var more_btn: ImageView
    private var forwardmessage: Message? = null
    private lateinit var container: View
    private lateinit var recorder: MediaRecorder
    /**
     * Set while an attachment upload or a send is in progress; sendMessage does nothing while it
     * is true.
     */
    private var sending: Boolean = false
    private lateinit var playerAdapter: PlayerAdapter
    private lateinit var recordPopUp: Dialog
    private var gson = Gson()
    private lateinit var filesManager: FilesManager
    private lateinit var db: LocalDatabase
    private var draftMessage: Message? = null
    private var replyMessage: Message? = null
    /**
     * Counts afterTextChanged calls across both fields; every twentieth one triggers an autosave.
     */
    private var keyCount = 0
    /**
     * Stays true until a draft's recipients are cleared or a draft recipient has an empty name;
     * while true in draft mode the more button clears recipients instead of opening the picker.
     */
    private var deletableRecipients = true
    private var isModified: Boolean = false
    private var isReply: Boolean = false
    private var isDraft: Boolean = false
    private lateinit var type: String
    private lateinit var txtTotal: TextView
    private lateinit var messageEt: EditText
    private lateinit var subject: EditText
    private lateinit var attachLt: RelativeLayout
    private lateinit var exit: ImageView
    private lateinit var mLayoutManager: RecyclerView.LayoutManager
    private lateinit var recycler: RecyclerView
    /**
     * Limit compared with adapter.getnumattach() before an image or document picker is opened; at
     * 15 a toast is shown instead.
     */
    private val maxAttach = 15

    companion object {
        private const val TAG = "ComposeActivity"
        private const val COMPOSE_TO_BUNDLE = "composeto"
        private const val TYPE = "type"
        private const val ID_TO_REPLY = "id_to_reply"
        private const val NAME_TO_REPLY = "name_to_reply"
        private const val SUBJECT = "subject"
        private const val BODY = "body"
        /**
         * Request code that links the document picker started in attachDoc to its result in
         * onActivityResult.
         */
        private const val DOC_REQUEST = 20
    }

    /**
     * Builds the start intent with the parent serialized to JSON under COMPOSE_TO_BUNDLE; onCreate
     * turns it back into a ParentContact and makes it the recipient.
     */
    fun initWithRecipient(context: Context?, parent: ParentContact?): Intent {
        val args = Intent(context, ComposeActivity::class.java)
        val we = Gson()
        val userInJSON = we.toJson(parent)
        args.putExtra(COMPOSE_TO_BUNDLE, userInJSON)
        return args
    }

    /**
     * Draft new Compose
     */
    fun initDraftFB(
        context: Context,
        idToReply: String,
        nameToShow: String,
        subject: String,
        body: String
    ): Intent {
        // The extras under "subject" and "body" are read back through the SUBJECT and BODY
        // constants, which hold the same keys; "isDraft" is read by initVar and onCreate.
        val args = Intent(context, ComposeActivity::class.java)
        args.putExtra(TYPE, "draft")
        args.putExtra(ID_TO_REPLY, idToReply)
        args.putExtra(NAME_TO_REPLY, nameToShow)
        args.putExtra("subject", subject)
        args.putExtra("body", body)
        args.putExtra("isDraft", true)
        return args
    }

    /**
     * Reply new Compose
     */
    fun initReplyFB(
        context: Context,
        idToReply: String,
        nameToShow: String,
        subject: String
    ): Intent {
        // Only the reply id, display name and original subject are passed; the "RE: " prefix is
        // added by buildReplyFB.
        val args = Intent(context, ComposeActivity::class.java)
        args.putExtra(TYPE, "reply")
        args.putExtra(ID_TO_REPLY, idToReply)
        args.putExtra(NAME_TO_REPLY, nameToShow)
        args.putExtra("subject", subject)
        return args
    }

    fun initforwardFB(context: Context, FWMsg: String): Intent {
        // Only the type is read from this intent; buildForwardFB takes the message to forward from
        // Manager.myMessageMain.
        val args = Intent(context, ComposeActivity::class.java)
        args.putExtra(TYPE, "fwd")
        args.putExtra("fwd", FWMsg)
        return args
    }

    fun initEditFB(context: Context, subject: String): Intent {
        // buildEditFB reads the whole message, subject included, from Manager.myMessageMain.
        val args = Intent(context, ComposeActivity::class.java)
        args.putExtra(TYPE, "edit")
        args.putExtra("subject", subject)
        return args
    }

    /**
     * Order matters: initVar binds the views that initListener uses, prepareDataOfInstance
     * restores shared state, and only then does the type-specific build method run, so its subject
     * and body win over restored text.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onInit(savedInstanceState)
        initVar()
        initListener()

        db = LocalDatabase(this)
        isDraft = intent.getBooleanExtra("isDraft", false)
        try {
            // Manager's type is only written when empty, so a type set by an earlier instance
            // survives a round trip through the picker screens; the local type always comes from
            // this intent.
            if (Manager.getInstance().type == "")
                Manager.getInstance().type = intent.getStringExtra(TYPE) ?: "Default values if not provided"
            // A missing extra yields the placeholder text, which matches no branch of the when
            // below, so no build method runs.
            type = intent.getStringExtra(TYPE) ?: "Default values if not provided"

        } catch (e: Exception) {
            e.printStackTrace()
            Manager.getInstance().type = ""
            type = ""
        }
        // Restores attachments that saveInstanceOfMessage left in Manager before this screen was
        // finished for a picker.
        if (Manager.getInstance().attaches.size > 0) {
            for (i in Manager.getInstance().attaches.indices) {
                attaches!!.add(Manager.getInstance().attaches[i])
            }
        }

        /**
         * Binding of view objects
         */
        from = findViewById(R.id.fromEditText)
        // The views are looked up again, and filesManager, recorder and playerAdapter are created
        // anew, replacing the ones made in initVar. updateDisplayTime is wired to this pair until
        // prepareDataOfInstance restores a saved recorder.
        more_btn = findViewById(R.id.more_btn)
        container = findViewById(com.soldaro.pencillib.R.id.container)
        recycler = findViewById(R.id.recycler_view)
        subject = findViewById(R.id.subjectEditText)
        messageEt = findViewById(R.id.messageEditText)
        recipients = findViewById<ContentTextView>(R.id.recipients)
        attachLt = findViewById(R.id.attachrl)
        txtTotal = findViewById(R.id.txt_total)
        exit = findViewById(R.id.exit)
        filesManager = FilesManager(this)
        recorder = MediaRecorder()
        playerAdapter = PlayerAdapter(
            this@ComposeActivity, findViewById<SeekBar>(R.id.seek_bar_audio), recorder,
            findViewById<ImageView>(R.id.play_audio), R.drawable.play_green, findViewById<TextView>(R.id.text_audio)
        )
        recorder.updateDisplayTime(playerAdapter)
        mLayoutManager = LinearLayoutManager(applicationContext)

        // The adapter holds the attaches list itself, so later code adds to attaches and then
        // calls notifyChanges and notifyDataSetChanged.
        adapter = AttachAdapter(this@ComposeActivity, attaches, 1, filesManager)
        recycler.layoutManager = mLayoutManager
        messageEt.addTextChangedListener(this)
        subject.addTextChangedListener(this)

        recipients.setOnClickListener(clickListener)
        attachLt.setOnClickListener(clickListener)
        exit.setOnClickListener(clickListener)
        more_btn.setOnClickListener(clickListener)

        // The recipients field cannot take focus or typed input; taps reach clickListener, which
        // opens the group picker.
        recipients.allowCollapse(true)
        recipients.setHorizontallyScrolling(true)
        recipients.allowCollapse(true)
        recipients.isFocusable = false
        recipients.isEnabled = true
        // The parent chosen in the kid's file (initWithRecipient) is the recipient.
        Gson().fromJson(intent.getStringExtra(COMPOSE_TO_BUNDLE), ParentContact::class.java)?.let {
            // The same id goes both into the displayed recipient list and into idsToSendMail, so
            // this parent counts as chosen for validation and sending.
            val info = Info(); info.groupID = it.user.toString(); info.groupName = it.getName()
            Manager.getInstance().recipientsToShow.add(info); Manager.getInstance().idsToSendMail.add(info.groupID)
        }

        // Runs before swapAdapter and before the build methods, so restored attachments are shown
        // and restored text can still be replaced by reply, forward, edit or draft values.
        prepareDataOfInstance()
        recycler.swapAdapter(adapter, true)
        // Exactly one build method runs for "fwd", "edit", "draft" or "reply"; any other type
        // leaves only the restored state.
        when {
            "fwd" == type -> buildForwardFB()
            "edit" == type -> buildEditFB()
            "draft" == type -> buildDraftFB()
            "reply" == type -> buildReplyFB()
        }
    }

    override fun onResume() {
        super.onResume()
        // Shows the audio bar again on return when an audio URL is set in Manager and the recorder
        // still holds a recording.
        if (Manager.getInstance().audioToSendURL != "") {
            if (recorder.hasRecordedAudio()) {
                findViewById<RelativeLayout>(com.pencil.gsk.pencilprofes.R.id.audioLayout).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Puts the draft's subject and body from the intent into the fields, over any text restored
     * from Manager; any failure logs to Crashlytics, shows a toast and closes the screen.
     */
    private fun buildDraftFB() {
        try {
            idToReply = intent.getStringExtra(ID_TO_REPLY)
            nameToReply = intent.getStringExtra(NAME_TO_REPLY)
            subjectReply = intent.getStringExtra(SUBJECT)
            bodyText = intent.getStringExtra(BODY)
            subject.setText(subjectReply)
            messageEt.setText(bodyText)
        } catch (e: Exception) {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.recordException(e)
            e.printStackTrace()
            Toast.makeText(
                this@ComposeActivity,
                getString(R.string.error_open), Toast.LENGTH_SHORT
            ).show()
            finish()
        }

    }

    /**
     * Locks recipients and subject so a reply goes only to the original sender; the recipient id
     * itself is added in sendMessage when idsToSendMail is empty.
     */
    private fun buildReplyFB() {
        try {
            recipients.isClickable = false
            recipients.isFocusable = false
            recipients.isEnabled = false
            subject.isEnabled = false
            isReply = true
            idToReply = intent.getStringExtra(ID_TO_REPLY)
            nameToReply = intent.getStringExtra(NAME_TO_REPLY)
            subjectReply = intent.getStringExtra(SUBJECT)


            subject.setText("RE: $subjectReply")

            // Only adds the chip text; the Info added below has a name but no group id, and it
            // keeps recipientsToShow non-empty, which the send call requires.
            recipients.addObject(nameToReply)
            var info: Info
            info = Info()
            info.groupName = Manager.getInstance().myMessageMain!!.nameToDisplay
            Manager.getInstance().recipientsToShow.add(info)
            more_btn.visibility = View.GONE
            // The prefix is added only once: "Hola" becomes "RE: Hola", while "RE: Hola" stays as
            // is. A missing subject extra throws here and ends in the catch, which closes the
            // screen.
            if (!subjectReply!!.contains("RE: "))
                subject.setText("RE: $subjectReply")
            else
                subject.setText(subjectReply)
        } catch (e: Exception) {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.recordException(e)
            e.printStackTrace()
            Toast.makeText(this@ComposeActivity, getString(R.string.error_al_responder), Toast.LENGTH_SHORT)
                .show()
            finish()
        }

    }

    @SuppressLint("SetTextI18n")
    private fun buildEditFB() {
        allFalse()
        isEdit = true
        recipients.isClickable = false
        more_btn.visibility = View.GONE
        from.isEnabled = false
        from.visibility = View.VISIBLE
        // For a message not sent to one person the sender fills "De:" and the receiver the
        // recipients field; for one person the two are swapped.
        if (!Manager.getInstance().myMessageMain.isToOnePerson) {
            from.setText("De: " + Manager.getInstance().myMessageMain.senderName)
            recipients.setText(Manager.getInstance().myMessageMain.receiverName)
        } else {
            from.setText("De: " + Manager.getInstance().myMessageMain.receiverName)
            recipients.setText(Manager.getInstance().myMessageMain.senderName)

        }
        subject.setText(Manager.getInstance().myMessageMain.subject)
        // The stored body is HTML; html2text turns it into plain text so the user edits readable
        // text.
        messageEt.setText(Styling.html2text(Manager.getInstance().myMessageMain.messageText))
        for (i in 0 until Manager.getInstance().myMessageMain.attaches.size) {
            attaches!!.add(Manager.getInstance().myMessageMain.attaches[i])
        }

        adapter.notifyChanges()
        adapter.notifyDataSetChanged()

        // A non-empty voice path becomes the audio to send and is loaded into the recorder so it
        // can be played or removed from the audio bar.
        if (Manager.getInstance().myMessageMain.voicePath != null) {
            if (Manager.getInstance().myMessageMain.voicePath != "") {
                Manager.getInstance().audioToSendURL = Manager.getInstance().myMessageMain.voicePath
                recorder.loadAudio(Manager.getInstance().audioToSendURL)
                findViewById<RelativeLayout>(com.pencil.gsk.pencilprofes.R.id.audioLayout).visibility = View.VISIBLE
            }
        }
        // The edited message keeps its original recipient ids, replacing whatever Manager held.
        Manager.getInstance().idsToSendMail = Manager.getInstance().myMessageMain.recipientsSendIt as ArrayList<String>
    }

    /**
     * Builds a forward of Manager.myMessageMain: recipient ids are cleared so new ones must be
     * chosen, the subject gets a single "FWD: " prefix, the body is a quoted copy and the original
     * attachments are carried over.
     */
    private fun buildForwardFB() {
        try {
            isReply = false
            forwardmessage = Manager.getInstance().myMessageMain
            val info = Info()
            Manager.getInstance().idsToSendMail.clear()
            // "Examen" becomes "FWD: Examen"; a subject already containing "FWD: " is kept
            // unchanged.
            if (!forwardmessage!!.subject.contains("FWD: ")) {
                subject.setText("FWD: " + forwardmessage!!.subject)
            } else {
                subject.setText(Manager.getInstance().myMessageMain!!.subject)

            }
            // The last argument is the original message text, which buildMF renders from HTML.
            buildMF(
                forwardmessage!!.nameToDisplay,
                Utility.getStringFromDate(forwardmessage!!.date, Utility.COMPLETE_DATE_FORMAT),
                forwardmessage!!.subject,
                forwardmessage!!.receiverName,
                forwardmessage!!.messageText
            )
            // Attachments of the original message are added to the shared list, then the adapter
            // is notified to draw them.
            if (forwardmessage!!.attaches != null) {
                for (attaches in forwardmessage!!.attaches) {
                    recipients.objects.size
                    this.attaches!!.add(attaches)
                }
                adapter.notifyChanges()
                adapter.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.recordException(e)
            e.printStackTrace()
            Toast.makeText(this@ComposeActivity, getString(R.string.error_al_reenviar), Toast.LENGTH_SHORT)
                .show()
            finish()
        }

    }

    /**
     * Clears every mode flag; buildEditFB calls it before setting isEdit so only the edit mode
     * stays active.
     */
    private fun allFalse() {
        this.isReply = false
        this.isEdit = false
        this.isForward = false
        this.isDraft = false
    }

    /**
     * Stores the form in Manager so the next ComposeActivity can rebuild it in onCreate and
     * prepareDataOfInstance, then also writes the draft to the database.
     */
    private fun saveInstanceOfMessage() {
        Manager.getInstance().savedBody = messageEt.text.toString()
        Manager.getInstance().savedSubject = subject.text.toString()
        Manager.getInstance().savedDoc = attaches
        Manager.getInstance().savedVoice = recorder
        Manager.getInstance().draftMessage = draftMessage
        Manager.getInstance().savedVoice = recorder
        Manager.getInstance().attaches = attaches
        this.saveDraft()
    }

    /**
     * Runs before initListener, which needs recipients, attachLt and exit to be bound here; a
     * failure reading the type leaves both type values empty.
     */
    private fun initVar() {
        gson = Gson()
        db = LocalDatabase(this@ComposeActivity)
        isDraft = intent.getBooleanExtra("isDraft", false)
        try {
            if (Manager.getInstance().type == "")
                Manager.getInstance().type = intent.getStringExtra(TYPE) ?: "Default values if not provided"

        } catch (e: Exception) {
            e.printStackTrace()
            Manager.getInstance().type = ""
            type = ""
        }

        container = findViewById(com.soldaro.pencillib.R.id.container)
        recycler = findViewById<RecyclerView>(R.id.recycler_view)
        subject = findViewById(R.id.subjectEditText)
        messageEt = findViewById(R.id.messageEditText)
        recipients = findViewById<ContentTextView>(R.id.recipients)
        attachLt = findViewById(R.id.attachrl)
        exit = findViewById(R.id.exit)
        filesManager = FilesManager(this)
        recorder = MediaRecorder()
        playerAdapter = PlayerAdapter(
            this@ComposeActivity, findViewById<SeekBar>(R.id.seek_bar_audio), recorder,
            findViewById<ImageView>(R.id.play_audio), R.drawable.play_green, findViewById<TextView>(R.id.text_audio)
        )
    }

    /**
     * Reuses a recorder saved by a previous instance and builds a new PlayerAdapter around it,
     * since the old one was tied to the previous screen's views. prepareViewFromDraft copies draft
     * text into savedBody and savedSubject, so the setText calls below show the draft.
     */
    private fun prepareDataOfInstance() {
        if (Manager.getInstance().savedVoice != null) {
            recorder = Manager.getInstance().savedVoice
            playerAdapter = PlayerAdapter(
                this@ComposeActivity, findViewById<SeekBar>(R.id.seek_bar_audio), recorder,
                findViewById<ImageView>(R.id.play_audio), R.drawable.play_green, findViewById<TextView>(R.id.text_audio)
            )
            recorder.updateDisplayTime(playerAdapter)
        }
        draftMessage = Manager.getInstance().draftMessage
        prepareViewFromDraft()
        // Draws one chip per entry in Manager.recipientsToShow, including entries just rebuilt
        // from the draft.
        fillMeRecipients()
        messageEt.setText(Manager.getInstance().savedBody)
        subject.setText(Manager.getInstance().savedSubject)
        if (Manager.getInstance().idsToSendMail != null) {
            // The total is shown only with at least one id and more than one displayed entry; for
            // two groups holding five ids the label reads "Total destinatarios: 5".
            if (Manager.getInstance().idsToSendMail.size > 0) {
                if (Manager.getInstance().recipientsToShow != null) {
                    if (Manager.getInstance().recipientsToShow.size > 1) {
                        txtTotal.text =
                            "Total destinatarios: " + Manager.getInstance().idsToSendMail.size
                        txtTotal.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Replaces the body with a forward header built from resource strings for sender, date,
     * subject and receiver, then the HTML text rendered as styled text, then a closing line.
     */
    private fun buildMF(from: String, date: String, subject: String, to: String, cc: String) {
        messageEt.setText("       " + resources.getString(R.string.message_forward) + "\n")
        messageEt.append(
            resources.getString(R.string.message_from) + from + " \n"
                    + resources.getString(R.string.message_date) + date + "\n" +
                    resources.getString(R.string.message_subject) + subject + "\n" +
                    resources.getString(R.string.message_to) + to + "\n CC:\n"
        )
        messageEt.append(Html.fromHtml(cc))
        messageEt.append("\n       " + resources.getString(R.string.message_forward2) + "\n")
    }

    /**
     * Lets other code mark the form as modified; afterTextChanged sets the same flag on each edit.
     */
    fun isModified(isModified: Boolean) {
        this.isModified = isModified
    }

    /**
     * Attachment bar items and audio controls go to this class's onClick; recipients, exit and the
     * more button go to clickListener.
     */
    private fun initListener() {
        findViewById<ImageView>(R.id.getimage).setOnClickListener(this)
        findViewById<TextView>(R.id.textimage).setOnClickListener(this)
        findViewById<ImageView>(R.id.recordaudio).setOnClickListener(this)
        findViewById<TextView>(R.id.textaudio).setOnClickListener(this)
        findViewById<ImageView>(R.id.doc).setOnClickListener(this)
        findViewById<TextView>(R.id.textdoc).setOnClickListener(this)
        findViewById<ImageView>(R.id.play_audio).setOnClickListener(this)
        findViewById<ImageView>(R.id.closeAudioButton).setOnClickListener(this)
        recipients.setOnClickListener(clickListener)
        attachLt.setOnClickListener(clickListener)
        exit.setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.more_btn).setOnClickListener(clickListener)
    }

    /**
     * saveDraft runs before the shared state is cleared because it reads recipientsToShow and
     * idsToSendMail from Manager; the result is RESULT_OK either way.
     */
    private fun finishComposeActivity() {
        saveDraft()
        Manager.getInstance().idsToSendMail.clear()
        Manager.getInstance().clear()
        Manager.getInstance().clearRecipientsToShow()
        Manager.getInstance().clearDraftMessage()
        val returnIntent = Intent()
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    /**
     * Saves the form to Manager first, because the picker branches finish this screen. In draft
     * mode with deletable recipients the button instead clears recipients in the draft and in
     * Manager, switches back to the add icon and saves the draft again.
     */
    private fun callComposeGroups() {
        saveInstanceOfMessage()
        clearMeRecipients()
        if (isToGroups) {
            if (isDraft && deletableRecipients) {
                more_btn.setImageDrawable(resources.getDrawable(R.drawable.more_contacts))
                draftMessage?.recipientsToshow = ArrayList()
                draftMessage?.recipients = ArrayList()
                draftMessage?.recipientsToSend = ArrayList()
                Manager.getInstance().recipientsToShow = ArrayList()
                Manager.getInstance().idsToSendMail = ArrayList()
                deletableRecipients = false
                txtTotal.visibility = View.GONE
                saveDraft()
            } else {
                val intent = Intent(this@ComposeActivity, ComposeGroupsActivity::class.java)
                // A forward started earlier is still known through Manager's type, so the picker
                // is told with the FORWARD extra.
                if (Manager.getInstance().type == "fwd") {
                    intent.putExtra("FORWARD", 1)
                }
                startActivity(intent)
                finish()
            }

        } else {
            startActivity(Intent(this@ComposeActivity, ComposeContactsActivity::class.java))
            finish()
        }
    }

    public override fun onBackPressed() {
        // The toast conditions match saveDraft's early return: it shows when subject, body,
        // recipients or a recording is present, that is, when finishComposeActivity actually
        // writes a draft.
        if (attachLt.visibility == View.VISIBLE) {
            closeAttach()
        } else {
            if (subject.text.toString().isEmpty()) {
                if (messageEt.text.toString().isEmpty() && Manager.getInstance().recipientsToShow.size <= 0) {
                    if (recorder.hasRecordedAudio()) {
                        Toast.makeText(this, getString(R.string.mensaje_guardado_como_borrador), Toast.LENGTH_SHORT)
                            .show()
                    }
                } else {
                    Toast.makeText(this, getString(R.string.mensaje_guardado_como_borrador), Toast.LENGTH_SHORT)
                        .show()
                }
            } else {
                Toast.makeText(this, getString(R.string.mensaje_guardado_como_borrador), Toast.LENGTH_SHORT)
                    .show()
            }
        }
        this.finishComposeActivity()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.recordaudio, R.id.textaudio -> this.recordButton()
            R.id.getimage, R.id.textimage -> attachImage()
            R.id.doc, R.id.textdoc -> attachDoc()
            // Toggles playback and then sets the icon from the recorder's new state, pause while
            // playing and play otherwise.
            R.id.play_audio -> {
                if (!recorder.isPlaying()) {
                    recorder.playAudio(playerAdapter)

                } else {
                    recorder.pauseAudio()
                }
                findViewById<ImageView>(com.pencil.gsk.pencilprofes.R.id.play_audio)
                    .setImageResource(if (recorder.isPlaying()) R.drawable.pause else R.drawable.play)
                container.visibility = View.VISIBLE
                attachLt.visibility = View.GONE
            }
            R.id.closeAudioButton -> {
                // A recording is deleted only after the user confirms, and the copy saved in
                // Manager is deleted too so a later instance cannot restore it.
                if (recorder.hasRecordedAudio()) {
                    Utility.askSomething(this,  resources.getString(R.string.delete_recorder_title),
                         resources.getString(R.string.yes),
                         resources.getString(R.string.no), { ok1, _ ->
                            if (ok1) {
                                findViewById<RelativeLayout>(com.pencil.gsk.pencilprofes.R.id.audioLayout)
                                    .visibility = View.GONE
                                recorder.deleteRecording()

                                if (Manager.getInstance().savedVoice != null) {
                                    Manager.getInstance().savedVoice.deleteRecording()
                                }
                            }
                        }
                    )
                } else {
                    // With no local recording, only the audio bar is hidden; in edit mode the
                    // loaded voice URL is also cleared so the edited message is sent without it.
                    if (isEdit) {
                        Manager.getInstance().audioToSendURL = ""
                    }
                    findViewById<RelativeLayout>(com.pencil.gsk.pencilprofes.R.id.audioLayout).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Builds chip labels from Manager.recipientsToShow; entries with total 0 show only their name.
     */
    private fun fillMeRecipients() {
        Manager.getInstance().recipientsToShow.let {
            for (i in 0 until it.size) {
                val current = it[i]
                val hashSetInfo = current.users
                val num = current.total
                val name = current.groupName
                if (!isDraft) {
                    // Outside draft mode the count is the group's users minus excluded contacts:
                    // users {a, b, c} with b excluded shows "Group (2)".
                    val hashSetEOPInfo = Manager.getInstance().excludeContacts
                    val excluidos = hashSetInfo.subtract(hashSetEOPInfo).size
                    if (num > 0) {
                        recipients.addObject("$name ($excluidos)")
                    } else {
                        recipients.addObject(name)
                    }
                } else {
                    // A draft entry has no user set, so the count is the saved total minus the
                    // number of excluded contacts: total 10 with 3 excluded shows "Group (7)".
                    val excluidos = num - Manager.getInstance().excludeContacts.size
                    if (num > 0) {
                        recipients.addObject("$name ($excluidos)")
                    } else {
                        recipients.addObject(name)
                    }
                }
            }
        }
    }
    private fun clearMeRecipients() {
        recipients.clear()
    }
    /**
     * The attachment panel and the toolbar are shown alternately; closing the panel brings the
     * toolbar back.
     */
    private fun closeAttach() {
        attachLt.visibility = View.GONE
        toolbar!!.visibility = View.VISIBLE
    }
    /**
     * Opening the panel hides the toolbar and the keyboard so the panel has room.
     */
    private fun openAttach() {
        attachLt.visibility = View.VISIBLE
        toolbar!!.visibility = View.GONE
        this.hideKeyboard(this@ComposeActivity, container)
    }

    override fun beforeTextChanged(paramCharSequence: CharSequence?, paramInt1: Int, paramInt2: Int, paramInt3: Int) {

    }

    override fun onTextChanged(paramCharSequence: CharSequence?, paramInt1: Int, paramInt2: Int, paramInt3: Int) {
    }

    /**
     * Each change to subject or body counts once; on the 20th, 40th and later multiples the draft
     * is written to the database.
     */
    override fun afterTextChanged(paramEditable: Editable?) {
        isModified = true
        keyCount++
        if (keyCount % 20 == 0) {
            saveDraft()
        }

    }

    /**
     * Both the send and attach items are forced visible after inflating the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        val item = menu.findItem(R.id.enviar_menu)
        menu.findItem(R.id.attach_menu).isVisible = true
        item.isVisible = true
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Same draft toast rules as onBackPressed, then the draft is saved and the shared
            // state cleared.
            android.R.id.home -> {
                if (subject.text.toString().isEmpty()) {
                    if (messageEt.text.toString().isEmpty() && Manager.getInstance().recipientsToShow.size <= 0) {
                        if (recorder.hasRecordedAudio()) {
                            Toast.makeText(this, getString(R.string.mensaje_guardado_como_borrador), Toast.LENGTH_SHORT)
                                .show()
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.mensaje_guardado_como_borrador), Toast.LENGTH_SHORT)
                            .show()
                    }
                } else {
                    Toast.makeText(this, getString(R.string.mensaje_guardado_como_borrador), Toast.LENGTH_SHORT)
                        .show()
                }
                this.finishComposeActivity()
            }
            R.id.attach_menu -> {
                // Attach and send are ignored while the loading spinner runs, which is while an
                // attachment is being picked or uploaded.
                if (!findViewById<RotateLoading>(com.pencil.gsk.pencilprofes.R.id.loading2).isStart) {
                    this.hideKeyboards(this, container)
                    openAttach()
                }
            }
            R.id.enviar_menu -> {
                if (!findViewById<RotateLoading>(com.pencil.gsk.pencilprofes.R.id.loading2).isStart) {
                    sendMessage()
                }
            }
            else -> {
            }
        }
        return true
    }

    private fun hideKeyboards(context: Context, anyView: View?) {
        val inputManager = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 hides the keyboard even when the user opened it explicitly, unlike hideKeyboard,
        // which passes HIDE_IMPLICIT_ONLY.
        inputManager.hideSoftInputFromWindow(anyView!!.windowToken, 0)
    }

    /**
     * Playback is paused before the dialog opens; with an existing recording the dialog also gets
     * that file's path. The dialog reports back through onFinishProcess.
     */
    private fun recordButton() {
        closeAttach()
        if (recorder.isPlaying()) {
            recorder.pauseAudio()
        }

        if (recorder.hasRecordedAudio()) {
            val absolutePath = recorder.audioFile!!.absolutePath
            recordPopUp = RecordAudioDialog(this, this, absolutePath, recorder)
            recordPopUp.show()
        } else {
            recordPopUp = RecordAudioDialog(this, this, recorder)
            recordPopUp.show()
        }
    }

    private fun attachDoc() {
        if (adapter.getnumattach() < maxAttach) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "application/*"
            startActivityForResult(intent, DOC_REQUEST)
            Intent(this, FilePickerActivity::class.java)
                .putExtra(
                    "CONFIGS", Configurations.Builder()
                        .setCheckPermission(true)
                        .setShowFiles(true)
                        .setShowImages(false)
                        .setShowAudios(false)
                        .setShowVideos(false)
                        .setIgnoreNoMedia(false)
                        .setIgnoreHiddenFile(false)
                        .setSingleChoiceMode(true)
                        .build()
                )
        } else {
            Toast.makeText(this, resources.getString(R.string.attach_error), Toast.LENGTH_LONG).show()
            sending = false
        }
        closeAttach()
        container.visibility = View.VISIBLE
    }

    /**
     * The spinner started here is stopped when the image callback returns a file or cancels, which
     * also unblocks the attach and send menu items.
     */
    private fun attachImage() {
        container.visibility = View.VISIBLE
        attachLt.visibility = View.GONE
        if (adapter.getnumattach() < maxAttach) {
            closeAttach()
            findViewById<RotateLoading>(com.pencil.gsk.pencilprofes.R.id.loading2).start()
            Utility.SelectPhotos(this, object : CallbackSelectMessage {
                override fun ReturnFiles(ms: MessageAttach) {
                    // Marks an upload in progress so sendMessage ignores taps until the attachment
                    // is in the list.
                    this@ComposeActivity.sending = true
                    val myThread = Thread(Runnable {
                        try {
                            // The list and adapter are touched only on the UI thread; sending is
                            // reset and the spinner stopped even if adding fails.
                            runOnUiThread {
                                try {
                                    attaches!!.add(ms)
                                    adapter.notifyChanges()
                                    adapter.notifyDataSetChanged()
                                    sending = false
                                    findViewById<RotateLoading>(com.pencil.gsk.pencilprofes.R.id.loading2).stop()
                                } catch (e: Exception) {
                                    val crashlytics = FirebaseCrashlytics.getInstance()
                                    crashlytics.recordException(e)
                                    sending = false
                                    findViewById<RotateLoading>(com.pencil.gsk.pencilprofes.R.id.loading2).stop()
                                    e.printStackTrace()
                                }
                            }
                        } catch (e: Exception) {
                            val crashlytics = FirebaseCrashlytics.getInstance()
                            crashlytics.recordException(e)
                            findViewById<RotateLoading>(com.pencil.gsk.pencilprofes.R.id.loading2).stop()
                            e.printStackTrace()
                        }
                    })
                    myThread.start()
                }

                override fun Cancel(s: String) {
                    runOnUiThread { findViewById<RotateLoading>(com.pencil.gsk.pencilprofes.R.id.loading2).stop() }
                }
            })
        } else {
            Toast.makeText(this, resources.getString(R.string.attach_error), Toast.LENGTH_LONG).show()
            closeAttach()
        }
    }

    /**
     * Resolves the picked document to a file path, checks its size and extension, uploads it, and
     * adds the returned attachment to the list; every exit path stops the spinner started by
     * seeloading2.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == DOC_REQUEST) {
            try {
                seeloading2()
                val uri: Uri?
                val path: String?
                if (resultCode == Activity.RESULT_OK && data != null) {
                    uri = data.data
                    val filePathImporter = FileChooser.getPath(this, uri)
                    // If FilePath cannot resolve the URI, its path is cut at ":" and the first
                    // part dropped: "/document/primary:Download/a.pdf" becomes "Download/a.pdf".
                    path = try {
                        FilePath.getPath(this, uri)
                    } catch (e: Exception) {
                        File(data.data!!.path!!).path.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                            .drop(1).joinToString(":")
                    }
                    // File.length returns 0 for a file that cannot be found, so such a path falls
                    // into the broken-file branch below.
                    val size = File(path!!).length()

                    // Accepted sizes run from 1 byte to 10499999 bytes; a larger file shows
                    // max_size, an empty or unreadable one broken_file.
                    if (1L <= size && size <= 10499999L) {
                        // The extension is the text after the last dot and is matched
                        // case-sensitively: "notas.pdf" passes, "notas.PDF" is rejected as an
                        // invalid file.
                        val extension = path.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.last()
                        if ("ppt,pdf,xls,doc,docx,pptx,xlsx".split(",").contains(extension) && extension != "") {
                            sending = true
                            val att = MessageAttach()
                            att.id = 1L
                            att.source = path
                            att.thumbnail = path
                            att.title = path.split("/").dropLastWhile { it.isEmpty() }.last()
                            // The upload result comes back through the callback: ReturnFiles adds
                            // the uploaded attachment on the UI thread, Cancel resets sending and
                            // shows invalid_file.
                            Utility.uploadfile(att, this, object : CallbackSelectMessage {
                                override fun ReturnFiles(ms: MessageAttach) {
                                    val myThread = Thread(Runnable {
                                        try {
                                            runOnUiThread {
                                                try {
                                                    attaches!!.add(ms)
                                                    adapter.notifyChanges()
                                                    sending = false
                                                    hideloading2()

                                                } catch (e: Exception) {
                                                    val crashlytics = FirebaseCrashlytics.getInstance()
                                                    crashlytics.recordException(e)
                                                    e.printStackTrace()
                                                }
                                            }
                                        } catch (e: Exception) {
                                            val crashlytics = FirebaseCrashlytics.getInstance()
                                            crashlytics.recordException(e)
                                            e.printStackTrace()
                                        }
                                    })
                                    myThread.start()
                                }

                                override fun Cancel(s: String) {
                                    sending = false
                                    hideloading2()
                                    runOnUiThread { Toast.makeText(this@ComposeActivity, R.string.invalid_file, Toast.LENGTH_SHORT).show() }
                                    Log.e(TAG, s)
                                }
                            })
                        } else {
                            if (resultCode == Activity.RESULT_CANCELED) {
                                sending = false
                                Toast.makeText(this, R.string.invalid_file, Toast.LENGTH_SHORT).show()
                            } else {
                                hideloading2()
                                sending = false
                                Toast.makeText(this, R.string.invalid_file, Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        hideloading2()
                        if (size > 0) {
                            Toast.makeText(this, R.string.max_size, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this, R.string.broken_file, Toast.LENGTH_SHORT).show()
                        }
                    }

                } else {
                    hideloading2()
                }

            } catch (e: Exception) {
                val crashlytics = FirebaseCrashlytics.getInstance()
                crashlytics.recordException(e)
                hideloading2()
            }
        }
    }

    /**
     * Posts to the UI thread so upload callbacks on other threads can call it.
     */
    private fun hideloading2() {
        runOnUiThread {
            findViewById<RotateLoading>(com.pencil.gsk.pencilprofes.R.id.loading2).stop()
        }
    }

    private fun seeloading2() {
        findViewById<RotateLoading>(com.pencil.gsk.pencilprofes.R.id.loading2).start()
    }

    override fun auditedMessage(success: Boolean, sent: Boolean, hasMore: Boolean) {
        TODO("not implemented")
    }

    override fun setAuditingScreen() {
        TODO("not implemented")
    }

    override fun gotMessages(count: Int, succeeded: Boolean) {
        TODO("not implemented")
    }

    /**
     * Result of the recording dialog: on success the audio bar is shown with value as its label
     * text, on failure any recording is deleted and the bar hidden.
     */
    override fun onFinishProcess(hasSucceeded: Boolean, result: Any?, value: String?) {
        if (hasSucceeded) {
            if (recorder.hasRecordedAudio()) {
                runOnUiThread {
                    findViewById<RelativeLayout>(com.pencil.gsk.pencilprofes.R.id.audioLayout).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_audio).text = value
                }
            }
        } else {
            if (recorder.hasRecordedAudio()) {
                recorder.deleteRecording()
                findViewById<RelativeLayout>(com.pencil.gsk.pencilprofes.R.id.audioLayout).visibility = View.GONE
            }
        }
    }

    private fun sendMessage() {
        // A reply whose ids were never set is sent to the original sender's id from the intent.
        if (isReply && Manager.getInstance().idsToSendMail.isEmpty()) {
            Manager.getInstance().idsToSendMail.add(idToReply)
        }
        // The sending flag stops a second send while one is running; it is reset by the callback
        // or by failed validation.
        if (!this.sending) {
            this.sending = true
            if (isEdit) {
                // In edit mode the existing message is updated by its idFB with the current text
                // and attachments; the list is cleared after the call.
                messagesManager.sendAuditMessage(
                    Manager.getInstance().myMessageMain.idFB, subject.text.toString(),
                    messageEt.text.toString(), attaches!!, this
                )
                attaches?.clear()
            } else {
                val attachments = ArrayList<Attachments>()

                for (attach in adapter.attaches) {
                    val e = Attachments()
                    e.awsurl = attach.source
                    // The attachment title is cut at its first dot: "informe.final.pdf" is sent as
                    // "informe".
                    e.title = attach.title.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }[0]
                    attachments.add(e)
                }

                // Runs when sending ends: shows success or failure, deletes the draft only on
                // success, then clears recipients, exclusions and draft from Manager and finishes
                // with RESULT_OK in both cases.
                val listener = DefaultCallback { success, _ ->
                    this@ComposeActivity.sending = false
                    runOnUiThread {
                        Toast.makeText(
                            applicationContext,
                            getString(
                                if (success) R.string.mensaje_enviado else R.string.error_al_enviar_el_mensaje
                            ),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                        if (success) {
                            deleteDraft()
                        }
                        Manager.getInstance().excludeContacts.clear()
                        Manager.getInstance().recipientsToShow.clear()
                        Manager.getInstance().idsToSendMail.clear()
                        Manager.getInstance().justOnce = true
                        Manager.getInstance().isAllSelected = true
                        Manager.getInstance().clear()
                        Manager.getInstance().clearDraftMessage()
                        Manager.getInstance().clearRecipientsToShow()
                        val returnIntent = Intent()
                        setResult(Activity.RESULT_OK, returnIntent)
                        finish()
                    }
                }
                if (validateIfCanSendMessage()) {
                    if (Manager.getInstance().myID.isNotEmpty() && Manager.getInstance().recipientsToShow.isNotEmpty()
                        && Manager.getInstance().audioToSendURL != null
                    ) {
                        // The first displayed recipient entry is passed along with the full id
                        // list, and whether any attachments exist is passed as a flag.
                        messagesManager.sendMessage(Manager.getInstance().myID,
                            Manager.getInstance().idsToSendMail,
                            Manager.getInstance().myFullname,
                            subject.text.toString(),
                            Manager.getInstance().myLocation,
                            messageEt.text.toString(),
                            1,
                            Manager.getInstance().myPhotoOnline,
                            Manager.getInstance().audioToSendURL,
                            attachments.isNotEmpty(),
                            attachments,
                            Manager.getInstance().hasAudit,
                            Manager.getInstance().recipientsToShow[0],
                            isReply, listener, this
                        )
                    }
                } else {
                    sending = false
                }
            }
        }
    }

    /**
     * The logged user's id is removed first, so a message addressed only to oneself fails the
     * recipients check. Checks then run in order: recipients, subject unless replyMessage is set,
     * and body or recording; only the first failure is shown.
     */
    private fun validateIfCanSendMessage(): Boolean {
        if (Manager.getInstance().idsToSendMail.contains(Manager.getInstance().loggedUser.id.toString())) {
            Manager.getInstance().idsToSendMail.remove(Manager.getInstance().loggedUser.id.toString())
        }
        if (Manager.getInstance().idsToSendMail.size == 0) {
            displaySnack(getString(R.string.no_recipients_available))
            return false
        } else if (replyMessage == null && subject.length() == 0) {
            displaySnack(getString(R.string.no_subject_available))
            return false
        } else if (!recorder.hasRecordedAudio() && messageEt.length() == 0) {
            displaySnack(getString(R.string.no_message_content_available))
            return false
        }
        return true
    }

    /**
     * Snackbars are anchored to the container view.
     */
    private fun displaySnack(message: String) {
        Snackbar.make(container, message, Snackbar.LENGTH_LONG).show()
    }

    private fun hideKeyboard(activity: Activity, anyView: View?) {
        val inputManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(anyView!!.windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    /**
     * Returns without saving when subject, body, recipients and recording are all empty. Otherwise
     * the draft is rebuilt from the current fields and shared recipients, saved to LocalDatabase,
     * and the returned message is kept here and in Manager.
     */
    private fun saveDraft() {
        if (subject.text.toString().isEmpty() && messageEt.text.toString()
                .isEmpty() && Manager.getInstance().recipientsToShow.size <= 0 && !recorder.hasRecordedAudio()
        ) {
            return
        }
        if (draftMessage == null) {
            draftMessage = Message()
        }
        draftMessage!!.subject = subject.text.toString()
        draftMessage!!.messageText = messageEt.text.toString()
        draftMessage!!.ref = ""
        draftMessage!!.arranger = ""
        if (recorder.hasRecordedAudio()) {
            draftMessage!!.voicePath = recorder.recordedFilePath
        } else {
            draftMessage!!.voicePath = ""
        }
        draftMessage!!.recipients = ArrayList()
        draftMessage!!.recipientsToshow = ArrayList()
        for (i in Manager.getInstance().recipientsToShow) {
            // Entries with total 0 are single contacts: their id and plain name are saved.
            if (i.total == 0) {
                try {
                    draftMessage!!.recipients.add(i.groupID)
                    draftMessage!!.recipientsToshow.add(i.groupName)
                } catch (e: Exception) {
                    val crashlytics = FirebaseCrashlytics.getInstance()
                    crashlytics.recordException(e)
                    e.printStackTrace()

                }

            } else {
                // Group entries with the ids "Principals", "staff" and "Others" are saved as the
                // matching Staff values, and the name gets the total in brackets, "Docentes (12)",
                // so prepareViewFromDraft can read the count back.
                try {
                    if (i.groupID == "Principals") {
                        draftMessage!!.recipients.add(Staff.Principals.value)

                    } else if (i.groupID == "staff") {
                        draftMessage!!.recipients.add(Staff.Teachers.value)

                    } else if (i.groupID == "Others") {
                        draftMessage!!.recipients.add(Staff.Others.value)
                    } else {
                        draftMessage!!.recipients.add(i.groupID)
                    }
                    draftMessage!!.recipientsToshow.add("${i.groupName} (${i.total})")
                } catch (e: Exception) {
                    val crashlytics = FirebaseCrashlytics.getInstance()
                    crashlytics.recordException(e)
                    e.printStackTrace()

                }
            }
        }
        draftMessage!!.recipientsToSend = ArrayList()

        // The ids to send are copied separately from the display recipients because group entries
        // stand for many ids.
        for (i in Manager.getInstance().idsToSendMail) {
            draftMessage!!.recipientsToSend.add(i)
        }

        // A uid of 0 becomes -1, and -1 is passed as the flag telling the database this draft is
        // new; the saved message returned is kept so later saves pass the stored uid.
        if (draftMessage != null && draftMessage!!.uid == 0L) draftMessage!!.uid = -1L
        draftMessage = db.saveDraftForNewCompose(draftMessage, draftMessage!!.uid == -1L)
        Manager.getInstance().draftMessage = draftMessage
    }

    /**
     * Removes the stored draft after a successful send; without a draft nothing is done.
     */
    private fun deleteDraft() {
        draftMessage?.let {
            db.removeDraft(draftMessage)
        }
    }

    /**
     * Rebuilds recipients, recipient ids and the recording from a stored draft, only when a draft
     * exists and the intent marked this as a draft.
     */
    @SuppressLint("NewApi")
    private fun prepareViewFromDraft() {
        if (draftMessage != null && isDraft) {
            Manager.getInstance().savedSubject = draftMessage?.subject.toString()
            Manager.getInstance().savedBody = draftMessage?.messageText.toString()
            draftMessage?.let {
                if (draftMessage?.recipients != null) {
                    for (i in 0 until draftMessage!!.recipients.size) {
                        val info = Info()
                        var string = draftMessage!!.recipients[i]
                        string = string.toString()

                        // Display names are matched to ids by index; an id with no name at that
                        // index uses the id itself as its name.
                        val name = if (i < draftMessage!!.recipientsToshow.size) {
                            draftMessage!!.recipientsToshow[i]
                        } else {
                            string
                        }
                        info.groupName = name
                        // One empty name turns off recipient clearing for the rest of this draft;
                        // until then the more button shows the clear icon.
                        if (name.length <= 0) deletableRecipients = false
                        if (deletableRecipients) {
                            more_btn.setImageDrawable(resources.getDrawable(R.drawable.ic_clear_recipients))
                        }
                        // A name like "Docentes (12)" is split: the part before ")" is "Docentes
                        // (12", giving the group name "Docentes " and total 12, and the entry is
                        // marked preselected. If the number cannot be parsed the error is logged
                        // and the total stays unset.
                        if (name.contains("(") && name.contains(")")) {
                            val contactsDetails = name.split(")")[0]
                            val nameOfGroup = contactsDetails.split("(").first()
                            val totalContacts = contactsDetails.split("(").last()
                            try {
                                info.total = Integer.parseInt(totalContacts)
                                info.isPreselected = true
                            } catch (e: Exception) {
                                val crashlytics = FirebaseCrashlytics.getInstance()
                                crashlytics.recordException(e)
                            }
                            info.groupName = nameOfGroup
                        }
                        // Inverse of the group mapping used in saveDraft
                        when (string) {
                            Staff.Principals.value -> {
                                info.groupID = "Principals"
                            }
                            Staff.Teachers.value -> {
                                info.groupID = "staff"
                            }
                            Staff.Others.value -> {
                                info.groupID = "Others"
                            }
                            else -> {
                                info.groupID = string.toString()
                            }
                        }
                        Manager.getInstance().recipientsToShow.add(info)
                    }
                    // The send list is replaced with the draft's ids, each turned into a string.
                    Manager.getInstance().idsToSendMail = ArrayList()
                    for (i in draftMessage!!.recipientsToSend) {
                        Manager.getInstance().idsToSendMail.add(i.toString())
                    }

                    draftMessage?.let {
                        draftMessage!!.voicePath?.let {
                            if (draftMessage!!.voicePath != "") {
                                // The saved voice file is pointed to by the recorder; the bar is
                                // shown only if that file still holds a recording.
                                recorder.mFileName = draftMessage!!.voicePath
                                if (recorder.hasRecordedAudio()) {
                                    findViewById<RelativeLayout>(com.pencil.gsk.pencilprofes.R.id.audioLayout)
                                        .visibility = View.VISIBLE
                                    findViewById<TextView>(R.id.text_audio).text = "00:00"
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the file path from the MediaStore DATA column for the URI, falling back to the URI's
     * own path when there is no cursor or the column is empty.
     */
    private fun getPath(uri: Uri): String {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = contentResolver.query(uri, projection, null, null, null) ?: return uri.path!!
        cursor.moveToFirst()
        val column_index = cursor.getColumnIndexOrThrow(projection[0])
        val s = cursor.getString(column_index)
        cursor.close()
        return if (s == null || s.isEmpty()) uri.path!! else s
    }

    /**
     * Declared as a property, so it exists before onCreate wires it to views.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.exit -> { closeAttach() }
                // Tapping recipients opens the picker only when no recipient or id is chosen yet
                // and nothing is loading; otherwise the tap is ignored.
                R.id.recipients -> {
                    if (!findViewById<RotateLoading>(com.pencil.gsk.pencilprofes.R.id.loading2).isStart) {
                        if (Manager.getInstance().idsToSendMail.isNotEmpty() ||
                            Manager.getInstance().recipientsToShow.isNotEmpty()) {
                            return
                        }
                        callComposeGroups()
                    }
                } R.id.more_btn -> {
                    // The more button reaches callComposeGroups whenever nothing is loading, so it
                    // can add recipients or, for a deletable draft, clear them.
                    if (!findViewById<RotateLoading>(com.pencil.gsk.pencilprofes.R.id.loading2).isStart) {
                        callComposeGroups()
                    }
                }
            }
        }
    }
}
