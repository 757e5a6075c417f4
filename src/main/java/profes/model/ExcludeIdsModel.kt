/*
 * Holds a single group id together with a list of contact id strings.
 */
package profes.model

class ExcludeIdsModel {

    var groupID = ""
    var contactID = arrayListOf<String>()
}
