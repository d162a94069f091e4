/*
 * Applies the same rating rules as GetProfileHabits but runs on UseCaseSync. Light, distance and
 * time are each checked against the ProfessionalConfiguration and marked GOOD or BAD. totalStatus
 * on the result merges the three into one Habit, and Right is always returned.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import javax.inject.Inject
import kotlin.math.roundToInt

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Habit
import org.drasalix.myopia.kotlin.domain.models.ProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCaseSync

class GetProfileHabitsSync @Inject constructor() :
    UseCaseSync<GetProfileHabitsSync.ReturnParams, GetProfileHabitsSync.Params>() {

    override suspend fun run(params: Params): Either<Failure, ReturnParams> {
        // Light and distance pass when they reach their minimum, inclusive, so a reading equal to
        // distanceToDevice is GOOD.
        val light = getHabit { params.lightMeasure >= params.professionalConfiguration.minLux }
        val distance =
            getHabit { params.distanceMeasure >= params.professionalConfiguration.distanceToDevice }
        // Time passes when it does not exceed maxDayTime, so the comparison is reversed.
        val time = getHabit { params.time <= params.professionalConfiguration.maxDayTime }
        return Either.Right(ReturnParams(distance, light, time))
    }

    /**
     * Only GOOD or BAD comes out here; REGULAR and NONE appear only through totalStatus.
     */
    private fun getHabit(executeCondition: () -> Boolean): Habit =
        if (executeCondition()) {
            Habit.GOOD
        } else {
            Habit.BAD
        }

    class Params(
        val distanceMeasure: Int, val lightMeasure: Int, val time: Int,
        val professionalConfiguration: ProfessionalConfiguration
    )

    class ReturnParams(
        val distance: Habit,
        val light: Habit,
        val time: Habit
    ) {
        val totalStatus: Habit
            get() {
                // The mean of the three sums is rounded. A mean of 0.5 rounds up to 1 and gives
                // REGULAR, while a rounded value outside 0 to 2 gives NONE.
                val result = (distance.sum + light.sum + time.sum) / 3
                return when (result.roundToInt()) {
                    0 -> Habit.BAD
                    1 -> Habit.REGULAR
                    2 -> Habit.GOOD
                    else -> Habit.NONE
                }
            }
    }
}
