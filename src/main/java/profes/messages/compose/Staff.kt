package profes.messages.compose

/**
 * Three staff categories, each carrying a fixed negative numeric string.
 */
enum class Staff(val value: String) {
    Principals("-1"),
    Teachers("-2"),
    Others("-3")
}
