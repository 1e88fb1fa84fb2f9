package net.teldevio.documentsmanager.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import net.teldevio.documentsmanager.download.DownloadService;
import net.teldevio.documentsmanager.views.Home;

/**
 * The host's part that Robolectric leaves out: bindService(BIND_AUTO_CREATE) creates the service and hands its binder
 * to the caller, as Android does. Tests and the start command go through here.
 */
public final class Host {
	/**
	 * Static helpers only.
	 */
	private Host() {
	}

	/** Creates the service and lets bindService calls for it receive its binder. */
	public static <T extends Service> T bind(Class<T> serviceClass) {
		Application app = RuntimeEnvironment.getApplication();
		// The service exists before its binder is registered, so every bindService for it reaches
		// this instance.
		T service = Robolectric.buildService(serviceClass).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
				service.onBind(new Intent(app, serviceClass)));
		return service;
	}

	/** Home as the launcher starts it (or with the given intent), its download service bound. */
	public static ActivityController<Home> buildHome(Intent intent) {
		// Bound first because Home binds DownloadService while it is set up.
		bind(DownloadService.class);
		if (intent == null)
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(Home.class, intent);
	}

	public static ActivityController<Home> startHome(Intent intent) {
		// setup runs Home through create, start, resume and visible.
		return buildHome(intent).setup();
	}
}
