/*
 * Builds and holds the app's shared services for the lifetime of one application context.
 * Notification helpers that need only the context are made at construction. Every repository and
 * the registration manager is made on first access and then reused. Recording and review fall back
 * to in-memory fakes when Supabase is not configured. applicationScope is the long-lived coroutine
 * scope for work that outlives a screen.
 */
package com.example.core.di

import android.content.Context
import com.example.core.notifications.NotificationOpenCoordinator
import com.example.core.notifications.NotificationRegistrationManager
import com.example.core.notifications.NotificationRegistrationStore
import com.example.core.notifications.SystemNotificationPublisher
import com.example.data.fake.FakeRecordingRepository
import com.example.data.fake.FakeReviewRepository
import com.example.data.remote.SupabaseAnalyticsRepository
import com.example.data.remote.SupabaseAppSettingsRepository
import com.example.data.remote.SupabaseAuthRepository
import com.example.data.remote.SupabaseConsentRepository
import com.example.data.remote.SupabaseNotificationRepository
import com.example.data.remote.SupabaseProvider
import com.example.data.remote.SupabaseRecordingRepository
import com.example.data.remote.SupabaseReviewRepository
import com.example.data.remote.SupabaseRewardRepository
import com.example.data.remote.SupabaseSupportRepository
import com.example.data.remote.SupabaseTaskRepository
import com.example.data.remote.SupabaseTelemetryRepository
import com.example.data.remote.SupabaseUserRepository
import com.example.domain.repository.AnalyticsRepository
import com.example.domain.repository.AppSettingsRepository
import com.example.domain.repository.AuthRepository
import com.example.domain.repository.ConsentRepository
import com.example.domain.repository.NotificationRepository
import com.example.domain.repository.RecordingRepository
import com.example.domain.repository.ReviewRepository
import com.example.domain.repository.RewardRepository
import com.example.domain.repository.SupportRepository
import com.example.domain.repository.TaskRepository
import com.example.domain.repository.TelemetryRepository
import com.example.domain.repository.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The app's object graph, created once by TadwinApplication. Members that reach the Supabase client
 * are lazy, so the client is built on first use, not at process start.
 */
class AppContainer(context: Context) {
    /**
     * Only the application context is kept, so the container never holds an Activity.
     */
    private val appContext = context.applicationContext
    /**
     * A getter, not a stored value, so SupabaseProvider.client is read only when a lazy member is
     * first built.
     */
    private val client get() = SupabaseProvider.client

    /**
     * SupervisorJob keeps one failing child from cancelling the others. Work runs on the IO
     * dispatcher and nothing in the container cancels it.
     */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * These are built eagerly; they take only the context, not the client.
     */
    val systemNotificationPublisher = SystemNotificationPublisher(appContext)
    val notificationRegistrationStore = NotificationRegistrationStore(appContext)
    val notificationOpenCoordinator = NotificationOpenCoordinator()
    /**
     * Lazy because it needs the client. It wraps the same eager store instance created above.
     */
    val notificationRegistrationManager by lazy { NotificationRegistrationManager(client, notificationRegistrationStore) }

    val telemetryRepository: TelemetryRepository by lazy { SupabaseTelemetryRepository(client, appContext) }
    val analyticsRepository: AnalyticsRepository by lazy { SupabaseAnalyticsRepository(client) }
    val authRepository: AuthRepository by lazy { SupabaseAuthRepository(client) }
    val userRepository: UserRepository by lazy { SupabaseUserRepository(client) }
    val consentRepository: ConsentRepository by lazy { SupabaseConsentRepository(client) }
    val taskRepository: TaskRepository by lazy { SupabaseTaskRepository(client) }
    /**
     * Only recording and review check isConfigured; the other repositories always get the real
     * client. Building the recording repository also builds telemetryRepository.
     */
    val recordingRepository: RecordingRepository by lazy {
        if (SupabaseProvider.isConfigured) SupabaseRecordingRepository(client, telemetryRepository, appContext) else FakeRecordingRepository()
    }
    val reviewRepository: ReviewRepository by lazy {
        if (SupabaseProvider.isConfigured) SupabaseReviewRepository(client) else FakeReviewRepository()
    }
    val rewardRepository: RewardRepository by lazy { SupabaseRewardRepository(client) }
    val appSettingsRepository: AppSettingsRepository by lazy { SupabaseAppSettingsRepository(client) }
    val supportRepository: SupportRepository by lazy { SupabaseSupportRepository(client) }
    val notificationRepository: NotificationRepository by lazy { SupabaseNotificationRepository(client) }
}
