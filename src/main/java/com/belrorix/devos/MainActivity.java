/*
 * Lets the user pick a video through the system picker, choose an output format, quality, tags and
 * folder, and then hands an ffmpeg argument array to the inherited transcoding runner. onCreate
 * calls init, which wires the buttons and seeds the "outputDir" preference. The picker result
 * fills the input and output path TextViews, whose text is read back later as data by the dialogs
 * and by prepareCommand. The Convert click builds the command from selectedCode, selectedBitrate
 * and the tag fields, then starts the run. onTranscodingEnded restores the button label that the
 * click handler checks.
 */
package com.belrorix.devos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.netcompss.ffmpeg4android_client.BaseWizard;
import com.netcompss.ffmpeg4android_client.Prefs;

import java.io.File;

public class MainActivity extends BaseWizard
{
	private Button btnChange;
	private Button btnEncode;
	private Button btnSelect, btnCodec, btnBitrate, btnInfo;
	private TextView txtFileInfo;
	private TextView txtFileDetail;
	private TextView txtOutfileInfo;
	/**
	 * sh reads preferences; sha is created in init and is also used by dirChangeDialog, so init
	 * must run before that dialog can save a folder.
	 */
	private SharedPreferences sh;
	private SharedPreferences.Editor sha;
	/**
	 * Tag values are empty until the info dialog's Ok button stores them; they go into the
	 * -metadata arguments as "title=" and so on, even when empty.
	 */
	String album = "", artist = "", title = "";

	private String[] codesList =
	{ "ACC", "MP3" };
	/**
	 * The index is stored in selectedBitrate. prepareCommand maps 0-2 to -aq 0, 2 or 5 (LAME's VBR
	 * levels near those rates) and 3-5 to -ab 245k, 192k or 128k.
	 */
	private String[] bitRateList =
	{ "245 kb/s (VBR)", "192 kb/s (VBR)", "128 kb/s (VBR)", "254 kb/s (CBR)", "192 kb/s (CBR)", "128 kb/s (CBR)" };

	/**
	 * selectedCode indexes codesList, where 1 means MP3 and anything else takes the stream-copy
	 * branch. selectedBitrate indexes bitRateList, or is -1 after the first codec entry is chosen.
	 */
	private int selectedCode = 0, selectedBitrate = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A static flag from Prefs blocks a second screen while a transcode runs: the user gets a
		// toast and the activity closes before any layout is set.
		if (Prefs.transcodingIsRunning)
		{
			Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
			Toast.makeText(MainActivity.this, getString(R.string.trascoding_running_background_message), Toast.LENGTH_LONG).show();
			finish();
		} else
		{
			setContentView(R.layout.activity_main);
			init();

			AdManager.loadFullScreenAd(this);
			AdManager.loadBannerAd(this);
		}
	}

	private void init()
	{
		sh = PreferenceManager.getDefaultSharedPreferences(this);
		btnEncode = (Button) findViewById(R.id.btn_encode);
		btnSelect = (Button) findViewById(R.id.btn_input);
		btnChange = (Button) findViewById(R.id.btn_output);
		btnCodec = (Button) findViewById(R.id.btn_codec);
		btnBitrate = (Button) findViewById(R.id.btn_bitrate);
		btnInfo = (Button) findViewById(R.id.btn_info);

		btnSelect.setOnClickListener(AllButtonOnCLick);
		btnChange.setOnClickListener(AllButtonOnCLick);
		btnCodec.setOnClickListener(AllButtonOnCLick);
		btnBitrate.setOnClickListener(AllButtonOnCLick);
		btnInfo.setOnClickListener(AllButtonOnCLick);

		txtFileInfo = (TextView) findViewById(R.id.tv_input_file_info);
		txtFileDetail = (TextView) findViewById(R.id.tv_input_file_detail);
		txtOutfileInfo = (TextView) findViewById(R.id.tv_output_file_info);

		// Without mounted external storage the activity finishes, and the encode listener is never
		// attached.
		Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if (!isSDPresent)
		{
			Toast.makeText(MainActivity.this, "Sorry, Sdcard unmount.", Toast.LENGTH_SHORT).show();
			finish();
		} else
		{
			// The default is saved only while no path from dirChangeDialog is.
			String root = Environment.getExternalStorageDirectory().getAbsolutePath().toString() + "/" + "Mp3Converter";
			sha = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
			sha.putString("outputDir", sh.getString("outputDir", root));
			sha.commit();

			btnEncode.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Starts only once a file was picked and the button reads "Convert". It reads
					// "Cancel" until onTranscodingEnded.
					if (txtFileInfo.getText().equals(getResources().getString(R.string.select_video)) || !btnEncode.getText().toString().equals("Convert"))
					{
						Toast.makeText(MainActivity.this, "Please select any video file.", Toast.LENGTH_SHORT).show();
					} else
					{
						try
						{
							// Creates the output folder if needed and deletes any file already at
							// the output path, so ffmpeg never finds an existing target; no -y
							// flag is passed. Any exception here is swallowed, and the run still
							// starts.
							File tmpFile = new File(sh.getString("outputDir", ""));
							if (!tmpFile.isDirectory())
							{
								tmpFile.mkdirs();
							}
							File f = new File(txtOutfileInfo.getText().toString());
							if (f.isFile())
							{
								f.delete();
							}
						} catch (Exception e)
						{
						}

						String[] complexCommand = prepareCommand();

						for (int i = 0; i < complexCommand.length; i++)
						{
							Log.v("complexCommand", complexCommand[i]);
						}

						// All of the runner's settings are applied before runTranscoing is called,
						// and the label switches to "Cancel", which blocks another start until
						// onTranscodingEnded.
						setCommandComplex(complexCommand);
						setOutputFilePath(txtOutfileInfo.getText().toString().trim());
						setProgressDialogTitle("Transcoding...");
						setProgressDialogMessage("Depends on your video size, transcoding can take a few minutes");
						setNotificationIcon(R.drawable.mc_icon);
						setNotificationMessage("Mp3Cutter is running...");
						setNotificationTitle(getString(R.string.app_name));
						setNotificationfinishedMessageTitle("Transcoding finished");
						setNotificationfinishedMessageDesc("Click to play");
						setNotificationStoppedMessage("Transcoding stopped");
						btnEncode.setText("Cancel");
						runTranscoing();

						AdManager.showFullScreenAdDelay(MainActivity.this);
					}
				}
			});
		}
	}

	@Override
	protected void onTranscodingEnded()
	{
		// This restores the exact "Convert" text that the encode click compares against,
		// re-enabling a new run.
		btnEncode.setText("Convert");
	}

	View.OnClickListener AllButtonOnCLick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// A single listener serves five buttons and picks the action by comparing view ids.
			if (v.getId() == btnSelect.getId())
			{
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setType("video/*");
				// Request code 1 is the value onActivityResult checks before reading the picked
				// video.
				startActivityForResult(intent, 1);
			} else if (v.getId() == btnChange.getId())
			{
				dirChangeDialog();
			} else if (v.getId() == btnCodec.getId())
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
				alert.setTitle(getString(R.string.app_name));
				alert.setItems(codesList, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						selectedCode = which;
						btnCodec.setText(codesList[which]);
						// Choosing the first entry disables the bitrate button and sets
						// selectedBitrate to -1. If MP3 is picked afterwards without opening the
						// bitrate dialog, -1 matches no branch in prepareCommand, so its starting
						// values, -aq 0, are used.
						if (which == 0)
						{
							selectedBitrate = -1;
							btnBitrate.setEnabled(false);
							// The output name is rebuilt from the current input name with the new
							// extension, for example clip.mp4 becomes outputDir/clip.m4a.
							txtOutfileInfo.setText(sh.getString("outputDir", "") + "/" + getFileWithoutExtention(getInputFileName()) + ".m4a");
						} else
						{
							btnBitrate.setEnabled(true);
							txtOutfileInfo.setText(sh.getString("outputDir", "") + "/" + getFileWithoutExtention(getInputFileName()) + ".mp3");
						}
					}
				});
				alert.show();
			} else if (v.getId() == btnBitrate.getId())
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
				alert.setTitle(getString(R.string.app_name));
				alert.setItems(bitRateList, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						selectedBitrate = which;
						btnBitrate.setText(bitRateList[which]);
					}
				});
				alert.show();
			} else if (v.getId() == btnInfo.getId())
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.row_information, null);
				final EditText edtAlbum = (EditText) view.findViewById(R.id.edtAlbum);
				final EditText edtArtist = (EditText) view.findViewById(R.id.edtArtist);
				final EditText edtTitle = (EditText) view.findViewById(R.id.edtTitle);
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
				alert.setTitle(getString(R.string.app_name));
				alert.setView(view);
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

						// The values are only kept in fields; prepareCommand reads them at the
						// next Convert.
						artist = edtArtist.getText().toString();
						album = edtAlbum.getText().toString();
						title = edtTitle.getText().toString();

					}
				});
				alert.show();
			}

		}
	};

	/**
	 * After the user chooses a file, get the file path
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Cancelled picks and other request codes are ignored.
		if (requestCode == 1 && resultCode == RESULT_OK && null != data)
		{
			String videoFile = getRealPathFromURI(data.getData());
			if (videoFile == null)
			{
				Toast.makeText(MainActivity.this, "Please select any video file.", Toast.LENGTH_SHORT).show();
				return;
			}
			txtFileInfo.setText(videoFile);
			// A new pick always resets the format to the first entry with a .m4a output name and
			// sets selectedBitrate to 0, then enables the buttons that need an input.
			txtOutfileInfo.setText(sh.getString("outputDir", "") + "/" + getFileWithoutExtention(getInputFileName()) + ".m4a");
			selectedCode = 0;
			selectedBitrate = 0;
			btnCodec.setText(codesList[0]);
			btnChange.setEnabled(true);
			btnCodec.setEnabled(true);
			btnEncode.setEnabled(true);
			btnInfo.setEnabled(true);

			AdManager.showFullScreenAdDelay(MainActivity.this);

		}
	}

	/**
	 * Query the content URI for the file path and show its duration
	 */

	public String getRealPathFromURI(Uri contentUri)
	{
		String[] proj =
		{ MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.RESOLUTION, MediaStore.Video.Media.BUCKET_DISPLAY_NAME };
		// Only the first row is read. DATA supplies the returned file path, and DURATION is shown
		// as h:m:s. No cursor, no row or no DATA column gives null.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Video.Media.DATA);
		if (column_index < 0 || !cursor.moveToFirst())
		{
			return null;
		}
		int duration_index = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
		// If the duration column is missing, getDuratioFormate gets null, parsing fails, and the
		// text reads "Duration : null".
		String detail = "Duration : " + getDuratioFormate(duration_index < 0 ? null : cursor.getString(duration_index)) + "\n";
		txtFileDetail.setText(detail);
		return cursor.getString(column_index);
	}

	String getDuratioFormate(String time)
	{
		try
		{
			// Converts milliseconds to whole seconds and splits them into h:m:s without zero
			// padding. For example, 3725000 gives t=3725, hr=1, mn=(3725-3600)/60=2 and
			// sc=3725-3720=5, so the result is "1:2:5". Input that cannot be parsed is returned
			// unchanged.
			long timeInmilli = Long.parseLong(time);
			long t = timeInmilli / 1000;
			long hr = t / 3600;

			long mn = (t - (hr * 3600)) / 60;
			long sc = t - ((hr * 3600) + (mn * 60));
			time = hr + ":" + mn + ":" + sc;
		} catch (Exception e)
		{

		}
		return time;
	}

	String getInputFileName()
	{
		// Takes the text after the last "/" in the input path shown on screen.
		String[] tmp = txtFileInfo.getText().toString().split("\\/");
		String fileName = tmp[tmp.length - 1];
		return fileName;
	}

	String getFileWithoutExtention(String file)
	{
		Log.v("file", file);
		// Keeps only the text before the first dot, so "clip.v2.mp4" gives "clip"; a name with no
		// dot is returned whole.
		String[] tmp = file.split("\\.");
		return tmp[0];
	}

	private void dirChangeDialog()
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.row_dialog, null);
		final EditText edtPath = (EditText) view.findViewById(R.id.editPath);
		edtPath.setText(sh.getString("outputDir", ""));

		AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
		alert.setView(view);
		alert.setTitle("Select destination");
		alert.setPositiveButton("Done", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The extension follows selectedCode, with 1 giving .mp3 and any other value .m4a.
				// The typed folder is saved as the new "outputDir", so init keeps it on later
				// launches.
				txtOutfileInfo.setText(edtPath.getText().toString() + "/" + getFileWithoutExtention(getInputFileName()) + (selectedCode == 1 ? ".mp3" : ".m4a"));
				sha.putString("outputDir", edtPath.getText().toString());
				sha.commit();
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});

		alert.show();

	}

	/***
	 * prepare the command to be passed to ffmpeg
	 * 
	 * @return String[] complexCommand
	 */
	String[] prepareCommand()
	{

		String[] complexCommand = null;
		String outputFilePath = txtOutfileInfo.getText().toString();

		// The MP3 branch re-encodes with libmp3lame at 44100 Hz, passing the flag and value chosen
		// from selectedBitrate.
		if (selectedCode == 1)
		{
			String bitRate = "0";
			String quality = "-aq";
			if (selectedBitrate == 0)
			{
				quality = "-aq";
				bitRate = "0";
			} else if (selectedBitrate == 1)
			{
				quality = "-aq";
				bitRate = "2";
			} else if (selectedBitrate == 2)
			{
				quality = "-aq";
				bitRate = "5";
			} else if (selectedBitrate == 3)
			{
				quality = "-ab";
				bitRate = "245k";
			} else if (selectedBitrate == 4)
			{
				quality = "-ab";
				bitRate = "192k";
			} else if (selectedBitrate == 5)
			{
				quality = "-ab";
				bitRate = "128k";
			}
			String[] tmp =
			{ "ffmpeg", "-i", txtFileInfo.getText().toString(), "-f", "mp3", "-acodec", "libmp3lame", "-ar", "44100", quality, bitRate, "-metadata", "title=" + title, "-metadata", "artist=" + artist, "-metadata", "album=" + album, outputFilePath };
			complexCommand = tmp;
		} else
		{
			Log.v("test", "AAC");
			// Any other code drops the video with -vn and copies the audio stream unchanged with
			// "-acodec copy", writing to the path shown in the output TextView.
			String[] tmp =
			{ "ffmpeg", "-i", txtFileInfo.getText().toString(), "-vn", "-acodec", "copy", "-metadata", "title=" + title, "-metadata", "artist=" + artist, "-metadata", "album=" + album, outputFilePath };
			complexCommand = tmp;
		}

		return complexCommand;
	}

}
