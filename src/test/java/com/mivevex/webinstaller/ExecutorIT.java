/*
 * Integration tests that run the packaged executor jar in separate JVMs and check what it writes
 * to its log. Each test builds a fresh install folder with install(config(...)). It then starts
 * the jar with run(), sending output to a numbered log file from log(), and polls that file with
 * await and count. Every process that run() starts is kept in started, and cleanUp destroys them
 * all after each test and deletes the shared adapter stop file.
 */
package com.mivevex.webinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Start and stop of the packaged jar, each in its own JVM, from an install folder of its own. */
public class ExecutorIT {
   /**
    * The nanoTime suffix gives each test JVM its own id, so a stop file left in the shared temp
    * folder by another run has a different name.
    */
   private static final String ADAPTER_ID = "executor-it-" + System.nanoTime();
   /**
    * stubs/Adapter.java builds this same path from java.io.tmpdir and the id it is given, so
    * writing this file makes that child exit.
    */
   private static final File ADAPTER_STOPFILE =
      new File(System.getProperty("java.io.tmpdir"), ADAPTER_ID + ".stopfile");

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();
   private File dir;
   /**
    * Not final: the test with a space in the Java folder points it at a copied launcher before
    * calling run().
    */
   private String java = System.getProperty("java.home") + "/bin/java";
   /**
    * Incremented by log(), giving run1.log, run2.log and so on within one test.
    */
   private int runs = 0;
   /**
    * Destroyed in cleanUp, so a test that fails midway leaves no executor holding the lock for the
    * next test.
    */
   private final List<Process> started = new ArrayList<>();

   @After
   public void cleanUp() {
      for (Process p : started) {
         p.destroy();
      }
      ADAPTER_STOPFILE.delete();
   }

   /**
    * The update cron fires only at midnight on 1 January, so no update runs during a test; retry 3
    * is the limit the retry test counts.
    */
   private static Properties config(String command) {
      Properties prop = new Properties();
      prop.setProperty("adapter_id", ADAPTER_ID);
      prop.setProperty("executor.command", command);
      prop.setProperty("executor.update.cron", "0 0 1 1 *");
      prop.setProperty("executor.update.deviation", "0");
      prop.setProperty("executor.stop.sleep", "200");
      prop.setProperty("executor.error.retry", "3");
      prop.setProperty("executor.status.sleep", "60000");
      return prop;
   }

   /** An install folder with a space in its path: executor.jar, lib/ and a config/ of the test's own. */
   private void install(Properties prop) throws IOException {
      // The space in the folder name checks that the executor handles such paths; newFolder fails
      // if the folder exists, so install runs at most once per test.
      dir = tmp.newFolder("install dir");
      new File(dir, "config").mkdir();
      new File(dir, "lib").mkdir();
      // Needs target/executor.jar and target/lib from a prior package build.
      Files.copy(new File("target/executor.jar").toPath(), new File(dir, "executor.jar").toPath());
      for (File lib : new File("target/lib").listFiles()) {
         Files.copy(lib.toPath(), new File(dir, "lib/" + lib.getName()).toPath());
      }
      String logConfig = read(new File("target/config/logConfig.xml"));
      // Raising INFO to DEBUG lets lines logged at DEBUG reach the log files the tests count in.
      Files.write(new File(dir, "config/logConfig.xml").toPath(), logConfig.replace("INFO", "DEBUG").getBytes());
      try (OutputStream out = new FileOutputStream(new File(dir, "config/executor.properties"))) {
         prop.store(out, null);
      }
   }

   /** Runs the jar with the given arguments; its output goes to the returned log file. */
   private Process run(File log, String... args) throws IOException {
      // For example, run(log, "start") builds [java, -jar, executor.jar, start].
      String[] command = new String[args.length + 3];
      command[0] = java;
      command[1] = "-jar";
      command[2] = "executor.jar";
      System.arraycopy(args, 0, command, 3, args.length);
      // The working directory is the install folder, so the relative executor.jar and config/
      // resolve there; stderr is merged so count sees both streams in one file.
      Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
      started.add(p);
      return p;
   }

   private File log() {
      // Prefix increment, so the first call gives run1.log; logs sit in the temp root, outside the
      // install folder.
      return new File(tmp.getRoot(), "run" + (++runs) + ".log");
   }

   private static String read(File file) throws IOException {
      return new String(Files.readAllBytes(file.toPath()));
   }

   private static int count(File log, String text) throws IOException {
      // Limit -1 keeps trailing empty pieces, so a match at the very end still counts: "a x b x"
      // split on "x" gives 3 pieces, so 2 matches. Pattern.quote makes text such as "start|stop"
      // match literally.
      return read(log).split(Pattern.quote(text), -1).length - 1;
   }

   private static void await(File log, String text, int times) throws Exception {
      // Polls every 100 ms for up to 30 s, then fails with the whole log in the message.
      long end = System.currentTimeMillis() + 30000;
      while (count(log, text) < times) {
         if (System.currentTimeMillis() > end) {
            fail("no " + text + " in " + read(log));
         }
         Thread.sleep(100);
      }
   }

   @Test
   public void startRelaunchesAdapterAndStopEndsBoth() throws Exception {
      // An absolute path is needed because the working directory is the install folder; passing
      // ADAPTER_ID makes the child watch ADAPTER_STOPFILE.
      install(config("java " + new File("stubs/Adapter.java").getAbsolutePath() + " " + ADAPTER_ID));
      File log = log();
      Process start = run(log, "start");
      await(log, "adapter started", 1);
      assertEquals(1, count(log, "adding java path"));
      // Every line "executor update task id: null" also contains "task id: null", so the
      // difference counts update task lines with a non-null id.
      assertEquals(1, count(log, "executor update task id: ") - count(log, "task id: null"));

      // The child deletes the file and exits, and the executor is expected to launch it a second
      // time.
      Files.write(ADAPTER_STOPFILE.toPath(), "stop".getBytes());
      await(log, "adapter started", 2);

      assertEquals(0, run(log(), "stop").waitFor());
      assertTrue(start.waitFor(30, TimeUnit.SECONDS));
      assertEquals(1, count(log, "Stop file detected"));
      assertEquals(2, count(log, "adapter stopped"));
      assertFalse(new File(dir, "locked.dat").exists());
   }

   @Test
   public void terminatedExecutorDestroysItsChild() throws Exception {
      install(config("sleep 60"));
      File log = log();
      Process start = run(log, "start");
      await(log, "Running: sleep 60", 1);
      // findFirst takes a descendant of the executor JVM, expected to be the sleep command;
      // onExit().get throws TimeoutException if it outlives its parent by more than 10 s.
      ProcessHandle child = start.descendants().findFirst().get();
      start.destroy();
      assertTrue(start.waitFor(30, TimeUnit.SECONDS));
      child.onExit().get(10, TimeUnit.SECONDS);
   }

   @Test
   public void javaCommandRunsOnTheExecutorsJavaInAFolderWithASpace() throws Exception {
      // A Java in a folder with a space: launcher and VM copied, so java.home is that folder
      File home = new File(System.getProperty("java.home"));
      // The launcher and VM are copied and everything else is symlinked, so java.home of the
      // copied launcher is a folder with a space.
      File copy = tmp.newFolder("a java");
      new File(copy, "bin").mkdir();
      new File(copy, "lib/server").mkdirs();
      for (String file : new String[] {"bin/java", "lib/server/libjvm.so"}) {
         Files.copy(new File(home, file).toPath(), new File(copy, file).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
      }
      Files.createSymbolicLink(new File(copy, "conf").toPath(), new File(home, "conf").toPath());
      for (File lib : new File(home, "lib").listFiles()) {
         if (!lib.getName().equals("server")) {
            Files.createSymbolicLink(new File(copy, "lib/" + lib.getName()).toPath(), lib.toPath());
         }
      }
      java = new File(copy, "bin/java").getPath();
      // The launcher rejects --bogus and exits with 1, so the test sees which Java ran through its
      // exit value without needing a real program.
      install(config("java --bogus"));
      File log = log();
      assertTrue(run(log, "start").waitFor(30, TimeUnit.SECONDS));
      assertEquals(2, count(log, "Exit value: 1"));
   }

   @Test
   public void failingCommandIsRetriedUpToTheLimit() throws Exception {
      // false exits nonzero on each attempt, so start gives up after the configured 3 attempts and
      // ends by itself.
      install(config("false"));
      File log = log();
      assertTrue(run(log, "start").waitFor(30, TimeUnit.SECONDS));
      assertEquals(3, count(log, "Starting: false"));
      assertEquals(1, count(log, "Maximum retry count reached"));
   }

   @Test
   public void secondStartIsLockedOutAndBadArgumentsPrintUsage() throws Exception {
      install(config("cat"));
      File log = log();
      run(log, "start");
      await(log, "Running: cat", 1);
      File second = log();
      // The first start still holds the lock, so a second start exits with 9.
      assertEquals(9, run(second, "start").waitFor());
      assertEquals(1, count(second, "Cannot obtain lock, another instance is running"));

      // Both no arguments and an unknown command exit with 1 and print the usage line.
      for (String[] args : new String[][] {{}, {"restart"}}) {
         File usage = log();
         assertEquals(1, run(usage, args).waitFor());
         assertEquals(1, count(usage, "usage: executor start|stop"));
      }
   }

   @Test
   public void missingRequiredKeyAbortsStart() throws Exception {
      Properties prop = config("cat");
      // Without this required key, start ends without launching the command.
      prop.remove("executor.error.retry");
      install(prop);
      File log = log();
      assertTrue(run(log, "start").waitFor(30, TimeUnit.SECONDS));
      assertEquals(0, count(log, "Starting:"));
   }
}
