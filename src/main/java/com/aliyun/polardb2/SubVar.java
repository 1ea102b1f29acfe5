/*
 * Holds a substitution variable's name and value, both empty by default, and formats them as a
 * starred multi-line block.
 */
package com.aliyun.polardb2;

public class SubVar {
	public String varName = "";
	public String varValue = "";
	@Override
	public String toString() {
		return "\n****** Substitution  Variable ****************"
			+ "\n*      varName = " + varName
			+ "\n*     varValue = " + varValue
			+ "\n**********************************************";
	}
}
