/*
 * Plain holder for a child's names, photo and parent contacts, with id defaulting to "-1".
 */
package profes.model

class KidContact {

    var id = "-1"

    var name = ""

    var lastname = ""

    var fullname = ""

    var photo = ""

    var parents = arrayListOf<ParentContact>()
}
