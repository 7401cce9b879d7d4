#ifndef STATELISTENER_H
#define STATELISTENER_H

#include <string>

<namespace>{

class State;

/**
 * Receives the entries, exits and handled events of all states.
 */
class StateListener{
public:
   virtual ~StateListener(){}
   virtual void stateEntered(State* state)=0;
   virtual void stateExited(State* state)=0;
   virtual void eventFired(State* state,const std::string& event)=0;
};

}

#endif
