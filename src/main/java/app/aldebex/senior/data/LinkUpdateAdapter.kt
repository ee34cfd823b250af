/*
 * Prepared update that rewrites every column of a links row from a LinkRow, matching the existing
 * row by id.
 */
package app.aldebex.senior.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class LinkUpdateAdapter : EntityDeleteOrUpdateAdapter<LinkRow>() {
    protected override fun createQuery(): String = "UPDATE `links` SET `id` = ?,`status` = ?,`memberId` = ?,`json` = ?,`updatedAt` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: LinkRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.status)
        statement.bindText(3, entity.memberId)
        statement.bindText(4, entity.json)
        statement.bindLong(5, entity.updatedAt)
        // The sixth placeholder is the WHERE id, so the row with the entity's id is rewritten. If
        // no row matches, nothing changes and nothing is inserted.
        statement.bindText(6, entity.id)
    }
}
