/*
 * Checked exception holding the text that failed number conversion, which numberConversionFailure
 * puts into its translated message.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.exceptions;

public class NumberConversionException extends Exception {

	private static final long serialVersionUID = 1L;
	private String value;

	public NumberConversionException() {

	}

	public NumberConversionException(String value){
		this.value = value;
	}
	
	public String getValue(){
		return value;
	}

	

}
