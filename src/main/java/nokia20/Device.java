package nokia20;

/**
 * The game only creates a Device (TextBuilder) and uses none of its members.
 */
public final class Device
{
}
