package au.com.melmeren.point.net.engine

/** Whether the app is seen, runs a foreground service, or is in the background. */
enum class ViewState { FOREGROUND, FOREGROUND_SERVICE, BACKGROUND }
