/*
 * Unit tests that drive StreamLogger, StatusListener and UpdateApplication against real sh child
 * processes. Each test first sets Executor's static fields directly. launch() attaches
 * StreamLoggers to the child's streams; these update Executor.adapterStatus and lastHeartbeat from
 * output lines. It also stores the child in Executor.p, which UpdateApplication checks. This state
 * is static and shared between tests, so each helper resets the fields it relies on first.
 */
package com.mivevex.webinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The listeners on real child processes, with Executor's static fields set as start sets them. */
public class ListenersTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /** Launches a child and logs its streams, as start does. */
   private static Process launch(String script) throws IOException {
      // sh -c allows chained scripts; exec replaces the shell with sleep, so destroying p ends
      // sleep itself.
      Process p = Runtime.getRuntime().exec(new String[] {"sh", "-c", script});
      new StreamLogger(p.getErrorStream(), "process-stderr").start();
      new StreamLogger(p.getInputStream(), "process-stdout").start();
      // UpdateApplication acts only on the child that matches this field.
      Executor.p = p;
      return p;
   }

   private static long destroyTime(String script) throws Exception {
      // Starts with no status and no heartbeat, a two-hour heartbeat limit and a check every 500
      // ms. The elapsed time shows when StatusListener destroyed the child; if it never does, the
      // 10 s waitFor assertion fails.
      Executor.adapterStatus = 0;
      Executor.lastHeartbeat = -1;
      Executor.heartbeatMaxDiff = 7200000;
      Executor.statusSleep = 500;
      long begin = System.currentTimeMillis();
      Process p = launch(script);
      new Thread(new StatusListener()).start();
      assertTrue(script, p.waitFor(10, TimeUnit.SECONDS));
      return System.currentTimeMillis() - begin;
   }

   @Test
   public void statusListenerDestroysChildThatDoesNotStartOrFails() throws Exception {
      // silent: never started, and no heartbeat
      assertTrue(destroyTime("exec sleep 30") < 2000);
      // started, then a startup error on stderr
      assertTrue(destroyTime("echo started in 1 ms; sleep 2; echo duplicate class >&2; exec sleep 30") >= 2000);
      // The stderr "duplicate class" line sets status 6, the same mapping
      // streamLoggerReadsMarkersAndHeartbeats checks.
      assertEquals(6, Executor.adapterStatus);
      // started, then stopping without ever reporting stopped
      assertTrue(destroyTime("echo started in 1 ms; sleep 2; echo x detected, shutting down; exec sleep 30") >= 2000);
   }

   @Test
   public void updateApplicationWritesStopFileAndDestroysChildThatStaysUp() throws Exception {
      File stopfile = new File(tmp.getRoot(), "adapter.stopfile");
      // run() is called on this thread, so the stop file content and the child's end can be
      // checked right after it returns. The sleep ignores the stop file, so the child can only end
      // if it is destroyed.
      Executor.processStopfile = stopfile.getPath();
      Executor.processCnt = 3;
      Executor.processTimeout = 100;
      Process p = launch("exec sleep 30");
      new UpdateApplication(p, 10).run();
      assertEquals("stop", new String(Files.readAllBytes(stopfile.toPath())));
      assertTrue(p.waitFor(5, TimeUnit.SECONDS));

      // a child that start has already replaced is left alone
      p = launch("exec sleep 30");
      // Executor.p no longer matches p, which is why the child stays alive.
      Executor.p = null;
      new UpdateApplication(p, 10).run();
      assertTrue(p.isAlive());
      p.destroy();
   }

   private static void log(String type, String line) {
      // Calling run() instead of start() logs the line synchronously, so the status is set when
      // this returns.
      new StreamLogger(new ByteArrayInputStream((line + "\n").getBytes()), type).run();
   }

   @Test
   public void streamLoggerReadsMarkersAndHeartbeats() {
      // Each row holds the stream, the line and the expected status; the last row shows that a
      // start marker on stderr leaves the status at 0.
      String[][] cases = {
         {"process-stdout", "process-stopfile: /tmp/a.stopfile", "1"},
         {"process-stdout", "adapter started in 5 ms", "2"},
         {"process-stdout", "/tmp/a.stopfile detected, shutting down", "3"},
         {"process-stdout", "hang up - stopping the main", "4"},
         {"process-stderr", "duplicate class a.B", "6"},
         {"process-stderr", "adapter started in 5 ms", "0"},
      };
      for (String[] c : cases) {
         Executor.adapterStatus = 0;
         log(c[0], c[1]);
         assertEquals(c[1], Integer.parseInt(c[2]), Executor.adapterStatus);
      }

      // Lines on stderr leave lastHeartbeat unchanged, while a stdout "heartbeat" sets it.
      Executor.lastHeartbeat = -1;
      log("process-stderr", "error");
      assertEquals(-1, Executor.lastHeartbeat);
      log("process-stdout", "heartbeat");
      assertFalse(Executor.lastHeartbeat == -1);
   }
}
