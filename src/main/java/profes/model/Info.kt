/*
 * Group record filled by Gson, with JSON id, name and users mapped to groupID, groupName and
 * users.
 */
package profes.model

import com.google.gson.annotations.SerializedName

class Info {

    @SerializedName("id")
    var groupID = ""
    var isPreselected = false

    @SerializedName("name")
    var groupName = ""

    @SerializedName("users")
    var users = arrayListOf<String>()
    var total = 0
}
