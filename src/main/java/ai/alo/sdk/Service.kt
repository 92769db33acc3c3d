package ai.alo.sdk

/**
 * Both constants are file-private and visible only within this file.
 */
private const val NotificationChannelId = "NorroRaServiceNotificationChannel"

private const val ServiceNotificationId = 1024
