/*
 * Gson model holding two Info lists, read from the JSON keys static and groups.
 */
package profes.model

import com.google.gson.annotations.SerializedName

class ContactsModel {

    @SerializedName("static")
    var static = arrayListOf<Info>()


    @SerializedName("groups")
    var dinamic = arrayListOf<Info>()
}
