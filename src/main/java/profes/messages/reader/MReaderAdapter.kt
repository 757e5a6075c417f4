/*
 * Serves as data source and row factory for a HeadersAdapter that fills a RecyclerView of
 * messages. The HeadersAdapter calls back into the count, create and bind methods here. Row
 * contents come from the shared messages and messagesToAudit lists. The first time row 0 of
 * section 0 is bound, its measured height is stored in rowHeight. That height then drives a
 * delayed scroll toward the end of the audited messages. Each bound MessageRow holder is also
 * collected in ms.
 */
package profes.messages.reader

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pekiz.gsk.pekizprofes.R
import manager.Manager
import profes.messages.helpers.IReaderAgentFB
import profes.messages.helpers.messages
import profes.messages.helpers.messagesToAudit
import profes.model.Message
import profes.util.HeadersAdapter
import profes.util.adapters.AdapterListener
import profes.util.adapters.DataSourceListener

class MReaderAdapter(private val context: Activity,
                     private val recycler: RecyclerView) : DataSourceListener,
            AdapterListener,
            IReaderAgentFB
{
    // Height in pixels of the first audited row, measured once after layout; zero means not yet
    // measured, which both allows the measurement in onBindRow and keeps scrollToBottom from doing
    // anything.
    private var rowHeight = 0
    private var numMsg = 0
    private var scrollToBottom = false
    // This object is passed as both constructor arguments, so the HeadersAdapter asks it for
    // counts and for creating and binding headers and rows.
    val adapter = HeadersAdapter(this, this)

    // Holders collected as they are bound; the contains check skips any holder already in the
    // list, so a recycled holder is not added again.
    var ms = arrayListOf<MessageRow>()

    override fun countSections() = 1

    // Section 0 maps to messages and section 1 to messagesToAudit; any other section yields 0.
    override fun countItemsInSection(section: Int): Int {
        var num = 0
        when (section) {
            0 -> {
                Log.i(TAG, "Number of audited messages: " + messages.size)
                num = messages.size

            }

            1 -> {
                Log.i(TAG, "Number of messages pending to audit: " + messagesToAudit.size)
                num = messagesToAudit.size
            }
        }

        return num
    }

    override fun onCreateHeader(): RecyclerView.ViewHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val row = inflater.inflate(R.layout.cell_title_header, null)
        return HeaderRow(row)
    }

    override fun onCreateRow(): RecyclerView.ViewHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val row = inflater.inflate(R.layout.cell_mreader, null)
        // The third argument is true when the manager's myMessageMain has audit equal to 0.
        return MessageRow(row, context, Manager.getInstance().myMessageMain.audit==0, this)
    }


    override fun onBindRow(holder: RecyclerView.ViewHolder, section: Int, row: Int) {
        val messageRow = holder as MessageRow
        if (!ms.contains(messageRow)) ms.add(messageRow)
        var message: Message? = null
        // When messages is empty, loadMessage is not called, even for section 1; its second
        // argument is true only for the first row of section 0.
        if (!messages.isEmpty()) {
            when (section) {
                0 -> message = messages[row]
                1 -> message = messagesToAudit[row]
            }
            messageRow.loadMessage(message, section == 0 && row == 0)
        }


        // post defers reading the height until the view has been laid out, so it is no longer
        // zero; the write and the scroll run while holding this adapter's lock.
        if (rowHeight == 0 && section == 0 && row == 0) {
            holder.itemView.post {
                synchronized(this) {
                    rowHeight = holder.itemView.height
                    scrollToBottom()
                }
            }
        }
    }


    override fun onBindHeader(holder: RecyclerView.ViewHolder, section: Int) {
        val row = holder as HeaderRow

        if (section == 0) {
            // Section 0's header hides its content layout, and any other section shows it with the
            // pending-to-audit title.
            row.configLayout(false)
        } else {
            row.configLayout(true)
        }
    }

    // Scrolls only when the audited rows are taller than the list; for example, rowHeight 100, 12
    // messages and a recycler height of 800 give 1200 - 800 = 400, so it scrolls, while 8 messages
    // give 0 and no scroll happens. The scroll runs 500 ms later on the UI thread, targets
    // position messages.size and, with a LinearLayoutManager, places that item two row heights
    // below the top edge.
    private fun scrollToBottom() {
        if (rowHeight > 0) {
            val scrollPosition = rowHeight * messages.size - recycler.height
            Log.i(TAG, "rowHeight=$rowHeight")
            Log.i(TAG, "scrollPosition=$scrollPosition")
            if (scrollPosition > 0) {
                Handler().postDelayed({
                    context.runOnUiThread {
                        val layoutManager = recycler.layoutManager
                        if (layoutManager is LinearLayoutManager) {
                            layoutManager.scrollToPositionWithOffset(messages.size, rowHeight * 2)
                        } else {
                            recycler.scrollToPosition(messages.size)
                        }
                    }
                }, 500)
            }
        }
    }

    // Delegates to the HeadersAdapter's own notifyChanges.
    fun notifyChanges() {
        adapter.notifyChanges()
    }


    // Returns the same instance as the adapter property.
    fun getAdapterFB(): HeadersAdapter {
        return adapter
    }

    inner class HeaderRow(var background: View) : RecyclerView.ViewHolder(background) {
        var title: TextView = background.findViewById(R.id.title)
        var contentLayout: View = background.findViewById(R.id.contentLayout)

        /**
         * With expand true, sets the pending-to-audit title and shows the content; with false,
         * hides the content and leaves the title text as it was.
         */
        fun configLayout(expand: Boolean) {
            if (expand) {
                title.setText(R.string.pending_to_audit)
                contentLayout.visibility = View.VISIBLE
            } else {
                contentLayout.visibility = View.GONE
            }
        }
    }

    companion object {

        private val TAG = "MReaderAdapter"
    }
}
