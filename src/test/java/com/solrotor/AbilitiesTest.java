/*
 * Exercises each leader ability end to end by feeding command lines to a StandIn and checking
 * fragments of the output it returns. Each test starts from StandIn.withLeader, and the assertions
 * rely on Bob leading with Alice and Carol online. Delayed effects are reached by advancing server
 * ticks, twenty to a second.
 */
package com.solrotor;

import static com.solrotor.StandIn.has;
import static com.solrotor.StandIn.hasNot;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each of the fifteen abilities, used by the leader Bob through /leader. */
final class AbilitiesTest {
    /**
     * A fresh temporary directory for each test, so files written in one test never reach the
     * next.
     */
    @TempDir
    File root;
    private StandIn standIn;

    @BeforeEach
    void electBob() throws Exception {
        standIn = StandIn.withLeader(root);
    }

    @Test
    void lightningBurnsAndHurts() {
        has(standIn.run("Bob: leader lightning Alice", "status Alice"), "[lightning] at 0 64 0",
                "Bob called lightning down on Alice.", "Alice health 11.2", "fire 80");
        // Alice is not the leader, so the same command is refused before any ability runs.
        has(standIn.run("Alice: leader lightning Bob"), "Only the leader can use /leader lightning.");
    }

    @Test
    void imprisonBuildsACageThatFades() {
        has(standIn.run("Bob: leader imprison Carol", "blocks Carol", "status Carol"),
                "Bob imprisoned Carol for 45 seconds.", "[blocks] IRON_BARS 73, STONE 147", "SLOWNESS 2",
                "MINING_FATIGUE 2");
        // 900 ticks is 45 seconds at 20 ticks a second, the imprisonment length announced above.
        // The newline in the expected text shows STONE is now the last entry, so no iron bars
        // remain.
        standIn.server.tick(900);
        has(standIn.run("blocks Carol"), "[Carol] [Leaders] Your prison has faded.", "[blocks] STONE 147\n");
    }

    @Test
    void rallyStrengthensEveryoneNear() {
        // Moved 100 blocks away so Carol falls outside the rally and the count of 2 leaves her
        // out.
        standIn.run("tp Carol 100 64 0");
        has(standIn.run("Bob: leader rally", "status Alice"), "Bob rallied 2 nearby player(s).", "SPEED 1",
                "STRENGTH 0", "RESISTANCE 0", "ABSORPTION 1");
        hasNot(standIn.run("status Carol"), "SPEED");
    }

    @Test
    void judgementMarksTheTarget() {
        has(standIn.run("Bob: leader judgement Alice", "status Alice"), "Bob placed judgement on Alice.",
                "GLOWING 0", "SLOWNESS 1", "WEAKNESS 1");
    }

    @Test
    void pardonLiftsPunishmentAndTheRebelMark() {
        standIn.run("Alice: leader rebel", "Bob: leader lightning Alice", "Bob: leader judgement Alice");
        has(standIn.run("Bob: leader pardon Alice", "status Alice", "leader rebels"), "Bob pardoned Alice.",
                "fire 0", "effects [GLOWING 0", "There are no rebels.");
        hasNot(standIn.run("status Alice"), "SLOWNESS");
    }

    @Test
    void sacrificeKillsTheTargetAfterTheWarning() {
        has(standIn.run("Bob: leader sacrifice Alice"),
                "Bob has chosen Alice as the sacrifice. The ritual completes in 8 seconds.");
        // 160 ticks is the 8 seconds announced in the warning.
        standIn.server.tick(160);
        has(standIn.run("status Alice"), "[lightning] at 0 64 0", "[death] Alice died",
                "Bob completed the sacrifice of Alice.", "health 0.0");
    }

    @Test
    void exileSendsTheTargetFarAway() {
        String output = standIn.run("Bob: leader exile Alice");
        has(output, "Bob exiled Alice into the wilderness.");
        // The three captured numbers are x, y and z. The half-block offset is taken off x and z,
        // then the horizontal distance from the origin must lie between 249 and 901 and the height
        // must stay 64.
        Matcher teleport = Pattern.compile("\\[teleport] Alice to (\\S+) (\\S+) (\\S+)").matcher(output);
        assertTrue(teleport.find(), output);
        double x = Double.parseDouble(teleport.group(1)) - 0.5;
        double z = Double.parseDouble(teleport.group(3)) - 0.5;
        assertTrue(Math.hypot(x, z) >= 249.0 && Math.hypot(x, z) <= 901.0, output);
        has(teleport.group(2), "64.0");
        has(standIn.run("status Alice"), "DARKNESS 0", "SLOWNESS 1");
    }

    @Test
    void sanctuaryIsDeclared() {
        has(standIn.run("Bob: leader sanctuary"), "Bob declared a sanctuary for 45 seconds.");
    }

    @Test
    void warcryHurtsAndWeakensOthersNear() {
        has(standIn.run("Bob: leader warcry", "status Alice", "status Bob"), "Bob unleashed a warcry on 2 player(s).",
                "[damage] Alice took 3.3, health 16.7", "[damage] Carol took 3.3", "WEAKNESS 0", "Bob health 20.0");
    }

    @Test
    void beaconEmpowersEveryoneNear() {
        has(standIn.run("Bob: leader beacon", "status Carol"), "Bob raised a royal beacon for 3 player(s).",
                "HASTE 1", "JUMP_BOOST 1", "FIRE_RESISTANCE 0");
    }

    @Test
    void feastNeedsTributeThenFeedsAndHeals() throws Exception {
        // With an empty treasury the feast is refused. Lowering the cost to 1 and making
        // prosperity's bonus drop certain lets one mined ore pay for it, and the hit on Alice
        // leaves room for the healing to show; afterwards the treasury is back to 0.
        has(standIn.run("Bob: leader feast"), "The treasury has 0/12 tribute for a feast.");
        standIn.configure("realm.feast.treasury-cost", 1);
        standIn.configure("decrees.prosperity.bonus-drop-chance", 1.0);
        standIn.run("Bob: leader decree prosperity", "mine Alice COAL_ORE", "hit Carol Alice 10");
        has(standIn.run("Bob: leader feast", "status Alice", "leader info"),
                "Bob spent 1 tribute on a feast for 3 player(s).", "Alice health 16.0 food 20 saturation 8.0",
                "REGENERATION 1", "Treasury: 0");
    }

    @Test
    void summonBringsTheTargetAfterTheDelay() {
        standIn.run("tp Alice 50 64 0");
        has(standIn.run("Bob: leader summon Alice"), "[Alice] [Leaders] Bob is summoning you in 5 seconds.");
        // 100 ticks is the 5 second delay; run() with no lines collects the output produced while
        // ticking.
        standIn.server.tick(100);
        has(standIn.run(), "[teleport] Alice to 0.5 64.0 0.5", "Alice was summoned to Bob.");
    }

    @Test
    void loyaltyRewardsAndUnmarksARebel() {
        standIn.run("Carol: leader rebel");
        has(standIn.run("Bob: leader loyalty Carol", "status Carol", "leader rebels"),
                "Bob granted royal favor to Carol.", "HERO_OF_THE_VILLAGE 0", "There are no rebels.");
    }

    @Test
    void crownGoesIntoTheLeadersInventory() {
        has(standIn.run("Bob: leader crown", "status Bob"), "A crown has been placed in your inventory.",
                "inventory [GOLDEN_HELMET x1 \"Leader's Crown\"]");
    }

    @Test
    void proclaimBroadcastsAndShowsATitle() {
        has(standIn.run("Bob: leader proclaim"), "Usage: /leader proclaim <message>");
        // The &c colour code is absent from both expected texts, so it must not reach the plain
        // message.
        has(standIn.run("Bob: leader proclaim Taxes are &cdue"), "[broadcast] [Leaders] Bob proclaims: Taxes are due",
                "[Alice] title: Royal Proclamation | Taxes are due");
    }
}
