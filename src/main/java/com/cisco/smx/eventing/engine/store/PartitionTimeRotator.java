package com.cisco.smx.eventing.engine.store;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as a TimerTask but loops inside run(), so it is scheduled once and then sleeps between
 * rotations itself.
 */
public class PartitionTimeRotator extends TimerTask
{

   class RotationException extends Exception
   {
      public RotationException(String message)
      {
         super(message);
      }
   }

   private Store        _store            = null;

   // The time period is specified in milliseconds (e.g. 1000 or 60000)
   private Vector<Long> _periodList       = null;

   // The offset is specified in milliseconds, also (1000 or 3600000)
   private Vector<Long> _periodOffsetList = null;

   private boolean      _started          = false;

   private Timer        _timer            = new Timer();

   private static Logger logger = LoggerFactory.getLogger(PartitionTimeRotator.class);

   private boolean      _stop             = false;

   /**
    * Evaluated as int arithmetic; 86400000 fits in an int, so there is no overflow.
    */
   public static final long DAILY         = (1000 * 60 * 60 * 24);

   public static final long HOURLY        = (1000 * 60 * 60);

   /**
    * 
    * @param store
    * @param periodList
    * @param periodOffsetList
    * @throws RotationException
    */
   public PartitionTimeRotator(
      Store store, 
      Vector<Long> periodList, 
      Vector<Long> periodOffsetList)
      throws RotationException
   {
      _store = store;
      _periodList = periodList;
      _periodOffsetList = periodOffsetList;

      // A null offset list means every offset is 0; otherwise it must pair one to one with the
      // periods.
      if ((null != periodOffsetList) && (periodOffsetList.size() != periodList.size()))
      {
         throw new RotationException("Need matching period offset list for period list");
      }

      // A null periodList throws NullPointerException here.
      for (int i = 0; i < periodList.size(); i++)
      {
         long period = (periodList.get(i)).longValue();
         Long offset = 0L;
         try
         {
           if ( null != periodOffsetList )
            offset = periodOffsetList.get(i);
         }
         catch ( ArrayIndexOutOfBoundsException e )
         {
           // Just ignore
         }

         // Each offset must be smaller than its period, or the rotation time would fall before the
         // period boundary.
         if (offset >= period)
         {
            throw new RotationException( "period offset cannot be greater than period");
         }
         logger.info( "Partition period: " + period + " offset: " + offset);
      }

   }

   
   public void run()
   {
      // Loops until stop() is called; each pass rotates, then sleeps until the earliest next
      // boundary.
      while (_stop == false)
      {
         _store.rotatePartition( System.currentTimeMillis() );
         long nextTime = getNextOffset( System.currentTimeMillis() );
         // The value can be negative if rotation ran past the boundary, so it is clamped to zero.
         long sleeptime = Math.max( 0L, nextTime - System.currentTimeMillis());
         logger.trace( "Rotating partitions in: " + sleeptime);
         try
         {
            Thread.sleep( sleeptime);
         }
         catch (InterruptedException e)
         {
            // An interrupt only cuts the sleep short; the loop checks _stop and rotates again.
            logger.debug( "PartitionTimeRotator sleep error");
         }
      }
   }

   public void stop()
   {
      _stop = true;
      // Cancelling the timer does not end run() while it is sleeping; the loop exits only after
      // the next wake-up.
      _timer.cancel();
   }

   public void startRotation()
   {
      if (_started == false)
      {
         _started = scheduleNextRun();
      }
   }

   private boolean scheduleNextRun()
   {
      // Get the time of the next window
      long nextTime = getNextOffset( System.currentTimeMillis() );

      // A return of 0 means there are no periods, so the task is never scheduled.
      if (nextTime != 0)
      {
         logger.trace( "Rotating partition next at:" + new Date(nextTime));
         _timer.schedule( this, new Date(nextTime) ); // Pass in time when this
         // timer should run
         return true;
      }

      return false; // we won't run

   }

   /**
    * Returns the earliest absolute rotation time over all periods. Example: period 3600000, offset
    * 0, current time 7200500 gives (2+1)*3600000 = 10800000.
    */
   public long getNextOffset(long currentTime)
   {
      long maxTime = 0;
      for (int i = 0; i < _periodList.size(); i++)
      {
         long period = (_periodList.get(i)).longValue();
         long offset = 0;
         if (_periodOffsetList != null)
         {
            offset = (_periodOffsetList.get(i)).longValue();
         }

         // calculate time since epoch in units of period
         // This will round down any non-integral part
         long timesSinceEpoch = currentTime / period;
         if (timesSinceEpoch == 0)
         {
            // if there are no epoch times, then we are just in the first period
            // on the first time around
            long timeTillPeriod = period - currentTime;
            timeTillPeriod -= offset;
            // The maxTime == 0 test treats 0 as unset, so a result of exactly 0 would be replaced
            // by a later candidate.
            if ((maxTime == 0) || (timeTillPeriod < maxTime))
            {
               maxTime = timeTillPeriod;
            }
         }
         else
         {
            long nextInterval = (timesSinceEpoch + 1) * period; // get the next base interval in absolute time
            nextInterval -= offset; // subtract the offset - that's your next rotation time
            if (nextInterval <= currentTime)
            {
               nextInterval += period; // already past this one, take the following rotation time
            }
            if ((maxTime == 0) || (nextInterval < maxTime))
            {
               maxTime = nextInterval;
            }
         }
      }
      return maxTime;
   }
}
