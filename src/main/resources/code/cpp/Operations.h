#ifndef OPERATIONS_H
#define OPERATIONS_H

#include <cstddef>
#include <sstream>
#include <string>
#include "Object.h"

<namespace>{

/**
 * The operators of the labels. Long, Double and Character are compared and computed by value,
 * + joins Strings, and every operand may be NULL. Results are new objects.
 */
class Operations{
private:
   static bool isNumber(Object* a){
      return dynamic_cast<Long*>(a)!=NULL || dynamic_cast<Double*>(a)!=NULL || dynamic_cast<Character*>(a)!=NULL;
   }

   static bool isIntegral(Object* a){
      return dynamic_cast<Long*>(a)!=NULL || dynamic_cast<Character*>(a)!=NULL;
   }

   static long long longValue(Object* a){
      Long* l=dynamic_cast<Long*>(a);
      if(l!=NULL){
         return l->value;
      }
      Character* c=dynamic_cast<Character*>(a);
      if(c!=NULL){
         return c->value;
      }
      return (long long)dynamic_cast<Double*>(a)->value;
   }

   static double doubleValue(Object* a){
      Double* d=dynamic_cast<Double*>(a);
      return d!=NULL ? d->value : (double)longValue(a);
   }

   static std::string text(Object* a){
      std::ostringstream s;
      if(a==NULL){
         s<<"null";
      }else if(dynamic_cast<String*>(a)!=NULL){
         s<<dynamic_cast<String*>(a)->value;
      }else if(dynamic_cast<Boolean*>(a)!=NULL){
         s<<(dynamic_cast<Boolean*>(a)->value ? "true" : "false");
      }else if(dynamic_cast<Character*>(a)!=NULL){
         s<<dynamic_cast<Character*>(a)->value;
      }else if(dynamic_cast<Long*>(a)!=NULL){
         s<<dynamic_cast<Long*>(a)->value;
      }else if(dynamic_cast<Double*>(a)!=NULL){
         s<<dynamic_cast<Double*>(a)->value;
      }
      return s.str();
   }

   // -1, 0 or 1, or 2 if the operands cannot be compared
   static int compare(Object* a,Object* b){
      if(isNumber(a) && isNumber(b)){
         if(isIntegral(a) && isIntegral(b)){
            long long x=longValue(a);
            long long y=longValue(b);
            return x<y ? -1 : (x>y ? 1 : 0);
         }
         double x=doubleValue(a);
         double y=doubleValue(b);
         return x<y ? -1 : (x>y ? 1 : (x==y ? 0 : 2));
      }
      String* s=dynamic_cast<String*>(a);
      String* t=dynamic_cast<String*>(b);
      if(s!=NULL && t!=NULL){
         int c=s->value.compare(t->value);
         return c<0 ? -1 : (c>0 ? 1 : 0);
      }
      return 2;
   }

   static bool same(Object* a,Object* b){
      if(a==NULL || b==NULL){
         return a==b;
      }
      Boolean* x=dynamic_cast<Boolean*>(a);
      Boolean* y=dynamic_cast<Boolean*>(b);
      if(x!=NULL || y!=NULL){
         return x!=NULL && y!=NULL && x->value==y->value;
      }
      return compare(a,b)==0;
   }

public:
   bool isTrue(Object* a){
      Boolean* b=dynamic_cast<Boolean*>(a);
      return b!=NULL && b->value;
   }

   void setPtr(Object*& var,Object* value){
      var=value;
   }

   Object* equal(Object* a,Object* b){
      return new Boolean(same(a,b));
   }

   Object* notEqual(Object* a,Object* b){
      return new Boolean(!same(a,b));
   }

   Object* lesser(Object* a,Object* b){
      return new Boolean(compare(a,b)==-1);
   }

   Object* bigger(Object* a,Object* b){
      return new Boolean(compare(a,b)==1);
   }

   Object* equalOrLesser(Object* a,Object* b){
      int c=compare(a,b);
      return new Boolean(c==-1 || c==0);
   }

   Object* equalOrBigger(Object* a,Object* b){
      int c=compare(a,b);
      return new Boolean(c==1 || c==0);
   }

   Object* logicAnd(Object* a,Object* b){
      return new Boolean(isTrue(a) && isTrue(b));
   }

   Object* logicOr(Object* a,Object* b){
      return new Boolean(isTrue(a) || isTrue(b));
   }

   Object* logicNo(Object* a){
      return new Boolean(!isTrue(a));
   }

   Object* arithmeticAddition(Object* a,Object* b){
      if(dynamic_cast<String*>(a)!=NULL || dynamic_cast<String*>(b)!=NULL){
         return new String(text(a)+text(b));
      }
      if(!isNumber(a) || !isNumber(b)){
         return NULL;
      }
      if(isIntegral(a) && isIntegral(b)){
         return new Long(longValue(a)+longValue(b));
      }
      return new Double(doubleValue(a)+doubleValue(b));
   }

   Object* arithmeticSubtraction(Object* a,Object* b){
      if(!isNumber(a) || !isNumber(b)){
         return NULL;
      }
      if(isIntegral(a) && isIntegral(b)){
         return new Long(longValue(a)-longValue(b));
      }
      return new Double(doubleValue(a)-doubleValue(b));
   }

   Object* arithmeticMultiplication(Object* a,Object* b){
      if(!isNumber(a) || !isNumber(b)){
         return NULL;
      }
      if(isIntegral(a) && isIntegral(b)){
         return new Long(longValue(a)*longValue(b));
      }
      return new Double(doubleValue(a)*doubleValue(b));
   }

   Object* arithmeticDivision(Object* a,Object* b){
      if(!isNumber(a) || !isNumber(b)){
         return NULL;
      }
      if(isIntegral(a) && isIntegral(b)){
         if(longValue(b)==0){
            return NULL;
         }
         return new Long(longValue(a)/longValue(b));
      }
      return new Double(doubleValue(a)/doubleValue(b));
   }
};

}

#endif
