#ifndef NOTIFIER_H
#define NOTIFIER_H

#include <algorithm>
#include <mutex>
#include <string>
#include <vector>
#include "StateListener.h"

<namespace>{

class State;

/**
 * Passes entries, exits and handled events on to the state listeners.
 */
class Notifier{
public:
   void notifyEntry(State* state){
      std::vector<StateListener*> l=copy();
      for(size_t i=0;i<l.size();i++){
         l[i]->stateEntered(state);
      }
   }

   void notifyExit(State* state){
      std::vector<StateListener*> l=copy();
      for(size_t i=0;i<l.size();i++){
         l[i]->stateExited(state);
      }
   }

   void notifyEvent(State* state,const std::string& event){
      std::vector<StateListener*> l=copy();
      for(size_t i=0;i<l.size();i++){
         l[i]->eventFired(state,event);
      }
   }

   void addStateListener(StateListener* listener){
      std::lock_guard<std::mutex> l(mutex);
      listeners.push_back(listener);
   }

   void removeStateListener(StateListener* listener){
      std::lock_guard<std::mutex> l(mutex);
      listeners.erase(std::remove(listeners.begin(),listeners.end(),listener),listeners.end());
   }

private:
   std::vector<StateListener*> copy(){
      std::lock_guard<std::mutex> l(mutex);
      return listeners;
   }

   std::vector<StateListener*> listeners;
   std::mutex mutex;
};

}

#endif
