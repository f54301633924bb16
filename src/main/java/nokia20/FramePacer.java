package nokia20;

/**
 * Counts frames and keeps the game's clock and its one-shot delay. Everything is static; the
 * instance only stands for the pacer where one is handed on.
 */
public final class FramePacer
{
    public static int frameCount;
    static long frameDelay;
    static long now;
    static long lastFrameTime;
    static long delayEnd;

    public static void reset()
    {
        frameCount = 0;
        now = lastFrameTime = System.currentTimeMillis();
        delayEnd = now;
    }

    /**
     * The least time, in milliseconds, between two counted frames.
     */
    public static void setFrameDelay(long delay)
    {
        frameDelay = delay;
    }

    /**
     * Called once a frame: reads the clock and counts the frame once frameDelay has passed.
     */
    public static void poll()
    {
        now = System.currentTimeMillis();
        if(now - lastFrameTime >= frameDelay)
        {
            frameCount++;
            lastFrameTime = now;
        }
    }

    /**
     * The time of the last poll, in milliseconds.
     */
    public static long pollTime()
    {
        return now;
    }

    /**
     * Starts the one-shot delay: isDelayRunning stays true for ms milliseconds.
     */
    public static void startDelay(int ms)
    {
        delayEnd = System.currentTimeMillis() + ms;
    }

    public static boolean isDelayRunning()
    {
        return System.currentTimeMillis() < delayEnd;
    }
}
