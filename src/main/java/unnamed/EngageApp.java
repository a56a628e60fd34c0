/*
 * Static entry point that initializes the SDK, registers and deregisters users, authenticates
 * against the auth endpoint and runs work on a single background thread. initialize, or
 * ensureInitialized as a fallback, must set appContext before register, which otherwise throws.
 * Work is wrapped in numbered Task objects and submitted to the executor; tasks that need
 * authentication wait in pendingTasks until authenticate finds a valid stored token or its Volley
 * request succeeds, after which drainPendingTasks submits them. All state is static and shared:
 * authInProgress and authRetryCount bound the auth attempts, and onTaskCompleted shuts the
 * executor down after the newest task, to be recreated on the next submission.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.cybemex.engage.AppInstallJobIntentService;
import com.cybemex.engage.NotificationEventJobIntentService;
import com.cybemex.engage.SmartLinkJobIntentService;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class EngageApp {

    /**
     * Filled with the thread id, so a thread with id 12 is named ENGAGE_EXECUTOR_12.
     */
    private static final String EXECUTOR_NAME_FORMAT = "ENGAGE_EXECUTOR_%d";
    /**
     * Each Task takes the next value from incrementAndGet, so the first task gets id 1;
     * onTaskCompleted compares a finished id against the current value.
     */
    public static AtomicLong taskIdCounter = new AtomicLong();

    /**
     * Guards draining and cancelling of pendingTasks so that drainPendingTasks and
     * cancelTasksOfType never run over the queue at the same time.
     */
    public static final Object taskLock = new Object();

    public static EngageConfig config;
    public static AppInstallCallback listener;
    public static Context appContext;
    public static String fcmToken;
    public static String apiKey;
    public static boolean enabled;
    public static boolean initialized;
    /**
     * Set before the auth request is submitted and cleared in each response callback and on a
     * setup exception, so at most one auth request is started at a time through authenticate.
     */
    public static boolean authInProgress;
    /**
     * Incremented once per auth request and reset on success or when the API key or app version
     * changes; once it exceeds 3, authenticate gives up.
     */
    public static int authRetryCount;
    public static boolean pollingEnabled = true;
    /**
     * Written to preferences as the polling state only on the first initialize, when no last
     * polled date exists yet.
     */
    public static boolean initialPollingDelayEnabled;
    /**
     * Copied into preferences during initialize, and register reads the stored preference rather
     * than this field, so the setter takes effect only when called before initialize.
     */
    public static boolean anonymousRegistrationsEnabled = true;
    /**
     * Single-thread executor, created lazily by ensureExecutor and recreated whenever it has been
     * shut down.
     */
    public static ExecutorService executor;
    /**
     * Tasks waiting for authentication or for a usable executor; emptied only by drainPendingTasks
     * and cancelTasksOfType.
     */
    public static ConcurrentLinkedQueue<Task> pendingTasks = new ConcurrentLinkedQueue<>();
    /**
     * Maps task ids to futures; entries are added only by drainPendingTasks and removed when a
     * task completes or is cancelled.
     */
    public static ConcurrentMap<Long, Future<?>> submittedFutures = new ConcurrentHashMap<>();

    /**
     * Initializes the SDK with its API key and an optional callback for deferred deep links.
     *
     * @param context      the context
     * @param engageApiKey the API key
     * @param callback     callback used to receive deferred deep links
     */
    public static void initialize(
            Context context,
            String engageApiKey,
            AppInstallCallback callback) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        // TextUtils.isEmpty rejects both null and an empty key.
        if (TextUtils.isEmpty(engageApiKey)) {
            throw new IllegalArgumentException("engageApiKey cannot be null");
        }
        // Activity lifecycle callbacks can be registered only through an Application, so for any
        // other context this step is skipped.
        if (context instanceof Application) {
            Application application = (Application) context;
            application.registerActivityLifecycleCallbacks(ActivityProvider.getCallbacks());
        }

        // initialize core component
        FirebaseApp.initializeApp(context);
        // The application context is kept rather than the passed context, which may be a
        // shorter-lived one.
        appContext = context.getApplicationContext();
        apiKey = engageApiKey;
        listener = callback;

        initializeComponents(context);

        // Save the anonymousRegistrationsEnabled flag
        EngagePreferences.getInstance(context).setBoolean("anonymousRegistrationsEnabled", anonymousRegistrationsEnabled);

        // A random device instance id is generated once and reused afterwards; it is sent as the
        // Device-Instance-Id header on auth requests.
        if (EngagePreferences.getInstance(context).getDeviceInstanceId() == null) {
            EngagePreferences.getInstance(context).putStringAsync("deviceInstanceId", UUID.randomUUID().toString());
        }

        if (EngagePreferences.getInstance(context).getLastPolledDate() == null) {
            // 604800 seconds is seven days, so a first initialize at time T milliseconds saves T +
            // 604,800,000 as the last polled date.
            Date futureDate = new Date(new Date().getTime() +
                    TimeUnit.SECONDS.toMillis(604800L));

            // Set the last polled date in the future so that polling starts only after the initial delay
            EngagePreferences.getInstance(context).saveLastPolledDate(futureDate.getTime());

            // Set default initial polling state
            EngagePreferences.getInstance(context).setPollingEnabled(initialPollingDelayEnabled);

            String.format(Locale.US,
                    "Delaying initial in app notification polling. InitialPollingDelay=%d, LastPolledDate=%s",
                    604800,
                    futureDate);
        }

        ActiveNotificationStore.init(context);

        // The stored apiKey preference holds the hash of a key the server rejected with 401, and
        // it is removed after a successful auth. A different key therefore clears authFailed and
        // gets fresh retries, while the same rejected key keeps its failed state.
        String apiKeySHASum = EngageUtil.hashSha512(apiKey);
        String hashedApiKey = EngagePreferences.getInstance(context).getStringOrNull("apiKey");

        if (!apiKeySHASum.equals(hashedApiKey)) {
            EngagePreferences.getInstance(context).setBoolean("authFailed", false);
            authRetryCount = 0;
        }

        // Reset a pending update state queue
        if (!TextUtils.isEmpty(EngagePreferences.getInstance(context).getStringOrEmpty("updateStateQueue"))) {
            new RegistrationImpl(context).reset();
        }

        List<User> users = EngagePreferences.getInstance(context).getUsers();
        // A non-null list, even an empty one, takes the install path; only a null list falls
        // through to the pending smart link lookup.
        if (users != null) {
            AppInstallJobIntentService.enqueueInstall(context, null);
            NotificationEventJobIntentService.enqueueRetry(context);
            // ReRegister any already registered users
            reRegisterStoredUsers();

            //Check if App Version has changed
            String appVersion = EngageUtil.getAppVersion(context);
            // The stored app version differs from the running one, so the app was updated: auth
            // state is reset and the tracked version decides whether update handling runs.
            if (!EngagePreferences.getInstance(context).getAppVersion().equalsIgnoreCase(appVersion)) {
                EngagePreferences.getInstance(context).setBoolean("authFailed", false);
                authRetryCount = 0;
                String trackedAppVersion = EngageUtil.removeNonDigitChars(EngagePreferences.getInstance(appContext).getStringOrEmpty("trackedAppVersion"));
                String currentAppVersion = EngageUtil.getAppVersion(appContext);
                if (!trackedAppVersion.equalsIgnoreCase(currentAppVersion)) {
                    SmartLink smartLink =
                            EngagePreferences.getInstance(appContext).getPendingSmartLink(true);
                    // A pending smart link is delivered to the listener right away, and the update
                    // is enqueued without a listener, so the callback is not fired a second time;
                    // the deferred deep link is then processed.
                    if (smartLink != null) {
                        if (listener != null) {
                            listener.onResult(smartLink, null);
                        }
                        AppInstallJobIntentService.enqueueAppUpdate(appContext, null, false);
                        SmartLinkJobIntentService.enqueueDeferredDeeplink(appContext, smartLink);
                        return;
                    }
                    // With no pending smart link, the update job receives the listener instead.
                    AppInstallJobIntentService.enqueueAppUpdate(appContext, listener, true);
                }
            } else {
                // The app version is unchanged, so a pending smart link cannot be honored; the
                // listener receives an APP_NOT_UPDATED error carrying the link's short URL as a
                // fallback.
                SmartLink smartLink = EngagePreferences.getInstance(appContext).getPendingSmartLink(true);
                if (listener != null && smartLink != null) {
                    Uri backupSmartLink = Uri.parse(smartLink.getShortUrl());
                    SmartLinkError errorResult = new SmartLinkError(SmartLinkError.ErrorType.APP_NOT_UPDATED, "The SmartLink is incompatible and the user did not update the app to the latest version", backupSmartLink);
                    listener.onResult(null, errorResult);
                }
                return;
            }
        } else {
            SmartLinkJobIntentService.enqueuePendingSmartLink(appContext, listener);
        }
    }

    public static void setAnonymousRegistrationsEnabled(boolean enabled) {
        anonymousRegistrationsEnabled = enabled;
    }

    /**
     * Registers the given user as an authenticated user.
     *
     * @param context the context
     * @param userId  the user id
     */
    public static void login(Context context, UUID userId) {
        // ensureInitialized sets appContext if needed, so the register call below does not throw
        // for a missing context.
        ensureInitialized(context);
        if (userId == null) {
            throw new IllegalArgumentException("userId cannot be null");
        }
        // Submitted without the auth gate; see submitTask.
        register(userId, RegistrationState.AUTHENTICATED);
    }

    public static Context getContext() {
        return appContext;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns true when a valid auth token is stored; otherwise starts authentication on the
     * executor, unless it is already running or the retry limit is exceeded, and returns false.
     */
    public static boolean authenticate() {
        // The counter is incremented before each request, so calls with counts 0 to 3 each start a
        // request, four in all, and the fifth call, seeing 4, marks auth as failed, cancels queued
        // registrations and broadcasts the failure.
        if (authRetryCount > 3) {
            EngagePreferences.getInstance(appContext).setBoolean("authFailed", true);
            cancelTasksOfType(ChannelDefaults.RegistrationType.REGISTRATION);
            Log.w("ENGAGE-Main", "Auth retry count exceeded. Not retrying");
            EngageUtil.broadcastRegistrationStatus(appContext, RegistrationStatus.FAILED, null, null, ErrorCode.AUTHENTICATION_FAILED);
            return false;
        }

        // Created here because the auth runnable below is submitted to it.
        ensureExecutor();

        // A request is already running; the caller gets false and typically queues its work until
        // that request finishes.
        if (authInProgress) {
            return false;
        }

        AuthToken authResponse = EngagePreferences.getInstance(appContext).getAuthToken();
        if (authResponse != null && authResponse.isSuccess()) {
            Date currentDate = new Date();
            // Date.after is strict, so a token whose expiration equals the current time is still
            // accepted.
            if (!currentDate.after(authResponse.expirationDate)) {
                return true;
            }
        }

        // Both are updated before submission so that a concurrent call sees the request as in
        // progress and the count includes this attempt.
        authInProgress = true;
        authRetryCount++;

        executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.i("ENGAGE-Main", "EOA started");
                try {
                    RequestQueue queue = RequestQueueHolder.getInstance(getAppContext()).getRequestQueue();
                    // Request a string response from the provided URL.
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, ChannelDefaults.AUTH_URL,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // Cleared first so that any call made from here on, including
                                    // a retry, can start a new request.
                                    clearAuthInProgress();
                                    Log.i("ENGAGE-Main", "EOA complete");
                                    try {
                                        final JSONObject jsonResponse = new JSONObject(response);
                                        final AuthToken authResponse = new AuthToken(jsonResponse);
                                        // On success the raw response is stored as the auth token,
                                        // authFailed and the rejected key hash are cleared, and
                                        // queued tasks are drained, which now finds the valid
                                        // token.
                                        if (authResponse.isSuccess()) {
                                            resetAuthRetries();
                                            EngagePreferences.getInstance(getAppContext()).putStringAsync("authToken", response);
                                            EngagePreferences.getInstance(getAppContext()).setBoolean("authFailed", false);
                                            EngagePreferences.getInstance(getAppContext()).removeKey("apiKey");
                                            processPendingTasks();
                                        } else {
                                            EngageUtil.broadcastRegistrationStatus(getAppContext(), RegistrationStatus.FAILED, null, null, ErrorCode.AUTHENTICATION_FAILED);
                                        }
                                    } catch (Exception e) {
                                        Log.e("ENGAGE-Main", "EOA failed");
                                        Log.e("ENGAGE-Main", "Authentication failed", e);
                                        EngageUtil.broadcastRegistrationStatus(getAppContext(), RegistrationStatus.FAILED, null, null, ErrorCode.AUTHENTICATION_FAILED);
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            clearAuthInProgress();
                            String.format("Auth flow Error=%s", error);
                            Log.e("ENGAGE-Main", "EOA failed");
                            // Any transport error drops queued registration tasks before the
                            // failure is reported.
                            cancelTasksOfType(ChannelDefaults.RegistrationType.REGISTRATION);
                            if (error instanceof NoConnectionError) {
                                EngageUtil.broadcastRegistrationStatus(getAppContext(), RegistrationStatus.FAILED, null, null, ErrorCode.NO_CONNECTION);
                            } else if (error instanceof TimeoutError) {
                                EngageUtil.broadcastRegistrationStatus(getAppContext(), RegistrationStatus.FAILED, null, null, ErrorCode.ERROR);
                            } else if (error != null && error.networkResponse != null) {
                                switch (error.networkResponse.statusCode) {
                                    // The hash of the rejected key is stored so that a later
                                    // initialize with the same key does not clear authFailed.
                                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                                        EngagePreferences.getInstance(getAppContext()).putStringAsync("apiKey", EngageUtil.hashSha512(getApiKey()));
                                        EngageUtil.broadcastRegistrationStatus(getAppContext(), RegistrationStatus.FAILED, null, null, ErrorCode.INVALID_API_KEY);
                                        break;
                                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                                    case HttpURLConnection.HTTP_UNAVAILABLE:
                                        EngageUtil.broadcastRegistrationStatus(getAppContext(), RegistrationStatus.FAILED, null, null, ErrorCode.ERROR);
                                        break;
                                    // Other status codes retry immediately; each retry goes
                                    // through the same retry-count limit.
                                    default:
                                        authenticate();
                                }
                            }
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> headers = new HashMap<>();
                            try {
                                // Basic credentials are "appName:apiKey" encoded as Base64 without
                                // line breaks, as a single header value requires.
                                String auth = String.format("%s:%s", EngageUtil.getAppName(getAppContext()), getApiKey());
                                String basicAuth = String.format("Basic %s", Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));
                                headers.put("Authorization", basicAuth);
                            } catch (UnsupportedEncodingException e) {
                                String.format("API key get bytes failed: %s", e);
                            }
                            headers.put("Device-Instance-Id", EngagePreferences.getInstance(getAppContext()).getDeviceInstanceId().toString());
                            return headers;
                        }
                    };

                    stringRequest.setRetryPolicy(EngageUtil.createLongRetryPolicy());

                    // Add the request to the RequestQueue.
                    queue.add(stringRequest);

                } catch (Exception e) {
                    Log.e("ENGAGE-Main", "Error occurred during SDK authentication");
                    // Clears the flag so a later call can try again; the retry count keeps this
                    // attempt.
                    clearAuthInProgress();
                }
            }
        });

        // A request has only been started, so the caller is told it is not authenticated yet.
        return false;
    }

    public static AppInstallCallback getListener() {
        return listener;
    }

    public static UUID getLastAuthenticatedUserId() {
        // Reads the last authenticated user id from EngagePreferences.
        return EngagePreferences.getInstance(appContext).getLastAuthenticatedUserId();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static boolean clearAuthInProgress() {
        authInProgress = false;
        return false;
    }

    public static boolean isPollingEnabled() {
        return pollingEnabled;
    }

    public static int resetAuthRetries() {
        authRetryCount = 0;
        return 0;
    }

    public static void processPendingTasks() {
        drainPendingTasks();
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static AtomicLong getTaskIdCounter() {
        return taskIdCounter;
    }

    public static void ensureExecutor() {
        // onTaskCompleted shuts the executor down, so a shut-down executor is replaced as well as
        // a missing one.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setName(String.format(Locale.US, EXECUTOR_NAME_FORMAT, t.getId()));
                    return t;
                }
            });
        }
    }

    public static void drainPendingTasks() {
        synchronized (taskLock) {
            // Tasks are submitted only when authenticate returns true; otherwise they stay queued
            // and are drained again from the auth success callback.
            if (!pendingTasks.isEmpty()) {
                ensureExecutor();
                if (authenticate()) {
                    while (!pendingTasks.isEmpty()) {
                        Task task = pendingTasks.poll();
                        Future<?> future = executor.submit(task);
                        // Recording the future lets Task.cancel find it and cancel it later.
                        submittedFutures.put(task.id, future);
                    }
                }
            }
        }
    }

    /**
     * Logs out the given user, unless the user is not registered or is registered anonymously.
     *
     * @param context the context
     * @param userId  the user id
     */
    public static void logout(Context context, UUID userId) {
        ensureInitialized(context);

        if (userId == null) {
            throw new IllegalArgumentException("userId cannot be null");
        }


        Log.i("ENGAGE-Main", "Application calling logout");

        // Unknown users are ignored, and anonymous users have no session to end.
        if (!EngagePreferences.getInstance(context).hasUser(userId)) {
            // unknown user, nothing to log out
            Log.i("ENGAGE-Main", "User is NOT registered with Engage, not processing logout");
            return;
        } else {
            User record = EngagePreferences.getInstance(context)
                    .getUser(userId);
            if (record != null && record.getRegistrationState() == RegistrationState.ANONYMOUS) {
                Log.i("ENGAGE-Main", "User is ANONYMOUS registered with Engage, no need to logout");
                return;
            }
        }

        // The server is updated for a logout, unlike deregistration, which passes false.
        notifyUserStateChange(userId, RegistrationEvent.LOGOUT, true);
    }

    public static String getFcmToken() {
        // The token is fetched only while none is cached; on failure it stays null and the next
        // call tries again.
        if (fcmToken == null) {
            try {
                String.format("Application sender id : %s", FirebaseApp.getInstance().getOptions().getGcmSenderId());
                FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                fcmToken = instanceId.getToken(FirebaseApp.getInstance().getOptions().getGcmSenderId(), "FCM");
            } catch (Exception e) {
                Log.e("ENGAGE-Main", "Error retrieving FCM push token", e);
            }
        }
        String.format("FCM Token : %s", fcmToken);
        return fcmToken;
    }

    /**
     * Get the list of users registered with Engage
     *
     * @param context the context of the caller
     * @return the list of users registered with Engage
     */
    public static List<User> getRegisteredUsers(Context context) {
        ensureInitialized(context);
        return EngagePreferences.getInstance(context.getApplicationContext()).getUsers();
    }

    public static void reRegisterStoredUsers() {
        List<User> users = EngagePreferences.getInstance(appContext).getUsers();
        if (users != null) {
            // Each stored user becomes its own registration task with the state it was stored
            // with.
            for (int i = 0; i < users.size(); i++) {
                EngageApp.register(users.get(i).getUserId(), users.get(i).getRegistrationState());
            }
        }
    }

    public static void ensureInitialized(Context context) {
        // Runs only when appContext is unset; it sets the context and components but leaves apiKey
        // and listener as initialize set them.
        if (appContext == null) {
            appContext = context.getApplicationContext();
            initializeComponents(context.getApplicationContext());
        }
    }

    public static void initializeComponents(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        // now instantiate the remaining components
        Context contextToUse = context.getApplicationContext();
        FirebaseApp.initializeApp(contextToUse);
        ActiveNotificationStore.init(contextToUse);
        EngageUtil.noOp();
        EngagePreferences.getInstance(context).init(contextToUse);
    }

    public static EngageConfig getConfig() {
        return config;
    }

    /**
     * Stores a refreshed FCM token. Stored users are re-registered; when there are none and
     * authentication has not failed, an anonymous user is registered.
     *
     * @param context the context
     * @param token   the new token
     */
    public static void onTokenRefresh(Context context, String token) {
        String.format(Locale.US, "onTokenRefresh(%s)", token);

        // Always ensure Engage is initialized during token refresh
        ensureInitialized(context);
        // Caches the refreshed token so getFcmToken returns it without fetching.
        fcmToken = token;
        if (EngagePreferences.getInstance(context).hasUsers()) {
            reRegisterStoredUsers();
        } else if (!EngagePreferences.getInstance(context).hasUsers() &&
                !EngagePreferences.getInstance(context).prefs.getBoolean("authFailed", false)) {
            // No Users registered so register a new anonymous user if authentication not failed
            register(null, RegistrationState.ANONYMOUS);
        }
    }

    /**
     * Handles an SDK payload received by the device.
     *
     * @param context     the context
     * @param pushMessage the received message
     * @return true if the message carried an SDK payload
     */
    public static boolean handleSdkPayload(Context context, final PushMessage pushMessage) {
        ensureInitialized(context);
        final Map<String, String> data = pushMessage.getData();
        // Only messages carrying engageSDKPayload, or a payload the DND alarm re-delivers under
        // dndPayload, are handled. For others the caller gets false.
        if (data != null && (data.get("engageSDKPayload") != null || data.get("dndPayload") != null)) {
            // process the notification data
            Runnable target = new Runnable() {

                @Override
                public void run() {
                    if (!TextUtils.isEmpty(pushMessage.getCollapseKey())) {
                        // The collapse key is added to the same map returned by getData.
                        data.put("collapseKey", pushMessage.getCollapseKey());
                    }
                    new NotificationHandlerImpl(getContext()).handleMessage(data);
                    NotificationEventJobIntentService.enqueueRetry(getContext());
                }

            };
            // On the main thread the handling is moved to AsyncTask's executor, so true is
            // returned before the message is processed; on any other thread it runs inline and the
            // call returns only after handling.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                AsyncTask.execute(target);
            } else {
                target.run();
            }
            return true;
        }
        return false;
    }

    public static void setEnabled(boolean enabled) {
        EngageApp.enabled = enabled;
    }

    public static void setBaseUrl(String baseUrl) {
        // Passes the base URL to EngageUtil.setProxyUrl. The apiKey field is left unchanged.
        EngageUtil.setProxyUrl(baseUrl);
    }


    /**
     * A numbered task that can be cancelled and carries an optional registration type.
     */
    public static final class Task implements Runnable {

        /**
         * Matched by cancelTasksOfType to pick which pending tasks to drop.
         */
        public ChannelDefaults.RegistrationType type;
        public Runnable runnable;
        public long id;
        /**
         * Checked only when run starts, so setting it does not stop a task that is already
         * running.
         */
        public boolean cancelled = false;

        public Task() {
            // Every constructor chains here, so each task gets a distinct, increasing id.
            id = getTaskIdCounter().incrementAndGet();
        }

        public Task(ChannelDefaults.RegistrationType registrationType) {
            this();
            this.type = registrationType;
        }

        public Task(Runnable runnable) {
            this();
            this.runnable = runnable;
        }

        public static long getId(Task task) {
            return task.id;
        }

        public final void run() {
            if (!cancelled) {
                runnable.run();
                // Reports completion so that the future is removed and the executor can be shut
                // down after the newest task.
                onTaskCompleted(id);
            } else {
                String.format(Locale.US, "Task Id=%d cancelled", id);
            }
        }

        /**
         * Marks this task cancelled and cancels its submitted future, if any.
         */
        public final void cancel() {
            // The flag is set before the future lookup, so a task with no tracked future is still
            // skipped when it later runs.
            cancelled = true;
            Future<?> future = submittedFutures.get(id);
            if (future != null) {
                boolean mayInterruptIfRunning = true;
                // Passing true interrupts the task's thread if it is already running; a task that
                // has already finished cannot be cancelled.
                if (!future.cancel(mayInterruptIfRunning)) {
                    String.format(Locale.US, "Task Id=%d was not cancelled", id);
                }
                submittedFutures.remove(id);
            }
        }

    }


    /**
     * Process in app notification user state change.
     *
     * @param userId            the user id
     * @param registrationEvent {@link RegistrationEvent}
     * @param updateServer      passed on to the registration handler
     */
    public static void notifyUserStateChange(UUID userId,
                                             RegistrationEvent registrationEvent,
                                             boolean updateServer) {
        // storedUser is null when the user id is not stored.
        final User storedUser = EngagePreferences.getInstance(appContext).getUser(userId);
        final RegistrationImpl handler = new RegistrationImpl(appContext);
        handler.performLifecycleAction(appContext, storedUser, registrationEvent, updateServer);
    }

    /**
     * Submits a registration task for the given user.
     *
     * @param userId the user id
     * @param type   the type of user
     */
    public static void register(UUID userId, RegistrationState type) {
        if (appContext == null) {
            throw new IllegalStateException(
                    "Application must call Engage.init() prior to calling Engage.register()");
        }

        // We need to determine if the user has been registered to use the appropriate state update type.
        final User user = EngagePreferences.getInstance(appContext).getUser(userId);

        // We need to check if this is a brand new anonymous user when determining if we should register or not
        if (type == RegistrationState.ANONYMOUS && user == null &&
                !EngagePreferences.getInstance(appContext)
                        .getBoolean("anonymousRegistrationsEnabled", true)) {
            return;
        }

        // register as a task so that it can be canceled by type
        Task task = new Task(new Runnable() {
            @Override
            public void run() {
                final RegistrationImpl handler = new RegistrationImpl(getAppContext());
                // The user is looked up when the task is created, so the handler sees the record
                // as it was at submission, not when the task runs.
                handler.performRegistration(getAppContext(), userId, type, user);
            }
        });
        // Marked as a registration so that an auth failure can cancel it while it is still
        // pending.
        task.type = ChannelDefaults.RegistrationType.REGISTRATION;
        // Submitted without the auth gate, although it still waits for authentication if it ends
        // up in pendingTasks.
        submitTask(task, false);
    }

    /**
     * Deregisters the given user, unless the user is not registered.
     *
     * @param context the context
     * @param userId  the user id
     */
    public static void deregister(Context context, UUID userId) {
        ensureInitialized(context);
        if (userId == null) {
            throw new IllegalArgumentException("userId cannot be null");
        }


        Log.i("ENGAGE-Main", "Application calling deregister");

        if (!EngagePreferences.getInstance(context).hasUser(userId)) {
            // warn that de-registration will not be processed
            Log.i("ENGAGE-Main", "User is NOT registered with Engage, not processing de-registration");
            return;
        }

        notifyUserStateChange(userId, RegistrationEvent.DEREGISTRATION, false);
    }

    public static void releaseDelayedNotification(
            Context context,
            String transactionId,
            String text,
            String title,
            boolean show,
            UUID userId) {

        ensureInitialized(context);
        NotificationHandlerImpl handler = new NotificationHandlerImpl(
                context.getApplicationContext());
        handler.showDelayedNotification(transactionId, text, title, show, userId);
    }

    /**
     * Submits a task, authenticating first when {@code enforceAuth} is set. Tasks that cannot be
     * submitted are added to the pending tasks.
     *
     * @param runnable task utilizing a runnable to be submitted
     */
    public static void submitTask(Task runnable, boolean enforceAuth) {
        String.format(Locale.US, "Submitting task Id=%d, Type=%s",
                runnable.id,
                runnable.type);
        ensureExecutor();
        // With the gate on, the task waits in the queue until auth succeeds and the success
        // callback drains it; nothing is drained here.
        if (enforceAuth && !authenticate()) {
            pendingTasks.add(runnable);
            return;
        }
        // A rejected submission, for example after a concurrent shutdown, falls through to the
        // queue below.
        if (!executor.isShutdown()) {
            try {
                executor.submit(runnable);
                return;
            } catch (Exception e) {
                String errorMessage = String.format("Error submitting task: %s to executor. Adding to pending tasks", Task.getId(runnable));
                Log.w("ENGAGE-Main", errorMessage);
            }
        }
        pendingTasks.add(runnable);
        // Draining submits only after authenticate returns true, so a task queued here waits for
        // authentication even when enforceAuth was false.
        drainPendingTasks();
    }

    /**
     * Submits a task enforcing auth check prior.
     *
     * @param runnable task utilizing a runnable to be submitted
     */
    public static void submitTask(Task runnable) {
        submitTask(runnable, true);
    }

    /**
     * Cancel pending tasks of a given type
     *
     * @param type the type of task to be cancelled
     */
    public static void cancelTasksOfType(ChannelDefaults.RegistrationType type) {
        synchronized (taskLock) {
            // Only queued tasks are affected; tasks already submitted to the executor keep
            // running.
            if (!pendingTasks.isEmpty()) {
                Iterator<Task> iterator = pendingTasks.iterator();
                while (iterator.hasNext()) {
                    Task next = iterator.next();
                    if (next.type == type) {
                        // The iterator of a ConcurrentLinkedQueue supports removal during
                        // traversal.
                        iterator.remove();
                        next.cancel();
                    }
                }
            }
        }
    }

    public static void onTaskCompleted(long taskId) {
        submittedFutures.remove(taskId);
        // The executor is shut down only if no newer Task has been created since this one. For
        // example, with tasks 5 and 6 created, finishing 5 leaves it running because the counter
        // reads 6, while finishing 6 shuts it down; already queued work still runs, and
        // ensureExecutor builds a new executor on the next submission.
        if (taskIdCounter.get() == taskId) {
            executor.shutdown();
        }
    }

}
