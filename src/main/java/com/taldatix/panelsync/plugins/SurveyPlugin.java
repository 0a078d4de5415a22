/*
 * Answers SurveyReadMessage requests by fetching a survey by id through the RestProvider and
 * replying to the message's delegate. onMessage checks connectivity on the calling thread, then
 * queues a task on the provider's property executor. That task does the read and posts the outcome
 * back through context.handle, where the delegate gets either a Survey built from the DTO's id and
 * script or an error text. SurveyReadMessage is consumed, while other messages are passed on.
 * onCreate fetches the providers and relies on setContext having run.
 */
package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Survey;
import com.taldatix.panelsync.message.NotificationListenerMessage;
import com.taldatix.panelsync.message.SurveyReadMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.RestProvider;
import com.taldatix.panelsync.rest.SurveyDTO;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.MessageRegistrations;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.RegistrationLifecycle;

/**
 * SurveyPlugin.
 *
 */
@MessageRegistrations(
        {
                @MessageRegistration(
                        lifecycle = RegistrationLifecycle.CREATE,
                        value = NotificationListenerMessage.class
                ),
                @MessageRegistration(
                        lifecycle = RegistrationLifecycle.SERVICE,
                        value = SurveyReadMessage.class
                )
        }
)
public final class SurveyPlugin implements Plugin, LifecycleListener, MessageListener {
    /**
     * Plugin context.
     */
    private PluginContext context;

    private Survey currentSurvey;

    /**
     * Provider for reading surveys.
     */
    private RestProvider surveyProvider;

    /**
     * Diagnostics data.
     */
    private com.taldatix.panelsync.Diagnostics diagnostics;

    @Override
    public String[] getRequirements() {
        return new String[]{
                "rest"
        };
    }

    @Override
    public void onCreate() {
        this.surveyProvider = this.context.getProvider(RestProvider.class);
        this.diagnostics = this.context.getProvider(DiagnosticsProvider.class).getDiagnostics();
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(
            AppKitMessage<T> message,
            T delegate
    ) throws Exception {
        NotificationListenerMessage.TYPE.as(message);
        SurveyReadMessage surveyReadMessage = SurveyReadMessage.TYPE.as(message);
        if (surveyReadMessage != null) {
            // Without a connection no task is queued; a present delegate gets the failure text and
            // the message is consumed either way.
            if (!this.diagnostics.isConnected()) {
                if (delegate != null) {
                    surveyReadMessage.cast(delegate).failure("Not connected to internet");
                }
                return false;
            }
            // The read runs on the provider's executor, not on the thread delivering the message,
            // and the message is consumed once the task is queued.
            this.surveyProvider.getPropertyExecutor().execute(
                    this.createSurveyReadTask(
                            surveyReadMessage.getId(),
                            surveyReadMessage.cast(delegate)
                    )
            );
            return false;
        }
        // Any other message, including NotificationListenerMessage, is passed on.
        return true;
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    private Runnable createSurveyReadTask(
            final int id,
            final SurveyReadMessage.Delegate delegate
    ) {
        // Runs on the executor thread and must not call the delegate directly; the result is
        // handed over to context.handle below.
        return () -> {
            SurveyDTO dto = null;
            // AtomicReference gives both lambdas a shared slot for the error text, since captured
            // locals must be effectively final.
            final AtomicReference<String> error = new AtomicReference<>(null);
            try {
                if (error.get() == null) {
                    dto = surveyProvider.getSurvey(id);
                }
            } catch (IOException ex) {
                // Only IOException becomes an error text, "Failed to read survey: " followed by
                // the exception's message; other exceptions are not caught here.
                error.set(String.format("Failed to read survey: %s", ex.getMessage()));
            }
            // dto is reassigned above, so this final copy is what the inner lambda can capture.
            final SurveyDTO dto1 = dto;
            // The delegate is called inside context.handle, not on the executor thread.
            context.handle(() -> {
                if (error.get() == null) {
                    Survey survey = null;
                    // A null DTO with no error still calls read, with a null survey.
                    if (dto1 != null) {
                        survey = new Survey(dto1.getId(), dto1.getScript());
                    }
                    // Without a delegate the result or error is dropped.
                    if (delegate != null) {
                        delegate.read(survey);
                    }
                } else if (delegate != null) {
                    delegate.failure(error.get());
                }
            });
        };
    }
}
