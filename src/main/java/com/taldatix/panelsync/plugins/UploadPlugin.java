package com.taldatix.panelsync.plugins;

import android.util.Log;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.message.UploadMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.UploadProvider;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;

/**
 * Runs uploads on the provider's executor. The outcome goes back to the delegate through
 * context.handle.
 */
@MessageRegistration(UploadMessage.class)
public final class UploadPlugin
	implements Plugin, LifecycleListener, MessageListener
{
	private PluginContext context;
	private UploadProvider uploadProvider;
	private Diagnostics diagnostics;

	@Override
	public String[] getRequirements() {
		return new String[] { "rest" };
	}

	@Override
	public void onCreate() {
		uploadProvider = context.getProvider(UploadProvider.class);
		diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();
	}

	@Override
	public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate)
	{
		UploadMessage uploadMessage = UploadMessage.TYPE.as(message);
		if (uploadMessage != null)
		{
			Configuration configuration = Configuration.of(context.getConfiguration());
			// Without a connection the upload fails at once and nothing is queued. A null delegate
			// gets no callback.
			boolean done = !diagnostics.isConnected();
			if (done)
			{
				if (delegate != null)
				{
					UploadMessage.Delegate uploadDelegate = uploadMessage.cast(delegate);
					uploadDelegate.failure(uploadMessage.getFile(), "Not connected to internet");
				}
			}
			else
			{
				// The legacy flag is read when the message arrives, not when the task runs.
				Runnable task = createUploadTask(uploadMessage.getCategory(), uploadMessage.getFile(), uploadMessage.cast(delegate), configuration.isLegacyUploadEnabled());
				uploadProvider.getUploadExecutor().execute(task);
			}
			return false;
		}
		return true;
	}

	@Override
	public void setContext(PluginContext context)
	{
		this.context = context;
	}

	private Runnable createUploadTask(final String category, final File file, final UploadMessage.Delegate delegate, final boolean legacy)
	{
		return () -> {
			try
			{
				// A holder lets the error be set in the try block and read inside the later
				// lambda.
				AtomicReference<String> error = new AtomicReference<>();

				try
				{
					if (legacy ? uploadProvider.uploadLegacy(category, file) : uploadProvider.upload(category, file))
						Log.d("PanelSync", String.format("Uploaded %s", file));
					else
						error.set("Failed to upload file");
				}
				catch (IOException e)
				{
					String message = e.getMessage();
					if (message == null)
						error.set("Failed to upload");
					else
						error.set(String.format("Failed to upload: %s", message));
				}
				catch (OutOfMemoryError e)
				{
					// Memory exhaustion during upload is reported as an oversized file. Other
					// runtime exceptions leave the task unreported.
					error.set("File too large");
				}

				// Delegate callbacks run through context.handle, not on the executor thread. A
				// null delegate means the upload runs silently.
				context.handle(() -> {
					if (error.get() == null)
					{
						if (delegate != null)
							delegate.uploaded(file);
					}
					else if (delegate != null)
					{
						delegate.failure(file, error.get());
					}
				});
			}
			catch (AppKitException e)
			{
				// If the result cannot be handed back, the error goes to the context and the
				// delegate is never called.
				context.setError(e);
			}
		};
	}
}
