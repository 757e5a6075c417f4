package profes.messages.compose

/**
 * String keys; PRINCIPALS and OTHERS equal the Staff enum entry names.
 */
object StaffConstants {
    const val STAFF = "staff"
    const val PRINCIPALS = "Principals"
    const val OTHERS = "Others"
}
