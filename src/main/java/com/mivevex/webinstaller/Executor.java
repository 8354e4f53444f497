package com.mivevex.webinstaller;

import it.sauronsoftware.cron4j.Scheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Supervises one child process. It starts the child from executor.command and restarts it each
 * time it exits. It stops the child through a stop file, a failed status check or a scheduled
 * update. All state is static and shared with the listener threads.
 */
public class Executor {
   /** False, to stop execution of the process */
   public static boolean doUpdate = true;
   /**
    * Written by StreamLogger from output markers and read by StatusListener. It is reset to 0
    * before each start.
    */
   public static int adapterStatus = 0; // 0-START_CALLED, 1-STARTING,2-STARTED, 3-STOP_DETECTED, 4-STOPPED, 5-HEARTBEAT_LOST, 6-ERROR_OCCURED
   /**
    * Stays -1 until the child prints its first stdout line, so a silent child counts as having
    * lost its heartbeat at the first status check.
    */
   public static long lastHeartbeat = -1;
   private static Thread stopListenerThread;
   private static Thread statusListenerThread;
   private static String runCommand;
   private static String[] runArgs;
   private static String[] env = null;
   public static String execDir;
   public static String updateTaskId;
   private static final String STOPFILE_NAME = "stopfile.txt";

   /* Project specific variables. */
   public static String processStopfile = null;
   
   public static String adapterId = null;
   /**
    * Together with processCnt this bounds the wait for a graceful stop: 90 polls of 1000 ms, about
    * 90 s, before the process is destroyed.
    */
   public static int processTimeout = 1000;
   public static int processCnt = 90;
   
   /* Variables for executor updates */
   private static String executorCron;
   public static int executorDeviation = 1000;

   /* Static members */
   public static String stopFileName = "";
   public static String lockFileName = "";
   public static int stopSleep = 5000;
   /**
    * Milliseconds between status checks, 300000 = 5 minutes. A starting child must report started
    * within one interval.
    */
   public static int statusSleep = 300000;
   public static long heartbeatMaxDiff = 7200000; // 3600*1000*2
   public static int errorRetry = 50;
   /**
    * Kept open for the JVM's lifetime, because closing the file would release the instance lock.
    */
   public static RandomAccessFile randomAccessFile = null;
   public static FileLock fileLock = null;

   /** Cron jobs handler */
   private static Scheduler updateScheduler;
   public static Scheduler c;

   /** Currently running process. */
   public static Process p = null;

   /** Logging */
   private static Logger  logger = Logger.getLogger(Executor.class);

   /** Properties */
   public static Properties prop = new Properties();

   public static Logger getLogger(){
      return logger;
   }

   /**
    * Installer entry method.
    * @param args is the array of strings argument of arguments.
    * @throws Exception if execution calling FileNotFoundException and IOException.
    */
   public static void main( String[] args) throws Exception {

      if (args.length != 1){
         System.err.println("usage: executor start|stop");
         System.exit(1);
      }
      if (args[0].equalsIgnoreCase("stop")){
         stop(args);
      } else if (args[0].equalsIgnoreCase("start")){
         start(args);
      } else {
         System.err.println("usage: executor start|stop");
         System.exit(1);
      }

   }

   /**
    * Stops the running process.
    * @param args invocation arguments.
    */
   public static void stop(String[] args) throws Exception {

      doUpdate = false; // do not update, stop now
      // Directory of the jar or class folder: /opt/app/executor.jar gives /opt/app. Config files
      // and the stop file are resolved against it.
      String execPath = new File(Executor.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).toString();
      execDir = execPath.substring(0, execPath.lastIndexOf(File.separator));

      // initialize logger
      configureLogger(execDir + "/config/logConfig.xml");
      stopFileName = execDir + "/" + STOPFILE_NAME;

      // create a stopfile, which is detected by the stop listener of the running instance
      try {
         // The running instance's StopListener polls for this file every stopSleep ms, so the stop
         // takes effect up to that delay later.
         FileOutputStream stopfile = new FileOutputStream(stopFileName);
         stopfile.write("stop".getBytes());
         stopfile.close();
         if(logger.isEnabledFor(Level.INFO)){
            logger.info("Stop called, shutting down");
         }
      } catch (FileNotFoundException fnfe) {
         logger.error("Stop failed: " + fnfe.getMessage());
      } catch (IOException ioe) {
         logger.error("Stop failed: " + ioe.getMessage());
      }
      // unlock startStopLock
      unlockInstance(lockFileName);
      // shutdown log4j
      LogManager.shutdown();
   }

   /**
    * Starts the runnable.
    * @param args the command line parameters
    * @throws Exception if execution calling FileNotFoundException, IOException or InterruptedException.
    */
   public static void start( String[] args) throws Exception {

      // shutdownhook to clean up on unclean shutdown
      Runtime.getRuntime().addShutdownHook(new Thread(){
         private Logger logger = Executor.getLogger();

         @Override
         public void run() {
            // Calling System.exit inside a shutdown hook would block, so halt below ends the VM at
            // once with status 1.
            setName("shutdown-hook");

            // unlock startstoplock
            unlockInstance(lockFileName);

            if(logger.isEnabledFor(Level.INFO)){
               logger.info("Shutting down");
            }
            // gracefully shutdown
            doUpdate = false; // do not update, stop now
            if (p != null){
               p.destroy();
            }
            stopListenerThread.stop();
            if (updateScheduler.isStarted()){
               updateScheduler.stop();
            }
            if (c != null && c.isStarted()){
               c.stop();
            }
            LogManager.shutdown();
            Runtime.getRuntime().halt(1);
            System.exit(1);
         }
      });

      String execPath = new File(Executor.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).toString();
      execDir = execPath.substring(0, execPath.lastIndexOf(File.separator));

      // initialize logger
      configureLogger(execDir + "/config/logConfig.xml");
      stopFileName = execDir + "/" + STOPFILE_NAME;
      lockFileName = execDir + "/locked.dat";

      // remove stopfile if already exists
      File stopfile = new File(stopFileName);
      // A stop file left from an earlier stop would make the new StopListener stop the child
      // immediately.
      if (stopfile.exists()){
         stopfile.delete();
      }

      // check if service has already been started
      if (!lockInstance(lockFileName)) {
         logger.error("Cannot obtain lock, another instance is running. Stop this instance or remove lock file: " + new File(lockFileName).getCanonicalPath());
         System.exit(9);
      }

      if(logger.isEnabledFor(Level.INFO)){
         logger.info("Java " + System.getProperty("java.version") + " [" + System.getProperty("java.home") + ", " + System.getProperty("java.vendor") + "]");
         logger.info("OS " + System.getProperty("os.name") + " [" + System.getProperty("os.arch") + ", " + System.getProperty("os.version") + "]");
      }

      // parse properties
      readProperties();

      // project specific variables
      processStopfile = System.getProperty("java.io.tmpdir") + File.separator + adapterId + ".stopfile";

      if(logger.isEnabledFor(Level.INFO)){
         logger.info("processStopfile: " + new File(processStopfile).getCanonicalPath());
      }

      // debug
      if(logger.isEnabledFor(Level.DEBUG)){
         logger.debug("Execution directory: " + execDir);
      }

      // Counts non-zero exits across all restarts and is never reset. With errorRetry 50 the loop
      // ends at the 50th failed run, even if successful runs came between.
      int retryCount = 0;
      while (doUpdate) {

         if(logger.isEnabledFor(Level.INFO)){
            logger.info("Starting: " + runCommand);
         }


         // StatusListener reads this as its starting status, so it must be reset before that
         // listener starts.
         adapterStatus = 0; // initialize adapter status before starting it
         
         // execute the script/process, executor, we are providing the whole path
         p = Runtime.getRuntime().exec(runArgs, env, new File(execDir));

         // log the output and error streams of the process
         StreamLogger errorLogger = new StreamLogger(p.getErrorStream(), "process-stderr");
         StreamLogger outputLogger = new StreamLogger(p.getInputStream(), "process-stdout");

         // start loggin error stream and output stream
         errorLogger.start();
         outputLogger.start();

         // start stopfile listener
         stopListenerThread = new Thread( new StopListener(p));
         stopListenerThread.setName("stop-listener");
         stopListenerThread.setDaemon(true);
         stopListenerThread.start();

         // start status listener
         statusListenerThread = new Thread( new StatusListener());
         statusListenerThread.setName("status-listener");
         statusListenerThread.setDaemon(true);
         statusListenerThread.start();

         // update executable task
         updateScheduler = new Scheduler();
         updateTaskId = updateScheduler.schedule(executorCron, new UpdateApplication(p, executorDeviation));
         updateScheduler.setDaemon(true);
         updateScheduler.start();
         debug();

         if(logger.isEnabledFor(Level.INFO)){
            logger.info("Running: " + runCommand);
         }

         // wait for the process to terminate
         int exit = p.waitFor();

         // process finished
         p = null;

         // stop the stream loggers
         errorLogger.stop();
         outputLogger.stop();

         if (exit != 0) {
            // increase error retryCount
            retryCount++;

            // do we reach the maximum allowed retries?
            if (retryCount >= errorRetry) {
               // quit, this will exit the loop
               doUpdate = false;
               if(logger.isEnabledFor(Level.ERROR)){
                  logger.error("Maximum retry count reached, exiting now...");
               }
               // else it will try to start the script again
            } else {
               if(logger.isEnabledFor(Level.INFO)){
                  logger.info("Exit value: " + exit);
               }
            }
         }
         // no error occurred, doUpdate should be true, so it will restart the process

         // stop threads
         if(logger.isEnabledFor(Level.INFO)){
            logger.info("Stopping threads");
         }

         // Listeners from this run must end before the next child starts. They are daemons, so
         // they never keep the VM alive.
         stopListenerThread.stop();
         statusListenerThread.stop();
         if (updateScheduler.isStarted()){
            updateScheduler.stop();
         }
      }

      if(logger.isEnabledFor(Level.INFO)){
         logger.info("Executor stopping");
      }
      
      if (c != null && c.isStarted()){
         c.stop();
      }
      
      // unlock startstoplock
      unlockInstance(lockFileName);

      LogManager.shutdown();
   }

   /**
    * executor.command, executor.update.cron, executor.update.deviation, executor.stop.sleep and
    * executor.error.retry are required, and a missing one throws and aborts start. The status and
    * heartbeat keys are optional and keep their defaults.
    */
   public static void readProperties() throws IOException {
      FileInputStream is = new FileInputStream(execDir + "/config/executor.properties");
      prop.load(is);
      is.close();

      adapterId = prop.getProperty("adapter_id");

      runCommand = prop.getProperty("executor.command");
      runArgs = runCommand.split("\\s+");
      if (runCommand.startsWith("java ")){
         if (logger.isEnabledFor(Level.INFO)){
            logger.info("adding java path " + System.getProperty("java.home"));
         }
         // Turns "java -jar a.jar" into "<java.home>/bin/java -jar a.jar", so the child runs on
         // the executor's own Java installation.
         runCommand = System.getProperty("java.home") + File.separator + "bin" + File.separator + runCommand;
         runArgs[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + runArgs[0];
      } else {
         logger.info("no java path added");
      }

      executorCron = prop.getProperty("executor.update.cron");
      executorDeviation = Integer.parseInt(prop.getProperty("executor.update.deviation"));
      stopSleep = Integer.parseInt(prop.getProperty("executor.stop.sleep"));
      errorRetry = Integer.parseInt(prop.getProperty("executor.error.retry"));
      if (prop.containsKey("executor.status.sleep")){
         statusSleep = Integer.parseInt(prop.getProperty("executor.status.sleep"));
      }
      if (prop.containsKey("executor.heartbeat.maxdiff")){
         heartbeatMaxDiff = Long.parseLong(prop.getProperty("executor.heartbeat.maxdiff"));
      }
   }

   public static void debug() throws IOException {

      if(logger.isEnabledFor(Level.DEBUG)){
         logger.debug("Executor variables");

         // executable variables
         logger.debug("properties: " + prop.toString());
         logger.debug("executor update task id: " + updateTaskId);
      }
   }

   /**
    * Configures logger from an Xml file, usually logConfig.xml.
    * @param configFile
    */
   private static void configureLogger(String configFile){
      DOMConfigurator.configure(configFile);
      if(logger.isEnabledFor(Level.INFO)){
         logger.info("logger configured");
      }
   }
   
   /**
    * Lock this instance to prevent other instances to run.
    * @param filename is the file name to be locked.
    * @return true if fileLocked false otherwise.
    */
   private static boolean lockInstance( String filename) {
      // tryLock returns null while another process holds the lock. A lock already held in this JVM
      // throws and is reported as false.
      try {
         File file = new File(filename);
         randomAccessFile = new RandomAccessFile(file, "rw");
         fileLock = randomAccessFile.getChannel().tryLock();
         if ( fileLock == null) {
            return false;
         }
         return true;
      } catch( Exception e){
         logger.error("Unable to create and/or lock file: "+filename, e);
      }
      return false;
   }
   
   /**
    * Unlock this instance.
    * @param filename
    */
   private static void unlockInstance( String filename) {
      if ( fileLock != null && fileLock.isValid()){
         File file = new File(filename);
         try {
            // Release before close, then delete. A locked.dat left behind does not block the next
            // start, which relies on tryLock rather than on the file's existence.
            fileLock.release();
            randomAccessFile.close();
            file.delete();
         } catch ( Exception e){
            logger.error("Unable to remove lock file: " + filename, e);
         }
      }
   }

}
