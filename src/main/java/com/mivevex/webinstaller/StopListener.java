package com.mivevex.webinstaller;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is used to sense the stopFileName which triggers a gracefull shutdown of the process.
 */
public class StopListener implements Runnable {
   private Process process;
   private File stopFile;
   private static Logger logger = Executor.getLogger();

   public StopListener(Process process){
      this.process = process;
      stopFile = new File(Executor.stopFileName);
   }

   public void run() {
      // wait until the stopFileName exists
      while (!stopFile.exists()) {
         try {
            Thread.sleep(Executor.stopSleep);
         } catch (InterruptedException ie){
            // do nothing
         }
      }

      // we have detected the presence of the stopFileName, do not execute or update anymore
      if(logger.isEnabledFor(Level.INFO)){
         logger.info("Stop file detected, shutting down");
      }
      // Set first so the start loop does not relaunch the child once it exits.
      Executor.doUpdate = false;

      // delete the stopFileName
      stopFile.delete();

      // stop the process
        try {
         FileWriter writer =  new FileWriter(Executor.processStopfile);
         writer.write("stop");
         writer.close();
      } catch (IOException ie) {
         logger.error(ie.getMessage());
      }
      int processStoppedCnt = 0;
      if(logger.isEnabledFor(Level.INFO)){
         logger.info("Waiting for process to shutdown...");
      }
      // Ends when start clears or replaces Executor.p after the child exits, or after processCnt
      // polls of processTimeout ms.
      while(process == Executor.p && processStoppedCnt < Executor.processCnt){
         processStoppedCnt ++;
         try {
            if(logger.isEnabledFor(Level.DEBUG)){
               logger.debug("Waiting for process to shutdown " + processStoppedCnt);
            }
            Thread.sleep(Executor.processTimeout); // wait 1 sec
         } catch (InterruptedException ie) {
            logger.error(ie.getMessage());
         }
      }
      //force kill the process
      if(process == Executor.p){
         if(logger.isEnabledFor(Level.INFO)){
            logger.info("Destroying process");
         }            
         process.destroy();
      }

      // pocess is stopped
      if(logger.isEnabledFor(Level.INFO)){
         logger.info("Process stopped");
      }

      // shutdown the vm - don't update anymore
      System.exit(0);
   }
}
