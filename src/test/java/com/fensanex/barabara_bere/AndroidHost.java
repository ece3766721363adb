package com.fensanex.barabara_bere;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/**
 * Android's part under Robolectric, for the example and the tests: creates each service that a
 * started intent names (once per class) and hands it the intent, binds AudioCacheService, runs
 * the main looper while background work goes on, and records every AudioCache broadcast.
 * AudioCacheService's registry of caches outlives a test, so each test uses names of its own.
 */
class AndroidHost {

	final Application application = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<Intent>();
	private final Map<Class<?>, ServiceController<?>> services = new LinkedHashMap<Class<?>, ServiceController<?>>();
	private final BroadcastReceiver recorder;
	private int startId;

	AndroidHost(final PrintStream log) {
		IntentFilter filter = new IntentFilter();
		// Only AudioCacheService's own broadcasts are recorded, not FileDownloader's or the
		// loader's.
		for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"}) {
			filter.addAction("com.fensanex.barabara_bere.AudioCache.broadcast." + event);
		}
		// The services add CATEGORY_DEFAULT, and a filter matches only when it lists every
		// category of the intent.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		recorder = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
				if (log != null) log.println(describe(intent));
			}
		};
		LocalBroadcastManager.getInstance(application).registerReceiver(recorder, filter);
	}

	static String describe(Intent intent) {
		StringBuilder text = new StringBuilder(intent.getAction().replace("com.fensanex.barabara_bere.", ""));
		Bundle extras = intent.getExtras();
		// Keys are sorted so the printed line does not depend on Bundle order.
		for (String key : new TreeSet<String>(extras.keySet())) {
			text.append(' ').append(key.replace("com.fensanex.barabara_bere.extra.", "")).append('=').append(extras.get(key));
		}
		return text.toString();
	}

	AudioCacheControl bind() {
		AudioCacheService service = service(AudioCacheService.class);
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)service.onBind(new Intent(application, AudioCacheService.class));
		return binder.getService();
	}

	<T extends Service> T service(Class<T> serviceClass) {
		ServiceController<?> controller = services.get(serviceClass);
		if (controller == null) {
			// Only create() is called here. onStartCommand comes from dispatch.
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass, controller);
		}
		return serviceClass.cast(controller.get());
	}

	/**
	 * Hands each started intent to its service and runs what is due on the main looper. True
	 * when anything was there to do.
	 */
	boolean dispatch() {
		// Work already queued on the main looper counts as busy.
		boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
		Intent intent;
		// Robolectric only queues started intents; this loop hands them to their services, each
		// with a new, rising startId.
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			try {
				service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
			}
			catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			busy = true;
		}
		shadowOf(Looper.getMainLooper()).idle();
		return busy;
	}

	/**
	 * Runs Android's part until the condition holds; false when it does not within 20 s.
	 */
	boolean await(BooleanSupplier condition) {
		boolean met = false;
		// 2000 tries with a 10 ms sleep each come to about 20 s, not counting the work itself.
		for (int tries = 0; tries < 2000 && !met; tries++) {
			dispatch();
			met = condition.getAsBoolean();
			if (!met) sleep();
		}
		return met;
	}

	/**
	 * The first recorded AudioCache broadcast of the kind, awaited; null when none comes.
	 */
	Intent awaitBroadcast(final String kind) {
		final Intent[] found = new Intent[1];
		await(() -> {
			for (Intent intent : broadcasts) {
				// Only the earliest match is kept, even when later ones arrive.
				if (found[0] == null && intent.getAction().equals("com.fensanex.barabara_bere.AudioCache.broadcast." + kind)) found[0] = intent;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Runs Android's part until the condition holds and nothing has happened for 300 ms.
	 */
	void settle(BooleanSupplier done) {
		int quiet = 0;
		// 30 quiet rounds of 10 ms make the 300 ms. After 6000 rounds, about 60 s, it returns
		// without failing.
		for (int tries = 0; tries < 6000 && quiet < 30; tries++) {
			// Any activity, or the condition not holding, restarts the quiet count.
			quiet = (!dispatch() && done.getAsBoolean()) ? quiet + 1 : 0;
			sleep();
		}
	}

	void close() {
		LocalBroadcastManager.getInstance(application).unregisterReceiver(recorder);
		for (ServiceController<?> controller : services.values()) {
			// Destroying the services runs their onDestroy, so FileDownloader's executor is shut
			// down.
			controller.destroy();
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag that catching the exception cleared.
			Thread.currentThread().interrupt();
		}
	}
}
