/**
 * One object id of a sprite set, as SpriteSet lists them in GameEngine.objectEntries. An entry
 * that is not in use is dropped when the next set is loaded with reuseEntries.
 */
class ObjectSetEntry {
    public SpriteSet set;
    public int id;
    /**
     * Starts false. An entry still false is dropped by the next load with reuseEntries.
     */
    public boolean inUse = false;

    public ObjectSetEntry( SpriteSet set, int id ) {
        this.set = set;
        this.id = id;
    }
}
