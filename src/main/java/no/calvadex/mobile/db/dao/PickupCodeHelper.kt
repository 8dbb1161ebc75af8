/*
 * Static helpers for the pickup code tables, reached through AppDatabase. One inserts a code and
 * sets the revealed-list flag, one stamps cancellation times in seconds, and one sets
 * exclude_suggestion on stored codes that match given codes by template, product, profile string
 * and valid area.
 */
package no.calvadex.mobile.db.dao

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import no.calvadex.mobile.base.PickupCodePrefs
import no.calvadex.mobile.db.AppDatabase
import no.calvadex.mobile.model.room.PickupCodeWrapper
import no.calvadex.mobile.util.Logger

/**
 * The private constructor leaves the companion object as the only way in.
 */
class PickupCodeHelper private constructor() {

    companion object PickupCodeOps {

        /**
         * The logging tag
         */
        val TAG: String = PickupCodeHelper::class.java.name

        /**
         * Inserts a pickup code into the pickup codes database
         *
         * @param context the current context
         * @param pcw the wrapped pickup code
         */
        fun insertPickupCode(context: Context, pcw: PickupCodeWrapper) {
            // The flag is set before the insert, so it stays set even if the insert throws.
            PickupCodePrefs.PickupCodePrefsHelper.setPickupCodeListRevealed(context, true)
            AppDatabase.getInstance(context, null).ticketDao().insertWithProfiles(pcw)
        }

        fun updateTimestamps(context: Context, id: Long, timestamp: Long) {
            // Marks the codes of the order as cancelled at the given time.
            // Converts milliseconds to seconds, so 1700000000123 is stored as 1700000000.
            AppDatabase.getInstance(context, null).ticketDao().setCancelled(id, timestamp / 1000)
        }

        fun updateSuggestions(
            context: Context,
            pickupCodes: MutableList<PickupCodeWrapper>,
            excludeSuggestion: Boolean
        ) {

            // An empty list returns before any timing or logging happens.
            if (pickupCodes.isEmpty()) {
                return
            }

            val now = System.currentTimeMillis()

            // Joins the profiles as profileId|count pairs separated by "|". For example, profiles
            // (1, 2) and (5, 1) give "1|2|5|1", the same shape that GROUP_CONCAT builds on the SQL
            // side.
            fun getProfileString(pcw: PickupCodeWrapper): String {
                val sb = StringBuilder()
                pcw.profiles.forEachIndexed { index, profile ->
                    sb.append("${profile.profileId}|${profile.count}")
                    if (index < pcw.profiles.size - 1) {
                        sb.append("|")
                    }
                }
                return sb.toString()
            }

            // Each wrapper runs its own UPDATE with fresh SQL and parameters, so a row matching
            // several wrappers is written once for each of them.
            pickupCodes.forEach {
                val profileString: String = getProfileString(it)

                val params = mutableListOf<String>()
                val sql = StringBuilder()

                // The subquery selects the matching ids, and each ? gets its value added to params
                // right beside it, so the two lists stay in order.
                sql.append(" _id IN (SELECT pc._id FROM pickup_codes pc")
                sql.append(" WHERE 1=1 AND")

                // product_template_id
                sql.append( " pc.product_template_id = ? AND")
                params.add(it.raw.productTemplateId.toString())

                // product_id
                sql.append( " pc.product_id = ? AND")
                params.add(it.raw.productId.toString())

                // profiles
                sql.append( " (SELECT GROUP_CONCAT(profile_id || '|' || count, '|') FROM pickup_code_profiles pcp WHERE pcp.pickup_code_id = pc._id) = ?")
                params.add(profileString)

                // validArea.appendWhere extends both the SQL and the params after the profile
                // clause, before the subquery is closed.
                it.validArea.appendWhere(sql, params)

                sql.append(")")

                val values = ContentValues()
                values.put("exclude_suggestion", excludeSuggestion)

                AppDatabase.getWritableDatabase(context)
                    .update("pickup_codes", SQLiteDatabase.CONFLICT_ABORT, values, sql.toString(), params.toTypedArray())

            }

            // The logged time covers all the updates together, not any single one.
            val diff = System.currentTimeMillis() - now
            Logger.logInfo(TAG, "Updated suggestions in pickup codes table in ${diff}ms")
        }

    }
}
