package game;

/**
 * Builds fighters from actor data held by the shared ResourceLoader.
 */
public class FighterFactory
{
    private ResourceLoader fa_res;
    private static FighterFactory instance;
    
    private FighterFactory() {
        this.fa_res = ResourceLoader.getInstance();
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
    
    public Fighter createFighter(final int i, final int x, final int y) {
        final GameParams param = this.fa_res.getActorData(i);
        final byte lvl = param.getFlags();
        // The data's flags select the sprite column. hp starts from the score, the same value that
        // getMaxHp returns.
        final Fighter f = new Fighter(this.fa_res.getImage(5), lvl, x, y);
        f.stats = param;
        f.hp = param.getScore();
        return f;
    }
}
