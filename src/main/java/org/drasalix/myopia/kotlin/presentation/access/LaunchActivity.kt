/*
 * Sends the app's entry launch to the right access screen according to the stored application
 * type. Until preferences mark the install referrer as completed, it first asks for an install
 * referrer check. PARENT and YOUNG open AccessActivity and CHILD opens AccessActivityChild, each
 * passing the launching intent's data string and clearing the task. An undefined type becomes
 * PARENT when a current profile exists; otherwise AccessActivity starts with no options or flags.
 */
package org.drasalix.myopia.kotlin.presentation.access

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.domain.models.ApplicationType
import org.drasalix.myopia.kotlin.receivers.InstallReferrerReceiver

class LaunchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The referrer check repeats on every launch until the completion flag is set.
        if (!App.sharedPreferencesManager.referrerCompleted) {
            InstallReferrerReceiver(this).checkInstallReferrer()
        }

        val applicationType = App.sharedPreferencesManager.applicationType

        when (applicationType) {
            ApplicationType.PARENT -> {
                // Combining CLEAR_TASK with NEW_TASK replaces the whole existing task, so Back
                // cannot return to this launcher activity.
                startActivity(
                    AccessActivity.newInstance(
                        this, AccessActivityOptions(
                            stringData = intent.dataString
                        )
                    ).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }

            ApplicationType.YOUNG -> {
                startActivity(
                    AccessActivity.newInstance(
                        this, AccessActivityOptions(
                            stringData = intent.dataString
                        )
                    ).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }

            ApplicationType.CHILD -> {
                startActivity(
                    AccessActivityChild.newInstance(
                        this, AccessActivityChildOptions(
                            stringData = intent.dataString
                        )
                    ).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }

            ApplicationType.NOT_DEFINED -> {
                // An existing profile means the app was already set up as a parent app
                if (App.currentProfile.code != 0) {
                    // Saving PARENT means later launches take the PARENT branch directly.
                    App.sharedPreferencesManager.applicationType = ApplicationType.PARENT
                    startActivity(
                        AccessActivity.newInstance(
                            this, AccessActivityOptions(
                                stringData = intent.dataString
                            )
                        ).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                    // Returning here stops the fallback start below from launching a second
                    // AccessActivity.
                    return
                }
                // Without a profile, the intent's data string is not forwarded and the back stack
                // is kept.
                startActivity(Intent(this, AccessActivity::class.java))
            }
        }
    }
}
