/*
 * Drains one output stream of the child process on its own thread, line by line, until the stream
 * ends. Each stdout line refreshes the shared heartbeat time, and fixed substrings in a line set
 * the shared adapter status code that the status listener checks on each interval.
 */
package com.mivevex.webinstaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * This class captures error and output streams of the running process.
 */
public class StreamLogger extends Thread {
   private static Logger logger = Logger.getLogger(StreamLogger.class);
   private InputStream is;
   private String type;

   /**
    * Constructor.
    * @param is
    * @param type
    */
   public StreamLogger( InputStream is, String type) {
      this.is = is;
      this.type = type;
      this.setName(type);
   }

   public void run() {
      try {
         InputStreamReader isr = new InputStreamReader(is);
         BufferedReader br = new BufferedReader(isr);
         String line=null;
         // The loop ends only when readLine returns null, which is when the child closes this
         // stream.
         while ( (line = br.readLine()) != null){
            /** log error stream */
            if (type == "process-stderr"){
               logger.error(type + ">" + line);
            }
            /** output heartbeat */
            if (type == "process-stdout"){
               // Any stdout line counts as a heartbeat, even an empty one.
               Executor.lastHeartbeat = System.currentTimeMillis();
            }
            /** adapter status */
            if (type == "process-stderr" && line.indexOf("duplicate class") != -1){
               Executor.adapterStatus = 6; // STARTUP_ERROR
               if (logger.isInfoEnabled()) logger.info("startup error");
            }
            // Every marker is checked against every line, so a line holding several markers keeps
            // the status of the last match.
            if (type == "process-stdout" && line.indexOf("process-stopfile:") != -1) {
               Executor.adapterStatus = 1; // STARTING
               if (logger.isInfoEnabled()) logger.info("adapter starting");
            }
            if (type == "process-stdout" && line.indexOf("started in") != -1) {
               Executor.adapterStatus = 2; // STARTED
               if (logger.isInfoEnabled()) logger.info("adapter started");
            }
            if (type == "process-stdout" && line.indexOf("detected, shutting down") != -1) {
               Executor.adapterStatus = 3; // PROC_STOP_DETECTED
               if (logger.isInfoEnabled()) logger.info("adapter stopping");
            }
            if (type == "process-stdout" && line.indexOf("hang up - stopping the main") != -1) {
               Executor.adapterStatus = 4; // PROC_STOPPED
               if (logger.isInfoEnabled()) logger.info("adapter stopped"); 
            }
            /* log output stream */
            if (logger.isDebugEnabled()){
               // Stderr lines are logged here a second time, already logged as errors above.
               logger.debug(type + ">" + line);
            }
         }
      } catch (IOException ioe) {
         logger.error("Error stream logging: ", ioe);
      }
   }
}
