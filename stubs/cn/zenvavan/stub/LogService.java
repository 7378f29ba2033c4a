// Stand-in for the device's log service ("service_logs"): collects the apps' log lines; its exporter (an ILogWalker behind queryInterface) zips the collected log into .zip files in its folder and lists them.
package cn.zenvavan.stub;

import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.zenvavan.service.logs.ILogService;
import cn.zenvavan.service.logs.ILogWalker;

public class LogService extends ILogService.Stub {
	/** The name under which the exporter is handed out. */
	public static final String EXPORTER = "{DFBA0CDE-B7D6-49E6-BCF1-3336AF115E24}";
	/** The collected log, one "level/tag: message" line per entry. */
	public final StringBuilder log = new StringBuilder();
	/** Where the zips go. */
	public final File dir;
	private int cached;

	public LogService() {
		try {
			dir = Files.createTempDirectory("logs").toFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private synchronized void add(char level, String tag, String message) {
		log.append(level).append('/').append(tag).append(": ").append(message).append('\n');
	}

	@Override public void v(String tag, String message) { add('V', tag, message); }
	@Override public void d(String tag, String message) { add('D', tag, message); }
	@Override public void i(String tag, String message) { add('I', tag, message); }
	@Override public void w(String tag, String message) { add('W', tag, message); }
	@Override public void e(String tag, String message) { add('E', tag, message); }

	@Override
	public IBinder queryInterface(String name) {
		return EXPORTER.equals(name) ? walker : null;
	}

	/** Writes the collected log as the entry "log.txt" of the zip fileName. */
	private synchronized void zip(String fileName) {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, fileName)))) {
			zip.putNextEntry(new ZipEntry("log.txt"));
			zip.write(log.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private final ILogWalker.Stub walker = new ILogWalker.Stub() {
		/** The zips in the folder, by name. */
		public List<String> queryZipLogFileNames() {
			List<String> names = new ArrayList<String>();
			for (String n : dir.list())
				if (n.endsWith(".zip"))
					names.add(n);
			names.sort(null);
			return names;
		}

		/** Zips the log into fileName and empties it. */
		public void zipLogFileAndDelOrg(String fileName) {
			synchronized (LogService.this) {
				zip(fileName);
				log.setLength(0);
			}
		}

		/** Zips the log as it stands into the next "cached-n.zip", keeping it. */
		public void zipLogCached() {
			synchronized (LogService.this) {
				zip("cached-" + ++cached + ".zip");
			}
		}
	};
}
