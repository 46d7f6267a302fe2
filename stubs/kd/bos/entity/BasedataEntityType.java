// Stand-in for the platform's base-data metadata: base data name their rows with the field "name".
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

	public BasedataEntityType(String name) {
		super(name);
	}

	public String getNameProperty() {
		return "name";
	}
}
