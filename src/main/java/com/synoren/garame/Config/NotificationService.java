package com.synoren.garame.Config;

/** TournamentActivity keeps one; it posts its notifications itself (createNotificationInside). */
public class NotificationService {
}
