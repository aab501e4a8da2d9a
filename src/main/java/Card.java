/**
 * One cell of the 6 x 5 board: the card in it, its play state, its kind and the kind's counter.
 */
public final class Card
{
    /**
     * 0-51 a card (suit value / 13, rank value % 13), 52-54 the special cards.
     */
    public int value;
    /**
     * 0 free, 1 blocked, 2 selected, 3 in the best run, 4 cleared, 5 locked.
     */
    public int state;
    /**
     * -1 none, else 4-13.
     */
    public int kind = -1;
    /**
     * For kinds 4 and 7 the time left in ms, for kind 8 the charges left.
     */
    public int counter;
    /**
     * Cells the card is drawn away from its place, animated back to zero by drawPile.
     */
    public int offsetX, offsetY;

    /**
     * Kinds 4-8 carry a badge strip (Game.badgeRowsA[kind - 4]).
     */
    public static boolean hasBadge(int kind)
    {
        return kind >= 4 && kind <= 8;
    }

    /**
     * Sets the counter anew for the card's kind: a 60 s timer for kind 4, 30 s for kind 7, and
     * three charges for kind 8, one for each frame of its badge strip.
     */
    public void refresh()
    {
        switch (kind)
        {
            case 4:
                counter = 60000;
                break;
            case 7:
                counter = 30000;
                break;
            case 8:
                counter = 3;
                break;
            default:
                // Any other kind, -1 included, gets 0, so a timer or charges from the cell's
                // previous kind never carry over.
                counter = 0;
                break;
        }
    }

    /**
     * Every field is copied, the draw offsets too, so the copy is drawn where the source was drawn
     * and animates back the same way.
     */
    public void copyFrom(Card card)
    {
        value = card.value;
        state = card.state;
        kind = card.kind;
        counter = card.counter;
        offsetX = card.offsetX;
        offsetY = card.offsetY;
    }
}
