package unnamed;

/**
 * Told how a rewarded video ended: watched to the end, or closed before.
 */
public interface RewardCallback
{
    void onRewardCompleted();

    void onRewardClosed();
}
