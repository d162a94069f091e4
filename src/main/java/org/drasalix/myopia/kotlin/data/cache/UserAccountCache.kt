/*
 * Holds one optional user account with a minute-based expiry: the clock starts at construction and
 * restarts on each reassignment of account, and isExpiredOrNull turns true once timeInMin minutes
 * pass or no account is set.
 */
package org.drasalix.myopia.kotlin.data.cache

import java.util.concurrent.TimeUnit

import org.drasalix.myopia.kotlin.domain.models.UserAccount

class UserAccountCache (account: UserAccount?= null, val timeInMin: Long) {

    private var timeInit = System.currentTimeMillis()

    // Replacing the cached account restarts the expiry countdown
    var account: UserAccount? = account
        set(value) {
            field = value
            timeInit = System.currentTimeMillis()
        }

    fun isExpiredOrNull(): Boolean {
        // Whole minutes, truncated: 1 min 59 s counts as 1, so with timeInMin 2 the entry is still
        // valid.
        val time = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - timeInit)
        return (time >=timeInMin || account == null)
    }


}
