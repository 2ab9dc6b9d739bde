/*
 * Declares each navigation route once, as an object. Routes that contain a brace placeholder take
 * one path argument, and their createRoute builds the concrete path that navigate calls use.
 */
package com.example.presentation.navigation

/**
 * The app's routes. [route] is the pattern registered in the NavHost, so it is also what
 * `destination.route` reads back (the bottom bar and the frozen-account allow-list compare with
 * it); createRoute fills the argument in.
 */
sealed class Screen(val route: String) {
    object Splash : Screen("splash")
    object AuthDemo : Screen("auth")
    object OnboardingConsent : Screen("onboarding_consent")
    object ProfileSetup : Screen("profile_setup")
    object Home : Screen("home")
    object Tasks : Screen("tasks")
    /**
     * For example, createRoute("42") gives "tasks/42", which matches this pattern with taskId
     * "42". Plain "tasks" has no second segment, so it matches Tasks instead.
     */
    object TaskNotification : Screen("tasks/{taskId}") {
        /**
         * The id is inserted without encoding, so it must be a single path segment for the route
         * to match.
         */
        fun createRoute(taskId: String) = "tasks/$taskId"
    }
    object RecordingStudio : Screen("recording/{taskId}") {
        fun createRoute(taskId: String) = "recording/$taskId"
    }
    object Recordings : Screen("recordings")
    object Rewards : Screen("rewards")
    object GiftNotification : Screen("rewards/{entityId}") {
        fun createRoute(entityId: String) = "rewards/$entityId"
    }
    object Profile : Screen("profile")
    object ReviewerDashboard : Screen("reviewer")
    object Support : Screen("support")
    object SupportNotification : Screen("support/{ticketId}") {
        fun createRoute(ticketId: String) = "support/$ticketId"
    }
    object Notifications : Screen("notifications")
    object NotificationDetail : Screen("notifications/{notificationId}") {
        fun createRoute(notificationId: String) = "notifications/$notificationId"
    }
    object NotificationPreferences : Screen("notification_preferences")
    object Privacy : Screen("privacy")
    object Terms : Screen("terms")
    object About : Screen("about")
}
