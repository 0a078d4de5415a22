package org.quanodor.appkit.plugin;

/**
 * Enumerated type for runtime service callback registrations.
 */
public enum RegistrationType
{
	/**
	 * Wake callback registration. Requires plugin to implement {@link WakeListener}.
	 *
	 * @see WakeRegistration
	 */
	WAKE( WakeListener.class ),

	/**
	 * Activation callback registration. Requires plugin to implement {@link ActivationListener}.
	 *
	 * @see ActivationRegistration
	 */
	ACTIVATION( ActivationListener.class ),

	/**
	 * Message callback registration. Requires plugin to implement {@link MessageListener}.
	 *
	 * @see MessageRegistration
	 */
	MESSAGE( MessageListener.class ),

	/**
	 * Timeout callback registration. Requires plugin to implement {@link TimeoutListener}.
	 *
	 * @see TimeoutRegistration
	 */
	TIMEOUT( TimeoutListener.class ),

	/**
	 * Intent callback registration. Requires plugin to implement {@link IntentListener}.
	 *
	 * @see IntentRegistration
	 */
	INTENT( IntentListener.class );


	/**
	 * Each constant binds exactly one listener interface. A plugin must implement it for the
	 * registration to apply, so a new constant must name the interface its callbacks use.
	 */
	private final Class<? extends Listener> listenerInterface;


	RegistrationType( Class<? extends Listener> listenerInterface )
	{
		this.listenerInterface = listenerInterface;
	}


	/**
	 * Method to get the listener interface class associated with the registration type.
	 *
	 * @return The listener interface class.
	 */
	public Class<? extends Listener> getListenerInterface()
	{
		// This returns the interface class, not an instance; callers test a plugin against it.
		return listenerInterface;
	}
}
