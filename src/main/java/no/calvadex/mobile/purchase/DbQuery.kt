/*
 * Runs a ticket query as raw SQL against the product DAO, packaged as a function that takes a
 * Context.
 */
package no.calvadex.mobile.purchase

import android.content.Context
import androidx.sqlite.db.SimpleSQLiteQuery
import no.calvadex.mobile.db.AppDatabase
import no.calvadex.mobile.db.query.TicketQuery

class DbQuery(private val query: TicketQuery) : (Context) -> Any? {
    override fun invoke(context: Context): Any? {
        val database = AppDatabase.companion.getDatabase(
            context,
            null
        )
        // The SQL text is exactly what query.toSql() produces.
        return database.productDao()
            .queryTicketData(SimpleSQLiteQuery(query.toSql()))
    }
}
