/*
 * Lets the user pick message recipients from two sections of groups and from single contacts found
 * through a token search box, then hands the choice back to the compose screen. Groups come from
 * the shared Manager singleton's contactsModel, either already loaded or fetched through
 * getGroups2. Search results arrive through onRequestComplete. Both callbacks post a Message whose
 * arg1 is 1 or -1 to a Handler that updates the views. The working selection lives in
 * recipientsToShow, a copy of Manager's list, and each change recounts the distinct users minus
 * excluded contacts. Accept, or opening a group, writes the selection and the flattened id list
 * idsToSendMail back to Manager before another activity starts.
 */
package profes.messages.compose

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence
import com.pekiz.gsk.pekizprofes.R
import com.tokenautocomplete.TokenCompleteTextView
import com.victor.loading.rotate.RotateLoading

import java.util.Timer
import java.util.TimerTask

import manager.Manager

import org.zakariya.stickyheaders.SectioningAdapter

import profes.messages.helpers.ContactsAgent
import profes.model.ContactsModel
import profes.model.Info
import profes.model.LoggedUser
import profes.model.ParentContactNew
import profes.util.ContentTextViewContact
import profes.util.HeadersAdapter
import profes.util.adapters.AdapterListener
import profes.util.adapters.AutoCompleteAdapter
import profes.util.adapters.DataSourceListener

/**
 * Implements the HeadersAdapter data source and listener callbacks for the group list, the token
 * listener for the search box, and the click handler for the accept and cancel buttons in the bar.
 */
class ComposeGroupsActivity() : Compose(), DataSourceListener, AdapterListener, ComposeAgent,
    TokenCompleteTextView.TokenListener<ParentContactNew>, View.OnClickListener {

    private lateinit var contactsAgent: ContactsAgent
    /**
     * User taken from the contacts agent; its location is passed with each search query.
     */
    lateinit var loggedUser: LoggedUser
    override fun onRequestCompleteContacts(
        completed: Boolean,
        contactList: ArrayList<ParentContactNew>,
        message: String,
        isGroup: Boolean
    ) {
    }

    /**
     * Value of the FORWARD extra; 0 means a normal compose, and any other value hides the dynamic
     * groups section and leaves those groups out of select-all.
     */
    private var isForward: Int = 0
    /**
     * Pending search timer, kept so a newer keystroke can cancel the older search before it fires.
     */
    private var searchTimer: Timer? = null

    /**
     * Search results callback: stores the list for the dropdown, then goes through handler so the
     * adapter is built on the main thread; arg1 1 means success, -1 failure.
     */
    override fun onRequestComplete(
        completed: Boolean,
        contactList: ArrayList<ParentContactNew>,
        message: String
    ) {
        this.contactList = contactList

        if (completed) {
            val msg = Message()
            msg.arg1 = 1
            handler.sendMessage(msg)
        } else {
            val msg = Message()
            msg.arg1 = -1
            handler.sendMessage(msg)
        }
    }

    /**
     * Current selection, holding groups from the list and single contacts added by search. Entries
     * with total greater than 0 are treated as groups whose users all receive the message; other
     * entries are a single contact whose groupID is the user id.
     */
    var recipientsToShow: ArrayList<Info> = ArrayList()
    /**
     * Drives the select-all label and the toggle in onSelectAll; restored from
     * Manager.isAllSelected on create.
     */
    private var selectAllState: Boolean = false
    /**
     * Dropdown data; reset to empty on every keystroke and replaced when onRequestComplete
     * delivers results.
     */
    private lateinit var contactList: ArrayList<ParentContactNew>
    private lateinit var counter: TextView
    private lateinit var selectAll: TextView
    private lateinit var selectAllLayout: RelativeLayout
    private lateinit var searchBox: ContentTextViewContact
    private lateinit var arrayAdapter: AutoCompleteAdapter
    private lateinit var loading2: RotateLoading
    private lateinit var iconSearch: ImageView
    private lateinit var recyclerView: RecyclerView
    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * its callback runs on the main looper. -1 shows a load error toast, and any other value
     * attaches the search adapter. Returning false lets the Handler's own handleMessage run as
     * well.
     */
    var handler: Handler = Handler(Handler.Callback { message ->

        if (message.arg1 == -1) {
            Toast.makeText(
                applicationContext,
                getString(R.string.hubo_un_problema_cargando_los_contactos),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            setSearchableAdapter()
        }
        false
    })

    /**
     * Shows the groups title and routes accept and cancel taps to this activity's onClick.
     */
    private fun innitbar() {
        findViewById<TextView>(R.id.title_groups).visibility = View.VISIBLE
        findViewById<TextView>(R.id.accept).setOnClickListener(this)
        findViewById<TextView>(R.id.cancel).setOnClickListener(this)
    }

    /**
     * Group loading callback. The spinner is stopped and the search views are shown on the UI
     * thread first, then handler2 receives 1 to build the list or -1 to show an error.
     */
    override fun onRequestCompleteGroups(
        completed: Boolean,
        contactList: ContactsModel,
        message: String
    ) {
        runOnUiThread {
            loading2.stop()
            searchBox.visibility = View.VISIBLE
            iconSearch.visibility = View.VISIBLE
        }
        if (completed) {
            val msg = Message()
            msg.arg1 = 1
            handler2.sendMessage(msg)
        } else {
            val msg = Message()
            msg.arg1 = -1
            handler2.sendMessage(msg)
        }
    }

    /**
     * arg1 1 builds the list through populate, -1 shows a generic error toast, and any other value
     * only refreshes the existing adapter; adapter stays null until populate has run, hence the
     * safe calls.
     */
    var handler2: Handler = Handler(Handler.Callback { message ->
        if (message.arg1 == -1) {
            Toast.makeText(applicationContext, getString(R.string.error), Toast.LENGTH_SHORT).show()
        } else if (message.arg1 == 1) {
            populate()
        } else {
            adapter?.notifyDataSetChanged()
            adapter?.notifyChanges()
        }
        false
    })

    override fun onTokenAdded(token: ParentContactNew?) {
    }

    /**
     * Removing a search token drops the matching single contact from the selection. The match
     * compares the token id with groupID, which is how dropdown picks are stored; if nothing
     * matches, the selection and the counter stay as they are.
     */
    override fun onTokenRemoved(token: ParentContactNew?) {
        val position = getPositionOfItem(token?.id.toString())
        if (position >= 0) {
            recipientsToShow.removeAt(position)
            counter?.text =
                updateLocalCounter().toString()
        }

    }

    /**
     * Linear scan returning the index of the first entry whose groupID equals id, or -1 when none
     * does, e.g. "12" in ["7", "12"] gives 1.
     */
    private fun getPositionOfItem(id : String): Int {
        for (i in 0 until recipientsToShow.size) {
            val item: Info = recipientsToShow[i]
            if (item.groupID == id) {
                return i
            }
        }
        return -1
    }

    /**
     * Order matters: onInitGroups must run before the lookups below, which need the activity's
     * layout. The selection is copied from Manager before populateSelectedContacts rebuilds tokens
     * and the listeners are attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        onInitGroups(savedInstanceState)

        contactsAgent = ContactsAgent(this)
        loggedUser = contactsAgent.me

        recyclerView = findViewById<View>(R.id.recyclerView) as RecyclerView
        counter = findViewById<View>(R.id.counter) as TextView
        searchBox = findViewById<View>(R.id.searchBox) as ContentTextViewContact
        iconSearch = findViewById(R.id.icon_search) as ImageView
        loading2 = findViewById<View>(R.id.loading) as RotateLoading

        searchBox!!.allowCollapse(true)

        // Initial count set before recipientsToShow is copied from Manager; updateLocalCounter
        // replaces it once the selection changes.
        counter?.text =
            updateCounter().toString()
        selectAll = findViewById<View>(R.id.selectAll) as TextView
        selectAllLayout = findViewById<View>(R.id.selectAllLayout) as RelativeLayout

        // Defaults to 0 when the extra is absent.
        isForward = intent.getIntExtra("FORWARD", 0)

        val arrowAll = findViewById<View>(R.id.arrowAll) as ImageView

        // Search views stay hidden until the groups are shown, when populate or
        // onRequestCompleteGroups makes them visible.
        searchBox.visibility = View.GONE
        iconSearch.visibility = View.GONE
        selectAllLayout.visibility = View.GONE
        arrowAll.visibility = View.INVISIBLE

        innitbar()

        // Lets the content draw behind the status bar; on Lollipop and later the translucent flag
        // is cleared and the bar is made transparent instead.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            window.statusBarColor = Color.TRANSPARENT
        }

        // Shallow copy: adding or removing entries here leaves Manager's list unchanged until
        // accept or gotoContacts writes it back. The Info objects are shared, though, so
        // isPreselected changes show in both lists.
        recipientsToShow = Manager.getInstance().recipientsToShow.clone() as ArrayList<Info>
        contactList = ArrayList()
        selectAllState = Manager.getInstance().isAllSelected

        // When justOnce is set, the groups are fetched and the spinner runs until
        // onRequestCompleteGroups; otherwise the loaded contactsModel is shown straight away.
        if (Manager.getInstance().justOnce) {
            loading2.start()
            getGroups2()
        } else {
            populate()
        }

        // Rebuilds one token per single contact from Manager's saved selection, so those contacts
        // appear in the search box again.
        populateSelectedContacts()
        searchBox!!.setTokenListener(this)
        searchBox!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                contactList = ArrayList()

                // Only the last comma-separated term is searched, once it has at least 3 characters
                var search = charSequence.toString().toLowerCase()
                if (search.contains(",")) {
                    search = search.split(",")[search.split(",").size - 1]
                }
                // removePrefix strips only one leading space: "ana, ped" gives "ped", which
                // passes, while "ana, pe" gives "pe" and stops.
                search = search.removePrefix(" ")

                if (search.length < 3) {
                    return
                }

                // Each qualifying keystroke cancels the pending timer and schedules a new search
                // 100 ms later, so typing "pedr" quickly sends one query for "pedr" instead of one
                // for "ped" as well. The task cancels its own timer after calling getContacts2,
                // ending that timer's thread.
                searchTimer?.cancel()
                val timer = Timer("SearchingUp", false)
                searchTimer = timer
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        getContacts2(search, loggedUser.location)
                        timer.cancel()
                    }
                }, 100)

            }

            override fun afterTextChanged(editable: Editable?) {

            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

        })
        // Picking a dropdown entry hides the keyboard and adds the contact as a single-recipient
        // Info: groupID and users hold the contact id, and the last name is cut to its first
        // letter, e.g. "Ana" "Pérez" becomes "Ana P".
        searchBox!!.onItemClickListener =
            AdapterView.OnItemClickListener { adapterView, view, position, id ->
                if (currentFocus != null) {
                    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .hideSoftInputFromWindow(
                            currentFocus?.windowToken,
                            InputMethodManager.HIDE_NOT_ALWAYS
                        )
                }
                searchBox.clearFocus()
                val item = adapterView.getItemAtPosition(position) as ParentContactNew
                val tempInfoContact = Info()
                tempInfoContact.groupID = "" + item.id
                tempInfoContact.users = arrayListOf(item.id)
                // The length check keeps substring(0, 1) from running on an empty last name.
                if (item.lastname.length > 0) {
                    tempInfoContact.groupName = item.name + " " + item.lastname.substring(0, 1)
                } else {
                    tempInfoContact.groupName = item.name
                }
                recipientsToShow.add(tempInfoContact)
                counter?.text =
                    updateLocalCounter().toString()
            }

        onBoarding()
    }

    /**
     * Sets or clears the given bits in the window's layout flags; e.g. on = false with
     * FLAG_TRANSLUCENT_STATUS turns off only that flag and keeps the rest. The attributes must be
     * assigned back for the change to apply.
     */
    private fun setWindowFlag(activity: Activity, bits: Int, on: Boolean) {
        val win = activity.window
        val winParams = win.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }

    /**
     * Number of times the onboarding sequence has been finished, read from private preferences.
     */
    private var onboardingShowing = 0
    private var pref: SharedPreferences? = null
    /**
     * Shows a two-step guide over the search box and the bottom bar while the stored count is
     * below 1. Only onSequenceFinish increments the count, with a synchronous commit, so a
     * cancelled sequence appears again on the next visit.
     */
    private fun onBoarding() {
        pref = getSharedPreferences("onboardingAttach2", MODE_PRIVATE)
        onboardingShowing = pref!!.getInt("newAttachOptionGroupSelected", 0)
        if (onboardingShowing < 1) {
            TapTargetSequence(this)
                .targets(
                    TapTarget.forView(
                        findViewById(R.id.searchBox),
                        "Buscador de contactos",
                        "Úsalo para enviar mensajes a un contacto en particular. \n\nEscribe al menos 3 letras del nombre o apellido del niño, sus padres o personal de la institución"
                    )
                        .id(1)
                        .outerCircleColor(R.color.green_dark) // Specify a color for the outer circle
                        .descriptionTextAlpha(1f)
                        .targetCircleColor(R.color.green_darker) // Specify a color for the target cirlce
                        .titleTextSize(20) // Specify the size (in sp) of the title text
                        .descriptionTextSize(14) // Specify the size (in sp) of the description text
                        .textColor(com.soldaro.pencillib.R.color.white) // Specify a color for both the title and description text
                        .targetRadius(55)
                        .cancelable(true) // Whether tapping outside the outer circle dismisses the view
                        .tintTarget(false) // Whether to tint the target view's color
                        .transparentTarget(false),
                    TapTarget.forView(
                        findViewById(R.id.bottomView),
                        "¿Quieres comprobar a que personas se le enviará tu mensaje?",
                        "Toca donde dice Total destinatarios, y verás quien recibirá tu mensaje"
                    )
                        .id(2)
                        .outerCircleColor(R.color.green_dark) // Specify a color for the outer circle
                        .descriptionTextAlpha(1f)
                        .targetCircleColor(R.color.green_darker) // Specify a color for the target cirlce
                        .titleTextSize(20) // Specify the size (in sp) of the title text
                        .descriptionTextSize(14) // Specify the size (in sp) of the description text
                        .textColor(com.soldaro.pencillib.R.color.white) // Specify a color for both the title and description text
                        .targetRadius(55)
                        .tintTarget(false) // Whether to tint the target view's color
                        .transparentTarget(false)
                )
                .listener(object : TapTargetSequence.Listener {
                    override fun onSequenceFinish() {
                        Log.d("TapTargetViewSample", "You dismissed me :(")
                        val editor = pref!!.edit()
                        editor.putInt("newAttachOptionGroupSelected", onboardingShowing + 1)
                        editor.commit()
                    }

                    override fun onSequenceStep(lastTarget: TapTarget?, targetClicked: Boolean) {
                    }

                    override fun onSequenceCanceled(lastTarget: TapTarget?) {
                    }
                })
                .start()
        }
    }

    /**
     * Reads Manager's list, not the local copy, and turns each entry with total 0 into a token.
     * groupID becomes the token id only when it is not empty, not "others" and not "0"; the string
     * checks come first, so those values never reach toInt.
     */
    private fun populateSelectedContacts() {
        val recipientsToDecode = Manager.getInstance().recipientsToShow
        for (info in recipientsToDecode) {
            if (info.total == 0) {
                val pcn = ParentContactNew()
                pcn.fullname = info.groupName
                pcn.name = info.groupName
                if ((info.groupID != "") && (info.groupID != "others") && (info.groupID.toInt() != 0)) {
                    pcn.id = info.groupID
                }
                searchBox.addObject(pcn)
            }
        }
    }

    /**
     * Skipped when the activity is finishing, so late results do not touch a closing screen;
     * otherwise the dropdown is rebuilt from contactList and opened.
     */
    private fun setSearchableAdapter() {

        if (!isFinishing) {
            arrayAdapter = AutoCompleteAdapter(this, contactList, R.layout.cell_select_contact)
            searchBox!!.setAdapter(arrayAdapter)
            searchBox!!.showDropDown()
        }
    }

    /**
     * Builds the sectioned list. Select-all becomes clickable only when contactsModel and both of
     * its lists exist. This activity is passed as both adapter arguments; the count and bind
     * methods below are its data source and listener implementations.
     */
    private fun populate() {
        runOnUiThread {
            loading2.stop()
            searchBox.visibility = View.VISIBLE
            iconSearch.visibility = View.VISIBLE
        }
        updateText()
        if (Manager.getInstance().contactsModel != null &&
            Manager.getInstance().contactsModel.dinamic != null &&
            Manager.getInstance().contactsModel.static != null) {
            selectAllLayout.setOnClickListener(clickListener)
        }
        adapter = HeadersAdapter(this, this)
        recyclerView!!.adapter = adapter
        val layoutManager2 = LinearLayoutManager(this)
        layoutManager2.orientation = LinearLayoutManager.VERTICAL
        recyclerView!!.layoutManager = layoutManager2
    }

    /**
     * bottomView opens the contacts screen only when something is selected, and otherwise asks the
     * user to select; the select-all text or its row toggles all groups.
     */
    private val clickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.bottomView -> if (recipientsToShow.size > 0) {
                setAllIds()
                gotoContacts()
            } else {
                Toast.makeText(applicationContext, R.string.select_contact, Toast.LENGTH_SHORT)
                    .show()
            }
            R.id.selectAll, R.id.selectAllLayout -> onSelectAll()
        }
    }

    /**
     * Null until populate runs; handler2 and onSelectAll refresh it.
     */
    private var adapter: HeadersAdapter? = null
    /**
     * Flips the state and clears the tokens and all exclusions. It then passes every static group,
     * and the dynamic ones when not forwarding, to onSelectedContact, which toggles each entry's
     * membership and stamps isPreselected with the new state. The null checks in populate, which
     * decide whether this listener is attached, are what keep contactsModel usable here.
     */
    private fun onSelectAll() {
        selectAllState = !selectAllState
        updateText()
        searchBox.clear()
        Manager.getInstance().excludeContacts.clear()
        if (isForward == 0 && Manager.getInstance().contactsModel.dinamic != null) {
            for (tempInfoContact in Manager.getInstance().contactsModel.dinamic) {
                onSelectedContact(tempInfoContact, selectAllState)
            }
        }
        if (Manager.getInstance().contactsModel.static != null) {
            for (tempInfoContact in Manager.getInstance().contactsModel.static) {
                onSelectedContact(tempInfoContact, selectAllState)
            }
        }
        // When the state turns false, the recipient list is emptied after the loops above.
        if (!selectAllState) {
            recipientsToShow = ArrayList()
        }
        adapter!!.notifyChanges()
        counter?.text =
            updateLocalCounter().toString()
    }

    /**
     * Stores the selection by reference in Manager and opens the contacts screen for
     * Manager.groupSelected, passing FORWARD and that group's name as TITLE, then finishes this
     * screen.
     */
    private fun gotoContacts() {
        Manager.getInstance().recipientsToShow = recipientsToShow
        val title = Manager.getInstance().groupSelected.groupName
        val intent =
            Intent(this, ComposeContactsActivity::class.java).apply {
                putExtra("FORWARD", isForward)
                putExtra("TITLE", title)
            }
        startActivity(intent)
        finish()
    }

    /**
     * Flattens the selection into Manager.idsToSendMail: groups add all their users and single
     * contacts add their groupID, then excluded ids are removed. subtract builds a new set before
     * the list it read from is cleared, so clearing loses nothing, and duplicates collapse.
     * Example: a group with users 1, 2, 3 plus contact 4 and exclusion 2 give 1, 3, 4.
     */
    private fun setAllIds() {
        Manager.getInstance().idsToSendMail = ArrayList()
        val count = recipientsToShow.size
        if (count > 0) {
            for (i in 0 until count) {
                if (recipientsToShow[i].total > 0) {
                    Manager.getInstance().idsToSendMail.addAll(recipientsToShow[i].users)
                } else {
                    Manager.getInstance().idsToSendMail.add(recipientsToShow[i].groupID)
                }
            }
        }
        val set1 = Manager.getInstance().idsToSendMail
        val set2 = Manager.getInstance().excludeContacts
        val resultFinal = set1.subtract(set2)
        Manager.getInstance().idsToSendMail.clear()
        Manager.getInstance().idsToSendMail.addAll(resultFinal)
    }

    /**
     * Counts recipients left after excluded ids are removed. A single entry contributes its own
     * users; with several, the result of the last smartCombine call over set1 and set2 is used.
     * subtract returns a set, so repeated ids count once, e.g. users 5, 5, 6 with 6 excluded gives
     * 1.
     */
    private fun updateLocalCounter(): Int {
        val set1 = ArrayList<String>()
        val set2 = ArrayList<String>()
        var combined: ArrayList<String>? = ArrayList()
        if (recipientsToShow.size > 1) {
            for (i in 0 until recipientsToShow.size) {
                if (set2.isEmpty()) {
                    set2.addAll(recipientsToShow[i].users)
                } else {
                    set1.addAll(recipientsToShow[i].users)
                    set2.clear()
                }
                combined = smartCombine(set1, set2)
            }
        } else {
            if (recipientsToShow.isNotEmpty()) {
                combined!!.addAll(recipientsToShow[0].users)
            }
        }
        val set3 = Manager.getInstance().excludeContacts
        val resultFinal = combined!!.subtract(set3)
        return resultFinal.size
    }

    /**
     * Label follows selectAllState: true shows select_all and false shows unselect_all.
     */
    private fun updateText() {
        selectAll!!.setText(if (selectAllState) R.string.select_all else R.string.unselect_all)
    }

    /**
     * Toggles membership rather than setting it: an entry already present is removed and a missing
     * one is added, whatever _isSelected says, and _isSelected only sets isPreselected. The
     * counter is then recomputed.
     */
    fun onSelectedContact(tempInfoContact: Info, _isSelected: Boolean) {
        tempInfoContact.isPreselected = _isSelected
        if (recipientsToShow.contains(tempInfoContact)) {
            recipientsToShow.remove(tempInfoContact)
        } else {
            recipientsToShow.add(tempInfoContact)
        }
        counter!!.text = updateLocalCounter().toString()
    }

    /**
     * Section 0 holds the static groups and section 1 the dynamic ones, which are empty while
     * forwarding; section 0 checks only contactsModel for null.
     */
    override fun countItemsInSection(section: Int): Int {
        return if (section == 0) {
            if (Manager.getInstance().contactsModel == null) 0 else Manager.getInstance().contactsModel.static.size
        } else {
            if (isForward == 0 && Manager.getInstance().contactsModel != null) {
                Manager.getInstance().contactsModel.dinamic.size
            } else {
                0
            }
        }
    }

    /**
     * Always two sections; an empty section simply has zero rows.
     */
    override fun countSections(): Int {
        return 2
    }

    /**
     * Inflated without a parent view.
     */
    override fun onCreateHeader(): RecyclerView.ViewHolder {
        val vi = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v: View = vi.inflate(R.layout.cell_color_header_2, null)
        return HeaderRow(v)
    }

    override fun onCreateRow(): RecyclerView.ViewHolder {
        val vi = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v: View = vi.inflate(R.layout.cell_select_group, null)
        return GroupRow(v)
    }

    /**
     * The first section's header hides contentLayout and shows Manager.nameLocation, and the
     * second shows contentLayout with the groups title.
     */
    override fun onBindHeader(holder: RecyclerView.ViewHolder?, section: Int) {
        val headerRow: HeaderRow = holder as HeaderRow
        if (section == 0) {
            headerRow.contentLayout.visibility = View.GONE
            headerRow.title.text = Manager.getInstance().nameLocation
        } else {
            headerRow.contentLayout.visibility = View.VISIBLE
            headerRow.title.text = getString(R.string.grupos)
        }
    }

    /**
     * Each row maps to the same index in static or dinamic, which GroupRow.onClick relies on
     * through _section and _row. The counter shows the users not excluded, e.g. users 1, 2, 3 with
     * 3 excluded shows 2. The check state ends as whatever the second setChecked call sets.
     */
    override fun onBindRow(holder: RecyclerView.ViewHolder?, section: Int, row: Int) {
        val groupRow: GroupRow = holder as GroupRow
        val groupModel: Info
        val arrayListSection: ArrayList<Info>
        if (section == 0) {
            groupModel = getGroupStatic(row)
            arrayListSection = Manager.getInstance().contactsModel.static
        } else {
            groupModel = getGroupDynamic(row)
            arrayListSection = Manager.getInstance().contactsModel.dinamic
        }
        groupRow.title.text = groupModel.groupName
        groupRow.counter.text =
            groupModel.users.subtract(Manager.getInstance().excludeContacts).size.toString()
        groupRow.setChecked(true)
        groupRow.setChecked(recipientsToShow.contains(arrayListSection[row]))
        groupRow._idGroup = arrayListSection[row].groupID
        groupRow._section = section
        groupRow._row = row
    }

    /**
     * Accept flattens the ids and stores the selection and select-all state in Manager; cancel
     * clears Manager's ids and saved recipients. Both then finish and return to ComposeActivity.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.accept -> {
                    setAllIds()
                    Manager.getInstance().isAllSelected = selectAllState
                    Manager.getInstance().recipientsToShow = recipientsToShow
                    finish()
                    startActivity(Intent(this@ComposeGroupsActivity, ComposeActivity::class.java))
            }
            R.id.cancel -> {
                Manager.getInstance().idsToSendMail.clear()
                Manager.getInstance().recipientsToShow.clear()
                finish()
                startActivity(Intent(this@ComposeGroupsActivity, ComposeActivity::class.java))
            }
        }
    }

    /**
     * Row view holder; _section and _row point back into contactsModel so that a tap finds the
     * bound Info.
     */
    inner class GroupRow(view: View) : SectioningAdapter.HeaderViewHolder(view), View.OnClickListener {
        var title: TextView
        var counter: TextView
        var _isSelected: Boolean = false
        var _section: Int = 0
        var _row: Int = 0
        private val checkBox: ImageView
        private val layoutLine: RelativeLayout
        private val layoutCheck: LinearLayout
        private val layoutOpen: LinearLayout
        var _idGroup: String

        init {
            title = view.findViewById(butterknife.R.id.title)
            counter = view.findViewById(R.id.counter)
            checkBox = view.findViewById(R.id.checkBox)
            layoutLine = view.findViewById(R.id.line)
            layoutCheck = view.findViewById(R.id.layoutCheck)
            layoutOpen = view.findViewById(R.id.layoutOpen)
            _idGroup = ""
            layoutCheck.setOnClickListener(this)
            layoutOpen.setOnClickListener(this)
        }

        /**
         * layoutCheck sets selectAllState to true, flips the radio and toggles the group in the
         * selection with the new checked value. layoutOpen, visible only on checked rows, records
         * the group in Manager.groupSelected and opens its contacts when the selection is
         * non-empty.
         */
        override fun onClick(view: View) {
            val groupModel: Info
            if (view.id == R.id.layoutCheck) {
                if (!selectAllState) {
                    selectAllState = true
                }
                updateText()
                setChecked(!_isSelected)
                if (_section == 0) {
                    groupModel = Manager.getInstance().contactsModel.static[_row]
                } else {
                    groupModel = Manager.getInstance().contactsModel.dinamic[_row]
                }
                onSelectedContact(groupModel, _isSelected)
            } else if (view.id == R.id.layoutOpen) {
                if (_section == 0) {
                    groupModel = Manager.getInstance().contactsModel.static[_row]
                } else {
                    groupModel = Manager.getInstance().contactsModel.dinamic[_row]
                }
                Manager.getInstance().groupSelected = groupModel
                if (recipientsToShow.size > 0) {
                    setAllIds()
                    gotoContacts()
                } else {
                    Toast.makeText(
                        applicationContext,
                        R.string.select_contact,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        /**
         * Checked rows get the filled radio, a grey line background and a visible open button;
         * INVISIBLE keeps the button's space in the row when unchecked.
         */
        fun setChecked(checked: Boolean) {
            _isSelected = checked
            checkBox.setImageResource(if (checked) R.drawable.radio_on else R.drawable.radio_off)
            layoutOpen.visibility = if (checked) View.VISIBLE else View.INVISIBLE
            if (checked) {
                layoutLine.setBackgroundColor(Color.parseColor("#F2F2F4"))
            } else {
                layoutLine.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    /**
     * Holds the header title and the contentLayout that onBindHeader shows or hides.
     */
    inner class HeaderRow(var background: View) : SectioningAdapter.HeaderViewHolder(background) {
        var title: TextView
        var contentLayout: View

        init {
            contentLayout = background.findViewById(R.id.contentLayout)
            title = background.findViewById(butterknife.R.id.title)
        }
    }

    /**
     * Does not call super; returns to ComposeActivity without writing recipientsToShow or
     * idsToSendMail to Manager.
     */
    override fun onBackPressed() {
        finish()
        startActivity(Intent(this@ComposeGroupsActivity, ComposeActivity::class.java))
    }
}
