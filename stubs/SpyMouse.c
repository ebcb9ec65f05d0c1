/* Stand-in for the game engine's native library SpyMouse, which is not part of this project.
 * It exports nothing: SpyMouseActivity only loads it. */
