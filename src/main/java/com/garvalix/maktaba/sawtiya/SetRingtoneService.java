/*
 * Runs each request on IntentService's worker thread. The item, asset folder and ringtone type
 * come from extras named with PREFIX. setRingtone opens the audio source, copies it into a public
 * external folder chosen by type, re-registers the copy in MediaStore and makes it the system
 * default. Any exception along the way becomes the ERROR broadcast.
 */
package com.garvalix.maktaba.sawtiya;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the external ringtone, notification or alarm folder, adds it to MediaStore and
 * makes it the default sound of that type. Answers RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Shared by the extra names and by the broadcast actions.
	 */
	private static final String PREFIX = "com.garvalix.maktaba.sawtiya.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra falls back to the ring tone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		try
		{
			setRingtone(item, folder, type);
		}
		catch (Exception e)
		{
			// Any failure, including a missing item extra, is reported by broadcast instead of
			// ending the service.
			result = "ERROR";
		}
		Intent broadcast = new Intent(PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	private void setRingtone(AudioItem item, String folder, int type) throws Exception
	{
		// Any type other than notification or alarm keeps the ringtone folder and column.
		String directory = Environment.DIRECTORY_RINGTONES;
		String typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		if (type == RingtoneManager.TYPE_NOTIFICATION)
		{
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
		}
		else if (type == RingtoneManager.TYPE_ALARM)
		{
			directory = Environment.DIRECTORY_ALARMS;
			typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
		}

		String uri = item.getUri();
		InputStream in;
		// Assets are read from folder/uri, FILE items from their local file, and every other
		// source is opened as a URL.
		if (item.isAsset())
		{
			in = getAssets().open(folder + "/" + uri);
		}
		else if (item.getSource() == AudioItem.SourceType.FILE)
		{
			in = new FileInputStream(item.getLocalFile());
		}
		else
		{
			in = new URL(uri).openStream();
		}
		// The mkdirs result is ignored; an existing folder is fine.
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		// a URL is named from its path, without its query
		File file = new File(dir, new File(item.isRemote() ? Uri.parse(uri).getPath() : uri).getName());
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		// The MIME type comes from the text after the last dot, so "song.MP3" gives "mp3"; a name
		// with no dot uses the whole name.
		String name = file.getName();
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
			name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
		values.put(typeColumn, true);
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// a copy set before is already in MediaStore under the same path
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
		// A null insert is turned into an exception so the caller broadcasts ERROR.
		Uri ringtone = resolver.insert(table, values);
		if (ringtone == null)
		{
			throw new IllegalStateException("not added to MediaStore");
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtone);
	}
}
