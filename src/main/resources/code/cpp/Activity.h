#ifndef ACTIVITY_H
#define ACTIVITY_H

#include <cstddef>
#include "Action.h"
#include "ActivityInstance.h"

<namespace>{

/**
 * A do-activity of the model; its body is set with setAction.
 */
class Activity{
public:
   Activity():action(NULL){}

   void setAction(Action* a){
      action=a;
   }

   ActivityInstance* getInstance(){
      return new ActivityInstance(action);
   }

private:
   Action* action;
};

}

#endif
