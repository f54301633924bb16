/*
 * Mutable record for one effect, holding motion, timing and display values, an animated Item, a
 * next link for chaining, and a box that runEffectActions reads and writes back.
 */
package DalneRex;

final class SavedState
{
    byte kind;
    short width;
    short height;
    int life;
    int linger;
    int accelX;
    int accelY;
    int effectFlags;
    int velX;
    int velY;
    Item anim;
    SavedState next;
    Actor source;
    int posX;
    byte boxLeft;
    byte boxRight;
    int posY;
    byte boxTop;
    byte boxBottom;
    int originY;
    int travel;
    int range;
    int scale;
    int rotation;
    int alpha;
    int tick;
    int duration;
    int state;
    int baseY;
    int landX;
    int landY;
}
