/*
 * Drives one server-side bot player through a repeating airborne attack on the nearest other
 * player, plus a separate gear reset in rekit. start has a private single-thread scheduler queue
 * tick onto the server thread every 50 ms. Each tick picks a target and, if there is one,
 * doSpearPvPAttack moves a phase counter through equip, position, dive, follow-through, retreat
 * and reset. Gear, effects, movement and attacks are all sent as command strings through exec,
 * which queues them on the server thread in the bot's dimension. Aim changes are queued as direct
 * writes to the bot's rotation fields. The phase state lives in fields that only tick's call chain
 * reads or writes, so it persists from one tick to the next.
 */
package com.sparta;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Holds per-bot attack state across ticks. An instance is created per bot, and its scheduler
 * thread is created in the constructor, not in start.
 */
public class BotController {
    
    private final class_3222 bot;
    private final MinecraftServer server;
    /**
     * Picks the cooldown, speed, aim interval, tracking mode, attack range, start distance and
     * strength level used by each attack. Any value other than the four named ones falls back to
     * the default rows in the switches.
     */
    private final BotManager.BotDifficulty difficulty;
    private final ScheduledExecutorService executor;
    private final Random random = new Random();
    
    /**
     * Written by start and stop, which can run on other threads, and read by tick on the server
     * thread, so it is volatile to make a stop visible to the next tick.
     */
    private volatile boolean running = false;
    private class_1657 target = null;
    /**
     * Wall-clock milliseconds when the current or last attack began. It is set at the start of an
     * attack, not at its end, so the cooldown overlaps the attack itself.
     */
    private long lastAttack = 0;
    private int ticks = 0;
    
    // 0 = idle, 1 = equip, 2 = position, 3 = dive, 4 = follow-through, 5 = retreat, 6 = reset
    private int attackPhase = 0;
    /**
     * Wall-clock milliseconds when the current phase began. Only phase 2 reads it, to wait 300 ms
     * before diving.
     */
    private long phaseStart = 0;
    /**
     * Counts ticks within phases 3, 4 and 5. It is reset to 0 at each of those phase changes, and
     * the phase exit tests compare against it.
     */
    private int flyTicks = 0;
    /**
     * Set on the first attack command of a dive, so the hit message is logged once per attack and
     * not on every swing.
     */
    private boolean hasHitWithSpear = false;
    /**
     * The aim point captured once per dive when real-time tracking is off. It stays null until
     * phase 3 first runs, and phase 6 or a new attack clears it.
     */
    private class_243 lockedTargetPos = null;
    
    /**
     * aiClient is accepted but not stored or used by any shown code.
     */
    public BotController(class_3222 bot, GeminiAIClient aiClient, MinecraftServer server, BotManager.BotDifficulty difficulty) {
        this.bot = bot;
        this.server = server;
        this.difficulty = difficulty;
        this.executor = Executors.newSingleThreadScheduledExecutor();
    }
    
    /**
     * Calling start again after stop reuses the executor that stop already shut down.
     */
    public void start() {
        running = true;
        // Every 50 ms, which is 20 times a second, the server's normal tick rate, this class's own
        // thread queues a tick on the server thread, where it reads the player list and entity
        // state. It is not aligned with server ticks, and world changes still go through exec.
        executor.scheduleAtFixedRate(() -> server.execute(this::tick), 0, 50, TimeUnit.MILLISECONDS);
        SpartanBot.LOGGER.info("Bot started: " + bot.method_5477().getString());
    }
    
    public void stop() {
        running = false;
        // shutdownNow cancels the periodic task, but ticks that are already queued on the server
        // thread still run. Those ticks see running false and return.
        executor.shutdownNow();
    }
    
    private void tick() {
        // A tick that finds the controller stopped or the bot gone shuts the executor down. No
        // further ticks are queued after that.
        if (!running || bot == null || bot.method_31481()) {
            stop();
            return;
        }
        
        // ticks counts every live tick. No shown code reads it.
        ticks++;
        
        // The target is chosen again every tick, so it can change partway through an attack. If no
        // target is found, the phase machine pauses at its current phase and resumes when a target
        // returns.
        // A tick that throws is logged and dropped, and later ticks still run.
        try {
            target = findTarget();
            
            if (target != null) {
                doSpearPvPAttack();
            }
        } catch (RuntimeException e) {
            SpartanBot.LOGGER.error("TICK FAILED: " + bot.method_5477().getString(), e);
        }
    }
    
    /**
     * Scans all online players and keeps the nearest one that is not the bot, passes method_5805
     * and is closer than 50 by method_5739. minDist starts at 999, so the 50 cap is the real
     * limit. Ties keep the player listed first, because the test is a strict less-than. With no
     * such player it returns null, and tick then skips the attack.
     */
    private class_1657 findTarget() {
        class_3222 closest = null;
        double minDist = 999;
        
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p != bot && p.method_5805()) {
                double d = bot.method_5739(p);
                if (d < 50 && d < minDist) {
                    closest = p;
                    minDist = d;
                }
            }
        }
        
        return closest;
    }
    
    /**
     * Runs one step of the attack state machine per tick. dist is read once at the start, before
     * any of this tick's queued teleports run, and only phase 5 uses it.
     */
    private void doSpearPvPAttack() {
        String name = bot.method_5477().getString();
        long now = System.currentTimeMillis();
        double dist = bot.method_5739(target);
        
        long attackCooldown;
        double baseSpeed;
        int aimUpdateInterval;
        boolean useRealTimeTracking;
        double attackRange;
        double startDistance;
        
        switch (difficulty) {
            case EASY:
                attackCooldown = 4000;
                baseSpeed = 0.6;
                aimUpdateInterval = 15;
                useRealTimeTracking = false;
                attackRange = 5.5;
                startDistance = 30.0;
                break;
            case NORMAL:
                attackCooldown = 3000;
                baseSpeed = 1.0;
                aimUpdateInterval = 8;
                useRealTimeTracking = false;
                attackRange = 4.5;
                startDistance = 25.0;
                break;
            case HARD:
                attackCooldown = 2000;
                baseSpeed = 1.8;
                aimUpdateInterval = 3;
                useRealTimeTracking = true;
                attackRange = 4.0;
                startDistance = 22.0;
                break;
            case INSANE:
                attackCooldown = 1500;
                baseSpeed = 2.5;
                aimUpdateInterval = 1;
                useRealTimeTracking = true;
                attackRange = 3.5;
                startDistance = 20.0;
                break;
            default:
                attackCooldown = 3500;
                baseSpeed = 0.7;
                aimUpdateInterval = 10;
                useRealTimeTracking = false;
                attackRange = 5.0;
                startDistance = 25.0;
                break;
        }
        
        // A new attack starts only from idle, and only once the cooldown has passed since the
        // previous start. For example, on NORMAL an attack that started at t=0 and took 4 s is
        // followed by another one right away, since 3000 ms have already passed.
        if (attackPhase == 0 && now - lastAttack > attackCooldown) {
            SpartanBot.LOGGER.info("═══════════════════════════════════════════");
            SpartanBot.LOGGER.info("⚔️ SPEAR PVP ATTACK! [" + difficulty + "] ⚔️");
            SpartanBot.LOGGER.info("Target Y: " + String.format("%.1f", target.method_23318()));
            SpartanBot.LOGGER.info("═══════════════════════════════════════════");
            
            // Clearing the per-attack fields here means a dive never reuses an aim point or a hit
            // flag left over from an earlier attack.
            attackPhase = 1;
            phaseStart = now;
            lastAttack = now;
            flyTicks = 0;
            hasHitWithSpear = false;
            lockedTargetPos = null;
        }
        
        if (attackPhase > 0) {
            long elapsed = now - phaseStart;
            
            switch (attackPhase) {
                case 1:
                    // Phase 1 lasts a single tick. It queues the elytra swap, selects hotbar slot
                    // 1 through the player command, and queues both effects. It then moves
                    // straight to phase 2.
                    exec("item replace entity " + name + " armor.chest with elytra[enchantments={\"minecraft:unbreaking\":3}]");
                    exec("player " + name + " hotbar 1");
                    
                    int strengthLevel;
                    switch (difficulty) {
                        case EASY: strengthLevel = 8; break;
                        case NORMAL: strengthLevel = 11; break;
                        case HARD: strengthLevel = 13; break;
                        case INSANE: strengthLevel = 14; break;
                        default: strengthLevel = 10; break;
                    }
                    
                    // Effect amplifiers are zero-based, so the log shows strengthLevel + 1. The
                    // effects last 15 seconds, and the trailing true hides their particles. A
                    // resistance amplifier of 4 is level 5.
                    exec("effect give " + name + " minecraft:strength 15 " + strengthLevel + " true");
                    exec("effect give " + name + " minecraft:resistance 15 4 true");
                    
                    SpartanBot.LOGGER.info("📦 SPEAR + STRENGTH " + (strengthLevel + 1) + " READY!");
                    attackPhase = 2;
                    phaseStart = now;
                    break;
                    
                case 2:
                    // Builds the horizontal direction from the target toward the bot, ignoring
                    // height. The bot is then placed startDistance away along that line, one block
                    // above the target's feet. For example, on HARD with the bot due east of the
                    // target, the start point is 22 blocks east.
                    class_243 toBot = new class_243(
                        bot.method_23317() - target.method_23317(),
                        0,
                        bot.method_23321() - target.method_23321()
                    ).method_1029();
                    
                    double startX = target.method_23317() + toBot.field_1352 * startDistance;
                    double startY = target.method_23318() + 1.0;
                    double startZ = target.method_23321() + toBot.field_1350 * startDistance;
                    
                    exec(String.format("tp %s %.2f %.2f %.2f", name, startX, startY, startZ));
                    
                    SpartanBot.LOGGER.info("🎯 POSITIONED | Target Y: " + String.format("%.1f", startY));
                    
                    // The teleport repeats every tick until more than 300 ms have passed, which is
                    // roughly six or seven ticks. After the first teleport, the direction is
                    // measured from the start point, so the bot stays on the same line if the
                    // target stands still.
                    if (elapsed > 300) {
                        attackPhase = 3;
                        phaseStart = now;
                        flyTicks = 0;
                    }
                    break;
                    
                case 3:
                    flyTicks++;
                    
                    class_243 targetPos;
                    
                    // HARD and INSANE re-aim at the target's live position every tick. EASY,
                    // NORMAL and the default aim at the position captured on the first dive tick,
                    // so a target that moves sideways can escape the dive.
                    if (useRealTimeTracking) {
                        targetPos = new class_243(
                            target.method_23317(),
                            target.method_23318() + 1.0,
                            target.method_23321()
                        );
                        
                        if (flyTicks % 5 == 0) {
                            SpartanBot.LOGGER.info("🎯 REAL-TIME TRACKING!");
                        }
                    } else {
                        if (lockedTargetPos == null) {
                            lockedTargetPos = new class_243(
                                target.method_23317(),
                                target.method_23318() + 1.0,
                                target.method_23321()
                            );
                            SpartanBot.LOGGER.info("🎯 LOCKED TARGET POS: " + 
                                String.format("%.1f, %.1f, %.1f", 
                                    lockedTargetPos.field_1352, 
                                    lockedTargetPos.field_1351, 
                                    lockedTargetPos.field_1350));
                        }
                        targetPos = lockedTargetPos;
                    }
                    
                    class_243 currentBotPos = new class_243(
                        bot.method_23317(),
                        bot.method_23318(),
                        bot.method_23321()
                    );
                    
                    class_243 direction = targetPos.method_1020(currentBotPos).method_1029();
                    
                    // Aim is refreshed only every aimUpdateInterval ticks (every tick on INSANE,
                    // every 15 on EASY), while movement below uses the fresh direction on every
                    // tick. Yaw comes from atan2(-dx, dz): a direction of +z gives 0 degrees, and
                    // +x gives -90. Pitch is clamped to ±85 degrees.
                    if (flyTicks % aimUpdateInterval == 0) {
                        double targetYaw = Math.toDegrees(Math.atan2(-direction.field_1352, direction.field_1350));
                        double targetPitch = Math.toDegrees(Math.asin(-direction.field_1351));
                        
                        double clampedPitch = Math.max(-85, Math.min(85, targetPitch));
                        server.execute(() -> {
                            bot.method_36456((float) targetYaw);
                            bot.method_36457((float) clampedPitch);
                            bot.field_6241 = (float) targetYaw;
                            bot.field_6283 = (float) targetYaw;
                        });
                    }
                    
                    // Measures the straight-line distance to the aim point, not to the target,
                    // using the position read before this tick's teleport.
                    double currentDist = Math.sqrt(
                        Math.pow(targetPos.field_1352 - currentBotPos.field_1352, 2) +
                        Math.pow(targetPos.field_1351 - currentBotPos.field_1351, 2) +
                        Math.pow(targetPos.field_1350 - currentBotPos.field_1350, 2)
                    );
                    
                    double speed;
                    // Only HARD and INSANE vary speed with distance. For example, on HARD (base
                    // 1.8) the bot moves 2.16 per tick beyond 10 blocks, 1.8 between 5 and 10, and
                    // 1.26 within 5 blocks, so it slows for the strike.
                    if (difficulty == BotManager.BotDifficulty.HARD || difficulty == BotManager.BotDifficulty.INSANE) {
                        if (currentDist > 10) {
                            speed = baseSpeed * 1.2;
                        } else if (currentDist > 5) {
                            speed = baseSpeed;
                        } else {
                            speed = baseSpeed * 0.7;
                        }
                    } else {
                        speed = baseSpeed;
                    }
                    
                    // Each dive tick moves the bot one speed-length step along direction from its
                    // current position, by teleport rather than by flight physics.
                    double newX = bot.method_23317() + direction.field_1352 * speed;
                    double newY = bot.method_23318() + direction.field_1351 * speed;
                    double newZ = bot.method_23321() + direction.field_1350 * speed;
                    
                    exec(String.format("tp %s %.2f %.2f %.2f", name, newX, newY, newZ));
                    
                    if (flyTicks % 10 == 0) {
                        SpartanBot.LOGGER.info("🚀 FLYING [" + difficulty + "]! D:" + String.format("%.1f", currentDist) + 
                            " | Speed:" + String.format("%.1f", speed) + 
                            " | Bot_Y:" + String.format("%.1f", bot.method_23318()));
                    }
                    
                    if (currentDist < attackRange) {
                        // Inside attackRange, the bot swings every tick on INSANE, every second
                        // tick on HARD and every third tick otherwise. Each swing is counted by
                        // flyTicks.
                        int attackFrequency = (difficulty == BotManager.BotDifficulty.INSANE) ? 1 : 
                                            (difficulty == BotManager.BotDifficulty.HARD) ? 2 : 3;
                        
                        if (flyTicks % attackFrequency == 0) {
                            exec("player " + name + " attack");
                            
                            if (!hasHitWithSpear) {
                                hasHitWithSpear = true;
                                SpartanBot.LOGGER.info("💥💥💥 SPEAR HIT! 💥💥💥");
                            }
                        }
                    }
                    
                    // The dive ends when the bot is within 2 blocks of the aim point, or after 81
                    // dive ticks (about 4 s at 50 ms each) if it never gets that close.
                    if (currentDist < 2 || flyTicks > 80) {
                        SpartanBot.LOGGER.info("✅ ATTACK PHASE DONE!");
                        attackPhase = 4;
                        phaseStart = now;
                        flyTicks = 0;
                    }
                    break;
                    
                case 4:
                    flyTicks++;
                    
                    // Phase 4 keeps moving toward the same aim point at 80% of base speed for 16
                    // ticks, carrying the bot through and past the target. After the point is
                    // passed, the recomputed direction turns back toward it.
                    if (lockedTargetPos != null || useRealTimeTracking) {
                        class_243 targetPos4 = useRealTimeTracking ? 
                            new class_243(target.method_23317(), target.method_23318() + 1.0, target.method_23321()) :
                            lockedTargetPos;
                        
                        class_243 currentBotPos4 = new class_243(
                            bot.method_23317(),
                            bot.method_23318(),
                            bot.method_23321()
                        );
                        
                        class_243 direction4 = targetPos4.method_1020(currentBotPos4).method_1029();
                        
                        double continueSpeed = baseSpeed * 0.8;
                        
                        double nextX = bot.method_23317() + direction4.field_1352 * continueSpeed;
                        double nextY = bot.method_23318() + direction4.field_1351 * continueSpeed;
                        double nextZ = bot.method_23321() + direction4.field_1350 * continueSpeed;
                        
                        exec(String.format("tp %s %.2f %.2f %.2f", name, nextX, nextY, nextZ));
                    }
                    
                    if (flyTicks > 15) {
                        SpartanBot.LOGGER.info("🔄 RETREATING!");
                        attackPhase = 5;
                        phaseStart = now;
                        flyTicks = 0;
                    }
                    break;
                    
                case 5:
                    flyTicks++;
                    
                    class_243 currentTargetPos5 = new class_243(
                        target.method_23317(),
                        target.method_23318() + 1.0,
                        target.method_23321()
                    );
                    
                    class_243 currentBotPos5 = new class_243(
                        bot.method_23317(),
                        bot.method_23318(),
                        bot.method_23321()
                    );
                    
                    // The retreat direction points from the target's live upper-body point to the
                    // bot. It includes height, so a bot below the target also moves downward.
                    class_243 awayDirection = currentBotPos5.method_1020(currentTargetPos5).method_1029();
                    
                    if (flyTicks % aimUpdateInterval == 0) {
                        double awayYaw = Math.toDegrees(Math.atan2(-awayDirection.field_1352, awayDirection.field_1350));
                        
                        server.execute(() -> {
                            bot.method_36456((float) awayYaw);
                            // The retreat aim sets pitch to 0, so the bot looks level while it
                            // backs away, even though its movement may have a vertical part.
                            bot.method_36457(0f);
                            bot.field_6241 = (float) awayYaw;
                            bot.field_6283 = (float) awayYaw;
                        });
                    }
                    
                    // The bot retreats at 60% of base speed. For example, on EASY (base 0.6) that
                    // is 0.36 per tick, so 31 ticks cover about 11 blocks.
                    double retreatSpeed = baseSpeed * 0.6;
                    double backX = bot.method_23317() + awayDirection.field_1352 * retreatSpeed;
                    double backY = bot.method_23318() + awayDirection.field_1351 * retreatSpeed;
                    double backZ = bot.method_23321() + awayDirection.field_1350 * retreatSpeed;
                    
                    exec(String.format("tp %s %.2f %.2f %.2f", name, backX, backY, backZ));
                    
                    if (flyTicks % 10 == 0) {
                        SpartanBot.LOGGER.info("⬅️ RETREATING! D:" + String.format("%.1f", dist));
                    }
                    
                    // The retreat ends after 31 ticks, or once dist, which was read before this
                    // tick's move, exceeds 20.
                    if (flyTicks > 30 || dist > 20) {
                        SpartanBot.LOGGER.info("✅ RETREAT COMPLETE!");
                        attackPhase = 6;
                        phaseStart = now;
                    }
                    break;
                    
                // Phase 6 runs for one tick. It removes strength and swaps the elytra back for a
                // netherite chestplate, then returns to idle, where the cooldown check gates the
                // next attack.
                case 6:
                    exec("effect clear " + name + " minecraft:strength");
                    exec("item replace entity " + name + " armor.chest with netherite_chestplate[enchantments={\"minecraft:protection\":4,\"minecraft:unbreaking\":3}]");
                    
                    SpartanBot.LOGGER.info("═══════════════════════════════════════════");
                    SpartanBot.LOGGER.info("✅ SPEAR PVP ATTACK COMPLETE! ✅");
                    SpartanBot.LOGGER.info("═══════════════════════════════════════════");
                    
                    attackPhase = 0;
                    hasHitWithSpear = false;
                    lockedTargetPos = null;
                    break;
            }
        }
    }
    
    /**
     * Always returns the constant "Ready", whatever the bot's state.
     */
    public String getResourceStatus() {
        return "Ready";
    }
    
    /**
     * Replaces the bot's whole loadout. clear is queued before the armor and gives, so the new
     * items do not stack on top of the old inventory. Like every exec, these run later on the
     * server thread, after rekit has already returned.
     */
    public void rekit() {
        String name = bot.method_5477().getString();
        SpartanBot.LOGGER.info("Re-kitting bot: " + name);
        
        exec("clear " + name);
        
        exec("item replace entity " + name + " armor.head with netherite_helmet[enchantments={\"minecraft:protection\":4,\"minecraft:unbreaking\":3}]");
        exec("item replace entity " + name + " armor.chest with netherite_chestplate[enchantments={\"minecraft:protection\":4,\"minecraft:unbreaking\":3}]");
        exec("item replace entity " + name + " armor.legs with netherite_leggings[enchantments={\"minecraft:protection\":4,\"minecraft:unbreaking\":3}]");
        exec("item replace entity " + name + " armor.feet with netherite_boots[enchantments={\"minecraft:protection\":4,\"minecraft:unbreaking\":3}]");
        exec("item replace entity " + name + " weapon.offhand with totem_of_undying");
        
        exec("give " + name + " netherite_sword[enchantments={\"minecraft:sharpness\":5,\"minecraft:unbreaking\":3,\"minecraft:knockback\":1}]");
        exec("give " + name + " netherite_axe[enchantments={\"minecraft:sharpness\":5,\"minecraft:unbreaking\":3,\"minecraft:efficiency\":5}]");
        exec("give " + name + " netherite_spear[enchantments={\"minecraft:lunge\":3,\"minecraft:unbreaking\":3,\"minecraft:sharpness\":5}]");
        exec("give " + name + " netherite_spear[enchantments={\"minecraft:sharpness\":5,\"minecraft:unbreaking\":3}]");
        exec("give " + name + " shield[enchantments={\"minecraft:unbreaking\":3}]");
        exec("give " + name + " elytra[enchantments={\"minecraft:unbreaking\":1}]");
        
        exec("give " + name + " wind_charge 64");
        exec("give " + name + " firework_rocket[fireworks={flight_duration:1}] 32");
        exec("give " + name + " golden_apple 128");
        exec("give " + name + " totem_of_undying 2");
        exec("give " + name + " ender_pearl 32");
        exec("give " + name + " splash_potion[potion_contents={potion:\"strong_strength\"}] 11");
        exec("give " + name + " splash_potion[potion_contents={potion:\"strong_swiftness\"}] 11");
        
        SpartanBot.LOGGER.info("✓ Bot re-kitted!");
    }
    
    /**
     * Commands run later on the server thread, in the bot's dimension, so the caller never sees the
     * result. A command that fails to parse or run is logged and dropped, and later commands still
     * run.
     */
    private void exec(String cmd) {
        server.execute(() -> {
            try {
                class_2170 cm = server.method_3734();
                class_2168 src = server.method_3739().method_9217();
                // Prefixing execute in with the bot's current dimension id makes name-based
                // commands and coordinate teleports resolve in the dimension the bot is in when
                // the task runs, not where the command source sits.
                String in = "execute in " + bot.method_51469().method_27983().method_29177() + " run " + cmd;
                cm.method_9249(cm.method_9235().parse(in, src), in);
            } catch (Exception e) {
                SpartanBot.LOGGER.error("CMD FAILED: " + cmd, e);
            }
        });
    }
    
    /**
     * Reports only the flag set by start and stop. A bot that died still reads true until the next
     * tick calls stop.
     */
    public boolean isRunning() {
        return running;
    }
    
    public class_3222 getBot() {
        return bot;
    }
}
