package DalneRex;

final class SavedState
{
    byte kind;
    short width;
    short height;
    int x;
    int y;
    int speed;
    int flags;
    int timer;
    int frame;
    int count;
    Item owner;
    SavedState next;
    Actor target;
    int index;
    byte savedLeft;
    byte savedRight;
    int id;
    byte savedTop;
    byte savedBottom;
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
