// Stand-in for Minecraft's ServerInfo (class_642): a server entry's name and address.
package net.minecraft;

public class class_642 {
	public String field_3752;
	public String field_3761;
	private final class_8678 type;

	public class_642(String name, String address, class_8678 type) {
		this.field_3752 = name;
		this.field_3761 = address;
		this.type = type;
	}

	public boolean method_2994() { return type == class_8678.field_45612; }

	public boolean method_52811() { return type == class_8678.field_45613; }

	public enum class_8678 { field_45611, field_45612, field_45613 }
}
