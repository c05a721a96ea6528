package com.telneza.advertisement;

/**
 * Handed to Mintegral.init by the game's scripts.
 */
public interface PluginCallback {
}
