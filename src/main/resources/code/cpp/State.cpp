#include <thread>
#include <typeinfo>
#include "State.h"

<namespace>{

EffectContainer* State::effects=new EffectContainer();

ThreadList Thread::THREAD_TO_DESTROY;

State::State(int regions,int reg,State* base):CHILDREN(new State*[regions]),children(regions),parent(NULL),BASE(base),exited(false),references(0),notifier(NULL),variables(NULL),history(NULL),REGION(reg){
   for(int i=0;i<regions;i++){
      CHILDREN[i]=NULL;
   }
}

State::~State(){
   delete[] CHILDREN;
}

void State::entry(){
   BASE->lock();
   exited=false;
   notifier->notifyEntry(this);
   for(int i=0;i<children;i++){
      if(CHILDREN[i]!=NULL){
         CHILDREN[i]->entry();
      }
   }
   startTimer();
   for(size_t i=0;i<THREADS.size();i++){
      references++;
      THREADS[i]->start();
   }
   do_();
   BASE->unlock();
}

void State::exit(){
   BASE->lock();
   exited=true;
   for(int i=0;i<children;i++){
      if(CHILDREN[i]!=NULL){
         CHILDREN[i]->exit();
      }
   }
   for(size_t i=0;i<THREADS.size();i++){
      THREADS[i]->interrupt();
      Thread::THREAD_TO_DESTROY.release(THREADS[i]);
   }
   THREADS.clear();
   for(size_t i=0;i<STARTED_ACTIVITIES.size();i++){
      STARTED_ACTIVITIES[i]->stop();
   }
   for(size_t i=0;i<STARTED_ACTIVITIES.size();i++){
      STARTED_ACTIVITIES[i]->await();
   }
   notifier->notifyExit(this);
   BASE->unlock();
}

bool State::join(long,long){
   return true;
}

void State::removeSelf(){
   if(parent!=NULL){
      exit();
      parent->CHILDREN[REGION]=NULL;
   }
}

State* State::setState(State* k){
   State* c=CHILDREN[k->REGION];
   if(c!=NULL && typeid(*c)==typeid(*k)){
      if(!c->exited){
         return c;
      }
   }else if(c!=NULL){
      c->exit();
   }
   CHILDREN[k->REGION]=k;
   k->variables=variables;
   k->parent=this;
   k->notifier=notifier;
   k->history=history;
   return k;
}

void State::clearState(){
   for(int i=0;i<children;i++){
      CHILDREN[i]=NULL;
   }
}

bool State::noBehaviour(){
   for(int i=0;i<children;i++){
      if(CHILDREN[i]!=NULL){
         return false;
      }
   }
   for(size_t i=0;i<STARTED_ACTIVITIES.size();i++){
      if(STARTED_ACTIVITIES[i]->runs()){
         return false;
      }
   }
   return true;
}

void State::addStateListener(StateListener* listener){
   notifier->addStateListener(listener);
}

void State::removeStateListener(StateListener* listener){
   notifier->removeStateListener(listener);
}

// waits for the activities, then fires the completion event
void State::do_(){
   std::thread(&State::complete,this,STARTED_ACTIVITIES).detach();
}

void State::complete(State* s,std::vector<ActivityInstance*> activities){
   for(size_t i=0;i<activities.size();i++){
      activities[i]->await();
   }
   s->BASE->lock();
   if(!s->exited){
      s->BASE->EVENT_();
   }
   s->BASE->unlock();
}

}
