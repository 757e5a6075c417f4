/*
 * Holds a message's uid, id, subject and text, all starting at empty or zero.
 */
package profes.model

class MessageFirebase(id: String, title: String, body: String) {

    var uid: Long = 0

    var id = ""

    var subject = ""

    var messageText = ""


}
