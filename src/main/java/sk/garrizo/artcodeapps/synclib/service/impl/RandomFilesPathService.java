/*
 * Chooses where new files go and lists the files already stored. The constructor collects
 * candidate directories from the app's external files dirs and from an SD card partition found
 * through sysfs and /proc/self/mountinfo. It keeps the ones it can create and write, falls back to
 * a private app directory when none qualify, and sorts them by free space once. New paths are
 * random names in the first directory, and existing paths come from a flat listing of all kept
 * directories.
 */
package sk.garrizo.artcodeapps.synclib.service.impl;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.model.BasicFile;
import sk.garrizo.artcodeapps.synclib.service.FilesPathService;

public class RandomFilesPathService implements FilesPathService {

	private static final String RANDOM_ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";

	private static final int RANDOM_FILE_NAME_LENGTH = 32;

	/**
	 * One shared generator serves all instances. Names only need to avoid clashing, since the loop
	 * in getNewFilePath rechecks each one.
	 */
	private static final Random RANDOM = new Random();

	private final Context context;

	private final List<File> filesDirs;

	@Inject
	public RandomFilesPathService(Context context, String baseDirName) {
		this.context = context;
		// A set, so the same directory reported by two sources is kept once.
		Set<File> filesDirsSet = new HashSet<File>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			for (File dir : context.getExternalFilesDirs(null)) {
				if (dir != null) {
					filesDirsSet.add(new File(dir, baseDirName));
				}
			}
		} else {
			filesDirsSet.add(new File(context.getExternalFilesDir(null), baseDirName));
		}
		// SD card detection reads system files that may be absent or unreadable, so any failure
		// just leaves that candidate out.
		try {
			File sdcardFilesDir = getSdcardFilesDir();
			if (sdcardFilesDir != null) {
				filesDirsSet.add(new File(sdcardFilesDir, baseDirName));
			}
		} catch (Exception e) {
		}
		filesDirs = new ArrayList<File>();
		for (File dir : filesDirsSet) {
			// Directories are created on demand. Those that cannot be created or written are
			// dropped.
			if (dir.exists() || dir.mkdirs()) {
				if (dir.canWrite()) {
					filesDirs.add(dir);
				}
			}
		}
		if (filesDirs.isEmpty()) {
			filesDirs.add(context.getDir(baseDirName, Context.MODE_PRIVATE));
		}
		resortFilesDirs();
	}

	@Override
	public String getNewFilePath() {
		if (filesDirs.size() == 0) {
			return "";
		}
		File dir = filesDirs.get(0);
		String fileName;
		// With 36 symbols and 32 positions a clash is very unlikely, but the loop still retries
		// until the name is not taken in that directory.
		do {
			fileName = generateRandomFileName();
		} while (new File(dir, fileName).exists());
		return new File(dir, fileName).getAbsolutePath();
	}

	@Override
	public String getNewFilePath(BasicFile file) {
		return getNewFilePath();
	}

	@Override
	public Set<String> getExistingFilePaths() {
		Set<String> paths = new HashSet<>();
		for (File file : filesDirs) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File fileItem : files) {
					paths.add(fileItem.getAbsolutePath());
				}
			}
		}
		return paths;
	}

	private void resortFilesDirs() {
		// most free space first
		Collections.sort(filesDirs, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// The difference is reduced to a sign so that it is not narrowed to an int. For
				// example, if f1 has 100 bytes free and f2 has 300, the difference is 200 and the
				// result is 1, so f2 sorts first.
				long diff = getAvailableBytes(f2) - getAvailableBytes(f1);
				return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
			}
		});
	}

	private String generateRandomFileName() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < RANDOM_FILE_NAME_LENGTH; i++) {
			b.append(RANDOM_ALPHABET.charAt(RANDOM.nextInt(RANDOM_ALPHABET.length())));
		}

		return b.toString();
	}

	private long getAvailableBytes(File file) {
		try {
			StatFs stats = new StatFs(file.getAbsolutePath());
			// Before KitKat the block count and block size are multiplied as longs so that large
			// volumes do not overflow int.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? stats.getAvailableBytes()
					: (long) stats.getAvailableBlocks() * stats.getBlockSize();
		} catch (Throwable t) {
			return 0;
		}
	}

	private File getSdcardFilesDir() {
		File blockDeviceDir = new File("/sys/class/block/");
		// Picks whole-disk names such as mmcblk0, then keeps the first one that has a device/scr
		// entry.
		File[] blockDevices = blockDeviceDir.listFiles(new MMCBlkFilter("mmcblk\\d$"));
		if (blockDevices == null) {
			return null;
		}
		String mmcBlk = null;
		for (File device : blockDevices) {
			if (new File(device, "device/scr").exists()) {
				mmcBlk = device.getName();
				break;
			}
		}
		if (mmcBlk == null) {
			return null;
		}

		// Reads the major:minor pair from the dev file of the first partition listed, such as
		// mmcblk0p1.
		File[] children = blockDeviceDir.listFiles(new MMCBlkFilter(mmcBlk + "p\\d+"));
		String devInfo = null;
		if (children != null && children.length > 0) {
			File devFile = new File(children[0], "dev");
			try (BufferedReader devReader = devFile.exists()
					? new BufferedReader(new InputStreamReader(new FileInputStream(devFile))) : null) {
				devInfo = devReader != null ? devReader.readLine() : null;
			} catch (IOException e) {
				return null;
			}
		}
		if (devInfo == null) {
			return null;
		}

		String path = null;
		File procFile = new File("/proc/self/mountinfo");
		try (BufferedReader procReader = procFile.exists() ? new BufferedReader(new InputStreamReader(
				new FileInputStream(procFile))) : null) {
			String line;
			if (procReader != null) {
				while ((line = procReader.readLine()) != null) {
					String[] fields = line.split("\\s+");
					// In mountinfo the third field is the major:minor pair and the fifth is the
					// mount point. Mounts under .android_secure or asec are skipped, and the last
					// matching line wins.
					if (fields.length > 6 && fields[2].trim().equalsIgnoreCase(devInfo) &&
							!fields[4].contains(".android_secure") && !fields[4].contains("asec")) {
						path = fields[4];
					}
				}
			}
		} catch (IOException e) {
			return null;
		}
		if (path == null) {
			return null;
		}
		File storageDir = new File(path);
		if (!storageDir.exists() || !storageDir.canWrite()) {
			return null;
		}

		// Builds the app's conventional files path on that volume. The path is not created here;
		// the constructor's mkdirs does that.
		File androidDir = new File(storageDir, "Android");
		File dataDir = new File(androidDir, "data");
		File appDir = new File(dataDir, context.getPackageName());
		File filesDir = new File(appDir, "files");

		return filesDir;
	}

	static class MMCBlkFilter implements FilenameFilter {
		private final String pattern;

		public MMCBlkFilter(String pattern) {
			this.pattern = pattern;
		}

		@Override
		public boolean accept(File dir, String filename) {
			// String.matches must match the whole name, so the trailing anchors add nothing beyond
			// that.
			return filename.matches(pattern);
		}
	}
}
