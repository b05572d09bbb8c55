/*
 * Checks the plug-in's jobs other than the abilities: startup, saving and reloading, voting, admin
 * commands, decrees, rebels, bounties, the leader's aura and death, protections and tab
 * completion. Each test runs console and player lines through a StandIn and matches fragments of
 * the output. Most tests start from StandIn.withLeader with Bob already leading, and the rest add
 * their own players with join. configure changes a setting for the lines run after it.
 */
package com.solrotor;

import static com.solrotor.StandIn.has;
import static com.solrotor.StandIn.hasNot;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job of the plug-in but the abilities, run from the stand-in's console lines. */
final class JobsTest {
    @TempDir
    File root;

    @Test
    void startStopAndRestartLoadEverythingBack() throws Exception {
        // The first StandIn builds up a leader, decree, treasury, rebel, bounty and vote, then
        // stops. The second, on the same root, must read all of it back from data.yml and
        // realm.yml.
        StandIn first = new StandIn(root);
        has(first.run("leader"), "/leader subcommands:");
        assertTrue(new File(root, "plugins/SolroTor/config.yml").isFile());
        first.run("join Alice", "join Bob", "join Carol", "Alice: leader vote Bob", "Carol: leader vote Bob");
        first.configure("decrees.prosperity.bonus-drop-chance", 1.0);
        // With the bonus drop certain, one diamond ore mined under prosperity puts 1 into the
        // treasury, hence "Treasury: 1" after the restart; the decree is then switched so that war
        // is what gets saved.
        first.run("Bob: leader decree prosperity", "mine Alice DIAMOND_ORE", "Bob: leader decree war",
                "Carol: leader rebel", "Bob: leader bounty Alice 7", "Alice: leader vote Carol");
        has(first.run("stop"), "SolroTor disabled.");
        assertTrue(new File(root, "plugins/SolroTor/data.yml").isFile());
        assertTrue(new File(root, "plugins/SolroTor/realm.yml").isFile());

        StandIn second = new StandIn(root);
        // Carol is not joined on the second server, so the one saved rebel counts as 0 online / 1
        // total, and Alice's vote for Carol survives as "Carol: 1".
        has(second.run("join Dave", "leader info", "leader votes", "leader rebels", "leader bounties"),
                "SolroTor enabled.", "Current leader: Bob | Decree: war", "Leader: Bob", "Treasury: 1",
                "Rebels: 0 online / 1 total", "Carol: 1", "Alice: 7 (posted by Bob)");
    }

    @Test
    void voteGivesEachOutcomeAndVotesListsThem() throws Exception {
        StandIn standIn = new StandIn(root);
        standIn.run("join Alice", "join Bob", "join Carol");
        has(standIn.run("Alice: leader vote Alice"), "You cannot vote for yourself.");
        has(standIn.run("Alice: leader vote Bob", "leader votes"), "Vote recorded for Bob: 1/2 votes.",
                "Votes (2 needed):", "Bob: 1");
        // With four online voters required and only three joined, Carol's vote is kept but cannot
        // elect. Lowering the minimum to 1 and voting again completes the election at 2/2 and
        // leaves no votes listed.
        standIn.configure("election.min-online-voters", 4);
        has(standIn.run("Carol: leader vote Bob", "leader info"), "only 3 eligible voter(s) are online",
                "Leader: none");
        standIn.configure("election.min-online-voters", 1);
        has(standIn.run("Carol: leader vote Bob", "leader votes"), "Bob has been elected leader with 2/2 votes!",
                "No votes have been cast.");
    }

    @Test
    void adminSetsClearsAndReloads() throws Exception {
        StandIn standIn = new StandIn(root);
        standIn.run("join Alice", "join Bob");
        // Alice lacks admin rights at first, so the leader stays unset; the console has them, and
        // after "op Alice" so does she.
        has(standIn.run("Alice: leader set Bob", "leader info"), "You do not have permission", "Leader: none");
        has(standIn.run("leader set Bob", "leader info"), "Bob was appointed leader by CONSOLE.", "Leader: Bob");
        has(standIn.run("op Alice", "Alice: leader clear", "leader info"), "The leader was removed by Alice.",
                "Leader: none");
        has(standIn.run("Alice: leader reload"), "SolroTor configuration reloaded.");
    }

    @Test
    void leaderAbdicates() throws Exception {
        StandIn standIn = StandIn.withLeader(root);
        has(standIn.run("Alice: leader abdicate"), "Only the leader can use /leader abdicate.");
        has(standIn.run("Bob: leader abdicate", "leader info"), "Bob has abdicated.", "Leader: none");
    }

    @Test
    void infoShowsTheRealm() throws Exception {
        StandIn standIn = StandIn.withLeader(root);
        has(standIn.run("Bob: leader decree war", "Carol: leader rebel", "Alice: leader info"),
                "[Alice] [Leaders] Leader: Bob", "Decree: war - Leader attacks hit harder",
                "Treasury: 0", "Rebels: 1 online / 1 total", "Votes needed: 2");
    }

    @Test
    void joinLineNamesTheLeaderAndABountyGlows() throws Exception {
        StandIn standIn = new StandIn(root);
        has(standIn.run("join Alice"), "[Alice] [Leaders] There is no elected leader.");
        standIn.run("leader set Alice", "join Bob", "Alice: leader bounty Bob 3", "quit Bob");
        has(standIn.run("join Bob", "status Bob"), "[Bob] [Leaders] Current leader: Alice | Decree: none",
                "glowing true");
    }

    @Test
    void auraHealsTheLeaderAndShieldsThoseNear() throws Exception {
        StandIn standIn = StandIn.withLeader(root);
        standIn.run("tp Carol 100 64 0");
        // The aura has not fired after 159 ticks and fires on the 160th, 8 seconds in; Carol, 100
        // blocks away, gets no resistance.
        standIn.server.tick(159);
        hasNot(standIn.run("status Bob"), "REGENERATION");
        standIn.server.tick(1);
        has(standIn.run("status Bob", "status Alice"), "Bob health 20.0", "REGENERATION 0",
                "RESISTANCE 0");
        hasNot(standIn.run("status Carol"), "RESISTANCE");
    }

    @Test
    void decreesAreShownSetAndProsperityFillsTheTreasury() throws Exception {
        StandIn standIn = StandIn.withLeader(root);
        // Anyone may read the decree list, but only Bob may set one, and the key is accepted in
        // capitals. With the bonus drop forced, one diamond ore yields one emerald for the
        // treasury while stone adds nothing to it.
        has(standIn.run("Alice: leader decree"), "Decree: none - No active decree",
                "Decrees: none, war, peace, prosperity, storm");
        has(standIn.run("Alice: leader decree war"), "Only the leader can use /leader decree.");
        standIn.configure("decrees.prosperity.bonus-drop-chance", 1.0);
        has(standIn.run("Bob: leader decree PROSPERITY", "mine Alice DIAMOND_ORE", "mine Alice STONE",
                "status Alice", "leader info"),
                "Bob decreed prosperity: Ore mining can produce treasury-rich bonus drops",
                "[drop] 1 emerald", "Prosperity blessed your mining with 1 emerald.", "exp 3", "Treasury: 1");
    }

    @Test
    void rebelTogglesOwnMarkAndRebelsListsThem() throws Exception {
        StandIn standIn = StandIn.withLeader(root);
        has(standIn.run("Carol: leader rebel", "leader rebels"), "Carol has joined the rebels.",
                "Rebels (1 online / 1): Carol");
        has(standIn.run("Carol: leader rebel", "leader rebels"), "Carol has left the rebels.",
                "There are no rebels.");
        // The console is refused because rebelling needs a player.
        has(standIn.run("leader rebel"), "Only a player can do that.");
    }

    @Test
    void bountyIsPostedListedAndPaidOnAKill() throws Exception {
        StandIn standIn = StandIn.withLeader(root);
        has(standIn.run("Bob: leader bounty Alice 5", "leader bounties", "status Alice"),
                "Bob placed a bounty of 5 on Alice.", "Alice: 5 (posted by Bob)", "glowing true");
        // A hit of 30 kills Alice. Carol, the killer, is paid the 5 reward as emeralds, the bounty
        // is removed and Alice stops glowing.
        has(standIn.run("hit Carol Alice 30", "status Carol", "status Alice", "leader bounties"),
                "Carol claimed the bounty on Alice for 5 emerald.", "exp 50", "inventory [EMERALD x5]",
                "Alice health 0.0 food 20 saturation 5.0 fire 0 exp 0 glowing false", "There are no bounties.");
    }

    @Test
    void leaderDeathIsBroadcastAndMayClearTheThrone() throws Exception {
        StandIn standIn = StandIn.withLeader(root);
        // By default the leader's death is only announced; with leader.clear-on-death on, the
        // throne, decree and rebel list are all reset.
        has(standIn.run("hit Alice Bob 30", "leader info"), "Leader Bob has fallen.", "Leader: Bob");
        standIn.configure("leader.clear-on-death", true);
        has(standIn.run("respawn Bob", "Bob: leader decree war", "Carol: leader rebel", "hit Alice Bob 30",
                "leader info"), "The throne is empty.", "Leader: none", "Decree: none", "Rebels: 0 online / 0 total");
    }

    @Test
    void sanctuaryAndJudgementProtect() throws Exception {
        StandIn standIn = StandIn.withLeader(root);
        // Judgement stops Alice's melee and arrow hits on Bob, while Carol, who is not judged,
        // still damages him. Sanctuary then blocks PvP near Bob, and 40 blocks away Alice can be
        // hurt again.
        has(standIn.run("Bob: leader judgement Alice", "hit Alice Bob 5", "shoot Alice Bob 5", "status Bob"),
                "[Alice] [Leaders] Judgement prevents you from harming the leader.", "Bob health 20.0");
        has(standIn.run("hit Carol Bob 5"), "[damage] Bob took 5.0, health 15.0");
        has(standIn.run("Bob: leader sanctuary", "hit Carol Alice 5", "status Alice"),
                "[Carol] [Leaders] Sanctuary prevents PvP here.", "Alice health 20.0");
        has(standIn.run("tp Alice 40 64 0", "hit Carol Alice 5"), "[damage] Alice took 5.0");
    }

    @Test
    void tabCompletesSubcommandsPlayersAndDecrees() throws Exception {
        StandIn standIn = StandIn.withLeader(root);
        // A trailing space leaves an empty last argument, so every subcommand is offered in list
        // order. The trailing newlines pin the end of each list, and rally takes no player, so
        // nothing is offered after it.
        has(standIn.run("tab Alice leader "), "[tab] help info vote votes abdicate set clear reload decree");
        has(standIn.run("tab Alice leader VO"), "[tab] vote votes\n");
        has(standIn.run("tab Alice leader vote "), "[tab] Alice Bob Carol\n");
        has(standIn.run("tab Alice leader decree p"), "[tab] peace prosperity\n");
        has(standIn.run("tab Alice leader rally "), "[tab] \n");
    }
}
