/*
 * Checks the rules the jobs rest on, using the same kind of command lines. These cover vote
 * thresholds, eligibility and changed votes, cooldowns and their admin bypass, and refusals that
 * cost no cooldown. They also cover decree damage changes, who may collect a bounty, how saved
 * files with bad entries are read back, and that command mistakes change nothing.
 */
package com.solrotor;

import static com.solrotor.StandIn.has;
import static com.solrotor.StandIn.hasNot;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the jobs rest on, through the same console lines. */
final class RulesTest {
    @TempDir
    File root;

    @Test
    void voteThresholdEligibilityAndChangedVotes() throws Exception {
        StandIn standIn = new StandIn(root);
        // Dave has solrotor.vote denied, so his vote is refused and the required count stays 2
        // with four players online.
        standIn.run("join Alice", "join Bob", "join Carol", "join Dave", "perm Dave solrotor.vote false");
        has(standIn.run("Dave: leader vote Bob", "leader info"), "You do not have permission", "Votes needed: 2");
        // Raising the percent lifts the threshold to 3. Alice's second vote replaces her first, so
        // Bob drops out of the list.
        standIn.configure("election.votes-required-percent", 500);
        has(standIn.run("Alice: leader vote Bob", "Alice: leader vote Carol", "leader votes"),
                "Vote recorded for Bob: 1/3 votes.", "Vote recorded for Carol: 1/3 votes.", "Carol: 1");
        hasNot(standIn.run("leader votes"), "Bob:");
        standIn.configure("election.allow-self-vote", true);
        // With self-votes allowed and the percent at 0, Carol's own vote plus Alice's earlier one
        // elect her at 2 against a threshold of 1.
        standIn.configure("election.votes-required-percent", 0);
        has(standIn.run("Carol: leader vote Carol"), "Carol has been elected leader with 2/1 votes!");
    }

    @Test
    void cooldownRefusesARepeatUnlessAnAdminBypasses() throws Exception {
        StandIn standIn = StandIn.withLeader(root);
        // A second crown inside the cooldown is refused. An op bypasses it while
        // cooldowns.admin-bypass is on, which shows as a second helmet, and is refused again once
        // the bypass is off.
        has(standIn.run("Bob: leader crown", "Bob: leader crown"), "That ability is on cooldown for 30 more seconds.");
        has(standIn.run("op Bob", "Bob: leader crown", "status Bob"), "GOLDEN_HELMET x1 \"Leader's Crown\", GOLDEN_HELMET x1");
        standIn.configure("cooldowns.admin-bypass", false);
        has(standIn.run("Bob: leader crown"), "That ability is on cooldown for 30 more seconds.");
    }

    @Test
    void exemptionsAndRefusalsCostNoCooldown() throws Exception {
        StandIn standIn = StandIn.withLeader(root);
        // Each refusal here is followed by a successful use of the same ability: an exempt target,
        // a self-sacrifice and a disabled sacrifice. This shows that refusals leave the cooldown
        // unstarted.
        has(standIn.run("perm Alice solrotor.exempt.lightning true", "Bob: leader lightning Alice", "status Alice"),
                "Alice is protected from lightning.", "Alice health 20.0");
        has(standIn.run("Bob: leader lightning Carol"), "Bob called lightning down on Carol.");
        has(standIn.run("Bob: leader sacrifice Bob"), "The leader cannot sacrifice themselves.");
        standIn.configure("sacrifice.enabled", false);
        has(standIn.run("Bob: leader sacrifice Alice"), "Sacrifice is disabled in the config.");
        standIn.configure("sacrifice.enabled", true);
        has(standIn.run("Bob: leader sacrifice Alice"), "Bob has chosen Alice as the sacrifice.");
    }

    @Test
    void decreesChangePvpDamage() throws Exception {
        StandIn standIn = StandIn.withLeader(root);
        // Each hit of 10 is followed by a respawn so Alice starts the next one at full health; the
        // amounts taken show what the default, war, peace and storm settings do to PvP damage.
        has(standIn.run("hit Bob Alice 10", "respawn Alice"), "Alice took 11.0");
        has(standIn.run("Bob: leader decree war", "hit Bob Alice 10", "respawn Alice"), "Alice took 12.5");
        has(standIn.run("Bob: leader decree peace", "hit Alice Carol 10", "hit Bob Alice 10", "respawn Alice"),
                "Carol took 6.0", "Alice took 6.6");
        standIn.configure("decrees.peace.pvp-damage-multiplier", 1.5);
        has(standIn.run("hit Alice Carol 1"), "Carol took 1.0");
        standIn.configure("decrees.storm.leader-spark-chance", 1.0);
        has(standIn.run("Bob: leader decree storm", "shoot Bob Alice 10"), "[lightning] at 0 64 0", "Alice took 13.0");
    }

    @Test
    void bountyIsPaidOnlyToAnotherPlayerWhoKills() throws Exception {
        StandIn standIn = StandIn.withLeader(root);
        // A negative reward is stored as 1. The later bounty of 4 replaces it, neither Alice
        // killing herself nor Bob's sacrifice pays it out, and only Carol's kill claims it.
        has(standIn.run("Bob: leader bounty Alice -3"), "Bob placed a bounty of 1 on Alice.");
        standIn.run("Bob: leader bounty Alice 4", "hit Alice Alice 30", "respawn Alice", "Bob: leader sacrifice Alice");
        standIn.server.tick(160);
        has(standIn.run("respawn Alice", "leader bounties"), "[death] Alice died", "Alice: 4 (posted by Bob)");
        has(standIn.run("shoot Carol Alice 30", "leader bounties", "status Carol"),
                "Carol claimed the bounty on Alice for 4 emerald.", "There are no bounties.", "EMERALD x4");
    }

    @Test
    void savedFilesReadBackWithClampsAndSkippedEntries() throws Exception {
        // The name-based UUIDs that offline-mode servers give players, so the saved entries match
        // Alice and Bob when they join.
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes());
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes());
        File folder = new File(root, "plugins/SolroTor");
        folder.mkdirs();
        // The files mix valid entries with unreadable ones: keys or values that are not UUIDs, a
        // negative treasury, an unknown decree and a zero reward. On load the bad entries are
        // dropped and the numbers clamped, and the known name Bobby is used when listing Bob's
        // votes.
        Files.writeString(new File(folder, "data.yml").toPath(), "leader:\n  uuid: " + bob + "\n  name: Bob\n"
                + "votes:\n  " + alice + ": " + bob + "\n  not-a-uuid: " + bob + "\n  " + bob + ": nobody\n"
                + "known-names:\n  " + bob + ": Bobby\n");
        Files.writeString(new File(folder, "realm.yml").toPath(), "treasury: -5\ndecree: bogus\n"
                + "rebels:\n- " + alice + "\n- not-a-uuid\n"
                + "bounties:\n  " + alice + ":\n    reward: 0\n  not-a-uuid:\n    reward: 9\n");
        StandIn standIn = new StandIn(root);
        has(standIn.run("join Alice", "leader info", "leader votes", "leader bounties"), "Leader: Bob",
                "Decree: none", "Treasury: 0", "Rebels: 1 online / 1 total", "Bobby: 1\n",
                alice + ": 1 (posted by Unknown)");
        hasNot(standIn.run("leader bounties"), ": 9");
    }

    @Test
    void commandMistakesAnswerAndChangeNothing() throws Exception {
        // Every mistake gets its own reply, and the check after it shows the leader, decree,
        // bounties and votes unchanged.
        StandIn standIn = StandIn.withLeader(root);
        has(standIn.run("leader vote Alice", "Alice: leader vote", "Alice: leader vote Zed", "Alice: leader bounty Bob 3",
                "Bob: leader bounty Alice ten", "Bob: leader bounty Alice", "Bob: leader decree bogus",
                "Bob: leader exile", "Bob: leader summon Zed", "Alice: leader bogus"),
                "[CONSOLE] [Leaders] Only a player can do that.", "[Alice] [Leaders] Usage: /leader vote <player>",
                "Zed is not online.", "Only the leader can use /leader bounty.", "The reward must be a whole number.",
                "Usage: /leader bounty <player> <reward>", "Unknown decree 'bogus'. Decrees: none, war, peace",
                "Usage: /leader exile <player>", "[Alice] [Leaders] /leader subcommands:");
        has(standIn.run("leader info", "leader bounties", "leader votes"), "Leader: Bob", "Decree: none",
                "There are no bounties.", "No votes have been cast.");
    }
}
