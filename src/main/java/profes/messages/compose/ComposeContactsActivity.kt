/*
 * Lets the user pick which contacts receive a message, shown either as a flat list of contacts or,
 * in group mode, as kids that each carry their own contact sub-rows. Results arrive through
 * onRequestCompleteContacts, which rebuilds contactList and contactListKid, copies selection flags
 * from Manager's shared parentContactNews and posts a code to a main-thread Handler. That Handler
 * creates the adapter on a complete result, or refreshes the existing one for a "hasSkip" result.
 * The activity is also the adapter's data source: the count, create and bind callbacks read
 * contactList or contactListKid and switch on isGroup. Every toggle updates the local row, the
 * matching Manager entry where found, and excludeIdsModel, the id set that Accept stores as
 * Manager's excludeContacts before returning to ComposeGroupsActivity.
 */
package profes.messages.compose

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.pekiz.gsk.pekizprofes.R
import com.pkmmte.view.CircularImageView
import com.squareup.picasso.Picasso
import com.victor.loading.rotate.RotateLoading

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import manager.Manager

import org.zakariya.stickyheaders.SectioningAdapter

import profes.model.FilterRelation
import profes.model.Info
import profes.model.Kid
import profes.model.ParentContactNew
import profes.util.ContentTextViewContact
import profes.util.adapters.AdapterListener
import profes.util.adapters.BasicAdapter
import profes.util.adapters.DataSourceListener

class ComposeContactsActivity : Compose(), DataSourceListener, AdapterListener, View.OnClickListener, RelationAdapter.DismissListener {

    private lateinit var recyclerView: RecyclerView
    /**
     * Stays null until populate runs on the first complete result, so every call through it uses
     * ?. and does nothing before then.
     */
    private var adapter: BasicAdapter? = null
    private var tempIds: ArrayList<String>? = null
    private lateinit var searchBox: ContentTextViewContact
    private lateinit var contactList: ArrayList<ParentContactNew>
    private var isSearching = true
    /**
     * Read from the incoming "FORWARD" extra and passed back unchanged to ComposeGroupsActivity on
     * accept or cancel.
     */
    private var isForward = 0
    private var allContacts: ArrayList<ParentContactNew>? = null
    /**
     * Overwritten by every result in onRequestCompleteContacts; it decides which row layout,
     * holder type and list size the adapter callbacks use.
     */
    var isGroup = false
    private lateinit var loading2: RotateLoading
    private var showAllContacts = true
    private lateinit var iconSearch: ImageView
    /**
     * Kids shown in group mode, rebuilt from contactList on each group result; row positions in
     * ParentRow2 index into it.
     */
    private val contactListKid: ArrayList<Kid> = ArrayList()
    private lateinit var selectAll: TextView
    private lateinit var selectAllLayout: RelativeLayout
    private var filtered: ArrayList<ParentContactNew>? = null
    private var selectedByGroup: ArrayList<ParentContactNew>? = null
    private val filtersRelation = ArrayList<FilterRelation>()
    private lateinit var chooseFilterRelationDialog: ChooseFilterRelationDialog
    private var pref: SharedPreferences? = null
    private var onboardingShowing = 0

    var recipientsToShow: ArrayList<Info> = ArrayList()
    /**
     * Starts at 2 and grows by one each time the Handler receives a "hasSkip" result (code 2).
     */
    private var skip = 2
    private var scrollingToGetInfo = true
    /**
     * Guard set when the list is scrolled to the bottom; only the Handler's code-2 branch clears
     * it, so further bottom hits do nothing until such a result arrives.
     */
    private var gettingInfo = false
    private var targetView: TapTargetView? = null
    /**
     * Single non-daemon timer thread shared by all search tasks; it is cancelled in onDestroy.
     */
    private val searchTimer = Timer("SearchingUp", false)
    /**
     * The pending search, kept so the next qualifying keystroke can cancel it before scheduling
     * its own.
     */
    private var searchTask: TimerTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onInitContacts(savedInstanceState)
        // The title extra replaces the toolbar title only when present and non-empty.
        innitbar(intent.getStringExtra("TITLE"))
        // Together with the transparent status bar below, these flags let the layout draw behind
        // the status bar while keeping its insets stable.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            window.statusBarColor = Color.TRANSPARENT
        }
        recyclerView = findViewById(R.id.recyclerView)

        loading2 = findViewById(R.id.loading)
        tempIds = ArrayList()

        searchBox = findViewById(R.id.searchBox)
        iconSearch = findViewById(R.id.icon_search)
        selectAll = findViewById(R.id.selectAll)
        selectAllLayout = findViewById(R.id.selectAllLayout)

        // Defaults to 0 when the extra is missing.
        isForward = intent.getIntExtra("FORWARD", 0)

        searchBox.allowCollapse(true)

        // Search box, search icon and select-all row stay hidden until the first contacts result
        // makes them visible on the UI thread.
        findViewById<View>(R.id.bottomView).visibility = View.GONE
        searchBox.visibility = View.GONE
        iconSearch.visibility = View.GONE
        selectAllLayout.visibility = View.GONE
        selectAll.text = resources.getString(R.string.select)

        searchBox.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The list is emptied on every keystroke, even one that schedules no search, so
                // with one or two letters after the last comma the list shows nothing until the
                // text qualifies again.
                contactList = ArrayList()
                adapter?.notifyDataSetChanged()
                adapter?.notifyChanges()
                var search = s.toString().lowercase(Locale.getDefault())

                // only the text after the last comma is searched
                if (search.contains(",")) {
                    val list = search.split(",")
                    // Example: "ana, ped" splits into "ana" and " ped", and " ped" is kept.
                    search = list[list.size - 1]
                }

                // Only one leading space is removed, so ",  ped" leaves " ped", four characters
                // long, which still qualifies.
                search = search.removePrefix(" ")

                if (search.length >= 3 || search.isEmpty()) {
                    // getContacts3 runs on the shared timer's thread, not the UI thread. Each
                    // qualifying keystroke replaces the pending search.
                    val task = object: TimerTask(){
                        override fun run() {
                            getContacts3(search, isGroup)
                        }
                    }
                    // Cancelling a task that already ran has no effect; cancelling one still
                    // waiting within its 100 ms delay stops it from running.
                    searchTask?.cancel()
                    searchTask = task
                    searchTimer.schedule(task, 100)
                }
            }
        })

        // Only a finished scroll that ends at the bottom, where canScrollVertically(1) is false,
        // reaches the check below.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)


                if (!recyclerView.canScrollVertically(1)) {
                    if (!gettingInfo) {
                        gettingInfo = true
                        findViewById<View>(R.id.loaderview).visibility =
                            View.GONE //todo habilitar la visibilidad del View para saber sobre la carga de más contactos.
                    }
                }
            }
        })

        // The spinner keeps turning until onRequestCompleteContacts stops it.
        loading2.start()


        onBoarding()
    }


    /**
     * Sets or clears the given bits in the window's layout flags and writes the attributes back.
     * Example: flags 0b0110 with bits 0b0100 and on false gives 0b0110 and 0b1011, which is
     * 0b0010.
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

    private fun onBoarding() {
        pref = this.getSharedPreferences("onboardingAttach", Context.MODE_PRIVATE)
        // The stored counter starts at 0 and is raised to 1 by dismissMe, so the overlay appears
        // only until it has been dismissed once.
        onboardingShowing = pref!!.getInt("newAttachOptionContactsSelected", 0)

        if (onboardingShowing < 1) {
            val contentL = resources.getDimension(R.dimen.onboard_left).toInt()
            val contentR = resources.getDimension(R.dimen.onboard_right).toInt()
            val contentT = resources.getDimension(R.dimen.onboard_top).toInt()
            val contentB = resources.getDimension(R.dimen.onboard_bottom).toInt()

            val icon = resources.getDrawable(R.drawable.c_default)
            val rect = Rect(contentL, contentT, contentR, contentB)

            // The tap target is drawn around a fixed rectangle built from dimension resources, not
            // around a view found in the layout.
            targetView = TapTargetView.showFor(
                this,                 // `this` is an Activity
                TapTarget.forBounds(
                    rect,
                    "Listado de destinatarios",
                    "En esta lista verás todos los destinatarios de tu mensaje y podrás marcar y desmarcar contactos."
                ) // All options below are optional
                    .id(1)                                              // Give the target an ID to be used in TapTargetSequence listeners
                    .outerCircleColor(R.color.green_dark)               // Specify a color for the outer circle
                    .descriptionTextAlpha(1f)                              // Specify the alpha amount for the description text
                    .targetCircleColor(R.color.green_darker)       // Specify a color for the target circle
                    .titleTextSize(20)
                    .descriptionTextSize(14)                     // Specify the size (in sp) of the description text
                    .textColor(com.soldaro.pencillib.R.color.white)
                    .targetRadius(80)                    // Specify the target radius (in dp)
                    .cancelable(true)                   // Whether tapping outside the outer circle dismisses the view
                    .tintTarget(false)
                    .icon(icon)
                    .transparentTarget(false),
                object : TapTargetView.Listener() {

                    // Both a tap on the target and any dismissal run dismissMe, so the counter is
                    // written however the overlay closes.
                    override fun onTargetClick(view: TapTargetView) {
                        dismissMe()
                    }

                    override fun onTargetDismissed(view: TapTargetView, userInitiated: Boolean) {
                        dismissMe()
                    }
                })

        }
    }

    private fun dismissMe() {
        targetView?.dismiss(true)
        Log.d("TapTargetViewSample", "You dismissed me :(")
        // onboardingShowing is never updated, so calling this more than once writes the same value
        // each time.
        val editPref = pref!!.edit()
        editPref.putInt(
            "newAttachOptionContactsSelected",
            onboardingShowing + 1
        )
        // commit writes synchronously, so the counter is stored before the overlay can be shown
        // again.
        editPref.commit()
    }

    /**
     * Labels the select-all control from Manager's shared areAllSelected flag.
     */
    private fun setSelectionButton() {
        val con = Manager.getInstance().areAllSelected
        if (con) selectAll.text = resources.getString(R.string.unselect_all) else selectAll.text =
            resources.getString(R.string.select_all)
    }

    private fun innitbar(title: String?) {
        val tx = findViewById<TextView>(R.id.title_contact)
        if (title != null && title.isNotEmpty())
            tx.text = title

        tx.visibility = View.VISIBLE
        // Both buttons are handled by onClick, which switches on the view id.
        findViewById<TextView>(R.id.accept).setOnClickListener(this)
        findViewById<TextView>(R.id.cancel).setOnClickListener(this)
    }

    private fun populate() {
        // The row opens a relation filter dialog and passes this activity, which implements
        // RelationAdapter.DismissListener; onDismissRelationSelector below is that interface's
        // method.
        selectAllLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                chooseFilterRelationDialog =
                    ChooseFilterRelationDialog(this@ComposeContactsActivity, this@ComposeContactsActivity)
                chooseFilterRelationDialog.show()
            }
        })

        // A new adapter is created on each call and replaces any previous one on the list.
        adapter = BasicAdapter(this, this)

        recyclerView.adapter = adapter
        val lm = LinearLayoutManager(this)
        lm.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = lm
    }

    /**
     * Created during construction on the main thread, so its callback runs there; code -1 shows an
     * error toast, 1 builds the adapter, and any other code refreshes the existing one.
     */
    private val handler = Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {

            if (msg.arg1 == -1) {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.hubo_un_problema_cargando_los_contactos_revisa_tu_conexion),
                    Toast.LENGTH_SHORT
                ).show()
            } else if (msg.arg1 == 1) {
                // Only a complete result without "hasSkip" reaches here; a first result marked
                // "hasSkip" takes the branch below while adapter is still null.
                populate()
            } else {
                adapter?.notifyDataSetChanged()
                adapter?.notifyChanges()
                // The page counter and the scroll guard change only on this refresh path.
                skip += 1
                gettingInfo = false


                findViewById<View>(R.id.loaderview).visibility = View.GONE
            }
            return false
        }
    })

    /**
     * UI work is wrapped in runOnUiThread and the Handler, so this callback can run on any thread,
     * including the search timer's.
     */
    override fun onRequestCompleteContacts(
        completed: Boolean,
        contactList: ArrayList<ParentContactNew>,
        message: String,
        isGroup: Boolean
    ) {
        // The mode is taken from each result, so one search can switch the list between flat and
        // grouped rows.
        this.isGroup = isGroup

        contactListKid.clear()
        this.contactList = contactList

        // Only consecutive duplicates are collapsed: contacts whose kids run A, A, B, A give the
        // kid list A, B, A. Each kid starts marked selected.
        if (isGroup) {
            var kidId = ""
            for (it in contactList) {
                if (it.kid.id != kidId) {
                    kidId = it.kid.id
                    it.kid.isSelected = true
                    contactListKid.add(it.kid)
                }
            }
        }

        // Selection flags come from Manager's shared list, matched by id; a contact with no match
        // there keeps the flag it arrived with.
        for (pu in contactList) {
            for (pm in Manager.getInstance().parentContactNews) {
                if (pu.id == pm.id) pu.isSelected = pm.isSelected
            }
        }

        runOnUiThread {
            loading2.stop()
            selectAllLayout.visibility = View.VISIBLE
            searchBox.visibility = View.VISIBLE
            iconSearch.visibility = View.VISIBLE
        }
        if (completed) {
            // A complete result is split by its message: "hasSkip" sends code 2 to refresh,
            // anything else sends code 1 to build the adapter. An incomplete result sends -1.
            if (message == "hasSkip") {
                val msg = Message()
                msg.arg1 = 2
                handler.sendMessage(msg)
            } else {
                val msg = Message()
                msg.arg1 = 1
                handler.sendMessage(msg)
            }
        } else {
            val msg = Message()
            msg.arg1 = -1
            handler.sendMessage(msg)
        }
    }


    override fun onClick(view: View?) {
        val id = view?.id
        when (id) {
            R.id.accept -> {
                // Only Accept copies the exclusion set into Manager; Cancel returns to the same
                // screen without storing it.
                Manager.getInstance().excludeContacts = excludeIdsModel
                finish()
                // The activity is finished before the next one starts, so this screen is not kept
                // on the back stack.
                val intent = Intent(this, ComposeGroupsActivity::class.java)
                intent.putExtra("FORWARD", isForward)
                startActivity(intent)
            }
            R.id.cancel -> {
                finish()
                val intent = Intent(this, ComposeGroupsActivity::class.java)
                intent.putExtra("FORWARD", isForward)
                startActivity(intent)
            }
        }
    }

    /**
     * Shows the accept action and hides the home item.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        val itemHome = menu.findItem(android.R.id.home)
        val itemAccept = menu.findItem(R.id.accept)
        itemAccept.isVisible = true
        itemHome.isVisible = false
        return true
    }

    /**
     * Everything lives in one section without headers, so onCreateHeader returns null and
     * onBindHeader is empty.
     */
    override fun countSections(): Int {
        return 1
    }

    /**
     * Group mode counts kids, flat mode counts contacts.
     */
    override fun countItemsInSection(i: Int): Int {
        return if (isGroup) {
            contactListKid.size
        } else {
            contactList.size
        }
    }

    override fun onCreateHeader(): RecyclerView.ViewHolder? {
        return null
    }

    override fun onCreateRow(): RecyclerView.ViewHolder {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowLayoutResId =
            if (isGroup) R.layout.cell_select_contact_kid else R.layout.cell_select_contact_2
        // Inflated without a parent, so the row is sized by the RecyclerView's default layout
        // params.
        val rowView = inflater.inflate(rowLayoutResId, null)
        return if (isGroup) ParentRow2(rowView) else ParentRow(rowView)
    }

    override fun onBindHeader(holder: RecyclerView.ViewHolder, i: Int) {}

    /**
     * Row positions index contactList in flat mode and contactListKid in group mode; the holder
     * stores the position so its click handlers can find the same entry.
     */
    override fun onBindRow(holder: RecyclerView.ViewHolder, sectionIndex: Int, rowIndex: Int) {
        if (!isGroup) {
            val itemHolder = holder as ParentRow

            itemHolder.row = rowIndex

            itemHolder.name.text = "${contactList[rowIndex].name} ${contactList[rowIndex].lastname}"

            // A contact's charge is shown unless it is exactly the empty string, in which case
            // completeRelation is shown.
            if (contactList[rowIndex].charge == "") {
                itemHolder.relation.text = contactList[rowIndex].completeRelation
            } else {
                itemHolder.relation.text = contactList[rowIndex].charge
            }

            itemHolder.setChecked(contactList[rowIndex].isSelected)

            // A contact with kids shows its kids' photos; one without kids shows its own photo.
            val photos = ArrayList<String>()
            if (contactList[rowIndex].kids!!.isNotEmpty()) {
                val photosCount = contactList[rowIndex].kids!!.size
                if (photosCount > 0) {
                    for (i in 0 until photosCount) {
                        photos.add(contactList[rowIndex].kids!![i].photo)
                    }
                }
            } else {
                photos.add(contactList[rowIndex].photo)
            }

            // Only the empty and one-URL cases make an image visible, since the holder has a
            // single picture view.
            itemHolder.updateImages(photos)


            // An id held in excludeIdsModel overrides isSelected, so that row is drawn unchecked;
            // otherwise the row follows the contact's own flag.
            for (parentContact in contactList) {
                if (excludeIdsModel.contains(contactList[rowIndex].id.toString())) {
                    itemHolder.setChecked(false)
                    if (!excludeIdsModel.contains(contactList[rowIndex].id.toString())) excludeIdsModel.add(
                        contactList[rowIndex].id.toString()
                    )
                } else {
                    if (excludeIdsModel.contains(contactList[rowIndex].id.toString())) excludeIdsModel.remove(
                        contactList[rowIndex].id.toString()
                    )

                    itemHolder.setChecked(contactList[rowIndex].isSelected)
                }
            }
        } else {
            val itemHolder = holder as ParentRow2
            itemHolder.row = rowIndex
            itemHolder.name.text = contactListKid[rowIndex].fullName
            val image: String = contactListKid[rowIndex].photo
            itemHolder.loadImageAnyway(image, itemHolder.image)
            // Holders are recycled, so the parent sub-rows from a previous binding are cleared
            // before this kid's contacts are added again.
            itemHolder.layoutParents.removeAllViews()
            for (parentContact in contactList.withIndex()) {
                if (parentContact.value.kid.id == contactListKid[rowIndex].id) {
                    // Excluded contacts are forced to unselected before their sub-row is drawn
                    // from isSelected.
                    if (excludeIdsModel.contains(parentContact.value.id)) {
                        parentContact.value.isSelected = false
                        if (!excludeIdsModel.contains(parentContact.value.id)) excludeIdsModel.add(
                            parentContact.value.id
                        )
                    } else {
                        if (excludeIdsModel.contains(parentContact.value.id)) excludeIdsModel.remove(
                            parentContact.value.id
                        )
                    }
                    // The index into contactList, not the contact itself, is passed, so the
                    // sub-row's click handler reads the list as it stands at click time.
                    itemHolder.addViewParent(parentContact.index, rowIndex)
                }
            }
        }
    }

    inner class ParentRow(itemView: View) :
        SectioningAdapter.HeaderViewHolder(itemView), View.OnClickListener {
        /**
         * Holds a single picture view; updateImages iterates it to hide all images before showing
         * any.
         */
        private val images: Array<CircularImageView> = arrayOf(itemView.findViewById(R.id.onePicture))
        var name: TextView = itemView.findViewById(R.id.name)
        var linearLayout: LinearLayout = itemView.findViewById(R.id.line)
        var relation: TextView = itemView.findViewById(R.id.relation)
        var checkBox: ImageView = itemView.findViewById(R.id.checkBox)
        var row = 0
        /**
         * Toggles the first Manager entry with the same id and mirrors the result onto the row. If
         * Manager holds no such id, nothing on the row changes.
         */
        override fun onClick(view: View) {
            for (n in Manager.getInstance().parentContactNews) {
                if (n.id == contactList[row].id) {
                    val con = !n.isSelected
                    setChecked(con)

                    contactList[row].isSelected = con
                    n.isSelected = con

                    // Exclusion membership is flipped rather than derived from the new flag: an id
                    // not in the set is added, one already in it is removed.
                    if (!excludeIdsModel.contains(n.id.toString())) excludeIdsModel.add(n.id.toString()) else excludeIdsModel.remove(
                        n.id.toString()
                    )

                    break
                }
            }

            // Any single toggle clears Manager's all-selected flag when it is set.
            if (Manager.getInstance().areAllSelected) Manager.getInstance().areAllSelected =
                !Manager.getInstance().areAllSelected
        }

        fun updateImages(urls: ArrayList<String>) {
            for (image in images) {
                image.visibility = View.INVISIBLE
            }

            if (urls.isEmpty()) {
                images[0].setImageResource(R.drawable.blank)
                images[0].visibility = View.VISIBLE
            } else if (urls.size == 1) {
                images[0].visibility = View.VISIBLE
                loadImageAnyway(urls[0], images[0])
            }
        }

        /**
         * Failed or pending loads show the blank drawable; exceptions thrown while building the
         * request are printed and the view is left as is.
         */
        private fun loadImageAnyway(image: String?, imageView: ImageView) {
            try {
                Picasso.with(applicationContext).load(image)
                    .placeholder(R.drawable.blank).error(R.drawable.blank).into(imageView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Checked rows get a picture border taken from a dimension resource, a soft blue
         * background and the radio-on icon; unchecked rows get no border, white and radio-off.
         */
        fun setChecked(checked: Boolean) {
            val border =
                if (checked) resources.getDimensionPixelOffset(R.dimen.border_image) else 0
            images[0].setBorderWidth(border)
            if (checked) linearLayout.setBackgroundColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.blue_soft
                )
            ) else linearLayout.setBackgroundColor(
                ContextCompat.getColor(
                    applicationContext,
                    com.soldaro.pencillib.R.color.white
                )
            )
            checkBox.setImageResource(if (checked) R.drawable.radio_on else R.drawable.radio_off)
        }

        /**
         * Registers the whole row as the click target for toggling.
         */
        init {
            itemView.setOnClickListener(this)
        }
    }

    inner class ParentRow2(itemView: View) :
        SectioningAdapter.HeaderViewHolder(itemView) {
        var image: CircularImageView = itemView.findViewById(R.id.onePicture)
        var name: TextView = itemView.findViewById(R.id.name)
        var linearLayout: LinearLayout = itemView.findViewById(R.id.line)
        var layoutParents: LinearLayout = itemView.findViewById(R.id.rcv_parents)
        var row = 0

        fun loadImageAnyway(image: String, imageView: ImageView) {
            try {
                Picasso.with(applicationContext).load(image)
                    .placeholder(R.drawable.blank).error(R.drawable.blank).into(imageView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Inflates one sub-row for contactList[row] inside the kid row at rowKid and wires its
         * toggle.
         */
        fun addViewParent(row: Int, rowKid: Int) {
            val inflater =
                getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val rowLayoutResId = R.layout.cell_select_contact_parent
            val rowView = inflater.inflate(rowLayoutResId, null)
            val nameParent = rowView.findViewById<TextView>(R.id.name)
            val relationParent = rowView.findViewById<TextView>(R.id.relation)
            val checkBoxParent = rowView.findViewById<ImageView>(R.id.checkBox)
            nameParent.text = "${contactList[row].name} ${contactList[row].lastname}"
            relationParent.text = contactList[row].relation
            // The background is set on the holder's linearLayout shared by all of this kid's
            // sub-rows, so the last sub-row drawn decides its colour; the radio icon is per
            // sub-row.
            setChecked(contactList[row].isSelected, checkBoxParent)
            setCheckedImage(rowKid)
            // This hides or shows the kid row's name view, so the contact added last decides it:
            // with relation "Estudiante" the name is hidden.
            name.visibility =
                if (contactList[row].relation == "Estudiante") View.GONE else View.VISIBLE
            // Toggles the matching Manager entry and this contact as ParentRow does, then
            // recomputes the kid's border.
            rowView.setOnClickListener {
                for (n in Manager.getInstance().parentContactNews) {
                    if (n.id == contactList[row].id) {
                        val con = !n.isSelected
                        setChecked(con, checkBoxParent)
                        contactList[row].isSelected = con
                        n.isSelected = con

                        if (!excludeIdsModel.contains(n.id.toString())) excludeIdsModel.add(n.id.toString()) else excludeIdsModel.remove(
                            n.id.toString()
                        )

                        break
                    }
                }
                setCheckedImage(rowKid)

                // The same contact can appear under several kids, so every entry with this id
                // takes the new flag. Example: one id listed under kids A and B updates both
                // entries.
                for (pcn in contactList){
                    if (pcn.id == contactList[row].id){
                        pcn.isSelected = contactList[row].isSelected
                    }
                }

                // notifyChanges alone is called here, unlike the kid-picture handler, which also
                // calls notifyDataSetChanged.
                adapter?.notifyChanges()
            }
            layoutParents.addView(rowView)
        }

        /**
         * Changes the shared kid-row background and the given sub-row's radio icon, but leaves the
         * picture border alone.
         */
        private fun setChecked(checked: Boolean, checkBox: ImageView) {
            if (checked) linearLayout.setBackgroundColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.blue_soft
                )
            ) else linearLayout.setBackgroundColor(
                ContextCompat.getColor(
                    applicationContext,
                    com.soldaro.pencillib.R.color.white
                )
            )
            checkBox.setImageResource(if (checked) R.drawable.radio_on else R.drawable.radio_off)
        }

        // the kid counts as selected only when all of its contacts are selected
        private fun setCheckedImage(row: Int) {
            // Reads Manager's shared list rather than contactList, and a kid with no matching
            // Manager entries keeps contain true and counts as selected.
            var contain = true
            for (n in Manager.getInstance().parentContactNews) {
                if (contactListKid[row].id == n.kid.id && !n.isSelected) {
                    contain = false
                    break
                }
            }
            contactListKid[row].isSelected = contain
            val border =
                if (contain) resources.getDimensionPixelOffset(R.dimen.border_image) else 0
            image.setBorderWidth(border)
        }

        init {
            // Tapping the kid picture sets every contact of that kid in contactList to the kid's
            // new state; Manager's entries are not changed here.
            image.setOnClickListener {
                val con = !contactListKid[row].isSelected
                contactListKid[row].isSelected = con
                val border =
                    if (con) resources.getDimensionPixelOffset(R.dimen.border_image) else 0
                image.setBorderWidth(border)
                for (parentContact in contactList) {
                    if (contactListKid[row].id == parentContact.kid.id) {
                        parentContact.isSelected = con


                        if (!excludeIdsModel.contains(parentContact.id) && !parentContact.isSelected) excludeIdsModel.add(
                            parentContact.id
                        ) else excludeIdsModel.remove(parentContact.id)
                    }
                }
                adapter?.notifyChanges()
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Unlike Accept and Cancel, this starts ComposeGroupsActivity without the "FORWARD" extra, so
     * that screen sees its own default.
     */
    override fun onBackPressed() {
        finish()
        startActivity(Intent(this, ComposeGroupsActivity::class.java))
    }

    /**
     * Cancelling the timer drops any pending search and ends its thread, so getContacts3 cannot
     * run after the activity is gone.
     */
    override fun onDestroy() {
        searchTimer.cancel()
        super.onDestroy()
    }

    /**
     * The dialog is dismissed on the UI thread, while the selection pass below runs on whatever
     * thread delivered the callback.
     */
    override fun onDismissRelationSelector(selectedRelations: ArrayList<String>) {
        runOnUiThread {
            chooseFilterRelationDialog.dismiss()
        }

        // Every Manager contact is selected exactly when its relation is among selectedRelations.
        // Example: with only relation A chosen, a contact with relation B becomes unselected and
        // excluded.
        for (pcn in Manager.getInstance().parentContactNews) {
            pcn.isSelected = selectedRelations.contains(pcn.relation)

            // Unselected contacts join the exclusion set without duplicates, and selected ones
            // leave it; in flat mode excluded rows then draw unchecked through onBindRow.
            if (!pcn.isSelected) {
                if (!excludeIdsModel.contains(pcn.id)) excludeIdsModel.add(pcn.id)
            } else excludeIdsModel.remove(pcn.id)
        }

        adapter?.notifyChanges()
    }
}
