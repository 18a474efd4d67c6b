package com.sparta;

/**
 * AI decision.
 * Contains the recommended action and reasoning.
 */
public class AIDecision {
    
    public final Action action;
    public final String reasoning;
    
    public enum Action {
        MOVE_TOWARD,      // Charge at enemy
        STRAFE_LEFT,      // Circle left
        STRAFE_RIGHT,     // Circle right
        RETREAT,          // Move away
        CHARGE_SPEAR,     // Charge spear
        QUICK_ATTACK,     // Melee attack
        BLOCK,            // Defensive
        JUMP,             // Jump
        IDLE              // Wait/observe
    }
    
    public AIDecision(Action action, String reasoning) {
        this.action = action;
        this.reasoning = reasoning;
    }
    
    @Override
    public String toString() {
        return String.format("AIDecision{action=%s, reason='%s'}", action, reasoning);
    }
}
