// Stand-in for the Fabric loader's ModInitializer (the loader is not served here): the main
// entrypoint that the start calls as the loader would.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
