/*
 * Exception carrying an AppKitMessage together with the name and cause handed to AppKitException.
 */
package org.quanodor.appkit.internal;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitMessage;

public class MessageException extends AppKitException
{
	private final AppKitMessage<?> message;


	public MessageException( final AppKitMessage<?> message, final String name,
								final Throwable cause )
	{
		super( name, cause );
		
		this.message = message;
	}
}
