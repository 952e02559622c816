/*
 * Builds Realm queries over messages and runs the transaction that marks them seen. Queries for
 * users keep only active rows allowed by the group restriction, and message lists come newest
 * first. Each helper adds its condition to the same query object in place.
 */
package app.data.dao

import app.download.groupsAllowed as restrictToAllowedGroups
import app.content.model.Message
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.Sort

class MessageQueries(private val dao: AppDao) {
    fun queryMessageById(id: String): RealmQuery<Message> {
        return dao.realm.queryMessages().whereId(id).whereActive().restrictToAllowedGroups()
    }

    fun queryActiveMessagesSorted(): RealmQuery<Message> {
        return dao.realm.queryMessages().whereActive().restrictToAllowedGroups()
            .sortByCreated()
    }

    /**
     * These are the rows that the mark-seen transaction updates.
     */
    fun queryUnseenMessages(): RealmQuery<Message> {
        return dao.realm.queryMessages().whereActive().whereNotSeen().restrictToAllowedGroups()
            .sortByCreated()
    }

    /**
     * Log messages skip the active and group filters.
     */
    fun queryLogMessages(): RealmQuery<Message> {
        return dao.realm.queryMessages().whereTypeLog()
    }

    /**
     * Runs synchronously on this dao's Realm. A failure inside cancels the whole transaction, so
     * no message is left half-marked.
     */
    fun markFollowedMessagesSeen() {
        dao.realm.executeTransaction(MarkMessagesSeenTransaction.instance)
    }

    private fun RealmQuery<Message>.whereActive(): RealmQuery<Message> {
        return this.apply {
            equalTo("active", true)
        }
    }

    private fun RealmQuery<Message>.whereId(id: String): RealmQuery<Message> {
        return this.apply {
            equalTo("id", id)
        }
    }

    private fun RealmQuery<Message>.whereNotSeen(): RealmQuery<Message> {
        return this.apply {
            equalTo("seen", false)
        }
    }

    private fun Realm.queryMessages(): RealmQuery<Message> {
        return this.where(Message::class.java)
    }

    /**
     * Descending, so the newest message comes first.
     */
    private fun RealmQuery<Message>.sortByCreated(): RealmQuery<Message> {
        return this.apply {
            sort("created", Sort.DESCENDING)
        }
    }

    private fun RealmQuery<Message>.whereTypeLog(): RealmQuery<Message> {
        return this.apply {
            equalTo("type", "log")
        }
    }
}
