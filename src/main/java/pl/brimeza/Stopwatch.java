/*
 * Keeps a start instant and a stop instant from SystemClock.elapsedRealtime, which keeps counting
 * through deep sleep and ignores wall-clock changes. Callers call start, later stop, and can read
 * the span at any point in between.
 */
package pl.brimeza;

import android.os.SystemClock;

import java.util.Locale;

/** Measures how long playback or a recording has run. */
class Stopwatch {

	boolean running = false;
	private long startTime = 0;
	private long stopTime = 0;

	void start() {
		startTime = SystemClock.elapsedRealtime();
		running = true;
	}

	void stop() {
		stopTime = SystemClock.elapsedRealtime();
		running = false;
	}

	/** Milliseconds from start() to now while running, else to the last stop(). */
	long getElapsedTime() {
		return (running ? SystemClock.elapsedRealtime() : stopTime) - startTime;
	}

	/** The elapsed time as mm:ss, or h:mm:ss from an hour on. */
	String getElapsedTimeString() {
		long seconds = getElapsedTime() / 1000;
		if (seconds >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
