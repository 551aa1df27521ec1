/*
 * Client-side fade and radius state for one entity's planet ring. Each tick calls either
 * tickPresent or tickAbsent, then reads alpha and radius. isAlive turns false once age drops back
 * to 0.
 */
package com.dratalia.stardragon.client.renderer;

/**
 * 客户端缓存的"行星环"淡入状态（按实体 ID 区分）。
 * - age：仍存在=+1（封顶 FADE_TICKS），消失=-1（到 0 即不再存活）→ 淡入淡出
 * - radius：向目标半径 lerp，行星大小变化时平滑伸缩
 */
public class PlanetRingVisual {

    public static final int FADE_TICKS = 12;        // 0.6s 淡入/淡出（游戏刻）
    public static final float RADIUS_LERP = 0.12f;  // 行星缩放时半径平滑
    public static final float MAX_ALPHA = 0.55f;    // 环透明度封顶

    private final int entityId;
    private int age;
    private float radius = -1f;

    public PlanetRingVisual(int entityId) {
        this.entityId = entityId;
    }

    public int entityId() {
        return entityId;
    }

    public void tickPresent(float targetRadius) {
        if (age < FADE_TICKS) {
            age++;
        }
        // The −1 sentinel makes the first present tick snap to the target instead of easing in
        // from nothing.
        if (radius < 0) {
            radius = targetRadius;
        } else {
            radius += (targetRadius - radius) * RADIUS_LERP;
        }
    }

    public void tickAbsent() {
        if (age > 0) {
            age--;
        }
    }

    public boolean isAlive() {
        return age > 0;
    }

    /**
     * Example: age 6 gives 0.5 × 0.55 = 0.275.
     */
    public float alpha() {
        return Math.min(1f, age / (float) FADE_TICKS) * MAX_ALPHA;
    }

    public float radius() {
        // Before any tickPresent the radius is −1, so this returns 0.05.
        return Math.max(0.05f, radius);
    }
}
