package com.taldatix.panelsync.plugins;

import android.util.Log;

import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.Text;
import com.taldatix.panelsync.TextType;
import com.taldatix.panelsync.message.NotificationListenerMessage;
import com.taldatix.panelsync.message.TextReadMessage;
import com.taldatix.panelsync.message.TextWriteMessage;
import com.taldatix.panelsync.rest.MessageDTO;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.RestProvider;
import com.taldatix.panelsync.util.DelegateBroadcaster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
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
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;

/**
 * NotificationListenerMessage is registered with the CREATE lifecycle, while read and write
 * messages are registered with the SERVICE lifecycle.
 */
@MessageRegistrations({
		@MessageRegistration(
				lifecycle = RegistrationLifecycle.CREATE,
				value = NotificationListenerMessage.class
		),
		@MessageRegistration(
				lifecycle = RegistrationLifecycle.SERVICE,
				value = {
						TextReadMessage.class,
						TextWriteMessage.class
				}
		)
})
@TimeoutRegistration
public final class TextSyncPlugin
		implements
		Plugin,
		LifecycleListener,
		MessageListener,
		TimeoutListener {

	// CONSTANTS

	private static final long TEXT_TRANSIENT_TIMEOUT_MS = 5000;
	// 300000 ms is five minutes. It is used both when there is no connectivity and after a failed
	// seen-status sync.
	private static final long RETRY_TIMEOUT_MS = 300000;

	// PRIVATE PROPERTIES

	private PluginContext context;
	private RestProvider messageProvider;
	private Diagnostics diagnostics;
	private List<Text> texts;
	// An insertion-ordered set, so an ID marked seen several times before a sync is sent only
	// once.
	private Collection<Long> pendingSeenIds;
	// Highest text ID received so far. Each read fetches from this ID, and isDuplicate drops any
	// text already held.
	private long lastTextId;
	private DelegateBroadcaster<NotificationListenerMessage.Delegate> notificationDelegates;

	// PLUGIN

	@Override
	public String[] getRequirements() {

		return new String[] {
				"rest"
		};
	}

	@Override
	public void onCreate() {

		messageProvider = context.getProvider(RestProvider.class);
		diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();
		texts = new ArrayList<>();
		pendingSeenIds = new LinkedHashSet<>();
		lastTextId = 0L;
		notificationDelegates = new DelegateBroadcaster<>(NotificationListenerMessage.Delegate.class, context.getDelegateQueue());
	}

	@Override
	public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {

		NotificationListenerMessage notifyMessage = NotificationListenerMessage.TYPE.as(message);
		TextReadMessage readMessage = TextReadMessage.TYPE.as(message);
		TextWriteMessage writeMessage = TextWriteMessage.TYPE.as(message);

		if (notifyMessage != null) {
			NotificationListenerMessage.Delegate notifyDelegate = notifyMessage.cast(delegate);

			if (notifyDelegate != null) {
				notificationDelegates.addListener(notifyDelegate);
				// The proxy broadcasts to every registered listener, so existing listeners receive
				// the current list again along with the new one.
				notificationDelegates.getProxy().texts(Collections.unmodifiableList(new ArrayList<>(this.texts)));
			}

		} else if ((readMessage != null) || (writeMessage != null)) {

			// Without connectivity the delegate fails at once and no network work is queued.
			if (!diagnostics.isConnected()) {

				if (delegate != null) {

					if (readMessage != null) {
						readMessage.cast(delegate).failure("Not connected to internet");

					} else {
						writeMessage.cast(delegate).failure(writeMessage.getText(), "Not connected to internet");
					}
				}

				return false;
			}

			if (readMessage != null) {
				messageProvider.getPropertyExecutor().execute(readTexts(readMessage.cast(delegate)));

			} else {
				messageProvider.getPropertyExecutor().execute(writeText(
						writeMessage.getText(),
						writeMessage.cast(delegate)
				));
			}

			return false;
		}

		return true;
	}

	@Override
	public void onTimeout() {

		// If we are not connected skip the timeout and try again later

		if (!diagnostics.isConnected()) {

			Log.d("PanelSync", String.format(
					Locale.getDefault(),
					"Skipping update of message seen status: not connected to " +
							"internet. Retrying after %d millis.",
					RETRY_TIMEOUT_MS
			));

			// Re-schedule timeout if we are not connected

			context.setTimeout(System.currentTimeMillis() + RETRY_TIMEOUT_MS, false);

			return;
		}

		// Execute update
		
		messageProvider.getPropertyExecutor().execute(syncSeenStatus());
	}

	@Override
	public void setContext(PluginContext context) {

		this.context = context;
	}

	// PRIVATE METHODS

	private Runnable readTexts(final TextReadMessage.Delegate delegate) {

		// Captured when the Runnable is built, so the background fetch never reads the field while
		// a handle block is updating it.
		final long fromId = this.lastTextId;

		return () -> {

			// Fetch messages

			final AtomicReference<String> failure = new AtomicReference<>();
			final List<MessageDTO> result = new ArrayList<>();

			try {
				result.addAll(messageProvider.getMessage(fromId));

			} catch (IOException e) {
				failure.set(String.format("Failed to read messages: %s", e.getMessage()));
			}

			// Insert messages from API if not already in our text buffer

			context.handle(() -> {

				// On failure the text list is left unchanged.
				if (failure.get() == null) {
					boolean added = false;

					for (MessageDTO message : result) {

						Text text = new Text(
								message.getMessageId(),
								message.getContents(),
								message.getTimestamp(),
								message.isInbound(),
								TextType.from(message.getType().intValue()),
								message.isNew()
						);

						if (isDuplicate(text)) {
							continue;
						}

						// Only inbound texts that stop being new queue their ID. Each change moves
						// the transient timeout to 5 s from now, and onTimeout then sends all
						// pending IDs together.
						text.addObserver((observable, o) -> {

							// Monitor seen status and keep track of unsynced status changes

							if (!text.isNew() && text.isInbound()) {

								context.handle(() -> {

									// Add text ID to our list of pending seen IDs

									pendingSeenIds.add(text.getId());

									// Set transient timeout

									context.setTransientTimeout(System.currentTimeMillis() + TEXT_TRANSIENT_TIMEOUT_MS);
								});
							}
						});

						// Add the new text to our list and track the highest ID

						added |= texts.add(text);
						// max keeps lastTextId from moving backwards when the API returns IDs out
						// of order.
						lastTextId = StrictMath.max(lastTextId, text.getId());
					}

					if (added) {

						// Sort texts descending by date

						Collections.sort(texts, (one, two) -> {

							// Sort by newest and highest ID first

							int comp = two.getTimestamp().compareTo(one.getTimestamp());

							if (comp == 0) {
								// Ties on timestamp put the higher ID first, so IDs 7 and 9 at the
								// same time order as 9, 7. Comparing rather than subtracting longs
								// avoids int overflow.
								comp = (two.getId() < one.getId()) ? -1 : ((two.getId() == one.getId()) ? 0 : 1);
							}

							return comp;
						});

						// Update subscribers

						notificationDelegates.getProxy().texts(Collections.unmodifiableList(new ArrayList<>(texts)));
					}

					// Notify delegate

					if (delegate != null) {
						// The delegate receives the full copied list even when nothing new
						// arrived.
						delegate.read(Collections.unmodifiableList(new ArrayList<>(texts)));
					}

				} else if (delegate != null) {
					delegate.failure(failure.get());
				}
			});
		};
	}

	private Runnable writeText(final Text text, final TextWriteMessage.Delegate delegate) {

		return () -> {

			// Send message

			final AtomicReference<String> failure = new AtomicReference<>();

			try {

				// Inbound texts are refused before any network call.
				if (text.isInbound()) {
					failure.set("Cannot write inbound message");
				}

				if (failure.get() == null) {

					// A false result counts as a failure just like an IOException.
					boolean result = messageProvider.sendMessage(text.getBody(), text.getTextType());

					if (!result) {
						failure.set("Failed to write message");
					}
				}

			} catch (IOException e) {
				failure.set(String.format("Failed to write message: %s", e.getMessage()));
			}

			// Notify delegate

			context.handle(() -> {

				if (failure.get() == null) {
					if (delegate != null) {
						delegate.wrote(text);
					}

				} else if (delegate != null) {
					delegate.failure(text, failure.get());
				}
			});
		};
	}

	// The snapshot and clear happen when the Runnable is built, not when it runs. IDs added
	// afterwards wait for the next sync.
	private Runnable syncSeenStatus() {

		// Get current pending seen IDs

		final List<Long> currentSeenIds = new ArrayList<>(pendingSeenIds);

		// Clear the pending seen IDs

		pendingSeenIds.clear();

		// Perform network update

		return () -> {

			try {
				messageProvider.markMessagesSeen(currentSeenIds);

			} catch (IOException e) {

				Log.d("PanelSync", String.format(
						Locale.getDefault(),
						"Updating message seen status failed: %s Retrying after %d millis.",
						e.getMessage(),
						RETRY_TIMEOUT_MS
				));

				// Re-add seenIds that couldn't be synced

				context.handle(() -> {
					// Failed IDs go back into the set, which merges them with any added in the
					// meantime, and the sync is retried after five minutes.
					pendingSeenIds.addAll(currentSeenIds);
					context.setTimeout(System.currentTimeMillis() + RETRY_TIMEOUT_MS);
				});
			}
		};
	}

	private boolean isDuplicate(Text text) {

		// Check if text is a duplicate

		ListIterator<Text> iterator = this.texts.listIterator(this.texts.size());

		while (iterator.hasPrevious()) {
			Text existingText = iterator.previous();

			if (text.getId() == existingText.getId()) return true;
		}

		return false;
	}
}
