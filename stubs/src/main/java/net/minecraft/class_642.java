// Stand-in for Minecraft's ServerInfo (class_642): a server entry's name and address.
package net.minecraft;

public class class_642 {
	public String field_3752;
	public String field_3761;

	public class_642(String name, String address, class_8678 type) {
		this.field_3752 = name;
		this.field_3761 = address;
	}

	// The stand-in game joins only plain servers: none is a LAN world or a realm.
	public boolean method_2994() { return false; }

	public boolean method_52811() { return false; }

	public enum class_8678 { field_45611 }
}
