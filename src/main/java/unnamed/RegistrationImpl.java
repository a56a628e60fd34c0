/*
 * Drives device registration and lifecycle state updates. performRegistration compares the stored
 * User with the current device state to pick a RegistrationEvent, then either broadcasts NO_CHANGE
 * directly or queues a RegisterTask through EngageApp.submitTask; performLifecycleAction queues an
 * UpdateStateTask the same way. The static helpers serve those tasks' listeners:
 * handleRegistrationResult saves the user after a reply and handleUserRemoved clears its
 * notifications. queueFailedUpdate records failed logouts and deregistrations as a JSON map of
 * user id to event under "updateStateQueue", which reset replays through
 * EngageApp.notifyUserStateChange.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Implementation class for registration-related functionality.
 *
 */
public final class RegistrationImpl implements AccountTaskHandler {

	/**
	 * Used by the instance methods for EngagePreferences lookups; performRegistration and
	 * performLifecycleAction use the context passed to them instead.
	 */
	public final Context context;

	public RegistrationImpl(final Context context) {
		this.context = context;
	}

	/**
	 * Enables the app first, then picks exactly one event. Within the re-registration branch,
	 * order sets precedence: push turned off, push turned on, push token, app version, OS version,
	 * SDK version, locale, then age. Only the first difference is reported, so a user whose app
	 * version and locale both changed gets APP_VERSION_CHANGED. NEW_REGISTRATION is the fallback
	 * when neither of the first two conditions holds.
	 */
	@Override
	public void performRegistration(final Context context, final UUID userId, final RegistrationState userType, final User user) {
		EngageApp.setEnabled(true);

		boolean staleRegistration = false;
		final RegistrationEvent event;

		// A null user registering as ANONYMOUS always counts as a first anonymous registration.
		if (null == user && RegistrationState.ANONYMOUS.equals(userType)) {
			event = RegistrationEvent.ANONYMOUS_REGISTRATION;
			String.format(Locale.US, "Registration Event=%s", event);
		} else if (null != user && userType.equals(user.getRegistrationState()) || !RegistrationState.AUTHENTICATED.equals(userType)) {
			// If this is a re-registration of the same user and state, determine what changed
			if (null != user && user.pushEnabled && !EngageUtil.canShowNotifications(context)) {
				// Push was on at the last registration but EngageUtil.canShowNotifications now
				// reports false.
				event = RegistrationEvent.PUSH_DISABLED;
				String.format(Locale.US, "Registration Event=%s", event);
			} else if (null != user && !user.pushEnabled && EngageUtil.canShowNotifications(context)) {
				event = RegistrationEvent.PUSH_ENABLED;
				String.format(Locale.US, "Registration Event=%s", event);
			} else if (!TextUtils.isEmpty(user.pushToken) && !TextUtils.isEmpty(EngageApp.getFcmToken()) && !EngageUtil.hashSha512(EngageApp.getFcmToken()).equalsIgnoreCase(user.pushToken)) {
				event = RegistrationEvent.PUSH_TOKEN_CHANGED;
				String.format(Locale.US, "Registration Event=%s", event);
			} else if (!EngageUtil.getAppVersion(context).equalsIgnoreCase(EngageUtil.removeNonDigitChars(user.appVersion))) {
				// Non-digit characters are stripped from the stored version before it is compared
				// with EngageUtil.getAppVersion.
				event = RegistrationEvent.APP_VERSION_CHANGED;
				String.format(Locale.US, "Registration Event=%s", event);
				// On an app version change, cancelUpdatedNotifications runs for this user before
				// any request is queued.
				ActiveNotificationStore.cancelUpdatedNotifications(context, user);
			} else if (!EngageUtil.getOsVersion().equalsIgnoreCase(user.osVersion)) {
				event = RegistrationEvent.OS_VERSION_CHANGED;
				String.format(Locale.US, "Registration Event=%s", event);
			} else if (!EngageUtil.getSdkVersion().equalsIgnoreCase(user.sdkVersion)) {
				event = RegistrationEvent.SDK_VERSION_CHANGED;
				String.format(Locale.US, "Registration Event=%s", event);
			} else if (!TextUtils.isEmpty(user.locale) && !EngageUtil.getIso3Language().equalsIgnoreCase(user.locale)) {
				event = RegistrationEvent.LOCALE_CHANGED;
				String.format(Locale.US, "Registration Event=%s", event);
			} else {
				// A timestamp of 0 means none was recorded and is never stale. Otherwise the age
				// is compared with ChannelDefaults.STALE_REGISTRATION_MILLIS.
				if (0 != user.registrationTimestamp && (System.currentTimeMillis() - user.registrationTimestamp) >= ChannelDefaults.STALE_REGISTRATION_MILLIS) {
					staleRegistration = true;
					String.format(
							"Stale registration. Last registered Date=%s, Threshold=%d days",
							ChannelDefaults.DATE_FORMAT.format(new Date(user.registrationTimestamp)),
							30);
				}

				if (staleRegistration) {
					event = RegistrationEvent.STATLE_REGISTRATION;
					String.format(Locale.US, "Registration Event=%s", event);
				} else {
					event = RegistrationEvent.NO_CHANGE;
					String.format(Locale.US, "Registration Event=%s", event);
				}
			}
		} else {
			event = RegistrationEvent.NEW_REGISTRATION;
			String.format(Locale.US, "Registration Event=%s", event);
		}

		// If there is no change in registration, do not register again with the server but call
		// registration status callback with NO_CHANGE and disable app.
		if (event == RegistrationEvent.NO_CHANGE) {
			// Even without a server call, an authenticated user is recorded as the last
			// authenticated user id, as an authenticated success in handleRegistrationResult would
			// do.
			if (userType == RegistrationState.AUTHENTICATED && user != null) {
				EngagePreferences.getInstance(context).saveLastAuthenticatedUserId(user.getUserId());
			}

			// Process any pending unregistered notification
			processPendingNotification(user);

			// The app is disabled only after the pending notification has been handled.
			EngageApp.setEnabled(false);
			EngageUtil.broadcastRegistrationStatus(context, RegistrationStatus.NO_CHANGE, user, RegistrationEvent.NO_CHANGE, ErrorCode.SUCCESS);
			return;
		}

		// Otherwise schedule a registration request
		final EngageApp.Task queuedTask = new EngageApp.Task(ChannelDefaults.RegistrationType.REGISTRATION);
		// The userId given by the caller, possibly null, is passed on as is; RegisterTask resolves
		// it only when it runs.
		queuedTask.runnable = new RegisterTask(this, userId, user, context, event, userType);
		// The queued task carries the RegisterTask and the REGISTRATION type. It is handed to
		// EngageApp.submitTask.
		EngageApp.submitTask(queuedTask);
	}

	/**
	 * Null user: nothing happens. A cached notification is handled only when its userId equals the
	 * current user's id. On either path the removal below then drops the cached entry, so a later
	 * registration does not handle it again. On a mismatch, Delivered and
	 * Pending_Notification_Mismatch events are
	 * attached and the cache is removed.
	 */
	public void processPendingNotification(User currentUser) {
		if (null == currentUser) {
			return;
		}

		// Check if there is a pending unregistered notification cached
		final JSONObject pendingUnregisteredNotification = EngagePreferences.getInstance(context).getPendingUnregisteredNotification();

		if (null != pendingUnregisteredNotification) {
			final String unregisteredNotificationUserId = pendingUnregisteredNotification.optString("userId");

			// A cached entry without a "userId" key reads as an empty string and so never matches
			// a UUID string; it takes the mismatch path.
			if (currentUser.getUserId().toString().equals(unregisteredNotificationUserId)) {
				// User has successfully registered. Process notification
				final NotificationHandlerImpl pendingNotificationHandler = new NotificationHandlerImpl(context);
				pendingNotificationHandler.handlePayload(pendingUnregisteredNotification);
				String.format(Locale.US, "Processed %s, JSON=%s", "pendingUnregisteredNotification", pendingUnregisteredNotification);
			} else {
				String.format(Locale.US, "%s UserId=%s does not match registered UserId=%s. Dropping notification", "pendingUnregisteredNotification", unregisteredNotificationUserId, currentUser.getUserId());

				try {
					// Parse and attach failures are caught and only logged; the cached entry is
					// still removed afterwards because the removal sits outside the try.
					final BaseNotification pendingNotification = BaseNotification.parse(
							pendingUnregisteredNotification, BaseNotification.class);

					if (null != pendingNotification) {
						final DeliveryEvent deliveredEvent = new DeliveryEvent(context, "Delivered", pendingNotification);
						final DeliveryEvent mismatchEvent = new DeliveryEvent(context, "Pending_Notification_Mismatch", pendingNotification);

						final NotificationSink notificationSink = new NotificationSinkImpl();
						notificationSink.attach(context, deliveredEvent);
						notificationSink.attach(context, mismatchEvent);
					}
				} catch (final Exception ignore) {
					String.format(Locale.US, "Error processing mismatched pending notification DR. Payload=%s", pendingUnregisteredNotification);
					Log.w("ENGAGE-RegistrationImpl", "Error processing mismatched pending notification DR");
				}
			}

			// Reset the unregistered notification
			EngagePreferences.getInstance(context).removeKey("pendingUnregisteredNotification");
		}
	}

	/**
	 * Reads "updateStateQueue" as a JSON object that maps user-id strings to event values,
	 * converting each value with RegistrationEvent.fromValue. An absent or empty value, or any
	 * exception while parsing, yields an empty map. Each call returns a new map, so callers change
	 * storage only by writing the map back, as queueFailedUpdate and UpdateStateResponseListener
	 * do.
	 */
	public Map<String, RegistrationEvent> getFailedStateQueue() {
		final Map<String, RegistrationEvent> failedStateQueue = new HashMap<>();
		final EngagePreferences sdkPreferences = EngagePreferences.getInstance(context);
		if (!TextUtils.isEmpty(sdkPreferences.getStringOrEmpty("updateStateQueue"))) {
			try {
				final String failedStateQueueString = sdkPreferences.getStringOrEmpty("updateStateQueue");
				final JSONObject failedStateQueueJson = new JSONObject(failedStateQueueString);
				String.format(Locale.US, "Failed State Queue=%s", failedStateQueueJson);

				for (int i = 0; i < failedStateQueueJson.names().length(); i++) {
					final RegistrationEvent eventType = RegistrationEvent.fromValue(
							failedStateQueueJson.getString(failedStateQueueJson.names().getString(i)));

					failedStateQueue.put(failedStateQueueJson.names().getString(i), eventType);
				}

				return failedStateQueue;
			} catch (final Exception e) {
				Log.e("ENGAGE-RegistrationImpl", "Error getting failed update state queue ", e);
			}
		}
		return new HashMap<>();
	}

	/**
	 * Returns the record's id when there is a record; otherwise waits for referrer and smart-link
	 * processing and then prefers a stored referrer id over the temporary smart-link id.
	 */
	public UUID resolveUserId(final User currentUser) {
		if (currentUser != null) {
			return currentUser.getUserId();
		}

		UUID userId = null;
		if (currentUser == null) {
			// counter grows by 100 for each 100 ms sleep, so the wait is capped at 100 sleeps,
			// about ten seconds, while installReferrer is empty and neither flag is set.
			int counter = 0;
			final boolean referrerProcessed = EngagePreferences.getInstance(context).isReferrerProcessed();
			final boolean smartLinkProcessed = EngagePreferences.getInstance(context).prefs.getBoolean("processedPendingSmartLink", false);
			final String installReferrer = EngagePreferences.getInstance(context).getAppVersion();

			while (TextUtils.isEmpty(installReferrer) && !referrerProcessed && !smartLinkProcessed && counter < 10000) {
				try {
					Thread.sleep(100);
				} catch (final Exception e) {
					Log.i("ENGAGE-RegistrationImpl", "Error waiting for Google Play Referrer", e);
				}
				counter += 100;
			}

			SmartLinkImpl.waitForProcessing();

			// A referrer user id equal to the nil UUID is treated as absent; if neither id is
			// present the method returns null.
			if (currentUser == null && null != EngagePreferences.getInstance(context).getReferrerUserId() &&
					!EngageUtil.getNilUuid().equals(EngagePreferences.getInstance(context).getReferrerUserId())) {

				userId = EngagePreferences.getInstance(context).getReferrerUserId();
				Log.i("ENGAGE-RegistrationImpl", "Registering with referred userId");
				String.format(Locale.US, "Registering with referred UserId=%s", userId);
			} else if (!TextUtils.isEmpty(EngagePreferences.getInstance(context).getStringOrEmpty("temporarySmartLinkUserId"))) {
				// UUID.fromString throws IllegalArgumentException for a malformed stored id; when
				// called from RegisterTask this ends in its catch and a FAILED broadcast.
				userId = UUID.fromString(EngagePreferences.getInstance(context).getStringOrEmpty("temporarySmartLinkUserId"));
				Log.i("ENGAGE-RegistrationImpl", String.format(Locale.US, "Registering with %s", "temporarySmartLinkUserId"));
				String.format(Locale.US, "Registering with %s UserId=%s", "temporarySmartLinkUserId", userId);
			}
		}

		return userId;
	}

	/**
	 * Any exception from the RegistrationResponse constructor is turned into a FAILED response, so
	 * callers always receive a non-null response.
	 */
	public static RegistrationResponse parseRegistrationResponse(Context context, JSONObject jsonObject) {
		String.format("Registration Response=%s", jsonObject);
		RegistrationResponse response;
		try {
			response = new RegistrationResponse(context, jsonObject);
		} catch (final Exception e) {
			response = new RegistrationResponse(RegistrationStatus.FAILED);
		}
		return response;
	}

	/**
	 * user must be non-null. Notifications are cleared only for a user EngagePreferences knows. The
	 * state change itself always goes out as an UpdateStateTask.
	 */
	@Override
	public void performLifecycleAction(
			final Context context, final User user, final RegistrationEvent newState, final boolean active) {
		String.format(
				Locale.US, "Updating State for UserId=%s, NewState=%s, Active=%s",user.getUserId(), newState, active);

		if (EngagePreferences.getInstance(context).hasUser(user.getUserId())) {
			NotificationHandlerImpl.clearNotifications(context, newState, user);
		}

		// The UpdateStateTask carries the user and the new state; it runs whenever EngageApp
		// processes the submitted REGISTRATION task.
		final EngageApp.Task queuedTask = new EngageApp.Task(new UpdateStateTask(this, context, newState, active, user));
		queuedTask.type = ChannelDefaults.RegistrationType.REGISTRATION;

		EngageApp.submitTask(queuedTask);
	}

	/**
	 * Replays every stored failed update: LOGOUT entries are sent with active true, DEREGISTRATION
	 * entries with active false, and any other event is dropped without a call. Replay order
	 * follows HashMap key order and is therefore unspecified.
	 */
	@Override
	public void reset() {

		// Retry failed update calls if there is a failed queue and logout user
		final Map<String, RegistrationEvent> failedStateQueue = getFailedStateQueue();

		if (failedStateQueue.size() > 0) {
			final List<String> failedUserIdKeys = new ArrayList<String>(failedStateQueue.keySet());
			// Each pass takes the first remaining key and removes it from both the list and the
			// map, so the loop runs once per key.
			while (failedStateQueue.size() > 0) {
				final String unregisteredUserKey = failedUserIdKeys.get(0);
				String.format("Retrying Logout/De-registration: %s", unregisteredUserKey);

				if (RegistrationEvent.LOGOUT.equals(failedStateQueue.get(unregisteredUserKey))) {
					EngageApp.notifyUserStateChange(UUID.fromString(unregisteredUserKey), failedStateQueue.get(unregisteredUserKey), true);
				} else if (RegistrationEvent.DEREGISTRATION.equals(failedStateQueue.get(unregisteredUserKey))) {
					EngageApp.notifyUserStateChange(UUID.fromString(unregisteredUserKey), failedStateQueue.get(unregisteredUserKey), false);
				}
				failedUserIdKeys.remove(0);
				failedStateQueue.remove(unregisteredUserKey);
			}
			// The stored queue is removed as soon as every entry has been handed to
			// notifyUserStateChange, whatever those calls later do.
			EngagePreferences.getInstance(context).removeKey("updateStateQueue");
		}
	}

	/**
	 * Always disables the app, saves currentUser (when there is one) and broadcasts with
	 * ErrorCode.SUCCESS, whatever the status. On FAILED, a stored user's retry count is incremented.
	 */
	public static void handleRegistrationResult(
			final RegistrationImpl registrationImpl, final Context context, final RegistrationResponse response,
			final RegistrationRequest registrationPayload, User currentUser) {
		EngageApp.setEnabled(false);
		Log.i("ENGAGE-RegistrationImpl", String.format("Registration Status=%s", response.status));

		// Update the last successful registration in shared prefs
		if (response.status == RegistrationStatus.SUCCESS) {
			if (null == currentUser) {
				currentUser = new User();
			}

			currentUser.registrationRetry = 0;
			currentUser.registrationState = registrationPayload.userType;

			// A response without a userId keeps whatever id the user already holds.
			if (null != response.userId) {
				currentUser.userId = response.userId;
			}

			EngagePreferences.getInstance(context).putStringAsync("appVersion", registrationPayload.appVersion);
			currentUser.appVersion = registrationPayload.appVersion;
			currentUser.osVersion = registrationPayload.osVersion;
			currentUser.pushEnabled = registrationPayload.notificationStatus;
			// Only the SHA-512 hash of the push token is kept; performRegistration hashes the
			// current FCM token to compare with it.
			currentUser.pushToken = EngageUtil.hashSha512(registrationPayload.pushToken);
			currentUser.sdkVersion = registrationPayload.sdkVersion;
			currentUser.locale = EngageUtil.getIso3Language();
			currentUser.registrationTimestamp = System.currentTimeMillis();

			// Reset any set campaign data
			if (null != currentUser.campaign) {
				currentUser.campaign = null;
			}

			// After an authenticated success the referrer and temporary smart-link ids are
			// dropped, so resolveUserId can no longer return them for a later registration without
			// a record.
			if (registrationPayload.userType == RegistrationState.AUTHENTICATED) {
				EngagePreferences.getInstance(context).removeKey("referrerUserId");
				EngagePreferences.getInstance(context).removeKey("temporarySmartLinkUserId");
				EngagePreferences.getInstance(context).saveLastAuthenticatedUserId(currentUser.getUserId());
			}

			// Load In-App
			if (null != response.inAppNotification) InAppNotificationManager.getInstance().enqueueNotification(context, response.inAppNotification);
		} else if (response.status == RegistrationStatus.FAILED && null != currentUser) {
			// Example: a FAILED status with registrationRetry 1 saves the user with 2.
			final int retry = currentUser.registrationRetry;
			currentUser.registrationRetry = retry + 1;
		}

		// A first registration that did not succeed has no user to save.
		if (null != currentUser) {
			EngagePreferences.getInstance(context).saveUser(currentUser);
		}

		// processPendingNotification returns at once when currentUser is null.
		if (registrationPayload.userType == RegistrationState.AUTHENTICATED) {
			registrationImpl.processPendingNotification(currentUser);
		}

		EngageUtil.broadcastRegistrationStatus(context, response.status, currentUser, registrationPayload.registrationEvent, ErrorCode.SUCCESS);
	}

	/**
	 * Used by both error listeners on HTTP 410 before the user is removed from preferences; user
	 * must be non-null. Both active notifications and in-app notifications are updated with the
	 * reason "User_Removed".
	 */
	public static void handleUserRemoved(final Context context, final User user) {
		ActiveNotificationStore.removeAllNotifications(context, "User_Removed", user);
		InAppNotificationManager.getInstance().updateForUser(context, user.getUserId(), "User_Removed");
	}

	/**
	 * Loads the stored queue, adds the user only if absent, so the first recorded event for a user
	 * is kept, and rewrites the whole map as JSON under "updateStateQueue". Example: a queued
	 * LOGOUT followed by a failed DEREGISTRATION for the same user leaves LOGOUT queued.
	 */
	public static void queueFailedUpdate(final RegistrationImpl registrationImpl, final User user, final RegistrationEvent newState) {
		final Map<String, RegistrationEvent> failedQueue = registrationImpl.getFailedStateQueue();

		if(!failedQueue.containsKey(user.getUserId().toString())) {
			failedQueue.put(user.getUserId().toString(), newState);
		} else {
			String.format(
					"Logout/deregister UserId=%s already exists in failed logout/deregister failed queue. Not adding to queue",
					user.getUserId());
		}
		final JSONObject jsonFailedStateQueue = new JSONObject();

		for (final String key : failedQueue.keySet()) {
			try {
				// A failure to add one entry is logged and the remaining entries are still
				// written.
				jsonFailedStateQueue.put(key, failedQueue.get(key));
			} catch (final Exception e) {
				Log.e("ENGAGE-RegistrationImpl", "Error adding to failed logout/deregister failed queue ", e);
			}
		}

		EngagePreferences.getInstance(registrationImpl.context).putStringAsync(
				"updateStateQueue", jsonFailedStateQueue.toString());
	}
}
