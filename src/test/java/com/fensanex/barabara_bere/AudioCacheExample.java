package com.fensanex.barabara_bere;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The start: runs AudioCacheService under Robolectric on the steps in the system property
 * "steps", separated by ';': DOWNLOAD:url, DELETE:url, SAVE_CACHE[:name] and LOAD_CACHE[:name]
 * are started as the service's intent actions, SELECT:name goes through the bound control.
 * Prints every AudioCache broadcast, then each item's status, saved flag, path and file size.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

	@Test
	public void run() {
		AndroidHost host = new AndroidHost(System.out);
		final AudioCacheControl control = host.bind();
		final Set<String> keys = new LinkedHashSet<String>();
		String selected = "";
		for (String step : System.getProperty("steps", "").split(";")) {
			int colon = step.indexOf(':');
			// Only the first colon splits, so the colons in a URL stay in the value.
			String name = (colon < 0) ? step.trim() : step.substring(0, colon).trim();
			String value = (colon < 0) ? "" : step.substring(colon + 1).trim();
			if (name.length() > 0) {
				System.out.println("> " + step.trim());
				if (name.equals("SELECT")) {
					control.selectCache(value);
					selected = value;
				}
				else {
					// The step name goes straight into the action, so an unknown name reaches the
					// service as an unknown action.
					Intent intent = new Intent("com.fensanex.barabara_bere.AudioCache.action." + name, null, host.application, AudioCacheService.class);
					if (name.equals("DOWNLOAD") || name.equals("DELETE")) {
						intent.putExtra("com.fensanex.barabara_bere.extra.FROM_URI", value);
						keys.add(value);
					}
					else {
						intent.putExtra("com.fensanex.barabara_bere.extra.FILENAME", value);
					}
					host.application.startService(intent);
				}
				// Waits until no known item is QUEUED or DOWNLOADING and nothing has happened for
				// 300 ms, so the steps run one after another.
				host.settle(() -> {
					boolean done = true;
					for (String key : keys) {
						CacheItem.Status status = control.getItem(key).status;
						done = done && status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING;
					}
					return done;
				});
			}
		}
		// Without a SELECT step this is getCache(""), which gives null, so only the keys named in
		// steps are listed.
		AudioCacheMap cache = AudioCacheService.getCache(selected);
		if (cache != null) keys.addAll(cache.keySet());
		for (String key : keys) {
			CacheItem item = control.getItem(key);
			// length() is 0 for an absent file or an empty path.
			System.out.println("item " + key + " status=" + item.status + " saved=" + item.saved + " path=" + item.path + " bytes=" + (new File(item.path)).length());
		}
		host.close();
	}
}
