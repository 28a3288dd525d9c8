/*
 * Tracks app usage sessions and reports each finished one as a "SessionFinished" event. appOpen or
 * restart start a single-thread scheduler that polls foreground state, first after 200 ms and then
 * every delay seconds; activity resume and pause callbacks feed the same validate step. Session
 * start and last-active times are persisted in the "startTimes" preferences so that a session cut
 * off by process death is still reported on the next appOpen. A gap longer than
 * Constants.TIME_SWITCH_PAUSE between active checks closes the session, sends its duration, and
 * rotates the session id.
 */
package play.war.backoffice;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.mivetro.utilities.Log;
import play.war.backoffice.utilities.Timer;

public class SessionManager implements Application.ActivityLifecycleCallbacks {

    /**
     * Single shared instance, created lazily on the first getInstance call.
     */
    private static SessionManager instance;

    private Context context;

    private String packageName;

    /**
     * Source of the session clock read by time(); while it is null, time() returns 0, so it must
     * exist before any timestamps are recorded.
     */
    private Timer timer;
    private long timeStart;
    private long lastRunningTime;
    /**
     * True once a check has seen the app active; validate uses it so a session is closed only if
     * it had been active.
     */
    private boolean wasRunning;

    private ActivityManager activityManager;
    private PowerManager powerManager;
    private KeyguardManager keyguardManager;

    private ScheduledExecutorService scheduler;
    private Runnable runnable = null;
    /**
     * Seconds between scheduled checks; the self-rescheduling runnable passes it with
     * TimeUnit.SECONDS.
     */
    private int delay = Constants.DELAY_CHECK_SESSION_FOREGROUND;//segundos

    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    /**
     * False after sendEvent clears the stored start, telling the next active validate to record a
     * fresh start time.
     */
    private boolean saveStartTime;

    private String sessionId;

    private boolean isRunning;

    private boolean initialized;

    /**
     * Set once a lifecycle callback fires; after that isRunningFromOS trusts the isRunning flag
     * instead of querying the system.
     */
    private boolean isReceivedStatusFromApp;

    private boolean appOpenInvoked;

    private EventSender eventSender;

    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public void setEventSender(EventSender eventSender) {
        this.eventSender = eventSender;
    }

    /**
     * Inicializando o Session Manager e configurando para monitorar todas as activities da aplicacao.
     * Configurando o Timer para realizar monitoramento, levando em consideracao avaliar isRunning com
     * a funcao isRunning e atualizando de 2 em 2 segundos, com atraso inicial de 200ms
     * @param context Contexto da aplicacao
     * @param packageName Nome do pacote que realizou o pedido ao BackOffice
     */
    public void appOpen(Context context, String packageName) {

        // Stored before initialize, which needs the context for preferences, system services and
        // callback registration.
        this.context = context;
        this.packageName = packageName;

        Log.log("Session Manager TEST 1");

        Log.log("Session Manager TEST 2");
        initialize(true);
    }

    /**
     * Prepares preferences, clock, session id and polling; shouldSendEvent lets appOpen flush a
     * session left from an earlier run, while restart skips that.
     */
    private void initialize(boolean shouldSendEvent) {
        try {
            isRunning = true;

            Log.log("Session Manager TEST 3");

            scheduler = Executors.newSingleThreadScheduledExecutor();

            if(sharedPref == null || editor == null) {
                sharedPref = context.getSharedPreferences("startTimes", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
            }

            // Must run before the start values below are overwritten, otherwise the persisted
            // previous session would be lost instead of reported.
            if(shouldSendEvent) {
                Log.log("Session Manager TEST 4");
                sendEvent(false);
            }

            timer = new Timer();
            timer.start();

            // A new session starts here: the start and last-running times are the same clock
            // reading, so sendEvent ignores the session until a later check advances
            // lastRunningTime.
            lastRunningTime = time();
            timeStart = lastRunningTime;
            editor.putLong("startTime", lastRunningTime);
            editor.putLong("startSystemTime", systemTime());
            saveStartTime = true;
            editor.putLong("lastRunningTime", lastRunningTime);
            editor.commit();

            if(getSessionId() == null) {
                generateNewSessionId();
            }

            // Each run checks state and then schedules itself again, so polling continues only
            // while scheduler is non-null; stop and validate end it by nulling the field.
            runnable = new Runnable() {
                public void run() {

                    boolean isRunning = isRunning();

                    validate(isRunning, true);

                    if (scheduler != null) {
                        scheduler.schedule(runnable, delay, TimeUnit.SECONDS);
                    }
                }
            };

            scheduler.schedule(runnable, 200, TimeUnit.MILLISECONDS);

            try {
                ((Application)context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
            } catch (Exception e) {
            }

            initialized = true;
        } catch (Exception e) {
            Log.log("[SessionManager][initialize] Error in initialization");
        }
    }

    /**
     * Restarts tracking without reporting the persisted session first.
     */
    public void restart() {
        initialize(false);
    }

    /**
     * Ends tracking and reports the current session immediately, without waiting for the pause
     * gap.
     */
    public void stop() {
        try {
            isRunning = false;

            if(context != null) {
                ((Application)context.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
            }

            if (scheduler != null) {
                scheduler.shutdown();
            }
            // Read before the timer is destroyed, because time() returns 0 once timer is null.
            lastRunningTime = time();
            if (timer != null) {
                timer.destroy();
                timer = null;
            }
            scheduler = null;
            runnable = null;

            editor.putLong("lastRunningTime", lastRunningTime);
            editor.commit();

            if(!saveStartTime) {
                editor.putLong("startTime", time());
                editor.putLong("startSystemTime", systemTime());
            }

            sendEvent(false);
        } catch (Exception e) {
            Log.log("[SessionManager][stop] Error in stop");
        }
    }

    /**
     * Lets outside code force the gap check; it does anything only when the app is active and the
     * last recorded activity is older than TIME_SWITCH_PAUSE, e.g. lastRunningTime 100 and time()
     * above 100 + TIME_SWITCH_PAUSE.
     */
    public void externalValidate() {
        boolean isRunning = isRunning();
        if(isRunning && lastRunningTime < time() - Constants.TIME_SWITCH_PAUSE) {
            validate(isRunning, false);
        }
    }

    /**
     * Called for each resumed activity; recreates the scheduler and timer if a long pause shut
     * them down, then records activity.
     */
    private void resume() {
        try {
            isReceivedStatusFromApp = true;
            isRunning = true;
            if(scheduler == null) {
                scheduler = Executors.newSingleThreadScheduledExecutor();
                scheduler.schedule(runnable, 1000, TimeUnit.MILLISECONDS);
            }
            if(timer == null) {
                timer = new Timer();
                timer.start();
            }
            validate(true, false);
        } catch (Exception e) {
            Log.log("[SessionManager][stop] Error in resume");
        }
    }

    /**
     * Called for each paused activity; when one activity replaces another, resume follows at once
     * and keeps the session open.
     */
    private void pause() {
        isReceivedStatusFromApp = true;
        isRunning = false;
        validate(false, false);
    }

    private ActivityManager getActivityManager() {
        if(activityManager == null) {
            activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        return activityManager;
    }

    private PowerManager getPowerManager() {
        if(powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
        return powerManager;
    }

    private KeyguardManager getKeyguardManager() {
        if(keyguardManager == null) {
            keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        }
        return keyguardManager;
    }

    /**
     * Core state step: closes the previous session if the last active check is older than
     * TIME_SWITCH_PAUSE, then either records current activity or, when inactive past that gap,
     * stops polling.
     */
    private void validate(boolean isRunning, boolean isForceBackOffice) {
        try {
            // Example: lastRunningTime 100 and time() greater than 100 + TIME_SWITCH_PAUSE with
            // wasRunning true sends the old session and clears wasRunning so it is sent only once.
            if(wasRunning && lastRunningTime < time() - Constants.TIME_SWITCH_PAUSE) {
                wasRunning = false;
                sendEvent(isForceBackOffice);
            }

            if (isRunning) {

                delay = Constants.DELAY_CHECK_SESSION_FOREGROUND;

                if (!saveStartTime) {
                    editor.putLong("startTime", time());
                    editor.putLong("startSystemTime", systemTime());
                    saveStartTime = true;
                }

                wasRunning = true;
                lastRunningTime = time();
                editor.putLong("lastRunningTime", lastRunningTime);
                editor.commit();
            } else {

                // Polling and the clock are torn down only after the gap; shorter pauses keep them
                // alive so a quick return continues the same session.
                if (lastRunningTime < time() - Constants.TIME_SWITCH_PAUSE) {
                    scheduler.shutdown();
                    scheduler = null;
                    timer.destroy();
                    timer = null;
                }
            }
        } catch (Exception e) {
            Log.log("[SessionManager][validate] Error when validate");
        }
    }

    /**
     * Reports the persisted session only if it has a start and an end later than that start, e.g.
     * start 10 and last 70 give Duration 60 in clock units.
     */
    private void sendEvent(boolean isForceBackOffice) {
        try {

            Log.log("Session Manager TEST 4.5");

            long startTime = sharedPref.getLong("startTime", -1);
            long startSystemTime = sharedPref.getLong("startSystemTime", -1);
            long lastRunningTime = sharedPref.getLong("lastRunningTime", -1);

            if(startTime >= 0 && lastRunningTime >= 0 && startTime < lastRunningTime) {

                if(getSessionId() == null) {
                    Log.log("Session Manager TEST 5");
                    generateNewSessionId();
                }

                CustomParams params = new CustomParams();
                params.putLong("Start", startSystemTime);
                params.putLong("Duration", lastRunningTime - startTime);
                params.putString("bo_SessionId", getSessionId());

                // The id was already copied into params, so rotating here gives the next session a
                // new id.
                generateNewSessionId();

                // Clears the stored session so the same interval cannot be reported twice.
                editor.putLong("startTime", -1);
                editor.putLong("startSystemTime", -1);
                editor.putLong("lastRunningTime", -1);
                editor.commit();
                saveStartTime = false;

                // isForceBackOffice or a missing eventSender routes the event to BackOffice
                // instead of the injected sender.
                if(!isForceBackOffice && eventSender != null) {
                    Log.log("Session Manager TEST 7");
                    eventSender.sendEvent("SessionFinished", params);
                } else {
                    Log.log("Session Manager TEST 6");
                    BackOffice.sendEvent("SessionFinished", params);
                }
            }
        } catch (Exception e) {
            Log.log("[SessionManager][sendEvent] Error when send event");
        }
    }

    private boolean isRunning() {
        return isRunning && isRunningFromOS();
    }

    /**
     * Falls back to system checks only until a lifecycle callback has been received: the screen
     * must be on, the keyguard unlocked, and a foreground process named exactly packageName must
     * exist.
     */
    private boolean isRunningFromOS() {

        if(isReceivedStatusFromApp) return isRunning;

        try {

            if(context == null) {
                return false;
            }

            if (!getPowerManager().isScreenOn()) {
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (getKeyguardManager().isKeyguardLocked()) {
                    return false;
                }
            } else {
                if (getKeyguardManager().inKeyguardRestrictedInputMode()) {
                    return false;
                }
            }

            List<ActivityManager.RunningAppProcessInfo> appProcesses = getActivityManager().getRunningAppProcesses();

            if (appProcesses == null) {
                return false;
            }

            final String packageName = this.packageName;
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        appProcess.processName.equals(packageName)) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            Log.log("[SessionManager][isRunning] Error when check isRunning");
            // On failure the last known flag is kept rather than reporting the app as stopped.
            return isRunning;
        }
    }

    private long time() {
        if(timer == null) {
            Log.log("[SessionManager][time] Timer equals null");
            return 0;
        }
        return timer.getTime();
    }

    /**
     * Wall-clock seconds since the epoch, used for the reported "Start" value.
     */
    private long systemTime() {
        return System.currentTimeMillis() / 1000;
    }

    private void generateNewSessionId() {
        String uuid = UUID.randomUUID().toString();
        // Id format is "<epoch seconds>-<random UUID>"; it is persisted so getSessionId can reload
        // it after a restart.
        String uniqueID = System.currentTimeMillis() / 1000 + "" + "-" + uuid;
        sessionId = uniqueID;
        editor.putString("sessionId", uniqueID);
        editor.commit();
    }

    /**
     * Reports whatever session values are stored, even cleared -1 values, then drops the session
     * id; returns early when tracking was never initialized or no id exists.
     */
    public void resetSessionId() {

        Log.log("[SessionManager] [resetSessionId] = " + sharedPref + " : " + getSessionId());

        if(sharedPref == null || getSessionId() == null) {
            return;
        }

        long startTime = sharedPref.getLong("startTime", -1);
        long startSystemTime = sharedPref.getLong("startSystemTime", -1);
        long lastRunningTime = sharedPref.getLong("lastRunningTime", -1);

        CustomParams params = new CustomParams();
        params.putLong("Start", startSystemTime);
        params.putLong("Duration", lastRunningTime - startTime);
        params.putString("bo_SessionId", getSessionId());

        // Unlike sendEvent, this prefers the injected sender and uses BackOffice only when none is
        // set.
        if(eventSender == null) {
            BackOffice.sendEvent("SessionFinished", params);
        } else {
            eventSender.sendEvent("SessionFinished", params);
        }

        editor.putLong("startTime", -1);
        editor.putLong("startSystemTime", -1);
        editor.putLong("lastRunningTime", -1);
        editor.putString("sessionId", null);
        editor.commit();

        sessionId = null;

        Log.log("[SessionManager] [resetSessionId] SUCCESS");
    }

    /**
     * Loads the id lazily from preferences; sharedPref must already be set by initialize.
     */
    public String getSessionId() {
        if(sessionId == null) {
            sessionId = sharedPref.getString("sessionId", null);
        }
        return sessionId;
    }


    /*
     * Funcionalidade referente a implementacao da classe Application.ActivityLifecycleCallbacks
     */

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        resume();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        pause();
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
