#ifndef MONITOR_H
#define MONITOR_H

#include <mutex>

<namespace>{

/**
 * A re-entrant lock; the base state's lock guards the whole state machine.
 */
class Monitor{
public:
   void lock(){
      mutex.lock();
   }

   void unlock(){
      mutex.unlock();
   }

private:
   std::recursive_mutex mutex;
};

}

#endif
