/*
 * Evaluates an infix condition by first turning it into a postfix token list with a shunting-yard
 * pass, then reducing that list on a stack. Tokens are numbers, quoted text, the words true, false
 * and null, and the operators in the table. Arithmetic and ordering comparisons parse doubles from
 * each operand's text. The literal string "null" marks an unknown value and carries through most
 * operators. A final result whose text contains "null" is turned into "false".
 */
package org.fenvatro.android.controls;

import java.util.ArrayList;
import java.util.Stack;

public class InfixPostfixEvaluator {

	/**
	 * isOperator matches these exact strings, so the tokenizer must emit "!=", ">=" and "<=" as
	 * whole tokens. Binding strength comes from getPrecedence, not from the order of this table.
	 */
	private static final String[] operators = { "-", "+", "/", "*", "=", "!=",">=","<=",">","<","&","|","!" };
	
	/**
	 * Returns whatever is left on the evaluation stack: a Boolean, a Double or a String. For
	 * example, "2 * 3" becomes [2, 3, *] and then 6.0.
	 */
	public Object evalInfix(String infix)
	{
		ArrayList<String> postfix = convert2Postfix(infix);
		return evaluatePostfix(postfix);
	}
	

	/**
	 * Operands go straight to the output list, while operators wait on the stack until a later
	 * operator of lower precedence, a ")" or the end of the input pops them. Tracing "1 + 2 * 3":
	 * "+" is pushed, and "*" is pushed over it because 4 >= 5 is false. The stack then empties in
	 * reverse, giving [1, 2, 3, *, +].
	 */
	public ArrayList<String> convert2Postfix(String infixExpr) {
		char[] chars = infixExpr.toCharArray();
		Stack<String> stack = new Stack<String>();
		ArrayList<String> out = new ArrayList<String>();
		// the index is advanced at the end of the body, past the token and any following spaces
		for (int i = 0; i < chars.length; )
		{
			switch (chars[i])
			{
			case '(':
				stack.push(chars[i] + "");
				break;
				
				case ')':
					while (!stack.isEmpty() && !stack.peek().equals("("))
					{
						out.add(stack.pop());
					}
					// A ")" with no matching "(" pops nothing further and is dropped.
					if (!stack.isEmpty())
					{
						stack.pop();
					}
					break;
					
				default:
					String currentValue = "";
					
					// The two-character operators are tested before their one-character prefixes.
					// The i++ moves onto the second character, and the step at the end of the loop
					// moves past it.
					if(chars[i] == '!' && chars[i+1] == '=')
					{
						currentValue = "!=";
						i++;
					}
					else if(chars[i] == '<' && chars[i+1] == '=')
					{
						currentValue = "<=";
						i++;
					}
					else if(chars[i] == '>' && chars[i+1] == '=')
					{
						currentValue = ">=";
						i++;
					}
					else if(chars.length>i+3 && chars[i] == 't' && chars[i+1] == 'r' && chars[i+2] == 'u' && chars[i+3] == 'e')
					{
						currentValue = "true";
						i = i+3;
					} 
					else if(chars.length>i+3 && chars[i] == 'n' && chars[i+1] == 'u' && chars[i+2] == 'l' && chars[i+3] == 'l')
					{
						currentValue = "null";
						i = i+3;
					} 
					else if(chars.length>i+3  && chars[i] == 'f' && chars[i+1] == 'a' && chars[i+2] == 'l' && chars[i+3] == 's' && chars[i+4] == 'e')
					{
						currentValue = "false";
						i = i+4;
					} 
					else if (chars[i] == '\'') {
						currentValue="";
						for(i = i+1; i < chars.length && chars[i] != '\'';i++)
						{
							currentValue += chars[i];
						}
					} 
					else {
						currentValue = chars[i] + "";
						// a minus where an operand is due starts a negative number, as in "5 > -3"
						int before = i - 1;
						while (before >= 0 && chars[before] == ' ') before--;
						// In "5 - 3" the character before the minus is '5', so the minus stays an
						// operator. In "(-3" it follows '(', so it starts the operand "-3".
						boolean negative = chars[i] == '-' && (before < 0 || "(=<>!&|+-*/".indexOf(chars[before]) >= 0);
						if(isOperand(currentValue) || negative)
						{
							// Extends a numeric token one character at a time, up to a space, while
							// the result still parses as a double, so "12.5" becomes one operand
							// rather than four.
							while(chars.length>i+1 && chars[i+1] != ' ')
							{
								String tmp = currentValue + chars[i+1];
								
								if(isOperand(tmp) )
								{
									currentValue = tmp;
									i++;
								}
								else 
								{
									break;
								}
							}
						}
					}
					
					
					// Popping while the stack's top has equal or higher precedence makes operators
					// of the same level left-associative.
					if(isOperator(currentValue))
					{
						while(!stack.isEmpty() && !stack.peek().equals("(") && operatorGreaterOrEqual(stack.peek(),currentValue))
						{
							out.add(stack.pop());
						}
						stack.push(currentValue);
					}
					else
						out.add(currentValue);
			}
			// Moves past the token's last character and then past any run of spaces, so spaces
			// never become tokens.
			i++;
			while(i<chars.length && chars[i]==' ')
			{
				i++;
			}
		}
		// Operators still waiting at the end of the input are appended in last-pushed-first order.
		while (!stack.empty())
		{
			out.add(stack.pop());
		}
		return out;
	}

	/**
	 * Operands are pushed as strings, and each operator replaces its operands with one result. For
	 * [1, 2, 3, *, +], "*" pops "3" as op2 and "2" as o and pushes 6.0. Then "+" pops 6.0 and "1"
	 * and pushes 7.0.
	 */
	public Object evaluatePostfix(ArrayList<String> postfixExpr)
	{
		Stack<Object> stack = new Stack<Object>();
		for (String c : postfixExpr) 
		{
			// "!" is unary, so it is handled before the binary branch and pops only one value.
			// Boolean.parseBoolean returns false for any text other than "true" (case aside), so
			// "!" applied to plain text gives true.
			if (c.equals("!")) {
				Object op2 = stack.pop();
				Object o = "null";
				if(!(op2.toString().equals("null")))
				{
				try
				{

					boolean op2Bool = Boolean.parseBoolean(op2.toString());

					o = !op2Bool;
				}
				catch(Exception ex)
				{

				}
				}
				stack.push(o);
				continue;
			}
			if (isOperator(c)) 
			{

					// The right operand is popped first. If the stack then holds nothing, the left
					// operand stays "null".
					Object op2 = stack.pop();
					Object o = "null";
					if(!stack.isEmpty()){
						o = stack.pop();
					}

				if(c.equals("*"))
				{
					Object o1 = "null";
					try
					{
						// Earlier results are re-read through their text, for example 6.0 through
						// "6.0". An operand that does not parse leaves "null" as the result.
						o1 = (Double.parseDouble(o.toString())*Double.parseDouble(op2.toString()));
					}
					catch(Exception ex){}
					stack.push(o1);
					continue;

				}
				if(c.equals("/"))
				{
					Object o1 = "null";
					try
					{
						// Dividing doubles by zero throws nothing; it yields Infinity or NaN, and
						// that value is pushed.
						o1 = (Double.parseDouble(o.toString())/Double.parseDouble(op2.toString()));
					}
					catch(Exception ex){}
					stack.push(o1);
					continue;
				}
				if(c.equals("+"))
				{
					Object o1 = "null";
					try
					{
						o1 = (Double.parseDouble(o.toString())+Double.parseDouble(op2.toString()));
					}
					catch(Exception ex){}
					stack.push(o1);
					continue;
				}
				//actually here its "-"
				if(c.equals("-"))
				{
					Object o1 = "null";
					try
					{
						o1 = (Double.parseDouble(o.toString())-Double.parseDouble(op2.toString()));
					}
					catch(Exception ex){}
					stack.push(o1);
					continue;
				}
				if(c.equals(">"))
				{
					Object o1 = "null";
					// Either side being "null" gives "null" without parsing. Text that is not
					// numeric also ends up as "null" through the catch.
					if(!"null".equals(o.toString()) && !"null".equals(op2.toString()))
					{
						try
						{
							o1 = Double.parseDouble(o.toString())>Double.parseDouble(op2.toString());
						}
						catch(Exception ex){}
					}
					stack.push(o1);
					continue;
				}
				if(c.equals("<"))
				{
					Object o1 = "null";
					if(!"null".equals(o.toString()) && !"null".equals(op2.toString()))
					{
						try
						{
							o1 = Double.parseDouble(o.toString())<Double.parseDouble(op2.toString());
						}
						catch(Exception ex){}
					}
					stack.push(o1);
					continue;
				}
				if(c.equals("="))
				{
					// Equality compares the two operands as text. So "2 + 3 = 5" becomes [2, 3, +,
					// 5, =] and compares "5.0" with "5", giving false.
					stack.push(("null".equals(o.toString()) || "null".equals(op2.toString()))?"null":o.toString().equals(op2.toString()));
					continue;
				}
				if(c.equals("!="))
				{
					stack.push(("null".equals(o.toString()) || "null".equals(op2.toString()))?"null":!o.toString().equals(op2.toString()));
					continue;
				}
				if(c.equals("<="))
				{
					Object o1 = "null";
					if(!"null".equals(o.toString()) && !"null".equals(op2.toString()))
					{
						try
						{
							o1 = Double.parseDouble(o.toString())<=Double.parseDouble(op2.toString());
						}
						catch(Exception ex){}
					}
					stack.push(o1);
					continue;
				}
				if(c.equals(">="))
				{
					Object o1 = "null";
					if(!"null".equals(o.toString()) && !"null".equals(op2.toString()))
					{
						try
						{
							o1 = Double.parseDouble(o.toString())>=Double.parseDouble(op2.toString());
						}
						catch(Exception ex){}
					}
					stack.push(o1);
					continue;
				}
				//OR
				if(c.equals("|"))
				{
					Object o1 = "null";
					// When one side is unknown, the result is the other side read as a boolean.
					// When both are unknown, the result is the string "false".
					if("null".equals(o.toString()))
					{
						o1 = "null".equals(op2.toString())?"false":Boolean.parseBoolean(op2.toString());						
					}
					else if("null".equals(op2.toString()))
					{
						o1 = "null".equals(o.toString())?"false":Boolean.parseBoolean(o.toString());
					}
					else
					{
						try
						{
							o1 = Boolean.parseBoolean(o.toString()) | Boolean.parseBoolean(op2.toString()) ;
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
							o1 = "null";
						}
					}
					stack.push(o1);
					continue;
				}
//				AND
				if(c.equals("&"))
				{
					Object o1 = "null";
					// The same unknown-side rule as OR applies here, so an unknown operand AND
					// "true" gives true.
					if("null".equals(o.toString()))
					{
						o1 = "null".equals(op2.toString())?"false":Boolean.parseBoolean(op2.toString());						
					}
					else if("null".equals(op2.toString()))
					{
						o1 = "null".equals(o.toString())?"false":Boolean.parseBoolean(o.toString());
					}

					else
					{
						try
						{
							o1 = Boolean.parseBoolean(o.toString()) & Boolean.parseBoolean(op2.toString()) ;
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
							o1 = "null";
						}
					}
					stack.push(o1);
					continue;
				}

			}
			else 
			{
				try 
				{
					// Every non-operator token, including a quoted text, is pushed as its raw
					// string.
					stack.push(c);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
		// The final value can be a Boolean, a Double or a String. Any text containing "null",
		// quoted text included, is replaced by the string "false", not by Boolean.FALSE.
		Object result = stack.pop();
		if(result.toString().contains("null"))
		{
			result = "false";
		}
		return result;
	}

	/**
	 * A higher number binds tighter. Any other token, "(" included, gets 0, and convert2Postfix
	 * stops popping at "(" before this is consulted.
	 */
	private int getPrecedence(String operator) 
	{
		int ret = 0;
		if (operator.equals("&") || operator.equals("|"))
			ret = 1;
		else if (operator.equals("=") || operator.equals("!="))
			ret = 2;
		else if (operator.equals("<") || operator.equals("<=") || operator.equals(">") || operator.equals(">="))
			ret = 3;
		else if (operator.equals("+") || operator.equals("-"))
			ret = 4;
		else if (operator.equals("*") || operator.equals("/"))
			ret = 5;
		else if (operator.equals("!"))
			
			ret = 6;
		return ret;
	}

	/**
	 * Because equal levels count as greater, "8 - 3 - 2" becomes [8, 3, -, 2, -], which evaluates
	 * to 3.0 rather than 7.0.
	 */
	private boolean operatorGreaterOrEqual(String op1, String op2) {
		return getPrecedence(op1) >= getPrecedence(op2);

	}

	private boolean isOperator(String val) {
		boolean found = false;
		for (String operator : operators) 
		{
			if (operator.equals(val)) 
			{
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Returns true only when Double.parseDouble accepts the whole string. convert2Postfix relies
	 * on this to decide how far a number token extends.
	 */
	private boolean isOperand(String val)
	{
		boolean parsed = false;
		try 
		{
			Double.parseDouble(val);
			parsed=true;
		}
		catch (Exception e) { }
		return parsed;
	}
	
}
