package it.synonor.ciesign.pdf;

/**
 * The type Sign position.
 */
public final class SignPosition {
    /**
     * The fields are static, so every reference to this class, including instance, reads and
     * writes one position shared across the whole process.
     */
    private static float posX;
    private static float posY;
    private static int pageIndex;

    /**
     * The constant instance.
     */
    public static final SignPosition instance;
    static {
        // This is the only instance, because the constructor is private.
        instance = new SignPosition();
    }

    private SignPosition() {
    }

    /**
     * Gets page index.
     *
     * @return the page index
     */
    public final int getPageIndex() {
        return pageIndex;
    }

    /**
     * Gets pos x.
     *
     * @return the pos x
     */
    public final float getPosX() {
        return posX;
    }

    /**
     * Gets pos y.
     *
     * @return the pos y
     */
    public final float getPosY() {
        return posY;
    }

    /**
     * Sets page index.
     *
     * @param pageIndex the page index
     */
    public final void setPageIndex(int pageIndex) {
        // This overwrites the shared value seen by every caller, not a per-instance copy.
        SignPosition.pageIndex = pageIndex;
    }

    /**
     * Sets pos x.
     *
     * @param posX the pos x
     */
    public final void setPosX(float posX) {
        SignPosition.posX = posX;
    }

    /**
     * Sets pos y.
     *
     * @param posY the pos y
     */
    public final void setPosY(float posY) {
        SignPosition.posY = posY;
    }
}
