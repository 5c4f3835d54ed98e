/**
 * Moves the player and each walker with a height that cycles near the anchor. tickWaves snaps each
 * matching target down onto row top plus countdown and tags it with waveId, and drops the tag from
 * targets that no longer match. Its last step, decrementWaves, advances countdown and lifts every
 * tagged target by one pixel.
 */
public final class WaveTimer {
    public short anchorX;
    public short anchorY;
    public short range;
    public byte waveId;
    public byte countdown = 6;

    public final void tickWaves() {
        GameScreen gs;
        Enemy[] walkers = (gs = FatMan.getGameScreen()).walkers;
        // the extra last index stands for the player
        for (int i = walkers.length; i >= 0; --i) {
            Character target = i != walkers.length ? walkers[i] : gs.player;
            int diff;
            if ((diff = computeWaveDamage(target)) == 0) {
                target.waveLink = waveId;
            } else if (diff > 0) {
                target.posY += diff;
                target.waveLink = waveId;
            } else if (target.waveLink == waveId) {
                target.waveLink = -1;
            }
        }
        decrementWaves();
    }

    private void decrementWaves() {
        // countdown cycles 6, 5 … 0, 11, 10 …, so it stays within 0 to 11.
        countdown = (byte) (countdown == 0 ? 11 : countdown - 1);
        GameScreen gs;
        Enemy[] walkers = (gs = FatMan.getGameScreen()).walkers;
        for (int i = walkers.length; i >= 0; --i) {
            Character target = i != walkers.length ? walkers[i] : gs.player;
            if (target.waveLink == waveId) {
                --target.posY;
            }
        }
    }

    private int computeWaveDamage(Character target) {
        // diff is the distance from posY down to its 12-px row top plus countdown. posY 28 with
        // countdown 6 gives 24 + 6 - 28 = 2, which pulls the target down 2 if its speed is at
        // least 2. Any negative result, including the -1 returned outside the anchor's box, makes
        // tickWaves drop the tag.
        int diff = (target.posY / 12) * 12 + countdown - target.posY;
        if (FatMan.abs(anchorX - target.posX) < 12
                && anchorY + countdown >= target.posY
                && anchorY - range < target.posY
                && diff <= target.getSpeed()) {
            return diff;
        }
        return -1;
    }
}
