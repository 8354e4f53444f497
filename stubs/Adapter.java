/*
 * Stand-in for the adapter, the child program that the executor supervises (the real adapter is
 * outside code). Run as a source file: java ../stubs/Adapter.java <adapter_id>
 * It prints the markers that StreamLogger reads, a heartbeat line every few seconds, and exits 0
 * once <java.io.tmpdir>/<adapter_id>.stopfile appears.
 */
import java.io.File;

public class Adapter {
   public static void main(String[] args) throws InterruptedException {
      long begin = System.currentTimeMillis();
      File stopFile = new File(System.getProperty("java.io.tmpdir") + File.separator + args[0] + ".stopfile");
      System.out.println("process-stopfile: " + stopFile.getAbsolutePath());
      System.out.println("adapter " + args[0] + " started in " + (System.currentTimeMillis() - begin) + " ms");
      long lastBeat = System.currentTimeMillis();
      while (!stopFile.exists()) {
         Thread.sleep(200);
         if (System.currentTimeMillis() - lastBeat >= 5000) {
            lastBeat = System.currentTimeMillis();
            System.out.println("heartbeat");
         }
      }
      System.out.println(stopFile.getAbsolutePath() + " detected, shutting down");
      stopFile.delete();
      System.out.println("hang up - stopping the main");
      System.exit(0);
   }
}
