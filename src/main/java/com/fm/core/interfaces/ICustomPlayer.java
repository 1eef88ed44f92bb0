package com.fm.core.interfaces;

/**
 * Marks the application's main player (CustomPlayer), which drives the platform players through
 * {@link PlayerInterfaces.Player} and listens to them as a {@link PlayerInterfaces.PlayerListener}.
 * The modules reach the main player through their own adapters, so this type declares no members.
 */
public interface ICustomPlayer {
}
