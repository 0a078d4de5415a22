package com.taldatix.panelsync.plugins;

import android.util.Log;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.DiagnosticsListener;
import com.taldatix.panelsync.DiagnosticsType;
import com.taldatix.panelsync.Rewards;
import com.taldatix.panelsync.RewardsMultiplier;
import com.taldatix.panelsync.RewardsPrize;
import com.taldatix.panelsync.Time;
import com.taldatix.panelsync.message.NotificationListenerMessage;
import com.taldatix.panelsync.message.PermissionChangedMessage;
import com.taldatix.panelsync.message.RewardsListenerMessage;
import com.taldatix.panelsync.message.RewardsMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.RestProvider;
import com.taldatix.panelsync.provider.SyncSettings;
import com.taldatix.panelsync.rest.ScoreDTO;
import com.taldatix.panelsync.state.ActiveState;
import com.taldatix.panelsync.util.DelegateBroadcaster;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.plugin.ActivationListener;
import org.quanodor.appkit.plugin.ActivationRegistration;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.RegistrationLifecycle;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.StateChangeListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;
import org.quanodor.appkit.plugin.WakeListener;
import org.quanodor.appkit.plugin.WakeRegistration;

/**
 * Plugin that manages calculation and sending of rewards.
 */
@ActivationRegistration(lifecycle = RegistrationLifecycle.CREATE)
@MessageRegistration(lifecycle = RegistrationLifecycle.CREATE,
                     value = {RewardsListenerMessage.class, NotificationListenerMessage.class, RewardsMessage.class,
                             PermissionChangedMessage.class})
@TimeoutRegistration
@WakeRegistration
public class RewardsPlugin implements Plugin, LifecycleListener, ServiceListener, MessageListener, ActivationListener,
        TimeoutListener, StateChangeListener, WakeListener, DiagnosticsListener {

    /**
     * Reference to the plugin context.
     */
    private PluginContext context;

    /**
     * The persistent storage.
     */
    private SyncSettings scoreStore;

    /**
     * Connection to the profile.
     */
    private RestProvider remoteProvider;

    /**
     * Connection to diagnostics.
     */
    private Diagnostics diagnostics;

    /**
     * All delegates to send reward notifications to.
     */
    private DelegateBroadcaster<RewardsListenerMessage.Delegate> rewardsListeners;

    /**
     * All delegates to send notification change notifications to.
     */
    private DelegateBroadcaster<NotificationListenerMessage.Delegate> notificationListeners;

    /**
     * If the plugin is currently activated.
     */
    private boolean active;

    /**
     * If the active state has been seen.
     */
    private boolean activeStateSeen;

    /**
     * The time a score read was last initiated. Reset when a score write succeeds.
     */
    private long lastScoreReadTime;

    /**
     * The time a score write was last initiated.
     */
    private long lastScoreWriteTime;

    /**
     * The current user score confirmed in the remote profile.
     */
    private Integer score;

    /**
     * The current user rank confirmed in the remote profile.
     */
    private Float rank;

    /**
     * The last time a rewards message was issued (in NTP-based time). Used to
     * correctly calculate the new score.
     */
    private long lastRewardTime;

    /**
     * If the score changed since it was last written.
     */
    private boolean scoreChanged;

    // Replaced by each RewardsMessage and broadcast to notification listeners. Starts empty in
    // onCreate, so a listener that registers before any RewardsMessage gets an empty list.
    private List<RewardsMultiplier> multipliers;

    // Set from the last RewardsMessage. While false, incoming points are not added to the pending
    // score, but rewards are still broadcast.
    private boolean rewardsActive;

    @Override
    public String[] getRequirements() {
        // Reads, writes and the rewards issued on activation or permission change only happen
        // while all of these are available.
        return new String[]{"rest", "authenticated", "user-configuration", "ready", "rewards", "time-synced"};
    }

    @Override
    public void onActivate() {
        active = true;
        // The active flag is set even when requirements are missing, so later read and write
        // intervals already use the active values.
        if (context.isAvailable(getRequirements())) {
            issueRewards();
        }
    }

    @Override
    public void onCreate() {
        scoreStore = context.getProvider(SyncSettings.class);
        remoteProvider = context.getProvider(RestProvider.class);
        diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();
        rewardsListeners = new DelegateBroadcaster<>(RewardsListenerMessage.Delegate.class, context.getDelegateQueue());
        notificationListeners = new DelegateBroadcaster<>(NotificationListenerMessage.Delegate.class,
                                                          context.getDelegateQueue());
        long storeCreateTime = System.currentTimeMillis();
        // Zero makes the first maybeReadScore read as soon as requirements and connectivity allow.
        // The write time starts at creation, so the first write waits a full write interval.
        lastScoreReadTime = 0;
        lastScoreWriteTime = storeCreateTime;
        // Seeds the stored score data only when no sync timestamp exists, leaving earlier stored
        // values untouched.
        if (scoreStore.getScoreTimestamp() == null) {
            // no sync timestamp stored yet, initialize the stored score data
            scoreStore.setScoreTimestamp(new Date(storeCreateTime));
            scoreStore.setPendingScore(0);
            scoreStore.setWrittenScore(0);
        }
        multipliers = Collections.emptyList();
        rewardsActive = true;
    }

    @Override
    public void onDiagnostics(Diagnostics source, DiagnosticsType events) {
        // Registered only for CONNECTIVITY, and only while a due write is waiting for a
        // connection. The connected write path unregisters it again.
        maybeWriteScore(System.currentTimeMillis());
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message,
            T delegate) throws Exception {
        RewardsListenerMessage.Delegate rewardsDelegate;
        NotificationListenerMessage.Delegate notificationDelegate;
        NotificationListenerMessage notificationListenerMessage = NotificationListenerMessage.TYPE.as(message);
        RewardsListenerMessage rewardsListenerMessage = RewardsListenerMessage.TYPE.as(message);
        RewardsMessage rewardsMessage = RewardsMessage.TYPE.as(message);
        if (notificationListenerMessage != null) {
            notificationDelegate = notificationListenerMessage.cast(delegate);
            if (notificationDelegate != null) {
                notificationListeners.addListener(notificationDelegate);
                if (multipliers != null) {
                    // A newly registered notification listener receives the current multipliers
                    // immediately.
                    notificationListeners.getProxy().multipliers(Collections.unmodifiableList(multipliers));
                }
            }
        } else if (rewardsListenerMessage != null) {
            rewardsDelegate = rewardsListenerMessage.cast(delegate);
            if (rewardsDelegate != null) {
                rewardsListeners.addListener(rewardsDelegate);
                // issueRewards sends a RewardsMessage. That message is handled by the branch
                // below, which broadcasts the current Rewards to the new listener.
                issueRewards();
            }
            // reward listener messages are passively handled, so never finish them
            return false;
        } else if (rewardsMessage != null) {
            multipliers = rewardsMessage.getMultipliers();
            rewardsActive = rewardsMessage.isActive();

            float pts = rewardsMessage.getScore();
            // Only positive points while rewards are active are added to getPendingScore() and stored
            // through setPendingScore. A zero-point message, such as the first one after
            // onService, only triggers the broadcast.
            if (rewardsActive && pts > 0) {
                scoreStore.setPendingScore(scoreStore.getPendingScore() + pts);
                scoreChanged = true;
                maybeWriteScore(System.currentTimeMillis());
            }
            // Broadcast on every RewardsMessage, including zero-point ones, so listeners see
            // multiplier and active changes.
            rewardsListeners.getProxy().rewards(buildRewards());
            notificationListeners.getProxy().multipliers(Collections.unmodifiableList(multipliers));
        } else if (PermissionChangedMessage.TYPE.is(message)) {
            if (context.isAvailable(getRequirements())) {
                issueRewards();
            }
        }
        return true;
    }

    private Rewards buildRewards() {
        Configuration config = Configuration.of(context.getConfiguration());
        // The shown score is the confirmed score plus the pending getPendingScore() truncated to int.
        // For example, 120 confirmed with 7.9 pending shows 127. It stays null until a score is
        // restored or read.
        Integer currentScore = score == null ? null : score + (int) scoreStore.getPendingScore();
        Float currentRank = rank;
        Date prizeDate = config.getPrizeDrawDate();
        List<RewardsPrize> prizes = null;
        float[] levels = config.getPrizeLevels();
        // Without configured levels, prizes stays null. Otherwise there is one prize per level,
        // with value and details taken from the same index.
        if (levels != null && levels.length > 0) {
            prizes = new ArrayList<>();
            for (int i = 0; i < levels.length; i++) {
                prizes.add(new RewardsPrize(levels[i], config.getPrizeValue(i), config.getPrizeDetails(i)));
            }
        }

        Log.d("PanelSync", String.format(Locale.getDefault(), "Multipliers: %s", multipliers));

        return new Rewards(currentScore, currentRank, prizeDate, prizes, multipliers, rewardsActive);
    }

    @Override
    public void onPassivate() {
        // Cleared before writing, so maybeWriteScore uses the passive getScoreWriteInterval.
        active = false;
        if (context.isAvailable(getRequirements())) {
            maybeWriteScore(System.currentTimeMillis());
        }
    }

    @Override
    public void onService() {
        // Starting the reward clock here means time before the service started is never scored.
        // Until then, lastRewardTime is 0 and issueRewards scores nothing.
        lastRewardTime = Time.instance().now();
        issueRewards();
    }

    @Override
    public void onStateChange(AppKitState from, AppKitState to) {
        // This flag is never reset once the active state has been entered.
        if (ActiveState.TYPE.is(to)) {
            activeStateSeen = true;
        }
        issueRewards();
    }

    @Override
    public void onTimeout() {
        issueRewards();
    }

    @Override
    public void onWake() {
        issueRewards();
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    // Scores the NTP time elapsed since the last reward, reschedules the timeout and may read the
    // score. It always sends a RewardsMessage, even for zero points.
    private void issueRewards() {
        // always set a new timeout
        long time = System.currentTimeMillis();
        scheduleTransientTimeout(time);

        maybeReadScore(time);

        float score = 0;
        if (lastRewardTime > 0) {
            Configuration config = Configuration.of(context.getConfiguration());

            // only score elapsed time once the active state was seen, if that is required
            if (!config.isRewardsActiveStateRequired() || activeStateSeen) {
                long ntpTime = Time.instance().now();
                // Negative elapsed time counts as 0, and the duration is capped at
                // getScoreTimeLimit. For example, 2500 ms at 0.5 per second gives 2500 / 1000 = 2
                // whole seconds, so 1.0 point.
                long duration = Math.min(config.getScoreTimeLimit(), Math.max(0, ntpTime - lastRewardTime));
                // whole seconds only
                score = duration / 1000L * config.getScorePerSecond();
                // Advanced only when time was scored. Time elapsed while waiting for the active
                // state is counted on the first scored call, up to the time limit.
                lastRewardTime = ntpTime;
            }
        }

        context.send(new RewardsMessage(score));
    }

    /**
     * Determine the proper transient wake for this operating state.
     *
     * @param time The current time in MS since epoch as given by {@link System#currentTimeMillis()}.
     */
    private void scheduleTransientTimeout(long time) {
        Configuration config = Configuration.of(context.getConfiguration());
        // Active and passive states use separate rescheduling intervals.
        long scoreInterval = active ? config.getScoreActiveInterval() : config.getScorePassiveInterval();
        context.setTransientTimeout(time + scoreInterval);
    }

    /**
     * Determines if score should be read from the remote profile.
     *
     * @param time The current time in MS since epoch as given by {@link System#currentTimeMillis()}.
     */
    private void maybeReadScore(long time) {
        // The stored score and rank are restored once, before the requirements check, so
        // buildRewards can show them even when no read is possible.
        if (score == null) {
            score = scoreStore.getScore();
            rank = scoreStore.getRank();
        }

        if (!context.isAvailable(getRequirements())) {
            Log.d("PanelSync", "Skipping read score, waiting for requirements.");
            return;
        }

        Configuration config = Configuration.of(context.getConfiguration());

        // if we haven't read the score within the read interval, we should read the score back
        if (time > lastScoreReadTime + config.getScoreReadInterval()) {
            // but only while active or without a sync timestamp, and with an internet connection
            if ((active || scoreStore.getScoreTimestamp() == null) && diagnostics.isConnected()) {
                // Set before the task runs, so a failed read is not retried until the read
                // interval has passed again.
                lastScoreReadTime = time;
                Runnable readTask = buildScoreReadTask();
                remoteProvider.getReportExecutor().execute(readTask);
            }
        }
    }

    /**
     * Builds a runnable that when run will perform a score read.
     *
     * @return The score read task.
     */
    private Runnable buildScoreReadTask() {
        return () -> {
            // A holder carries the result from the executor thread into the handler lambda.
            AtomicReference<ScoreDTO> scoreDTO = new AtomicReference<>();
            try {
                scoreDTO.set(remoteProvider.getScore());
            } catch (FileNotFoundException ignored) {
                // no score / rank available yet, this is not treated as an error
            } catch (IOException e) {
                Log.d("PanelSync", String.format("Reading score failed: %s", e.getMessage()));
                return;
            }

            // Fields are updated only inside context.handle, not on the executor thread.
            context.handle(() -> {
                ScoreDTO retrievedScore = scoreDTO.get();
                if (retrievedScore != null) {
                    // getWrittenScore() is truncated to int, subtracted, and the result floored at 0.
                    // For example, 100 remote with 30.6 gives 70, and 20 remote with 30.6 gives 0.
                    score = Math.max(0, retrievedScore.getScore() - (int) scoreStore.getWrittenScore());
                    rank = retrievedScore.getRank();

                    // persist these values in case we reboot
                    scoreStore.setScore(score);
                    scoreStore.setRank(rank);
                }
            });
        };
    }

    /**
     * Determines if score should be written.
     *
     * @param time The current time in MS since epoch as given by {@link System#currentTimeMillis()}.
     */
    private void maybeWriteScore(long time) {
        // When requirements are missing, no connectivity listener is registered. The next trigger
        // has to come from a diagnostics, message or passivation call.
        if (!context.isAvailable(getRequirements())) {
            Log.d("PanelSync", "Skipping write score, waiting for requirements.");
            return;
        }

        Configuration config = Configuration.of(context.getConfiguration());
        // write at a different frequency depending on activation
        long scoreWriteDuration = active ? config.getScoreWriteThreshold() : config.getScoreWriteInterval();
        // if score has not changed, do not write
        // if we haven't written the score within the write interval, we should write it again
        boolean needsWriteUpdate = scoreChanged && time > lastScoreWriteTime + scoreWriteDuration;
        if (needsWriteUpdate) {
            // without an internet connection, wait for connectivity before writing
            if (diagnostics.isConnected()) {
                Log.d("PanelSync", "Connected: Writing score.");
                diagnostics.unregisterListener(this);
                // Set at the attempt, not on success. scoreChanged stays true until a successful
                // write clears it, so failures retry after the next interval.
                lastScoreWriteTime = time;
                // will set lastScoreReadTime := 0 on success after writing
                Runnable writeTask = buildScoreWriteTask(scoreStore.getScoreTimestamp(), (int) scoreStore.getPendingScore(),
                                                         config.getScoreLimit());
                remoteProvider.getReportExecutor().execute(writeTask);
            } else {
                Log.d("PanelSync", "Not connected: Skipping write score.");
                // we'll trigger new write actions when we get connected
                diagnostics.registerListener(this, EnumSet.of(DiagnosticsType.CONNECTIVITY));
            }
        } else {
            Log.d("PanelSync", "Skipping write score.");
        }
    }

    /**
     * Builds a runnable that when run will perform a score write.
     *
     * @param timestamp  The timestamp the score is for.
     * @param scoreToAdd The given score to add to the previous score. If the score is not smaller than the limit,
     *                   the score timestamp is renewed and 0 score is assumed.
     * @param limit      The score at which the written score is added to the confirmed score and reset.
     * @return The score write task.
     */
    private Runnable buildScoreWriteTask(Date timestamp, int scoreToAdd, int limit) {
        // Runs on the report executor. State changes are made through context.handle, and only
        // when submitScore returns true.
        return () -> {
            try {
                Log.d("PanelSync",
                      String.format(Locale.getDefault(), "Writing score %d for timestamp %s", scoreToAdd, timestamp));
                if (remoteProvider.submitScore(timestamp, scoreToAdd)) {
                    context.handle(() -> {
                        // we want to read the updated score again
                        lastScoreReadTime = 0;
                        // Below the limit, scoreChanged stays true if getPendingScore() no longer
                        // equals the written int. For example, 7.5 pending written as 7 keeps it
                        // true.
                        if (scoreToAdd < limit) {
                            scoreChanged = ((float) scoreToAdd) != scoreStore.getPendingScore();
                            scoreStore.setWrittenScore(scoreToAdd);
                        } else {
                            // At or above the limit, the written amount is added to the confirmed
                            // score, the score timestamp is renewed and the pending values are zeroed.
                            score += scoreToAdd;
                            scoreStore.setScore(score);
                            scoreStore.setScoreTimestamp(new Date());
                            // reset the pending score to 0
                            scoreStore.setPendingScore(0);
                            scoreStore.setWrittenScore(0);
                        }
                    });
                    Log.d("PanelSync", "Writing score succeeded.");
                } else {
                    Log.d("PanelSync", "Writing score failed.");
                }
            } catch (IOException e) {
                Log.d("PanelSync", String.format("Writing score failed: %s", e.getMessage()));
            }
        };
    }
}
