package com.mivorio.dev546104.app965903;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the audio screens under Robolectric: binds them to one AudioService and one
 * AudioCacheService (its shared cache starts empty), runs the services they start, plays every
 * media source (2 s long) and runs background tasks in line.
 */
final class AudioHost {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio;
	final AudioCacheService cache;

	AudioHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		audio = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		AudioCacheService.registerCache("audio_cache.dat", null);
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev546104.app965903.AudioCache.action.START",
				null, app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	/** Delivers the started services' intents, and what they lead to, until all is done. */
	void run() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; null != (intent = shadowOf(app).getNextStartedService()); ) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			if (type == AudioService.class) {
				audio.onStartCommand(intent, 0, 1);
			} else if (type == AudioCacheService.class) {
				cache.onStartCommand(intent, 0, 1);
			} else {
				Service service = Robolectric.buildService(type, intent).create().get();
				if (service instanceof IntentService) {
					Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(service, intent);
				} else {
					service.onStartCommand(intent, 0, 1);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
