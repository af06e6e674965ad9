package game;

/**
 * Builds fighters from actor data held by the shared ResourceLoader.
 */
public class FighterFactory
{
    private ResourceLoader resources;
    private static FighterFactory instance;
    
    private FighterFactory() {
        this.resources = ResourceLoader.getInstance();
    }
    
    /**
     * Created lazily on first use, with no locking.
     */
    public static FighterFactory getInstance() {
        if (FighterFactory.instance == null) {
            FighterFactory.instance = new FighterFactory();
        }
        return FighterFactory.instance;
    }
    
    public Fighter createFighter(final int actorId, final int x, final int y) {
        final GameParams param = this.resources.getActorData(actorId);
        final byte column = param.getColumn();
        // Key 18 selects the sprite column. hp starts at the max hp, the same value that getMaxHp
        // returns.
        final Fighter f = new Fighter(this.resources.getImage(5), column, x, y);
        f.stats = param;
        f.hp = param.getMaxHp();
        return f;
    }
}
