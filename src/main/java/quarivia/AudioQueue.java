package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioQueue extends Thread
{
  // queue for audio packets, the packets are processed in order by the
  // worker thread of the queue. playing queues belong to a CallChannel,
  // recording queues belong to a SessionChannel.

  // define the queue types

  static final public int PLAY_DECODE_TYPE = 0;
  static final public int PLAY_IO_TYPE = 1;
  static final public int REC_PREPROCESS_TYPE = 2;
  static final public int REC_ENCODE_TYPE = 3;
  static final public int REC_SEND_TYPE = 4;

  // statistics and internal id

  static final public int TYPE_COUNT = 5;         // number of queue types, size of the stats array

  private List inbox = null;                      // packets waiting to be processed

  private List spare = null;                      // packets moved over from inbox, next one is at index dequeued

  volatile boolean stopped = false;               // stopped flag, means the worker needs to exit

  PhoneCore context = null;                       // phone engine context

  boolean running = false;                        // true while the worker thread runs
  CallChannel callChannel = null;                 // call channel
  SessionChannel sessionChannel = null;           // session channel
  static int instanceCount = 0;                   // static counter for instances
  int queueId = 0;                                // id of this instance
  int type = 0;                                   // audio queue type
  public int reportStage = 0;                     // audio report stage (3 after adding, 4 in the worker)

  int spareCount = 0;                             // not used
  int spareIndex = 0;                             // not used
  Thread  thread = null;                          // not used

  volatile boolean resetPending = false;          // reset requested, done in the worker on the next nextPacket call
  long lastActivityTime = 0;                      // timestamp of the last reset or drop

  volatile boolean dropPending = false;           // flag indicates an existing pending drop of packets request in thread
  volatile int keepCount = -1;                      // smallest requested keep count for packet dropp, -1 if none

  long statsSamples = 0;                          // number of packets in the statistics
  long sumLength = 0;                             // audio queue total data length sum (for statistics)
  long sumTime = 0;                               // audio queue total processing time sum (for statistics)
  long processStart = 0;                          // processing start for last process
  long processDuration = 0;                       // duration of the last processing
  int logStage = 0;                               // log stage for log test algorithm

  boolean firstPacket = true;                     // first packet flag

  boolean packetSizeSet = false;                  // true once averagePacketSize was taken from a packet
  int averagePacketSize = 64;                     // rough average packet length
  int overflowLevel;                              // grows with each queue overflow
  int dropTicks;                                  // rises while the queue is above 1/3 of the max size
  long lastWaitTime;                              // last time the worker waited for packets
  long lastDropTime;                              // last time of an overflow drop or dropTicks change
  long lastWarnTime;                              // last warning on ignored packets

  /**
   * Index in spare of the next packet to hand out. Entries below it are consumed or skipped but
   * stay in the list until spare is cleared, so every count uses spare.size() - dequeued.
   */
  int dequeued = 0;

  // create a new queue

  public AudioQueue(CallChannel call, SessionChannel session, int newType)
  {
    try {
      type = newType;

      if (call != null) {
        callChannel = call;
        context = callChannel.phone; }
      else if (session != null) {
        sessionChannel = session;
        context = sessionChannel.phone; }
      else if (context.logLevel >= 5)
        log(5, "WARNING, invalid AudioQueue ctor call");

      inbox = Collections.synchronizedList(new LinkedList());
      spare = Collections.synchronizedList(new LinkedList());

      instanceCount++;
      // Ids start at 1.
      queueId = instanceCount;
      if (context.logLevel >= 5)
        log(5, "EVENT, create new audio queue " + PhoneCore.intToStr(queueId));
    }
    catch(Throwable e) { PhoneCore.logFatal("FATALCATCH: gh45ftttwff"); }
  }

  // alternate ctor without call and session channels, creates no spare queue

  public AudioQueue(PhoneCore callengine, int newType)
  {
    try {
      type = newType;

      context = callengine;
      inbox = Collections.synchronizedList(new LinkedList());

      instanceCount++;
      queueId = instanceCount;
      if (context.logLevel >= 5)
        log(5, "EVENT, create new audio queue " + PhoneCore.intToStr(queueId));
    }
    catch(Throwable e) { PhoneCore.logFatal("FATALCATCH: gh45ftttwff"); }
  }

  // logs a message, adds the queue state on higher log levels
  void log(int level, String txt)
  {
    // Levels 0 and 1 always pass; higher levels pass only up to context.logLevel. Without a
    // context nothing is logged.
    if (context == null || level > 1 && level > context.logLevel) return;

    if (level < 2 && context.logLevel <= 5)
      context.log(level, txt);
    else if (context.logLevel >= 5)
    {
    	if (callChannel != null)
    		callChannel.log(level, txt + " [audioqueue " + typeName() + " packetcount: " + PhoneCore.intToStr(packetCount()) + " packetsize: " + PhoneCore.intToStr(packetSize()) + "]");
    	else if (sessionChannel != null)
    		sessionChannel.log(level, txt + " [audioqueue " + typeName() + " packetcount: " + PhoneCore.intToStr(packetCount()) + " packetsize: " + PhoneCore.intToStr(packetSize()) + "]");
    	else
    		context.log(level, txt + " [audioqueue " + typeName() + " packetcount: " + PhoneCore.intToStr(packetCount()) + " packetsize: " + PhoneCore.intToStr(packetSize()) + "]");
    }
    else
      context.log(level, txt + " [audioqueue " + typeName() + " packetcount: " + PhoneCore.intToStr(packetCount()) + " packetsize: " + PhoneCore.intToStr(packetSize()) + "]");
  }
  
  // returns the type name for one audio queue type
  
  static public String typeNameOf(int type)
  {
	  switch (type)
	  {
	  case PLAY_DECODE_TYPE: return "PlayDecode";
	  case PLAY_IO_TYPE: return "PlayIO";
	  case REC_PREPROCESS_TYPE: return "RecPreprocess";
	  case REC_ENCODE_TYPE: return "RecEncode";
	  case REC_SEND_TYPE: return "RecSend";
	  }
	  
	  return "Unknown";
  }

  // helper for logging

  String typeName() { return typeNameOf(type); }

  // stores the average processing time per queue type in the context,
  // logs the statistics and resets them

  public void logStats()
  {
    try {
    	if (context.logLevel >= 5 && statsSamples > 0)
    {
      if (context.statsByType == null)
      {
        context.statsByType = new int[TYPE_COUNT];

        for (int i = 0; i < TYPE_COUNT; i++)
          context.statsByType[i] = -1;
      }

      // Average processing time in milliseconds for this queue type. Types never logged keep -1.
      context.statsByType[type] = (int) (sumTime / statsSamples);

      if (context.logLevel >= 5)
      log(5, "EVENT, audio queue stats avglength: " + PhoneCore.fmtLong(sumLength / statsSamples) + " avgtime: " + PhoneCore.fmtLong(sumTime / statsSamples) + " allpackets: " + PhoneCore.fmtLong(statsSamples));

      statsSamples = 0;
      sumLength = 0;
      sumTime = 0;
    }
    } catch(Throwable e) { }
  }

  // reset queue storage and stop worker thread

  public void shutdown()
  {
    try {
      // Stats are logged only while stopped is still false, so a second call does not log them
      // again.
      if (!stopped) logStats();

      stopped = true;

      if (inbox != null)
      synchronized(inbox) {
        inbox.clear();
        // Wakes a worker waiting in nextPacket so it sees stopped at once instead of after the
        // wait timeout.
        inbox.notifyAll(); }
    } catch(Throwable e) { }
  }

  // schedule a queue reset, resets queue on next nextPacket call in workerthread

  public void scheduleReset(int callSite)
  {
    try {
      if (context.logLevel >= 9)
        log(9, "EVENT, audio queue reset scheduled from: " + PhoneCore.intToStr(callSite));

      resetPending = true;
    } catch(Throwable e) { }
  }

  // full audio queue reset, clears both queues and the pending flags

  void reset(int callSite)
  {
    try {
      if (context.logLevel >= 9)
        log(9, "EVENT, audio queue reset from: " + PhoneCore.intToStr(callSite) + " count: " + PhoneCore.intToStr(packetCount()) + "/" + PhoneCore.intToStr(inbox == null ? -1 : inbox.size()) + "/" +PhoneCore.intToStr(spare == null ? -1 : spare.size()) + "/" + PhoneCore.intToStr(dequeued));

      resetPending = false;
      dropPending = false;
      lastActivityTime = PhoneCore.now();
      keepCount = -1;
      dequeued += 9000;

      if (!spare.isEmpty()) spare.clear();

      if (!inbox.isEmpty())
      synchronized (inbox) {
        inbox.clear(); }

      if (!spare.isEmpty()) spare.clear();

      dequeued = 0;
      keepCount = -1;
      lastActivityTime = PhoneCore.now();
      resetPending = false;
      dropPending = false;
    }
    catch(Throwable e) { context.logException(3, "AudioQueueReset", e); }
  }

  // schedules dropping queue content down to keep packets, a keep smaller
  // than one lets the worker choose the amount

  public void scheduleDrop(int keep, int callSite)
  {
    if (context.logLevel >= 9)
      log(9, "EVENT, audio queue dropp scheduled from: " + PhoneCore.intToStr(callSite) + " keep: " + PhoneCore.intToStr(keep));

    // Only the smallest positive request survives until the drop runs: requests of 8 then 5 keep
    // 5, and a later 10 is ignored. A keep below 1 leaves keepCount as it is.
    if (keep > 0 && (keepCount < 1 || keep < keepCount))
    	keepCount = keep;

    dropPending = true;
  }

  // internal queue dropping, run in packet processing thread
  private void dropPacketsInternal(int keep, int callSite)
  {
    try {
      dropPending = false;
      int delete = 0;
      int count = packetCount();

      if (context.logLevel >= 9)
      log(9, "EVENT, audio queue dropp from: " + PhoneCore.intToStr(callSite) +  " keep: " + PhoneCore.intToStr(keep) + "/" + PhoneCore.intToStr(keepCount) + " count: " + PhoneCore.intToStr(count) + "/" + PhoneCore.intToStr(inbox == null ? -1 : inbox.size()) + "/" +PhoneCore.intToStr(spare == null ? -1 : spare.size()) + "/" + PhoneCore.intToStr(dequeued));

      if (count > 0)
      {
        lastActivityTime = PhoneCore.now();
        int dropCount = 1;

        // number of packets to drop

        if (keep > 0)
          dropCount = count - keep;
        else if (keepCount > 0)
          dropCount = count - keepCount;
        else if (count > 4)
          dropCount = count / 2;

        keepCount = -1;

        // a keep count above the queued packets drops nothing
        if (dropCount < 0) dropCount = 0;

        // delete as much as possible from spare queue first

        int maxSpare = spare.size() - dequeued;

        delete = dropCount;

        if (delete > maxSpare) delete = maxSpare;

        dequeued += delete;
        dropCount -= delete;

        // touch the inbox only if enough packets remain to be dropped

        if (dropCount >= 2 && (dropCount >= 3 || delete <= 0)
                           && (dropCount >= 4 || delete <= 2))
        if (!inbox.isEmpty())
        synchronized(inbox) {
          int size = inbox.size();

          // If more remain to be dropped than the inbox holds, half the inbox size is used, e.g. 6
          // to drop with 4 in the inbox gives 2.
          if (dropCount >= size) dropCount = size / 2;

          inbox.subList(0, dropCount).clear();
          delete += dropCount; }

        lastActivityTime = PhoneCore.now();
      }

      dropPending = false;

      if (context.logLevel >= 9)
        log(9, "EVENT, audio queue dropped: " + PhoneCore.intToStr(delete) + " from: " + PhoneCore.intToStr(callSite) +  " keep: " + PhoneCore.intToStr(keep) + " count: " + PhoneCore.intToStr(packetCount()) + "/" + PhoneCore.intToStr(inbox == null ? -1 : inbox.size()) + "/" +PhoneCore.intToStr(spare == null ? -1 : spare.size()) + "/" + PhoneCore.intToStr(dequeued));
    } catch(Throwable e) { context.logException(3, "AudioQueueDroppIntern", e); }
  }

  // returns true if the queue was reset or dropped during the last 100 ms

  public boolean isRecentlyActive()
  {
    if (lastActivityTime == 0) return false;

    // The second test keeps a clock that moved backwards from counting as recent.
    if (PhoneCore.now() - lastActivityTime < 100
        && PhoneCore.now() - lastActivityTime >= 0)
      return true;

    return false;
  }

  // checks whether the queue has no packets left to process

  boolean isIdle()
  {
    // A stopped queue counts as idle even with packets left.
    if (stopped) return true;
    if (inbox != null && !inbox.isEmpty()) return false;
    if (spare != null && spare.size() > dequeued) return false;
    return true;
  }

  // queue size detection, uses effective inbox content size

  public int packetCount()
  {
    try {
      int count = 0;
      if (inbox != null && !inbox.isEmpty()) count += inbox.size();
      if (spare != null && spare.size() > dequeued) count += (spare.size() - dequeued);
      return count;
    } catch(Throwable e) { }

    // On an exception the queue reports one packet, so callers do not take it as empty.
    return 1;
  }

  // calculates the effective packet count in the queue, this means
  // the returned value to be compared with the "queue full state"
  // maxoverflow size

  public int effectiveCount()
  {
    // A pending reset will clear the queue, so overflow checks and addPacket already treat it as
    // empty.
    if (resetPending) return 0;

    int count = packetCount();

    // if a drop is scheduled, then the packet count is corrected down by
    // about 50 % or by 2

    if (dropPending && count > 0)
    {
      // Estimate of what will be left once the scheduled drop runs: 10 packets count as 4, 4 as 2,
      // 3 as 1.
      int keep = count - 1;

      if (keep > 4) keep /= 2;
      else keep--;
      count = keep;
    }

    return count;
  }

  // retrieves the size of all data packets in the internal queue (rough average data length)

  public int bufferedSize()
  {
    return effectiveCount() * packetSize();
  }

  // retrieves the rough average size of the data packets in the queue

  public int packetSize()
  {
    try {
      int size = 0;

      // Mixes the measured average with the running estimate: a stats average of 160 and
      // averagePacketSize 80 give 120. Stats exist only from log level 5, otherwise
      // averagePacketSize alone is used.
      if (statsSamples > 0)
        size = (int) ((sumLength / statsSamples) + averagePacketSize) / 2;

      if (size < 1) size = averagePacketSize;
      if (size < 1) size = 64;

      return size;
    } catch(Throwable e) { }

    return averagePacketSize;
  }

  // return true if this is a recording queue

  boolean isRecording()
  {
    switch(type)
    {
    case PLAY_DECODE_TYPE: return false;
    case PLAY_IO_TYPE: return false;
    }

    // Every type other than the two play types, unknown ones included, counts as recording.
    return true;
  }

  // processes a packet, called from the worker thread

  boolean processPacket(AudioPacket packet)
  {
    try {
      if (stopped) return false;

      processStart = PhoneCore.now();

      boolean processed = true;

      // The first processed packet is logged once, later ones only from log level 11.
      if (context.logLevel >= 5 && (logStage < 1 || context.logLevel >= 11))
        log(5, "EVENT, AudioQueue process " + packet.describe());
      if (logStage < 1) logStage = 1;

      switch(type)
      {
        case PLAY_DECODE_TYPE: {
          if (callChannel == null) return false;

          processed = callChannel.decodeFrame(
              packet.data, packet.length, packet.stamp, packet.valid,
              packet.seq, packet.marker, packet.silent, packet.flags);
        }
        break;

        case PLAY_IO_TYPE: {
          if (callChannel == null) return false;

          callChannel.playFrame(packet.data, packet.length, packet.marker);
        }
        break;

        case REC_PREPROCESS_TYPE: {
          if (sessionChannel == null) return false;

	  sessionChannel.playData(packet.data, packet.length);
        }
        break;

        case REC_ENCODE_TYPE: {
          if (sessionChannel == null) return false;

	  sessionChannel.encodeData(packet.data, packet.length);
        }
        break;

        case REC_SEND_TYPE: {
          if (sessionChannel == null) return false;

	  sessionChannel.sendData(packet.data, packet.length);
        }
        break;

        default: log(3, "WARNING, invalid audioqueue type " + PhoneCore.intToStr(type));
      }

      if (context.logLevel >= 5)
      {
        processDuration = PhoneCore.now() - processStart;

        if (context.logLevel >= 3 && processDuration > 800)
	      log(3, "WARNING, AudioQueue process took " + PhoneCore.fmtLong(processDuration) + " msec for " + packet.describe());
        else if (context.logLevel >= 5 && (logStage < 2 || (processDuration > 10 && context.logLevel >= 11)))
	      log(3, "EVENT, AudioQueue process took " + PhoneCore.fmtLong(processDuration) + " msec for " + packet.describe());
        if (logStage < 2) logStage = 2;

        // Packets under 10 bytes stay out of the averages, and below log level 5 no time is
        // measured and nothing is summed.
        if (packet.length >= 10)
        {
      	  sumLength += packet.length;
          statsSamples++;
          sumTime += processDuration;
        }
      }

      return processed;
    }
    catch(Throwable e) { context.logException(3, "AudioQueueProcess", e); }
    return false;
  }

  // tests for audio in the packet, returns false on high chanche on no audio, the
  // value does not give real 100% silence check in most cases

  public boolean hasAudio(AudioPacket packet)
  {
    if (packet == null) return false;
    if (packet.length < 1) return false;
    if (!packet.valid) return false;

    // in all cases the silence flag needs to be false
    
    if (packet.silent) return false;
    
    // if force audio flag is set and silent only is set then we have audio
    // in every case
    
    if (context.forceAudio && context.silentOnly) return true;
    if (context.forceAudio && isRecording()) return true;
    
    // if silent only is set, packets of playing queues count as audio
    
    if (context.silentOnly && !isRecording()) return true;
    
    // check every byte till we find an byte which is not zero

    for (int i = 0; i < packet.length; i++)
      if (packet.data[i] != 0) return true;

    return false;
  }

  // checks the queue size against the max queue size, drops packets on
  // overflow, returns true if packets were dropped or one packet is to be skipped

  private boolean checkOverflow()
  {
    try {
      int count = effectiveCount();

      // With maxQueueSize 60, more than 20 packets add one tick per call, more than 30 add three,
      // and more than 60 drop at once.
      if (count * 3 > context.maxQueueSize
          && !stopped && !context.shuttingDown)
      {
        dropTicks++;

        // dropTicks grows by 1 above 1/3 of the max queue size and by 3
        // above 1/2, above the max queue size the queue is dropped at once

        if (count * 2 > context.maxQueueSize)
        {
          dropTicks += 2;

          if (count > context.maxQueueSize)
          {
            try {
              // overflowLevel grows on each overflow, it is lowered again
              // if the worker waited for packets within the last 10, 30 or
              // 60 seconds

              if (overflowLevel > 0 && lastWaitTime != 0)
              {
                if (PhoneCore.now() - lastWaitTime < 10000)
                  overflowLevel = 0;
                else if (PhoneCore.now() - lastWaitTime < 30000)
                {
                  if (overflowLevel > 3) overflowLevel = 3;
                  overflowLevel--;
                }
                else if (PhoneCore.now() - lastWaitTime < 60000)
                  overflowLevel--;
              }

              overflowLevel++;

              // 150 is below the single-skip threshold of 200, so above half size 17 more calls
              // pass before one packet is skipped.
              dropTicks = 150;
              lastDropTime = PhoneCore.now();

              // number of packets to drop: all but 4 for versions below 12
              // and for recording queues with an enabled codec, else it
              // depends on the overflow level and the last wait time

              int dropCount;

              // For count 30 the first two branches
              // remove 26, overflow level 3 with no wait for 40 s removes 20, level 2 with no wait
              // for 20 s removes 15, else 10.
              if (sessionChannel != null && sessionChannel.sessionInfo != null && sessionChannel.sessionInfo.version < 12
                  || callChannel != null && callChannel.clientInfo != null && callChannel.clientInfo.version < 12)
                dropCount = count - 4;
              else if ((type == REC_PREPROCESS_TYPE || type == REC_ENCODE_TYPE || type == REC_SEND_TYPE)
                  &&   (sessionChannel != null && sessionChannel.sessionInfo != null && sessionChannel.sessionInfo.codec != null && sessionChannel.sessionInfo.codec.enabled))
                dropCount = count - 4;
              else if (overflowLevel > 2 && (lastWaitTime == 0 || PhoneCore.now() - lastWaitTime > 40000))
                dropCount = count * 2 / 3;
              else if (overflowLevel > 1 && (lastWaitTime == 0 || PhoneCore.now() - lastWaitTime > 20000))
                dropCount = count / 2;
              else
                dropCount = count / 3;

              // below 3 packets nothing is dropped

              if (dropCount < 3)
              {
                if (context.logLevel >= 5)
                log(5, "EVENT," + typeName() + " queue size overflow " + PhoneCore.intToStr(count) + "/" + PhoneCore.intToStr(inbox == null ? -1 : inbox.size()) + "/" +PhoneCore.intToStr(spare == null ? -1 : spare.size()) + "/" + PhoneCore.intToStr(dequeued) + " (" + PhoneCore.intToStr(packetSize()) + "). dropp " + PhoneCore.intToStr(dropCount) + " packets");

                // Returning true still makes nextPacket return null for this call.
                return true;
              }

              if (context.logLevel >= 3)
                log(3, "WARNING," + typeName() + " queue size overflow " + PhoneCore.intToStr(count) + "/" + PhoneCore.intToStr(inbox == null ? -1 : inbox.size()) + "/" +PhoneCore.intToStr(spare == null ? -1 : spare.size()) + "/" + PhoneCore.intToStr(dequeued) + " (" + PhoneCore.intToStr(packetSize()) + "). dropp " + PhoneCore.intToStr(dropCount) + " packets");

              // packets to keep, the queue is reset if the drop did not
              // get the count near it

              int leaveCount = count - dropCount;

              // The argument is the number of packets to leave. With count 30 and
              // dropCount 10, leaveCount is 20 and dropPacketsInternal removes 30 - 20 = 10.
              dropPacketsInternal(leaveCount, 2);

              // About leaveCount packets should be left now. More than four above that means the drop
              // did not take effect, so the whole queue is cleared instead.
              if (effectiveCount() > leaveCount + 4)
              {
                if (context.logLevel >= 3)
                    log(3, "WARNING," + typeName() + " queue remove failed (" + PhoneCore.intToStr(inbox.size())+ "/" + PhoneCore.intToStr(leaveCount) + ")");

                reset(2);
              }

              return true;
            }
            catch(Throwable e) { context.logException(3, "AudioQueueAddDataOverflow", e); reset(5); return true; }
          }
        }

        // skip one packet if
        //  -) dropTicks is above 200
        //  -) the worker did not wait for packets during the last 20 secs
        //  -) the last drop is more than 100ms ago

        if (dropTicks > 200
            && (lastWaitTime == 0 || PhoneCore.now() - lastWaitTime > 20000)
            && (lastDropTime == 0  || PhoneCore.now() - lastDropTime > 100))
        {
          if (context.logLevel >= 5)
            log(5, "EVENT," + typeName() + " dropp one packet on queue size " + PhoneCore.intToStr(effectiveCount()) + "/" + PhoneCore.intToStr(packetCount()) + "/" + PhoneCore.intToStr(inbox == null ? -1 : inbox.size()) + "/" +PhoneCore.intToStr(spare == null ? -1 : spare.size()) + "/" + PhoneCore.intToStr(dequeued) + " (" + PhoneCore.intToStr(packetSize()) + "). dropp one packet on subshigh " + PhoneCore.intToStr(dropTicks));

            dropTicks = 150;
            lastDropTime = PhoneCore.now();

          // Returning true makes nextPacket return null for this call. The reset of dropTicks to
          // 150 and the 100 ms on lastDropTime space out further skips.
          return true;
        }
      }

      // below 1/3 of the max queue size dropTicks is lowered again,
      // faster on small queues

      else
      {
        if (dropTicks > 0)
        {
          if (count < 1)
            dropTicks = 0;
          else if (count < 4)
          {
            if (dropTicks > 100)
              dropTicks = 100;

            dropTicks /= 2;
          }
          else if (count < (context.maxQueueSize / 5))
          {
            if (dropTicks > 160)
              dropTicks = 160;

            dropTicks--;
          }

          // Each lowering also moves lastDropTime, which holds off the single-packet skip for
          // another 100 ms.
          lastDropTime = PhoneCore.now();
        }
      }
    } catch(Throwable e) { context.logException(3, "AudioQueueCheckQueueMaxSize", e); }
    return false;
  }

  // adds an data packet to the queue - this is the external method, all packets
  // which need to be processed need to be added using this method

  public boolean addPacket(AudioPacket packet)
  {
    boolean added = false;

    try {
      if (inbox == null || packet == null) return false;

      if (context.logLevel >= 5 && (firstPacket || context.logLevel >= 11))
        log(5, "EVENT, AudioQueue add " + packet.describe());
      firstPacket = false;

      // ignore packets above the 2xsize queue limit
      
      if (effectiveCount() > context.maxQueueSize * 2)
      {
        // While packets keep being refused, the warning appears at most once per 2 seconds.
        if (context.logLevel >= 3
        		&& (lastWarnTime == 0 || PhoneCore.now() - lastWarnTime > 2000))
        {
        	lastWarnTime = PhoneCore.now();
        	
          log(3, "WARNING," + typeName() + " queue size overflow " + PhoneCore.intToStr(context.maxQueueSize) + " " + PhoneCore.intToStr(effectiveCount()) + "/" + PhoneCore.intToStr(inbox == null ? -1 : inbox.size()) + "/" +PhoneCore.intToStr(spare == null ? -1 : spare.size()) + "/" + PhoneCore.intToStr(dequeued) + ". ignore.");
        }

        return false;
      }

      if (packet.length > 0)
      {
        // The first sized packet sets the estimate directly, and later ones move it by a fifth:
        // 100 then 200 gives (400 + 200) / 5 = 120. Zero-length packets leave it unchanged.
        if (!packetSizeSet)
        {
          averagePacketSize = packet.length;
          packetSizeSet = true;
        }
        else
            averagePacketSize = ((averagePacketSize * 4) + packet.length) / 5;
      }

      synchronized(inbox) {
        inbox.add(packet);
        added = true;
        inbox.notifyAll(); }

      // Below 3 the first audio packet of a version 11 to 14 peer is reported once. The worker
      // reports again at stage 4, since 3 is still below its limit.
      if (reportStage < 3 && !stopped && !context.shuttingDown && hasAudio(packet))
      if (callChannel != null && callChannel.clientInfo != null && callChannel.clientInfo.version >= 11 && callChannel.clientInfo.version < 15)
      {
        reportStage = 3;
        context.reportQueue(this, "audioqueue02 " + typeName());
      }
      else if (sessionChannel != null && sessionChannel.sessionInfo != null && sessionChannel.sessionInfo.version >= 11 && sessionChannel.sessionInfo.version < 15)
      {
        reportStage = 3;
        context.reportQueue(this, "audioqueue03 " + typeName());
      }
    }
    catch(Throwable e) { context.logException(3, "AudioQueueAddData", e); }
    return added;
  }

  // gets next packet from inbox

  public AudioPacket nextPacket()
  {
    try {
      if (inbox == null || spare == null) return null;

      // pending resets are done here in the worker thread

      if (resetPending)
      {
        resetPending = false;
        dropPending = false;
        reset(1);
        lastActivityTime = PhoneCore.now();
        return null;
      }

      if (checkOverflow())
      {
        lastActivityTime = PhoneCore.now();
        return null;
      }

      // drop packets if dropping is scheduled, the dropping never
      // is done in other threads

      if (dropPending)
      {
        dropPending = false;

        // With no requested keep count and four or fewer packets only the flag is cleared. Passing
        // -1 makes dropPacketsInternal use keepCount or halve the queue.
        if (keepCount > 0 || packetCount() > 4)
          dropPacketsInternal(-1, 1);

        lastActivityTime = PhoneCore.now();
        return null;
      }

      // return the packets left in spare first

      if (!spare.isEmpty())
      {
          if (spare.size() > dequeued)
          {
            dequeued++;
            return (AudioPacket) spare.get(dequeued - 1);
          }

          spare.clear();
      }

      // A synchronizedList locks on itself, so this block also excludes its single calls from
      // other threads and holds the monitor that wait needs.
      synchronized(inbox) {
        // The timed wait matters because scheduleReset and scheduleDrop set their flags without
        // notifying. The worker still sees them within 100 ms, or 10 ms while shutting down;
        // addPacket and shutdown do notify.
        while (inbox != null && inbox.isEmpty()
               && !stopped && !resetPending && !dropPending)
        {
          lastWaitTime = PhoneCore.now();

          // wait shorter while shutting down

          if (context.shuttingDown)
            inbox.wait(10);
          else
            inbox.wait(100);
        }

        // dropPending is not checked again here, so a packet is still returned and the drop runs
        // on the next call.
        if (inbox == null || inbox.isEmpty() || stopped || resetPending)
          return null;

        // get the first packet, optimize single packet queuing

        if (inbox.size() == 1)
          return (AudioPacket) inbox.remove(0);
        else
        {
          // copy inbox to spare, reset inbox, output from spare

          dequeued = 1;
          // The whole inbox moves in one locked step, so the following packets are served without
          // the inbox lock. dequeued is already 1 because spare[0] is returned now. spare is empty
          // here, since it was cleared above once fully served.
          spare.addAll(inbox);
          inbox.clear();

          // The moved packets stay in spare; a reset clears them.
          if (stopped || resetPending)
            return null;

          return (AudioPacket) spare.get(0);
        }
      }
    } catch(Throwable e) { if (!context.shuttingDown) context.logException(3, "AudioQueueGetData", e); }
    return null;
  }

  // audioqueue worker thread control method

  @Override
  public void run()
  {
    try {
      context.setThreadName("AudioQueue_" + typeName());

      if (context.logLevel >= 5)
        log(5, "EVENT, start audio queue");

      // reportStage restarts with each run, so a new worker reports the first audio packet again.
      reportStage = 0;
      running = true;

      // the worker loops until the stopped flag is set, it retrieves
      // packets from the queue and processes them according to the
      // type of the audio queue

      while (!stopped)
      {
        AudioPacket packet = null;
        int stage = 2;  // progress marker, logged on errors

        // An exception ends only this iteration. The 20 ms pause keeps a repeating error from
        // spinning, and stage tells where it failed.
        try {
          stage = 3;

          packet = nextPacket();
          stage = 18;

          if (packet != null)
          {
            // A packet taken while stopping is not processed.
            if (stopped) break;

            // report the first audio packet on clients and sessions of
            // versions 11 to 14

            if (reportStage < 4 && hasAudio(packet))
            {
              if (callChannel != null && callChannel.clientInfo != null && callChannel.clientInfo.version >= 11 && callChannel.clientInfo.version < 15)
              {
                reportStage = 4;
                stage = 104;
                context.notifyAudioIssue("audioqueue2 " + typeName());
              }
              else if (sessionChannel != null && sessionChannel.sessionInfo != null && sessionChannel.sessionInfo.version >= 11 && sessionChannel.sessionInfo.version < 15)
              {
                reportStage = 4;
                stage = 104;
                context.notifyAudioIssue("audioqueue3 " + typeName());
              }
            }

            stage = 19;
            processPacket(packet);
          }

          stage = 20;
        } catch(Throwable e) { context.logException(3, "AudioQueuethread " + PhoneCore.intToStr(stage), e); if (!stopped) PhoneCore.sleep(20L); }
      }

      if (!context.shuttingDown && context.logLevel >= 5)
        log(5, "EVENT, stop audio queue " + PhoneCore.intToStr(queueId));

      shutdown();
    } catch(Throwable e) { PhoneCore.logFatal("FATALCATCH: gh45fff"); }

    // running stays true until shutdown has run.
    running = false;
  }

}
