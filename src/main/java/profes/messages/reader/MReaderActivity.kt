/*
 * Shows one message thread and, for sent messages, who has read it. onCreate sets up the views and
 * picks where the message comes from: first a message passed as JSON in the intent, then the list
 * of document references held by the shared Manager, then a single reference to open, then the
 * inbox reference. A load through the references reports back in onCompleteLoadMessages. That
 * method fills the title and reply target and, for box 1 messages not addressed to one person,
 * calls showStats. showStats collects each recipient's seen flag into seensMap and asks the server
 * for family and staff counts, which openStatics later hands to the statistics screen.
 */
package profes.messages.reader

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.QuerySnapshot
import com.google.gson.Gson
import com.pekiz.gsk.pekizprofes.R
import com.victor.loading.rotate.RotateLoading
import manager.Manager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import pencil.logger.Logger
import profes.database.LocalDatabase
import profes.events.EventsAgent
import profes.messages.MessagesManager
import profes.messages.compose.ComposeActivity
import profes.messages.helpers.ContactsAgent
import profes.messages.helpers.IReaderAgentFB
import profes.model.Event
import profes.model.Message
import profes.statistics.SentStatisticsActivity
import profes.statistics.StatisticsAgent
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException

class MReaderActivity : AppCompatActivity(), IReaderAgentFB, View.OnClickListener {

    /**
     * Its inner adapter is what the RecyclerView shows; notifyChanges is called after a message is
     * added or loaded so the list redraws.
     */
    private var adapter: MReaderAdapter? = null
    /**
     * Read from the intent extra "box", defaulting to 0. Box 0 gets the compose menu with reply
     * and forward; box 1 is the only value that lets the statistics panel appear.
     */
    private var box: Int = 0
    lateinit var loading: RotateLoading
    lateinit var auditLoading: RotateLoading
    lateinit var title_subject: TextView
    lateinit var peopleWhoRead: TextView
    lateinit var peopleNotRead: TextView
    lateinit var totalPeople: TextView
    private lateinit var openStatisticsButton: TextView
    private lateinit var statisticsLoaderView: LinearLayout
    private lateinit var statisticsInformationView: LinearLayout
    private lateinit var statisticsBox: View
    private lateinit var recycler: RecyclerView
    private var toolbar: Toolbar? = null
    private var familiesWhoRead: TextView? = null
    /**
     * replyToId, replyName and subjectRepply stay empty until the push branch or
     * onCompleteLoadMessages fills them, and the reply menu item sends them to ComposeActivity.
     */
    private var replyToId: String = ""
    private var replyName: String = ""
    private var subjectRepply: String = ""
    private var event: Event? = null
    private var agent: EventsAgent? = null
    private var logger: Logger? = null
    private var statisticsAgent: StatisticsAgent? = null
    private var contactsAgent: ContactsAgent? = null
    private var numS = 0
    private var myMainMessage: Message? = null
    /**
     * Maps a receiver id, as text, to that receiver's seen flag; showStats replaces it as a whole
     * and openStatics passes it on.
     */
    private var seensMap = HashMap<String, Boolean>()
    private var isMyMailbox: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mreader)
        // A missing extra gives 0, so the activity then behaves as box 0: the compose menu shows
        // and statistics stay hidden.
        box = intent.getIntExtra("box", 0)

        auditLoading = findViewById(R.id.auditLoading)
        title_subject = findViewById(R.id.subject)
        loading = findViewById(R.id.loading)
        toolbar = findViewById(R.id.toolbar)
        toolbar?.title = resources.getString(R.string.header_messages)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar?.setBackgroundResource(R.drawable.navigation_green)

        statisticsBox = findViewById(R.id.statisticsBox)
        if (box != 1)
            statisticsBox.visibility = View.GONE

        statisticsInformationView = findViewById(R.id.statisticsInformationView)
        statisticsLoaderView = findViewById(R.id.statisticsLoaderView)
        peopleWhoRead = findViewById(R.id.peopleWhoRead)
        peopleNotRead = findViewById(R.id.peopleNotRead)
        totalPeople = findViewById(R.id.totalPeople)
        openStatisticsButton = findViewById(R.id.openStatisticsButton)
        openStatisticsButton.setOnClickListener { openStatics() }

        contactsAgent = ContactsAgent.init(applicationContext)
        // Contacts are preloaded only when online. statisticsAgent is built only on success, so it
        // stays null when offline or on failure, and openStatics then passes null.
        if (hasNetworkConnection(this)) {
            contactsAgent!!.preloadContacts { success, everySoon ->
                if (success) {
                    statisticsAgent = StatisticsAgent(logger)
                } else {
                    runOnUiThread { Log.i(TAG, "Fail to load contacts") }
                }
            }
        }

        recycler = findViewById(R.id.recycler_view)
        adapter = MReaderAdapter(this, recycler!!)

        recycler!!.adapter = adapter!!.adapter
        toolbar?.setNavigationIcon(R.drawable.arrow_back)
        val manager = LinearLayoutManager(this)
        manager.orientation = RecyclerView.VERTICAL
        recycler!!.layoutManager = manager
        // The list stays hidden until a message is in it: the push branch or
        // onCompleteLoadMessages makes it visible.
        recycler!!.visibility = View.INVISIBLE
        // Status bar colouring needs API 21 or later; older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.green_dark)
        }
        auditLoading.visibility = View.INVISIBLE
        statisticsBox.visibility = View.GONE

        clearMessages()

        // A push notification hands the message itself under "messageobj"
        val pushed = intent.getStringExtra("messageobj")?.let { Gson().fromJson(it, Message::class.java) }
        // This branch runs even without a network, because the message is already in the intent,
        // and it shows the list at once without starting the spinner.
        if (pushed != null) {
            Manager.getInstance().myMessageMain = pushed
            getMessages().add(pushed)
            title_subject.text = pushed.subject
            // A pushed message names its sender in sender and senderName only; the reply reads
            // idSender and nameToDisplay.
            if (pushed.idSender == 0) pushed.idSender = pushed.sender.toInt()
            if (pushed.nameToDisplay == null) pushed.nameToDisplay = pushed.senderName
            replyToId = pushed.idSender.toString()
            replyName = pushed.nameToDisplay ?: ""
            subjectRepply = pushed.subject ?: ""
            recycler.visibility = View.VISIBLE
            adapter!!.notifyChanges()
        } else if (hasNetworkConnection(this)) {
            // A non-empty shared list is loaded as a whole chat behind the spinner. Otherwise a
            // single reference is opened, myDocRefToOpen first and myDocRefMsgInbox as the
            // fallback.
            if (!Manager.getInstance().myArrDocRefMsg.isEmpty()) {
                loading.start()
                loadChat(Manager.getInstance().myArrDocRefMsg)
            }else {
                Manager
                    .getInstance()
                    .myArrDocRefMsg
                    .clear()
                Manager.getInstance().myDocRefToOpen?.let {
                    loadMessageFromFirebase(it, false)
                } ?: run {
                    Manager.getInstance().myDocRefMsgInbox?.let {
                        loadMessageFromFirebase(it, false)
                    }
                }
            }
        }
    }

    /**
     * Creates a new StatisticsAgent, replacing any built during the contacts preload. On success
     * it swaps the loader view for the information view; on failure it only logs and shows a
     * toast. Both results are applied on the UI thread.
     */
    private fun loadStatistics(contactsAgent: ContactsAgent) {
        Log.i(TAG, "Loading statistics")
        statisticsAgent = StatisticsAgent(logger)
        statisticsAgent!!.loadEventStatistics(event, contactsAgent) { success, mEvent ->
            if (success) {
                runOnUiThread {
                    statisticsLoaderView.visibility = View.GONE
                    statisticsInformationView.visibility = View.VISIBLE
                }
            } else
                runOnUiThread {
                    Log.i(TAG, "Statistics fail to load")
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.error_al_cargar_estadisticas),
                        Toast.LENGTH_SHORT
                    ).show()
                }

        }
    }

    /**
     * Loads every per-recipient inbox document of doc, splits the recipients into readers and
     * non-readers, then makes two independent count requests. The responses can arrive in either
     * order, and each updates only its own views.
     */
    private fun showStats(recipientsSendIt: List<String>, doc: DocumentReference) {
        var mm : MessagesManager = MessagesManager()
        numS = 0
        mm.loadInboxByAllUser(doc){
            success, o ->
            runOnUiThread{
                if (success) {
                    // o is cast to QuerySnapshot only when success is true; on failure nothing on
                    // screen changes.
                    var gg = o!! as QuerySnapshot

                    var user = HashMap<String, Boolean>()
                    var readers = ArrayList<Int>()
                    var hasntreaded = ArrayList<Int>()

                    for (d in gg.documents) {
                        var see = d.data!!["seen"] as Boolean
                        var idUser = 0
                        try {
                            // Firestore returns whole numbers as Long, so this cast usually throws
                            // and the catch parses the text instead. For example 1234L gives
                            // "1234" and then 1234.
                            idUser = d.data!!["idReceiver"] as Int
                        } catch (e: Exception) {
                            // idReceiver is not stored as an Int: parse its text, "NaN" counts as 0
                            var myId = (if (d.data?.get("idReceiver").toString() != "NaN") {
                                d.data?.get("idReceiver").toString().toInt()
                            } else {
                                0
                            })
                            idUser = myId
                        }
                        // A receiver id that appears twice keeps the last seen flag in the map,
                        // but it is added to the lists once per document.
                        user[idUser.toString()] = see
                        if (see) {

                            readers.add(idUser)
                        } else {

                            hasntreaded.add(idUser)
                        }
                    }
                    seensMap = user


                    // The counts are requested only when the stored user has a token; without one,
                    // the read and unread views keep their previous text.
                    LocalDatabase(this@MReaderActivity).getMe().let { loggedUser ->
                        loggedUser.token?.let { token ->
                            mm.getFamiliesCount(loggedUser.location, readers, token, object : Callback {
                                // A network failure is only printed, so the counts on screen stay
                                // as they were.
                                override fun onFailure(call: Call, e: IOException) {
                                    e.printStackTrace()
                                }

                                override fun onResponse(call: Call, response: Response) {
                                    if (response.isSuccessful) {
                                        // The server answer carries countFamily and countStaff.
                                        // For the readers request these fill peopleWhoRead and
                                        // totalPeople.
                                        val res = JSONObject(response.body?.string())
                                        val read = res.getInt("countFamily")
                                        val total = res.getInt("countStaff")

                                        runOnUiThread {
                                            peopleWhoRead.text = read.toString()
                                            totalPeople.text = total.toString()
                                        }
                                    } else {
                                        // A failed status closes the response without reading it,
                                        // and the views are not touched.
                                        response.close()
                                    }
                                }
                            })

                            mm.getFamiliesCount(loggedUser.location, hasntreaded, token, object : Callback {
                                override fun onFailure(call: Call, e: IOException) {
                                    e.printStackTrace()
                                }

                                override fun onResponse(call: Call, response: Response) {
                                    if (response.isSuccessful) {
                                        // The same answer shape for the non-readers request fills
                                        // peopleNotRead and the families-not-read label.
                                        val res = JSONObject(response.body?.string())
                                        val notRead = res.getInt("countFamily")
                                        val totalhasntreaded = res.getInt("countStaff")

                                        runOnUiThread {
                                            peopleNotRead.text = notRead.toString()
                                            findViewById<TextView>(com.pencil.gsk.pencilprofes.R.id.familiesWhoNotRead).text =
                                                totalhasntreaded.toString()
                                        }
                                    } else {
                                        response.close()
                                    }
                                }
                            })
                        }
                    }
                }
            }
        }
    }


    /**
     * Opens the statistics screen with the main message from Manager, the shared contacts agent,
     * the statisticsAgent and seensMap. The agent is null if the contacts preload did not succeed,
     * and seensMap is empty until showStats has finished.
     */
    private fun openStatics() {
        startActivity(
            SentStatisticsActivity.init(
                this,
                Manager.getInstance().myMessageMain,
                ContactsAgent.INSTANCE,
                statisticsAgent,
                seensMap
            )
        )
    }

    /**
     * Only a click on the statistics box is handled; clicks on any other view do nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.statisticsBox -> openStatics()
        }
    }

    /**
     * Called when a reference load finishes. It shows the list, stops both spinners and sets the
     * reply target before calling super, so the reply menu, which waits for the spinner to stop,
     * sees the final values.
     */
    override fun onCompleteLoadMessages(suucess: Boolean, message: Message) {
        recycler!!.visibility = View.VISIBLE
        title_subject.text = message.subject
        loading.stop()
        auditLoading.stop()
        adapter!!.notifyChanges()
        replyToId = message.idSender.toString()
        replyName = message.nameToDisplay
        subjectRepply = message.subject
        super.onCompleteLoadMessages(suucess, message)

        // Statistics are shown only for box 1 messages sent to more than one person; they reveal
        // the panel, relabel the counts and start showStats for the message's document.
        if (!(message.isToOnePerson) && box == 1) {
            openStatisticsButton.setBackgroundResource(R.drawable.rounded_green)
            statisticsInformationView.visibility = View.VISIBLE
            auditLoading.visibility = View.VISIBLE
            statisticsBox.visibility = View.VISIBLE
            statisticsLoaderView.visibility = View.GONE
            findViewById<LinearLayout>(com.pencil.gsk.pencilprofes.R.id.staff_count_layout).visibility = View.VISIBLE

            findViewById<TextView>(com.pencil.gsk.pencilprofes.R.id.families_read_label).text =
                resources.getString(R.string.familias_que_leyeron_el_mensaje)
            findViewById<TextView>(com.pencil.gsk.pencilprofes.R.id.families_unread_label).text =
                resources.getString(R.string.familias_que_no_leyeron_el_mensaje)
            findViewById<TextView>(com.pencil.gsk.pencilprofes.R.id.staff_read_label).text =
                resources.getString(R.string.staff_que_leyeron_el_mensaje)
            findViewById<TextView>(com.pencil.gsk.pencilprofes.R.id.staff_unread_label).text =
                resources.getString(R.string.staff_que_no_leyeron_el_mensaje)
            val recipientsSendIt = message.recipientsSendIt
            val doc = message.idFB
            showStats(recipientsSendIt, doc)
        }

        // An idSender of 0 makes the first recipient the reply target. For example
        // recipientsSendIt ["88", "91"] gives replyToId "88" and the senderName as replyName.
        if (replyToId == "0" && !(message.recipientsSendIt.isEmpty())) {
            replyToId = message.recipientsSendIt[0]
            replyName = message.senderName
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only box 0 inflates the compose menu; other boxes get an empty menu, though the method
        // still returns true.
        if (box == 0)
            menuInflater.inflate(R.menu.compose_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The shared idsToSendMail list is cleared before closing, so the next compose
                // screen does not start with these ids.
                Manager.getInstance().idsToSendMail.clear()
                finish()

            }
            R.id.reply_menu -> {
                // Ignored while the spinner runs, so a reply cannot start before the load has set
                // its target. After starting compose, this screen closes.
                if (!loading.isStart) {
                    startActivity(ComposeActivity().initReplyFB(this, replyToId, replyName, subjectRepply))
                    finish()
                }
            }

            R.id.forward -> {
                // Any exception from building or starting the forward intent is printed, and this
                // activity stays open.
                try {
                    if (!loading.isStart) {
                        startActivity(
                            ComposeActivity().initforwardFB(
                                this,
                                "mensaje supuestamente enviado"
                            )
                        )
                        finish()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
        return true
    }

    companion object {

        private const val TAG = "MReaderActivity"
        /**
         * Returns true when the active network has a cellular, Wi-Fi or Ethernet transport; it
         * does not check that the internet can actually be reached. API 23 and later use
         * NetworkCapabilities, older versions the deprecated NetworkInfo type. No service or no
         * active network gives false.
         */
        fun hasNetworkConnection(context: Context): Boolean {
            val cm =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            if (cm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val networkCapabilities = cm.getNetworkCapabilities(cm.activeNetwork)
                    if (networkCapabilities != null) {
                        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    }
                } else {
                    @Suppress("DEPRECATION")
                    val netInfo =
                        cm.activeNetworkInfo
                    if (netInfo != null) {
                        return netInfo.type == ConnectivityManager.TYPE_MOBILE ||
                                netInfo.type == ConnectivityManager.TYPE_WIFI ||
                                netInfo.type == ConnectivityManager.TYPE_ETHERNET
                    }
                }
            }
            return false
        }
    }
}
