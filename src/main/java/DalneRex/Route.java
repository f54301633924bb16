package DalneRex;

/**
 * Plain data holder; fields stay zero or null until assigned.
 */
final class Route {

  int index;
  short code;
  Item battle1;
  Item battle2;
  int startTime;
  int endTime;
  int paletteIndex;
}
