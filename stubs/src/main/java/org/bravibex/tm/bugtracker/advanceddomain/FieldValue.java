/* Stand-in for the host's API (the test-management application that loads the plug-in): plain class, called members only. */
package org.bravibex.tm.bugtracker.advanceddomain;

/**
 * A field's value: a scalar, or composite values (each a FieldValue).
 */
public class FieldValue {

	private String id;
	private String typename;
	private String scalar;
	private FieldValue[] composite = new FieldValue[0];

	public FieldValue() {
	}

	public FieldValue(String id, String scalar) {
		this.id = id;
		this.scalar = scalar;
	}

	public FieldValue(String id, String typename, String scalar) {
		this.id = id;
		this.typename = typename;
		this.scalar = scalar;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTypename() {
		return typename;
	}

	public void setTypename(String typename) {
		this.typename = typename;
	}

	public String getScalar() {
		return scalar;
	}

	public void setScalar(String scalar) {
		this.scalar = scalar;
	}

	public FieldValue[] getComposite() {
		return composite;
	}

	public void setComposite(FieldValue[] composite) {
		this.composite = composite;
	}

	public boolean hasScalarValue() {
		return scalar != null;
	}

	public boolean hasCompositeValue() {
		return composite != null && composite.length > 0;
	}
}
