// Stand-in for the host's enum net.minecraft.client.CameraType (Minecraft): the player's perspective.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT
}
