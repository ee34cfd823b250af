/*
 * Prepared update that rewrites the key, at and json columns of an activity row from an
 * ActivityRow.
 */
package app.aldebex.senior.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class ActivityUpdateAdapter : EntityDeleteOrUpdateAdapter<ActivityRow>() {
    protected override fun createQuery(): String = "UPDATE `activity` SET `key` = ?,`at` = ?,`json` = ? WHERE `key` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ActivityRow) {
        statement.bindText(1, entity.key)
        statement.bindLong(2, entity.at)
        statement.bindText(3, entity.json)
        // The key is bound twice: once as the new value and once in the WHERE clause. The row is
        // therefore found by its current key, and the key itself is rewritten unchanged.
        statement.bindText(4, entity.key)
    }
}
