package org.drasalix.myopia

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    @Test
    fun localizationFormatsAndTimeHelpers() {
        assertEquals("0:59", Localization.secondsToFormattedTime(59))
        assertEquals("1:01:01", Localization.secondsToFormattedTime(3661))
        assertEquals(10, Localization.secondsSince(System.currentTimeMillis() - 10_500))
        assertEquals("1995-05-15", Localization.DATE_SHORT_DASHES.format(Localization.DATE_API.parse("1995/05/15")!!))
        // The server's zone is GMT, whatever the device's zone is.
        assertEquals("01/01/1970", Localization.getDateDayMonthYearServerZone(0))
        assertEquals("00:00", Localization.getDateHoursMinutesServerZone(0))
    }

    @Test
    fun eitherDispatchesAndUseCasesAnswerOnTheMainThread() {
        val right: Either<Failure, Int> = Either.Right(2)
        val left: Either<Failure, Int> = Either.Left(Failure.NetworkConnection)
        assertEquals(3, right.either({ -1 }, { it + 1 }))
        assertEquals(-1, left.either({ -1 }, { it + 1 }))

        val double = object : UseCase<Int, Int>() {
            override suspend fun run(params: Int) = Either.Right(params * 2)
        }
        var result: Either<Failure, Int>? = null
        var onMainThread = false
        double.execute({ result = it; onMainThread = Looper.myLooper() == Looper.getMainLooper() }, 21, CoroutineScope(Dispatchers.Default))
        LocalBackend.idleUntil { result != null }
        assertEquals(Either.Right(42), result)
        assertTrue(onMainThread)
    }

    @Test
    fun preferencesKeepTheAccountAndTheCurrentProfile() {
        val prefs = App.sharedPreferencesManager
        assertEquals(ServerSharedPreferencesManager.UPDATE_NO_PENDING, prefs.pendingUpdate)
        assertNull(prefs.userDataAccount)

        val child = Profile.empty().copy(code = 7, name = "Ana")
        prefs.userDataAccount = UserAccount(1, 1, "Eva", "Lopez", "eva@example.org", "", "s3", listOf(child))
        prefs.currentProfileCode = 7
        assertEquals("eva@example.org", prefs.userDataAccount!!.email)
        assertEquals("Ana", App.currentProfile.name)
        assertEquals("Eva", App.currentUserAccount.firstname)

        prefs.userDataAccount = null
        assertNull(prefs.userDataAccount)
        assertEquals(UserAccount.empty(), App.currentUserAccount)
    }

    @Test
    fun aChildsAgeCountsOnlyTheBirthdaysAlreadyReached() {
        val tomorrowTenYearsAgo = Calendar.getInstance().apply { add(Calendar.YEAR, -10); add(Calendar.DAY_OF_YEAR, 1) }
        val child = Profile.empty().copy(birthday = Localization.DATE_API.format(tomorrowTenYearsAgo.time))
        assertEquals(9, child.getAgeFromDateOfBirth())
    }
}
