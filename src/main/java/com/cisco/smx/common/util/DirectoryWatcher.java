package com.cisco.smx.common.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * Checks a directory on each run for files with the given extension and reports modified files through onChange.
 */
public abstract class DirectoryWatcher extends TimerTask {
	private File directory;
	private String extension;

	/**
	 * Keyed by absolute path. Entries for deleted files are never removed.
	 */
	private Map<String, Long> timeStamps = new HashMap<String, Long>();

	public DirectoryWatcher(String directory, String extension) {
		this(new File(directory));
		this.extension = extension;
	}

	/**
	 * This constructor leaves extension null, and run passes it to FileExtensionFilter as is.
	 */
	public DirectoryWatcher(File directory) {
		this.directory = directory;
	}

	@Override
	public final void run() {
		if (this.directory.exists() && this.directory.isDirectory()) {
			// listFiles returns null on an I/O error, in which case this run is skipped.
			File[] files = this.directory.listFiles(new FileExtensionFilter(this.extension));
			if (files == null) {
				return;
			}
			for (File file : files) {
				Long newTimeStamp = file.lastModified();
				// The first sighting of a file only records its time and does not call onChange,
				// so files present at the first run are not reported.
				if (this.timeStamps.get(file.getAbsolutePath()) != null) {
					Long oldTimeStamp = this.timeStamps.get(file.getAbsolutePath());
					// if file has changed since last check
					if (!oldTimeStamp.equals(newTimeStamp)) {
						// and update with new TimeStamp
						this.timeStamps.put(file.getAbsolutePath(), newTimeStamp);
						onChange(file);
					}
				} else {
					// no TimeStamp, save new TimeStamp
					this.timeStamps.put(file.getAbsolutePath(), newTimeStamp);
				}
			}
		}
	}

	/**
	 * Called for a file whose modification time changed since the last run.
	 * @param file
	 */
	protected abstract void onChange(File file);

}
