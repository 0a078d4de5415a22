package au.com.melmeren.application.model.action;

import au.com.melmeren.ruleEngine.model.action.Action;

/**
 * Asks for a notification to the app; it carries nothing the engine reads.
 */
public class ApplicationNotificationAction extends Action {
}
