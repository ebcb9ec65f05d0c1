// Stand-in for the game engine's audio core, which is not part of this project. It does nothing.
package com.ea.EAAudioCore;

public class AndroidEAAudioCore {

  public static void Startup() {}

  public static void Shutdown() {}
}
