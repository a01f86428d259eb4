// Replacement for the ffmpeg4android client library's BaseWizard, which no registry here serves,
// written from its callers: runTranscoing runs the command with the machine's ffmpeg off the main
// thread, with a progress dialog and notifications.
package com.netcompss.ffmpeg4android_client;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class BaseWizard extends Activity
{
	private static final int NOTIFICATION_ID = 1;
	private String[] commandComplex;
	private String outputFilePath, progressDialogTitle, progressDialogMessage, notificationMessage, notificationTitle;
	private String notificationfinishedMessageTitle, notificationfinishedMessageDesc, notificationStoppedMessage;
	private int notificationIcon;

	public void setCommandComplex(String[] commandComplex)
	{
		this.commandComplex = commandComplex;
	}

	public void setOutputFilePath(String outputFilePath)
	{
		this.outputFilePath = outputFilePath;
	}

	public void setProgressDialogTitle(String progressDialogTitle)
	{
		this.progressDialogTitle = progressDialogTitle;
	}

	public void setProgressDialogMessage(String progressDialogMessage)
	{
		this.progressDialogMessage = progressDialogMessage;
	}

	public void setNotificationIcon(int notificationIcon)
	{
		this.notificationIcon = notificationIcon;
	}

	public void setNotificationMessage(String notificationMessage)
	{
		this.notificationMessage = notificationMessage;
	}

	public void setNotificationTitle(String notificationTitle)
	{
		this.notificationTitle = notificationTitle;
	}

	public void setNotificationfinishedMessageTitle(String notificationfinishedMessageTitle)
	{
		this.notificationfinishedMessageTitle = notificationfinishedMessageTitle;
	}

	public void setNotificationfinishedMessageDesc(String notificationfinishedMessageDesc)
	{
		this.notificationfinishedMessageDesc = notificationfinishedMessageDesc;
	}

	public void setNotificationStoppedMessage(String notificationStoppedMessage)
	{
		this.notificationStoppedMessage = notificationStoppedMessage;
	}

	/**
	 * Runs the command on a worker thread. Back on the main thread the flag is cleared, the dialog
	 * dismissed, the finished notification (which opens the output file) or the stopped one
	 * replaces the running one, and onTranscodingEnded is called.
	 */
	public void runTranscoing()
	{
		Prefs.transcodingIsRunning = true;
		final ProgressDialog progressDialog = ProgressDialog.show(this, progressDialogTitle, progressDialogMessage, true);
		postNotification(notificationTitle, notificationMessage, null);
		final String[] command = commandComplex;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final boolean finished = transcode(command);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Prefs.transcodingIsRunning = false;
						progressDialog.dismiss();
						if (finished)
						{
							Intent play = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(outputFilePath)), "audio/*");
							postNotification(notificationfinishedMessageTitle, notificationfinishedMessageDesc, PendingIntent.getActivity(BaseWizard.this, 0, play, 0));
						} else
						{
							postNotification(notificationTitle, notificationStoppedMessage, null);
						}
						onTranscodingEnded();
					}
				});
			}
		}).start();
	}

	/** Called on the main thread once ffmpeg has ended. */
	protected void onTranscodingEnded()
	{
	}

	private static boolean transcode(String[] command)
	{
		try
		{
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String line; (line = output.readLine()) != null;)
			{
				Log.v("ffmpeg4android", line);
			}
			return process.waitFor() == 0;
		} catch (Exception e)
		{
			Log.e("ffmpeg4android", "ffmpeg could not run", e);
			return false;
		}
	}

	private void postNotification(String title, String text, PendingIntent contentIntent)
	{
		Notification notification = new Notification.Builder(this).setSmallIcon(notificationIcon).setContentTitle(title).setContentText(text)
				.setContentIntent(contentIntent).setOngoing(Prefs.transcodingIsRunning).setAutoCancel(true).build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}
}
