package com.belrorix.devos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.netcompss.ffmpeg4android_client.Prefs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Holds the generated clip and the unreadable file; JUnit deletes the folder after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The device's media store: answers the picked URI with the file path and a duration of 1:2:5, or no row for no path. */
	public static class VideoStore extends ContentProvider
	{
		/**
		 * Static so pick can set it without a reference to the provider instance; null makes query
		 * return an empty cursor.
		 */
		static String data;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
		{
			// The projection must name both DATA and DURATION: a missing column gives index -1 and
			// the array store throws.
			MatrixCursor cursor = new MatrixCursor(projection);
			List<String> columns = Arrays.asList(projection);
			Object[] row = new Object[projection.length];
			row[columns.indexOf(MediaStore.Video.Media.DATA)] = data;
			// 3725000 ms is 3725 s, that is 1 h 2 min 5 s, which the screen shows as "1:2:5".
			row[columns.indexOf(MediaStore.Video.Media.DURATION)] = "3725000";
			// A row is only added for a non-null path, so a null path gives a cursor with no rows,
			// which the activity treats as no selection.
			if (data != null)
			{
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public boolean onCreate()
		{
			// Returning true tells Android the provider loaded.
			return true;
		}

		@Override
		public String getType(Uri uri)
		{
			return "video/mp4";
		}

		/**
		 * Writes are never made here: insert gives no URI, and delete and update report zero rows.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	@Before
	public void setUp()
	{
		// Each test starts with mounted storage and no running conversion, because a previous test
		// may have left the static flag set.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Prefs.transcodingIsRunning = false;
		Robolectric.setupContentProvider(VideoStore.class, MediaStore.AUTHORITY);
	}

	@Test
	public void startShowsTheScreenAndSavesTheOutputFolder()
	{
		MainActivity activity = start();
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.select_video), text(activity, R.id.tv_input_file_info));
		assertEquals("Convert", text(activity, R.id.btn_encode));
		// Starting the activity already stores the default output folder.
		assertEquals(outputDir(), PreferenceManager.getDefaultSharedPreferences(activity).getString("outputDir", null));
	}

	@Test
	public void startClosesWhileAConversionRunsOrWithoutStorage()
	{
		Prefs.transcodingIsRunning = true;
		MainActivity activity = start();
		assertTrue(activity.isFinishing());
		// With a conversion running, the activity closes itself and says why in a toast.
		assertEquals(activity.getString(R.string.trascoding_running_background_message), ShadowToast.getTextOfLatestToast());

		Prefs.transcodingIsRunning = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Without mounted storage, the activity also closes.
		assertTrue(start().isFinishing());
		assertEquals("Sorry, Sdcard unmount.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pickingAVideoShowsItsPathDurationAndOutput()
	{
		MainActivity activity = start();
		// The output name keeps the file name only up to its first dot and moves it to the output
		// folder: clip.v1.mp4 becomes clip.m4a.
		pick(activity, "/sdcard/Movies/clip.v1.mp4");
		assertEquals("/sdcard/Movies/clip.v1.mp4", text(activity, R.id.tv_input_file_info));
		assertEquals("Duration : 1:2:5\n", text(activity, R.id.tv_input_file_detail));
		assertEquals(outputDir() + "/clip.m4a", text(activity, R.id.tv_output_file_info));
		assertTrue(activity.findViewById(R.id.btn_encode).isEnabled());
		// A pick that resolves to no row is refused with a toast, and the earlier selection stays.
		pick(activity, null);
		assertEquals("Please select any video file.", ShadowToast.getTextOfLatestToast());
		assertEquals("/sdcard/Movies/clip.v1.mp4", text(activity, R.id.tv_input_file_info));
	}

	@Test
	public void codecChoiceSetsTheExtensionAndTheBitrateButton()
	{
		MainActivity activity = start();
		pick(activity, "/sdcard/clip.mp4");
		// Item 1 of the codec list gives .mp3 and enables the bitrate button; item 0 gives .m4a
		// and disables the button again.
		choose(activity, R.id.btn_codec, 1);
		assertEquals(outputDir() + "/clip.mp3", text(activity, R.id.tv_output_file_info));
		assertTrue(activity.findViewById(R.id.btn_bitrate).isEnabled());
		choose(activity, R.id.btn_codec, 0);
		assertEquals(outputDir() + "/clip.m4a", text(activity, R.id.tv_output_file_info));
		assertFalse(activity.findViewById(R.id.btn_bitrate).isEnabled());
	}

	@Test
	public void bitrateChoiceSetsTheQualityArguments()
	{
		MainActivity activity = start();
		pick(activity, "/sdcard/clip.mp4");
		// Picking the codec in the order m4a then mp3 leaves the mp3 quality at "-aq 0" until a
		// bitrate is chosen.
		choose(activity, R.id.btn_codec, 0);
		choose(activity, R.id.btn_codec, 1);
		assertTrue(command(activity, "-aq", "0"));
		// Bitrate item 4 replaces the quality arguments with a constant 192k.
		choose(activity, R.id.btn_bitrate, 4);
		assertEquals("192 kb/s (CBR)", text(activity, R.id.btn_bitrate));
		assertTrue(command(activity, "-ab", "192k"));
	}

	@Test
	public void tagsGoIntoTheCommandOnOk()
	{
		MainActivity activity = start();
		pick(activity, "/sdcard/clip.mp4");
		tag(activity, "Album", "Singer", "Song");
		// The tags appear as title, artist, album, whatever the order in which the fields were
		// filled.
		assertTrue(command(activity, "-metadata", "title=Song", "-metadata", "artist=Singer", "-metadata", "album=Album"));
	}

	@Test
	public void outputFolderChangesOnDoneOnly()
	{
		MainActivity activity = start();
		pick(activity, "/sdcard/clip.mp4");
		// The dialog opens prefilled with the current folder; Done moves the output file and saves
		// the new folder.
		assertEquals(outputDir(), folderDialog(activity, AlertDialog.BUTTON_POSITIVE, "/sdcard/Music"));
		assertEquals("/sdcard/Music/clip.m4a", text(activity, R.id.tv_output_file_info));
		assertEquals("/sdcard/Music", PreferenceManager.getDefaultSharedPreferences(activity).getString("outputDir", null));

		// Cancelling changes neither the output text nor the saved folder.
		folderDialog(activity, AlertDialog.BUTTON_NEGATIVE, "/elsewhere");
		assertEquals("/sdcard/Music/clip.m4a", text(activity, R.id.tv_output_file_info));
		assertEquals("/sdcard/Music", PreferenceManager.getDefaultSharedPreferences(activity).getString("outputDir", null));
	}

	@Test
	public void adsLoadAndAShownInterstitialIsReplaced()
	{
		// Must match the unit id the activity sets on InterstitialAd, which logs it under the Ads
		// tag on load and on show.
		String unit = "ca-app-pub-3940256099942544/1033173712";
		MainActivity activity = start();
		// On start, the interstitial is loaded first and the banner second.
		assertEquals(Arrays.asList("interstitial loaded " + unit, "banner loaded"), adLog());
		pick(activity, "/sdcard/clip.mp4");
		// Running the main looper 500 ms ahead lets the delayed show run after the pick; once
		// shown, the interstitial is loaded again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(Arrays.asList("interstitial loaded " + unit, "banner loaded", "interstitial shown " + unit, "interstitial loaded " + unit), adLog());
	}

	@Test
	public void convertToM4aCopiesTheAacStreamWithProgressAndNotifications() throws Exception
	{
		MainActivity activity = start();
		pick(activity, clip());
		activity.findViewById(R.id.btn_encode).performClick();
		// The progress dialog that runTranscoing shows is the latest dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(Prefs.transcodingIsRunning);
		assertTrue(progress.isShowing());
		assertEquals("Mp3Converter: Mp3Cutter is running...", notice(activity));
		await();
		assertFalse(progress.isShowing());
		assertEquals("Transcoding finished: Click to play", notice(activity));
		assertEquals("Convert", text(activity, R.id.btn_encode));
		// Both notifications use the same id, so the finished one replaced the running one and is
		// the only entry.
		Intent play = shadowOf(notifications(activity).get(0).contentIntent).getSavedIntent();
		assertEquals(Uri.fromFile(new File(outputDir() + "/clip.m4a")), play.getData());
		// ffprobe lists a single AAC audio stream, so the video stream was dropped.
		assertEquals("codec_name=aac\ncodec_type=audio\n", run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,codec_type", "-of", "default=nw=1", play.getData().getPath()));
	}

	@Test
	public void convertToMp3EncodesTheChosenBitrateAndTags() throws Exception
	{
		MainActivity activity = start();
		pick(activity, clip());
		choose(activity, R.id.btn_codec, 1);
		choose(activity, R.id.btn_bitrate, 5);
		tag(activity, "Album", "Singer", "Song");
		activity.findViewById(R.id.btn_encode).performClick();
		await();
		String probe = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,bit_rate:format_tags=title,artist,album", "-of", "default=nw=1", outputDir() + "/clip.mp3");
		// The three tags may come in any order; bitrate item 5 yields 128000 b/s.
		assertTrue(probe, probe.matches("codec_name=mp3\nbit_rate=128000\n(TAG:(album=Album|artist=Singer|title=Song)\n){3}"));
	}

	@Test
	public void convertRefusesWithoutAVideoAndStopsOnAnUnreadableFile() throws Exception
	{
		MainActivity activity = start();
		// Without a selection, Convert only shows a toast: no flag is set and nothing is posted.
		activity.findViewById(R.id.btn_encode).performClick();
		assertEquals("Please select any video file.", ShadowToast.getTextOfLatestToast());
		assertFalse(Prefs.transcodingIsRunning);
		assertTrue(notifications(activity).isEmpty());

		File bad = tmp.newFile("bad.mp4");
		Files.writeString(bad.toPath(), "not a video");
		pick(activity, bad.getPath());
		activity.findViewById(R.id.btn_encode).performClick();
		// ffmpeg exits with an error on text input, so the stopped notice replaces the running
		// one.
		await();
		assertEquals("Mp3Converter: Transcoding stopped", notice(activity));
	}

	private static MainActivity start()
	{
		// setup() takes the activity through create, start and resume, so its views and dialogs
		// are usable.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static String outputDir()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mp3Converter";
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void idle()
	{
		// Runs the tasks already queued on the main looper, including the work that dialog clicks
		// and runOnUiThread post.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps Select, checks the pick request and answers it with a media store URI for path. */
	private static void pick(MainActivity activity, String path)
	{
		VideoStore.data = path;
		activity.findViewById(R.id.btn_input).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		assertEquals("video/*", request.intent.getType());
		// The pick request must use request code 1 for the activity to accept the result below.
		assertEquals(1, request.requestCode);
		// query ignores the URI, so any id under the media authority returns the path set above.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/7")));
	}

	private static void choose(MainActivity activity, int button, int item)
	{
		activity.findViewById(button).performClick();
		// Selects the list entry at index item, as a tap on it would.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	private static void tag(MainActivity activity, String album, String artist, String title)
	{
		activity.findViewById(R.id.btn_info).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edtAlbum)).setText(album);
		((EditText) dialog.findViewById(R.id.edtArtist)).setText(artist);
		((EditText) dialog.findViewById(R.id.edtTitle)).setText(title);
		// Only the positive button copies the three fields into the activity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Opens the folder dialog, enters path and taps button; returns the path the dialog showed. */
	private static String folderDialog(MainActivity activity, int button, String path)
	{
		activity.findViewById(R.id.btn_output).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = (EditText) dialog.findViewById(R.id.editPath);
		// Read before the path is replaced, so this returns the folder the dialog was opened with.
		String shown = edit.getText().toString();
		edit.setText(path);
		dialog.getButton(button).performClick();
		idle();
		return shown;
	}

	private static boolean command(MainActivity activity, String... arguments)
	{
		// indexOfSubList requires the arguments to appear adjacent and in order, so "-ab", "192k"
		// matches only as a pair.
		return Collections.indexOfSubList(Arrays.asList(activity.prepareCommand()), Arrays.asList(arguments)) >= 0;
	}

	/** Idles the main looper until the conversion ends, for 30 s at most. */
	private static void await() throws InterruptedException
	{
		// 600 rounds of 50 ms make 30 s. The worker thread posts its result to the main looper,
		// which only runs when idled, so the flag clears inside one of these idle calls.
		for (int i = 0; i < 600 && Prefs.transcodingIsRunning; i++)
		{
			Thread.sleep(50);
			idle();
		}
		// Fails if ffmpeg is still running after 30 s.
		assertFalse(Prefs.transcodingIsRunning);
	}

	private static List<Notification> notifications(Activity activity)
	{
		return shadowOf((NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String notice(Activity activity)
	{
		// Reads the one entry per id: title and text joined by ": ".
		Bundle extras = notifications(activity).get(0).extras;
		return extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/** A one-second clip with video and AAC sound. */
	private String clip() throws Exception
	{
		String clip = new File(tmp.getRoot(), "clip.mp4").getPath();
		// Makes 1 s of 64x48 test video at 10 frames/s and a 1 s sine tone encoded as AAC;
		// -shortest stops at the end of the shorter input.
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=10", "-f", "lavfi", "-i", "sine=duration=1", "-c:a", "aac", "-shortest", clip);
		return clip;
	}

	private static String run(String... command) throws Exception
	{
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// stderr is merged and read to the end before waitFor, so the process cannot stall on a
		// full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		// The output becomes the failure message when the exit code is not 0.
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	private static List<String> adLog()
	{
		List<String> log = new ArrayList<>();
		// Only the Ads tag is collected, in logging order, so the assertions can compare whole
		// lists.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads"))
		{
			log.add(item.msg);
		}
		return log;
	}
}
