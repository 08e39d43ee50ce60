/*
 * Stand-in for the platform's DynamicProperty (the platform itself can't be had here): without
 * designer metadata, the display name is the property's name.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {

	private final String name;

	public DynamicProperty(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return name;
	}
}
