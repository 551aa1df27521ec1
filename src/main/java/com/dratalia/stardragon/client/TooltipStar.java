/*
 * Holds one star's position, brightness and life cycle, and is aged from outside through ageMs.
 * Alpha rises over the first tenth of the lifetime, holds at maxAlpha, then falls over the last
 * fifth.
 */
package com.dratalia.stardragon.client;

import java.util.Random;

public class TooltipStar {

    public int px, py;
    public long ageMs;

    private int maxAlpha;
    private long lifetimeMs;
    private long fadeInMs;
    private long fadeOutMs;

    public TooltipStar(Random random, int w, int h) {
        px = random.nextInt(w);
        py = random.nextInt(h);

        // maxAlpha falls in 60..220 and the lifetime in 4000..8000 ms.
        maxAlpha = 60 + random.nextInt(161);
        lifetimeMs = 4000 + random.nextInt(4001);
        fadeInMs = (long) (lifetimeMs * 0.1f);
        fadeOutMs = (long) (lifetimeMs * 0.2f);

        // A random starting age staggers the first pool, so its stars do not all fade in together.
        ageMs = random.nextLong(lifetimeMs);
    }

    public int currentAlpha() {
        if (ageMs < fadeInMs) {
            // For example, with lifetime 5000 and maxAlpha 200: fade-in is 500 ms, so age 250
            // gives 100; fade-out is 1000 ms, so age 4500 gives fadingAge 500 and alpha 100.
            return (int) (maxAlpha * (float) ageMs / fadeInMs);
        } else if (ageMs < lifetimeMs - fadeOutMs) {
            return maxAlpha;
        } else if (ageMs < lifetimeMs) {
            long fadingAge = ageMs - (lifetimeMs - fadeOutMs);
            return (int) (maxAlpha * (1.0f - (float) fadingAge / fadeOutMs));
        }
        return 0;
    }

    public boolean isDead() {
        return ageMs >= lifetimeMs;
    }

    public void reset(Random random, int w, int h) {
        px = random.nextInt(w);
        py = random.nextInt(h);
        maxAlpha = 60 + random.nextInt(161);
        lifetimeMs = 4000 + random.nextInt(4001);
        fadeInMs = (long) (lifetimeMs * 0.1f);
        fadeOutMs = (long) (lifetimeMs * 0.2f);
        ageMs = 0;
    }
}
