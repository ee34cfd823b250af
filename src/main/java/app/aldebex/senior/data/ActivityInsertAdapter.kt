/*
 * Binds an ActivityRow into a prepared insert on the activity table, writing key, timestamp and
 * JSON text into the three placeholders.
 */
package app.aldebex.senior.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ActivityInsertAdapter : EntityInsertAdapter<ActivityRow>() {
    protected override fun createQuery(): String = "INSERT INTO `activity` (`key`,`at`,`json`) VALUES (?,?,?)"

    /**
     * Bind indexes are one-based and must follow the column order in createQuery.
     */
    protected override fun bind(statement: SQLiteStatement, entity: ActivityRow) {
        statement.bindText(1, entity.key)
        statement.bindLong(2, entity.at)
        statement.bindText(3, entity.json)
    }
}
