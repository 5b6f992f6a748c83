// Stand-in for Minecraft's ClientWorld: present while the client is in a world.
package net.minecraft;

public class ClientWorld {
}
