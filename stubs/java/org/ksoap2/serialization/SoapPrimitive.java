// Stand-in for ksoap2's SoapPrimitive: a leaf element of a reply (an element with text only).
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final String namespace;
	private final String name;
	private final String value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	/** The element's text. */
	@Override
	public String toString() {
		return value;
	}
}
