/*
 * Starts a main class of the relay program in a separate JVM whose class path begins with a
 * private copy of the compiled classes. Data files each instance writes therefore land in its own
 * folder and never mix. A daemon thread gathers the merged stdout and stderr into a buffer, which
 * waitFor polls and output() returns for failure messages. close() stops the process.
 */
package Cart;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** A relay program run as its own process, from a copy of the classes folder: that copy is its
 *  application folder (ThreadUtil.getAppPath), so each one keeps its data files apart. */
final class RelayProcess implements AutoCloseable {
	final Path appDir;
	private final Process process;
	/**
	 * StringBuffer, because the reader thread appends while test threads read.
	 */
	private final StringBuffer out = new StringBuffer();

	/** Copies target/classes to a new folder and starts mainClass there. */
	static RelayProcess start(String mainClass, String... props) throws IOException {
		return start(Files.createTempDirectory("relay"), mainClass, props);
	}
	/** Starts mainClass with appDir as its application folder (its classes are copied in once). */
	static RelayProcess start(Path appDir, String mainClass, String... props) throws IOException {
		Path classes = Path.of(ProxySever.class.getProtectionDomain().getCodeSource().getLocation().getPath()).toAbsolutePath();
		// Copies only when the folder has no Cart package yet. Restarting with the same appDir
		// therefore keeps the files the earlier run wrote.
		if (!Files.exists(appDir.resolve("Cart")))
			try (Stream<Path> s = Files.walk(classes)) {
				for (Path p : (Iterable<Path>) s::iterator) {
					Path t = appDir.resolve(classes.relativize(p).toString());
					if (Files.isDirectory(p)) Files.createDirectories(t);
					else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		StringBuilder cp = new StringBuilder(appDir.toString());
		// Appends the test JVM's class path minus the original classes folder, so the child loads
		// program classes only from the copy.
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
			if (!Path.of(e).toAbsolutePath().equals(classes)) cp.append(File.pathSeparator).append(e);
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
		// props come before -cp, so each -D entry reaches the child JVM as a system property.
		cmd.addAll(List.of(props));
		cmd.addAll(List.of("-cp", cp.toString(), mainClass));
		return new RelayProcess(appDir, new ProcessBuilder(cmd).redirectErrorStream(true).start());
	}
	private RelayProcess(Path appDir, Process process) {
		this.appDir = appDir;
		this.process = process;
		Thread t = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String l; (l = r.readLine()) != null; ) out.append(l).append('\n');
			} catch (IOException e) {}
		});
		t.setDaemon(true);
		t.start();
	}
	/** Waits until the output holds text; false after the timeout. */
	boolean waitFor(String text, long ms) throws InterruptedException {
		// Polls every 50 ms and makes one last check after the deadline.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
			if (out.indexOf(text) >= 0) return true;
		return out.indexOf(text) >= 0;
	}
	boolean waitExit(long ms) throws InterruptedException {return process.waitFor(ms, TimeUnit.MILLISECONDS);}
	String output() {return out.toString();}
	@Override
	public void close() throws InterruptedException {
		process.destroy();
		// A plain destroy gets 3 s to end the process before it is killed forcibly.
		if (!process.waitFor(3, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
	}
}
