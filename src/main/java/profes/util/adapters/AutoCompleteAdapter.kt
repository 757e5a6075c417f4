/*
 * Supplies rows for a contact suggestion list backed by a fixed list of ParentContactNew entries.
 * The filter never narrows that list: it only decides whether observers are told the data changed
 * or became invalid. getView and getDropDownView inflate the same row layout and cache a
 * ViewHolder in the row's tag, so recycled rows skip view lookups. getView also picks one, two or
 * three photo slots from the contact type and kid count. Every photo goes through loadImageAnyway,
 * which uses Picasso for "http" paths and decodes local files otherwise.
 */
package profes.util.adapters

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import com.pekiz.gsk.pekizprofes.R
import com.squareup.picasso.Picasso
import java.io.File
import profes.model.ParentContactNew

/**
 * Podpowiadanie kontaktów
 */
class AutoCompleteAdapter(private var activity: Activity, private var items: ArrayList<ParentContactNew>, resource: Int) :
        ArrayAdapter<ParentContactNew>(activity, resource, items), Filterable {

    private var layoutRes: Int = 0

    init {
        this.layoutRes = resource
    }

    @Override
    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Any non-null constraint returns the whole items list with its full count, whatever
             * the typed text; a null constraint leaves empty results with count 0.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val result = FilterResults()
                if (constraint != null) {
                    result.values = items
                    result.count = items.size
                }
                return result
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // A count above zero refreshes the list; null results or a zero count, such as
                // after a null constraint or an empty items list, invalidate it instead.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged()
                } else {
                    notifyDataSetInvalidated()
                }
            }
        }
    }

    /**
     * Each field is null when row is null or the layout lacks that id, hence the safe calls
     * everywhere. The check box is always hidden for rows built here.
     */
    private class ViewHolder(row: View?) {
        var lblName: TextView?
        var lblRelation: TextView?
        var checkBox: ImageView?
        var twoPhoto1: ImageView?
        var twoPhoto2: ImageView?
        var imgPhoto1: ImageView?
        var imgPhoto2: ImageView?
        var imgPhoto3: ImageView?
        var onePhoto: ImageView?

        init {
            lblName = row?.findViewById<View>(R.id.name) as TextView?
            lblRelation = row?.findViewById<View>(R.id.relation) as TextView?
            twoPhoto1 = row?.findViewById<View>(R.id.twoPictures1) as ImageView?
            twoPhoto2 = row?.findViewById<View>(R.id.twoPictures2) as ImageView?
            imgPhoto3 = row?.findViewById<View>(R.id.threePictures3) as ImageView?
            imgPhoto1 = row?.findViewById<View>(R.id.threePictures1) as ImageView?
            imgPhoto2 = row?.findViewById<View>(R.id.threePictures2) as ImageView?
            onePhoto = row?.findViewById<View>(R.id.onePicture) as ImageView?
            checkBox = row?.findViewById<View>(R.id.checkBox) as ImageView?
            checkBox?.visibility = View.GONE
        }


    }

    @Override
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row: View
        var holder: ViewHolder
        val kids: ArrayList<ImageView>
        // A recycled convertView must carry the ViewHolder stored in its tag below, or the cast
        // fails.
        if (convertView == null) {
            val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            row = inflater.inflate(R.layout.cell_select_contact, null)
            holder = ViewHolder(row)
            row.tag = holder
        } else {
            row = convertView
            holder = row.tag as ViewHolder;

        }

        val pcn: ParentContactNew = items[position]
        holder.lblName?.text = pcn.fullname

        // Non-parent contacts use only the single photo slot. Every other slot is hidden because a
        // recycled row may still show a parent's layout.
        if (!pcn.isParent) {
            holder.lblRelation?.text = pcn.relation

            holder.imgPhoto1?.visibility = View.GONE
            holder.imgPhoto2?.visibility = View.GONE
            holder.imgPhoto3?.visibility = View.GONE
            holder.twoPhoto1?.visibility = View.GONE
            holder.twoPhoto2?.visibility = View.GONE
            holder.onePhoto?.visibility = View.VISIBLE

            // Before the blank drawable is set, the pending Picasso request is cancelled so that a
            // late download for the row's previous contact cannot replace it.
            if (pcn.photo != null && pcn.photo != "" && !pcn.photo.contains("blank"))
                loadImageAnyway(pcn.photo, holder.onePhoto!!)
            else {
                holder.onePhoto?.let { Picasso.with(activity).cancelRequest(it) }
                holder.onePhoto?.setImageResource(R.drawable.blank)
            }
        } else {

            // All slots start hidden, so a parent with zero kids shows no photo. The kids list and
            // each needed kid photo must be non-null, or the !! calls throw.
            holder.lblRelation?.text = pcn.completeRelation

            holder.imgPhoto1?.visibility = View.GONE
            holder.imgPhoto2?.visibility = View.GONE
            holder.imgPhoto3?.visibility = View.GONE
            holder.twoPhoto1?.visibility = View.GONE
            holder.twoPhoto2?.visibility = View.GONE
            holder.onePhoto?.visibility = View.GONE

            if (pcn.kids?.size!! == 1) {
                holder.onePhoto?.visibility = View.VISIBLE
                loadImageAnyway(pcn.kids?.get(0)?.photo!!, holder.onePhoto!!)
            } else if (pcn.kids?.size!! == 2) {
                holder.twoPhoto1?.visibility = View.VISIBLE
                loadImageAnyway(pcn.kids?.get(0)?.photo!!, holder.twoPhoto1!!)
                holder.twoPhoto2?.visibility = View.VISIBLE
                loadImageAnyway(pcn.kids?.get(1)?.photo!!, holder.twoPhoto2!!)
            } else if (pcn.kids?.size!! >= 3) {
                holder.imgPhoto1?.visibility = View.VISIBLE
                holder.imgPhoto2?.visibility = View.VISIBLE
                holder.imgPhoto3?.visibility = View.VISIBLE
                kids = ArrayList()
                kids.add(holder.imgPhoto1!!)
                kids.add(holder.imgPhoto2!!)
                kids.add(holder.imgPhoto3!!)
                var i = 0
                val j = kids.size - 1
                while (i <= j) {
                    loadImageAnyway(pcn.kids?.get(i)?.photo!!, kids[i])

                    i++
                }
            }
        }
        return row
    }

    /**
     * Only the name is set, so the photo slots keep the layout defaults or whatever a recycled row
     * last showed.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {

        val row: View
        var holder: ViewHolder

        if (convertView == null) {
            val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            row = inflater.inflate(R.layout.cell_select_contact, null)
            holder = ViewHolder(row)
            row.tag = holder
        } else {
            row = convertView
            holder = row.tag as ViewHolder;

        }
        val pcn: ParentContactNew = items[position]
        holder.lblName?.text = pcn.fullname
        return row
    }

    override fun getItem(position: Int): ParentContactNew {
        return items[position]
    }

    override fun getCount() : Int {
        return items.size
    }

    /**
     * The id is just the position, so ids shift whenever items changes order or size.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

   /**
    * Cancelling before a local decode stops an earlier Picasso load into the same view from
    * overwriting the file image. The file is decoded on the calling thread. A null bitmap, from a
    * missing or undecodable file, or any exception shows the blank drawable.
    */
   private fun loadImageAnyway(path: String, imageView: ImageView) {
        try {
            if (path.startsWith("http")) {
                Picasso.with(activity).load(path).into(imageView)
            } else {
                Picasso.with(activity).cancelRequest(imageView)
                val imgFile = File(path)

                val myBitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                if (myBitmap != null)
                    imageView.setImageBitmap(myBitmap)
                else
                    imageView.setImageResource(R.drawable.blank)
            }
        } catch (e: Exception) {
            imageView.setImageResource(R.drawable.blank)
        }
    }
}
