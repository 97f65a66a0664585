/*
 * Runs two startup tasks. It first enables or disables the notification listener component from
 * the saved logging rules and per-app event overrides. It then starts a background thread that
 * drops stored settings for packages no longer installed and removes orphaned log images.
 */
package se.alvolix.notificationlog

import android.app.Application
import android.content.pm.PackageManager
import se.alvolix.notificationlog.data.EncryptedNotificationLogStore
import se.alvolix.notificationlog.settings.AppFilterSettingsStore
import se.alvolix.notificationlog.settings.LoggingRuleStore
import se.alvolix.notificationlog.settings.LoggingType
import se.alvolix.notificationlog.settings.NotificationListenerComponentController
import se.alvolix.notificationlog.settings.PerAppEventSettingsStore

class NotificationLogApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        synchronizeListenerComponent()
        Thread(::removeStaleAppStorage, "notification-log-storage-cleanup").start()
    }

    private fun synchronizeListenerComponent() {
        val currentRules = LoggingRuleStore(this).let {
            // Builds a map from every LoggingType to its saved rule.
            LoggingType.entries.associateWith(it::ruleFor)
        }
        val hasEventOverride = PerAppEventSettingsStore(this).hasEnabledEventOverride()
        NotificationListenerComponentController.update(this, currentRules, hasEventOverride)
    }

    private fun removeStaleAppStorage() {
        // A flags value of 0 requests no extra application info; only the package names are kept,
        // as the installed set the stores compare against.
        val installed = packageManager
            .getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
            .map { it.packageName }
            .toSet()
        AppFilterSettingsStore(this).removeUninstalledPackages(installed)
        PerAppEventSettingsStore(this).removeUninstalledPackages(installed)
        EncryptedNotificationLogStore(this).removeOrphanedImages()
    }
}
