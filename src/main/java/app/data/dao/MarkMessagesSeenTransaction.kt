/*
 * Marks every unseen, active, group-allowed message as seen, and records the same flag in a
 * per-message state row that is created if missing.
 */
package app.data.dao

import app.content.model.MessageState
import io.realm.Realm

internal class MarkMessagesSeenTransaction : Realm.Transaction {
    override fun execute(realm: Realm) {
        val dao = AppDao(realm)
        val messages = dao.messageQueries.queryUnseenMessages().findAll()
        for (message in messages) {
            message.seen = true
            var state = dao.realm.where(MessageState::class.java).equalTo("id", message.id).findFirst()
            if (state == null) {
                // The message id is used as the primary key of the state row, and that key links
                // the two.
                state = dao.realm.createObject<MessageState>(MessageState::class.java, message.id)
            }
            if (!state.seen) {
                state.seen = true
            }
        }
    }

    companion object {
        /**
         * The transaction holds no state, so a single shared instance is reused for every call.
         */
        val instance = MarkMessagesSeenTransaction()
    }
}
