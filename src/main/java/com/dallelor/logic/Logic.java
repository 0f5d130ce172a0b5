/*
 * Evaluates a space-separated boolean expression over numbered inputs (dinN) and outputs (routN),
 * built from the words not, and, or, xor and parentheses. The constructor scans the text once and
 * records in two bit masks which device numbers appear. evaluate replaces each device token with
 * its current bit from the state words it is given, and turns the infix tokens into a postfix
 * queue with an operator stack. It then reduces that queue until one value is left. The queue and
 * the two stacks are instance fields that evaluate rebuilds on every call, and any exception
 * during evaluation is logged and yields 0.
 */
package com.dallelor.logic;

import com.dallelor.java.util.Queue;
import com.dallelor.logger.FileLogger;

import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class Logic 
{	
    private static Vector unary_operators = new Vector();
    private static Hashtable unary_operator_lookup = new Hashtable();       
    private static Vector binary_operators = new Vector();
    private static Hashtable binary_operator_lookup = new Hashtable();    
    
    /**
     * The word tables turn tokens into operator characters while parsing, and tokens are
     * lowercased first, so AND and And match too. The character vectors classify postfix items
     * during reduction, and only the item's first character is checked.
     */
    static
    {
    	unary_operators.addElement(new Character('!'));
    	unary_operator_lookup.put("not", new Character('!'));
        binary_operators.addElement(new Character('&'));
        binary_operators.addElement(new Character('|'));
        binary_operators.addElement(new Character('^'));
        binary_operator_lookup.put("and", new Character('&'));    
        binary_operator_lookup.put("or", new Character('|'));  
        binary_operator_lookup.put("xor", new Character('^')); 
    }

    
    private String _logic;
    private String _action;
    /**
     * Device N sets bit N-1, so "din1 and din3" gives an input mask of 5.
     */
    private int _inputsUsedMask = 0;
    private int _outputsUsedMask = 0;
            
    /**
     * Scans the same tokens as evaluate but only fills the masks. Nothing here catches exceptions,
     * so a device number that is not an integer throws NumberFormatException to the caller.
     */
    public Logic(String logic,String action)
    {
    	_logic = logic;
    	_action = action;
    	
        //determine which inputs and outputs are used
        StringTokenizer st = new StringTokenizer(_logic," ");
        while(st.hasMoreElements())
        {
        	String token = st.nextToken();
            String lowerToken = token.toLowerCase();
            
            int i = 0;
            while(lowerToken.charAt(i)=='(')
            {                                
                ops.push(new Character('('));
                i++;
            }
            
            int rightparenthcount = 0;
            // i stops on the last character before any trailing ')', so the substring below is
            // just the digits: for "(din12))", n is 1 and i is 5, giving 12.
            i = lowerToken.length() - 1;
            while(lowerToken.charAt(i)==')')
            {
                i--;
                rightparenthcount++;
            }
            int n;
            if ((n = lowerToken.indexOf("din")) != -1)
            {                     
                int devnum = Integer.parseInt(token.substring(n + 3,i + 1));                                
                _inputsUsedMask = _inputsUsedMask | (1<<(devnum - 1));                                                                                                                        
            }
            else if ((n = lowerToken.indexOf("rout")) != -1)
            {                                       
                int devnum = Integer.parseInt(token.substring(n + 4,i + 1));                                
                _outputsUsedMask = _outputsUsedMask | (1<<(devnum - 1));                
            }                                    
        }
    }       
    public String getLogic()
    {
    	return _logic;	
    }
    
    public String getAction()
    {
    	return _action;
    }
    
    public int getInputsUsedMask()
    {
    	return _inputsUsedMask;
    }
    
    public int getOutputsUsedMask()
    {
    	return _outputsUsedMask;
    }
    /**
     * evaluate the specified statement with the given 
     * values for outputs and inputs
     * @param inputStates current input states (1 bit per input)
     * @param outputStates current output states (1 bit per output)
     */
    public int evaluate(long inputStates,long outputStates)
    {
    	// Every failure below, such as an unmatched ')' or a non-numeric token, is caught at the
    	// end, logged, and turned into 0.
    	try
		{
	    	if (_logic==null)
	    		return 0;
	    	
	    	//create a postfix expression and evaluate that
	        output = new Queue();
	        ops = new Stack();
	        temp = new Stack();
	
	        StringTokenizer st = new StringTokenizer(_logic," ");
	        while(st.hasMoreElements())
	        {
	            String token = st.nextToken();
	            String lowerToken = token.toLowerCase();
	            
	            //check for left side parenth.
	            int i = 0;
	            // Each leading '(' goes on the stack as a marker, and start records the first
	            // character after them.
	            while(lowerToken.charAt(i)=='(')
	            {                                
	                ops.push(new Character('('));
	                i++;
	            }
	            int start = i;
	            
	            //check for right side parenth.
	            int rightparenthcount = 0;
	            i = lowerToken.length() - 1;
	            // Trailing ')' are only counted here and are handled after the token's own value
	            // or operator has been placed.
	            while(lowerToken.charAt(i)==')')
	            {
	                i--;
	                rightparenthcount++;
	            }
	            
	            //process the token
	            int n;
	            if ((n = lowerToken.indexOf("din")) != -1)
	            {                     
	                int devnum = Integer.parseInt(token.substring(n + 3,i + 1));
	                // The token becomes "0" or "1": with inputStates 6 (binary 110), din2 gives (6
	                // >> 1) & 1 = 1.
	                lowerToken = String.valueOf((inputStates >> (devnum - 1)) & 1);                      
	            }
	            else if ((n = lowerToken.indexOf("rout")) != -1)
	            {                                       
	                int devnum = Integer.parseInt(token.substring(n + 4,i + 1));
	                lowerToken = String.valueOf((outputStates >> (devnum - 1)) & 1);                      
	            }                    
	            else if (start != 0 || i != lowerToken.length())
	                lowerToken = lowerToken.substring(start,i + 1);                          
	            
	            
	            // A unary operator is pushed without popping anything, so it waits for its
	            // operand. Because its rank of 10 is the highest, the next binary operator pops it
	            // first.
	            if (unary_operator_lookup.containsKey(lowerToken))
	                ops.push(unary_operator_lookup.get(lowerToken));
	            else if (binary_operator_lookup.containsKey(lowerToken))
	            {
	                char oper = ((Character)binary_operator_lookup.get(lowerToken)).charValue();
	            
	                // Operators are popped while their rank is at least the incoming one. All
	                // three binary operators rank 9, so they share one precedence and group left
	                // to right: "din1 or din2 and din3" becomes a b | c &, which is (a|b)&c. A '('
	                // ranks -1, so popping stops there.
	                while (ops.size() > 0 && GetOperatorRank(oper) <= GetOperatorRank(((Character)ops.peek()).charValue()))
	                    output.enqueue(((Character)ops.pop()).toString());                                        
	                
	                ops.push(new Character(oper));                
	            }
	            else
	                output.enqueue(lowerToken);                
	
	            //for each trailing ')' pop from stack and add to output until we reach '(' on stack                    
	            while(rightparenthcount-- > 0)
	            {
	                while (ops.size() > 0 && ((Character)ops.peek()).charValue() != '(')
	                    output.enqueue(((Character)ops.pop()).toString());
	                
	                // If no '(' is left, the inner loop empties the stack and peek throws
	                // EmptyStackException, which is caught below.
	                if (((Character)ops.peek()).charValue() == '(')
	                    ops.pop();                                                            
	            }
	        }
	        
	        //copy remainder of operators to output queue
	        while(ops.size() > 0)
	            output.enqueue(((Character)ops.pop()).toString());
	                  
	        // Stays null when the queue is empty, as with a blank expression, which returns 0.
	        String result = null;
	        
	        //process output queue until there is only one result on it
	        while(output.size() > 0)
	        {
	            // Reduction reads the front items. For "din1 and not din2" with din1=1 and din2=0,
	            // the postfix is 1 0 ! &. First, 0 is not unary and ! is not binary, so 1 is set
	            // aside on temp and the queue becomes 0 ! &. Next, 0 ! gives 1 and the saved 1
	            // returns to the front, making 1 1 &. Finally 1 & 1 gives 1, the last item.
	            if (output.size() > 1)
	            {
	                String left = output.dequeue().toString();
	                String oper = output.dequeue().toString();
	    
	                if (unary_operators.contains(new Character(oper.charAt(0))))
	                {
	                    result = String.valueOf(unary_eval(oper.charAt(0),left));
	                    
	                    //copy temp stack to output, process expression, then copy remainder of 
	                    //temp stack onto output queue
	                    Queue tq = new Queue();
	                    // Values set aside on temp go back ahead of the result, so they stay left
	                    // of the operators that still need them.
	                    while(temp.size() > 0)
	                        tq.enqueue(temp.pop());
	
	                    tq.enqueue(result);
	                    
	                    while(output.size() > 0)
	                        tq.enqueue(output.dequeue());
	
	                    output = tq;                        
	                }
	                else
	                {
	                    String right = oper;
	                    oper = output.dequeue().toString();
	                    if (binary_operators.contains(new Character(oper.charAt(0))))                            
	                    {
	                        result = String.valueOf(binary_eval(oper.charAt(0),left,right));
	    
	                        //copy temp stack to output, process expression, then copy remainder of 
	                        //temp stack onto output queue
	                        Queue tq = new Queue();
	                        while(temp.size() > 0)
	                            tq.enqueue(temp.pop());
	    
	                        tq.enqueue(result);
	                        
	                        while(output.size() > 0)
	                            tq.enqueue(output.dequeue());
	    
	                        output = tq;
	                    }
	                    else
	                    {
	                        // No operator sits next to the front values, so the first value is set
	                        // aside and the window moves one item along.
	                        temp.push(left);
	                        Queue tq = new Queue();
	                        tq.enqueue(right);
	                        tq.enqueue(oper);
	                        while(output.size() > 0)
	                            tq.enqueue(output.dequeue());
	    
	                        output = tq;                    
	                    }
	                }
	            }
	            else
	                result = output.dequeue().toString();
	        }
	        
	        if (result == null)
	        	return 0;
	        else
	        	return Integer.parseInt(result);
		}
	    catch(Exception ex)
		{
	    	FileLogger.error("Error performing logic on '" + _logic + "': " +  ex.toString());
		}
    	return 0;
    }
    
    /**
     * evaluate replaces all three at its start, so nothing carries over from one evaluation to the
     * next.
     */
    private Queue output = new Queue();
    private Stack ops = new Stack();
    private Stack temp = new Stack();

    /**
     * The lookup tables hold none of the arithmetic characters, so evaluate only ranks (, !, &, ^
     * and |; any other character gets 0.
     */
    private int GetOperatorRank(char oper)
    {
        switch(oper)
        {            
            case '(': return -1;

            case '!': return 10;            
        
            case '*': return 8;
            case '/': return 8;
            case '%': return 8;

            case '+': return 6;
            case '-': return 6;
                        
            case '&': return 9;
            case '^': return 9;
            case '|': return 9;
            
            default: return 0;
        }
    }
        
    private int unary_eval(char oper,String right)
    {
    	int vRight = Integer.parseInt(right);
    	
        // XOR with 1 flips the low bit: "1" gives 0 and "0" gives 1.
        if (oper == '!') return vRight ^ 1;

        return 0;
    }
    
    /**
     * Bitwise on the parsed integers, so 0/1 operands give 0/1; for example 1 ^ 1 is 0. An unknown
     * operator gives 0.
     */
    private int binary_eval(char oper,String left,String right)
    {
    	int vLeft = Integer.parseInt(left);
    	int vRight = Integer.parseInt(right);

    	if (oper == '&') return vLeft & vRight;
        if (oper == '|') return vLeft | vRight;
        if (oper == '^') return vLeft ^ vRight;

        
        return 0;
    }   

}
