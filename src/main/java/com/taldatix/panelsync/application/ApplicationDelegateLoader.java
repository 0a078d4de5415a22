package com.taldatix.panelsync.application;

import com.taldatix.panelsync.mediarewards.application.ActionDelegate;
import com.taldatix.panelsync.mediarewards.application.NotificationDelegate;
import com.taldatix.panelsync.mediarewards.application.WakeUpDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.quanodor.appkit.AppKitDelegate;
import org.quanodor.appkit.spi.DelegateLoader;

/**
 * Lists the delegate classes that the AppKit loader should register.
 */
public class ApplicationDelegateLoader extends DelegateLoader
{
	@Override
	@SuppressWarnings("unchecked")
	public Iterable<Class<? extends AppKitDelegate>> getDelegateClasses()
	{
		List<Class<? extends AppKitDelegate>> classes = new ArrayList<>();
		classes.add(ActionDelegate.class);
		classes.add(NotificationDelegate.class);
		classes.add(WakeUpDelegate.class);
		// Returns a read-only view, so callers cannot change the list.
		return Collections.unmodifiableCollection(classes);
	}
}
