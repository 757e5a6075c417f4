/*
 * Gson-mapped parent contact with kids, role and selection state. completeRelation builds a
 * relation label that lists the kids' names. isRelatedToString checks filter words against
 * fullFilterString. Equality and hashing depend only on id.
 */
package profes.model

import com.google.gson.annotations.SerializedName

class ParentContactNew {

    @SerializedName("kids")
    var kids = arrayListOf<Kid>()

    var kid = Kid()

    var id = "-1"

    @SerializedName("name")
    var name = ""

    @SerializedName("lastname")
    var lastname = ""

    @SerializedName("charge")
    var charge = ""

    @SerializedName("relation")
    var relation = ""

    @SerializedName("photo")
    var photo = ""

    /**
     * Stays -1 until set, and isParent is true only for 7.
     */
    var role = -1

    private var fullFilterString: String? = null

    var isSelected = true

    @SerializedName("fullname")
    var fullname = ""

    // Role 7 identifies a parent
    val isParent: Boolean
        get() = role == 7

    /**
     * With no kids, returns relation unchanged, and with one kid "padre" becomes "padre de Ana".
     * With Ana and Luis, tracing the loop gives "padre de Ana,  Luis": the ", " separator is
     * followed by the loop's leading space, producing two spaces.
     */
    val completeRelation: String
        get() {
            var
                    finalRelation = relation
            if (kids.isNotEmpty()) {
                val tam = kids.size
                if (tam == 1) {
                    finalRelation += " de " + kids.get(0).name
                } else {
                    finalRelation += " de"
                    var i = 0
                    if (tam > 0)
                        do {
                            finalRelation += " " + kids.get(i).name
                            if (i != kids.size - 1) {
                                finalRelation += ", "
                            }
                            i++
                        } while (i < tam)
                }
            }
            return finalRelation
        }

    /**
     * Case-sensitive substring match of each word against fullFilterString. Returns false when
     * that string is null or words is empty.
     */
    fun isRelatedToString(words: Array<String>): Boolean {
        val length = words.size

        for (i in 0..length - 1) {
            val w = words[i]
            if (fullFilterString?.contains(w) == true) {
                return true
            }
        }

        return false
    }


    /**
     * Contacts with the same id are equal whatever their other fields, so all contacts left at the
     * default "-1" are equal to each other. hashCode uses the same id, which keeps hash-based sets
     * consistent with equals.
     */
    override fun equals(obj: Any?): Boolean {
        return obj is ParentContactNew && id == obj.id
    }

    override fun hashCode(): Int = id.hashCode()
}
