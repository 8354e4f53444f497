package com.mivevex.webinstaller;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is used to update the adapter. Run by the cron scheduler to stop the child. The start
 * loop then relaunches it as after any exit.
 */
public class UpdateApplication implements Runnable {
    private Process process;
    private int deviation;
    private static Logger logger = Executor.getLogger();

    public UpdateApplication( Process process, int deviation){
        this.process = process;
        this.deviation = deviation;
    }

    public void run() {
          // generate deviation random value
          int deviationrand = (int)(new Random().nextFloat() * deviation);
          if(logger.isEnabledFor(Level.INFO)){
              logger.info("Deviation for update: " + deviationrand);
          }

           // sleep a random time between 0 and deviation ms
           try {
                Thread.sleep(deviationrand);
           } catch (InterruptedException ie){
                // do nothing
              
           }

           if(logger.isEnabledFor(Level.INFO)){
              logger.info("Updating...");
           }
          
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
            // Same bounded wait as in StopListener. It ends once start has cleared Executor.p
            // after the child exits, or after processCnt polls.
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
    }
}
