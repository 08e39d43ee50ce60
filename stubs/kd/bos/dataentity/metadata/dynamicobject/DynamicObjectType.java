/*
 * Stand-in for the platform's DynamicObjectType (the platform itself can't be had here). No designer
 * metadata exists here, so a property is known by its name alone.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {

	private final String name;

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public DynamicProperty getProperty(String name) {
		return new DynamicProperty(name);
	}
}
