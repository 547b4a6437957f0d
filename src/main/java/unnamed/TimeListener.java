package unnamed;

public interface TimeListener
{
    void onTime(final long time);
}
