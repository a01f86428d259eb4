// Replacement for the ffmpeg4android client library's Prefs, which no registry here serves,
// written from its callers.
package com.netcompss.ffmpeg4android_client;

public class Prefs
{
	/** True from runTranscoing until ffmpeg ends; a screen opened meanwhile closes. */
	public static boolean transcodingIsRunning = false;
}
