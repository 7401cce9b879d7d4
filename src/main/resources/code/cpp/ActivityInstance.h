#ifndef ACTIVITYINSTANCE_H
#define ACTIVITYINSTANCE_H

#include <condition_variable>
#include <cstddef>
#include <mutex>
#include <thread>
#include "Action.h"

<namespace>{

/**
 * One run of a do-activity on its own thread.
 */
class ActivityInstance{
public:
   ActivityInstance(Action* action):action(action),running(false),stopping(false){}

   void start(){
      if(action!=NULL){
         {
            std::lock_guard<std::mutex> l(mutex);
            running=true;
         }
         std::thread(&ActivityInstance::run,this).detach();
      }
   }

   void stop(){
      std::lock_guard<std::mutex> l(mutex);
      stopping=true;
   }

   bool stopped(){
      std::lock_guard<std::mutex> l(mutex);
      return stopping;
   }

   void await(){
      std::unique_lock<std::mutex> l(mutex);
      condition.wait(l,[this]{return !running;});
   }

   bool runs(){
      std::lock_guard<std::mutex> l(mutex);
      return running;
   }

private:
   static void run(ActivityInstance* i){
      i->action->run(i);
      std::lock_guard<std::mutex> l(i->mutex);
      i->running=false;
      i->condition.notify_all();
   }

   Action* action;
   bool running;
   bool stopping;
   std::mutex mutex;
   std::condition_variable condition;
};

}

#endif
