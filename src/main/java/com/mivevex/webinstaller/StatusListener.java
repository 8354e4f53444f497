package com.mivevex.webinstaller;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is used to check an adapter's status.
 */
public class StatusListener implements Runnable {
   private static Logger logger = Executor.getLogger();
   /**
    * A starting status (0 or 1) must become 2, and a stopping status (3) must become 4, by the
    * next check, or the process is destroyed.
    */
   private int previousStatus = -1;
   private int currentStatus = -1;
   
   @Override
   public void run() {
      // initialize status
      previousStatus = Executor.adapterStatus;
      if (logger.isEnabledFor(Level.INFO)){
         logger.info ("Adapter status cs=" + previousStatus);
      }

      // first wait one status interval
      try {
         // The first check comes one interval after start, giving the child statusSleep ms (5
         // minutes by default) to report started.
         Thread.sleep(Executor.statusSleep);
      } catch (InterruptedException ie){}

      // check the adapter status and heartbeat every status interval
      while ( !doStop()) {
         try {
            Thread.sleep(Executor.statusSleep);
         } catch (InterruptedException ie){}
      }

      // stop the process
      if (logger.isEnabledFor(Level.INFO)){
         logger.info("Destroying process");
      }
      Executor.p.destroy();
   }

   private boolean doStop() {
      boolean stop = false;
      currentStatus = Executor.adapterStatus;

      // check the heartbeat
      long now = System.currentTimeMillis();
      // While lastHeartbeat is -1 the difference is the whole current time, which exceeds
      // heartbeatMaxDiff.
      if ((now - Executor.lastHeartbeat) > Executor.heartbeatMaxDiff) {
         if (logger.isEnabledFor(Level.WARN)){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
            logger.warn("Adapter heartbeat missing, last: " + sdf.format(new Date(Executor.lastHeartbeat)));
         }
         // A lost heartbeat overrides any reported status, so it stops the child in every state.
         currentStatus = 5; // HEARTBEAT_LOST
      }

      if (logger.isEnabledFor(Level.INFO)){
         logger.info ("Adapter status ps=" + previousStatus + ", cs=" + currentStatus);
      }

      if (previousStatus == 0 || previousStatus == 1){
         // adapter was starting
         if (currentStatus == 2){
            // adapter is started
         } else {
            stop = true; // adapter status has not changed to started ==>stop
         }
      } else if (previousStatus == 3){
         // adapter was stopping
         if (currentStatus == 4){
            // adapter has stopped
         } else {
            stop = true;
         }
      } else if (currentStatus == 5 || currentStatus == 6){
         // heartbeat lost or error occurred
         stop = true;
      }

      previousStatus = currentStatus;
      return stop;
   }

}
