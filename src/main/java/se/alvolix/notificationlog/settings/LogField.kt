/*
 * Log fields, whose declaration order is the default display order.
 */
package se.alvolix.notificationlog.settings

enum class LogField { TIMESTAMP, APP_NAME, PACKAGE_NAME, ACTION, CONTENTS }
