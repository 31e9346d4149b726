/**
 * An entry of GameEngine.layerStack: releaseLayers closes and resets each one.
 */
interface Layer {
    /**
     * Frees what the layer holds; releaseLayers also calls reset on each entry.
     */
    void close();

    void reset();
}
