/*
 * A chat message's text, flagged true when the user sent it.
 */
package kz.elbemex

data class ChatMsg(val fromUser: Boolean, val text: String)
