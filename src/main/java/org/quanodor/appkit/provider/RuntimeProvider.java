package org.quanodor.appkit.provider;

import android.content.Context;

import java.util.Map;

import org.quanodor.appkit.AppKitDelegateQueue;
import org.quanodor.appkit.AppKitState;

/**
 * Base class for providers of the runtime context.
 */
public abstract class RuntimeProvider implements Provider
{
	/**
	 * This stays null until init runs, so getContext throws NullPointerException if called
	 * earlier.
	 */
	protected ProviderContext context;


	/**
	 * Method to get the Context.
	 *
	 * @return The context.
	 */
	public final Context getContext()
	{
		return context.getContext();
	}


	/**
	 * An override that skips super.init leaves context null.
	 */
	@Override
	public void init( final ProviderContext context )
	{
		this.context = context;
	}


	public abstract AppKitDelegateQueue getDelegateQueue();


	public abstract Map<String, String> getConfiguration();


	public double getTimeoutTolerance()
	{
		return 0.15;
	}


	/**
	 * Method to get the start continuation flag of the service.
	 *
	 * @return The start continuation flag.
	 */
	public int getStartContinuationFlag()
	{
		return 2;
	}


	/**
	 * Method to get runtime state.
	 *
	 * @return The runtime state.
	 */
	public abstract AppKitState getState();
}
