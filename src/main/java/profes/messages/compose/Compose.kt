/*
 * Base activity for composing messages: it forwards every ComposeAgent member to that interface's
 * default implementation, so subclasses inherit the contact and group loading logic and can
 * override single steps. Three init methods each run AppCompatActivity.onCreate and set a layout:
 * the compose screen with its toolbar and recipient field, or the selection screen for groups or
 * contacts. updateCounter counts distinct selected recipients across the groups in
 * Manager.recipientsToShow, minus Manager.excludeContacts.
 */
package profes.messages.compose

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.firebase.firestore.DocumentSnapshot
import com.pekiz.gsk.pekizprofes.R
import com.victor.loading.rotate.RotateLoading
import manager.Manager
import profes.model.ContactsModel
import profes.model.Info
import profes.model.ParentContactNew
import profes.util.ContentTextView

open class Compose : AppCompatActivity(), ComposeAgent {
    lateinit var recipients: ContentTextView
    var loading: RotateLoading? = null
    var toolbar: Toolbar? = null
    /**
     * Own copy of the excluded contact ids, filled by onInitContacts.
     */
    var excludeIdsModel = ArrayList<String>()

    override fun finishLoad(response: okhttp3.Response) {
        super<ComposeAgent>.finishLoad(response)
    }

    override fun finishLoadContacts(response: okhttp3.Response) {
        super<ComposeAgent>.finishLoadContacts(response)
    }

    override fun finishLoadContacts2(value: List<DocumentSnapshot>) {
        super<ComposeAgent>.finishLoadContacts2(value)
    }

    override fun finishLoadContacts3(
        value2: List<DocumentSnapshot>,
        value3: List<DocumentSnapshot>
    ) {
        super<ComposeAgent>.finishLoadContacts3(value2, value3)
    }

    override fun finishLoadContactsWithSkip(response: okhttp3.Response) {
        super<ComposeAgent>.finishLoadContactsWithSkip(response)
    }

    override fun getContacts(search: String, current: Int) {
        super<ComposeAgent>.getContacts(search, current)
    }

    override fun getContacts2(search: String, current: Int) {
        super<ComposeAgent>.getContacts2(search, current)
    }

    override fun getContacts3(group: String, canLoadContacts: Boolean) {
        super<ComposeAgent>.getContacts3(group, canLoadContacts)
    }

    override fun getContactsByGroup() {
        super<ComposeAgent>.getContactsByGroup()
    }

    override fun getContactsByGroup2() {
        super<ComposeAgent>.getContactsByGroup2()
    }

    override fun getContactsByGroupWithSkip(page: Int) {
        super<ComposeAgent>.getContactsByGroupWithSkip(page)
    }

    override fun getGroupDynamic(id: Int): Info {
        return super<ComposeAgent>.getGroupDynamic(id)
    }

    override fun getGroupStatic(id: Int): Info {
        return super<ComposeAgent>.getGroupStatic(id)
    }

    override fun getGroups() {
        super<ComposeAgent>.getGroups()
    }

    override fun getGroups2() {
        super<ComposeAgent>.getGroups2()
    }

    override fun getIdsToShowDetailGroups(): ArrayList<String> {
        return super<ComposeAgent>.getIdsToShowDetailGroups()
    }

    override fun onRequestComplete(
        succeed: Boolean,
        models: ArrayList<ParentContactNew>,
        data: String
    ) {
        super<ComposeAgent>.onRequestComplete(succeed, models, data)
    }

    override fun onRequestCompleteContacts(
        succeed: Boolean,
        models: ArrayList<ParentContactNew>,
        data: String,
        endLoadingWithSkip: Boolean,
    ) {
        super<ComposeAgent>.onRequestCompleteContacts(
            succeed,
            models,
            data,
            endLoadingWithSkip
        )
    }

    override fun onRequestCompleteGroups(succeed: Boolean, model: ContactsModel, data: String) {
        super<ComposeAgent>.onRequestCompleteGroups(succeed, model, data)
    }

    /**
     * Mutates and returns first: removes every element equal to one in second, then appends
     * second, so second's items appear once at the end. Example: first [a,b,c], second [b,d] gives
     * [a,c,b,d].
     */
    fun smartCombine(
        first: ArrayList<String>,
        second: ArrayList<String>
    ): ArrayList<String> {
        first.removeAll(second)
        first.addAll(second)
        return first
    }

    /**
     * Every group's users reach contactsToExclude: even-indexed groups through smartCombine and
     * odd-indexed ones through addAll. Because subtract returns a Set, the result is the number of
     * distinct users across all groups that are not in excludeContacts. Example: groups [a,b],
     * [b,c], [c,d] with excludeContacts [b] give {a,c,d}, so 3.
     */
    fun updateCounter(): Int {
        val contactsToFilter = ArrayList<String>()
        var contactsToExclude = ArrayList<String>()
        val excludeList: MutableList<String?>
        if (Manager.getInstance().recipientsToShow.size > 1) {
            var i = 0
            val length: Int = Manager.getInstance().recipientsToShow.size
            while (i < length) {
                if (contactsToFilter.isEmpty()) {
                    contactsToFilter.addAll(Manager.getInstance().recipientsToShow.get(i).users)
                } else {
                    contactsToExclude.addAll(Manager.getInstance().recipientsToShow.get(i).users)
                    contactsToFilter.clear()
                }
                contactsToExclude = smartCombine(contactsToExclude, contactsToFilter)
                i++
            }
        } else {
            // With no groups selected, nothing is added and the count is 0.
            if (!Manager.getInstance().recipientsToShow.isEmpty())
                contactsToExclude.addAll(Manager.getInstance().recipientsToShow.get(0).users)
        }
        excludeList = Manager.getInstance().excludeContacts
        // Duplicates left by the odd-index addAll collapse here, because subtract produces a set.
        return contactsToExclude.subtract(excludeList.toSet()).toList().size
    }

    /**
     * Calls AppCompatActivity.onCreate itself before inflating the compose layout.
     */
    public fun onInit(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compose)
        toolbar = findViewById(R.id.toolbar)
        loading = findViewById(R.id.loading)
        // The double bang throws at once if the layout has no recipients view.
        recipients = findViewById(R.id.recipients)!!
        recipients.setFocusable(false)
        try {
            // The agent is initialised only while Manager's justOnce flag is set. Failures are
            // just printed, and toolbar setup below still runs.
            if (Manager.getInstance().justOnce) {
                try {
                    ComposeAgent.Companion.init(getApplicationContext())
                } catch (ex: Exception) {
                    println("no location")
                }
            }
        } catch (e: java.lang.Exception) {
            println("no internet connection")
        }
        toolbar!!.setTitle(getResources().getString(R.string.header_new))
        toolbar!!.setBackgroundResource(R.drawable.navigation_green)
        toolbar!!.setNavigationIcon(R.drawable.arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    fun onInitGroups(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_compose)
    }

    fun onInitContacts(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Copying into a new ArrayList keeps later edits to excludeIdsModel from changing
        // Manager's shared list.
        excludeIdsModel = ArrayList(Manager.getInstance().excludeContacts)
        excludeIdsModel = ArrayList(Manager.getInstance().excludeContacts)
        try {
            // Contacts are requested before the layout is set; a failure is printed and the screen
            // still opens.
            getContactsByGroup2()
        } catch (e: Exception) {
            println("no group id")
        }
        setContentView(R.layout.activity_select_compose)
    }
}
