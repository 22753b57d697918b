package se.zalvivex.booster.util;

public final class ThreadJoiner {
   /**
    * Returns only after t has died. Interrupts are logged and the loop keeps waiting; the
    * interrupted status, cleared by the exception, is not set again.
    */
   public static void joinThread( Thread t ) {
      if( t == null ) return;
      // if called from within that thread, we cannot join
      if( t == Thread.currentThread() ) return;
      // keep waiting until the thread has died, even if interrupted
      while( t.isAlive() ) {
         try {
            t.join();
         } catch( InterruptedException ex ) {
            DebugLog.reportUnexpected( "shutdownThread", ex );
         }
      }
   }
}
