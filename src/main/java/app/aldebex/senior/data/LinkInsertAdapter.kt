/*
 * Prepared insert of a LinkRow into the links table, writing id, status, memberId, json and
 * updatedAt in that order.
 */
package app.aldebex.senior.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class LinkInsertAdapter : EntityInsertAdapter<LinkRow>() {
    protected override fun createQuery(): String = "INSERT INTO `links` (`id`,`status`,`memberId`,`json`,`updatedAt`) VALUES (?,?,?,?,?)"

    /**
     * Indexes are one-based and must match column positions in createQuery; updatedAt is the only
     * value bound as a long.
     */
    protected override fun bind(statement: SQLiteStatement, entity: LinkRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.status)
        statement.bindText(3, entity.memberId)
        statement.bindText(4, entity.json)
        statement.bindLong(5, entity.updatedAt)
    }
}
