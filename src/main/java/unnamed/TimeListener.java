/*
 * Callback type whose implementers receive a long time value through onTick.
 */
package unnamed;

public interface TimeListener
{
    void onTick(final long time);
}
