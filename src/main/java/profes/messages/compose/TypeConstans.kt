package profes.messages.compose

/**
 * Four string tags for compose modes: reply, edit, forward, draft.
 */
object TypeConstans {
	const val REPLY = "reply"
	const val EDIT = "edit"
	const val FORWARD = "fwd"
	const val DRAFT = "draft"
}
