/*
 * Mutable snapshot of a fight, filled field by field by the caller; GeminiAIClient reads it for
 * both the prompt and the fallback rules, and toString prints values to one decimal.
 */
package com.sparta;

public class CombatState {
    public float botHealth;
    public int botHunger;
    public float targetHealth;
    public double distanceToTarget;
    public double[] botPosition = new double[3];
    public double[] targetPosition = new double[3];
    public boolean hasSpear;
    public boolean isChargingSpear;

    @Override
    public String toString() {
        return String.format(
                "CombatState{botHP=%.1f, botHunger=%d, targetHP=%.1f, distance=%.1f, hasSpear=%s, charging=%s}",
                botHealth, botHunger, targetHealth, distanceToTarget, hasSpear, isChargingSpear);
    }
}
