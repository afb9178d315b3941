/*
 * Runs on the IntentService worker thread. It reads the item, folder and sound type from extras
 * and registers a media store entry in the public folder for that type. It then streams the
 * track's bytes into that entry, either from the app's assets or from its URL, and only after the
 * copy makes the entry the default for the type. Any IOException or runtime failure along the way
 * leaves the reply at ERROR, so each handled intent ends in one broadcast.
 */
package com.mivorio.dev546104.app965903;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it into the shared folder of
 * that kind of sound through the media store and makes it the default. Replies with a
 * RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Shared by the extra names and the reply actions, so the senders and the receivers must build
	 * the same prefix plus suffix, such as AUDIO_ITEM or RINGTONE_SET.
	 */
	private static final String PREFIX = "com.mivorio.dev546104.app965903.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without this extra the sound becomes the ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Starts as ERROR and is switched only after the default is set, so any exception below
		// still produces a reply.
		String reply = PREFIX + "ERROR";
		try {
			String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, null != item.title ? item.title : name);
			// The MIME type is always audio/mpeg, whatever the source is.
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri sound;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Shared storage is written through the media store.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind);
				sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = getContentResolver().openOutputStream(sound);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(kind);
				// The result of mkdirs is ignored; if the folder cannot be made, the
				// FileOutputStream below throws and the reply stays ERROR.
				dir.mkdirs();
				File file = new File(dir, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// Before Q, the row points at the file through DATA and is inserted before any
				// byte is written.
				sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				out = new FileOutputStream(file);
			}
			// Asset tracks are read through AudioService.assetPath(folder, item.uri), and all
			// others through their URL. Both streams, including out under the alias copy, are
			// closed even when the copy fails.
			try (OutputStream copy = out; InputStream in = item.isAsset() ? getAssets().open(AudioService.assetPath(folder, item.uri))
					: new URL(item.uri).openStream()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					copy.write(buffer, 0, n);
				}
			}
			// Runs only after both streams are closed, so the default never points at a
			// half-written file.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			reply = PREFIX + "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		// Sent on both the success and the failure path; as a local broadcast, only receivers in
		// this process hear it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(reply));
	}
}
