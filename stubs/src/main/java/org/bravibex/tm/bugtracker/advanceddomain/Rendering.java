/* Stand-in for the host's API (the test-management application that loads the plug-in): plain class, called members only. */
package org.bravibex.tm.bugtracker.advanceddomain;

public class Rendering {

	private final InputType inputType;
	private final boolean required;

	public Rendering(InputType inputType, boolean required) {
		this.inputType = inputType;
		this.required = required;
	}

	public InputType getInputType() {
		return inputType;
	}

	public boolean isRequired() {
		return required;
	}
}
