package com.example.presentation.navigation

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.Composable
import com.example.core.di.AppContainer
import com.example.core.utils.AppLanguageManager
import com.example.core.utils.tr
import com.example.domain.model.CollectionTrack
import com.example.domain.model.EnvironmentPolicy
import com.example.domain.model.RecordingTask
import com.example.presentation.profile.isContributorProfileComplete
import java.time.Year
import java.util.concurrent.CancellationException

/**
 * Compared by exact string equality, so a stored consent with any other version, older or newer,
 * counts as not current.
 */
private const val CURRENT_CONSENT_VERSION = "1.5"

internal val notificationDeferredRoutes = setOf(
    Screen.Splash.route,
    Screen.AuthDemo.route,
    Screen.OnboardingConsent.route,
    Screen.ProfileSetup.route,
)

@Composable
private fun recordingAdvice(task: RecordingTask): String = buildString {
    appendLine(
        when (task.environmentPolicy) {
            EnvironmentPolicy.QUIET_REQUIRED ->
                tr("• سجّل في مكان هادئ تمامًا وأوقف الموسيقى والتلفاز.", "• Enregistrez dans un lieu très calme, sans musique ni télévision.")
            EnvironmentPolicy.QUIET_PREFERRED ->
                tr("• اختر مكانًا هادئًا قدر الإمكان.", "• Choisissez un endroit aussi calme que possible.")
            EnvironmentPolicy.REALISTIC_REQUESTED ->
                tr("• سجّل في محيطك العادي؛ الضجيج الواقعي مطلوب، لكن تجنّب أصوات أشخاص آخرين الواضحة.", "• Enregistrez dans votre environnement habituel : le bruit réel est recherché, mais évitez les voix distinctes d’autres personnes.")
            EnvironmentPolicy.REALISTIC_ALLOWED ->
                tr("• يمكنك التسجيل في محيط عادي؛ قليل من الضجيج مقبول.", "• Vous pouvez enregistrer dans un environnement normal; un peu de bruit est accepté.")
        }
    )
    appendLine(
        when (task.collectionTrack) {
            CollectionTrack.ASR_READ ->
                tr("• اقرأ النص كما هو، دون تغيير الكلمات أو تصحيحها.", "• Lisez exactement le texte affiché, sans reformuler ni corriger les mots.")
            CollectionTrack.ASR_NATURAL ->
                tr("• أجب بكلامك الطبيعي بالدارجة، ولا تقرأ السؤال حرفيًا.", "• Répondez avec vos propres mots en Darija naturelle; ne lisez pas la question mot à mot.")
            CollectionTrack.AGENT_COMMAND ->
                tr("• خاطب مساعدًا افتراضيًا بطلب أو سؤال واحد واضح وطبيعي.", "• Adressez à un assistant imaginaire une demande ou une question unique, claire et naturelle.")
        }
    )
    appendLine(tr("• أمسك الهاتف على بعد 15 إلى 20 سم وتكلم بصوت طبيعي.", "• Tenez le téléphone à 15–20 cm et parlez avec une voix naturelle."))
    appendLine(tr("• لا تذكر اسمك أو رقم هاتفك أو أي معلومة حساسة.", "• Ne prononcez ni votre nom, ni votre téléphone, ni aucune information sensible."))
    // The last line uses append, not appendLine, so the advice text has no trailing newline.
    append(tr("• احترم المدة المطلوبة ويمكنك التوقف في أي وقت.", "• Respectez la durée demandée; vous pouvez arrêter à tout moment."))
}

internal suspend fun hasCurrentConsent(container: AppContainer, userId: String): Boolean =
    container.consentRepository.getConsent(userId)?.consentVersion == CURRENT_CONSENT_VERSION

internal suspend fun authenticatedDestination(container: AppContainer,
    userId: String,
    activityFrozen: Boolean): String = when {
    // Order matters: consent is checked first, so a frozen account without current consent still
    // lands on the consent screen, and frozen accounts never reach the profile-completeness check.
    !hasCurrentConsent(container, userId)
    -> Screen.OnboardingConsent.route
        activityFrozen -> Screen.Profile.route
        // The current year comes from the system clock and default time zone.
        isContributorProfileComplete(container.userRepository.getProfile(userId), Year.now().value) -> Screen.Home.route
            else -> Screen.ProfileSetup.route
            }

              // Wraps a remote call in a Result while letting coroutine cancellation propagate.
              internal suspend fun <T>
                guardedRemoteCall(block: suspend () -> T): Result<T> = try {
                Result.success(block())
                } catch (error: CancellationException) {
                    throw error
                    } catch (error: Exception) {
                        Result.failure(error)
                        }

                        internal fun logRemoteFailure(action: String, error: Throwable) {
                            // Only the exception's simple class name is logged; its message and
                            // stack trace are left out.
                            Log.w("TadwinRemote", "$action failed (${error.javaClass.simpleName}).")
                        }

                        private fun showTaskPendingMessage(context: Context) {
                            Toast.makeText(
                                context,
                                AppLanguageManager.tr("هذه المهمة مرسلة بالفعل وتنتظر المراجعة. يمكنك إعادتها بعد صدور القرار.", "Cette tâche a déjà été envoyée et attend sa révision. Vous pourrez la refaire après la décision."),
                                Toast.LENGTH_LONG,
                            ).show()
                        }
